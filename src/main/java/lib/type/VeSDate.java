package lib.type;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;

/**
 * A date and time as java.util.Date holds it, to the millisecond.
 */
public class VeSDate extends Date {
	private static final long serialVersionUID = 1L;

	/**
	 * The date and time in this machine's time zone.
	 */
	public VeSDate(LocalDateTime ad_datetime) {
		super(ad_datetime.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
	}
}
