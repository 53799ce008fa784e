/*
 * Declares the operations a filter element exposes for matching, merging and cover or overlap
 * tests against other objects, plus accessors for its identifiers, depth, cost, size and
 * selectivity.
 */
package ralvotor.notify.core.filter;

import java.util.Vector;

public interface IFBase
{
    public boolean match(Object obj1,Object obj2);
    public boolean merge(Object obj);
    public Object	mergeObject(Object obj);
    public boolean isCovered(Object obj);
    public boolean covers(Object obj);
    public boolean overlaps(Object obj);
    public String getCoverId();
    public Vector  getTid();
    public void    addTid(Object ID);
    public void    setDepth(int d);
    public int     getDepth();
    public int     getCost();
    public int     getSize();
    public boolean noSelectivity();
}
