/*
 * Covers a pinpad session. Opening reads the maker, model, serial, specification and network
 * names. A device error code turns into its exception, and closing clears the card data and ends
 * with CLO. Further tests check a 2.10 opening through GIX, resending after one refused frame, and
 * aborting a blocking GKY on a socket that acknowledges once and then stays silent.
 */
package lib.device.pinpad;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import lib.comm.VeSCommSocket;
import lib.type.VeSDecimal;
import lib.type.VeSInteger;

@Timeout(30)
class SessaoTest extends PinpadTeste {
	@Test
	void AbrirFechar() throws Exception {
		// Only the part of PP9;1M before the semicolon becomes the model, and redes=1,3 names
		// networks 1 and 3 only.
		VeSPinpadCompartilhado lo_pinpad = Pinpad("fabricante=ACME", "modelo=PP9;1M", "serie=123", "contactless=true", "redes=1,3");
		// The link test runs before PP_Open.
		lo_pinpad.PP_Teste_Comunicacao();
		lo_pinpad.PP_Open();
		assertEquals("ACME", lo_pinpad.is_pinpad_fabricante_nome.trim());
		assertEquals("PP9", lo_pinpad.is_pinpad_hardware_modelo);
		assertTrue(lo_pinpad.ib_pinpad_hardware_contactless);
		assertEquals("123", lo_pinpad.is_pinpad_numero_serie.trim());
		// With no especificacao setting the device reports 1.06, for which ComunicacaoSegura is
		// false.
		assertEquals("1.06", lo_pinpad.is_pinpad_especificacao_versao);
		assertFalse(lo_pinpad.ComunicacaoSegura());
		assertEquals("REDE01", lo_pinpad.is_rede_nome[1].trim());
		assertNull(lo_pinpad.is_rede_nome[2]);
		assertEquals("REDE03", lo_pinpad.is_rede_nome[3].trim());
		// After opening, the display shows the idle message.
		assertEquals(lo_pinpad.IdleMessageGet(), io_standin.DisplayGet());

		// a device error code comes back as its exception, with its message on the display
		Tabelas("0101200001");
		VeSPinpadCompartilhado.VeSPinpadCompartilhadoNoCardException lo_ex = assertThrows(VeSPinpadCompartilhado.VeSPinpadCompartilhadoNoCardException.class,
				() -> lo_pinpad.PP_GetCard(null, new VeSDecimal("10.00"), new VeSInteger(1L)));
		// The exception message starts with the display text followed by a blank line.
		assertTrue(lo_ex.getMessage().startsWith("CARTAO REMOVIDO\n\n"));
		assertEquals("CARTAO REMOVIDO", io_standin.DisplayGet().trim());

		lo_pinpad.is_cartao_numero = "4111111111111111";
		lo_pinpad.in_cartao_tipo = VeSPinpadCompartilhado.CARTAO_TIPO_MAGNETIC;
		// PP_Close clears the card number and type set just before, disconnects, and CLO is the
		// last command the device received.
		lo_pinpad.PP_Close();
		assertNull(lo_pinpad.is_cartao_numero);
		assertNull(lo_pinpad.in_cartao_tipo);
		assertFalse(lo_pinpad.Connected());
		assertTrue(io_standin.CommandsGet().get(io_standin.CommandsGet().size() - 1).startsWith("CLO"));
	}

	@Test
	void AbrirAbecs() throws Exception {
		VeSPinpadCompartilhado lo_pinpad = Aberto("especificacao=2.10", "visor=0420", "firmware=F2", "aplicacao=A3");
		assertEquals("2.10", lo_pinpad.is_pinpad_especificacao_versao);
		assertTrue(lo_pinpad.ComunicacaoSegura());
		// visor=0420 gives 4 lines of 20 columns.
		assertEquals(4, lo_pinpad.Visor_Linhas.intValue());
		assertEquals(20, lo_pinpad.Visor_Colunas.intValue());
		assertEquals(Boolean.TRUE, lo_pinpad.Visor);
		assertEquals("F2", lo_pinpad.Hardware_Software_Versao);
		assertEquals("A3", lo_pinpad.Hardware_Gerenciadora_Versao);
		assertTrue(io_standin.CommandsGet().stream().anyMatch(ls -> ls.startsWith("GIX")));
	}

	/** A frame the device refuses once is sent again, unless retransmission is off. */
	@Test
	void Retransmissao() throws Exception {
		// nak=1 makes the device refuse the first frame; with the default configuration the frame
		// is resent, so OPN is the first command recorded.
		Aberto("nak=1");
		assertEquals("OPN", io_standin.CommandsGet().get(0));
		Fechar();
		// The configuration from create(), with ack timeout 2 and non-blocking command timeout 10,
		// does not resend the refused frame.
		io_configuracao = PinpadConfiguracaoComunicacao.create().timeoutAck(2).timeoutComandoNaoBlocante(10);
		VeSPinpadCompartilhado lo_pinpad = Pinpad("nak=1");
		Exception lo_ex = assertThrows(VeSPinpadCompartilhado.VeSPinpadCompartilhadoException.class, lo_pinpad::PP_Open);
		// PP_Open fails with a communication timeout as cause, its message ending in nak, and no
		// command reaches the device.
		assertTrue(assertInstanceOf(VeSPinpadCompartilhado.VeSPinpadCompartilhadoCommunicationTimeoutException.class, lo_ex.getCause()).getMessage().endsWith("nak"));
		assertTrue(io_standin.CommandsGet().isEmpty());
	}

	/** With the defaults, the abort of a blocking command on a device that answers no CAN gives up after 3 x 2 s. */
	@Test
	void AbortarMudo() throws Exception {
		// A loopback server accepting one connection on a free port.
		try (ServerSocket lo_mudo = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			CompletableFuture.runAsync(() -> {
				// Reads one byte, answers 6 (ACK) once, then reads until the link closes without
				// replying again.
				try (Socket lo = lo_mudo.accept()) { lo.getInputStream().read(); lo.getOutputStream().write(6); lo.getInputStream().readAllBytes(); } catch (IOException ex) { }
			});
			io_pinpad = new VeSPinpadCompartilhado(false, new VeSCommSocket(new String[] {"<c><is_host>127.0.0.1</is_host><in_port>" + lo_mudo.getLocalPort() + "</in_port></c>"}, null), io_janela, io_configuracao);
			// SendReceive of GKY with true blocks in its own thread until the abort below.
			CompletableFuture<byte[]> lo_tecla = CompletableFuture.supplyAsync(() -> {
				try { return io_pinpad.SendReceive("GKY".getBytes(), true); } catch (Exception ex) { throw new IllegalStateException(ex); }
			});
			while (!io_pinpad.Connected()) Thread.sleep(20);
			Thread.sleep(200);
			io_pinpad.PP_Abort();
			// The aborted call returns null within the 10-second bound, and the key pressed is set
			// to 27.
			assertNull(lo_tecla.get(10, TimeUnit.SECONDS));
			assertEquals(27, io_pinpad.io_rc.in_key_pressed);
		}
	}
}
