/*
 * Holds the shared state, constant codes and exception types for a payment pinpad device; it
 * extends VBIDevicePinpad. Public mutable fields carry device identity, per-network versions, the
 * card just read and the transaction in progress, so values written by one step are read by later
 * steps on the same instance. Fixed codes name networks, keys, card types, read outcomes, key
 * modes, chip results and three-letter device commands. The only behaviour shown is the
 * idle-message getter and its length-checked setter. Every failure is reported through a family of
 * nested exceptions rooted at VeSPinpadCompartilhadoException.
 */
package lib.device.pinpad;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import lib.VBIMain;
import lib.VeSUtil;
import lib.comm.VeSComm;
import lib.device.DeviceProgressCallback;
import lib.device.VBIDevicePinpad;
import lib.security.VBISecurity;
import lib.security.VBISecurityException;
import lib.type.VBIDatetime;
import lib.type.VBIMediaType;
import lib.type.VeSDecimal;
import lib.type.VeSException;
import lib.type.VeSInteger;
import lib.type.VeSMethod;
import lib.type.VeSNumber;
import lib.type.VeSString;

public class VeSPinpadCompartilhado extends VBIDevicePinpad
{
  /**
   * Both flags are final and initialised to false, so no code can ever turn them on.
   */
  protected final boolean ib_read = false;
  protected final boolean ib_write = false;
    
	/**
	 * Built from two 16-wide aligned pieces, one for the application name and one for the version.
	 * The same text is shown when the session opens and is sent with CLO, whose length prefix is
	 * taken from this string's actual length.
	 */
    //</editor-fold>
    //<editor-fold defaultstate="collapsed" desc="Propriedades">
  /**
   * The default idle text is the application name and a "v"-prefixed version, each passed through
   * VeSString.Align with width 16. Its length at construction becomes the fixed length that
   * IdleMessageSet enforces from then on.
   */
  private String is_idle_message = 
    VeSString.Align(VBIMain.ApplicationNameGet(), 16, 3) +
    VeSString.Align("v" + VBIMain.ApplicationVersionGet(), 16, 3); 
    /**
     * Fabricante/modelo/firmware/versao de aplicacao do PIN-Pad.
     */
    /**
     * PP_TableLoad upper-cases this name to pick the upload variant, so it must be set first; a
     * null value surfaces there as a wrapped VeSPinpadCompartilhadoException.
     */
	/** Fabricante do dispositivo */
  public String is_pinpad_fabricante_nome = null;
  public String is_pinpad_hardware_modelo = null;
  public final String IdleMessageGet()
  { return is_idle_message; }
  /**
   * Replaces the idle text only when it matches the current text's length exactly and is not blank
   * after VeSString.Trim. For example, if the current text is 32 characters, a 31-character string
   * is rejected, and so is 32 spaces. Because only equal-length values are ever stored, the
   * required length never changes after construction. Null is checked first, so it is rejected
   * without reaching length().
   */
  public final void IdleMessageSet(String as_idle_message) throws VeSPinpadCompartilhadoParameterInvalidException
  { 
    if((as_idle_message == null) || (as_idle_message.length() != is_idle_message.length()) || (VeSString.Trim(as_idle_message).length() <= 0))
      throw new VeSPinpadCompartilhadoParameterInvalidException("Mensagem de inatividade deve estar preenchida e ter " + is_idle_message.length() + " posições");
    
    is_idle_message = as_idle_message;
  }
    /**
     * Se o PIN-Pad atual possui interface de reconhecimento NFC.
     */
  public boolean ib_pinpad_hardware_contactless = false;
    /**
     * Filled from the text after the semicolon in the model field of either GetInfo reply. It is
     * empty when that field has no semicolon.
     */
  public String is_pinpad_hardware_memoria = null;
  public String is_pinpad_firmware_versao = null;
	/**
	 * Compared as text against "1.07" in PP_GetCard_Internal. It must be non-null before a card
	 * read, because String.compareTo(null) throws NullPointerException.
	 */
	/**
	 * Only its first character is compared, against '1', to decide whether multimedia commands are
	 * used.
	 */
    /**
     * Only the first character is compared in this class: a value above '1' selects the Abecs
     * paths. It must be filled by a GetInfo reply before PP_GetInfo(boolean) or PP_MultimediaLoad
     * reads it.
     */
	/** Versao da especificacao do pinpad */
  public String is_pinpad_especificacao_versao = null;
  public String is_pinpad_aplicacao_versao = null;
    /**
     * PP_GetInfo(int) and PP_GetInfoAbecs compare a new reply against this value to decide whether
     * to re-parse everything. Setting it to null forces a full re-read.
     */
  public String is_pinpad_numero_serie = null;
  
  public static final int REDE_GERAL = 0;
  public static final int REDE_AMEX = 1;
  public static final int REDE_REDECARD = 2;
  public static final int REDE_CIELO = 3;
  public static final int REDE_BANRISUL = 4;
  public static final int REDE_GETNET = 5;
  public static final int REDE_ELAVON = 6;
  public static final int REDE_FIRSTDATA = 7;
  public static final int REDE_STONE = 8;
  public static final int REDE_GLOBALPAY = 9;
  public static final int REDE_OTHERS = 10;
    /**
     * RedePesquisar uses a binary search on this array, so it must be sorted in ascending order.
     */
    /**
     * The table loaders start from position 1, so entry 0 is never uploaded; the length also sizes
     * is_rede_nome and the version request.
     */
	/**
	 * REDES and REDES_NOME are parallel: PP_GenericCmd_Internal uses the network id directly as an
	 * index into REDES_NOME when it builds error messages.
	 */
	public final static int[] REDES = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
    /**
     * Acquirer names indexed by the two-digit acquirer number read from TLR/TLI commands; a null
     * slot means the number has no name.
     */
	public final static String[] REDES_NOME = {"todas", "Amex", "Redecard", "Cielo", "Banrisul", "Getnet", "Elavon", "Firstdata", "Stone", "Globalpay", "Outros"};
    /**
     * Retorno do comando GIN, por rede.
     */
  /**
   * Each of these per-network arrays takes its size from REDES.length. Adding an entry to REDES
   * therefore grows all of them together, and a network's position in REDES is its index in every
   * array.
   */
  public int in_rede_return_code[] = new int[VeSPinpadCompartilhado.REDES.length];
    /**
     * Vetor com nome, versao do kernel, versao da Aplicacao e informacao
     * proprietaria por rede.
     */
    /**
     * Indexed by network position like REDES; a non-null name at a position with no AID records
     * makes the loaders send clearing records for that network.
     */
    //NOMES DAS REDES UTILIZADAS PELA APLICAÇÃO
  public String[] is_rede_nome = new String[VeSPinpadCompartilhado.REDES.length];
  public String[] is_rede_aplicacao_versao = new String[VeSPinpadCompartilhado.REDES.length];
  public String[] is_rede_kernel_versao = new String[VeSPinpadCompartilhado.REDES.length];
  public String[] is_rede_adquirente_informacao_proprietaria = new String[VeSPinpadCompartilhado.REDES.length];
    /**
     * Holds the SAM identifier bytes decoded from the hex tail of the GIN reply. A slot is written
     * only when the declared length fits inside the reply.
     */
  /**
   * Only the outer dimension is allocated, so every network's identification starts as a null row
   * until something stores a byte array there.
   */
  public byte[][] ih_rede_sam_identificacao = new byte[VeSPinpadCompartilhado.REDES.length][];
	/**
	 * Records the blocking flag passed to the most recent PP_MethodExecute call.
	 */
  private boolean ib_block_transaction;
  
  /**
   * Key codes compared against bytes read back from the device. Because Java bytes are signed,
   * (byte)0xFF is -1, so KEY_NONE never equals any of the small positive codes below.
   */
  public static final byte KEY_NONE = (byte)0xFF;
  public static final byte KEY_UP = (byte)0x02;
  public static final byte KEY_DOWN = (byte)0x03;
  public static final byte KEY_F1 = (byte)0x04;
  public static final byte KEY_F2 = (byte)0x05;
  public static final byte KEY_F3 = (byte)0x06;
  public static final byte KEY_F4 = (byte)0x07;
  /**
   * Backspace, Enter and Cancel use the ASCII control values BS (0x08), CR (0x0D) and ESC (0x1B).
   */
  public static final byte KEY_BACKSPACE = (byte)0x08;
  public static final byte KEY_ENTER = (byte)0x0D;
  public static final byte KEY_CANCEL = (byte)0x1B;

  /**
   * Lower and upper bounds on the length of a card number (PAN), 11 and 19 characters.
   */
  public static final int PAN_MINIMUM_LENGTH = 11;
  public static final int PAN_MAXIMUM_LENGTH = 19;  
	/** Numero de identificacao externo do cartao */
  public String is_cartao_numero_externo = null;
  public VBIDatetime id_cartao_validade = null;
	/**
	 * Card data consumed by PIN capture. is_cartao_numero must be non-null, and is_cartao_trilha2
	 * is rewritten in place under key index 14.
	 */
    //
    // CARTÃO
    //
	/** Numero do cartao */
  // ***************************************************************************************************
  // TRANSACTION CARD DATA
  // ***************************************************************************************************
    /**
     * Card number and type, both reset to null by InformationCardHolderErase.
     */
  public String is_cartao_numero = null;
	/** Nome do portador do cartao */
  public String is_cartao_nome= null;
	/** Trilha 1 do cartao */
  public String is_cartao_trilha1 = null;
	/** Trilha 2 do cartao */
  /**
   * When both tracks are present, the card number taken from track 2 replaces the one taken from
   * track 1.
   */
  public String is_cartao_trilha2 = null;
	/** Trilha 3 do cartao */
  public String is_cartao_trilha3 = null;
    /**
     * Set by PP_FinishChip_Internal, which reads it to choose the second character of the FNC
     * first argument: "0" when true, "1" when false.
     */
  public boolean ib_cartao_issuer_emvfullgrade = false;
	/**
	 * These card fields are filled from the GCR reply by PP_GetCard_BufferDesformatar.
	 * PP_GetCard_Internal resets only the card number and the stripe and chip read statuses, so
	 * the other fields can still hold values from an earlier read.
	 */
	/** Tipo do cartao */
  /**
   * Holds one of the CARTAO_TIPO_* constants once a card has been read; it stays null beforehand.
   */
  public VeSInteger in_cartao_tipo = null;
  public static final VeSInteger CARTAO_TIPO_MAGNETIC = new VeSInteger(0L);
	/**
	 * These constants are compared by reference against in_cartao_tipo in the parser, so they only
	 * match when CARTAO_TIPO_GRUPO holds these same instances.
	 */
  public static final VeSInteger CARTAO_TIPO_TIBC_V1 = new VeSInteger(1L);
  public static final VeSInteger CARTAO_TIPO_TIBC_V3 = new VeSInteger(2L);
  public static final VeSInteger CARTAO_TIPO_EMV = new VeSInteger(3L);
  public static final VeSInteger CARTAO_TIPO_EASY_ENTRY = new VeSInteger(4L);
  public static final VeSInteger CARTAO_TIPO_CHIP_CONTACTLESS_MAGNETIC_SIMULATOR = new VeSInteger(5L);
  public static final VeSInteger CARTAO_TIPO_EMV_CONTACTLESS = new VeSInteger(6L);
  /**
   * Lists all seven card-type constants in value order, so each entry's index equals its value.
   * For example, CARTAO_TIPO_GRUPO[3] is CARTAO_TIPO_EMV, built from 3L.
   */
  protected static final VeSInteger CARTAO_TIPO_GRUPO[] = new VeSInteger[]{CARTAO_TIPO_MAGNETIC,CARTAO_TIPO_TIBC_V1,CARTAO_TIPO_TIBC_V3,CARTAO_TIPO_EMV,CARTAO_TIPO_EASY_ENTRY,CARTAO_TIPO_CHIP_CONTACTLESS_MAGNETIC_SIMULATOR,CARTAO_TIPO_EMV_CONTACTLESS};
  /**
   * Magnetic-stripe read outcome. Its codes 0–2 are the same numbers as the chip codes below, so a
   * value is meaningful only together with the field it came from.
   */
  public int in_cartao_tarja_leitura_situacao = 0;
  public static final int CARTAO_TARJA_LEITURA_OK = 0;
  public static final int CARTAO_TARJA_LEITURA_FALLBACK = 1;
  public static final int CARTAO_TARJA_LEITURA_SEMSUPORTE = 2;
  public static final int CARTAO_CONTACTLESS_LEITURA_OK = 0;
  /**
   * The contactless failure code is 9, not the next number in sequence after OK (0).
   */
  public static final int CARTAO_CONTACTLESS_LEITURA_FAILURE = 9;
	/**
	 * This is not reset by PP_GetCard_Internal. When it is 0 and the hardware supports
	 * contactless, the GCR request asks for contactless reading.
	 */
    /**
     * Set by PP_GetInfoAbecs to 0 when the hardware reports contactless support, and to 9
     * otherwise.
     */
  public int in_cartao_contactless_situacao = 0;
	/** Situacao da ultima leitura com o chip do cartao (0..4) */
  public int in_cartao_chip_leitura_situacao = 0;
  public static final int CARTAO_CHIP_LEITURA_OK = 0;
  public static final int CARTAO_CHIP_LEITURA_FALLBACK = 1;
  public static final int CARTAO_CHIP_LEITURA_SEMSUPORTE = 2;
	/** Tipo da aplicacao selecionada (0..7 ou 99) */
  /**
   * Left at the int default 0 until assigned, which is the same value as
   * CARTAO_TIPO_APLICACAO_ESPECIFICA.
   */
  public int in_cartao_aplicacao_tipo;
  public static final int CARTAO_TIPO_APLICACAO_ESPECIFICA = 0;
  public static final int CARTAO_TIPO_APLICACAO_CREDITO = 1;
  public static final int CARTAO_TIPO_APLICACAO_DEBITO = 2;
  public static final int CARTAO_TIPO_APLICACAO_MOEDEIRO = 3;
  public static final int CARTAO_TIPO_APLICACAO_CDC = 4;
  public static final int CARTAO_TIPO_APLICACAO_VOUCHER = 5;
  public static final int CARTAO_TIPO_APLICACAO_PRIVATE_LABEL = 6;
  public static final int CARTAO_TIPO_APLICACAO_COMPRE_SAQUE = 7;
  /**
   * The undefined application type is 99, well outside the 0–7 range used by the known types.
   */
  public static final int CARTAO_TIPO_APLICACAO_INDEFINIDA = 99;
	/** Numero de sequencia da aplicacao (PAN sequence number, 00..99) */
  public VeSInteger in_pan_sequence_number = null;
	/** Nome da aplicacao */
  public String is_cartao_aplicacao_titulo = null;
	/**
	 * Data de expiracao da aplicacao
	 */
  public VBIDatetime id_cartao_aplicacao_expiracao_data = null;
	/**
	 * Identificador da rede adquirente
	 * <p>00..99</p>
	 */
  public VeSInteger in_cartao_rede_adquirente = null;
	/**
	 * Informacoes especificas para a rede do adquirente, em hexadecimal
	 */
  public String is_cartao_rede_adquirente_informacao = null;
	/**
	 * Indice do registro da tabela de parametros
	 */
  public VeSInteger in_cartao_registro_indice = null;
	/**
	 * Service Code
	 */
  public VeSInteger in_cartao_service_code = null;
	/**
	 * The null default means unknown. It is cleared back to null at the start of every card read.
	 */
    /**
     * Three-state flag read only when building the GOC frame: null and false both let the
     * withdrawal amount through, while TRUE puts zero in the frame even though
     * in_transacao_valor_saque still keeps the argument.
     */
  public Boolean ib_cartao_auc_informacao_domestic_cashback_allowed = null;
	/** Valor do saldo do cartao */
  public VeSDecimal in_cartao_saldo = null;
	/**
	 * IssuerCountryCode
	 */
  public VeSInteger in_cartao_country_issuer = null;
  public VeSInteger in_tipo_dispositivo = null;

	/**
	 * Set only by a successful CryptographModeConsistir and cleared by WorkingkeyConsistir, so
	 * each mode check allows exactly one key check.
	 */
  private boolean ib_transacao_criptograph_mode_consistir = false;
    /**
     * Read by PP_EncryptBufferAbecs to decide whether to store the returned key identification, so
     * it must be non-null before that call.
     */
    //Modo de criptografia a ser utilizada na transação
    //
    // TRANSAÇÃO
    //
	/**
	 * Tipo de criptografia
	 * <p>0 - Criptografia com WorkingKey de 8 bytes</p>
	 * <p>1 - Criptografia com WorkingKey de 16 bytes</p>
	 * <p>2, 3 - Criptografia com DUKPT</p>
	 */
  public VeSInteger in_transacao_cryptograph_mode = null;
  /**
   * Cryptographic mode codes 0–4, stored through in_transacao_cryptograph_mode. They are int
   * values, while the *_ALLOWED codes below are byte values 1–3 on a separate scale.
   */
  public static final int CRYPTOGRAPH_MODE_MASTERKEY_DES = 0;
  public static final int CRYPTOGRAPH_MODE_MASTERKEY_3DES = 1;
  public static final int CRYPTOGRAPH_MODE_DUKPT_DES = 2;
  public static final int CRYPTOGRAPH_MODE_DUKPT_3DES = 3;
  public static final int CRYPTOGRAPH_MODE_NEWDES = 4;
  public static final int PUBLIC_KEY_CHECK_SUM_STATUS_UNUSED = 0;
  public static final int PUBLIC_KEY_CHECK_SUM_STATUS_OPEN = 1;
  public static final int PUBLIC_KEY_CHECK_SUM_STATUS_DES = 2;
  public static final int PUBLIC_KEY_CHECK_SUM_STATUS_3DES = 3;
  public static final byte CRYPTOGRAPH_MASTERKEY_ALLOWED = 0x01;
  public static final byte CRYPTOGRAPH_DUKPT_ALLOWED = 0x02;
  public static final byte CRYPTOGRAPH_NEWDES_ALLOWED = 0x03;
  /**
   * Allowed length range for a collection prompt, from 1 to 32.
   */
  public static final int COLLECT_PROMPT_MINIMUM_LENGTH = 1;
  public static final int COLLECT_PROMPT_MAXIMUM_LENGTH = 32;
  public boolean ib_transacao_senha_online_verificar = false;
    /**
     * Overwritten by every PP_EncryptBufferAbecs call with the decoded hex of reply tag 804E.
     */
  public byte[] ih_transacao_informacao_criptografada = null;
	/**
	 * 99 key-index slots by 2 columns, filled for modes 2 and 3 only (column = mode − 2).
	 */
    /**
     * First index is the masterkey/DUKPT index (0 to 98), second is the encryption mode minus 2,
     * so mode 2 fills slot 0 and mode 3 fills slot 1.
     */
  /**
   * Indexed first by in_transacao_masterkey_dukpt_indice, so that value must lie in 0..98. The
   * second index is in_transacao_cryptograph_mode minus 2, so mode 2 uses slot 0 and mode 3 uses
   * slot 1.
   */
  /**
   * The reference is final, but the contents can change: 100 outer slots, one per key index 0 to
   * 99, each with two inner slots that start as null byte arrays.
   */
  public final byte[][][] ih_transacao_chave_criptografica_identificacao = new byte[100][2][];
    /**
     * PP_GetInfoAbecs checks this for null before it logs the key map.
     */
    /**
     * Indexed [type][pin_or_data][acquirer-1]; a null at any level, or false, means the key is not
     * available.
     */
  public Boolean[][][] ib_chave_mapa = null;
    /**
     * Kept between calls: PP_GoOnChip_Internal overwrites it only when a non-null amount is
     * passed, so a null amount reuses the value from an earlier call.
     */
  public VeSDecimal in_transacao_valor = null;
    /**
     * Replaced on every GOC call, with a null argument stored as zero.
     */
  public VeSDecimal in_transacao_valor_saque = null;
    /**
     * Formatted as two digits in the GOC frame; the frame reads this field rather than the
     * an_masterkey_dukpt_indice argument.
     */
	/**
	 * Indice da MasterKey ou do registro DUKPT (0..99)
	 */
  public VeSInteger in_transacao_masterkey_dukpt_indice = null;
	/**
	 * WorkingKey
	 */
  public byte[] ih_transacao_workingkey = null;
	/**
	 * Fixed 16-byte buffer that goes into each payload as 32 hex characters.
	 */
    /**
     * Fixed 16-byte buffer whose hex text goes into the GOC frame in place of the ah_workingkey
     * argument; being final, the same array is reused across transactions and only its contents
     * can change.
     */
	/**
	 * WorkingKey (interno)
	 */
  /**
   * A fixed 16-byte buffer owned by this instance. It is kept apart from the public
   * ih_transacao_workingkey, which callers may replace or set to null.
   */
  protected final byte[] ih_transacao_workingkey_internal = new byte[16];
    //
    // REDE ADQUIRENTE
    //
	/**
	 * Filled by RedeAdquirenteInformacaoConsistir; after a successful call it is never null, since
	 * null input becomes an empty string.
	 */
  public String is_rede_adquirente_informacao = null;
    //
    // TRANSAÇÃO - REDE
    //
  public boolean ib_transacao_rede_comunicacao = false;
    /**
     * Hold the arrays returned by TagConsistir in PP_FinishChip_Internal; the FNC frame is built
     * from these fields, not from the raw arguments.
     */
  public byte ih_transacao_tag_mandatory_optional[] = null;
  public byte ih_transacao_tag_final[] = null;
  public byte[] ih_transacao_issuer_script_results = null;
    /**
     * Two-character network response code, checked for exact length 2 before it is stored and
     * copied verbatim into the FNC frame when network communication took place.
     */
  public String is_transacao_resposta_rede = null;
	/**
	 * Both are set to -1 at the start of every card read, before any chip step runs.
	 */
  /**
   * Holds 0, 1 or 2 after a successful GoOnChip decode; any other digit raises an exception.
   */
  /**
   * Outcome of the go-on-chip step: 0 approved, 1 declined, 2 needs online authorisation. The
   * field defaults to 0, which reads as approved until it is assigned.
   */
  public byte in_transacao_resposta_goonchip = 0;
  public static final byte TRANSACAO_RESPOSTA_GOONCHIP_APROVADA = 0;
  public static final byte TRANSACAO_RESPOSTA_GOONCHIP_NEGADA = 1;
  public static final byte TRANSACAO_RESPOSTA_GOONCHIP_ONLINE_AUTORIZAR = 2;
  /**
   * Outcome of the finish-chip step. A decline is split by source: 1 means the pinpad declined and
   * 2 means the network declined.
   */
  public byte in_transacao_resposta_finishchip = 0;
  public static final byte TRANSACAO_RESPOSTA_FINISHCHIP_APROVADA = 0;
  public static final byte TRANSACAO_RESPOSTA_FINISHCHIP_NEGADA_PINPAD = 1;
  public static final byte TRANSACAO_RESPOSTA_FINISHCHIP_NEGADA_REDE = 2;
  public boolean ib_transacao_comprovante_assinar = false;
  public boolean ib_transacao_senha_offline_verificada = false;
  /**
   * Read from a single ASCII digit, so it ranges from 0 to 9.
   */
  /**
   * Count of wrong PINs entered. It has no initialiser, so it starts at 0.
   */
  public int in_transacao_senha_invalida_digitada;
  public boolean ib_transacao_senha_invalida_bloqueada = false;
  public boolean ib_transacao_senha_dispositivo_movel_verificada = false;

	/**
	 * Holds the raw reply of the last generic command; it is nulled first, so it stays null when
	 * validation rejects the command before anything is sent.
	 */
  public byte[] ih_transacao_comando_generico_resposta = null;
	/**
	 * Data part of the last chip reply, with the trailing status removed; nulled at the start of
	 * every chip command.
	 */
  public byte[] ih_chip_comando_resposta = null;
  public String is_chip_comando_codigo_sw1sw2 = null;

  /**
   * Each command mnemonic is exactly three characters long.
   */
  protected static final String COMMAND_OPEN = "OPN";
  protected static final String COMMAND_CLOSE = "CLO";
  protected static final String COMMAND_CLOSE_EXTENDED = "CLX";
  protected static final String COMMAND_DISPLAY = "DSP";
  protected static final String COMMAND_DISPLAY_EXTENDED = "DEX";
  protected static final String COMMAND_GET_KEY = "GKY";
  protected static final String COMMAND_GET_PIN = "GPN";
  protected static final String COMMAND_GET_CARD = "GCR";
  protected static final String COMMAND_REMOVE_CARD = "RMC";
  protected static final String COMMAND_CHECK_EVENT = "CKE";
  protected static final String COMMAND_GO_ON_CHIP = "GOC";
  protected static final String COMMAND_FINISH_CHIP = "FNC";
  protected static final String COMMAND_DIRECT_CHIP = "CHP";
  protected static final String COMMAND_GET_INFORMATION = "GIN";
  protected static final String COMMAND_ENCRYPT_BUFFER = "ENB";
  protected static final String COMMAND_TABLE_LOAD_INIT = "TLI";
  protected static final String COMMAND_TABLE_LOAD_RECORD = "TLR";
  protected static final String COMMAND_TABLE_LOAD_END = "TLE";
  protected static final String COMMAND_GET_DUKPT = "GDU";
  protected static final String COMMAND_GET_TIMESTAMP = "GTS";
  protected static final String COMMAND_NOTIFY_MESSAGE = "NTM";
  protected static final String COMMAND_GENERIC = "GEN";
  protected static final String COMMAND_DEFINE_WKPAN = "DWK";
  protected static final String COMMAND_CHANGE_PARAMETER = "CNG";
  protected static final String COMMAND_PRINT = "PRN";
  
  /**
   * Index into the per-network version data. It starts at REDE_GERAL (0).
   */
  private int in_rede_versao_atual = REDE_GERAL;  
  protected VBIDatetime id_rede_versao[];  
  /**
   * The mask and the initial value are both ten characters long. Read against the mask, the
   * initial value splits into dd=01, MM=01, yyyy=0001 and SS=00.
   */
  public static final String TABELA_VERSAO_MASK = "ddMMyyyySS";  
  public static final String TABELA_VERSAO_INITIAL = "0101000100";
  
	/**
	 * These three tables are passed to PP_TableLoad_Internal when a GCR reply reports that the
	 * tables are outdated.
	 */
    /**
     * Replaced by the arguments of a table load once at least one network finishes without an
     * exception.
     */
  public String is_rede_parametro_aid[][] = null;
  /**
   * Accepted length range for one AID parameter record: at least 124 and at most 346 characters.
   */
  private static final int REDE_PARAMETRO_AID_TAMANHO_MINIMO = 124;
  private static final int REDE_PARAMETRO_AID_TAMANHO_MAXIMO = 346;
  
  private String is_rede_chave_publica[][] = null;
  /**
   * The minimum and maximum are equal, so a public-key record must be exactly 611 characters.
   * Revoked-certificate records below must likewise be exactly 26.
   */
  private static final int REDE_CHAVE_PUBLICA_TAMANHO_MINIMO = 611;
  private static final int REDE_CHAVE_PUBLICA_TAMANHO_MAXIMO = 611;
  
  private String is_rede_certificado_revogado[][] = null;
  private static final int REDE_CERTIFICADO_REVOGADO_TAMANHO_MINIMO = 26;
  private static final int REDE_CERTIFICADO_REVOGADO_TAMANHO_MAXIMO = 26;

	/**
	 * Passed to PP_GetInfo by the no-argument PP_Open.
	 */
    /**
     * Starts true so that the first PP_GetInfo() runs the full sweep. Both the sweep and the
     * switch to Abecs clear it, so later no-argument calls skip the GIN loop.
     */
	/**
	 * Set back to true whenever network 2 receives the K2 generic command.
	 */
  private boolean ib_getinfo_full = true;
    /**
     * Stored once by the constructor and never reassigned; it is protected, so subclasses read it
     * directly.
     */
	// Recebe as mensagens de progresso destinadas ao operador
    /**
     * Receives one message per uploaded or cleared record, so it must be non-null during table
     * loading.
     */
    //
    // JANELA DE PROGRESSO
    //
	/**
	 * Dereferenced without a null check by PP_MethodExecute and PP_GenericCmd, so it must be set
	 * before any command runs.
	 */
  /**
   * Declared final without an initialiser, so every constructor must assign it exactly once.
   */
  protected final DeviceProgressCallback io_wnd_progress;
  /**
   * Two slots that start null.
   */
  private final byte[][] ih_key_pan = new byte[2][];
	/**
	 * False by default. When true, PIN capture pads the card number and passes it through
	 * DataDecrypt before sending.
	 */
	/**
	 * When true, the parser decrypts tracks 1 and 2 and both card numbers, and reads track 3 as a
	 * fixed 104-character block instead of using its length prefix.
	 */
  /**
   * Selects the magnetic-track layout in PP_ChekEvent_BufferDesformatar and whether track data
   * before the separator goes through PanDecrypt; it starts false.
   */
  private boolean ib_comunicacao_segura = false;
	/**
	 * The three message tables are filled once in the static initializer and never changed
	 * afterwards.
	 */
  /**
   * These service maps are static final and created here, before the static initializer that
   * fills them.
   */
	private final static TreeMap<String, String> SERVICO_COLETAR = new TreeMap<String, String>();
	private final static TreeMap<String, String> SERVICO_MOSTRAR = new TreeMap<String, String>();
	private final static TreeMap<String, String> SERVICO_PERGUNTAR = new TreeMap<String, String>();
  /**
   * Key-type codes held as two-character strings, not numbers, so they are compared as text.
   */
  private static final String TIPO_CHAVE_MK_TDES_DAT_ECB = "10";
  private static final String TIPO_CHAVE_MK_TDES_DAT_CBC = "11";
  private static final String TIPO_CHAVE_DUKPT_TDES_DAT_ECB = "50";
  private static final String TIPO_CHAVE_DUKPT_TDES_DAT_CBC = "51";
    /**
     * Set only at the end of the constructor, after the return-code table is built.
     */
  private PinpadConfiguracaoComunicacao pinpadConfiguracaoComunicacao;
	/**
	 * Set to true by the public PP_Abort() instead of sending anything to the device at once.
	 */
  private boolean isExecutandoAbortComandoBlocante;
  
  /**
   * Root of the hierarchy: catching it catches every exception below. Its four constructors match
   * VeSException's, so a subclass can pass a message, a wrapped cause, both, or a message with an
   * int code.
   */
	/**
	 * Error type for every failure this class raises, whether it is a rejected argument, a
	 * malformed reply or an error carried back in io_rc.
	 */
    /**
     * Base failure type of this class. PP_GetInfo(int) catches it to log and skip a single
     * network.
     */
    //<editor-fold defaultstate="collapsed" desc="Enumeradores e Construtores">
    /**
     * Thrown by every input and state check in this class; each constructor only forwards to the
     * matching VeSException constructor, including the message-plus-code form.
     */
	/**
	 * Base error for every pinpad failure here; PP_MethodExecute wraps any other exception from a
	 * blocking command in this type, so callers need catch only this family.
	 */
	/**
	 * Carries all validation and parsing failures of this class; the constructors only forward to
	 * VeSException.
	 */
  // ***************************************************************************************************
    // Pinpad Exception
  // ***************************************************************************************************
  /**
   * Common base for every pinpad error, so one catch of this type handles all of them. The
   * (String, int) constructor passes a numeric code on to VeSException alongside the message.
   */
  public static class VeSPinpadCompartilhadoException extends VeSException
  {
    public VeSPinpadCompartilhadoException(String as_message)
    { super(as_message); }
    public VeSPinpadCompartilhadoException(Throwable ao_cause)
    { super(ao_cause); }
    public VeSPinpadCompartilhadoException(String as_message, Throwable ao_cause)
    { super(as_message, ao_cause); }
    /**
     * Only the root offers the code form, and no subclass exposes it. A numeric code therefore
     * reaches VeSException only when this root type itself is thrown.
     */
        /**
         * Carries a numeric code alongside the message for callers that need to tell failures
         * apart.
         */
    public VeSPinpadCompartilhadoException(String as_message, int an_code)
    { super(as_message, an_code); }
  }
  
  /**
   * The constructor is private, so only this class and its nested classes can create this
   * exception, always wrapping the cause.
   */
  public static class VeSPinpadCompartilhadoNotConnectedException extends VeSPinpadCompartilhadoException
  {
    private VeSPinpadCompartilhadoNotConnectedException(Throwable ao_cause)
    { super(ao_cause); }
  }
  
