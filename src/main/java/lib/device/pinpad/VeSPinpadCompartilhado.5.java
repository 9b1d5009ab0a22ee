/*
 * Drives a pinpad through a text command protocol. Each operation validates its arguments, builds
 * a payload and wraps it as a three-letter command, a three-digit payload length and the payload.
 * It sends the command through SendReceive and then acts on the shared result io_rc. Card data
 * left by the check-event step (card number, tracks, card type) is a precondition for PIN capture,
 * and every encryption leaves its output in ih_transacao_informacao_criptografada for the caller
 * to read. Payloads read the in_transacao_* fields after the Consistir checks, not the raw
 * arguments. Multimedia commands are tag-encoded and are tried only when the first character of
 * the specification version is above '1'.
 */
package lib.device.pinpad;
import java.util.TreeMap;
import lib.VeSUtil;
import lib.device.DeviceProgressCallback;
import lib.device.VBIDevicePinpad;
import lib.type.VBIMediaType;
import lib.type.VeSException;
import lib.type.VeSInteger;
import lib.type.VeSMethod;
import lib.type.VeSNumber;
import lib.type.VeSString;

public class VeSPinpadCompartilhado extends VBIDevicePinpad {
	
	/**
	 * Error type for every failure this class raises, whether it is a rejected argument, a
	 * malformed reply or an error carried back in io_rc.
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
	
	/**
	 * Immutable outcome of one device exchange. When io_exception is set, the exchange methods
	 * rethrow it instead of parsing the reply.
	 */
	protected static final class VeSPinpadReturnCode {
		
		public final int in_action;
		public final byte in_key_pressed;
		public final String is_pinpad_message;
		public final String is_operator_message;
		public final VeSPinpadCompartilhadoException io_exception;
		
		public VeSPinpadReturnCode(int an_action, byte an_key_pressed, String as_pinpad_message, String as_operator_message, VeSPinpadCompartilhadoException ao_exception) {
			this.in_action = an_action;
			this.in_key_pressed = an_key_pressed;
			this.is_pinpad_message = as_pinpad_message;
			this.is_operator_message = as_operator_message;
			this.io_exception = ao_exception;
		}
	}
	
	/**
	 * Checked after each waiting SendReceive. While it is null, the reply is not parsed and the
	 * method returns without error.
	 */
	protected VeSPinpadReturnCode io_rc = null;
	
	/**
	 * Uses the same text both as the operator progress message and as the pinpad display text.
	 */
	protected void PP_GetChekEvent_Internal(String as_screen_message, VeSInteger an_key_pressed, VeSInteger an_card_magnetic_read, VeSInteger an_card_chip_read, VeSInteger an_card_contactless_read) throws VeSPinpadCompartilhadoException {
		PP_GetChekEvent_Internal(as_screen_message, as_screen_message, an_key_pressed, an_card_magnetic_read, an_card_chip_read, an_card_contactless_read);
	}
	
