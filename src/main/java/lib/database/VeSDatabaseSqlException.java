package lib.database;

/**
 * An SQL failure. Its code is 300000 plus the database's own error code, or 0 when there is none.
 */
public class VeSDatabaseSqlException extends VeSDatabaseException {
    private static final long serialVersionUID = 1L;

    public final int in_code;

    public VeSDatabaseSqlException(String as_message) {
        this(as_message, null, 0);
    }

    public VeSDatabaseSqlException(Throwable ao_cause) {
        super(ao_cause);
        in_code = 0;
    }

    public VeSDatabaseSqlException(String as_message, Throwable ao_cause) {
        this(as_message, ao_cause, 0);
    }

    public VeSDatabaseSqlException(String as_message, Throwable ao_cause, int an_code) {
        super(as_message, ao_cause);
        in_code = an_code;
    }
}
