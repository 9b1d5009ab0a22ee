/*
 * Drives a shared pinpad by sending framed text commands and storing their replies in public
 * result fields: chip commands ("CHP"), network-specific generic commands ("GEN") and key-driven
 * list selection. Blocking commands are not called directly; a public entry point builds arguments
 * and passes a VeSMethod bound to a private *_Internal method to PP_MethodExecute.
 * PP_MethodExecute runs it through the DeviceProgressCallback, and a cancel from that callback
 * becomes a VeSPinpadCompartilhadoCanceledByOperatorException. The rest of the class is protocol
 * constants, timeouts and static tables of display messages keyed by short codes.
 */
package lib.device.pinpad;
import java.util.TreeMap;
import lib.VeSUtil;
import lib.comm.VeSComm;
import lib.device.DeviceProgressCallback;
import lib.device.VBIDevicePinpad;
import lib.type.VeSException;
import lib.type.VeSInteger;
import lib.type.VeSMethod;
import lib.type.VeSNumber;
import lib.type.VeSString;

public class VeSPinpadCompartilhado extends VBIDevicePinpad {

	/**
	 * Base error for every pinpad failure here; PP_MethodExecute wraps any other exception from a
	 * blocking command in this type, so callers need catch only this family.
	 */
	public static class VeSPinpadCompartilhadoException extends VeSException {
		public VeSPinpadCompartilhadoException(String as_message) {
			super(as_message);
		}

		public VeSPinpadCompartilhadoException(Throwable ao_cause) {
			super(ao_cause);
		}

		public VeSPinpadCompartilhadoException(String as_message, Throwable ao_cause) {
			super(as_message, ao_cause);
		}

		public VeSPinpadCompartilhadoException(String as_message, int an_code) {
			super(as_message, an_code);
		}
	}

	public static class VeSPinpadCompartilhadoCanceledException extends VeSPinpadCompartilhadoException {
		public VeSPinpadCompartilhadoCanceledException(String as_message) {
			super(as_message);
		}
	}

	/**
	 * Thrown only by TransactionCanceled, so it marks a cancel that came through the progress
	 * callback rather than a device error.
	 */
	public static class VeSPinpadCompartilhadoCanceledByOperatorException extends VeSPinpadCompartilhadoCanceledException {
		public VeSPinpadCompartilhadoCanceledByOperatorException(String as_message) {
			super(as_message);
		}
	}

	/**
	 * Holds the raw reply of the last generic command; it is nulled first, so it stays null when
	 * validation rejects the command before anything is sent.
	 */
	public byte[] ih_transacao_comando_generico_resposta;
	/**
	 * Data part of the last chip reply, with the trailing status removed; nulled at the start of
	 * every chip command.
	 */
	public byte[] ih_chip_comando_resposta;
	public String is_chip_comando_codigo_sw1sw2;
	protected final VeSPinpadReturnCode[] io_return_code;
	/**
	 * REDES and REDES_NOME are parallel: PP_GenericCmd_Internal uses the network id directly as an
	 * index into REDES_NOME when it builds error messages.
	 */
	public final static int[] REDES = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
	public final static String[] REDES_NOME = {"todas", "Amex", "Redecard", "Cielo", "Banrisul", "Getnet", "Elavon", "Firstdata", "Stone", "Globalpay", "Outros"};

	/**
	 * Records the blocking flag passed to the most recent PP_MethodExecute call.
	 */
	private boolean ib_block_transaction;
	/**
	 * Set back to true whenever network 2 receives the K2 generic command.
	 */
	private boolean ib_getinfo_full = true;

	/**
	 * The three message tables are filled once in the static initializer and never changed
	 * afterwards.
	 */
	private final static TreeMap<String, String> SERVICO_COLETAR = new TreeMap<String, String>();
	private final static TreeMap<String, String> SERVICO_MOSTRAR = new TreeMap<String, String>();
	private final static TreeMap<String, String> SERVICO_PERGUNTAR = new TreeMap<String, String>();

	/**
	 * Set to true by the public PP_Abort() instead of sending anything to the device at once.
	 */
	private boolean isExecutandoAbortComandoBlocante = false;

