package lib.type;

/**
 * Base of the library's checked exceptions. The message-plus-code form keeps a numeric code that
 * lets callers tell failures apart; the other forms leave it 0.
 */
public class VeSException extends Exception {
	private static final long serialVersionUID = 1L;

	public final int in_code;

	public VeSException(String as_message) {
		this(as_message, 0);
	}

	public VeSException(Throwable ao_cause) {
		super(ao_cause);
		in_code = 0;
	}

	public VeSException(String as_message, Throwable ao_cause) {
		super(as_message, ao_cause);
		in_code = 0;
	}

	public VeSException(String as_message, int an_code) {
		super(as_message);
		in_code = an_code;
	}
}
