package ralvotor.notify.core.server;

import ralvotor.notify.comms.HTTPServlet;
import ralvotor.notify.core.Notification;
import ralvotor.notify.core.Template;
import ralvotor.notify.core.channel.EventChannel;
import ralvotor.notify.core.channel.EventChannelParams;
import ralvotor.notify.core.channel.EventChannelServer;
import ralvotor.notify.core.server.manager.MobilityEngine;
import ralvotor.notify.core.session.SessionParams;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The event server: its sessions, routing and mobility engines, and the operations that client
 * requests call. Replies are strings; a failed one starts with "failure".
 * <p>Start with {@code java -cp target/classes ralvotor.notify.core.server.EventServer [port]}.
 */
public class EventServer {
	/** Milliseconds a handover may take before it fails. */
	public static long HANDOVER_TIMEOUT = 10000;
	public static final int DEFAULT_PORT = 8088;

	private static EventServer server;
	private Hashtable connections = new Hashtable();
	private RoutingEngine routingEngine = new RoutingEngine();
	private MobilityEngine mobilityEngine = new MobilityEngine();
	private int subCounter = 0;

	public static synchronized EventServer get() {
		if (server == null) server = new EventServer();
		return server;
	}

	public static void main(String[] args) throws IOException {
		get().start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
		System.out.println("Event server running, management page at http://localhost:" + HTTPServlet.getPort() + "/notify");
	}

	/** Serves HTTP on the port (0: any free one) and checks the handovers every second. */
	public void start(int port) throws IOException {
		HTTPServlet.start(port);
		Thread t = new Thread(() -> {
			while (true) {
				mobilityEngine.getHandoverManager().manage();
				try { Thread.sleep(1000); } catch (InterruptedException e) { return; }
			}
		}, "handover-manager");
		t.setDaemon(true);
		t.start();
	}

	public URL getURL() {
		try {
			return new URL("http://localhost:" + HTTPServlet.getPort());
		} catch (MalformedURLException e) {
			throw new IllegalStateException(e);
		}
	}

	public Hashtable getConnections() { return connections; }
	public Hashtable getHandoverBuffer() { return mobilityEngine.getHandovers(); }
	public RoutingEngine getRoutingEngine() { return routingEngine; }
	public MobilityEngine getMobilityEngine() { return mobilityEngine; }

	private ConnectionObject session(String sid) {
		return sid == null ? null : (ConnectionObject) connections.get(sid);
	}

	/** Opens a session, or reopens one with this id, keeping its templates and queue. */
	public synchronized String openSession(String sid, SessionParams sp, String device, String address) {
		ConnectionObject co = session(sid);
		if (co != null) {
			co.setSessionParams(sp);
			return "ok reopened";
		}
		connections.put(sid, new ConnectionObject(sid, sp, device, address));
		return "ok opened";
	}

	/** Puts the session in pull mode: the client pulls, no pull connection runs. */
	public String pauseSession(String sid) {
		ConnectionObject co = session(sid);
		if (co == null) return "failure: no session " + sid;
		co.getSessionParams().setPause(true);
		co.getMTP().setPause(true);
		return "ok paused";
	}

	/** Drops the session's templates and queued notifications, keeping it open. */
	public String resetSession(String sid) {
		ConnectionObject co = session(sid);
		if (co == null) return "failure: no session " + sid;
		routingEngine.removeAll(sid);
		co.getMessages().clear();
		return "ok reset";
	}

	public synchronized String closeSession(String sid) {
		if (session(sid) == null) return "failure: no session " + sid;
		routingEngine.removeAll(sid);
		connections.remove(sid);
		return "ok closed";
	}

	/** Gives the template a subscription id and files it; the reply carries the id. */
	public synchronized String subscribe(Template t) {
		if (session(t.getSessionId()) == null) return "failure: no session " + t.getSessionId();
		if (t.getType() == null) return "failure: template has no event type";
		t.setSubId(t.getSessionId() + "#" + (++subCounter));
		routingEngine.subscribe(t);
		return "ok " + t.getSubId();
	}

	/** Removes a subscription of the session, or of any session when sid is null. */
	public String unsubscribe(String sid, String subId) {
		return routingEngine.unsubscribe(sid, subId) == null ? "failure: unknown subscription " + subId : "ok";
	}

	/**
	 * Publishes into the channel of the notification's type, made temporary if needed, and queues
	 * it for every matching session. The reply carries its order number.
	 */
	public String publish(Notification n) {
		if (n.getType() == null) return "failure: notification has no type";
		Vector ifaces = routingEngine.channel(n.getType()).publish(n);
		for (int i = 0; i < ifaces.size(); i++) {
			ConnectionObject co = session((String) ifaces.elementAt(i));
			if (co != null) co.queue(n);
		}
		return "ok " + n.getOrder();
	}

