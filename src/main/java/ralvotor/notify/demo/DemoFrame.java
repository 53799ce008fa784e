package ralvotor.notify.demo;

import ralvotor.notify.demo.visualize.AnimEvent;
import ralvotor.notify.demo.visualize.Animator;
import ralvotor.notify.demo.visualize.ImageResolver;
import ralvotor.util.ExtUtil;

import javax.imageio.ImageIO;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;

/**
 * The window of MainDemo. Its canvas runs an Animator over a scripted list of AnimEvents, one
 * time unit every TICK milliseconds; the script's last event restarts it.
 */
public class DemoFrame extends Frame implements ImageResolver
{
	public static final int TICK = 40;
	/** The images the script names by number. */
	static final String[] IMAGES = {"images/pda.gif", "images/phone.gif", "images/server.gif", "images/meeting.gif", "images/syncxml.gif"};

	static Animator animator;
	static long start;
	private Image[] images = new Image[IMAGES.length];
	private BufferedImage buffer = new BufferedImage(800, 500, BufferedImage.TYPE_INT_RGB);

	public DemoFrame()
	{
		super("Event service demo");
		for (int i = 0; i < IMAGES.length; i++)
		{
			try { images[i] = ImageIO.read(ExtUtil.getResource(IMAGES[i])); }
			catch (Exception e) { images[i] = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB); }
		}
		createAnimator(this);
		Canvas canvas = new Canvas() {
			public void update(Graphics g) { paint(g); }
			public void paint(Graphics g) { g.drawImage(frame(), 0, 0, null); }
		};
		canvas.setSize(buffer.getWidth(), buffer.getHeight());
		add(canvas);
		pack();
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) { System.exit(0); }
		});
		Thread t = new Thread(() -> {
			while (true)
			{
				canvas.repaint();
				try { Thread.sleep(TICK); } catch (InterruptedException e) { return; }
			}
		}, "animation");
		t.setDaemon(true);
		t.start();
	}

	/** Draws the animation at the current time into the buffer. */
	private synchronized Image frame()
	{
		Graphics2D g = buffer.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(Color.white);
		g.fillRect(0, 0, buffer.getWidth(), buffer.getHeight());
		animator.animate((int) ((System.currentTimeMillis() - start) / TICK), g, 0, 0);
		g.dispose();
		return buffer;
	}

	public Image resolveImage(int num)
	{
		return images[num % images.length];
	}

	/** Makes the running animator with the script, starting now. */
	static Animator createAnimator(ImageResolver ir)
	{
		Animator a = new Animator(ir);
		// devices and the server stay in place until just before the restart
		a.push(new AnimEvent(0, AnimEvent.SETPOINT, 0, 510, 100, 350));
		a.push(new AnimEvent(0, AnimEvent.SETPOINT, 2, 510, 380, 200));
		a.push(new AnimEvent(0, AnimEvent.SETPOINT, 1, 510, 650, 350));
		// the user's device releases its session to the screen
		a.push(new AnimEvent(25, AnimEvent.SEND, 116, 340, "context change"));
		a.push(new AnimEvent(25, AnimEvent.MOVERINGTO, 0, 50, 116, 366, 396, 216, 20));
		a.push(new AnimEvent(75, AnimEvent.PUB_CONTEXT, 0, 10, 0, 0));
		a.push(new AnimEvent(100, AnimEvent.EXPANDRING, 0, 40, 396, 216, 10, 60));
		a.push(new AnimEvent(150, AnimEvent.SEND, 396, 190, "arrival"));
		a.push(new AnimEvent(150, AnimEvent.PUB_ARRIVAL, 0, 10, 0, 0));
		// a document is synchronised to the phone
		a.push(new AnimEvent(200, AnimEvent.MOVETO, 4, 50, 380, 200, 650, 350));
		a.push(new AnimEvent(250, AnimEvent.PUB_SYNC, 0, 10, 0, 0));
		a.push(new AnimEvent(250, AnimEvent.RECEIVE, 666, 340, "sync"));
		// the device takes its session back
		a.push(new AnimEvent(300, AnimEvent.SEND, 116, 340, "acquire"));
		a.push(new AnimEvent(300, AnimEvent.PUB_CONTEXT2, 0, 10, 0, 0));
		a.push(new AnimEvent(350, AnimEvent.DRAWRING, 0, 100, 666, 366, 0, 0, 40));
		a.push(new AnimEvent(350, AnimEvent.COMPRESSRING, 0, 40, 116, 366, 60, 20));
		a.push(new AnimEvent(400, AnimEvent.MOVETO, 3, 40, 380, 200, 100, 350));
		a.push(new AnimEvent(400, AnimEvent.PUB_MEETING, 0, 10, 0, 0));
		a.push(new AnimEvent(450, AnimEvent.RECEIVE, 116, 340, "lunch?"));
		a.push(new AnimEvent(450, AnimEvent.PUB_LUNCH, 0, 10, 0, 0));
		a.push(new AnimEvent(520, AnimEvent.RESTART, 0, 10, 0, 0));
		a.finalizeAnim();
		animator = a;
		start = System.currentTimeMillis();
		return a;
	}

	/** Plays the script again from its start. */
	public static void restart()
	{
		start = System.currentTimeMillis();
		if (animator != null) animator.replay();
	}
}
