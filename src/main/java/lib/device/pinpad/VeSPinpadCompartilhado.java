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
import java.util.TreeMap;

import lib.VBIMain;
import lib.device.DeviceProgressCallback;
import lib.device.VBIDevicePinpad;
import lib.type.VBIDatetime;
import lib.type.VeSDecimal;
import lib.type.VeSException;
import lib.type.VeSInteger;
import lib.type.VeSString;

public class VeSPinpadCompartilhado extends VBIDevicePinpad
{
  /**
   * Both flags are final and initialised to false, so no code can ever turn them on.
   */
  protected final boolean ib_read = false;
  protected final boolean ib_write = false;
    
  /**
   * The default idle text is the application name and a "v"-prefixed version, each passed through
   * VeSString.Align with width 16. Its length at construction becomes the fixed length that
   * IdleMessageSet enforces from then on.
   */
  private String is_idle_message = 
    VeSString.Align(VBIMain.ApplicationNameGet(), 16, 3) +
    VeSString.Align("v" + VBIMain.ApplicationVersionGet(), 16, 3); 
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
  public boolean ib_pinpad_hardware_contactless = false;
  public String is_pinpad_hardware_memoria = null;
  public String is_pinpad_firmware_versao = null;
  public String is_pinpad_especificacao_versao = null;
  public String is_pinpad_aplicacao_versao = null;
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
  public static final int[] REDES;
  public static final String[] REDES_NOME;
  /**
   * Each of these per-network arrays takes its size from REDES.length. Adding an entry to REDES
   * therefore grows all of them together, and a network's position in REDES is its index in every
   * array.
   */
  public int in_rede_return_code[] = new int[VeSPinpadCompartilhado.REDES.length];
  public String[] is_rede_nome = new String[VeSPinpadCompartilhado.REDES.length];
  public String[] is_rede_aplicacao_versao = new String[VeSPinpadCompartilhado.REDES.length];
  public String[] is_rede_kernel_versao = new String[VeSPinpadCompartilhado.REDES.length];
  public String[] is_rede_adquirente_informacao_proprietaria = new String[VeSPinpadCompartilhado.REDES.length];
  /**
   * Only the outer dimension is allocated, so every network's identification starts as a null row
   * until something stores a byte array there.
   */
  public byte[][] ih_rede_sam_identificacao = new byte[VeSPinpadCompartilhado.REDES.length][];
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
  public String is_cartao_numero_externo = null;
  public VBIDatetime id_cartao_validade = null;
  public String is_cartao_numero = null;
  public String is_cartao_nome= null;
  public String is_cartao_trilha1 = null;
  public String is_cartao_trilha2 = null;
  public String is_cartao_trilha3 = null;
  public boolean ib_cartao_issuer_emvfullgrade = false;
  /**
   * Holds one of the CARTAO_TIPO_* constants once a card has been read; it stays null beforehand.
   */
  public VeSInteger in_cartao_tipo = null;
  public static final VeSInteger CARTAO_TIPO_MAGNETIC = new VeSInteger(0L);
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
  public int in_cartao_contactless_situacao = 0;
  public int in_cartao_chip_leitura_situacao = 0;
  public static final int CARTAO_CHIP_LEITURA_OK = 0;
  public static final int CARTAO_CHIP_LEITURA_FALLBACK = 1;
  public static final int CARTAO_CHIP_LEITURA_SEMSUPORTE = 2;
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
  public VeSInteger in_pan_sequence_number = null;
  public String is_cartao_aplicacao_titulo = null;
  public VBIDatetime id_cartao_aplicacao_expiracao_data = null;
  public VeSInteger in_cartao_rede_adquirente = null;
  public String is_cartao_rede_adquirente_informacao = null;
  public VeSInteger in_cartao_registro_indice = null;
  public VeSInteger in_cartao_service_code = null;
  public Boolean ib_cartao_auc_informacao_domestic_cashback_allowed = null;
  public VeSDecimal in_cartao_saldo = null;
  public VeSInteger in_cartao_country_issuer = null;
  public VeSInteger in_tipo_dispositivo = null;

