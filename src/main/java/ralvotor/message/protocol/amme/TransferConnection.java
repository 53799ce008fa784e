package ralvotor.message.protocol.amme;

import java.io.IOException;

/**
 * The interface for managing a two-way transmission between two endpoints.
 *  The implementation of such a connection allows messages to be transmitted
 *  over pipes, identified by an integer target.
 */
public interface TransferConnection {
	
	/**
	 * Opens the pipe with the specified target on this connection.
	 * @param target The identifier of the pipe to open.
	 */
	public void openPipe(int target) throws IOException;

	/**
	 * Sends the supplied message to the other side of this connection.
	 * @param identifier The identifier of the target pipe.
	 * @param headers The headers to supply with this outgoing message.
	 * @param message The non-null content of a message.
	 * @param acker The delivery acknowledger to notify when the
	 *  implementation has finished sending the message.
	 */
	public void send(int identifier, TransferHeaders headers, byte[] message,
	DeliveryAcker acker)
	throws IOException;
					
	/**
	 * Closes this connection and all of its underlying pipes.
	 */
	public void close() throws IOException;
	
	/**
	 * Gets the set of headers that were received when this connection was
	 *  established.
	 * @return The set of headers received from the other side of this
	 *  connection.
	 */
	public TransferHeaders getInitialHeaders();
	
	/**
	 * Sets the listener that will receive messages from this connection.
	 * @param listener The listener that will then be notified of messages
	 *  and closed pipes and connections.
	 */
	public void setListener(TransferListener listener);

	/**
	 * Returns the remote hostname of this connection.
	 * @return The remote hostname.
	 */
	public String getRemoteHost();

	/**
	 * Returns the remote port of this connection.
	 * @return The remote port.
	 */
	public int getRemotePort();

	/**
	 * Returns the local hostname of this connection.
	 * @return The local hostname.
	 */
	public String getLocalHost();

	/**
	 * Returns the local port of this connection.
	 * @return The local port.
	 */
	public int getLocalPort();
}
