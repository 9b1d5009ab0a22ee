package lib.trace;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import lib.VeSUtil;
import lib.xml.VBIXmlException;

/**
 * A trace file. Its configuration is an XML text whose elements are named after the public fields:
 * the file's name, its maximum size in bytes (when a write passes it the file starts anew), whether a
 * trace's first write appends to the file or starts it anew, and whether the trace is active. While active, each text it
 * is given is written to the file as it stands.
 */
public class VBITrace {
	public String is_filename;
	public Long in_filesize_maximum;
	public Boolean ib_append;
	public Boolean ib_active;
	private boolean ib_written;

	public VBITrace(String as_xml) {
		try {
			VeSUtil.XmlToFields(this, as_xml);
		}
		catch (VBIXmlException lo_exception) {
			throw new IllegalArgumentException(lo_exception.getMessage(), lo_exception);
		}
	}

	public boolean Enabled() {
		return Boolean.TRUE.equals(ib_active);
	}

	public void Enable(boolean ab_enable) {
		ib_active = ab_enable;
	}

	/**
	 * The level tells how much the text matters; every level is written.
	 */
	public synchronized void Trace(byte[] ah_trace, int an_level) {
		if (!Enabled())
			return;
		File lo_file = new File(is_filename);
		try (FileOutputStream lo_stream = new FileOutputStream(lo_file, (ib_written || Boolean.TRUE.equals(ib_append)) && (in_filesize_maximum == null || lo_file.length() + ah_trace.length <= in_filesize_maximum))) {
			lo_stream.write(ah_trace);
			ib_written = true;
		}
		catch (IOException lo_exception) {
			throw new IllegalStateException("Trace file " + is_filename + ": " + lo_exception.getMessage(), lo_exception);
		}
	}
}
