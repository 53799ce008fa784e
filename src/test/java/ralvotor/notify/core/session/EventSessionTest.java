/*
 * Runs EventSession as a client against the server that Fixture starts. It covers subscription,
 * publishing, quench, advertisement, channel history and the open, pause, reset and close life
 * cycle. Most sessions are opened paused, so notifications stay queued until the test pulls them.
 * One test opens an unpaused session and waits for its pull connection to deliver to a Notifiable.
 * MoveTest reuses the helpers here.
 */
package ralvotor.notify.core.session;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import ralvotor.notify.Fixture;
import ralvotor.notify.core.Notifiable;
import ralvotor.notify.core.Notification;
import ralvotor.notify.core.Template;
import ralvotor.notify.core.channel.EventChannelParams;

import java.util.Vector;

import static org.junit.jupiter.api.Assertions.*;
import static ralvotor.notify.Fixture.notification;
import static ralvotor.notify.Fixture.template;

class EventSessionTest {
	/**
	 * Records every notification handed to it, so a test can check what a subscription delivered.
	 */
	static class Inbox implements Notifiable {
		final Vector<Notification> got = new Vector<>();
		public void notifyIncoming(Notification n) { got.add(n); }
	}

	@BeforeAll
	static void server() throws Exception {
		Fixture.start();
	}

	/** An opened session in pull mode, so only the test pulls its notifications. */
	static EventSession pullMode() {
		SessionParams sp = new SessionParams();
		sp.setPause(true);
		EventSession s = new EventSession();
		assertNotNull(s.open(sp));
		return s;
	}

	/**
	 * Sets the Notifiable and returns the same template, so it can be passed inline to subscribe.
	 */
	static Template source(Template t, Notifiable n) {
		t.setSource(n);
		return t;
	}

	@Test
	void subscribePublishAndPullOnlyTheMatchingOne() throws Exception {
		EventSession s = pullMode(), publisher = pullMode();
		Inbox inbox = new Inbox();
		Template t = source(template("c1type", "temp", "0", "gr 20"), inbox);
		assertNotNull(s.subscribe(t));
		// Subscription ids begin with the id of the session that owns them.
		assertTrue(t.getSubId().startsWith(s.getSessionId()));
		// Only 25.0 passes gr 20, so one notification is queued, and its address is the
		// publisher's session id.
		assertTrue(publisher.publish(notification("c1type", "temp", 25.0)));
		assertTrue(publisher.publish(notification("c1type", "temp", 15.0)));
		Vector v = s.pullEvents((Vector) null, 0, false);
		assertEquals(1, v.size());
		assertEquals(publisher.getSessionId(), ((Notification) v.get(0)).getAddress());
		String page = Fixture.get("/notify?id=" + s.getSessionId().hashCode() + "&id2=log");
		assertTrue(page.contains(s.getSessionId()) && page.contains("c1type (" + t.getSubId() + ")")
				&& page.contains("Session Contents (1 notifications)"));
		// The queued notification is handed to the Inbox, and the destroy flag removes it, so the
		// next pull is empty.
		assertEquals(1, s.pullAndDeliver((Vector) null, 0, true));
		assertEquals(25.0, inbox.got.get(0).getField("temp:0").getValue());
		assertTrue(s.pullEvents((Vector) null, 0, false).isEmpty(), "destroyed");
	}

