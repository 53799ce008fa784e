package ralvotor.message.protocol.amme;

/**
 * This interface is implemented by a handler that is willing to set up
 *  connections accepted on a listen port.
 */
public interface TransferPort {
	
	/**
	 * Starts a passive connection using the specified connection.  This is
	 *  called when a new connection is being established.
	 * @param connection The new connection.
	 * @return The map of headers to use as part of the initial communication
	 *  with the node connecting to this port.
	 */
	public TransferHeaders open(TransferConnection connection);
}