	/**
	 * Each flag is checked before anything is shown or sent; the chip flag alone also accepts 2.
	 * For example, key=1, magnetic=1, chip=2 and contactless=0 give the payload "1120", sent as
	 * "CKE0041120".
	 */
	protected void PP_GetChekEvent_Internal(String as_screen_message, String as_pinpad_message, VeSInteger an_key_pressed, VeSInteger an_card_magnetic_read, VeSInteger an_card_chip_read, VeSInteger an_card_contactless_read) throws VeSPinpadCompartilhadoException {
		switch (an_key_pressed.intValue()) {
			case 0:
			case 1:
				break;
			default:
				throw new VeSPinpadCompartilhadoException("PP_GetChekEvent: Evento de pressionamento de tecla (" + an_key_pressed + ") inválido");
		}
		switch (an_card_magnetic_read.intValue()) {
			case 0:
			case 1:
				break;
			default:
				throw new VeSPinpadCompartilhadoException("PP_GetChekEvent: Evento de leitura de cartão magnética (" + an_card_magnetic_read + ") inválido");
		}
		switch (an_card_chip_read.intValue()) {
			case 0:
			case 1:
			case 2:
				break;
			default:
				throw new VeSPinpadCompartilhadoException("PP_GetChekEvent: Evento de leitura de cartão com CHIP (" + an_card_chip_read + ") inválido");
		}
		switch (an_card_contactless_read.intValue()) {
			case 0:
			case 1:
				break;
			default:
				throw new VeSPinpadCompartilhadoException("PP_GetChekEvent: Evento de controle de leitura de cartão CONTACTLESS (" + an_card_contactless_read + ") inválido");
		}
		// A null message skips the display step for that target only; the command is still sent.
		if (as_screen_message != null) io_wnd_progress.onProgressMessage(as_screen_message);
		if (as_pinpad_message != null) {
			// Counts line feeds (char 10). "A\nB" has one, so it goes through PP_Display;
			// "A\nB\nC" has two and uses the extended display formatting.
			final long quantidadeNL = as_pinpad_message.chars().filter(nl -> nl == 10).count();
			if (quantidadeNL > 1) PP_DisplayEx(DisplayFormatarEx(as_pinpad_message));
			else PP_Display(DisplayFormatar(as_pinpad_message));
		}
		final String ls_send_buffer = new StringBuilder().append(VeSNumber.format(an_key_pressed, "0")).append(VeSNumber.format(an_card_magnetic_read, "0")).append(VeSNumber.format(an_card_chip_read, "0")).append(VeSNumber.format(an_card_contactless_read, "0")).toString();
		
		final byte[] lh_receive_nuffer = SendReceive(new StringBuilder("CKE").append(VeSNumber.format(ls_send_buffer.length(), "000")).append(ls_send_buffer).toString().getBytes(), true);
		if (io_rc != null) {
			if (io_rc.io_exception != null) {
				// A device-side failure ends the call here, before the reply buffer is parsed.
				throw io_rc.io_exception;
			}
			try {
				PP_ChekEvent_BufferDesformatar(lh_receive_nuffer);
			} finally {
				// Runs in finally so a log line is written even when parsing throws. For card
				// reads only the card type and whether each track is present are logged, never the
				// track contents.
				if (io_rc == null || in_cartao_tipo != null) LOGGER.info("Chekevent{ tipoLeitura:'{}', trilha1:'{}', trilha2:'{}', trilha3:'{}'", in_cartao_tipo, is_cartao_trilha1 != null, is_cartao_trilha2 != null, is_cartao_trilha3 != null);
				else LOGGER.info("Chekevent{ evento:'{}'}", io_rc.in_key_pressed);
			}
			// PP_GetTrack may replace io_rc, so the check-event result is saved and restored; the
			// caller then sees this event's outcome rather than the track read's.
			VeSPinpadReturnCode lo_rc = io_rc;
			if (in_cartao_tipo != null) PP_GetTrack(null);
			io_rc = lo_rc;
		}
	}
	
	/**
	 * Routes the call through PP_GetPin_Method. The Object array must follow the parameter order
	 * of PP_GetPin_Internal.
	 */
	public void PP_GetPin(String as_screen_message, VeSInteger an_cryptograph_mode, VeSInteger an_masterkey_dukpt_indice, byte[] ah_workingkey, int[] an_collect_minimum_length, int[] an_collect_maximum_length, String[] as_collect_prompt) throws VeSPinpadCompartilhadoException, Exception {
		PP_MethodExecute(PP_GetPin_Method, new Object[] { as_screen_message, an_cryptograph_mode, an_masterkey_dukpt_indice, ah_workingkey, an_collect_minimum_length, an_collect_maximum_length, as_collect_prompt }, true);
	}
	
	/**
	 * The Class array must match the PP_GetPin_Internal signature exactly, in order and type, or
	 * the reflective target will not be found.
	 */
	private final VeSMethod PP_GetPin_Method = new VeSMethod(VeSPinpadCompartilhado.class, this, "PP_GetPin_Internal", new Class[] { String.class, VeSInteger.class, VeSInteger.class, byte[].class, int[].class, int[].class, String[].class });
	
