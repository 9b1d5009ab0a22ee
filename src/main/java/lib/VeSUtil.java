package lib;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.StringJoiner;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

import lib.type.VeSInteger;
import lib.xml.VBIXmlException;

/**
 * Static helpers shared by the library's classes.
 */
public class VeSUtil {
	/**
	 * True when the text holds one digit or more and nothing else.
	 */
	public static boolean Decimal(String as_text) {
		return as_text != null && as_text.matches("[0-9]+");
	}

	/**
	 * "0A1F" gives the bytes 0x0A 0x1F.
	 */
	public static byte[] HexaToByte(String as_hexa) {
		byte[] lh_byte = new byte[as_hexa.length() / 2];
		for (int ln_1 = 0; ln_1 < lh_byte.length; ln_1++)
			lh_byte[ln_1] = (byte) Integer.parseInt(as_hexa.substring(ln_1 * 2, ln_1 * 2 + 2), 16);
		return lh_byte;
	}

	/**
	 * Each byte as two upper-case hex digits.
	 */
	public static String ByteToHexa(byte[] ah_byte) {
		StringBuilder lo_hexa = new StringBuilder();
		for (byte lh_byte : ah_byte)
			lo_hexa.append(String.format("%02X", lh_byte & 0xFF));
		return lo_hexa.toString();
	}

	private static final Map<Class<?>, Class<?>> PRIMITIVE_WRAPPER = Map.of(boolean.class, Boolean.class, int.class, Integer.class, long.class, Long.class);

