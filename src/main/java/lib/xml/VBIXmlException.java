package lib.xml;

/**
 * An XML text that could not be read.
 */
public class VBIXmlException extends Exception {
	private static final long serialVersionUID = 1L;

	public VBIXmlException(String as_message, Throwable ao_cause) {
		super(as_message, ao_cause);
	}
}
