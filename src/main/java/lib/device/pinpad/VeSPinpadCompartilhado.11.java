/*
 * Decodes the ASCII reply buffers a PIN pad returns after chip processing, chip finishing and
 * event polling into public instance fields, and lays out text for the pad's display. The three
 * PP_*_BufferDesformatar methods check digit flags at fixed positions. They then hand the
 * variable-length sections to two private helpers. Each helper reads a three-digit length prefix,
 * stores the decoded section and returns the offset just past it, so parsing resumes there.
 * Callers read the results from the fields after each call, and each call overwrites whatever
 * fields it touches.
 */
package lib.device.pinpad;

import lib.VeSUtil;
import lib.device.VBIDevicePinpad;
import lib.type.VeSException;
import lib.type.VeSInteger;
import lib.type.VeSString;

/**
 * Decoding writes into the public fields rather than returning a result, so one instance carries
 * the state of the transaction in progress across successive decode calls.
 */
public class VeSPinpadCompartilhado extends VBIDevicePinpad {
  // ***************************************************************************************************
  // TRANSACTION CARD DATA
  // ***************************************************************************************************
  public String is_cartao_numero;
  public String is_cartao_trilha1;
  /**
   * When both tracks are present, the card number taken from track 2 replaces the one taken from
   * track 1.
   */
  public String is_cartao_trilha2;
  public String is_cartao_trilha3;
  public VeSInteger in_cartao_tipo;
    public final static VeSInteger CARTAO_TIPO_MAGNETIC = new VeSInteger(0L);
    public final static VeSInteger CARTAO_TIPO_EMV = new VeSInteger(3L);
    public final static VeSInteger CARTAO_TIPO_EMV_CONTACTLESS = new VeSInteger(6L);
  public String is_cartao_rede_adquirente_informacao;
  public VeSInteger in_transacao_cryptograph_mode;
  public boolean ib_transacao_senha_online_verificar;
  public byte[] ih_transacao_informacao_criptografada;
  /**
   * Indexed first by in_transacao_masterkey_dukpt_indice, so that value must lie in 0..98. The
   * second index is in_transacao_cryptograph_mode minus 2, so mode 2 uses slot 0 and mode 3 uses
   * slot 1.
   */
  public final byte[][][] ih_transacao_chave_criptografica_identificacao = new byte[99][2][];
  public VeSInteger in_transacao_masterkey_dukpt_indice;
  public byte[] ih_transacao_tag_mandatory_optional;
  public byte[] ih_transacao_issuer_script_results;
  /**
   * Holds 0, 1 or 2 after a successful GoOnChip decode; any other digit raises an exception.
   */
  public byte in_transacao_resposta_goonchip;
  public byte in_transacao_resposta_finishchip;
  public boolean ib_transacao_comprovante_assinar;
  public boolean ib_transacao_senha_offline_verificada;
  /**
   * Read from a single ASCII digit, so it ranges from 0 to 9.
   */
  public int in_transacao_senha_invalida_digitada;
  public boolean ib_transacao_senha_invalida_bloqueada;
  /**
   * Selects the magnetic-track layout in PP_ChekEvent_BufferDesformatar and whether track data
   * before the separator goes through PanDecrypt; it starts false.
   */
  private boolean ib_comunicacao_segura = false;

  // ***************************************************************************************************
    // Pinpad Exception
  // ***************************************************************************************************
  static public class VeSPinpadCompartilhadoException extends VeSException {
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
   * Thrown when a contactless event reports status 0. It extends the base exception, so a handler
   * for VeSPinpadCompartilhadoException also catches it.
   */
  static public class VeSPinpadCompartilhadoTimeoutException extends VeSPinpadCompartilhadoException {
    public VeSPinpadCompartilhadoTimeoutException(String as_message) {
        super(as_message);
    }

    public VeSPinpadCompartilhadoTimeoutException(Exception ao_exception) {
        super(ao_exception);
    }
  }
  
	// ***************************************************************************************************
	// TRANSACTION RETURN DATA
	// ***************************************************************************************************
	protected VeSPinpadReturnCode io_rc = null;
	/**
	 * Indexed directly by the two-digit return code of a type-0 event, so it must have entries up
	 * to index 13.
	 */
	protected final VeSPinpadReturnCode[] io_return_code;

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
        if (!VeSUtil.Decimal(ls_campo) || ((in_transacao_resposta_goonchip = Byte.parseByte(ls_campo)) != 0 && in_transacao_resposta_goonchip != 1 && in_transacao_resposta_goonchip != 2)) {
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
          if (in_transacao_cryptograph_mode.intValue() == 2 || in_transacao_cryptograph_mode.intValue() == 3) {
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
      if (!VeSUtil.Decimal(ls_campo = new String(ah_buffer, 0, 1)) || ((in_transacao_resposta_finishchip = Byte.parseByte(ls_campo)) != 0 && in_transacao_resposta_finishchip != 1 && in_transacao_resposta_finishchip != 2)) {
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
          // Only the listed codes pick their own io_return_code entry; every other value takes the
          // default branch.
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
              io_rc = io_return_code[-1];
              break;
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
            // Any failure while reading the tracks is logged and swallowed. Tracks decoded before
            // the failure stay updated, and the card type is still set to magnetic below.
            LOGGER.error("falha ao desmotar buffer", ex);          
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
}
