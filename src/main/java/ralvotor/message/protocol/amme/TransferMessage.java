/*
 * Bundles one header set with one message body; the getters return the same objects the
 * constructor received.
 */
package ralvotor.message.protocol.amme;

public class TransferMessage {
	
	private TransferHeaders headers;
	
	private byte[] message;
	
	public TransferMessage(TransferHeaders headers, byte[] message) {
		this.headers = headers;
		this.message = message;
	}
	
	public TransferHeaders getHeaders() {
		return headers;
	}
	
	public byte[] getMessage() {
		return message;
	}
}
