/*
 * Drives a PIN pad over a line protocol of three-letter commands (OPN, CLO, DSP, DEX, PRN, GKY,
 * GCR, RMC), each usually followed by a three-digit payload length and the payload. Public
 * operations wrap private *_Internal methods in VeSMethod objects and run them through
 * PP_MethodExecute, hiding or updating the progress window around the call. Results and
 * cancellation come back through the shared io_rc field, which Abort can overwrite. PP_GetCard
 * fills the public is_cartao_* and in_cartao_* fields that callers read afterwards. A session is
 * expected to start with PP_Open and end with PP_Close, which also erases the cardholder data.
 */
package lib.device.pinpad;

import lib.VBIMain;
import lib.VeSUtil;
import lib.device.DeviceProgressCallback;
import lib.device.VBIDevicePinpad;
import lib.security.VBISecurity;
import lib.type.VBIDatetime;
import lib.type.VeSDecimal;
import lib.type.VeSException;
import lib.type.VeSInteger;
import lib.type.VeSMethod;
import lib.type.VeSNumber;
import lib.type.VeSString;

public class VeSPinpadCompartilhado extends VBIDevicePinpad {
	/**
	 * Built from two 16-wide aligned pieces, one for the application name and one for the version.
	 * The same text is shown when the session opens and is sent with CLO, whose length prefix is
	 * taken from this string's actual length.
	 */
	private String is_idle_message = VeSString.Align(VBIMain.ApplicationNameGet(), 16, 3) + VeSString.Align("v" + VBIMain.ApplicationVersionGet(), 16, 3);
	public boolean ib_pinpad_hardware_contactless = false;
	/**
	 * Compared as text against "1.07" in PP_GetCard_Internal. It must be non-null before a card
	 * read, because String.compareTo(null) throws NullPointerException.
	 */
	public String is_pinpad_especificacao_versao;

	public String is_cartao_numero;
	public String is_cartao_trilha1;
	public String is_cartao_trilha2;
	public String is_cartao_trilha3;
	/**
	 * These card fields are filled from the GCR reply by PP_GetCard_BufferDesformatar.
	 * PP_GetCard_Internal resets only the card number and the stripe and chip read statuses, so
	 * the other fields can still hold values from an earlier read.
	 */
	public VeSInteger in_cartao_tipo;
	public int in_cartao_tarja_leitura_situacao;
	/**
	 * This is not reset by PP_GetCard_Internal. When it is 0 and the hardware supports
	 * contactless, the GCR request asks for contactless reading.
	 */
	public int in_cartao_contactless_situacao;
	public int in_cartao_chip_leitura_situacao;
	public int in_cartao_aplicacao_tipo;
	public String is_cartao_aplicacao_titulo;
	public VeSInteger in_cartao_rede_adquirente;
	public VeSInteger in_cartao_registro_indice;
	/**
	 * The null default means unknown. It is cleared back to null at the start of every card read.
	 */
	public Boolean ib_cartao_auc_informacao_domestic_cashback_allowed = null;
	public VeSInteger in_cartao_country_issuer;
	public VeSDecimal in_transacao_valor;

	/**
	 * Both are set to -1 at the start of every card read, before any chip step runs.
	 */
	public byte in_transacao_resposta_goonchip;
	public byte in_transacao_resposta_finishchip;

	/**
	 * These three tables are passed to PP_TableLoad_Internal when a GCR reply reports that the
	 * tables are outdated.
	 */
	public String[][] is_rede_parametro_aid;
	private String[][] is_rede_chave_publica;
	private String[][] is_rede_certificado_revogado;

	/**
	 * Passed to PP_GetInfo by the no-argument PP_Open.
	 */
	private boolean ib_getinfo_full = true;

	protected final DeviceProgressCallback io_wnd_progress;

	@SuppressWarnings("serial")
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

	@SuppressWarnings("serial")
	public static class VeSPinpadCompartilhadoCanceledByOperatorException extends VeSPinpadCompartilhadoCanceledException {
		public VeSPinpadCompartilhadoCanceledByOperatorException(String as_message) {
			super(as_message);
		}
	}

	@SuppressWarnings("serial")
	public static class VeSPinpadCompartilhadoAlreadyOpenException extends VeSPinpadCompartilhadoException {
		public VeSPinpadCompartilhadoAlreadyOpenException(String as_message) {
			super(as_message);
		}

		public VeSPinpadCompartilhadoAlreadyOpenException(Exception ao_exception) {
			super(ao_exception);
		}
	}

