package lib.device.pinpad;
import java.security.KeyPair;
import java.security.interfaces.RSAPublicKey;
import java.util.TreeMap;
import lib.VeSUtil;
import lib.device.VBIDevicePinpad;
import lib.security.VBISecurity;
import lib.type.VBIDatetime;
import lib.type.VeSException;
import lib.type.VeSInteger;
import lib.type.VeSNumber;
import lib.type.VeSString;

public class VeSPinpadCompartilhado extends VBIDevicePinpad {

	public String is_pinpad_especificacao_versao;

	public String is_cartao_numero;

	public VeSInteger in_cartao_service_code;

	public byte[] ih_transacao_informacao_criptografada;

	private final byte[][] ih_key_pan = new byte[2][];

	private boolean ib_comunicacao_segura = false;
	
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
	
	private static final TreeMap<String, String> SERVICO_COLETAR;
	
	private static final TreeMap<String, String> SERVICO_MOSTRAR;
	
	private static final TreeMap<String, String> SERVICO_PERGUNTAR;
	
	public String DisplayFormatarEx(String as_pinpad_message, VeSInteger an_visor_linhas, VeSInteger an_visor_colunas) {
		int ln_index = 0;
		int ln_index_anterior = 0;
		String ls_pinpad_message_formated = "";
		int ln_line_count = 0;
		final String DELIMITER = "\r";
		
		//substitui o caracter de mudança de linha "\n" para o caracter "\r" na Mensagem
		String ls_pinpad_message  = as_pinpad_message.replace("\n", DELIMITER);
		
		while ((ln_line_count < an_visor_linhas.intValue()) && (ln_index = ls_pinpad_message.indexOf(DELIMITER, ln_index_anterior)) != -1) {
			ls_pinpad_message_formated = ls_pinpad_message_formated + VeSString.Align(ls_pinpad_message.substring( ln_index_anterior, ln_index), an_visor_colunas.intValue(), 3);
            if (ls_pinpad_message.substring(ln_index, ln_index+1).equals(DELIMITER)) {
            	ls_pinpad_message_formated = ls_pinpad_message_formated + DELIMITER;
            }
            ln_index_anterior = ln_index+DELIMITER.length();
            ln_line_count++;
        }
		if (ln_line_count < an_visor_linhas.intValue()) {
           if (ln_index_anterior < ls_pinpad_message.length()) {
               ls_pinpad_message_formated = ls_pinpad_message_formated + VeSString.Align( ls_pinpad_message.substring(ln_index_anterior), an_visor_colunas.intValue(), 3);
           }
           else {
               // preenche as linhas restantes do visor com brancos
               ls_pinpad_message_formated = ls_pinpad_message_formated
            		   					  + VeSString.Align("", (an_visor_colunas.intValue() + DELIMITER.length()) * (an_visor_linhas.intValue() - ln_line_count) - DELIMITER.length(), 1, VeSString.Align("", an_visor_colunas.intValue(),1) + DELIMITER);  
           }
		}
		LOGGER.debug("DEX Formatada: " + ls_pinpad_message_formated);
		return ls_pinpad_message_formated;
	}

	public final void ServicoMostrar(String as_codigo) throws VeSPinpadCompartilhadoException {
		String ls_mensagem = null;
		if ((ls_mensagem = SERVICO_MOSTRAR.get(as_codigo)) != null) {
			if (!Connected()) {
				try { this.PP_Open(); } catch(Exception e) {
					throw new VeSPinpadCompartilhadoException(e.getMessage());
				}
			}
			PP_Display(DisplayFormatar(ls_mensagem), new VeSInteger(3L));
		} else {
			throw new VeSPinpadCompartilhadoException("Código da mensagem ("+ as_codigo +") inválido");
		}
	}

	public final Object ServicoPerguntar(String as_codigo) throws VeSPinpadCompartilhadoException {

		Object lo_selection = null;
		String ls_pergunta = as_codigo;
		String ls_valor = "";
		String ls_separador = ";";

		if( as_codigo.contains("+")) {
			String[] ls_pergunta_valor = as_codigo.split( "\\+");
			ls_pergunta= ls_pergunta_valor[ 0];
			ls_valor = ls_pergunta_valor[ 1];
		}

		if ((ls_pergunta = VeSString.AcentoTirar(SERVICO_PERGUNTAR.get(ls_pergunta))) != null) {
			if (!Connected()) {
				try { this.PP_Open(); } catch(Exception e) {
					throw new VeSPinpadCompartilhadoException(e.getMessage());
				}
			}
			try {
				lo_selection = PP_ListValueGet(ls_pergunta, ls_valor.split( ls_separador));
			} catch(Exception e) {
				
			} finally {
				PP_Display("Processando ...                ");
			}
		} else {
			throw new VeSPinpadCompartilhadoException("Código da pergunta ("+ ls_pergunta +") inválido");
		}
		return lo_selection;
	}


