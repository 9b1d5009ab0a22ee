/*
 * Validates the crypto and key parameters of a pinpad transaction and parses the fixed-layout
 * buffer returned by a card read into the public card fields. CryptographModeConsistir must
 * succeed before WorkingkeyConsistir, because it stores the mode and sets a private one-shot flag
 * that the key check consumes. PP_GetCard_BufferDesformatar reads fields at fixed offsets. It
 * throws on malformed mandatory fields and only logs or skips some optional ones. When secure
 * communication is on, tracks and card numbers go through PanDecrypt. The card number is decoded
 * last, because it may be derived from tracks 1 or 2 and is then cross-checked against them.
 */
package lib.device.pinpad;
import java.util.Arrays;
import lib.VeSUtil;
import lib.device.VBIDevicePinpad;
import lib.type.VBIDatetime;
import lib.type.VeSDecimal;
import lib.type.VeSException;
import lib.type.VeSInteger;
import lib.type.VeSNumber;
import lib.type.VeSString;

/**
 * Holds the state of one card read and one transaction setup; every field is overwritten per call,
 * so values from a previous read survive wherever a parse step leaves a field untouched.
 */
public class VeSPinpadCompartilhado extends VBIDevicePinpad {

	/** Fabricante do dispositivo */
	public String is_pinpad_fabricante_nome;

	/** Versao da especificacao do pinpad */
	public String is_pinpad_especificacao_versao;

	/** Numero de identificacao externo do cartao */
	public String is_cartao_numero_externo;

	/** Numero do cartao */
	public String is_cartao_numero;

	/** Nome do portador do cartao */
	public String is_cartao_nome;

	/** Trilha 1 do cartao */
	public String is_cartao_trilha1;

	/** Trilha 2 do cartao */
	public String is_cartao_trilha2;

	/** Trilha 3 do cartao */
	public String is_cartao_trilha3;

	/** Tipo do cartao */
	public VeSInteger in_cartao_tipo;

	/**
	 * These constants are compared by reference against in_cartao_tipo in the parser, so they only
	 * match when CARTAO_TIPO_GRUPO holds these same instances.
	 */
	public static final VeSInteger CARTAO_TIPO_TIBC_V1 = new VeSInteger(1L);
	public static final VeSInteger CARTAO_TIPO_TIBC_V3 = new VeSInteger(2L);

	public static final VeSInteger CARTAO_TIPO_CHIP_CONTACTLESS_MAGNETIC_SIMULATOR = new VeSInteger(5L);

	/** Situacao da ultima leitura com o chip do cartao (0..4) */
	public int in_cartao_chip_leitura_situacao;

	/** Tipo da aplicacao selecionada (0..7 ou 99) */
	public int in_cartao_aplicacao_tipo;

	/** Numero de sequencia da aplicacao (PAN sequence number, 00..99) */
	public VeSInteger in_pan_sequence_number;

	/** Nome da aplicacao */
	public String is_cartao_aplicacao_titulo;

	/**
	 * Data de expiracao da aplicacao
	 */
	public VBIDatetime id_cartao_aplicacao_expiracao_data;

	/**
	 * Identificador da rede adquirente
	 * <p>00..99</p>
	 */
	public VeSInteger in_cartao_rede_adquirente;

	/**
	 * Informacoes especificas para a rede do adquirente, em hexadecimal
	 */
	public String is_cartao_rede_adquirente_informacao;

	/**
	 * Indice do registro da tabela de parametros
	 */
	public VeSInteger in_cartao_registro_indice;

	/**
	 * Service Code
	 */
	public VeSInteger in_cartao_service_code;

	/** Valor do saldo do cartao */
	public VeSDecimal in_cartao_saldo;

	/**
	 * IssuerCountryCode
	 */
	public VeSInteger in_cartao_country_issuer;

	/**
	 * Set only by a successful CryptographModeConsistir and cleared by WorkingkeyConsistir, so
	 * each mode check allows exactly one key check.
	 */
	private boolean ib_transacao_criptograph_mode_consistir = false;

	/**
	 * Tipo de criptografia
	 * <p>0 - Criptografia com WorkingKey de 8 bytes</p>
	 * <p>1 - Criptografia com WorkingKey de 16 bytes</p>
	 * <p>2, 3 - Criptografia com DUKPT</p>
	 */
	public VeSInteger in_transacao_cryptograph_mode;