	/**
	 * Shows the title on one 16-character line and the current item on the next, then waits for a
	 * key through PP_GetKey. Key 13 returns the shown item and key 27 returns null. Keys 4 and 6
	 * move forward and keys 5 and 7 move back, wrapping at both ends; for example, with three
	 * items, moving forward from index 2 goes to index 0. Any other key shows the same item again.
	 * A null element in the list also ends the loop and returns null.
	 */
	public final Object PP_ListValueGet(String as_title, Object[] ao_list) throws VeSPinpadCompartilhadoException, Exception {
		if ((ao_list == null) || (ao_list.length <= 0)) {
			throw new VeSPinpadCompartilhadoException("A lista deve conter ao menos um valor");
		}
		int ln_position = 0;
		Object lo_current_value;
		// Resets the last key to -1 so that a 13 left over from an earlier call cannot end the
		// loop before the first prompt.
		io_rc = new VeSPinpadReturnCode(0, (byte)-1, null, null, null);
		lo_current_value = ao_list[ln_position];
		while ((lo_current_value != null) && (io_rc.in_key_pressed != 13)) {
			// Accents are removed before display, and each piece is padded or cut to 16 characters
			// so that the two pieces fill two lines.
			PP_GetKey("", VeSString.Align(as_title, 16, 1) + VeSString.Align(VeSString.AcentoTirar(lo_current_value.toString()), 16, 1));
			switch (io_rc.in_key_pressed) {
			case 27:
				lo_current_value = null;
				break;
			case 4: // próximo valor
			case 6:
				if (++ln_position >= ao_list.length) {
					ln_position = 0;
				}
				lo_current_value = ao_list[ln_position];
				break;
			case 5: // valor anterior
			case 7:
				if (--ln_position < 0) {
					ln_position = ao_list.length - 1;
				}
				lo_current_value = ao_list[ln_position];
				break;
			default:
				break;
			}
		}
		return lo_current_value;
	}

	/**
	 * Does no I/O and always returns true; it only raises the abort flag.
	 */
	public final boolean PP_Abort() {
		isExecutandoAbortComandoBlocante = true;
		return(true);
	}

	/**
	 * Sends CAN up to RETRY times, stopping as soon as any reply arrives. It returns true only
	 * when the first reply byte is EOT. A communication error is swallowed and gives false, and an
	 * interrupt restores the thread's interrupt flag before returning false.
	 */
	private boolean PP_Abort(int an_timeout) {
		int retryAttempts = 0;
		byte lh_receive_buffer[] = null;
		try {
			while ((retryAttempts++ < RETRY) && (lh_receive_buffer == null)) {
				logCommandSend(new byte[] {CAN});
				SendWithClearReceived(new byte[] {CAN});
				lh_receive_buffer = Receive(an_timeout);
				this.logCommandReceive(lh_receive_buffer);
			}
		} catch (VeSComm.VeSCommException ce) {
		} catch (InterruptedException ex) {
			Thread.currentThread().interrupt();
		}
		if ((lh_receive_buffer != null) && (lh_receive_buffer.length > 0) && (lh_receive_buffer[0] == VeSPinpadCompartilhado.EOT[0])) {
			return(true);
		}
		return(false);
	}

	/**
	 * Runs the bound method inside the progress callback. A ProgressException means the operator
	 * cancelled, and TransactionCanceled turns it into an exception. The pinpad exception is
	 * rethrown before the generic catch so that it is not wrapped a second time.
	 */
	private final void PP_MethodExecute(VeSMethod ao_method, Object[] ao_object, boolean ab_block_transaction) throws VeSPinpadCompartilhadoException {
		this.ib_block_transaction = ab_block_transaction;
		try {
			io_wnd_progress.MethodExecute(ao_method, ao_object, ib_block_transaction);
		} catch (DeviceProgressCallback.ProgressException ex) {
			TransactionCanceled();
		} catch (VeSPinpadCompartilhadoException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new VeSPinpadCompartilhadoException(ex);
	    }
	}

	/**
	 * Rejects the card index before any bytes are sent, so a bad value never reaches the device.
	 */
	private void PP_ChipDirectCardValidate(String as_card) throws VeSPinpadCompartilhadoException {
		if (!"0;1;2;3;4;5;6;7;8;9".contains(as_card)) {
			throw new VeSPinpadCompartilhadoException("O cartão com CHIP deve ser informado e conter um valor entre 0 e 9.");
		}
	}

