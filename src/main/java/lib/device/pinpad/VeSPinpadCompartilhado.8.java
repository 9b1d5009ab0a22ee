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
package lib.device.pinpad;

import lib.VeSUtil;
import lib.device.DeviceProgressCallback;
import lib.device.VBIDevicePinpad;
import lib.type.VeSDecimal;
import lib.type.VeSException;
import lib.type.VeSInteger;
import lib.type.VeSMethod;
import lib.type.VeSNumber;
import lib.type.VeSString;

/**
 * Adds chip transaction state and commands on top of VBIDevicePinpad; most fields below are
 * public, so callers can read the values they hold after each step.
 */
public class VeSPinpadCompartilhado extends VBIDevicePinpad {

    /**
     * Thrown by every input and state check in this class; each constructor only forwards to the
     * matching VeSException constructor, including the message-plus-code form.
     */
    public static class VeSPinpadCompartilhadoException extends VeSException{
        public VeSPinpadCompartilhadoException(String as_message) { super(as_message); }
        public VeSPinpadCompartilhadoException(Throwable ao_cause){ super(ao_cause); }
        public VeSPinpadCompartilhadoException(String as_message, Throwable ao_cause) { super(as_message, ao_cause); }
        public VeSPinpadCompartilhadoException(String as_message, int an_code) { super(as_message, an_code); }
    }

    //
    // CARTÃO
    //
    public String is_cartao_numero;
    /**
     * Set by PP_FinishChip_Internal, which reads it to choose the second character of the FNC
     * first argument: "0" when true, "1" when false.
     */
    public boolean ib_cartao_issuer_emvfullgrade;
    /**
     * Three-state flag read only when building the GOC frame: null and false both let the
     * withdrawal amount through, while TRUE puts zero in the frame even though
     * in_transacao_valor_saque still keeps the argument.
     */
    public Boolean ib_cartao_auc_informacao_domestic_cashback_allowed = null;

    //
    // TRANSAÇÃO
    //
    public VeSInteger in_transacao_cryptograph_mode;
    /**
     * Kept between calls: PP_GoOnChip_Internal overwrites it only when a non-null amount is
     * passed, so a null amount reuses the value from an earlier call.
     */
    public VeSDecimal in_transacao_valor;
    /**
     * Replaced on every GOC call, with a null argument stored as zero.
     */
    public VeSDecimal in_transacao_valor_saque;
    /**
     * Formatted as two digits in the GOC frame; the frame reads this field rather than the
     * an_masterkey_dukpt_indice argument.
     */
    public VeSInteger in_transacao_masterkey_dukpt_indice;
    /**
     * Fixed 16-byte buffer whose hex text goes into the GOC frame in place of the ah_workingkey
     * argument; being final, the same array is reused across transactions and only its contents
     * can change.
     */
    protected final byte[] ih_transacao_workingkey_internal = new byte[16];

    //
    // REDE ADQUIRENTE
    //
    public String is_rede_adquirente_informacao;

    //
    // TRANSAÇÃO - REDE
    //
    public boolean ib_transacao_rede_comunicacao;
    /**
     * Hold the arrays returned by TagConsistir in PP_FinishChip_Internal; the FNC frame is built
     * from these fields, not from the raw arguments.
     */
    public byte[] ih_transacao_tag_mandatory_optional;
    public byte[] ih_transacao_tag_final;
    /**
     * Two-character network response code, checked for exact length 2 before it is stored and
     * copied verbatim into the FNC frame when network communication took place.
     */
    public String is_transacao_resposta_rede;

    //
    // JANELA DE PROGRESSO
    //
    protected final DeviceProgressCallback io_wnd_progress;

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

    //----------------------------------------------------------------------------------------------
    // PP_GoOnChip
    //----------------------------------------------------------------------------------------------
    protected VeSPinpadReturnCode io_rc = null;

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
                            VeSDecimal ah_terminal_floor_limit,
                            VeSInteger an_target_percentage,
                            VeSDecimal ah_threshold_value,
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
                                                          ah_terminal_floor_limit,
                                                          an_target_percentage,
                                                          ah_threshold_value,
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
                               VeSNumber.format(ib_cartao_auc_informacao_domestic_cashback_allowed != null && ib_cartao_auc_informacao_domestic_cashback_allowed ? VeSDecimal.ZERO : an_transacao_valor_saque,"000000000000", -2) +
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
        // the order of PP_FinishChip_Method's Class list and PP_FinishChip_Internal's parameters,
        // with both flags boxed explicitly.
        boolean lb_dialog_icon = io_wnd_progress.isVisible();
        try {
            io_wnd_progress.onVisible(false);
            PP_MethodExecute(PP_FinishChip_Method, new Object[]{new Boolean(ab_cartao_issuer_emvfullgrade),
                                                                new Boolean(ab_transacao_rede_comunicacao),
                                                                as_transacao_resposta_rede,
                                                                ah_transacao_tag_mandatory_optional,
                                                                ah_transacao_tag_final,
                                                                as_rede_adquirente_informacao,
                                                                an_comando_timeout}, true);
        }
        finally {
            io_wnd_progress.onVisible(lb_dialog_icon);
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
        byte[] lh_reveive_buffer =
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
            PP_FinishChip_BufferDesformatar(lh_reveive_buffer);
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
     * ls_comand
     *            [IN] String com os dados referentes ao comando.
     * Retorno
     * Nenhum caso não ocorra nenhum erro, uma exceção em caso contrário.
     */
    protected final void PP_ChipUpdateAddData(String ls_comand)
            throws VeSPinpadCompartilhadoException {
        // Every header field and the input length are null, so the command carries only ls_comand
        // as input data, with no output length.
        PP_ChipDirect(CHIPDIRECT_CARD_OFF,
                CHIPDIRECT_CARD_INTERACTION,
                null,//Tipo Transacao(1)
                null,//Tipo Comando (1)
                null,//Parâmetro 1(1)
                null,//Parâmetro 2(1)
                null,//Tamanho dos Dados In
                ls_comand,//Dados IN
                null);//Dados Out
    }
}
