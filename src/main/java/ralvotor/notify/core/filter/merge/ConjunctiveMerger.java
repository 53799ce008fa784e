/*
 * Merges templates whose conjunctive structures line up, either one new template into an existing
 * list or a whole list pairwise. Both paths ask Template for a structure string and pass it to
 * conjunctivePerfectMergeS. The bulk path works on clones. When anything merged and the class-wide
 * COVERCHECK flag is set, it drops templates that others cover through MergingService.
 */
package ralvotor.notify.core.filter.merge;

import ralvotor.notify.core.Template;
import ralvotor.notify.util.Log;

import java.util.Vector;

public class ConjunctiveMerger implements IMergingAlgorithm {

	/**
	 * Static, so calling setCoverCheck on any instance changes it for every ConjunctiveMerger.
	 */
	public static boolean COVERCHECK=true;
	public void setCoverCheck(boolean v)
	{
		COVERCHECK=v;
	}
	public int mergeSet(Vector templates, Template newTemplate,
			boolean domerge) {
		// Stops at the first mergeable template. With domerge, that template is replaced in place
		// by the merge; its index is returned either way, and -1 when none fits.
		for (int i=0;i<templates.size();i++)
		{
			Template t = (Template)templates.elementAt(i);
			if (t!=null)
			{
				String mstruct = t.mergeableConjunctiveStructure(newTemplate);
				if (mstruct!=null)
				{
					if (domerge)
						templates.set(i, t.conjunctivePerfectMergeS(newTemplate,mstruct));
					return i;
				}
			}
		}
		return -1;
	}

	public Vector mergeSet(Vector templates) {
		Vector retval = new Vector();
		
		//null or empty check
		if (templates==null || templates.size()<1)
			return retval;

		int tries=0,covercount=0,coversucceeded=0;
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
			// If cloning fails, the caller's own vector is returned unmerged.
			return templates;
		}
		
		if (templates.size()==1)
			return retval;

		Vector toRemove = new Vector();
		
		boolean skiplist[] = new boolean[retval.size()];
		int smallcount = 0;
		for (int i=0;i<retval.size();i++)
		{
			Template t = (Template)retval.elementAt(i);
			if (t!=null && !skiplist[i])
			{
				for (int j=0;j<retval.size();j++)
				{
					// j also runs over indices below i, so a merged template at an earlier index
					// can itself be absorbed later. Only templates with an equal filter count and
					// an equal type are tried.
					if ((i!=j) && !skiplist[j])
					{
						Template t2 = (Template)retval.elementAt(j);
						if (t2!=null && t.getFilters().size()==t2.getFilters().size() && t.getType().equals(t2.getType()))
						{
							String mstruct;
							if ((mstruct=t.mergeableConjunctiveStructure(t2))!=null)
							{
								// The merged template keeps absorbing: later candidates in this
								// pass are tested against it.
								Template tnew = t.conjunctivePerfectMergeS(t2,mstruct);
								retval.set(i,tnew);
								t = tnew;
								covercount++;
								toRemove.add(t2);
								skiplist[j] = true;
								smallcount++;
							}
						}
					}
				}
			}
		}
		
		// removeAll also returns false when nothing was merged, which is no problem.
		boolean removed = retval.removeAll(toRemove);
		if (!removed && toRemove.size() > 0)
			Log.writeFilterService("Problem with remove collection");
		if (covercount > 0 && ConjunctiveMerger.COVERCHECK)
			retval = MergingService.get().getNonCovered(retval);
		return retval;
	}

}