	private final void PP_GetPin_Internal(String as_operator_message, VeSInteger an_cryptograph_mode, VeSInteger an_masterkey_dukpt_indice, byte[] ah_workingkey, int[] an_collect_minimum_length, int[] an_collect_maximum_length, String[] as_collect_prompt) throws VeSPinpadCompartilhadoException {
		// PIN capture depends on card data from an earlier read; without a card number nothing is
		// sent.
		if (is_cartao_numero == null) {
			throw new VeSPinpadCompartilhadoException("Para coletar a senha e/ou identificação positiva é necessário antes ler o cartão");
		}
		String ls_send_buffer = "";
		// Cleared first so a failed or unanswered exchange cannot leave an older encryption result
		// visible.
		ih_transacao_informacao_criptografada = null;
		// Numbers shorter than 13 characters are widened to 13 with '0'; longer numbers are used
		// unchanged.
		String ls_cartao_numero = (is_cartao_numero.length() < 13 ? VeSString.Align(is_cartao_numero, 13, 2, "0") : is_cartao_numero);
		CryptographModeConsistir(an_cryptograph_mode, (byte) 3);
		MasterkeyDukptIndiceConsistir(an_masterkey_dukpt_indice);
		WorkingkeyConsistir(ah_workingkey);
		// The optional collection block is built only when all three arrays have the same length
		// of at most 9. Its first character is that count as one digit.
		if ((an_collect_minimum_length.length == an_collect_maximum_length.length) && (an_collect_minimum_length.length == as_collect_prompt.length) && (an_collect_minimum_length.length >= 0) && (an_collect_minimum_length.length <= 9)) {
			ls_send_buffer += VeSNumber.format(an_collect_minimum_length.length, "0");
			for (int ln_1 = 0; ln_1 < an_collect_minimum_length.length; ln_1++) {
				// Each accepted entry adds 36 characters: two-digit minimum, two-digit maximum and
				// the prompt padded with spaces and cut to 32. For example, min 4, max 6 and
				// prompt "CPF" give "0406CPF" followed by 29 spaces.
				if ((an_collect_minimum_length[ln_1] >= 0) && (an_collect_maximum_length[ln_1] <= 99) && (an_collect_minimum_length[ln_1] <= an_collect_maximum_length[ln_1]) && (as_collect_prompt[ln_1].length() >= 1) && (as_collect_prompt[ln_1].length() <= 32)) {
					ls_send_buffer += new StringBuilder().append(VeSNumber.format(an_collect_minimum_length[ln_1], "00")).append(VeSNumber.format(an_collect_maximum_length[ln_1], "00")).append((as_collect_prompt[ln_1] + "                                ").substring(0, 32)).toString();
				}
			}
		}
		// Key index 14 rewrites the card number from track 2 depending on its first six digits.
		// With prefix "530410" and '=' at position 19, the track is aligned to 37 characters and
		// the number becomes "0" plus characters 2–18 plus character 36. The other listed prefixes
		// only get "000" prepended.
		if (in_transacao_masterkey_dukpt_indice.intValue() == 14) {
			if ((is_cartao_trilha2 != null) && (is_cartao_trilha2.substring(0, 6).equals("530410")) && (is_cartao_trilha2.charAt(19) == '=')) {
				is_cartao_trilha2 = VeSString.Align(is_cartao_trilha2, 37, 1, "0");
				ls_cartao_numero = "0" + is_cartao_trilha2.substring(2, 19) + is_cartao_trilha2.substring(36, 37);
			} else if ((is_cartao_trilha2 != null) && (is_cartao_trilha2.substring(0, 6).equals("627154") || is_cartao_trilha2.substring(0, 6).equals("639167") || is_cartao_trilha2.substring(0, 6).equals("639596") || is_cartao_trilha2.substring(0, 6).equals("639664"))) {
				ls_cartao_numero = "000" + ls_cartao_numero;
			}
		}
		if (ib_comunicacao_segura) {
			// In secure mode, numbers shorter than 16 characters are padded to 16 with 'F' before
			// DataDecrypt transforms them.
			ls_cartao_numero = DataDecrypt(ls_cartao_numero.length() < 16 ? VeSString.Align(ls_cartao_numero, 16, 1, "F") : ls_cartao_numero);
		}
		// Payload layout: mode (1 digit), key index (2 digits), working key as hex (32 characters
		// for 16 bytes), card number length capped at 19 (2 digits), the number aligned to 19,
		// then the collection block.
		ls_send_buffer = new StringBuilder().append(VeSNumber.format(in_transacao_cryptograph_mode, "0")).append(VeSNumber.format(in_transacao_masterkey_dukpt_indice, "00")).append(VeSUtil.ByteToHexa(ih_transacao_workingkey_internal)).append(VeSNumber.format(ls_cartao_numero.length() < 19 ? ls_cartao_numero.length() : 19, "00")).append(VeSString.Align(ls_cartao_numero, 19, 1)).append(ls_send_buffer).toString();
		io_wnd_progress.onProgressMessage(as_operator_message != null ? as_operator_message : "Aguardando a digitação da senha ou identificação positiva");
		byte[] lh_receive_buffer = SendReceive(new StringBuilder("GPN").append(VeSNumber.format(ls_send_buffer.length(), "000")).append(ls_send_buffer).toString().getBytes(), true);
		if (io_rc != null) {
			if (io_rc.io_exception != null) {
				throw io_rc.io_exception;
			}
			// The first 16 hex characters of the reply decode to 8 bytes of encrypted data.
			ih_transacao_informacao_criptografada = VeSUtil.HexaToByte(lh_receive_buffer, 0, 16);
			// Modes 2 and 3 also store the next hex field of the reply in the slot for this key
			// index. The mode is mapped to a column as 2→0 and 3→1.
			if ((in_transacao_cryptograph_mode.intValue() == 2) || (in_transacao_cryptograph_mode.intValue() == 3)) {
				ih_transacao_chave_criptografica_identificacao[an_masterkey_dukpt_indice.intValue()][an_cryptograph_mode.intValue() - 2] = VeSUtil.HexaToByte(lh_receive_buffer, 16, 36);
			}
		}
	}
	
