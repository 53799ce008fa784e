/*
 * Serves the event server over HTTP on one shared HttpServer. POSTs to /notify are decoded as form
 * fields and dispatched by request to EventServer operations, and each reply is plain text
 * starting with "ok" or "failure". GETs to /notify render the management page from query fields,
 * and other paths are read from classpath resources. post is the client side of the same exchange:
 * it encodes fields with EventServer.encode, which form reverses with decode. getPort reports the
 * bound port only after start has run.
 */
package ralvotor.notify.comms;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import ralvotor.notify.core.Notification;
import ralvotor.notify.core.Template;
import ralvotor.notify.core.channel.EventChannelParams;
import ralvotor.notify.core.server.EventServer;
import ralvotor.notify.core.server.ui.ManagementUI;
import ralvotor.notify.core.session.SessionParams;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.Executors;

/**
 * The server's HTTP endpoint. GET /notify gives the management page, /rn.css and /images/* come
 * from the resources, and POST /notify carries the client requests as form fields: "op" names the
 * operation, "t" and "n" are template and notification tag strings.
 */
public class HTTPServlet {
	/**
	 * Null until start runs; getPort falls back to the default port while it is null.
	 */
	private static HttpServer server;

	/** The port being served, or the default one before the server starts. */
	public static int getPort() {
		// Reads the bound address, so after start(0) this is the port the system chose.
		return server == null ? EventServer.DEFAULT_PORT : server.getAddress().getPort();
	}

