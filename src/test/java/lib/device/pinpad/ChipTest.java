/*
 * Drives an EMV chip transaction on a card already read. PP_GoOnChip decides from the floor limit,
 * and PP_FinishChip reports the outcome after the network's answer. Direct chip commands power the
 * card, select an application and verify a PIN, each answered with status 9000.
 */
package lib.device.pinpad;

import static lib.device.pinpad.CriptografiaTest.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import lib.type.VeSDecimal;
import lib.type.VeSInteger;

/** EMV chip card on the stand-in: GOC/FNC decisions and direct APDUs (CHP). */
@Timeout(30)
class ChipTest extends PinpadTeste {
	/**
	 * Runs PP_GoOnChip for R$ 10,00 with an optional withdrawal and the floor limit as_limite,
	 * using working key WK_3DES encrypted under master key 05.
	 */
	private void GoOnChip(String as_limite, boolean ab_senha, VeSDecimal an_saque) throws Exception {
		io_pinpad.PP_GoOnChip(new VeSDecimal("10.00"), an_saque, false, true, ab_senha, VeSInteger.ONE, new VeSInteger(5L), Wk(MK_3DES, WK_3DES),
				false, new VeSDecimal(as_limite), VeSInteger.ZERO, null, VeSInteger.ZERO, "ADQ", null, null);
	}

	@Test
	void GoOnChipFinishChip() throws Exception {
		VeSPinpadCompartilhado lo_pinpad = Lido("cartao=chip", "chave.05=" + MK_3DES);
		// a card that allows domestic cashback keeps the withdrawal
		lo_pinpad.ib_cartao_auc_informacao_domestic_cashback_allowed = true;
		GoOnChip("50.00", false, new VeSDecimal("5.00"));
		assertEquals(0, lo_pinpad.in_transacao_resposta_goonchip);
		// GOC carries the amount and the withdrawal as twelve digits of cents each: 10.00 as
		// 000000001000 and 5.00 as 000000000500.
		assertTrue(io_standin.CommandsGet().stream().anyMatch(ls -> ls.startsWith("GOC") && ls.contains("000000001000000000000500")));
		assertEquals("ADQ", lo_pinpad.is_cartao_rede_adquirente_informacao);

		// over the floor limit: online, with the PIN captured for the network
		GoOnChip("5.00", true, null);
		// A floor limit of 5.00, below the 10.00 amount, gives result 2 instead of the 0 seen with
		// 50.00, and the PIN block decrypts with the working key.
		assertEquals(2, lo_pinpad.in_transacao_resposta_goonchip);
		assertEquals(PIN_BLOCO, Claro(WK_3DES, lo_pinpad.ih_transacao_informacao_criptografada));

		// With response code 00 the result is 0 when the second flag is true, and 1 when it is
		// false.
		lo_pinpad.PP_FinishChip(true, true, "00", null, null, null, null);
		assertEquals(0, lo_pinpad.in_transacao_resposta_finishchip);
		lo_pinpad.PP_FinishChip(true, false, "00", null, null, null, null);
		assertEquals(1, lo_pinpad.in_transacao_resposta_finishchip);
	}

	@Test
	void ComandoDireto() throws Exception {
		// senha=4321 is the PIN the card accepts in PP_ChipPinVerify below.
		VeSPinpadCompartilhado lo_pinpad = Lido("cartao=chip", "senha=4321");
		lo_pinpad.PP_ChipCardOn();
		assertEquals("9000", lo_pinpad.is_chip_comando_codigo_sw1sw2);
		lo_pinpad.PP_ChipSelect("A0000000041010");
		// The select response holds the same AID text that was sent.
		assertEquals("A0000000041010", new String(lo_pinpad.ih_chip_comando_resposta));
		assertEquals("9000", lo_pinpad.is_chip_comando_codigo_sw1sw2);
		lo_pinpad.PP_ChipPinVerify("4321");
		assertEquals("9000", lo_pinpad.is_chip_comando_codigo_sw1sw2);
	}
}
