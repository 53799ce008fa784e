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
		assertEquals(a, rm.lookup("missing"), "a single server takes every type");
		rm.addEventChannel("other", b);
		for (String type : new String[] {"missing", "x", "yy", "\u00ff\u00ff\u00ff"})
			assertNotNull(rm.lookup(type));
		assertNull(rm.lookup(null));
	}
}
