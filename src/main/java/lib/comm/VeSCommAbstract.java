package lib.comm;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Observable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import lib.VBIMain;
import lib.VeSUtil;
import lib.comm.VeSComm.VBICommDisconnectedException;
import lib.comm.VeSComm.VeSCommException;
import lib.comm.VeSComm.VeSCommNotConnectedException;
import lib.comm.VeSComm.VeSCommObject;
import lib.comm.structure.VeSCommServiceExecuted;
import lib.comm.structure.VeSCommServiceExecuting;
import lib.thread.VBIThread;
import lib.trace.VeSTrace;
import lib.xml.VBIXmlException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class VeSCommAbstract extends Observable {
	protected static final Logger LOGGER = LoggerFactory.getLogger(VeSCommAbstract.class);
	
	/** Addressed name for sending communications */
	protected final String is_address;
	/** Exception when there is some problem on connection */
	protected VeSCommException io_exc_initialized = new VBICommDisconnectedException();
	/** Time to keeping receiving threads alive */
	protected final static long TIMER_KEEP_ALIVE = 5 * 60 * 1000;
	protected final static int COMMAND_KEEP_ALIVE = 0x5555;
	protected final static int COMMAND_CLIENT_REGISTER = 0x5A5A;
	protected final static int COMMAND_CLIENT_UNREGISTER = 0xA5A5;
	protected final static int COMMAND_SERVER_REGISTER   = 0xAA55;
	protected final static int COMMAND_SERVER_UNREGISTER = 0x55AA;
	protected final static int COMMAND_SERVICE_REGISTER = 0xABCD;
	protected final static int COMMAND_SERVICE_UNREGISTER = 0xBADC;
    protected final static int COMMAND_SERVICE_EXECUTE = 0xBACD;
	
	/** Object to hold exceptions on VeSComm command */
	public final static class VeSCommCommandInvalidException extends VeSCommException {
		public VeSCommCommandInvalidException(String as_message) {
			super(as_message);
		}
		public VeSCommCommandInvalidException(int an_command) {
			super("Command to executed ("+Integer.toHexString(an_command)+") invalid");
		}
	}
	public final static class VeSCommClientInvalidException extends VeSCommException {
		public VeSCommClientInvalidException(String as_message) {
			super(as_message);
		}
	}
	public final static class VeSCommServerInvalidException extends VeSCommException {
		public VeSCommServerInvalidException(String as_message) {
			super(as_message);
		}
	}
	public final static class VeSCommServiceInvalidException extends VeSCommException {
		public VeSCommServiceInvalidException(String as_message) {
			super(as_message);
		}
	}
	public final static class VeSCommServerAlreadyStartedException extends VeSCommException {
	}
	public final static class VeSCommServerNotStartedException extends VeSCommException {
		public VeSCommServerNotStartedException() {}
		public VeSCommServerNotStartedException(String as_message) {
			super(as_message);
		}
	}
	public final static class VeSCommWarningException extends VeSCommException {
		public VeSCommWarningException(String as_message) {
			super(as_message);
		}
	}

	/** List used by client to hold servicesexecuting on server side */
	protected final LinkedBlockingQueue<VeSCommServiceExecuting> io_lbq_service_executing;
	/** List used by client to hold returned services from execution on server side */
	protected final LinkedBlockingQueue<VeSCommServiceExecuted> io_lbq_service_executed;

	/** Connections configured */
	protected final VeSComm[] io_connections;

	protected VeSTrace io_trace;

	private boolean ib_initialized;

	public VeSCommAbstract(String[] as_xml, String as_trace_xml) {
		this(as_xml, as_trace_xml, null);
	}

	public VeSCommAbstract(String[] as_xml, String as_trace_xml, VBICommInterface ao_interface) {
		super();
		// Host VBIThread e Client VBIThread configurations
	    this.is_address = VBIMain.HOST_NAME+"("+VeSUtil.ArrayToString(VBIMain.HOST_HARDWARE_ADDRESS)+")"+"/"+VBIMain.ApplicationNameGet();
	    this.io_lbq_service_executing = new LinkedBlockingQueue<>();
	    this.io_lbq_service_executed = new LinkedBlockingQueue<>();
	    this.io_connections = new VeSComm[as_xml.length];

	    // Exception VBIThread catcher
		Exception[] lao_exc = new Exception[3];

	    if (VBIMain.HOST_NAME == null || VBIMain.HOST_NAME.length() <= 0 || VBIMain.HOST_HARDWARE_ADDRESS == null
				|| VBIMain.HOST_HARDWARE_ADDRESS.length <= 0)
			throw new IllegalArgumentException("Can't be instantiated on host without name or address");
		if (VBIMain.ApplicationNameGet() == null || VBIMain.ApplicationNameGet().length() <= 0)
			throw new IllegalArgumentException("Can't be instatiated on application without name");

		VeSComm lo_connection = null;
		// At now there is only one connection
			try {
				lo_connection = createVeSComm(ao_interface, as_xml);
				this.io_connections[0] = lo_connection;
			} catch (Exception lo_exc_1) {
				lao_exc[1] = lo_exc_1;
			}
			if (lo_connection == null) {
				for (int ln_1 = 0; ln_1 < lao_exc.length; ln_1++) {
					if (lao_exc[ln_1] != null) {
						LOGGER.error("erro no processamento do VeSComm", lao_exc[ln_1]);
					}
				}
				throw new IllegalArgumentException("Connection can't be created", lao_exc[1]);
			}
		// Configuração hosting é a mesma do configurador inicial
		if (getComm().io_configuration[getComm().in_cfg_inuse].ib_trace) {
			try {
				io_trace = new VeSTrace(as_trace_xml, "("+VBIMain.HOST_NAME+")");
				io_trace.Enabled(true);
			} catch (Exception lo_exc) {
				lo_exc.printStackTrace();
			}
		}
	}

	protected VeSComm createVeSComm(VBICommInterface vbiCommInterface, String[] xml) throws VBIXmlException {
		return new VeSCommSocket(xml, vbiCommInterface);
	}
	
	/**
	 * Creates the thread to receive packages from server/client
	 */
	protected abstract VBIThread ReceiverThreadCreate();
	
	/** Thread to receive messages from server */
	protected final List<VBIThread> io_lst_thd_receiver = Collections.synchronizedList(new ArrayList<VBIThread>());

	protected final void Initialize() {
		assert !ib_initialized : "Already initializated";
		this.io_lst_thd_receiver.add(ReceiverThreadCreate());
		ib_initialized = true;
		setChanged();
		synchronized(this) {
			notifyObservers();
			notifyAll();
		}
	}

	protected final void Finalize() {
		assert ib_initialized : "Not initialized";
		for (VBIThread lo_thd_receive : io_lst_thd_receiver)
			lo_thd_receive.Interrupt(null);
		io_lst_thd_receiver.clear();
		io_exc_initialized = new VBICommDisconnectedException();
		ib_initialized = false;
		if (io_trace != null)
			io_trace.finalize();
		setChanged();
		synchronized(this) {
			notifyObservers();
			notifyAll();
		}
	}

	protected final boolean Initialized() {
		return ib_initialized;
	}

	protected final void Initialized(boolean ab_condition, VeSCommException ao_exception) throws VeSCommException {
		if (ab_condition != Initialized())
			throw ao_exception;
	}
	
	/**
	 * Tells if the instance is connected to a remote host
	 */
	public boolean Connected() {
		return Initialized();
	}
	
	/**
	 * Retorna a próxima estrutura cdo thread que manteém o pool de serviços executados
	 * @param an_timeout tempo para se aguardar se não já tiver retornado do servido
	 * @return Retorna a estrutura com a execução do serviço
	 * @throws InterruptedException Caso o objeto seja interrompido antes ou durante do processamento
	 * @throws VeSCommException 
	 */
	public VeSCommServiceExecuted ServiceExecuted(Long an_timeout) throws VeSCommNotConnectedException,
			VeSCommServiceInvalidException, VeSCommException, InterruptedException {
		VeSCommServiceExecuted lo_executed = null;
		if (Connected()) {
			if (an_timeout == null)
				lo_executed = io_lbq_service_executed.poll();
			else if (an_timeout == 0)
				lo_executed = io_lbq_service_executed.take();
			else
				lo_executed = io_lbq_service_executed.poll(an_timeout, TimeUnit.MILLISECONDS);
			if (lo_executed != null)
				Trace("ServiceExecuted", lo_executed.toString());
			return lo_executed;
		}
		throw this.io_exc_initialized;
	}
	
	protected void Trace(String as_process, String as_information) {
		if (io_trace != null)
			io_trace.Trace(as_process, as_information);
	}
	
	protected final class VBICommServerClientConnection {
		protected final int in_connection;
		protected final int in_identifier;	// Identificador da estação
		protected int in_object_receive;	// Contagem de objetos recebidos
		protected long in_byte_receive;		// Contagem dos bytes recebidos
		protected int in_object_send;		// Contagem dos objetos enviados
		protected long in_byte_send;		// Contagem dos bytes enviados
		
		@SuppressWarnings("unused")
		private VBICommServerClientConnection() {
			this(0, 0);
		}
		private VBICommServerClientConnection(int an_connection, int an_identifier) {
			super();
			this.in_object_receive = 0;
			this.in_byte_receive = 0;
			this.in_object_send = 0;
			this.in_byte_send = 0;
			if (an_connection < 0 || an_connection >= io_connections.length)
				throw new IllegalArgumentException("Connection ("+an_connection+") must be between 0 and "+io_connections.length);
			this.in_connection = an_connection;
			this.in_identifier = an_identifier;
		}
	}
	
	/** Returns the unique configured connection */
	public VeSComm getComm() {
		return this.io_connections[0];
	}
	

	/**
	 * Mandato que será enviado ao servidor para execução do serviço.
	 * Há classes de tratamento pois cabe ao servidor decodificar e retornar a resposta retornada (que no caso
	 * é o input, servindo também como controle para o cliente), o erro que pode acontecer (VeSCommException)
	 * e o objeto que será utilizado pelo servidor.
	 */
	protected static class VeSCommCommandExecuting implements Serializable {
		private static final long serialVersionUID = -5068616316814135457L;
		
		private final int in_command;
		private final Object io_argument;
		
		@SuppressWarnings("unused")
		private VeSCommCommandExecuting() throws VeSCommCommandInvalidException {
			this(0);
		}
		/**
		 * Executa um comando que tenha parâmetro nulo
		 * @param an_command Comando a ser executado
		 * @throws VeSCommCommandInvalidException Caso o comando seja desconhecido
		 */
		public VeSCommCommandExecuting(int an_command) throws VeSCommCommandInvalidException {
			this(an_command, null);
		}
		/**
		 * Cria o objeto de execução do comando passando o parâmetro
		 * @param an_command Comando a ser executado
		 * @param ao_argument Parâmetros a ser passado ao comando
		 * @throws VeSCommCommandInvalidException Caso o comando seja desconhecido
		 */
		public VeSCommCommandExecuting(int an_command, Object ao_argument) throws VeSCommCommandInvalidException {
			this.io_argument = ao_argument;
			switch (an_command) {
			case COMMAND_CLIENT_REGISTER:
			case COMMAND_CLIENT_UNREGISTER:
			case COMMAND_KEEP_ALIVE:
			case COMMAND_SERVER_REGISTER:
			case COMMAND_SERVER_UNREGISTER:
			case COMMAND_SERVICE_EXECUTE:
			case COMMAND_SERVICE_REGISTER:
			case COMMAND_SERVICE_UNREGISTER:
				break;
			default:
				throw new VeSCommCommandInvalidException(an_command);
			}
			this.in_command = an_command;
		}
		/**
		 * Informa o comando armazenado do lado do servidor
		 */
		public int getCommand() {
			return in_command;
		}
		/**
		 * Retorna o argumento que permite punir o serviço a ser executado no servidor
		 */
		public Object getArgument() {
			return io_argument;
		}
	}
	protected final static class VeSCommCommandExecuted extends VeSCommCommandExecuting {
		private static final long serialVersionUID = -5068616316814135457L;
		
		public final VeSCommException io_exception;
		
		@SuppressWarnings("unused")
		private VeSCommCommandExecuted() throws VeSCommCommandInvalidException {
			this(null);
		}
		public VeSCommCommandExecuted(VeSCommCommandExecuting ao_executing) throws VeSCommCommandInvalidException {
			this(ao_executing, null);
		}
		public VeSCommCommandExecuted(VeSCommCommandExecuting ao_executing, Object ao_object) throws VeSCommCommandInvalidException {
			this(ao_executing, ao_object, null);
		}
		public VeSCommCommandExecuted(VeSCommCommandExecuting ao_executing, VeSCommException ao_exception) throws VeSCommCommandInvalidException {
			this(ao_executing, null, ao_exception);
		}
		public VeSCommCommandExecuted(VeSCommCommandExecuting ao_executing, Object ao_object, VeSCommException ao_exception) throws VeSCommCommandInvalidException {
			super(ao_executing.in_command, ao_object);
			this.io_exception = ao_exception;
		}
	}

	protected static byte[] mountCommandExecuting(VeSCommServiceExecuting serviceExecuting) throws IOException, VeSCommCommandInvalidException {
		return VeSUtil.ObjectToByte(new VeSCommObject(new VeSCommAbstract.VeSCommCommandExecuting(VeSCommAbstract.COMMAND_SERVICE_EXECUTE, serviceExecuting)), false);
	}

	public static VeSCommServiceExecuting unmountCommandExecuting(byte[] payload) throws IOException, ClassNotFoundException {
		VeSCommObject veSCommObject = (VeSCommObject) VeSUtil.ByteToObject(payload, false);
		VeSCommCommandExecuting veSCommCommandExecuting = (VeSCommCommandExecuting) veSCommObject.ObjectGet();
		return (VeSCommServiceExecuting) veSCommCommandExecuting.getArgument();
	}

	public static VeSCommServiceExecuted unmountCommandExecuted(byte[] payload) throws IOException, ClassNotFoundException {
		VeSCommObject veSCommObject = (VeSCommObject) VeSUtil.ByteToObject(payload, false);
		VeSCommCommandExecuted veSCommCommandExecuted = (VeSCommCommandExecuted) veSCommObject.ObjectGet();
		return (VeSCommServiceExecuted) veSCommCommandExecuted.getArgument();
	}
}
