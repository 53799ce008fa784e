/*
 * Runs the demo client and the animator against the Fixture server, using a paused publisher
 * session opened once for the class. The first test follows the screen's wait_mode and notifs
 * fields as sessioncontrol and synchronization notifications arrive. Delivery is asynchronous, so
 * await polls for each expected state. The second test steps the animator frame by frame and
 * counts what it published through channel history sizes.
 */
package ralvotor.notify.demo;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import ralvotor.notify.Fixture;
import ralvotor.notify.core.Notifiable;
import ralvotor.notify.core.Notification;
import ralvotor.notify.core.Template;
import ralvotor.notify.core.channel.EventChannel;
import ralvotor.notify.core.channel.EventChannelServer;
import ralvotor.notify.core.session.EventSession;
import ralvotor.notify.core.session.SessionParams;
import ralvotor.notify.demo.visualize.AnimEvent;
import ralvotor.notify.demo.visualize.Animator;

import java.awt.image.BufferedImage;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.*;
import static ralvotor.notify.Fixture.notification;
import static ralvotor.notify.Fixture.template;

class DemoTest {
	static EventSession publisher;

	@BeforeAll
	static void server() throws Exception {
		Fixture.start();
		publisher = new EventSession();
		SessionParams sp = new SessionParams();
		sp.setPause(true);
		publisher.open(sp);
	}

	/**
	 * Polls up to 100 times, 100 ms apart (about ten seconds), then asserts, so a timeout fails
	 * the test.
	 */
	static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) Thread.sleep(100);
		assertTrue(condition.getAsBoolean());
	}

	/**
	 * Gives 0 for a channel that does not exist yet, so before and after counts can be compared.
	 */
	static int history(String channel) {
		EventChannel ch = EventChannelServer.get().lookup(channel);
		return ch == null ? 0 : ch.getHistory().size();
	}

	@Test
	void sessionControlSwitchesTheScreenAndSyncShowsTheOverlay() throws Exception {
		DemoClient client = new DemoClient();
		ScrollerFrame screen = client.getScrollerFrame();
		assertNotNull(client.start());
		assertTrue(screen.wait_mode);

		EventSession device = new EventSession();
		SessionParams sp = new SessionParams();
		sp.setPause(true);
		device.open(sp);
		Template news = template("news");
		// An empty lambda source is enough for subscribe to accept the template.
		news.setSource((Notifiable) n -> { });
		device.subscribe(news);
		publisher.publish(notification("news", "domain", "home", "data", "Dinner at six"));
		// Releasing the device session takes the screen out of waiting mode and shows the one
		// queued news item.
		publisher.publish(notification("sessioncontrol", "status", "release", "sessionid", device.getSessionId(), "subs", ""));
		await(() -> !screen.wait_mode && screen.notifs != null && screen.notifs.size() == 1);
		assertEquals("Dinner at six", ((Notification) screen.notifs.get(0)).getField("data:3").getValue());

		// A synchronization notification returns the screen to waiting mode.
		publisher.publish(notification("synchronization", "target", "meeting.txt"));
		await(() -> screen.wait_mode);

		// activateSessionForPush acts without waiting, and an acquire from the phone then puts the
		// screen back into waiting mode.
		client.activateSessionForPush(device.getSessionId(), "");
		assertFalse(screen.wait_mode);
		publisher.publish(notification("sessioncontrol", "status", "acquire", "sessionid", device.getSessionId(), "source", "phone"));
		await(() -> screen.wait_mode);

		SessionControlListener listener = new SessionControlListener(client);
		// Called directly: a release without subs and a notification without status are both
		// ignored, leaving the count at 0 and the screen waiting.
		listener.notifyIncoming(notification("sessioncontrol", "status", "release", "sessionid", device.getSessionId()));
		listener.notifyIncoming(notification("sessioncontrol", "sessionid", device.getSessionId()));
		assertEquals(0, listener.getCount(), "a notification missing a field is ignored");
		assertTrue(screen.wait_mode);
	}

	@Test
	void theAnimationPublishesEachEventAndRestarts() throws Exception {
		MainDemo.mainref = new MainDemo();
		// History sizes are taken first because these channels are shared with other tests.
		int demo = history("demochannel"), sync = history("synchronization");
		BufferedImage image = new BufferedImage(800, 500, BufferedImage.TYPE_INT_RGB);
		Animator a = DemoFrame.createAnimator(n -> new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB));
		// Frames 0 to 520 run the whole script, publishing five demochannel events and one
		// synchronization event, and the queue is refilled from replay.
		for (int t = 0; t <= 520; t++) a.animate(t, image.createGraphics(), 0, 0);
		assertEquals(demo + 5, history("demochannel"));
		assertEquals(sync + 1, history("synchronization"));
		assertEquals(a.replay.size(), a.anim.size(), "restarted with the whole script");
		a.anim.clear();
		// With offset 10, an event pushed at time 5 must pop at 15 after three frames.
		a.setOffset(10);
		a.push(new AnimEvent(5, AnimEvent.PUB_LUNCH, 0, 0, ""));
		for (int t = 0; t < 3; t++) a.animate(t, image.createGraphics(), 0, 0);
		assertEquals(15, a.pop().getTime(), "the offset is added once");
	}
}