	@Test
	void advertiseQuenchPauseResetCloseReopenAndPullBySubscription() throws Exception {
		EventSession s = pullMode();
		Template adv = source(template("c2type"), new Inbox());
		assertNotNull(s.advertise(adv));
		assertEquals(1, s.getAdvertisements().size());
		Vector q = new Vector();
		q.add(template("c2type", "who", "3", "equ me"));
		assertNotNull(s.quench(q));
		Template sub = template("c2type");
		assertNotNull(s.subscribe(source(sub, new Inbox())));
		Template other = template("c2type", "who", "3", "equ you");
		assertNotNull(s.subscribe(source(other, new Inbox())));
		// who=me is quenched, so two of the three publishes are queued, and only who=you matches
		// the other subscription.
		s.publish(notification("c2type", "who", "me"));
		s.publish(notification("c2type", "who", "you"));
		s.publish(notification("c2type", "who", "them"));
		assertEquals(2, s.pullEvents((Vector) null, 0, false).size(), "the quenched one is not queued");
		assertEquals(1, s.pullEvents(other.getSubId(), 0, false).size());
		assertNotNull(s.unquench(q));
		assertTrue(s.unadvertise(adv));
		assertTrue(s.getAdvertisements().isEmpty());
		assertNotNull(s.pause());
		String page = Fixture.get("/notify?id=" + s.getSessionId().hashCode());
		assertTrue(page.contains("Session paused by client (pull-mode)") && page.contains("No advertisements") && page.contains("No quench"));

		// open() without parameters reopens the paused session, and its two queued notifications
		// are still there.
		assertTrue(s.open().startsWith("sid"));
		assertTrue(s.reopenedSession());
		assertEquals(2, s.pullEvents((Vector) null, 0, false).size(), "reopening keeps the queue");
		// reset clears the subscriptions and the queue. After close, pulls give null and a second
		// close also gives null.
		assertNotNull(s.reset());
		assertTrue(s.getSubscriptions().isEmpty());
		assertTrue(s.pullEvents((Vector) null, 0, false).isEmpty());
		assertNotNull(s.close());
		assertNull(s.pullEvents((Vector) null, 0, false));
		assertNull(s.close(), "already closed");
	}

	@Test
	void aPullConnectionDeliversToTheNotifiable() throws Exception {
		EventSession s = new EventSession();
		assertNotNull(s.open(new SessionParams()));
		Inbox inbox = new Inbox();
		s.subscribe(source(template("c3type"), inbox));
		s.publish(notification("c3type"));
		// Polls for up to about five seconds, 50 tries of 100 ms, for the pull connection to
		// deliver.
		for (int i = 0; i < 50 && inbox.got.isEmpty(); i++) Thread.sleep(100);
		assertEquals(1, inbox.got.size());
		assertTrue(Fixture.get("/notify?id=" + s.getSessionId().hashCode()).contains("Session active<br>"));
		s.close();
	}

	@Test
	void channelsAndTheirHistory() {
		EventSession s = pullMode();
		EventChannelParams p = new EventChannelParams();
		// With a history size of 2, only values 2 and 3 remain after three publishes. A gte 3
		// filter then finds one, and asking after order 2 starts at order 3.
		p.historySize = 2;
		assertTrue(s.createChannel("c4chan", p));
		assertFalse(s.createChannel("c4chan", p));
		for (double v = 1; v <= 3; v++) s.publish(notification("c4chan", "v", v));
		Vector h = s.pullEventChannelHistory("c4chan", null, 5);
		assertEquals(2, h.size(), "the history keeps two");
		Vector t = new Vector();
		t.add(template("c4chan", "v", "0", "gte 3"));
		assertEquals(1, s.pullEventChannelHistory("c4chan", t, 5).size());
		Vector after = (Vector) s.pullEventChannelHistoryOrder("c4chan", "2", 5);
		assertEquals(3, ((Notification) after.get(0)).getOrder());
		assertTrue(s.removeChannel("c4chan"));
		assertFalse(s.removeChannel("c4chan"));
		assertNull(s.pullEventChannelHistory("c4chan", null, 5));
	}

	@Test
	void errorPaths() {
		EventSession s = pullMode(), other = pullMode();
		// Without a source Notifiable, subscribe refuses the template with null.
		assertNull(s.subscribe(template("c5type")), "no source");
		Template t = source(template("c5type"), new Inbox());
		assertNotNull(s.subscribe(t));
		assertFalse(other.unsubscribe(t), "another session's template");
		assertTrue(s.unsubscribe(t));
		assertFalse(s.unsubscribe("nosuch#1"));
		// A notification without a type cannot be published.
		assertFalse(s.publish(new Notification()), "no type");
	}
}
