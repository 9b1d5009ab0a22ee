/*
 * Holds the settings that every link shares, as public fields. The String constructor fills them
 * by name through VeSUtil.XmlToFields, and because that looks up the fields of the runtime class,
 * a subclass's own public fields are filled too. The no-argument constructor leaves everything
 * null or false, and the boolean one sets the defaults whatever its argument.
 */
package lib.comm.structure;

import java.io.Serializable;

import lib.VeSUtil;
import lib.type.VeSInteger;
import lib.xml.VBIXmlException;

/**
 * The settings that every link has. Times are in milliseconds.
 */
public class VeSCommConfiguration implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * This field gets no default, so it stays null unless the XML sets it.
	 */
	public VeSInteger in_connection_maximum;
	public VeSInteger in_reconnect_automatic_delay;
	public VeSInteger in_reconnect_wait_time;
	public VeSInteger in_break_idle_time;
	public VeSInteger in_connect_timeout;
	public VeSInteger in_denial_of_service;
	/**
	 * Filled through Integer's String constructor; an empty element sets it to null.
	 */
	public Integer in_receive_buffer_length;
	public Integer in_send_buffer_length;
	/**
	 * A primitive, so an empty element leaves it unchanged; text is read by Boolean's String
	 * constructor, and only "true" in any case gives true.
	 */
	public boolean ib_trace;

	public VeSCommConfiguration() {
	}

	/**
	 * The default settings.
	 */
	public VeSCommConfiguration(boolean ab_run) {
		in_reconnect_automatic_delay = VeSInteger.ZERO;
		// 3000 ms, so three seconds.
		in_reconnect_wait_time = new VeSInteger(3000);
		in_break_idle_time = VeSInteger.ZERO;
		// Zero means no limit for VeSCommSocket's connect or accept.
		in_connect_timeout = VeSInteger.ZERO;
		in_denial_of_service = new VeSInteger(1000);
		in_receive_buffer_length = 64;
		in_send_buffer_length = 64;
		ib_trace = false;
	}

	/**
	 * The settings read from the XML: the public fields of the object's class from the elements
	 * named after them.
	 */
	public VeSCommConfiguration(String as_configuration) throws VBIXmlException {
		// Any parse or conversion failure comes out as a VBIXmlException.
		VeSUtil.XmlToFields(this, as_configuration);
	}

	public String toStringAll() {
		return "Connection Maximum: " + in_connection_maximum + "\n" +
		"Reconnect Automatic Delay: " + in_reconnect_automatic_delay + "\n" +
		"Reconnect Wait Time: " + in_reconnect_wait_time + "\n" +
		"Break Idle Time: " + in_break_idle_time + "\n" +
		"Connect Timeout: " + in_connect_timeout + "\n" +
		"Denial Of Service: " + in_denial_of_service + "\n" +
		"Receive Buffer Length: " + in_receive_buffer_length + "\n" +
		"Send Buffer Length: " + in_send_buffer_length + "\n" +
		"Trace: " + ib_trace;
	}
}
