package lib;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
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

import lib.xml.VBIXmlException;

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

	private static final Map<Class<?>, Class<?>> PRIMITIVE_WRAPPER = Map.of(boolean.class, Boolean.class, int.class, Integer.class, long.class, Long.class);

	/**
	 * Fills the public fields of the object from the XML's leaf elements named after them. The
	 * text is converted by the field's type (byte[] from hex); an element left empty sets null,
	 * and a field with no element keeps its value.
	 */
	public static void XmlToFields(Object ao_object, String as_xml) throws VBIXmlException
	{
		try
		{
			Element lo_root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(as_xml.getBytes("UTF-8"))).getDocumentElement();
			for (Field lo_field : ao_object.getClass().getFields())
			{
				Element lo_element = (Element) lo_root.getElementsByTagName(lo_field.getName()).item(0);
				if (lo_element == null || Modifier.isStatic(lo_field.getModifiers()) || Modifier.isFinal(lo_field.getModifiers()))
					continue;
				String ls_text = lo_element.getTextContent().trim();
				Class<?> lo_type = PRIMITIVE_WRAPPER.getOrDefault(lo_field.getType(), lo_field.getType());
				if (ls_text.isEmpty())
				{
					if (!lo_field.getType().isPrimitive())
						lo_field.set(ao_object, null);
				}
				else
					lo_field.set(ao_object, lo_type == byte[].class ? HexaToByte(ls_text) : lo_type.getConstructor(String.class).newInstance(ls_text));
			}
		}
		catch (Exception lo_exception)
		{
			throw new VBIXmlException("Invalid XML configuration: " + lo_exception.getMessage(), lo_exception);
		}
	}

	/**
	 * The elements of the array, of any component type, joined by ", "; "null" for no array.
	 */
	public static String ArrayToString(Object ao_array)
	{
		return ArrayToString(ao_array, ", ");
	}

	public static String ArrayToString(Object ao_array, String as_separator)
	{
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
	public static <T> T[] ArrayNullRemove(T[] ao_array)
	{
		return Arrays.stream(ao_array).filter(Objects::nonNull).toArray(ln_length -> (T[]) Array.newInstance(ao_array.getClass().getComponentType(), ln_length));
	}

	public static boolean NullEquals(Object ao_1, Object ao_2)
	{
		return Objects.equals(ao_1, ao_2);
	}

	// The boolean of ObjectToByte and ByteToObject tells that the bytes are compressed (Deflater).
	public static byte[] ObjectToByte(Object ao_object, boolean ab_compress) throws IOException
	{
		ByteArrayOutputStream lo_bytes = new ByteArrayOutputStream();
		try (OutputStream lo_output = ab_compress ? new DeflaterOutputStream(lo_bytes) : lo_bytes; ObjectOutputStream lo_object = new ObjectOutputStream(lo_output))
		{
			lo_object.writeObject(ao_object);
		}
		return lo_bytes.toByteArray();
	}

	public static Object ByteToObject(byte[] ah_bytes, boolean ab_compress) throws IOException, ClassNotFoundException
	{
		InputStream lo_bytes = new ByteArrayInputStream(ah_bytes);
		try (ObjectInputStream lo_object = new ObjectInputStream(ab_compress ? new InflaterInputStream(lo_bytes) : lo_bytes))
		{
			return lo_object.readObject();
		}
	}
}
