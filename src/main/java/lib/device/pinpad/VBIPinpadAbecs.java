/*
 * Encodes and decodes the tag-length-value fields exchanged with a pinpad. Each field is a
 * two-byte tag, a two-byte length and a content whose form depends on the tag's registered type. A
 * static table, filled once when the class loads, maps each known four-character tag name to its
 * type, an optional mask and its fixed or maximum length, and all three codecs look tags up there.
 * Montar builds the message as hexadecimal text from string values, ByteMontar builds the same
 * layout as raw bytes from byte values, and Desmontar parses raw bytes back into a sorted map of
 * strings. The builders skip names missing from the table, while Desmontar rejects them.
 */
package lib.device.pinpad;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import lib.VBI;
import lib.VeSUtil;
import lib.type.VeSInteger;
import lib.type.VeSNumber;
import lib.type.VeSString;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final public class VBIPinpadAbecs {
    private static final Logger LOGGER = LoggerFactory.getLogger(VBIPinpadAbecs.class);
    /**
     * Sizes both builders: ByteMontar allocates this plus 4 bytes, and Montar cuts values into
     * pieces of this minus 54 characters.
     */
    public static final int BUFFER_MAXIMUM_LENGTH = 2044;
    public static final int BUFFER_SPEDATAIN_LENGTH = 900;

    /**
     * Encoding class of a tag's content, on which every codec branches: ALPHABETIC and
     * ALPHANUMERIC travel as character bytes, BYTE as raw bytes given as hex text in strings,
     * NUMBER as digit characters and BINARY as a big-endian number; no tag in the table below is
     * registered as HEXADECIMAL.
     */
    private enum TAG_TYPE {
        ALPHABETIC(),
        ALPHANUMERIC(),
        BINARY(),
        BYTE(),
        HEXADECIMAL(),
        NUMBER();

        private TAG_TYPE(){}
    }

    public enum MULTIMIDIA_TYPE {
        PNG, JPG, GIF
    }

    /**
     * Each constant carries the two-digit code that toString returns, so concatenating
     * COMPRA_COM_SAQUE into a string yields "09" rather than the constant name.
     */
    public enum TRANSACTION_TYPE {
        COMPRA("00"),
        SAQUE("01"),
        COMPRA_COM_SAQUE("09"),
        CANCELAMENTO("20"),
        CONSULTA_SALDO("30");

        private final String is_type;
        @Override public final String toString() { return this.is_type; }

        private TRANSACTION_TYPE(String as_type) { this.is_type = as_type; }
    }

    /**
     * Numeric-entry prompts, each with a unique code from 1 to 53 and, for some, a digit range;
     * constants built with only a code keep minDigitos and maxDigitos at the int default 0.
     */
    public enum MSGIDX {
        DIGITE_DDD(1),
        REDIGITE_DDD(2),
        DIGITE_TELEFONE(3),
        REDIGITE_TELEFONE(4),
        DIGITE_DDD_TELEFONE(5),
        REDIGITE_DDD_TELEFONE(6),
        /**
         * The maximum is written as a sum of field widths: 3 * 3 + 2 = 11 here, and 2 + 2 + 4 = 8
         * for the DDMMAAAA dates below.
         */
        DIGITE_CPF(7, 0, 3 * 3 + 2),
        REDIGITE_CPF(8, 0, 3 * 3 + 2),
        DIGITE_RG(9),
        REDIGITE_RG(10),
        DIGITE_4_ULTIMOS(11, 0, 4),
        DIGITE_CODIGO_SEGURANCA(12),
        DIGITE_CNPJ(13, 0, 14),
        REDIGITE_CNPJ(14, 0, 14),
        DIGITE_DATA_DDMMAAAA(15, 0, 2 + 2 + 4),
        DIGITE_DATA_DDMMAA(16, 0, 2 + 2 + 2),
        DIGITE_DATA_DDMM(17, 0, 2 + 2),
        DIGITE_DIA(18, 0, 2),
        DIGITE_MES(19, 0, 2),
        DIGITE_ANO_AA(20, 0, 2),
        DIGITE_ANO_AAAA(21, 0, 4),
        DIGITE_DATA_NASCIMENTO_DDMMAAAA(22, 0, 2 + 2 + 4),
        DIGITE_DATA_NASCIMENTO_DDMMAA(23, 0, 2 + 2 + 2),
        DIGITE_DATA_NASCIMENTO_DDMM(24, 0, 2 + 2),
        DIGITE_DIA_NASCIMENTO(25, 0, 2),
        DIGITE_MES_NASCIMENTO(26, 0, 2),
        DIGITE_ANO_NASCIMENTO_AA(27, 0, 2),
        DIGITE_ANO_NASCIMENTO_AAAA(28, 0, 4),
        DIGITE_IDENTIFICACAO(29),
        DIGITE_CODIGO_FIDELIDADE(30),
        DIGITE_NUMERO_MESA(31),
        DIGITE_QUANTIDADE_PESSOAS(32),
        DIGITE_QUANTIDADE(33),
        DIGITE_NUMERO_BOMBA(34),
        DIGITE_NUMERO_VAGA(35),
        DIGITE_NUMERO_CAIXA(36),
        DIGITE_CODIGO_VENDEDOR(37),
        DIGITE_CODIGO_GARCOM(38),
        DIGITE_NOTA_ATENDIMENTO(39),
        DIGITE_NUMERO_NOTA_FISCAL(40),
        DIGITE_NUMERO_COMANDA(41),
        DIGITE_PLACA_VEICULO(42),
        DIGITE_QUILOMETRAGEM(43),
        DIGITE_QUILOMETRAGEM_INICIAL(44),
        DIGITE_QUILOMETRAGEM_FINAL(45),
        DIGITE_PORCENTAGEM(46),
        DIGITE_PESQUISA_SATISFACAO(47),
        DIGITE_AVALIE_ATENDIMENTO(48),
        DIGITE_TOKEN(49),
        DIGITE_NUMERO_CARTAO(50),
        DIGITE_NUMERO_PARCELAS(51),
        DIGITE_CODIGO_PLANO(52),
        DIGITE_CODIGO_PRODUTO(53);


        int codigoMensagem;
        int minDigitos;
        int maxDigitos;

        public String toString() {
            return "MSGIDX{" +
                    "codigoMensagem='" + codigoMensagem + '\'' +
                    ", minDigitos=" + minDigitos +
                    ", maxDigitos=" + maxDigitos +
                    '}';
        }

        private MSGIDX(int codigoMensagem) {
            this.codigoMensagem = codigoMensagem;
        }

        private MSGIDX(int codigoMensagem, int minDigitos, int maxDigitos) {
            this.codigoMensagem = codigoMensagem;
            this.minDigitos = minDigitos;
            this.maxDigitos = maxDigitos;
        }

        /**
         * Scans every constant for the code; findAny().get() throws NoSuchElementException when
         * none matches, e.g. mensagem(0) or mensagem(54), and since codes are unique at most one
         * can match.
         */
        public static MSGIDX mensagem(int codigo){
            return Arrays.stream(MSGIDX.values()).filter(mensagem -> mensagem.codigoMensagem == codigo).findAny().get();
        }
    }

    /**
     * Each name is four uppercase hex characters that HexaToByte turns into the two tag bytes; a
     * map key given to the codecs must equal the table key exactly, letter case included.
     */
    final public static String SPE_IDLIST = "0001"; //Tipos de Aplicação Permitidos
    final public static String SPE_MTHDPIN = "0002"; //Método de Decriptação do Código
    final public static String SPE_MTHDDAT = "0003";
    final public static String SPE_TAGLIST = "0004"; //Tags Diferenciadas para Emissão
    final public static String SPE_EMVDATA = "0005"; //Dados EMV para Autorização Online
    final public static String SPE_CEXOPT = "0006"; //Opções de Captura do Cartão
    final public static String SPE_TRACKS = "0007"; //ID Lista de Trilhas Selecionadas
    final public static String SPE_OPNDIG = "0008"; //Quantidade de Dígitos em Aberto
    final public static String SPE_KEYIDX = "0009"; //Tabela de Chaves Utilizada
    final public static String SPE_WKENC = "000A"; //Criptografia do Código da Chave de Trabalho
    final public static String SPE_MSGIDX = "000B"; //Índice da Mensagem
    final public static String SPE_TIMEOUT = "000C"; //Timeout
    final public static String SPE_MINDIG = "000D"; //Número Mínimo de Dígitos
    final public static String SPE_MAXDIG = "000E"; //Número Máximo de Dígitos
    final public static String SPE_DATAIN = "000F"; //Dados Entrada
    final public static String SPE_ACQREF = "0010"; //Índice da Aplicação
    final public static String SPE_APPTYPE = "0011"; //Número da Subclasse de Aplicação
    final public static String SPE_AIDLIST = "0012"; //IDs de Aplicação Permitidos
    final public static String SPE_AMOUNT = "0013"; //Valor da Transação
    final public static String SPE_CASHBACK = "0014"; //Valor do Saque
    final public static String SPE_TRNDATE = "0015"; //Data da Transação
    final public static String SPE_TRNTIME = "0016"; //Hora da Transação
    final public static String SPE_GCXOPT = "0017"; //Opções para Obter Dados do Cartão
    final public static String SPE_GOXOPT = "0018"; //Opções para Obter Dados
    final public static String SPE_FCXOPT = "0019"; //Opções para Finalizar Transação
    final public static String SPE_TRMPAR = "001A"; //Parâmetros de Terminal
    final public static String SPE_DSPMSG = "001B"; //Mensagem a ser exibida
    final public static String SPE_ARC = "001C"; //Código de Resposta Online
    final public static String SPE_IVCBC = "001D"; //Um Bloco de 8 Bytes com Vetor de Inicialização
    final public static String SPE_MFNAME = "001E"; //Nome do Componente Multimídia
    final public static String SPE_MFINFO = "001F"; //Informação do Conteúdo Multimídia
    final public static String SPE_MNUOPT = "0020"; //Opções de Exibição
    final public static String SPE_TRNTYPE = "0021"; //Tipo de Transação
    /**
     * SPE_TRNCURR through SPE_PBKEXP get no table entry below, so Montar and ByteMontar drop them
     * and Desmontar throws on them.
     */
    final public static String SPE_TRNCURR = "0022"; //Código ISO de Moeda do Terminal
    final public static String SPE_PANMASK = "0023"; //Expressão de Máscara de PAN
    final public static String SPE_PBKMOD = "0024"; //Módulo da Chave Pública
    final public static String SPE_PBKEXP = "0025"; //Expoente da Chave Pública
    final public static String PP_SERNUM = "8001"; //Número Seqüencial
    final public static String PP_PARTNBR = "8002"; //Part Number (Número de Parte)
    final public static String PP_MODEL = "8003"; //Modelo de Pinpad
    final public static String PP_MNNAME = "8004"; //Fabricante do Pinpad
    final public static String PP_CAPAB = "8005"; //Funcionalidades Suportadas
    final public static String PP_SOVER = "8006"; //Versão do Sistema Operacional
    final public static String PP_SPECVER = "8007"; //Versão da Especificação Abecs
    final public static String PP_MANVERS = "8008"; //Versão do Gerenciador do FABRICANTE
    final public static String PP_APPVERS = "8009"; //Versão da Aplicação OPERACIONAL (Proprietária)
    final public static String PP_GENVERS = "800A"; //Versão da Aplicação GENÉRICA
    final public static String PP_CTLSCAPAB = "800B"; //CAPACIDADES DEFINIDAS POR PAGAMENTOS SEM TOQUE
    final public static String PP_KRNLVER = "8010"; //Nome e a versão do kernel
    final public static String PP_CTLVER = "8011";
    final public static String PP_MCTSVER = "8012"; //Versão do Kernel para MasterCard PayPass
    final public static String PP_VCTLVER = "8013"; //Versão do Kernel para Visa PayWave
    final public static String PP_AECTLSVER = "8014"; //Versão do Kernel para American Express ExpressPay
    final public static String PP_DPCTLSVER = "8015"; //Versão do Kernel para Discover ZIP
    final public static String PP_PUREVER = "8016";
    final public static String PP_QPCTLSVER = "8018";
    final public static String PP_DSPTXTSZ = "8020"; //Tamanho da Fonte Usada para Exibição de Mensagens
    final public static String PP_DSPGRSZ = "8021"; //Resolução da Tela
    final public static String PP_MFSUP = "8022"; //Suporte a Multimídia
    final public static String PP_MKDESP = "8030"; //Chave Mestre Trilha 1 e 2
    final public static String PP_MKDESD = "8031"; //Chave Mestre PIN e dados
    final public static String PP_MKTDESP = "8032"; //Chave Mestre Trilha 1 e 2
    final public static String PP_MKTDESD = "8033";
    final public static String PP_DKPTDESP = "8034";
    final public static String PP_DKPTTDESP = "8035";
    final public static String PP_DKPTTDESD = "8036";
    final public static String PP_EVENT = "8040"; //Eventos Associados à Trilhas
    final public static String PP_TRK1INC = "8041"; //Resultados IS para Trilha 1
    final public static String PP_TRK2INC = "8042"; //Resultados IS para Trilha 2
    final public static String PP_TRK3INC = "8043"; //Resultados IS para Trilha 3
    final public static String PP_TRACK1 = "8044"; //Dados da Trilha 1
    final public static String PP_TRACK2 = "8045"; //Dados da Trilha 2
    final public static String PP_TRACK3 = "8046"; //Dados da Trilha 3
    final public static String PP_TRK1KSN = "8047"; //Número Seqüencial de Criptografia Trilha 1
    final public static String PP_TRK2KSN = "8048"; //Número Seqüencial de Criptografia Trilha 2
    final public static String PP_TRK3KSN = "8049"; //Número Seqüencial de Criptografia Trilha 3
    final public static String PP_ENCPAN = "804A"; //Dados Criptografados do PAN
    final public static String PP_ENCPANKSN = "804B"; //Número Seqüencial de Dados Criptografados do PAN
    final public static String PP_KSN = "804C"; //KSN (Número de Criptografia)
    final public static String PP_VALUE = "804D"; //Resposta do Valor Lido do Pinpad
    final public static String PP_DATAOUT = "804E"; //Dados de Saída
    final public static String PP_CARDTYPE = "804F"; //Tipo de Cartão
    final public static String PP_ICCSTAT = "8050"; //Estado do ICC Presente
    final public static String PP_AIDTABINFO = "8051"; //Informação da Tabela EMV
    final public static String PP_PAN = "8052"; //Número Primário da Conta (PAN)
    final public static String PP_PANSEQNO = "8053"; //Número SequencialPrimário da Conta
    final public static String PP_EMVDATA = "8054"; //Dados do ICC
    final public static String PP_CHNAME = "8055"; //Nome do Portador
    final public static String PP_GOXRES = "8056"; //Resultado dos Dados Adicionais
    final public static String PP_PINBLK = "8057"; //Bloco da Senha Criptografada
    final public static String PP_FCXRES = "8058"; //Resultado da Finalização da Transação
    final public static String PP_ISRESULTS = "8059"; //Resultados IS da Transação
    final public static String PP_BIGRAND = "805A"; //Um Bloco de 900 Bytes de Dados Aleatórios
    final public static String PP_LABEL = "805B"; //Etiqueta da Chave
    final public static String PP_ISSCNTRY = "805C"; //Código do País do Emissor
    final public static String PP_CARDEXP = "805D"; //Data de Vencimento do Cartão
    final public static String PP_DEVTYPE = "8060"; //Dispositivo de Saída de Exibição
    final public static String PP_TLRMEM = "8062"; //Memória de Script Remanescente do Cartão
    final public static String PP_ENCKRAND = "8063"; //Um Bloco de 256 Bytes de Dados de Pseudo Aleatórios Criptografados
    final public static String PP_BATTINFO = "8064"; //Estado da Bateria
    final public static String PP_COMMINFO = "8065";// Informações da comunicação
    /**
     * These two XX names are not table keys; the key families are registered from the {first,
     * last} arrays that follow.
     */
    final public static String PP_KSNTDESP_9100_9161 = "91XX";// Chave DUKPT Trilha 1 e 2
    final public static String PP_KSNTDESD_9200_9263 = "92XX";// Chave DUKPT PIN e Dados
    /**
     * Inclusive first and last tag of a family; Add expands each pair through IntervaloCriar into
     * 100 names, 9000 through 9063 counted in hex.
     */
    final public static String[] PP_KSNDESP = {"9000","9063"};
    final public static String[] PP_KSNTDESP = {"9100","9163"};
    final public static String[] PP_KSNTDESD = {"9200","9263"};
    final public static String[] PP_TABVER = {"9300","9363"};


    /**
     * Registry of every known tag by name. It is declared before the static block because static
     * initializers run in text order; placed after it, the map would still be null when Add runs.
     * Only the static block writes to it.
     */
    private final static SortedMap<String, TagsInternal> TAGS_INTERACTION = new TreeMap<>();



    static {
        // Length arrays are {fixed} or {minimum, maximum}; LengthGet reads only the last element,
        // and the builders treat a one-element NUMBER length as the width to zero-pad to.
        Add(SPE_IDLIST, TAG_TYPE.BYTE, new int[]{0, 128});
        Add(SPE_MTHDPIN, TAG_TYPE.NUMBER, new int[]{1});
        // The "00" mask makes Montar and Desmontar pass this value through VeSNumber.format
        // instead of padding it; SPE_KEYIDX is the only other masked tag, and ByteMontar ignores
        // masks.
        Add(SPE_MTHDDAT, "00", TAG_TYPE.NUMBER, new int[]{2});
        Add(SPE_TAGLIST, TAG_TYPE.BYTE, new int[]{0, 128});
        Add(SPE_EMVDATA, TAG_TYPE.BYTE, new int[]{0, 512});
        Add(SPE_CEXOPT, TAG_TYPE.ALPHANUMERIC, new int[]{6});
        Add(SPE_TRACKS, TAG_TYPE.NUMBER, new int[]{4});
        Add(SPE_OPNDIG, TAG_TYPE.NUMBER, new int[]{1});
        Add(SPE_KEYIDX, "00", TAG_TYPE.NUMBER, new int[]{2});
        Add(SPE_WKENC, TAG_TYPE.BYTE, new int[]{16});
        // BINARY lengths count bytes of a big-endian number: 2 bytes for the message index, 1 byte
        // each for timeout and the digit limits.
        Add(SPE_MSGIDX, TAG_TYPE.BINARY, new int[]{2});
        Add(SPE_TIMEOUT, TAG_TYPE.BINARY, new int[]{1});
        Add(SPE_MINDIG, TAG_TYPE.BINARY, new int[]{1});
        Add(SPE_MAXDIG, TAG_TYPE.BINARY, new int[]{1});
        Add(SPE_DATAIN, TAG_TYPE.BYTE, new int[]{0, 995});
        Add(SPE_ACQREF, TAG_TYPE.NUMBER, new int[]{2});
        Add(SPE_APPTYPE, TAG_TYPE.NUMBER, new int[]{2});
        Add(SPE_AIDLIST, TAG_TYPE.NUMBER, new int[]{0, 400});
        Add(SPE_AMOUNT, TAG_TYPE.NUMBER, new int[]{12});
        Add(SPE_CASHBACK, TAG_TYPE.NUMBER, new int[]{12});
        Add(SPE_TRNDATE, TAG_TYPE.NUMBER, new int[]{6});
        Add(SPE_TRNTIME, TAG_TYPE.NUMBER, new int[]{6});
        Add(SPE_GCXOPT, TAG_TYPE.NUMBER, new int[]{5});
        Add(SPE_GOXOPT, TAG_TYPE.NUMBER, new int[]{5});
        Add(SPE_FCXOPT, TAG_TYPE.NUMBER, new int[]{4});
        Add(SPE_TRMPAR, TAG_TYPE.BYTE, new int[]{10});
        Add(SPE_DSPMSG, TAG_TYPE.ALPHABETIC, new int[]{0, 128});
        Add(SPE_ARC, TAG_TYPE.ALPHANUMERIC, new int[]{2});
        Add(SPE_IVCBC, TAG_TYPE.BYTE, new int[]{8});
        Add(SPE_MFNAME, TAG_TYPE.ALPHABETIC, new int[]{8});
        Add(SPE_MFINFO, TAG_TYPE.BYTE, new int[]{10});
        Add(SPE_MNUOPT, TAG_TYPE.ALPHANUMERIC, new int[]{0, 24});
        Add(SPE_TRNTYPE, TAG_TYPE.BYTE, new int[]{1});
        Add(PP_SERNUM, TAG_TYPE.ALPHANUMERIC, new int[]{0, 20});
        Add(PP_PARTNBR, TAG_TYPE.ALPHANUMERIC, new int[]{0, 20});
        Add(PP_MODEL, TAG_TYPE.ALPHANUMERIC, new int[]{0, 20});
        Add(PP_MNNAME, TAG_TYPE.ALPHANUMERIC, new int[]{0, 20});
        Add(PP_CAPAB, TAG_TYPE.ALPHANUMERIC, new int[]{10});
        Add(PP_SOVER, TAG_TYPE.ALPHANUMERIC, new int[]{0, 20});
        Add(PP_SPECVER, TAG_TYPE.ALPHANUMERIC, new int[]{4});
        Add(PP_MANVERS, TAG_TYPE.ALPHANUMERIC, new int[]{16});
        Add(PP_APPVERS, TAG_TYPE.ALPHANUMERIC, new int[]{16});
        Add(PP_GENVERS, TAG_TYPE.ALPHANUMERIC, new int[]{16});
        Add(PP_CTLSCAPAB, TAG_TYPE.ALPHANUMERIC, new int[]{16});
        Add(PP_KRNLVER, TAG_TYPE.ALPHANUMERIC, new int[]{0, 20});
        Add(PP_CTLVER, TAG_TYPE.ALPHANUMERIC, new int[]{0, 20});
        Add(PP_MCTSVER, TAG_TYPE.ALPHANUMERIC, new int[]{0, 20});
        Add(PP_VCTLVER, TAG_TYPE.ALPHANUMERIC, new int[]{0, 20});
        Add(PP_AECTLSVER, TAG_TYPE.ALPHANUMERIC, new int[]{0, 20});
        Add(PP_DPCTLSVER, TAG_TYPE.ALPHANUMERIC, new int[]{0, 20});
        Add(PP_PUREVER, TAG_TYPE.ALPHANUMERIC, new int[]{0, 20});
        Add(PP_QPCTLSVER, TAG_TYPE.ALPHANUMERIC, new int[]{0, 20});
        Add(PP_DSPTXTSZ, TAG_TYPE.NUMBER, new int[]{4});
        Add(PP_DSPGRSZ, TAG_TYPE.NUMBER, new int[]{8});
        Add(PP_MFSUP, TAG_TYPE.ALPHANUMERIC, new int[]{0, 20});
        Add(PP_MKDESP, TAG_TYPE.ALPHANUMERIC, new int[]{100});
        Add(PP_MKDESD, TAG_TYPE.ALPHANUMERIC, new int[]{100});
        Add(PP_MKTDESP, TAG_TYPE.ALPHANUMERIC, new int[]{100});
        Add(PP_MKTDESD, TAG_TYPE.ALPHANUMERIC, new int[]{100});
        Add(PP_DKPTDESP, TAG_TYPE.ALPHANUMERIC, new int[]{100});
        Add(PP_DKPTTDESP, TAG_TYPE.ALPHANUMERIC, new int[]{100});
        Add(PP_DKPTTDESD, TAG_TYPE.ALPHANUMERIC, new int[]{100});
        Add(PP_EVENT, TAG_TYPE.ALPHANUMERIC, new int[]{2});
        Add(PP_TRK1INC, TAG_TYPE.ALPHANUMERIC, new int[]{0, 60});
        Add(PP_TRK2INC, TAG_TYPE.ALPHANUMERIC, new int[]{0, 30});
        Add(PP_TRK3INC, TAG_TYPE.ALPHANUMERIC, new int[]{0, 30});
        Add(PP_TRACK1, TAG_TYPE.BYTE, new int[]{0, 88});
        Add(PP_TRACK2, TAG_TYPE.BYTE, new int[]{0, 28});
        Add(PP_TRACK3, TAG_TYPE.BYTE, new int[]{0, 60});
        Add(PP_TRK1KSN, TAG_TYPE.BYTE, new int[]{10});
        Add(PP_TRK2KSN, TAG_TYPE.BYTE, new int[]{10});
        Add(PP_TRK3KSN, TAG_TYPE.BYTE, new int[]{10});
        Add(PP_ENCPAN, TAG_TYPE.BYTE, new int[]{0, 16});
        Add(PP_ENCPANKSN, TAG_TYPE.BYTE, new int[]{10});
        Add(PP_KSN, TAG_TYPE.BYTE, new int[]{10});
        Add(PP_VALUE, TAG_TYPE.ALPHANUMERIC, new int[]{0, 32});
        Add(PP_DATAOUT, TAG_TYPE.BYTE, new int[]{0, 256});
        Add(PP_CARDTYPE, TAG_TYPE.NUMBER, new int[]{2});
        Add(PP_ICCSTAT, TAG_TYPE.NUMBER, new int[]{1});
        Add(PP_AIDTABINFO, TAG_TYPE.NUMBER, new int[]{0, 120});
        Add(PP_PAN, TAG_TYPE.NUMBER, new int[]{0, 19});
        Add(PP_PANSEQNO, TAG_TYPE.NUMBER, new int[]{2});
        Add(PP_EMVDATA, TAG_TYPE.BYTE, new int[]{0, 512});
        Add(PP_CHNAME, TAG_TYPE.ALPHANUMERIC, new int[]{0, 26});
        Add(PP_GOXRES, TAG_TYPE.NUMBER, new int[]{6});
        Add(PP_PINBLK, TAG_TYPE.BYTE, new int[]{8});
        Add(PP_FCXRES, TAG_TYPE.NUMBER, new int[]{3});
        Add(PP_ISRESULTS, TAG_TYPE.BYTE, new int[]{0, 50});
        Add(PP_BIGRAND, TAG_TYPE.BYTE, new int[]{900});
        Add(PP_LABEL, TAG_TYPE.ALPHABETIC, new int[]{0, 16});
        Add(PP_ISSCNTRY, TAG_TYPE.NUMBER, new int[]{3});
        Add(PP_CARDEXP, TAG_TYPE.NUMBER, new int[]{6});
        Add(PP_DEVTYPE, TAG_TYPE.NUMBER, new int[]{2});
        Add(PP_TLRMEM, TAG_TYPE.BYTE, new int[]{4});
        Add(PP_ENCKRAND, TAG_TYPE.BYTE, new int[]{256});
        Add(PP_BATTINFO, TAG_TYPE.BYTE, new int[]{2});
        Add(PP_COMMINFO, TAG_TYPE.NUMBER, new int[]{4});
        // Each range call registers 100 tags, all sharing this type and the same length array
        // instance.
        Add(PP_KSNDESP, TAG_TYPE.BYTE, new int[]{10});
        Add(PP_KSNTDESP, TAG_TYPE.BYTE, new int[]{10});
        Add(PP_KSNTDESD, TAG_TYPE.BYTE, new int[]{10});
        Add(PP_TABVER, TAG_TYPE.ALPHANUMERIC, new int[]{10});

    }

    /**
     * Registers one tag without a mask.
     */
    private static final void Add(String as_name, TAG_TYPE ae_type, int[] an_length) {
        Add(as_name, null, ae_type, an_length);
    }

    /**
     * Passes a null range so the single-name branch is taken.
     */
    private static final void Add(String as_name, String as_mask, TAG_TYPE ae_type, int[] an_length) {
        Add(null, as_name, as_mask, ae_type, an_length);
    }

    /**
     * Registers a whole family from a {first, last} pair, with no mask.
     */
    private static final void Add(String[] as_range, TAG_TYPE ae_type, int[] an_length) {
        Add(as_range, null, null, ae_type, an_length);
    }

    /**
     * With a range, every generated name gets its own TagsInternal; otherwise the one name is
     * stored. A name registered twice keeps only the later entry, because put replaces the earlier
     * value.
     */
    private static final void Add(String[] as_range, String as_name, String as_mask, TAG_TYPE ae_type, int[] an_length) {
        if (as_range != null) {
            for (String ls_tag : IntervaloCriar(as_range[0], as_range[1], null)) {
                TAGS_INTERACTION.put(ls_tag, new TagsInternal(ls_tag, as_mask, ae_type, an_length));
            }
        } else {
            TAGS_INTERACTION.put(as_name, new TagsInternal(as_name, as_mask, ae_type, an_length));
        }
    }

    /**
     * Reads only the first two elements; a shorter array throws ArrayIndexOutOfBoundsException.
     */
    public static final String[] IntervaloCriar(String[] as_tag, VeSInteger an_quantidade_intervalo) {
        return IntervaloCriar(as_tag[0], as_tag[1], an_quantidade_intervalo);
    }

    /**
     * @param as_tag_de                 Tag inicial do intervalo
     * @param as_tag_ate                Tag final do intervalo
     * @param an_quantidade_intervalo   Quantidade limite de tag para criação do intervalo
     * @return Array de tags "Hexa" com os intervalos criados
     */
    public static final String[] IntervaloCriar(String as_tag_de, String as_tag_ate, VeSInteger an_quantidade_intervalo) {
        // Both bounds are parsed as decimal, so they must be all digits; a bound such as "900A"
        // throws NumberFormatException.
        int ln_tag_de = Integer.valueOf(as_tag_de);
        int ln_tag_ate = Integer.valueOf(as_tag_ate);
        // The decimal difference is reread as hex to count the tags: for 9000..9063 the difference
        // 63 reads as 0x63 = 99, plus one gives 100. Bounds are expected to share their first two
        // characters.
        int ln_quantidade = Integer.parseInt(String.valueOf(ln_tag_ate - ln_tag_de), 16) + 1;

        // With a limit, the array has exactly that many slots; if the limit exceeds the counted
        // range, the surplus slots stay null.
        String[] ls_tags = (an_quantidade_intervalo == null)
            ? new String[ln_quantidade]
            : new String[an_quantidade_intervalo.intValue()];

        for(int ln_i = 0; ln_i < ln_quantidade; ln_i++) {
            // Indexes at or past the limit are skipped, so a limit of 3 on 9000..9063 yields
            // "9000", "9001", "9002".
            if (an_quantidade_intervalo == null || ln_i < an_quantidade_intervalo.intValue()) {
                // The suffix is the index in two uppercase hex digits after the first two
                // characters of the start tag, so index 10 gives "900A" and index 99 gives "9063";
                // the start tag's last two characters are not used.
                ls_tags[ln_i] = new StringBuilder().append(as_tag_de.substring(0, 2)).append(String.format("%02x", ln_i).toUpperCase()).toString();
            }
        }
        return ls_tags;
    }

    /**
     * Holds one registry entry: name, optional mask, type and the length array given to Add, none
     * of them reassigned after construction.
     */
    private static class TagsInternal {
        private final String is_name;
        private final String is_mask;
        private final TAG_TYPE ie_type;
        private final int[] in_length;

        private TagsInternal(String as_name, String as_mask, TAG_TYPE ae_type, int[] an_length) {
            this.is_name = as_name;
            this.is_mask = as_mask;
            this.ie_type = ae_type;
            this.in_length = an_length;
        }

        private final String NameGet() {
            return this.is_name;
        }

        private final String MaskGet() {
            return this.is_mask;
        }

        private final TAG_TYPE TypeGet() {
            return this.ie_type;
        }

        /**
         * Fixed size for {12}, maximum for {0, 128}. It counts bytes for BYTE and BINARY and
         * characters for the text and NUMBER types.
         */
        private final int LengthGet() {
            return this.in_length[(this.in_length.length - 1)];
        }
    }

    /**
     * Builds binary TLV from raw byte values: text bytes, a NUMBER's digits, a BINARY's big-endian
     * bytes. Keys that are missing from the table are skipped without any error. The output order
     * follows the map's iteration order.
     */
    public static final byte[] ByteMontar(Map<String, byte[]> ao_hmp_tags) {
        // One buffer bounds the whole message; ByteBuffer.put throws BufferOverflowException once
        // the entries pass 2048 bytes.
        ByteBuffer lo_buffer = ByteBuffer.allocate(BUFFER_MAXIMUM_LENGTH + 4);

        for (Map.Entry<String, byte[]> lo_tag : ao_hmp_tags.entrySet()) {
            if (TAGS_INTERACTION.containsKey(lo_tag.getKey())) {
                TagsInternal lo_tag_internal = TAGS_INTERACTION.get(lo_tag.getKey());

                // Two tag bytes, e.g. "8045" becomes 80 45, written before the type is examined.
                lo_buffer.put(VeSUtil.HexaToByte(lo_tag_internal.NameGet()));
                if ((TAG_TYPE.ALPHABETIC == lo_tag_internal.TypeGet())
                        || (TAG_TYPE.ALPHANUMERIC == lo_tag_internal.TypeGet())) {
                    // The byte count becomes four hex digits and then two bytes, so a 10-byte
                    // value gets 00 0A; text content is sent exactly as given, with no padding or
                    // trimming.
                    lo_buffer.put(VeSUtil.HexaToByte(VeSString
                            .Align(new VeSInteger(lo_tag.getValue().length).toString(16), 4, 2, "0")
                            .toUpperCase()));
                    lo_buffer.put(lo_tag.getValue());
                } else if (TAG_TYPE.BYTE == lo_tag_internal.TypeGet()) {
                    // BYTE content also goes out unchanged after the same two-byte length.
                    lo_buffer.put(VeSUtil.HexaToByte(VeSString
                            .Align(new VeSInteger(lo_tag.getValue().length).toString(16), 4, 2, "0")
                            .toUpperCase()));
                    lo_buffer.put(lo_tag.getValue());
                } else if ((TAG_TYPE.NUMBER == lo_tag_internal.TypeGet())
                        || (TAG_TYPE.BINARY == lo_tag_internal.TypeGet())) {
                    // Padded as Montar pads them: a NUMBER's digits with '0' to a fixed size, a
                    // BINARY's big-endian bytes with zero bytes to its size. For example,
                    // SPE_MSGIDX {0x10} gives 00 0B 00 02 00 10.
                    byte[] lh_value = (TAG_TYPE.NUMBER == lo_tag_internal.TypeGet())
                            ? VeSString.Align(new String(lo_tag.getValue()), (lo_tag_internal.in_length.length == 1)
                                    ? lo_tag_internal.LengthGet() : lo_tag.getValue().length, 2, "0").getBytes()
                            : VeSUtil.HexaToByte(VeSString.Align(VeSUtil.ByteToHexa(lo_tag.getValue()), lo_tag_internal.LengthGet() * 2, 2, "0"));
                    // The length is taken after padding, so SPE_AMOUNT given "1000" becomes the 12
                    // digit bytes of "000000001000" with length 00 0C.
                    lo_buffer.put(VeSUtil.HexaToByte(VeSString
                            .Align(new VeSInteger(lh_value.length).toString(16), 4, 2, "0")
                            .toUpperCase()));
                    lo_buffer.put(lh_value);
                }
            }
        }
        // Sized from the write position before flip, because flip moves the limit to that position
        // and resets the position to 0; get then copies exactly the bytes written.
        byte[] lh_montar = new byte[lo_buffer.position()];

        lo_buffer.flip().mark();
        lo_buffer.get(lh_montar);

        return lh_montar;
    }

    /**
     * Builds the ByteMontar layout as hexadecimal text: the tag name, four hex digits of byte
     * count, then the content as hex. Input strings depend on the type: plain text, digits for
     * NUMBER, a decimal number for BINARY and hex text for BYTE. Keys missing from the table are
     * skipped, and output follows the map's iteration order.
     */
    public static final String Montar(Map<String, String> ao_hmp_tags) {


        String ls_value;
        StringBuffer lo_buffer = new StringBuffer();

        for (Map.Entry<String, String> lo_tag : ao_hmp_tags.entrySet()) {
            if (TAGS_INTERACTION.containsKey(lo_tag.getKey())) {
                TagsInternal lo_tag_internal = TAGS_INTERACTION.get(lo_tag.getKey());

                // Each piece VeSString.Split returns for the 1990-character limit (2044 minus 4
                // minus 50) is emitted as its own entry, repeating the tag name and carrying its
                // own length.
                for (String ls_tag_value : VeSString.Split(lo_tag.getValue(), BUFFER_MAXIMUM_LENGTH - 4 - 50)) {
                    lo_buffer.append(lo_tag_internal.NameGet());
                    if ((TAG_TYPE.ALPHABETIC == lo_tag_internal.TypeGet())
                            || (TAG_TYPE.ALPHANUMERIC == lo_tag_internal.TypeGet())) {
                        // Text becomes its bytes and then hex, and the length is half the hex
                        // length, so "ABC" gives 3 bytes and length 0003.
                        ls_value = VeSUtil.ByteToHexa(VeSString
                                .Align(ls_tag_value, ls_tag_value.length(), 1, " ")
                                .getBytes());

                        lo_buffer.append(VeSString
                                .Align(new VeSInteger(ls_value.length() / 2).toString(16), 4, 2, "0")
                                .toUpperCase());
                    } else {
                        if (TAG_TYPE.BINARY == lo_tag_internal.TypeGet()) {
                            // The decimal input becomes uppercase hex zero-padded to twice the
                            // byte size: SPE_TIMEOUT "60" gives "3C", SPE_MSGIDX "16" gives
                            // "0010". Input that is not a decimal number throws
                            // NumberFormatException.
                            ls_value = VeSString
                                    .Align(Long.toHexString(Long.valueOf(ls_tag_value).longValue()).toUpperCase(), lo_tag_internal.LengthGet() * 2, 2, "0");
                            // This length is formatted as decimal "0000", not hex; for the one-
                            // and two-byte BINARY tags both give 0001 or 0002.
                            lo_buffer.append(VeSNumber.format(ls_value.length() / 2, "0000"));
                        } else if (TAG_TYPE.BYTE == lo_tag_internal.TypeGet()) {
                            // BYTE input is already hex text and is copied unchanged; its byte
                            // count is half the character count, so 16 hex characters give length
                            // 0008.
                            lo_buffer.append(VeSString
                                    .Align(new VeSInteger(ls_tag_value.length() / 2).toString(16), 4, 2, "0")
                                    .toUpperCase());
                            ls_value = ls_tag_value;
                        } else if (TAG_TYPE.NUMBER == lo_tag_internal.TypeGet()) {
                            if (lo_tag_internal.MaskGet() == null) {
                                // Fixed-width values are zero-padded to the registered width,
                                // variable ones keep their own length, and the digits are then
                                // converted to hex.
                                ls_value = VeSUtil.ByteToHexa(VeSString
                                        .Align(ls_tag_value, (lo_tag_internal.in_length.length == 1) ?
                                                        lo_tag_internal.LengthGet() : ls_tag_value.length(),
                                                2, "0")
                                        .getBytes());
                            } else {
                                // Masked tags are formatted with VeSNumber.format and their mask
                                // before the hex conversion.
                                ls_value = VeSUtil.ByteToHexa(VeSNumber.format(ls_tag_value, lo_tag_internal.MaskGet())
                                        .getBytes());
                            }
                            lo_buffer.append(VeSString.Align(new VeSInteger(ls_value.length() / 2).toString(16), 4, 2, "0")
                                    .toUpperCase());
                        } else { // HEXADECIMAL
                            // Reached only for HEXADECIMAL, which no registered tag uses; its
                            // length is also decimal-formatted.
                            if (lo_tag_internal.MaskGet() != null) {
                                ls_value = VeSUtil.ByteToHexa(VeSNumber
                                        .format(ls_tag_value, lo_tag_internal.MaskGet())
                                        .getBytes());
                            } else {
                                ls_value = VeSUtil.ByteToHexa(ls_tag_value.getBytes());
                            }

                            lo_buffer.append(VeSNumber.format(ls_value.length() / 2, "0000"));
                        }
                    }

                    // The limit is checked against the input piece, not the encoded content; BYTE
                    // and BINARY pieces may be twice LengthGet long, e.g. 32 characters for
                    // SPE_WKENC. Going over only logs a warning, and the value is still appended.
                    if (ls_tag_value.length() > ((lo_tag_internal.TypeGet() == TAG_TYPE.BYTE)
                            || (lo_tag_internal.TypeGet() == TAG_TYPE.BINARY)
                            ? lo_tag_internal.LengthGet() * 2
                            : lo_tag_internal.LengthGet())) {

                        LOGGER.warn("Tamanho da TAG < " + lo_tag_internal.is_name + " >" +
                                " com tamanho [ " + ls_tag_value + " | " + lo_tag_internal.TypeGet() + " ]" +
                                " ultrapassa o tamanho padrão de " + lo_tag_internal.LengthGet());
                    }
                    // Content follows the length already written, closing one tag entry.
                    lo_buffer.append(ls_value);
                }
            }

        }
        return lo_buffer.toString();
    }

    /**
     * Reads entries until no bytes remain, so an empty array gives an empty map. Values come back
     * keyed by tag name in sorted order, and a later entry with the same tag replaces an earlier
     * one.
     */
    public static final TreeMap<String, String> Desmontar(byte[] ah_buffer) {
        TreeMap<String, String> lo_hmp_tags = new TreeMap<>();
        // Copying into a fresh buffer and flipping leaves the position at 0 and the limit at the
        // input length.
        ByteBuffer lo_buffer = ByteBuffer.allocate(ah_buffer.length);

        lo_buffer.put(ah_buffer);

        String ls_value = "";

        lo_buffer.flip().mark();
        int ln_tamanho;
        while (lo_buffer.remaining() > 0) {
            byte[] lh_tag = new byte[2];

            // A tag, length or content cut short by the end of the input makes get throw
            // BufferUnderflowException.
            lo_buffer.get(lh_tag);

            // The two bytes are looked up as hex text, so table keys must match ByteToHexa's
            // output exactly.
            TagsInternal lo_tag_internal = TAGS_INTERACTION.get(VeSUtil.ByteToHexa(lh_tag));
            if (lo_tag_internal == null) {
                // Decoding stops at the first unregistered tag, and nothing decoded before it is
                // returned.
                throw new IllegalArgumentException("Tag não encontrada: " + VeSUtil.ByteToHexa(lh_tag));
            }

            byte[] lh_tag_length = new byte[2];

            lo_buffer.get(lh_tag_length);

            // The length bytes are read as a big-endian number: 00 0A gives 10, 01 00 gives 256.
            ln_tamanho = new VeSInteger(VeSUtil.ByteToHexa(lh_tag_length), 16).intValue();

            byte[] lh_conteudo_tag = new byte[ln_tamanho];

            lo_buffer.get(lh_conteudo_tag);
            if ((TAG_TYPE.ALPHABETIC == lo_tag_internal.TypeGet())
                    || (TAG_TYPE.ALPHANUMERIC == lo_tag_internal.TypeGet())) {
                // Text is trimmed, so surrounding spaces are dropped.
                ls_value = new String(lh_conteudo_tag).trim();
            } else if (TAG_TYPE.BYTE == lo_tag_internal.TypeGet()) {
                // BYTE content comes back as hex text, except PP_TRACK1, which is returned as
                // characters.
                ls_value = !lo_tag_internal.is_name.equals(PP_TRACK1) ? VeSUtil.ByteToHexa(lh_conteudo_tag) : new String(lh_conteudo_tag);
            } else if (TAG_TYPE.NUMBER == lo_tag_internal.TypeGet()) {
                if (lo_tag_internal.MaskGet() == null) {
                    ls_value = new String(lh_conteudo_tag).trim();
                } else {
                    // Masked NUMBER tags are reformatted with their mask after trimming.
                    ls_value = VeSNumber.format(new String(lh_conteudo_tag).trim(), lo_tag_internal.MaskGet());
                }
            } else if (TAG_TYPE.BINARY == lo_tag_internal.TypeGet()) {
                // The content is a big-endian number, given back as the decimal text that Montar
                // takes. For example, bytes 00 10 give "16".
                ls_value = Long.valueOf(VeSUtil.ByteToHexa(lh_conteudo_tag), 16).toString();
            } else {
                VBI.Trace("Tipo desconhecido: " + lo_tag_internal.TypeGet());
            }
            // Blank results are not stored, so a zero-length or all-space entry leaves no key in
            // the map.
            if ((ls_value != null) && (ls_value.trim().length() > 0)) {
                lo_hmp_tags.put(lo_tag_internal.is_name, ls_value);
            }
        }
        return lo_hmp_tags;
    }

}
