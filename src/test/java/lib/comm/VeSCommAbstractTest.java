/*
 * Runs a client built on VeSCommAbstract against a VeSCommSocket peer over loopback on a free
 * port. The peer reads the client's executing command and answers with an executed one. The
 * client's receiver thread queues that answer for ServiceExecuted. The test also checks what the
 * client refuses before Initialize, what its observers are told, its trace file, and how the
 * peer's link behaves once the client disconnects.
 */
package lib.comm;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import lib.VeSUtil;
import lib.comm.structure.VeSCommService;
import lib.comm.structure.VeSCommServiceExecuted;
import lib.comm.structure.VeSCommServiceExecuting;
import lib.comm.structure.VeSCommSocketConfiguration;
import lib.thread.VBIThread;

class VeSCommAbstractTest {
	interface Unmount<T> {
		T Apply(byte[] ah_bytes) throws Exception;
	}

	/** Reads from the link until its bytes make one whole object */
	static <T> T Read(VeSComm ao_comm, Unmount<T> ao_unmount) throws Exception {
		// Bytes pile up across receives, and the whole buffer is unmounted again each time. An
		// EOFException means the object is not complete yet, so reading goes on. Nothing else ends
		// the loop, so only the test's timeout bounds it.
		ByteArrayOutputStream lo_bytes = new ByteArrayOutputStream();
		while (true) {
			byte[] lh_bytes = ao_comm.Receive(1000);
			if (lh_bytes != null)
				lo_bytes.write(lh_bytes);
			try {
				return ao_unmount.Apply(lo_bytes.toByteArray());
			}
			catch (EOFException lo_partial) {
			}
		}
	}

	/** A client as the library's caller writes it */
	static class Client extends VeSCommAbstract {
		Client(String[] as_xml, String as_trace_xml) {
			super(as_xml, as_trace_xml);
		}

		@Override
		protected VBIThread ReceiverThreadCreate() {
			// Reads executed commands into the queue until Read throws, for example once the link
			// closes, which ends the thread.
			VBIThread lo_thread = new VBIThread(() -> {
				try {
					while (true)
						io_lbq_service_executed.add(Read(getComm(), VeSCommAbstract::unmountCommandExecuted));
				}
				catch (Exception lo_end) {
				}
			});
			lo_thread.start();
			return lo_thread;
		}
	}

	static String Xml(String as_host, int an_port) {
		// Fills the host and port into the seed XML by replacing its empty elements.
		return VeSCommSocketConfiguration.SS_XML_SEMENTE.replace("></is_host>", ">" + as_host + "</is_host>").replace("></in_port>", ">" + an_port + "</in_port>");
	}

	@Test
	@Timeout(30)
	void ServiceThroughLoopback(@TempDir Path ao_dir) throws Exception {
		int ln_port;
		// Port 0 asks the system for a free port, which is closed again so the peer can take it.
		try (ServerSocket lo_free = new ServerSocket(0)) {
			ln_port = lo_free.getLocalPort();
		}
		VeSCommSocket lo_peer = new VeSCommSocket(new String[] {Xml("", ln_port)}, null);
		// The peer's Connect runs on its own thread, and its failure is ignored.
		new Thread(() -> {
			try {
				lo_peer.Connect();
			}
			catch (VeSComm.VeSCommException lo_exception) {
			}
		}).start();
		Path lo_trace = ao_dir.resolve("trace");
		Client lo_client = new Client(new String[] {Xml("127.0.0.1", ln_port).replace(">false</ib_trace>", ">true</ib_trace>")},
				"<VBITraceConfiguration><is_filename>" + lo_trace + "</is_filename><ib_active>false</ib_active></VBITraceConfiguration>");
		List<Boolean> lo_told = new ArrayList<>();
		lo_client.addObserver((ao_observable, ao_argument) -> lo_told.add(lo_client.Connected()));
		// Retries every 100 ms, because the peer may not be ready yet; the 52nd failure is thrown.
		for (int ln_try = 0; !lo_client.getComm().Connected(); ln_try++)
			try {
				lo_client.getComm().Connect();
			}
			catch (VeSComm.VeSCommException lo_exception) {
				if (ln_try > 50)
					throw lo_exception;
				Thread.sleep(100);
			}
		// Before Initialize the client refuses to report results. After it, a null time gives null
		// because nothing is queued yet.
		assertThrows(VeSComm.VBICommDisconnectedException.class, () -> lo_client.ServiceExecuted(null));
		lo_client.Initialize();
		assertNull(lo_client.ServiceExecuted(null));

		VeSCommService lo_service = new VeSCommService("echo", String.class, true);
		lo_client.getComm().Send(VeSCommAbstract.mountCommandExecuting(new VeSCommServiceExecuting("peer", lo_service, "ping")));
		VeSCommServiceExecuting lo_got = Read(lo_peer, VeSCommAbstract::unmountCommandExecuting);
		assertEquals("ping", lo_got.io_executing);
		VeSCommAbstract.VeSCommCommandExecuting lo_command = new VeSCommAbstract.VeSCommCommandExecuting(VeSCommAbstract.COMMAND_SERVICE_EXECUTE, lo_got);
		// The reply wraps the command the peer received, so the result carries the client's own
		// service back.
		lo_peer.Send(VeSUtil.ObjectToByte(new VeSComm.VeSCommObject(new VeSCommAbstract.VeSCommCommandExecuted(lo_command, new VeSCommServiceExecuted(lo_got, "pong"))), false));

		// Waits up to 10000 ms for the receiver thread to queue the peer's reply.
		VeSCommServiceExecuted lo_executed = lo_client.ServiceExecuted(10000L);
		assertEquals("pong", lo_executed.io_executed);
		assertEquals("echo", lo_executed.io_executing.io_service.is_service);
		// The client's trace file, named with the host name in parentheses, is expected to hold
		// the call, although its configuration starts inactive.
		assertTrue(Files.readString(Path.of(lo_trace + "(" + lib.VBIMain.HOST_NAME + ")")).contains("ServiceExecuted"));

		lo_client.Finalize();
		// Exactly two notifications are expected: the first seen while connected, the second while
		// not.
		assertEquals(List.of(true, false), lo_told);
		lo_client.getComm().Disconnect();
		assertThrows(VeSComm.VeSCommNotConnectedException.class, () -> lo_peer.Receive(5000));
	}
}