	@SuppressWarnings("serial")
	public static class VeSPinpadCompartilhadoNotOpenException extends VeSPinpadCompartilhadoException {
		public VeSPinpadCompartilhadoNotOpenException(String as_message) {
			super(as_message);
		}
	}

	/**
	 * Immutable result of one exchange. in_action 1 makes PP_GetCard_Internal reload the tables
	 * and retry, and Abort uses 9. A non-null io_exception is thrown by callers that inspect the
	 * result.
	 */
	protected static final class VeSPinpadReturnCode {
		public final int in_action;
		public final byte in_key_pressed;
		public final String is_pinpad_message;
		public final String is_operator_message;
		public final VeSPinpadCompartilhadoException io_exception;

		public VeSPinpadReturnCode(int an_action, byte an_key_pressed, String as_pinpad_message,
				String as_operator_message, VeSPinpadCompartilhadoException ao_exception) {
			in_action = an_action;
			in_key_pressed = an_key_pressed;
			is_pinpad_message = as_pinpad_message;
			is_operator_message = as_operator_message;
			io_exception = ao_exception;
		}
	}

	/**
	 * Shared between the exchange methods and Abort, which can replace it from another thread to
	 * signal cancellation. PP_GetCard_Internal and PP_RemoveCard_Internal read it right after
	 * SendReceive to decide what happened.
	 */
	protected VeSPinpadReturnCode io_rc = null;
	private static final byte[] EOT;

	@Override
	protected void finalize() {
		if (Connected()) {
			LOGGER.debug("Fechando a porta de comunicação");
			Disconnect();
			LOGGER.debug("Fechado a porta de comunicação com sucesso");
		}

		io_wnd_progress.onWindowClose();
	}

	protected void PP_Open() throws VeSPinpadCompartilhadoAlreadyOpenException, VeSPinpadCompartilhadoException, Exception {
		PP_Open(ib_getinfo_full);
	}

	/**
	 * The visibility of the progress window is saved and restored in finally, so an open failure
	 * leaves the window as it was. PP_DefineWKPan errors are swallowed, so the idle message is
	 * still shown and the open counts as successful.
	 */
	protected void PP_Open(boolean ab_todas) throws VeSPinpadCompartilhadoAlreadyOpenException, VeSPinpadCompartilhadoException, Exception {
		boolean visible=io_wnd_progress.isVisible();
		try {
			io_wnd_progress.onVisible(false);
			PP_MethodExecute(PP_Open_Method, null, false);
			PP_GetInfo(ab_todas);
			try{
				PP_DefineWKPan();
			}catch(Exception ex){
			}
			PP_Display(is_idle_message);
		} finally {
			io_wnd_progress.onVisible(visible);
		}
	}

	private final VeSMethod PP_Open_Method = new VeSMethod(VeSPinpadCompartilhado.class, this, "PP_Open_Internal", null);

	/**
	 * An AlreadyOpen exception is ignored, which lets a second open proceed as a no-op. Any other
	 * failure disconnects before wrapping, so a failed open leaves no port held.
	 */
	private final void PP_Open_Internal() throws VeSPinpadCompartilhadoException {
		try {
			LOGGER.debug("Iniciando a comunicação ...");
			SendReceive("OPN".getBytes());
			LOGGER.debug("Iniciado a comunicação com sucesso");
			PP_Display(is_idle_message);
		} catch (VeSPinpadCompartilhadoAlreadyOpenException ignore) {
		} catch (Exception ex) {
			LOGGER.error("PP_Open_Internal", ex);
			if (Connected()) {
				Disconnect();
			}
			throw new VeSPinpadCompartilhadoException("PIN-Pad em uso ou desconectado ou desligado ou configurado incorretamente [" + toString() + "]", ex);
		}
	}

