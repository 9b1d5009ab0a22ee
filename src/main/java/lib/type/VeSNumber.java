package lib.type;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Numbers written through a mask in the form of java.text.DecimalFormat: "000" writes 7 as "007".
 */
public class VeSNumber {
	public static String format(Number an_number, String as_mask) {
		return new DecimalFormat(as_mask, DecimalFormatSymbols.getInstance(Locale.ROOT)).format(an_number);
	}

	/**
	 * The text must hold a number, "7" or "7.5".
	 */
	public static String format(String as_number, String as_mask) {
		return format(new BigDecimal(as_number.trim()), as_mask);
	}

	/**
	 * The number counted in units of ten to the exponent, through the mask: an exponent of -2
	 * counts cents, so 12.34 with "000000000000" gives "000000001234".
	 */
	public static String format(VeSDecimal an_number, String as_mask, int an_exponent) {
		return format(an_number.movePointLeft(an_exponent), as_mask);
	}
}