	public static synchronized void start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(port), 0);
		// Every path goes to handle, which does its own routing.
		server.createContext("/", HTTPServlet::handle);
		// Requests run on pooled threads, so request can run for several clients at once.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	private static void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			// Only POST reaches the operations; any other method on /notify gets the page.
			if (path.equals("/notify") && ex.getRequestMethod().equals("POST")) {
				Map<String, List<String>> p = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
				// The caller's host string is passed along for the open and takeover operations.
				reply(ex, 200, "text/plain", request(p, ex.getRemoteAddress().getHostString()).getBytes(StandardCharsets.UTF_8));
			} else if (path.equals("/notify")) {
				Map<String, List<String>> q = form(ex.getRequestURI().getRawQuery());
				String page = ManagementUI.getHTMLPage(one(q, "id"), one(q, "id2"), one(q, "id3"), one(q, "id4"), one(q, "debug"));
				reply(ex, 200, "text/html", page.getBytes(StandardCharsets.UTF_8));
			} else {
				// The resource name is the path without its leading slash, e.g. /images/a.gif
				// reads images/a.gif.
				InputStream in = HTTPServlet.class.getClassLoader().getResourceAsStream(path.substring(1));
				// A path ending in "/" is refused even when the class loader finds something for
				// it.
				if (in == null || path.endsWith("/")) reply(ex, 404, "text/plain", "not found".getBytes());
				else reply(ex, 200, path.endsWith(".css") ? "text/css" : path.endsWith(".jpg") ? "image/jpeg" : "image/gif", in.readAllBytes());
			}
		} catch (RuntimeException e) {
			// Only runtime exceptions are caught; an IOException propagates to the server.
			e.printStackTrace();
			// For example, a non-numeric count gives "failure: java.lang.NumberFormatException:
			// ..." with status 500.
			reply(ex, 500, "text/plain", ("failure: " + e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		// Closing the body stream ends the exchange.
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	/** Decodes form fields; a name may repeat. */
	static Map<String, List<String>> form(String s) {
		Map<String, List<String>> m = new HashMap<>();
		// A GET without a query arrives here as null.
		if (s == null || s.isEmpty()) return m;
		for (String pair : s.split("&")) {
			int i = pair.indexOf('=');
			String k = EventServer.decode(i < 0 ? pair : pair.substring(0, i));
			// A field without "=" maps to an empty value, e.g. "t=a&t=b&x" gives t=[a, b] and
			// x=[""].
			m.computeIfAbsent(k, x -> new ArrayList<>()).add(i < 0 ? "" : EventServer.decode(pair.substring(i + 1)));
		}
		return m;
	}

	private static String one(Map<String, List<String>> p, String name) {
		List<String> v = p.get(name);
		// Of a repeated name, only the first value counts.
		return v == null ? null : v.get(0);
	}

	private static List<String> all(Map<String, List<String>> p, String name) {
		// A missing name yields a fresh empty list, so loops over it run zero times.
		return p.getOrDefault(name, new ArrayList<>());
	}

	private static Vector templates(Map<String, List<String>> p) {
		Vector v = new Vector();
		for (String t : all(p, "t")) v.addElement(new Template(t));
		return v;
	}

	private static int count(Map<String, List<String>> p) {
		// A missing count is 0; a non-numeric one throws and becomes a 500 reply.
		return one(p, "count") == null ? 0 : Integer.parseInt(one(p, "count"));
	}

	/** "ok" and one encoded notification a line, or a failure when there is no list. */
	private static String lines(Vector v, String what) {
		if (v == null) return "failure: no " + what;
		StringBuilder b = new StringBuilder("ok");
		// Each notification is encoded on its own line; the client splits the reply on newlines
		// and decodes each line after the first.
		for (Object n : v) b.append('\n').append(EventServer.encode(n.toString()));
		return b.toString();
	}

	/** Carries out one client request on the event server and gives its reply. */
	static String request(Map<String, List<String>> p, String address) {
		EventServer es = EventServer.get();
		// String.valueOf turns a missing op into "null", which reaches the default case instead of
		// throwing in the switch.
		String op = String.valueOf(one(p, "op")), sid = one(p, "sid");
		switch (op) {
		case "open":
			SessionParams sp = new SessionParams();
			if (!sp.parse(one(p, "params"))) return "failure: bad session params";
			return es.openSession(sid, sp, one(p, "device"), address);
		case "pause": return es.pauseSession(sid);
		case "reset": return es.resetSession(sid);
		case "close": return es.closeSession(sid);
		case "subscribe":
			StringBuilder ids = new StringBuilder("ok");
			for (Object t : templates(p)) {
				String r = es.subscribe((Template) t);
				if (!r.startsWith("ok")) return r;
				// Keeps what follows each reply's "ok", so all ids follow a single "ok". The first
				// failure returns at once and leaves earlier subscriptions in place.
				ids.append(r.substring(2));
			}
			return ids.toString();
		case "unsubscribe":
			// Like subscribe, this stops at the first failing id.
			for (String id : all(p, "id")) {
				String r = es.unsubscribe(sid, id);
				if (!r.startsWith("ok")) return r;
			}
			return "ok";
		case "publish":
			StringBuilder orders = new StringBuilder("ok");
			for (String n : all(p, "n")) {
				String r = es.publish(new Notification(n));
				if (!r.startsWith("ok")) return r;
				orders.append(r.substring(2));
			}
			return orders.toString();
		case "pull":
			boolean destroy = "true".equals(one(p, "destroy"));
			// A "sub" field takes precedence over any "t" templates.
			if (one(p, "sub") != null) return lines(es.pull(sid, one(p, "sub"), count(p), destroy), "session");
			return lines(es.pull(sid, templates(p), count(p), destroy), "session");
		case "history": return lines(es.pullHistory(one(p, "channel"), templates(p), count(p)), "channel");
		case "historyorder":
			// A missing "after" field throws and becomes a 500 reply.
			return lines(es.pullHistoryOrder(one(p, "channel"), Long.parseLong(one(p, "after").trim()), count(p)), "channel");
		case "create":
			EventChannelParams ecp = new EventChannelParams();
			if (!ecp.parse(one(p, "params"))) return "failure: bad channel params";
			return es.createChannel(one(p, "channel"), ecp) ? "ok" : "failure: channel exists";
		case "remove": return es.removeChannel(one(p, "channel")) ? "ok" : "failure: no channel";
		case "takeover": return es.getMobilityEngine().takeOver(sid, one(p, "source"), address);
		case "handover": return es.handOver(sid);
		default: return "failure: unknown operation " + op;
		}
	}

	/**
	 * Posts form fields, given as name and value pairs (a null value leaves its field out), to
	 * the URL and returns the reply; null when the server can't be reached.
	 */
	public static String post(String url, String... fields) {
		StringBuilder body = new StringBuilder();
		// Fields are read in name and value pairs, so the count must be even.
		for (int i = 0; i < fields.length; i += 2)
			if (fields[i + 1] != null) body.append(body.length() > 0 ? "&" : "").append(EventServer.encode(fields[i])).append('=').append(EventServer.encode(fields[i + 1]));
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
			// A timeout raises an IOException, so the method returns null.
			c.setConnectTimeout(5000);
			c.setReadTimeout(30000);
			c.setDoOutput(true);
			c.setRequestMethod("POST");
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
			// Status codes of 400 and above are read from the error stream, so the server's
			// failure text is still returned.
			InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			in.transferTo(out);
			return out.toString(StandardCharsets.UTF_8);
		} catch (IOException e) {
			return null;
		}
	}
}
