package ralvotor.notify.core.channel;

import ralvotor.notify.core.ITemplate;
import ralvotor.notify.core.Notification;
import ralvotor.notify.core.Template;
import ralvotor.notify.core.filter.poset.IFilterPoset;
import ralvotor.notify.core.filter.poset.Poset;
import ralvotor.notify.util.Log;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The channel of one event type. Subscriptions and advertisements are kept per interface (the
 * session id) and in posets coloured by interface; quench templates keep matching notifications
 * from their interface. The history holds the latest notifications, numbered in order.
 */
public class EventChannel
{
	private String name;
	private Poset subPoset = new Poset();
	private Poset advPoset = new Poset();
	private Hashtable subs = new Hashtable();
	private Hashtable advs = new Hashtable();
	private Hashtable quench = new Hashtable();
	private Vector history = new Vector();
	private int historySize;
	private boolean temporary;
	private long order = 0;

	public EventChannel(String name, EventChannelParams params)
	{
		this.name = name;
		setParams(params);
	}

	public void setParams(EventChannelParams params)
	{
		historySize = params.historySize;
		temporary = params.temporary;
	}

	public String getName() { return name; }
	public IFilterPoset getSubPoset() { return subPoset; }
	public IFilterPoset getAdvPoset() { return advPoset; }
	public Vector getHistory() { return history; }
	public int getHistorySize() { return historySize; }
	public boolean getTemporary() { return temporary; }

	/** Every interface with a subscription, advertisement or quench here. */
	public synchronized Vector getInterfaces()
	{
		Vector v = new Vector(subs.keySet());
		for (Object k : advs.keySet()) if (!v.contains(k)) v.addElement(k);
		for (Object k : quench.keySet()) if (!v.contains(k)) v.addElement(k);
		return v;
	}

	public Vector getSubscriptions(String iface) { return (Vector) subs.get(iface); }
	public Vector getAdvertisements(String iface) { return (Vector) advs.get(iface); }
	public Vector getQuench(String iface) { return (Vector) quench.get(iface); }

	private Hashtable tableOf(ITemplate t)
	{
		return t.getQuench() ? quench : t.getAdvertisement() ? advs : subs;
	}

	private Poset posetOf(ITemplate t)
	{
		return t.getQuench() ? null : t.getAdvertisement() ? advPoset : subPoset;
	}

	/** Files a template under its interface. */
	public synchronized void add(Template t)
	{
		Vector v = (Vector) tableOf(t).get(t.getInterface());
		if (v == null) tableOf(t).put(t.getInterface(), v = new Vector());
		v.addElement(t);
		if (posetOf(t) != null) posetOf(t).add(t, t.getInterface());
	}

	/**
	 * Takes the template out. Its interface's other templates that the poset dropped as covered
	 * by it are added again.
	 */
	public synchronized void remove(Template t)
	{
		String iface = t.getInterface();
		Vector v = (Vector) tableOf(t).get(iface);
		if (v == null || !v.remove(t)) return;
		if (v.isEmpty()) tableOf(t).remove(iface);
		Poset p = posetOf(t);
		if (p == null) return;
		if (p.removable(t, iface)) p.remove(t, iface);
		for (int i = 0; i < v.size(); i++)
		{
			Template other = (Template) v.elementAt(i);
			if (!p.removable(other, iface)) p.add(other, iface);
		}
	}

	/**
	 * Numbers the notification, keeps it in the history and returns the interfaces whose
	 * subscriptions match it and whose quench templates do not.
	 */
	public synchronized Vector publish(Notification n)
	{
		n.setOrder(++order);
		synchronized (history)
		{
			history.addElement(n);
			while (history.size() > historySize) history.removeElementAt(0);
		}
		Vector ifaces = subPoset.match(n);
		for (Enumeration e = quench.keys(); e.hasMoreElements();)
		{
			Object iface = e.nextElement();
			Vector q = (Vector) quench.get(iface);
			for (int i = 0; i < q.size(); i++)
				if (((Template) q.elementAt(i)).match(null, n)) ifaces.remove(iface);
		}
		Log.writeEC("Channel " + name + " delivers " + n.getOrder() + " to " + ifaces);
		return ifaces;
	}
}
