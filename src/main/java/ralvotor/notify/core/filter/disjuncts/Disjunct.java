package ralvotor.notify.core.filter.disjuncts;

import ralvotor.notify.core.EventTriplet;
import ralvotor.notify.core.filter.Filter;
import ralvotor.notify.core.filter.predicates.IAtomicPredicate;
import ralvotor.notify.util.TripletTable;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A conjunction of atomic predicates over one attribute, kept by predicate id. Subclasses parse
 * their type's clauses and evaluate them.
 */
public abstract class Disjunct extends Hashtable
{
	/** The filter this disjunct belongs to; may be null. */
	protected Filter filter;
	/** The attribute type code, taken from the filter. */
	protected int type;

	public Disjunct(Filter f)
	{
		filter = f;
		if (f != null) type = f.getType();
	}

	public abstract void decompose(String filterString);

	public abstract boolean evaluateExpression(EventTriplet et, TripletTable table);

	/**
	 * The sorted predicate ids joined by "&", so the same predicates in any order give the same
	 * id.
	 */
	public synchronized String getCoverId()
	{
		Vector ids = new Vector(keySet());
		Collections.sort(ids);
		return String.join("&", ids);
	}

	/**
	 * True when every predicate of this disjunct covers some predicate of the other one, so every
	 * value the other accepts is accepted here.
	 */
	public boolean covers(Disjunct other)
	{
		for (Enumeration e = elements(); e.hasMoreElements();)
		{
			IAtomicPredicate p = (IAtomicPredicate) e.nextElement();
			boolean found = false;
			for (Enumeration o = other.elements(); o.hasMoreElements() && !found;)
				found = p.covers((IAtomicPredicate) o.nextElement());
			if (!found) return false;
		}
		return true;
	}

	/**
	 * Resolves a "$name" reference to the value of the notification's attribute of that name,
	 * preferring one of the given type; null when there is none.
	 */
	public Object transformValue(String value, int type, TripletTable table)
	{
		if (table == null || value == null || !value.startsWith("$")) return null;
		String name = value.substring(1);
		EventTriplet et = (EventTriplet) table.lookup(EventTriplet.formatId(name, type));
		Vector v = table.getVector();
		for (int i = 0; et == null && i < v.size(); i++)
		{
			EventTriplet o = (EventTriplet) v.elementAt(i);
			if (o.getName().equals(name)) et = o;
		}
		return et == null ? null : et.getValue();
	}
}
