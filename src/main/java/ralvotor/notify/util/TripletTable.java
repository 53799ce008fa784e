package ralvotor.notify.util;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Values kept by id in insertion order: a notification's triplets by their formatted id, or the
 * templates a poset matched by interface.
 */
public class TripletTable {

	private Hashtable table = new Hashtable();
	private Vector order = new Vector();

	/**
	 * Stores value under id, replacing an earlier value of the same id in its place.
	 */
	public synchronized void insert(String id, Object value) {
		Object old = table.put(id, value);
		if (old == null) order.addElement(value);
		else order.setElementAt(value, order.indexOf(old));
	}

	public synchronized Object lookup(String id) {
		return table.get(id);
	}

	public synchronized Vector getVector() {
		return new Vector(order);
	}
}
