package lib.device.pinpad;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import lib.type.VeSInteger;

/**
 * PIN capture and encryption with the stand-in's master keys; results are checked by decrypting
 * them with the JDK.
 */
@Timeout(30)
class CriptografiaTest extends PinpadTeste {
	private static final HexFormat HEX = HexFormat.of().withUpperCase();
	static final String MK_DES = "133457799BBCDFF1", MK_3DES = "0123456789ABCDEFFEDCBA9876543210";
	static final String WK_DES = "0E329232EA6D0D73", WK_3DES = "89ABCDEF0123456776543210FEDCBA98";
	/** ISO-0 block of PIN 1234 with PAN 4111111111111111. */
	static final String PIN_BLOCO = "041225EEEEEEEEEE";
	private static final int[] NENHUM = {};

	/** ah_dado through DES (8-byte key) or 3DES (16-byte key), ECB or CBC with ah_iv. */
	static byte[] Des(String as_chave, byte[] ah_dado, boolean ab_cifrar, byte[] ah_iv) throws Exception {
		byte[] lh_chave = HEX.parseHex(as_chave.length() == 16 ? as_chave : as_chave + as_chave.substring(0, 16));
		String ls_alg = lh_chave.length == 8 ? "DES" : "DESede";
		Cipher lo_cipher = Cipher.getInstance(ls_alg + (ah_iv == null ? "/ECB/NoPadding" : "/CBC/NoPadding"));
		SecretKeySpec lo_chave = new SecretKeySpec(lh_chave, ls_alg);
		int ln_modo = ab_cifrar ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
		if (ah_iv == null) lo_cipher.init(ln_modo, lo_chave);
		else lo_cipher.init(ln_modo, lo_chave, new IvParameterSpec(ah_iv));
		return lo_cipher.doFinal(ah_dado);
	}

	/** The working key as the host holds it: encrypted with the master key. */
	static byte[] Wk(String as_mk, String as_wk) throws Exception {
		return Des(as_mk, HEX.parseHex(as_wk), true, null);
	}

	/** The clear block, in hex, of data encrypted with the key. */
	static String Claro(String as_chave, byte[] ah_cifrado) throws Exception {
		return HEX.formatHex(Des(as_chave, ah_cifrado, false, null));
	}

	@Test
	void SenhaDukptColetarMapa() throws Exception {
		VeSPinpadCompartilhado lo_pinpad = Lido("cartao=magnetico", "chave.05=" + MK_3DES, "chave.13=" + MK_3DES, "chave.02=" + MK_3DES);
		lo_pinpad.PP_GetPin(null, VeSInteger.ONE, new VeSInteger(5L), Wk(MK_3DES, WK_3DES), NENHUM, NENHUM, new String[0]);
		assertEquals(PIN_BLOCO, Claro(WK_3DES, lo_pinpad.ih_transacao_informacao_criptografada));

		lo_pinpad.PP_GetPin(null, new VeSInteger(3L), new VeSInteger(2L), null, NENHUM, NENHUM, new String[0]);
		assertEquals(PIN_BLOCO, Claro(MK_3DES, lo_pinpad.ih_transacao_informacao_criptografada));
		assertEquals("FFFF9876543210E00000", HEX.formatHex(lo_pinpad.ih_transacao_chave_criptografica_identificacao[2][1]));
		lo_pinpad.PP_GetDukpt(new VeSInteger(2L), new VeSInteger(99L));
		assertEquals("FFFF9876543210E00001", HEX.formatHex(lo_pinpad.ih_transacao_chave_criptografica_identificacao[99][0]));
		// an entry that fails its check is left out of the collection block and of its count
		lo_pinpad.PP_GetPin(null, VeSInteger.ONE, new VeSInteger(5L), Wk(MK_3DES, WK_3DES), new int[] {4, 1}, new int[] {6, 2}, new String[] {"CPF", "X".repeat(33)});
		assertTrue(io_standin.CommandsGet().stream().anyMatch(ls -> ls.startsWith("GPN") && ls.endsWith("10406CPF" + " ".repeat(29))));

		assertEquals(PIN_BLOCO, Claro(WK_3DES, lo_pinpad.ServicoColetar("CPFE", "4111111111111111", Wk(MK_3DES, WK_3DES))));
		assertTrue(io_standin.CommandsGet().stream().anyMatch(ls -> ls.startsWith("GPN") && ls.contains("ENTRE O CPF")));

		// key map from GEN K3: 3DES keys (types 1 and 3) at indexes 02, 05 and 13; acquirer = index + 1
		assertTrue(lo_pinpad.MapaChaveGet(1, 0, 6) && lo_pinpad.MapaChaveGet(3, 1, 14));
		assertFalse(lo_pinpad.MapaChaveGet(0, 0, 6) || lo_pinpad.MapaChaveGet(1, 0, 5));
		lo_pinpad.ib_chave_mapa = new Boolean[][][] {null, {null, {true}}};
		assertEquals("[1][1][1]", lo_pinpad.MapaChaveGet());
	}

