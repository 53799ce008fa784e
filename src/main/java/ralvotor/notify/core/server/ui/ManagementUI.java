/*
 * Builds the management web page as one HTML string. getHTMLPage turns null selection parameters
 * and the debug command into empty strings, then renders either one channel's subscription or
 * advertisement poset, or a two-column page. The left column lists access-server connections from
 * EventServer and expands the selected one into its subscriptions, advertisements, quench entries
 * and queued notifications; the right column comes from the routing engine's RouterUI. Each part
 * leaves HTML open for a later part to close, so the builders must be concatenated in the order
 * getHTMLPage uses. Every link carries the current selection as id/id2/id3/id4 query parameters,
 * and getEnd also sets the process-wide debug flags in UserProfile.
 */
package ralvotor.notify.core.server.ui;

import ralvotor.notify.comms.HTTPServlet;
import ralvotor.notify.core.EventTriplet;
import ralvotor.notify.core.ITemplate;
import ralvotor.notify.core.Notification;
import ralvotor.notify.core.Template;
import ralvotor.notify.core.channel.EventChannel;
import ralvotor.notify.core.channel.EventChannelServer;
import ralvotor.notify.core.filter.Filter;
import ralvotor.notify.core.filter.poset.IFilterPoset;
import ralvotor.notify.core.server.ConnectionObject;
import ralvotor.notify.core.server.EventServer;
import ralvotor.notify.core.session.SessionParams;
import ralvotor.notify.profile.UserProfile;

import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Web-based management interface for the event service or the access server.
 */
public class ManagementUI {
  /**
   * Colours shared by every renderer in this class. They are public, static and not final, so a
   * change made at run time alters all pages built afterwards.
   */
  public static String TABLE_BG1 = "#9eceee";
  public static String BACKGROUND = "#ffffff";
  public static String SEL_COLOR = "#ffffff";
  public static String NOSEL_COLOR = "#efefff";
  public static String GREY_BAR = "#777777";
  public static String TABLE_ROW1 = "#eeeeee";
  public static String TABLE_ROW2 = "#cccccc";
  
  /**
   * Returns the HTML page for the management interface
   * 
   */
  public static String getHTMLPage(String id, String id2, String id3, String id4, String debug) {
    String ret = "";
    // Turning each null into "" lets the equals checks below and in the helpers run without null
    // guards. A request that omits every parameter therefore renders the default two-column page
    // with nothing selected.
    if (id == null) { id = ""; }
    if (id2 == null) { id2 = ""; }
    if (id3 == null) { id3 = ""; }
    if (id4 == null) { id4 = ""; }
    if (debug == null) { debug = ""; }
    
    String params = "";
    // For the poset views, id2 is the channel name that is looked up. All four ids are still
    // passed to getEnd so that a debug toggle link returns to the same poset view.
    if (id.equals("ec_sub_poset")) {
      ret += getIntro();
      params = "&id=" + escapeHtml(id) + "&id2=" + escapeHtml(id2) + "&id3=" + escapeHtml(id3) + "&id4=" + escapeHtml(id4);
      ret += getSubPoset(id2, id3);
      ret += getEnd(debug, params);
      return ret;
    }
    
    if (id.equals("ec_adv_poset")) {
      ret += getIntro();
      params = "&id=" + escapeHtml(id) + "&id2=" + escapeHtml(id2) + "&id3=" + escapeHtml(id3) + "&id4=" + escapeHtml(id4);
      ret += getAdvPoset(id2, id3);
      ret += getEnd(debug, params);
      return ret;
    }
   
    ret += getIntro();
    // The left column gets only the right column's selection (id3/id4) as extra link parameters.
    // Its own links supply id/id2, so clicking a session keeps whatever is open on the right.
    params = "&id3=" + escapeHtml(id3) + "&id4=" + escapeHtml(id4);
    ret += getAccessServerColumn(id, id2, params);
    ret += closeAccessColumn();
    
    // The same arrangement mirrored: right-column links keep the left column's id/id2 and set
    // their own id3/id4.
    params = "&id=" + escapeHtml(id) + "&id2=" + escapeHtml(id2);
    ret += getEventChannelColumn(id3, id4, params);
    ret += closeEventColumn();
    // The footer's debug links must reproduce the whole selection, so all four ids are appended
    // here.
    params = "&id=" + escapeHtml(id) + "&id2=" + escapeHtml(id2) + "&id3=" + escapeHtml(id3) + "&id4=" + escapeHtml(id4);
    ret += getEnd(debug, params);
    return ret;
  }
  
