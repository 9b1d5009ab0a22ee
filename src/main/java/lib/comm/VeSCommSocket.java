/*
 * Carries bytes over one TCP socket for VeSComm. Connect either dials the configured host or, with
 * no host, accepts one peer. It then starts a VBIThread that passes every chunk it reads to
 * Received. The volatile io_socket is shared by the callers' threads and the reader thread.
 * Disconnect clears it before closing, so Connected turns false, and the reader's final empty
 * Received wakes a waiting Receive so that it can throw not connected.
 */
package lib.comm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import lib.VBI;
import lib.comm.structure.VeSCommConfiguration;
import lib.comm.structure.VeSCommSocketConfiguration;
import lib.thread.VBIThread;
import lib.xml.VBIXmlException;

/**
 * The link over TCP: it connects to is_host:in_port or, when no host is given, listens on in_port
 * and takes the peer that connects. in_connect_timeout (ms, 0 = no limit) bounds the connect or
 * the wait for the peer. A reader thread keeps what arrives.
 */
public class VeSCommSocket extends VeSComm {
	private volatile Socket io_socket;

	public VeSCommSocket(String[] as_xml, VBICommInterface ao_interface) throws VBIXmlException {
		super(as_xml, ao_interface);
	}

	@Override
	protected VeSCommConfiguration ConfigurationCreate(String as_xml) throws VBIXmlException {
		return new VeSCommSocketConfiguration(as_xml);
	}

	@Override
	public void Connect() throws VeSCommException {
		if (Connected())
			return;
		VeSCommSocketConfiguration lo_cfg = (VeSCommSocketConfiguration) io_configuration[in_cfg_inuse];
		// A null timeout becomes 0, which for both accept and connect means waiting without limit.
		int ln_timeout = lo_cfg.in_connect_timeout == null ? 0 : lo_cfg.in_connect_timeout.intValue();
		Socket lo_socket;
		try {
			if (lo_cfg.is_host == null)
				try (ServerSocket lo_server = new ServerSocket(lo_cfg.in_port.intValue())) {
					lo_server.setSoTimeout(ln_timeout);
					// When the timeout passes, accept throws SocketTimeoutException, an
					// IOException, which becomes a VeSCommException below.
					lo_socket = lo_server.accept();
				}
			else {
				lo_socket = new Socket();
				lo_socket.connect(new InetSocketAddress(lo_cfg.is_host, lo_cfg.in_port.intValue()), ln_timeout);
			}
		}
		catch (IOException lo_exception) {
			throw new VeSCommException(this + ": " + lo_exception.getMessage(), lo_exception);
		}
		// Drops bytes left from an earlier connection before the new socket is published, so
		// Receive sees only this peer's data.
		ReceivedClear();
		io_socket = lo_socket;
		// The reader thread gets this socket itself, not the field, so that it can tell later
		// whether the field still holds it.
		new VBIThread(() -> Read(lo_socket)).start();
	}

	private void Read(Socket ao_socket) {
		byte[] lh_buffer = new byte[8192];
		try {
			InputStream lo_input = ao_socket.getInputStream();
			for (int ln_length; (ln_length = lo_input.read(lh_buffer)) >= 0;)
				Received(lh_buffer, ln_length);
		}
		catch (IOException lo_exception) {
			VBI.Trace(this + " " + lo_exception);
		}
		// Disconnects only when the field still holds this socket; after a reconnect, an old
		// reader must not close the new socket.
		if (io_socket == ao_socket)
			Disconnect();
		// nothing more comes: wakes who waits to receive
		Received(lh_buffer, 0);
	}

	@Override
	public void Disconnect() {
		Socket lo_socket = io_socket;
		io_socket = null;
		if (lo_socket != null)
			try {
				lo_socket.close();
			}
			catch (IOException lo_exception) {
				VBI.Trace(this + " " + lo_exception);
			}
	}

	@Override
	public boolean Connected() {
		Socket lo_socket = io_socket;
		return lo_socket != null && !lo_socket.isClosed();
	}

	@Override
	public synchronized void Send(byte[] ah_buffer) throws VeSCommException {
		// A local copy, because Disconnect can null the field at any moment.
		Socket lo_socket = io_socket;
		if (lo_socket == null)
			throw new VeSCommNotConnectedException();
		try {
			OutputStream lo_output = lo_socket.getOutputStream();
			lo_output.write(ah_buffer);
			lo_output.flush();
		}
		catch (IOException lo_exception) {
			throw new VeSCommException(this + ": " + lo_exception.getMessage(), lo_exception);
		}
	}
}