	private void PP_ChipDirectOperationValidate(String as_operation) throws VeSPinpadCompartilhadoException {
		if (!"0;1;2;3".contains(as_operation)) {
			throw new VeSPinpadCompartilhadoException("A operação a ser executada deve ser informada e conter um valor entre 0 e 3.");
		}
	}

	private void PP_ChipDirectPinblockValidate(String as_pinblock) throws VeSPinpadCompartilhadoException {
		if (!"0;1;2".contains(as_pinblock)) {
			throw new VeSPinpadCompartilhadoException("Formato do PINBlock deve ser informado e conter um valor entre 0 e 2");
		}
	}

	/**
	 * Joins the command fields in order, skipping nulls, and prefixes a three-digit length that
	 * counts two characters per byte. For example, "00"+"A4"+"04"+"00" has 8 characters, which
	 * gives "004" followed by "00A40400"; with no fields the command is "000". PIN block and
	 * message are passed as null, so they are never sent.
	 */
	private final void PP_ChipDirect(String as_card, String as_operation, String as_CLA, String as_INS, String as_P1, String as_P2, String as_Lc, String as_Dados, String as_Le) throws VeSPinpadCompartilhadoException {
		String ls_command = "";
		if (as_CLA != null) {ls_command += as_CLA;}
		if (as_INS != null) {ls_command += as_INS;}
		if (as_P1 != null) {ls_command += as_P1;}
		if (as_P2 != null) {ls_command += as_P2;}
		if (as_Lc != null) {ls_command += as_Lc;}
		if (as_Dados != null) {ls_command += as_Dados;}
		if (as_Le != null) {ls_command += as_Le;}
		ls_command = (ls_command.isEmpty()) ? "000" : VeSNumber.format(ls_command.length() /2, "000") + ls_command;
		PP_MethodExecute(PP_ChipDirect_Method, new Object[] {as_card, as_operation, ls_command, null, null}, true);
	}

	/**
	 * The name string and parameter types must match PP_ChipDirect_Internal exactly, because the
	 * method is found through them; renaming or changing the signature breaks the call.
	 */
	private final VeSMethod PP_ChipDirect_Method = new VeSMethod(VeSPinpadCompartilhado.class,
																this,
																"PP_ChipDirect_Internal",
																new Class[] {String.class, String.class, String.class, String.class, String.class});

	/**
	 * Clears both result fields first, so a rejected or failed command leaves them null. Operation
	 * and PIN block are validated only when present, and the message is appended only when a PIN
	 * block is given.
	 */
	private final void PP_ChipDirect_Internal(String as_card, String as_operation, String as_command, String as_pinblock, String as_message) throws VeSPinpadCompartilhadoException {
		ih_chip_comando_resposta = null;
		is_chip_comando_codigo_sw1sw2 = null;
		PP_ChipDirectCardValidate(as_card);
		if (as_operation != null) {PP_ChipDirectOperationValidate(as_operation);}
		if (as_pinblock != null) {PP_ChipDirectPinblockValidate(as_pinblock);}
		String ls_argumento1 = as_card + as_operation + as_command + ((as_pinblock == null) ? "" : ((as_message == null) ? as_pinblock : (as_pinblock + as_message)));
		// Frame is "CHP", then the three-digit length of the argument, then the argument itself.
		byte[] lh_receive_buffer = SendReceive(("CHP" + VeSNumber.format(ls_argumento1.length(), "000") + ls_argumento1).getBytes());
		if (lh_receive_buffer != null) {
			final int ln_size_lenght = RETURN_CODE_LENGTH;
			final int ln_size_status = 4;
			// The first three reply characters give the byte count, data included, with the status
			// counted as two bytes (four characters). For example, a header of "005" gives 5*2-4 =
			// 6 data characters starting at offset 3, followed by 4 status characters starting at
			// offset 9.
			int ln_size_data = Integer.parseInt(new String(lh_receive_buffer, 0, ln_size_lenght)) *2 - ln_size_status;
			ih_chip_comando_resposta = (byte[])VeSUtil.ArrayTruncate(lh_receive_buffer, ln_size_lenght, ln_size_lenght + ln_size_data);
			is_chip_comando_codigo_sw1sw2 = new String(lh_receive_buffer, ln_size_lenght + ln_size_data, ln_size_status);
		}
	}

