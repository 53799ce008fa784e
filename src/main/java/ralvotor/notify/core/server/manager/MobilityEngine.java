package ralvotor.notify.core.server.manager;

import ralvotor.notify.comms.HTTPServlet;
import ralvotor.notify.core.server.ConnectionObject;
import ralvotor.notify.core.server.EventServer;
import ralvotor.notify.core.session.SessionParams;

import java.util.Hashtable;

/**
 * Moves sessions between servers. The target files an HAObject for the session, takes the
 * session's state from the source, and ends the HAObject; HandoverManager.manage fails the ones
 * that do not end within EventServer.HANDOVER_TIMEOUT.
 */
public class MobilityEngine {
	private HandoverManager handoverManager = new HandoverManager();

	public HandoverManager getHandoverManager() { return handoverManager; }

	/** The handovers in progress by session id. */
	public Hashtable getHandovers() { return handoverManager.handovers; }

	/**
	 * Takes the session over from the server at source (its base URL, as EventServer.getURL gives). The session is opened
	 * here first, with the client's address, so one whose state does not arrive stays marked once its handover fails.
	 */
	public String takeOver(String sid, String source, String address) {
		EventServer es = EventServer.get();
		HAObject hob = handoverManager.insert(source, es.getURL().toString(), sid);
		hob.setState(HAObject.ACTIVE);
		if (es.getConnections().get(sid) == null) es.openSession(sid, new SessionParams(), null, address);
		((ConnectionObject) es.getConnections().get(sid)).setLastServer(source);
		String state = HTTPServlet.post(source + "/notify", "op", "handover", "sid", sid);
		if (state == null || !state.startsWith("ok")) return "failure: no session state from " + source;
		es.importSession(sid, state);
		((ConnectionObject) es.getConnections().get(sid)).setLastServer(source);
		hob.setEndTime(System.currentTimeMillis());
		hob.setState(HAObject.INACTIVE);
		handoverManager.handovers.remove(sid);
		return "ok moved";
	}

	/** Marks the session whose handover did not finish in time. */
	public void handoverFailure(String sessionId) {
		ConnectionObject co = (ConnectionObject) EventServer.get().getConnections().get(sessionId);
		if (co != null) co.handOverFailFlag = true;
	}
}
