package lib.device.pinpad;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class SessaoTest extends PinpadTeste
{
	@Test
	void AbrirFechar() throws Exception
	{
		VeSPinpadCompartilhado lo_pinpad = Aberto("fabricante=ACME", "serie=123");
		assertEquals("ACME", lo_pinpad.is_pinpad_fabricante_nome.trim());
		lo_pinpad.PP_Close();
		assertFalse(lo_pinpad.Connected());
	}
}
