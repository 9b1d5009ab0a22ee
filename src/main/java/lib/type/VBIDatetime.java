package lib.type;

import java.sql.Timestamp;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * A date and time.
 */
public class VBIDatetime
{
	/**
	 * The time from one date and time to another.
	 */
	public static class VBIDatetimeDifference
	{
		public final long in_milliseconds;

		public VBIDatetimeDifference(long an_milliseconds)
		{
			in_milliseconds = an_milliseconds;
		}
	}

	public LocalDateTime in_datetime;

	/**
	 * Now.
	 */
	public VBIDatetime()
	{
		in_datetime = LocalDateTime.now();
	}

	/**
	 * A date as yyyyMMdd, "00010101" for January 1st of the year 1, at midnight.
	 */
	public VBIDatetime(String as_date)
	{
		in_datetime = LocalDate.parse(as_date, DateTimeFormatter.BASIC_ISO_DATE).atStartOfDay();
	}

	public VBIDatetime(Timestamp ao_timestamp)
	{
		in_datetime = ao_timestamp.toLocalDateTime();
	}

	/**
	 * The time from the given date and time to this one: positive when this one is later.
	 */
	public VBIDatetimeDifference Difference(VBIDatetime ad_datetime)
	{
		return new VBIDatetimeDifference(Duration.between(ad_datetime.in_datetime, in_datetime).toMillis());
	}

	@Override
	public String toString()
	{
		return in_datetime.toString();
	}
}
