// Stand-in for a pinpad device (ABECS commands over a TCP link), for tests and the README example.
package lib.stub;

import java.io.*;
import java.math.BigInteger;
import java.net.*;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.*;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Listens on loopback and serves one connection at a time on a daemon thread, answering each framed
 * command from the request and from the settings (defaults in the constructor): porta (0 = a free
 * port), redes (networks with an application), tabela.versao (ddMMyyyySS), cartao (magnetico, chip,
 * ctls; empty = no card) and cartao.* (cartao.retido: RMC waits), teclas (GKY/CKE keys: 13 Enter, 4..8, 27 cancel), senha,
 * dado (value typed for GCD, default senha), chave.NN (master key NN, 8 or 16 bytes hex), ksn,
 * visor (display LLCC), nak (count of first frames refused with NAK).
 */
public class PinpadStandIn implements AutoCloseable {
	private static final int SYN = 0x16, ETB = 0x17, DC3 = 0x13, ACK = 0x06, NAK = 0x15, EOT = 0x04, CAN = 0x18;
	private static final Set<String> ABECS = Set.of("GIX", "EBX", "GCD", "MLI", "MLR", "MLE", "DSI", "DMF");
	private static final Charset ISO = StandardCharsets.ISO_8859_1;
	private static final HexFormat HEX = HexFormat.of().withUpperCase();

	private final Properties io_cfg = new Properties();
	private final ServerSocket io_server;
	private final Thread io_thread;
	private final List<String> io_comandos = Collections.synchronizedList(new ArrayList<>());
	private final StringBuffer io_impressao = new StringBuffer();
	private final Deque<Integer> io_teclas = new ArrayDeque<>();
	private final Map<String, String> io_multimidia = new HashMap<>();
	private volatile Socket io_socket;
	private volatile boolean ib_fechado;
	private volatile String is_display = "", is_parametro;
	private PushbackInputStream io_in;
	private boolean ib_aberto;
	private byte[] ih_sessao;
	private int in_ksn, in_nak;
	private String is_tabela_versao, is_tabela_pendente, is_ml_nome;
	private int in_ml_tamanho;
	private StringBuilder io_ml;

	public PinpadStandIn(Properties ao_cfg) throws IOException {
		String[] ls_padrao = { "porta", "0", "fabricante", "STANDIN", "modelo", "PP1000;512K", "contactless", "false", "firmware", "1.00",
				"aplicacao", "1.00", "serie", "00000001", "especificacao", "1.06", "redes", "1", "tabela.versao", "0101200001", "cartao", "",
				"cartao.validade", "301231", "cartao.nome", "CARTAO/STAND IN", "senha", "1234", "ksn", "FFFF9876543210E00000", "teclas", "" };
		for (int ln_i = 0; ln_i < ls_padrao.length; ln_i += 2) io_cfg.setProperty(ls_padrao[ln_i], ls_padrao[ln_i + 1]);
		for (String ls : ao_cfg.stringPropertyNames()) io_cfg.setProperty(ls, ao_cfg.getProperty(ls));
		is_tabela_versao = S("tabela.versao");
		in_nak = Integer.parseInt(S("nak", "0"));
		for (String ls : S("teclas").split(","))
			if (!ls.isBlank()) io_teclas.add(Integer.valueOf(ls.trim()));
		io_server = new ServerSocket(Integer.parseInt(S("porta")), 1, InetAddress.getLoopbackAddress());
		io_thread = new Thread(this::Atender, "pinpad-stand-in");
		io_thread.setDaemon(true);
		io_thread.start();
	}

	public int PortGet() { return io_server.getLocalPort(); }
	public String DisplayGet() { return is_display; }
	public String PrintGet() { return io_impressao.toString(); }
	public String ParameterGet() { return is_parametro; }
	/** Payloads received, unescaped, in order (ISO-8859-1 text); "CAN" where a cancel ended a blocking command. */
	public List<String> CommandsGet() { synchronized (io_comandos) { return new ArrayList<>(io_comandos); } }

