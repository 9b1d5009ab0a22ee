package lib.security;

import static org.junit.jupiter.api.Assertions.*;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

import lib.VeSUtil;

class VBISecurityTest
{
	@Test
	void CRC16Compute()
	{
		assertEquals("31C3", VeSUtil.ByteToHexa(VBISecurity.CRC16Compute("123456789".getBytes())));
	}

	@Test
	void TripleDESDecryptDoubleLengthKey() throws Exception
	{
		byte[] lh_key = VeSUtil.HexaToByte("0123456789ABCDEFFEDCBA9876543210");
		byte[] lh_data = VeSUtil.HexaToByte("4111111111111111");
		Cipher lo_cipher = Cipher.getInstance("DESede/ECB/NoPadding");
		lo_cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(VeSUtil.HexaToByte("0123456789ABCDEFFEDCBA98765432100123456789ABCDEF"), "DESede"));
		byte[] lh_encrypted = lo_cipher.doFinal(lh_data);
		assertArrayEquals(lh_data, VBISecurity.TripleDESDecrypt(lh_key, lh_encrypted));
		assertArrayEquals(lh_data, VBISecurity.TripleDESDecrypt(lh_key, lh_encrypted, VBISecurity.CIPHER_MODE.ECB, VBISecurity.PADDING.NoPadding));
	}
}
