/*
 * Checks that a Template parses and prints its tag string and that it matches notifications only
 * when every filter passes. Also checks that a wider template covers a narrower one of the same
 * type, with a cover id that ignores filter order, and that a Notification with escaped, typed and
 * dated fields survives its own tag string.
 */
package ralvotor.notify.core;

import org.junit.jupiter.api.Test;
import ralvotor.notify.Fixture;

import static org.junit.jupiter.api.Assertions.*;

class TemplateTest {

	/**
	 * Three filters, each closed by <dlm/>, then the extra fields; the stray spaces between the
	 * parts are part of what the parser must take.
	 */
	static final String T1 = "<name>type</name><type>3</type><filter>equ koe</filter><dlm/>"
			+ "<name>val1</name><type>0</type><filter>equ 53.0</filter><dlm/>"
			+ "<name>val2</name><type>0</type><filter>lt 60.0</filter><dlm/> "
			+ " <nfields>*</nfields><localsend>true</localsend><expiration></expiration><id>sub7</id><interface>iface0</interface>"
			+ "<sessionid>sid1@x</sessionid>";

	@Test
	void tagStringRoundTripsAndGivesItsIds() {
		Template t = new Template(T1);
		Template back = new Template(t.toString());
		assertEquals(t.getCoverId(), back.getCoverId());
		assertEquals(t.toString(), back.toString());
		assertEquals("koe", back.getType());
		assertEquals("iface0", back.getInterface());
		assertEquals("sub7", back.getSubId());
		assertEquals("sid1@x", back.getSessionId());
		// A sub id written as the word "null" reads back as a Java null.
		assertNull(new Template(T1.replace("sub7", "null")).getSubId());
	}

	@Test
	void matchesANotificationOnEveryFilter() {
		Template t = new Template(T1);
		Notification n = new Notification();
		n.setType("koe");
		n.add(new EventTriplet("val1", EventTriplet.NUMBER, 53.0));
		n.add(new EventTriplet("val2", EventTriplet.NUMBER, 59.0));
		// 53 equals 53.0 and 59 is below 60, so all three filters pass.
		assertTrue(t.match(null, n));
		// With a val2 of 60, "lt 60.0" no longer holds, because lt is strict.
		n.add(new EventTriplet("val2", EventTriplet.NUMBER, 60.0));
		assertFalse(t.match(null, n));
		Notification missing = new Notification();
		missing.setType("koe");
		missing.add(new EventTriplet("val1", EventTriplet.NUMBER, 53.0));
		assertFalse(t.match(null, missing), "a notification lacking a filtered attribute");
	}

	@Test
	void coversANarrowerTemplateOnly() {
		// 201..209 lies inside 200..300, and narrow's extra "who" filter only narrows it further.
		// So wide covers narrow but not the reverse, and a template of another type is not covered
		// at all.
		Template wide = Fixture.template("koe", "val", "0", "rng 200 300");
		Template narrow = Fixture.template("koe", "val", "0", "rng 201 209", "who", "3", "equ me");
		assertTrue(wide.covers(narrow));
		assertTrue(narrow.isCovered(wide));
		assertFalse(narrow.covers(wide));
		assertFalse(wide.covers(Fixture.template("other", "val", "0", "rng 201 209")));
		// The same two filters in the other order, with 200.0 for 200, must give wide's cover id.
		Template reordered = new Template("<name>val</name><type>0</type><filter>rng 200.0 300</filter><dlm/>"
				+ "<name>type</name><type>3</type><filter>equ koe</filter><dlm/>");
		assertEquals(wide.getCoverId(), reordered.getCoverId());
		assertNotEquals(wide.getCoverId(), narrow.getCoverId());
	}

	@Test
	void notificationTagStringRoundTrips() {
		Notification n = new Notification();
		// The type holds <, > and &, which the tag string must carry without breaking its tags.
		n.setType("a<b>&c");
		n.add(new EventTriplet("x", EventTriplet.NUMBER, 1.5));
		n.add(new EventTriplet("ok", EventTriplet.BOOLEAN, true));
		n.add(new EventTriplet("at", EventTriplet.DATE, new java.util.Date(1000)));
		n.setAddress("sid1@x");
		n.setOrder(4);
		Notification back = new Notification(n.toString());
		assertEquals(n.toString(), back.toString());
		assertEquals("a<b>&c", back.getType());
		// getField is keyed by EventTriplet.formatId of name and type, not by the bare name.
		assertEquals(new java.util.Date(1000), back.getField(EventTriplet.formatId("at", EventTriplet.DATE)).getValue());
		assertEquals(4, back.getOrder());
	}
}
