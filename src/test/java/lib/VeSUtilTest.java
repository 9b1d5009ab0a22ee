package lib;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class VeSUtilTest
{
	@Test
	void DigitoGtinCalcular()
	{
		assertEquals("1", VeSUtil.DigitoGtinCalcular("400638133393"));
		assertEquals("0", VeSUtil.DigitoGtinCalcular("000000000055"));
	}
}