	/**
	 * Indice da MasterKey ou do registro DUKPT (0..99)
	 */
	public VeSInteger in_transacao_masterkey_dukpt_indice;

	/**
	 * WorkingKey
	 */
	public byte[] ih_transacao_workingkey;

	/**
	 * WorkingKey (interno)
	 */
	protected final byte ih_transacao_workingkey_internal[] = new byte[16];

	/**
	 * Filled by RedeAdquirenteInformacaoConsistir; after a successful call it is never null, since
	 * null input becomes an empty string.
	 */
	public String is_rede_adquirente_informacao;

	/**
	 * When true, the parser decrypts tracks 1 and 2 and both card numbers, and reads track 3 as a
	 * fixed 104-character block instead of using its length prefix.
	 */
	private boolean ib_comunicacao_segura = false;

	/**
	 * Carries all validation and parsing failures of this class; the constructors only forward to
	 * VeSException.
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
	 * Indexed by return code; the parser throws the prebuilt exception of entry 69 when the card
	 * number length is invalid.
	 */
	protected final VeSPinpadReturnCode[] io_return_code;

	/**
	 * Em alguns modelos Ingenico alguns valores nao sao limpos
	 */
	private final void CartaoNumeroExternoIngenicoLimpar() {

		// Matching is case-insensitive through toUpperCase; is_pinpad_fabricante_nome must be
		// non-null here. A decrypted external number that VeSUtil.Decimal rejects is discarded as
		// null.
		if (is_pinpad_fabricante_nome.toUpperCase().contains("INGENICO")) {
			if (!VeSUtil.Decimal(this.is_cartao_numero_externo)) {
				this.is_cartao_numero_externo = null;
			}
		}

	}

	/**
	 * Em alguns modelos Ingenico alguns valores nao sao limpos
	 */
	private final void CartaoNumeroIngenicoLimpar() {

		// Same rule as for the external number, applied to the decrypted card number: a
		// non-decimal value is replaced by null.
		if (is_pinpad_fabricante_nome.toUpperCase().contains("INGENICO")) {
			if (!VeSUtil.Decimal(this.is_cartao_numero)) {
				this.is_cartao_numero = null;
			}
		}

	}

	/**
	 * Consiste o tipo de criptografia conforme os tipos permitidos
	 * @throws VeSPinpadCompartilhadoException
	 */
	protected final void CryptographModeConsistir(VeSInteger an_cryptograph_mode, byte an_cryptograph_allowed) throws VeSPinpadCompartilhadoException {

		// Cleared first, so a rejected mode also invalidates any earlier successful check.
		ib_transacao_criptograph_mode_consistir = false;

		switch (an_cryptograph_mode.intValue()) {
		case 0:
		case 1:
			// The allowed mask is a bit set: bit 0x01 enables modes 0 and 1, and bit 0x02 enables
			// modes 2 and 3. For example, mask 0x03 accepts all four modes, while mask 0x02
			// rejects mode 1 and reaches the throw below.
			if ((an_cryptograph_allowed & 0x01) == 1) {
				in_transacao_cryptograph_mode = an_cryptograph_mode;
				ib_transacao_criptograph_mode_consistir = true;
				return;
			}
			break;

		case 2:
		case 3:
			if ((an_cryptograph_allowed & 0x02) == 2) {
				in_transacao_cryptograph_mode = an_cryptograph_mode;
				ib_transacao_criptograph_mode_consistir = true;
				return;
			}
			break;

		}

		throw new VeSPinpadCompartilhadoException ("Tipo de criptografia ("+ VeSNumber.format(an_cryptograph_mode,"0") +") inv\u00e1lido");

	}

	/**
	 * Consiste o indice da MasterKey/Dukpt
	 */
	protected final void MasterkeyDukptIndiceConsistir(VeSInteger an_masterkey_dukpt_indice) throws VeSPinpadCompartilhadoException {

		// The range 0..99 is inclusive; on failure the field keeps its previous value.
		if (an_masterkey_dukpt_indice.intValue() >= 0 && an_masterkey_dukpt_indice.intValue() <= 99) {

			in_transacao_masterkey_dukpt_indice = an_masterkey_dukpt_indice;

		}else {

			throw new VeSPinpadCompartilhadoException ("Indice ("+ VeSNumber.format(an_masterkey_dukpt_indice,"0")+") da MasterKey ou do registro Dukpt inv\u00e1lido");

		}

	}