	@Override
	public void close() throws IOException {
		ib_fechado = true;
		io_server.close();
		Socket lo = io_socket;
		if (lo != null) lo.close();
	}

	public static void main(String[] as_args) throws Exception {
		Properties lo_cfg = new Properties();
		try (Reader lo = new FileReader(as_args[0], StandardCharsets.UTF_8)) { lo_cfg.load(lo); }
		try (PinpadStandIn lo_pinpad = new PinpadStandIn(lo_cfg)) {
			System.out.println("Pinpad stand-in listening on 127.0.0.1:" + lo_pinpad.PortGet());
			lo_pinpad.io_thread.join();
		}
	}

	private void Atender() {
		while (!ib_fechado) {
			try (Socket lo = io_server.accept()) {
				io_socket = lo;
				io_in = new PushbackInputStream(new BufferedInputStream(lo.getInputStream()), 1);
				ib_aberto = false;
				ih_sessao = null;
				for (int ln; (ln = io_in.read()) >= 0;)
					if (ln == CAN) Escrever(new byte[] { EOT });
					else if (ln == SYN) Quadro();
			} catch (IOException ex) {
				// link dropped or stand-in closed: back to accept
			}
		}
	}

	private int Ler() throws IOException {
		int ln = io_in.read();
		if (ln < 0) throw new EOFException();
		return ln;
	}

	private void Escrever(byte[] ah) throws IOException {
		OutputStream lo = io_socket.getOutputStream();
		lo.write(ah);
		lo.flush();
	}

	/** Reads one frame after its SYN, acknowledges it, answers it and waits for the host's ACK. */
	private void Quadro() throws IOException {
		ByteArrayOutputStream lo = new ByteArrayOutputStream();
		for (int ln; (ln = Ler()) != ETB;) lo.write(ln == DC3 ? Ler() & 0xDF : ln);
		byte[] lh = lo.toByteArray();
		int ln_crc = Ler() << 8 | Ler();
		if (ln_crc != Crc(lh) || in_nak-- > 0) {
			Escrever(new byte[] { NAK });
			return;
		}
		Escrever(new byte[] { ACK });
		String ls = new String(lh, ISO);
		io_comandos.add(ls);
		String ls_resposta;
		try {
			ls_resposta = ls.length() < 3 ? null : Responder(ls.substring(0, 3), ls);
		} catch (RuntimeException | GeneralSecurityException ex) {
			ls_resposta = ls.substring(0, 3) + "011";
		}
		if (ls_resposta == null) {
			// blocking command with nothing to report: waits until the host cancels it
			while (Ler() != CAN);
			io_comandos.add("CAN");
			Escrever(new byte[] { EOT });
			return;
		}
		byte[] lh_quadro = Montar(ls_resposta.getBytes(ISO));
		try { Thread.sleep(5); } catch (InterruptedException ex) { Thread.currentThread().interrupt(); }
		for (int ln_envio = 0; ln_envio < 4 && Confirmar(lh_quadro) == NAK; ln_envio++);
	}

	private int Confirmar(byte[] ah_quadro) throws IOException {
		Escrever(ah_quadro);
		io_socket.setSoTimeout(2000);
		try {
			int ln = Ler();
			if (ln == CAN) Escrever(new byte[] { EOT });
			else if (ln == SYN) io_in.unread(ln);
			return ln;
		} catch (SocketTimeoutException ex) {
			return -1;
		} finally {
			io_socket.setSoTimeout(0);
		}
	}

	private static byte[] Montar(byte[] ah_payload) {
		ByteArrayOutputStream lo = new ByteArrayOutputStream();
		lo.write(SYN);
		for (byte lb : ah_payload)
			if (lb == DC3 || lb == SYN || lb == ETB) { lo.write(DC3); lo.write(lb + 0x20); }
			else lo.write(lb);
		lo.write(ETB);
		int ln_crc = Crc(ah_payload);
		lo.write(ln_crc >> 8);
		lo.write(ln_crc);
		return lo.toByteArray();
	}

