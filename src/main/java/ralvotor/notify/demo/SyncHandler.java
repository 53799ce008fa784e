/*
 * Reacts to every incoming notification, whatever its fields, by asking the client's scroller
 * frame to start its sync overlay, when that frame exists.
 */
package ralvotor.notify.demo;

import ralvotor.notify.core.Notifiable;
import ralvotor.notify.core.Notification;

class SyncHandler implements Notifiable{

	DemoClient _eb=null;

	public SyncHandler(DemoClient eb){
		super();
		_eb=eb;
	}

	public void notifyIncoming(Notification n){
		System.out.println("*** Incoming sync");
		if (_eb.getScrollerFrame()!=null)
			_eb.getScrollerFrame().showSyncIcon();
		else System.out.println("Handler was null");
	}

}
