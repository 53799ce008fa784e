package ralvotor.notify.core.filter.merge;

import ralvotor.notify.core.Template;

import java.util.Vector;

/**
 * IMergingService - Provides merging algorithm registration and retrieval as well
 * cover relation check functionality.
 * 
 */
public interface IMergingService 
{
	public void register(String name,IMergingAlgorithm a);
	public void deregister(String name);
	public int getCoveredCountForward(Vector v);
	/**
	 * Returns the covered count and the elapsed milliseconds.
	 */
	public int[] getCoveredCount(Vector v);
	public Vector getNonCovered(Vector ts);
	/**
	 * Returns null when every member of v2 is covered, otherwise the uncovered members of v2.
	 */
	public Vector getNotCovered(Vector v,Vector v2);
	public boolean covers(Vector v,Vector v2);
	public boolean covers(Vector v,Template t);
	public boolean overlaps(Vector v,Template t);
}