	/** CRC-16, polynomial 0x1021, initial 0, over the payload followed by ETB. */
	static int Crc(byte[] ah_payload) {
		int ln_crc = 0;
		for (int ln_i = 0; ln_i <= ah_payload.length; ln_i++) {
			ln_crc ^= (ln_i < ah_payload.length ? ah_payload[ln_i] & 0xFF : ETB) << 8;
			for (int ln_bit = 0; ln_bit < 8; ln_bit++) ln_crc = (ln_crc & 0x8000) != 0 ? ln_crc << 1 ^ 0x1021 : ln_crc << 1;
			ln_crc &= 0xFFFF;
		}
		return ln_crc;
	}

	private String Responder(String as_cmd, String as_p) throws GeneralSecurityException {
		if (!as_cmd.equals("OPN") && !ib_aberto) return as_cmd + "015";
		if (ABECS.contains(as_cmd) && Especificacao().charAt(0) <= '1') return as_cmd + "018";
		String ls_d = as_p.length() > 6 ? as_p.substring(6) : "";
		switch (as_cmd) {
			case "OPN":
				ib_aberto = true;
				ih_sessao = null;
				return "OPN000";
			case "CLO":
				ib_aberto = false;
				ih_sessao = null;
				is_display = ls_d;
				return "CLO000";
			case "DSP":
			case "RMC":
				is_display = ls_d;
				return as_cmd.equals("RMC") && Boolean.parseBoolean(S("cartao.retido")) ? null : as_cmd + "000";
			case "DEX":
				is_display = ls_d.substring(3);
				return "DEX000";
			case "PRN":
				io_impressao.append(ls_d.substring(3));
				return "PRN000";
			case "CNG":
				is_parametro = ls_d;
				return "CNG000";
			case "GKY": {
				Integer ln = io_teclas.poll();
				return ln == null ? null : "GKY" + Rc(ln);
			}
			case "CKE":
				return Evento(ls_d);
			case "GIN":
				return Informacao(Integer.parseInt(ls_d.substring(0, 2)));
			case "GIX":
				return Abecs(Tlvs(Corpo(as_p)).get("0001"));
			case "GTS":
				return Rede(Integer.parseInt(ls_d)) ? D("GTS", is_tabela_versao) : "GTS022";
			case "GEN":
				return Generico(ls_d.substring(0, 2), ls_d.substring(5));
			case "DWK":
				return ChaveSessao(ls_d);
			case "TLI":
				if (!Rede(Integer.parseInt(ls_d.substring(0, 2)))) return "TLI022";
				is_tabela_pendente = ls_d.substring(2, 12);
				return "TLI000";
			case "TLR":
				return is_tabela_pendente == null ? "TLR010" : ls_d.substring(2, 5).equals(N(ls_d.length() - 2, 3)) ? "TLR000" : "TLR011";
			case "TLE":
				if (is_tabela_pendente == null) return "TLE010";
				is_tabela_versao = is_tabela_pendente;
				is_tabela_pendente = null;
				return "TLE000";
			case "GCR":
				return Cartao(ls_d);
			case "GPN":
				return Senha(ls_d);
			case "GDU":
				return D("GDU", Ksn());
			case "ENB": {
				byte[] lh = Chave(ls_d.charAt(0) - '0', Integer.parseInt(ls_d.substring(1, 3)), ls_d.substring(3, 35));
				return lh == null ? "ENB042" : D("ENB", HEX.formatHex(Des(lh, HEX.parseHex(Sessao(ls_d.substring(35, 51))), true)));
			}
			case "EBX":
				return Cifrar(Tlvs(Corpo(as_p)));
			case "GCD":
				return Cancelado() ? "GCD013" : D("GCD", Tlv("804D", S("dado", S("senha"))));
			case "GOC":
				return Chip(as_p);
			case "FNC": {
				String ls_a1 = as_p.substring(6, 6 + Integer.parseInt(as_p.substring(3, 6)));
				return D("FNC", (ls_a1.charAt(0) != '0' ? "1" : ls_a1.startsWith("00", 2) ? "0" : "2") + "00000000");
			}
			case "CHP":
				return Apdu(ls_d);
			case "MLI": {
				Map<String, String> lo = Tlvs(Corpo(as_p));
				is_ml_nome = lo.get("001E");
				in_ml_tamanho = new BigInteger(1, lo.get("001F").substring(0, 4).getBytes(ISO)).intValue();
				io_ml = new StringBuilder();
				return "MLI000";
			}
			case "MLR":
				if (io_ml == null) return "MLR010";
				io_ml.append(Tlvs(Corpo(as_p)).get("000F"));
				return "MLR000";
			case "MLE":
				if (io_ml == null || io_ml.length() != in_ml_tamanho) return "MLE011";
				io_multimidia.put(is_ml_nome, io_ml.toString());
				io_ml = null;
				return "MLE000";
			case "DSI":
			case "DMF": {
				String ls_nome = Tlvs(Corpo(as_p)).get("001E");
				if (!io_multimidia.containsKey(ls_nome)) return as_cmd + "011";
				if (as_cmd.equals("DMF")) io_multimidia.remove(ls_nome);
				else is_display = ls_nome;
				return as_cmd + "000";
			}
			default:
				return as_cmd + "018";
		}
	}

