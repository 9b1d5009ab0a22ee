/*
 * Builds and parses the byte frames exchanged with a PIN pad, and interprets each response's
 * return code. On send, SendBufferFormat computes a CRC over the payload plus ETB, escapes control
 * bytes, and wraps the result as SYN, payload, ETB, CRC. ReceiveBufferUnformat reverses this and
 * checks the CRC. ReturnCodeHandler then reads the status digits, looks them up in io_return_code
 * and stores the entry in io_rc. It shows the entry's messages, then either extracts the data
 * field or throws the entry's exception. The log helpers decode command and response headers only
 * for logging, and any parse failure there is reduced to a warning.
 */
package lib.device.pinpad;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import lib.VeSUtil;
import lib.device.DeviceProgressCallback;
import lib.device.VBIDevicePinpad;
import lib.security.VBISecurity;
import lib.type.VeSDecimal;
import lib.type.VeSException;
import lib.type.VeSInteger;

public class VeSPinpadCompartilhado extends VBIDevicePinpad {
    /**
     * Acquirer names indexed by the two-digit acquirer number read from TLR/TLI commands; a null
     * slot means the number has no name.
     */
    public static final String REDES_NOME[];

    /**
     * Card number and type, both reset to null by InformationCardHolderErase.
     */
    public String is_cartao_numero;
    public VeSInteger in_cartao_tipo;

    public static class VeSPinpadCompartilhadoException extends VeSException {
        public VeSPinpadCompartilhadoException(final String as_message) {
            super(as_message);
        }