  private boolean ib_transacao_criptograph_mode_consistir = false;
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
  public byte[] ih_transacao_informacao_criptografada = null;
  /**
   * The reference is final, but the contents can change: 99 outer slots, each with two inner slots
   * that start as null byte arrays.
   */
  public final byte[][][] ih_transacao_chave_criptografica_identificacao = new byte[99][2][];
  public Boolean[][][] ib_chave_mapa = null;
  public VeSDecimal in_transacao_valor = null;
  public VeSDecimal in_transacao_valor_saque = null;
  public VeSInteger in_transacao_masterkey_dukpt_indice = null;
  public byte[] ih_transacao_workingkey = null;
  /**
   * A fixed 16-byte buffer owned by this instance. It is kept apart from the public
   * ih_transacao_workingkey, which callers may replace or set to null.
   */
  protected final byte[] ih_transacao_workingkey_internal = new byte[16];
  public String is_rede_adquirente_informacao = null;
  public boolean ib_transacao_rede_comunicacao = false;
  public byte ih_transacao_tag_mandatory_optional[] = null;
  public byte ih_transacao_tag_final[] = null;
  public byte[] ih_transacao_issuer_script_results = null;
  public String is_transacao_resposta_rede = null;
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
   * Count of wrong PINs entered. It has no initialiser, so it starts at 0.
   */
  public int in_transacao_senha_invalida_digitada;
  public boolean ib_transacao_senha_invalida_bloqueada = false;
  public boolean ib_transacao_senha_dispositivo_movel_verificada = false;

  public byte[] ih_transacao_comando_generico_resposta = null;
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
  
  public String is_rede_parametro_aid[][] = null;
  /**
   * Accepted length range for one AID parameter record: at least 124 and at most 346 characters.
   */
  private static final int REDE_PARAMETRO_AID_TAMANHO_MININO = 124;
  private static final int REDE_PARAMETRO_AID_TAMANHO_MAXIMO = 346;
  
  private String is_rede_chave_publica[][] = null;
  /**
   * The minimum and maximum are equal, so a public-key record must be exactly 611 characters.
   * Revoked-certificate records below must likewise be exactly 26.
   */
  private static final int REDE_CHAVE_PUBLICA_TAMANHO_MININO = 611;
  private static final int REDE_CHAVE_PUBLICA_TAMANHO_MAXIMO = 611;
  
  private String is_rede_certificado_revogado[][] = null;
  private static final int REDE_CERTIFICADO_REVOGADO_TAMANHO_MININO = 26;
  private static final int REDE_CERTIFICADO_REVOGADO_TAMANHO_MAXIMO = 26;

  private boolean ib_getinfo_full = true;
  /**
   * Declared final without an initialiser, so every constructor must assign it exactly once.
   */
  protected final DeviceProgressCallback io_wnd_progress;
  /**
   * Two slots that start null.
   */
  private final byte[][] ih_key_pan = new byte[2][];
  private boolean ib_comunicacao_segura = false;
  /**
   * These service maps are static final with no initialiser here, so the class's static
   * initialisation must assign each of them exactly once.
   */
  private static final TreeMap<String, String> SERVICO_COLETAR;
  private static final TreeMap<String, String> SERVICO_MOSTRAR;
  private static final TreeMap<String, String> SERVICO_PERGUNTAR;
  /**
   * Key-type codes held as two-character strings, not numbers, so they are compared as text.
   */
  private static final String TIPO_CHAVE_MK_TDES_DAT_ECB = "10";
  private static final String TIPO_CHAVE_MK_TDES_DAT_CBC = "11";
  private static final String TIPO_CHAVE_DUKPT_TDES_DAT_ECB = "50";
  private static final String TIPO_CHAVE_DUKPT_TDES_DAT_CBC = "51";
  private PinpadConfiguracaoComunicacao pinpadConfiguracaoComunicacao;
  private boolean isExecutandoAbortComandoBlocante;
  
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
   * Its constructors are also private, so callers can catch it but only this class and its nested
   * classes can throw it.
   */
  public static class VeSPinpadCompartilhadoChipCardUserError extends VeSPinpadCompartilhadoException
  {
    private VeSPinpadCompartilhadoChipCardUserError(String as_message)
    { super(as_message); }
    private VeSPinpadCompartilhadoChipCardUserError(Throwable ao_cause)
    { super(ao_cause); }
    private VeSPinpadCompartilhadoChipCardUserError(String as_message, Throwable ao_cause)
    { super(as_message, ao_cause); }
  }
  
  public static class VeSPinpadCompartilhadoCallInvalidException extends VeSPinpadCompartilhadoException
  {
    public VeSPinpadCompartilhadoCallInvalidException(String as_message)
    { super(as_message); }
  }

  public static class VeSPinpadCompartilhadoParameterInvalidException extends VeSPinpadCompartilhadoException
  {
    public VeSPinpadCompartilhadoParameterInvalidException(String as_message)
    { super(as_message); }
  }