	private String Informacao(int an_rede) {
		if (an_rede == 0) {
			return D("GIN", P(S("fabricante"), 20) + P(S("modelo"), 19) + (Ctls() ? "C" : " ")
					+ P(S("firmware"), 20) + P(Especificacao(), 4) + P(S("aplicacao"), 16) + P(S("serie"), 20));
		}
		return Rede(an_rede) ? D("GIN", P(String.format("REDE%02d", an_rede), 20) + P(S("aplicacao"), 13) + P("", 7) + "00") : "GIN022";
	}

	/** GIX: the tags listed in 0001 (hex of 2-byte tags), or the device's information when none. */
	private String Abecs(String as_lista) {
		String ls_lista = as_lista == null ? "8001800380048005800680078008802080308031803280338034803580369300" : HEX.formatHex(as_lista.getBytes(ISO));
		StringBuilder lo = new StringBuilder();
		for (int ln_i = 0; ln_i + 4 <= ls_lista.length(); ln_i += 4) {
			String ls_tag = ls_lista.substring(ln_i, ln_i + 4), ls_valor;
			int ln_tag = Integer.parseInt(ls_tag, 16);
			switch (ls_tag) {
				case "8001": ls_valor = S("serie"); break;
				case "8003": ls_valor = S("modelo"); break;
				case "8004": ls_valor = S("fabricante"); break;
				case "8005": ls_valor = (Ctls() ? "1" : "0") + "200000000"; break;
				case "8006": ls_valor = S("firmware"); break;
				case "8007": ls_valor = Especificacao(); break;
				case "8008": ls_valor = S("aplicacao"); break;
				case "8020": ls_valor = S("visor", "0216"); break;
				default:
					if (ln_tag >= 0x8030 && ln_tag <= 0x8036) ls_valor = Mapa(ln_tag == 0x8030 || ln_tag == 0x8031 || ln_tag == 0x8034 ? 8 : 16, 0, 100);
					else if (ln_tag >= 0x9300 && ln_tag <= 0x930A) ls_valor = is_tabela_versao;
					else continue;
			}
			lo.append(Tlv(ls_tag, ls_valor));
		}
		StringBuilder lo_resposta = new StringBuilder("GIX000");
		for (int ln_i = 0; ln_i < lo.length(); ln_i += 999) {
			String ls = lo.substring(ln_i, Math.min(lo.length(), ln_i + 999));
			lo_resposta.append(N(ls.length(), 3)).append(ls);
		}
		return lo_resposta.toString();
	}

