package lib;

/**
 * Static helpers shared by the library's classes.
 */
public class VeSUtil
{
	/**
	 * True when the text holds one digit or more and nothing else.
	 */
	public static boolean Decimal(String as_text)
	{
		return as_text != null && as_text.matches("[0-9]+");
	}

	/**
	 * "0A1F" gives the bytes 0x0A 0x1F.
	 */
	public static byte[] HexaToByte(String as_hexa)
	{
		byte[] lh_byte = new byte[as_hexa.length() / 2];
		for (int ln_1 = 0; ln_1 < lh_byte.length; ln_1++)
			lh_byte[ln_1] = (byte) Integer.parseInt(as_hexa.substring(ln_1 * 2, ln_1 * 2 + 2), 16);
		return lh_byte;
	}

	/**
	 * Each byte as two upper-case hex digits.
	 */
	public static String ByteToHexa(byte[] ah_byte)
	{
		StringBuilder lo_hexa = new StringBuilder();
		for (byte lh_byte : ah_byte)
			lo_hexa.append(String.format("%02X", lh_byte & 0xFF));
		return lo_hexa.toString();
	}
}
