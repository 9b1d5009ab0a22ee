package lib.device.pinpad;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import lib.type.VBIDatetime;
import lib.type.VeSInteger;

/** Table load per network and in the manufacturer variant, and the other device commands. */
@Timeout(30)
class TabelasTest extends PinpadTeste {
	private List<String> Carregar(String... as_settings) throws Exception {
		String[][] ls_aid = new String[11][], ls_chave = new String[11][], ls_certificado = new String[11][];
		ls_aid[1] = new String[] {"0121010ABCDE"};
		ls_chave[1] = new String[] {"0092010FF"};
		Aberto(as_settings).configureTableLoad(new VBIDatetime("0202202402", "ddMMyyyySS"), null, null, null, VeSPinpadCompartilhado.REDES_NOME.clone());
		io_pinpad.TabelasCarregar(ls_aid, ls_chave, ls_certificado);
		assertEquals("0202202402", io_pinpad.PP_GetTimeStamp(1).toString("ddMMyyyySS"));
		return io_standin.CommandsGet().stream().filter(ls -> ls.startsWith("TL")).toList();
	}

	@Test
	void TabelasCarregar() throws Exception {
		// network 1 gets its records, network 3 the clearing records, the others have no application
		List<String> lo_tl = Carregar("redes=1,3");
		// TLI data is network 01 followed by the version, and each TLR puts a record count of 01
		// before its record.
		assertEquals(List.of("TLI012010202202402", "TLR01401" + "0121010ABCDE", "TLR01101" + "0092010FF", "TLE"), lo_tl.subList(0, 4));
		assertEquals("TLI012030202202402", lo_tl.get(5));
		assertTrue(lo_tl.get(6).startsWith("TLR28601284103") && lo_tl.get(9).equals("TLE"));
		// 17 entries: four for network 1, five for network 3 at indexes 5 to 9 (TLI, three TLR,
		// TLE), and eight more, index 4 among them, for the networks that have no application.
		assertEquals(17, lo_tl.size());

		Fechar();
		assertEquals(List.of("TLI012000202202402", "TLR01401" + "0121010ABCDE", "TLR01101" + "0092010FF", "TLE"), Carregar("fabricante=VERIFONE", "redes=1"));
	}

	@Test
	void ParametroGenericoMultimidia() throws Exception {
		VeSPinpadCompartilhado lo_pinpad = Aberto("especificacao=2.00", "redes=3");
		lo_pinpad.PP_ChangeParameter("TEMPO=30");
		assertEquals("TEMPO=30", io_standin.ParameterGet());
		lo_pinpad.PP_GenericCmd(new VeSInteger(3L), "02", "XY".getBytes());
		assertEquals("0302XY", new String(lo_pinpad.ih_transacao_comando_generico_resposta));

		byte[] lh_imagem = new byte[2000];
		lh_imagem[1999] = 7;
		String ls_nome = lo_pinpad.MultimidiaCarregarApresentar(lh_imagem, "ALTERNATIVO");
		assertTrue(ls_nome.startsWith("VBI1"));
		assertEquals(ls_nome, io_standin.DisplayGet());
		assertEquals(3, io_standin.CommandsGet().stream().filter(ls -> ls.startsWith("MLR")).count());
		lo_pinpad.MultimidiaExcluir(ls_nome);
		assertThrows(VeSPinpadCompartilhado.VeSPinpadCompartilhadoException.class, () -> lo_pinpad.MultimidiaExcluir(ls_nome));
	}

	@Test
	void Abortar() throws Exception {
		VeSPinpadCompartilhado lo_pinpad = Aberto("cartao.retido=true");
		// PP_GetKey waits: no key is given; the abort ends it with the cancel in io_rc (key 27), as PP_ListValueGet reads it
		CompletableFuture<Void> lo_tecla = CompletableFuture.runAsync(() -> {
			// runAsync takes a Runnable, so the checked exception has to be wrapped; that wrapping
			// is why the end of the test calls getCause twice.
			try { lo_pinpad.PP_GetKey(null, null); } catch (Exception ex) { throw new IllegalStateException(ex); }
		});
		while (!io_standin.CommandsGet().contains("GKY")) Thread.sleep(20);
		// Seeing GKY recorded does not mean the call is already waiting for its answer; the pause
		// gives it time before the abort.
		Thread.sleep(200);
		assertTrue(lo_pinpad.PP_Abort());
		lo_tecla.get();
		assertEquals(27, lo_pinpad.io_rc.in_key_pressed);
		assertInstanceOf(VeSPinpadCompartilhado.VeSPinpadCompartilhadoCanceledByOperatorException.class, lo_pinpad.io_rc.io_exception);
		List<String> lo_comandos = io_standin.CommandsGet();
		assertEquals(List.of("GKY", "CAN"), lo_comandos.subList(lo_comandos.size() - 2, lo_comandos.size()));
		// while the card is not taken out, the abort ends PP_RemoveCard with the cancel thrown
		CompletableFuture<Void> lo_retirada = CompletableFuture.runAsync(() -> {
			try { lo_pinpad.PP_RemoveCard(null, null); } catch (Exception ex) { throw new IllegalStateException(ex); }
		});
		while (io_standin.CommandsGet().stream().noneMatch(ls -> ls.startsWith("RMC"))) Thread.sleep(20);
		Thread.sleep(200);
		lo_pinpad.PP_Abort();
		// get throws ExecutionException whose cause is the IllegalStateException from the lambda,
		// and that one's cause is the cancel.
		assertInstanceOf(VeSPinpadCompartilhado.VeSPinpadCompartilhadoCanceledByOperatorException.class, assertThrows(ExecutionException.class, lo_retirada::get).getCause().getCause());
	}
}
