package ralvotor.notify.core.server;

/**
 * The message transfer point of a session: its link to the client. Paused while no pull
 * connection of the client takes the session's notifications.
 */
public class MTP {
	private boolean pause = true;

	public boolean getPause() { return pause; }

	public void setPause(boolean pause) { this.pause = pause; }
}
