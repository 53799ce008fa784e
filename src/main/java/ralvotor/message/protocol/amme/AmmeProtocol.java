package ralvotor.message.protocol.amme;

import ralvotor.message.protocol.BasicProtocol;
import ralvotor.message.protocol.Connection;
import ralvotor.message.protocol.ConnectionMonitor;
import ralvotor.message.protocol.MessageHandler;
import ralvotor.message.protocol.Url;
import ralvotor.util.Util;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A protocol implementation that manages AmmeConnections by interfacing
 *  with an underlying transfer connector.  It inherits from BasicProtocol
 *  and implements TransferPort so that connections accepted over the
 *  underlying transport are set up as an AmmeConnection.
 */
public class AmmeProtocol
extends BasicProtocol
implements TransferPort {
	
	/**
	 * The name of the underlying protocol.
	 */
	private String protocolName;
	
	/**
	 * The underlying connector that we use to establish connections to other
	 *  nodes.
	 */
	private TransferConnector connector;
	
	/**
	 * The existing connections.  Maps the special identifier and the
	 *  hostname:port string to the connection object.
	 */
	private Hashtable conns = new Hashtable();
	
	/**
	 * The set of registered message handlers for any created connections.
	 *  Maps from the port number (as an Integer) to a MessageHandler object.
	 */
	private Hashtable handlers = new Hashtable();
	
	/**
	 * The registered Protocol object used to initialize the connections
	 *  accepted on a particular port.  Maps from the port number (as an
	 *  Integer) to a Protocol object.
	 */
	private Hashtable protocols = new Hashtable();
	
	/**
	 * The random source used to generate connection identifiers.
	 */
	private final SecureRandom random = new SecureRandom();
	
	/**
	 * The current round trip time estimate for this protocol.
	 */
	private long rtt = 0;
	
	
	//////////////////
	// MEASUREMENTS //
	//////////////////

	/**
	 * Indicates whether the specified measurement is implemented by this
	 *  protocol.
	 * @param kind The code of the measurement.
	 * @return True if the measurement is implemented.  Currently, the round
	 *  trip time is the only one recognized for this protocol.
	 */
	private boolean isRecognizedMeasurement(String kind) {
		if ("fuego.protocol.measure.rtt".equals(kind)) {
			return true;
		}
		return false;
	}
	
	
	/////////////////
	// MISCELLANEOUS
	/////////////////
	
	/**
	 * Takes a string and converts it into a special identifier used as the
	 *  hand-shaking identification value.  The identifier is a randomly
	 *  chosen decimal number that is not yet used as a key.
	 * @param name Non-null name of an endpoint (such as "host:2940").
	 * @return The unused numeric identifier as a string.
	 */
	private synchronized String nameToCode(String name){
		// Runs under this object's lock, which activeConnection and open also hold, so two callers
		// cannot draw the same unused identifier.
		String result;
		do {
			// Clearing the sign bit keeps the identifier a non-negative decimal string. It has no
			// ':', so it can never equal a "host:port" key, and the loop only retries on a clash
			// with another connection's identifier.
			result = Long.toString(random.nextLong() & Long.MAX_VALUE);
		}
		while (conns.containsKey(result));
		return result;
	}
	
	/**
	 * For an active connection, setup the transport level connection to
	 *  support the specified features and throw an exception if any feature
	 *  is not supported.
	 * @param protocol A parsed protocol object, which may have a list of
	 *  features to be enabled at the transport level.
	 * @param host The hostname of the other side.
	 * @param port The port number on the other side.
	 */
	private void setActiveFeatures(Url.Protocol protocol, String host,
	int port) throws IOException {
		Vector features = protocol.getFeatures();
		if (features != null) {
			for (Enumeration e = features.elements(); e.hasMoreElements();) {
				String feature = ((String) e.nextElement());
				// Only "enc" is acted on; any other feature name is skipped without error.
				if (Util.equals(feature, "enc")) {
					// The feature is requested as mandatory, and a false return aborts with an
					// IOException.
					if (!connector.setFeature(host, port,
						TransferConnector.FEATURE_ENCRYPT, true)) {
						throw new IOException("Feature enc not settable for " +
							"protocol " + protocol.getScheme());
					}
				}
			}
		}
	}
	
	/**
	 * For an passive connection, setup the transport level connection to
	 *  support the specified features and throw an exception if any feature
	 *  is not supported.
	 * @param protocol A parsed protocol object, which may have a list of
	 *  features to be enabled at the transport level.
	 * @param port The port number on the listening side.
	 */
	private void setPassiveFeatures(Url.Protocol protocol, int port)
	throws IOException {
		Vector features = protocol.getFeatures();
		if (features != null) {
			for (Enumeration e = features.elements(); e.hasMoreElements();) {
				String feature = ((String) e.nextElement());
				if (Util.equals(feature, "enc")) {
					if (!connector.setFeature(port,
						TransferConnector.FEATURE_ENCRYPT, true)) {
						throw new IOException("Feature enc not settable for " +
							"protocol " + protocol.getScheme());
					}
				}
			}
		}
	}

	/**
	 * Updates the current round trip time estimate.  Can be called by the
	 *  AmmeConnection when acks are received to keep track of how long
	 *  it takes for message delivery.
	 * @param time The round trip time to be used to update the current
	 *  estimate.
	 */
	void currentRtt(long time) {
		// While rtt is 0 there is no estimate yet, so the sample is taken as is. After that the
		// new sample gets a weight of 1/8: rtt 800 and time 1600 give (5600 + 1600) / 8 = 900,
		// with integer division truncating.
		if (rtt == 0) {
			rtt = time;
		} else {
			rtt = (7 * rtt + time)/8;
		}
	}
	
	
	//////////////////
	//// LIFECYCLE ////
	///////////////////
	
	/**
	 * Creates a new transport protocol that will work with connections of the
	 *  specified type.
	 * @param name Non-null name of the underlying connection type.
	 * @param cor Non-null connector implementation that this implementation
	 *  interfaces with.
	 */
	public AmmeProtocol(String name, TransferConnector cor){
		super();
		protocolName = name;
		connector = cor;
	}
	
	/**
	 * @return The name of the underlying protocol.
	 */
	public String getProtocolName(){
		return protocolName;
	}

	////////////////
	//// MEASURE ////
	////////////////
	
	/**
	 * @return A measurement of the round trip time over this transport
	 *  protocol, or -1 if the measurement is not implemented.
	 */
	public long getMeasurement(String kind){
		// Stays 0 until currentRtt has recorded a sample.
		if ("fuego.protocol.measure.rtt".equals(kind)) {
			return rtt;
		}
		return -1;
	}
	
	/**
	 * Determines if there is an existing connection to the specified
	 *  destination and, if so, gets a measurement about that connection.
	 * @param kind The kind of measurement to obtain.
	 * @param destination The network address and optional port for the other
	 *  side of the connection.
	 * @return The measurement desired, 0 for a recognized measurement when no
	 *  connection exists, or -1 to indicate that the measurement is not
	 *  implemented.
	 */
	public long getMeasurement(String kind, String destination){
		// The destination may be a "host:port" string or a connection identifier, since conns
		// holds both.
		AmmeConnection conn = (AmmeConnection) conns.get(destination);
		if (conn != null) {
			return conn.getMeasurement(kind);
		}
		// A recognized measurement with no connection reports 0, the same value an rtt with no
		// samples has.
		if (isRecognizedMeasurement(kind)) {
			return 0;
		}
		return -1;
	}
	
	
	/////////////////
	//// ESTABLISH ////
	/////////////////
	
	/**
	 * Gets the canonical name used to uniquely identify connections to a
	 *  specified destination, or null if it would be a new connection.
	 * @param destination The destination to check on.
	 * @return The canonical name or null to indicate that a new connection
	 *  would be established.
	 */
	public String getCanonicalDestination(String destination){
		AmmeConnection conn = (AmmeConnection) conns.get(destination);
		if (conn != null) {
			return conn.getIdentifier();
		}
		return null;
	}
	
	/**
	 * Registers a monitor to receive connection status notifications from
	 *  the specified connection.
	 * @param destination The connection to get notifications for.
	 * @param monitor The monitor to receive notifications.  A null value
	 *  just unregisters the previous monitor.
	 */
	public void registerConnectionMonitor(String destination,
	ConnectionMonitor monitor) {
		AmmeConnection conn = (AmmeConnection) conns.get(destination);
		if (conn != null) {
			conn.registerMonitor(monitor);
		}
	}
	
	/**
	 * Unregisters any monitor to receive connection status notifications from
	 *  the specified connection.
	 * @param destination The connection to get notifications for.
	 */
	public void unregisterConnectionMonitor(String destination) {
		AmmeConnection conn = (AmmeConnection) conns.get(destination);
		if (conn != null) {
			conn.registerMonitor(null);
		}
	}
	
	/**
	 * Setup an active connection to the specified host using the specified
	 *  handler to receive the reply responses.  This will create a new
	 *  underlying connection and a new connection object (InitConnection)
	 *  only if there is not already an existing one to that node.
	 * @param url The URL describing the destination for the connection and
	 *  target for messages on that connection.
	 * @param handler The non-null handler that will receive any reply
	 *  messages on the connection.
	 * @return A connection object onto which messages could be sent.
	 */
	public Connection activeConnection(Url url, MessageHandler handler)
	throws IOException {
		return activeConnection(url, handler, new Hashtable());
	}
	
	/**
	 * Setup an active connection to the specified host using the specified
	 *  handler to receive the reply responses.  This will create a new
	 *  underlying connection and a new connection object (InitConnection)
	 *  only if there is not already an existing one to that node.
	 * @param url The URL describing the destination for the connection and
	 *  target for messages on that connection.
	 * @param handler The non-null handler that will receive any reply
	 *  messages on the connection.
	 * @param properties The properties to use for setting up the active
	 *  connection.
	 * @return A connection object onto which messages could be sent.
	 */
	public synchronized Connection activeConnection(Url url,
	MessageHandler handler, Hashtable properties) throws IOException {
		String destination = url.getDestination();
		AmmeConnection conn = (AmmeConnection) conns.get(destination);
		if (conn == null) {
			Url.Protocol protocol = url.getProtocol();
			String host = destination, connId;
			int port = connector.getDefaultPort();
			int colon = destination.indexOf(':');
			// A colon at index 0, or no colon at all, keeps the whole destination as host with the
			// default port. A non-numeric port, as in "node:abc", still strips the host to "node"
			// and uses the default port.
			if (colon > 0) {
				host = destination.substring(0, colon);
				try {
					port = Integer.parseInt(destination.substring(colon + 1));
				} catch (NumberFormatException ex) {
					// Keep the default port
				}
			}
			// The identifier is drawn and the features are set before the connection object
			// exists. If setActiveFeatures throws, nothing is stored in conns.
			connId = nameToCode(destination);

			// Initialize the connection to establish the desired features
			setActiveFeatures(protocol, host, port);
			
			// Create the connection and start opening it
			conn = new InitConnection(this, protocol, connId, connector, host,
				port, handler);
			((InitConnection) conn).start();
			
			// Store the new connection information
			conns.put(destination, conn);
			// Both keys refer to the same object, so it can be found by "host:port" here and by
			// identifier in open.
			conns.put(connId, conn);
		}
		// start only launches the handshake on another thread, so a new connection may not be
		// initialized yet when the pipe is opened. An existing connection is reused without
		// applying the URL's features again.
		return conn.openPipe(url.getTarget(), properties);
	}
	
	/**
	 * Registers this instance as a listening (passive) protocol on the
	 *  specified port.
	 * @param port The port number to listen on.
	 * @param handler The handler to use when setting up messages on this
	 *  passive endpoint.
	 */
	public synchronized void passiveConnection(int port, MessageHandler handler)
	throws IOException {
		passiveConnection(Url.Protocol.parse(getProtocolName()), port, handler);
	}
	
	/**
	 * Registers this instance as a listening (passive) protocol on the
	 *  specified port.
	 * @param protocol The protocol that includes the transport features that
	 *  must be setup on the listening connection.
	 * @param port The port number to listen on.
	 * @param handler The handler to use when setting up messages on this
	 *  passive endpoint.
	 */
	public synchronized void passiveConnection(Url.Protocol protocol, int port,
	MessageHandler handler) throws IOException {
		if (!Util.equals(protocol.getScheme(), getProtocolName())) {
			throw new IOException("Specified protocol " +
				protocol.getScheme() + " does not match correct name" +
				getProtocolName());
		}
		Integer portObj = new Integer(port);
		// Only one registration per local port is allowed, and a repeat throws before any table
		// changes.
		if (handlers.containsKey(portObj)) {
			throw new IOException("Port " + port +
			  " already being listened to");
		}
		// The handler and protocol are stored before the features are set and listen is called, so
		// open finds them once connections arrive. They are removed again if either later step throws.
		handlers.put(portObj, handler);
		protocols.put(portObj, protocol);
		try {
			setPassiveFeatures(protocol, port);
			connector.listen(port, this);
		} catch (IOException e) {
			handlers.remove(portObj);
			protocols.remove(portObj);
			throw e;
		}
	}
	
	
	///////////
	//// PASSIVE
	///////////
	
	/**
	 * Starts a passive connection using the specified connection.  This is
	 *  called when a new connection is being established.  If the received
	 *  headers identify an existing connection, that connection is reset to
	 *  use the new one.  Otherwise a new connection object is created for the
	 *  handler and protocol registered on the local port.
	 * @param connection The new connection.
	 * @return The map of headers to use as part of the initial communication
	 *  with the node connecting to this port.
	 */
	public synchronized TransferHeaders open(TransferConnection connection) {
		// Built in the same "host:port" form that activeConnection uses as a key.
		String destination = connection.getRemoteHost() + ":" +
			connection.getRemotePort();
		TransferHeaders recHeaders = connection.getInitialHeaders();
		TransferHeaders sendHeaders;
		ListenConnection conn = null;
		
		// If this is a new connection, then create a new identifier for it
		//  and keep track of its relationship with other tables.  Otherwise,
		//  resume the existing connection using this one.
		sendHeaders = new TransferHeaders();
		// A reconnecting peer sends back the identifier it was given earlier. Only a
		// ListenConnection whose own identifier matches is resumed; the equals check keeps a
		// "host:port" key from being taken for an identifier.
		String identifier = recHeaders.getValueAsString(TransferHeaders.CONN_IDENTIFIER);
		if (identifier != null) {
			Object existing = conns.get(identifier);
			if ((existing instanceof ListenConnection) && identifier.equals(
				((ListenConnection) existing).getIdentifier())) {
				conn = (ListenConnection) existing;
			}
		}
		if (conn != null) {
			conn.reset(connection, recHeaders,
				sendHeaders);
			// The connection is also filed under the new remote address, and the entry for the
			// previous address keeps pointing at it.
			conns.put(destination, conn);
		} else {
			Integer port = new Integer(connection.getLocalPort());
			MessageHandler handler = (MessageHandler) handlers.get(port);
			// A missing handler or protocol means passiveConnection was never called for this
			// local port; the unchecked exception goes back to the connector.
			if (handler == null) {
				throw new IllegalStateException("No handler found for " +
					"port " + port);
			}
			Url.Protocol protocol = (Url.Protocol) protocols.get(port);
			if (protocol == null) {
				throw new IllegalStateException("No protocol found for " +
					"port " + port);
			}
			identifier = nameToCode(destination);
			conn = new ListenConnection(this, protocol,
			identifier, handler, connection, recHeaders,
				sendHeaders);
			conns.put(destination, conn);
			conns.put(identifier, conn);
		}
		
		// Carries the CONN_IDENTIFIER header set by ListenConnection.reset, which the peer must
		// echo to resume this connection later.
		return sendHeaders;
	}

}