	/**
	 * Takes up to count (all when count &lt;= 0) of the session's queued notifications that match
	 * one of the templates (any, when there are none); destroy removes them from the queue. Null
	 * when there is no such session.
	 */
	public Vector pull(String sid, Vector templates, int count, boolean destroy) {
		ConnectionObject co = session(sid);
		if (co == null) return null;
		Vector messages = co.getMessages();
		synchronized (messages) {
			Vector ret = select(messages, templates, count, false);
			if (destroy) messages.removeAll(ret);
			return ret;
		}
	}

	/** Pulls by subscription ids, separated by spaces or commas; none given means all. */
	public Vector pull(String sid, String subIds, int count, boolean destroy) {
		if (session(sid) == null) return null;
		Vector templates = null;
		if (subIds != null && subIds.trim().length() > 0) {
			templates = new Vector();
			Vector all = routingEngine.templatesOf(sid);
			Vector ids = new Vector(Arrays.asList(subIds.trim().split("[ ,]+")));
			for (int i = 0; i < all.size(); i++)
				if (ids.contains(((Template) all.elementAt(i)).getSubId())) templates.addElement(all.elementAt(i));
			if (templates.isEmpty()) return new Vector();
		}
		return pull(sid, templates, count, destroy);
	}

	/** The matching notifications in order, the last count of them when latest is set. */
	private static Vector select(Vector from, Vector templates, int count, boolean latest) {
		Vector ret = new Vector();
		for (int i = 0; i < from.size(); i++) {
			Notification n = (Notification) from.elementAt(i);
			boolean match = templates == null || templates.isEmpty();
			for (int j = 0; !match && j < templates.size(); j++)
				match = ((Template) templates.elementAt(j)).match(null, n);
			if (match) ret.addElement(n);
		}
		while (count > 0 && ret.size() > count) ret.removeElementAt(latest ? 0 : ret.size() - 1);
		return ret;
	}

	public boolean createChannel(String name, EventChannelParams params) {
		return routingEngine.createChannel(name, params);
	}

	public boolean removeChannel(String name) {
		return routingEngine.removeChannel(name);
	}

	/** The latest count notifications of the channel's history that match the templates. */
	public Vector pullHistory(String channel, Vector templates, int count) {
		EventChannel ch = EventChannelServer.get().lookup(channel);
		if (ch == null) return null;
		synchronized (ch.getHistory()) {
			return select(ch.getHistory(), templates, count, true);
		}
	}

	/** The first count notifications of the channel's history numbered after the given order. */
	public Vector pullHistoryOrder(String channel, long after, int count) {
		EventChannel ch = EventChannelServer.get().lookup(channel);
		if (ch == null) return null;
		Vector ret = new Vector();
		synchronized (ch.getHistory()) {
			for (int i = 0; i < ch.getHistory().size(); i++) {
				Notification n = (Notification) ch.getHistory().elementAt(i);
				if (n.getOrder() > after && (count <= 0 || ret.size() < count)) ret.addElement(n);
			}
		}
		return ret;
	}

	/**
	 * Hands the session to another server: replies with its state, one line each for the
	 * device, the params, every template and every queued notification, and closes it here.
	 */
	public synchronized String handOver(String sid) {
		ConnectionObject co = session(sid);
		if (co == null) return "failure: no session " + sid;
		StringBuffer buf = new StringBuffer("ok\nd " + encode(String.valueOf(co.getDevice())) + "\np " + encode(co.getSessionParams().toString()));
		Vector templates = routingEngine.templatesOf(sid);
		for (int i = 0; i < templates.size(); i++) buf.append("\nt " + encode(templates.elementAt(i).toString()));
		synchronized (co.getMessages()) {
			for (int i = 0; i < co.getMessages().size(); i++) buf.append("\nn " + encode(co.getMessages().elementAt(i).toString()));
		}
		closeSession(sid);
		return buf.toString();
	}

	/** Installs the state that handOver gave into this server's session of that id. */
	public synchronized void importSession(String sid, String state) {
		if (session(sid) == null) openSession(sid, new SessionParams(), null, null);
		ConnectionObject co = session(sid);
		String[] lines = state.split("\n");
		for (int i = 1; i < lines.length; i++) {
			String value = decode(lines[i].substring(2));
			if (lines[i].startsWith("d ")) co.setDevice(value);
			if (lines[i].startsWith("p ")) {
				SessionParams sp = new SessionParams();
				sp.parse(value);
				co.setSessionParams(sp);
			}
			if (lines[i].startsWith("t ")) {
				Template t = new Template(value);
				routingEngine.subscribe(t);
			}
			if (lines[i].startsWith("n ")) co.getMessages().addElement(new Notification(value));
		}
	}

	public static String encode(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	public static String decode(String s) {
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}
}
