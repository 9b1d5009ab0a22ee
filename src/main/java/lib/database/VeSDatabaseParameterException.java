/*
 * Carries a message, or a message and its cause, to the caller when connection parameters are
 * missing, wrong or unreadable.
 */
package lib.database;

/**
 * Connection parameters that are missing, wrong or unreadable.
 */
public class VeSDatabaseParameterException extends VeSDatabaseException {
    private static final long serialVersionUID = 1L;

    public VeSDatabaseParameterException(String as_message) {
        super(as_message);
    }

    public VeSDatabaseParameterException(String as_message, Throwable ao_cause) {
        super(as_message, ao_cause);
    }
}
