package lib.type;

import java.math.BigDecimal;

/**
 * A decimal number, such as an amount of money.
 */
public class VeSDecimal extends BigDecimal {
	private static final long serialVersionUID = 1L;

	public static final VeSDecimal ZERO = new VeSDecimal("0");

	/**
	 * A text that holds no number throws NumberFormatException.
	 */
	public VeSDecimal(String as_value) {
		super(as_value);
	}

	/**
	 * Compares with the double as it is written, so 9999999999.99 is that decimal and not its
	 * nearest binary value.
	 */
	public int compareTo(double an_value) {
		return compareTo(BigDecimal.valueOf(an_value));
	}
}