	/**
	 * Mode is checked with limit 2. For example, mode 2 with index 5 gives the payload "205", sent
	 * as "GDU003205".
	 */
	public void PP_GetDukpt(VeSInteger an_cryptograph_mode, VeSInteger an_masterkey_dukpt_indice) throws VeSPinpadCompartilhadoException {
		CryptographModeConsistir(an_cryptograph_mode, (byte) 2);
		MasterkeyDukptIndiceConsistir(an_masterkey_dukpt_indice);
		String ls_send_buffer = new StringBuilder().append(VeSNumber.format(an_cryptograph_mode, "0")).append(VeSNumber.format(an_masterkey_dukpt_indice, "00")).toString();
		final byte[] lh_receive_buffer = SendReceive(new StringBuilder("GDU").append(VeSNumber.format(ls_send_buffer.length(), "000")).append(ls_send_buffer).toString().getBytes());
		// Only a reply of exactly 20 hex characters is accepted and decoded into the
		// [index][mode−2] slot; any other length throws.
		if (lh_receive_buffer.length == 20) {
			ih_transacao_chave_criptografica_identificacao[an_masterkey_dukpt_indice.intValue()][an_cryptograph_mode.intValue() - 2] = VeSUtil.HexaToByte(lh_receive_buffer);
		} else {
			throw new VeSPinpadCompartilhadoException("Tamanho da área (" + lh_receive_buffer.length + ") com as informações criptografadas recebidas inválido");
		}
	}
	
	/**
	 * Splits the input into 8-byte blocks (length/8 of them) and sends each one through
	 * PP_EncryptBuffer. With an initial vector, each block is XORed with the previous ciphertext
	 * before encryption.
	 */
	public void PP_EncryptBuffer_Extends(VeSInteger an_cryptograph_mode, VeSInteger an_masterkey_dukpt_indice, byte[] ah_workingkey, byte ah_to_cryptograph[], byte ah_initial_vector[]) throws VeSPinpadCompartilhadoException {
		CryptographModeConsistir(an_cryptograph_mode, (byte) 3);
		MasterkeyDukptIndiceConsistir(an_masterkey_dukpt_indice);
		WorkingkeyConsistir(ah_workingkey);
		if ((ah_to_cryptograph != null) && (ah_to_cryptograph.length * 2 % 8) == 0) {
			final int ln_qtd_encript = ah_to_cryptograph.length / 8;
			int ln_posicao = 0;
			byte[] lh_transacao_informacao_criptografada = new byte[0];
			byte[] lh_initial_vector = ah_initial_vector;
			// Criptografa em blocos de 8 bytes, encadeando com o bloco anterior quando há vetor inicial
			for (int ln_1 = 0; ln_1 < ln_qtd_encript; ln_1++) {
				byte[] lh_informacao_parcial_criptografar = new byte[8];
				System.arraycopy(ah_to_cryptograph, ln_posicao, lh_informacao_parcial_criptografar, 0, 8);
				ln_posicao += 8;
				// For 16 bytes with a vector IV: block 1 XOR IV encrypts to C1, block 2 XOR C1
				// encrypts to C2, and the result is C1 followed by C2.
				if (lh_initial_vector != null) lh_informacao_parcial_criptografar = VeSUtil.CompareXORResults(lh_informacao_parcial_criptografar, lh_initial_vector);
				PP_EncryptBuffer(an_cryptograph_mode, an_masterkey_dukpt_indice, ah_workingkey, lh_informacao_parcial_criptografar);
				// PP_EncryptBuffer overwrites ih_transacao_informacao_criptografada on every
				// block, so its value is taken here as the next chain vector. When no initial
				// vector was given, chaining stays off.
				lh_initial_vector = lh_initial_vector != null ? ih_transacao_informacao_criptografada : null;
				lh_transacao_informacao_criptografada = (byte[]) VeSUtil.ArrayConcatenate(lh_transacao_informacao_criptografada, ih_transacao_informacao_criptografada);
			}
			// Only after the loop is the field replaced by the concatenation of all blocks.
			ih_transacao_informacao_criptografada = lh_transacao_informacao_criptografada;
		} else {
			throw new VeSPinpadCompartilhadoException("Informação a ser criptografada deve ser fornecida\ne ter o tamanho de 8 bytes.");
		}
	}
	
