/*
 * Contract for merge algorithms: merge one template into a list, merge a whole list, toggle cover
 * checking.
 */
package ralvotor.notify.core.filter.merge;

import ralvotor.notify.core.Template;

import java.util.Vector;

public interface IMergingAlgorithm
{
	public void setCoverCheck(boolean v);
	public int mergeSet(Vector templates, Template newTemplate, boolean domerge);
	public Vector mergeSet(Vector templates);
}
