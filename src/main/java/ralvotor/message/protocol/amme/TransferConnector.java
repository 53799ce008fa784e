package ralvotor.message.protocol.amme;

import java.io.IOException;

/**
 * The interface used by the Protocol layer to establish connection to another
 *  endpoint and process incoming connections.
 */
public interface TransferConnector {
	
	/**
	 * The feature used for encrypting the connection between the two
	 *  endpoints.
	 */
	public static final String FEATURE_ENCRYPT = "fuego.protocol.encrypt";
	
	/**
	 * Opens a connection to the specified host.  This method may block
	 *  or throw an exception.
	 * @param host The host on which the other side accepts connections.
	 * @param port The port on which the other side accepts connections.
	 * @param sendHeader The set of headers advertised from this end.
	 * @return An implementation of the connection that can be used between
	 *  the two end points until close is called on it.
	 */
	public TransferConnection open(String host,
	int port, TransferHeaders sendHeader) throws IOException;
	
	/**
	 * Starts listening for new incoming connections.
	 * @param port The factory for new incoming connections.
	 */
	public void listen(TransferPort port) throws IOException;

	/**
	 * Starts listening for new incoming connections on the specified port.
	 * @param port The port number to listen on.
	 * @param factory The factory for new incoming connections.
	 */
	public void listen(int port, TransferPort factory) throws IOException;

	/**
	 * Gets the default port to be used in contacting a server.
	 * @return The default port.
	 */
	public int getDefaultPort();
	
	/**
	 * Sets the specified feature for an active connection.
	 * @param host The host to be connected to later.
	 * @param port The port to be connected to later.
	 * @param feature The feature to enable.
	 * @param mandatory Whether the feature is mandatory.
	 * @return True if the feature was enabled, and false if it was not.
	 */
	public boolean setFeature(String host, int port, String feature,
	boolean mandatory);
					
	/**
	 * Sets the specified feature for a passive, listening connection.
	 * @param port The local listen port for the desired feature.
	 * @param feature The feature to enable.
	 * @param mandatory Whether the feature is mandatory.
	 * @return True if the feature was enabled, and false if it was not.
	 */
	public boolean setFeature(int port, String feature, boolean mandatory);
}
