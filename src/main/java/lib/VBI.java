package lib;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The library's own trace: short texts that tell what a class did, written to the log at debug level.
 */
public class VBI {
	private static final Logger LOGGER = LoggerFactory.getLogger(VBI.class);

	public static void Trace(String as_info) {
		LOGGER.debug(as_info);
	}
}
