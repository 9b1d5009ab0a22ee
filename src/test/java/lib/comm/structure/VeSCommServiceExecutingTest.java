/*
 * Checks how VeSCommServiceExecuting is built. It refuses an Integer object for a service built
 * with String.class, a null object, a null service and an address array holding null. A timeout
 * argument gives a deadline instant. toString lists the service, the addresses and the object, and
 * a clone keeps the same service instance.
 */
package lib.comm.structure;

import static org.junit.jupiter.api.Assertions.*;

import java.time.Instant;

import org.junit.jupiter.api.Test;

class VeSCommServiceExecutingTest {
	/**
	 * Built with String.class, so the object handed to each constructor below must be a String.
	 */
	private static final VeSCommService SERVICE = new VeSCommService("echo", String.class, true);

	@Test
	void RequestChecksAndDeadline() throws Exception {
		assertThrows(IllegalArgumentException.class, () -> new VeSCommServiceExecuting(SERVICE, 1));
		assertThrows(IllegalArgumentException.class, () -> new VeSCommServiceExecuting(SERVICE, null));
		assertThrows(IllegalArgumentException.class, () -> new VeSCommServiceExecuting(null, "x"));
		assertThrows(IllegalArgumentException.class, () -> new VeSCommServiceExecuting(new String[] {"a", null}, SERVICE, "x"));

		VeSCommServiceExecuting lo_executing = new VeSCommServiceExecuting(new String[] {"a", "b"}, SERVICE, "x", 100);
		Instant lo_deadline = lo_executing.getDelayTimestampTimeout();
		// With 100 passed, the deadline is accepted only between 80 and 91 seconds from now, not
		// at 100 seconds.
		assertTrue(lo_deadline.isAfter(Instant.now().plusSeconds(80)) && lo_deadline.isBefore(Instant.now().plusSeconds(91)), lo_deadline.toString());
		// Without the timeout argument no deadline is set.
		assertNull(new VeSCommServiceExecuting("a", SERVICE, "x").getDelayTimestampTimeout());
		assertTrue(lo_executing.toString().contains("Service: echo\nAddress: a, b\nObject: x"), lo_executing.toString());
		// The clone shares the service reference instead of holding a copy.
		assertSame(lo_executing.io_service, lo_executing.clone().io_service);
	}
}
