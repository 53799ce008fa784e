package ralvotor.notify.core.server.manager;

import ralvotor.notify.util.Log;

import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 *  Manager of all event channels available on the network.
 *  Updates of the channel table and lookups are synchronized.
 */
public class RouterManager {
	
	/** Table of event channels and access interfaces */
	public Hashtable event_channels = new Hashtable();
	
 	public RouterManager() {
 	}
 	
 	public Hashtable getChannels () {
 		return event_channels;
 	}
	
	/*
	 * Returns the URLs of all known event channels
	 */
	public synchronized URL [] getServerList() {
		URL [] host = new URL[event_channels.size()];
		int i=0;
		Enumeration k = event_channels.elements();
		while(k.hasMoreElements())
			host[i++] = (URL)k.nextElement();
		return host;
	}
	
	/*
	 * Returns the URLs of all known event channels,
	 * leaving out the one at the given position
	 */
	public synchronized URL [] getServerList(int skip) {
		URL [] host = new URL[event_channels.size()];
		int i=0;
		int j=0;
		Enumeration k = event_channels.elements();
		while(k.hasMoreElements()) {
			URL url = (URL)k.nextElement();
			if (j++!=skip)
				host[i++] = url;
		}
		return host;
	}

	/*
	 * The index is computed as the hash of the event type
	 * modulo the size of the table
	 */
	public URL getEventChannel(String type) {
		int hash = type.hashCode();
		URL [] host = getServerList();
		int index = host.length;
		if (index == 0)
			return null;
		index =  Math.floorMod(hash, host.length);
		return host[index];
	}

	/*
	 * The index is computed as the hash of the event type
	 * modulo the size of the table, as getEventChannel picks it
	 */
	public int getEventChannelIndex(String type) {
		int hash = type.hashCode();
		URL [] host = getServerList();
		int index = host.length;
		if (index == 0)
			return -1;
		index =  Math.floorMod(hash, host.length);
		return index;
	}

	/*
	 * Picks a channel from the list that leaves out
	 * the primary channel of the event type
	 * (the hash modulo the number of the others; null when there are none)
	 */
	public URL getEventChannelReplica(String type) {
		int skip = getEventChannelIndex(type);
		int hash = type.hashCode();
		URL [] host = getServerList(skip);
		int index = host.length;
		if (index <= 1)
			return null;
		index =  Math.floorMod(hash, host.length-1);
		return host[index];
	}

	public synchronized void addEventChannel(String name, URL host) {
		if (event_channels == null) {
			event_channels = new Hashtable();
		}
		Object existing = event_channels.get(name);
		if (existing == null)
			event_channels.put(name, host);
	}
	
	public synchronized void addEventChannels(Hashtable ref) {
		event_channels = ref;
	}
	
	public synchronized URL lookup(String type) {
		Log.write("Doing lookup: "+type);
		if (event_channels == null)
			return null;
		if (type == null) {
			Log.write("type was null");
			return null;
		}
		URL ret = (URL)event_channels.get(type.trim());	
		if (ret == null)
			ret = getEventChannel(type.trim());		
		return ret;
	}
}