	/**
	 * Encrypts exactly one 8-byte block with the ENB command and leaves the 8-byte result in
	 * ih_transacao_informacao_criptografada.
	 */
	public void PP_EncryptBuffer(VeSInteger an_cryptograph_mode, VeSInteger an_masterkey_dukpt_indice, byte[] ah_workingkey, byte[] ah_to_cryptograph) throws VeSPinpadCompartilhadoException {
		byte[] lh_to_cryptograph = ah_to_cryptograph;
		CryptographModeConsistir(an_cryptograph_mode, (byte) 3);
		MasterkeyDukptIndiceConsistir(an_masterkey_dukpt_indice);
		WorkingkeyConsistir(ah_workingkey);
		if ((ah_to_cryptograph != null) && (ah_to_cryptograph.length == 8)) {
			// In secure mode the block goes through DataDecrypt before being hex-encoded into the
			// payload. The caller's array is not reassigned.
			if (ComunicacaoSegura()) lh_to_cryptograph = DataDecrypt(ah_to_cryptograph);
			String ls_send_buffer = new StringBuilder().append(VeSNumber.format(in_transacao_cryptograph_mode, "0")).append(VeSNumber.format(in_transacao_masterkey_dukpt_indice, "00")).append(VeSUtil.ByteToHexa(ih_transacao_workingkey_internal)).append(VeSUtil.ByteToHexa(lh_to_cryptograph)).toString();
			final byte[] lh_receive_buffer = SendReceive(new StringBuilder("ENB").append(VeSNumber.format(ls_send_buffer.length(), "000")).append(ls_send_buffer).toString().getBytes());
			// A valid reply is 16 hex characters (8 bytes); a null or different-length reply
			// throws.
			if ((lh_receive_buffer != null) && (lh_receive_buffer.length == 16)) {
				ih_transacao_informacao_criptografada = VeSUtil.HexaToByte(lh_receive_buffer);
			} else {
				throw new VeSPinpadCompartilhadoException("Área recebida (" + (lh_receive_buffer == null ? "null" : new StringBuilder ("length=").append(lh_receive_buffer.length).toString()) + ") com as informações criptografadas inválida.");
			}
		} else {
			throw new VeSPinpadCompartilhadoException("Informação a ser criptografada deve ser fornecida\ne ter o tamanho de 8 bytes.");
		}
	}
	
	/**
	 * Three-letter command codes for the tag-encoded multimedia, image display and data capture
	 * commands.
	 */
	private static final String COMMAND_MULTIMEDIA_FILE_LOAD = "MLI";
	private static final String COMMAND_MULTIMEDIA_FILE_RECORD = "MLR";
	private static final String COMMAND_MULTIMEDIA_FILE_END = "MLE";
	private static final String COMMAND_MULTIMEDIA_FILE_LIST = "LMF";
	private static final String COMMAND_MULTIMEDIA_FILE_DELETE = "DMF";
	private static final String COMMAND_DISPLAY_IMAGE = "DSI";
	private static final String COMMAND_DATA_CAPTURE = "GCD";
	
	/**
	 * Envia uma imagem PNG para a memória local do PinPad e apresenta a mesma
	 * @param ah_multimidia Imagem de formato "PNG" para ser carregada no PinPad
	 * @param as_texto_alternativo Texto apresentado quando a imagem não puder ser apresentada
	 * @return String com o nome da imagem carregada no PinPad, ou null se não foi carregada
	 * @throws VeSPinpadCompartilhadoException falha ao apresentar o texto alternativo
	 */
	public final String MultimidiaCarregarApresentar(byte[] ah_multimidia, String as_texto_alternativo) throws VeSPinpadCompartilhadoException {
		return MultimidiaCarregarApresentar(ah_multimidia, VBIMediaType.PNG, as_texto_alternativo);
	}
	
