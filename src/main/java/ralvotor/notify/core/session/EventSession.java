package ralvotor.notify.core.session;

import ralvotor.notify.core.ITemplate;
import ralvotor.notify.core.Notification;
import ralvotor.notify.core.channel.EventChannelParams;
import ralvotor.notify.core.client.EventConnection;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
<p>A session in the event service is a handler to the user objects (templates, notifications,
and other user specific attributes). If a client wants to use the event service it should
create a new session first.</p>
**/

public class EventSession
	{

	private String sessionId;
	private SessionParams sp = new SessionParams();
	public static int sessionCounter = 0;
	
	/**
	 * Every constructor uses the connection returned by EventConnection.get().
	 */
	private EventConnection ec = EventConnection.get();
	private boolean reopenedSession = false;
	
	// hash table with contains subscriptions, quenches and advertisements
	private Hashtable subs = new Hashtable();
	
	/** returns the event connection assigned to this session **/
	public EventConnection getConnection()
		{
		return ec;
		}
		
	
	/** returns val is this session is expired **/		
	public boolean isExpired()
		{
		// Zero or a negative value means the session never expires; any other value is compared
		// with the current time in milliseconds.
		long e = sp.getExpiration();
		if (e <= 0) 
			return false;
		else if (System.currentTimeMillis() > e) 
			return true;
		else return false;
		}

	/** expires the session **/
	public void expire()
		{
		String r;

		Hashtable cpy = getSubscriptions();
		
		// delete all subscriptions
		r = unsubscribe(new Vector(cpy.values()));

		// unsubscribe() and unadvertise() return null on a server failure or when a template
		// belongs to another session.
		if (r == null)
			{
			System.out.println("Session "+sessionId+" expired. Unsub failed:"+r);
			}
		
		Hashtable advs = getAdvertisements();
		r = unadvertise(new Vector(advs.values()));
		
		if (r == null)
			{
			System.out.println("Session "+sessionId+" expired. Unsub failed:"+r);
			}
			
		// clear list
		subs.clear();
		}


	// returns subscriptions
	public Hashtable getSubscriptions()
		{
		Hashtable ret = new Hashtable();
		Enumeration k = subs.keys();
		Enumeration e = subs.elements();
		// keys() and elements() of an unchanged Hashtable walk the entries in the same order, so k
		// and e stay paired. subs must not change during this loop.
		while (e.hasMoreElements())
			{
			ITemplate t = (ITemplate) e.nextElement();
			Object subId = k.nextElement();
			if (t.getAdvertisement() == false)
				ret.put (subId, t);
			}
		return ret;
		}
			
	// returns entries whose quench flag is not set
	public Hashtable getQuenched()
		{
		Hashtable ret = new Hashtable();
		Enumeration k = subs.keys();
		Enumeration e = subs.elements();
		while (e.hasMoreElements())
			{
			ITemplate t = (ITemplate) e.nextElement();
			Object subId = k.nextElement();
			if (t.getQuench() == false)
				ret.put (subId, t);
			}
		return ret;
		}
	
	// returns advertisements
	public Hashtable getAdvertisements()
		{
		Hashtable ret = new Hashtable();
		Enumeration k = subs.keys();
		Enumeration e = subs.elements();
		while (e.hasMoreElements())
			{
			ITemplate t = (ITemplate) e.nextElement();
			Object subId = k.nextElement();
			if (t.getAdvertisement() == true)
				ret.put (subId, t);
			}
		return ret;
		}
		
	
	/** returns the session identifier**/
	public String getSessionId() 
		{ return sessionId;  }

	
	/**
	 * The counter is shared by all sessions; the lock keeps two callers from getting the same
	 * number. The first call gives "sid1@" followed by the connection name.
	 */
	public static synchronized String getUniqueSessionId()
		{ 
		sessionCounter++; 
		return "sid"+sessionCounter+"@"+EventConnection.get().getName(); 
		} 
		
	/** create a unique session identifier for a client **/	
	public String createEventSessionId(String id)
		{
		id = id+"@"+ec.getName();
		return id;
		}
	
	public EventSession()
		{ 
		sessionId = EventSession.getUniqueSessionId();
		reopenedSession = false;
		}
	
	public EventSession (String sid, SessionParams params)
		{ 
		sessionId = sid;
		setParams(params);	
		reopenedSession = false;
		}

	/**
	 * Keeps the default parameters until setParams or open(params) replaces them.
	 */
	public EventSession (String sid)
		{ 
		sessionId = sid;	
		reopenedSession = false;
		}

	public void setParams(SessionParams params)
		{ sp = params; }
	
	public String advertise (ITemplate t)
		{
		// The advertisement flag decides whether getAdvertisements or getSubscriptions reports the
		// entry; it stays set even if subscribing fails.
		t.setAdvertisement(true);
		return subscribe(t);
		}
		
	public String advertise (Vector v)
		{
		for (int i=0; i<v.size(); i++)
			{
			ITemplate t = (ITemplate) v.elementAt(i);
			t.setAdvertisement(true);
			}
		return subscribe(v);
		}
		
	public boolean unadvertise (ITemplate t)
		{
		if (t.getAdvertisement() == false) return false;
		return unsubscribe(t.getSubId());
		}

	public String unadvertise (Vector v)
		{
		// All templates are checked before anything is sent: one non-advertisement makes the whole
		// call return null.
		for (int i=0; i<v.size(); i++)
			{
			ITemplate t = (ITemplate) v.elementAt(i);
			if (t.getAdvertisement() == false) return null;
			}
		return unsubscribe(v);
		}
	
	/** subscribe to a type of notification **/
	public String subscribe (ITemplate t)
		{
		if (t.getSource() == null) { System.out.println("Subscribe: source missing"); return null;  }
		t.setSessionId(sessionId);
		String tmp = ec.subscribe(t);
		// A reply counts as success only if it is non-null and does not contain "failure". The
		// template is recorded under its subId, read after the connection call returns.
		if (tmp != null && tmp.indexOf("failure") == -1)
			{
			subs.put(t.getSubId(), t);
			return tmp;
			}
		else 
			{
			System.out.println("Failure: "+tmp);
			return null;
			}		
		}

	/** unsubscribes a notification type **/
	public boolean unsubscribe (ITemplate t)
		{	
		if (t.getSessionId().equals(sessionId) == false) return false;
		// The local entry is removed before the server answers, so it is gone even when
		// ec.unsubscribe returns false.
		subs.remove(t.getSubId());
		return ec.unsubscribe(t);
		}

	public boolean unsubscribe(String subID)
		{
		boolean b = ec.unsubscribe(subID);
		// The local entry is removed only when the server confirms.
		if (b) subs.remove(subID);
		return b;
		}


	/** publishes a notification. The notification is provided by the calling object **/
	public boolean publish (Notification n)
		{
		// A caller-set address is kept; only an unset one gets the session id.
		if (n.getAddress() == null) n.setAddress(getSessionId());
		return ec.publish(n);
		}

	/** subscribe to multiple notification types in one step ((call subscribe() multiple times) **/
	public String subscribe (Vector vec)
		{
		for (int i=0; i<vec.size(); i++)
			{
			ITemplate t = (ITemplate) vec.elementAt(i);
			t.setSessionId(sessionId);
			}
		String tmp = ec.subscribeAll(vec);
		if (tmp != null && tmp.indexOf("failure") == -1)
			{
			for (int i=0; i<vec.size(); i++)
				{
				ITemplate t = (ITemplate) vec.elementAt(i);
				subs.put(t.getSubId(), t);
				}
			return tmp;
			}
		return null;
		}

	/** unsubscribe multiple objects. should be the same as multiple invocations of unsubscribe() **/
	public String unsubscribe (Vector vec)
		{	
		// Every template must carry this session's id; if one does not, nothing is sent and null
		// is returned.
		for (int i=0; i<vec.size(); i++)
			{
			ITemplate t = (ITemplate) vec.elementAt(i);
			if (t.getSessionId().equals(sessionId) == false) return null;
			}
		String tmp = ec.unsubscribeAll(vec);
		if (tmp != null && tmp.indexOf("failure") == -1)
			{
			for (int i=0; i<vec.size(); i++)
				{
				ITemplate t = (ITemplate) vec.elementAt(i);
				subs.remove(t.getSubId());
				}
			return tmp;
			}
		return null;
		}


	/** publish a number of notifications **/
	public String publish (Vector vec)
		{
		// A null vector returns null without contacting the server.
		if (vec == null) return null;
		for (int i=0; i<vec.size(); i++)
			{
			Notification n = (Notification) vec.elementAt(i);
			if (n.getAddress() == null) n.setAddress(getSessionId());
			}
		String tmp = ec.publishAll(vec);
		if (tmp != null && tmp.indexOf("failure") == -1)
			return tmp;
		return null;
		}

	/** opens the session using the existing session identifier and the params provided
	by the calling application **/
	public String open()
		{
		return open(sessionId, sp);
		}

	/** NOT IMPLEMENTED **/
	public boolean refresh (String sid)
		{
		return false;
		}
	
	/** opens the session **/
	public String open(String sid, SessionParams params)
		{
		// The id and params are kept even when opening fails.
		sessionId = sid;
		sp = params;
		String result = ec.openSession(sid, params);
		if (result == null || result.indexOf("failure") != -1)
			{
			return null;
			}
		else
			{			
			reopenedSession = ec.reopenedSession(result);			
			// start a pull connection
			ec.startPullConnection(sid);
			return sid;
			}
		}
	
	public String open(SessionParams params)
		{
		sp = params;
		return open(sessionId, sp);
		}	

	/** returns true if the session was reopened. this information was returned by 
	the event service during open **/
	public boolean reopenedSession() 
		{ return reopenedSession; }


	/** pauses the session in the event service and stops the pull connection **/
	public String pause()
		{
		String tmp = ec.pauseSession(sessionId);
		if (tmp != null && tmp.indexOf("failure") == -1) 
			{
			// The pull connection keeps running when the server rejects the pause.
			ec.stopPullConnection(sessionId);
			return tmp;
			}
		else return null;
		}	

	/** resets the session in the event service and clears the local subscriptions. session is not closed **/

	public String reset ()
		{
		String tmp = ec.resetSession(sessionId);
		if (tmp != null && tmp.indexOf("failure") == -1) 
			{
			// Local subscriptions are cleared only on success, and the pull connection keeps
			// running.
			subs.clear();
			return tmp;
			}
		else return null;
		}
	
	/** closes the session **/
	public String close()
		{
		String tmp = ec.closeSession(sessionId);
		if (tmp != null && tmp.indexOf("failure") == -1) 
			{
			subs.clear();
			ec.stopPullConnection(sessionId);
			return tmp;
			}
		else return null;
		}

	/** quench events defined by template in server **/
	public String quench(Vector v)
		{
		for (int i=0; i<v.size(); i++)
			{
			ITemplate t = (ITemplate) v.elementAt(i);
			t.setQuench(true);
			}
		// The quench flag is set only for this request. The same template objects are stored in
		// subs, so the stored entries also show quench false afterwards.
		String result = subscribe(v);
		for (int i=0; i<v.size(); i++)
			{
			ITemplate t = (ITemplate) v.elementAt(i);
			t.setQuench(false);
			}
		return result;
		}
		
	/** unquench events defined by template in server **/		
	public String unquench(Vector v)
		{
		for (int i=0; i<v.size(); i++)
			{
			ITemplate t = (ITemplate) v.elementAt(i);
			// The flag is set to true here as in quench(), so the request sent by unsubscribe()
			// carries it; it is cleared again afterwards whatever the result.
			t.setQuench(true);
			}
		String result = unsubscribe(v);
		for (int i=0; i<v.size(); i++)
			{
			ITemplate t = (ITemplate) v.elementAt(i);
			t.setQuench(false);
			}
		return result;
		}

	/** move a session to a new event manager **/	
	public String move (String server, int port)
		{
		String tmp = ec.moveSession(sessionId, server, port);
		if (tmp == null || tmp.indexOf("failure") != -1) return null;
		else return tmp;
		}

	/** get session parameters **/
	public SessionParams getSessionParams (){ return sp; }

	/** pull (synchronous dual operation of receive) notifications from event service 
	<ul>
	<np> the templates according to which notifications should be pulled from the event service </np>
	<nb> number of events to be pulled from service </nb>
	<kp> the destroy flag passed on to the event service </kp>
	</ul>
	**/
	public Vector pullEvents (Vector t, int count, boolean destroy)
		{
		return ec.pull(sessionId, t, count, destroy);		
		}

	/** pull (synchronous dual operation of receive) notifications from event service and deliver them to mailing
	callbacks interested in them
	<ul>
	<np> the templates according to which notifications should be pulled from the event service </np>
	<nb> number of events to be pulled from service </nb>
	<kp> the destroy flag passed on to the event service </kp>
	</ul>
	**/
	public int pullAndDeliver (Vector t, int count, boolean destroy)
		{
		return ec.pullAndDeliver(sessionId, t, count, destroy);		
		}

	/** pull events by subscription identifier **/
	public Vector pullEvents (String subs, int count, boolean destroy)
		{
		return ec.pull(sessionId, subs, count, destroy);		
		}

	public int pullAndDeliver (String subs, int count, boolean destroy)
		{
		return ec.pullAndDeliver(sessionId, subs, count, destroy);		
		}

	/** NOT IMPLEMENTED **/
	public boolean purgeEvents (ITemplate t)
		{
		return false;
		}

	/** pull a set of events from an event channel given by name **/
	public Vector pullEventChannelHistory(String channel, Vector templates, int count)
		{
		return ec.pullEventChannelHistory(channel, templates, count);
		}

	public Object pullEventChannelHistoryOrder(String channel, String ids, int count)
		{
		return ec.pullEventChannelHistoryOrder(channel, ids, count);
		}

	/** create an event channel in the event service **/
	public boolean createChannel (String channel, EventChannelParams epc)
		{
		// epc must not be null, since its string form is what gets sent.
		return ec.createEventChannel(channel, epc.toString());
		}

	/** remove a channel from the event service **/
	public boolean removeChannel (String channel)
		{
		return ec.removeEventChannel(channel);
		}
		
	}
