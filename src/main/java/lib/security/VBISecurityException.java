package lib.security;

import lib.type.VeSException;

/**
 * A cryptographic operation that failed, with the JDK's exception as its cause.
 */
public class VBISecurityException extends VeSException {
	private static final long serialVersionUID = 1L;

	public VBISecurityException(Throwable ao_cause) {
		super(ao_cause);
	}
}
