/*
 * Drives a shared pinpad through text commands, building each request and reading each reply
 * through SendReceive. Encryption packs its inputs into a tag map, sends it as an "EBX" command
 * and stores the returned cipher text and key identification in public fields. Table versions come
 * back through a "GIX" request. Per-network tables are uploaded as TLI/TLR/TLE message sequences,
 * with one variant chosen when the manufacturer name contains "VERIFONE". The upload runs through
 * VeSMethod handles passed to PP_MethodExecute. The key map is held in ib_chave_mapa and read by
 * the two MapaChaveGet overloads.
 */
package lib.device.pinpad;
import java.util.SortedMap;
import java.util.TreeMap;

import lib.VBIMain;
import lib.VeSUtil;
import lib.device.DeviceProgressCallback;
import lib.device.VBIDevicePinpad;
import lib.type.VBIDatetime;
import lib.type.VeSException;
import lib.type.VeSInteger;
import lib.type.VeSMethod;
import lib.type.VeSNumber;
import lib.type.VeSString;

/**
 * Keeps per-transaction encryption results, the key map and the last uploaded tables as instance
 * state, which the command methods below read and overwrite.
 */
public class VeSPinpadCompartilhado extends VBIDevicePinpad {
    //<editor-fold defaultstate="collapsed" desc="Enumeradores e Construtores">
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
        /**
         * Carries a numeric code alongside the message for callers that need to tell failures
         * apart.
         */
        public VeSPinpadCompartilhadoException(String as_message, int an_code) {
            super(as_message, an_code);
        }
    }

    /**
     * The table loaders catch this subtype and move on to the next network instead of aborting.
     */
    public static class VeSPinpadCompartilhadoParameterInvalidException extends VeSPinpadCompartilhadoException {
        public VeSPinpadCompartilhadoParameterInvalidException(String as_message) {
            super(as_message);
        }
    }
    /**
     * Also skipped per network by both table loaders rather than rethrown.
     */
    public static class VeSPinpadCompartilhadoNoApplicationException extends VeSPinpadCompartilhadoException {
        public VeSPinpadCompartilhadoNoApplicationException(String as_message) {
            super(as_message);
        }
    }

    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Propriedades">
    private String is_idle_message = VeSString.Align(VBIMain.ApplicationNameGet(), 16, 3)
                                   + VeSString.Align("v" + VBIMain.ApplicationVersionGet(), 16, 3);
    /**
     * PP_TableLoad upper-cases this name to pick the upload variant, so it must be set first; a
     * null value surfaces there as a wrapped VeSPinpadCompartilhadoException.
     */
    public String is_pinpad_fabricante_nome;
    /**
     * Indexed by network position like REDES; a non-null name at a position with no AID records
     * makes the loaders send clearing records for that network.
     */
    public String[] is_rede_nome = new String[REDES.length];      //NOMES DAS REDES UTILIZADAS PELA APLICAÇÃO

    /**
     * Read by PP_EncryptBufferAbecs to decide whether to store the returned key identification, so
     * it must be non-null before that call.
     */
    public VeSInteger in_transacao_cryptograph_mode;         //Modo de criptografia a ser utilizada na transação
    /**
     * Overwritten by every PP_EncryptBufferAbecs call with the decoded hex of reply tag 804E.
     */
    public byte[] ih_transacao_informacao_criptografada;
    /**
     * First index is the masterkey/DUKPT index (0 to 98), second is the encryption mode minus 2,
     * so mode 2 fills slot 0 and mode 3 fills slot 1.
     */
    public final byte[][][] ih_transacao_chave_criptografica_identificacao = new byte[99][2][];

    /**
     * Indexed [type][pin_or_data][acquirer-1]; a null at any level, or false, means the key is not
     * available.
     */
    public Boolean[][][] ib_chave_mapa = null;

    /**
     * The table loaders start from position 1, so entry 0 is never uploaded; the length also sizes
     * is_rede_nome and the version request.
     */
    public static final int[] REDES;
    public static final String[] REDES_NOME;
    /**
     * Replaced by the arguments of a table load once at least one network finishes without an
     * exception.
     */
    public String[][] is_rede_parametro_aid;
    private String[][] is_rede_chave_publica;
    private String[][] is_rede_certificado_revogado;
    /**
     * Receives one message per uploaded or cleared record, so it must be non-null during table
     * loading.
     */
    protected final DeviceProgressCallback io_wnd_progress;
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
        if (ah_buffer_number == null || (ah_buffer_number.length * 2) % 8 != 0) {
            // The check accepts any length that is a multiple of 4 bytes: 8 bytes gives 16 % 8 = 0
            // and passes, 6 bytes gives 12 % 8 = 4 and fails, and an empty array passes.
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
        if ((an_cryptograph_mode.compareTo(0L) == 0)
        || (an_cryptograph_mode.compareTo(1L) == 0)) {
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
        if ((in_transacao_cryptograph_mode.intValue() == 2)
        || (in_transacao_cryptograph_mode.intValue() == 3)) {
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
        byte[] lh_receive_byffer;

        //Solicita as versões de tabela de todas as redes.
        String ls_tabela_versao[] = VBIPinpadAbecs.IntervaloCriar(VBIPinpadAbecs.PP_TABVER, new VeSInteger(REDES.length));
        lo_tmp_tags.put("0001", VeSUtil.ArrayToString(ls_tabela_versao, ""));
        ls_send_buffer = VBIPinpadAbecs.Montar(lo_tmp_tags);
        lh_receive_byffer = SendReceive(ComandoMontar("GIX", ls_send_buffer));
        lo_tmp_tags = VBIPinpadAbecs.Desmontar(lh_receive_byffer);
        //Garante que somente os índices solicitados sejam buscados no hash 'lo_tmp_tags'.
        for (int ln_1=0; ln_1<lo_tmp_tags.size(); ln_1++) {
            // Slot n is filled from the n-th requested tag, and the loop stops at the first
            // requested tag absent from the reply, leaving later slots unchanged; the bound is the
            // reply size, not the request size.
            if (lo_tmp_tags.containsKey(ls_tabela_versao[ln_1])) {
                //CASO A DATA VENHA ZERADA OU INVÁLIDA É SETADA COM '00010101'.
                if (!VBIDatetime.Datetime(lo_tmp_tags.get(ls_tabela_versao[ln_1]), "ddMMyyyySS")) Map_Table_Version[ln_1] = new VBIDatetime("-00010101", "GyyyyMMdd");
                else Map_Table_Version[ln_1] = new VBIDatetime(lo_tmp_tags.get(ls_tabela_versao[ln_1]), "ddMMyyyySS");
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
                for (int ln_pin_data = 0; ln_pin_data < ib_chave_mapa[ln_type].length; ln_pin_data++)
                    for (int ln_acquirer = 0; ln_acquirer < ib_chave_mapa[ln_type][ln_pin_data].length; ln_acquirer++) {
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
        int ln_1;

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
                    for (ln_1= 0; ln_1 < as_rede_parametro_aid[ln_rede].length; ln_1++) {
                        ls_mensagem =   "Atualizando "
                                      +(ln_1+1)
                                      +" de "
                                      +as_rede_parametro_aid[ln_rede].length
                                      +" registro(s) da tabela de \"Parâmetros x AID\" da "
                                      +REDES_NOME[ln_rede];
                        io_wnd_progress.onProgressMessage(ls_mensagem);

                        // Each record is prefixed with "01" and framed as "TLR" plus that length
                        // padded to three digits, so record "ABC" is sent as "TLR00501ABC".
                        ls_buffer = "01" + as_rede_parametro_aid[ln_rede][ln_1];
                        ls_buffer =   "TLR"
                                    + VeSNumber.format(ls_buffer.length(), "000")
                                    + ls_buffer;
                        SendReceive(ls_buffer.getBytes());
                    }
                    //Atualiza as Chaves Públicas da rede atual.
                    if (as_rede_chave_publica[ln_rede] != null) {
                        for (ln_1= 0; ln_1 < as_rede_chave_publica[ln_rede].length; ln_1++) {
                            ls_mensagem =   "Atualizando "
                                          +(ln_1+1)
                                          +" de "
                                          +as_rede_chave_publica[ln_rede].length
                                          +" registro(s) da tabela de \"Chaves Públicas\" da "
                                          +REDES_NOME[ln_rede];
                            io_wnd_progress.onProgressMessage(ls_mensagem);

                            ls_buffer = "01" + as_rede_chave_publica[ln_rede][ln_1];
                            ls_buffer =   "TLR"
                                        + VeSNumber.format(ls_buffer.length(), "000")
                                        + ls_buffer;
                            SendReceive(ls_buffer.getBytes());
                        }
                    }
                    //Atualiza os Certificados Revogados da rede atual.
                    if (as_rede_certificado_revogado[ln_rede] != null) {
                        for (ln_1= 0; ln_1 < as_rede_certificado_revogado[ln_rede].length; ln_1++) {
                            ls_mensagem =   "Atualizando "
                                          +(ln_1+1)
                                          +" de "
                                          +as_rede_certificado_revogado[ln_rede].length
                                          +" registro(s) da tabela de \"Certificados Revogados\" da "
                                          +REDES_NOME[ln_rede];
                            io_wnd_progress.onProgressMessage(ls_mensagem);

                            ls_buffer = "01" + as_rede_certificado_revogado[ln_rede][ln_1];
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
        String ls_tabela_versao = getTabelaVersaoAtual().toStringWithMask();
        // Uses the same fixed three-digit field as the per-network variant, with network "00"
        // standing for the whole session.
        ls_buffer =   "TLI"
                    + VeSNumber.format(12L, "000")
                    + VeSNumber.format(0, "00")
                    + ls_tabela_versao;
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
                    for (int ln_1=0; ln_1<as_rede_parametro_aid[ln_rede].length; ln_1++) {
                        io_wnd_progress.onProgressMessage(  "Atualizando "
                                                           +(ln_1+1)
                                                           +" de "
                                                           +as_rede_parametro_aid[ln_rede].length
                                                           +" registro(s) da tabela de \"Parâmetros x AID\" da "
                                                           +REDES_NOME[ln_rede]);
                        // Frames as "TLR" plus the three-digit length of "01" plus the record.
                        ls_buffer = "01" + as_rede_parametro_aid[ln_rede][ln_1];
                        ls_buffer =   "TLR"
                                    + VeSNumber.format(ls_buffer.length(), "000")
                                    + ls_buffer;
                        SendReceive(ls_buffer.getBytes());
                    }

                    //Atualiza as Chaves Públicas da rede atual.
                    if (as_rede_chave_publica[ln_rede] != null) {
                        for (int ln_1=0; ln_1<as_rede_chave_publica[ln_rede].length; ln_1++) {
                            io_wnd_progress.onProgressMessage(  "Atualizando "
                                                               +(ln_1+1)
                                                               +" de "
                                                               +as_rede_chave_publica[ln_rede].length
                                                               +" registro(s) da tabela de \"Chaves Públicas\" da "
                                                               +REDES_NOME[ln_rede]);
                            ls_buffer = "01" + as_rede_chave_publica[ln_rede][ln_1];
                            ls_buffer =   "TLR"
                                        + VeSNumber.format(ls_buffer.length(), "000")
                                        + ls_buffer;
                            SendReceive(ls_buffer.getBytes());
                        }
                    }

                    //Atualiza os Certificados Revogados da rede atual.
                    if (as_rede_certificado_revogado[ln_rede] != null) {
                        for (int ln_1=0; ln_1<as_rede_certificado_revogado[ln_rede].length; ln_1++) {
                            io_wnd_progress.onProgressMessage(  "Atualizando "
                                                               +(ln_1+1)
                                                               +" de "
                                                               +as_rede_certificado_revogado[ln_rede].length
                                                               +" registro(s) da tabela de \"Certificados Revogados\" da "
                                                               +REDES_NOME[ln_rede]);
                            ls_buffer = "01" + as_rede_certificado_revogado[ln_rede][ln_1];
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
}