	/** GEN: K3 answers the key map ("K3" + type + flags + pin/data); others echo network and command. */
	private String Generico(String as_rede, String as_cmd) {
		if (as_cmd.startsWith("K3") && as_cmd.length() >= 8) {
			int ln_tipo = as_cmd.charAt(2) - '0';
			return D("GEN", as_cmd.substring(0, 3) + Mapa(ln_tipo % 2 == 0 ? 8 : 16, Integer.parseInt(as_cmd.substring(4, 6)), Integer.parseInt(as_cmd.substring(6, 8))) + as_cmd.charAt(3));
		}
		return Rede(Integer.parseInt(as_rede)) ? D("GEN", as_rede + as_cmd) : "GEN022";
	}

	/** DWK: a new 3DES session key in a "T1...X" block, encrypted with the host's RSA public key. */
	private String ChaveSessao(String as_d) {
		if ("1.07".compareTo(Especificacao()) > 0) return "DWK018";
		ih_sessao = new byte[16];
		new SecureRandom().nextBytes(ih_sessao);
		String ls_bloco = "T1000000000" + HEX.formatHex(ih_sessao) + "0".repeat(84) + "X";
		return D("DWK", String.format("%0256X", new BigInteger(1, ls_bloco.getBytes(ISO)).modPow(new BigInteger(as_d.substring(257), 16), new BigInteger(as_d.substring(1, 257), 16))));
	}

	private String Evento(String as_kmcx) {
		String ls_tipo = S("cartao");
		if (ls_tipo.equals("magnetico") && as_kmcx.charAt(1) == '1') {
			String ls_t1 = Trilha(Trilha1(), '^'), ls_t2 = Trilha(Trilha2(), '=');
			return D("CKE", "1" + N(ls_t1.length(), 2) + P(ls_t1, 76) + N(ls_t2.length(), 2) + P(ls_t2, 37) + "000" + P("", 104));
		}
		if (ls_tipo.equals("chip") && as_kmcx.charAt(2) != '0') return D("CKE", "21");
		if (ls_tipo.equals("ctls") && as_kmcx.charAt(3) == '1') return D("CKE", "31");
		Integer ln = as_kmcx.charAt(0) == '1' ? io_teclas.poll() : null;
		return ln == null ? null : D("CKE", "0" + Rc(ln).substring(1));
	}

	/** GCR: 020 while the tables are older than the request's, 013 on a cancel key, 043 with no card. */
	private String Cartao(String as_d) {
		if (Ordem(is_tabela_versao).compareTo(Ordem(as_d.substring(28, 38))) < 0) return "GCR020";
		if (Cancelado()) return "GCR013";
		String ls_tipo = S("cartao");
		if (ls_tipo.isEmpty()) return "GCR043";
		String ls_t1 = Trilha(Trilha1(), '^'), ls_t2 = Trilha(Trilha2(), '='), ls_pan = Sessao(Pan());
		String ls_rede = as_d.startsWith("00") ? N(Redes().isEmpty() ? 0 : Redes().get(0), 2) : as_d.substring(0, 2);
		return D("GCR", (ls_tipo.equals("chip") ? "03" : ls_tipo.equals("ctls") ? "06" : "00") + "0" + as_d.substring(2, 4) + ls_rede + "01"
				+ N(ls_t1.length(), 2) + P(ls_t1, 76) + N(ls_t2.length(), 2) + P(ls_t2, 37) + "000" + P("", 104)
				+ N(ls_pan.length(), 2) + P(ls_pan, 19) + "00" + P(ls_tipo.equals("magnetico") ? "" : "CREDITO", 16)
				+ Servico() + P(S("cartao.nome"), 26) + Validade() + "00" + P("", 27) + "076000");
	}

	/** GPN: mode, index, working key, PAN; replies the ISO-0 PIN block encrypted (and the KSN for DUKPT). */
	private String Senha(String as_d) throws GeneralSecurityException {
		if (Cancelado()) return "GPN013";
		int ln_modo = as_d.charAt(0) - '0';
		byte[] lh_chave = Chave(ln_modo, Integer.parseInt(as_d.substring(1, 3)), as_d.substring(3, 35));
		if (lh_chave == null) return "GPN042";
		String ls_pan = Sessao(as_d.substring(37, 37 + Integer.parseInt(as_d.substring(35, 37)))).replace("F", "");
		return D("GPN", HEX.formatHex(Des(lh_chave, PinBlock(ls_pan), true)) + (ln_modo >= 2 ? Ksn() : ""));
	}

