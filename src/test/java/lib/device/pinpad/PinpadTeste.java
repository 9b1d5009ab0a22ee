package lib.device.pinpad;

import java.util.Properties;

import org.junit.jupiter.api.AfterEach;

import lib.comm.VeSCommSocket;
import lib.type.VBIDatetime;
import lib.type.VeSDecimal;
import lib.type.VeSInteger;
import lib.stub.PinpadStandIn;

/**
 * Starts the pinpad stand-in with the given settings and reaches it as a caller reaches a pinpad:
 * over a socket link to 127.0.0.1 at the port the stand-in took.
 */
abstract class PinpadTeste {
	protected PinpadStandIn io_standin;
	protected VeSPinpadCompartilhado io_pinpad;
	protected final PinpadJanela io_janela = new PinpadJanela();
	protected PinpadConfiguracaoComunicacao io_configuracao = PinpadConfiguracaoComunicacao.createDefault();

	protected VeSPinpadCompartilhado Pinpad(String... as_settings) throws Exception {
		Properties lo_settings = new Properties();
		for (String ls_setting : as_settings)
			lo_settings.setProperty(ls_setting.substring(0, ls_setting.indexOf('=')), ls_setting.substring(ls_setting.indexOf('=') + 1));
		io_standin = new PinpadStandIn(lo_settings);
		String ls_xml = "<VeSCommSocketConfiguration><is_host>127.0.0.1</is_host><in_port>" + io_standin.PortGet() + "</in_port></VeSCommSocketConfiguration>";
		return io_pinpad = new VeSPinpadCompartilhado(false, new VeSCommSocket(new String[] {ls_xml}, null), io_janela, io_configuracao);
	}

	protected VeSPinpadCompartilhado Aberto(String... as_settings) throws Exception {
		Pinpad(as_settings).PP_Open();
		return io_pinpad;
	}

	/** Tables of every network version ddMMyyyySS, no records: the state a card read needs. */
	protected void Tabelas(String as_versao) {
		io_pinpad.configureTableLoad(new VBIDatetime(as_versao, "ddMMyyyySS"), new String[11][], new String[11][], new String[11][], VeSPinpadCompartilhado.REDES_NOME.clone());
	}

	/** Opened, tables of version 0101200001 set, and a card of R$ 10,00 read. */
	protected VeSPinpadCompartilhado Lido(String... as_settings) throws Exception {
		Aberto(as_settings);
		Tabelas("0101200001");
		io_pinpad.PP_GetCard(null, new VeSDecimal("10.00"), new VeSInteger(0L));
		return io_pinpad;
	}

	@AfterEach
	void Fechar() throws Exception {
		if (io_pinpad != null)
			io_pinpad.Disconnect();
		if (io_standin != null)
			io_standin.close();
	}
}