	/**
	 * Consiste a WorkingKey
	 */
	protected final void WorkingkeyConsistir(byte[] ah_workingkey) throws VeSPinpadCompartilhadoException {

		// Consuming the flag means a second key check needs a fresh mode check.
		if (ib_transacao_criptograph_mode_consistir) {

			ib_transacao_criptograph_mode_consistir = false;

			// The internal buffer is zeroed first, so an 8-byte key leaves bytes 8..15 at zero.
			// For example, mode 0 copies key bytes into positions 0..7 only.
			Arrays.fill(ih_transacao_workingkey_internal, 0, ih_transacao_workingkey_internal.length, (byte) 0);

			switch (in_transacao_cryptograph_mode.intValue()) {
			case 0:
				if (ah_workingkey == null || ah_workingkey.length != 8) {
					throw new VeSPinpadCompartilhadoException ("WorkingKey deve ser fornecida e ter o tamanho de 8 bytes");
				}
				System.arraycopy(ah_workingkey, 0, ih_transacao_workingkey_internal, 0, ah_workingkey.length);
				break;

			case 1:
				if (ah_workingkey == null || ah_workingkey.length != 16) {
					throw new VeSPinpadCompartilhadoException ("WorkingKey deve ser fornecida e ter o tamanho de 16 bytes");
				}
				System.arraycopy(ah_workingkey, 0, ih_transacao_workingkey_internal, 0, ah_workingkey.length);
				break;

			case 2:
			case 3:
				// DUKPT modes take no working key; null passes and leaves the internal buffer all
				// zero.
				if (ah_workingkey != null) {
					throw new VeSPinpadCompartilhadoException ("WorkingKey n\u00e3o deve ser especificada para criptografia do tipo DUKPT");
				}
				break;

			default:
				throw new VeSPinpadCompartilhadoException ("Tipo de criptografia deve ser v\u00e1lido para consistir a WorkingKey");

			}

			// The public field receives a clone, so later changes to the caller's array do not
			// reach it.
			ih_transacao_workingkey = (ah_workingkey == null) ? null : ah_workingkey.clone();

		}else {

			throw new VeSPinpadCompartilhadoException ("Internal error: CryptographModeConsistir must be executed");

		}

	}

	/**
	 * Consiste o tamanho da tag de dados
	 */
	protected final byte[] TagConsistir(byte[] ah_tag, String as_tag_name) throws VeSPinpadCompartilhadoException {

		// Null becomes an empty array; a non-null array of up to 999 bytes is returned as the same
		// instance.
		if (ah_tag == null) {

			ah_tag = new byte[0];

		} else {

			if (ah_tag.length > 999) {

				throw new VeSPinpadCompartilhadoException("A \""+ as_tag_name +"\" quando especificada deve ter o tamanho entre 0 e 999 bytes");

			}

		}

		return ah_tag;

	}

	/**
	 * Consiste o tamanho das informacoes especificas para a rede do adquirente
	 */
	protected final void RedeAdquirenteInformacaoConsistir(String as_rede_adquirente_informacao) throws VeSPinpadCompartilhadoException {

		// Null is normalised to an empty string; longer than 999 characters is rejected.
		if (as_rede_adquirente_informacao == null) {
			is_rede_adquirente_informacao = "";
		} else {

			if (as_rede_adquirente_informacao.length() < 0 || as_rede_adquirente_informacao.length() > 999) {

				throw new VeSPinpadCompartilhadoException("Tamanho das informa\u00e7\u00f5es da rede adquirente ("+ as_rede_adquirente_informacao.length() +") inv\u00e1lido");

			}

			is_rede_adquirente_informacao = as_rede_adquirente_informacao;

		}

	}

