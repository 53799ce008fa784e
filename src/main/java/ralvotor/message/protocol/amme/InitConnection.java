package ralvotor.message.protocol.amme;

import ralvotor.message.protocol.MessageHandler;
import ralvotor.message.protocol.Url;

import java.io.IOException;

/**
 * The implementation of a connection object created through a
 *  TransferConnector.open operation.
 */
class InitConnection
extends AmmeConnection {
	
	/**
	 * The low-level connection provider.
	 */
	private TransferConnector connector;
	
	/**
	 * The hostname of the listener.
	 */
	private String remoteHost;
	
	/**
	 * The listen port number on the remote host.
	 */
	private int remotePort;
	
	/**
	 * The old remote identifier (used for restarting connections).  Null if
	 *  the hand-shaking has not been performed successfully.
	 */
	private String remoteIdentifier = null;
	
	///////////////
	//// INITIALIZE
	///////////////////
	
	/**
	 * Establishes (or reestablishes) the connection.  After setting the
	 *  underlying connection, this calls the initialize method to signal
	 *  readers that it is ready to be used.  This should be called in a
	 *  separate thread asynchronously.
	 */
	private void init(){

		// Initialize the connection and exit if there is an error
		TransferHeaders sendHeaders = new TransferHeaders();
		initializeToSend(sendHeaders);
		// On a retry the peer's earlier identifier is sent, so the listening side can resume its
		// existing ListenConnection instead of creating a new one.
		if (remoteIdentifier != null) {
			sendHeaders.putHeader(TransferHeaders.CONN_IDENTIFIER,
				remoteIdentifier);
		}
		try {
			connection = connector.open(remoteHost, remotePort, sendHeaders);
		} catch (IOException ex) {
			ex.printStackTrace();
			// Back to the uninitialized state
			setState(0);
			return;
		}
		
		TransferHeaders recHeaders = connection.getInitialHeaders();
		initializeFromReceive(recHeaders);
		
		// Drop initialized pipes if the other side has a new identifier
		String thisIdentifier =
			recHeaders.getValueAsString(TransferHeaders.CONN_IDENTIFIER);
		// A different identifier means the peer did not resume the old connection, so pipes
		// initialized on it are cleared. On the first handshake remoteIdentifier is null and
		// nothing is dropped.
		if ((remoteIdentifier != null) &&
		(!remoteIdentifier.equals(thisIdentifier))) {
			for (int i = 0; i < pipes.length; i++) {
				if ((pipes[i] != null) && pipes[i].isInitialized()){
					pipes[i] = null;
				}
			}
		}
		remoteIdentifier = thisIdentifier;
		
		// Allow use of the connection
		initialize();
	}
	
	/**
	 * Indicates whether a thread is waiting to recreate a dead connection.
	 */
	private boolean backingOff = false;
	
	/**
	 * Reopens the connection after a dead connection has been detected.
	 *  It spawns a new thread that retries with an exponential backoff.
	 */
	protected synchronized void restart() {
		// States: 0 uninitialized, 1 starting, 2 initialized
		if (!testSetState(0, 1)) {
			return;
		}
		// backingOff keeps at most one retry thread running. A second restart while one is waiting
		// only moves the state to 1.
		if (backingOff) {
			return;
		}
		backingOff = true;
		
		// Make a thread that will restart the connection after some time has
		//  passed.
		new Thread(new Runnable() {
			public void run(){
				long waitTime = 1000;
				// Up to five attempts are made, with waits of 1, 2, 4, 8 and 16 seconds (31 s in
				// all). The loop ends as soon as the state is no longer 1.
				for (int i = 0; (i < 5) && isState(1); i++) {
					init();
					if (!isState(2)) {
						try {
							Thread.sleep(waitTime);
						}
						catch (InterruptedException ex) {
							//Ignore it
						}
						waitTime *= 2;
						
						// If the connection is no longer needed, then just exit
						if (!testSetState(0, 1)) {
							break;
						}
					}
				}
				// When every attempt failed the state goes back to 0, and backingOff is cleared, so a
				// later restart can start a new retry thread. Both change under restart's lock.
				synchronized (InitConnection.this) {
					testSetState(1, 0);
					backingOff = false;
				}
			}
		}).start();
	}
	
	/**
	 * Creates an uninitialized connection to the specified target.
	 * @param parent The Protocol managing this connection.
	 * @param protocol The parsed protocol object, which may have values to
	 *  be advertised on the other side.
	 * @param identifier The unique identifier given to this connection.
	 * @param cor The connector used to create the connection.
	 * @param host The hostname of the listener.
	 * @param port The port of the listener.
	 * @param handler The handler managing messages sent from the other side.
	 */
	public InitConnection(AmmeProtocol parent, Url.Protocol protocol,
	String identifier, TransferConnector cor, String host, int port,
	MessageHandler handler){
		super(parent, protocol, identifier, handler);
		connector = cor;
		remoteHost = host;
		remotePort = port;
	}
	
	/**
	 * Starts establishing the connection in a new thread if it is not
	 *  already being started.
	 */
	public void start() {
		// Only the move from 0 to 1 starts a thread, so repeated calls while starting or
		// initialized do nothing.
		if (!testSetState(0, 1)) {
			return;
		}

		// Start a new thread to handle connecting and opening the connection
		new Thread(new Runnable() {
			public void run() {
				init();
			}
		}).start();
	}

}
