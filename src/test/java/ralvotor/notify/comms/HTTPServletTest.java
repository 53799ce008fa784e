/*
 * Checks that HTTPServlet.form decodes a form body. Also checks that the in-process server answers
 * unknown, incomplete or malformed requests with text starting "failure" rather than breaking.
 */
package ralvotor.notify.comms;

import org.junit.jupiter.api.Test;
import ralvotor.notify.Fixture;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class HTTPServletTest {

	@Test
	void formFieldsAreDecodedAndMayRepeat() {
		// Percent escapes decode to &, =, < and >, and "+" becomes a space. The repeated key t
		// keeps both values in order, and "flag", which has no "=", maps to one empty string.
		Map<String, List<String>> m = HTTPServlet.form("op=pull&t=a%26b%3Dc&t=%3Cx%3E+y&flag");
		assertEquals(List.of("pull"), m.get("op"));
		assertEquals(List.of("a&b=c", "<x> y"), m.get("t"));
		assertEquals(List.of(""), m.get("flag"));
		// A null body gives an empty map.
		assertTrue(HTTPServlet.form(null).isEmpty());
	}

	@Test
	void badRequestsGetFailures() throws Exception {
		String url = Fixture.start() + "/notify";
		assertTrue(HTTPServlet.post(url, "op", "nothing").startsWith("failure: unknown operation"));
		// With no fields there is no op, and the reply names it as "null".
		assertTrue(HTTPServlet.post(url).startsWith("failure: unknown operation null"));
		assertTrue(HTTPServlet.post(url, "op", "open", "sid", "h1", "params", "<mq>many</mq>").startsWith("failure"));
		assertTrue(HTTPServlet.post(url, "op", "create", "channel", "h1", "params", "<hs>x</hs>").startsWith("failure"));
		assertTrue(HTTPServlet.post(url, "op", "historyorder", "channel", "h1", "after", "x").startsWith("failure"));
		assertTrue(HTTPServlet.post(url, "op", "pull", "sid", "nobody").startsWith("failure: no session"));
		assertTrue(HTTPServlet.post(url, "op", "subscribe", "t", "<name>v</name><type>0</type><filter>gr 1</filter><dlm/>")
				.startsWith("failure"));
		// Nothing listens on port 1; post returns null there instead of throwing.
		assertNull(HTTPServlet.post("http://localhost:1/notify", "op", "close"));
		// The same server also answers a GET for an image path with a non-empty body.
		assertTrue(Fixture.get("/images/server.gif").length() > 0);
	}
}
