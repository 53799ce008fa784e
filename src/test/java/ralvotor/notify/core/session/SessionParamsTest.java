/*
 * Checks that SessionParams toString and parse round-trip every setting, including the priority
 * filter template and a current-time expiration, and that a malformed number makes parse fail.
 */
package ralvotor.notify.core.session;

import org.junit.jupiter.api.Test;
import ralvotor.notify.core.Template;

import static org.junit.jupiter.api.Assertions.*;

class SessionParamsTest {

	@Test
	void everyFieldRoundTrips() {
		SessionParams sp = new SessionParams();
		sp.setOrderedDelivery(false);
		sp.setMaxQueueSize(7);
		sp.setPersistency(false);
		sp.setPause(true);
		sp.setBlockedPull(true);
		sp.filterLanguage = "lang";
		sp.securityToken = "tok";
		sp.setExpiration(99);
		sp.setPriorityFilter(new Template("<name>type</name><type>3</type><filter>equ alarm</filter><dlm/>"));
		SessionParams back = new SessionParams();
		assertTrue(back.parse(sp.toString()));
		assertEquals(sp.toString(), back.toString());
		assertEquals("alarm", back.getPriorityFilter().getType());
		// An expiration one hour ahead, 3,600,000 ms, checks that a full current-time value
		// survives parsing.
		sp.setExpiration(System.currentTimeMillis() + 3600000L);
		assertTrue(back.parse(sp.toString()));
		assertEquals(sp.getExpiration(), back.getExpiration());
	}

	@Test
	void badNumberFailsTheParse() {
		SessionParams back = new SessionParams();
		// A non-numeric queue size makes parse return false, and back must still report 1000.
		assertFalse(back.parse(new SessionParams().toString().replace("<mq>1000</mq>", "<mq>x</mq>")));
		assertEquals(1000, back.getMaxQueueSize());
	}
}
