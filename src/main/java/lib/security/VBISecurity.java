package lib.security;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Checksums and ciphers on the JDK's own cryptography.
 */
public class VBISecurity {
	/**
	 * Block cipher modes, named as the JDK names them.
	 */
	public enum CIPHER_MODE {
		ECB
	}

	/**
	 * Paddings, named as the JDK names them.
	 */
	public enum PADDING {
		NoPadding
	}

	/**
	 * CRC-16 as the pinpads frame it: polynomial 0x1021, initial value 0, no reflection and no final
	 * xor (CRC-16/XMODEM), returned as two bytes, high byte first.
	 */
	public static byte[] CRC16Compute(byte[] ah_data) {
		int ln_crc = 0;
		for (byte lh_byte : ah_data) {
			ln_crc ^= (lh_byte & 0xFF) << 8;
			for (int ln_1 = 0; ln_1 < 8; ln_1++)
				ln_crc = ((ln_crc & 0x8000) != 0 ? (ln_crc << 1) ^ 0x1021 : ln_crc << 1) & 0xFFFF;
		}
		return new byte[] { (byte) (ln_crc >> 8), (byte) ln_crc };
	}

	public static byte[] SHA1Compute(byte[] ah_data) throws VBISecurityException {
		try {
			return MessageDigest.getInstance("SHA-1").digest(ah_data);
		}
		catch (GeneralSecurityException lo_exception) {
			throw new VBISecurityException(lo_exception);
		}
	}

	public static KeyPair RSAKeyPairGenerator(int an_bits) throws VBISecurityException {
		try {
			KeyPairGenerator lo_generator = KeyPairGenerator.getInstance("RSA");
			lo_generator.initialize(an_bits);
			return lo_generator.generateKeyPair();
		}
		catch (GeneralSecurityException lo_exception) {
			throw new VBISecurityException(lo_exception);
		}
	}

	/**
	 * Decrypts with the private key of the pair.
	 */
	public static byte[] RSADecrypt(KeyPair ao_keys, byte[] ah_data, CIPHER_MODE ae_mode, PADDING ae_padding) throws VBISecurityException {
		try {
			Cipher lo_cipher = Cipher.getInstance("RSA/" + ae_mode + "/" + ae_padding);
			lo_cipher.init(Cipher.DECRYPT_MODE, ao_keys.getPrivate());
			return lo_cipher.doFinal(ah_data);
		}
		catch (GeneralSecurityException lo_exception) {
			throw new VBISecurityException(lo_exception);
		}
	}

	/**
	 * In ECB without padding, as the pinpads work on single 8-byte blocks.
	 */
	public static byte[] TripleDESDecrypt(byte[] ah_key, byte[] ah_data) throws VBISecurityException {
		return TripleDESDecrypt(ah_key, ah_data, CIPHER_MODE.ECB, PADDING.NoPadding);
	}

	/**
	 * A 16-byte (double-length) key K1K2 is used as K1K2K1; a 24-byte key as it is.
	 */
	public static byte[] TripleDESDecrypt(byte[] ah_key, byte[] ah_data, CIPHER_MODE ae_mode, PADDING ae_padding) throws VBISecurityException {
		byte[] lh_key = ah_key;
		if (ah_key.length == 16) {
			lh_key = Arrays.copyOf(ah_key, 24);
			System.arraycopy(ah_key, 0, lh_key, 16, 8);
		}
		try {
			Cipher lo_cipher = Cipher.getInstance("DESede/" + ae_mode + "/" + ae_padding);
			lo_cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(lh_key, "DESede"));
			return lo_cipher.doFinal(ah_data);
		}
		catch (GeneralSecurityException lo_exception) {
			throw new VBISecurityException(lo_exception);
		}
	}
}
