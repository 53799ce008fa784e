package ralvotor.message.protocol.amme;

/**
 * This interface allows protocols to register to be notified when an
 *  outgoing message has been delivered by the underlying TransferConnection.
 */
public interface DeliveryAcker {

	/**
	 * Indicates that the underlying protocol has finished sending the message
	 *  onto the connection.
	 * @param identifier The identifier of the pipe target used for delivering
	 *  the message.
	 * @param message Information about the message that was delivered.
	 */
	public void delivered(int identifier, String message);
}
