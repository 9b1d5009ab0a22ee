package lib.type;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class VeSDecimalTest
{
	@Test
	void AmountInCents()
	{
		assertEquals("000000001234", VeSNumber.format(new VeSDecimal("12.34"), "000000000000", -2));
		assertEquals(0, new VeSDecimal("9999999999.99").compareTo(9999999999.99));
		assertTrue(new VeSDecimal("10000000000.00").compareTo(9999999999.99) > 0);
		assertArrayEquals(new byte[] { 0, 0, 3, (byte) 0x84 }, new VeSInteger(900L).toByteArray(4));
	}
}
