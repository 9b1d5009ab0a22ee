/*
 * Holds the socket-specific settings of a communication connection, on top of the general
 * VeSCommConfiguration fields it inherits such as buffer lengths, reconnect timing and trace. The
 * XML seed strings describe two editing panes. One covers socket data (host, port, mode, X.121
 * addresses, user data, SSL and byte order flags); the other covers the inherited comm settings.
 * In both, the element names match the public field names. The boolean constructor fills in
 * defaults directly, while the string constructor hands the XML to the superclass to populate the
 * fields.
 */
package lib.comm.structure;

import lib.VeSUtil;
import lib.type.VeSInteger;
import lib.xml.VBIXmlException;

public class VeSCommSocketConfiguration extends VeSCommConfiguration implements Cloneable {

	private static final long serialVersionUID = 8656076145681339114L;

	/** Mínimo recebido no buffer antes e ele ser descarregado */
	public static final int RECEIVE_BUFFER_LENGTH_MINIMUM = 4096;
	/**
	 * Default for both this receive buffer and the send buffer below; the boolean constructor
	 * assigns these, and the Comm pane XML swaps its 64 placeholder for 16384 so the form shows
	 * the same value.
	 */
	public static final int RECEIVE_BUFFER_LENGTH_DEFAULT = 16384;
	/** Mínimo enviado no buffer antes e ele ser descarregado */
	public static final int SEND_BUFFER_LENGTH_MINIMUM = 4096;
	public static final int SEND_BUFFER_LENGTH_DEFAULT = 16384;

	/** Modo padrão de comunicação */
	public static final int MODE_DEFAULT = 0;
	/**
	 * Mode values other than MODE_DEFAULT are distinct powers of two; the Mode combo box pairs its
	 * seven labels with seven values by position, and MODE_TCP_IP_ASCII_2 (128) is not among them.
	 */
	public static final int MODE_PACKET = 1;
	public static final int MODE_XOT = 2;
	public static final int MODE_TCP_IP = 8;
	public static final int MODE_TCP_IP_ASCII = 64;
	public static final int MODE_TCP_IP_ASCII_2 = 128;
	public static final int MODE_HTTP = 16;
	public static final int MODE_SMPP = 32;

	public static final String HOST_ADDRESS_DEFAULT = "127.0.0.1";

	/** Porta padrão usada para comunicação via socket */
	public static final int PORT_NUMBER_DEFAULT = 60606;
	/**
	 * Inclusive range of a TCP port number.
	 */
	public static final int PORT_NUMBER_MINIMUM = 0;
	public static final int PORT_NUMBER_MAXIMUM = 65535;

	//************************************************
	//	XML Configuration
	//************************************************ 
	protected final static String
		/** Semente inicial de configuração para endereçamento Socket */
		SS_XML_COMM_SOCKET = "<SocketCfgPane type=\"PANE\" label=\"Socket\">"+
									"<is_host type=\"TEXTFIELD\" label=\"Host\" position=\"75\"></is_host>" +
									"<in_port type=\"SPIN\" options=\";1;"+VeSCommSocketConfiguration.PORT_NUMBER_MAXIMUM+";1\" label=\"Port\"></in_port>" +
									"<in_mode type=\"COMBOBOX\" size=\"140\" label=\"Mode\" items=\"Default;Packet Transaction;X25 over TCP/IP;TCP/IP;TCP/IP (ASCII);HTTP;SMPP\" values=\""+
									VeSCommSocketConfiguration.MODE_DEFAULT+";"+
									VeSCommSocketConfiguration.MODE_PACKET+";"+
									VeSCommSocketConfiguration.MODE_XOT+";"+
									VeSCommSocketConfiguration.MODE_TCP_IP+";"+
									VeSCommSocketConfiguration.MODE_TCP_IP_ASCII+";"+
									VeSCommSocketConfiguration.MODE_HTTP+";"+
									VeSCommSocketConfiguration.MODE_SMPP+"\">"+
									"</in_mode>" +
									"<in_x121_caller type=\"TEXTFIELD\" label=\"X121 Caller\" options=\";15;1\" position=\"80\"></in_x121_caller>" +
									"<in_x121_called type=\"TEXTFIELD\" label=\"X121 Called\" options=\";15;1\"></in_x121_called>" +
									"<ih_userdata type=\"FORMATTEDTEXT\" label=\"User Data\" options=\";"+
										"HHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHH"+
										";true\"></ih_userdata>" +
									"<ib_secure_socket_layer type=\"CHECKBOX\" label=\"Secure Socket Layer\">false</ib_secure_socket_layer>" +
									"<ib_certificate_self_signed type=\"CHECKBOX\" label=\"Certificate Self Signed\">true</ib_certificate_self_signed>" +
									"<ib_ssl_authentication type=\"CHECKBOX\" label=\"SSL Authentication\">true</ib_ssl_authentication>" +
									"<ib_big_endian type=\"CHECKBOX\" label=\"Big Endian\">false</ib_big_endian>" +
							"</SocketCfgPane>" +
							"<CommCfgPane type=\"PANE\" label=\"Comm\">" +
									("<in_connection_maximum type=\"TEXTFIELD\" label=\"Maximum Connections\"></in_connection_maximum>" +
									"<in_reconnect_automatic_delay type=\"TEXTFIELD\" label=\"Automatic Reconnection Delay\">0</in_reconnect_automatic_delay>" +
									"<in_reconnect_wait_time type=\"TEXTFIELD\" label=\"Wait Time to Reconnect\">3000</in_reconnect_wait_time>" +
									"<in_break_idle_time type=\"TEXTFIELD\" label=\"Idle Time to Break Connection\">0</in_break_idle_time>" +
									"<in_connect_timeout type=\"TEXTFIELD\" label=\"Connect Timeout (ms)\">0</in_connect_timeout>" +
									"<in_denial_of_service type=\"TEXTFIELD\" label=\"Denial Of Service Time\">1000</in_denial_of_service>" +
									"<in_receive_buffer_length type=\"TEXTFIELD\" label=\"Receive Buffer Length\">64</in_receive_buffer_length>" +
									"<in_send_buffer_length type=\"TEXTFIELD\" label=\"Send Buffer Length\">64</in_send_buffer_length>" +
									"<ib_trace type=\"CHECKBOX\" label=\"Trace On/Off\">false</ib_trace>")
										.replace(">0</in_reconnect_automatic_delay>", "></in_reconnect_automatic_delay>")
										.replace(">64</in_receive_buffer_length>", ">16384</in_receive_buffer_length>")
										.replace(">64</in_send_buffer_length>", ">16384</in_send_buffer_length>")
										.replace(">1000</in_denial_of_service>", "></in_denial_of_service>") +
							"</CommCfgPane>";
	/**
	 * Wraps the socket and comm panes in a tabbed pane inside a root element named after this
	 * class's simple name, so the root tag follows the class name. The Comm pane text is built
	 * with replace calls that blank the automatic reconnect delay and denial of service values and
	 * set both buffer lengths to 16384 before it is concatenated.
	 */
	public final static String
		SS_XML_SEMENTE = "<"+VeSCommSocketConfiguration.class.getSimpleName()+">"+
							"<CommTabbedPane type=\"TABBEDPANE\" size=\"470;300\">"+
								VeSCommSocketConfiguration.SS_XML_COMM_SOCKET+
							"</CommTabbedPane>"+
						"</"+VeSCommSocketConfiguration.class.getSimpleName()+">";


