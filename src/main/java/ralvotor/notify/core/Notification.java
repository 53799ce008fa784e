package ralvotor.notify.core;

import ralvotor.notify.util.Auxil;
import ralvotor.notify.util.TripletTable;

import java.util.Vector;

/**
 * A set of attribute triplets. Its event type is the string triplet "type"; the address is the
 * publishing session and the order is the number its event channel gave it.
 */
public class Notification {

	private TripletTable triplets = new TripletTable();
	private String address = null;
	private long order = -1;

	public Notification() {
	}

	/**
	 * Parses the tag string that toString writes: per triplet
	 * &lt;name&gt;N&lt;/name&gt;&lt;type&gt;T&lt;/type&gt;&lt;value&gt;V&lt;/value&gt;&lt;dlm/&gt;,
	 * then &lt;address&gt; and &lt;order&gt;.
	 */
	public Notification(String s) {
		int i = 0, j;
		while ((j = s.indexOf("<dlm/>", i)) != -1) {
			String part = s.substring(i, j);
			i = j + 6;
			int type = Integer.parseInt(Auxil.getTag(part, "type").trim());
			Object value = EventTriplet.parseValue(type, Auxil.unescape(Auxil.getTag(part, "value")));
			add(new EventTriplet(Auxil.unescape(Auxil.getTag(part, "name")), type, value));
		}
		String a = Auxil.getTag(s.substring(i), "address");
		if (a != null && a.length() > 0) address = Auxil.unescape(a);
		String o = Auxil.getTag(s.substring(i), "order");
		if (o != null) order = Long.parseLong(o.trim());
	}

	public void setType(String type) {
		add(new EventTriplet("type", type));
	}

	public String getType() {
		EventTriplet et = getField(EventTriplet.formatId("type", EventTriplet.STRING));
		return et == null ? null : (String) et.getValue();
	}

	/** Adds a triplet, replacing one with the same name and type. */
	public void add(EventTriplet et) {
		triplets.insert(et.getId(), et);
	}

	public EventTriplet getField(String id) {
		return (EventTriplet) triplets.lookup(id);
	}

	public TripletTable get() {
		return triplets;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public long getOrder() {
		return order;
	}

	public void setOrder(long order) {
		this.order = order;
	}

	public String toString() {
		StringBuffer buf = new StringBuffer();
		Vector v = triplets.getVector();
		for (int i = 0; i < v.size(); i++) {
			EventTriplet et = (EventTriplet) v.elementAt(i);
			buf.append("<name>" + Auxil.escape(et.getName()) + "</name><type>" + et.getType()
					+ "</type><value>" + Auxil.escape(et.getValueAsString()) + "</value><dlm/>");
		}
		buf.append("<address>" + (address == null ? "" : Auxil.escape(address)) + "</address>");
		buf.append("<order>" + order + "</order>");
		return buf.toString();
	}
}