	/** EBX: 000F data, 0009 index, 0003 method (1x master/working key, 5x DUKPT; x1 = CBC with 001D), 000A key. */
	private String Cifrar(Map<String, String> ao) throws GeneralSecurityException {
		String ls_metodo = ao.get("0003"), ls_wk = ao.getOrDefault("000A", "");
		int ln_modo = ls_metodo.charAt(0) == '5' ? 3 : ls_wk.length() == 8 ? 0 : 1;
		byte[] lh_chave = Chave(ln_modo, Integer.parseInt(ao.get("0009")), HEX.formatHex(ls_wk.getBytes(ISO)));
		if (lh_chave == null) return "EBX042";
		byte[] lh = ao.getOrDefault("000F", "").getBytes(ISO);
		lh = Arrays.copyOf(lh, (lh.length + 7) / 8 * 8);
		byte[] lh_anterior = Arrays.copyOf(ao.getOrDefault("001D", "").getBytes(ISO), 8);
		for (int ln_i = 0; ln_i < lh.length; ln_i += 8) {
			byte[] lh_bloco = Arrays.copyOfRange(lh, ln_i, ln_i + 8);
			for (int ln_j = 0; ls_metodo.charAt(1) == '1' && ln_j < 8; ln_j++) lh_bloco[ln_j] ^= lh_anterior[ln_j];
			System.arraycopy(lh_anterior = Des(lh_chave, lh_bloco, true), 0, lh, ln_i, 8);
		}
		return D("EBX", Tlv("804E", new String(lh, ISO)) + (ln_modo == 3 ? Tlv("804C", new String(HEX.parseHex(Ksn()), ISO)) : ""));
	}

	/** GOC: declined on a blacklisted card, approved offline up to the floor limit, online above it; no EMV tags; acquirer data echoed. */
	private String Chip(String as_p) throws GeneralSecurityException {
		if (!S("cartao").matches("chip|ctls")) return "GOC043";
		String ls_a1 = as_p.substring(6, 6 + Integer.parseInt(as_p.substring(3, 6)));
		long ln_valor = Long.parseLong(ls_a1.substring(0, 12)), ln_limite = Long.parseLong(ls_a1.substring(63, 71), 16);
		// The outcome here comes only from the blacklist flag, the online flag and the floor
		// limit. With a real EMV chip card, the card's own risk checks and its application
		// cryptogram also decide the result.
		char lc = ls_a1.charAt(24) == '1' ? '1' : ls_a1.charAt(25) == '0' && ln_valor <= ln_limite ? '0' : '2';
		String ls_senha = "0" + "0".repeat(36);
		if (lc == '2' && ls_a1.charAt(26) == '1') {
			int ln_modo = ls_a1.charAt(27) - '0';
			byte[] lh_chave = Chave(ln_modo, Integer.parseInt(ls_a1.substring(28, 30)), ls_a1.substring(30, 62));
			if (lh_chave == null) return "GOC042";
			ls_senha = "1" + HEX.formatHex(Des(lh_chave, PinBlock(Pan()), true)) + (ln_modo >= 2 ? Ksn() : "0".repeat(20));
		}
		return D("GOC", lc + "0000" + ls_senha + "000" + ls_a1.substring(83));
	}

