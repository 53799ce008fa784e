package ralvotor.notify.core.client;

import ralvotor.notify.comms.HTTPServlet;
import ralvotor.notify.core.ITemplate;
import ralvotor.notify.core.Notifiable;
import ralvotor.notify.core.Notification;
import ralvotor.notify.core.filter.IFBase;
import ralvotor.notify.core.server.EventServer;
import ralvotor.notify.core.session.SessionParams;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * The client's link to the event server, one per process. Each operation is an HTTP POST to the
 * server's /notify; the server is "host:port" from the system property notify.server, this
 * machine's default port when unset, and a move changes it. Pulled notifications go to the
 * Notifiable that is the source of each matching template of the session.
 */
public class EventConnection
{
	private static EventConnection connection;
	/** Milliseconds between the pulls of a pull connection. */
	public static long PULL_INTERVAL = 500;

	private String server;
	private String name;
	private Hashtable templates = new Hashtable();
	private Hashtable params = new Hashtable();
	private Hashtable pullers = new Hashtable();

	public static synchronized EventConnection get()
	{
		if (connection == null) connection = new EventConnection();
		return connection;
	}

	private EventConnection()
	{
		server = "http://" + System.getProperty("notify.server", "localhost:" + EventServer.DEFAULT_PORT);
		String host = "localhost";
		try { host = InetAddress.getLocalHost().getHostName(); } catch (Exception e) { /* keep localhost */ }
		name = ProcessHandle.current().pid() + "." + host;
	}

	/** The name of this client process, unique on its machine. */
	public String getName() { return name; }

	private String call(String... fields)
	{
		return HTTPServlet.post(server + "/notify", fields);
	}

	private static boolean ok(String reply)
	{
		return reply != null && reply.startsWith("ok");
	}

	/** The notifications of a pull reply; null for a failed one. */
	private static Vector notifications(String reply)
	{
		if (!ok(reply)) return null;
		Vector v = new Vector();
		String[] lines = reply.split("\n");
		for (int i = 1; i < lines.length; i++) v.addElement(new Notification(EventServer.decode(lines[i])));
		return v;
	}

	/** Field pairs with one "t" field for each template. */
	private static String[] withTemplates(Vector t, String... fields)
	{
		List<String> f = new ArrayList<>(List.of(fields));
		for (int i = 0; t != null && i < t.size(); i++) { f.add("t"); f.add(t.elementAt(i).toString()); }
		return f.toArray(new String[0]);
	}

	public String openSession(String sid, SessionParams sp)
	{
		params.put(sid, sp);
		return call("op", "open", "sid", sid, "params", sp.toString(), "device", "java " + System.getProperty("os.name"));
	}

	public boolean reopenedSession(String reply)
	{
		return reply != null && reply.indexOf("reopened") != -1;
	}

	public String pauseSession(String sid) { return call("op", "pause", "sid", sid); }

	public String resetSession(String sid) { return call("op", "reset", "sid", sid); }

	public String closeSession(String sid) { return call("op", "close", "sid", sid); }

	/** Asks the server at host:port to take the session over; on success it is this client's server. */
	public String moveSession(String sid, String host, int port)
	{
		String target = "http://" + host + ":" + port;
		String reply = HTTPServlet.post(target + "/notify", "op", "takeover", "sid", sid, "source", server);
		if (ok(reply)) server = target;
		return reply;
	}

	/** The subscription id in the reply is set on the template. */
	public String subscribe(ITemplate t)
	{
		Vector v = new Vector();
		v.addElement(t);
		return subscribeAll(v);
	}

	public String subscribeAll(Vector v)
	{
		String reply = call(withTemplates(v, "op", "subscribe"));
		if (!ok(reply)) return reply;
		String[] ids = reply.substring(2).trim().split(" ");
		for (int i = 0; i < v.size(); i++)
		{
			ITemplate t = (ITemplate) v.elementAt(i);
			t.setSubId(ids[i]);
			templates.put(ids[i], t);
		}
		return reply;
	}

	public boolean unsubscribe(ITemplate t)
	{
		Vector v = new Vector();
		v.addElement(t);
		return ok(unsubscribeAll(v));
	}

	public boolean unsubscribe(String subId)
	{
		boolean b = ok(call("op", "unsubscribe", "id", subId));
		if (b) templates.remove(subId);
		return b;
	}

