/*
 * Holds the named merge algorithms and answers cover and overlap questions over template lists. A
 * single lazily built instance, reached through the synchronized static get methods, registers the
 * perfect, imperfect and conjunctive mergers when it is constructed, and the mergers call back
 * into getNonCovered after merging. The counting methods keep a working set of template copies
 * rebuilt from toString, while the other checks compare templates directly with covers or
 * overlaps.
 */
package ralvotor.notify.core.filter.merge;

import ralvotor.notify.core.Template;
import ralvotor.notify.core.filter.IFBase;
import ralvotor.notify.util.Log;

import java.util.Hashtable;
import java.util.Vector;

/**
 * MergingService - both provides currently registered merger algorithms
 * and cover checks
 * 
 */
public class MergingService implements IMergingService{

	private static MergingService ms;
	private Hashtable algorithms = new Hashtable();
	public MergingService()
	{
		//default mergers
		register("perfect",new PerfectMerger());
		register("imperfect",new ImperfectMerger());
		register("conjunctive",new ConjunctiveMerger());
	}
	public void register(String name,IMergingAlgorithm ima)
	{
		// Hashtable keys by name, so registering an existing name replaces that algorithm, and a
		// null name or algorithm throws.
		algorithms.put(name,ima);
	}
	public void deregister(String name)
	{
		algorithms.remove(name);
	}
	public static synchronized IMergingAlgorithm get(String name)
	{
		if (ms == null) {
			ms = new MergingService();
		}
		// An unknown name yields null.
		if (ms.algorithms!=null) return (IMergingAlgorithm)ms.algorithms.get(name);
		return null;
	}
	
	public static synchronized IMergingService get()
	{
		if (ms == null) {
			ms = new MergingService();
		}
		return ms;
	}
	
	/**
	 * The count depends on order: a template counts as covered only if an earlier kept one covers
	 * it, so [broad, narrow] yields 1 but [narrow, broad] yields 0.
	 */
	public int getCoveredCountForward(Vector v)
	{
		int coverCount=0;
		Vector newcovers = new Vector();
		for (int i=0;i<v.size();i++)
		{
			Template t = (Template)v.elementAt(i);
			if (!covers(newcovers,t))
				newcovers.add(new Template(t.toString()));
			else
				coverCount++;			
		}
		return coverCount;
	}
	
	public int[] getCoveredCount(Vector v)
	{
		int coverCount=0;
		Hashtable ht = new Hashtable();
		int[] retval = new int[2]; //first value returns count of templates covered, 2nd value returns time in ms
		long time1 = System.currentTimeMillis();
		Vector newcovers = new Vector();
		for (int i=0;i<v.size();i++)
		{
			Template t = (Template)v.elementAt(i);
			// ht records the types already seen, and the first template of a type is added
			// unconditionally. A later template of a seen type that is not covered evicts the kept
			// templates of that type which it covers; otherwise it counts as covered.
			if (ht.get(t.getType()) != null && !covers(newcovers,t))
			{
				Vector newclone = (Vector)newcovers.clone();
				for (int k=0;k<newclone.size();k++)
				{
					Template t2 = (Template)newclone.elementAt(k);
					if (t.getType().equals(t2.getType()))
						if (t.covers(t2))
						{
							newcovers.removeElement(t2);
						}
				}			
				ht.put(t.getType(),"true");
				newcovers.add(new Template(t.toString()));
			}
			else
			{
				if (ht.get(t.getType()) == null)
				{
					ht.put(t.getType(),"true");
					newcovers.add(new Template(t.toString()));
				}
				else
					coverCount++;
			}
		}
		// The result is recomputed as the number of templates not left in the working set. For
		// [narrow, broad, narrow2] with broad covering both, broad evicts narrow and narrow2 is
		// covered, giving 3 - 1 = 2.
		coverCount=v.size()-newcovers.size();
		long time2 = System.currentTimeMillis();
		retval[0] = coverCount;
		retval[1] = (int)(time2-time1);
		return retval;
	}
	
