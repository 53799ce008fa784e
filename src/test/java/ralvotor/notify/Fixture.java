package ralvotor.notify;

import ralvotor.notify.comms.HTTPServlet;
import ralvotor.notify.core.EventTriplet;
import ralvotor.notify.core.Notification;
import ralvotor.notify.core.Template;
import ralvotor.notify.core.server.EventServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Starts the in-process event server once, on a free port, points the client at it, and builds
 * test data.
 */
public class Fixture {
	private static boolean started = false;

	public static synchronized String start() throws IOException {
		if (!started) EventServer.get().start(0);
		started = true;
		System.setProperty("notify.server", "localhost:" + HTTPServlet.getPort());
		return "http://localhost:" + HTTPServlet.getPort();
	}

	/** The body of a GET on this server's path. */
	public static String get(String path) throws IOException {
		try (InputStream in = new URL(start() + path).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** A template on the event type and on string (type 3) or number (type 0) attributes. */
	public static Template template(String type, String... nameTypeFilter) {
		StringBuilder s = new StringBuilder("<name>type</name><type>3</type><filter>equ " + type + "</filter><dlm/>");
		for (int i = 0; i < nameTypeFilter.length; i += 3)
			s.append("<name>" + nameTypeFilter[i] + "</name><type>" + nameTypeFilter[i + 1] + "</type><filter>"
					+ nameTypeFilter[i + 2] + "</filter><dlm/>");
		return new Template(s.toString());
	}

	/** A notification of the type with string or Double attribute values. */
	public static Notification notification(String type, Object... nameValue) {
		Notification n = new Notification();
		n.setType(type);
		for (int i = 0; i < nameValue.length; i += 2)
			n.add(nameValue[i + 1] instanceof String ? new EventTriplet((String) nameValue[i], (String) nameValue[i + 1])
					: new EventTriplet((String) nameValue[i], EventTriplet.NUMBER, nameValue[i + 1]));
		return n;
	}
}