  /**
   * Group for chip card conditions; the twelve card types from CardDumb through
   * CardApplicationUnauthorized extend it. The balance, limit and contactless types extend the
   * root instead, so a catch of this group does not cover them.
   */
  /**
   * Its constructors are also private, so callers can catch it but only this class and its nested
   * classes can throw it.
   */
  public static class VeSPinpadCompartilhadoChipCardUserError extends VeSPinpadCompartilhadoException
  {
    /**
     * These constructors are private. Only classes nested in VeSPinpadCompartilhado can extend
     * this type, and code elsewhere cannot create the group type itself, only one of its
     * subclasses.
     */
    private VeSPinpadCompartilhadoChipCardUserError(String as_message)
    { super(as_message); }
    private VeSPinpadCompartilhadoChipCardUserError(Throwable ao_cause)
    { super(ao_cause); }
    private VeSPinpadCompartilhadoChipCardUserError(String as_message, Throwable ao_cause)
    { super(as_message, ao_cause); }
  }
  
    /**
     * Stored in slot 10, for a call made before the operations it depends on. Like most types
     * below, it extends VeSPinpadCompartilhadoException, so one catch of that base covers it.
     */
  public static class VeSPinpadCompartilhadoCallInvalidException extends VeSPinpadCompartilhadoException
  {
    public VeSPinpadCompartilhadoCallInvalidException(String as_message)
    { super(as_message); }
  }

    /**
     * Stored in slot 11, for an invalid argument passed to a PIN-Pad function.
     */
    /**
     * The table loaders catch this subtype and move on to the next network instead of aborting.
     */
  public static class VeSPinpadCompartilhadoParameterInvalidException extends VeSPinpadCompartilhadoException
  {
    public VeSPinpadCompartilhadoParameterInvalidException(String as_message)
    { super(as_message); }
  }

    /**
     * Stored in slot 12, for an operation that ran past its time limit; the table builds it with a
     * message only.
     */
  /**
   * Thrown when a contactless event reports status 0. It extends the base exception, so a handler
   * for VeSPinpadCompartilhadoException also catches it.
   */
  /**
   * A general timeout. It is a sibling, not a parent, of
   * VeSPinpadCompartilhadoCommunicationTimeoutException, so catching one does not catch the other.
   */
  public static class VeSPinpadCompartilhadoTimeoutException extends VeSPinpadCompartilhadoException
  {
    public VeSPinpadCompartilhadoTimeoutException(String as_message)
    { super(as_message); }
        /**
         * Wraps a caught exception as the cause, for timeouts raised outside the table.
         */
    public VeSPinpadCompartilhadoTimeoutException(Exception ao_exception)
    { super(ao_exception); }
  }

  /**
   * Parent of the operator and client cancellation types. Catching this type handles both, while
   * catching a subclass tells them apart.
   */
  public static class VeSPinpadCompartilhadoCanceledException extends VeSPinpadCompartilhadoException
  {
    public VeSPinpadCompartilhadoCanceledException(String as_message)
    { super(as_message); }
  }

	/**
	 * Thrown only by TransactionCanceled, so it marks a cancel that came through the progress
	 * callback rather than a device error.
	 */
    /**
     * Thrown by ReceiveBufferUnformat when the first received byte is 0x04, before any length or
     * CRC check.
     */
  public static class VeSPinpadCompartilhadoCanceledByOperatorException extends VeSPinpadCompartilhadoCanceledException
  {
    public VeSPinpadCompartilhadoCanceledByOperatorException(String as_message)
    { super(as_message); }
  }

    /**
     * Stored in slot 13. This is the one type declared here whose base is
     * VeSPinpadCompartilhadoCanceledException rather than VeSPinpadCompartilhadoException, so a
     * catch of the canceled base also takes it.
     */
  public static class VeSPinpadCompartilhadoCanceledByClientException extends VeSPinpadCompartilhadoCanceledException
  {
    public VeSPinpadCompartilhadoCanceledByClientException(String as_message)
    { super(as_message); }
  }

    /**
     * Stored in slot 14, when the PIN-Pad is opened a second time.
     */
  /**
   * Accepts either a message or a wrapped exception, so a failure raised during opening can be
   * carried as the cause.
   */
  public static class VeSPinpadCompartilhadoAlreadyOpenException extends VeSPinpadCompartilhadoException
  {
    public VeSPinpadCompartilhadoAlreadyOpenException(String as_message)
    { super(as_message); }
        /**
         * Wraps an underlying exception as the cause, for an already-open failure detected while
         * opening.
         */
    public VeSPinpadCompartilhadoAlreadyOpenException(Exception ao_exception)
    { super(ao_exception); }
  }
  
    /**
     * Stored in slot 15, for a call made before the PIN-Pad was opened.
     */
  public static class VeSPinpadCompartilhadoNotOpenException extends VeSPinpadCompartilhadoException
  {
    public VeSPinpadCompartilhadoNotOpenException(String as_message)
    { super(as_message); }
  }

    /**
     * Stored in slot 16, for an internal execution error in the library.
     */
  public static class VeSPinpadCompartilhadoExecutionErrorException extends VeSPinpadCompartilhadoException
  {
    public VeSPinpadCompartilhadoExecutionErrorException(String as_message)
    { super(as_message); }
  }

    /**
     * Stored in slot 17, for a function the PIN-Pad model does not support.
     */
  public static class VeSPinpadCompartilhadoModelInvalidException extends VeSPinpadCompartilhadoException
  {
    public VeSPinpadCompartilhadoModelInvalidException(String as_message)
    { super(as_message); }
  }
  
    /**
     * Stored in slot 18, for a function missing from the PIN-Pad library.
     */
  public static class VeSPinpadCompartilhadoNoFunctionException extends VeSPinpadCompartilhadoException
  {
    public VeSPinpadCompartilhadoNoFunctionException(String as_message)
    { super(as_message); }
  }

    /**
     * Stored in slot 19, when mandatory data for processing is absent.
     */
  public static class VeSPinpadCompartilhadoMandatoryErrorException extends VeSPinpadCompartilhadoException
  {
    public VeSPinpadCompartilhadoMandatoryErrorException(String as_message)
    { super(as_message); }
  }

    /**
     * Stored in slot 21, when writing tables fails, for example for lack of space.
     */
  public static class VeSPinpadCompartilhadoWriteTableErrorException extends VeSPinpadCompartilhadoException
  {
    public VeSPinpadCompartilhadoWriteTableErrorException(String as_message)
    { super(as_message); }
  }

    /**
     * Stored in slot 22, when the acquirer network's application is not present on the PIN-Pad.
     */
    /**
     * Also skipped per network by both table loaders rather than rethrown.
     */
  public static class VeSPinpadCompartilhadoNoApplicationException extends VeSPinpadCompartilhadoException
  {
    public VeSPinpadCompartilhadoNoApplicationException(String as_message)
    { super(as_message); }
  }

    /**
     * Stored in slot 30, for a serial port that is probably busy. The Throwable constructor keeps
     * the original failure as the cause.
     */
  /**
   * Port errors can carry either a message or the underlying Throwable, like the communication
   * error type below.
   */
  public static class VeSPinpadCompartilhadoPortErrorException extends VeSPinpadCompartilhadoException
  {
    public VeSPinpadCompartilhadoPortErrorException(String as_message)
    { super(as_message); }
        /**
         * Accepts any Throwable, not just Exception, so errors from the port layer can be wrapped
         * as well.
         */
    public VeSPinpadCompartilhadoPortErrorException(Throwable ao_throwable)
    { super(ao_throwable); }
  }

  /**
   * Group for communication failures; the underflow and CRC types extend it. Its constructors are
   * public, unlike the chip card group's, so code can also throw the group type itself with a
   * message or a wrapped cause.
   */
    /**
     * Stored in slot 31, for a PIN-Pad that is probably disconnected or has a faulty serial
     * interface; it can also wrap a cause.
     */
    /**
     * Subclass of the base exception, so any catch of the base type also receives communication
     * errors.
     */
  public static class VeSPinpadCompartilhadoCommunicationErrorException extends VeSPinpadCompartilhadoException
  {
    public VeSPinpadCompartilhadoCommunicationErrorException(String as_message)
    { super(as_message); }
    /**
     * Passes the throwable to the root's cause constructor, so an existing exception can be
     * reported under this group type.
     */
        /**
         * Keeps the low-level failure as the cause, so its stack trace stays reachable.
         */
    public VeSPinpadCompartilhadoCommunicationErrorException(Throwable ao_throwable)
    { super(ao_throwable); }
  }
  
    /**
     * Stored in slot 32, for a status the PIN-Pad reports that the code does not recognise.
     */
  /**
   * Both of these derive directly from the base type, so a handler for one does not handle the
   * other.
   */
  public static class VeSPinpadCompartilhadoUnknowStatusException extends VeSPinpadCompartilhadoException
  {
    public VeSPinpadCompartilhadoUnknowStatusException(String as_message)
    { super(as_message); }
  }

    /**
     * Stored in slot 33, for a reply from the PIN-Pad whose format is invalid.
     */
  public static class VeSPinpadCompartilhadoResponseErrorException extends VeSPinpadCompartilhadoException
  {
    public VeSPinpadCompartilhadoResponseErrorException(String as_message)
    { super(as_message); }
  }
  
    /**
     * Stored in slot 34. It differs from the operation timeout of slot 12: this one covers waiting
     * for the PIN-Pad's reply to a blocking command.
     */
  /**
   * Timeout raised during communication. It can wrap the underlying Throwable to keep the original
   * stack.
   */
  public static class VeSPinpadCompartilhadoCommunicationTimeoutException extends VeSPinpadCompartilhadoException
  {
    public VeSPinpadCompartilhadoCommunicationTimeoutException(String as_message)
    { super(as_message); }
        /**
         * Wraps the cause when the timeout surfaces as an exception from the communication layer.
         */
    public VeSPinpadCompartilhadoCommunicationTimeoutException(Throwable ao_throwable)
    { super(ao_throwable); }
  }

  public static class VeSPinpadCompartilhadoInternalErrorException extends VeSPinpadCompartilhadoException
  {
    public VeSPinpadCompartilhadoInternalErrorException(String as_message)
    { super(as_message); }
  }

  /**
   * Card, PIN and chip errors each have their own type, so callers can react to each case
   * separately without parsing messages.
   */
  public static class VeSPinpadCompartilhadoMagneticCardDataErrorException extends VeSPinpadCompartilhadoException
  {
    public VeSPinpadCompartilhadoMagneticCardDataErrorException(String as_message)
    { super(as_message); }
  }

  public static class VeSPinpadCompartilhadoPinErrorException extends VeSPinpadCompartilhadoException
  {
    public VeSPinpadCompartilhadoPinErrorException(String as_message)
    { super(as_message); }
  }

  public static class VeSPinpadCompartilhadoNoCardException extends VeSPinpadCompartilhadoException
  {
    public VeSPinpadCompartilhadoNoCardException(String as_message)
    { super(as_message); }
  }

  /**
   * The last error type, built only from a message. Like every type in this family, it is a
   * VeSPinpadCompartilhadoException and a VeSException.
   */
  public static class VeSPinpadCompartilhadoPinBusyException extends VeSPinpadCompartilhadoException
  {
    public VeSPinpadCompartilhadoPinBusyException(String as_message)
    { super(as_message); }
  }
  

/*
 * Defines the exception hierarchy for pinpad failures as static classes nested inside a
 * VBIDevicePinpad subclass. Every type descends from VeSPinpadCompartilhadoException, which passes
 * its message, cause or numeric code up to VeSException. Two intermediate branches group related
 * failures so that one catch clause covers a whole group: VeSPinpadCompartilhadoChipCardUserError
 * for chip card conditions and VeSPinpadCompartilhadoCommunicationErrorException for link
 * failures. All other types extend the root directly, so only the root or their own type catches
 * them. Java rejects a catch clause for a subtype placed after a clause for its parent, so list
 * subtypes first.
 */
/**
 * The body holds only nested static exception types. Code refers to them as
 * VeSPinpadCompartilhado.X, and because they are static they can be created without a pinpad
 * instance.
 */
  
  /**
   * Extends the root directly, as the three SAM types below also do. None of these belongs to
   * either group, and each takes only a message.
   */
  public static class VeSPinpadCompartilhadoCriptographValidateException extends VeSPinpadCompartilhadoException {
    public VeSPinpadCompartilhadoCriptographValidateException(final String as_message) {
      super(as_message);
    }
  }
  
  public static class VeSPinpadCompartilhadoSamErrorException extends VeSPinpadCompartilhadoException {
    public VeSPinpadCompartilhadoSamErrorException(final String as_message) {
      super(as_message);
    }
  }
  
  public static class VeSPinpadCompartilhadoNoSamException extends VeSPinpadCompartilhadoException {
    public VeSPinpadCompartilhadoNoSamException(final String as_message) {
      super(as_message);
    }
  }
  
  public static class VeSPinpadCompartilhadoSamInvalidException extends VeSPinpadCompartilhadoException {
    public VeSPinpadCompartilhadoSamInvalidException(final String as_message) {
      super(as_message);
    }
  }

  /**
   * First member of the chip card group. Each member takes only a message and can reach the
   * group's private constructor because it is nested in the same outer class.
   */
  public static class VeSPinpadCompartilhadoCardDumbException extends VeSPinpadCompartilhadoChipCardUserError {
    public VeSPinpadCompartilhadoCardDumbException(final String as_message) {
      super(as_message);
    }
  }

  public static class VeSPinpadCompartilhadoCardErrorException extends VeSPinpadCompartilhadoChipCardUserError {
    public VeSPinpadCompartilhadoCardErrorException(final String as_message) {
      super(as_message);
    }
  }
  
  public static class VeSPinpadCompartilhadoCardInvalidException extends VeSPinpadCompartilhadoChipCardUserError {
    public VeSPinpadCompartilhadoCardInvalidException(final String as_message) {
      super(as_message);
    }
  }
  
  public static class VeSPinpadCompartilhadoCardBlockedException extends VeSPinpadCompartilhadoChipCardUserError {
    public VeSPinpadCompartilhadoCardBlockedException(final String as_message) {
      super(as_message);
    }
  }
  
  public static class VeSPinpadCompartilhadoCardUnauthorizedException extends VeSPinpadCompartilhadoChipCardUserError {
    public VeSPinpadCompartilhadoCardUnauthorizedException(final String as_message) {
      super(as_message);
    }
  }
  
  public static class VeSPinpadCompartilhadoCardExpiredException extends VeSPinpadCompartilhadoChipCardUserError {
    public VeSPinpadCompartilhadoCardExpiredException(final String as_message) {
      super(as_message);
    }
  }

  public static class VeSPinpadCompartilhadoCardStructureErrorException extends VeSPinpadCompartilhadoChipCardUserError {
    public VeSPinpadCompartilhadoCardStructureErrorException(final String as_message) {
      super(as_message);
    }
  }
  
  public static class VeSPinpadCompartilhadoCardInvalidatedException extends VeSPinpadCompartilhadoChipCardUserError {
    public VeSPinpadCompartilhadoCardInvalidatedException(final String as_message) {
      super(as_message);
    }
  }
  
  public static class VeSPinpadCompartilhadoCardProblemException extends VeSPinpadCompartilhadoChipCardUserError {
    public VeSPinpadCompartilhadoCardProblemException(final String as_message) {
      super(as_message);
    }
  }
  
  public static class VeSPinpadCompartilhadoCardDataInvalidException extends VeSPinpadCompartilhadoChipCardUserError {
    public VeSPinpadCompartilhadoCardDataInvalidException(final String as_message) {
      super(as_message);
    }
  }
  
  public static class VeSPinpadCompartilhadoCardApplicationUnavailableException extends VeSPinpadCompartilhadoChipCardUserError {
    public VeSPinpadCompartilhadoCardApplicationUnavailableException(final String as_message) {
      super(as_message);
    }
  }
  
  public static class VeSPinpadCompartilhadoCardApplicationUnauthorizedException extends VeSPinpadCompartilhadoChipCardUserError {
    public VeSPinpadCompartilhadoCardApplicationUnauthorizedException(final String as_message) {
      super(as_message);
    }
  }
  
  /**
   * The balance and limit types sit outside the chip card group despite their Card prefix. Code
   * that handles card user errors by catching VeSPinpadCompartilhadoChipCardUserError will not see
   * them.
   */
  public static class VeSPinpadCompartilhadoCardNoBalanceException extends VeSPinpadCompartilhadoException {
    public VeSPinpadCompartilhadoCardNoBalanceException(final String as_message) {
      super(as_message);
    }
  }

  public static class VeSPinpadCompartilhadoCardLimitExceededException extends VeSPinpadCompartilhadoException {
    public VeSPinpadCompartilhadoCardLimitExceededException(final String as_message) {
      super(as_message);
    }
  }
  
    /**
     * Carries a return code that falls outside io_return_code or maps to a null entry;
     * ReturnCodeHandler wraps it in an action-9 entry so it is thrown.
     */
  /**
   * Takes only a message. Below the root no type has a code constructor, so any numeric code must
   * be written into the message text.
   */
  public static class VeSPinpadCompartilhadoUnknowErrorCodeException extends VeSPinpadCompartilhadoException {
    public VeSPinpadCompartilhadoUnknowErrorCodeException(final String as_message) {
      super(as_message);
    }
  }
  
  public static class VeSPinpadCompartilhadoCardNotEffectException extends VeSPinpadCompartilhadoException {
    public VeSPinpadCompartilhadoCardNotEffectException(final String as_message) {
      super(as_message);
    }
  }
  
  public static class VeSPinpadCompartilhadoVisaCashInvalidCurrencyException extends VeSPinpadCompartilhadoException {
    public VeSPinpadCompartilhadoVisaCashInvalidCurrencyException(final String as_message) {
      super(as_message);
    }
  }
  
  public static class VeSPinpadCompartilhadoErrorFallBackException extends VeSPinpadCompartilhadoException {
    public VeSPinpadCompartilhadoErrorFallBackException(final String as_message) {
      super(as_message);
    }
  }

  /**
   * The contactless types, from here through the device verification type, all extend the root
   * directly. They parallel the contact card types but are not in the chip card group, so catch
   * each one or catch the root.
   */
  public static class VeSPinpadCompartilhadoCardContactlessCardNotSuportedException extends VeSPinpadCompartilhadoException {
    public VeSPinpadCompartilhadoCardContactlessCardNotSuportedException(final String as_message) {
      super(as_message);
    }
  }

  public static class VeSPinpadCompartilhadoCardContactlessMultipleException extends VeSPinpadCompartilhadoException {
    public VeSPinpadCompartilhadoCardContactlessMultipleException(final String as_message) {
      super(as_message);
    }
  }

  public static class VeSPinpadCompartilhadoCardContactlessCommunicationErrorException extends VeSPinpadCompartilhadoException {
    public VeSPinpadCompartilhadoCardContactlessCommunicationErrorException(final String as_message) {
      super(as_message);
    }
  }

  public static class VeSPinpadCompartilhadoCardContactlessInvalidateException extends VeSPinpadCompartilhadoException {
    public VeSPinpadCompartilhadoCardContactlessInvalidateException(final String as_message) {
      super(as_message);
    }
  }

  public static class VeSPinpadCompartilhadoCardContactlessProblemException extends VeSPinpadCompartilhadoException {
    public VeSPinpadCompartilhadoCardContactlessProblemException(final String as_message) {
      super(as_message);
    }
  }
  
  public static class VeSPinpadCompartilhadoCardContactlessApplicationUnavailableException extends VeSPinpadCompartilhadoException {
    public VeSPinpadCompartilhadoCardContactlessApplicationUnavailableException(final String as_message) {
      super(as_message);
    }
  }
  
  public static class VeSPinpadCompartilhadoCardContactlessApplicationUnauthorizedException extends VeSPinpadCompartilhadoException {
    public VeSPinpadCompartilhadoCardContactlessApplicationUnauthorizedException(final String as_message) {
      super(as_message);
    }
  }
  
  public static class VeSPinpadCompartilhadoCardContactlessInterfaceChangeException extends VeSPinpadCompartilhadoException {
    public VeSPinpadCompartilhadoCardContactlessInterfaceChangeException(final String as_message) {
      super(as_message);
    }
  }
  
  public static class VeSPinpadCompartilhadoCardContactlessDeviceVerificationException extends VeSPinpadCompartilhadoException {
    public VeSPinpadCompartilhadoCardContactlessDeviceVerificationException(final String as_message) {
      super(as_message);
    }
  }
  
  /**
   * Also a direct child of the root, outside both groups.
   */
  public static class VeSPinpadCompartilhadoIssuerPriorityException extends VeSPinpadCompartilhadoException {
    public VeSPinpadCompartilhadoIssuerPriorityException(final String as_message) {
      super(as_message);
    }
  }
  
    /**
     * Signals that the frame is still incomplete (too short, no ETB yet, or CRC bytes missing), so
     * a caller can tell it apart from a malformed frame.
     */
  /**
   * Final, so it cannot have subtypes. As a communication error, both a
   * VeSPinpadCompartilhadoCommunicationErrorException clause and a root clause catch it.
   */
  public static final class VeSPinpadCompartilhadoUnderflowErrorException extends VeSPinpadCompartilhadoCommunicationErrorException {
    public VeSPinpadCompartilhadoUnderflowErrorException(final String as_message) {
      super(as_message);
    }

    /**
     * Cause form: an underflow detected as another exception can be rethrown under this type.
     */
    public VeSPinpadCompartilhadoUnderflowErrorException(final Throwable ao_throwable) {
      super(ao_throwable);
    }
  }

    /**
     * Raised when the two received CRC bytes differ from the CRC computed over the unescaped
     * payload plus ETB.
     */
  /**
   * Also final and in the communication group, but it has only a message constructor, so it cannot
   * wrap a cause.
   */
  public static final class VeSPinpadCompartilhadoCrcErrorException extends VeSPinpadCompartilhadoCommunicationErrorException {
    public VeSPinpadCompartilhadoCrcErrorException(final String as_message) {
      super(as_message);
    }
  }

  /**
   * Final and a direct child of the root, so neither group clause catches it.
   */
  public static final class VeSPinpadCompartilhadoSecurityException extends VeSPinpadCompartilhadoException {
    public VeSPinpadCompartilhadoSecurityException(final String as_message) {
      super(as_message);
    }
  }

/*
 * Sets up a PIN-Pad device that talks over a VeSComm link. It declares the exception types the
 * device reports. Its constructor builds a lookup table that maps each numeric PIN-Pad return code
 * to how that code is handled. The table is a fixed array indexed directly by the code, so a
 * code's number is its slot. Each filled slot holds an int, a byte, optional screen text formatted
 * through DisplayFormatar, an operator message and, for failure codes, a ready-made exception of
 * one of the nested types. The constructor hands the link to the superclass, fills the table, and
 * only then stores the progress callback and the communication configuration.
 */
/**
 * Adds return-code handling and exception types on top of VBIDevicePinpad; all of the table setup
 * happens in the one constructor, so every instance carries its own table and its own exception
 * objects.
 */
	/**
	 * Indexed by return code; the parser throws the prebuilt exception of entry 69 when the card
	 * number length is invalid.
	 */
	/**
	 * Indexed directly by the two-digit return code of a type-0 event, so it must have entries up
	 * to index 13.
	 */
    /**
     * Indexed directly by the numeric three-digit return code; null slots count as unknown codes.
     */
    /**
     * Indexed by the return code itself. Slots not assigned below stay null, for example 1 to 3,
     * 9, 23 to 29, 35 to 39, 45, 48, 49, 53 to 59, 88 and 89. Any reader must handle null, and an
     * index of 90 or more, or below zero, throws ArrayIndexOutOfBoundsException.
     */
    protected final VeSPinpadReturnCode[] io_return_code = new VeSPinpadReturnCode[ 90 ];
    /**
     * Starts false; nothing in this constructor changes it.
     */
    private boolean ib_ReturnCodeHandler_processing = false;
    /**
     * Starts null; this constructor does not assign it.
     */
    private byte[] ih_key_security_communication = null;

