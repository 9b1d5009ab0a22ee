package lib.device.pinpad;
import lib.VeSUtil;
import lib.comm.VeSComm;
import lib.device.DeviceProgressCallback;
import lib.device.VBIDevicePinpad;
import lib.security.VBISecurity;
import lib.type.VeSException;
import lib.type.VeSInteger;
import lib.type.VeSNumber;
import lib.type.VeSString;

public class VeSPinpadCompartilhado extends VBIDevicePinpad {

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

    public static class VeSPinpadCompartilhadoCanceledByOperatorException extends VeSPinpadCompartilhadoCanceledException {
        public VeSPinpadCompartilhadoCanceledByOperatorException(String as_message) {
            super(as_message);
        }
    }

    public static class VeSPinpadCompartilhadoCanceledByClientException extends VeSPinpadCompartilhadoCanceledException {
        public VeSPinpadCompartilhadoCanceledByClientException(String as_message) {
            super(as_message);
        }
    }

    public static class VeSPinpadCompartilhadoCommunicationErrorException extends VeSPinpadCompartilhadoException {
        public VeSPinpadCompartilhadoCommunicationErrorException(String as_message) {
            super(as_message);
        }

        public VeSPinpadCompartilhadoCommunicationErrorException(Throwable ao_throwable) {
            super(ao_throwable);
        }
    }

    public static class VeSPinpadCompartilhadoCommunicationTimeoutException extends VeSPinpadCompartilhadoException {
        public VeSPinpadCompartilhadoCommunicationTimeoutException(String as_message) {
            super(as_message);
        }
        public VeSPinpadCompartilhadoCommunicationTimeoutException(Throwable ao_throwable) {
            super(ao_throwable);
        }
    }

    public static final class VeSPinpadCompartilhadoUnderflowErrorException extends VeSPinpadCompartilhadoCommunicationErrorException {
        public VeSPinpadCompartilhadoUnderflowErrorException(String as_message) {
            super(as_message);
        }

        public VeSPinpadCompartilhadoUnderflowErrorException(Throwable ao_throwable) {
            super(ao_throwable);
        }
    }

    public static final class VeSPinpadCompartilhadoCrcErrorException extends VeSPinpadCompartilhadoCommunicationErrorException {
        public VeSPinpadCompartilhadoCrcErrorException(String as_message) {
            super(as_message);
        }
    }

    protected static final class VeSPinpadReturnCode {
        public final int in_action; //Ação resultante do processamento
        public final byte in_key_pressed; //Tecla que foi pressionada no PIN-Pad
        public final String is_pinpad_message; //Mensagem do PIN-Pad
        public final String is_operator_message; //Mensagem para o operador
        public final VeSPinpadCompartilhadoException io_exception; //Exceção gerada no processamento
        public VeSPinpadReturnCode(int an_action, byte ab_key_pressed, String as_pinpad_message, String as_operator_message, VeSPinpadCompartilhadoException ao_exception) {
            in_action = an_action;
            in_key_pressed = ab_key_pressed;
            is_pinpad_message = as_pinpad_message;
            is_operator_message = as_operator_message;
            io_exception = ao_exception;
        }
    }

    protected VeSPinpadReturnCode io_rc = null;

    public String is_pinpad_fabricante_nome;
    public String is_pinpad_especificacao_versao;

    private final byte[][] ih_key_pan = new byte[2][];

    protected final DeviceProgressCallback io_wnd_progress;

    private PinpadConfiguracaoComunicacao pinpadConfiguracaoComunicacao;

    public Boolean[][][] ib_chave_mapa = null;
    public byte[] ih_transacao_comando_generico_resposta;

    private boolean isExecutandoAbortComandoBlocante;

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

            for(int ln_1 = 0; Keymap_Mk_Des_Pin != null && ln_1 < Keymap_Mk_Des_Pin.length(); ln_1++)
                lb_chave_mapa[0][0][ln_1] = Keymap_Mk_Des_Pin.charAt(ln_1) == '1';

            for(int ln_1 = 0; Keymap_Mk_Des_Data != null && ln_1 < Keymap_Mk_Des_Data.length(); ln_1++)
                lb_chave_mapa[0][1][ln_1] = Keymap_Mk_Des_Data.charAt(ln_1) == '1';

            for(int ln_1 = 0; Keymap_Dukpt_Des_Pin != null && ln_1 < Keymap_Dukpt_Des_Pin.length(); ln_1++)
                lb_chave_mapa[2][0][ln_1] = Keymap_Dukpt_Des_Pin.charAt(ln_1) == '1';

