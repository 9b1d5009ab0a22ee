/*
 * Talks to a shared PIN-Pad through SendReceive, using commands built from a three-letter code
 * followed by a length-prefixed payload. The GetInfo path sends GIN to every network in REDES. The
 * general reply for network 0 fills the is_pinpad_* fields, and each other reply fills the
 * per-network arrays. Once network 0 reports a specification version above 1, the sweep switches
 * to the tag-based GIX query. Both paths re-parse only when the reported serial number differs
 * from the stored one, and then load the key map. The same version test gates multimedia upload,
 * which sends MLI, then MLR blocks, then MLE.
 */
package lib.device.pinpad;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import lib.VeSUtil;
import lib.device.DeviceProgressCallback;
import lib.device.VBIDevicePinpad;
import lib.security.VBISecurity;
import lib.security.VBISecurityException;
import lib.type.VBIDatetime;
import lib.type.VBIMediaType;
import lib.type.VeSException;
import lib.type.VeSInteger;
import lib.type.VeSNumber;
import lib.type.VeSString;

public class VeSPinpadCompartilhado extends VBIDevicePinpad {

    /**
     * Fabricante/modelo/firmware/versao de aplicacao do PIN-Pad.
     */
    public String is_pinpad_fabricante_nome;
    public String is_pinpad_hardware_modelo;

    /**
     * Se o PIN-Pad atual possui interface de reconhecimento NFC.
     */
    public boolean ib_pinpad_hardware_contactless = false;

    /**
     * Filled from the text after the semicolon in the model field of either GetInfo reply. It is
     * empty when that field has no semicolon.
     */
    public String is_pinpad_hardware_memoria;
    public String is_pinpad_firmware_versao;
    /**
     * Only the first character is compared in this class: a value above '1' selects the Abecs
     * paths. It must be filled by a GetInfo reply before PP_GetInfo(boolean) or PP_MultimediaLoad
     * reads it.
     */
    public String is_pinpad_especificacao_versao;
    public String is_pinpad_aplicacao_versao;
    /**
     * PP_GetInfo(int) and PP_GetInfoAbecs compare a new reply against this value to decide whether
     * to re-parse everything. Setting it to null forces a full re-read.
     */
    public String is_pinpad_numero_serie;

    /**
     * Retorno do comando GIN, por rede.
     */
    public int[] in_rede_return_code = new int[REDES.length];
    /**
     * Vetor com nome, versao do kernel, versao da Aplicacao e informacao
     * proprietaria por rede.
     */
    public String[] is_rede_nome = new String[REDES.length];
    public String[] is_rede_aplicacao_versao = new String[REDES.length];
    public String[] is_rede_kernel_versao = new String[REDES.length];
    public String[] is_rede_adquirente_informacao_proprietaria = new String[REDES.length];
    /**
     * Holds the SAM identifier bytes decoded from the hex tail of the GIN reply. A slot is written
     * only when the declared length fits inside the reply.
     */
    public byte[][] ih_rede_sam_identificacao = new byte[REDES.length][];

    /**
     * Set by PP_GetInfoAbecs to 0 when the hardware reports contactless support, and to 9
     * otherwise.
     */
    public int in_cartao_contactless_situacao;
    /**
     * PP_GetInfoAbecs checks this for null before it logs the key map.
     */
    public Boolean[][][] ib_chave_mapa = null;

    /**
     * RedePesquisar uses a binary search on this array, so it must be sorted in ascending order.
     */
    public static final int[] REDES;
    public static final String[] REDES_NOME;
    /**
     * Starts true so that the first PP_GetInfo() runs the full sweep. Both the sweep and the
     * switch to Abecs clear it, so later no-argument calls skip the GIN loop.
     */
    private boolean ib_getinfo_full = true;
    protected final DeviceProgressCallback io_wnd_progress;

