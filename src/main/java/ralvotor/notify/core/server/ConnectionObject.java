package ralvotor.notify.core.server;

import ralvotor.notify.core.Notification;
import ralvotor.notify.core.Template;
import ralvotor.notify.core.session.SessionParams;
import ralvotor.notify.util.Log;

import java.util.Vector;

/**
 * A client session on the server: its parameters, where it comes from, and the queue of
 * notifications it has not pulled yet.
 */
public class ConnectionObject {
	private String id;
	private String device;
	private String address;
	private String lastServer = "none";
	private SessionParams params;
	private Vector messages = new Vector();
	private MTP mtp = new MTP();
	/** Set when a handover of this session did not finish in time. */
	public boolean handOverFailFlag = false;

	public ConnectionObject(String id, SessionParams params, String device, String address) {
		this.id = id;
		this.device = device;
		this.address = address;
		setSessionParams(params);
	}

	public String getID() { return id; }
	public String getDevice() { return device; }
	public void setDevice(String device) { this.device = device; }
	public String getAddress() { return address; }
	public String getLastServer() { return lastServer; }
	public void setLastServer(String server) { lastServer = server; }
	public SessionParams getSessionParams() { return params; }
	public Vector getMessages() { return messages; }
	public MTP getMTP() { return mtp; }

	/** A session in pull mode (paused) has no pull connection taking its notifications. */
	public void setSessionParams(SessionParams params) {
		this.params = params;
		mtp.setPause(params.getPause());
	}

	/**
	 * Queues a notification, in front when it matches the priority filter. A full queue drops
	 * it and returns false.
	 */
	public boolean queue(Notification n) {
		synchronized (messages) {
			if (messages.size() >= params.getMaxQueueSize()) {
				Log.write("Queue of " + id + " full, dropped " + n.getOrder());
				return false;
			}
			Template pf = params.getPriorityFilter();
			if (pf != null && pf.match(null, n)) messages.insertElementAt(n, 0);
			else messages.addElement(n);
			return true;
		}
	}
}
