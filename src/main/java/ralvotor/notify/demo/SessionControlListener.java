/*
 * Handles session-control notifications for a DemoClient by reading the string fields status and
 * sessionid. A "release" status passes the session id and its subs value to
 * activateSessionForPush; an "acquire" status passes the id and its source value to
 * releaseSession. Missing fields are reported on standard output and end handling without
 * counting.
 */
package ralvotor.notify.demo;

import ralvotor.notify.core.EventTriplet;
import ralvotor.notify.core.Notifiable;
import ralvotor.notify.core.Notification;

class SessionControlListener implements Notifiable
{
    /**
     * Counts notifications that had both status and sessionid and any field their status needs; a
     * status other than release or acquire still counts.
     */
    int count = 0;
    DemoClient _eb = null;
    
    public SessionControlListener(DemoClient eb)
    {
        _eb = eb;
    }
    
    public int getCount()
    {
        return count;
    }
    
    public void notifyIncoming(Notification n)
    {

        EventTriplet et;

        System.out.println("*** Incoming session control");

        // A null notification returns before any field is read and is not counted.
        if (n == null){
            return;
        }

		/* status */
        et = n.getField(EventTriplet.formatId("status", EventTriplet.STRING));
        if (et != null && et.getValue() != null){
            String status = (String) et.getValue();

			/* sessionid */
            et = n.getField(EventTriplet.formatId("sessionid", EventTriplet.STRING));
            if (et != null && et.getValue() != null)
            {
                String id = (String) et.getValue();

                // Status matching is exact and case-sensitive; release leads to activation and
                // acquire leads to releaseSession.
                if (status.equals("release")){
                    et = n.getField(EventTriplet.formatId("subs", EventTriplet.STRING));
                    // Substitution id:
                    if (et == null || et.getValue() == null){
                        System.out.println("Failed to extract parameter: subs");
                        return;
                    }
                    String subs = (String) et.getValue();
                    _eb.activateSessionForPush(id, subs);
                }
                else if(status.equals("acquire")){
                    et = n.getField(EventTriplet.formatId("source", EventTriplet.STRING));
                    // Source id:
                    if (et == null || et.getValue() == null){
                        System.out.println("Failed to extract parameter: source");
                        return;
                    }
                    String source = (String) et.getValue();
                    _eb.releaseSession(id, source);
                }
            }
            else{
                System.out.println("Failed to extract parameter: sessionid");
                return;
            }
        }
        else{ // status
            System.out.println("Failed to extract parameter: status");
            return;
        }

        count++;
    }
}
