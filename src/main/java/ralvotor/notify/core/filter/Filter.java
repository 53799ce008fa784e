package ralvotor.notify.core.filter;

import ralvotor.notify.core.EventTriplet;
import ralvotor.notify.core.Notification;
import ralvotor.notify.core.filter.disjuncts.BooleanDisjunct;
import ralvotor.notify.core.filter.disjuncts.DateDisjunct;
import ralvotor.notify.core.filter.disjuncts.Disjunct;
import ralvotor.notify.core.filter.disjuncts.DoubleDisjunct;
import ralvotor.notify.core.filter.disjuncts.StringDisjunct;
import ralvotor.notify.core.filter.predicates.IAtomicPredicate;

import java.util.Collections;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * A filter over one notification attribute: its name, its type code and a filter string of
 * disjuncts separated by '|', each a conjunction of clauses separated by '&'.
 */
public class Filter implements IFBase
{
	private String name;
	private int type;
	private String filterString;
	private Vector disjuncts = new Vector();
	private int selectivity = 0;
	private Vector tid = new Vector();
	private int depth = 0;

	public Filter(String name, int type, String filterString)
	{
		this.name = name;
		this.type = type;
		this.filterString = filterString;
		StringTokenizer st = new StringTokenizer(filterString, "|");
		while (st.hasMoreTokens())
		{
			Disjunct d;
			if (type == EventTriplet.NUMBER) d = new DoubleDisjunct(this);
			else if (type == EventTriplet.BOOLEAN) d = new BooleanDisjunct(this);
			else if (type == EventTriplet.DATE) d = new DateDisjunct(this);
			else d = new StringDisjunct(this);
			d.decompose(st.nextToken());
			disjuncts.addElement(d);
		}
	}

	public String getFilter() { return filterString; }

	public String getFilterString() { return getFilter(); }

	public String getName() { return name; }

	public int getType() { return type; }

	public Vector getDisjuncts() { return disjuncts; }

	/** Set by a "select" clause: -1 any, -2 all, or a positive count. */
	public void setSelectivity(int selectivity) { this.selectivity = selectivity; }

	public int getSelectivity() { return selectivity; }

	/**
	 * obj2 is a Notification. It matches when it has this attribute with this type and one
	 * disjunct holds for its value.
	 */
	public boolean match(Object obj1, Object obj2)
	{
		if (!(obj2 instanceof Notification)) return false;
		Notification n = (Notification) obj2;
		EventTriplet et = n.getField(EventTriplet.formatId(name, type));
		if (et == null || et.getValue() == null) return false;
		for (int i = 0; i < disjuncts.size(); i++)
			if (((Disjunct) disjuncts.elementAt(i)).evaluateExpression(et, n.get())) return true;
		return false;
	}

	/** A filter on another attribute, or one this one covers, is not merged. */
	public boolean merge(Object obj)
	{
		return mergeObject(obj) != null;
	}

	/** The disjunction of both filters, when they are on the same attribute. */
	public Object mergeObject(Object obj)
	{
		if (!sameAttribute(obj)) return null;
		if (covers(obj)) return this;
		return new Filter(name, type, filterString + "|" + ((Filter) obj).getFilter());
	}

	public boolean isCovered(Object obj)
	{
		return obj instanceof IFBase && ((IFBase) obj).covers(this);
	}

	/** True when each disjunct of the other filter is covered by a disjunct of this one. */
	public boolean covers(Object obj)
	{
		if (!sameAttribute(obj)) return false;
		Vector other = ((Filter) obj).getDisjuncts();
		for (int i = 0; i < other.size(); i++)
		{
			boolean found = false;
			for (int j = 0; j < disjuncts.size() && !found; j++)
				found = ((Disjunct) disjuncts.elementAt(j)).covers((Disjunct) other.elementAt(i));
			if (!found) return false;
		}
		return true;
	}

	public boolean overlaps(Object obj)
	{
		return covers(obj) || isCovered(obj);
	}

	private boolean sameAttribute(Object obj)
	{
		return obj instanceof Filter && ((Filter) obj).getName().equals(name) && ((Filter) obj).getType() == type;
	}

	/** Name, type and the sorted disjunct cover ids, so equivalent filters share it. */
	public String getCoverId()
	{
		Vector ids = new Vector();
		for (int i = 0; i < disjuncts.size(); i++)
			ids.addElement(((Disjunct) disjuncts.elementAt(i)).getCoverId());
		Collections.sort(ids);
		return EventTriplet.formatId(name, type) + "=" + String.join("|", ids);
	}

	public Vector getTid() { return tid; }

	public void addTid(Object ID) { tid.addElement(ID); }

	public void setDepth(int d) { depth = d; }

	public int getDepth() { return depth; }

	/** The summed cost of all predicates. */
	public int getCost()
	{
		int cost = 0;
		for (int i = 0; i < disjuncts.size(); i++)
			for (Enumeration e = ((Disjunct) disjuncts.elementAt(i)).elements(); e.hasMoreElements();)
				cost += ((IAtomicPredicate) e.nextElement()).getCost();
		return cost;
	}

	/** The number of predicates. */
	public int getSize()
	{
		int size = 0;
		for (int i = 0; i < disjuncts.size(); i++)
			size += ((Disjunct) disjuncts.elementAt(i)).size();
		return size;
	}

	public boolean noSelectivity() { return selectivity == 0; }

	public String toString() { return name + " " + EventTriplet.getTypeString(type) + " " + filterString; }
}
