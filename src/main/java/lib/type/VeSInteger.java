package lib.type;

import java.math.BigInteger;

/**
 * An integer of any size.
 */
public class VeSInteger extends BigInteger
{
	private static final long serialVersionUID = 1L;

	public static final VeSInteger ZERO = new VeSInteger(0L);

	public VeSInteger(String as_value)
	{
		super(as_value);
	}

	public VeSInteger(String as_value, int an_radix)
	{
		super(as_value, an_radix);
	}

	public VeSInteger(long an_value)
	{
		super(String.valueOf(an_value));
	}

	/**
	 * The integer part of the number.
	 */
	public VeSInteger(java.math.BigDecimal an_value)
	{
		super(an_value.toBigInteger().toString());
	}
}
