package lib.device.pinpad;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

@Timeout(30)
class VisorTest extends PinpadTeste {
	@Test
	void MostrarImprimir() throws Exception {
		VeSPinpadCompartilhado lo_pinpad = Aberto();
		lo_pinpad.PP_Display("Olá, mundo");
		// Accents are removed and the text is padded to 32 characters, two lines of 16.
		assertEquals(String.format("%-32s", "Ola, mundo"), io_standin.DisplayGet());
		lo_pinpad.ServicoMostrar("TRAA");
		// Each line of the fixed message is centred in 16 columns: 3 spaces, TRANSACAO and 4
		// spaces, then 4 spaces, APROVADA and 4 spaces.
		assertEquals("   TRANSACAO        APROVADA    ", io_standin.DisplayGet());
		lo_pinpad.PP_DisplayEx("Linha 1\rLinha 2\rAção");
		// PP_DisplayEx keeps the carriage-return line breaks and still strips accents.
		assertEquals("Linha 1\rLinha 2\rAcao", io_standin.DisplayGet());
		lo_pinpad.PP_Print("Preço\r\nTotal: 10,00\n");
		// Printing keeps the accented character but turns CR LF into LF.
		assertEquals("Preço\nTotal: 10,00\n", io_standin.PrintGet());

		String ls_idle = lo_pinpad.IdleMessageGet();
		// The new idle message must have the old length and must not be all blanks.
		assertThrows(VeSPinpadCompartilhado.VeSPinpadCompartilhadoParameterInvalidException.class, () -> lo_pinpad.IdleMessageSet(ls_idle + "!"));
		assertThrows(VeSPinpadCompartilhado.VeSPinpadCompartilhadoParameterInvalidException.class, () -> lo_pinpad.IdleMessageSet(" ".repeat(ls_idle.length())));
		lo_pinpad.IdleMessageSet(String.format("%-" + ls_idle.length() + "s", "LOJA 1"));
		lo_pinpad.PP_Close();
		assertEquals(lo_pinpad.IdleMessageGet(), io_standin.DisplayGet());
		assertTrue(io_standin.DisplayGet().startsWith("LOJA 1 "));
	}
}