  /**
   * Replaces the five HTML-special characters with entities and copies every other char unchanged;
   * for example, a<"b" becomes a&lt;&quot;b&quot;. A null input returns null, and the length given
   * to the StringBuffer is only its starting capacity.
   */
  static String escapeHtml(String s) {
    if (s == null) {
      return null;
    }
    StringBuffer sb = new StringBuffer(s.length());
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&#39;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }
  
  /**
   * Returns the sub poset.
   * @param channel name of the channel to check
   * @param iface some interface
   * @return the sub poset as an HTML objects
   */
  private static String getSubPoset(String channel, String iface) {
    String ret = "";
    // The channel comes from the EventChannelServer singleton's lookup. A null channel or poset
    // yields a short error page in place of the poset markup, and getHTMLPage still wraps
    // whichever string is returned.
    EventChannelServer es = EventChannelServer.get();
    EventChannel ec = es.lookup(channel);
    if (ec == null) {
      return "<html><h1>Channel was null</h1></html>";
    }
    IFilterPoset pos = ec.getSubPoset();
    if (pos == null) {
      return "<html><h1>Poset was null</h1></html>";
    }
    ret += pos.getHTMLOutput();
    return ret;
  }
  
  /**
   * Returns the advertisement poset.
   * @param channel name of the channel to check
   * @param iface some interface
   * @return the advertisement poset as an HTML objects
   */
  private static String getAdvPoset(String channel, String iface) {
    String ret = "";
    // Same lookup and null handling as getSubPoset, but it reads the channel's advertisement
    // poset.
    EventChannelServer es = EventChannelServer.get();
    EventChannel ec = es.lookup(channel);
    if (ec == null) {
      return "<html><h1>Channel was null</h1></html>";
    }
    IFilterPoset pos = ec.getAdvPoset();
    if (pos == null) {
      return "<html><h1>Poset was null</h1></html>";
    }
    ret += pos.getHTMLOutput();
    return ret;
  }
  
  /**
   * Opens a 400-wide table and leaves its row unterminated after the statistics cell.
   * closeAccessColumn supplies the closing tags and starts the right-hand column, so the two calls
   * must stay paired.
   */
  private static String getAccessServerColumn(String selectedId, String selectedSub, String params) {
    String ret = "";
    ret += "<table width=400 cellSpacing=0 cellPadding=0>";
    ret += "<tr valign=top><td><img src=\"images/server.gif\" align=center noborder>";
    ret += "<font size=+1>Access Server Sessions</font>";
    ret += "</tr>";
    ret += "<!-- end of intro --!>";
    ret += "<tr valign=top><td>";
    ret += "<!-- session tree starts --!>";
    ret += "<table width=380 cellSpacing=0 cellPadding=0>";
    ret += "<tr bgcolor=\"" + TABLE_BG1 + "\" width=380><td>";
    ret += getSessions(selectedId, selectedSub, params);
    ret += "</table>";
    ret += "<!-- session tree ends --!>";
    ret += "</tr>";
    ret += "<tr><td><br><br>";
    // The statistics text is the merge-buffer status followed by the handover summary; both are
    // already HTML.
    ret += getStatistics(getAccessMergeStatus() + handOverInfo());
    return ret;
  }
  
  /**
   * Walks every ConnectionObject in the server's connection table and emits one row per
   * connection, each followed by a 1-pixel black separator row. Only the row whose hash id equals
   * selectedId is expanded.
   */
  private static String getSessions(String selectedId, String selectedSub, String params) {
    String ret = "";
    EventServer server = EventServer.get();
    Hashtable connections = server.getConnections();
    try {
      Enumeration e = connections.elements();
      while (e.hasMoreElements()) {
        ConnectionObject co = (ConnectionObject) e.nextElement();
        if (co != null) { 
          String pic = "";
          // The icon records two things: a paused MTP gives the "_dis" variant, and a device
          // string containing "cldc" or "phone" gives the phone picture instead of the PDA one. A
          // null device keeps the PDA icon.
          if (!co.getMTP().getPause()) {
            pic = "pda.gif";
            if ((co.getDevice() != null)
                && ((co.getDevice().indexOf("cldc") != -1) ||
                    (co.getDevice().indexOf("phone") != -1))) {
              pic = "phone.gif";
            }  
          } else {
            pic = "pda_dis.gif";
            if ((co.getDevice() != null)
                && ((co.getDevice().indexOf("cldc") != -1) ||
                    (co.getDevice().indexOf("phone") != -1))) {
              pic = "phone_dis.gif";
            }
          }
          
          // The link id is the decimal hashCode of the connection ID, not the ID itself. Selection
          // therefore matches by hash, so two IDs with the same hash would both show as selected.
          String id = Integer.toString(co.getID().hashCode());
          if (!selectedId.equals(id)) {
            ret += "<tr bgcolor=\"" + TABLE_BG1 + "\"><td>";
            ret += "<a href=\"http://localhost:" + HTTPServlet.getPort() + "/notify?id=" + id + "" + params + "\" border=0>";              
            ret += "<img src=\"images/" + pic + "\" noborder align=center alt=\"open\"></a>";
            ret += escapeHtml(co.getID()) + " (" + escapeHtml(co.getAddress()) + ")" + " last server:" + escapeHtml(co.getLastServer());
            if (co.handOverFailFlag) {
              ret += " HO failure";
            }
            ret += "</td></tr>";
          } else {
            // this is the selected one: print as opened together with its subscription info
            ret += "<tr bgcolor=\"" + SEL_COLOR + "\"><td align=left>";
            // The closing link sends an empty id and no id2, which collapses this session and any
            // subscription opened inside it while params keeps the right column's state.
            ret += "<a href=\"http://localhost:" + HTTPServlet.getPort() + "/notify?id=" + params + "\" border=0>";              
            ret += "<img src=\"images/" + pic + "\" noborder align=left valign=center alt=\"close\"></a>";
            ret += escapeHtml(co.getID()) + " (" + escapeHtml(co.getAddress()) + ")" + " last server:" + escapeHtml(co.getLastServer());
            if (co.handOverFailFlag) {
              ret += " HO failure";
            }
            ret += "<br>";
            SessionParams sp = co.getSessionParams();
            Vector msg = co.getMessages();
            // Shows queued notifications against the session's maximum queue size; for example, 3
            // messages with a maximum of 100 displays "3/100".
            ret += "&nbsp;&nbsp;Session status: " + msg.size() + "/" + sp.getMaxQueueSize();
            ret += "<br>";
            // The client's pull-mode pause is checked before the transport pause, so a session
            // that is both shows only as paused by the client.
            if (sp.getPause()) {
              ret += "&nbsp;&nbsp;Session paused by client (pull-mode) ";
            } else if (co.getMTP().getPause()) {
              ret += "&nbsp;&nbsp;Session active but client disconnected ";              
            } else {
              ret += "&nbsp;&nbsp;Session active";
            }
            ret += getSubscriptions(co.getID(), id, selectedSub, params, co.getMessages());
            ret += "</td></tr>";
          }
          ret += "<tr bgcolor=\"#000000\" height=1><td height=1></td></tr>";
        }
      }
    } catch (Exception e) {
      // Any exception while rendering discards the rows built so far and replaces the whole column
      // body with the exception text.
      ret = "Exception occurred: " + e;
    }
    return ret;
  }
  
  /**
   * Returns the subscriptions and advertisements for the given id as HTML objects.
   * @param iface the interface identifier
   * @param selectedId the selected id
   * @param selectedSub selected subscription id
   * @param session the notifications from the session
   * @param params parameters appended to the generated links
   * @return the Subscriptions and advertisements for the given id as HTML objects
   */
  private static String getSubscriptions(String iface, String selectedId, String selectedSub, String params, Vector session) {
    // Renders three sections in a fixed order (subscriptions, advertisements, quench), then the
    // notification queue. Each section lists ITemplates from the routing engine for the connection
    // ID given as iface.
    String ret = "";
    // The session vector's lock is held while everything is rendered, so the count and printed
    // notifications stay consistent against other code that locks the same vector.
    synchronized(session) {
      Vector v = EventServer.get().getRoutingEngine().getTemplatesForId(iface);
      // A null result and an empty vector are treated alike and print a single "No ..." line with
      // no table.
      if ((v == null) || (v.size() < 1)) {      
        ret += "<br>No subscriptions";      
      } else {
        ret += "<br>Subscriptions";
        ret += "<!-- subscription tree starts --!>";
        ret += "<table width=380 border=0 cellSpacing=0 cellPadding=0>";
        ret += "<tr bgcolor=\"" + GREY_BAR + "\" height=1><td height=1></td></tr>";
        for (int i = 0; i < v.size(); i++) {
          ITemplate t = (ITemplate) v.elementAt(i);
          if (t != null) {
            // Templates are selected by the decimal hashCode of their subscription id, and id2
            // carries this value in the links.
            String id = Integer.toString(t.getSubId().hashCode());
            if (id.equals(selectedSub)) {
              ret += "<tr bgcolor=\"" + SEL_COLOR + "\"><td align=left>&nbsp;";
              // The "close" link repeats the session id but drops id2, which collapses this
              // template and keeps the session open.
              ret += "<a href=\"http://localhost:" + HTTPServlet.getPort() + "/notify?id=" + selectedId + "" + params + "\" alt=\"close\" border=0>";              
              ret += " <img src=\"images/sel_open.gif\" noborder align=center></a>";
              ret += "&nbsp;&nbsp;" + escapeHtml(t.getType()) + " (" + escapeHtml(t.getSubId()) + ")<br>";
              ret += "&nbsp;&nbsp;Filters<br>";
              ret += printFilterTable(t);
              ret += "</td></tr>";
            } else {
              ret += "<tr bgcolor=\"" + NOSEL_COLOR + "\"><td>&nbsp;";
              // The "open" link adds id2 with this template's hash so the next page expands its
              // filter table.
              ret += "<a href=\"http://localhost:" + HTTPServlet.getPort() + "/notify?id=" + selectedId + "&id2=" + id + "" + params + "\" alt=\"open\" border=0>";
              ret += "<img src=\"images/sel.gif\" noborder align=center></a>";
              ret += "&nbsp;&nbsp;" + escapeHtml(t.getType()) + " (" + escapeHtml(t.getSubId()) + ")</td></tr>";
            }
            ret += "<tr bgcolor=\"#000000\" height=1><td height=1></td></tr>";
          }        
        }
        ret += "<tr bgcolor=\"" + SEL_COLOR + "\" height=4><td height=4></td></tr>";    
        ret += "</table>";
      }
      
      // Advertisements use the same row layout and the same id2 selection as subscriptions, so an
      // id2 hash could match entries in both sections.
      v = EventServer.get().getRoutingEngine().getAdvertisementsForId(iface);
      if ((v == null) || (v.size() < 1)) {      
        ret += "<br>No advertisements";      
      } else {
        ret += "<br>Advertisements";
        ret += "<!-- advertisement tree starts --!>";
        ret += "<table width=380 border=0 cellSpacing=0 cellPadding=0>";
        ret += "<tr bgcolor=\"" + GREY_BAR + "\" height=1><td height=1></td></tr>";
        for (int i = 0; i < v.size(); i++) {
          ITemplate t = (ITemplate) v.elementAt(i);
          if (t != null) {
            String id = Integer.toString(t.getSubId().hashCode());
            if (id.equals(selectedSub)) {
              ret += "<tr bgcolor=\"" + SEL_COLOR + "\"><td align=left>&nbsp;";
              ret += "<a href=\"http://localhost:" + HTTPServlet.getPort() + "/notify?id=" + selectedId + "" + params + "\" alt=\"close\" border=0>";              
              ret += " <img src=\"images/sel_open.gif\" noborder align=center></a>";
              ret += "&nbsp;&nbsp;" + escapeHtml(t.getType()) + " (" + escapeHtml(t.getSubId()) + ")<br>";
              ret += "&nbsp;&nbsp;Filters<br>";
              ret += printFilterTable(t);
              ret += "</td></tr>";
            } else {
              ret += "<tr bgcolor=\"" + NOSEL_COLOR + "\"><td>&nbsp;";
              ret += "<a href=\"http://localhost:" + HTTPServlet.getPort() + "/notify?id=" + selectedId + "&id2=" + id + "" + params + "\" alt=\"open\" border=0>";
              ret += "<img src=\"images/sel.gif\" noborder align=center></a>";
              ret += "&nbsp;&nbsp;" + escapeHtml(t.getType()) + " (" + escapeHtml(t.getSubId()) + ")</td></tr>";
            }
            ret += "<tr bgcolor=\"#000000\" height=1><td height=1></td></tr>";
          }        
        }
        ret += "<tr bgcolor=\"" + SEL_COLOR + "\" height=4><td height=4></td></tr>";    
        ret += "</table>";
      }
      
      // Quench entries follow the identical pattern again.
      v = EventServer.get().getRoutingEngine().getQuenchForId(iface);
      if ((v == null) || (v.size() < 1)) {      
        ret += "<br>No quench";      
      } else {
        ret += "<br>Quench";
        ret += "<!-- quench tree starts --!>";
        ret += "<table width=380 border=0 cellSpacing=0 cellPadding=0>";
        ret += "<tr bgcolor=\"" + GREY_BAR + "\" height=1><td height=1></td></tr>";
        for (int i = 0; i < v.size(); i++) {
          ITemplate t = (ITemplate) v.elementAt(i);
          if (t != null) {
            String id = Integer.toString(t.getSubId().hashCode());
            if (id.equals(selectedSub)) {
              ret += "<tr bgcolor=\"" + SEL_COLOR + "\"><td align=left>&nbsp;";
              ret += "<a href=\"http://localhost:" + HTTPServlet.getPort() + "/notify?id=" + selectedId + "" + params + "\" alt=\"close\" border=0>";              
              ret += " <img src=\"images/sel_open.gif\" noborder align=center></a>";
              ret += "&nbsp;&nbsp;" + escapeHtml(t.getType()) + " (" + escapeHtml(t.getSubId()) + ")<br>";
              ret += "&nbsp;&nbsp;Filters<br>";
              ret += printFilterTable(t);
              ret += "</td></tr>";
            } else {
              ret += "<tr bgcolor=\"" + NOSEL_COLOR + "\"><td>&nbsp;";
              ret += "<a href=\"http://localhost:" + HTTPServlet.getPort() + "/notify?id=" + selectedId + "&id2=" + id + "" + params + "\" alt=\"open\" border=0>";
              ret += "<img src=\"images/sel.gif\" noborder align=center></a>";
              ret += "&nbsp;&nbsp;" + escapeHtml(t.getType()) + " (" + escapeHtml(t.getSubId()) + ")</td></tr>";
            }
            ret += "<tr bgcolor=\"#000000\" height=1><td height=1></td></tr>";
          }        
        }
        ret += "<tr bgcolor=\"" + SEL_COLOR + "\" height=4><td height=4></td></tr>";    
        ret += "</table>";
      }
      
      // now print the notifications from the session queue
      ret += "<table width=380 border=0 cellSpacing=0 cellPadding=0>";
      int count = session.size();
      
      // id2 values "log" and "log2" are reserved to open the queue view with the latest 10 or 50
      // notifications. Each view links to the other size, and the icon link drops id2 to collapse
      // it.
      if (selectedSub.equals("log")) {
          ret += "<tr bgcolor=\"" + SEL_COLOR + "\"><td>&nbsp;";
          ret += "<a href=\"http://localhost:" + HTTPServlet.getPort() + "/notify?id=" + selectedId + params + "\" alt=\"open\" border=0>";              
          ret += "<img src=\"images/sel_open.gif\" noborder align=center></a>";
          ret += "&nbsp;&nbsp;Session Contents (" + count + " notifications)  ";
          ret += "<b>10</b> " + "<a href=\"http://localhost:" + HTTPServlet.getPort() + "/notify?id=" + selectedId + "&id2=log2" + params + "\" alt=\"open\" border=0>" + "  50</a><br>";
          ret += printNotifications(session, "10");
          ret += "</td></tr>";
      } else if (selectedSub.equals("log2")) {
          ret += "<tr bgcolor=\"" + SEL_COLOR + "\"><td>&nbsp;";
          ret += "<a href=\"http://localhost:" + HTTPServlet.getPort() + "/notify?id=" + selectedId + params + "\" alt=\"open\" border=0>";              
          ret += "<img src=\"images/sel_open.gif\" noborder align=center></a>";
          ret += "&nbsp;&nbsp;Session Contents (" + count + " notifications)  ";
          ret += " <a href=\"http://localhost:" + HTTPServlet.getPort() + "/notify?id=" + selectedId + "&id2=log" + params + "\" alt=\"open\" border=0>" + "  10</a> <b>50</b><br>";          
          ret += printNotifications(session, "50");
          ret += "</td></tr>";
      } else {
          // Any other id2, including a template hash, leaves the queue collapsed and offers a link
          // that opens it at 10.
          ret += "<tr bgcolor=\"" + NOSEL_COLOR + "\"><td>&nbsp;";
          ret += "<a href=\"http://localhost:" + HTTPServlet.getPort() + "/notify?id=" + selectedId + "&id2=log" + params + "\" alt=\"open\" border=0>";
          ret += "<img src=\"images/sel.gif\" noborder align=center></a>";
          ret += "&nbsp;&nbsp;Session Contents (" + count + " notifications)  ";
          ret += "</td></tr>";
      }     
      
      ret += "<tr bgcolor=\"" + SEL_COLOR + "\" height=4><td height=4></td></tr>";    
      ret += "</table>";
    }
    return ret;
  }
  
  /**
   * Returns the status for the Access Server merge buffer.
   * @return the status for the Access Server merge buffer
   */
  private static String getAccessMergeStatus() {
    String ret = "";
    return ret;
  }
    
  /**
   * Returns the information regarding handovers in progress.
   * @return the information regarding handovers in progress
   */
  private static String handOverInfo() {
    // Reports the handover buffer's size and its keys as the roaming client identifiers, with each
    // key HTML-escaped.
    String ret = "";
    EventServer server = EventServer.get();
    Hashtable ho = server.getHandoverBuffer();
    ret += "<br><br>Handovers in progress: " + ho.size();
    ret += "<br>Roaming client identifiers: <br>";
    
    Enumeration e = ho.keys();
    while (e.hasMoreElements()) {
      String s = (String) e.nextElement();
      ret += escapeHtml(s);
      // The comma goes only between keys, so three keys give a,b,c with no trailing comma, and an
      // empty buffer leaves the list blank.
      if (e.hasMoreElements()) {
        ret += ",";
      }
    }
    
    return ret;
  }
  
  /**
   * Prints a filters table for the given template.
   * @param t an ITemplate, e.g., a Template
   * @return the filter table as HTML objects
   */
  public static String printFilterTable(Object t) {
    // Recurses into a Vector, concatenating each element's table. A Template gets a filter table,
    // any other ITemplate gets its toString, and anything else, null included, gets "unknown
    // filter".
    String ret = "";
    // Alternates row colours, starting with TABLE_ROW2 for the first filter.
    boolean fl = false;
    
    if ((t != null) && (t instanceof Vector)) {      
      Vector v = (Vector) t;
      for (int i = 0; i < v.size(); i++) {
        ret += printFilterTable(v.elementAt(i));
      }            
      return ret;
    }
    
    if ((t != null) && (t instanceof ITemplate)) {
       
      // Only a Template exposes getFilters and getTid; other ITemplate implementations fall
      // through to toString below.
      if (t instanceof Template) {
        Vector f = ((Template) t).getFilters();
        if (f == null) {
          return "No filters";
        } else {
          ret += "Tids: " + ((Template) t).getTid();
          ret += "<table width=380 border=0 cellSpacing=0 cellPadding=0>";
          ret += "<tr><td width=10>&nbsp;</td><td><b>Name</b></td><td><b>Type</b></td><td><b>Filter clause</b></td></tr>";
          for (int j = 0; j < f.size(); j++) {
            Filter fi = (Filter) f.elementAt(j);
            // Null filters are skipped without toggling fl, so the colours keep alternating over
            // the rows that are actually printed.
            if (fi != null) {
              
              String s = fi.getFilterString();
              // The filter clause is escaped because it may contain comparison operators such as <
              // that would otherwise be read as markup.
              s = escapeHtml(s);
              
              if (fl) {
                ret += "<tr bgcolor=" + TABLE_ROW1 + "><td width=10>&nbsp;</td><td>" +
                escapeHtml(String.valueOf(fi.getName())) + "</td><td>" +             
                EventTriplet.getTypeString(fi.getType()) + "</td><td>" +
                s + "</td></tr>";
                fl = false;
              } else {
                ret += "<tr bgcolor=" + TABLE_ROW2 + "><td width=10>&nbsp;</td><td>" +
                escapeHtml(String.valueOf(fi.getName())) + "</td><td>" +
                EventTriplet.getTypeString(fi.getType()) + "</td><td>" +
                s + "</td></tr>";
                fl = true;
              }
            }
          }          
          ret += "</table>";
          return ret;
        }
      } else {
        return ((ITemplate) t).toString();
      }
    }
    
    return "unknown filter";
    
  }
    
  /**
   * Shows the list of servers as HTML objects.
   * @return the list of servers as HTML objects
   */
  public static String getServerList() {        
    return "";
  }
  
  /**
   * Closes the first column
   */
  private static String closeAccessColumn() {
    // Ends the left column's table and cell and opens the right column's cell inside the outer
    // table that getIntro started.
    return "</tr></table></td><td valign=top>";
  }
  
  /**
   * Closes the second column
   */
  private static String closeEventColumn() {
    // Closes the right column and its row, leaving the outer table to getEnd.
    return "</td></tr></table></td></tr>";
  }
  
  /**
   * Returns the "each event channel" column 
   * @param selectedId the identifier that is selected (open)
   * @param selectedSub the subscriber that is selected (open)
   * @param params some other parameters, currently they keep track of opened ids
   * @return "each event channel" column 
   */
  private static String getEventChannelColumn(String selectedId, String selectedSub, String params) {
    // Builds the right column's frame itself and delegates its rows to the RouterUI held by the
    // routing engine. The column's selection (id3/id4 at page level) arrives here as selectedId
    // and selectedSub.
    String ret = "";
    ret += "<table width=400 cellSpacing=0 cellPadding=0>";
    ret += "<tr valign=top><td><img src=\"images/server.gif\" align=center noborder>";
    ret += "<font size=+1>Resolution Server</font>";
    ret += "</tr>";
    ret += "<!-- end of intro --!>";
    ret += "<tr valign=top><td>";
    ret += "<table width=380 cellSpacing=0 cellPadding=0>";
    ret += "<tr bgcolor=\"" + TABLE_BG1 + "\" width=380><td>";
    
    RouterUI router = EventServer.get().getRoutingEngine().getUI();
    ret += router.getUI(selectedId, selectedSub, params);    
    ret += "</table>";
    ret += "</tr><tr><td><br><br>";
    // The statistics block for this column lists the distinct router channel hosts.
    ret += getStatistics(getCoreBrokers());
    return ret;
  }
  
  /**
   * Output formatted notification vector to a string.
   * @param f the Vector containing the notifications
   * @param start how many of the latest notifications to print
   * @return output of notifications in the Vector
   */
  static String printNotifications(Vector f, String start) {
    // Prints the newest notifications first. Non-Notification elements are passed over, and fl
    // continues across notifications, so row colours alternate through the whole listing.
    String ret = "";
    boolean fl = false;
    if ((f == null) || (f.size() < 1)) {
      return "No notifications";
    } else {
      // A start value that is not a number falls back to 10.
      int index = 10;
      try {
        index = Integer.parseInt(start);
      } catch (Exception e) {
        index = 10;
      }
      
      // Counts down from the last element; for example, with 25 queued and start "10", i runs 24
      // down to 15, exactly 10 entries. With only 3 queued, min caps the count at 3, and a start
      // of 0 or less prints nothing.
      for (int i = (f.size()-1); i >= (f.size() - Math.min(index, f.size())); i--) {
        Notification n = null;
        if (f.elementAt(i) instanceof Notification) {
          n = (Notification) f.elementAt(i);
        }
        if (n != null) {
          ret += "<table width=380 border=0 cellSpacing=0 cellPadding=0>";
          ret += "<tr bgcolor=\"" + SEL_COLOR + "\"><td>Notification: " + escapeHtml(String.valueOf(n.getType())) + " (" + n.getOrder() + ")<br>";          
          ret += "</tr></table>";
          ret += "<table width=380 border=0 cellSpacing=0 cellPadding=0>";
          ret += "<tr><td width=10>&nbsp;</td><td><b>Name</b></td><td><b>Type</b></td><td><b>Value</b></td></tr>";
          // Each notification's triplets are printed as Name/Type/Value rows, and the type comes
          // from EventTriplet.getTypeString.
          Vector v = n.get().getVector();
          for (int j = 0; j < v.size(); j++) {
            EventTriplet et = (EventTriplet) v.elementAt(j);
            if (et != null) {
              if (fl) {
                ret += "<tr bgcolor=" + TABLE_ROW1 + "><td width=10>&nbsp;</td><td>" +
                escapeHtml(String.valueOf(et.getName())) + "</td><td>" +             
                EventTriplet.getTypeString(et.getType()) + "</td><td>" +
                escapeHtml(String.valueOf(et.getValueAsString())) + "</td></tr>";
                fl = false;
              } else {
                ret += "<tr bgcolor=" + TABLE_ROW2 + "><td width=10>&nbsp;</td><td>" +
                escapeHtml(String.valueOf(et.getName())) + "</td><td>" +
                EventTriplet.getTypeString(et.getType()) + "</td><td>" +
                escapeHtml(String.valueOf(et.getValueAsString())) + "</td></tr>";
                fl = true;
              }
            }
          }
          ret += "</table>";
        }
      }
    }
    return ret;
  }
  
  /**
   * Lists each router channel URL once, in first-seen order, as a link to that host's /notify
   * page. The Vector v only records URLs already printed.
   */
  private static String getCoreBrokers() {
    String ret = "";
    Vector v = new Vector();
    
    EventServer server = EventServer.get();
    ret += "Servers<br>";
    // With no router manager the list is just "No servers".
    if (server.getRoutingEngine().getRouterManager() == null) {
      ret += "No servers";
      return ret;
    }
    
    Enumeration k = server.getRoutingEngine().getRouterManager().getChannels().elements();
    while (k.hasMoreElements()) {
      URL host = (URL) k.nextElement();
      if (v.contains(host)) {
        // already checked, skip
      } else {
        v.add(host);
        ret += "<a href=\"" + host + "/notify\">" + host + "</a><br>";
      }        
    }
    return ret;
  }
  
  /**
   * Returns the statistics text as HTML objects.
   * @param stat the statistics text to show
   * @return the statistics as HTML objects
   */
  public static String getStatistics(String stat) {
    // Wraps stat in the common statistics box. stat is inserted without escaping, so callers pass
    // ready HTML and escape their own values.
    String ret = "";
    ret += "<!--  general statistics --!>";
    ret += "<table width=380 cellSpacing=0 cellPadding=0>";
    ret += "<tr bgcolor=\"" + TABLE_BG1 + "\"><td><h2>Statistics</h2></td></tr>";
    ret += "<tr bgcolor=\"" + NOSEL_COLOR+ "\"><td>" + stat;
    ret += "</td></tr></table>";
    ret += "<!--  general statistics ends --!>";
    ret += "<br><br>";
    return ret;
  }
  
  /**
   * Returns the HTML page intro
   * @return the HTML page intro
   */
  private static String getIntro() {
    // Opens html, head and body and a fixed-width outer table with its first cell. None of these
    // are closed here; the closing tags come from the column closers and getEnd.
    String ret = "";
    ret += "<html>";
    ret += "<head>";    
    ret += "<title>Fuego Event Service Management Interface</title>";
    ret += "<link rel=\"stylesheet\" href=\"http://localhost:" + HTTPServlet.getPort() + "/rn.css\" type=\"text/css\">";
    ret += "</head>";
    ret += "<body bgcolor=\"" + BACKGROUND + "\">";          
    ret += "<img src=\"http://localhost:" + HTTPServlet.getPort() + "/images/ralvotor.gif\" noborder>";
    ret += "<table width=800 cellSpacing=0 cellPadding=0 border=0 bgcolor=\"#cfefff\"><tr valign=top><td>";
    return ret;
  }
  
  /**
   * Returns the page end
   * @return the page end
   */
  private static String getEnd(String command, String params) {
    String ret = "";
    // This closes the outer table opened by getIntro. On the poset pages it is the only closing
    // tag emitted before </html>.
    ret += "</table>";
    // The debug command is applied before the links are drawn, so each link already shows the new
    // state. An unrecognised or empty command leaves every flag unchanged, and the flags are
    // static, so they affect the whole process.
    if (command.equals("ec_off")) {
      UserProfile.debugEC = false;
    } else if (command.equals("ec_on")) {
      UserProfile.debugEC = true;
    } else if (command.equals("filter_off")) {
      UserProfile.debugFilter = false;
    } else if (command.equals("filter_on")) {
      UserProfile.debugFilter = true;
    } else if (command.equals("filterservice_off")) {
      UserProfile.debugFilterService = false;
    } else if (command.equals("filterservice_on")) {
      UserProfile.debugFilterService = true;
    } else if (command.equals("general_off")) {
      UserProfile.debugGeneral = false;
    } else if (command.equals("general_on")) {
      UserProfile.debugGeneral = true;
    }
    ret += "<br><br>";
    // Each link offers the opposite of the flag's current value and carries params, so toggling
    // debug redraws the same selection.
    if (UserProfile.debugEC) {
      ret += "<a href=\"http://localhost:" + HTTPServlet.getPort() + "/notify?debug=ec_off" + params + "\">Turn event channel debug off</a>";
    } else {
      ret += "<a href=\"http://localhost:" + HTTPServlet.getPort() + "/notify?debug=ec_on" + params + "\">Turn event channel debug on</a>";
    }
    ret += " &nbsp;|&nbsp; ";
    if (UserProfile.debugFilter) {
      ret += "<a href=\"http://localhost:" + HTTPServlet.getPort() + "/notify?debug=filter_off" + params + "\">Turn filter debug off</a>";
    } else {
      ret += "<a href=\"http://localhost:" + HTTPServlet.getPort() + "/notify?debug=filter_on" + params + "\">Turn filter debug on</a>";
    }
    ret += " &nbsp;|&nbsp; ";
    if (UserProfile.debugFilterService) {
      ret += "<a href=\"http://localhost:" + HTTPServlet.getPort() + "/notify?debug=filterservice_off" + params + "\">Turn filter service debug off</a>";
    } else {
      ret += "<a href=\"http://localhost:" + HTTPServlet.getPort() + "/notify?debug=filterservice_on" + params + "\">Turn filter service debug on</a>";
    }
    ret += " &nbsp;|&nbsp; ";
    if (UserProfile.debugGeneral) {
      ret += "<a href=\"http://localhost:" + HTTPServlet.getPort() + "/notify?debug=general_off" + params + "\">Turn general debug off</a>";
    } else {
      ret += "<a href=\"http://localhost:" + HTTPServlet.getPort() + "/notify?debug=general_on" + params + "\">Turn general service debug on</a>";
    }
    // Only </html> is written here; the body opened in getIntro is left for the browser to close.
    ret += "</html>";
    return ret;
  }
}