	/**
	 * Envia uma imagem para a memória local do PinPad e apresenta a mesma
	 * @param multimedia Imagem no formato de arquivo informado para ser carregado no PinPad
	 * @param type formato da imagem que está sendo carregado
	 * @param textoAlternativo Texto apresentado quando a imagem não puder ser apresentada
	 * @return String com o nome da imagem carregada no PinPad, ou null se não foi carregada
	 * @throws VeSPinpadCompartilhadoException falha ao apresentar o texto alternativo
	 */
	public final String MultimidiaCarregarApresentar(byte[] multimedia, VBIMediaType type, String textoAlternativo) throws VeSPinpadCompartilhadoException {
		String nomeMultimedia = null;
		try {
			// Specifications whose version starts with '1' or lower skip loading entirely. The
			// name then stays null and only the alternative text is shown.
			if (is_pinpad_especificacao_versao.charAt(0) > '1') {
				try {
					nomeMultimedia = PP_MultimediaLoad(multimedia, type);
					PP_MultimediaDisplay(nomeMultimedia);
				}
				catch (final VeSPinpadCompartilhadoException e) {
					// A failed load or display is absorbed and turned into the fallback path
					// instead of reaching the caller.
					nomeMultimedia = null;
				}
			}
		}
		finally {
			// Placed in finally so the alternative text is shown whenever no image name was
			// obtained.
			if (nomeMultimedia == null && textoAlternativo != null) PP_Display(textoAlternativo);
		}
		return nomeMultimedia;
	}
	
	/**
	 * Exclui uma imagem da memória local do PinPad, quando a versão da especificação do PinPad for superior a 1
	 * @param as_multimidia_nome Nome da imagem armazenada no PinPad
	 * @throws VeSPinpadCompartilhadoException falha na comunicação com o PinPad
	 */
	public final void MultimidiaExcluir(String as_multimidia_nome) throws VeSPinpadCompartilhadoException {
		// On older specifications this does nothing and does not throw.
		if (is_pinpad_especificacao_versao.charAt(0) > '1') {
			PP_MultimediaDelete(as_multimidia_nome);
		}
	}
	
	private final void PP_MultimediaDelete(String as_multimidia_name) throws VeSPinpadCompartilhadoException {
		// Tag "001E" carries the image name. TreeMap keeps the tags ordered by key when
		// VBIPinpadAbecs.Montar encodes them.
		final TreeMap<String, String> lo_tmp_tags = new TreeMap<String, String>();
		lo_tmp_tags.put("001E", as_multimidia_name);
		SendReceive(ComandoMontar(COMMAND_MULTIMEDIA_FILE_DELETE, VBIPinpadAbecs.Montar(lo_tmp_tags)), false);
	}
	
	private final void PP_MultimediaDisplay(String as_multimidia_name) throws VeSPinpadCompartilhadoException {
		final TreeMap<String, String> lo_tmp_tags = new TreeMap<String, String>();
		// Same tag layout as deletion, sent with the display-image command and no wait flag.
		lo_tmp_tags.put("001E", as_multimidia_name);
		SendReceive(ComandoMontar(COMMAND_DISPLAY_IMAGE, VBIPinpadAbecs.Montar(lo_tmp_tags)), false);
	}
	
	/**
	 * Only its first character is compared, against '1', to decide whether multimedia commands are
	 * used.
	 */
	public String is_pinpad_especificacao_versao;
	
	/**
	 * Card data consumed by PIN capture. is_cartao_numero must be non-null, and is_cartao_trilha2
	 * is rewritten in place under key index 14.
	 */
	public String is_cartao_numero;
	public String is_cartao_trilha1;
	public String is_cartao_trilha2;
	public String is_cartao_trilha3;
	public VeSInteger in_cartao_tipo;
	public VeSInteger in_transacao_cryptograph_mode;
	public byte[] ih_transacao_informacao_criptografada;
	/**
	 * 99 key-index slots by 2 columns, filled for modes 2 and 3 only (column = mode − 2).
	 */
	public final byte[][][] ih_transacao_chave_criptografica_identificacao = new byte[99][2][];
	public VeSInteger in_transacao_masterkey_dukpt_indice;
	/**
	 * Fixed 16-byte buffer that goes into each payload as 32 hex characters.
	 */
	protected final byte[] ih_transacao_workingkey_internal = new byte[16];
	
	// Recebe as mensagens de progresso destinadas ao operador
	protected final DeviceProgressCallback io_wnd_progress;
	
	/**
	 * False by default. When true, PIN capture pads the card number and passes it through
	 * DataDecrypt before sending.
	 */
	private boolean ib_comunicacao_segura = false;
	
}