        public VeSPinpadCompartilhadoException(final Throwable ao_cause) {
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
     * Thrown by ReceiveBufferUnformat when the first received byte is 0x04, before any length or
     * CRC check.
     */
    public static class VeSPinpadCompartilhadoCanceledByOperatorException extends VeSPinpadCompartilhadoCanceledException {
        public VeSPinpadCompartilhadoCanceledByOperatorException(final String as_message) {
            super(as_message);
        }
    }

    public static class VeSPinpadCompartilhadoCommunicationErrorException extends VeSPinpadCompartilhadoException {
        public VeSPinpadCompartilhadoCommunicationErrorException(final String as_message) {
            super(as_message);
        }

        public VeSPinpadCompartilhadoCommunicationErrorException(final Throwable ao_throwable) {
            super(ao_throwable);
        }
    }

    /**
     * Carries a return code that falls outside io_return_code or maps to a null entry;
     * ReturnCodeHandler wraps it in an action-9 entry so it is thrown.
     */
    public static class VeSPinpadCompartilhadoUnknowErrorCodeException extends VeSPinpadCompartilhadoException {
        public VeSPinpadCompartilhadoUnknowErrorCodeException(final String as_message) {
            super(as_message);
        }
    }


    /**
     * Signals that the frame is still incomplete (too short, no ETB yet, or CRC bytes missing), so
     * a caller can tell it apart from a malformed frame.
     */
    public static final class VeSPinpadCompartilhadoUnderflowErrorException extends VeSPinpadCompartilhadoCommunicationErrorException {
        public VeSPinpadCompartilhadoUnderflowErrorException(final String as_message) {
            super(as_message);
        }

        public VeSPinpadCompartilhadoUnderflowErrorException(final Throwable ao_throwable) {
            super(ao_throwable);
        }
    }

    /**
     * Raised when the two received CRC bytes differ from the CRC computed over the unescaped
     * payload plus ETB.
     */
    public static final class VeSPinpadCompartilhadoCrcErrorException extends VeSPinpadCompartilhadoCommunicationErrorException {
        public VeSPinpadCompartilhadoCrcErrorException(final String as_message) {
            super(as_message);
        }
    }


    /**
     * One row of the return-code table; in_action 0 makes ReturnCodeHandler extract the data
     * field, 9 makes it throw io_exception, and any other value returns the buffer untouched.
     */
    protected static final class VeSPinpadReturnCode {
        public final int in_action;                   // Ação a ser tomada frente ao Return Code recebido
        public final byte in_key_pressed;             // A tecla que foi pressionada
        public final String is_pinpad_message;        // Texto a ser exibido no display do Pinpad
        public final String is_operator_message;      // Texto a ser exibido para o operador (null = nenhuma mensagem)
        public final VeSPinpadCompartilhadoException io_exception;  // Exception associada ao Return Code

        public VeSPinpadReturnCode(final int an_action,
                                   final byte an_key_pressed, final String as_pinpad_message,
                                   final String as_operator_message,
                                   final VeSPinpadCompartilhadoException ao_exception) {
            in_action = an_action;
            in_key_pressed = an_key_pressed;
            is_pinpad_message = as_pinpad_message;
            is_operator_message = as_operator_message;
            io_exception = ao_exception;
        }
    }  //VeSPinpadReturnCode


    /**
     * When false, ReturnCodeHandler skips sending operator messages to io_wnd_progress.
     */
    protected boolean ib_operator_message = true;
    /**
     * Entry for the most recently handled return code, replaced on every ReturnCodeHandler call.
     */
    protected VeSPinpadReturnCode io_rc = null;
    /**
     * Indexed directly by the numeric three-digit return code; null slots count as unknown codes.
     */
    protected final VeSPinpadReturnCode io_return_code[];
    private static final byte[] DC3;
    private static final byte[] SYN;
    private static final byte[] ETB;

    protected byte[] SendBufferFormat(byte[] ah_buffer) throws VeSPinpadCompartilhadoCommunicationErrorException {
        // The 3-byte minimum matches the three-letter command identifier; the limit applies to the
        // unescaped payload, so the escaped frame can be longer.
        if (ah_buffer.length < 3 || ah_buffer.length > 2049)
            throw new VeSPinpadCompartilhadoCommunicationErrorException("Tamanho dos dados a serem enviados para o PIN-Pad (" + ah_buffer.length + ") fora dos limites (" + 3 + "/" + 2049 + ")");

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
                    ah_buffer = (byte[]) VeSUtil.ArrayConcatenate(VeSUtil.ArrayConcatenate((byte[]) VeSUtil.ArrayTruncate(ah_buffer, 0, ln_position), new byte[]{19}), VeSUtil.ArrayTruncate(ah_buffer, ln_position, ah_buffer.length));
                    ah_buffer[++ln_position] += 32;
            }  //switch

        // Only the payload is escaped; the leading 22, trailing 23 and CRC bytes are added raw, so
        // they are the only unescaped SYN/ETB bytes in the frame.
        return ((byte[]) VeSUtil.ArrayConcatenate(new byte[]{22}, VeSUtil.ArrayConcatenate(ah_buffer, VeSUtil.ArrayConcatenate(new byte[]{23}, lh_crc))));
    }  //SendBufferFormat


