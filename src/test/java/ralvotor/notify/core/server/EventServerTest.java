/*
 * Drives the singleton EventServer through its public operations and through the status page that
 * Fixture fetches over HTTP. A session is opened by id, and a template is tied to that session
 * before it is subscribed. Notifications are then published and pulled back by session or by
 * subscription id. The server is shared, so each test uses its own session ids and event types to
 * keep queues and channels apart. Detail pages are reached with links built from decimal hash
 * codes of session and subscription ids.
 */
package ralvotor.notify.core.server;

import org.junit.jupiter.api.Test;
import ralvotor.notify.Fixture;
import ralvotor.notify.core.Template;
import ralvotor.notify.core.session.SessionParams;
import ralvotor.notify.profile.UserProfile;

import java.io.InputStream;
import java.net.URL;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.*;
import static ralvotor.notify.Fixture.notification;
import static ralvotor.notify.Fixture.template;

class EventServerTest {
	EventServer es = EventServer.get();

	/**
	 * Sets the session id and the advertisement and quench flags before subscribing. The reply
	 * must start with ok, the session id and #.
	 */
	Template subscribe(String sid, Template t, boolean adv, boolean quench) {
		t.setSessionId(sid);
		t.setAdvertisement(adv);
		t.setQuench(quench);
		assertTrue(es.subscribe(t).startsWith("ok " + sid + "#"));
		return t;
	}

	@Test
	void pageAndEveryLinkedResourceLoad() throws Exception {
		String page = Fixture.get("/notify");
		assertTrue(page.contains("Access Server Sessions") && page.contains("Resolution Server") && page.contains("Statistics"));
		// Collects every src or href ending in .gif, .jpg or .css. Absolute http links are fetched
		// as they are, and the rest are resolved against the server start URL.
		Matcher m = Pattern.compile("(?:src|href)=\"([^\"]*\\.(?:gif|jpg|css))\"").matcher(page);
		int count = 0;
		while (m.find()) {
			String link = m.group(1).startsWith("http") ? m.group(1) : Fixture.start() + "/" + m.group(1);
			try (InputStream in = new URL(link).openStream()) {
				assertTrue(in.readAllBytes().length > 0, link);
			}
			count++;
		}
		// At least three resources must be linked, so a page whose links all vanish cannot pass.
		assertTrue(count >= 3);
	}

	@Test
	void pageShowsSessionsTheirTemplatesQueuesChannelsAndPosets() throws Exception {
		es.openSession("pg1", new SessionParams(), "cldc phone", "10.0.0.1");
		es.openSession("pg2", new SessionParams(), "pc", "10.0.0.2");
		// An id containing markup checks that the page escapes session ids instead of writing them
		// raw.
		es.openSession("pg<i>3", new SessionParams(), "pc", "10.0.0.3");
		Template sub = subscribe("pg1", template("pgtype", "temp", "0", "gr 20"), false, false);
		subscribe("pg1", template("pgtype", "temp", "0", "lt 0"), true, false);
		subscribe("pg1", template("pgtype", "room", "3", "equ attic"), false, true);
		// 25.0 passes gr 20 and 5.0 passes no pg1 subscription, so the log page below shows one
		// queued notification.
		assertEquals("ok 1", es.publish(notification("pgtype", "temp", 25.0, "room", "hall")));
		es.publish(notification("pgtype", "temp", 5.0));
		String sel = Integer.toString("pg1".hashCode());

		String page = Fixture.get("/notify");
		assertTrue(page.contains("images/phone.gif") && page.contains("pg1 (10.0.0.1) last server:none"));
		assertTrue(page.contains("pg&lt;i&gt;3 (10.0.0.3)") && !page.contains("pg<i>3"));
		assertTrue(page.contains("pgtype (history size:100) (temporary)"));
		page = Fixture.get("/notify?id=" + sel + "&id2=log");
		// One queued notification against the default queue size of 1000.
		assertTrue(page.contains("Session status: 1/1000"));
		assertTrue(page.contains("Subscriptions") && page.contains("Advertisements") && page.contains("<br>Quench"));
		assertTrue(page.contains("Session Contents (1 notifications)") && page.contains("Notification: pgtype (1)"));
		assertTrue(page.contains("<td>hall</td>"));
		page = Fixture.get("/notify?id=" + sel + "&id2=" + sub.getSubId().hashCode());
		assertTrue(page.contains("gr 20"));

		// id3 names the channel and id4 is the hash of the pg1 session id.
		page = Fixture.get("/notify?id3=pgtype&id4=" + "pg1".hashCode());
		assertTrue(page.contains("Access server identifiers: 1") && page.contains("Interface:pg1"));
		assertTrue(page.contains("Subscriptions (1 filters)") && page.contains("Quench (1 filters)") && page.contains("lt 0"));
		page = Fixture.get("/notify?id3=pgtype&id4=log");
		// The channel log holds both publishes, including the 5.0 one that no session queued.
		assertTrue(page.contains("Event Log (2 notifications)") && page.contains("<td>5.0</td>"));

		assertTrue(Fixture.get("/notify?id=ec_sub_poset&id2=pgtype").contains("gr 20"));
		assertTrue(Fixture.get("/notify?id=ec_adv_poset&id2=pgtype").contains("lt 0"));
		// An unknown channel type yields the Channel was null message.
		assertTrue(Fixture.get("/notify?id=ec_sub_poset&id2=nochannel").contains("Channel was null"));

		// debug=filter_on sets the static UserProfile.debugFilter, and it is switched off again so
		// the flag does not stay on for later tests.
		page = Fixture.get("/notify?debug=filter_on");
		assertTrue(UserProfile.debugFilter && page.contains("debug=filter_off"));
		Fixture.get("/notify?debug=filter_off");
		assertFalse(UserProfile.debugFilter);
		assertTrue(page.contains("<a href=\"" + es.getURL() + "/notify\">"), "the server list");
	}