	/**
	 * Hides the progress window while the generic command runs; the finally block restores its
	 * earlier visibility even when the command throws.
	 */
	public void PP_GenericCmd(VeSInteger an_rede, String as_comando, byte[] ah_argumento) throws VeSPinpadCompartilhadoException, Exception {
		boolean lb_progress_visible = io_wnd_progress.isVisible();
		try {
			io_wnd_progress.onVisible(false);
			PP_MethodExecute(PP_GenericCmd_Method, new Object[] {an_rede, as_comando, ah_argumento}, true);
		} finally {
			io_wnd_progress.onVisible(lb_progress_visible);
		}
	}

	private final VeSMethod PP_GenericCmd_Method = new VeSMethod(VeSPinpadCompartilhado.class,
															this,
															"PP_GenericCmd_Internal",
															new Class[] {VeSInteger.class, String.class, byte[].class});

	/**
	 * Validates the command against the network before sending. Network 1 is always rejected.
	 * Network 2 accepts only K1, K2 or K3, each with an argument. Network 3 accepts "01" only
	 * without an argument and "02" only with one. Any other id is rejected.
	 */
	private final void PP_GenericCmd_Internal(VeSInteger an_rede, String as_comando, byte[] ah_argumento) throws VeSPinpadCompartilhadoException {
		ih_transacao_comando_generico_resposta = null;
		switch (an_rede.intValue()) {
		case 1: // Amex
			throw new VeSPinpadCompartilhadoException("Não existem comandos genéricos para a rede " + REDES_NOME[an_rede.intValue()]);
		case 2: // Redecard
			if (!as_comando.equals("K1") && !as_comando.equals("K2") && ! as_comando.equals("K3")) {
				throw new VeSPinpadCompartilhadoException("Comando genérico (" + as_comando + ") inválido para a rede " + REDES_NOME[an_rede.intValue()]);
			}
			if (ah_argumento == null) {
				throw new VeSPinpadCompartilhadoException("O comando genérico '" + as_comando + "' para a rede " + REDES_NOME[an_rede.intValue()] + " não tem argumentos complementares");
			}
			if (as_comando.equals("K2")) {
				ib_getinfo_full = true;
			}
			break;
		case 3: // Cielo
			if (as_comando.equals("01")) {
				if (ah_argumento != null) {
					throw new VeSPinpadCompartilhadoException("O comando genérico \"Consulta Histórico\" para a rede " + REDES_NOME[an_rede.intValue()] + " não tem argumentos complementares");
				}
			} else if (as_comando.equals("02")) {
				if (ah_argumento == null) {
					throw new VeSPinpadCompartilhadoException("Comando genérico (" + as_comando + ") com argumento inválido para a rede " + REDES_NOME[an_rede.intValue()]);
				}
			} else {
				throw new VeSPinpadCompartilhadoException("Comando genérico (" + as_comando + ") inválido para a rede " + REDES_NOME[an_rede.intValue()]);
			}
			break;

		default:
			throw new VeSPinpadCompartilhadoException("Identificador da rede adquirente (" + an_rede + ") inválido");
		}
		String ls_argumento1 = VeSNumber.format(an_rede, "00");
		String ls_argumento2 = as_comando + (ah_argumento == null ? "" : new String(ah_argumento));
		// The outer length counts the two-digit network, the argument and the three characters of
		// its own length field. For example, network 2 with "K1" and argument "AB" gives "GEN009"
		// + "02" + "004" + "K1AB".
		byte[] lh_receive_buffer = SendReceive(("GEN" + VeSNumber.format(ls_argumento1.length() + ls_argumento2.length() + 3, "000") + ls_argumento1 + VeSNumber.format(ls_argumento2.length(), "000") + ls_argumento2).getBytes());
		ih_transacao_comando_generico_resposta = lh_receive_buffer;
	}

	/**
	 * Immutable record of one command outcome; a new instance replaces io_rc instead of any field
	 * being changed.
	 */
	protected static final class VeSPinpadReturnCode {
		public final int in_action;
		public final byte in_key_pressed;
		public final String is_pinpad_message;
		public final String is_operator_message;
		public final VeSPinpadCompartilhadoException io_exception;

