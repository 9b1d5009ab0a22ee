package lib.type;

import java.sql.Timestamp;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;
import java.time.format.SignStyle;
import java.time.temporal.ChronoField;

/**
 * A date and time.
 */
public class VBIDatetime {
	/**
	 * The time from one date and time to another.
	 */
	public static class VBIDatetimeDifference {
		public final long in_milliseconds;

		public VBIDatetimeDifference(long an_milliseconds) {
			in_milliseconds = an_milliseconds;
		}
	}

	public LocalDateTime in_datetime;
	private String is_mask;

	/**
	 * Now.
	 */
	public VBIDatetime() {
		in_datetime = LocalDateTime.now();
	}

	/**
	 * A date as yyyyMMdd, "00010101" for January 1st of the year 1, at midnight.
	 */
	public VBIDatetime(String as_date) {
		in_datetime = LocalDate.parse(as_date, DateTimeFormatter.BASIC_ISO_DATE).atStartOfDay();
	}

	public VBIDatetime(Timestamp ao_timestamp) {
		in_datetime = ao_timestamp.toLocalDateTime();
	}

	/**
	 * The time from the given date and time to this one: positive when this one is later.
	 */
	public VBIDatetimeDifference Difference(VBIDatetime ad_datetime) {
		return new VBIDatetimeDifference(Duration.between(ad_datetime.in_datetime, in_datetime).toMillis());
	}

	@Override
	public String toString() {
		return in_datetime.toString();
	}

	/**
	 * A date and time written with the mask, in the letters of java.time.format.DateTimeFormatter:
	 * "yyMMdd", "yyMMddHHmmss", "ddMMyyyySS" (SS: hundredths of a second). A mask that starts with
	 * "Gyyyy" takes the year with its sign, "-00010101". A text that doesn't fit the mask throws
	 * IllegalArgumentException.
	 */
	public VBIDatetime(String as_value, String as_mask) {
		try {
			in_datetime = LocalDateTime.parse(as_value, Formatter(as_mask));
		}
		catch (DateTimeParseException lo_exception) {
			throw new IllegalArgumentException(lo_exception.getMessage(), lo_exception);
		}
		is_mask = as_mask;
	}

	/**
	 * True when the text is a valid date and time written with the mask.
	 */
	public static boolean Datetime(String as_value, String as_mask) {
		try {
			return new VBIDatetime(as_value, as_mask) != null;
		}
		catch (RuntimeException lo_exception) {
			return false;
		}
	}

	public String toString(String as_mask) {
		return in_datetime.format(Formatter(as_mask));
	}

	/**
	 * Written with the mask it was read with.
	 */
	public String toStringWithMask() {
		return toString(is_mask);
	}

	private static DateTimeFormatter Formatter(String as_mask) {
		DateTimeFormatterBuilder lo_builder = new DateTimeFormatterBuilder();
		int ln_year = as_mask.indexOf("yyyy");
		if (ln_year >= 0) {
			boolean lb_sign = as_mask.startsWith("G", ln_year - 1);
			lo_builder.appendPattern(as_mask.substring(0, lb_sign ? ln_year - 1 : ln_year)).appendValue(ChronoField.YEAR, 4, 4, lb_sign ? SignStyle.NORMAL : SignStyle.NOT_NEGATIVE);
			as_mask = as_mask.substring(ln_year + 4);
		}
		return lo_builder.appendPattern(as_mask.replace('y', 'u')).parseDefaulting(ChronoField.HOUR_OF_DAY, 0).parseDefaulting(ChronoField.MINUTE_OF_HOUR, 0).parseDefaulting(ChronoField.SECOND_OF_MINUTE, 0).toFormatter().withResolverStyle(ResolverStyle.STRICT);
	}
}