	@Test
	void CifrarAbecs() throws Exception {
		VeSPinpadCompartilhado lo_pinpad = Aberto("especificacao=2.00", "chave.01=" + MK_DES, "chave.05=" + MK_3DES, "dado=12345678901");
		byte[] lh_dado = "0123456789ABCDEF".getBytes(), lh_iv = "VETORIV!".getBytes();
		lo_pinpad.PP_EncryptBuffer(VeSInteger.ZERO, VeSInteger.ONE, Wk(MK_DES, WK_DES), java.util.Arrays.copyOf(lh_dado, 8));
		assertEquals("3031323334353637", Claro(WK_DES, lo_pinpad.ih_transacao_informacao_criptografada));

		lo_pinpad.PP_EncryptBuffer_Extends(VeSInteger.ONE, new VeSInteger(5L), Wk(MK_3DES, WK_3DES), lh_dado, lh_iv);
		assertArrayEquals(lh_dado, Des(WK_3DES, lo_pinpad.ih_transacao_informacao_criptografada, false, lh_iv));
		assertThrows(VeSPinpadCompartilhado.VeSPinpadCompartilhadoException.class, () -> lo_pinpad.PP_EncryptBuffer_Extends(VeSInteger.ONE, new VeSInteger(5L), Wk(MK_3DES, WK_3DES), new byte[12], lh_iv));

		lo_pinpad.PP_EncryptBufferAbecs(VeSInteger.ONE, new VeSInteger(5L), Wk(MK_3DES, WK_3DES), lh_dado, lh_iv);
		assertArrayEquals(lh_dado, Des(WK_3DES, lo_pinpad.ih_transacao_informacao_criptografada, false, lh_iv));
		assertThrows(VeSPinpadCompartilhado.VeSPinpadCompartilhadoException.class, () -> lo_pinpad.PP_EncryptBufferAbecs(VeSInteger.ONE, new VeSInteger(5L), Wk(MK_3DES, WK_3DES), new byte[12], null));
		lo_pinpad.PP_EncryptBufferAbecs(new VeSInteger(3L), new VeSInteger(5L), null, lh_dado, null);
		assertArrayEquals(lh_dado, Des(MK_3DES, lo_pinpad.ih_transacao_informacao_criptografada, false, null));
		assertEquals("FFFF9876543210E00000", HEX.formatHex(lo_pinpad.ih_transacao_chave_criptografica_identificacao[5][1]));
		// above 999 bytes the data goes in two pieces
		byte[] lh_longo = "0123456789ABCDEF".repeat(62).getBytes();
		lo_pinpad.PP_EncryptBufferAbecs(VeSInteger.ONE, new VeSInteger(5L), Wk(MK_3DES, WK_3DES), lh_longo, null);
		assertArrayEquals(lh_longo, Des(WK_3DES, lo_pinpad.ih_transacao_informacao_criptografada, false, null));

		assertEquals("12345678901", lo_pinpad.servicoColetar("CPFE", 0, 0, 0));
		// key map from GIX: the DES key at index 01 for PIN and data, the 3DES one at 05
		assertTrue(lo_pinpad.MapaChaveGet(0, 1, 2) && lo_pinpad.MapaChaveGet(1, 0, 6));
		assertFalse(lo_pinpad.MapaChaveGet(1, 0, 2));
	}

	@Test
	void ComunicacaoSegura() throws Exception {
		VeSPinpadCompartilhado lo_pinpad = Lido("especificacao=1.07", "cartao=magnetico", "chave.05=" + MK_3DES);
		assertTrue(lo_pinpad.ComunicacaoSegura());
		// the stand-in sent the PAN encrypted with its session key
		assertEquals("4111111111111111", lo_pinpad.is_cartao_numero);
		lo_pinpad.PP_GetPin(null, VeSInteger.ONE, new VeSInteger(5L), Wk(MK_3DES, WK_3DES), NENHUM, NENHUM, new String[0]);
		assertEquals(PIN_BLOCO, Claro(WK_3DES, lo_pinpad.ih_transacao_informacao_criptografada));
		// GPN carries the PAN as PanEncrypt gives it, and the stand-in recovered it with the session key
		String ls_pan = lo_pinpad.PanEncrypt("4111111111111111");
		assertNotEquals("4111111111111111", ls_pan);
		assertTrue(io_standin.CommandsGet().stream().anyMatch(ls -> ls.startsWith("GPN") && ls.contains(ls_pan)));
	}
}