	/**
	 * Desformata os dados retornados pela leitura do cartao do pinpad
	 *
	 * @throws VeSPinpadCompartilhadoException
	 */
	protected void PP_GetCard_BufferDesformatar(byte[] ah_buffer) throws VeSPinpadCompartilhadoException {

		// Buffers of 342 bytes or more use the full fixed layout; anything shorter is handled as a
		// bare 16-byte track at the end.
		if (ah_buffer.length >= 342) {

			int ln_tamanho;
			String ls_valor;

			ls_valor = new String(ah_buffer, 0, 2);
			try {
				// The two leading characters index CARTAO_TIPO_GRUPO; for example "03" selects
				// element 3. Non-numeric text or an index out of range gives the card-type
				// message, and any other exception is wrapped.
				in_cartao_tipo = CARTAO_TIPO_GRUPO[Integer.parseInt(ls_valor)];
			}catch (Exception e) {
				if (e instanceof ArrayIndexOutOfBoundsException || e instanceof NumberFormatException) {
					throw new VeSPinpadCompartilhadoException ("Tipo de cart\u00e3o ("+ ls_valor +") inv\u00e1lido");
				}else {
					throw new VeSPinpadCompartilhadoException (e);
				}
			}

			/** Controle da ultima leitura do cartao, via CHIP */
			ls_valor = new String(ah_buffer, 2, 1);
			// The value is assigned inside the condition; one digit in the range 0..4 is required.
			if (!VeSUtil.Decimal(ls_valor) || (in_cartao_chip_leitura_situacao = Integer.parseInt(ls_valor)) < 0 || in_cartao_chip_leitura_situacao > 4) {
				throw new VeSPinpadCompartilhadoException ("Situa\u00e7\u00e3o da \u00faltima leitura de cart\u00e3o com CHIP ("+ ls_valor +") inv\u00e1lida");
			}

			/** Tipo da aplicacao selecionada */
			ls_valor = new String(ah_buffer, 3, 2);
			if (!VeSUtil.Decimal(ls_valor)) {
				throw new VeSPinpadCompartilhadoException ("Identificador do tipo de aplica\u00e7\u00e3o selecionada ("+ ls_valor +") inv\u00e1lido.");
			}
			in_cartao_aplicacao_tipo = Integer.parseInt(ls_valor);

			// Only application types 0 to 7 and 99 are accepted.
			switch (in_cartao_aplicacao_tipo) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 99:
				break;

			default:
				throw new VeSPinpadCompartilhadoException("Tipo de aplica\u00e7\u00e3o selecionada ("+ ls_valor +") inv\u00e1lida.");

			}

			/** Identificador da rede adquirente do cartao */
			ls_valor = new String(ah_buffer, 5, 2);
			if (!VeSUtil.Decimal(ls_valor) || (in_cartao_rede_adquirente = new VeSInteger(ls_valor)).intValue() < 0 || in_cartao_rede_adquirente.intValue() > 99) {
				throw new VeSPinpadCompartilhadoException ("Rede adquirente ("+ ls_valor +") inv\u00e1lida");
			}

			/** Identificador do registro dos parametros */
			if (Double.parseDouble(is_pinpad_especificacao_versao) > Double.parseDouble("2.03")) {

				in_cartao_registro_indice = VeSUtil.AidAbecsStrToIntGet(new String(ah_buffer, 7, 2));

			}else {

				ls_valor = new String(ah_buffer, 7, 2);
				if (!VeSUtil.Decimal(ls_valor) || (in_cartao_registro_indice = new VeSInteger(ls_valor)).intValue() < 0 || in_cartao_registro_indice.intValue() > 99) {
					throw new VeSPinpadCompartilhadoException ("\u00cdndice do registro da tabela de par\u00e2metros ("+ ls_valor +") inv\u00e1lida");
				}

			}

			/** Trilha 1 do cartao; falhas aqui sao apenas registradas */
			try {

				// Everything about track 1 is inside this try, so any failure is only logged; if
				// the length check fails, is_cartao_trilha1 keeps its value from before.
				ls_valor = new String(ah_buffer, 9, 2);
				if (!VeSUtil.Decimal(ls_valor) || (ln_tamanho = Integer.parseInt(ls_valor)) < 0 || ln_tamanho > 76) {
					throw new VeSPinpadCompartilhadoException ("Tamanho da trilha 1 ("+ ls_valor +") inv\u00e1lida");
				}
				is_cartao_trilha1 = (ln_tamanho == 0) ? null : new String(ah_buffer, 11, ln_tamanho);

				/** Descriptografando */
				if (is_cartao_trilha1 != null && ib_comunicacao_segura && ln_tamanho >= 16 && ((ln_tamanho = is_cartao_trilha1.indexOf('^')) < 0 || ln_tamanho >= 16)) {

					if (ln_tamanho < 0) {

						is_cartao_trilha1 = PanDecrypt(is_cartao_trilha1);

					}else {

						is_cartao_trilha1 = new StringBuilder(String.valueOf(this.PanDecrypt(is_cartao_trilha1.substring(0, ln_tamanho)))).append(is_cartao_trilha1.substring(ln_tamanho)).toString();

					}

				}

			}catch (Exception e) {
				LOGGER.error("PP_GetCard_BufferDesformatar", e);
			}

			/** Trilha 2 do cartao */
			ls_valor = new String(ah_buffer, 87, 2);
			// Track 2 is limited to 40 characters, and unlike track 1 a bad length aborts the
			// parse.
			if (!VeSUtil.Decimal(ls_valor) || (ln_tamanho = Integer.parseInt(ls_valor)) < 0 || ln_tamanho > 40) {
				throw new VeSPinpadCompartilhadoException ("Tamanho da trilha 2 ("+ ls_valor +") inv\u00e1lida");
			}
			is_cartao_trilha2 = (ln_tamanho == 0) ? null : new String(ah_buffer, 89, ln_tamanho);

			/** Descriptografando */
			if (is_cartao_trilha2 != null && ib_comunicacao_segura && ln_tamanho >= 16 && ((ln_tamanho = is_cartao_trilha2.indexOf('=')) < 0 || ln_tamanho >= 16)) {

				if (ln_tamanho < 0) {

					is_cartao_trilha2 = PanDecrypt(is_cartao_trilha2);

				}else {

					is_cartao_trilha2 = new StringBuilder(String.valueOf(this.PanDecrypt(is_cartao_trilha2.substring(0, ln_tamanho)))).append(is_cartao_trilha2.substring(ln_tamanho)).toString();

				}

			}

			/** Trilha 3 do cartao */
			if (ib_comunicacao_segura) {

				// A blank block means no track 3.
				is_cartao_trilha3 = new String(ah_buffer, 129, 104);
				is_cartao_trilha3 = (is_cartao_trilha3.trim().isEmpty()) ? null : is_cartao_trilha3;

			}else {

				ls_valor = new String(ah_buffer, 126, 3);
				// An invalid length is only logged and leaves is_cartao_trilha3 unchanged.
				if (VeSUtil.Decimal(ls_valor) && (ln_tamanho = Integer.parseInt(ls_valor)) >= 0 && ln_tamanho <= 104) {

					is_cartao_trilha3 = (ln_tamanho == 0) ? null : new String(ah_buffer, 129, ln_tamanho);

				} else {

					LOGGER.warn("Tamanho da trilha 3 ("+ ls_valor +") inv\u00e1lida");

				}

			}

			/** Numero de sequencia da aplicacao (PAN sequence number) */
			ls_valor = new String(ah_buffer, 254, 2);
			// Two spaces are read as sequence number 00.
			if (ls_valor.equals("  ")) {
				ls_valor = "00";
			}else {
				ls_valor = new String(ah_buffer, 254, 2);
			}
			if (!VeSUtil.Decimal(ls_valor) || (in_pan_sequence_number = new VeSInteger(ls_valor)).intValue() < 0 || in_pan_sequence_number.intValue() > 99) {
				throw new VeSPinpadCompartilhadoException ("N\u00famero de sequencia da aplica\u00e7\u00e3o ("+ ls_valor +") inv\u00e1lido");
			}

			/** Nome da aplicacao */
			is_cartao_aplicacao_titulo = new String(ah_buffer, 256, 16).trim();
			// Titles made only of blanks become null.
			is_cartao_aplicacao_titulo = (is_cartao_aplicacao_titulo.length() == 0) ? null : is_cartao_aplicacao_titulo;

			/** Service Code */
			ls_valor = new String(ah_buffer, 272, 3);
			if (!VeSUtil.Decimal(ls_valor)) {
				throw new VeSPinpadCompartilhadoException ("Service Code ("+ ls_valor +") inv\u00e1lido");
			}
			in_cartao_service_code = new VeSInteger(ls_valor);

			/** Nome no cartao */
			is_cartao_nome = VeSUtil.converterUTF8(ah_buffer, 275, 26).trim();
			is_cartao_nome = (is_cartao_nome.length() == 0) ? null : is_cartao_nome;

			/** Data da validade da aplicacao */
			ls_valor = new String(ah_buffer, 301, 6);
			// The short-circuit replaces spaces with zeros only when the text is not all decimal,
			// so a blank field becomes "000000". A zero date yields null; for example "251231"
			// yields a yyMMdd date. A non-zero invalid date leaves the previous value in place.
			if (VeSUtil.Decimal(ls_valor) || ((ls_valor = VeSString.Replace(ls_valor, " ", "0")).equals("000000"))) {

				if (((ln_tamanho = Integer.parseInt(ls_valor)) == 0) || VBIDatetime.Datetime(ls_valor, "yyMMdd")) {

					try {
						id_cartao_aplicacao_expiracao_data = (ln_tamanho == 0) ? null : new VBIDatetime(ls_valor, "yyMMdd");
					}catch (IllegalArgumentException ioe) {
					}

				}

			}

			/** Numero de identificacao externo do cartao */
			ls_valor = new String(ah_buffer, 307, 2);
			// The external number may be 0..19 characters; length 0 gives null.
			if (!VeSUtil.Decimal(ls_valor) || (ln_tamanho = Integer.parseInt(ls_valor)) < 0 || ln_tamanho > 19) {
				throw new VeSPinpadCompartilhadoException ("Tamanho do n\u00famero do cart\u00e3o ("+ ls_valor +") inv\u00e1lido");
			}
			is_cartao_numero_externo = (ln_tamanho == 0) ? null : new String(ah_buffer, 309, ln_tamanho);

			/** Descriptografando */
			if (is_cartao_numero_externo != null && ib_comunicacao_segura) {

				is_cartao_numero_externo = PanDecrypt(is_cartao_numero_externo);
				CartaoNumeroExternoIngenicoLimpar();

			}

			/** Saldo do cartao */
			try {
				// The balance is read only for the two TIBC type constants; ls_valor is assigned
				// inline so the error message shows the raw 8 characters.
				in_cartao_saldo = (in_cartao_tipo != CARTAO_TIPO_TIBC_V1 && in_cartao_tipo != CARTAO_TIPO_TIBC_V3)
						? null
								: new VeSDecimal(ls_valor = new String(ah_buffer, 328, 8));
			}catch (IllegalArgumentException ioe) {
				throw new VeSPinpadCompartilhadoException ("Saldo do cart\u00e3o ("+ ls_valor +") inv\u00e1lido");
			}

			/** Issuer Country Code */
			ls_valor = new String(ah_buffer, 336, 3);
			// A non-numeric country code is tolerated only for the simulator type, which then
			// keeps the previous value.
			if (VeSUtil.Decimal(ls_valor)) {
				in_cartao_country_issuer = new VeSInteger(ls_valor);
			}else {

				if (in_cartao_tipo != CARTAO_TIPO_CHIP_CONTACTLESS_MAGNETIC_SIMULATOR) {
					throw new VeSPinpadCompartilhadoException ("Issuer Country Code ("+ ls_valor +") inv\u00e1lido");
				}

			}

			/** Informacoes especificas para a rede do adquirente */
			ls_valor = new String(ah_buffer, 339, 3);
			if (!VeSUtil.Decimal(ls_valor)) {
				throw new VeSPinpadCompartilhadoException("Tamanho das informa\u00e7\u00f5es especificas ("+ ls_valor +") da rede adquirente inv\u00e1lido");
			}
			// The data starts at offset 342 and is converted to hex only when the length is
			// positive and the buffer actually holds that many bytes; otherwise the field is null.
			if ((ln_tamanho = Integer.parseInt(ls_valor)) > 0 && ah_buffer.length >= (342 + ln_tamanho)) {

				is_cartao_rede_adquirente_informacao = VeSUtil.ByteToHexa(ah_buffer, 342, 342 + ln_tamanho);

			}else {

				is_cartao_rede_adquirente_informacao = null;

			}

			/** Numero do cartao */
			ls_valor = new String(ah_buffer, 233, 2);
			// Precedence makes this read as non-decimal, or a non-zero length outside 11..19. Zero
			// means the number is absent and may be derived from the tracks below.
			if (!VeSUtil.Decimal(ls_valor) || (ln_tamanho = Integer.parseInt(ls_valor)) != 0 && (ln_tamanho < 11 || ln_tamanho > 19)) {
				throw io_return_code[69].io_exception;
			}
			is_cartao_numero = (ln_tamanho == 0) ? null : new String(ah_buffer, 235, ln_tamanho);

			/** Descriptografando */
			if (is_cartao_numero != null && ib_comunicacao_segura) {

				is_cartao_numero = PanDecrypt(is_cartao_numero);
				CartaoNumeroIngenicoLimpar();

			}

			/** Numero com digito GTIN valido recebe o prefixo 639321 */
			if (is_cartao_numero != null && is_cartao_numero.length() == 13 && is_cartao_trilha2 != null && is_cartao_trilha2.length() == 13) {

				if (VeSUtil.DigitoGtinCalcular(is_cartao_numero.substring(0, 12)).equals(is_cartao_numero.substring(12))) {

					is_cartao_numero = new StringBuilder("639321").append(is_cartao_numero).toString();

				}

			}

			if (is_cartao_numero == null) {
				if (is_cartao_trilha2 != null) {

					// If track 2 has '=', the number is the text before it. Otherwise it is the
					// whole track, or the track with the 639321 prefix when it is 13 characters
					// with a valid GTIN check digit.
					is_cartao_numero = (ln_tamanho = is_cartao_trilha2.indexOf("=")) == -1
							?
								(is_cartao_trilha2.length() != 13 || !VeSUtil.DigitoGtinCalcular(is_cartao_trilha2.substring(0, 12)).equals(is_cartao_trilha2.substring(12)))
									? is_cartao_trilha2 : new StringBuilder("639321").append(is_cartao_trilha2).toString()
							: is_cartao_trilha2.substring(0, ln_tamanho);

				}
				if (is_cartao_numero == null && is_cartao_trilha1 != null) {

					// The first character of track 1 is dropped and the number runs up to '^';
					// without '^' no number is derived.
					is_cartao_numero = (ln_tamanho = is_cartao_trilha1.indexOf("^")) == -1 ? null : is_cartao_trilha1.substring(1, ln_tamanho);

				}
			}
			if (is_cartao_numero != null) {

				// The number is rejected when track 1 contains its first six characters but not
				// the full number, or when track 2 lacks it. Numbers with the 639321 prefix are
				// let through unchanged; only consistent numbers are stripped to digits.
				if ((is_cartao_trilha1 != null && is_cartao_trilha1.contains(is_cartao_numero.substring(0, 6)) && (!is_cartao_trilha1.contains(is_cartao_numero)
)						|| ((is_cartao_trilha2 != null && !is_cartao_trilha2.contains(is_cartao_numero))))) {

					if (!"639321".equals(is_cartao_numero.substring(0, 6))) {
						throw new VeSPinpadCompartilhadoException ("CART\u00c3O INV\u00c1LIDO\n\nCart\u00e3o com trilhas inv\u00e1lidas.");
					}

				}else {

					is_cartao_numero = is_cartao_numero.replaceAll("[^0-9]", "");

				}

			}

		}else {

			// The type is set before validation. The buffer must be exactly 16 bytes beginning
			// with "9555", and then it serves as both track 2 and card number.
			in_cartao_tipo = CARTAO_TIPO_GRUPO[0];

			is_cartao_trilha2 = new String(ah_buffer);
			if (ah_buffer.length != 16 || !is_cartao_trilha2.substring(0, 4).equals("9555")) {
				throw new VeSPinpadCompartilhadoException("Tamanho da \u00e1rea ("+ ah_buffer.length +") de dados resultante da leitura do cart\u00e3o com trilha inv\u00e1lido");
			}
			is_cartao_numero = is_cartao_trilha2;

		}

	}


}
