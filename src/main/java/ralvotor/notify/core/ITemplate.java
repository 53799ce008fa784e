package ralvotor.notify.core;

/**
 * A subscription, advertisement or quench as a session files it: filters over notification
 * attributes, with the ids that place it in the service. The source is the Notifiable that
 * receives the notifications it matches.
 */
public interface ITemplate {
	public String getType();
	public String getSubId();
	public void setSubId(String id);
	public String getSessionId();
	public void setSessionId(String id);
	public String getInterface();
	public void setInterface(String iface);
	public boolean getAdvertisement();
	public void setAdvertisement(boolean adv);
	public boolean getQuench();
	public void setQuench(boolean quench);
	public Object getSource();
	public void setSource(Object source);
}