    /**
     * Base failure type of this class. PP_GetInfo(int) catches it to log and skip a single
     * network.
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
     * Subclass of the base exception, so any catch of the base type also receives communication
     * errors.
     */
    public static class VeSPinpadCompartilhadoCommunicationErrorException extends VeSPinpadCompartilhadoException {

        public VeSPinpadCompartilhadoCommunicationErrorException(String as_message) {
            super(as_message);
        }

        public VeSPinpadCompartilhadoCommunicationErrorException(Throwable ao_throwable) {
            super(ao_throwable);
        }
    }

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
        byte[] lh_tmp;

        for (String ls_item_buffer : ls_buffer) {
            lh_tmp = VeSUtil.HexaToByte(ls_item_buffer);

            // Each piece becomes a three-digit decimal byte count followed by the decoded bytes.
            // For example, "0A0B0C" becomes "003" followed by 0x0A 0x0B 0x0C, and the pieces are
            // concatenated in order.
            lh_send_buffer = (byte[]) VeSUtil.ArrayConcatenate(lh_send_buffer, VeSUtil.ArrayConcatenate(VeSNumber.format(lh_tmp.length, "000").getBytes(), lh_tmp));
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
        int in_rede_indice = Arrays.binarySearch(REDES, an_rede);

        if (in_rede_indice < 0 || in_rede_indice >= REDES.length || an_rede != REDES[in_rede_indice]) {
            throw new VeSPinpadCompartilhadoException(new StringBuilder("Rede \"").append(an_rede).append("\" inv\u00e1lida").toString());
        }

        return in_rede_indice;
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
            if (REDES[ln_1] == 0 && is_pinpad_especificacao_versao.charAt(0) > '1') {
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
     * logged and swallowed, so one bad network does not stop the sweep.
     */
    protected final void PP_GetInfo(int ln_1) throws VeSPinpadCompartilhadoException {
        try {
            // The two-digit network code makes the length field always "002". For example, network
            // 0 produces "GIN00200".
            byte[] lh_receive_buffer = SendReceive(new StringBuilder("GIN002").append(VeSNumber.format(REDES[ln_1], "00")).toString().getBytes());
            in_rede_return_code[ln_1] = in_return_code;

            if (REDES[ln_1] == 0) {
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
                PP_Display(new StringBuilder("Recuperando info").append(VeSString.Align(new StringBuilder(String.valueOf(ln_1 + 1)).append("/").append(REDES.length).toString(), 16, 3)).toString());

                // A network reply needs at least 42 bytes, and bytes 40 and 41 must be decimal,
                // because they hold the SAM length read by PP_GetInfo_Rede_Desmontar.
                if (lh_receive_buffer.length < 42 || (lh_receive_buffer.length >= 42 && !VeSUtil.Decimal(new String(lh_receive_buffer, 40, 2)))) {
                    throw new VeSPinpadCompartilhadoException(new StringBuilder("Informa\u00e7\u00f5es recebidas da rede ").append(REDES_NOME[ln_1]).append(" inv\u00e1lidas (tamanho=").append(lh_receive_buffer.length).append(").").toString());
                }

                PP_GetInfo_Rede_Desmontar(ln_1, lh_receive_buffer);
            }
        } catch (VeSPinpadCompartilhadoException ex) {
            LOGGER.error(new StringBuilder("Falhou o GetInfo da rede ").append(REDES_NOME[ln_1]).toString(), ex);
        }
    }

    /**
     * Fixed layout: manufacturer in bytes 0 to 19, model field in 20 to 39, firmware in 40 to 59,
     * specification in 60 to 63, application in 64 to 79 and serial in 80 to 99. Padding is kept,
     * except that spaces are removed from the model.
     */
    private final void PP_GetInfo_Geral_Desmontar(byte[] ah_receive_buffer) {
        is_pinpad_fabricante_nome = new String(ah_receive_buffer, 0, 20);

        String ls_1 = new String(ah_receive_buffer, 20, 20);

        // Contactless support is read from the last character of the model field. A 'C' there
        // means true, and a trailing space trims to empty and means false.
        ib_pinpad_hardware_contactless = ls_1.substring(ls_1.length() - 1).trim().startsWith("C");

        // For a space-padded field "PPX;256K" ending in 'C', the model is "PPX" and the memory is
        // everything after the semicolon, padding and 'C' included.
        is_pinpad_hardware_modelo = ls_1.substring(0, (ls_1.indexOf(";") == -1 ? ls_1.length() : ls_1.indexOf(";"))).replace(" ", "");
        is_pinpad_hardware_memoria = ls_1.indexOf(";") == -1 ? "" : ls_1.substring(ls_1.indexOf(";") + 1);
        is_pinpad_firmware_versao = new String(ah_receive_buffer, 40, 20);
        is_pinpad_especificacao_versao = new String(ah_receive_buffer, 60, 4);
        is_pinpad_aplicacao_versao = new String(ah_receive_buffer, 64, 16);
        is_pinpad_numero_serie = new String(ah_receive_buffer, 80, 20);
    }

    protected void PP_GetInfo_Rede_Desmontar(int an_1, byte[] ah_receive_buffer) {
        // Only 42-byte replies at positions 2 and 3 also fill the EMV fields: the contact kernel
        // from bytes 8 to 19, and the contactless version plus two network entries from bytes 10
        // to 19.
        if ((2 == an_1) && (ah_receive_buffer.length == 42)) {
            String ls_info = new String(ah_receive_buffer);

            Emv_Icc = ls_info.substring(8, 20);
        } else if ((3 == an_1) && (ah_receive_buffer.length == 42)) {
            String ls_info = new String(ah_receive_buffer);

            Emv_Ctls = ls_info.substring(10, 14);
            Emv_Ctls_Rede[1] = ls_info.substring(14, 17);
            Emv_Ctls_Rede[2] = ls_info.substring(17, 20);
        }

        // At position 2 the name takes 8 bytes and bytes 8 to 19 are kept as the kernel version.
        // For every other network, the name takes 20 bytes and the kernel version is null.
        is_rede_nome[an_1] = new String(ah_receive_buffer, 0, (an_1 == 2 ? 8 : 20));
        is_rede_kernel_versao[an_1] = an_1 == 2 ? new String(ah_receive_buffer, 8, 12) : null;
        is_rede_aplicacao_versao[an_1] = new String(ah_receive_buffer, 20, 13);
        is_rede_adquirente_informacao_proprietaria[an_1] = new String(ah_receive_buffer, 33, 7);

        int ln_2 = 0;

        // Bytes 40 and 41 give the SAM length in bytes, and it is doubled to count hex characters.
        // For example, "04" reads 8 hex characters from 42 to 49 into 4 bytes. If they do not fit,
        // the slot keeps its previous value.
        if ((ln_2 = Integer.parseInt(new String(ah_receive_buffer, 40, 2)) * 2) <= ah_receive_buffer.length - 42) {
            ih_rede_sam_identificacao[an_1] = VeSUtil.HexaToByte(ah_receive_buffer, 42, 42 + ln_2);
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

        byte[] lh_receive_byffer = SendReceive(ComandoMontar("GIX", VBIPinpadAbecs.Montar(lo_tmp_tags)));

        lo_tmp_tags = VBIPinpadAbecs.Desmontar(lh_receive_byffer);

        // If a serial is already stored and the short reply lacks tag 8001, nothing is re-read.
        if (is_pinpad_numero_serie == null || lo_tmp_tags.containsKey("8001") && !lo_tmp_tags.get("8001").equals(is_pinpad_numero_serie)) {
            // GIX with no parameters returns the full tag set that ppGetInfoDesmontarAbecs parses.
            // The log in the finally block runs even if parsing throws.
            lh_receive_byffer = SendReceive("GIX".getBytes());

            try {
                ppGetInfoDesmontarAbecs(lh_receive_byffer);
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
        in_cartao_contactless_situacao = (ib_pinpad_hardware_contactless ? 0 : 9);
    }
}
