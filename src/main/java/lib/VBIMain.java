package lib;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Properties;

/**
 * What the running application and its host are. The application's name and version come from the
 * system properties "application.name" and "application.version"; when they are not set, from the
 * resource lib/VBIMain.properties that the build writes with the library's own name and version.
 */
public class VBIMain {
	public static final String HOST_NAME;
	public static final byte[] HOST_HARDWARE_ADDRESS;
	private static final Properties APPLICATION = new Properties();

	static {
		String ls_host = null;
		byte[] lh_address = null;
		try {
			ls_host = InetAddress.getLocalHost().getHostName();
			for (NetworkInterface lo_interface : Collections.list(NetworkInterface.getNetworkInterfaces()))
				if (lh_address == null)
					lh_address = lo_interface.getHardwareAddress();
		}
		catch (Exception lo_exception) {
			VBI.Trace("host " + lo_exception);
		}
		HOST_NAME = ls_host;
		HOST_HARDWARE_ADDRESS = lh_address;
		try (InputStream lo_stream = VBIMain.class.getResourceAsStream("VBIMain.properties")) {
			APPLICATION.load(lo_stream);
		}
		catch (Exception lo_exception) {
			throw new ExceptionInInitializerError(lo_exception);
		}
	}

	public static String ApplicationNameGet() {
		return System.getProperty("application.name", APPLICATION.getProperty("application.name"));
	}

	public static String ApplicationVersionGet() {
		return System.getProperty("application.version", APPLICATION.getProperty("application.version"));
	}
}
