/*
 * Frames a payload and unframes it again, then checks the errors unframing reports. A frame is
 * SYN, the payload with escapes, ETB and a 2-byte CRC.
 */
package lib.device.pinpad;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import lib.comm.VeSCommSocket;

class VeSPinpadCompartilhadoFrameTest {
	@Test
	void FrameIdaEVolta() throws Exception {
		VeSPinpadCompartilhado lo_pinpad = new VeSPinpadCompartilhado(false, new VeSCommSocket(new String[] {"<c><is_host>127.0.0.1</is_host><in_port>1</in_port></c>"}, null), new PinpadJanela(), PinpadConfiguracaoComunicacao.createDefault());
		byte[] lh_payload = {'D', 'S', 'P', 0x13, 0x16, 0x17, 'A'};
		byte[] lh_frame = lo_pinpad.SendBufferFormat(lh_payload);
		// Each of 0x13, 0x16 and 0x17 goes out as 0x13 followed by the byte plus 0x20; only the
		// first 12 bytes are compared, which leaves out the two CRC bytes.
		assertArrayEquals(new byte[] {0x16, 'D', 'S', 'P', 0x13, 0x33, 0x13, 0x36, 0x13, 0x37, 'A', 0x17}, java.util.Arrays.copyOf(lh_frame, 12));
		assertArrayEquals(lh_payload, lo_pinpad.ReceiveBufferUnformat(lh_frame));

		// Flipping a bit in the last CRC byte gives a CRC error, cutting the frame before its CRC
		// gives underflow, and a lone 0x04 (EOT) reads as an operator cancel.
		lh_frame[lh_frame.length - 1] ^= 1;
		assertThrows(VeSPinpadCompartilhado.VeSPinpadCompartilhadoCrcErrorException.class, () -> lo_pinpad.ReceiveBufferUnformat(lh_frame));
		assertThrows(VeSPinpadCompartilhado.VeSPinpadCompartilhadoUnderflowErrorException.class, () -> lo_pinpad.ReceiveBufferUnformat(java.util.Arrays.copyOf(lh_frame, 12)));
		assertThrows(VeSPinpadCompartilhado.VeSPinpadCompartilhadoCanceledByOperatorException.class, () -> lo_pinpad.ReceiveBufferUnformat(new byte[] {4}));
	}
}