	//return a vector with non-covered members...
	public Vector getNonCovered(Vector v)
	{
		Vector retval = new Vector();
		boolean skiplist[] = new boolean[v.size()];
		
		for (int i=0;i<v.size();i++)
		{
			boolean covers = false;
			IFBase u =(IFBase) v.elementAt(i);
			for (int j=0;j<v.size();j++)
			{
				// Templates already dropped cannot cover others, so of two templates that cover
				// each other the first is dropped and the second kept.
				if (i==j || skiplist[j])
					continue;
				IFBase e = (IFBase)v.elementAt(j);
				
				if (e.covers(u))
				{
					skiplist[i] = true;
					covers = true;
					break;
				}
			}
			if (!covers)
			{
				retval.add(u);
			}
		}
		return retval;
	}
	
	public boolean covers(Vector v1,Vector v2)
	{
		int coverCount=0;
		if (v1!=null && v2!=null && v1.size()>=1 && v2.size()>=1)
		{
			for (int j=0;j<v2.size();j++)
			{
				Template t1 = (Template)v2.elementAt(j);
				if (t1 == null)
						continue;
				for (int i=0;i<v1.size();i++)
				{
					Template t2 = (Template)v1.elementAt(i);
					if (t2 == null)
						continue;
					if (t2.covers(t1))
					{
						coverCount++;
						break;
					}
				}
			}
			// Compared with v2's full size, so a null entry in v2 makes the answer false.
			if (coverCount == v2.size())
				return true;
			return false;
		}
		Log.writeFilterService("Either of the cover sets was null");
		Log.writeFilterService("v1 "+v1+" v2 "+v2);
		return false;
	}
	
	public boolean covers(Vector v,Template t)
	{
		int coverCount=0;
		if (v!=null && t!=null)
		{
			if (v.size()==0)
					return false;
			for (int i=0;i<v.size();i++)
			{
				Template t2 = (Template)v.elementAt(i);
				// Returns at the first covering template, and every check is logged.
				if (t2.covers(t))
				{
					Log.writeFilterService(t2.toString()+" covers "+t.toString());
					coverCount++;
					return true;
				}		
				else
					Log.writeFilterService(t2.toString()+" does not cover "+t.toString());
			}
			return false;
		}
		Log.writeFilterService("Either of the cover sets was null");
		Log.writeFilterService("v1 "+v+" v2 "+t);
		return false;
	}
	
	public boolean overlaps(Vector v,Template t)
	{
		int coverCount=0;
		if (v!=null && t!=null)
		{
			if (v.size()==0)
					return false;
			for (int i=0;i<v.size();i++)
			{
				Template t2 = (Template)v.elementAt(i);
				if (t2.overlaps(t))
				{
					return true;
				}		
			}
			return false;
		}
		Log.writeFilterService("Either of the overlap sets was null");
		Log.writeFilterService("v1 "+v+" v2 "+t);
		return false;
	}
	
	public Vector getNotCovered(Vector v1,Vector v2)
	{
		int coverCount=0;
		Vector covered = new Vector();
		if (v1!=null && v2!=null)
		{
			for (int j=0;j<v2.size();j++)
			{
				Template t1 = (Template)v2.elementAt(j);
				if (t1==null)
					continue;
				for (int i=0;i<v1.size();i++)
				{
					Template t2 = (Template)v1.elementAt(i);
					if (t2==null)
						continue;
					if (t2.covers(t1))
					{
						covered.add(t1);
						coverCount++;
						break;
					}
				}
			}
			// An empty v2 also gives 0 == 0 and returns null, just like a fully covered one.
			if (coverCount == v2.size())
				return null; //all covered return null
			Vector retval = (Vector)v2.clone();
			retval.removeAll(covered);
			return retval;
		}
		Log.writeFilterService("Either of the cover sets was null");
		Log.writeFilterService("v1 "+v1+" v2 "+v2);
		return null;
	}
}