	/**
	 * Fills the public fields of the object from the XML's leaf elements named after them. The
	 * text is converted by the field's type (byte[] from hex); an element left empty sets null,
	 * and a field with no element keeps its value.
	 */
	public static void XmlToFields(Object ao_object, String as_xml) throws VBIXmlException {
		try {
			Element lo_root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(as_xml.getBytes("UTF-8"))).getDocumentElement();
			for (Field lo_field : ao_object.getClass().getFields()) {
				Element lo_element = (Element) lo_root.getElementsByTagName(lo_field.getName()).item(0);
				if (lo_element == null || Modifier.isStatic(lo_field.getModifiers()) || Modifier.isFinal(lo_field.getModifiers()))
					continue;
				String ls_text = lo_element.getTextContent().trim();
				Class<?> lo_type = PRIMITIVE_WRAPPER.getOrDefault(lo_field.getType(), lo_field.getType());
				if (ls_text.isEmpty()) {
					if (!lo_field.getType().isPrimitive())
						lo_field.set(ao_object, null);
				}
				else
					lo_field.set(ao_object, lo_type == byte[].class ? HexaToByte(ls_text) : lo_type.getConstructor(String.class).newInstance(ls_text));
			}
		}
		catch (Exception lo_exception) {
			throw new VBIXmlException("Invalid XML configuration: " + lo_exception.getMessage(), lo_exception);
		}
	}

	/**
	 * The elements of the array, of any component type, joined by ", "; "null" for no array.
	 */
	public static String ArrayToString(Object ao_array) {
		return ArrayToString(ao_array, ", ");
	}

	public static String ArrayToString(Object ao_array, String as_separator) {
		if (ao_array == null)
			return "null";
		StringJoiner lo_joiner = new StringJoiner(as_separator);
		for (int ln_1 = 0; ln_1 < Array.getLength(ao_array); ln_1++)
			lo_joiner.add(String.valueOf(Array.get(ao_array, ln_1)));
		return lo_joiner.toString();
	}

	/**
	 * A copy of the array, of the same component type, without its null elements.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T[] ArrayNullRemove(T[] ao_array) {
		return Arrays.stream(ao_array).filter(Objects::nonNull).toArray(ln_length -> (T[]) Array.newInstance(ao_array.getClass().getComponentType(), ln_length));
	}

	public static boolean NullEquals(Object ao_1, Object ao_2) {
		return Objects.equals(ao_1, ao_2);
	}

	// The boolean of ObjectToByte and ByteToObject tells that the bytes are compressed (Deflater).
	public static byte[] ObjectToByte(Object ao_object, boolean ab_compress) throws IOException {
		ByteArrayOutputStream lo_bytes = new ByteArrayOutputStream();
		try (OutputStream lo_output = ab_compress ? new DeflaterOutputStream(lo_bytes) : lo_bytes; ObjectOutputStream lo_object = new ObjectOutputStream(lo_output)) {
			lo_object.writeObject(ao_object);
		}
		return lo_bytes.toByteArray();
	}

	public static Object ByteToObject(byte[] ah_bytes, boolean ab_compress) throws IOException, ClassNotFoundException {
		InputStream lo_bytes = new ByteArrayInputStream(ah_bytes);
		try (ObjectInputStream lo_object = new ObjectInputStream(ab_compress ? new InflaterInputStream(lo_bytes) : lo_bytes)) {
			return lo_object.readObject();
		}
	}

	public static String ByteToHexa(byte ah_byte) {
		return ByteToHexa(new byte[] { ah_byte });
	}

	/**
	 * The bytes from the first offset up to, not including, the second, as hex.
	 */
	public static String ByteToHexa(byte[] ah_byte, int an_from, int an_to) {
		return ByteToHexa(Arrays.copyOfRange(ah_byte, an_from, an_to));
	}

	/**
	 * The bytes hold hex text, "0A1F" gives 0x0A 0x1F.
	 */
	public static byte[] HexaToByte(byte[] ah_hexa) {
		return HexaToByte(ah_hexa, 0, ah_hexa.length);
	}

	/**
	 * The hex text held from the first character offset up to, not including, the second:
	 * (buffer, 0, 16) gives 8 bytes.
	 */
	public static byte[] HexaToByte(byte[] ah_hexa, int an_from, int an_to) {
		return HexaToByte(new String(ah_hexa, an_from, an_to - an_from, StandardCharsets.ISO_8859_1));
	}

	/**
	 * The two arrays, of one element type, joined in a new array of that type.
	 */
	public static Object ArrayConcatenate(Object ao_first, Object ao_second) {
		int ln_first = Array.getLength(ao_first);
		int ln_second = Array.getLength(ao_second);
		Object lo_array = Array.newInstance(ao_first.getClass().getComponentType(), ln_first + ln_second);
		System.arraycopy(ao_first, 0, lo_array, 0, ln_first);
		System.arraycopy(ao_second, 0, lo_array, ln_first, ln_second);
		return lo_array;
	}

	/**
	 * A new array with the elements from the first index up to, not including, the second.
	 */
	public static Object ArrayTruncate(Object ao_array, int an_from, int an_to) {
		Object lo_array = Array.newInstance(ao_array.getClass().getComponentType(), an_to - an_from);
		System.arraycopy(ao_array, an_from, lo_array, 0, an_to - an_from);
		return lo_array;
	}

	/**
	 * Where the bytes first occur in the array; 0 when the array starts with them, -1 when absent.
	 */
	public static int ArrayIndexOf(byte[] ah_array, byte[] ah_search) {
		return ArrayIndexOf(ah_array, ah_search, 0);
	}

	/**
	 * Where the bytes first occur in the array at or after the start, or -1.
	 */
	public static int ArrayIndexOf(byte[] ah_array, byte[] ah_search, int an_start) {
		for (int ln_1 = Math.max(0, an_start); ln_1 <= ah_array.length - ah_search.length; ln_1++)
			if (Arrays.equals(ah_array, ln_1, ln_1 + ah_search.length, ah_search, 0, ah_search.length))
				return ln_1;
		return -1;
	}

	/**
	 * The same as ArrayIndexOf(byte[], byte[], int).
	 */
	public static int IndexOf(byte[] ah_array, byte[] ah_search, int an_start) {
		return ArrayIndexOf(ah_array, ah_search, an_start);
	}

	/**
	 * True when the text holds one hex digit or more and nothing else.
	 */
	public static boolean Hexadecimal(String as_text) {
		return as_text != null && as_text.matches("[0-9A-Fa-f]+");
	}

	/**
	 * The bytes from the offset, as many as the length, read as UTF-8 text.
	 */
	public static String converterUTF8(byte[] ah_byte, int an_offset, int an_length) {
		return new String(ah_byte, an_offset, an_length, StandardCharsets.UTF_8);
	}

	/**
	 * The GTIN-13 check digit of the first 12 digits: weights 1 and 3 alternate from the left, and
	 * the digit brings the sum up to a multiple of 10. "400638133393" gives "1".
	 */
	public static String DigitoGtinCalcular(String as_digits) {
		int ln_sum = 0;
		for (int ln_1 = 0; ln_1 < as_digits.length(); ln_1++)
			ln_sum += (as_digits.charAt(ln_1) - '0') * ((as_digits.length() - ln_1) % 2 == 0 ? 1 : 3);
		return String.valueOf((10 - ln_sum % 10) % 10);
	}

	/**
	 * An ABECS AID record index of two characters: a digit or a letter (A = 10 ... Z = 35) for the
	 * tens, then a digit. "07" gives 7 and "A0" gives 100.
	 */
	public static VeSInteger AidAbecsStrToIntGet(String as_index) {
		return new VeSInteger(Character.digit(as_index.charAt(0), 36) * 10L + Character.digit(as_index.charAt(1), 10));
	}

	/**
	 * Sets each flag of the array from the character in its position, '1' true and else false;
	 * flags past the end of the text keep their value. Returns the array.
	 */
	public static boolean[] StringToBoolean(String as_text, boolean[] ab_flag) {
		for (int ln_1 = 0; ln_1 < Math.min(as_text.length(), ab_flag.length); ln_1++)
			ab_flag[ln_1] = as_text.charAt(ln_1) == '1';
		return ab_flag;
	}

	/**
	 * One byte a flag, 1 for true and 0 for false.
	 */
	public static byte[] BooleanToByte(boolean[] ab_flag) {
		byte[] lh_byte = new byte[ab_flag.length];
		for (int ln_1 = 0; ln_1 < ab_flag.length; ln_1++)
			lh_byte[ln_1] = (byte) (ab_flag[ln_1] ? 1 : 0);
		return lh_byte;
	}

	/**
	 * The bytes of the first array each XORed with the byte at the same position of the second.
	 */
	public static byte[] CompareXORResults(byte[] ah_first, byte[] ah_second) {
		byte[] lh_result = new byte[ah_first.length];
		for (int ln_1 = 0; ln_1 < ah_first.length; ln_1++)
			lh_result[ln_1] = (byte) (ah_first[ln_1] ^ ah_second[ln_1]);
		return lh_result;
	}
}
