/*
 * Merges templates perfectly, either one new template into a list or a whole list pairwise. The
 * single-template path uses mergeableStructure and perfectMerge. The bulk path asks
 * mergeableStructureS for a structure string and hands it to perfectMergeS. When COVERCHECK is
 * set, the bulk result is cover-checked through MergingService.
 */
package ralvotor.notify.core.filter.merge;

import ralvotor.notify.core.Template;
import ralvotor.notify.util.Log;

import java.util.Vector;

public class PerfectMerger implements IMergingAlgorithm {

	/**
	 * A class-wide flag, so any instance's setCoverCheck changes it.
	 */
	public static boolean COVERCHECK = true;

	public void setCoverCheck(boolean v)
	{
		COVERCHECK = v;
	}
	public int mergeSet(Vector templates, Template newTemplate, boolean domerge)
	{
		for (int i=0;i<templates.size();i++)
		{
			Template t = (Template)templates.elementAt(i);
			if (t!=null && t.mergeableStructure(newTemplate))
			{
				if (domerge)
					templates.set(i, t.perfectMerge(newTemplate));
				return i;
			}
		}
		return -1;
	}

	public Vector mergeSet(Vector templates)
	{
		Vector retval = new Vector();

		//null or empty check
		if (templates==null || templates.size()<1)
			return retval;
		int mergecount=0,covercount=0,coversucceeded=0;
		//copy the list
		try
		{
			//clone
			for (int i=0;i<templates.size();i++)
			{
				Template t=(Template)templates.elementAt(i);
				retval.add(t.clone());
			}
		}
		catch(Exception e){
			e.printStackTrace();
			// A clone failure returns the caller's vector itself.
			return templates;
		}

		if (templates.size()==1)
			return retval;

		Vector toRemove = new Vector();

		boolean skiplist[] = new boolean[retval.size()];
		int smallcount = 0;
		if (templates==null)
			return null;
		for (int i=0;i<retval.size();i++)
		{
			Template t = (Template)retval.elementAt(i);
			// Templates without a filter list are neither merged nor absorbed, but stay in the
			// result.
			if (t!=null && t.getFilters()!=null && !skiplist[i])
			{
				for (int j=0;j<retval.size();j++)
				{
					if ((i!=j) && !skiplist[j])
					{
						Template t2 = (Template)retval.elementAt(j);
						if (t2!=null && t2.getFilters()!=null && t.getFilters().size()==t2.getFilters().size() && t.getType().equals(t2.getType()))
						{
							String mstruct;
							if ((mstruct=t.mergeableStructureS(t2))!=null)
							{
								Template tnew = t.perfectMergeS(t2,mstruct);
								retval.set(i,tnew);
								// Later candidates are compared with the merged template, so one
								// pass can fold several templates into index i.
								t = tnew;
								mergecount++;
								toRemove.add(t2);
								skiplist[j] = true;
								smallcount++;
							}
						}
					}
				}
			}
		}

		boolean removed = retval.removeAll(toRemove);
		if (!removed && toRemove.size() > 0)
			Log.writeFilterService("Problem with remove collection");
		if (retval.size()>0 && PerfectMerger.COVERCHECK)
			retval = MergingService.get().getNonCovered(retval);
		return retval;
	}
}