	/**
	 * Coleta do dado usando o protocolo ABECS.
	 */
	public final String servicoColetar(String codigoMensagem, int minDigitos, int maxDigitos, int timeout) 
	throws Exception{
		// se for um pinpad versao 2 segue o padrão ABECS
		if( is_pinpad_especificacao_versao.charAt( 0 ) > '1' ) {
			if (!Connected()) {
				try {
					this.PP_Open();

				} catch(Exception e) {
					throw new VeSPinpadCompartilhadoException( e.getMessage() );
				}
			}
			
			// ajusto os codigos de mensagem 
			// CPF, CNPJ, FONE e RG 
			if( SERVICO_COLETAR.containsKey( codigoMensagem )) {
				if( "CNPJE".equals(codigoMensagem)) {
					codigoMensagem = String.valueOf(VBIPinpadAbecs.MSGIDX.DIGITE_CNPJ.codigoMensagem);
				} else if( "CPFE".equals(codigoMensagem)) {
					codigoMensagem = String.valueOf(VBIPinpadAbecs.MSGIDX.DIGITE_CPF.codigoMensagem);
				} else if( "FONEE".equals(codigoMensagem)) {
					codigoMensagem =  String.valueOf(VBIPinpadAbecs.MSGIDX.DIGITE_DDD_TELEFONE.codigoMensagem);
				} else if( "RGE".equals(codigoMensagem)) {
					codigoMensagem =  String.valueOf(VBIPinpadAbecs.MSGIDX.DIGITE_RG.codigoMensagem);
				}
			}

			// busco o identificador de mensagem dependendo do tipo do dado
			VBIPinpadAbecs.MSGIDX mensagemAbecs = VBIPinpadAbecs.MSGIDX.mensagem( Integer.valueOf( codigoMensagem));

			if( mensagemAbecs != null) {
				
				codigoMensagem = String.valueOf(mensagemAbecs.codigoMensagem);
				minDigitos = minDigitos > 0 ? minDigitos : mensagemAbecs.minDigitos;
				maxDigitos = maxDigitos > 0 ? maxDigitos : mensagemAbecs.maxDigitos; 

				TreeMap<String, String> lo_tmp_tags = new TreeMap<String, String>();
				byte[] receiveData = null;
				lo_tmp_tags.put("000B", codigoMensagem);

				if( minDigitos > 0) {
					lo_tmp_tags.put( "000D", String.valueOf( minDigitos));
				}
				if( maxDigitos > 0) {
					lo_tmp_tags.put( "000E", String.valueOf( maxDigitos));
				}
				if( timeout > 0) {
					lo_tmp_tags.put( "000C", String.valueOf( timeout));
				}

				receiveData = SendReceive( 
						ComandoMontar( "GCD", VBIPinpadAbecs.Montar( lo_tmp_tags)), 
						true);

				// monto o map com tags e valores, para facilitar o tratamento
				lo_tmp_tags.clear();
				lo_tmp_tags = VBIPinpadAbecs.Desmontar( receiveData);

				String dadoCapturado = lo_tmp_tags.get( "804D");
				return dadoCapturado;
			}else{
				throw new Exception( "Código de mensagem não permitido: " + codigoMensagem );
			}
		}
		return null;
	}
	