  /**
   * A general timeout. It is a sibling, not a parent, of
   * VeSPinpadCompartilhadoCommunicationTimeoutException, so catching one does not catch the other.
   */
  public static class VeSPinpadCompartilhadoTimeoutException extends VeSPinpadCompartilhadoException
  {
    public VeSPinpadCompartilhadoTimeoutException(String as_message)
    { super(as_message); }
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

  public static class VeSPinpadCompartilhadoCanceledByOperatorException extends VeSPinpadCompartilhadoCanceledException
  {
    public VeSPinpadCompartilhadoCanceledByOperatorException(String as_message)
    { super(as_message); }
  }

  public static class VeSPinpadCompartilhadoCanceledByClientException extends VeSPinpadCompartilhadoCanceledException
  {
    public VeSPinpadCompartilhadoCanceledByClientException(String as_message)
    { super(as_message); }
  }

  /**
   * Accepts either a message or a wrapped exception, so a failure raised during opening can be
   * carried as the cause.
   */
  public static class VeSPinpadCompartilhadoAlreadyOpenException extends VeSPinpadCompartilhadoException
  {
    public VeSPinpadCompartilhadoAlreadyOpenException(String as_message)
    { super(as_message); }
    public VeSPinpadCompartilhadoAlreadyOpenException(Exception ao_exception)
    { super(ao_exception); }
  }
  
  public static class VeSPinpadCompartilhadoNotOpenException extends VeSPinpadCompartilhadoException
  {
    public VeSPinpadCompartilhadoNotOpenException(String as_message)
    { super(as_message); }
  }

  public static class VeSPinpadCompartilhadoExecutionErrorException extends VeSPinpadCompartilhadoException
  {
    public VeSPinpadCompartilhadoExecutionErrorException(String as_message)
    { super(as_message); }
  }

  public static class VeSPinpadCompartilhadoModelInvalidException extends VeSPinpadCompartilhadoException
  {
    public VeSPinpadCompartilhadoModelInvalidException(String as_message)
    { super(as_message); }
  }
  
  public static class VeSPinpadCompartilhadoNoFunctionException extends VeSPinpadCompartilhadoException
  {
    public VeSPinpadCompartilhadoNoFunctionException(String as_message)
    { super(as_message); }
  }

  public static class VeSPinpadCompartilhadoMandatoryErrorException extends VeSPinpadCompartilhadoException
  {
    public VeSPinpadCompartilhadoMandatoryErrorException(String as_message)
    { super(as_message); }
  }

  public static class VeSPinpadCompartilhadoWriteTableErrorException extends VeSPinpadCompartilhadoException
  {
    public VeSPinpadCompartilhadoWriteTableErrorException(String as_message)
    { super(as_message); }
  }

  public static class VeSPinpadCompartilhadoNoApplicationException extends VeSPinpadCompartilhadoException
  {
    public VeSPinpadCompartilhadoNoApplicationException(String as_message)
    { super(as_message); }
  }

  /**
   * Port errors can carry either a message or the underlying Throwable, like the communication
   * error type below.
   */
  public static class VeSPinpadCompartilhadoPortErrorException extends VeSPinpadCompartilhadoException
  {
    public VeSPinpadCompartilhadoPortErrorException(String as_message)
    { super(as_message); }
    public VeSPinpadCompartilhadoPortErrorException(Throwable ao_throwable)
    { super(ao_throwable); }
  }

  public static class VeSPinpadCompartilhadoCommunicationErrorException extends VeSPinpadCompartilhadoException
  {
    public VeSPinpadCompartilhadoCommunicationErrorException(String as_message)
    { super(as_message); }
    public VeSPinpadCompartilhadoCommunicationErrorException(Throwable ao_throwable)
    { super(ao_throwable); }
  }
  
  /**
   * Both of these derive directly from the base type, so a handler for one does not handle the
   * other.
   */
  public static class VeSPinpadCompartilhadoUnknowStatusException extends VeSPinpadCompartilhadoException
  {
    public VeSPinpadCompartilhadoUnknowStatusException(String as_message)
    { super(as_message); }
  }

  public static class VeSPinpadCompartilhadoResponseErrorException extends VeSPinpadCompartilhadoException
  {
    public VeSPinpadCompartilhadoResponseErrorException(String as_message)
    { super(as_message); }
  }
  
  /**
   * Timeout raised during communication. It can wrap the underlying Throwable to keep the original
   * stack.
   */
  public static class VeSPinpadCompartilhadoCommunicationTimeoutException extends VeSPinpadCompartilhadoException
  {
    public VeSPinpadCompartilhadoCommunicationTimeoutException(String as_message)
    { super(as_message); }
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
  
}
