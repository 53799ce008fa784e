package ralvotor.notify.core.server;

import ralvotor.notify.core.ITemplate;
import ralvotor.notify.core.Template;
import ralvotor.notify.core.channel.EventChannel;
import ralvotor.notify.core.channel.EventChannelParams;
import ralvotor.notify.core.channel.EventChannelServer;
import ralvotor.notify.core.server.manager.RouterManager;
import ralvotor.notify.core.server.ui.FuegoUI;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Files each session's subscriptions, advertisements and quench templates by session id and in
 * the event channel of their event type, and tells the RouterManager where each channel is.
 */
public class RoutingEngine {
	private Hashtable subs = new Hashtable();
	private Hashtable advs = new Hashtable();
	private Hashtable quench = new Hashtable();
	private RouterManager routerManager = new RouterManager();
	private FuegoUI ui = new FuegoUI();

	public Vector getTemplatesForId(String id) { return (Vector) subs.get(id); }
	public Vector getAdvertisementsForId(String id) { return (Vector) advs.get(id); }
	public Vector getQuenchForId(String id) { return (Vector) quench.get(id); }
	public FuegoUI getUI() { return ui; }
	public RouterManager getRouterManager() { return routerManager; }

	private Hashtable tableOf(ITemplate t) {
		return t.getQuench() ? quench : t.getAdvertisement() ? advs : subs;
	}

	/** The named channel, made temporary if needed, and registered with this server's URL. */
	public EventChannel channel(String name) {
		EventChannel ch = EventChannelServer.get().getOrCreate(name);
		routerManager.addEventChannel(name, EventServer.get().getURL());
		return ch;
	}

	public boolean createChannel(String name, EventChannelParams params) {
		if (!EventChannelServer.get().create(name, params)) return false;
		channel(name);
		return true;
	}

	public boolean removeChannel(String name) {
		routerManager.getChannels().remove(name);
		return EventChannelServer.get().remove(name);
	}

	/** Files the template under its session id, which is also its interface in the channel. */
	public synchronized void subscribe(Template t) {
		t.setInterface(t.getSessionId());
		Vector v = (Vector) tableOf(t).get(t.getSessionId());
		if (v == null) tableOf(t).put(t.getSessionId(), v = new Vector());
		v.addElement(t);
		channel(t.getType()).add(t);
	}

	/**
	 * Removes the template with this subscription id, of the given session or, when sid is null,
	 * of any session; returns it, or null when there is none.
	 */
	public synchronized Template unsubscribe(String sid, String subId) {
		Hashtable[] tables = {subs, advs, quench};
		for (int i = 0; i < tables.length; i++)
			for (Enumeration e = tables[i].keys(); e.hasMoreElements();) {
				Object id = e.nextElement();
				if (sid != null && !sid.equals(id)) continue;
				Vector v = (Vector) tables[i].get(id);
				for (int j = 0; j < v.size(); j++) {
					Template t = (Template) v.elementAt(j);
					if (!t.getSubId().equals(subId)) continue;
					v.removeElementAt(j);
					if (v.isEmpty()) tables[i].remove(id);
					EventChannel ch = EventChannelServer.get().lookup(t.getType());
					if (ch != null) ch.remove(t);
					return t;
				}
			}
		return null;
	}

	/** All templates of a session: subscriptions, advertisements and quench. */
	public synchronized Vector templatesOf(String sid) {
		Vector all = new Vector();
		Hashtable[] tables = {subs, advs, quench};
		for (int i = 0; i < tables.length; i++)
			if (tables[i].get(sid) != null) all.addAll((Vector) tables[i].get(sid));
		return all;
	}

	/** Removes every template of a session and returns them. */
	public synchronized Vector removeAll(String sid) {
		Vector all = templatesOf(sid);
		for (int i = 0; i < all.size(); i++) unsubscribe(sid, ((Template) all.elementAt(i)).getSubId());
		return all;
	}
}
