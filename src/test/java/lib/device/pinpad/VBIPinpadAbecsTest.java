/*
 * Checks the TLV form of ABECS tags: each entry becomes a 2-byte tag, a 2-byte length and a value
 * whose encoding depends on the tag, and decoding gives back the same map. It also checks the tag
 * ranges built by IntervaloCriar and the lookup of MSGIDX messages by number.
 */
package lib.device.pinpad;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import lib.VeSUtil;
import lib.type.VeSInteger;

class VBIPinpadAbecsTest {
	@Test
	void MontarDesmontar() {
		Map<String, String> lo_tags = new TreeMap<>();
		lo_tags.put(VBIPinpadAbecs.SPE_IDLIST, "0102");
		lo_tags.put(VBIPinpadAbecs.SPE_CEXOPT, "ABC123");
		lo_tags.put(VBIPinpadAbecs.SPE_AMOUNT, "000000001500");
		lo_tags.put(VBIPinpadAbecs.SPE_MSGIDX, "16");
		lo_tags.put(VBIPinpadAbecs.SPE_TIMEOUT, "12");
		String ls_hexa = VBIPinpadAbecs.Montar(lo_tags);
		// Per tag: the IDLIST text "0102" goes in as two raw bytes, CEXOPT and AMOUNT as ASCII (6
		// and 12 bytes), MSGIDX "16" as the 2-byte number 0x0010 and TIMEOUT "12" as the single
		// byte 0x0C; entries come out in ascending tag order.
		assertEquals("000100020102" + "00060006414243313233" + "000B00020010" + "000C00010C" + "0013000C303030303030303031353030", ls_hexa);
		assertEquals(lo_tags, VBIPinpadAbecs.Desmontar(VeSUtil.HexaToByte(ls_hexa)));

		Map<String, byte[]> lo_bytes = new TreeMap<>();
		lo_bytes.put(VBIPinpadAbecs.SPE_CEXOPT, "ABC123".getBytes());
		lo_bytes.put(VBIPinpadAbecs.SPE_MSGIDX, new byte[] {16});
		lo_bytes.put(VBIPinpadAbecs.SPE_AMOUNT, "1500".getBytes());
		// From raw bytes, the single byte 16 is widened to two bytes and "1500" is zero-filled on
		// the left to 12 digits, giving the same TLVs as the text form.
		assertEquals("00060006414243313233" + "000B00020010" + "0013000C303030303030303031353030", VeSUtil.ByteToHexa(VBIPinpadAbecs.ByteMontar(lo_bytes)));

		assertThrows(IllegalArgumentException.class, () -> VBIPinpadAbecs.Desmontar(new byte[] {(byte) 0xFF, (byte) 0xFF, 0, 0}));
	}

	@Test
	void IntervaloCriar() {
		String[] ls_tags = VBIPinpadAbecs.IntervaloCriar(VBIPinpadAbecs.PP_TABVER, null);
		// Tags 0x9300 to 0x9363 make 100 entries.
		assertEquals(100, ls_tags.length);
		assertEquals("9300", ls_tags[0]);
		assertEquals("9363", ls_tags[99]);
		// With a count of 3 the array has three slots, and the one not covered by the range stays
		// null.
		assertArrayEquals(new String[] {"9300", "9301", null}, VBIPinpadAbecs.IntervaloCriar("9300", "9301", new VeSInteger(3L)));
		assertSame(VBIPinpadAbecs.MSGIDX.DIGITE_CPF, VBIPinpadAbecs.MSGIDX.mensagem(7));
		assertThrows(java.util.NoSuchElementException.class, () -> VBIPinpadAbecs.MSGIDX.mensagem(99));
	}
}
