/*
 * Sets up a PIN-Pad device that talks over a VeSComm link. It declares the exception types the
 * device reports. Its constructor builds a lookup table that maps each numeric PIN-Pad return code
 * to how that code is handled. The table is a fixed array indexed directly by the code, so a
 * code's number is its slot. Each filled slot holds an int, a byte, optional screen text formatted
 * through DisplayFormatar, an operator message and, for failure codes, a ready-made exception of
 * one of the nested types. The constructor hands the link to the superclass, fills the table, and
 * only then stores the progress callback and the communication configuration.
 */
package lib.device.pinpad;
import lib.comm.VeSComm;
import lib.device.DeviceProgressCallback;
import lib.device.VBIDevicePinpad;

/**
 * Adds return-code handling and exception types on top of VBIDevicePinpad; all of the table setup
 * happens in the one constructor, so every instance carries its own table and its own exception
 * objects.
 */
public class VeSPinpadCompartilhado extends VBIDevicePinpad{

    /**
     * Stored in slot 10, for a call made before the operations it depends on. Like most types
     * below, it extends VeSPinpadCompartilhadoException, so one catch of that base covers it.
     */
    public static class VeSPinpadCompartilhadoCallInvalidException extends VeSPinpadCompartilhadoException{
        public VeSPinpadCompartilhadoCallInvalidException( final String as_message ){
            super( as_message );
        }
    }
    /**
     * Stored in slot 11, for an invalid argument passed to a PIN-Pad function.
     */
    public static class VeSPinpadCompartilhadoParameterInvalidException extends VeSPinpadCompartilhadoException{
        public VeSPinpadCompartilhadoParameterInvalidException( final String as_message ){
            super( as_message );
        }
    }
    /**
     * Stored in slot 12, for an operation that ran past its time limit; the table builds it with a
     * message only.
     */
    public static class VeSPinpadCompartilhadoTimeoutException extends VeSPinpadCompartilhadoException{
        public VeSPinpadCompartilhadoTimeoutException( final String as_message ){
            super( as_message );
        }
        /**
         * Wraps a caught exception as the cause, for timeouts raised outside the table.
         */
        public VeSPinpadCompartilhadoTimeoutException( final Exception ao_exception ){
            super( ao_exception );
        }
    }
    /**
     * Stored in slot 13. This is the one type declared here whose base is
     * VeSPinpadCompartilhadoCanceledException rather than VeSPinpadCompartilhadoException, so a
     * catch of the canceled base also takes it.
     */
    public static class VeSPinpadCompartilhadoCanceledByClientException extends VeSPinpadCompartilhadoCanceledException{
        public VeSPinpadCompartilhadoCanceledByClientException( final String as_message ){
            super( as_message );
        }
    }
    /**
     * Stored in slot 14, when the PIN-Pad is opened a second time.
     */
    public static class VeSPinpadCompartilhadoAlreadyOpenException extends VeSPinpadCompartilhadoException{
        public VeSPinpadCompartilhadoAlreadyOpenException( final String as_message ){
            super( as_message );
        }
        /**
         * Wraps an underlying exception as the cause, for an already-open failure detected while
         * opening.
         */
        public VeSPinpadCompartilhadoAlreadyOpenException( final Exception ao_exception ){
            super( ao_exception );
        }
    }
    /**
     * Stored in slot 15, for a call made before the PIN-Pad was opened.
     */
    public static class VeSPinpadCompartilhadoNotOpenException extends VeSPinpadCompartilhadoException{
        public VeSPinpadCompartilhadoNotOpenException( final String as_message ){
            super( as_message );
        }
    }
    /**
     * Stored in slot 16, for an internal execution error in the library.
     */
    public static class VeSPinpadCompartilhadoExecutionErrorException extends VeSPinpadCompartilhadoException{
        public VeSPinpadCompartilhadoExecutionErrorException( final String as_message ){
            super( as_message );
        }
    }
    /**
     * Stored in slot 17, for a function the PIN-Pad model does not support.
     */
    public static class VeSPinpadCompartilhadoModelInvalidException extends VeSPinpadCompartilhadoException{
        public VeSPinpadCompartilhadoModelInvalidException( final String as_message ){
            super( as_message );
        }
    }
    /**
     * Stored in slot 18, for a function missing from the PIN-Pad library.
     */
    public static class VeSPinpadCompartilhadoNoFunctionException extends VeSPinpadCompartilhadoException{
        public VeSPinpadCompartilhadoNoFunctionException( final String as_message ){
            super( as_message );
        }
    }
    /**
     * Stored in slot 19, when mandatory data for processing is absent.
     */
    public static class VeSPinpadCompartilhadoMandatoryErrorException extends VeSPinpadCompartilhadoException{
        public VeSPinpadCompartilhadoMandatoryErrorException( final String as_message ){
            super( as_message );
        }
    }
    /**
     * Stored in slot 21, when writing tables fails, for example for lack of space.
     */
    public static class VeSPinpadCompartilhadoWriteTableErrorException extends VeSPinpadCompartilhadoException{
        public VeSPinpadCompartilhadoWriteTableErrorException( final String as_message ){
            super( as_message );
        }
    }
    /**
     * Stored in slot 22, when the acquirer network's application is not present on the PIN-Pad.
     */
    public static class VeSPinpadCompartilhadoNoApplicationException extends VeSPinpadCompartilhadoException{
        public VeSPinpadCompartilhadoNoApplicationException( final String as_message ){
            super( as_message );
        }
    }
    /**
     * Stored in slot 30, for a serial port that is probably busy. The Throwable constructor keeps
     * the original failure as the cause.
     */
    public static class VeSPinpadCompartilhadoPortErrorException extends VeSPinpadCompartilhadoException{
        public VeSPinpadCompartilhadoPortErrorException( final String as_message ){
            super( as_message );
        }
        /**
         * Accepts any Throwable, not just Exception, so errors from the port layer can be wrapped
         * as well.
         */
        public VeSPinpadCompartilhadoPortErrorException( final Throwable ao_throwable ){
            super( ao_throwable );
        }
    }
    /**
     * Stored in slot 31, for a PIN-Pad that is probably disconnected or has a faulty serial
     * interface; it can also wrap a cause.
     */
    public static class VeSPinpadCompartilhadoCommunicationErrorException extends VeSPinpadCompartilhadoException{
        public VeSPinpadCompartilhadoCommunicationErrorException( final String as_message ){
            super( as_message );
        }
        /**
         * Keeps the low-level failure as the cause, so its stack trace stays reachable.
         */
        public VeSPinpadCompartilhadoCommunicationErrorException( final Throwable ao_throwable ){
            super( ao_throwable );
        }
    }
    /**
     * Stored in slot 32, for a status the PIN-Pad reports that the code does not recognise.
     */
    public static class VeSPinpadCompartilhadoUnknowStatusException extends VeSPinpadCompartilhadoException{
        public VeSPinpadCompartilhadoUnknowStatusException( final String as_message ){
            super( as_message );
        }
    }
    /**
     * Stored in slot 33, for a reply from the PIN-Pad whose format is invalid.
     */
    public static class VeSPinpadCompartilhadoResponseErrorException extends VeSPinpadCompartilhadoException{
        public VeSPinpadCompartilhadoResponseErrorException( final String as_message ){
            super( as_message );
        }
    }
    /**
     * Stored in slot 34. It differs from the operation timeout of slot 12: this one covers waiting
     * for the PIN-Pad's reply to a blocking command.
     */
    public static class VeSPinpadCompartilhadoCommunicationTimeoutException  extends VeSPinpadCompartilhadoException{
        public VeSPinpadCompartilhadoCommunicationTimeoutException( final String as_message ){
            super( as_message );
        }
        /**
         * Wraps the cause when the timeout surfaces as an exception from the communication layer.
         */
        public VeSPinpadCompartilhadoCommunicationTimeoutException( final Throwable ao_throwable ){
            super( ao_throwable );
        }
    }

