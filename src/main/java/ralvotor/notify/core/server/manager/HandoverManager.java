/*
 * Keeps one handover record per session id, and insert replaces any earlier record for that
 * session. manage must be called repeatedly to time out handovers. A record expires once its start
 * time plus the server's handover timeout has passed.
 */
package ralvotor.notify.core.server.manager;

import ralvotor.notify.core.server.EventServer;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 *  Manager of the handover objects
 *  
 */
public class HandoverManager {
	
	/** Table of handover objects keyed by session id */
	Hashtable handovers = new Hashtable();

 	public HandoverManager() {
 	}
 
	public HAObject insert (String source, String target, String session) {
		HAObject hob = new HAObject(source, target, session);		
		handovers.put(session, hob);
		return hob;
	}
	
	public HAObject get (String session) {
		return (HAObject)handovers.get(session);
	}
	
	public void manage () {
		// Walks a copy, so removing entries from the live table during the loop cannot disturb the
		// enumeration.
		Hashtable ha = (Hashtable)handovers.clone();
		Enumeration e = ha.elements();
		while (e.hasMoreElements()) {  /* all handovers */
			HAObject hob = (HAObject)e.nextElement();
			if (hob.isExpired()) {
				handovers.remove(hob.getSessionId());
				// Each expired session is removed first and then reported as a handover failure.
				EventServer.get().getMobilityEngine().handoverFailure(hob.getSessionId());
			}
		}
		
	}
}