	public String unsubscribeAll(Vector v)
	{
		if (v.isEmpty()) return "ok";
		List<String> f = new ArrayList<>(List.of("op", "unsubscribe", "sid", ((ITemplate) v.firstElement()).getSessionId()));
		for (int i = 0; i < v.size(); i++) { f.add("id"); f.add(((ITemplate) v.elementAt(i)).getSubId()); }
		String reply = call(f.toArray(new String[0]));
		if (ok(reply))
			for (int i = 0; i < v.size(); i++) templates.remove(((ITemplate) v.elementAt(i)).getSubId());
		return reply;
	}

	public boolean publish(Notification n)
	{
		return ok(call("op", "publish", "n", n.toString()));
	}

	public String publishAll(Vector v)
	{
		List<String> f = new ArrayList<>(List.of("op", "publish"));
		for (int i = 0; i < v.size(); i++) { f.add("n"); f.add(v.elementAt(i).toString()); }
		return call(f.toArray(new String[0]));
	}

	/** Queued notifications of the session matching the templates (all when there are none). */
	public Vector pull(String sid, Vector t, int count, boolean destroy)
	{
		return notifications(call(withTemplates(t, "op", "pull", "sid", sid, "count", "" + count, "destroy", "" + destroy)));
	}

	/** Queued notifications matching the subscriptions with these ids. */
	public Vector pull(String sid, String subs, int count, boolean destroy)
	{
		return notifications(call("op", "pull", "sid", sid, "sub", subs, "count", "" + count, "destroy", "" + destroy));
	}

	public int pullAndDeliver(String sid, Vector t, int count, boolean destroy)
	{
		return deliver(sid, pull(sid, t, count, destroy));
	}

	public int pullAndDeliver(String sid, String subs, int count, boolean destroy)
	{
		return deliver(sid, pull(sid, subs, count, destroy));
	}

	/**
	 * Hands each notification to the Notifiable source of every template of the session that it
	 * matches; returns how many notifications reached one.
	 */
	private int deliver(String sid, Vector v)
	{
		int count = 0;
		for (int i = 0; v != null && i < v.size(); i++)
		{
			Notification n = (Notification) v.elementAt(i);
			boolean delivered = false;
			for (Enumeration e = templates.elements(); e.hasMoreElements();)
			{
				ITemplate t = (ITemplate) e.nextElement();
				if (sid.equals(t.getSessionId()) && t.getSource() instanceof Notifiable && ((IFBase) t).match(null, n))
				{
					((Notifiable) t.getSource()).notifyIncoming(n);
					delivered = true;
				}
			}
			if (delivered) count++;
		}
		return count;
	}

	public Vector pullEventChannelHistory(String channel, Vector t, int count)
	{
		return notifications(call(withTemplates(t, "op", "history", "channel", channel, "count", "" + count)));
	}

	/** The notifications of the channel's history numbered after the order number ids. */
	public Object pullEventChannelHistoryOrder(String channel, String ids, int count)
	{
		return notifications(call("op", "historyorder", "channel", channel, "after", ids, "count", "" + count));
	}

	public boolean createEventChannel(String channel, String params)
	{
		return ok(call("op", "create", "channel", channel, "params", params));
	}

	public boolean removeEventChannel(String channel)
	{
		return ok(call("op", "remove", "channel", channel));
	}

	/**
	 * Starts pulling the session's notifications every PULL_INTERVAL and delivering them; a
	 * session opened paused (pull mode) gets none.
	 */
	public synchronized void startPullConnection(final String sid)
	{
		SessionParams sp = (SessionParams) params.get(sid);
		if ((sp != null && sp.getPause()) || pullers.get(sid) != null) return;
		Thread t = new Thread(() -> {
			while (pullers.get(sid) == Thread.currentThread())
			{
				deliver(sid, pull(sid, (Vector) null, 0, true));
				try { Thread.sleep(PULL_INTERVAL); } catch (InterruptedException e) { return; }
			}
		}, "pull " + sid);
		t.setDaemon(true);
		pullers.put(sid, t);
		t.start();
	}

	public synchronized void stopPullConnection(String sid)
	{
		pullers.remove(sid);
	}
}
