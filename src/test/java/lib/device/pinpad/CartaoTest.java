/*
 * Reads cards through VeSPinpadCompartilhado on a PinpadStandIn set up by settings. A magnetic
 * read fills the number, both tracks, the name, the expiry and the type. Check events catch a key
 * or a swipe, and a chip setup reports the EMV type. A second test shows that a malformed track 1
 * clears the old value in a card read but fails a check event.
 */
package lib.device.pinpad;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import lib.type.VeSDecimal;
import lib.type.VeSInteger;

@Timeout(30)
class CartaoTest extends PinpadTeste {
	/**
	 * PP_GetChekEvent takes one SIM/NAO switch per event: the calls below show the first enables a
	 * key, the second a magnetic swipe and the third a chip.
	 */
	private static final VeSInteger SIM = new VeSInteger(1L), NAO = VeSInteger.ZERO;

	@Test
	void LerCartao() throws Exception {
		VeSPinpadCompartilhado lo_pinpad = Aberto("cartao=magnetico", "cartao.nome=FULANO/DE TAL", "cartao.validade=281130", "teclas=7");
		// the device's tables are older than the host's: it says so, the host loads them and reads again
		Tabelas("0202202001");
		lo_pinpad.PP_GetCard("Passe o cartão", new VeSDecimal("12.34"), new VeSInteger(1L));
		assertEquals("4111111111111111", lo_pinpad.is_cartao_numero);
		assertEquals("4111111111111111=2811101", lo_pinpad.is_cartao_trilha2);
		assertEquals("B4111111111111111^FULANO/DE TAL^2811101", lo_pinpad.is_cartao_trilha1);
		assertEquals("FULANO/DE TAL", lo_pinpad.is_cartao_nome);
		// The expiry 281130 is held as a date and printed back with yyMMdd.
		assertEquals("281130", lo_pinpad.id_cartao_aplicacao_expiracao_data.toString("yyMMdd"));
		assertEquals(VeSPinpadCompartilhado.CARTAO_TIPO_MAGNETIC, lo_pinpad.in_cartao_tipo);
		List<String> lo_comandos = io_standin.CommandsGet();
		assertEquals(2, lo_comandos.stream().filter(ls -> ls.startsWith("GCR")).count());
		// The table load sends TLI with 01201 ahead of the ten-digit version given to Tabelas, and
		// closes with TLE.
		assertTrue(lo_comandos.contains("TLI01201" + "0202202001") && lo_comandos.contains("TLE"));

		lo_pinpad.PP_GetChekEvent(null, SIM, NAO, NAO, NAO);
		assertEquals(7, lo_pinpad.io_rc.in_key_pressed);
		// The number is cleared so the swipe event below must fill it again.
		lo_pinpad.is_cartao_numero = null;
		lo_pinpad.PP_GetChekEvent("Passe o cartão", NAO, SIM, NAO, NAO);
		assertEquals("4111111111111111", lo_pinpad.is_cartao_numero);
		assertEquals("4111111111111111=2811101", lo_pinpad.is_cartao_trilha2);
		assertEquals(VeSPinpadCompartilhado.CARTAO_TIPO_MAGNETIC, lo_pinpad.in_cartao_tipo);
		lo_pinpad.PP_RemoveCard(null, null);
		// The display is two 16-column lines, each message centred: RETIRE gets 5 spaces on each
		// side, O CARTAO gets 4.
		assertEquals("     RETIRE         O CARTAO    ", io_standin.DisplayGet());

		Fechar();
		// The 2.10 device with visor=0416 has 4 lines of 16 columns.
		lo_pinpad = Aberto("cartao=chip", "especificacao=2.10", "visor=0416");
		lo_pinpad.PP_GetChekEvent("Insira o cartão", "INSIRA\nOU PASSE\nO CARTÃO", NAO, NAO, SIM, NAO);
		// Each message line is centred in 16 columns, lines are joined by carriage returns, and
		// CARTÃO loses its accent.
		assertEquals("     INSIRA     \r    OU PASSE    \r    O CARTAO    ", io_standin.DisplayGet());
		assertEquals(VeSPinpadCompartilhado.CARTAO_TIPO_EMV, lo_pinpad.in_cartao_tipo);
	}

	@Test
	void LeituraInvalida() throws Exception {
		// An 80-character track 1 is the malformed track read below.
		VeSPinpadCompartilhado lo_pinpad = Aberto("cartao=magnetico", "cartao.trilha1=" + "B".repeat(80), "teclas=1");
		// a bad track 1 in the card read leaves no track 1, not the one of the card before
		Tabelas("0101200001");
		lo_pinpad.is_cartao_trilha1 = "B5555666677778884^ANTERIOR^2812";
		// The read runs with the table version set just above.
		lo_pinpad.PP_GetCard(null, new VeSDecimal("10.00"), new VeSInteger(1L));
		assertNull(lo_pinpad.is_cartao_trilha1);
		// the same track in a check event is a read error, and a key code outside the known ones is refused
		assertThrows(VeSPinpadCompartilhado.VeSPinpadCompartilhadoMagneticCardDataErrorException.class, () -> lo_pinpad.PP_GetChekEvent(null, NAO, SIM, NAO, NAO));
		assertThrows(VeSPinpadCompartilhado.VeSPinpadCompartilhadoUnknowErrorCodeException.class, () -> lo_pinpad.PP_GetChekEvent(null, SIM, NAO, NAO, NAO));
	}
}
