package ralvotor.util;

/**
 * Base64 codec for the textual header values of TransferHeaders. Hands the work on to
 * java.util.Base64.
 */
public class Base64 {

	/**
	 * Encodes len bytes of data starting at offset.
	 */
	public static char[] encode(byte[] data, int offset, int len) {
		byte[] part = new byte[len];
		System.arraycopy(data, offset, part, 0, len);
		return java.util.Base64.getEncoder().encodeToString(part).toCharArray();
	}

	public static byte[] decode(char[] data) {
		return java.util.Base64.getDecoder().decode(new String(data));
	}
}