    /**
     * The argument order is fixed: visibility flag, link, progress callback, configuration. The
     * comm object goes to the superclass and the other references are stored, except the
     * visibility flag, which this constructor does not store. Any exception thrown while the table
     * is built, including from DisplayFormatar, ends construction.
     */
    public VeSPinpadCompartilhado(final boolean ab_visible, VeSComm ao_comm ,final DeviceProgressCallback ao_progress, final PinpadConfiguracaoComunicacao pinpadConfiguracaoComunicacao) throws Exception {
        // Must run first, as Java requires. It means superclass state is in place before
        // DisplayFormatar is called below.
        super( ao_comm );

        // Table of the known PIN-Pad return codes
        io_return_code[ 0 ] = new VeSPinpadReturnCode( ACTION_NOTHING, KEY_ENTER, null, null, null );
        // Slots 0 and 4 to 8 carry no screen text, message or exception. Slots 4 to 8 store their
        // own index as the byte, while slot 0 stores 13.
        io_return_code[ 4 ] = new VeSPinpadReturnCode( ACTION_NOTHING, KEY_F1, null, null, null );
        io_return_code[ 5 ] = new VeSPinpadReturnCode( ACTION_NOTHING, KEY_F2, null, null, null );
        io_return_code[ 6 ] = new VeSPinpadReturnCode( ACTION_NOTHING, KEY_F3, null, null, null );
        io_return_code[ 7 ] = new VeSPinpadReturnCode( ACTION_NOTHING, KEY_F4, null, null, null );
        io_return_code[ 8 ] = new VeSPinpadReturnCode( ACTION_NOTHING, KEY_BACKSPACE, null, null, null );
        // The usual failure pattern: int 9, byte -1, no screen text, the short message "ERRO
        // PINPAD", and an exception whose text has a heading, a blank line, then the detail. Each
        // exception is created here, once per device object, not when the code is later reported.
        io_return_code[ 10 ] = new VeSPinpadReturnCode( ACTION_THROW_EXCEPTION, KEY_NONE, null, "ERRO PINPAD", new VeSPinpadCompartilhadoCallInvalidException   ( "ERRO PINPAD\n\nChamada inválida à função. Operações prévias são necessárias" ));
        io_return_code[ 11 ] = new VeSPinpadReturnCode( ACTION_THROW_EXCEPTION, KEY_NONE, null, "ERRO PINPAD", new VeSPinpadCompartilhadoParameterInvalidException( "ERRO PINPAD\n\nParâmetro inválido passado à função" ));
        // Carries its own short message instead of "ERRO PINPAD"; its exception text has no
        // heading line.
        io_return_code[ 12 ] = new VeSPinpadReturnCode( ACTION_THROW_EXCEPTION, KEY_NONE, null, "TEMPO ESGOTADO OPERACAO", new VeSPinpadCompartilhadoTimeoutException ( "Esgotado o tempo máximo estipulado para a operação" ));
        // Differs from its neighbours in three ways: the byte is 27 instead of -1, it has
        // formatted screen text, and it is the only exception slot with a null short message.
        io_return_code[ 13 ] = new VeSPinpadReturnCode( ACTION_THROW_EXCEPTION, KEY_CANCEL, DisplayFormatar( "Operação\nCancelada" ), null, new VeSPinpadCompartilhadoCanceledByClientException ( "Operação cancelada pelo cliente" ));
        io_return_code[ 14 ] = new VeSPinpadReturnCode( ACTION_THROW_EXCEPTION, KEY_NONE, null, "ERRO PINPAD", new VeSPinpadCompartilhadoAlreadyOpenException  ( "ERRO PINPAD\n\nPIN-Pad já aberto" ));
        io_return_code[ 15 ] = new VeSPinpadReturnCode( ACTION_THROW_EXCEPTION, KEY_NONE, null, "ERRO PINPAD", new VeSPinpadCompartilhadoNotOpenException      ( "ERRO PINPAD\n\nPIN-Pad não foi aberto" ));
        io_return_code[ 16 ] = new VeSPinpadReturnCode( ACTION_THROW_EXCEPTION, KEY_NONE, null, "ERRO PINPAD", new VeSPinpadCompartilhadoExecutionErrorException( "ERRO PINPAD\n\nErro interno de execução - problema de implementação da biblioteca (software)" ));
        io_return_code[ 17 ] = new VeSPinpadReturnCode( ACTION_THROW_EXCEPTION, KEY_NONE, null, "ERRO PINPAD", new VeSPinpadCompartilhadoModelInvalidException   ( "ERRO PINPAD\n\nFunção não suportada pelo modelo de PIN-Pad" ));
        io_return_code[ 18 ] = new VeSPinpadReturnCode( ACTION_THROW_EXCEPTION, KEY_NONE, null, "ERRO PINPAD", new VeSPinpadCompartilhadoNoFunctionException   ( "ERRO PINPAD\n\nFunção não disponível na biblioteca do PIN-Pad" ));
        io_return_code[ 19 ] = new VeSPinpadReturnCode( ACTION_THROW_EXCEPTION, KEY_NONE, null, "ERRO PINPAD", new VeSPinpadCompartilhadoMandatoryErrorException   ( "ERRO PINPAD\n\nAusência de dado mandatório para processamento" ));
        // The only slot with int 1. It has a short message but no exception, so a reader that
        // expects an exception from every non-zero entry gets null here.
        io_return_code[ 20 ] = new VeSPinpadReturnCode( ACTION_UPDATE_TABLE, KEY_NONE, null, "TABELA EXPIRADA", null );
        io_return_code[ 21 ] = new VeSPinpadReturnCode( ACTION_THROW_EXCEPTION, KEY_NONE, null, "ERRO PINPAD", new VeSPinpadCompartilhadoWriteTableErrorException( "ERRO PINPAD\n\nErro ao tentar gravar tabelas (falta de espaço, por exemplo)" ));
        io_return_code[ 22 ] = new VeSPinpadReturnCode( ACTION_THROW_EXCEPTION, KEY_NONE, null, "ERRO PINPAD", new VeSPinpadCompartilhadoNoApplicationException ("ERRO PINPAD\n\nAplicação da rede adquirente não existe no PIN-Pad" ));
        // Slots 30 to 34 form the communication group; 23 to 29 are left null.
        io_return_code[ 30 ] = new VeSPinpadReturnCode( ACTION_THROW_EXCEPTION, KEY_NONE, null, "ERRO PINPAD", new VeSPinpadCompartilhadoPortErrorException      ( "ERRO PINPAD\n\nErro de comunicação: porta serial do PIN-Pad provavelmente ocupada" ));
        io_return_code[ 31 ] = new VeSPinpadReturnCode( ACTION_THROW_EXCEPTION, KEY_NONE, null, "ERRO PINPAD", new VeSPinpadCompartilhadoCommunicationErrorException      ( "ERRO PINPAD\n\nErro de comunicação: PIN-Pad provavelmente desconectado ou problemas com a interface serial" ));
        io_return_code[ 32 ] = new VeSPinpadReturnCode( ACTION_THROW_EXCEPTION, KEY_NONE, null, "ERRO PINPAD", new VeSPinpadCompartilhadoUnknowStatusException      ( "ERRO PINPAD\n\nStatus informado pelo PIN-Pad não é conhecido" ));
        io_return_code[ 33 ] = new VeSPinpadReturnCode( ACTION_THROW_EXCEPTION, KEY_NONE, null, "ERRO PINPAD", new VeSPinpadCompartilhadoResponseErrorException      ( "ERRO PINPAD\n\nMensagem recebida do PIN-Pad possui formato inválido" ));
        // Like slot 12, it uses a specific timeout message rather than "ERRO PINPAD".
        io_return_code[ 34 ] = new VeSPinpadReturnCode( ACTION_THROW_EXCEPTION, KEY_NONE, null, "TEMPO ESGOTADO COMUNICACAO", new VeSPinpadCompartilhadoCommunicationTimeoutException( "Tempo esgotado ao esperar pela resposta do PIN-Pad (no caso de comando blocantes)" ));
        // Slots 40 to 47 cover PIN-Pad and card-reading errors; 35 to 39 are left null.
        io_return_code[ 40 ] = new VeSPinpadReturnCode( ACTION_THROW_EXCEPTION, KEY_NONE, null, "ERRO PINPAD", new VeSPinpadCompartilhadoInternalErrorException    ( "ERRO PINPAD\n\nErro interno do PIN-Pad" ));
        // The first slot with both screen text and a short message. The screen text breaks lines
        // with a newline, while the short message uses a space for the same words.
        io_return_code[ 41 ] = new VeSPinpadReturnCode( ACTION_THROW_EXCEPTION, KEY_NONE, DisplayFormatar( "ERRO DE LEITURA\nTENTE NOVAMENTE" ), "ERRO DE LEITURA TENTE NOVAMENTE", new VeSPinpadCompartilhadoMagneticCardDataErrorException( "ERRO DE LEITURA TENTE NOVAMENTE\n\nErro de leitura do cartão magnético" ));
        io_return_code[ 42 ] = new VeSPinpadReturnCode( ACTION_THROW_EXCEPTION, KEY_NONE, null, "ERRO PINPAD", new VeSPinpadCompartilhadoPinErrorException       ( "ERRO PINPAD\n\nErro na captura do PIN - MasterKey pode não estar presente" ));
        io_return_code[ 43 ] = new VeSPinpadReturnCode( ACTION_THROW_EXCEPTION, KEY_NONE, DisplayFormatar( "CARTAO REMOVIDO" ), "CARTAO REMOVIDO", new VeSPinpadCompartilhadoNoCardException       ( "CARTAO REMOVIDO\n\nNão há cartão inteligente presente no acoplador" ));
        io_return_code[ 44 ] = new VeSPinpadReturnCode( ACTION_THROW_EXCEPTION, KEY_NONE, null, "PINPAD OCUPADO TENTE NOVAMENTE", new VeSPinpadCompartilhadoPinBusyException( "PINPAD OCUPADO TENTE NOVAMENTE\n\nPIN-Pad não pode processar a captura de PIN temporariamente devido a questões de segurança.\n(como quando é atingido o limite de capturas dentro de um intervalo de tempo)" ));
        // Slot 45 is skipped. Slots 46 and 47 use sentence-case short messages that repeat their
        // exception text exactly.
        io_return_code[ 46 ] = new VeSPinpadReturnCode( ACTION_THROW_EXCEPTION, KEY_NONE, DisplayFormatar( "ERRO VALIDACAO\nCRIPTOGRAFIA"       ), "Erro genérico de validação criptográfica", new VeSPinpadCompartilhadoCriptographValidateException   ( "Erro genérico de validação criptográfica" ));
        io_return_code[ 47 ] = new VeSPinpadReturnCode( ACTION_THROW_EXCEPTION, KEY_NONE, DisplayFormatar( "ERRO SEGURANCA"               ), "Operação finalizada por motivo de segurança" , new VeSPinpadCompartilhadoSecurityException               ( "Operação finalizada por motivo de segurança" ));
        // Slots 50 to 52 share the same short message, so only the exception type tells the three
        // codes apart.
        io_return_code[ 50 ] = new VeSPinpadReturnCode( ACTION_THROW_EXCEPTION, KEY_NONE, null, "PROBL. MOD. SAM LIGUE HELP DESK", new VeSPinpadCompartilhadoSamErrorException        ( "PROBLEMA MODULO SAM - LIGUE HELP DESK\n\nErro genérico no módulo (SAM)" ));
        io_return_code[ 51 ] = new VeSPinpadReturnCode( ACTION_THROW_EXCEPTION, KEY_NONE, null, "PROBL. MOD. SAM LIGUE HELP DESK", new VeSPinpadCompartilhadoNoSamException         ( "PROBLEMA MODULO SAM - LIGUE HELP DESK\n\nSAM ausente, \"mudo\", ou com erro de comunicação" ));
        io_return_code[ 52 ] = new VeSPinpadReturnCode( ACTION_THROW_EXCEPTION, KEY_NONE, null, "PROBL. MOD. SAM LIGUE HELP DESK", new VeSPinpadCompartilhadoSamInvalidException           ( "PROBLEMA MODULO SAM - LIGUE HELP DESK\n\nSAM inválido, desconhecido ou com problemas" ));
        // Slots 60 to 69 form the chip-card group. Several of them reuse the screen text
        // "CARTAO\nINVALIDO", so screen text does not identify a code either.
        io_return_code[ 60 ] = new VeSPinpadReturnCode( ACTION_THROW_EXCEPTION, KEY_NONE, DisplayFormatar( "CARTAO COM ERRO\nOU MAL INSERIDO" ), "CARTAO COM ERRO OU MAL INSERIDO", new VeSPinpadCompartilhadoCardDumbException("CARTAO COM ERRO OU MAL INSERIDO\nRETIRE E PASSE O CARTÃO\n\nCartão não responde (\"mudo\") ou CHIP não presente" ));
        io_return_code[ 61 ] = new VeSPinpadReturnCode( ACTION_THROW_EXCEPTION, KEY_NONE, DisplayFormatar( "CARTAO COM ERRO\nOU MAL INSERIDO" ), "CARTAO COM ERRO OU MAL INSERIDO", new VeSPinpadCompartilhadoCardErrorException  ("CARTAO COM ERRO OU MAL INSERIDO\nRETIRE E PASSE O CARTÃO\n\nErro de comunicação do PIN-Pad com o cartão inteligente" ));
        io_return_code[ 62 ] = new VeSPinpadReturnCode( ACTION_THROW_EXCEPTION, KEY_NONE, DisplayFormatar( "CARTAO\nINVALIDO" ),                       "CARTAO INVALIDO", new VeSPinpadCompartilhadoCardInvalidException("CARTAO INVALIDO\n\nCartão do tipo inválido ou desconhecido, não pode ser tratado (não é EMV nem TIBC v1)" ));
        // Slot 79 reuses this exception type, so slots 63 and 79 both produce
        // VeSPinpadCompartilhadoCardBlockedException.
        io_return_code[ 63 ] = new VeSPinpadReturnCode( ACTION_THROW_EXCEPTION, KEY_NONE, DisplayFormatar( "CARTAO\nBLOQUEADO" ),                     "CARTAO BLOQUEADO", new VeSPinpadCompartilhadoCardBlockedException("CARTAO BLOQUEADO\n\nCartão bloqueado por número excessivo de senhas incorretas (somente para Easy-Entry TIBC v1)." ));
        io_return_code[ 64 ] = new VeSPinpadReturnCode( ACTION_THROW_EXCEPTION, KEY_NONE, DisplayFormatar( "CARTAO\nINVALIDO" ),                       "CARTAO INVALIDO", new VeSPinpadCompartilhadoCardUnauthorizedException("CARTAO INVALIDO\n\nCartão TIBC v1 não autenticado pelo módulo SAM (somente para Easy-Entry TIBC v1)." ));
        io_return_code[ 65 ] = new VeSPinpadReturnCode( ACTION_THROW_EXCEPTION, KEY_NONE, DisplayFormatar( "CARTAO\nVENCIDO" ),                       "CARTAO VENCIDO", new VeSPinpadCompartilhadoCardExpiredException("CARTAO VENCIDO\n\nCartão TIBC v1 expirado (somente para Easy-Entry TIBC v1)." ));
        io_return_code[ 66 ] = new VeSPinpadReturnCode( ACTION_THROW_EXCEPTION, KEY_NONE, DisplayFormatar( "CARTAO\nINVALIDO" ),                       "CARTAO INVALIDO", new VeSPinpadCompartilhadoCardStructureErrorException("CARTAO INVALIDO\n\nCartão com erro de estrutura - arquivos estão faltando" ));
        // Unlike its neighbours, the exception text here is the heading alone, with no blank line
        // and no detail.
        io_return_code[ 67 ] = new VeSPinpadReturnCode( ACTION_THROW_EXCEPTION, KEY_NONE, DisplayFormatar( "CARTAO\nINVALIDADO"          ),                     "CARTAO INVALIDADO", new VeSPinpadCompartilhadoCardInvalidatedException("CARTAO INVALIDADO" ));
        io_return_code[ 68 ] = new VeSPinpadReturnCode( ACTION_THROW_EXCEPTION, KEY_NONE, DisplayFormatar( "CARTAO\nINVALIDO" ),                       "CARTAO INVALIDO", new VeSPinpadCompartilhadoCardProblemException("CARTAO INVALIDO\n\nCartão com problemas.\nEsse status é válido para muitas ocorrências no processamento de cartões\nTIBC v1 e EMV onde o cartão não se comporta conforme o esperado\ne a transação deve ser finalizada." ));
        io_return_code[ 69 ] = new VeSPinpadReturnCode( ACTION_THROW_EXCEPTION, KEY_NONE, DisplayFormatar( "CARTAO\nINVALIDO" ),                       "CARTAO INVALIDO", new VeSPinpadCompartilhadoCardDataInvalidException("CARTAO INVALIDO\n\nO cartão possui dados inválidos ou inconsistentes." ));
        // No screen text here, unlike the rest of the card group around it.
        io_return_code[ 70 ] = new VeSPinpadReturnCode( ACTION_THROW_EXCEPTION, KEY_NONE, null, "MODO INVALIDO, PASSE O CARTAO", new VeSPinpadCompartilhadoCardApplicationUnavailableException("MODO INVALIDO, PASSE O CARTAO\n\nCartão sem nenhuma aplicação disponível para as condições pedidas" ));
        io_return_code[ 71 ] = new VeSPinpadReturnCode( ACTION_THROW_EXCEPTION, KEY_NONE, DisplayFormatar( "CARTAO NÃO\nACEITO" ),                        "CARTAO NÃO ACEITO", new VeSPinpadCompartilhadoCardApplicationUnauthorizedException("CARTAO NÃO ACEITO\n\nSomente para cartão EMV.\nA aplicação selecionada não pode ser utilizada neste terminal\npois o Get Processing Options retornou status '6985'." ));
        io_return_code[ 72 ] = new VeSPinpadReturnCode( ACTION_THROW_EXCEPTION, KEY_NONE, DisplayFormatar( "TRANSACAO NÃO\nAUT. PELO CARTÃO" ),        "SALDO INSUFICIENTE NO MOEDEIRO", new VeSPinpadCompartilhadoCardNoBalanceException("TRANSAÇÃO NÃO AUTORIZADA PELO CARTÃO\n\nSomente para aplicação de moedeiro.\nO saldo do moedeiro é insuficiente para a operação." ));
        io_return_code[ 73 ] = new VeSPinpadReturnCode( ACTION_THROW_EXCEPTION, KEY_NONE, DisplayFormatar( "EXCEDE LIMITE\nPOR TRANSACAO" ),          "EXCEDE LIMITE POR TRANSACAO", new VeSPinpadCompartilhadoCardLimitExceededException("EXCEDE LIMITE POR TRANSACAO\n\nSomente para a aplicação de moedeiro.\nO limite máximo para a operação foi excedido." ));
        io_return_code[ 74 ] = new VeSPinpadReturnCode( ACTION_THROW_EXCEPTION, KEY_NONE, DisplayFormatar( "CARTAO\nNAO EFETIVO" ),  "CARTAO NAO EFETIVO", new VeSPinpadCompartilhadoCardNotEffectException("CARTAO NAO EFETIVO\n\nCartão ainda não efetivo, data da ativação posterior à data atual." ));
        io_return_code[ 75 ] = new VeSPinpadReturnCode( ACTION_THROW_EXCEPTION, KEY_NONE, DisplayFormatar( "CARTAO POSSUI\nMOEDA INVALIDA" ),         "CARTAO POSSUI MOEDA INVALIDA", new VeSPinpadCompartilhadoVisaCashInvalidCurrencyException("CARTAO POSSUI MOEDA INVALIDA\n\nMoeda inválida." ));
        io_return_code[ 76 ] = new VeSPinpadReturnCode( ACTION_THROW_EXCEPTION, KEY_NONE, DisplayFormatar( "CARTAO\nINVALIDO" ),                      "CARTAO INVALIDO", new VeSPinpadCompartilhadoErrorFallBackException("CARTAO INVALIDO\n\nErro de alto nível de cartão EMV que é passível de fallback para tarja magnética."));
        // Slots 77 and 78 use byte 27, the same as slot 13. Both reuse the exception type of slot
        // 61, so three codes map to VeSPinpadCompartilhadoCardErrorException.
        io_return_code[ 77 ] = new VeSPinpadReturnCode( ACTION_THROW_EXCEPTION, KEY_CANCEL, DisplayFormatar( "VALOR\nINVALIDO"),                      "VALOR INVALIDO PARA TRANSACAO", new VeSPinpadCompartilhadoCardErrorException("VALOR INVALIDO PARA TRANSACAO"));
        io_return_code[ 78 ] = new VeSPinpadReturnCode( ACTION_THROW_EXCEPTION, KEY_CANCEL, DisplayFormatar( "SUPERA\nMAXIMO AID"),                      "SUPERA MAXIMO AID LIDOS", new VeSPinpadCompartilhadoCardErrorException("SUPERA MAXIMO AID LIDOS"));
        io_return_code[ 79 ] = new VeSPinpadReturnCode( ACTION_THROW_EXCEPTION, KEY_NONE, DisplayFormatar( "CARTAO\nBLOQUEADO"),                      "CARTAO BLOQUEADO", new VeSPinpadCompartilhadoCardBlockedException("CARTAO BLOQUEADO"));
        // Slots 80 to 85 form the contactless group, each with its own exception type.
        io_return_code[ 80 ] = new VeSPinpadReturnCode( ACTION_THROW_EXCEPTION, KEY_NONE, DisplayFormatar( "MAIS DE UM\nCARTAO"),                      "MAIS DE UM CARTAO APRESENTADO", new VeSPinpadCompartilhadoCardContactlessMultipleException("MAIS DE UM CARTAO APRESENTADO\n\nMais de um cartão sem contato foi apresentado ao leitor (este código de retorno é opcional e depende da capacidade do equipamento em detectar esta situação)."));
        io_return_code[ 81 ] = new VeSPinpadReturnCode( ACTION_THROW_EXCEPTION, KEY_NONE, DisplayFormatar( "ERRO COMUNICACAO\nCOM O CARTAO"),                      "ERRO DE COMUNICACAO COM O CARTAO", new VeSPinpadCompartilhadoCardContactlessCommunicationErrorException("ERRO DE COMUNICACAO COM O CARTAO\n\nErro de comunicação entre o terminal (antena) e o cartão com chip sem contato."));
        io_return_code[ 82 ] = new VeSPinpadReturnCode( ACTION_THROW_EXCEPTION, KEY_NONE, DisplayFormatar( "CART. INVALIDADO\nUSE CHIP/TARJA"),                      "CARTAO INVALIDADO USE CHIP/TARJA", new VeSPinpadCompartilhadoCardContactlessInvalidateException("CARTAO INVALIDADO USE CHIP/TARJA"));
        io_return_code[ 83 ] = new VeSPinpadReturnCode( ACTION_THROW_EXCEPTION, KEY_NONE, DisplayFormatar( "CARTAO\nCOM PROBLEMAS"),                      "CARTAO COM PROBLEMAS", new VeSPinpadCompartilhadoCardContactlessProblemException("CARTAO COM PROBLEMAS\n\nCartão com problemas.\nEsse status é válido para muitas ocorrências no processamento de cartões\nsem contato em que o cartão não se comporta conforme o esperado e a transação deve ser finalizada."));
        io_return_code[ 84 ] = new VeSPinpadReturnCode( ACTION_THROW_EXCEPTION, KEY_NONE, DisplayFormatar( "MODO INVALIDO\nUSE CHIP"),                      "MODO INVALIDO, USE CHIP", new VeSPinpadCompartilhadoCardContactlessApplicationUnavailableException("MODO INVALIDO, USE CHIP\n\nCartão sem nenhuma aplicação disponível para as condições pedidas."));
        io_return_code[ 85 ] = new VeSPinpadReturnCode( ACTION_THROW_EXCEPTION, KEY_NONE, DisplayFormatar( "NAO ACEITO\nUSE CHIP/TARJA"),                      "NAO ACEITO, USE CHIP/TARJA", new VeSPinpadCompartilhadoCardContactlessApplicationUnauthorizedException("NAO ACEITO, USE CHIP/TARJA\n\nA aplicação selecionada não pode ser utilizada.\n(o Get Processing Options retornou status '6985' ou houve erro no comando Select final),\ne não há outra aplicação compatível na lista de candidatas."));
        // The only exception-bearing slot whose int is 0 instead of 9; the other slots with int 0
        // have no exception.
        io_return_code[ 86 ] = new VeSPinpadReturnCode( ACTION_NOTHING, KEY_NONE, DisplayFormatar( "SIGA INSTRUÇÕES\nNO TELEFONE"),                      "SIGA INSTRUÇÕES NO TELEFONE", new VeSPinpadCompartilhadoCardContactlessDeviceVerificationException("SIGA INSTRUÇÕES NO TELEFONE\n\nPortador deve efetuar operação no seu dispositivo."));
        // The highest filled slot. With an array length of 90, slots 88 and 89 stay null.
        io_return_code[ 87 ] = new VeSPinpadReturnCode( ACTION_THROW_EXCEPTION, KEY_NONE, DisplayFormatar( "TRS. NÃO ACEITA,\nUSE CHIP"),                      "TRS. NÃO ACEITA, USE CHIP", new VeSPinpadCompartilhadoCardContactlessInterfaceChangeException("TRS. NÃO ACEITA, USE CHIP\n\nProcessamento de aproximação do cartão resultou em mudança de interface, utilize chip"));

        // Assigned after the table, so DisplayFormatar and the other calls above run while this
        // field and io_wnd_progress are still null.
        this.pinpadConfiguracaoComunicacao = pinpadConfiguracaoComunicacao;
        // The final field must be assigned on every path through the constructor; it is placed
        // last, next to the configuration.
        io_wnd_progress = ao_progress;
    }


/*
 * Drives a PIN pad over a line protocol of three-letter commands (OPN, CLO, DSP, DEX, PRN, GKY,
 * GCR, RMC), each usually followed by a three-digit payload length and the payload. Public
 * operations wrap private *_Internal methods in VeSMethod objects and run them through
 * PP_MethodExecute, hiding or updating the progress window around the call. Results and
 * cancellation come back through the shared io_rc field, which Abort can overwrite. PP_GetCard
 * fills the public is_cartao_* and in_cartao_* fields that callers read afterwards. A session is
 * expected to start with PP_Open and end with PP_Close, which also erases the cardholder data.
 */