	/** CHP: card, operation (card on and off have none: an even length), "NNN"+APDU hex; VERIFY checks the PIN, others echo their data; SW1SW2 last. */
	private String Apdu(String as_d) {
		if (!S("cartao").equals("chip")) return "CHP043";
		String ls = as_d.substring(as_d.length() % 2 == 0 ? 1 : 2);
		String ls_apdu = ls.substring(3, 3 + 2 * Integer.parseInt(ls.substring(0, 3))), ls_dado = "", ls_sw = "9000";
		if (ls_apdu.length() > 10) ls_dado = ls_apdu.substring(10, Math.min(ls_apdu.length(), 10 + 2 * Integer.parseInt(ls_apdu.substring(8, 10), 16)));
		if (ls_apdu.startsWith("20", 2)) {
			if (!ls_dado.isEmpty() && !ls_dado.startsWith(S("senha"), 2)) ls_sw = "63C2";
			ls_dado = "";
		}
		return D("CHP", N(ls_dado.length() / 2 + 2, 3) + ls_dado + ls_sw);
	}

	private String S(String as_chave) { return io_cfg.getProperty(as_chave); }
	private String S(String as_chave, String as_padrao) { return io_cfg.getProperty(as_chave, as_padrao); }
	private String Especificacao() { return S("especificacao"); }
	private boolean Ctls() { return Boolean.parseBoolean(S("contactless")); }
	private String Validade() { return S("cartao.validade"); }
	private String Servico() { return S("cartao.servico", S("cartao").equals("magnetico") ? "101" : "201"); }
	private String Pan() { return S("cartao.pan", S("cartao.trilha2", "4111111111111111=").split("=")[0]); }
	private String Trilha2() { return S("cartao.trilha2", Pan() + "=" + Validade().substring(0, 4) + Servico()); }
	private String Trilha1() { return S("cartao.trilha1", "B" + Pan() + "^" + S("cartao.nome") + "^" + Validade().substring(0, 4) + Servico()); }
	private static String N(int an, int an_digitos) { return String.format("%0" + an_digitos + "d", an); }
	private static String P(String as, int an) { return String.format("%-" + an + "s", as).substring(0, an); }
	private static String D(String as_cmd, String as_dado) { return as_cmd + "000" + N(as_dado.length(), 3) + as_dado; }
	private static String Rc(int an_tecla) { return an_tecla == 13 ? "000" : an_tecla == 27 ? "013" : N(an_tecla, 3); }
	private static String Ordem(String as_versao) { return as_versao.length() == 10 ? as_versao.substring(4, 8) + as_versao.substring(2, 4) + as_versao.substring(0, 2) + as_versao.substring(8) : as_versao; }

	private List<Integer> Redes() {
		List<Integer> lo = new ArrayList<>();
		for (String ls : S("redes").split(",")) if (!ls.isBlank()) lo.add(Integer.valueOf(ls.trim()));
		return lo;
	}

	private boolean Rede(int an_rede) { return an_rede == 0 || Redes().contains(an_rede); }

	private boolean Cancelado() {
		if (!Integer.valueOf(27).equals(io_teclas.peek())) return false;
		io_teclas.poll();
		return true;
	}

	private String Ksn() { return String.format("%020X", new BigInteger(S("ksn"), 16).add(BigInteger.valueOf(in_ksn++))); }

	/** Flags '1'/'0' for master key indexes an_inicio.. whose key has an_tamanho bytes. */
	private String Mapa(int an_tamanho, int an_inicio, int an_quantidade) {
		StringBuilder lo = new StringBuilder();
		for (int ln_i = an_inicio; ln_i < an_inicio + an_quantidade; ln_i++) {
			String ls = S(String.format("chave.%02d", ln_i), "");
			lo.append(ls.length() == 2 * an_tamanho ? '1' : '0');
		}
		return lo.toString();
	}

	/** Key that encrypts for a mode: the working key decrypted by master key an_indice (0 DES, 1 3DES), or the key itself (2/3 DUKPT). */
	private byte[] Chave(int an_modo, int an_indice, String as_wk) throws GeneralSecurityException {
		String ls = S(String.format("chave.%02d", an_indice), null);
		if (ls == null) return null;
		byte[] lh_mk = HEX.parseHex(ls);
		return an_modo >= 2 ? lh_mk : Des(lh_mk, Arrays.copyOf(HEX.parseHex(as_wk), an_modo == 0 ? 8 : 16), false);
	}

