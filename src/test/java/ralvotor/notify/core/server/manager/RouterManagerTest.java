/*
 * Checks how RouterManager maps an event type to a server URL. A registered channel name maps to
 * its own server, and any other type is spread over the registered servers. A replica is chosen on
 * a server other than the primary.
 */
package ralvotor.notify.core.server.manager;

import org.junit.jupiter.api.Test;

import java.net.URL;

import static org.junit.jupiter.api.Assertions.*;

class RouterManagerTest {

	@Test
	void lookupGivesTheChannelsServerOrOneByHash() throws Exception {
		RouterManager rm = new RouterManager();
		assertNull(rm.lookup("missing"));
		URL a = new URL("http://localhost:1/notify"), b = new URL("http://localhost:2/notify");
		rm.addEventChannel("alarm", a);
		assertEquals(a, rm.lookup(" alarm "));
		// With one server every type, even an unregistered one, resolves to that server.
		assertEquals(a, rm.lookup("missing"), "a single server takes every type");
		rm.addEventChannel("other", b);
		// The types include non-ASCII characters, and each one must still map to some server.
		for (String type : new String[] {"missing", "x", "yy", "\u00ff\u00ff\u00ff"})
			assertNotNull(rm.lookup(type));
		assertNull(rm.lookup(null));
	}

	@Test
	void theReplicaIsAnotherServerThanThePrimary() throws Exception {
		RouterManager rm = new RouterManager();
		String[] types = {"demochannel", "stock", "weather", "x"};
		// demochannel has a negative hash code, so the index and replica choice are exercised for
		// negative hashes.
		assertTrue("demochannel".hashCode() < 0);
		rm.addEventChannel("ch0", new URL("http://localhost:1/notify"));
		for (String type : types)
			assertNull(rm.getEventChannelReplica(type), "one server has no replica");
		for (int n = 1; n < 3; n++) {
			rm.addEventChannel("ch" + n, new URL("http://localhost:" + (n + 1) + "/notify"));
			for (String type : types) {
				// The primary is the server-list entry at getEventChannelIndex, and with two or
				// three servers the replica must differ from it.
				assertEquals(rm.getEventChannel(type), rm.getServerList()[rm.getEventChannelIndex(type)]);
				URL replica = rm.getEventChannelReplica(type);
				assertNotNull(replica, type);
				assertNotEquals(rm.getEventChannel(type), replica, type + " with " + (n + 1) + " servers");
			}
		}
	}
}
