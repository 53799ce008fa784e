/*
 * Moves a session from the Fixture server to a second EventServer, started as a separate JVM on a
 * free port, and then checks behaviour after that server is stopped. The two tests share the
 * static process, port and session. @Order runs them in sequence because the second depends on the
 * state the first leaves. The AfterAll hook destroys the process in whatever state the tests left
 * it.
 */
package ralvotor.notify.core.session;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import ralvotor.notify.Fixture;
import ralvotor.notify.comms.HTTPServlet;
import ralvotor.notify.core.Template;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Vector;

import static org.junit.jupiter.api.Assertions.*;
import static ralvotor.notify.Fixture.notification;
import static ralvotor.notify.Fixture.template;

/** Moves a session to a second server, which runs as its own process as a user starts it. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MoveTest {
	static Process second;
	static int port;
	static EventSession s;

	static void startSecond() throws Exception {
		// Launches the current java executable with this class path and the port as the only
		// argument, sharing standard output and error.
		second = new ProcessBuilder(ProcessHandle.current().info().command().get(), "-cp", System.getProperty("java.class.path"),
				"ralvotor.notify.core.server.EventServer", "" + port).inheritIO().start();
		// Posts until the server answers, with up to 100 tries 100 ms apart. The test proceeds
		// whether or not the server came up.
		for (int i = 0; i < 100 && HTTPServlet.post("http://localhost:" + port + "/notify", "op", "none") == null; i++)
			Thread.sleep(100);
	}

	static String page(int port) throws Exception {
		try (InputStream in = new URL("http://localhost:" + port + "/notify").openStream()) {
			return new String(in.readAllBytes());
		}
	}

	@AfterAll
	static void stop() {
		if (second != null) second.destroy();
	}

	@Test
	@Order(1)
	void theSessionContinuesOnTheSecondServer() throws Exception {
		String first = Fixture.start();
		// Binding port 0 yields a free port, and the socket is closed at once so the second server
		// can bind that port.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		startSecond();
		s = EventSessionTest.pullMode();
		Template t = EventSessionTest.source(template("mvtype"), new EventSessionTest.Inbox());
		s.subscribe(t);
		s.publish(notification("mvtype", "n", 1.0));
		assertNotNull(s.move("localhost", port));
		// The second server lists the session with its client address and the first server as its
		// last server, and the first server no longer lists it.
		assertTrue(page(port).contains(s.getSessionId() + " (127.0.0.1)") && page(port).contains("last server:" + first));
		assertFalse(Fixture.get("/notify").contains(s.getSessionId()));
		assertEquals(1, s.pullEvents((Vector) null, 0, false).size(), "the queue came along");
		s.publish(notification("mvtype", "n", 2.0));
		assertEquals(2, s.pullEvents(t.getSubId(), 0, true).size(), "the subscription came along");
	}

	@Test
	@Order(2)
	void failuresWhenAServerIsDown() throws Exception {
		// waitFor makes sure the process has exited before the publish is tried.
		second.destroy();
		second.waitFor();
		assertFalse(s.publish(notification("mvtype")), "publish to a server that is down");
		startSecond();
		// The session is opened again after the restart, before it is moved back to the first
		// server's port.
		s.open();
		int first = HTTPServlet.getPort();
		assertNotNull(s.move("localhost", first), "back to the first server");
		second.destroy();
		second.waitFor();
		// With the second server down again, a move to it returns null, and the session keeps
		// working on the first server.
		assertNull(s.move("localhost", port), "a server that is not running");
		assertNotNull(s.subscribe(EventSessionTest.source(template("mvtype"), new EventSessionTest.Inbox())));
		assertTrue(s.publish(notification("mvtype")));
		assertEquals(1, s.pullEvents((Vector) null, 0, true).size(), "the client stays with the first server");
	}
}