	private static byte[] Des(byte[] ah_chave, byte[] ah_dado, boolean ab_cifrar) throws GeneralSecurityException {
		boolean lb_des = ah_chave.length == 8;
		byte[] lh_chave = lb_des || ah_chave.length == 24 ? ah_chave : Arrays.copyOf(ah_chave, 24);
		if (lh_chave != ah_chave) System.arraycopy(ah_chave, 0, lh_chave, 16, 8);
		Cipher lo = Cipher.getInstance(lb_des ? "DES/ECB/NoPadding" : "DESede/ECB/NoPadding");
		lo.init(ab_cifrar ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(lh_chave, lb_des ? "DES" : "DESede"));
		return lo.doFinal(ah_dado);
	}

	/** ISO 9564 format 0 PIN block for the PIN setting and the PAN. */
	private byte[] PinBlock(String as_pan) {
		String ls_senha = S("senha");
		byte[] lh = HEX.parseHex(("0" + Integer.toHexString(ls_senha.length()) + ls_senha + "FFFFFFFFFFFFFF").substring(0, 16));
		String ls_pan = "000000000000" + as_pan.substring(0, Math.max(0, as_pan.length() - 1));
		byte[] lh_pan = HEX.parseHex("0000" + ls_pan.substring(ls_pan.length() - 12));
		for (int ln_i = 0; ln_i < 8; ln_i++) lh[ln_i] ^= lh_pan[ln_i];
		return lh;
	}

	/**
	 * Secure mode (after DWK): the last 16 hex digits go through 3DES encryption with the session key;
	 * that hides a PAN for the host's decryption and recovers one the host sent decrypted.
	 */
	private String Sessao(String as) {
		if (ih_sessao == null || as.length() < 16 || !as.matches("[0-9A-Fa-f]+")) return as;
		try {
			int ln = as.length() - 16;
			return as.substring(0, ln) + HEX.formatHex(Des(ih_sessao, HEX.parseHex(as.substring(ln)), true));
		} catch (GeneralSecurityException ex) {
			throw new IllegalStateException(ex);
		}
	}

	/** A track in secure mode: the part before the separator, when it has 16 characters or more. */
	private String Trilha(String as, char ac_separador) {
		int ln = as.indexOf(ac_separador);
		return ln < 0 ? Sessao(as) : ln < 16 ? as : Sessao(as.substring(0, ln)) + as.substring(ln);
	}

	/** Bytes after the command: a chain of "LLL"+bytes blocks, joined. */
	private static String Corpo(String as_p) {
		StringBuilder lo = new StringBuilder();
		for (int ln_i = 3; ln_i + 3 <= as_p.length() && as_p.substring(ln_i, ln_i + 3).matches("\\d{3}");) {
			int ln = Integer.parseInt(as_p.substring(ln_i, ln_i + 3));
			lo.append(as_p, ln_i + 3, Math.min(as_p.length(), ln_i + 3 + ln));
			ln_i += 3 + ln;
		}
		return lo.toString();
	}

	/** TLV: tag 2 bytes, length 2 bytes big-endian, value; tag as 4 hex digits → value as ISO-8859-1 text. */
	private static Map<String, String> Tlvs(String as) {
		Map<String, String> lo = new HashMap<>();
		for (int ln_i = 0; ln_i + 4 <= as.length();) {
			int ln = as.charAt(ln_i + 2) << 8 | as.charAt(ln_i + 3);
			lo.put(String.format("%02X%02X", (int) as.charAt(ln_i), (int) as.charAt(ln_i + 1)), as.substring(ln_i + 4, Math.min(as.length(), ln_i + 4 + ln)));
			ln_i += 4 + ln;
		}
		return lo;
	}

	private static String Tlv(String as_tag, String as_valor) {
		int ln = as_valor.length();
		return new String(HEX.parseHex(as_tag), ISO) + (char) (ln >> 8) + (char) (ln & 0xFF) + as_valor;
	}
}
