package lib.database;

/**
 * A parameter file that is not named or cannot be opened.
 */
public class VeSDatabaseFileParameterException extends VeSDatabaseParameterException {
    private static final long serialVersionUID = 1L;

    public VeSDatabaseFileParameterException(String as_message) {
        super(as_message);
    }

    public VeSDatabaseFileParameterException(String as_message, Throwable ao_cause) {
        super(as_message, ao_cause);
    }
}
