package ralvotor.notify.core;

/**
 * Receives the notifications that match a template whose source it is.
 */
public interface Notifiable {
	public void notifyIncoming(Notification n);
}