	@Test
	void handoverThatDoesNotFinishIsMarkedAndOneThatFinishesLeavesTheBuffer() throws Exception {
		Fixture.start();
		long timeout = EventServer.HANDOVER_TIMEOUT;
		// A zero timeout makes the inserted handover expire on the next manage() call. The finally
		// block restores the shared static for other tests.
		EventServer.HANDOVER_TIMEOUT = 0;
		try {
			es.openSession("ho1", new SessionParams(), null, null);
			es.getMobilityEngine().getHandoverManager().insert("http://elsewhere", es.getURL().toString(), "ho1");
			assertTrue(Fixture.get("/notify").contains("Handovers in progress: 1"));
			es.getMobilityEngine().getHandoverManager().manage();
			// After manage() the session is marked HO failure and nothing is left in the handover
			// buffer.
			assertTrue(Fixture.get("/notify").contains("ho1 (null) last server:none HO failure"));
			assertTrue(es.getHandoverBuffer().isEmpty());
		} finally {
			EventServer.HANDOVER_TIMEOUT = timeout;
		}
		es.openSession("ho2", new SessionParams(), "pc", null);
		subscribe("ho2", template("hotype"), false, false);
		es.publish(notification("hotype"));
		// Taking over a session already on this server answers ok moved. Its buffer entry goes
		// away, while its queued notification and its subscription stay.
		assertEquals("ok moved", es.getMobilityEngine().takeOver("ho2", es.getURL().toString(), null));
		assertFalse(es.getHandoverBuffer().containsKey("ho2"));
		assertEquals(1, es.pull("ho2", (Vector) null, 0, false).size());
		assertEquals(1, es.getRoutingEngine().getTemplatesForId("ho2").size());
	}

	@Test
	void queueLimitDestroyFlagAndPullBySubscription() {
		SessionParams sp = new SessionParams();
		sp.setMaxQueueSize(2);
		es.openSession("q1", sp, null, null);
		Template a = subscribe("q1", template("qtype", "v", "0", "lt 10"), false, false);
		subscribe("q1", template("qtype", "v", "0", "gr 100"), false, false);
		// With a maximum queue size of 2, 1.0 and 200.0 are queued and the third matching publish,
		// 2.0, is dropped.
		es.publish(notification("qtype", "v", 1.0));
		es.publish(notification("qtype", "v", 200.0));
		es.publish(notification("qtype", "v", 2.0));
		assertEquals(2, es.pull("q1", (Vector) null, 0, false).size(), "the third was dropped");
		// Pulling by a's subscription id returns only its match, and the false flag leaves the
		// queue intact.
		Vector v = es.pull("q1", a.getSubId(), 5, false);
		assertEquals(1, v.size());
		// Each of the two destroying pulls returns one notification, after which the queue is
		// empty.
		assertEquals(1, es.pull("q1", "", 1, true).size());
		assertEquals(1, es.pull("q1", (Vector) null, 0, true).size());
		assertTrue(es.pull("q1", (Vector) null, 0, false).isEmpty());
		// An unknown session gives null rather than an empty vector, in both pull forms.
		assertNull(es.pull("nosession", (Vector) null, 0, false));
		assertNull(es.pull("nosession", a.getSubId(), 0, false));
	}

	@Test
	void quenchUnsubscribeAndChannels() {
		es.openSession("u1", new SessionParams(), null, null);
		Template sub = subscribe("u1", template("utype"), false, false);
		Template q = subscribe("u1", template("utype", "who", "3", "equ me"), false, true);
		es.publish(notification("utype", "who", "me"));
		es.publish(notification("utype", "who", "you"));
		// The quench template matches who=me, so only the who=you publish reaches the queue.
		assertEquals(1, es.pull("u1", (Vector) null, 0, true).size(), "the quenched one is not queued");
		// Unsubscribe fails for an unknown subscription id and for a session that does not own the
		// subscription. It succeeds for the owner or with a null session id.
		assertTrue(es.unsubscribe(null, "u1#unknown").startsWith("failure"));
		assertTrue(es.unsubscribe("other", sub.getSubId()).startsWith("failure"));
		assertEquals("ok", es.unsubscribe("u1", sub.getSubId()));
		assertEquals("ok", es.unsubscribe(null, q.getSubId()));
		es.publish(notification("utype"));
		assertTrue(es.pull("u1", (Vector) null, 0, true).isEmpty());
		// A template without a session id cannot subscribe.
		assertTrue(es.subscribe(template("x")).startsWith("failure"), "no session");

		// Creating utype must succeed the first time and fail for the same name the second time.
		assertFalse(es.createChannel("utype", new ralvotor.notify.core.channel.EventChannelParams()) == false);
		assertFalse(es.createChannel("utype", new ralvotor.notify.core.channel.EventChannelParams()));
		// The history counts the three utype publishes above, and asking from order 2 yields one.
		assertEquals(3, es.pullHistory("utype", null, 5).size());
		assertEquals(1, es.pullHistoryOrder("utype", 2, 5).size());
		// After removal both the history and the router's channel entry are gone.
		assertTrue(es.removeChannel("utype"));
		assertNull(es.pullHistory("utype", null, 5));
		assertNull(es.getRoutingEngine().getRouterManager().getChannels().get("utype"));
	}
}
