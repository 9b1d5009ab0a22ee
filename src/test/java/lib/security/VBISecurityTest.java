/*
 * Checks the CRC-16 of the check string "123456789" against 31C3, the known check value for
 * polynomial 0x1021 with initial value 0.
 */
package lib.security;

import static org.junit.jupiter.api.Assertions.*;


import org.junit.jupiter.api.Test;

import lib.VeSUtil;

class VBISecurityTest {
	@Test
	void CRC16Compute() {
		assertEquals("31C3", VeSUtil.ByteToHexa(VBISecurity.CRC16Compute("123456789".getBytes())));
	}
}