	/**
	 * Immutable outcome of one device exchange. When io_exception is set, the exchange methods
	 * rethrow it instead of parsing the reply.
	 */
	/**
	 * Immutable record of one command outcome; a new instance replaces io_rc instead of any field
	 * being changed.
	 */
    /**
     * One row of the return-code table; in_action 0 makes ReturnCodeHandler extract the data
     * field, 9 makes it throw io_exception, and any other value returns the buffer untouched.
     */
	/**
	 * Immutable result of one exchange. in_action 1 makes PP_GetCard_Internal reload the tables
	 * and retry, and Abort uses 9. A non-null io_exception is thrown by callers that inspect the
	 * result.
	 */
	protected static final class VeSPinpadReturnCode {
        //Ação resultante do processamento
        // Ação a ser tomada frente ao Return Code recebido
		public final int in_action;
        //Tecla que foi pressionada no PIN-Pad
        // A tecla que foi pressionada
		public final byte in_key_pressed;
        //Mensagem do PIN-Pad
        // Texto a ser exibido no display do Pinpad
		public final String is_pinpad_message;
        //Mensagem para o operador
        // Texto a ser exibido para o operador (null = nenhuma mensagem)
		public final String is_operator_message;
        //Exceção gerada no processamento
        // Exception associada ao Return Code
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
	 * Checked after each waiting SendReceive. While it is null, the reply is not parsed and the
	 * method returns without error.
	 */
    //----------------------------------------------------------------------------------------------
    // PP_GoOnChip
    //----------------------------------------------------------------------------------------------
	/**
	 * PP_ListValueGet reads in_key_pressed from this field after each PP_GetKey call, so that call
	 * must replace it with the key just read.
	 */
	// ***************************************************************************************************
	// TRANSACTION RETURN DATA
	// ***************************************************************************************************
    /**
     * Entry for the most recently handled return code, replaced on every ReturnCodeHandler call.
     */
	/**
	 * Shared between the exchange methods and Abort, which can replace it from another thread to
	 * signal cancellation. PP_GetCard_Internal and PP_RemoveCard_Internal read it right after
	 * SendReceive to decide what happened.
	 */
	protected VeSPinpadReturnCode io_rc = null;
	/**
	 * Kept as an array, and PP_Abort compares only its first element with the first reply byte.
	 */
	private static final byte[] EOT = new byte[] {0x04};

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
		io_rc = new VeSPinpadReturnCode(ACTION_THROW_EXCEPTION, KEY_NONE, null, null, new VeSPinpadCompartilhadoCanceledByOperatorException("Operação cancelada"));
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
				.append(as_message).toString().getBytes(StandardCharsets.ISO_8859_1));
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
			case CARTAO_TIPO_APLICACAO_ESPECIFICA:
			case CARTAO_TIPO_APLICACAO_CREDITO:
			case CARTAO_TIPO_APLICACAO_DEBITO:
			case CARTAO_TIPO_APLICACAO_MOEDEIRO:
			case CARTAO_TIPO_APLICACAO_CDC:
			case CARTAO_TIPO_APLICACAO_VOUCHER:
			case CARTAO_TIPO_APLICACAO_PRIVATE_LABEL:
			case CARTAO_TIPO_APLICACAO_COMPRE_SAQUE:
			case CARTAO_TIPO_APLICACAO_INDEFINIDA:
				switch (an_acquirer.intValue()) {
					case REDE_GERAL:
					case REDE_AMEX:
					case REDE_REDECARD:
					case REDE_CIELO:
					case REDE_BANRISUL:
					case REDE_GETNET:
					case REDE_ELAVON:
					case REDE_FIRSTDATA:
					case REDE_STONE:
					case REDE_GLOBALPAY:
					case REDE_OTHERS:
						String ls_send_buffer = "";
						byte[] lh_receive_buffer = null;
						is_cartao_numero = null;
						in_cartao_tarja_leitura_situacao = CARTAO_TARJA_LEITURA_OK;
						in_cartao_chip_leitura_situacao = CARTAO_CHIP_LEITURA_OK;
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
								+ ("1.07".compareTo(is_pinpad_especificacao_versao) >= 0 ? "" : ib_pinpad_hardware_contactless && (in_cartao_contactless_situacao == CARTAO_CONTACTLESS_LEITURA_OK) ? "1" : "0")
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
		// An abort leaves its cancellation in io_rc, which is thrown. Otherwise a non-null io_rc
		// after the exchange is logged as success and a null one as cancellation.
		if (io_rc != null && io_rc.io_exception != null)
			throw io_rc.io_exception;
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
		
		final byte[] lh_receive_buffer = SendReceive(new StringBuilder("CKE").append(VeSNumber.format(ls_send_buffer.length(), "000")).append(ls_send_buffer).toString().getBytes(), true);
		if (io_rc != null) {
			if (io_rc.io_exception != null) {
				// A device-side failure ends the call here, before the reply buffer is parsed.
				throw io_rc.io_exception;
			}
			try {
				PP_ChekEvent_BufferDesformatar(lh_receive_buffer);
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
		// of at most 9. Its first character is the count of accepted entries as one digit.
		if ((an_collect_minimum_length.length == an_collect_maximum_length.length) && (an_collect_minimum_length.length == as_collect_prompt.length) && (an_collect_minimum_length.length >= 0) && (an_collect_minimum_length.length <= 9)) {
			int ln_coletas = 0;
			for (int ln_1 = 0; ln_1 < an_collect_minimum_length.length; ln_1++) {
				// Each accepted entry adds 36 characters: two-digit minimum, two-digit maximum and
				// the prompt padded with spaces and cut to 32. For example, min 4, max 6 and
				// prompt "CPF" give "0406CPF" followed by 29 spaces.
				if ((an_collect_minimum_length[ln_1] >= 0) && (an_collect_maximum_length[ln_1] <= 99) && (an_collect_minimum_length[ln_1] <= an_collect_maximum_length[ln_1]) && (as_collect_prompt[ln_1].length() >= COLLECT_PROMPT_MINIMUM_LENGTH) && (as_collect_prompt[ln_1].length() <= COLLECT_PROMPT_MAXIMUM_LENGTH)) {
					ls_send_buffer += new StringBuilder().append(VeSNumber.format(an_collect_minimum_length[ln_1], "00")).append(VeSNumber.format(an_collect_maximum_length[ln_1], "00")).append((as_collect_prompt[ln_1] + "                                ").substring(0, 32)).toString();
					ln_coletas++;
				}
			}
			ls_send_buffer = VeSNumber.format(ln_coletas, "0") + ls_send_buffer;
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
		ls_send_buffer = new StringBuilder().append(VeSNumber.format(in_transacao_cryptograph_mode, "0")).append(VeSNumber.format(in_transacao_masterkey_dukpt_indice, "00")).append(VeSUtil.ByteToHexa(ih_transacao_workingkey_internal)).append(VeSNumber.format(ls_cartao_numero.length() < PAN_MAXIMUM_LENGTH ? ls_cartao_numero.length() : PAN_MAXIMUM_LENGTH, "00")).append(VeSString.Align(ls_cartao_numero, PAN_MAXIMUM_LENGTH, 1)).append(ls_send_buffer).toString();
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
			if ((in_transacao_cryptograph_mode.intValue() == CRYPTOGRAPH_MODE_DUKPT_DES) || (in_transacao_cryptograph_mode.intValue() == CRYPTOGRAPH_MODE_DUKPT_3DES)) {
				ih_transacao_chave_criptografica_identificacao[an_masterkey_dukpt_indice.intValue()][an_cryptograph_mode.intValue() - 2] = VeSUtil.HexaToByte(lh_receive_buffer, 16, 36);
			}
		}
	}
	
	/**
	 * Mode is checked with limit 2. For example, mode 2 with index 5 gives the payload "205", sent
	 * as "GDU003205".
	 */
	public void PP_GetDukpt(VeSInteger an_cryptograph_mode, VeSInteger an_masterkey_dukpt_indice) throws VeSPinpadCompartilhadoException {
		CryptographModeConsistir(an_cryptograph_mode, CRYPTOGRAPH_DUKPT_ALLOWED);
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
		if ((ah_to_cryptograph != null) && (ah_to_cryptograph.length % 8) == 0) {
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
	

/*
 * Talks to a shared PIN-Pad through SendReceive, using commands built from a three-letter code
 * followed by a length-prefixed payload. The GetInfo path sends GIN to every network in REDES. The
 * general reply for network 0 fills the is_pinpad_* fields, and each other reply fills the
 * per-network arrays. Once network 0 reports a specification version above 1, the sweep switches
 * to the tag-based GIX query. Both paths re-parse only when the reported serial number differs
 * from the stored one, and then load the key map. The same version test gates multimedia upload,
 * which sends MLI, then MLR blocks, then MLE.
 */

    /**
     * PP_GetInfo(int) copies this value into in_rede_return_code after each GIN exchange.
     */
    private int in_return_code;

    /**
     * Realiza a carga do arquivo Multimidia.
     *
     * @param ah_multimidia - Arquivo multimidia.
     * @param ae_type - Tipo de arquivo PNG/JPEG.
     * @return - Nome da imagem no PinPad.
     * @throws
     * lib.device.pinpad.VeSPinpadCompartilhado.VeSPinpadCompartilhadoException
     */
    private final String PP_MultimediaLoad(byte[] ah_multimidia, VBIMediaType ae_type) throws VeSPinpadCompartilhadoException {
        String ls_multimidia_name = null;

        // Only the first character of the specification version is tested. A PIN-Pad at version 1
        // or below is rejected before anything is sent.
        if (is_pinpad_especificacao_versao.charAt(0) > '1') {
            Map<String, byte[]> lo_tmp_tags = new HashMap<>();

            try {
                // The name is "VBI1" followed by the first four hex characters of the content's
                // SHA-1. Identical content therefore always gets the same name.
                ls_multimidia_name = new StringBuilder("VBI1").append(new String(VeSUtil.ByteToHexa(VBISecurity.SHA1Compute(ah_multimidia))).substring(0, 4)).toString();

                lo_tmp_tags.put("001E", ls_multimidia_name.getBytes());
            } catch (VBISecurityException ex) {
                throw new VeSPinpadCompartilhadoException(ex);
            }

            // The 001F header is a 4-byte length, the CRC16 of the data, one type byte (1 for PNG,
            // 2 for JPEG, 3 for anything else) and three zero bytes.
            lo_tmp_tags.put("001F", (byte[]) VeSUtil.ArrayConcatenate(new VeSInteger(ah_multimidia.length).toByteArray(4),
                    VeSUtil.ArrayConcatenate(VBISecurity.CRC16Compute(ah_multimidia),
                            VeSUtil.ArrayConcatenate((ae_type == VBIMediaType.PNG ? new byte[]{0x01}
                                    : ae_type == VBIMediaType.JPEG ? new byte[]{0x02}
                                            : new byte[]{0x03}), new byte[3]))));

            LOGGER.debug("Envia as informacoes sobre o arquivo");

            SendReceive(ComandoMontarByte("MLI", VBIPinpadAbecs.ByteMontar(lo_tmp_tags)), false);

            // The data goes out in 900-byte blocks, and the last block is cut at the array end.
            // For example, 2000 bytes produce blocks starting at 0, 900 and 1800, the last one
            // ending at 2000. Each ComandoMontarByte call here sends its block itself.
            for (int ln_position = 0; ln_position < ah_multimidia.length; ln_position += 900) {
                LOGGER.debug(new StringBuilder("Envia as informacoes sobre o arquivo BLK ").append(ln_position).toString());
                ComandoMontarByte("MLR", "000F", (byte[]) VeSUtil.ArrayTruncate(ah_multimidia, ln_position,
                        (ln_position + 900 < ah_multimidia.length ? ln_position + 900 : ah_multimidia.length))
                );
            }

            // MLE closes the transfer, and its reply is only logged.
            var lh_receive = SendReceive("MLE".getBytes(), false);
            LOGGER.debug(new StringBuilder("MLE ").append(VeSUtil.ByteToHexa(lh_receive)).toString());
        } else {
            throw new VeSPinpadCompartilhadoException("Multimidia nao suportado para este PIN-Pad.");
        }

        return ls_multimidia_name;
    }

    /**
     * Monta o comando, dividindo o buffer hexadecimal em blocos com o tamanho
     * de cada bloco a frente.
     *
     * @param as_commando - Comando a ser enviado.
     * @param as_send_buffer - Buffer a ser enviado.
     * @return - Comando montado.
     */
    protected final byte[] ComandoMontar(String as_commando, String as_send_buffer) {
        // Splits the hex text into pieces of at most 1998 hex characters, which is 999 bytes, the
        // largest count the three-digit prefix below can hold.
        String[] ls_buffer = VeSString.Split(as_send_buffer, (as_send_buffer.length() < 1998 ? as_send_buffer.length() : 1998),
                "000F".getBytes()
        );
        byte[] lh_send_buffer = new byte[0];
        byte[] lh_item_buffer;

        for (String ls_item_buffer : ls_buffer) {
            lh_item_buffer = VeSUtil.HexaToByte(ls_item_buffer);

            // Each piece becomes a three-digit decimal byte count followed by the decoded bytes.
            // For example, "0A0B0C" becomes "003" followed by 0x0A 0x0B 0x0C, and the pieces are
            // concatenated in order.
            lh_send_buffer = (byte[]) VeSUtil.ArrayConcatenate(lh_send_buffer, VeSUtil.ArrayConcatenate(VeSNumber.format(lh_item_buffer.length, "000").getBytes(), lh_item_buffer));
        }

        return (byte[]) VeSUtil.ArrayConcatenate(as_commando.getBytes(), lh_send_buffer);
    }

    /**
     * Monta o comando no formato Abecs.
     *
     * @param as_commando - Comando a ser enviado.
     * @param ah_send_buffer - Buffer a ser enviado.
     * @return - Formato Abecs do comando enviado.
     */
    private final byte[] ComandoMontarByte(String as_commando, byte[] ah_send_buffer) {
        // Produces the command, then the data length as three decimal digits, then the data. For
        // example, a 12-byte buffer with MLI gives "MLI012" followed by the 12 bytes. Nothing is
        // sent here.
        return (byte[]) VeSUtil.ArrayConcatenate(
                as_commando.getBytes(),
                VeSUtil.ArrayConcatenate(
                        VeSNumber.format(ah_send_buffer.length, "000").getBytes(),
                        ah_send_buffer
                )
        );
    }

    /**
     * Monta e envia o comando no formato Abecs com uma tag especial.
     * <p>
     * Tamanho do comando enviado = tamanho dos dados + 2 bytes da tag + 2 bytes
     * do tamanho dos dados.
     * </p>
     *
     * @param as_commando - Comando a ser enviado.
     * @param as_tag_spe - Tag especial para o comando ser executado
     * @param ah_send_buffer - Dados a serem enviados para o comando.
     * @return - Sempre null; a resposta apenas e registrada no log.
     * @throws
     * lib.device.pinpad.VeSPinpadCompartilhado.VeSPinpadCompartilhadoException
     * @throws
     * lib.device.pinpad.VeSPinpadCompartilhado.VeSPinpadCompartilhadoCommunicationErrorException
     */
    private final byte[] ComandoMontarByte(String as_commando, String as_tag_spe, byte[] ah_send_buffer) throws VeSPinpadCompartilhadoCommunicationErrorException, VeSPinpadCompartilhadoException {
        byte[] lh_send_buffer = as_commando.getBytes();
        // The outer length counts the data plus the two tag bytes and the two inner length bytes.
        // For a 900-byte MLR block the header is "MLR904".
        lh_send_buffer = (byte[]) VeSUtil.ArrayConcatenate(lh_send_buffer, VeSNumber.format(ah_send_buffer.length + 4, "000").getBytes());
        lh_send_buffer = (byte[]) VeSUtil.ArrayConcatenate(lh_send_buffer, VeSUtil.HexaToByte(as_tag_spe));
        // The inner length is the data size in hex, aligned to four digits and decoded into two
        // bytes. For 900 this is "0384", which becomes 0x03 0x84.
        lh_send_buffer = (byte[]) VeSUtil.ArrayConcatenate(lh_send_buffer, VeSUtil.HexaToByte(VeSString.Align(new VeSInteger(ah_send_buffer.length).toString(16), 4, 2, "0").toUpperCase()));
        lh_send_buffer = (byte[]) VeSUtil.ArrayConcatenate(lh_send_buffer, ah_send_buffer);

        // Unlike the two-argument overload, this one performs the exchange and only logs the
        // reply.
        var lh_mlr = SendReceive(lh_send_buffer, false);
        LOGGER.debug(VeSUtil.ByteToHexa(lh_mlr));

        return null;
    }

    /**
     * Altera o parametro do PIN-Pad.
     *
     * @param as_parameter
     * @throws
     * lib.device.pinpad.VeSPinpadCompartilhado.VeSPinpadCompartilhadoException
     */
    public void PP_ChangeParameter(String as_parameter) throws VeSPinpadCompartilhadoException {
        // Saves the progress window's visibility so that the finally block can restore it even
        // when CNG fails.
        boolean visible = io_wnd_progress.isVisible();

        try {
            io_wnd_progress.onVisible(false);
            // The payload is prefixed by its length as three decimal digits. For example, "AB" is
            // sent as "CNG002AB".
            SendReceive(new StringBuilder("CNG").append(VeSNumber.format(as_parameter.length(), "000")).append(as_parameter).toString().getBytes());
        } finally {
            io_wnd_progress.onVisible(visible);
        }
    }

    private final int RedePesquisar(int an_rede)
            throws VeSPinpadCompartilhadoException {
        // Arrays.binarySearch returns a negative value for a code that is absent, and that case is
        // rejected below. A successful call returns the code's position in REDES.
        int ln_rede_indice = Arrays.binarySearch(REDES, an_rede);

        if (ln_rede_indice < 0 || ln_rede_indice >= REDES.length || an_rede != REDES[ln_rede_indice]) {
            throw new VeSPinpadCompartilhadoException(new StringBuilder("Rede \"").append(an_rede).append("\" inv\u00e1lida").toString());
        }

        return ln_rede_indice;
    }

    /**
     * Retorna a versao das tabelas da rede.
     *
     * @param an_rede
     * @return
     * @throws
     * lib.device.pinpad.VeSPinpadCompartilhado.VeSPinpadCompartilhadoException
     */
    public VBIDatetime PP_GetTimeStamp(int an_rede) throws VeSPinpadCompartilhadoException {
        // Called only to validate the network code: an unknown code throws before anything is
        // sent.
        RedePesquisar(an_rede);

        String ls_buffer = VeSNumber.format(an_rede, "00");
        // The network is sent as two digits, so its length field is always "002". For example,
        // network 5 produces "GTS00205".
        byte[] lh_receive_buffer = SendReceive(new StringBuilder("GTS").append(VeSNumber.format(ls_buffer.length(), "000")).append(ls_buffer).toString().getBytes());

        VBIDatetime ld_rede_versao = null;

        // The reply must be exactly ten characters in the form ddMMyyyySS. A reply of any other
        // length throws.
        if (lh_receive_buffer.length == 10) {
            try {
                if (!VBIDatetime.Datetime(new String(lh_receive_buffer), "ddMMyyyySS")) {
                    // A ten-character reply that is not a valid ddMMyyyySS datetime falls back to
                    // a fixed datetime built with pattern GyyyyMMdd instead of failing.
                    ld_rede_versao = new VBIDatetime("-00010101", "GyyyyMMdd");
                } else {
                    ld_rede_versao = new VBIDatetime(new String(lh_receive_buffer), "ddMMyyyySS");
                }
            } catch (Exception ex) {
                throw new VeSPinpadCompartilhadoException(new StringBuilder("Vers\u00e3o das tabelas (").append(VeSUtil.ByteToHexa(lh_receive_buffer)).append(") inv\u00e1lida").toString(), ex);
            }
        } else {
            throw new VeSPinpadCompartilhadoException(new StringBuilder("Tamanho da \u00e1rea (").append(lh_receive_buffer.length).append(") com a vers\u00e3o das tabelas para a rede \"").append(an_rede).append("\" inv\u00e1lido").toString());
        }

        return ld_rede_versao;
    }
    /**
     * When false, ReturnCodeHandler skips sending operator messages to io_wnd_progress.
     */
    /**
     * PP_GetInfo(boolean) clears this while querying the networks and sets it back to true when it
     * finishes.
     */
    protected boolean ib_operator_message = true;

    /**
     * Executa o GetInfo do PIN-Pad ja definido na classe.
     *
     * @throws
     * lib.device.pinpad.VeSPinpadCompartilhado.VeSPinpadCompartilhadoException
     */
    public void PP_GetInfo() throws VeSPinpadCompartilhadoException {
        // Reuses the stored flag, so only the first call does a full sweep unless PP_GetInfo(true)
        // is called again.
        PP_GetInfo(ib_getinfo_full);
    }

    /**
     * Executa os tipos especificos de GetInfo no PIN-Pad.
     *
     * @param ab_todas - TRUE para executar o getinfo de todas as redes.
     * @throws
     * lib.device.pinpad.VeSPinpadCompartilhado.VeSPinpadCompartilhadoException
     */
    public void PP_GetInfo(boolean ab_todas) throws VeSPinpadCompartilhadoException {
        ib_operator_message = false;
        ib_getinfo_full = ab_todas;

        // The loop condition also tests the flag, so clearing it inside the body ends the sweep
        // after the current network.
        for (int ln_1 = 0; ln_1 < REDES.length && ib_getinfo_full; ln_1++) {
            PP_GetInfo(ln_1);

            // This depends on the preceding PP_GetInfo(int) call for network 0 having filled the
            // specification version from the general reply.
            if (REDES[ln_1] == REDE_GERAL && is_pinpad_especificacao_versao.charAt(0) > '1') {
                //Especificacao acima da 1: encerra o laco e usa o GetInfo Abecs
                ib_getinfo_full = false;
                // Clearing the serial makes PP_GetInfoAbecs treat the PIN-Pad as new and parse the
                // full GIX reply.
                is_pinpad_numero_serie = null;

                PP_GetInfoAbecs();
            }
        }

        // Still true only when the whole legacy sweep ran without switching to Abecs. In that case
        // the key map is loaded here instead of in PP_GetInfoAbecs.
        if (ib_getinfo_full) {
            //Obtem a lista de chaves ativas no PIN-Pad
            KeymapLoad();

            ib_getinfo_full = false;
        }

        ib_operator_message = true;
    }

    /**
     * Takes a position in REDES, not a network code. Any failure of this class's exception type is
     * logged and swallowed, so one bad network does not stop the sweep, except a first failure of
     * network 0, which is thrown.
     */
    protected final void PP_GetInfo(int an_rede_indice) throws VeSPinpadCompartilhadoException {
        try {
            // The two-digit network code makes the length field always "002". For example, network
            // 0 produces "GIN00200".
            byte[] lh_receive_buffer = SendReceive(new StringBuilder("GIN002").append(VeSNumber.format(REDES[an_rede_indice], "00")).toString().getBytes());
            in_rede_return_code[an_rede_indice] = in_return_code;

            if (REDES[an_rede_indice] == REDE_GERAL) {
                // The general reply for network 0 is a fixed 100-byte layout parsed by
                // PP_GetInfo_Geral_Desmontar.
                if (lh_receive_buffer.length != 100) {
                    throw new VeSPinpadCompartilhadoException(new StringBuilder("Informa\u00e7\u00f5es gerais recebidas inv\u00e1lidas (tamanho=").append(lh_receive_buffer.length).append(").").toString());
                }

                // Re-parses only when no serial is stored or when bytes 80 to 99 differ from it.
                // The log in the finally block runs even if parsing throws.
                if (is_pinpad_numero_serie == null || is_pinpad_numero_serie != null && !is_pinpad_numero_serie.equals(new String(lh_receive_buffer, 80, 20))) {
                    try {
                        PP_GetInfo_Geral_Desmontar(lh_receive_buffer);
                    } finally {
                        LOGGER.info("Getinfo{numeroSerie:'{}', fabricante:'{}', interfaceNFC:'{}', modelo:'{}', memoria:'{}', firmware:'{}', especificacao:'{}', aplicacao:'{}'}",
                                is_pinpad_numero_serie, is_pinpad_fabricante_nome, ib_pinpad_hardware_contactless, is_pinpad_hardware_modelo, is_pinpad_hardware_memoria,
                                is_pinpad_firmware_versao, is_pinpad_especificacao_versao, is_pinpad_aplicacao_versao);
                    }
                }
            } else {
                // Shows progress on the PIN-Pad display with a one-based counter such as "3/7"
                // after the fixed text.
                PP_Display(new StringBuilder("Recuperando info").append(VeSString.Align(new StringBuilder(String.valueOf(an_rede_indice + 1)).append("/").append(REDES.length).toString(), 16, 3)).toString());

                // A network reply needs at least 42 bytes, and bytes 40 and 41 must be decimal,
                // because they hold the SAM length read by PP_GetInfo_Rede_Desmontar.
                if (lh_receive_buffer.length < 42 || (lh_receive_buffer.length >= 42 && !VeSUtil.Decimal(new String(lh_receive_buffer, 40, 2)))) {
                    throw new VeSPinpadCompartilhadoException(new StringBuilder("Informa\u00e7\u00f5es recebidas da rede ").append(REDES_NOME[an_rede_indice]).append(" inv\u00e1lidas (tamanho=").append(lh_receive_buffer.length).append(").").toString());
                }

                PP_GetInfo_Rede_Desmontar(an_rede_indice, lh_receive_buffer);
            }
        } catch (VeSPinpadCompartilhadoException ex) {
            LOGGER.error(new StringBuilder("Falhou o GetInfo da rede ").append(REDES_NOME[an_rede_indice]).toString(), ex);
            // Without the general reply of network 0 there is no specification version to go on.
            if (REDES[an_rede_indice] == REDE_GERAL && is_pinpad_especificacao_versao == null) throw ex;
        }
    }

    /**
     * Fixed layout: manufacturer in bytes 0 to 19, model field in 20 to 39, firmware in 40 to 59,
     * specification in 60 to 63, application in 64 to 79 and serial in 80 to 99. Padding is kept,
     * except that spaces are removed from the model.
     */
    private final void PP_GetInfo_Geral_Desmontar(byte[] ah_receive_buffer) {
        is_pinpad_fabricante_nome = new String(ah_receive_buffer, 0, 20);

        String ls_modelo = new String(ah_receive_buffer, 20, 20);

        // Contactless support is read from the last character of the model field. A 'C' there
        // means true, and a trailing space trims to empty and means false.
        ib_pinpad_hardware_contactless = ls_modelo.substring(ls_modelo.length() - 1).trim().startsWith("C");

        // For a space-padded field "PPX;256K" ending in 'C', the model is "PPX" and the memory is
        // everything after the semicolon, padding and 'C' included.
        is_pinpad_hardware_modelo = ls_modelo.substring(0, (ls_modelo.indexOf(";") == -1 ? ls_modelo.length() : ls_modelo.indexOf(";"))).replace(" ", "");
        is_pinpad_hardware_memoria = ls_modelo.indexOf(";") == -1 ? "" : ls_modelo.substring(ls_modelo.indexOf(";") + 1);
        is_pinpad_firmware_versao = new String(ah_receive_buffer, 40, 20);
        is_pinpad_especificacao_versao = new String(ah_receive_buffer, 60, 4);
        is_pinpad_aplicacao_versao = new String(ah_receive_buffer, 64, 16);
        is_pinpad_numero_serie = new String(ah_receive_buffer, 80, 20);
    }

    protected void PP_GetInfo_Rede_Desmontar(int an_rede_indice, byte[] ah_receive_buffer) {
        // Only 42-byte replies at positions 2 and 3 also fill the EMV fields: the contact kernel
        // from bytes 8 to 19, and the contactless version plus two network entries from bytes 10
        // to 19.
        if ((2 == an_rede_indice) && (ah_receive_buffer.length == 42)) {
            String ls_info = new String(ah_receive_buffer);

            Emv_Icc = ls_info.substring(8, 20);
        } else if ((3 == an_rede_indice) && (ah_receive_buffer.length == 42)) {
            String ls_info = new String(ah_receive_buffer);

            Emv_Ctls = ls_info.substring(10, 14);
            Emv_Ctls_Rede[1] = ls_info.substring(14, 17);
            Emv_Ctls_Rede[2] = ls_info.substring(17, 20);
        }

        // At position 2 the name takes 8 bytes and bytes 8 to 19 are kept as the kernel version.
        // For every other network, the name takes 20 bytes and the kernel version is null.
        is_rede_nome[an_rede_indice] = new String(ah_receive_buffer, 0, (an_rede_indice == 2 ? 8 : 20));
        is_rede_kernel_versao[an_rede_indice] = an_rede_indice == 2 ? new String(ah_receive_buffer, 8, 12) : null;
        is_rede_aplicacao_versao[an_rede_indice] = new String(ah_receive_buffer, 20, 13);
        is_rede_adquirente_informacao_proprietaria[an_rede_indice] = new String(ah_receive_buffer, 33, 7);

        int ln_sam_tamanho = 0;

        // Bytes 40 and 41 give the SAM length in bytes, and it is doubled to count hex characters.
        // For example, "04" reads 8 hex characters from 42 to 49 into 4 bytes. If they do not fit,
        // the slot keeps its previous value.
        if ((ln_sam_tamanho = Integer.parseInt(new String(ah_receive_buffer, 40, 2)) * 2) <= ah_receive_buffer.length - 42) {
            ih_rede_sam_identificacao[an_rede_indice] = VeSUtil.HexaToByte(ah_receive_buffer, 42, 42 + ln_sam_tamanho);
        }
    }

    /**
     * Realiza a desmontagem da variavel de GetInfo Abecs para a classe.
     *
     * @param receiveBuffer
     */
    protected void ppGetInfoDesmontarAbecs(byte[] receiveBuffer) {
        // Tags 8003, 8005 and 8020 are read without a null check, so the reply must contain them.
        // Tags 8021 and 8022 are optional.
        TreeMap<String, String> lo_tmp_tags = VBIPinpadAbecs.Desmontar(receiveBuffer);
        String[] ls_model;

        // The whole raw reply is stored, in hex, as the proprietary information of position 0.
        is_rede_adquirente_informacao_proprietaria[0] = VeSUtil.ByteToHexa(receiveBuffer);

        is_pinpad_numero_serie = lo_tmp_tags.get("8001");

        // Tag 8003 is model and memory separated by ';'. A missing part becomes an empty string.
        ls_model = VeSString.Split(lo_tmp_tags.get("8003"), ";");

        is_pinpad_hardware_modelo = ls_model.length > 0 ? ls_model[0] : "";
        is_pinpad_hardware_memoria = ls_model.length > 1 ? ls_model[1] : "";
        is_pinpad_fabricante_nome = lo_tmp_tags.get("8004");
        // The first character of tag 8005 gives contactless support, and only '1' means true.
        ib_pinpad_hardware_contactless = lo_tmp_tags.get("8005").charAt(0) == '1';
        //'0' = sem visor (null); '1' = FALSE; demais = TRUE
        Visor = lo_tmp_tags.get("8005").charAt(1) == '0' ? null : lo_tmp_tags.get("8005").charAt(1) != '1' ? Boolean.TRUE : Boolean.FALSE;

        Hardware_Software_Versao = lo_tmp_tags.get("8006");

        is_pinpad_especificacao_versao = lo_tmp_tags.get("8007");
        // Tag 8008 is reused as the application version, the firmware version and
        // Hardware_Gerenciadora_Versao.
        is_pinpad_aplicacao_versao = (Hardware_Gerenciadora_Versao = lo_tmp_tags.get("8008"));
        is_pinpad_firmware_versao = Hardware_Gerenciadora_Versao;

        Hardware_Abecs_Versao = lo_tmp_tags.get("8009");
        Hardware_Extencao_Versao = lo_tmp_tags.get("800A");

        Emv_Icc = lo_tmp_tags.get("8010");
        Emv_Ctls = lo_tmp_tags.get("8011");
        // Contactless network slots do not follow tag order: 8014 fills slot 0, 8012 slot 1, 8013
        // slot 2, 8015 slot 3 and 8016 slot 4.
        Emv_Ctls_Rede[1] = lo_tmp_tags.get("8012");
        Emv_Ctls_Rede[2] = lo_tmp_tags.get("8013");
        Emv_Ctls_Rede[0] = lo_tmp_tags.get("8014");
        Emv_Ctls_Rede[3] = lo_tmp_tags.get("8015");
        Emv_Ctls_Rede[4] = lo_tmp_tags.get("8016");

        Part_Number = lo_tmp_tags.get("8002");

        //Lista de tipos de chaves suportadas (tipo de algoritmo)
        Keymap_Mk_3Des_Pin = lo_tmp_tags.get("8032");
        Keymap_Mk_3Des_Data = lo_tmp_tags.get("8033");
        Keymap_Mk_Des_Pin = lo_tmp_tags.get("8030");
        Keymap_Mk_Des_Data = lo_tmp_tags.get("8031");
        Keymap_Dukpt_3Des_Pin = lo_tmp_tags.get("8035");
        Keymap_Dukpt_Des_Pin = lo_tmp_tags.get("8034");
        Keymap_Dukpt_3Des_Data = lo_tmp_tags.get("8036");

        //Suporte a multimidia
        if (lo_tmp_tags.get("8022") != null) {
            // The tag is expanded into 20 flags, but only the first three are copied into
            // Multimidia_Suported.
            boolean[] lb_multimidia_suported = VeSUtil.StringToBoolean(lo_tmp_tags.get("8022"), new boolean[20]);

            Multimidia_Suported[0] = lb_multimidia_suported[0];
            Multimidia_Suported[1] = lb_multimidia_suported[1];
            Multimidia_Suported[2] = lb_multimidia_suported[2];

            LOGGER.debug(new StringBuilder("Multimidia_Suported: ").append(VeSUtil.ByteToHexa(VeSUtil.BooleanToByte(lb_multimidia_suported))).toString());
        }

        // Tag 8020 is cut into two-character pieces for lines and columns. For example, "0216"
        // gives 2 lines and 16 columns.
        String[] ls_display = VeSString.Split(lo_tmp_tags.get("8020"), 2);
        Visor_Linhas = new VeSInteger(ls_display[0]);
        Visor_Colunas = new VeSInteger(ls_display[1]);

        if (lo_tmp_tags.get("8021") != null) {
            // The graphic display tag is trimmed and cut into four-character pieces. For example,
            // "00640128" gives 64 lines and 128 columns.
            String[] ls_display_grafico = VeSString.Split(lo_tmp_tags.get("8021").trim(), 4);
            Visor_Grafico_Linhas = new VeSInteger(ls_display_grafico[0]);
            Visor_Grafico_Colunas = new VeSInteger(ls_display_grafico[1]);
        }
    }

    /**
     * First asks only for the serial, then requests the full GIX reply only when no serial is
     * stored or the reported one differs. This avoids re-parsing an unchanged PIN-Pad.
     */
    public final void PP_GetInfoAbecs() throws VeSPinpadCompartilhadoException {
        var lo_tmp_tags = new TreeMap<String, String>();

        // Tag 0001 carries the list of tags requested, here just 8001, the serial number.
        lo_tmp_tags.put("0001", "8001");

        byte[] lh_receive_buffer = SendReceive(ComandoMontar("GIX", VBIPinpadAbecs.Montar(lo_tmp_tags)));

        lo_tmp_tags = VBIPinpadAbecs.Desmontar(lh_receive_buffer);

        // If a serial is already stored and the short reply lacks tag 8001, nothing is re-read.
        if (is_pinpad_numero_serie == null || lo_tmp_tags.containsKey("8001") && !lo_tmp_tags.get("8001").equals(is_pinpad_numero_serie)) {
            // GIX with no parameters returns the full tag set that ppGetInfoDesmontarAbecs parses.
            // The log in the finally block runs even if parsing throws.
            lh_receive_buffer = SendReceive("GIX".getBytes());

            try {
                ppGetInfoDesmontarAbecs(lh_receive_buffer);
            } finally {
                LOGGER.info("Getinfo{numeroSerie:'{}', fabricante:'{}', interfaceNFC:'{}', modelo:'{}', memoria:'{}', firmware:'{}', especificacao:'{}', aplicacao:'{}'}",
                        is_pinpad_numero_serie, is_pinpad_fabricante_nome, ib_pinpad_hardware_contactless, is_pinpad_hardware_modelo, is_pinpad_hardware_memoria,
                        is_pinpad_firmware_versao, is_pinpad_especificacao_versao, is_pinpad_aplicacao_versao
                );
            }

            //Obtem o timestamp interno do PIN-Pad
            TimeStampGetInternalAbecs();

            //Obtem a lista de chaves ativas no PIN-Pad
            if (is_pinpad_especificacao_versao.charAt(0) > '1') {
                // Chooses the tag-based key map load when the specification version just parsed is
                // above 1, and the legacy load otherwise.
                KeymapLoadAbecs();
            } else {
                KeymapLoad();
            }

            if (ib_chave_mapa != null) {
                try {
                    // Errors while formatting the key map are ignored, so that logging cannot
                    // abort GetInfo.
                    LOGGER.info("Keymap {}", ApresentarMapaChaves());
                } catch (Exception e) {
                }
            }
        }

        // Runs on every call, including when the serial was unchanged and nothing was re-read.
        in_cartao_contactless_situacao = (ib_pinpad_hardware_contactless ? CARTAO_CONTACTLESS_LEITURA_OK : CARTAO_CONTACTLESS_LEITURA_FAILURE);
    }

/*
 * Drives a shared pinpad through text commands, building each request and reading each reply
 * through SendReceive. Encryption packs its inputs into a tag map, sends it as an "EBX" command
 * and stores the returned cipher text and key identification in public fields. Table versions come
 * back through a "GIX" request. Per-network tables are uploaded as TLI/TLR/TLE message sequences,
 * with one variant chosen when the manufacturer name contains "VERIFONE". The upload runs through
 * VeSMethod handles passed to PP_MethodExecute. The key map is held in ib_chave_mapa and read by
 * the two MapaChaveGet overloads.
 */
/**
 * Keeps per-transaction encryption results, the key map and the last uploaded tables as instance
 * state, which the command methods below read and overwrite.
 */
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Métodos Públicos de PINPAD">
    public final void PP_EncryptBufferAbecs(VeSInteger an_cryptograph_mode, VeSInteger an_masterkey_dukpt_indice,
                                            byte[] ah_workingkey, byte[] ah_buffer_number, byte[] ah_buffer_binary)
            throws VeSPinpadCompartilhadoException {
        //Validar o modo de criptografia.
        CryptographModeConsistir(an_cryptograph_mode, (byte) 3);
        //Validar DUKPT.
        MasterkeyDukptIndiceConsistir(an_masterkey_dukpt_indice);
        //Validar a Workingkey.
        WorkingkeyConsistir(ah_workingkey);
        //Validar o buffer de entrada.
        if (ah_buffer_number == null || ah_buffer_number.length % 8 != 0) {
            // The check accepts any length that is a multiple of 8 bytes: 16 bytes passes, 12
            // bytes fails, and an empty array passes.
            throw new VeSPinpadCompartilhadoException("Informação a ser criptografada deve ser fornecida\n"
                                                     +"e ter o tamanho de 8 bytes.");
        }

        //Preenche o hash com as tags que serão necessárias para o comando.
        TreeMap<String, String> lo_tmp_tags = new TreeMap<>();
        // The TreeMap keeps tags ordered by key string, so Montar always receives them in the same
        // order regardless of insertion.
        lo_tmp_tags.put("000F", VeSUtil.ByteToHexa(ah_buffer_number));
        lo_tmp_tags.put("0009", an_masterkey_dukpt_indice.format());

        //Os modos 0 e 1 enviam também a workingkey; os demais não.
        if ((an_cryptograph_mode.compareTo(CRYPTOGRAPH_MODE_MASTERKEY_DES) == 0)
        || (an_cryptograph_mode.compareTo(CRYPTOGRAPH_MODE_MASTERKEY_3DES) == 0)) {
            // Modes 0 and 1 mark tag 0003 as "11" when extra binary data goes in 001D and "10"
            // otherwise, and they always add the working key as 000A.
            if (ah_buffer_binary != null) {
                lo_tmp_tags.put("0003", "11");
                lo_tmp_tags.put("001D", VeSUtil.ByteToHexa(ah_buffer_binary));
            } else lo_tmp_tags.put("0003", "10");
            lo_tmp_tags.put("000A", VeSUtil.ByteToHexa(ah_workingkey));
        } else {
            // Other modes use "51" or "50" and send no working key even though it was validated;
            // mode 2 with no binary data sends only tags 0003, 0009 and 000F.
            if ((ah_buffer_binary != null)) {
                lo_tmp_tags.put("0003", "51");
                lo_tmp_tags.put("001D", VeSUtil.ByteToHexa(ah_buffer_binary));
            } else lo_tmp_tags.put("0003", "50");
        }

        // Montar serialises the tags, ComandoMontar prefixes the "EBX" command, and Desmontar
        // parses the reply back into a tag map that replaces the request map.
        String ls_buffer_in = VBIPinpadAbecs.Montar(lo_tmp_tags);
        byte[] lh_buffer_out = SendReceive(ComandoMontar("EBX", ls_buffer_in));
        lo_tmp_tags = VBIPinpadAbecs.Desmontar(lh_buffer_out);

        //Atualizar os dados de retorno
        ih_transacao_informacao_criptografada = VeSUtil.HexaToByte(lo_tmp_tags.get("804E"));
        //Nos modos de transação 2 e 3 guarda a identificação da chave criptográfica retornada.
        if ((in_transacao_cryptograph_mode.intValue() == CRYPTOGRAPH_MODE_DUKPT_DES)
        || (in_transacao_cryptograph_mode.intValue() == CRYPTOGRAPH_MODE_DUKPT_3DES)) {
            // The slot is picked from the argument, so index 5 with mode 3 writes [5][1]; a
            // missing 804C tag stores null and clears any earlier identification.
            ih_transacao_chave_criptografica_identificacao[an_masterkey_dukpt_indice.intValue()][an_cryptograph_mode.intValue()-2] = lo_tmp_tags.get("804C") != null ? VeSUtil.HexaToByte(lo_tmp_tags.get("804C")) : null;
        }
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Métodos Privados de PINPAD">
    private final void TimeStampGetInternalAbecs() throws VeSPinpadCompartilhadoException {
        // Requests one version tag per network in a single "GIX" command and copies the parsed
        // dates into Map_Table_Version by position.
        SortedMap<String, String> lo_tmp_tags = new TreeMap<>();
        String ls_send_buffer;
        byte[] lh_receive_buffer;

        //Solicita as versões de tabela de todas as redes.
        String ls_tabela_versao[] = VBIPinpadAbecs.IntervaloCriar(VBIPinpadAbecs.PP_TABVER, new VeSInteger(REDES.length));
        lo_tmp_tags.put("0001", VeSUtil.ArrayToString(ls_tabela_versao, ""));
        ls_send_buffer = VBIPinpadAbecs.Montar(lo_tmp_tags);
        lh_receive_buffer = SendReceive(ComandoMontar("GIX", ls_send_buffer));
        lo_tmp_tags = VBIPinpadAbecs.Desmontar(lh_receive_buffer);
        //Garante que somente os índices solicitados sejam buscados no hash 'lo_tmp_tags'.
        for (int ln_rede=0; ln_rede<ls_tabela_versao.length; ln_rede++) {
            // Slot n is filled from the n-th requested tag, and the loop stops at the first
            // requested tag absent from the reply, leaving later slots unchanged.
            if (lo_tmp_tags.containsKey(ls_tabela_versao[ln_rede])) {
                //CASO A DATA VENHA ZERADA OU INVÁLIDA É SETADA COM '00010101'.
                if (!VBIDatetime.Datetime(lo_tmp_tags.get(ls_tabela_versao[ln_rede]), "ddMMyyyySS")) Map_Table_Version[ln_rede] = new VBIDatetime("-00010101", "GyyyyMMdd");
                else Map_Table_Version[ln_rede] = new VBIDatetime(lo_tmp_tags.get(ls_tabela_versao[ln_rede]), "ddMMyyyySS");
            } else break;
        }
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Métodos Pinpad Usados Para Mapear as Chaves">
    //Verifica se a chave está mapeada e disponível.
    public final boolean MapaChaveGet(int an_type, int an_pin_or_data, int an_acquirer) {
        // Each level is null-checked before it is indexed, but range is not checked: acquirer is
        // 1-based, so acquirer 1 reads slot 0, while acquirer 0 or an out-of-range type throws
        // ArrayIndexOutOfBoundsException.
        if (ib_chave_mapa != null && ib_chave_mapa[an_type] != null && ib_chave_mapa[an_type][an_pin_or_data] != null && ib_chave_mapa[an_type][an_pin_or_data][an_acquirer - 1] != null && ib_chave_mapa[an_type][an_pin_or_data][an_acquirer - 1])
            return true;
        return false;
    }

 //Retorna a chave mapeada de uma forma 'formatada'.
    public final String MapaChaveGet() {
        // Stays null when no map has been set, so callers can tell "no map" from "map with no
        // available keys".
        String ls_mapa_chave = null;

        if (ib_chave_mapa != null) {
            // Starting from an empty string makes a map with no true entries return "" rather than
            // null.
            ls_mapa_chave = "";

            // Walks every slot and appends one line per true entry, converting the acquirer back
            // to 1-based; a true value at [0][1][2] is listed as "[0][1][3]".
            for (int ln_type = 0; ln_type < ib_chave_mapa.length; ln_type++)
                for (int ln_pin_data = 0; ib_chave_mapa[ln_type] != null && ln_pin_data < ib_chave_mapa[ln_type].length; ln_pin_data++)
                    for (int ln_acquirer = 0; ib_chave_mapa[ln_type][ln_pin_data] != null && ln_acquirer < ib_chave_mapa[ln_type][ln_pin_data].length; ln_acquirer++) {
                        if (ib_chave_mapa[ln_type] != null && ib_chave_mapa[ln_type][ln_pin_data] != null && ib_chave_mapa[ln_type][ln_pin_data][ln_acquirer]!= null && ib_chave_mapa[ln_type][ln_pin_data][ln_acquirer])
                            ls_mapa_chave += "[" + ln_type + "][" + ln_pin_data + "][" + (ln_acquirer + 1) + "]" + "\n";
                    }

            // Removes the trailing newline, so two entries give "[0][0][1]\n[1][0][2]".
            ls_mapa_chave = ls_mapa_chave.trim();
        }

        return ls_mapa_chave;
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Métodos Pinpad Comuns Internos">
    private final VeSMethod PP_TableLoad_Verifone_Method = new VeSMethod(VeSPinpadCompartilhado.class, this,
            "PP_TableLoad_Verifone_Internal", new Class[]{String[][].class, String[][].class, String[][].class});
    /**
     * These handles find the private loaders by name and parameter types, so renaming either
     * loader or changing its parameters must be mirrored in these strings.
     */
    private final VeSMethod PP_TableLoad_Method = new VeSMethod(VeSPinpadCompartilhado.class, this,
                                                                "PP_TableLoad_Internal", new Class[]{String[][].class, String[][].class, String[][].class});

    /**
     * Runs a full TLI ... TLE session for each network in turn and shows the idle message once
     * every network has been processed or skipped.
     */
    private final void PP_TableLoad_Internal(String[][] as_rede_parametro_aid, String[][] as_rede_chave_publica,
                                             String[][] as_rede_certificado_revogado) throws VeSPinpadCompartilhadoException {
        String ls_buffer;
        String ls_mensagem;
        int ln_registro;

        // Position 0 is skipped, so with four networks the loop handles 1 to 3.
        for (int ln_rede = 1; ln_rede < REDES.length; ln_rede++) {
            // With four networks this reports "Atualizando tabelas 1/3" through "3/3".
            Notify(  "Atualizando tabelas "
                    +ln_rede +"/" +(REDES.length-1));
            //Se 'as_rede_parametro_aid' da rede atual for nulo e a rede tiver nome, limpa as tabelas referentes a 'ln_rede'.
            try {
                // Opens the session for this network; the three-digit field is the constant 12
                // here, whereas the TLR records below compute theirs from the record length.
                ls_buffer =   "TLI"
                            + VeSNumber.format(12L, "000")
                            + VeSNumber.format(ln_rede, "00")
                            + getTabelaVersaoAtual().toStringWithMask();
                // String.getBytes() encodes with the platform default charset.
                SendReceive(ls_buffer.getBytes());

                // Public keys and revoked certificates are uploaded only when the network has AID
                // records, and all three arrays must have at least REDES.length entries.
                if (as_rede_parametro_aid[ln_rede] != null) {
                    //Atualiza os parâmetros x AIDs da rede atual.
                    for (ln_registro= 0; ln_registro < as_rede_parametro_aid[ln_rede].length; ln_registro++) {
                        ls_mensagem =   "Atualizando "
                                      +(ln_registro+1)
                                      +" de "
                                      +as_rede_parametro_aid[ln_rede].length
                                      +" registro(s) da tabela de \"Parâmetros x AID\" da "
                                      +REDES_NOME[ln_rede];
                        io_wnd_progress.onProgressMessage(ls_mensagem);

                        // Each record is prefixed with "01" and framed as "TLR" plus that length
                        // padded to three digits, so record "ABC" is sent as "TLR00501ABC".
                        ls_buffer = "01" + as_rede_parametro_aid[ln_rede][ln_registro];
                        ls_buffer =   "TLR"
                                    + VeSNumber.format(ls_buffer.length(), "000")
                                    + ls_buffer;
                        SendReceive(ls_buffer.getBytes());
                    }
                    //Atualiza as Chaves Públicas da rede atual.
                    if (as_rede_chave_publica[ln_rede] != null) {
                        for (ln_registro= 0; ln_registro < as_rede_chave_publica[ln_rede].length; ln_registro++) {
                            ls_mensagem =   "Atualizando "
                                          +(ln_registro+1)
                                          +" de "
                                          +as_rede_chave_publica[ln_rede].length
                                          +" registro(s) da tabela de \"Chaves Públicas\" da "
                                          +REDES_NOME[ln_rede];
                            io_wnd_progress.onProgressMessage(ls_mensagem);

                            ls_buffer = "01" + as_rede_chave_publica[ln_rede][ln_registro];
                            ls_buffer =   "TLR"
                                        + VeSNumber.format(ls_buffer.length(), "000")
                                        + ls_buffer;
                            SendReceive(ls_buffer.getBytes());
                        }
                    }
                    //Atualiza os Certificados Revogados da rede atual.
                    if (as_rede_certificado_revogado[ln_rede] != null) {
                        for (ln_registro= 0; ln_registro < as_rede_certificado_revogado[ln_rede].length; ln_registro++) {
                            ls_mensagem =   "Atualizando "
                                          +(ln_registro+1)
                                          +" de "
                                          +as_rede_certificado_revogado[ln_rede].length
                                          +" registro(s) da tabela de \"Certificados Revogados\" da "
                                          +REDES_NOME[ln_rede];
                            io_wnd_progress.onProgressMessage(ls_mensagem);

                            ls_buffer = "01" + as_rede_certificado_revogado[ln_rede][ln_registro];
                            ls_buffer =   "TLR"
                                        + VeSNumber.format(ls_buffer.length(), "000")
                                        + ls_buffer;
                            SendReceive(ls_buffer.getBytes());
                        }
                    }
                } else if (is_rede_nome[ln_rede] != null) {
                    io_wnd_progress.onProgressMessage(  "Limpando os registros da tabela de \"Parâmetros x AID\" da "
                                                      +REDES_NOME[ln_rede]);
                    // Each clearing record is a fixed string with the two-digit network number
                    // placed after its six-character prefix, and it is framed like an uploaded
                    // record.
                    ls_buffer =   "012841"
                                + VeSNumber.format(ln_rede, "00")
                                + "0107AEDCBF9876543210000000000000000001000000000000000003000000000000000000000000000000000000000000000000000000000000002100000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000";
                    ls_buffer =   "TLR"
                                + VeSNumber.format(ls_buffer.length(), "000")
                                + ls_buffer;
                    SendReceive(ls_buffer.getBytes());

                    io_wnd_progress.onProgressMessage(  "Limpando os registros da tabela de \"Chaves Públicas\" da "
                                                      +REDES_NOME[ln_rede]);
                    // Same pattern for the public-key table: fixed body, network number spliced
                    // in, then TLR framing.
                    ls_buffer =   "016112"
                                + VeSNumber.format(ln_rede, "00")
                                + "01000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000";
                    ls_buffer =   "TLR"
                                + VeSNumber.format(ls_buffer.length(), "000")
                                + ls_buffer;
                    SendReceive(ls_buffer.getBytes());

                    io_wnd_progress.onProgressMessage(  "Limpando os registros da tabela de \"Certificados Revogados\" da "
                                                      +REDES_NOME[ln_rede]);
                    // Same pattern for the revoked-certificate table.
                    ls_buffer =   "010263"
                                + VeSNumber.format(ln_rede, "00")
                                + "01000000000000000000";
                    ls_buffer =   "TLR"
                                + VeSNumber.format(ls_buffer.length(), "000")
                                + ls_buffer;
                    SendReceive(ls_buffer.getBytes());
                }

                //INFORMA O FIM DAS ATUALIZAÇÕES.
                ls_buffer = "TLE";
                // Closes this network's session; because it sits inside the try, a failing network
                // never sends its TLE.
                SendReceive(ls_buffer.getBytes());

                //Guarda as tabelas carregadas.
                is_rede_parametro_aid = as_rede_parametro_aid;
                // Assigned with the same references after every successful network; if every
                // network is skipped, the fields keep their earlier values.
                is_rede_chave_publica = as_rede_chave_publica;
                is_rede_certificado_revogado = as_rede_certificado_revogado;
            } catch (VeSPinpadCompartilhadoException ex) {
                // Every failure is logged here, including the ones skipped below, unlike the
                // Verifone variant.
                LOGGER.error("PP_TableLoad_Internal", ex);

                //Redes sem aplicação ou com parâmetro inválido são ignoradas.
                if (   (ex instanceof VeSPinpadCompartilhadoNoApplicationException)
                    || (ex instanceof VeSPinpadCompartilhadoParameterInvalidException)) continue;
                // Any other failure aborts the remaining networks, and the idle message is not
                // shown.
                throw ex;
            }
        }

        // The idle text is two fields built from the application name and "v" plus its version,
        // each aligned to 16 characters.
        PP_Display(is_idle_message);
    }

    /**
     * Returns the record as given and ignores an_aid_index; subclasses can override it to rewrite
     * a record.
     */
    protected String ParametrosxAIDModificar(VeSInteger an_aid_index, String as_rede_parametro_aid) {
        return as_rede_parametro_aid;
    }

    /**
     * Sends a single TLI (network "00") before the loop and a single TLE after it, instead of a
     * session per network, and does not log or show the idle message.
     */
    private final void PP_TableLoad_Verifone_Internal(String[][] as_rede_parametro_aid, String[][] as_rede_chave_publica, String[][] as_rede_certificado_revogado) throws VeSPinpadCompartilhadoException {
        String ls_buffer;

        // Inicializa o processo de atualização
        // Uses the same fixed three-digit field as the per-network variant, with network "00"
        // standing for the whole session.
        ls_buffer =   "TLI"
                    + VeSNumber.format(12L, "000")
                    + VeSNumber.format(0, "00")
                    + getTabelaVersaoAtual().toStringWithMask();
        SendReceive(ls_buffer.getBytes());

        // Starts from position 1, like the per-network loader.
        for (int ln_rede = 1; ln_rede < REDES.length; ln_rede++) {
            Notify(  "Atualizando tabelas "
                    +ln_rede +"/" +(REDES.length-1));

            //Se 'as_rede_parametro_aid' da rede atual for nulo e a rede tiver nome, limpa as tabelas referentes a 'ln_rede'.
            try {
                // The record upload and clearing follow the same rules and framing as
                // PP_TableLoad_Internal.
                if (as_rede_parametro_aid[ln_rede] != null) {
                    //Atualiza os parâmetros x AIDs da rede atual.
                    for (int ln_registro=0; ln_registro<as_rede_parametro_aid[ln_rede].length; ln_registro++) {
                        io_wnd_progress.onProgressMessage(  "Atualizando "
                                                           +(ln_registro+1)
                                                           +" de "
                                                           +as_rede_parametro_aid[ln_rede].length
                                                           +" registro(s) da tabela de \"Parâmetros x AID\" da "
                                                           +REDES_NOME[ln_rede]);
                        // Frames as "TLR" plus the three-digit length of "01" plus the record.
                        ls_buffer = "01" + as_rede_parametro_aid[ln_rede][ln_registro];
                        ls_buffer =   "TLR"
                                    + VeSNumber.format(ls_buffer.length(), "000")
                                    + ls_buffer;
                        SendReceive(ls_buffer.getBytes());
                    }

                    //Atualiza as Chaves Públicas da rede atual.
                    if (as_rede_chave_publica[ln_rede] != null) {
                        for (int ln_registro=0; ln_registro<as_rede_chave_publica[ln_rede].length; ln_registro++) {
                            io_wnd_progress.onProgressMessage(  "Atualizando "
                                                               +(ln_registro+1)
                                                               +" de "
                                                               +as_rede_chave_publica[ln_rede].length
                                                               +" registro(s) da tabela de \"Chaves Públicas\" da "
                                                               +REDES_NOME[ln_rede]);
                            ls_buffer = "01" + as_rede_chave_publica[ln_rede][ln_registro];
                            ls_buffer =   "TLR"
                                        + VeSNumber.format(ls_buffer.length(), "000")
                                        + ls_buffer;
                            SendReceive(ls_buffer.getBytes());
                        }
                    }

                    //Atualiza os Certificados Revogados da rede atual.
                    if (as_rede_certificado_revogado[ln_rede] != null) {
                        for (int ln_registro=0; ln_registro<as_rede_certificado_revogado[ln_rede].length; ln_registro++) {
                            io_wnd_progress.onProgressMessage(  "Atualizando "
                                                               +(ln_registro+1)
                                                               +" de "
                                                               +as_rede_certificado_revogado[ln_rede].length
                                                               +" registro(s) da tabela de \"Certificados Revogados\" da "
                                                               +REDES_NOME[ln_rede]);
                            ls_buffer = "01" + as_rede_certificado_revogado[ln_rede][ln_registro];
                            ls_buffer =   "TLR"
                                        + VeSNumber.format(ls_buffer.length(), "000")
                                        + ls_buffer;
                            SendReceive(ls_buffer.getBytes());
                        }
                    }
                } else if (is_rede_nome[ln_rede] != null) {
                    // Sends the same fixed clearing records as the per-network variant, with the
                    // network number spliced in.
                    io_wnd_progress.onProgressMessage(  "Limpando os registros da tabela de \"Parâmetros x AID\" da "
                                                      +REDES_NOME[ln_rede]);
                    ls_buffer =   "012841"
                                + VeSNumber.format(ln_rede, "00")
                                + "0107AEDCBF9876543210000000000000000001000000000000000003000000000000000000000000000000000000000000000000000000000000002100000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000";
                    ls_buffer =   "TLR"
                                + VeSNumber.format(ls_buffer.length(), "000")
                                + ls_buffer;
                    SendReceive(ls_buffer.getBytes());

                    io_wnd_progress.onProgressMessage(  "Limpando os registros da tabela de \"Chaves Públicas\" da "
                                                      +REDES_NOME[ln_rede]);
                    ls_buffer =   "016112"
                                + VeSNumber.format(ln_rede, "00")
                                + "01000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000";
                    ls_buffer =   "TLR"
                                + VeSNumber.format(ls_buffer.length(), "000")
                                + ls_buffer;
                    SendReceive(ls_buffer.getBytes());

                    io_wnd_progress.onProgressMessage(  "Limpando os registros da tabela de \"Certificados Revogados\" da "
                                                      +REDES_NOME[ln_rede]);
                    ls_buffer =   "010263"
                                + VeSNumber.format(ln_rede, "00")
                                + "01000000000000000000";
                    ls_buffer =   "TLR"
                                + VeSNumber.format(ls_buffer.length(), "000")
                                + ls_buffer;
                    SendReceive(ls_buffer.getBytes());
                }

                //Guarda as tabelas carregadas.
                is_rede_parametro_aid = as_rede_parametro_aid;
                // As in the other loader, these are left unchanged when every network is skipped.
                is_rede_chave_publica = as_rede_chave_publica;
                is_rede_certificado_revogado = as_rede_certificado_revogado;
            } catch (VeSPinpadCompartilhadoException ex) {
                //Redes sem aplicação ou com parâmetro inválido são ignoradas.
                if (   (ex instanceof VeSPinpadCompartilhadoNoApplicationException)
                    || (ex instanceof VeSPinpadCompartilhadoParameterInvalidException)) continue;
                    // Rethrowing leaves the method before the closing TLE below is sent.
                    throw ex;
            }
        }
        //INFORMA O FIM DAS ATUALIZAÇÕES.
        ls_buffer = "TLE";
        // The one closing message for the session opened before the loop.
        SendReceive(ls_buffer.getBytes());
    }

    /**
     * Picks the loader by a case-insensitive "VERIFONE" match on the manufacturer name and runs it
     * through PP_MethodExecute.
     */
    private final void PP_TableLoad(String[][] as_rede_parametro_aid, String[][] as_rede_chave_publica, String[][] as_rede_certificado_revogado) throws VeSPinpadCompartilhadoException {
        try {
            // toUpperCase makes the match case-insensitive, so "Verifone Inc" selects the Verifone
            // loader.
            if (is_pinpad_fabricante_nome.toUpperCase().contains("VERIFONE")) {
                PP_MethodExecute(PP_TableLoad_Verifone_Method, new Object[]{as_rede_parametro_aid, as_rede_chave_publica, as_rede_certificado_revogado}, false);
            } else PP_MethodExecute(PP_TableLoad_Method, new Object[]{as_rede_parametro_aid, as_rede_chave_publica, as_rede_certificado_revogado}, false);
        } catch (Exception ex) {
            // Every exception, including this class's own ones, comes back wrapped as the cause of
            // a new VeSPinpadCompartilhadoException.
            throw new VeSPinpadCompartilhadoException(ex);
        }
    }
    //</editor-fold>

/*
 * Drives the shared chip-card flow of a pinpad. It validates transaction and risk-management
 * inputs, packs them into length-prefixed ASCII frames and exchanges those frames with the device
 * through SendReceive. The public entry points PP_GoOnChip and PP_FinishChip do no work
 * themselves; they pass an argument array and a VeSMethod handle to PP_MethodExecute, which
 * targets the matching _Internal method. Both internal methods require is_cartao_numero to be set
 * first, store the accepted values in public fields and rethrow any exception left in io_rc before
 * the reply is parsed. The protected PP_Chip* helpers each build one card-level command for
 * PP_ChipDirect, with hex data lengths computed from the data strings.
 */
/**
 * Adds chip transaction state and commands on top of VBIDevicePinpad; most fields below are
 * public, so callers can read the values they hold after each step.
 */

	/**
	 * The name string and parameter types must match PP_ChipDirect_Internal exactly, because the
	 * method is found through them; renaming or changing the signature breaks the call.
	 */
    /**
     * Reflective handle bound to this instance for PP_ChipDirect_Internal with five String
     * parameters; PP_ChipPinVerify(String, String, String) passes its object array in that same
     * order, so the type list and the array must change together.
     */
    private final VeSMethod PP_ChipDirect_Method = new VeSMethod(VeSPinpadCompartilhado.class, this,
            "PP_ChipDirect_Internal", new Class[]{String.class,
                                                  String.class,
                                                  String.class,
                                                  String.class,
                                                  String.class});

    /**
     * Public entry for the GOC step: it packs all sixteen arguments, in declaration order, into
     * the array that PP_MethodExecute hands to PP_GoOnChip_Internal through PP_GoOnChip_Method,
     * autoboxing the flags. That order must match both the Class array of PP_GoOnChip_Method and
     * the internal signature.
     */
    public void PP_GoOnChip(VeSDecimal an_transacao_valor,
                            VeSDecimal an_transacao_valor_saque,
                            boolean ab_cartao_lista_negra,
                            boolean ab_transacao_offline_permitida,
                            boolean ab_senha_verificar_obrigatorio,
                            VeSInteger an_cryptograph_mode,
                            VeSInteger an_masterkey_dukpt_indice,
                            byte[] ah_workingkey,
                            boolean ab_risk_manage,
                            VeSDecimal an_terminal_floor_limit,
                            VeSInteger an_target_percentage,
                            VeSDecimal an_threshold_value,
                            VeSInteger an_target_percentage_maximum,
                            String as_rede_adquirente_informacao,
                            byte[] ah_transacao_tag_mandatory,
                            byte[] ah_transacao_tag_optional) throws VeSPinpadCompartilhadoException, Exception{
        PP_MethodExecute(PP_GoOnChip_Method, new Object[]{an_transacao_valor,
                                                          an_transacao_valor_saque,
                                                          ab_cartao_lista_negra,
                                                          ab_transacao_offline_permitida,
                                                          ab_senha_verificar_obrigatorio,
                                                          an_cryptograph_mode,
                                                          an_masterkey_dukpt_indice,
                                                          ah_workingkey,
                                                          ab_risk_manage,
                                                          an_terminal_floor_limit,
                                                          an_target_percentage,
                                                          an_threshold_value,
                                                          an_target_percentage_maximum,
                                                          as_rede_adquirente_informacao,
                                                          ah_transacao_tag_mandatory,
                                                          ah_transacao_tag_optional}, true);
    }
    /**
     * Declared after PP_GoOnChip, but initialized with the other instance fields before any method
     * can run; the sixteen Class entries mirror PP_GoOnChip_Internal and use boolean.class for the
     * primitive flags.
     */
    private final VeSMethod PP_GoOnChip_Method = new VeSMethod(VeSPinpadCompartilhado.class, this,
            "PP_GoOnChip_Internal", new Class[]{VeSDecimal.class,
                                                VeSDecimal.class,
                                                boolean.class,
                                                boolean.class,
                                                boolean.class,
                                                VeSInteger.class,
                                                VeSInteger.class,
                                                byte[].class,
                                                boolean.class,
                                                VeSDecimal.class,
                                                VeSInteger.class,
                                                VeSDecimal.class,
                                                VeSInteger.class,
                                                String.class,
                                                byte[].class,
                                                byte[].class});

    /**
     * Validates every input, turns null amounts, limits and tag arrays into zero or empty, records
     * the amounts in fields, then sends one GOC frame of three length-prefixed arguments and
     * parses the reply. The amount fields are assigned only after all checks pass, so a rejected
     * input leaves them unchanged.
     */
    protected void PP_GoOnChip_Internal(VeSDecimal an_transacao_valor,
                                        VeSDecimal an_transacao_valor_saque,
                                        boolean ab_cartao_lista_negra,
                                        boolean ab_transacao_offline_permitida,
                                        boolean ab_senha_verificar_obrigatorio,
                                        VeSInteger an_cryptograph_mode,
                                        VeSInteger an_masterkey_dukpt_indice,
                                        byte[] ah_workingkey,
                                        boolean ab_risk_manage,
                                        VeSDecimal an_terminal_floor_limit,
                                        VeSInteger an_target_percentage,
                                        VeSDecimal an_threshold_value,
                                        VeSInteger an_target_percentage_maximum,
                                        String as_rede_adquirente_informacao,
                                        byte[] ah_transacao_tag_mandatory,
                                        byte[] ah_transacao_tag_optional) throws VeSPinpadCompartilhadoException {
        // A card must have been read before the chip step; a null is_cartao_numero is the only
        // condition checked for that.
        if(is_cartao_numero == null){
            throw new VeSPinpadCompartilhadoException("Para executar processos em cartão com CHIP é necessário antes ler um que o tenha");
        }

        // Negative amounts and amounts above 9999999999.99 are rejected; zero passes this
        // comparison, and a null amount skips the check entirely.
        if (an_transacao_valor != null) {
            if ((an_transacao_valor.compareTo(VeSDecimal.ZERO) < 0) ||
                (an_transacao_valor.compareTo(9999999999.99) > 0)) {
                throw new VeSPinpadCompartilhadoException("Valor da transação quando especificado deve estar entre " +
                                                          "0,01 e 9999999999,99");
            }
        }

        // A null withdrawal becomes zero so it can be formatted into the frame; a non-null value
        // must fall in the same 0 to 9999999999.99 range as the amount.
        if (an_transacao_valor_saque == null) {
            an_transacao_valor_saque = VeSDecimal.ZERO;
        }
        else{
            if ((an_transacao_valor_saque.compareTo(VeSDecimal.ZERO) < 0) ||
                (an_transacao_valor_saque.compareTo(9999999999.99) > 0)) {
                throw new VeSPinpadCompartilhadoException("Valor de saque da transação quando especificado deve " +
                                                          "estar entre " + "0,00 e 9999999999,99");
            }
        }

        // These three checks run before the limits and tags are examined. The frame later reads
        // in_transacao_cryptograph_mode, in_transacao_masterkey_dukpt_indice and
        // ih_transacao_workingkey_internal instead of these arguments, so it carries whatever
        // those fields hold once these calls return.
        CryptographModeConsistir(an_cryptograph_mode, (byte) 3);
        MasterkeyDukptIndiceConsistir(an_masterkey_dukpt_indice);
        WorkingkeyConsistir(ah_workingkey);

        // The floor limit defaults to zero when absent; with a zero limit, any positive amount
        // sets the offline flag in the frame to "1".
        if (an_terminal_floor_limit == null) {
            an_terminal_floor_limit = VeSDecimal.ZERO;
        }
        else {
            if ((an_terminal_floor_limit.compareTo(VeSDecimal.ZERO) < 0) ||
                (an_terminal_floor_limit.compareTo(999999.99) > 0)) {
                throw new VeSPinpadCompartilhadoException("\"Terminal Floor Limit\" quando especificado deve estar entre " +
                                                          VeSNumber.format(0.0, "0.00") + " e " +
                                                          VeSNumber.format(999999.99, "0.00"));
            }
        }

        // The range 0 to 99 matches the two-digit "00" format this value gets in the frame;
        // an_target_percentage_maximum is formatted the same way.
        if ((an_target_percentage.intValue() < 0) || (an_target_percentage.intValue() > 99)) {
            throw new VeSPinpadCompartilhadoException("\"Target Percentage\" quando especificado deve estar entre 0 e 99");
        }

        // Handled like the floor limit: null becomes zero and the accepted range is 0.00 to
        // 999999.99. For a two-decimal value the largest unscaled value, 99999999, is 5F5E0FF in
        // hex, which fits the eight-character field.
        if (an_threshold_value == null) {
            an_threshold_value = VeSDecimal.ZERO;
        }
        else {
            if ((an_threshold_value.compareTo(VeSDecimal.ZERO) < 0) ||
                (an_threshold_value.compareTo(999999.99) > 0)) {
                throw new VeSPinpadCompartilhadoException("\"Threshold Value\" quando especificado deve estar entre " +
                                                          VeSNumber.format(0.0, "0.00") + " e " +
                                                          VeSNumber.format(999999.99, "0.00"));
            }
        }

        // Checks the acquirer information; the frame later uses the is_rede_adquirente_informacao
        // field and its length, not this argument.
        RedeAdquirenteInformacaoConsistir(as_rede_adquirente_informacao);

        // A null mandatory tag array is sent as an empty list with count 000; the 999-byte limit
        // keeps the byte count within its three-digit field.
        if (ah_transacao_tag_mandatory == null) {
            ah_transacao_tag_mandatory = new byte[0];
        }
        else {
            if (ah_transacao_tag_mandatory.length > 999) {
                throw new VeSPinpadCompartilhadoException("\"Tags Mandatory\" quando especificado deve ter o tamanho entre 0 e 999 bytes");
            }
        }

        // Optional tags follow the same null-to-empty and 999-byte rules.
        if (ah_transacao_tag_optional == null) {
            ah_transacao_tag_optional = new byte[0];
        }
        else {
            if (ah_transacao_tag_optional.length > 999) {
                throw new VeSPinpadCompartilhadoException("\"Tags Optional\" quando especificado deve ter o tamanho entre 0 e 999 bytes.");
            }
        }

        // The amounts are stored only here, after every check has passed.
        in_transacao_valor = (an_transacao_valor != null ? an_transacao_valor : in_transacao_valor);
        in_transacao_valor_saque = an_transacao_valor_saque;

        // The fields are concatenated in a fixed order: the twelve-digit amount and withdrawal,
        // then one-character flags, cryptograph mode, two-digit key index and working-key hex.
        // After those come the risk flag, the floor limit and threshold as eight-character hex of
        // their unscaled values, the two percentages, and the acquirer information preceded by its
        // three-digit length. The offline flag is "0" only when offline is allowed and the amount
        // does not exceed the floor limit: 80.00 against a limit of 100.00 gives "0", and 120.00
        // gives "1".
        String ls_argumento1 = VeSNumber.format(this.in_transacao_valor,"000000000000", -2) +
                               VeSNumber.format(ib_cartao_auc_informacao_domestic_cashback_allowed != null && !ib_cartao_auc_informacao_domestic_cashback_allowed ? VeSDecimal.ZERO : an_transacao_valor_saque,"000000000000", -2) +
                               (ab_cartao_lista_negra ? "1" : "0") +
                               (ab_transacao_offline_permitida && (in_transacao_valor.compareTo(an_terminal_floor_limit) <= 0) ? "0" : "1") +
                               (ab_senha_verificar_obrigatorio ? "1" : "0") +
                               VeSNumber.format(in_transacao_cryptograph_mode, "0") +
                               VeSNumber.format(in_transacao_masterkey_dukpt_indice, "00") +
                               VeSUtil.ByteToHexa(ih_transacao_workingkey_internal) +
                               (ab_risk_manage ? "1" : "0") +
                               VeSString.Align(an_terminal_floor_limit.unscaledValue().toString(16).toUpperCase(), 8, 2, "0") +
                               VeSNumber.format(an_target_percentage,"00") +
                               VeSString.Align(an_threshold_value.unscaledValue().toString(16).toUpperCase(), 8, 2,"0") +
                               VeSNumber.format(an_target_percentage_maximum,"00") +
                               VeSNumber.format(is_rede_adquirente_informacao.length(),"000") +
                               is_rede_adquirente_informacao;

        // Each tag argument is the byte count in three digits followed by the hex text, so for two
        // tag bytes the prefix is "002" and four hex characters follow.
        String ls_argumento2 = VeSNumber.format(ah_transacao_tag_mandatory.length,"000") + VeSUtil.ByteToHexa(ah_transacao_tag_mandatory);

        String ls_argumento3 = VeSNumber.format(ah_transacao_tag_optional.length,"000") + VeSUtil.ByteToHexa(ah_transacao_tag_optional);

        LOGGER.debug("Processando o cartão com CHIP");
        // The GOC frame is the command letters followed by each argument prefixed with its own
        // character length in three digits; for example, a 7-character argument becomes "007" plus
        // the argument. The no-argument getBytes uses the platform default charset.
        byte[] lh_receive_buffer =
                    SendReceive(new StringBuilder("GOC")
                        .append(VeSNumber.format(ls_argumento1.length(),"000"))
                        .append(ls_argumento1)
                        .append(VeSNumber.format(ls_argumento2.length(),"000"))
                        .append(ls_argumento2)
                        .append(VeSNumber.format(ls_argumento3.length(),"000"))
                        .append(ls_argumento3).toString().getBytes(), true);

        // io_rc is checked after the exchange: a stored exception is rethrown before the reply is
        // touched, and when io_rc is null the reply is not parsed here at all.
        if (io_rc != null) {
            if (io_rc.io_exception != null) {
                throw io_rc.io_exception;
            }
            LOGGER.debug("Processamento do cartão com CHIP em andamento");
            PP_GoOnChip_BufferDesformatar(lh_receive_buffer);
        }
    }

    //----------------------------------------------------------------------------------------------
    // PP_FinishChip
    //----------------------------------------------------------------------------------------------
    public void PP_FinishChip(boolean ab_cartao_issuer_emvfullgrade,
                              boolean ab_transacao_rede_comunicacao,
                              String as_transacao_resposta_rede,
                              byte[] ah_transacao_tag_mandatory_optional,
                              byte[] ah_transacao_tag_final,
                              String as_rede_adquirente_informacao,
                              VeSInteger an_comando_timeout) throws VeSPinpadCompartilhadoException, Exception{
        // Remembers whether the progress window was visible and hides it during the FNC exchange;
        // the finally block restores that state even when the call throws. The arguments follow
        // the order of PP_FinishChip_Method's Class list and PP_FinishChip_Internal's parameters.
        boolean lb_progress_visible = io_wnd_progress.isVisible();
        try {
            io_wnd_progress.onVisible(false);
            PP_MethodExecute(PP_FinishChip_Method, new Object[]{ab_cartao_issuer_emvfullgrade,
                                                                ab_transacao_rede_comunicacao,
                                                                as_transacao_resposta_rede,
                                                                ah_transacao_tag_mandatory_optional,
                                                                ah_transacao_tag_final,
                                                                as_rede_adquirente_informacao,
                                                                an_comando_timeout}, true);
        }
        finally {
            io_wnd_progress.onVisible(lb_progress_visible);
        }
    }
    /**
     * Seven Class entries matching PP_FinishChip_Internal, with boolean.class for the two flags
     * that PP_FinishChip boxes.
     */
    private final VeSMethod PP_FinishChip_Method = new VeSMethod(VeSPinpadCompartilhado.class, this,
            "PP_FinishChip_Internal", new Class[]{boolean.class,
                                                  boolean.class,
                                                  String.class,
                                                  byte[].class,
                                                  byte[].class,
                                                  String.class,
                                                  VeSInteger.class});

    //
    // COMANDOS EMV
    //
    private static final String EMV_COMMAND_EXTERNAL_AUTHENTICATE = "EAT";
    private static final String EMV_COMMAND_ERASE_OFFLINE_TRANSACTION = "EOT";
    private static final String EMV_COMMAND_GENERATE_AC = "GAC";
    private static final String EMV_COMMAND_GET_CHALLENGE = "GCE";
    private static final String EMV_COMMAND_GET_DATA = "GD";
    private static final String EMV_COMMAND_GET_PROCESSING_OPTIONS = "GPO";
    private static final String EMV_COMMAND_GET_RESPONSE = "GRC";
    private static final String EMV_COMMAND_PIN_VERIFY = "PVF";
    private static final String EMV_COMMAND_READ_FREE_RECORD = "RFR";
    private static final String EMV_COMMAND_READ_OFFLINE_TRANSACTION = "ROT";
    private static final String EMV_COMMAND_READ_RECORD = "RR";
    private static final String EMV_COMMAND_SELECT = "SLC";
    private static final String EMV_COMMAND_UPDATE_FREE_RECORD = "UFR";

    //
    // PARÂMETROS DO COMANDO DIRETO DE CHIP
    //
    private static final String CHIPDIRECT_TYPE_CHIP = "0";
    /**
     * The helpers below pass CHIPDIRECT_CARD_ON or CHIPDIRECT_CARD_OFF as the first PP_ChipDirect
     * argument and, except for card on and off, CHIPDIRECT_CARD_INTERACTION as the second;
     * CHIPDIRECT_PIN_VERIFY is the second element of the PP_ChipDirect_Method array.
     */
    private static final String CHIPDIRECT_TYPE_CONTACTLESS = "9";
    private static final String CHIPDIRECT_CARD_OFF = "0";
    private static final String CHIPDIRECT_CARD_ON = "1";
    private static final String CHIPDIRECT_CARD_INTERACTION = "2";
    private static final String CHIPDIRECT_PIN_VERIFY = "3";

    /**
     * Checks the card and response code, validates the tags and acquirer information, copies the
     * flags and response into fields, then sends a two-argument FNC frame and parses the reply.
     * The tag fields are assigned before the acquirer check, so a failure there leaves the new tag
     * values stored.
     */
    protected void PP_FinishChip_Internal(boolean ab_cartao_issuer_emvfullgrade,
                                          boolean ab_transacao_rede_comunicacao,
                                          String as_transacao_resposta_rede,
                                          byte[] ah_transacao_tag_mandatory_optional,
                                          byte[] ah_transacao_tag_final,
                                          String as_rede_adquirente_informacao,
                                          VeSInteger an_comando_timeout) throws VeSPinpadCompartilhadoException {
        if(is_cartao_numero == null ){
            throw new VeSPinpadCompartilhadoException("Tentativa de finalizar transação com CHIP sem ler o cartão");
        }

        // The response code must be exactly two characters, the two positions it takes in the FNC
        // first argument.
        if ((as_transacao_resposta_rede == null) || (as_transacao_resposta_rede.length() != 2)) {
            throw new VeSPinpadCompartilhadoException("Código de resposta da transação deve ser especificado e ter o tamanho de 2 posições");
        }

        ih_transacao_tag_mandatory_optional = TagConsistir(ah_transacao_tag_mandatory_optional,"Tags Mandatory & Optional");
        ih_transacao_tag_final = TagConsistir(ah_transacao_tag_final, "Tags Final");
        RedeAdquirenteInformacaoConsistir(as_rede_adquirente_informacao);

        ib_transacao_rede_comunicacao = ab_transacao_rede_comunicacao;
        ib_cartao_issuer_emvfullgrade = ab_cartao_issuer_emvfullgrade;
        is_transacao_resposta_rede = as_transacao_resposta_rede;

        // With network communication the argument is "0", then "0" for a full-grade issuer or "1"
        // otherwise, the two-character response, a three-digit tag byte count with the tag hex,
        // and the acquirer text with its three-digit length. For example, full grade, response
        // "00", empty tags and acquirer text "AB" give "0000000002AB". Without communication the
        // fixed ten-character string is sent, and the response and tags are not part of it.
        String ls_argumento1 = (ib_transacao_rede_comunicacao ?
                                new StringBuilder("0")
                                    .append((ib_cartao_issuer_emvfullgrade ? "0" : "1"))
                                    .append(is_transacao_resposta_rede)
                                    .append(VeSNumber.format(ih_transacao_tag_mandatory_optional.length,"000"))
                                    .append(VeSUtil.ByteToHexa(ih_transacao_tag_mandatory_optional))
                                    .append(VeSNumber.format(is_rede_adquirente_informacao.length(),"000"))
                                    .append(is_rede_adquirente_informacao).toString()
                                : "1000000000");

        // The final tags are copied as raw characters, but their count field is half the array
        // length, so each two characters count as one: an 8-byte array gives count "004". Integer
        // division drops an odd trailing character from the count.
        String ls_argumento2 = VeSNumber.format((ih_transacao_tag_final.length / 2),"000")+ new String(ih_transacao_tag_final);

        LOGGER.debug("Finalizando o processando do cartão com CHIP");
        // The FNC frame uses the same layout as GOC: three letters, then each argument with a
        // three-digit character length prefix.
        byte[] lh_receive_buffer =
            SendReceive(new StringBuilder("FNC")
                        .append(VeSNumber.format(ls_argumento1.length(),"000"))
                        .append(ls_argumento1)
                        .append(VeSNumber.format(ls_argumento2.length(),"000"))
                        .append(ls_argumento2).toString().getBytes(), true);

        // Same io_rc handling as the GOC step: rethrow a stored exception, and parse only when
        // io_rc is non-null.
        if (this.io_rc != null) {
            if (io_rc.io_exception != null) {
                throw this.io_rc.io_exception;
            }
            LOGGER.debug("Processamento do cartão com CHIP finalizado com sucesso");
            PP_FinishChip_BufferDesformatar(lh_receive_buffer);
        }
    }

    //----------------------------------------------------------------------------------------------
    // COMANDOS DIRETOS EMV.
    //----------------------------------------------------------------------------------------------
    protected final void PP_ChipCardOn() throws VeSPinpadCompartilhadoException {
        // Passes only the card-on code; all eight remaining arguments are null.
        PP_ChipDirect(CHIPDIRECT_CARD_ON, null, null, null, null, null, null, null, null);
    }

    /**
     * Passes only the card-off code; all eight remaining arguments are null.
     */
    protected final void PP_ChipCardOff() throws VeSPinpadCompartilhadoException {
        PP_ChipDirect(CHIPDIRECT_CARD_OFF, null, null, null, null, null, null, null, null);
    }

    /*
     * Função			: PP_ChipPinVerify
     * Descrição		:
     *      Solicita ao portador a digitação da senha e executa a verificação do PIN pelo comando direto de CHIP.
     * Parâmetros 		:
     *      as_card, String, identificação do cartão.
     *      as_pinblock, String, bloco de PIN.
     *      as_message, String, mensagem do comando.
     *
     * Retorno	        : Nenhum
     */
    protected final void PP_ChipPinVerify(String as_card, String as_pinblock, String as_message)
                            throws VeSPinpadCompartilhadoException {
        // Sets both progress texts before the command is sent; unlike the public entry points,
        // this call passes false as the last PP_MethodExecute argument.
        this.io_wnd_progress.onProcessMessage("Comunicando-se com o PIN-Pad, aguarde ...");
        this.io_wnd_progress.onProgressMessage("Solicite ao portador a digitação da senha.");
        PP_MethodExecute(PP_ChipDirect_Method, new Object[]{as_card, CHIPDIRECT_PIN_VERIFY, "00400200080", as_pinblock, as_message}, false);
    }

    /**
     * Builds the PIN block from the clear PIN and sends it as a card interaction through
     * PP_ChipDirect; a null or empty PIN is rejected before anything is built.
     */
    protected final void PP_ChipPinVerify(String as_pin)
                            throws VeSPinpadCompartilhadoException {
        String ls_dados_comando = "";

        if((as_pin == null) || as_pin.isEmpty()){
            throw new VeSPinpadCompartilhadoException("PIN para validação não informado.");
        }

        // Bloco de PIN: "2" + tamanho do PIN em hexa + PIN completado com "F" + "FF"
        ls_dados_comando = "2";
        // The PIN length takes one hex character, so a four-digit PIN contributes "4".
        ls_dados_comando += VeSString.Align(Integer.toHexString(as_pin.length()), 1, 2, "0");
        // The digits are padded with F up to twelve characters.
        ls_dados_comando += VeSString.Align(as_pin, 12, 1, "F");
        ls_dados_comando += "FF";

        // The input length is in bytes, so the 16-character block gives 16/2 = 8, sent as "08";
        // toUpperCase makes a length of 10 appear as "0A". No output length is passed.
        PP_ChipDirect(CHIPDIRECT_CARD_OFF,
                CHIPDIRECT_CARD_INTERACTION,
                "00",//Tipo Transacao(1)
                "20",//Tipo Comando (1)
                "00",//Parametro 1(1)
                "80",//Parametro 2(1)
                VeSString.Align(Integer.toHexString(ls_dados_comando.length()/2), 2, 2, "0").toUpperCase(),//Tamanho dos Dados In
                ls_dados_comando,//Dados IN
                null);//Dados Out
    }

    /**
     * The name is given as hex, so its byte length is the string length halved: a 14-character
     * name gives "07". An output length of "00" is passed.
     */
    protected final void PP_ChipSelect(String as_filename)
                            throws VeSPinpadCompartilhadoException {
        PP_ChipDirect(CHIPDIRECT_CARD_OFF,
                CHIPDIRECT_CARD_INTERACTION,
                "00",//Tipo Transacao(1)
                "A4",//Tipo Comando (1)
                "04",//Parametro 1(1)
                "00",//Parametro 2(1)
                VeSString.Align(Integer.toHexString(as_filename.length()/2), 2, 2, "0").toUpperCase(),//Tamanho dos Dados In
                as_filename,//Dados IN
                "00");//Dados Out
    }

    /**
     * The same halving applies to the PDOL hex: a 4-character as_pdol gives "02".
     */
    protected final void PP_ChipGetProcessingOptions(String as_pdol)
                            throws VeSPinpadCompartilhadoException {
        PP_ChipDirect(CHIPDIRECT_CARD_OFF,
                CHIPDIRECT_CARD_INTERACTION,
                "80",//Tipo Transacao(1)
                "A8",//Tipo Comando (1)
                "00",//Parametro 1(1)
                "00",//Parametro 2(1)
                VeSString.Align(Integer.toHexString(as_pdol.length()/2), 2, 2, "0").toUpperCase(),//Tamanho dos Dados In
                as_pdol,//Dados IN
                "00");//Dados Out
    }

    /**
     * Only the two parameter bytes vary; no input data or input length is sent, and the output
     * length is "00".
     */
    protected final void PP_ChipReadRecord(String as_parametro1, String as_parametro2)
                            throws VeSPinpadCompartilhadoException {
        PP_ChipDirect(CHIPDIRECT_CARD_OFF,
                CHIPDIRECT_CARD_INTERACTION,
                "00",//Tipo Transacao(1)
                "B2",//Tipo Comando (1)
                as_parametro1,//Parametro 1(1)
                as_parametro2,//Parametro 2(1)
                null,//Tamanho dos Dados In
                null,//Dados IN
                "00");//Dados Out
    }

    /**
     * as_parametro fills parameter 1 and parameter 2 is null; no input data is sent, and the
     * output length is "00".
     */
    protected final void PP_ChipGetData(String as_parametro)
        throws VeSPinpadCompartilhadoException {
        PP_ChipDirect(CHIPDIRECT_CARD_OFF,
                CHIPDIRECT_CARD_INTERACTION,
                "80",//Tipo Transacao(1)
                "CA",//Tipo Comando (1)
                as_parametro,//Parametro 1(1)
                null,//Parametro 2(1)
                null,//Tamanho dos Dados In
                null,//Dados IN
                "00");//Dados Out
    }

    /**
     * The issuer authentication hex is the input data, its length is
     * as_issuer_authentication.length()/2, and no output length is passed.
     */
    protected final void PP_ChipExternalAuthenticate(String as_issuer_authentication)
                            throws VeSPinpadCompartilhadoException {
        PP_ChipDirect(CHIPDIRECT_CARD_OFF,
                CHIPDIRECT_CARD_INTERACTION,
                "00",//Tipo Transacao(1)
                "82",//Tipo Comando (1)
                "00",//Parametro 1(1)
                "00",//Parametro 2(1)
                VeSString.Align(Integer.toHexString((as_issuer_authentication.length()/2)), 2, 2, "0").toUpperCase(),//Tamanho dos Dados In
                as_issuer_authentication,//Dados IN
                null);//Dados Out
    }

    /**
     * as_parameter fills parameter 1, and the transaction data hex gives both the input data and,
     * halved, its length: 58 characters become 29, sent as "1D".
     */
    protected final void PP_ChipGeneratAC(String as_parameter, String as_transaction_data)
                            throws VeSPinpadCompartilhadoException {
        PP_ChipDirect(CHIPDIRECT_CARD_OFF,
                CHIPDIRECT_CARD_INTERACTION,
                "80",//Tipo Transacao(1)
                "AE",//Tipo Comando (1)
                as_parameter,//Parametro 1(1)
                "00",//Parametro 2(1)
                VeSString.Align(Integer.toHexString((as_transaction_data.length()/2)), 2, 2, "0").toUpperCase(),//Tamanho dos Dados In
                as_transaction_data,//Dados IN
                "00");//Dados Out
    }

    /**
     * Envia ao cartão com CHIP os dados de comando informados.
     * Parâmetros
     * as_comando
     *            [IN] String com os dados referentes ao comando.
     * Retorno
     * Nenhum caso não ocorra nenhum erro, uma exceção em caso contrário.
     */
    protected final void PP_ChipUpdateAddData(String as_comando)
            throws VeSPinpadCompartilhadoException {
        // Every header field and the input length are null, so the command carries only as_comando
        // as input data, with no output length.
        PP_ChipDirect(CHIPDIRECT_CARD_OFF,
                CHIPDIRECT_CARD_INTERACTION,
                null,//Tipo Transacao(1)
                null,//Tipo Comando (1)
                null,//Parâmetro 1(1)
                null,//Parâmetro 2(1)
                null,//Tamanho dos Dados In
                as_comando,//Dados IN
                null);//Dados Out
    }

/*
 * Drives a shared pinpad by sending framed text commands and storing their replies in public
 * result fields: chip commands ("CHP"), network-specific generic commands ("GEN") and key-driven
 * list selection. Blocking commands are not called directly; a public entry point builds arguments
 * and passes a VeSMethod bound to a private *_Internal method to PP_MethodExecute.
 * PP_MethodExecute runs it through the DeviceProgressCallback, and a cancel from that callback
 * becomes a VeSPinpadCompartilhadoCanceledByOperatorException. The rest of the class is protocol
 * constants, timeouts and static tables of display messages keyed by short codes.
 */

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
		io_rc = new VeSPinpadReturnCode(ACTION_NOTHING, KEY_NONE, null, null, null);
		lo_current_value = ao_list[ln_position];
		while ((lo_current_value != null) && (io_rc.in_key_pressed != KEY_ENTER)) {
			// Accents are removed before display, and each piece is padded or cut to 16 characters
			// so that the two pieces fill two lines.
			PP_GetKey("", VeSString.Align(as_title, 16, 1) + VeSString.Align(VeSString.AcentoTirar(lo_current_value.toString()), 16, 1));
			switch (io_rc.in_key_pressed) {
			case KEY_CANCEL:
				lo_current_value = null;
				break;
			case KEY_F1: // próximo valor
			case KEY_F3:
				if (++ln_position >= ao_list.length) {
					ln_position = 0;
				}
				lo_current_value = ao_list[ln_position];
				break;
			case KEY_F2: // valor anterior
			case KEY_F4:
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
		String ls_argumento1 = as_card + (as_operation == null ? "" : as_operation) + as_command + ((as_pinblock == null) ? "" : ((as_message == null) ? as_pinblock : (as_pinblock + as_message)));
		// Frame is "CHP", then the three-digit length of the argument, then the argument itself.
		byte[] lh_receive_buffer = SendReceive(("CHP" + VeSNumber.format(ls_argumento1.length(), "000") + ls_argumento1).getBytes());
		if (lh_receive_buffer != null) {
			final int ln_size_length = RETURN_CODE_LENGTH;
			final int ln_size_status = 4;
			// The first three reply characters give the byte count, data included, with the status
			// counted as two bytes (four characters). For example, a header of "005" gives 5*2-4 =
			// 6 data characters starting at offset 3, followed by 4 status characters starting at
			// offset 9.
			int ln_size_data = Integer.parseInt(new String(lh_receive_buffer, 0, ln_size_length)) *2 - ln_size_status;
			ih_chip_comando_resposta = (byte[])VeSUtil.ArrayTruncate(lh_receive_buffer, ln_size_length, ln_size_length + ln_size_data);
			is_chip_comando_codigo_sw1sw2 = new String(lh_receive_buffer, ln_size_length + ln_size_data, ln_size_status);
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
		case REDE_AMEX: // Amex
			throw new VeSPinpadCompartilhadoException("Não existem comandos genéricos para a rede " + REDES_NOME[an_rede.intValue()]);
		case REDE_REDECARD: // Redecard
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
		case REDE_CIELO: // Cielo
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
		ih_transacao_comando_generico_resposta = SendReceive(("GEN" + VeSNumber.format(ls_argumento1.length() + ls_argumento2.length() + 3, "000") + ls_argumento1 + VeSNumber.format(ls_argumento2.length(), "000") + ls_argumento2).getBytes());
	}

	private static final long RECEIVE_TIMEOUT_AFTER_FIRST_BYTE_RECEIVED = 1000;
	public static final int ACTION_NOTHING = 0; // Nada a fazer
	public static final int ACTION_UPDATE_TABLE = 1; // Atualizar tabela
	public static final int ACTION_THROW_EXCEPTION = 9; // Criar exceção e parar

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

	private static final byte[] DC2 = new byte[] {0x12};
	private static final byte[] DC3 = new byte[] {0x13};
	private static final byte[] DC3_DC3 = new byte[] {0x13, 0x33};
	private static final byte[] DC3_SYN = new byte[] {0x13, 0x36};
	private static final byte[] DC3_ETB = new byte[] {0x13, 0x37};
	private static final byte[] SYN = new byte[] {0x16};
	private static final byte[] ETB = new byte[] {0x17};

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


/*
 * Validates the crypto and key parameters of a pinpad transaction and parses the fixed-layout
 * buffer returned by a card read into the public card fields. CryptographModeConsistir must
 * succeed before WorkingkeyConsistir, because it stores the mode and sets a private one-shot flag
 * that the key check consumes. PP_GetCard_BufferDesformatar reads fields at fixed offsets. It
 * throws on malformed mandatory fields and only logs or skips some optional ones. When secure
 * communication is on, tracks and card numbers go through PanDecrypt. The card number is decoded
 * last, because it may be derived from tracks 1 or 2 and is then cross-checked against them.
 */
/**
 * Holds the state of one card read and one transaction setup; every field is overwritten per call,
 * so values from a previous read survive wherever a parse step leaves a field untouched.
 */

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
		case CRYPTOGRAPH_MODE_MASTERKEY_DES:
		case CRYPTOGRAPH_MODE_MASTERKEY_3DES:
			// The allowed mask is a bit set: bit 0x01 enables modes 0 and 1, and bit 0x02 enables
			// modes 2 and 3. For example, mask 0x03 accepts all four modes, while mask 0x02
			// rejects mode 1 and reaches the throw below.
			if ((an_cryptograph_allowed & CRYPTOGRAPH_MASTERKEY_ALLOWED) == CRYPTOGRAPH_MASTERKEY_ALLOWED) {
				in_transacao_cryptograph_mode = an_cryptograph_mode;
				ib_transacao_criptograph_mode_consistir = true;
				return;
			}
			break;

		case CRYPTOGRAPH_MODE_DUKPT_DES:
		case CRYPTOGRAPH_MODE_DUKPT_3DES:
			if ((an_cryptograph_allowed & CRYPTOGRAPH_DUKPT_ALLOWED) == CRYPTOGRAPH_DUKPT_ALLOWED) {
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
			case CRYPTOGRAPH_MODE_MASTERKEY_DES:
				if (ah_workingkey == null || ah_workingkey.length != 8) {
					throw new VeSPinpadCompartilhadoException ("WorkingKey deve ser fornecida e ter o tamanho de 8 bytes");
				}
				System.arraycopy(ah_workingkey, 0, ih_transacao_workingkey_internal, 0, ah_workingkey.length);
				break;

			case CRYPTOGRAPH_MODE_MASTERKEY_3DES:
				if (ah_workingkey == null || ah_workingkey.length != 16) {
					throw new VeSPinpadCompartilhadoException ("WorkingKey deve ser fornecida e ter o tamanho de 16 bytes");
				}
				System.arraycopy(ah_workingkey, 0, ih_transacao_workingkey_internal, 0, ah_workingkey.length);
				break;

			case CRYPTOGRAPH_MODE_DUKPT_DES:
			case CRYPTOGRAPH_MODE_DUKPT_3DES:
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
			case CARTAO_TIPO_APLICACAO_ESPECIFICA:
			case CARTAO_TIPO_APLICACAO_CREDITO:
			case CARTAO_TIPO_APLICACAO_DEBITO:
			case CARTAO_TIPO_APLICACAO_MOEDEIRO:
			case CARTAO_TIPO_APLICACAO_CDC:
			case CARTAO_TIPO_APLICACAO_VOUCHER:
			case CARTAO_TIPO_APLICACAO_PRIVATE_LABEL:
			case CARTAO_TIPO_APLICACAO_COMPRE_SAQUE:
			case CARTAO_TIPO_APLICACAO_INDEFINIDA:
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

				// Everything about track 1 is inside this try, so any failure is only logged and
				// leaves is_cartao_trilha1 null.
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
				is_cartao_trilha1 = null;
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



/*
 * Decodes the ASCII reply buffers a PIN pad returns after chip processing, chip finishing and
 * event polling into public instance fields, and lays out text for the pad's display. The three
 * PP_*_BufferDesformatar methods check digit flags at fixed positions. They then hand the
 * variable-length sections to two private helpers. Each helper reads a three-digit length prefix,
 * stores the decoded section and returns the offset just past it, so parsing resumes there.
 * Callers read the results from the fields after each call, and each call overwrites whatever
 * fields it touches.
 */
/**
 * Decoding writes into the public fields rather than returning a result, so one instance carries
 * the state of the transaction in progress across successive decode calls.
 */

  // ***************************************************************************************************
  // Pinpad Decode Routines
  // ***************************************************************************************************
  
  protected void PP_GoOnChip_BufferDesformatar(byte[] ah_buffer) throws VeSPinpadCompartilhadoException {
    String ls_campo;
    int ln_posicao;
    int ln_valor;
    do {
      // 45 bytes cover six flag digits, 16 hex digits of encrypted data, 20 hex digits of key
      // identification and the three-digit length at 42..44, even when the optional parts are
      // unused.
      if (ah_buffer.length < 45) {
        throw new VeSPinpadCompartilhadoException("Tamanho da área ("+ah_buffer.length+") de dados resultante da leitura do cartão com CHIP inválida"); 
      }
      {
        ln_posicao = 0;
        ls_campo = new String(ah_buffer, ln_posicao, 1);
        // Assignment inside the condition stores the byte before it is range-checked, so on
        // failure the field still holds the rejected digit.
        if (!VeSUtil.Decimal(ls_campo) || ((in_transacao_resposta_goonchip = Byte.parseByte(ls_campo)) != TRANSACAO_RESPOSTA_GOONCHIP_APROVADA && in_transacao_resposta_goonchip != TRANSACAO_RESPOSTA_GOONCHIP_NEGADA && in_transacao_resposta_goonchip != TRANSACAO_RESPOSTA_GOONCHIP_ONLINE_AUTORIZAR)) {
          throw new VeSPinpadCompartilhadoException("Resposta do PIN-Pad ("+ls_campo+") indicando a forma de aprovação da transação inválida");
        }
        if (!VeSUtil.Decimal(ls_campo = new String(ah_buffer, ln_posicao+=1, 1)) || ((ib_transacao_comprovante_assinar = ((ln_valor = Integer.parseInt(ls_campo)) != 0)) && ln_valor != 1)) {
          throw new VeSPinpadCompartilhadoException("Resposta do PIN-Pad ("+ls_campo+") indicando se a assinatura no comprovante é necessária inválida");
        }
        if (!VeSUtil.Decimal(ls_campo = new String(ah_buffer, ln_posicao+=1, 1)) || ((ib_transacao_senha_offline_verificada = ((ln_valor = Integer.parseInt(ls_campo)) != 0)) && ln_valor != 1)) {
          throw new VeSPinpadCompartilhadoException("Resposta do PIN-Pad ("+ls_campo+") indicando se a senha foi verificada offline inválida");
        }
        if (!VeSUtil.Decimal(ls_campo = new String(ah_buffer, ln_posicao+=1, 1))) {
          throw new VeSPinpadCompartilhadoException("Resposta do PIN-Pad ("+ls_campo+") com a quantidade de vezes que a senha foi digitada incorretamente inválida");
        }
        // No range check is needed because VeSUtil.Decimal has already accepted the digit.
        in_transacao_senha_invalida_digitada = Integer.parseInt(ls_campo);
        if (!VeSUtil.Decimal(ls_campo = new String(ah_buffer, ln_posicao+=1, 1)) || ((ib_transacao_senha_invalida_bloqueada = ((ln_valor = Integer.parseInt(ls_campo)) != 0)) && ln_valor != 1)) {
          throw new VeSPinpadCompartilhadoException("Resposta do PIN-Pad ("+ls_campo+") indicando se a senha foi bloqueada por ter sido digitada incorretamente inválida");
        }
        // Unlike the flags above, this one is true only for the digit 1.
        if (!VeSUtil.Decimal(ls_campo = new String(ah_buffer, ln_posicao+=1, 1)) || (!(ib_transacao_senha_online_verificar = ((ln_valor = Integer.parseInt(ls_campo)) == 1)) && ln_valor != 0)) {
          throw new VeSPinpadCompartilhadoException("Resposta do PIN-Pad ("+ls_campo+") indicando se a senha foi capturada para verificação online inválida");
        }
        ih_transacao_informacao_criptografada = null;
        if (ib_transacao_senha_online_verificar) {
          // Dados criptografados nas posições 6-22 e identificação da chave nas posições 22-42
          ih_transacao_informacao_criptografada = VeSUtil.HexaToByte(ah_buffer, ln_posicao+=1, ln_posicao+=16);
          // The mode field must be set before an online-PIN response arrives; for other modes no
          // key identification is stored.
          if (in_transacao_cryptograph_mode.intValue() == CRYPTOGRAPH_MODE_DUKPT_DES || in_transacao_cryptograph_mode.intValue() == CRYPTOGRAPH_MODE_DUKPT_3DES) {
            ih_transacao_chave_criptografica_identificacao[in_transacao_masterkey_dukpt_indice.intValue()][in_transacao_cryptograph_mode.intValue() - 2] = VeSUtil.HexaToByte(ah_buffer, ln_posicao, ln_posicao+=20);
          }
        }
        // Position 42 is fixed whether or not the encrypted block was present. For example "005"
        // at 42 gives ten hex characters at 45..54, and parsing of the acquirer block starts at
        // 55.
        ln_posicao = TagMandatoryOptionalDesformatar(ah_buffer, 42);
        // The acquirer block follows the tag data directly. For example "003ABC" at 55 stores
        // "ABC" and yields 61.
        ln_posicao = RedeAdquirenteInformacaoDesformatar(ah_buffer, ln_posicao);
        // Re-reads the same three digits at 42 as a hex-character count: "005" needs at least
        // 45+10 = 55 bytes. ln_posicao is reused here, so it no longer holds the acquirer offset.
        if (!VeSUtil.Decimal(ls_campo = new String(ah_buffer, 42, 3)) || ah_buffer.length < (ln_posicao = Integer.parseInt(ls_campo)*2)+45) {
          throw new VeSPinpadCompartilhadoException("Tamanho dos dados ("+ln_posicao+")"+" da posição 043-045 inconsistente relacionado com o tamanho total ("+ah_buffer.length+") dos dados recebidos");
        }
        if (ln_posicao > 0) {
          // Decodes the same characters the tag helper decoded and assigns the result to the same
          // field.
          ih_transacao_tag_mandatory_optional = VeSUtil.HexaToByte(ah_buffer, 45, 45+ln_posicao);
        }
        else {
          ih_transacao_tag_mandatory_optional = null;
        }
      }
      return;
    } while (false);
  }
  
  protected void PP_FinishChip_BufferDesformatar(byte[] ah_buffer) throws VeSPinpadCompartilhadoException {
    String ls_campo;
    int ln_length;
    int ln_index;
    do {
      // Six bytes is the smallest valid reply: one status digit, "000" for no tag data and "00"
      // for no issuer script results.
      if (ah_buffer.length < 6) {
        throw new VeSPinpadCompartilhadoException("Tamanho da área ("+ah_buffer.length+") de dados resultante da finalização do processo do cartão com CHIP inválido");
      }
      if (!VeSUtil.Decimal(ls_campo = new String(ah_buffer, 0, 1)) || ((in_transacao_resposta_finishchip = Byte.parseByte(ls_campo)) != TRANSACAO_RESPOSTA_FINISHCHIP_APROVADA && in_transacao_resposta_finishchip != TRANSACAO_RESPOSTA_FINISHCHIP_NEGADA_PINPAD && in_transacao_resposta_finishchip != TRANSACAO_RESPOSTA_FINISHCHIP_NEGADA_REDE)) {
        throw new VeSPinpadCompartilhadoException("Resposta do PIN-Pad ("+ls_campo+") indicando se a transação foi aprovada ou não e quando negada por quem foi negada inválida");
      }
      // Tags start right after the status digit, and the returned offset points at the two-digit
      // issuer-script length.
      ln_index = TagMandatoryOptionalDesformatar(ah_buffer, 1);
      if (ln_index+2 > ah_buffer.length) {
        throw new VeSPinpadCompartilhadoException("Tamanho da área ("+ah_buffer.length+") necessária para recuperar o \"Issuer Script Results\" resultante da finalização do processo do cartão com CHIP inválido");
      }
      // The length counts bytes, so it spans twice as many hex characters. For example "03" at
      // index 4 needs the buffer to reach 4+2+6 = 12.
      if (!VeSUtil.Decimal(ls_campo = new String(ah_buffer, ln_index, 2)) || (ln_length = Integer.parseInt(ls_campo)) < 0 || ln_length > 99 || ln_index+2+ln_length*2 > ah_buffer.length) {
        throw new VeSPinpadCompartilhadoException("Resposta do PIN-Pad ("+ls_campo+") com o tamanho do \"Issuer Script Results\" inválido");
      }
      // A length of zero leaves the field null instead of holding an empty array.
      ih_transacao_issuer_script_results = (ln_length == 0 ? null : VeSUtil.HexaToByte(ah_buffer, ln_index+2, ln_index+2+ln_length*2));
      ln_index += 2+ln_length*2;
      // The acquirer block is optional here and is parsed only if at least its three-digit length
      // fits in the buffer.
      if (ln_index+3 <= ah_buffer.length) {
        ln_index = RedeAdquirenteInformacaoDesformatar(ah_buffer, ln_index);
      }
      return;
    } while (false);
  }
  
  protected void PP_ChekEvent_BufferDesformatar(byte[] ah_buffer) throws VeSPinpadCompartilhadoException {
    do {
      // The first character selects the event: 0 for a return code, 1 for a magnetic card, 2 for
      // chip insertion and 3 for contactless detection. A non-digit there throws
      // NumberFormatException to the caller.
      switch (Integer.parseInt(new String(ah_buffer, 0, 1))) {
        case 0:
          // Only the listed codes pick their own io_return_code entry; any other value is thrown
          // as an unknown return code, as ReturnCodeHandler does.
          switch (Integer.parseInt(new String(ah_buffer, 1, 2))) {
            case 0:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 13:
              io_rc = io_return_code[Integer.parseInt(new String(ah_buffer, 1, 2))];
              break;
            default:
              throw new VeSPinpadCompartilhadoUnknowErrorCodeException("Código de retorno (" + new String(ah_buffer, 1, 2) + ") inválido ou desconhecido.");
          }
          return;
        case 1:
          // Cartão magnético: trilhas 1, 2 e 3
          try {
            int ln_tamanho;

            // Track 1 occupies a fixed 76-byte area at 3..78 after its two-digit length, which is
            // why the track 2 length is read at 79.
            if ((ln_tamanho = Integer.parseInt(new String(ah_buffer, 1, 2))) < 0 || ln_tamanho > 76) {
              throw new VeSPinpadCompartilhadoException("Tamanho da trilha 1 ("+ln_tamanho+") inválida");
            }
            is_cartao_trilha1 = (ln_tamanho == 0 ? null : new String(ah_buffer, 3, ln_tamanho));
            // ln_tamanho is reused to hold the position of '^'. Decryption applies only to tracks
            // of at least 16 characters with no separator or a separator at 16 or later. The part
            // before the separator is replaced and the rest is kept as is.
            if (is_cartao_trilha1 != null && ib_comunicacao_segura && ln_tamanho >= 16 && ((ln_tamanho = is_cartao_trilha1.indexOf('^')) < 0 || ln_tamanho >= 16)){
              if (ln_tamanho < 0){
                is_cartao_trilha1 = PanDecrypt(is_cartao_trilha1);
              }else{
                is_cartao_trilha1 = PanDecrypt(is_cartao_trilha1.substring(0,ln_tamanho)) + is_cartao_trilha1.substring(ln_tamanho);
              }
            }
            if (is_cartao_trilha1 != null && is_cartao_trilha1.indexOf("^") > -1) {
              is_cartao_numero = is_cartao_trilha1.substring(0, is_cartao_trilha1.indexOf("^"));
            }
            if ((ln_tamanho = Integer.parseInt(new String(ah_buffer, 79, 2))) < 0 || ln_tamanho > 40) {
              throw new VeSPinpadCompartilhadoException("Tamanho da trilha 2 ("+ln_tamanho+") inválida");
            }
            is_cartao_trilha2 = ln_tamanho == 0 ? null : new String(ah_buffer, 81, ln_tamanho);
            // Same rule with '='. For "1234567890123456=2512" the separator is at 16, so the first
            // 16 characters go to PanDecrypt. With the separator at 12, the track stays unchanged.
            if (is_cartao_trilha2 != null && ib_comunicacao_segura && ln_tamanho >= 16 && ((ln_tamanho = is_cartao_trilha2.indexOf('=')) < 0 || ln_tamanho >= 16)){
              if (ln_tamanho < 0){
                is_cartao_trilha2 = PanDecrypt(is_cartao_trilha2);
              }else{
                is_cartao_trilha2 = PanDecrypt(is_cartao_trilha2.substring(0,ln_tamanho)) + is_cartao_trilha2.substring(ln_tamanho);
              }
            }
            if (is_cartao_trilha2 != null && is_cartao_trilha2.indexOf("=") > -1) {
              is_cartao_numero = is_cartao_trilha2.substring(0, is_cartao_trilha2.indexOf("="));
            }
            if (ib_comunicacao_segura) {
              // In secure mode track 3 has no length prefix and is always taken as the 104 bytes
              // at 118..221; an all-blank area becomes null.
              is_cartao_trilha3 = new String(ah_buffer, 118, 104);
              is_cartao_trilha3 = (is_cartao_trilha3.trim().isEmpty() ? null : is_cartao_trilha3);
            }
            else {
              if ((ln_tamanho = Integer.parseInt(new String(ah_buffer, 118, 3))) < 0 || ln_tamanho > 104) {
                // An out-of-range length only logs a warning, so is_cartao_trilha3 keeps its
                // previous value.
                LOGGER.warn("Tamanho da trilha 3 ("+ln_tamanho+") inválida");
              } else {
              
                is_cartao_trilha3 = ln_tamanho == 0 ? null : new String(ah_buffer, 121, ln_tamanho);
              }
            }
          } catch (Exception ex) {
            // Any failure while reading the tracks is logged and thrown as a magnetic card read
            // error, so the card type is not set to magnetic.
            LOGGER.error("falha ao desmotar buffer", ex);          
            throw io_return_code[41].io_exception;
          }
          in_cartao_tipo = CARTAO_TIPO_MAGNETIC;
          return;
        case 2:
          LOGGER.debug("Cartão "+(ah_buffer[1] == '1' ? "com" : "sem")+" CHIP inserido no PIN-Pad");
          int status = Integer.parseInt(new String(ah_buffer, 1, 1));      
           // Status 0 leaves in_cartao_tipo unchanged and returns normally.
           if (status > 0) {
            in_cartao_tipo = CARTAO_TIPO_EMV;
          }
          return;
          case 3:
              LOGGER.debug("Cartão com CHIP sem contato "+(ah_buffer[1] == '1' ? "" : "não")+" detectado pelo PIN-Pad");
              status = Integer.parseInt(new String(ah_buffer, 1, 1));
              // Unlike chip insertion, status 0 here is reported as a timeout exception.
              if (status > 0) {
                  in_cartao_tipo = CARTAO_TIPO_EMV_CONTACTLESS;
              } else {
                  throw new VeSPinpadCompartilhadoTimeoutException("Esgotado o tempo máximo estipulado para a operação");
              }
              return;
        default:
          throw new VeSPinpadCompartilhadoException("PP_GetChekEvent: Evento não programado ("+new String(ah_buffer, 0, 1)+")");
      }
    } while (false);
  }

  // ***************************************************************************************************
  // Pinpad Internal Data Decode Routines
  // ***************************************************************************************************
  private final int RedeAdquirenteInformacaoDesformatar(byte[] ah_buffer, int an_index) throws VeSPinpadCompartilhadoException {
    String ls_campo;
    int ln_length;
    int ln_pos = -1;
    do {
      if (an_index < 0) {
        throw new VeSPinpadCompartilhadoException("Internal error: an_index must be positive");
      }
      // Every check is evaluated before the buffer is read, so a short buffer, a non-digit prefix
      // or a length running past the end all raise the same exception. Unlike the tag helper, the
      // length here counts raw characters, not hex pairs.
      if (an_index+3 > ah_buffer.length || !VeSUtil.Decimal(ls_campo = new String(ah_buffer, an_index, 3)) || (ln_length = Integer.parseInt(ls_campo)) < 0 || an_index+ln_length+3 > ah_buffer.length) {
        throw new VeSPinpadCompartilhadoException("Área com as informações especificas da rede adquirente inválida");
      }
      if (ln_length > 0) {
        is_cartao_rede_adquirente_informacao = new String(ah_buffer, an_index+3, ln_length);
      }
      else {
        is_cartao_rede_adquirente_informacao = null;
      }
      // For example, an_index 55 with "003ABC" returns 55+3+3 = 61.
      ln_pos = (an_index + 3) + ln_length;
      break;
    } while (false);
    return ln_pos;
  }
  
  private final int TagMandatoryOptionalDesformatar(byte[] ah_buffer, int an_index) throws VeSPinpadCompartilhadoException {
    String ls_campo;
    int ln_length;
    int ln_pos = -1;
    do {
      if (an_index < 0) {
        throw new VeSPinpadCompartilhadoException("Internal error: an_index ("+an_index+") must be positive");
      }
      // The length counts decoded bytes, so the check reserves twice that many characters after
      // the three-digit prefix.
      if (an_index+3 > ah_buffer.length || !VeSUtil.Decimal(ls_campo = new String(ah_buffer, an_index, 3)) || (ln_length = Integer.parseInt(ls_campo)) < 0 || an_index+ln_length*2+3 > ah_buffer.length) {
        throw new VeSPinpadCompartilhadoException("Área com as informações especificas da rede adquirente inválida");
      }
      if (ln_length > 0) {
        ih_transacao_tag_mandatory_optional = VeSUtil.HexaToByte(ah_buffer, an_index+3, an_index+3+ln_length*2);
      }
      else {
        ih_transacao_tag_mandatory_optional = null;
      }
      // For example, an_index 1 with "002A1B2" decodes "A1B2" and returns 1+3+4 = 8.
      ln_pos = (an_index + 3) + ln_length*2;
      break;
    } while (false);
    return ln_pos;
  }
  
    public String DisplayFormatar(String as_pinpad_message)
    {
        int ln_index_anterior = 0;
        int ln_index = 0;
        String ls_pinpad_message_formated = "";
        int ln_line_count = 0;
        // The usable width is capped at 16 columns even if the display reports more.
        VeSInteger ln_visor_coluna = (Visor_Colunas.intValue() > 16 ? new VeSInteger(16L) : Visor_Colunas);
        // Each newline-terminated piece is aligned to the width and the newline itself is dropped.
        // Pieces beyond Visor_Linhas lines are discarded, so with two lines "A\nB\nC" loses "C".
        while (ln_line_count < Visor_Linhas.intValue() && (ln_index = as_pinpad_message.indexOf("\n", ln_index_anterior)) != -1)
        {
            ls_pinpad_message_formated += VeSString.Align(as_pinpad_message.substring(ln_index_anterior, ln_index), ln_visor_coluna.intValue(), 3);
            ln_index_anterior = ln_index + "\n".length();
            ln_line_count++;
        }
        if (ln_line_count < Visor_Linhas.intValue())
        {
            // Text after the last newline becomes one more aligned piece; only one such piece is
            // added, however many rows remain.
            if (ln_index_anterior < as_pinpad_message.length()) {
              ls_pinpad_message_formated += VeSString.Align(as_pinpad_message.substring(ln_index_anterior), ln_visor_coluna.intValue(), 3);
            }
            else {
              // When the message ends with a newline, the remaining rows are filled instead. With
              // two rows and "A\n", the filler width is (16+1)*(2-1)-1 = 16.
              ls_pinpad_message_formated += VeSString.Align("", (ln_visor_coluna.intValue() + "\n".length()) * (Visor_Linhas.intValue() - ln_line_count) - "\n".length(), 1, VeSString.Align("", ln_visor_coluna.intValue(), 1) + "\n");
            }
        }
        return ls_pinpad_message_formated;
    }
    
    public String DisplayFormatarEx(String as_pinpad_message)
    {
        // Passes the display's own Visor_Colunas, so the 16-column cap of DisplayFormatar does not
        // apply at this call.
        return (DisplayFormatarEx(as_pinpad_message, Visor_Linhas, Visor_Colunas));
    }

	
	public String DisplayFormatarEx(String as_pinpad_message, VeSInteger an_visor_linhas, VeSInteger an_visor_colunas) {
		int ln_index = 0;
		int ln_index_anterior = 0;
		String ls_pinpad_message_formated = "";
		int ln_line_count = 0;
		final String DELIMITER = "\r";
		
		//substitui o caracter de mudança de linha "\n" para o caracter "\r" na Mensagem
		String ls_pinpad_message  = as_pinpad_message.replace("\n", DELIMITER);
		
		while ((ln_line_count < an_visor_linhas.intValue()) && (ln_index = ls_pinpad_message.indexOf(DELIMITER, ln_index_anterior)) != -1) {
			ls_pinpad_message_formated = ls_pinpad_message_formated + VeSString.Align(ls_pinpad_message.substring( ln_index_anterior, ln_index), an_visor_colunas.intValue(), 3);
            if (ls_pinpad_message.substring(ln_index, ln_index+1).equals(DELIMITER)) {
            	ls_pinpad_message_formated = ls_pinpad_message_formated + DELIMITER;
            }
            ln_index_anterior = ln_index+DELIMITER.length();
            ln_line_count++;
        }
		if (ln_line_count < an_visor_linhas.intValue()) {
           if (ln_index_anterior < ls_pinpad_message.length()) {
               ls_pinpad_message_formated = ls_pinpad_message_formated + VeSString.Align( ls_pinpad_message.substring(ln_index_anterior), an_visor_colunas.intValue(), 3);
           }
           else {
               // preenche as linhas restantes do visor com brancos
               ls_pinpad_message_formated = ls_pinpad_message_formated
            		   					  + VeSString.Align("", (an_visor_colunas.intValue() + DELIMITER.length()) * (an_visor_linhas.intValue() - ln_line_count) - DELIMITER.length(), 1, VeSString.Align("", an_visor_colunas.intValue(),1) + DELIMITER);  
           }
		}
		LOGGER.debug("DEX Formatada: " + ls_pinpad_message_formated);
		return ls_pinpad_message_formated;
	}

	public final void ServicoMostrar(String as_codigo) throws VeSPinpadCompartilhadoException {
		String ls_mensagem = null;
		if ((ls_mensagem = SERVICO_MOSTRAR.get(as_codigo)) != null) {
			if (!Connected()) {
				try { this.PP_Open(); } catch(Exception e) {
					throw new VeSPinpadCompartilhadoException(e.getMessage());
				}
			}
			PP_Display(DisplayFormatar(ls_mensagem), new VeSInteger(3L));
		} else {
			throw new VeSPinpadCompartilhadoException("Código da mensagem ("+ as_codigo +") inválido");
		}
	}

	public final Object ServicoPerguntar(String as_codigo) throws VeSPinpadCompartilhadoException {

		Object lo_selection = null;
		String ls_pergunta = as_codigo;
		String ls_valor = "";
		String ls_separador = ";";

		if( as_codigo.contains("+")) {
			String[] ls_pergunta_valor = as_codigo.split( "\\+");
			ls_pergunta= ls_pergunta_valor[ 0];
			ls_valor = ls_pergunta_valor[ 1];
		}

		if ((ls_pergunta = VeSString.AcentoTirar(SERVICO_PERGUNTAR.get(ls_pergunta))) != null) {
			if (!Connected()) {
				try { this.PP_Open(); } catch(Exception e) {
					throw new VeSPinpadCompartilhadoException(e.getMessage());
				}
			}
			try {
				lo_selection = PP_ListValueGet(ls_pergunta, ls_valor.split( ls_separador));
			} catch(Exception e) {
				
			} finally {
				PP_Display("Processando ...                ");
			}
		} else {
			throw new VeSPinpadCompartilhadoException("Código da pergunta ("+ as_codigo +") inválido");
		}
		return lo_selection;
	}


	/**
	 * Coleta do dado usando o protocolo ABECS.
	 */
	public final String servicoColetar(String codigoMensagem, int minDigitos, int maxDigitos, int timeout) 
	throws Exception{
		// se for um pinpad versao 2 segue o padrão ABECS
		if( is_pinpad_especificacao_versao.charAt( 0 ) > '1' ) {
			if (!Connected()) {
				try {
					this.PP_Open();

				} catch(Exception e) {
					throw new VeSPinpadCompartilhadoException( e.getMessage() );
				}
			}
			
			// ajusto os codigos de mensagem 
			// CPF, CNPJ, FONE e RG 
			if( SERVICO_COLETAR.containsKey( codigoMensagem )) {
				if( "CNPJE".equals(codigoMensagem)) {
					codigoMensagem = String.valueOf(VBIPinpadAbecs.MSGIDX.DIGITE_CNPJ.codigoMensagem);
				} else if( "CPFE".equals(codigoMensagem)) {
					codigoMensagem = String.valueOf(VBIPinpadAbecs.MSGIDX.DIGITE_CPF.codigoMensagem);
				} else if( "FONEE".equals(codigoMensagem)) {
					codigoMensagem =  String.valueOf(VBIPinpadAbecs.MSGIDX.DIGITE_DDD_TELEFONE.codigoMensagem);
				} else if( "RGE".equals(codigoMensagem)) {
					codigoMensagem =  String.valueOf(VBIPinpadAbecs.MSGIDX.DIGITE_RG.codigoMensagem);
				}
			}

			// busco o identificador de mensagem dependendo do tipo do dado
			VBIPinpadAbecs.MSGIDX mensagemAbecs = VBIPinpadAbecs.MSGIDX.mensagem( Integer.valueOf( codigoMensagem));

			if( mensagemAbecs != null) {
				
				codigoMensagem = String.valueOf(mensagemAbecs.codigoMensagem);
				minDigitos = minDigitos > 0 ? minDigitos : mensagemAbecs.minDigitos;
				maxDigitos = maxDigitos > 0 ? maxDigitos : mensagemAbecs.maxDigitos; 

				TreeMap<String, String> lo_tmp_tags = new TreeMap<String, String>();
				byte[] receiveData = null;
				lo_tmp_tags.put("000B", codigoMensagem);

				if( minDigitos > 0) {
					lo_tmp_tags.put( "000D", String.valueOf( minDigitos));
				}
				if( maxDigitos > 0) {
					lo_tmp_tags.put( "000E", String.valueOf( maxDigitos));
				}
				if( timeout > 0) {
					lo_tmp_tags.put( "000C", String.valueOf( timeout));
				}

				receiveData = SendReceive( 
						ComandoMontar( "GCD", VBIPinpadAbecs.Montar( lo_tmp_tags)), 
						true);

				// monto o map com tags e valores, para facilitar o tratamento
				lo_tmp_tags.clear();
				lo_tmp_tags = VBIPinpadAbecs.Desmontar( receiveData);

				return lo_tmp_tags.get( "804D");
			}else{
				throw new Exception( "Código de mensagem não permitido: " + codigoMensagem );
			}
		}
		return null;
	}
	
	public final byte[] ServicoColetar(String as_codigo, String as_cartao_numero, byte[] ah_workingkey) throws VeSPinpadCompartilhadoException {

		if ((as_codigo != null) && !as_codigo.trim().isEmpty()) {
			String ls_mensagem = VeSString.AcentoTirar(SERVICO_COLETAR.get(as_codigo));
			String ls_cartao_numero = this.is_cartao_numero;
			this.is_cartao_numero = as_cartao_numero;
			try {
				if (!Connected()) {
					try { this.PP_Open(); } catch(Exception e) {
						throw new VeSPinpadCompartilhadoException(e.getMessage());
					}
				}
				PP_GetPin(ls_mensagem, VeSInteger.ONE, new VeSInteger(13L), ah_workingkey, new int[] {4},  new int[]{12}, new String[] {ls_mensagem});
			} catch(Exception ex) {
				throw new VeSPinpadCompartilhadoException(ex);
			} finally {
				this.is_cartao_numero = ls_cartao_numero;
				PP_Display("Processando ...                ");
			}
		} else {
			throw new VeSPinpadCompartilhadoException("Código da mensagem ("+ as_codigo +") inválido");			
		}
		return this.ih_transacao_informacao_criptografada;
	}

	public final void tabelasCarregar() throws VeSPinpadCompartilhadoException {
		PP_TableLoad_Internal(is_rede_parametro_aid, is_rede_chave_publica, is_rede_certificado_revogado);
	}

	public final void TabelasCarregar(String[][] as_rede_parametro_aid,
									String[][] as_rede_chave_publica,
									String[][] as_rede_certificado_revogado)
	throws VeSPinpadCompartilhadoException {

		if ((as_rede_parametro_aid.length != REDES.length)
				||  (as_rede_chave_publica.length != REDES.length)
				||  (as_rede_certificado_revogado.length != REDES.length)) {
			throw new VeSPinpadCompartilhadoException("Conjunto de tabelas de configuração para carga "
					+ "no PIN-Pad inválidas (Redes=" + REDES.length
					+ "/Parâmetros x Aid=" + as_rede_parametro_aid.length
					+ "/Chaves Públicas=" + as_rede_chave_publica.length
					+ "/Certificados Revogados=" + as_rede_certificado_revogado.length
					+ ")");
		} else {
			String[] ls_erro = new String[REDES.length];
			String ls_erros = "";
			// cada registro começa com o seu tamanho em 3 dígitos decimais
			for (int ln_rede = 0; ln_rede < REDES.length; ln_rede++) {
				if (as_rede_parametro_aid[ln_rede] != null) {
					for (int ln_registro = 0; ln_registro < as_rede_parametro_aid[ln_rede].length; ln_registro++) {
						String ls_tamanho = "???";
						if (   (as_rede_parametro_aid[ln_rede][ln_registro].length() < 3)
								|| !VeSUtil.Decimal(ls_tamanho = as_rede_parametro_aid[ln_rede][ln_registro].substring(0, 3))
								|| (Integer.parseInt(ls_tamanho) != as_rede_parametro_aid[ln_rede][ln_registro].length())) {
							ls_erro[ln_rede] = (ls_erro[ln_rede] == null ? "Rede=" + REDES_NOME[ln_rede] : ls_erro[ln_rede]) + "\n"
									+ "    Parâmetros x Aid[" + ln_registro + "]=" + ls_tamanho + "/" + as_rede_parametro_aid[ln_rede][ln_registro].length();
						}
					}
				}
				if (as_rede_chave_publica[ln_rede] != null) {
					for (int ln_registro = 0; ln_registro < as_rede_chave_publica[ln_rede].length; ln_registro++) {
						String ls_tamanho = "???";
						if (   (as_rede_chave_publica[ln_rede][ln_registro].length() < 3) 
								|| !VeSUtil.Decimal(ls_tamanho = as_rede_chave_publica[ln_rede][ln_registro].substring(0, 3))
								|| (Integer.parseInt(ls_tamanho) != as_rede_chave_publica[ln_rede][ln_registro].length())) {
							ls_erro[ln_rede] = (ls_erro[ln_rede] == null ? "Rede=" + REDES_NOME[ln_rede] : ls_erro[ln_rede]) + "\n"
									+ "    Chaves Públicas[" + ln_registro + "]=" + ls_tamanho + "/" + as_rede_chave_publica[ln_rede][ln_registro].length();
						}
					}
				}
				if (as_rede_certificado_revogado[ln_rede] != null) {
					for (int ln_registro = 0; ln_registro < as_rede_certificado_revogado[ln_rede].length; ln_registro++) {
						String ls_tamanho = "???";
						if (   (as_rede_certificado_revogado[ln_rede][ln_registro].length() < 3)
								|| !VeSUtil.Decimal(ls_tamanho = as_rede_certificado_revogado[ln_rede][ln_registro].substring(0, 3))
								|| (Integer.parseInt(ls_tamanho) != as_rede_certificado_revogado[ln_rede][ln_registro].length())) {
							ls_erro[ln_rede] = (ls_erro[ln_rede] == null ? "Rede=" + REDES_NOME[ln_rede] : ls_erro[ln_rede]) + "\n"
									+ "    Certificados Revogados(" + ln_registro + ")=" + ls_tamanho + "/" + as_rede_certificado_revogado[ln_rede][ln_registro].length();
						}
					}
				}
			}
			for (int ln_rede = 0; ln_rede < ls_erro.length; ln_rede++) {
				ls_erros += (ls_erro[ln_rede] == null ? "" : "\n" + ls_erro[ln_rede]);
			}
			if (ls_erros.length() != 0) {
				throw new VeSPinpadCompartilhadoException("Conjunto de tabelas de configuração para carga no PIN-Pad inválidas:\n" + ls_erros);				
			} else {
				ib_block_transaction = false;
				PP_TableLoad(as_rede_parametro_aid, as_rede_chave_publica, as_rede_certificado_revogado);
			}
		}
	}

	public void configureTableLoad(VBIDatetime tabelaRedeVersao,
			String[][] redeParametrosAid,
			String[][] redeChavesPublicas,
			String[][] redeCertificadoRevogado,
			String[] redesNome
	) {

		VBIDatetime[] tabelaVersao = new VBIDatetime[REDES.length];
		for (int i = 0; i < tabelaVersao.length; i++) {
			tabelaVersao[i] = tabelaRedeVersao;
		}

		in_rede_versao_atual = 0;
		id_rede_versao = tabelaVersao;

		is_rede_parametro_aid = redeParametrosAid;
		is_rede_chave_publica = redeChavesPublicas;
		is_rede_certificado_revogado = redeCertificadoRevogado;

		for (int i = 0; i < REDES_NOME.length; i++){
			REDES_NOME[i] = redesNome[i];
		}
	}

	public VBIDatetime getTabelaVersaoAtual() {
		
		if (in_rede_versao_atual >= 0)
			return id_rede_versao[in_rede_versao_atual];
		else return null;
	}

	protected final VeSInteger PinCollectVerify() {
		VeSInteger ln_pin_collect;
		// último dígito do service code do cartão
		switch (in_cartao_service_code.intValue() % 10) {
		case 1:
		case 2:
			ln_pin_collect = PIN_COLLECT_NEVER;
			break;
		case 0:
		case 5:
			ln_pin_collect = PIN_COLLECT_MANDATORY;
			break;
		case 6:
		case 7:
		case 9:
			ln_pin_collect = PIN_COLLECT_WITH_PINPAD;
			break;
		default:
			ln_pin_collect = PIN_COLLECT_INVALID;
			break;				
		}
		return ln_pin_collect;
	}

	protected final VeSInteger CartaoNacionalidadeVerificar() {
		VeSInteger ln_nacionalidade;
		// primeiro dígito do service code do cartão
		switch (in_cartao_service_code.intValue() / 100) {
		case 1:
			ln_nacionalidade = CARTAO_NACIONALIDADE_INTERNACIONAL;
			break;
		case 2:
			ln_nacionalidade = CARTAO_NACIONALIDADE_INTERNACIONAL_COM_CHIP_EMV;
			break;		
		case 5:
			ln_nacionalidade = CARTAO_NACIONALIDADE_NACIONAL;
			break;			
		case 6:
			ln_nacionalidade = CARTAO_NACIONALIDADE_NACIONAL_COM_CHIP_EMV;
			break;			
		case 7:
			ln_nacionalidade = CARTAO_NACIONALIDADE_PRIVATE_LABEL;
			break;				
		default:
			ln_nacionalidade = CARTAO_NACIONALIDADE_INVALIDA;
			break;				
		}
		return ln_nacionalidade;
	}

	protected final VeSInteger CartaoAutorizacaoVerificar() {	
		VeSInteger ln_cartao_senha_autorizacao;
		// dígito do meio do service code do cartão
		switch ((in_cartao_service_code.intValue() % 100) / 10) {
		case 0:
			ln_cartao_senha_autorizacao = CARTAO_AUTORIZACAO_TIPO_NORMAL;
			break;
		case 2:
			ln_cartao_senha_autorizacao = CARTAO_AUTORIZACAO_TIPO_ON_LINE_MANDATORIA;
			break;	
		default:
			ln_cartao_senha_autorizacao = CARTAO_AUTORIZACAO_TIPO_INVALIDO;
			break;				
		}
		return ln_cartao_senha_autorizacao;
		
	}

	public final boolean ComunicacaoSegura() {
		return this.ib_comunicacao_segura;
	}
	
	protected void PP_DefineWKPan() throws VeSPinpadCompartilhadoException {
		this.ib_comunicacao_segura = false;
		this.ih_key_pan[1] = null;
		if ("1.07".compareTo( is_pinpad_especificacao_versao) <= 0) {
			try {
				final KeyPair lo_keys = VBISecurity.RSAKeyPairGenerator( 1024);
				// envia a chave pública (módulo e expoente) para o pinpad
				String ls_send_buffer = "2"
						+ VeSUtil.ByteToHexa( ((RSAPublicKey) lo_keys.getPublic()).getModulus().toByteArray()).substring(2, 258) 
						+ VeSUtil.ByteToHexa( ((RSAPublicKey) lo_keys.getPublic()).getPublicExponent().toByteArray());
				byte[] lh_receive_buffer = SendReceive( ("DWK" + VeSNumber.format( ls_send_buffer.length(), "000") + ls_send_buffer).getBytes(), false);
				if (lh_receive_buffer.length == 256) {
					final String ls_certificado = new String(VBISecurity.RSADecrypt(lo_keys, VeSUtil.HexaToByte(lh_receive_buffer), VBISecurity.CIPHER_MODE.ECB, VBISecurity.PADDING.NoPadding));
					if (   (this.ib_comunicacao_segura = (   ls_certificado.charAt(0) == 'T'
							&& ls_certificado.charAt(1) == '1'
							&& ls_certificado.charAt(ls_certificado.length() - 1) == 'X'))) {
						this.ih_key_pan[1] = VeSUtil.HexaToByte(ls_certificado.substring(11, 43) + ls_certificado.substring(11, 27));
					} else {
						throw new VeSPinpadCompartilhadoException("ERRO DE CHAVE: Certificado corrompido");
					}
				} else {
					throw new VeSPinpadCompartilhadoException("ERRO DE CHAVE: Tamanho (" + lh_receive_buffer.length + ") inválido");
				}
			} catch(VeSPinpadCompartilhadoException ex) {
				this.ib_comunicacao_segura = false;
				this.ih_key_pan[1] = null;
				LOGGER.error("PP_DefineWKPan", ex);
				throw ex;
			} catch(Exception ex) {
				this.ib_comunicacao_segura = false;
				this.ih_key_pan[1] = null;
				LOGGER.error("PP_DefineWKPan", ex);
				throw new VeSPinpadCompartilhadoException(ex);
			}
		}
	}

	public final byte[] PanEncrypt(byte[] ah_cartao_numero) throws VeSPinpadCompartilhadoException {
		return this.PanEncrypt(VeSUtil.ByteToHexa(ah_cartao_numero)).getBytes();
	}



    public final String PanEncrypt(String as_cartao_numero) throws VeSPinpadCompartilhadoException {
        String ls_cartao_numero = as_cartao_numero.length() == 16 ? as_cartao_numero : VeSString.Align(as_cartao_numero, 16, 1, "F");

        try {
            ls_cartao_numero = VeSUtil.ByteToHexa(VBISecurity.TripleDESDecrypt(ih_key_pan[1], VeSUtil.HexaToByte(ls_cartao_numero)));
        }
        catch(Exception ex) {
            throw new VeSPinpadCompartilhadoException(ex);
        }

        return ls_cartao_numero;
    }
    private final String PanDecrypt(String as_cartao_numero) throws VeSPinpadCompartilhadoException {
        String ls_decrypted = null;

        if(as_cartao_numero.length() >= 16 && VeSUtil.Hexadecimal(as_cartao_numero)    ) {
            try {
                ls_decrypted = VeSUtil.ByteToHexa(VBISecurity.TripleDESDecrypt(ih_key_pan[1], VeSUtil.HexaToByte(as_cartao_numero.substring(as_cartao_numero.length() - 16)), VBISecurity.CIPHER_MODE.ECB, VBISecurity.PADDING.NoPadding)).replace("F", "").replace("E", " ");
                ls_decrypted = as_cartao_numero.substring(0, as_cartao_numero.length() - 16) + ls_decrypted;
            }
            catch(Exception ex) {
                throw new VeSPinpadCompartilhadoException(ex);
            }
        }
        else
            ls_decrypted = as_cartao_numero;

        return ls_decrypted;
    }
    private final String DataDecrypt(String as_to_decrypt) throws VeSPinpadCompartilhadoException {
        String ls_decrypted = as_to_decrypt;

        if(as_to_decrypt != null && as_to_decrypt.length() >= 16)
            try {
                ls_decrypted = VeSUtil.ByteToHexa(DataDecrypt(VeSUtil.HexaToByte(as_to_decrypt.substring(as_to_decrypt.length() - 16))));
                ls_decrypted = as_to_decrypt.substring(0, as_to_decrypt.length() - 16) + ls_decrypted;
            }
            catch(Exception ex) {
                throw new VeSPinpadCompartilhadoException(ex);
            }

        return ls_decrypted;
    }
    public final byte[] DataDecrypt(byte[] ah_to_decrypt) throws VeSPinpadCompartilhadoException {
        byte[] lh_decrypted = null;

        try {
            lh_decrypted = VBISecurity.TripleDESDecrypt(ih_key_pan[1], ah_to_decrypt, VBISecurity.CIPHER_MODE.ECB, VBISecurity.PADDING.NoPadding);
        }
        catch(Exception ex) {
            throw new VeSPinpadCompartilhadoException(ex);
        }

        return lh_decrypted;
    }

    protected final void KeymapLoadAbecs() {
        try {
            LOGGER.debug("Carregando mapa de chaves");
            ib_chave_mapa = null;
            Boolean[][][] lb_chave_mapa = new Boolean[4][2][100];

            for(int ln_acquirer = 0; Keymap_Mk_Des_Pin != null && ln_acquirer < Keymap_Mk_Des_Pin.length(); ln_acquirer++)
                lb_chave_mapa[0][0][ln_acquirer] = Keymap_Mk_Des_Pin.charAt(ln_acquirer) == '1';

            for(int ln_acquirer = 0; Keymap_Mk_Des_Data != null && ln_acquirer < Keymap_Mk_Des_Data.length(); ln_acquirer++)
                lb_chave_mapa[0][1][ln_acquirer] = Keymap_Mk_Des_Data.charAt(ln_acquirer) == '1';

            for(int ln_acquirer = 0; Keymap_Dukpt_Des_Pin != null && ln_acquirer < Keymap_Dukpt_Des_Pin.length(); ln_acquirer++)
                lb_chave_mapa[2][0][ln_acquirer] = Keymap_Dukpt_Des_Pin.charAt(ln_acquirer) == '1';

            for(int ln_acquirer = 0; Keymap_Mk_3Des_Pin != null && ln_acquirer < Keymap_Mk_3Des_Pin.length(); ln_acquirer++)
                lb_chave_mapa[1][0][ln_acquirer] = Keymap_Mk_3Des_Pin.charAt(ln_acquirer) == '1';

            for(int ln_acquirer = 0; Keymap_Mk_3Des_Data != null && ln_acquirer < Keymap_Mk_3Des_Data.length(); ln_acquirer++)
                lb_chave_mapa[1][1][ln_acquirer] = Keymap_Mk_3Des_Data.charAt(ln_acquirer) == '1';

            for(int ln_acquirer = 0; Keymap_Dukpt_3Des_Pin != null && ln_acquirer < Keymap_Dukpt_3Des_Pin.length(); ln_acquirer++)
                lb_chave_mapa[3][0][ln_acquirer] = Keymap_Dukpt_3Des_Pin.charAt(ln_acquirer) == '1';

            for(int ln_acquirer = 0; Keymap_Dukpt_3Des_Data != null && ln_acquirer < Keymap_Dukpt_3Des_Data.length(); ln_acquirer++)
                lb_chave_mapa[3][1][ln_acquirer] = Keymap_Dukpt_3Des_Data.charAt(ln_acquirer) == '1';

            ib_chave_mapa = lb_chave_mapa;
            LOGGER.debug("Carregamento de mapa de chaves completo");
        }
        catch(Exception ex) {
            LOGGER.error("ATENÇÃO: Problemas ao carregar o mapa de chaves do PIN-Pad (" + is_pinpad_fabricante_nome + "/" + is_pinpad_especificacao_versao + ")", ex);
        }
    }
    protected void KeymapLoad() {
        try {
            io_wnd_progress.onProgressMessage("Carregando mapa de chaves");
            ib_chave_mapa = new Boolean[4][2][99];

            for(int ln_type = 0; ln_type < ib_chave_mapa.length; ln_type ++) {
                PP_Display(" Mapa de chaves " + VeSString.Align(("" + (ln_type + 1)) + "/" + ib_chave_mapa.length, 16, 3));
                for(int ln_pin_data = 0; ln_pin_data < ib_chave_mapa[ln_type].length; ln_pin_data ++) {
                    try {
                        PP_GenericCmd(new VeSInteger(REDE_REDECARD), "K3", (VeSNumber.format(ln_type, "0") + VeSNumber.format(ln_pin_data, "0") + "00" + "99").getBytes());
                    }
                    catch(Exception ex) {
                        continue;
                    }

                    byte[] lh_mapa = (byte[])VeSUtil.ArrayTruncate(ih_transacao_comando_generico_resposta, 3, ih_transacao_comando_generico_resposta.length - 1);

                    for(int ln_acquirer = 0; ln_acquirer < ib_chave_mapa[ln_type][ln_pin_data].length; ln_acquirer++)
                        ib_chave_mapa[ln_type][ln_pin_data][ln_acquirer] = lh_mapa[ln_acquirer] == '1';
                }
            }

            LOGGER.debug("Carregamento completo");
        }
        catch(Exception ex) {
            ib_chave_mapa = null;
            LOGGER.error("ATENÇÃO: Problemas ao carregar o mapa de chaves do PIN-Pad (" + is_pinpad_fabricante_nome + "/" + is_pinpad_especificacao_versao + ")", ex);
        }
    }

    private final String ApresentarMapaChaves() {
        if (ib_chave_mapa == null) {
            return "Mapa de chaves não inicializado";
        }

        StringBuilder resultado = new StringBuilder();

        String[] tiposCriptografia = {"Master Key DES", "Master Key 3DES", "DUKPT DES", "DUKPT 3DES"};
        String[] tiposChave = {"PIN", "Dados"};

        resultado.append("=== MAPA DE CHAVES CRIPTOGRÁFICAS ===\n\n");

        // Percorre a primeira dimensão (tipos de criptografia)
        for (int tipo = 0; tipo < ib_chave_mapa.length; tipo++) {
            if (ib_chave_mapa[tipo] != null) {
                resultado.append("TIPO: ").append(tiposCriptografia[tipo]).append("\n");

                // Percorre a segunda dimensão (PIN e Dados)
                for (int pinDados = 0; pinDados < ib_chave_mapa[tipo].length; pinDados++) {
                    if (ib_chave_mapa[tipo][pinDados] != null) {
                        resultado.append("  ").append(tiposChave[pinDados]).append(": ");

                        // Encontra e lista os adquirentes que têm chave presente
                        boolean encontrouChave = false;
                        StringBuilder chavesPresentes = new StringBuilder();

                        // Percorre a terceira dimensão (adquirentes)
                        for (int adquirente = 0; adquirente < ib_chave_mapa[tipo][pinDados].length; adquirente++) {
                            if (ib_chave_mapa[tipo][pinDados][adquirente] != null &&
                                    ib_chave_mapa[tipo][pinDados][adquirente] == true) {
                                if (encontrouChave) {
                                    chavesPresentes.append(", ");
                                }
                                chavesPresentes.append(adquirente + 1); // +1 porque array começa em 0
                                encontrouChave = true;
                            }
                        }

                        if (encontrouChave) {
                            resultado.append("Posições [").append(chavesPresentes.toString()).append("]");
                        } else {
                            resultado.append("Nenhuma chave presente");
                        }
                        resultado.append("\n");
                    }
                }
                resultado.append("\n");
            }
        }

        return resultado.toString();
    }

    public void PP_GetTrack(VeSInteger an_transacao_masterkey_dukptindice) throws VeSPinpadCompartilhadoException {}

    protected synchronized byte[] SendReceive(byte[] ah_send_buffer) throws VeSPinpadCompartilhadoCommunicationErrorException, VeSPinpadCompartilhadoException {
        return this.SendReceive(ah_send_buffer, false);
    }


    protected synchronized byte[] SendReceive(byte[] command, boolean commandBlocking) throws VeSPinpadCompartilhadoCommunicationErrorException, VeSPinpadCompartilhadoException {
        int countRetryCommand = 0;
        byte[] bufferPrimary = null;
        byte[] receiveBuffer = null;
        String commandIdSend = new String(command, 0, COMMAND_LENGTH);

        try {
            // Envia o comando
            byte[] commandFormated = SendBufferFormat(command);
            while (bufferPrimary == null || bufferPrimary[0] == NAK) {
                if (pinpadConfiguracaoComunicacao.isRetransmissaoComandoNak()) {
                    countRetryCommand++;
                    if (countRetryCommand > pinpadConfiguracaoComunicacao.getTentativasLimiteRetransmissao()) {
                        if (bufferPrimary == null) {
                            throw new VeSPinpadCompartilhadoCommunicationTimeoutException("Timeout (" + (pinpadConfiguracaoComunicacao.getTimeoutComandoAck() / 1000) + " segundos) occurred waiting acknowlodge");
                        } else {
                            throw new VeSPinpadCompartilhadoCommunicationTimeoutException("Retry count (" + pinpadConfiguracaoComunicacao.getTentativasLimiteRetransmissao() + ") to send exceeded");
                        }
                    }
                    if (bufferPrimary != null && bufferPrimary[0] == NAK) {
                        commandFormated = SendBufferFormat(command);
                    }
                }
                logCommandSend(command);
                SendWithClearReceived(commandFormated);
                // Aguarda a confirmação (ACK/NAK) do comando
                if (!commandBlocking) {
                    bufferPrimary = Receive(pinpadConfiguracaoComunicacao.getTimeoutComandoAck());
                } else {
                    isExecutandoAbortComandoBlocante = false;
                    bufferPrimary = Receive(pinpadConfiguracaoComunicacao.getTimeoutComandoAck());
                }

                if (!pinpadConfiguracaoComunicacao.isRetransmissaoComandoNak()) {
                    if (bufferPrimary == null) {
                        throw new VeSPinpadCompartilhadoCommunicationTimeoutException("Timeout (" + (pinpadConfiguracaoComunicacao.getTimeoutComandoAck() / 1000) + " segundos) occurred waiting acknowlodge");
                    } else if (bufferPrimary[0] == NAK) {
                        throw new VeSPinpadCompartilhadoCommunicationTimeoutException("Timeout (" + (pinpadConfiguracaoComunicacao.getTimeoutComandoAck() / 1000) + " segundos) occurred nak");
                    }
                }

            }
            //Resposta recebida é acknowledge
            if (bufferPrimary[0] == ACK) {
                //Acknowledge na resposta, retira

                bufferPrimary = (byte[])VeSUtil.ArrayTruncate(bufferPrimary, 1, bufferPrimary.length);
                countRetryCommand = 0;
                while (receiveBuffer == null) {
                    try {
                        receiveBuffer = ReceiveBufferUnformat(bufferPrimary);
                        logCommandReceive(receiveBuffer);

                        if (commandBlocking && new String(receiveBuffer, 0, 6).equals("NTM000")) {
                            String tamanhoMensagemNotify = new String(receiveBuffer, 6, 3);
                            if (VeSUtil.Decimal(tamanhoMensagemNotify)) {
                                String mensagem = new String(receiveBuffer, 9, Integer.parseInt(tamanhoMensagemNotify));
                                io_wnd_progress.onProgressMessage(mensagem);
                                Notify(mensagem.trim());
                            } else {
                                throw new VeSPinpadCompartilhadoCommunicationErrorException("Tamanho da mensagem de notificação recebida do PIN-Pad (" + new String(receiveBuffer, 6, 3) + ") inválido");
                            }
                            receiveBuffer = null;
                            bufferPrimary = null;

                            while (bufferPrimary == null) {
                                bufferPrimary = Receive(pinpadConfiguracaoComunicacao.getTimeoutComandoBlocante());

                                if (isExecutandoAbortComandoBlocante) {
                                    throw new InterruptedException("Comando bloqueante abortado");
                                }
                            }
                        }
                    } catch (VeSPinpadCompartilhadoUnderflowErrorException ex) {
                        byte[] bufferSecondary;

                        if (commandBlocking) {
                            bufferSecondary = Receive(pinpadConfiguracaoComunicacao.getTimeoutComandoBlocante());
                            if (isExecutandoAbortComandoBlocante) {
                                throw new InterruptedException("Comando bloqueante abortado");
                            }
                        } else {
                            bufferSecondary = Receive(pinpadConfiguracaoComunicacao.getTimeoutComandoNaoBlocante());

                            if (bufferSecondary == null) {
                                String ls_exception = "Tempo excedido ao aguardar resposta do PIN-Pad";
                                LOGGER.warn(ls_exception + " (" + pinpadConfiguracaoComunicacao.getTimeoutComandoNaoBlocante() / 1000 + " segundos)");
                                throw new VeSPinpadCompartilhadoCommunicationErrorException(ls_exception);
                            }
                        }

                        // Se não conseguiu receber dados suficientes no primeiro buffer, tenta receber mais vezes
                        if (bufferSecondary != null) {
                            bufferPrimary = (byte[]) VeSUtil.ArrayConcatenate(bufferPrimary, bufferSecondary);
                        }

                    } catch (VeSPinpadCompartilhadoCrcErrorException ex) {
                        /**
                         * Reenvia NAK, para que o PIN-Pad envie novamente os dados
                         */
                        if (pinpadConfiguracaoComunicacao.isRetransmissaoComandoNak()) {
                            countRetryCommand++;
                            if (countRetryCommand > pinpadConfiguracaoComunicacao.getTentativasLimiteRetransmissao()) {
                                throw ex;
                            }
                            SendWithClearReceived(new byte[]{NAK});
                        }

                        if (commandBlocking) {
                            bufferPrimary = Receive(pinpadConfiguracaoComunicacao.getTimeoutComandoBlocante());
                            if (isExecutandoAbortComandoBlocante) {
                                throw new InterruptedException("Comando bloqueante abortado");
                            }
                        } else {

                            bufferPrimary = Receive(pinpadConfiguracaoComunicacao.getTimeoutComandoNaoBlocante());
                        }
                    }
                }
                // Confirma o recebimento da resposta
                SendWithClearReceived(new byte[]{ACK});

                String commandIdReceive = new String(receiveBuffer, 0, COMMAND_LENGTH);
                if (commandIdSend.equals(commandIdReceive)) {
                    receiveBuffer = ReturnCodeHandler(receiveBuffer);
                } else {
                    throw new VeSPinpadCompartilhadoCommunicationErrorException("Resposta recebida do PIN-Pad (" + commandIdReceive + ") não corresponde ao comando enviado (" + commandIdSend + ")");
                }
            } else if (bufferPrimary[0] == EOT[0]) {
                throw new VeSPinpadCompartilhadoCanceledByClientException("Operação cancelada pelo cliente");
            } else {
                throw new VeSPinpadCompartilhadoCommunicationErrorException(String.format("Dado recebido %s invalido para comando enviado %s", VeSUtil.ByteToHexa(bufferPrimary[0]), commandIdSend));
            }
        } catch (VeSComm.VeSCommException ex) {
            Disconnect();
            throw new VeSPinpadCompartilhadoCommunicationErrorException(ex);
        } catch (InterruptedException ex) {
            if (pinpadConfiguracaoComunicacao.isProcessaAbortQuandoFluxoCancelado() && commandBlocking) {
                PP_Abort(pinpadConfiguracaoComunicacao.getTimeoutComandoAbort());
                io_rc = new VeSPinpadReturnCode(ACTION_THROW_EXCEPTION, KEY_CANCEL, null, null, new VeSPinpadCompartilhadoCanceledByOperatorException("Operação cancelada"));
            }
        }
        return receiveBuffer;
    }

/*
 * Builds and parses the byte frames exchanged with a PIN pad, and interprets each response's
 * return code. On send, SendBufferFormat computes a CRC over the payload plus ETB, escapes control
 * bytes, and wraps the result as SYN, payload, ETB, CRC. ReceiveBufferUnformat reverses this and
 * checks the CRC. ReturnCodeHandler then reads the status digits, looks them up in io_return_code
 * and stores the entry in io_rc. It shows the entry's messages, then either extracts the data
 * field or throws the entry's exception. The log helpers decode command and response headers only
 * for logging, and any parse failure there is reduced to a warning.
 */

    protected byte[] SendBufferFormat(byte[] ah_buffer) throws VeSPinpadCompartilhadoCommunicationErrorException {
        // The 3-byte minimum matches the three-letter command identifier; the limit applies to the
        // unescaped payload, so the escaped frame can be longer.
        if (ah_buffer.length < BUFFER_MINIMUM_LENGTH || ah_buffer.length > BUFFER_MAXIMUM_LENGTH)
            throw new VeSPinpadCompartilhadoCommunicationErrorException("Tamanho dos dados a serem enviados para o PIN-Pad (" + ah_buffer.length + ") fora dos limites (" + BUFFER_MINIMUM_LENGTH + "/" + BUFFER_MAXIMUM_LENGTH + ")");

        // The CRC covers the unescaped payload followed by ETB, which is why it is computed before
        // escaping; ReceiveBufferUnformat checks it only after removing escapes.
        byte[] lh_crc = VBISecurity.CRC16Compute((byte[]) VeSUtil.ArrayConcatenate(ah_buffer, ETB));

        //Tratar caracteres DC3(13H)/SYN(16H)/ETB(17H)
        for (int ln_position = 0; ln_position < ah_buffer.length; ln_position++)
            switch (ah_buffer[ln_position]) {
                case 19:                //DC3
                case 22:                //SYN
                case 23:                //ETB
                    // The buffer is rebuilt as the bytes before the position, a DC3 (19), then the
                    // rest. The index then moves onto the original byte and adds 32 to it, so 19
                    // becomes 51, 22 becomes 54 and 23 becomes 55. Skipping past it keeps the
                    // shifted byte from being escaped again.
                    ah_buffer = (byte[]) VeSUtil.ArrayConcatenate(VeSUtil.ArrayConcatenate(VeSUtil.ArrayTruncate(ah_buffer, 0, ln_position), DC3), VeSUtil.ArrayTruncate(ah_buffer, ln_position, ah_buffer.length));
                    ah_buffer[++ln_position] += 32;
            }  //switch

        // Only the payload is escaped; the leading 22, trailing 23 and CRC bytes are added raw, so
        // they are the only unescaped SYN/ETB bytes in the frame.
        return ((byte[]) VeSUtil.ArrayConcatenate(SYN, VeSUtil.ArrayConcatenate(ah_buffer, VeSUtil.ArrayConcatenate(ETB, lh_crc))));
    }  //SendBufferFormat


    protected byte[] ReceiveBufferUnformat(byte[] ah_buffer) throws VeSPinpadCompartilhadoCommunicationErrorException, VeSPinpadCompartilhadoCanceledByOperatorException {
        byte[] lh_buffer;
        byte[] lh_crc;
        byte[] lh_crc_computed;
        int ln_etb_position;
        int ln_start_on;

        // A leading 0x04 is treated as cancellation even when the frame is one byte long, so it is
        // tested before the length checks.
        if (ah_buffer.length > 0 && ah_buffer[0] == EOT[0])
            throw new VeSPinpadCompartilhadoCanceledByOperatorException("Operação cancelada");

        // The smallest valid frame is SYN, a three-byte command, ETB and two CRC bytes.
        if (ah_buffer.length < SYN.length + ETB.length + COMMAND_LENGTH + CRC_LENGTH)
            throw new VeSPinpadCompartilhadoUnderflowErrorException("Dados recebidos menor que o tamanho mínimo");

        if (ah_buffer[0] != SYN[0])
            throw new VeSPinpadCompartilhadoCommunicationErrorException("Primeira posição (" + VeSUtil.ByteToHexa(ah_buffer[0]) + ") deve ser um SYN");

        // Because payload ETB bytes are always escaped on the wire, the first ETB found marks the
        // end of the payload.
        if ((ln_etb_position = VeSUtil.IndexOf(ah_buffer, ETB, 0)) < 0)
            throw new VeSPinpadCompartilhadoUnderflowErrorException("ETB não recebido ainda (" + ln_etb_position + ")");

        if (ln_etb_position < SYN.length + COMMAND_LENGTH)
            throw new VeSPinpadCompartilhadoCommunicationErrorException("ETB em posição errada (" + ln_etb_position + ")");

        if (ah_buffer.length < ln_etb_position + ETB.length + CRC_LENGTH)
            throw new VeSPinpadCompartilhadoUnderflowErrorException("CRC não recebido ainda");

        // lh_buffer keeps the payload plus ETB, which is the span the CRC was computed over;
        // lh_crc takes exactly the two bytes after ETB, and any further bytes are ignored.
        lh_buffer = (byte[]) VeSUtil.ArrayTruncate(ah_buffer, SYN.length, ln_etb_position + ETB.length);
        lh_crc = (byte[]) VeSUtil.ArrayTruncate(ah_buffer, ln_etb_position + ETB.length, ln_etb_position + ETB.length + CRC_LENGTH);

        //Tratar caracteres DC3(13H)
        ln_start_on = 0;
        // After each removal the search restarts one past the restored byte, so a restored value
        // of 19 is not taken as a new escape; for example 41 13 33 42 (hex) becomes 41 13 42.
        for (int ln_index_of = 0; true; ln_start_on = ln_index_of + 1)
            if ((ln_index_of = VeSUtil.ArrayIndexOf(lh_buffer, DC3, ln_start_on)) < 0)
                break;
            else {
                lh_buffer = (byte[]) VeSUtil.ArrayConcatenate(VeSUtil.ArrayTruncate(lh_buffer, 0, ln_index_of), VeSUtil.ArrayTruncate(lh_buffer, ln_index_of + 1, lh_buffer.length));
                lh_buffer[ln_index_of] &= 0xdf;
            }//else//if

        lh_crc_computed = VBISecurity.CRC16Compute(lh_buffer);
        if (lh_crc.length != lh_crc_computed.length || VeSUtil.ArrayIndexOf(lh_crc, lh_crc_computed) != 0)
            throw new VeSPinpadCompartilhadoCrcErrorException("CRC recebido (" + VeSUtil.ByteToHexa(lh_crc_computed) + ") inválido (" + VeSUtil.ByteToHexa(lh_crc) + ")");

        // ETB is dropped only after the CRC check, and the 2049 limit mirrors the send-side
        // maximum.
        lh_buffer = (byte[]) VeSUtil.ArrayTruncate(lh_buffer, 0, lh_buffer.length - ETB.length);
        if (lh_buffer.length > BUFFER_MAXIMUM_LENGTH)
            throw new VeSPinpadCompartilhadoCommunicationErrorException("Buffer received exceed maximum length (" + lh_buffer.length + ")");

        return (lh_buffer);
    }  //ReceiveBufferUnformat


    private final byte[] ReturnCodeHandler(byte[] ah_buffer) throws VeSPinpadCompartilhadoException {
        VeSPinpadReturnCode lo_rc;
        // Reads the three ASCII digits after the command identifier; non-digit text makes
        // Integer.parseInt throw NumberFormatException, which is not caught here.
        int ln_return_code = in_return_code = Integer.parseInt(new String(ah_buffer, COMMAND_LENGTH, RETURN_CODE_LENGTH));
        if (ln_return_code < 0 || ln_return_code >= io_return_code.length || io_return_code[ln_return_code] == null)
            io_rc = new VeSPinpadReturnCode(ACTION_THROW_EXCEPTION, KEY_NONE, null, null, new VeSPinpadCompartilhadoUnknowErrorCodeException("Código de retorno (" + ln_return_code + ") inválido ou desconhecido."));
        else
            io_rc = io_return_code[ln_return_code];

        if (io_rc.is_pinpad_message != null) {
            // io_rc is saved and restored around PP_Display so the display command's own return
            // code, if it replaces io_rc, does not replace the one being handled; a display
            // failure is logged and not propagated.
            lo_rc = io_rc;
            try { PP_Display(io_rc.is_pinpad_message); } catch (final VeSPinpadCompartilhadoException ex) {LOGGER.error("ReturnCodeHandler", ex);}
            io_rc = lo_rc;
        }

        if (io_rc.is_operator_message != null && ib_operator_message)
            io_wnd_progress.onProgressMessage(io_rc.io_exception != null ? io_rc.io_exception.getMessage() : io_rc.is_operator_message);

        switch (io_rc.in_action) {
            case ACTION_NOTHING:  //Nenhum erro ou processamento Ok: extrair os dados do comando; GIX pode trazer vários blocos de dados
                // Six bytes hold only the command and return code, so there is no data to extract.
                if (ah_buffer.length <= 6) break;
                if (new String(ah_buffer, 0, 3).equals("GIX")) {
                    LOGGER.debug("COMANDO: " + VeSUtil.ByteToHexa(ah_buffer));
                    int ln_tamanho_lido = 0;
                    int ln_posicao = 0;
                    byte[] lh_buffer = new byte[ah_buffer.length - 6];
                    byte[] lh_buffer_trabalho = new byte[ah_buffer.length];
                    //Pegar parte de dados
                    System.arraycopy(ah_buffer, 6, lh_buffer, 0, ah_buffer.length - 6);
                    // GIX data is a chain of blocks, each a three-digit length followed by that
                    // many bytes. For data 005ABCDE003XYZ (14 bytes) the limit is 11; the first
                    // block gives read=8, pos=5, the second gives read=14, pos=8, and the result
                    // is ABCDEXYZ.
                    final int ln_tamanho_dados = lh_buffer.length - 3;
                    String ls_tamanho_bloco;
                    while (ln_tamanho_lido < ln_tamanho_dados) {
                        ls_tamanho_bloco = new String(lh_buffer, ln_tamanho_lido, 3);
                        if (VeSUtil.Decimal(ls_tamanho_bloco) && Integer.parseInt(ls_tamanho_bloco) <= ln_tamanho_dados) {
                            System.arraycopy(lh_buffer, ln_tamanho_lido + 3, lh_buffer_trabalho, ln_posicao, Integer.parseInt(ls_tamanho_bloco));
                            ln_tamanho_lido += Integer.parseInt(ls_tamanho_bloco) + 3;
                            ln_posicao += Integer.parseInt(ls_tamanho_bloco);
                        } else {
                            // If a length prefix is not decimal or exceeds the limit, extraction
                            // stops. The result becomes the first ln_tamanho_dados bytes of the
                            // whole response, header included.
                            ln_tamanho_lido = ln_tamanho_dados;
                            ln_posicao = ln_tamanho_dados;
                            lh_buffer_trabalho = ah_buffer;
                            break;
                        }
                    }
                    byte[] lh_buffer_final = new byte[ln_posicao];
                    System.arraycopy(lh_buffer_trabalho, 0, lh_buffer_final, 0, ln_posicao);
                    ah_buffer = lh_buffer_final;
                    LOGGER.debug("COMANDO DESMONTADO: " + VeSUtil.ByteToHexa(ah_buffer));

                } else {
                    final String ls_tamanho = new String(ah_buffer, 6, 3);
                    int ln_tamanho;
                    // Other commands carry one three-digit length at offset 6 and data from offset
                    // 9; for ABC000005HELLO the result is HELLO. When the length is not decimal or
                    // exceeds the bytes after offset 9, the full buffer is returned.
                    if (VeSUtil.Decimal(ls_tamanho) && (ln_tamanho = Integer.parseInt(ls_tamanho)) <= ah_buffer.length - 3 - 3 - 3) {
                        final byte lh_dados[] = new byte[ln_tamanho];
                        System.arraycopy(ah_buffer, 9, lh_dados, 0, ln_tamanho);
                        ah_buffer = lh_dados;
                    }
                }
                break;
            case ACTION_THROW_EXCEPTION:
                // Table entries are shared, so fillInStackTrace refreshes the reused exception's
                // trace to this throw point before it is rethrown.
                throw (VeSPinpadCompartilhadoException) io_rc.io_exception.fillInStackTrace();
        }
        return (ah_buffer);
    }  //ReturnCodeHandler


    private final void Notify(String as_message) {
        setChanged();
        // notifyAll requires holding this object's monitor, so it runs inside the synchronized
        // block; it wakes threads waiting on this instance after observers are told.
        synchronized (this) {
            notifyObservers(as_message);
            notifyAll();
        }
    }  //Notify

    /**
     * Applies the same escaping as SendBufferFormat without framing or CRC; the input array is not
     * modified when nothing needs escaping, and it is the array returned in that case.
     */
    protected final byte[] DC3Add(final byte[] ah_send_buffer) {
        byte[] lh_send_buffer = ah_send_buffer;
        //Tratar caracteres DC3(13H)/SYN(16H)/ETB(17H)
        for (int ln_position = 0; ln_position < lh_send_buffer.length; ln_position++)
            switch (lh_send_buffer[ln_position]) {
                case 19:                //DC3
                case 22:                //SYN
                case 23:                //ETB
                    lh_send_buffer = (byte[]) VeSUtil.ArrayConcatenate(VeSUtil.ArrayConcatenate(VeSUtil.ArrayTruncate(lh_send_buffer, 0, ln_position), DC3), VeSUtil.ArrayTruncate(lh_send_buffer, ln_position, lh_send_buffer.length));
                    lh_send_buffer[++ln_position] += 32;
            }  //switch
        return (lh_send_buffer);
    }


    /**
     * Inverse of DC3Add: each DC3 is removed and the following byte has bit 0x20 cleared, so 51 &
     * 0xdf gives 19.
     */
    protected final byte[] DC3Remove(final byte[] ah_receive_buffer) {
        byte[] lh_receive_buffer = ah_receive_buffer;
        //Tratar caracteres DC3(13H)
        int ln_start_on = 0;
        for (int ln_index_of = 0; true; ln_start_on = ln_index_of + 1)
            if ((ln_index_of = VeSUtil.ArrayIndexOf(lh_receive_buffer, DC3, ln_start_on)) < 0)
                break;
            else {
                lh_receive_buffer = (byte[]) VeSUtil.ArrayConcatenate(VeSUtil.ArrayTruncate(lh_receive_buffer, 0, ln_index_of), VeSUtil.ArrayTruncate(lh_receive_buffer, ln_index_of + 1, lh_receive_buffer.length));
                lh_receive_buffer[ln_index_of] &= 0xdf;
            }

        return (lh_receive_buffer);
    }//DC3Remove

    /**
     * This implementation ignores acquirer and amount and returns the operator message, or a
     * default prompt when it is null.
     */
    protected String GetCardMessageGet(final VeSInteger an_acquirer, final VeSDecimal an_valor, final String as_operator_message) {
        return (as_operator_message != null ? as_operator_message : "Aguardando a inserção ou passagem do cartão");
    }  //GetCardMessageGet

    protected void InformationCardHolderErase() {
        is_cartao_numero = null;
        in_cartao_tipo = null;
    }

    /**
     * Decodes only the command header for logging. DSP logs its length-prefixed display text;
     * TLR/TLI skip three bytes, then read a two-digit acquirer index and a ten-character table
     * version. An index outside REDES_NOME, a short buffer or non-digit text falls to the outer
     * catch and is logged as a warning.
     */
    private void logCommandSend(byte[] command) {
        try {
            if (command.length > 1) {
                ByteBuffer bufferRequest = ByteBuffer.wrap(command);
                String requestId = readString(bufferRequest, 3);
                if (requestId.equals("DSP")) {
                    int commandLength = Integer.parseInt(readString(bufferRequest, 3));
                    if (commandLength > 0) {
                        String display = readString(bufferRequest, commandLength);
                        LOGGER.info("-> {commandId:'{}', display:'{}'}", requestId, display);
                    } else {
                        LOGGER.info("-> {commandId:'{}'}", requestId);
                    }
                } else if (requestId.equals("TLR")) {
                    readBytes(bufferRequest, 3);
                    int acquirerIndex = Integer.parseInt(readString(bufferRequest, 2));
                    String tableVersion = readString(bufferRequest, 10);
                    LOGGER.debug("-> {commandId:'{}', acquirer:'{}', acquirerName:'{}', tableVersion: '{}'}", requestId, acquirerIndex, REDES_NOME[acquirerIndex], tableVersion);
                } else if (requestId.equals("TLI")) {
                    readBytes(bufferRequest, 3);
                    int acquirerIndex = Integer.parseInt(readString(bufferRequest, 2));
                    String tableVersion = readString(bufferRequest, 10);
                    if (REDES_NOME[acquirerIndex] != null) {
                        LOGGER.info("-> {commandId:'{}', acquirer:'{}', acquirerName:'{}', tableVersion: '{}'}", requestId, acquirerIndex, REDES_NOME[acquirerIndex], tableVersion);
                    } else {
                        LOGGER.info("-> {commandId:'{}', acquirer:'{}', tableVersion: '{}'}", requestId, acquirerIndex, tableVersion);
                    }
                } else if (requestId.equals("MLR")) {
                    LOGGER.debug("-> {commandId:'{}'}", requestId);
                } else {
                    LOGGER.info("-> {commandId:'{}'}", requestId);
                }
            } else {
                // One-byte commands have no identifier, so the raw byte is logged in hex.
                LOGGER.info("-> {commandId:'{}'}", VeSUtil.ByteToHexa(command));
            }
        } catch (Exception e) {
            LOGGER.warn("erro ao desmontar comando para log", e);
        }
    }

    private void logCommandReceive(byte[] command) {
        try {
            if (command.length > 1) {
                ByteBuffer bufferRequest = ByteBuffer.wrap(command);
                String responseId = readString(bufferRequest, 3);
                String statusCode = readString(bufferRequest, 3);
                // Only status 000 counts as success; NTM responses with a zero display length are
                // not logged at all.
                boolean isSuccess = statusCode.equals("000");
                if (isSuccess) {
                    if ("NTM".equals(responseId)) {
                        int commandLength = Integer.parseInt(readString(bufferRequest, 3));
                        if (commandLength > 0) {
                            String display = readString(bufferRequest, commandLength);
                            LOGGER.info("<- {commandId:'{}', statusCode='{}', isSuccess='{}', display:'{}'}", responseId, statusCode, isSuccess, display);
                        }
                    } else if (responseId.equals("TLR") || responseId.equals("MLR")) {
                        LOGGER.debug("<- {commandId:'{}', statusCode='{}', isSuccess='{}'}", responseId, statusCode, isSuccess);
                    } else {
                        LOGGER.info("<- {commandId:'{}', statusCode='{}', isSuccess='{}'}", responseId, statusCode, isSuccess);
                    }
                } else {
                    try {
                        // The operator text is looked up in io_return_code for logging only; an
                        // out-of-range index or null entry is caught just below, and the line is
                        // logged without a message.
                        String message = io_return_code[Integer.parseInt(statusCode)].is_operator_message;
                        if (message != null) {
                            LOGGER.info("<- {commandId:'{}', statusCode='{}', isSuccess='{}', display='{}'}", responseId, statusCode, isSuccess, message);
                        } else {
                            LOGGER.info("<- {commandId:'{}', statusCode='{}', isSuccess='{}'}", responseId, statusCode, isSuccess);
                        }
                    } catch (Exception ex) {
                        LOGGER.info("<- {commandId:'{}', statusCode='{}', isSuccess='{}'}", responseId, statusCode, isSuccess);
                    }
                }

            } else {
                LOGGER.info("<- {commandId:'{}'}", VeSUtil.ByteToHexa(command));
            }
        } catch (Exception e) {
            LOGGER.warn("erro ao desmontar comando para log", e);
        }
    }

    private static String readString(final ByteBuffer buffer, final int length) {
        return new String(readBytes(buffer, length), StandardCharsets.US_ASCII);
    }

    /**
     * ByteBuffer.get throws BufferUnderflowException when fewer than length bytes remain, which
     * the log methods catch.
     */
    private static byte[] readBytes(final ByteBuffer buffer, final int length) {
        byte[] arr = new byte[length];
        buffer.get(arr);
        return arr;
    }
}