	public final byte[] ServicoColetar(String as_codigo, String as_cartao_numero, byte[] ah_workingkey) throws VeSPinpadCompartilhadoException {

		if ((as_codigo != null) && !as_codigo.trim().isEmpty()) {
			String ls_mensagem = VeSString.AcentoTirar(SERVICO_COLETAR.get(as_codigo));
			String ls_cartao_numero = this.is_cartao_numero;
			this.is_cartao_numero = as_cartao_numero;
			try {
				if (!Connected()) {
					try { this.PP_Open(); } catch(Exception e) {
						throw new VeSPinpadCompartilhadoException(e.getMessage());
					}
				}
				PP_GetPin(ls_mensagem, VeSInteger.ONE, new VeSInteger(13L), ah_workingkey, new int[] {4},  new int[]{12}, new String[] {ls_mensagem});
			} catch(Exception ex) {
				throw new VeSPinpadCompartilhadoException(ex);
			} finally {
				this.is_cartao_numero = ls_cartao_numero;
				PP_Display("Processando ...                ");
			}
		} else {
			throw new VeSPinpadCompartilhadoException("Código da mensagem ("+ as_codigo +") inválido");			
		}
		return this.ih_transacao_informacao_criptografada;
	}


	public String[][] is_rede_parametro_aid;
	private String[][] is_rede_chave_publica;
	private String[][] is_rede_certificado_revogado;
	private int in_rede_versao_atual;
	protected VBIDatetime[] id_rede_versao;
	private boolean ib_block_transaction;

	public final void tabelasCarregar() throws VeSPinpadCompartilhadoException {
		PP_TableLoad_Internal(is_rede_parametro_aid, is_rede_chave_publica, is_rede_certificado_revogado);
	}

	public final void TabelasCarregar(String[][] as_rede_parametro_aid,
									String[][] as_rede_chave_publica,
									String[][] as_rede_certificado_revogado)
	throws VeSPinpadCompartilhadoException {

		if ((as_rede_parametro_aid.length != REDES.length)
				||  (as_rede_chave_publica.length != REDES.length)
				||  (as_rede_certificado_revogado.length != REDES.length)) {
			throw new VeSPinpadCompartilhadoException("Conjunto de tabelas de configuração para carga "
					+ "no PIN-Pad inválidas (Redes=" + REDES.length
					+ "/Parâmetros x Aid=" + as_rede_parametro_aid.length
					+ "/Chaves Públicas=" + as_rede_chave_publica.length
					+ "/Certificados Revogados=" + as_rede_certificado_revogado.length
					+ ")");
		} else {
			String[] ls_erro = new String[REDES.length];
			String ls_erros = "";
			// cada registro começa com o seu tamanho em 3 dígitos decimais
			for (int ln_1 = 0; ln_1 < REDES.length; ln_1++) {
				if (as_rede_parametro_aid[ln_1] != null) {
					for (int ln_2 = 0; ln_2 < as_rede_parametro_aid[ln_1].length; ln_2++) {
						String ls_tamanho = "???";
						if (   (as_rede_parametro_aid[ln_1][ln_2].length() < 3)
								|| !VeSUtil.Decimal(ls_tamanho = as_rede_parametro_aid[ln_1][ln_2].substring(0, 3))
								|| (Integer.parseInt(ls_tamanho) != as_rede_parametro_aid[ln_1][ln_2].length())) {
							ls_erro[ln_1] = (ls_erro[ln_1] == null ? "Rede=" + REDES_NOME[ln_1] : ls_erro[ln_1]) + "\n"
									+ "    Parâmetros x Aid[" + ln_2 + "]=" + ls_tamanho + "/" + as_rede_parametro_aid[ln_1][ln_2].length();
						}
					}
				}
				if (as_rede_chave_publica[ln_1] != null) {
					for (int ln_2 = 0; ln_2 < as_rede_chave_publica[ln_1].length; ln_2++) {
						String ls_tamanho = "???";
						if (   (as_rede_chave_publica[ln_1][ln_2].length() < 3) 
								|| !VeSUtil.Decimal(ls_tamanho = as_rede_chave_publica[ln_1][ln_2].substring(0, 3))
								|| (Integer.parseInt(ls_tamanho) != as_rede_chave_publica[ln_1][ln_2].length())) {
							ls_erro[ln_1] = (ls_erro[ln_1] == null ? "Rede=" + REDES_NOME[ln_1] : ls_erro[ln_1]) + "\n"
									+ "    Chaves Públicas[" + ln_2 + "]=" + ls_tamanho + "/" + as_rede_chave_publica[ln_1][ln_2].length();
						}
					}
				}
				if (as_rede_certificado_revogado[ln_1] != null) {
					for (int ln_2 = 0; ln_2 < as_rede_certificado_revogado[ln_1].length; ln_2++) {
						String ls_tamanho = "???";
						if (   (as_rede_certificado_revogado[ln_1][ln_2].length() < 3)
								|| !VeSUtil.Decimal(ls_tamanho = as_rede_certificado_revogado[ln_1][ln_2].substring(0, 3))
								|| (Integer.parseInt(ls_tamanho) != as_rede_certificado_revogado[ln_1][ln_2].length())) {
							ls_erro[ln_1] = (ls_erro[ln_1] == null ? "Rede=" + REDES_NOME[ln_1] : ls_erro[ln_1]) + "\n"
									+ "    Certificados Revogados(" + ln_2 + ")=" + ls_tamanho + "/" + as_rede_certificado_revogado[ln_1][ln_2].length();
						}
					}
				}
			}
			for (int ln_1 = 0; ln_1 < ls_erro.length; ln_1++) {
				ls_erros += (ls_erro[ln_1] == null ? "" : "\n" + ls_erro[ln_1]);
			}
			if (ls_erros.length() != 0) {
				throw new VeSPinpadCompartilhadoException("Conjunto de tabelas de configuração para carga no PIN-Pad inválidas:\n" + ls_erros);				
			} else {
				ib_block_transaction = false;
				PP_TableLoad(as_rede_parametro_aid, as_rede_chave_publica, as_rede_certificado_revogado);
			}
		}
	}