	/** Host de conexão da tabulação */
	public String is_host;
	/** Porto de conexão ao host que está escutando */
	public VeSInteger in_port;
	/** Modo de operação na conexão */
	public VeSInteger in_mode;
	/** Caller (chamador) para o modo XOT */
	public VeSInteger in_x121_caller;
	/** Called (chamado) para o modo XOT */
	public VeSInteger in_x121_called;
	/** Dado enviado ao se estabelecer conexão entre os hosts*/
	public byte[] ih_userdata;
	/** Conexão feita com socket seguro */
	public Boolean ib_secure_socket_layer;
	/** Certificado auto assinado */
	public Boolean ib_certificate_self_signed;
	/** Autenticação por SSL */
	public Boolean ib_ssl_authentication;
	/** Big Endian */
	public Boolean ib_big_endian;

	public VeSCommSocketConfiguration() throws VBIXmlException {
	}

	/**
	 * Builds a configuration with code-side defaults rather than from XML; these assignments run
	 * after the superclass constructor, so they override whatever it set for the same fields.
	 */
	public VeSCommSocketConfiguration(boolean ab_run) throws VBIXmlException {
		super(ab_run);
		// Null leaves the automatic reconnection delay unset, matching the blank element in the
		// seed XML.
		in_reconnect_automatic_delay = null;
		in_receive_buffer_length = RECEIVE_BUFFER_LENGTH_DEFAULT;
		in_send_buffer_length = SEND_BUFFER_LENGTH_DEFAULT;
		in_denial_of_service = null;
		ib_certificate_self_signed = true;
		ib_ssl_authentication = true;
		ib_big_endian = false;
		ib_secure_socket_layer = false;
	}

	/**
	 * Inicialização passando a configuração em XML
	 */
	public VeSCommSocketConfiguration(String as_configuration) throws VBIXmlException {
		// Parsing the XML into fields happens in the superclass.
		super(as_configuration);
	}

	@Override
	public VeSCommSocketConfiguration clone() throws CloneNotSupportedException {
		// Delegates to the superclass clone and narrows the return type, so callers get this class
		// without a cast.
		return (VeSCommSocketConfiguration) super.clone();
	}

	@Override
	public boolean equals(Object ao_other) {
		// Two configurations are equal when host, port and mode match, with NullEquals letting
		// null compare to null. SSL flags, X.121 addresses, user data, byte order and inherited
		// fields are not compared.
		if (this == ao_other)
			return true;
		if (!(ao_other instanceof VeSCommSocketConfiguration))
			return false;
		if (!VeSUtil.NullEquals(is_host, ((VeSCommSocketConfiguration)ao_other).is_host))
			return false;
		if (!VeSUtil.NullEquals(in_port, ((VeSCommSocketConfiguration)ao_other).in_port))
			return false;
		if (!VeSUtil.NullEquals(in_mode, ((VeSCommSocketConfiguration)ao_other).in_mode))
			return false;
		return true;
	}

	@Override
	public String toString() {
		// A null host stands for the listening side, so it prints as ">listen<" followed by a
		// colon and the port; the mode is added in parentheses only when set.
		return (is_host == null ? ">listen<" : is_host)+":"+in_port+( in_mode != null ? "("+in_mode+")" : "");
	}
	
	@Override
	public String toStringAll() {
		// Lists the socket fields one per line, then appends the inherited fields' text from the
		// superclass.
		return getClass().getName()+"\n"+
		"Host: "+(is_host == null ? ">listen<" : is_host)+"\n"+
		"Port: "+in_port+"\n"+
		"Mode: "+in_mode+"\n"+
		"Secure Socket Layer: "+ib_secure_socket_layer+"\n"+
		"Self Signed: "+ib_certificate_self_signed+"\n"+
		"Big Endian: "+ib_big_endian+"\n"+
		super.toStringAll();
		}
}