    protected byte[] ReceiveBufferUnformat(byte[] ah_buffer) throws VeSPinpadCompartilhadoCommunicationErrorException, VeSPinpadCompartilhadoCanceledByOperatorException {
        byte[] lh_buffer;
        byte[] lh_crc;
        byte[] lh_crc_computed;
        int ln_etb_position;
        int ln_start_on;

        // A leading 0x04 is treated as cancellation even when the frame is one byte long, so it is
        // tested before the length checks.
        if (ah_buffer.length > 0 && ah_buffer[0] == 0x04)
            throw new VeSPinpadCompartilhadoCanceledByOperatorException("Operação cancelada");

        // The smallest valid frame is SYN, a three-byte command, ETB and two CRC bytes.
        if (ah_buffer.length < SYN.length + ETB.length + 3 + 2)
            throw new VeSPinpadCompartilhadoUnderflowErrorException("Dados recebidos menor que o tamanho mínimo");

        if (ah_buffer[0] != SYN[0])
            throw new VeSPinpadCompartilhadoCommunicationErrorException("Primeira posição (" + VeSUtil.ByteToHexa(ah_buffer[0]) + ") deve ser um SYN");

        // Because payload ETB bytes are always escaped on the wire, the first ETB found marks the
        // end of the payload.
        if ((ln_etb_position = VeSUtil.IndexOf(ah_buffer, ETB, 0)) < 0)
            throw new VeSPinpadCompartilhadoUnderflowErrorException("ETB não recebido ainda (" + ln_etb_position + ")");

        if (ln_etb_position < SYN.length + 3)
            throw new VeSPinpadCompartilhadoCommunicationErrorException("ETB em posição errada (" + ln_etb_position + ")");

        if (ah_buffer.length < ln_etb_position + ETB.length + 2)
            throw new VeSPinpadCompartilhadoUnderflowErrorException("CRC não recebido ainda");

        // lh_buffer keeps the payload plus ETB, which is the span the CRC was computed over;
        // lh_crc takes exactly the two bytes after ETB, and any further bytes are ignored.
        lh_buffer = (byte[]) VeSUtil.ArrayTruncate(ah_buffer, SYN.length, ln_etb_position + ETB.length);
        lh_crc = (byte[]) VeSUtil.ArrayTruncate(ah_buffer, ln_etb_position + ETB.length, ln_etb_position + ETB.length + 2);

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
        if (lh_buffer.length > 2049)
            throw new VeSPinpadCompartilhadoCommunicationErrorException("Buffer received exceed maximum length (" + lh_buffer.length + ")");

        return (lh_buffer);
    }  //ReceiveBufferUnformat


    private final byte[] ReturnCodeHandler(byte[] ah_buffer) throws VeSPinpadCompartilhadoException {
        VeSPinpadReturnCode lo_rc;
        // Reads the three ASCII digits after the command identifier; non-digit text makes
        // Integer.parseInt throw NumberFormatException, which is not caught here.
        int ln_return_code = Integer.parseInt(new String(ah_buffer, 3, 3));
        if (ln_return_code < 0 || ln_return_code >= io_return_code.length || io_return_code[ln_return_code] == null)
            io_rc = new VeSPinpadReturnCode(9, (byte) -1, null, null, new VeSPinpadCompartilhadoUnknowErrorCodeException("Código de retorno (" + ln_return_code + ") inválido ou desconhecido."));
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
            case 0:  //Nenhum erro ou processamento Ok: extrair os dados do comando; GIX pode trazer vários blocos de dados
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
                    String ls_1;
                    while (ln_tamanho_lido < ln_tamanho_dados) {
                        ls_1 = new String(lh_buffer, ln_tamanho_lido, 3);
                        if (VeSUtil.Decimal(ls_1) && Integer.parseInt(ls_1) <= ln_tamanho_dados) {
                            System.arraycopy(lh_buffer, ln_tamanho_lido + 3, lh_buffer_trabalho, ln_posicao, Integer.parseInt(ls_1));
                            ln_tamanho_lido += Integer.parseInt(ls_1) + 3;
                            ln_posicao += Integer.parseInt(ls_1);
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
                    final String ls_1 = new String(ah_buffer, 6, 3);
                    int ln_1;
                    // Other commands carry one three-digit length at offset 6 and data from offset
                    // 9; for ABC000005HELLO the result is HELLO. When the length is not decimal or
                    // exceeds the bytes after offset 9, the full buffer is returned.
                    if (VeSUtil.Decimal(ls_1) && (ln_1 = Integer.parseInt(ls_1)) <= ah_buffer.length - 3 - 3 - 3) {
                        final byte lh_1[] = new byte[ln_1];
                        System.arraycopy(ah_buffer, 9, lh_1, 0, ln_1);
                        ah_buffer = lh_1;
                    }
                }
                break;
            case 9:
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


    protected final DeviceProgressCallback io_wnd_progress;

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
                    lh_send_buffer = (byte[]) VeSUtil.ArrayConcatenate(VeSUtil.ArrayConcatenate((byte[]) VeSUtil.ArrayTruncate(lh_send_buffer, 0, ln_position), new byte[]{19}), VeSUtil.ArrayTruncate(lh_send_buffer, ln_position, lh_send_buffer.length));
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
}  //VeSPinpadCompartilhado