		public VeSPinpadReturnCode(int an_action, byte an_key_pressed, String as_pinpad_message, String as_operator_message, VeSPinpadCompartilhadoException ao_exception) {
			in_action = an_action;
			in_key_pressed = an_key_pressed;
			is_pinpad_message = as_pinpad_message;
			is_operator_message = as_operator_message;
			io_exception = ao_exception;
		}
	}

	private static final long RECEIVE_TIMEOUT_AFTER_FIRST_BYTE_RECEIVED = 1000;
	public static final int ACTION_NOTHING = 0; // Nada a fazer
	public static final int ACTION_UPDATE_TABLE = 1; // Atualizar tabela
	public static final int ACTION_THROW_EXCEPTION = 9; // Criar exceção e parar
	/**
	 * PP_ListValueGet reads in_key_pressed from this field after each PP_GetKey call, so that call
	 * must replace it with the key just read.
	 */
	protected VeSPinpadReturnCode io_rc = null;

	private boolean ib_ReturnCodeHandler_processing;

	public static final VeSInteger PIN_COLLECT_INVALID = VeSInteger.ONE_NEGATIVE;
	public static final VeSInteger PIN_COLLECT_MANDATORY = VeSInteger.ZERO;
	public static final VeSInteger PIN_COLLECT_NEVER = VeSInteger.ONE;
	public static final VeSInteger PIN_COLLECT_WITH_PINPAD = VeSInteger.TWO;

	public static final VeSInteger CARTAO_NACIONALIDADE_INVALIDA = VeSInteger.ONE_NEGATIVE;
	public static final VeSInteger CARTAO_NACIONALIDADE_INTERNACIONAL = VeSInteger.ONE;
	public static final VeSInteger CARTAO_NACIONALIDADE_INTERNACIONAL_COM_CHIP_EMV = VeSInteger.TWO;
	public static final VeSInteger CARTAO_NACIONALIDADE_NACIONAL = new VeSInteger(5L);
	public static final VeSInteger CARTAO_NACIONALIDADE_NACIONAL_COM_CHIP_EMV = new VeSInteger(6L);
	public static final VeSInteger CARTAO_NACIONALIDADE_PRIVATE_LABEL = new VeSInteger(7L);
	public static final String CARTAO_CHIP_TRILHA_BRZ = "BRZ";

	public static final VeSInteger CARTAO_AUTORIZACAO_TIPO_INVALIDO = VeSInteger.ONE_NEGATIVE;
	public static final VeSInteger CARTAO_AUTORIZACAO_TIPO_NORMAL = VeSInteger.ZERO;
	public static final VeSInteger CARTAO_AUTORIZACAO_TIPO_ON_LINE_MANDATORIA = VeSInteger.TWO;

	/**
	 * Kept as an array, and PP_Abort compares only its first element with the first reply byte.
	 */
	private static final byte[] EOT = new byte[] {0x04};
	private static final byte ACK = 0x06;
	private static final byte NAK = 0x15;
	private static final byte CAN = 0x18;

	private static final long TIMEOUT = 10 * 1000;
	/**
	 * Bounds the number of CAN sends in PP_Abort(int).
	 */
	private static final int RETRY = 3;
	private static final long TIMEOUT_RESPONSE = 30 * 1000;
	private static final long TIMEOUT_ACKNOWLODGE = 10 * 1000;
	private static final long TIMEOUT_BLOCKING = 65 * 1000;
	private static final long TIMEOUT_AFTER_FIRST_BYTE_RECEIVED = 30 * 1000;

	private static final int COMMAND_LENGTH = 3;
	/**
	 * Also the width of the byte-count prefix read from chip replies in PP_ChipDirect_Internal.
	 */
	private static final int RETURN_CODE_LENGTH = 3;
	private static final int LENGTH_LENGTH = 2;
	private static final int CRC_LENGTH = 2;

	private static final int BUFFER_MINIMUM_LENGTH = 3;
	private static final int BUFFER_MAXIMUM_LENGTH = 2049;

	private static final byte[] ZEROS = new byte[16 - 1];

	public String is_message_pinpad = null;
	public String is_message_operador = null;
	public String is_message_exception = null;
	private int in_return_code;