    /**
     * Stored once by the constructor and never reassigned; it is protected, so subclasses read it
     * directly.
     */
    protected final DeviceProgressCallback io_wnd_progress;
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
     * Set only at the end of the constructor, after the return-code table is built.
     */
    private PinpadConfiguracaoComunicacao pinpadConfiguracaoComunicacao;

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
        io_return_code[ 0 ] = new VeSPinpadReturnCode( 0, (byte) 13, null, null, null );
        // Slots 0 and 4 to 8 carry no screen text, message or exception. Slots 4 to 8 store their
        // own index as the byte, while slot 0 stores 13.
        io_return_code[ 4 ] = new VeSPinpadReturnCode( 0, (byte) 4, null, null, null );
        io_return_code[ 5 ] = new VeSPinpadReturnCode( 0, (byte) 5, null, null, null );
        io_return_code[ 6 ] = new VeSPinpadReturnCode( 0, (byte) 6, null, null, null );
        io_return_code[ 7 ] = new VeSPinpadReturnCode( 0, (byte) 7, null, null, null );
        io_return_code[ 8 ] = new VeSPinpadReturnCode( 0, (byte) 8, null, null, null );
        // The usual failure pattern: int 9, byte -1, no screen text, the short message "ERRO
        // PINPAD", and an exception whose text has a heading, a blank line, then the detail. Each
        // exception is created here, once per device object, not when the code is later reported.
        io_return_code[ 10 ] = new VeSPinpadReturnCode( 9, (byte) -1, null, "ERRO PINPAD", new VeSPinpadCompartilhadoCallInvalidException   ( "ERRO PINPAD\n\nChamada inválida à função. Operações prévias são necessárias" ));
        io_return_code[ 11 ] = new VeSPinpadReturnCode( 9, (byte) -1, null, "ERRO PINPAD", new VeSPinpadCompartilhadoParameterInvalidException( "ERRO PINPAD\n\nParâmetro inválido passado à função" ));
        // Carries its own short message instead of "ERRO PINPAD"; its exception text has no
        // heading line.
        io_return_code[ 12 ] = new VeSPinpadReturnCode( 9, (byte) -1, null, "TEMPO ESGOTADO OPERACAO", new VeSPinpadCompartilhadoTimeoutException ( "Esgotado o tempo máximo estipulado para a operação" ));
        // Differs from its neighbours in three ways: the byte is 27 instead of -1, it has
        // formatted screen text, and it is the only exception slot with a null short message.
        io_return_code[ 13 ] = new VeSPinpadReturnCode( 9, (byte) 27, DisplayFormatar( "Operação\nCancelada" ), null, new VeSPinpadCompartilhadoCanceledByClientException ( "Operação cancelada pelo cliente" ));
        io_return_code[ 14 ] = new VeSPinpadReturnCode( 9, (byte) -1, null, "ERRO PINPAD", new VeSPinpadCompartilhadoAlreadyOpenException  ( "ERRO PINPAD\n\nPIN-Pad já aberto" ));
        io_return_code[ 15 ] = new VeSPinpadReturnCode( 9, (byte) -1, null, "ERRO PINPAD", new VeSPinpadCompartilhadoNotOpenException      ( "ERRO PINPAD\n\nPIN-Pad não foi aberto" ));
        io_return_code[ 16 ] = new VeSPinpadReturnCode( 9, (byte) -1, null, "ERRO PINPAD", new VeSPinpadCompartilhadoExecutionErrorException( "ERRO PINPAD\n\nErro interno de execução - problema de implementação da biblioteca (software)" ));
        io_return_code[ 17 ] = new VeSPinpadReturnCode( 9, (byte) -1, null, "ERRO PINPAD", new VeSPinpadCompartilhadoModelInvalidException   ( "ERRO PINPAD\n\nFunção não suportada pelo modelo de PIN-Pad" ));
        io_return_code[ 18 ] = new VeSPinpadReturnCode( 9, (byte) -1, null, "ERRO PINPAD", new VeSPinpadCompartilhadoNoFunctionException   ( "ERRO PINPAD\n\nFunção não disponível na biblioteca do PIN-Pad" ));
        io_return_code[ 19 ] = new VeSPinpadReturnCode( 9, (byte) -1, null, "ERRO PINPAD", new VeSPinpadCompartilhadoMandatoryErrorException   ( "ERRO PINPAD\n\nAusência de dado mandatório para processamento" ));
        // The only slot with int 1. It has a short message but no exception, so a reader that
        // expects an exception from every non-zero entry gets null here.
        io_return_code[ 20 ] = new VeSPinpadReturnCode( 1, (byte) -1, null, "TABELA EXPIRADA", null );
        io_return_code[ 21 ] = new VeSPinpadReturnCode( 9, (byte) -1, null, "ERRO PINPAD", new VeSPinpadCompartilhadoWriteTableErrorException( "ERRO PINPAD\n\nErro ao tentar gravar tabelas (falta de espaço, por exemplo)" ));
        io_return_code[ 22 ] = new VeSPinpadReturnCode( 9, (byte) -1, null, "ERRO PINPAD", new VeSPinpadCompartilhadoNoApplicationException ("ERRO PINPAD\n\nAplicação da rede adquirente não existe no PIN-Pad" ));
        // Slots 30 to 34 form the communication group; 23 to 29 are left null.
        io_return_code[ 30 ] = new VeSPinpadReturnCode( 9, (byte) -1, null, "ERRO PINPAD", new VeSPinpadCompartilhadoPortErrorException      ( "ERRO PINPAD\n\nErro de comunicação: porta serial do PIN-Pad provavelmente ocupada" ));
        io_return_code[ 31 ] = new VeSPinpadReturnCode( 9, (byte) -1, null, "ERRO PINPAD", new VeSPinpadCompartilhadoCommunicationErrorException      ( "ERRO PINPAD\n\nErro de comunicação: PIN-Pad provavelmente desconectado ou problemas com a interface serial" ));
        io_return_code[ 32 ] = new VeSPinpadReturnCode( 9, (byte) -1, null, "ERRO PINPAD", new VeSPinpadCompartilhadoUnknowStatusException      ( "ERRO PINPAD\n\nStatus informado pelo PIN-Pad não é conhecido" ));
        io_return_code[ 33 ] = new VeSPinpadReturnCode( 9, (byte) -1, null, "ERRO PINPAD", new VeSPinpadCompartilhadoResponseErrorException      ( "ERRO PINPAD\n\nMensagem recebida do PIN-Pad possui formato inválido" ));
        // Like slot 12, it uses a specific timeout message rather than "ERRO PINPAD".
        io_return_code[ 34 ] = new VeSPinpadReturnCode( 9, (byte) -1, null, "TEMPO ESGOTADO COMUNICACAO", new VeSPinpadCompartilhadoCommunicationTimeoutException( "Tempo esgotado ao esperar pela resposta do PIN-Pad (no caso de comando blocantes)" ));
        // Slots 40 to 47 cover PIN-Pad and card-reading errors; 35 to 39 are left null.
        io_return_code[ 40 ] = new VeSPinpadReturnCode( 9, (byte) -1, null, "ERRO PINPAD", new VeSPinpadCompartilhadoInternalErrorException    ( "ERRO PINPAD\n\nErro interno do PIN-Pad" ));
        // The first slot with both screen text and a short message. The screen text breaks lines
        // with a newline, while the short message uses a space for the same words.
        io_return_code[ 41 ] = new VeSPinpadReturnCode( 9, (byte) -1, DisplayFormatar( "ERRO DE LEITURA\nTENTE NOVAMENTE" ), "ERRO DE LEITURA TENTE NOVAMENTE", new VeSPinpadCompartilhadoMagneticCardDataErrorException( "ERRO DE LEITURA TENTE NOVAMENTE\n\nErro de leitura do cartão magnético" ));
        io_return_code[ 42 ] = new VeSPinpadReturnCode( 9, (byte) -1, null, "ERRO PINPAD", new VeSPinpadCompartilhadoPinErrorException       ( "ERRO PINPAD\n\nErro na captura do PIN - MasterKey pode não estar presente" ));
        io_return_code[ 43 ] = new VeSPinpadReturnCode( 9, (byte) -1, DisplayFormatar( "CARTAO REMOVIDO" ), "CARTAO REMOVIDO", new VeSPinpadCompartilhadoNoCardException       ( "CARTAO REMOVIDO\n\nNão há cartão inteligente presente no acoplador" ));
        io_return_code[ 44 ] = new VeSPinpadReturnCode( 9, (byte) -1, null, "PINPAD OCUPADO TENTE NOVAMENTE", new VeSPinpadCompartilhadoPinBusyException( "PINPAD OCUPADO TENTE NOVAMENTE\n\nPIN-Pad não pode processar a captura de PIN temporariamente devido a questões de segurança.\n(como quando é atingido o limite de capturas dentro de um intervalo de tempo)" ));
        // Slot 45 is skipped. Slots 46 and 47 use sentence-case short messages that repeat their
        // exception text exactly.
        io_return_code[ 46 ] = new VeSPinpadReturnCode( 9, (byte) -1, DisplayFormatar( "ERRO VALIDACAO\nCRIPTOGRAFIA"       ), "Erro genérico de validação criptográfica", new VeSPinpadCompartilhadoCriptographValidateException   ( "Erro genérico de validação criptográfica" ));
        io_return_code[ 47 ] = new VeSPinpadReturnCode( 9, (byte) -1, DisplayFormatar( "ERRO SEGURANCA"               ), "Operação finalizada por motivo de segurança" , new VeSPinpadCompartilhadoSecurityException               ( "Operação finalizada por motivo de segurança" ));
        // Slots 50 to 52 share the same short message, so only the exception type tells the three
        // codes apart.
        io_return_code[ 50 ] = new VeSPinpadReturnCode( 9, (byte) -1, null, "PROBL. MOD. SAM LIGUE HELP DESK", new VeSPinpadCompartilhadoSamErrorException        ( "PROBLEMA MODULO SAM - LIGUE HELP DESK\n\nErro genérico no módulo (SAM)" ));
        io_return_code[ 51 ] = new VeSPinpadReturnCode( 9, (byte) -1, null, "PROBL. MOD. SAM LIGUE HELP DESK", new VeSPinpadCompartilhadoNoSamException         ( "PROBLEMA MODULO SAM - LIGUE HELP DESK\n\nSAM ausente, \"mudo\", ou com erro de comunicação" ));
        io_return_code[ 52 ] = new VeSPinpadReturnCode( 9, (byte) -1, null, "PROBL. MOD. SAM LIGUE HELP DESK", new VeSPinpadCompartilhadoSamInvalidException           ( "PROBLEMA MODULO SAM - LIGUE HELP DESK\n\nSAM inválido, desconhecido ou com problemas" ));
        // Slots 60 to 69 form the chip-card group. Several of them reuse the screen text
        // "CARTAO\nINVALIDO", so screen text does not identify a code either.
        io_return_code[ 60 ] = new VeSPinpadReturnCode( 9, (byte) -1, DisplayFormatar( "CARTAO COM ERRO\nOU MAL INSERIDO" ), "CARTAO COM ERRO OU MAL INSERIDO", new VeSPinpadCompartilhadoCardDumbException("CARTAO COM ERRO OU MAL INSERIDO\nRETIRE E PASSE O CARTÃO\n\nCartão não responde (\"mudo\") ou CHIP não presente" ));
        io_return_code[ 61 ] = new VeSPinpadReturnCode( 9, (byte) -1, DisplayFormatar( "CARTAO COM ERRO\nOU MAL INSERIDO" ), "CARTAO COM ERRO OU MAL INSERIDO", new VeSPinpadCompartilhadoCardErrorException  ("CARTAO COM ERRO OU MAL INSERIDO\nRETIRE E PASSE O CARTÃO\n\nErro de comunicação do PIN-Pad com o cartão inteligente" ));
        io_return_code[ 62 ] = new VeSPinpadReturnCode( 9, (byte) -1, DisplayFormatar( "CARTAO\nINVALIDO" ),                       "CARTAO INVALIDO", new VeSPinpadCompartilhadoCardInvalidException("CARTAO INVALIDO\n\nCartão do tipo inválido ou desconhecido, não pode ser tratado (não é EMV nem TIBC v1)" ));
        // Slot 79 reuses this exception type, so slots 63 and 79 both produce
        // VeSPinpadCompartilhadoCardBlockedException.
        io_return_code[ 63 ] = new VeSPinpadReturnCode( 9, (byte) -1, DisplayFormatar( "CARTAO\nBLOQUEADO" ),                     "CARTAO BLOQUEADO", new VeSPinpadCompartilhadoCardBlockedException("CARTAO BLOQUEADO\n\nCartão bloqueado por número excessivo de senhas incorretas (somente para Easy-Entry TIBC v1)." ));
        io_return_code[ 64 ] = new VeSPinpadReturnCode( 9, (byte) -1, DisplayFormatar( "CARTAO\nINVALIDO" ),                       "CARTAO INVALIDO", new VeSPinpadCompartilhadoCardUnauthorizedException("CARTAO INVALIDO\n\nCartão TIBC v1 não autenticado pelo módulo SAM (somente para Easy-Entry TIBC v1)." ));
        io_return_code[ 65 ] = new VeSPinpadReturnCode( 9, (byte) -1, DisplayFormatar( "CARTAO\nVENCIDO" ),                       "CARTAO VENCIDO", new VeSPinpadCompartilhadoCardExpiredException("CARTAO VENCIDO\n\nCartão TIBC v1 expirado (somente para Easy-Entry TIBC v1)." ));
        io_return_code[ 66 ] = new VeSPinpadReturnCode( 9, (byte) -1, DisplayFormatar( "CARTAO\nINVALIDO" ),                       "CARTAO INVALIDO", new VeSPinpadCompartilhadoCardStructureErrorException("CARTAO INVALIDO\n\nCartão com erro de estrutura - arquivos estão faltando" ));
        // Unlike its neighbours, the exception text here is the heading alone, with no blank line
        // and no detail.
        io_return_code[ 67 ] = new VeSPinpadReturnCode( 9, (byte) -1, DisplayFormatar( "CARTAO\nINVALIDADO"          ),                     "CARTAO INVALIDADO", new VeSPinpadCompartilhadoCardInvalidatedException("CARTAO INVALIDADO" ));
        io_return_code[ 68 ] = new VeSPinpadReturnCode( 9, (byte) -1, DisplayFormatar( "CARTAO\nINVALIDO" ),                       "CARTAO INVALIDO", new VeSPinpadCompartilhadoCardProblemException("CARTAO INVALIDO\n\nCartão com problemas.\nEsse status é válido para muitas ocorrências no processamento de cartões\nTIBC v1 e EMV onde o cartão não se comporta conforme o esperado\ne a transação deve ser finalizada." ));
        io_return_code[ 69 ] = new VeSPinpadReturnCode( 9, (byte) -1, DisplayFormatar( "CARTAO\nINVALIDO" ),                       "CARTAO INVALIDO", new VeSPinpadCompartilhadoCardDataInvalidException("CARTAO INVALIDO\n\nO cartão possui dados inválidos ou inconsistentes." ));
        // No screen text here, unlike the rest of the card group around it.
        io_return_code[ 70 ] = new VeSPinpadReturnCode( 9, (byte) -1, null, "MODO INVALIDO, PASSE O CARTAO", new VeSPinpadCompartilhadoCardApplicationUnavailableException("MODO INVALIDO, PASSE O CARTAO\n\nCartão sem nenhuma aplicação disponível para as condições pedidas" ));
        io_return_code[ 71 ] = new VeSPinpadReturnCode( 9, (byte) -1, DisplayFormatar( "CARTAO NÃO\nACEITO" ),                        "CARTAO NÃO ACEITO", new VeSPinpadCompartilhadoCardApplicationUnauthorizedException("CARTAO NÃO ACEITO\n\nSomente para cartão EMV.\nA aplicação selecionada não pode ser utilizada neste terminal\npois o Get Processing Options retornou status '6985'." ));
        io_return_code[ 72 ] = new VeSPinpadReturnCode( 9, (byte) -1, DisplayFormatar( "TRANSACAO NÃO\nAUT. PELO CARTÃO" ),        "SALDO INSUFICIENTE NO MOEDEIRO", new VeSPinpadCompartilhadoCardNoBalanceException("TRANSAÇÃO NÃO AUTORIZADA PELO CARTÃO\n\nSomente para aplicação de moedeiro.\nO saldo do moedeiro é insuficiente para a operação." ));
        io_return_code[ 73 ] = new VeSPinpadReturnCode( 9, (byte) -1, DisplayFormatar( "EXCEDE LIMITE\nPOR TRANSACAO" ),          "EXCEDE LIMITE POR TRANSACAO", new VeSPinpadCompartilhadoCardLimitExceededException("EXCEDE LIMITE POR TRANSACAO\n\nSomente para a aplicação de moedeiro.\nO limite máximo para a operação foi excedido." ));
        io_return_code[ 74 ] = new VeSPinpadReturnCode( 9, (byte) -1, DisplayFormatar( "CARTAO\nNAO EFETIVO" ),  "CARTAO NAO EFETIVO", new VeSPinpadCompartilhadoCardNotEffectException("CARTAO NAO EFETIVO\n\nCartão ainda não efetivo, data da ativação posterior à data atual." ));
        io_return_code[ 75 ] = new VeSPinpadReturnCode( 9, (byte) -1, DisplayFormatar( "CARTAO POSSUI\nMOEDA INVALIDA" ),         "CARTAO POSSUI MOEDA INVALIDA", new VeSPinpadCompartilhadoVisaCashInvalidCurrencyException("CARTAO POSSUI MOEDA INVALIDA\n\nMoeda inválida." ));
        io_return_code[ 76 ] = new VeSPinpadReturnCode( 9, (byte) -1, DisplayFormatar( "CARTAO\nINVALIDO" ),                      "CARTAO INVALIDO", new VeSPinpadCompartilhadoErrorFallBackException("CARTAO INVALIDO\n\nErro de alto nível de cartão EMV que é passível de fallback para tarja magnética."));
        // Slots 77 and 78 use byte 27, the same as slot 13. Both reuse the exception type of slot
        // 61, so three codes map to VeSPinpadCompartilhadoCardErrorException.
        io_return_code[ 77 ] = new VeSPinpadReturnCode( 9, (byte) 27, DisplayFormatar( "VALOR\nINVALIDO"),                      "VALOR INVALIDO PARA TRANSACAO", new VeSPinpadCompartilhadoCardErrorException("VALOR INVALIDO PARA TRANSACAO"));
        io_return_code[ 78 ] = new VeSPinpadReturnCode( 9, (byte) 27, DisplayFormatar( "SUPERA\nMAXIMO AID"),                      "SUPERA MAXIMO AID LIDOS", new VeSPinpadCompartilhadoCardErrorException("SUPERA MAXIMO AID LIDOS"));
        io_return_code[ 79 ] = new VeSPinpadReturnCode( 9, (byte) -1, DisplayFormatar( "CARTAO\nBLOQUEADO"),                      "CARTAO BLOQUEADO", new VeSPinpadCompartilhadoCardBlockedException("CARTAO BLOQUEADO"));
        // Slots 80 to 85 form the contactless group, each with its own exception type.
        io_return_code[ 80 ] = new VeSPinpadReturnCode( 9, (byte) -1, DisplayFormatar( "MAIS DE UM\nCARTAO"),                      "MAIS DE UM CARTAO APRESENTADO", new VeSPinpadCompartilhadoCardContactlessMultipleException("MAIS DE UM CARTAO APRESENTADO\n\nMais de um cartão sem contato foi apresentado ao leitor (este código de retorno é opcional e depende da capacidade do equipamento em detectar esta situação)."));
        io_return_code[ 81 ] = new VeSPinpadReturnCode( 9, (byte) -1, DisplayFormatar( "ERRO COMUNICACAO\nCOM O CARTAO"),                      "ERRO DE COMUNICACAO COM O CARTAO", new VeSPinpadCompartilhadoCardContactlessCommunicationErrorException("ERRO DE COMUNICACAO COM O CARTAO\n\nErro de comunicação entre o terminal (antena) e o cartão com chip sem contato."));
        io_return_code[ 82 ] = new VeSPinpadReturnCode( 9, (byte) -1, DisplayFormatar( "CART. INVALIDADO\nUSE CHIP/TARJA"),                      "CARTAO INVALIDADO USE CHIP/TARJA", new VeSPinpadCompartilhadoCardContactlessInvalidateException("CARTAO INVALIDADO USE CHIP/TARJA"));
        io_return_code[ 83 ] = new VeSPinpadReturnCode( 9, (byte) -1, DisplayFormatar( "CARTAO\nCOM PROBLEMAS"),                      "CARTAO COM PROBLEMAS", new VeSPinpadCompartilhadoCardContactlessProblemException("CARTAO COM PROBLEMAS\n\nCartão com problemas.\nEsse status é válido para muitas ocorrências no processamento de cartões\nsem contato em que o cartão não se comporta conforme o esperado e a transação deve ser finalizada."));
        io_return_code[ 84 ] = new VeSPinpadReturnCode( 9, (byte) -1, DisplayFormatar( "MODO INVALIDO\nUSE CHIP"),                      "MODO INVALIDO, USE CHIP", new VeSPinpadCompartilhadoCardContactlessApplicationUnavailableException("MODO INVALIDO, USE CHIP\n\nCartão sem nenhuma aplicação disponível para as condições pedidas."));
        io_return_code[ 85 ] = new VeSPinpadReturnCode( 9, (byte) -1, DisplayFormatar( "NAO ACEITO\nUSE CHIP/TARJA"),                      "NAO ACEITO, USE CHIP/TARJA", new VeSPinpadCompartilhadoCardContactlessApplicationUnauthorizedException("NAO ACEITO, USE CHIP/TARJA\n\nA aplicação selecionada não pode ser utilizada.\n(o Get Processing Options retornou status '6985' ou houve erro no comando Select final),\ne não há outra aplicação compatível na lista de candidatas."));
        // The only exception-bearing slot whose int is 0 instead of 9; the other slots with int 0
        // have no exception.
        io_return_code[ 86 ] = new VeSPinpadReturnCode( 0, (byte) -1, DisplayFormatar( "SIGA INSTRUÇÕES\nNO TELEFONE"),                      "SIGA INSTRUÇÕES NO TELEFONE", new VeSPinpadCompartilhadoCardContactlessDeviceVerificationException("SIGA INSTRUÇÕES NO TELEFONE\n\nPortador deve efetuar operação no seu dispositivo."));
        // The highest filled slot. With an array length of 90, slots 88 and 89 stay null.
        io_return_code[ 87 ] = new VeSPinpadReturnCode( 9, (byte) -1, DisplayFormatar( "TRS. NÃO ACEITA,\nUSE CHIP"),                      "TRS. NÃO ACEITA, USE CHIP", new VeSPinpadCompartilhadoCardContactlessInterfaceChangeException("TRS. NÃO ACEITA, USE CHIP\n\nProcessamento de aproximação do cartão resultou em mudança de interface, utilize chip"));

        // Assigned after the table, so DisplayFormatar and the other calls above run while this
        // field and io_wnd_progress are still null.
        this.pinpadConfiguracaoComunicacao = pinpadConfiguracaoComunicacao;
        // The final field must be assigned on every path through the constructor; it is placed
        // last, next to the configuration.
        io_wnd_progress = ao_progress;
    }

}
