/*
 * Feeds the keys 6,4,4,5,13,7,13,4,27 to io_standin, which hands them out in order: PP_GetKey
 * takes 6, the first list takes 4,4,5,13 and ends on 2x, the question takes 7,13, and the last
 * list takes 4 and then 27, the cancel key.
 */
package lib.device.pinpad;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

@Timeout(30)
class TeclasTest extends PinpadTeste {
	@Test
	void TeclasListas() throws Exception {
		VeSPinpadCompartilhado lo_pinpad = Aberto("teclas=6,4,4,5,13,7,13,4,27");
		lo_pinpad.PP_GetKey(null, "Tecle F3");
		assertEquals(6, lo_pinpad.io_rc.in_key_pressed);
		assertEquals(String.format("%-32s", "Tecle F3"), io_standin.DisplayGet());

		assertEquals("2x", lo_pinpad.PP_ListValueGet("Parcelas", new String[] {"1x", "2x", "3x"}));
		assertEquals("Parcelas        3x              ", io_standin.CommandsGet().get(io_standin.CommandsGet().size() - 4).substring(6));
		assertEquals("Nao", lo_pinpad.ServicoPerguntar("SELC+Sim;Nao"));
		assertEquals("Processando ...", io_standin.DisplayGet().trim());

		// Key 27 inside a list gives CanceledByClient, whereas PP_Abort in TabelasTest gives
		// CanceledByOperator.
		assertThrows(VeSPinpadCompartilhado.VeSPinpadCompartilhadoCanceledByClientException.class, () -> lo_pinpad.PP_ListValueGet("Parcelas", new String[] {"1x", "2x"}));
	}
}
