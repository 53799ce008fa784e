package ralvotor.message.protocol.amme;

import ralvotor.message.protocol.MessageHandler;
import ralvotor.message.protocol.Url;

/**
 * The implementation of a connection object received from a
 *  TransferConnector.listen and accept operation.
 */
class ListenConnection
extends AmmeConnection {
	
	/**
	 * Creates an connection object.  After the members are set up, the
	 *  reset method is called to use the supplied connection.
	 * @param parent The protocol managing this connection.
	 * @param protocol The parsed protocol object.
	 * @param identifier The key used to store the connection on this side.
	 * @param handler The handler managing messages sent onto this connection.
	 * @param connection The established underlying connection that will be
	 *  used.
	 * @param recHeaders The headers from the other side advertising features.
	 * @param sendHeaders The headers that will be advertised to the other
	 *  side.
	 */
	public ListenConnection(AmmeProtocol parent, Url.Protocol protocol,
	String identifier, MessageHandler handler, TransferConnection connection,
	TransferHeaders recHeaders, TransferHeaders sendHeaders){
		super(parent, protocol, identifier, handler);
		// The first connection and every reconnection go through reset, so both set up the same
		// state.
		reset(connection, recHeaders, sendHeaders);
	}
	
	/**
	 * Resets the connection to the new underlying connection.  Used to
	 *  reestablish a dead connection.
	 * @param connection The new established connection.
	 * @param recHeaders The headers advertised by the other machine.
	 * @param sendHeaders The headers to send back to the other machine.
	 */
	public void reset(TransferConnection connection, TransferHeaders recHeaders,
	TransferHeaders sendHeaders) {
		this.connection = connection;
		initializeFromReceive(recHeaders);
		initializeToSend(sendHeaders);
		// Set after initializeToSend, so this value is the one sent even if that call wrote the
		// header. The peer returns it on reconnect, letting AmmeProtocol.open find this object.
		sendHeaders.putHeader(TransferHeaders.CONN_IDENTIFIER, identifier);
		initialize();
	}
}