	public void configureTableLoad(VBIDatetime tabelaRedeVersao,
			String[][] redeParametrosAid,
			String[][] redeChavesPublicas,
			String[][] redeCertificadoRevogado,
			String[] redesNome
	) {

		VBIDatetime[] tabelaVersao = new VBIDatetime[REDES.length];
		for (int i = 0; i < tabelaVersao.length; i++) {
			tabelaVersao[i] = tabelaRedeVersao;
		}

		in_rede_versao_atual = 0;
		id_rede_versao = tabelaVersao;

		is_rede_parametro_aid = redeParametrosAid;
		is_rede_chave_publica = redeChavesPublicas;
		is_rede_certificado_revogado = redeCertificadoRevogado;

		for (int i = 0; i < REDES_NOME.length; i++){
			REDES_NOME[i] = redesNome[i];
		}
	}

	public VBIDatetime getTabelaVersaoAtual() {
		
		if (in_rede_versao_atual >= 0)
			return id_rede_versao[in_rede_versao_atual];
		else return null;
	}

	protected final VeSInteger PinCollectVerify() {
		VeSInteger ln_pin_collect;
		// último dígito do service code do cartão
		switch (in_cartao_service_code.intValue() % 10) {
		case 1:
		case 2:
			ln_pin_collect = PIN_COLLECT_NEVER;
			break;
		case 0:
		case 5:
			ln_pin_collect = PIN_COLLECT_MANDATORY;
			break;
		case 6:
		case 7:
		case 9:
			ln_pin_collect = PIN_COLLECT_WITH_PINPAD;
			break;
		default:
			ln_pin_collect = PIN_COLLECT_INVALID;
			break;				
		}
		return ln_pin_collect;
	}
	
	public final static VeSInteger PIN_COLLECT_INVALID;
	public final static VeSInteger PIN_COLLECT_NEVER;
	public final static VeSInteger PIN_COLLECT_MANDATORY;
	public final static VeSInteger PIN_COLLECT_WITH_PINPAD;

	protected final VeSInteger CartaoNacionalidadeVerificar() {
		VeSInteger ln_nacionalidade;
		// primeiro dígito do service code do cartão
		switch (in_cartao_service_code.intValue() / 100) {
		case 1:
			ln_nacionalidade = CARTAO_NACIONALIDADE_INTERNACIONAL;
			break;
		case 2:
			ln_nacionalidade = CARTAO_NACIONALIDADE_INTERNACIONAL_COM_CHIP_EMV;
			break;		
		case 5:
			ln_nacionalidade = CARTAO_NACIONALIDADE_NACIONAL;
			break;			
		case 6:
			ln_nacionalidade = CARTAO_NACIONALIDADE_NACIONAL_COM_CHIP_EMV;
			break;			
		case 7:
			ln_nacionalidade = CARTAO_NACIONALIDADE_PRIVATE_LABEL;
			break;				
		default:
			ln_nacionalidade = CARTAO_NACIONALIDADE_INVALIDA;
			break;				
		}
		return ln_nacionalidade;
	}
	
