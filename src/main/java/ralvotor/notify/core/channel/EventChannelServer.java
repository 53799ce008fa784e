package ralvotor.notify.core.channel;

import java.util.Hashtable;

/**
 * The event channels of this server by name. Proxies stand for channels kept elsewhere; this
 * server makes none.
 */
public class EventChannelServer
{
	private static EventChannelServer instance;
	private Hashtable channels = new Hashtable();
	private Hashtable proxies = new Hashtable();

	public static synchronized EventChannelServer get()
	{
		if (instance == null) instance = new EventChannelServer();
		return instance;
	}

	public EventChannel lookup(String name)
	{
		return name == null ? null : (EventChannel) channels.get(name);
	}

	public Hashtable getEventChannels() { return channels; }

	public Hashtable getEventChannelProxies() { return proxies; }

	/** The named channel, made temporary with default settings when there is none. */
	public synchronized EventChannel getOrCreate(String name)
	{
		EventChannel ch = lookup(name);
		if (ch == null)
		{
			EventChannelParams p = new EventChannelParams();
			p.temporary = true;
			channels.put(name, ch = new EventChannel(name, p));
		}
		return ch;
	}

	/**
	 * Makes a channel with the given settings, or gives them to a temporary one of that name;
	 * false when a permanent one exists.
	 */
	public synchronized boolean create(String name, EventChannelParams params)
	{
		EventChannel ch = lookup(name);
		if (ch != null && !ch.getTemporary()) return false;
		if (ch == null) channels.put(name, new EventChannel(name, params));
		else ch.setParams(params);
		return true;
	}

	public synchronized boolean remove(String name)
	{
		return name != null && channels.remove(name) != null;
	}
}
