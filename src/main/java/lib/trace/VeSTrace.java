package lib.trace;

import java.time.LocalDateTime;

/**
 * A trace file of a process: its file name takes the given suffix, and each line tells the time,
 * the process and what it did.
 */
public class VeSTrace extends VBITrace {
	public VeSTrace(String as_xml, String as_suffix) {
		super(as_xml);
		is_filename += as_suffix;
	}

	public void Enabled(boolean ab_enable) {
		Enable(ab_enable);
	}

	public void Trace(String as_process, String as_information) {
		Trace((LocalDateTime.now() + " " + as_process + ": " + as_information + "\n").getBytes(), 8);
	}

	/**
	 * Ends the trace: nothing more is written.
	 */
	@Override
	public void finalize() {
		Enable(false);
	}
}