	public final static VeSInteger CARTAO_NACIONALIDADE_INVALIDA;
	public final static VeSInteger CARTAO_NACIONALIDADE_INTERNACIONAL;
	public final static VeSInteger CARTAO_NACIONALIDADE_INTERNACIONAL_COM_CHIP_EMV;
	public final static VeSInteger CARTAO_NACIONALIDADE_NACIONAL;
	public final static VeSInteger CARTAO_NACIONALIDADE_NACIONAL_COM_CHIP_EMV;
	public final static VeSInteger CARTAO_NACIONALIDADE_PRIVATE_LABEL;

	protected final VeSInteger CartaoAutorizacaoVerificar() {	
		VeSInteger ln_cartao_senha_autorizacao;
		// dígito do meio do service code do cartão
		switch ((in_cartao_service_code.intValue() % 100) / 10) {
		case 0:
			ln_cartao_senha_autorizacao = CARTAO_AUTORIZACAO_TIPO_NORMAL;
			break;
		case 2:
			ln_cartao_senha_autorizacao = CARTAO_AUTORIZACAO_TIPO_ON_LINE_MANDATORIA;
			break;	
		default:
			ln_cartao_senha_autorizacao = CARTAO_AUTORIZACAO_TIPO_INVALIDO;
			break;				
		}
		return ln_cartao_senha_autorizacao;
		
	}
	
	public final static VeSInteger CARTAO_AUTORIZACAO_TIPO_INVALIDO;
	public final static VeSInteger CARTAO_AUTORIZACAO_TIPO_NORMAL;
	public final static VeSInteger CARTAO_AUTORIZACAO_TIPO_ON_LINE_MANDATORIA;

	public final boolean ComunicacaoSegura() {
		return this.ib_comunicacao_segura;
	}
	
	protected void PP_DefineWKPan() throws VeSPinpadCompartilhadoException {
		this.ib_comunicacao_segura = false;
		this.ih_key_pan[1] = null;
		if ("1.07".compareTo( is_pinpad_especificacao_versao) <= 0) {
			try {
				final KeyPair lo_keys = VBISecurity.RSAKeyPairGenerator( 1024);
				// envia a chave pública (módulo e expoente) para o pinpad
				String ls_send_buffer = "2"
						+ VeSUtil.ByteToHexa( ((RSAPublicKey) lo_keys.getPublic()).getModulus().toByteArray()).substring(2, 258) 
						+ VeSUtil.ByteToHexa( ((RSAPublicKey) lo_keys.getPublic()).getPublicExponent().toByteArray());
				byte[] lh_receive_buffer = SendReceive( ("DWK" + VeSNumber.format( ls_send_buffer.length(), "000") + ls_send_buffer).getBytes(), false);
				if (lh_receive_buffer.length == 256) {
					final String ls_certificado = new String(VBISecurity.RSADecrypt(lo_keys, VeSUtil.HexaToByte(lh_receive_buffer), VBISecurity.CIPHER_MODE.ECB, VBISecurity.PADDING.NoPadding));
					if (   (this.ib_comunicacao_segura = (   ls_certificado.charAt(0) == 'T'
							&& ls_certificado.charAt(1) == '1'
							&& ls_certificado.charAt(ls_certificado.length() - 1) == 'X'))) {
						this.ih_key_pan[1] = VeSUtil.HexaToByte(ls_certificado.substring(11, 43) + ls_certificado.substring(11, 27));
					} else {
						throw new VeSPinpadCompartilhadoException("ERRO DE CHAVE: Certificado corrompido");
					}
				} else {
					throw new VeSPinpadCompartilhadoException("ERRO DE CHAVE: Tamanho (" + lh_receive_buffer.length + ") inválido");
				}
			} catch(VeSPinpadCompartilhadoException ex) {
				this.ib_comunicacao_segura = false;
				this.ih_key_pan[1] = null;
				LOGGER.error("PP_DefineWKPan", ex);
				throw ex;
			} catch(Exception ex) {
				this.ib_comunicacao_segura = false;
				this.ih_key_pan[1] = null;
				LOGGER.error("PP_DefineWKPan", ex);
				throw new VeSPinpadCompartilhadoException(ex);
			}
		}
	}

	public final byte[] PanEncrypt(byte[] ah_cartao_numero) throws VeSPinpadCompartilhadoException {
		return this.PanEncrypt(VeSUtil.ByteToHexa(ah_cartao_numero)).getBytes();
	}

	public final static int[] REDES;
	public final static String[] REDES_NOME;

}
