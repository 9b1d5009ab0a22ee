package lib.database;

/**
 * A failure of the database layer: its parameters or its SQL.
 */
public class VeSDatabaseException extends Exception {
    private static final long serialVersionUID = 1L;

    public VeSDatabaseException(String as_message) {
        super(as_message);
    }

    public VeSDatabaseException(String as_message, Throwable ao_cause) {
        super(as_message, ao_cause);
    }

    public VeSDatabaseException(Throwable ao_cause) {
        super(ao_cause);
    }
}
