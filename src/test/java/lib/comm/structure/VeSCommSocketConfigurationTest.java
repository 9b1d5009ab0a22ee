/*
 * Builds a VeSCommSocketConfiguration from the SS_XML_SEMENTE template with host, port and mode
 * filled in, and checks the values the template leaves in the other fields. It then compares that
 * object with one from the boolean constructor filled field by field, and shows that truncated XML
 * is refused.
 */
package lib.comm.structure;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import lib.type.VeSInteger;
import lib.xml.VBIXmlException;

class VeSCommSocketConfigurationTest {
	@Test
	void ReadFromSeed() throws Exception {
		// The template's empty host, port and mode elements are filled by plain string
		// replacement, so the template must hold each as an empty element pair.
		VeSCommSocketConfiguration lo_cfg = new VeSCommSocketConfiguration(VeSCommSocketConfiguration.SS_XML_SEMENTE
				.replace("></is_host>", ">10.0.0.1</is_host>").replace("></in_port>", ">6000</in_port>").replace("></in_mode>", ">8</in_mode>"));
		assertEquals("10.0.0.1:6000(8)", lo_cfg.toString());
		assertEquals(Boolean.TRUE, lo_cfg.ib_certificate_self_signed);
		assertEquals(Boolean.FALSE, lo_cfg.ib_secure_socket_layer);
		assertNull(lo_cfg.in_x121_caller);
		assertNull(lo_cfg.in_reconnect_automatic_delay);
		assertNull(lo_cfg.in_denial_of_service);
		assertEquals(new VeSInteger(3000), lo_cfg.in_reconnect_wait_time);
		assertEquals(16384, lo_cfg.in_receive_buffer_length);
		assertFalse(lo_cfg.ib_trace);
		// The send buffer takes the same 16384 as the receive buffer.
		assertTrue(lo_cfg.toStringAll().contains("Send Buffer Length: 16384"));

		VeSCommSocketConfiguration lo_default = new VeSCommSocketConfiguration(true);
		// The two differ until host, port and mode are copied, and after that they compare equal.
		assertNotEquals(lo_cfg, lo_default);
		lo_default.is_host = "10.0.0.1";
		lo_default.in_port = new VeSInteger(6000);
		lo_default.in_mode = new VeSInteger(8);
		assertEquals(lo_cfg, lo_default);
		assertEquals(lo_cfg, lo_cfg.clone());

		// XML cut off inside an element raises the XML exception rather than leaving fields unset.
		assertThrows(VBIXmlException.class, () -> new VeSCommSocketConfiguration("<VeSCommSocketConfiguration><is_host>"));
	}
}