	/**
	 * Dereferenced without a null check by PP_MethodExecute and PP_GenericCmd, so it must be set
	 * before any command runs.
	 */
	protected final DeviceProgressCallback io_wnd_progress;

	private static final byte[] DC2 = new byte[] {0x12};
	private static final byte[] DC3 = new byte[] {0x13};
	private static final byte[] DC3_DC3 = new byte[] {0x13, 0x33};
	private static final byte[] DC3_SYN = new byte[] {0x13, 0x36};
	private static final byte[] DC3_ETB = new byte[] {0x13, 0x37};
	private static final byte[] SYN = new byte[] {0x16};
	private static final byte[] ETB = new byte[] {0x17};
	private byte[] ih_key_security_communication;

	static {
		// Mensagens do serviço "coletar"
		SERVICO_COLETAR.put("CNPJE", "ENTRE O CNPJ");
		SERVICO_COLETAR.put("CPFE", "ENTRE O CPF");
		SERVICO_COLETAR.put("FONEE", "ENTRE O DDD+FONE");
		SERVICO_COLETAR.put("RGE", "ENTRE O RG");
		SERVICO_COLETAR.put("CSGE", "ENTRE O CÓDIGO\nDE SEGURANÇA");
		SERVICO_COLETAR.put("4UDCE", "ENTRE 4 ÚLTIMOS\nDIGITOS CARTÃO");
		// Mensagens do serviço "mostrar"
		SERVICO_MOSTRAR.put("CMCE", "SEM\nCOMUNICAÇÃO");
		SERVICO_MOSTRAR.put("LIBA", "AGUARDE\nLIBERAR");
		SERVICO_MOSTRAR.put("OPCS", "SELECIONE\nOPÇÃO");
		SERVICO_MOSTRAR.put("PDTA", "AGUARDE LIBERAR\nO PRODUTO");
		SERVICO_MOSTRAR.put("PDTC", "CONFIRME SELEÇÃO\nDO PRODUTO");
		SERVICO_MOSTRAR.put("PDTL", "PRODUTO\nLIBERADO");
		SERVICO_MOSTRAR.put("PDTN", "PRODUTO\nNÃO LIBERADO");
		SERVICO_MOSTRAR.put("PDTR", "RETIRE O\nPRODUTO");
		SERVICO_MOSTRAR.put("PDTS", "SELECIONE\nO PRODUTO");
		SERVICO_MOSTRAR.put("SELC", "CONFIRME\nSELEÇÃO");
		SERVICO_MOSTRAR.put("SIGE", "SEM\nSINAL");
		SERVICO_MOSTRAR.put("TRAA", "TRANSAÇÃO\nAPROVADA");
		SERVICO_MOSTRAR.put("TRAC", "TRANSAÇÃO\nCANCELADA");
		SERVICO_MOSTRAR.put("WAIT", "AGUARDE ...");
		// Mensagens do serviço "perguntar"
		SERVICO_PERGUNTAR.put("CNPJC", "CONFIRME O CNPJ");
		SERVICO_PERGUNTAR.put("CPFC", "CONFIRME O CPF");
		SERVICO_PERGUNTAR.put("FONEC", "CONFIRME O FONE");
		SERVICO_PERGUNTAR.put("OPERC", "CONF. OPERADORA");
		SERVICO_PERGUNTAR.put("RGC", "CONFIRME O RG");
		SERVICO_PERGUNTAR.put("SELC", "CONFIRME SELECAO");
		SERVICO_PERGUNTAR.put("TCRC", "CONFIRME CARTÃO");
	}

	/**
	 * Raises the abort flag and tries to show a cancel message. It always ends by throwing, so
	 * PP_MethodExecute never returns normally after a cancel.
	 */
	private final void TransactionCanceled() throws VeSPinpadCompartilhadoCanceledException {
		PP_Abort();
		try {
			// A display failure is ignored so that the caller always receives the cancel
			// exception, not the display error.
			PP_Display(DisplayFormatar("Operação\nCancelada"));
		} catch (VeSPinpadCompartilhadoException ex) {}
		throw new VeSPinpadCompartilhadoCanceledByOperatorException("Operação cancelada pelo operador");
	}

}
