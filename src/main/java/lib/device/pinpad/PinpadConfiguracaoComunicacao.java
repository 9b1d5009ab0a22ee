package lib.device.pinpad;

/**
 * Classe contendo valores para configurações da comunicação com pinpad
 *
 */
public class PinpadConfiguracaoComunicacao {
    /**
     * All four timeouts are stored in milliseconds: each setter multiplies a positive seconds
     * value by 1000, while zero or a negative value is stored unchanged. For example, 10 becomes
     * 10000 and 0 stays 0.
     */
    private int timeoutComandoNaoBlocante;
    private int timeoutComandoBlocante;
    private int timeoutComandoAbort;
    private int timeoutComandoAck;
    private int tentativasLimiteRetransmissao;
    private boolean isProcessaAbortQuandoFluxoCancelado;
    private boolean isRetransmissaoComando;

    private PinpadConfiguracaoComunicacao() {}

    public static PinpadConfiguracaoComunicacao create() {
        return new PinpadConfiguracaoComunicacao();
    }

    /**
     * The defaults give a non-blocking timeout of 10000 ms, a blocking timeout of 0, an ACK
     * timeout of 2000 ms, an abort timeout of 2000 ms and 3 retransmissions.
     */
    public static PinpadConfiguracaoComunicacao createDefault() {
        return new PinpadConfiguracaoComunicacao()
            .timeoutComandoNaoBlocante(10)
            .timeoutComandoBlocante(0)
            .timeoutAck(2)
            .limiteRetransmissao(3)
            .timeoutComandoAbort(2)
            .isProcessaAbortQuandoFluxoCancelado(true)
            .trataRetransmissao(true);
    }

    /** Define o timeout para processar um comando em segundos
     * no modo não blocante
     * 
     * @param timeoutComandoNaoBlocante
     * @return configuração de comunicação
     */
    public PinpadConfiguracaoComunicacao timeoutComandoNaoBlocante(int timeoutComandoNaoBlocante) {
        // Only positive values are scaled, so 0 and negative values keep their meaning unchanged.
        // A value above 2147483 seconds overflows the int when multiplied by 1000.
        if (timeoutComandoNaoBlocante > 0)
            this.timeoutComandoNaoBlocante = timeoutComandoNaoBlocante * 1000;
        else
            this.timeoutComandoNaoBlocante = timeoutComandoNaoBlocante;
        return this;
    }

    /** Define o timeout para processar um comando em segundos
     * no modo blocante
     * 
     * @param timeoutComandoBlocante
     * @return configuração de comunicação
     */
    public PinpadConfiguracaoComunicacao timeoutComandoBlocante(int timeoutComandoBlocante) {
        if (timeoutComandoBlocante > 0)
            this.timeoutComandoBlocante = timeoutComandoBlocante * 1000;
        else
            this.timeoutComandoBlocante = timeoutComandoBlocante;
        return this;
    }

    /** Define o timeout do comando ACK em segundos
     * @param timeoutAck
     * @return configuração de comunicação da pinpad
     */
    public PinpadConfiguracaoComunicacao timeoutAck(int timeoutAck) {
        if (timeoutAck > 0)
            this.timeoutComandoAck = timeoutAck * 1000;
        else
            this.timeoutComandoAck = timeoutAck;
        return this;
    }

    /** Define o limite máximo de retransmissões de comando
     * da pinpad para receber um comando NAK
     * @param limiteRetransmissao
     * @return configuração de comunicação da pinpad
     */
    public PinpadConfiguracaoComunicacao limiteRetransmissao(int limiteRetransmissao) {
        // This value is stored as given, with no scaling or range check.
        this.tentativasLimiteRetransmissao = limiteRetransmissao;
        return this;
    }

    /** Define o tratamento de comando abort na comunicação com pinpad
     * quando houver comando com timeout de resposta 
     * @param isProcessaAbortQuandoFluxoCancelado
     * @return configuração de comunicação da pinpad
     */
    public PinpadConfiguracaoComunicacao isProcessaAbortQuandoFluxoCancelado(boolean isProcessaAbortQuandoFluxoCancelado) {
        this.isProcessaAbortQuandoFluxoCancelado = isProcessaAbortQuandoFluxoCancelado;
        return this;
    }

    /** Define o tratamento de retransmissão de comando enviado para 
     * a pinpad habilitando a função de re-envio automática de comandos
     * em caso de possível falha de comunicação.
     * @param trataRetransmissao
     * @return configuração de comunicação da pinpad
     */
    public PinpadConfiguracaoComunicacao trataRetransmissao(boolean trataRetransmissao) {
        this.isRetransmissaoComando = trataRetransmissao;
        return this;
    }

    /** Define o timeout do comando enviado para cancelar o processamento
     * de um outro comando na pinpad em segundos
     * @param timeoutComandoAbort
     * @return configuração de comunicação da pinpad
     */
    public PinpadConfiguracaoComunicacao timeoutComandoAbort(int timeoutComandoAbort) {
        // This setter takes seconds like the others, so passing a value already in milliseconds
        // multiplies it by 1000 again.
        if (timeoutComandoAbort > 0)
            this.timeoutComandoAbort = timeoutComandoAbort * 1000;
        else
            this.timeoutComandoAbort = timeoutComandoAbort;
        return this;
    }

    public int getTimeoutComandoNaoBlocante() {
        return timeoutComandoNaoBlocante;
    }

    public int getTimeoutComandoBlocante() {
        return timeoutComandoBlocante;
    }

    public int getTimeoutComandoAck() {
        return timeoutComandoAck;
    }

    public int getTimeoutComandoAbort() {
        return timeoutComandoAbort;
    }

    public int getTentativasLimiteRetransmissao() {
        return tentativasLimiteRetransmissao;
    }

    public boolean isProcessaAbortQuandoFluxoCancelado() {
        return isProcessaAbortQuandoFluxoCancelado;
    }

    /**
     * This getter reports the flag set by trataRetransmissao.
     */
    public boolean isRetransmissaoComandoNak() {
        return isRetransmissaoComando;
    }
}
