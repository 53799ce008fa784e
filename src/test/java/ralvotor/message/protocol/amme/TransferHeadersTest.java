/*
 * Checks that every kind of TransferHeaders value (string, int, long, string list, int list and
 * long list) comes back equal after toString and the string constructor. It also checks two read
 * rules: an absent header gives -1 as an int, and a plain string put on a list header reads back
 * as a one-element list.
 */
package ralvotor.message.protocol.amme;

import org.junit.jupiter.api.Test;

import java.util.Vector;

import static org.junit.jupiter.api.Assertions.*;

class TransferHeadersTest {

	@Test
	void everyKindOfHeaderRoundTrips() {
		TransferHeaders h = new TransferHeaders();
		h.putHeader(TransferHeaders.CONTENT_TYPE, "text/xml");
		// 258 is 256 + 2, so it needs more than one byte, and -5 checks the sign; the round trip
		// must keep both.
		h.putHeader(TransferHeaders.SEQUENCE_NUMBER, 258);
		h.putHeader(TransferHeaders.OWN_TIMESTAMP, -5L);
		h.putHeader(TransferHeaders.ACCEPT_TYPE, new Vector<>(java.util.List.of("a", "b")));
		h.putHeaderAsIntList(TransferHeaders.INDIVIDUAL_ACK, new Vector<>(java.util.List.of(0, 300, 5)));
		// 1L << 40 is 1,099,511,627,776, beyond the int range, so the long list must keep more
		// than 32 bits.
		h.putHeaderAsLongList(TransferHeaders.CONSECUTIVE_ACK, new Vector<>(java.util.List.of(1L << 40, 0L)));
		TransferHeaders back = new TransferHeaders(h.toString());
		// The getter is given the literal "CT", which must name the header that was stored under
		// CONTENT_TYPE.
		assertEquals("text/xml", back.getValueAsString("CT"));
		assertEquals(258, back.getValueAsInt(TransferHeaders.SEQUENCE_NUMBER));
		assertEquals(-5L, back.getValueAsLong(TransferHeaders.OWN_TIMESTAMP));
		assertEquals(java.util.List.of("a", "b"), back.getValueAsList(TransferHeaders.ACCEPT_TYPE));
		assertEquals(java.util.List.of(0, 300, 5), back.getValueAsIntList(TransferHeaders.INDIVIDUAL_ACK));
		assertEquals(java.util.List.of(1L << 40, 0L), back.getValueAsLongList(TransferHeaders.CONSECUTIVE_ACK));
		assertEquals(-1, back.getValueAsInt("missing"));
		// The plain string replaces the earlier list.
		back.putHeader(TransferHeaders.ACCEPT_TYPE, "c");
		assertEquals(java.util.List.of("c"), back.getValueAsList(TransferHeaders.ACCEPT_TYPE));
	}
}
