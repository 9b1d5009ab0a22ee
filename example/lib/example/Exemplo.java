package lib.example;

import java.util.Properties;

import lib.comm.VeSCommSocket;
import lib.comm.structure.VeSCommSocketConfiguration;
import lib.database.VeSDatabase;
import lib.device.DeviceProgressCallback;
import lib.device.pinpad.PinpadConfiguracaoComunicacao;
import lib.device.pinpad.VeSPinpadCompartilhado;
import lib.stub.PinpadStandIn;
import lib.type.VBIDatetime;
import lib.type.VeSDecimal;
import lib.type.VeSInteger;
import lib.version.VBIVersion;

/**
 * The README's example: a caller of the library, on the stand-ins. Each step prints what it
 * returned; a wrong input prints the library's own error and the example goes on.
 */
public class Exemplo {
	/** A caller's pinpad: the library leaves the opening to its subclasses */
	static class Pinpad extends VeSPinpadCompartilhado {
		Pinpad(int an_port) throws Exception {
			super(false, new VeSCommSocket(new String[] {"<c><is_host>127.0.0.1</is_host><in_port>" + an_port + "</in_port></c>"}, null), new Janela(), PinpadConfiguracaoComunicacao.createDefault());
		}

		/**
		 * main calls this before any other PP_ call on the pinpad.
		 */
		void Abrir() throws Exception {
			PP_Open();
		}
	}

	/** The progress window: it prints what the pinpad tells */
	static class Janela implements DeviceProgressCallback {
		/**
		 * Always reports not visible, and the visibility, cancel and close events are ignored.
		 */
		public boolean isVisible() { return false; }
		public void onVisible(boolean ab_visible) {}
		public void onCancel() {}
		public void onWindowClose() {}
		public void onProgressMessage(String as_message) { System.out.println("  pinpad: " + as_message); }
		/**
		 * The cancel flag is ignored; the message prints like any other.
		 */
		public void onProgressMessage(String as_message, boolean ab_cancel) { onProgressMessage(as_message); }
		public void onProcessMessage(String as_message) { onProgressMessage(as_message); }
	}

	public static void main(String[] as_args) throws Exception {
		VBIVersion lo_version = new VBIVersion("1.10.0-beta");
		System.out.println("Version " + lo_version + " against 1.9.3: " + lo_version.compareTo(new VBIVersion("1.9.3")));
		try {
			new VBIVersion("1.x");
		}
		catch (IllegalArgumentException lo_exception) {
			System.out.println("Version 1.x: " + lo_exception.getMessage());
		}

		// Fills the seed's empty is_host and in_port elements by replacing their closing-tag
		// fragments; a seed element that already held text would not match and would stay as it
		// is.
		System.out.println("Link " + new VeSCommSocketConfiguration(VeSCommSocketConfiguration.SS_XML_SEMENTE.replace("></is_host>", ">127.0.0.1</is_host>").replace("></in_port>", ">60606</in_port>")).toStringAll());

		try (VeSDatabase lo_db = new VeSDatabase("exemplo", "example/exemplo", null)) {
			lo_db.Other("create table PRODUTO (CODIGO number(5) primary key, NOME varchar2(30))");
			lo_db.Other("create sequence VBI_EXCLUSAO_SEQUENCIAL");
			// The cast holds because a statement given SQL text is made by prepareStatement.
			java.sql.PreparedStatement lo_insert = (java.sql.PreparedStatement) lo_db.StatementInsert("insert into PRODUTO (CODIGO, NOME) values (?, ?)").getStatement();
			for (String ls_nome : new String[] {"Cafe", "Pao"}) {
				// The code is the name's length, so "Cafe" gets 4 and "Pao" gets 3; the keys
				// differ, and the ordered select lists Pao before Cafe.
				lo_insert.setInt(1, ls_nome.length());
				lo_insert.setString(2, ls_nome);
				lo_insert.executeUpdate();
			}
			lo_db.Commit();
			// Select() with no argument runs the prepared select text.
			System.out.println("Rows " + lo_db.QueryToVector(lo_db.StatementSelect("select CODIGO, NOME from PRODUTO order by CODIGO").Select()));
			System.out.println("Database time " + lo_db.TimestampGet() + ", next sequence value " + lo_db.SequencialNextGet());
		}

		Properties lo_settings = new Properties();
		lo_settings.setProperty("redes", "1,2,3,4,5,6,7,8,9,10");
		lo_settings.setProperty("cartao", "magnetico");
		// A first program argument, when given, replaces the default card number.
		lo_settings.setProperty("cartao.pan", as_args.length > 0 ? as_args[0] : "5555666677778884");
		lo_settings.setProperty("cartao.nome", "FULANO/DE TAL");
		try (PinpadStandIn lo_standin = new PinpadStandIn(lo_settings)) {
			Pinpad lo_pinpad = new Pinpad(lo_standin.PortGet());
			lo_pinpad.Abrir();
			// The name and model are trimmed of surrounding spaces before printing.
			System.out.println("Pinpad " + lo_pinpad.is_pinpad_fabricante_nome.trim() + " " + lo_pinpad.is_pinpad_hardware_modelo.trim() + ", specification " + lo_pinpad.is_pinpad_especificacao_versao);
			lo_pinpad.PP_Display("Bem-vindo");
			System.out.println("Display shows \"" + lo_standin.DisplayGet() + "\"");
			lo_pinpad.configureTableLoad(new VBIDatetime("0101200001", "ddMMyyyySS"), null, null, null, VeSPinpadCompartilhado.REDES_NOME);
			lo_pinpad.PP_GetCard("PASSE O CARTAO", new VeSDecimal("12.50"), VeSInteger.ZERO);
			// PP_GetCard fills these fields, so they are read only after it returns.
			System.out.println("Card " + lo_pinpad.is_cartao_numero + " of " + lo_pinpad.is_cartao_nome);
			lo_pinpad.PP_Close();
		}
	}
}