	/**
	 * Makes at most three attempts, each waiting 2000 ms for a reply. Any reply whose first byte
	 * is EOT ends the loop early. Only on the third attempt does a bad reply throw: "mudo" for no
	 * reply, or the hex of the bytes otherwise. For example, no reply, then garbage, then no reply
	 * throws "mudo". On the third attempt a multi-byte reply that starts with EOT also throws,
	 * because that check requires exactly one byte and runs before the break.
	 */
	private final void PP_Send_Receive_CAN() throws VeSPinpadCompartilhadoAlreadyOpenException, Exception {
		byte[] lh_eot;
		int tentativas;
		LOGGER.debug("Abrindo a porta de comunicação ...");
		tentativas = 0;
		while (tentativas < 3) {
			tentativas++;
			// sends CAN and expects EOT back
			SendWithClearReceived(new byte[] { 24 });
			lh_eot = Receive(2000L);
			if ((tentativas > 2) && ((lh_eot == null) || (lh_eot.length != 1) || (lh_eot[0] != EOT[0]))) {
				throw new VeSPinpadCompartilhadoException("PIN-Pad " + (lh_eot == null ? "mudo" : "desconhecido (" + VeSUtil.ByteToHexa(lh_eot) + ")") + " [" + toString() + "]");
			}
			if ((lh_eot != null) && (lh_eot.length > 0) && (lh_eot[0] == EOT[0]))
				break;
		}
		LOGGER.debug("Porta de comunicação aberta com sucesso");
	}

	private final VeSMethod PP_Send_CAN_Method = new VeSMethod(VeSPinpadCompartilhado.class, this, "PP_Send_Receive_CAN", null);

	/**
	 * Connects only if not already connected, then probes with CAN. On failure the connection is
	 * closed and the error wrapped, so the caller never gets an open port after a failed test.
	 */
	public final void PP_Teste_Comunicacao() throws VeSPinpadCompartilhadoException {
		try {
			if (!Connected()) {
				Connect(null);
			}
			PP_Send_Receive_CAN();
		} catch (VeSPinpadCompartilhadoAlreadyOpenException ignore) {
		} catch (Exception ex) {
			if (Connected()) {
				Disconnect();
			}
			throw new VeSPinpadCompartilhadoException("PIN-Pad em uso ou desconectado ou desligado ou configurado incorretamente [" + toString() + "]", ex);
		}
	}

	public void PP_Close() throws VeSPinpadCompartilhadoNotOpenException, VeSPinpadCompartilhadoException, Exception {
		boolean visible=io_wnd_progress.isVisible();
		try {
			io_wnd_progress.onVisible(false);
			PP_MethodExecute(PP_Close_Method, null, false);
		} finally {
			io_wnd_progress.onVisible(visible);
		}
	}

	private final VeSMethod PP_Close_Method = new VeSMethod(VeSPinpadCompartilhado.class, this, "PP_Close_Internal", null);

	/**
	 * The CLO payload carries the idle message with its length prefix, for example a 32-character
	 * message is sent as "CLO032" followed by the text. CLO goes out only when connected. The
	 * finally block still erases cardholder data and disconnects even if the send fails.
	 */
	protected synchronized void PP_Close_Internal() throws VeSPinpadCompartilhadoNotOpenException, VeSPinpadCompartilhadoException {
		try {
			if (Connected()) {
				LOGGER.debug("Finalizando a comunicação");
				SendReceive(new StringBuilder("CLO").append(VeSNumber.format(is_idle_message.length(), "000")).append(is_idle_message).toString().getBytes());
				LOGGER.debug("Finalizado a comunicação com sucesso");
			}
		} finally {
			InformationCardHolderErase();
			finalize();
		}
	}

	/**
	 * Closes the progress window and replaces io_rc with a cancellation result, action 9 and key
	 * -1. Code that checks io_rc after SendReceive then sees a canceled-by-operator exception.
	 */
	public final void Abort() {
		io_wnd_progress.onCancel();
		io_rc = new VeSPinpadReturnCode(9, (byte) -1, null, null, new VeSPinpadCompartilhadoCanceledByOperatorException("Operação cancelada"));
	}

	public void PP_Display(String as_message) throws VeSPinpadCompartilhadoException {
		PP_Display(as_message, null);
	}

	public void PP_Display(String as_message, VeSInteger an_wait) throws VeSPinpadCompartilhadoException {
		Notify(as_message);
		// Accents are removed, then 32 spaces are appended and the text is cut to 32 characters. A
		// short message is therefore padded and a long one truncated to exactly 32 characters,
		// which matches the fixed "032" length.
		SendReceive(new StringBuilder("DSP032").append((VeSString.AcentoTirar(as_message) + "                                ").substring(0, 32)).toString().getBytes());
		if (an_wait != null) {
			// The monitor on this is held for the whole sleep, so the synchronized
			// PP_Close_Internal waits until the display pause ends. an_wait is in seconds, so 3
			// sleeps for 3000 ms.
			synchronized (this) {
				try {
					Thread.currentThread();
					Thread.sleep(an_wait.intValue() * 1000);
				} catch (InterruptedException e) {
					throw new VeSPinpadCompartilhadoCanceledByOperatorException(e.getMessage());
				}
			}
		}
	}

