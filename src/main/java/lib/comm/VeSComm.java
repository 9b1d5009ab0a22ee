package lib.comm;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;

import lib.comm.structure.VeSCommConfiguration;
import lib.xml.VBIXmlException;

/**
 * A byte link. It is built from alternative configurations of the same link, given in XML, and uses
 * the one at in_cfg_inuse. What arrives is kept until Receive reads it.
 */
public abstract class VeSComm {
	public static class VeSCommException extends Exception {
		private static final long serialVersionUID = 1L;

		public VeSCommException() {
		}

		public VeSCommException(String as_message) {
			super(as_message);
		}

		public VeSCommException(String as_message, Throwable ao_cause) {
			super(as_message, ao_cause);
		}
	}

	public static class VBICommDisconnectedException extends VeSCommException {
		private static final long serialVersionUID = 1L;

		public VBICommDisconnectedException() {
			super("Disconnected");
		}
	}

	public static class VeSCommNotConnectedException extends VeSCommException {
		private static final long serialVersionUID = 1L;

		public VeSCommNotConnectedException() {
			super("Not connected");
		}
	}

	/** The object that travels through the link */
	public static class VeSCommObject implements Serializable {
		private static final long serialVersionUID = 1L;

		private final Object io_object;

		public VeSCommObject(Object ao_object) {
			io_object = ao_object;
		}

		public Object ObjectGet() {
			return io_object;
		}
	}

	protected final VeSCommConfiguration[] io_configuration;
	protected int in_cfg_inuse;
	protected final VBICommInterface io_interface;
	private final ByteArrayOutputStream io_received = new ByteArrayOutputStream();

	protected VeSComm(String[] as_xml, VBICommInterface ao_interface) throws VBIXmlException {
		io_configuration = new VeSCommConfiguration[as_xml.length];
		for (int ln_1 = 0; ln_1 < as_xml.length; ln_1++)
			io_configuration[ln_1] = ConfigurationCreate(as_xml[ln_1]);
		in_cfg_inuse = 0;
		io_interface = ao_interface;
	}

	/**
	 * Reads one configuration of the link's own class.
	 */
	protected abstract VeSCommConfiguration ConfigurationCreate(String as_xml) throws VBIXmlException;

	public abstract void Connect() throws VeSCommException;

	public abstract void Disconnect();

	public abstract boolean Connected();

	public abstract void Send(byte[] ah_buffer) throws VeSCommException;

	/**
	 * Keeps what arrived and wakes who waits for it.
	 */
	protected final void Received(byte[] ah_buffer, int an_length) {
		synchronized (io_received) {
			io_received.write(ah_buffer, 0, an_length);
			io_received.notifyAll();
		}
	}

	/**
	 * Every byte that has arrived, waiting up to an_timeout ms for the first one (none when
	 * an_timeout <= 0); null when nothing came.
	 * @throws VeSCommNotConnectedException When nothing came and the link is down
	 */
	public byte[] Receive(long an_timeout) throws VeSCommException, InterruptedException {
		long ln_end = System.currentTimeMillis() + an_timeout;
		synchronized (io_received) {
			for (long ln_wait = an_timeout; io_received.size() == 0 && ln_wait > 0 && Connected(); ln_wait = ln_end - System.currentTimeMillis())
				io_received.wait(ln_wait);
			if (io_received.size() == 0) {
				if (!Connected())
					throw new VeSCommNotConnectedException();
				return null;
			}
			byte[] lh_received = io_received.toByteArray();
			io_received.reset();
			return lh_received;
		}
	}

	public void ReceivedClear() {
		synchronized (io_received) {
			io_received.reset();
		}
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " " + io_configuration[in_cfg_inuse];
	}
}
