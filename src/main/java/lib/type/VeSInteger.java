package lib.type;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Arrays;

/**
 * An integer of any size.
 */
public class VeSInteger extends BigInteger {
	private static final long serialVersionUID = 1L;

	public static final VeSInteger ZERO = new VeSInteger(0L);

	public VeSInteger(String as_value) {
		super(as_value);
	}

	public VeSInteger(String as_value, int an_radix) {
		super(as_value, an_radix);
	}

	public VeSInteger(long an_value) {
		super(String.valueOf(an_value));
	}

	public static final VeSInteger ONE = new VeSInteger(1L);

	public static final VeSInteger TWO = new VeSInteger(2L);

	public static final VeSInteger ONE_NEGATIVE = new VeSInteger(-1L);

	public int compareTo(long an_value) {
		return compareTo(BigInteger.valueOf(an_value));
	}

	/**
	 * The plain decimal text, "7" for 7, that a mask such as "00" can then be applied to.
	 */
	public String format() {
		return toString();
	}

	/**
	 * The two's-complement value in exactly the given number of bytes, high byte first: 900 in 4
	 * bytes is 00 00 03 84. A value too big keeps its low bytes.
	 */
	public byte[] toByteArray(int an_length) {
		byte[] lh_value = toByteArray();
		byte[] lh_result = new byte[an_length];
		Arrays.fill(lh_result, (byte) (signum() < 0 ? -1 : 0));
		int ln_copy = Math.min(an_length, lh_value.length);
		System.arraycopy(lh_value, lh_value.length - ln_copy, lh_result, an_length - ln_copy, ln_copy);
		return lh_result;
	}

	/**
	 * The integer part of the number.
	 */
	public VeSInteger(BigDecimal an_value) {
		super(an_value.toBigInteger().toString());
	}
}
