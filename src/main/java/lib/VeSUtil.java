package lib;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;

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
}