	public void PP_DisplayEx(String as_message) throws VeSPinpadCompartilhadoException {
		// The outer length counts the inner three-digit length plus the text. For example, "ABC"
		// becomes "DEX006003ABC". The lengths are measured before accent removal.
		SendReceive(new StringBuilder("DEX").append(VeSNumber.format(as_message.length() + 3, "000"))
				.append(VeSNumber.format(as_message.length(), "000"))
				.append(VeSString.AcentoTirar(as_message)).toString().getBytes());
	}

	public final void PP_Print(String as_message) throws VeSPinpadCompartilhadoException {
		// Carriage returns are stripped first so both length fields count the text actually sent.
		// For example, "A\r\nB" becomes "A\nB", sent as "PRN006003A\nB". Unlike the display
		// methods, no accent removal is done here.
		as_message = as_message.replaceAll("\r", "");
		int ln_size_message = as_message.length();
		SendReceive(new StringBuilder("PRN").append(VeSNumber.format(ln_size_message + 3, "000"))
				.append(VeSNumber.format(ln_size_message, "000"))
				.append(as_message).toString().getBytes());
	}

	public void PP_GetKey(String as_message_operator, String as_message_client) throws VeSPinpadCompartilhadoException, Exception {
		PP_MethodExecute(PP_GetKey_Method, new Object[] { as_message_operator, as_message_client }, true);
	}

	private final VeSMethod PP_GetKey_Method = new VeSMethod(VeSPinpadCompartilhado.class, this, "PP_GetKey_Internal", new Class[] { String.class, String.class });

	private final void PP_GetKey_Internal(String as_operator_message, String as_message_client) throws VeSPinpadCompartilhadoException {
		io_wnd_progress.onProgressMessage(as_operator_message != null ? as_operator_message : "Aguardando o pressionamento de uma tecla");
		PP_Display(as_message_client != null ? as_message_client : "Pressione alguma tecla, por favor");
		SendReceive("GKY".getBytes(), true);
	}

	/**
	 * The acquirer defaults to 0. The next overload adds an empty index list, so the application
	 * type then goes into the request.
	 */
	public final void PP_GetCard(String as_screen_message, VeSDecimal an_transaction_value, VeSInteger an_application_type) throws VeSPinpadCompartilhadoException, Exception {
		PP_GetCard(as_screen_message, an_transaction_value, an_application_type, VeSInteger.ZERO);
	}

	public final void PP_GetCard(String as_screen_message, VeSDecimal an_transaction_value, VeSInteger an_application_type, VeSInteger an_acquirer) throws VeSPinpadCompartilhadoException, Exception {
		PP_GetCard(as_screen_message, an_transaction_value, an_application_type, an_acquirer, new String[0]);
	}

	public final void PP_GetCard(String as_screen_message, VeSDecimal an_transaction_value, VeSInteger an_application_type, VeSInteger an_acquirer, String[] as_acquirer_aplication_index) throws VeSPinpadCompartilhadoException, Exception {
		PP_MethodExecute(PP_GetCard_Method, new Object[] { as_screen_message, an_transaction_value, an_application_type, an_acquirer, as_acquirer_aplication_index }, true);
	}

	private final VeSMethod PP_GetCard_Method = new VeSMethod(VeSPinpadCompartilhado.class, this, "PP_GetCard_Internal", new Class[] { String.class, VeSDecimal.class, VeSInteger.class, VeSInteger.class, String[].class });

