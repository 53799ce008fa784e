package ralvotor.notify.demo;

import ralvotor.notify.core.Template;
import ralvotor.notify.core.session.EventSession;
import ralvotor.notify.core.session.SessionParams;

import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Vector;

/**
 * The screen of the demo: a window with a ScrollerFrame. Its session gets "synchronization"
 * notifications (SyncHandler) and "sessioncontrol" ones (SessionControlListener). A session
 * released to it has its notifications shown in the scroller's columns until it is acquired back.
 * <p>Start with {@code java -cp target/classes ralvotor.notify.demo.DemoClient [host:port]}.
 */
public class DemoClient
{
	private ScrollerFrame scroller = new ScrollerFrame("Fuego", "Fuego", 1024, 600);
	private EventSession session;
	private EventSession pushed;

	public ScrollerFrame getScrollerFrame()
	{
		return scroller;
	}

	/** Opens this client's session and subscribes its two handlers; null when that fails. */
	public String start()
	{
		session = new EventSession();
		if (session.open(new SessionParams()) == null) return null;
		Template sync = new Template("<name>type</name><type>3</type><filter>equ synchronization</filter><dlm/>");
		sync.setSource(new SyncHandler(this));
		Template control = new Template("<name>type</name><type>3</type><filter>equ sessioncontrol</filter><dlm/>");
		control.setSource(new SessionControlListener(this));
		if (session.subscribe(sync) == null) return null;
		return session.subscribe(control);
	}

	/**
	 * Reopens the session id in pull mode and shows its queued notifications of the
	 * subscriptions subs (all when empty), pulled every second without taking them out.
	 */
	public synchronized void activateSessionForPush(String id, String subs)
	{
		final EventSession s = new EventSession(id);
		SessionParams sp = new SessionParams();
		sp.setPause(true);
		if (s.open(sp) == null)
		{
			System.out.println("Could not open session " + id);
			return;
		}
		pushed = s;
		scroller.setNotifs(new Vector());
		scroller.setActiveMode();
		Thread t = new Thread(() -> {
			while (pushed == s)
			{
				Vector v = s.pullEvents(subs, 0, false);
				if (v != null) scroller.setNotifs(v);
				try { Thread.sleep(1000); } catch (InterruptedException e) { return; }
			}
		}, "push " + id);
		t.setDaemon(true);
		t.start();
	}

	/** Stops showing the session, which source has taken back, and returns to waiting. */
	public synchronized void releaseSession(String id, String source)
	{
		System.out.println("Session " + id + " acquired by " + source);
		pushed = null;
		scroller.setWaitMode();
	}

	public static void main(String[] args)
	{
		if (args.length > 0) System.setProperty("notify.server", args[0]);
		DemoClient client = new DemoClient();
		Frame f = new Frame("Event service demo client");
		f.add(client.getScrollerFrame());
		f.pack();
		f.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) { System.exit(0); }
		});
		f.setVisible(true);
		if (client.start() == null) System.out.println("No event server at " + System.getProperty("notify.server", "localhost:8088"));
	}
}
