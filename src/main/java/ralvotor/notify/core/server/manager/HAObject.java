package ralvotor.notify.core.server.manager;

import ralvotor.notify.core.server.EventServer;

/**
 *  Handover object used by the handover manager.
 */
public class HAObject {
	
	/** Source of the handover */
	private String source;
	
	private String target;
	
	/** Session ID of the handover */
	private String sessionId;
	
	/** Start time of the handover */
	private long startTime;
	
	/** End time of the handover */
	private long endTime;
	
	public static final int INACTIVE = 0;
	
	public static final int ACTIVE = 1;
	
	public static final int HANDOVER_1 = 2;

	public static final int HANDOVER_2 = 3;
	
	public static final int HANDOVER_3 = 4;
	
	private int state = INACTIVE;
			
	/**
	 *  Class constructor.
	 *  
	 */
 	public HAObject (String source, String target, String sessionId) {
 		this.source = source;
 		this.target = target; 		
 		this.sessionId = sessionId;
 		this.startTime = System.currentTimeMillis();
 	}
 	
 	public String getSource() {
 		return source;
 	}
 	
 	public String getTarget() {
 		return target;
 	}
 	
	public String getSessionId() {
		return sessionId;
	}
	
	public long getStartTime() {
		return startTime;
	}
	
	public long getEndTime() {
		return endTime;
	}
	
	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public void setState(int state) {
		this.state = state;
	}
	
	public int getState() {
		return state;
	}
	
	public boolean isExpired () {
		if (startTime + EventServer.HANDOVER_TIMEOUT <=
				System.currentTimeMillis())
			return true;
		else
			return false;
	}
}