	protected void PP_GetCard_Internal(String as_operator_message, VeSDecimal an_transaction_value, VeSInteger an_application_type, VeSInteger an_acquirer, String[] as_acquirer_aplication_index) throws VeSPinpadCompartilhadoException {

		// Only application types 0 to 7 and 99, and acquirers 0 to 10, are accepted. Anything else
		// throws before any card state is reset or anything is sent.
		switch (an_application_type.intValue()) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 99:
				switch (an_acquirer.intValue()) {
					case 0:
					case 1:
					case 2:
					case 3:
					case 4:
					case 5:
					case 6:
					case 7:
					case 8:
					case 9:
					case 10:
						String ls_send_buffer = "";
						byte[] lh_receive_buffer = null;
						is_cartao_numero = null;
						in_cartao_tarja_leitura_situacao = 0;
						in_cartao_chip_leitura_situacao = 0;
						in_transacao_resposta_finishchip = -1;
						in_transacao_resposta_goonchip = -1;
						in_transacao_valor = an_transaction_value;
						ib_cartao_auc_informacao_domestic_cashback_allowed = null;
						// The request is: two-digit acquirer; two-digit application type, or "00"
						// when an index list is given; a 12-digit amount, all zeros when there is
						// none; a yyMMddHHmmss timestamp; the table version; a two-digit index
						// count and the indexes joined together; and, only when the spec version
						// sorts above "1.07" as text, a contactless flag. For example, "1.07"
						// omits the flag and "1.08" appends it.
						ls_send_buffer = VeSNumber.format(an_acquirer, "00")
								+ ((as_acquirer_aplication_index == null) || (as_acquirer_aplication_index.length == 0) ? VeSNumber.format(an_application_type,	"00") : "00")
								+ (in_transacao_valor == null ? "000000000000" : VeSNumber.format(in_transacao_valor, "000000000000", -2))
								+ new VBIDatetime().toString("yyMMddHHmmss")
								+ getTabelaVersaoAtual().toStringWithMask()
								+ VeSNumber.format(as_acquirer_aplication_index == null ? 0 : as_acquirer_aplication_index.length, "00")
								+ ((as_acquirer_aplication_index == null) || (as_acquirer_aplication_index.length == 0) ? "" : VeSUtil.ArrayToString(as_acquirer_aplication_index, ""))
								+ ("1.07".compareTo(is_pinpad_especificacao_versao) >= 0 ? "" : ib_pinpad_hardware_contactless && (in_cartao_contactless_situacao == 0) ? "1" : "0")
								;
						io_wnd_progress.onProgressMessage(GetCardMessageGet(an_acquirer, in_transacao_valor, as_operator_message));
						lh_receive_buffer = SendReceive(new StringBuilder("GCR").append(VeSNumber.format(ls_send_buffer.length(), "000")).append(ls_send_buffer).toString().getBytes(), true);
						
						// tables outdated: load them and read the card again
						if ((io_rc != null) && (io_rc.in_action == 1))
						{
							// The same buffer, including its original timestamp, is resent once
							// after loading the tables. A second outdated reply is not retried
							// again.
							PP_TableLoad_Internal(is_rede_parametro_aid,is_rede_chave_publica,is_rede_certificado_revogado);
							lh_receive_buffer=SendReceive(new StringBuilder("GCR").append(VeSNumber.format(ls_send_buffer.length(),"000")).append(ls_send_buffer).toString().getBytes(),true);
						}
						// With a null io_rc nothing is parsed or logged and the method returns
						// without error, so the card fields keep their reset values.
						if (io_rc != null) {
							if (io_rc.io_exception != null)
								throw io_rc.io_exception;

							LOGGER.debug("Cartão lido com sucesso");
							try {
								PP_GetCard_BufferDesformatar(lh_receive_buffer);
							} catch (Throwable ex) {
								// Only the first six digits of the card number are logged, and
								// they are left null when the number is missing or shorter than
								// six. The tracks are logged only as present or absent. The parse
								// error is then rethrown unchanged.
								String cartaoBin = null;
								try {
									cartaoBin = is_cartao_numero.substring(0, 6);
								} catch (Exception ignore) {
								}
								LOGGER.info(
										"Getcard{ cartaoBIN:'{}', tipoCartao:'{}', codigoPais:'{}', statusLeituraChip:'{}', tipoAplicacao:'{}', indiceAdquirente:'{}', indiceAID:'{}', trilha1:'{}', trilha2:'{}', trilha3:'{}', aplicacaoNome:'{}' }", 
										cartaoBin, in_cartao_tipo, 
										in_cartao_country_issuer, 
										in_cartao_chip_leitura_situacao, 
										in_cartao_aplicacao_tipo, 
										in_cartao_rede_adquirente, 
										in_cartao_registro_indice, 
										is_cartao_trilha1 != null, 
										is_cartao_trilha2 != null, 
										is_cartao_trilha3 != null,
										is_cartao_aplicacao_titulo);
								
								throw ex;
							}
							
							String cartaoBin = null;
							try {
								cartaoBin = is_cartao_numero.substring(0, 6);
							} catch (Exception ignore) {
							}
							LOGGER.info(
									"Getcard{ cartaoBIN:'{}', tipoCartao:'{}', codigoPais:'{}', statusLeituraChip:'{}', tipoAplicacao:'{}', indiceAdquirente:'{}', indiceAID:'{}', trilha1:'{}', trilha2:'{}', trilha3:'{}', aplicacaoNome:'{}' }", 
									cartaoBin, in_cartao_tipo, 
									in_cartao_country_issuer, 
									in_cartao_chip_leitura_situacao, 
									in_cartao_aplicacao_tipo, 
									in_cartao_rede_adquirente, 
									in_cartao_registro_indice, 
									is_cartao_trilha1 != null, 
									is_cartao_trilha2 != null, 
									is_cartao_trilha3 != null,
									is_cartao_aplicacao_titulo);
							
							// The text is already 32 characters long, so PP_Display sends it
							// without truncation.
							PP_Display("Processando ...                ");
						}

						break;

					default:
						throw new VeSPinpadCompartilhadoException("PP_GetCard: Rede (" + an_acquirer + ") inválida");
				}
				break;

			default:
				throw new VeSPinpadCompartilhadoException("PP_GetCard: Tipo de Aplicação (" + an_application_type + ") inválida");
		}
	}

	public void PP_RemoveCard(String as_video_message, String as_pinpad_message) throws VeSPinpadCompartilhadoException, Exception {
		PP_MethodExecute(PP_RemoveCard_Method, new Object[] { as_video_message, as_pinpad_message }, true);
	}

	private final VeSMethod PP_RemoveCard_Method = new VeSMethod(VeSPinpadCompartilhado.class, this, "PP_RemoveCard_Internal", new Class[] { String.class, String.class });

	private final void PP_RemoveCard_Internal(String as_operator_message, String as_pinpad_message) throws VeSPinpadCompartilhadoException {
		io_wnd_progress.onProgressMessage(as_operator_message != null ? as_operator_message : "Aguardando a retirada do cartão", false);
		// The default text is two 16-character halves, with RETIRE on one line and O CARTAO on the
		// other. A caller's message is aligned to 32 characters so the RMC length prefix is
		// normally "032".
		as_pinpad_message = as_pinpad_message == null ? "     RETIRE         O CARTAO    " : VeSString.Align(as_pinpad_message, 32, 1, " ");
		SendReceive(new StringBuilder("RMC").append(VeSNumber.format(as_pinpad_message.length(), "000")).append(as_pinpad_message).toString().getBytes(), true);
		// A non-null io_rc after the exchange is logged as success and a null one as cancellation,
		// so this method relies on SendReceive leaving io_rc in that state.
		if (io_rc != null)
			LOGGER.debug("Cartão retirado com sucesso");
		else
			LOGGER.debug("Retirada do cartão cancelada pelo operador");
	}

	public void PP_GetTrack(VeSInteger indexMasterKey, int tipoCriptografia, String workingKey, VBISecurity.CIPHER_MODE cipherMode) throws VeSPinpadCompartilhadoException {
	}

	/**
	 * This overload passes null as the PIN pad message in the second argument position, so both
	 * overloads fill the same six-slot argument array.
	 */
	public void PP_GetChekEvent(String as_screen_message, VeSInteger an_key_pressed, VeSInteger an_card_magnetic_read, VeSInteger an_card_chip_read, VeSInteger an_card_contactless_read) throws VeSPinpadCompartilhadoException, Exception {
		PP_MethodExecute(PP_GetChekEvent_Method, new Object[] { as_screen_message, null, an_key_pressed, an_card_magnetic_read, an_card_chip_read, an_card_contactless_read }, true);
	}

	public void PP_GetChekEvent(String as_screen_message, String as_pinpad_message, VeSInteger an_key_pressed, VeSInteger an_card_magnetic_read, VeSInteger an_card_chip_read, VeSInteger an_card_contactless_read) throws VeSPinpadCompartilhadoException, Exception {
		PP_MethodExecute(PP_GetChekEvent_Method, new Object[] { as_screen_message, as_pinpad_message, an_key_pressed, an_card_magnetic_read, an_card_chip_read, an_card_contactless_read }, true);
	}

	/**
	 * The argument arrays built by both PP_GetChekEvent overloads must match this order and these
	 * six parameter types exactly.
	 */
	private final VeSMethod PP_GetChekEvent_Method = new VeSMethod(VeSPinpadCompartilhado.class, this, "PP_GetChekEvent_Internal", new Class[] { String.class, String.class, VeSInteger.class, VeSInteger.class, VeSInteger.class, VeSInteger.class });
}
