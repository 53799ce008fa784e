/*
 * Holds the settings a client asks for when a session opens, each with a default. EventSession
 * keeps one and hands it to the connection on open; its isExpired reads only the expiration.
 * toString writes the fields as short tagged elements and parse reads them back.
 */
package ralvotor.notify.core.session;

import ralvotor.notify.core.Template;
import ralvotor.notify.util.Auxil;

public class SessionParams
	{

	public boolean orderedDelivery 	= true; 
	public int maxQueueSize			= 1000;
	public boolean persistent		= true;
	public boolean pause			= false;
	// the session is expired once the current time in milliseconds passes this value; 0 disables expiration
	public long expiration          = 0;
	public String filterLanguage = "fuego";

	public Template priorityFilter = null;

	public boolean blockedPull = false;
	
	public String securityToken = "";
	
	/**
	 * An absent priority filter is written as an empty pf element, which parse skips without
	 * touching the current filter.
	 */
	public String toString()
		{
		String ret = "";
		ret += "<od>"+orderedDelivery+"</od>";
		ret += "<mq>"+this.maxQueueSize+"</mq>";
		ret += "<pe>"+this.persistent+"</pe>";
		ret += "<pa>"+this.pause+"</pa>";
		ret += "<bp>"+this.blockedPull+"</bp>";
		ret += "<la>"+this.filterLanguage+"</la>";
		ret += "<sec>"+this.securityToken+"</sec>";
		ret += "<exp>"+expiration+"</exp>";
		if (priorityFilter == null) ret += "<pf></pf>";
		else ret += "<pf>"+priorityFilter.toString()+"</pf>";		
		return ret;
		}		

	/**
	 * Each field is read on its own, so a false result can still leave earlier fields holding new
	 * values. The la and sec values are taken as they come and never change the result.
	 */
	public boolean parse(String s)
		{
		boolean ret = true;
		// take od from string
		String tag = Auxil.getTag(s, "od");
		try
			{
			// A flag is cleared first and set only when its tag text contains the lowercase word
			// "true", so "TRUE" gives false. A missing tag makes indexOf throw: the flag stays
			// false and the result turns false.
			orderedDelivery = false;
			if (tag.indexOf("true") != -1) orderedDelivery = true;
			} catch (Exception e) { e.printStackTrace(); ret = false; }

		// take mq from string
		tag = Auxil.getTag(s, "mq");
		try { 
			// If the text is not a number, the previous queue size is kept.
			maxQueueSize = Integer.parseInt(tag); 
			} catch (Exception e) 
				{ 
				e.printStackTrace(); 
				ret = false; 
				}

		// take pe from string
		tag = Auxil.getTag(s, "pe");
		try 
			{
			persistent = false;
			if (tag.indexOf("true") != -1) persistent = true;
			} catch (Exception e) { e.printStackTrace(); ret = false; }

		// take pa from string
		tag = Auxil.getTag(s, "pa");
		try 
			{
			pause = false;
			if (tag.indexOf("true") != -1) pause = true;
			} catch (Exception e) { e.printStackTrace(); ret = false; }

		// take bp from string
		tag = Auxil.getTag(s, "bp");
		try 
			{
			blockedPull = false;
			if (tag.indexOf("true") != -1) blockedPull = true;
			} catch (Exception e) { e.printStackTrace(); ret = false; }
		
		tag = Auxil.getTag(s, "exp");
		try 
			{			
			// If the text is not a number, the expiration drops to 0 rather than keeping its old
			// value.
			expiration = Long.parseLong (tag);
			} catch (Exception e) { expiration = 0; e.printStackTrace(); ret = false; }
		
		// take pf from string
		tag = Auxil.getTag(s, "pf");
		try 
			{
			if (tag != null && tag.length() > 0) priorityFilter = new Template(tag);
			} catch (Exception e) { priorityFilter = null; e.printStackTrace(); ret = false; }

		// take la from string
		filterLanguage = Auxil.getTag(s, "la");

		//take sec from string
		securityToken = Auxil.getTag(s, "sec");
		
		return ret;
		}


	public void setPause(boolean paused)
		{
		pause = paused;
		}

	/**
	 * The value is an absolute time in milliseconds. For example, the current time plus 60000
	 * makes isExpired return true about a minute later. A negative value, like 0, never expires.
	 */
	public void setExpiration(long value)
		{
		expiration = value;
		}

	public long getExpiration()
		{
		return expiration;
		}
	
	public boolean getPause() { return pause; }
	public void setPriorityFilter (Template f)
		{
		priorityFilter = f;
		}

	public boolean getBlockedPull() { return blockedPull; }
	public void setBlockedPull(boolean blocked)
		{
		blockedPull = blocked;	
		}

	public Template getPriorityFilter() { return priorityFilter; }
	public void setPersistency(boolean enabled)
		{
		persistent = enabled;	
		}
	
	public boolean getPersistency() { return persistent; }

	/** set queue size **/
	public void setMaxQueueSize(int size) 
		{
		maxQueueSize = size;	
		}
	
	public int getMaxQueueSize() { return maxQueueSize; }
	
	/** set ordered delivery flag **/
	public void setOrderedDelivery(boolean enabled)
		{ 
		orderedDelivery = enabled;
		}

	/** query ordered delivery flag **/
	public boolean getOrderedDelivery() { return orderedDelivery; }
	
	}
