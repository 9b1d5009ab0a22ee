package lib.device;

import java.util.Observable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import lib.comm.VBICommInterface;
import lib.comm.VeSComm;
import lib.comm.VeSComm.VeSCommException;
import lib.type.VBIDatetime;
import lib.type.VeSInteger;

/**
 * A pinpad reached through a byte link, and what the device tells of itself. Observers are told
 * what the device shows.
 */
@SuppressWarnings("deprecation")
public abstract class VBIDevicePinpad extends Observable {
	protected static final Logger LOGGER = LoggerFactory.getLogger(VBIDevicePinpad.class);

	/** Display: text lines and columns (2 x 16 until the device tells its own), graphic size, colour (null = none) */
	public VeSInteger Visor_Linhas = new VeSInteger(2L);
	public VeSInteger Visor_Colunas = new VeSInteger(16L);
	public VeSInteger Visor_Grafico_Linhas;
	public VeSInteger Visor_Grafico_Colunas;
	public Boolean Visor;
	public String Hardware_Software_Versao;
	public String Hardware_Gerenciadora_Versao;
	public String Hardware_Abecs_Versao;
	public String Hardware_Extencao_Versao;
	public String Part_Number;
	public String Emv_Icc;
	public String Emv_Ctls;
	public String[] Emv_Ctls_Rede = new String[5];
	/** Key maps: one '1' or '0' a key index */
	public String Keymap_Mk_Des_Pin;
	public String Keymap_Mk_Des_Data;
	public String Keymap_Mk_3Des_Pin;
	public String Keymap_Mk_3Des_Data;
	public String Keymap_Dukpt_Des_Pin;
	public String Keymap_Dukpt_3Des_Pin;
	public String Keymap_Dukpt_3Des_Data;
	public boolean[] Multimidia_Suported = new boolean[3];
	/** Table version of each network */
	public VBIDatetime[] Map_Table_Version = new VBIDatetime[11];

	private final VeSComm io_comm;

	protected VBIDevicePinpad(VeSComm ao_comm) {
		io_comm = ao_comm;
	}

	/**
	 * Connects the device's link; the interface of a link is given when the link is built.
	 */
	public void Connect(VBICommInterface ao_interface) throws VeSCommException {
		io_comm.Connect();
	}

	public boolean Connected() {
		return io_comm.Connected();
	}

	public void Disconnect() {
		io_comm.Disconnect();
	}

	/**
	 * Drops what arrived unread and sends, connecting the link first when it is not connected.
	 */
	protected void SendWithClearReceived(byte[] ah_buffer) throws VeSCommException, InterruptedException {
		if (!Connected())
			Connect(null);
		io_comm.ReceivedClear();
		io_comm.Send(ah_buffer);
	}

	/**
	 * What arrived within the time in ms; null when nothing came.
	 */
	protected byte[] Receive(long an_timeout) throws VeSCommException, InterruptedException {
		return io_comm.Receive(an_timeout);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " " + io_comm;
	}
}
