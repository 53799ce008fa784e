/*
 * Merges templates imperfectly, either into a list or across a whole list, using Template's
 * imperfectlyMergeableStructure test and imperfectMerge. The bulk path clones its input, folds
 * compatible pairs together, removes the absorbed templates and then filters out covered ones
 * through MergingService.
 */
package ralvotor.notify.core.filter.merge;

import ralvotor.notify.core.Template;
import ralvotor.notify.util.Log;

import java.util.Vector;

public class ImperfectMerger implements IMergingAlgorithm
{

public static boolean COVERCHECK=true;
public void setCoverCheck(boolean v)
{
	COVERCHECK=v;
}
/**
 * Returns the index of the first template that accepts the new one, and replaces it with the merge
 * only when domerge is set; returns -1 if none does.
 */
public int mergeSet(Vector templates, Template newTemplate, boolean domerge)
{
	for (int i=0;i<templates.size();i++)
	{
		Template t = (Template)templates.elementAt(i);
		if (t!=null && t.imperfectlyMergeableStructure(newTemplate))
		{
			if (domerge)
				templates.set(i, t.imperfectMerge(newTemplate));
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
		// On a clone failure, the original vector comes back unmerged.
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
		if (t!=null && !skiplist[i])
		{
			for (int j=0;j<retval.size();j++)
			{
				if ((i!=j) && !skiplist[j])
				{
					Template t2 = (Template)retval.elementAt(j);
					if (t2!=null && t.getFilters().size()==t2.getFilters().size() && t.getType().equals(t2.getType()))
					{
						if (t.imperfectlyMergeableStructure(t2))
						{
							Template tnew = t.imperfectMerge(t2);
							retval.set(i,tnew);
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
	// Unlike ConjunctiveMerger, the cover check runs even when no merge happened, so covered
	// templates are dropped from any non-empty result.
	if (retval.size()>0 && ImperfectMerger.COVERCHECK)
		retval = MergingService.get().getNonCovered(retval);
	return retval;
}
}
