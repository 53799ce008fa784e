package ralvotor.message.protocol.amme;

/**
 * The interface for classes that will receive notifications about messages,
 *  sent over a connection.
 */
public interface TransferListener {
	
	/**
	 * Called whenever a message is received on the connection.
	 * @param connection The connection where the message was received.
	 * @param target The target pipe endpoint where the message was received.
	 * @param headers The set of headers for this message.
	 * @param message The message content.
	 */
	public void receive(TransferConnection connection, int target,
	TransferHeaders headers, byte[] message);
		
	/**
	 * Notifies the listener that the connection is now closed and no further
	 *  requests to the connection should be made.
	 * @param connection The connection, which is completely dead.
	 */
	public void connClosed(TransferConnection connection);
	
	/**
	 * Notifies the listener that the specified pipe is now closed and no
	 *  further requests to the pipe should be made.
	 * @param connection The connection where the pipe was dropped.
	 * @param target The target pipe endpoint that was closed.
	 */
	public void pipeClosed(TransferConnection connection, int target);
}