            for(int ln_1 = 0; Keymap_Mk_3Des_Pin != null && ln_1 < Keymap_Mk_3Des_Pin.length(); ln_1++)
                lb_chave_mapa[1][0][ln_1] = Keymap_Mk_3Des_Pin.charAt(ln_1) == '1';

            for(int ln_1 = 0; Keymap_Mk_3Des_Data != null && ln_1 < Keymap_Mk_3Des_Data.length(); ln_1++)
                lb_chave_mapa[1][1][ln_1] = Keymap_Mk_3Des_Data.charAt(ln_1) == '1';

            for(int ln_1 = 0; Keymap_Dukpt_3Des_Pin != null && ln_1 < Keymap_Dukpt_3Des_Pin.length(); ln_1++)
                lb_chave_mapa[3][0][ln_1] = Keymap_Dukpt_3Des_Pin.charAt(ln_1) == '1';

            for(int ln_1 = 0; Keymap_Dukpt_3Des_Data != null && ln_1 < Keymap_Dukpt_3Des_Data.length(); ln_1++)
                lb_chave_mapa[3][1][ln_1] = Keymap_Dukpt_3Des_Data.charAt(ln_1) == '1';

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

            for(int ln_1 = 0; ln_1 < ib_chave_mapa.length; ln_1 ++) {
                PP_Display(" Mapa de chaves " + VeSString.Align(("" + (ln_1 + 1)) + "/" + ib_chave_mapa.length, 16, 3));
                for(int ln_2 = 0; ln_2 < ib_chave_mapa[ln_1].length; ln_2 ++) {
                    try {
                        PP_GenericCmd(new VeSInteger(2L), "K3", (VeSNumber.format(ln_1, "0") + VeSNumber.format(ln_2, "0") + "00" + "99").getBytes());
                    }
                    catch(Exception ex) {
                        continue;
                    }

                    byte[] lh_mapa = (byte[])VeSUtil.ArrayTruncate(ih_transacao_comando_generico_resposta, 3, ih_transacao_comando_generico_resposta.length - 1);

                    for(int ln_3 = 0; ln_3 < ib_chave_mapa[ln_1][ln_2].length; ln_3++)
                        ib_chave_mapa[ln_1][ln_2][ln_3] = (char)lh_mapa[ln_3] == '1';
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
        String commandIdSend = new String(command, 0, 3);

        try {
            // Envia o comando
            byte[] commandFormated = SendBufferFormat(command);
            while (bufferPrimary == null || bufferPrimary[0] == 21) {
                if (pinpadConfiguracaoComunicacao.isRetransmissaoComandoNak()) {
                    countRetryCommand++;
                    if (countRetryCommand > pinpadConfiguracaoComunicacao.getTentativasLimiteRetransmissao()) {
                        if (bufferPrimary == null) {
                            throw new VeSPinpadCompartilhadoCommunicationTimeoutException("Timeout (" + (pinpadConfiguracaoComunicacao.getTimeoutComandoAck() / 1000) + " segundos) occurred waiting acknowlodge");
                        } else {
                            throw new VeSPinpadCompartilhadoCommunicationTimeoutException("Retry count (" + pinpadConfiguracaoComunicacao.getTentativasLimiteRetransmissao() + ") to send exceeded");
                        }
                    }
                    if (bufferPrimary != null && bufferPrimary[0] == 21) {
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
                    } else if (bufferPrimary[0] == 21) {
                        throw new VeSPinpadCompartilhadoCommunicationTimeoutException("Timeout (" + (pinpadConfiguracaoComunicacao.getTimeoutComandoAck() / 1000) + " segundos) occurred nak");
                    }
                }

            }
            //Resposta recebida é acknowledge
            if (bufferPrimary[0] == 6) {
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
                            SendWithClearReceived(new byte[]{21});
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
                SendWithClearReceived(new byte[]{6});

                String commandIdReceive = new String(receiveBuffer, 0, 3);
                if (commandIdSend.equals(commandIdReceive)) {
                    receiveBuffer = ReturnCodeHandler(receiveBuffer);
                } else {
                    throw new VeSPinpadCompartilhadoCommunicationErrorException("Resposta recebida do PIN-Pad (" + commandIdReceive + ") não corresponde ao comando enviado (" + commandIdSend + ")");
                }
            } else if (bufferPrimary[0] == 4) {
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
                io_rc = new VeSPinpadReturnCode(9, (byte) 27, null, null, new VeSPinpadCompartilhadoCanceledByOperatorException("Operação cancelada"));
            }
        }
        return receiveBuffer;
    }
}
