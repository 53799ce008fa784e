package ralvotor.notify.core;

import ralvotor.notify.core.filter.Filter;
import ralvotor.notify.core.filter.IFBase;
import ralvotor.notify.util.Auxil;

import java.util.Collections;
import java.util.Vector;

/**
 * A conjunction of attribute filters, read from and written to a tag string: per attribute
 * &lt;name&gt;N&lt;/name&gt;&lt;type&gt;T&lt;/type&gt;&lt;filter&gt;F&lt;/filter&gt;&lt;dlm/&gt;,
 * then &lt;nfields&gt;, &lt;localsend&gt;, &lt;expiration&gt;, &lt;id&gt; (subscription id),
 * &lt;interface&gt;, &lt;sessionid&gt;, &lt;advertisement&gt; and &lt;quench&gt;.
 */
public class Template implements ITemplate, IFBase
{
	private Vector filters = new Vector();
	private String nfields = "*";
	private String localsend = "true";
	private String expiration = "";
	private String subId = null;
	private String iface = null;
	private String sessionId = null;
	private boolean advertisement = false;
	private boolean quench = false;
	private Object source = null;
	private Vector tid = new Vector();
	private int depth = 0;

	/** Parses a tag string; a "null" id, interface or session id is read as none. */
	public Template(String s)
	{
		int i = 0, j;
		while ((j = s.indexOf("<dlm/>", i)) != -1)
		{
			String part = s.substring(i, j);
			i = j + 6;
			filters.addElement(new Filter(Auxil.getTag(part, "name").trim(),
					Integer.parseInt(Auxil.getTag(part, "type").trim()), Auxil.getTag(part, "filter")));
		}
		String rest = s.substring(i);
		if (Auxil.getTag(rest, "nfields") != null) nfields = Auxil.getTag(rest, "nfields");
		if (Auxil.getTag(rest, "localsend") != null) localsend = Auxil.getTag(rest, "localsend");
		if (Auxil.getTag(rest, "expiration") != null) expiration = Auxil.getTag(rest, "expiration");
		subId = orNull(Auxil.getTag(rest, "id"));
		iface = orNull(Auxil.getTag(rest, "interface"));
		sessionId = orNull(Auxil.getTag(rest, "sessionid"));
		advertisement = "true".equals(Auxil.getTag(rest, "advertisement"));
		quench = "true".equals(Auxil.getTag(rest, "quench"));
	}

	private static String orNull(String s)
	{
		return (s == null || s.trim().length() == 0 || s.trim().equals("null")) ? null : s.trim();
	}

	public Vector getFilters() { return filters; }

	/** The event type: the "equ" value of the string filter on the "type" attribute. */
	public String getType()
	{
		for (int i = 0; i < filters.size(); i++)
		{
			Filter f = (Filter) filters.elementAt(i);
			String fs = f.getFilter().trim();
			if (f.getName().equals("type") && f.getType() == EventTriplet.STRING && fs.startsWith("equ "))
				return fs.substring(4).trim();
		}
		return null;
	}

	public String getSubId() { return subId; }
	public void setSubId(String id) { subId = id; }
	public String getSessionId() { return sessionId; }
	public void setSessionId(String id) { sessionId = id; }
	public String getInterface() { return iface; }
	public void setInterface(String iface) { this.iface = iface; }
	public boolean getAdvertisement() { return advertisement; }
	public void setAdvertisement(boolean adv) { advertisement = adv; }
	public boolean getQuench() { return quench; }
	public void setQuench(boolean quench) { this.quench = quench; }
	public Object getSource() { return source; }
	public void setSource(Object source) { this.source = source; }

	/** obj2 is a Notification; every filter must match it. */
	public boolean match(Object obj1, Object obj2)
	{
		if (!(obj2 instanceof Notification)) return false;
		for (int i = 0; i < filters.size(); i++)
			if (!((Filter) filters.elementAt(i)).match(obj1, obj2)) return false;
		return true;
	}

	public boolean merge(Object obj)
	{
		return mergeObject(obj) != null;
	}

	/** Of two templates where one covers the other, the covering one; otherwise null. */
	public Object mergeObject(Object obj)
	{
		if (covers(obj)) return this;
		if (isCovered(obj)) return obj;
		return null;
	}

	public boolean isCovered(Object obj)
	{
		return obj instanceof IFBase && ((IFBase) obj).covers(this);
	}

	/**
	 * True when each filter of this template covers a filter of the other on the same attribute,
	 * so the other matches no notification this one does not.
	 */
	public boolean covers(Object obj)
	{
		if (!(obj instanceof Template)) return false;
		Vector other = ((Template) obj).getFilters();
		for (int i = 0; i < filters.size(); i++)
		{
			boolean found = false;
			for (int j = 0; j < other.size() && !found; j++)
				found = ((Filter) filters.elementAt(i)).covers(other.elementAt(j));
			if (!found) return false;
		}
		return true;
	}

	/** True when the filters on the attributes both templates test overlap. */
	public boolean overlaps(Object obj)
	{
		if (!(obj instanceof Template)) return false;
		Vector other = ((Template) obj).getFilters();
		for (int i = 0; i < filters.size(); i++)
			for (int j = 0; j < other.size(); j++)
			{
				Filter a = (Filter) filters.elementAt(i), b = (Filter) other.elementAt(j);
				if (a.getName().equals(b.getName()) && a.getType() == b.getType() && !a.overlaps(b)) return false;
			}
		return true;
	}

	/** The sorted filter cover ids, so equivalent templates share it. */
	public String getCoverId()
	{
		Vector ids = new Vector();
		for (int i = 0; i < filters.size(); i++)
			ids.addElement(((Filter) filters.elementAt(i)).getCoverId());
		Collections.sort(ids);
		return ids.toString();
	}

	public Vector getTid() { return tid; }
	public void addTid(Object ID) { tid.addElement(ID); }
	public void setDepth(int d) { depth = d; }
	public int getDepth() { return depth; }

	public int getCost()
	{
		int cost = 0;
		for (int i = 0; i < filters.size(); i++) cost += ((Filter) filters.elementAt(i)).getCost();
		return cost;
	}

	public int getSize()
	{
		int size = 0;
		for (int i = 0; i < filters.size(); i++) size += ((Filter) filters.elementAt(i)).getSize();
		return size;
	}

	public boolean noSelectivity()
	{
		for (int i = 0; i < filters.size(); i++)
			if (!((Filter) filters.elementAt(i)).noSelectivity()) return false;
		return true;
	}

	public String toString()
	{
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < filters.size(); i++)
		{
			Filter f = (Filter) filters.elementAt(i);
			buf.append("<name>" + f.getName() + "</name><type>" + f.getType() + "</type><filter>" + f.getFilter() + "</filter><dlm/>");
		}
		buf.append("<nfields>" + nfields + "</nfields><localsend>" + localsend + "</localsend><expiration>" + expiration
				+ "</expiration><id>" + subId + "</id><interface>" + iface + "</interface><sessionid>" + sessionId
				+ "</sessionid><advertisement>" + advertisement + "</advertisement><quench>" + quench + "</quench>");
		return buf.toString();
	}
}
