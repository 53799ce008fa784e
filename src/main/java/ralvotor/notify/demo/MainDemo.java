package ralvotor.notify.demo;

import ralvotor.notify.core.Notification;
import ralvotor.notify.core.session.EventSession;
import ralvotor.notify.core.session.SessionParams;

/**
 * The animated demo: its DemoFrame plays a script whose events publish notifications through
 * mainref's session.
 * <p>Start with {@code java -cp target/classes ralvotor.notify.demo.MainDemo [host:port]}.
 */
public class MainDemo
{
	public static MainDemo mainref;
	private EventSession session = new EventSession();

	/** Opens the publishing session; it subscribes nothing, so it is opened in pull mode. */
	public MainDemo()
	{
		SessionParams sp = new SessionParams();
		sp.setPause(true);
		if (session.open(sp) == null) System.out.println("No event server, publishing will fail");
	}

	public boolean publish(Notification n)
	{
		return session.publish(n);
	}

	public static void main(String[] args)
	{
		if (args.length > 0) System.setProperty("notify.server", args[0]);
		mainref = new MainDemo();
		new DemoFrame().setVisible(true);
	}
}
