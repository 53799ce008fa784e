/*
 * Builds HTML table rows for the router management page, one row per event channel plus each proxy
 * channel. Each row links back to the notify page. The id3 parameter names the open channel and
 * id4 picks an access interface or the event log. The selected channel is expanded through
 * getAccessInterfaces, which lists its interfaces with their filters and the channel's
 * notification history.
 */
package ralvotor.notify.core.server.ui;

import ralvotor.notify.comms.HTTPServlet;
import ralvotor.notify.core.channel.EventChannel;
import ralvotor.notify.core.channel.EventChannelServer;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class FuegoUI implements RouterUI {

	public static String TABLE_BG1 = "#9eceee";
	public static String BACKGROUND = "#ffffff";
	public static String SEL_COLOR = "#ffffff";
	public static String NOSEL_COLOR = "#efefff";
	public static String GREY_BAR = "#777777";
	public static String TABLE_ROW1 = "#eeeeee";
	public static String TABLE_ROW2 = "#cccccc";
	
 	/*
 	 * Returns the html string that represents a
 	 * Fuego router content information
 	 */
 	public String getUI(String selectedChannel, String selectedInterface, String params) {	
  		String ret = "";
		EventChannelServer es = EventChannelServer.get();
		// The channel table is copied, so merging in proxies leaves the server's own table
		// unchanged; a proxy with the same name as a channel replaces it in the copy.
		Hashtable channels = (Hashtable)es.getEventChannels().clone();
		Hashtable proxies = es.getEventChannelProxies();
		if (proxies != null && channels != null)
			channels.putAll(proxies);
		try {
			// Keys and values are read from two enumerations advanced together, which pairs each
			// channel with its name only because the copy is not modified during the loop.
			Enumeration keys = channels.keys();
			for (Enumeration e = channels.elements(); e.hasMoreElements() ;) {
				EventChannel ch = (EventChannel) e.nextElement();
				String name = (String)keys.nextElement();
				if (ch==null)
					continue;
				String id = name;
   				// An unselected channel gets a link carrying its own name in id3, so clicking it
   				// opens that channel.
   				if (!selectedChannel.equals(id)) {
   					ret += "<tr bgcolor=\""+TABLE_BG1+"\"><td>";
      				ret += "<a href=\"http://localhost:"+HTTPServlet.getPort()+"/notify?id3="+ManagementUI.escapeHtml(id)+ManagementUI.escapeHtml(params)+"\" noborder>";
					ret += "<img src=\"images/info.gif\" noborder align=center alt=\"open\"></a>";
   					ret += ManagementUI.escapeHtml(name)+" (history size:"+ch.getHistorySize()+")";
	 				// contains tests values, so a channel that came from the proxy table is
	 				// labelled proxy even if it is also temporary.
	 				if (proxies !=null && proxies.contains(ch))
				    	ret += " (proxy)";
	 				else if (ch.getTemporary())
				    	ret += " (temporary)";
   					else
				    	ret += " (permanent)";
	   				ret += "</td></tr>";
      			} else { 
      				// This consumer ch is active
					ret += "<tr bgcolor=\""+SEL_COLOR+"\"><td align=left>";
      				// The link for the open channel leaves its name out of id3, so clicking it
      				// closes the channel.
      				ret += "<a href=\"http://localhost:"+HTTPServlet.getPort()+"/notify?id3="+ManagementUI.escapeHtml(params)+"\" noborder>";
      				ret += "<img src=\"images/info.gif\" noborder align=left valign=center alt=\"close\"></a>";
					ret += ManagementUI.escapeHtml(name)+" (history size:"+ch.getHistorySize()+")";
	 				if (proxies !=null && proxies.contains(ch))
				    	ret += " (proxy)";
	 				else if (ch.getTemporary())
				    	ret += " (temporary)";
   					else
				    	ret += " (permanent)";
      				ret += "<br>";
      				
      				// get interfaces for this channel
					Vector ifaces = ch.getInterfaces();
      				ret += "&nbsp;&nbsp;Access server identifiers: "+ifaces.size();
      				ret += "<br>";
  				
  					// Only the selected channel's row carries the interface menu and event log.
  					ret += getAccessInterfaces(ch, id, selectedInterface, params);
          			ret += "</td></tr>";			
     			}
   				// A one-pixel black row separates consecutive channels.
   				ret += "<tr bgcolor=\"#000000\" height=1><td height=1></td></tr>";
			}
		} catch(Exception e) {
			// Any failure discards everything built so far and returns only the error text.
			ret = "Exception occurred: "+e;	
			e.printStackTrace();
		}
		return ret;
	
	}
	
	 /* 
	 * Returns the html string that represents the menu
	 * containing the interfaces for a given consumer
	 * event channel
	 */
	private static String getAccessInterfaces(EventChannel ec, String channelName, String selectedInterfaceId, String params) {
		String ret = "";
		// Both values are escaped once here, because every link below reuses them.
		channelName = ManagementUI.escapeHtml(channelName);
		params = ManagementUI.escapeHtml(params);
		Vector interfaces = ec.getInterfaces();
		if (interfaces == null || interfaces.size()<1)
			ret += "<br>No access server interfaces";
		ret += "<table width=380 border=0 cellSpacing=0 cellPadding=0>";
		ret += "<tr bgcolor=\""+GREY_BAR+"\" height=1><td height=1></td></tr>";
		for (int i=0;i<interfaces.size() ;i++) {
			String s = (String)interfaces.elementAt(i);
			if (s==null)
				continue;
			// An interface is identified in URLs by the decimal form of its string's hashCode; for
			// "abc" that is 96354, which is then matched against the id4 value passed in as
			// selectedInterfaceId.
			String id = Integer.toString(s.hashCode());
			if (id.equals(selectedInterfaceId)) {
				// This access interface is
				// selected and open
				ret += "<tr bgcolor=\""+SEL_COLOR+"\"><td align=left>&nbsp;";
				// The open interface's link omits id4, so following it collapses the interface.
				ret += "<a href=\"http://localhost:"+HTTPServlet.getPort()+"/notify?id3="+channelName+params+"\" alt=\"close\" border=0>";
				ret += " <img src=\"images/sel_open.gif\" noborder align=center></a>";
				
				// Display information
				Vector filt = ec.getSubscriptions(s);
				int count = 0;
				if (filt!=null)
					count = filt.size();
				ret += "&nbsp;&nbsp; Interface:"+ManagementUI.escapeHtml(s);
				ret += "<a href=\"http://localhost:"+HTTPServlet.getPort()+"/notify?id=ec_sub_poset&id2="+channelName+"&id3="+ManagementUI.escapeHtml(s)+"\" border=0> View poset</a><br>";								
				ret += "&nbsp;&nbsp;Subscriptions ("+count+" filters)<br>";
				ret += "&nbsp;&nbsp;Filters<br>";
				ret += ManagementUI.printFilterTable(filt);
												
				filt = ec.getAdvertisements(s);
				count = 0;
				if (filt!=null)
					count = filt.size();
				ret += "&nbsp;&nbsp;Advertisements ("+count+" filters) ";
				ret += "<a href=\"http://localhost:"+HTTPServlet.getPort()+"/notify?id=ec_adv_poset&id2="+channelName+"&id3="+ManagementUI.escapeHtml(s)+"\" border=0> View poset</a><br>";								
				ret += "&nbsp;&nbsp;Filters<br>";
				ret += ManagementUI.printFilterTable(filt);

				filt = ec.getQuench(s);
				count = 0;
				if (filt!=null)
					count = filt.size();
				ret += "&nbsp;&nbsp;Quench ("+count+" filters)<br>";
				ret += "&nbsp;&nbsp;Filters<br>";
				ret += ManagementUI.printFilterTable(filt);
				ret += "</td></tr>";
			} else {
				ret += "<tr bgcolor=\""+NOSEL_COLOR+"\"><td>&nbsp;";
				// A collapsed interface's link adds id4 with its hash id, so following it opens
				// that interface.
				ret += "<a href=\"http://localhost:"+HTTPServlet.getPort()+"/notify?id3="+channelName+"&id4="+id+params+"\" alt=\"open\" border=0>";
				ret += "<img src=\"images/sel.gif\" noborder align=center></a>";
				Vector filt = ec.getSubscriptions(s);
				int count = 0;
				if (filt!=null)
					count = filt.size();
				ret += "&nbsp;&nbsp;"+ManagementUI.escapeHtml(s) +" ("+count+" subsc.)<br>";
				ret += "</td></tr>";
			}
			ret += "<tr bgcolor=\"#000000\" height=1><td height=1></td></tr>";
		}
		
		// Display notifications
		Vector history = ec.getHistory();
  		// Holding the history vector's lock keeps the count and the printed notifications
  		// consistent with each other while other threads use the same vector.
  		synchronized (history) {
  			int count = 0;
  			if (history!=null) {
  				count = history.size();
  			}
  			// "log" shows the latest 10 notifications with a link to "log2", and "log2" shows 50
  			// with a link back to "log"; any other value shows the log collapsed.
  			if (selectedInterfaceId.equals("log")) {
				ret += "<tr bgcolor=\""+SEL_COLOR+"\"><td>&nbsp;";
  				ret += "<a href=\"http://localhost:"+HTTPServlet.getPort()+"/notify?id3="+channelName+params+"\" alt=\"open\" border=0>";
  				ret += "<img src=\"images/sel_open.gif\" noborder align=center></a>";
  				ret += "&nbsp;&nbsp;Event Log ("+count+" notifications)  ";
  				ret += "<b>10</b> <a href=\"http://localhost:"+HTTPServlet.getPort()+"/notify?id3="+channelName+"&id4=log2"+params+"\" alt=\"open\" border=0>";
  				ret += "  50</a><br>";
  				ret += ManagementUI.printNotifications(history,"10");
  				ret += "</td></tr>";
  			} else if (selectedInterfaceId.equals("log2")) {
				ret += "<tr bgcolor=\""+SEL_COLOR+"\"><td>&nbsp;";
  				ret += "<a href=\"http://localhost:"+HTTPServlet.getPort()+"/notify?id3="+channelName+params+"\" alt=\"open\" border=0>";
  				ret += "<img src=\"images/sel_open.gif\" noborder align=center></a>";
  				ret += "&nbsp;&nbsp;Event Log ("+count+" notifications) ";
  				ret += "<a href=\"http://localhost:"+HTTPServlet.getPort()+"/notify?id3="+channelName+"&id4=log"+params+"\" alt=\"open\" border=0>";
  				ret += "10</a>   <b>50</b><br>";
  				ret += ManagementUI.printNotifications(history,"50");	
  				ret += "</td></tr>";				
  			} else {
				ret += "<tr bgcolor=\""+NOSEL_COLOR+"\"><td>&nbsp;";
  				// The collapsed log opens at the 10-notification view.
  				ret += "<a href=\"http://localhost:"+HTTPServlet.getPort()+"/notify?id3="+channelName+"&id4=log"+params+"\" alt=\"open\" border=0>";
  				ret += "<img src=\"images/sel.gif\" noborder align=center></a>";
  				ret += "&nbsp;&nbsp;Event Log ("+count+" notifications)<br>";
  				ret += "</td></tr>";
  			}
  		}
		ret += "<tr bgcolor=\""+SEL_COLOR+"\" height=4><td height=4></td></tr>";
		ret += "</table>";
		// Marks the end of the interface menu in the generated page.
		ret += "<!-- susbcription tree ends --!>";
		return ret;
	}
}
