package lib.database;

import java.sql.SQLException;

/**
 * A call made without a connection, or one whose connection was lost.
 */
public class VBIDatabaseNotConnectedException extends VeSDatabaseSqlException {
    private static final long serialVersionUID = 1L;

    public VBIDatabaseNotConnectedException(String as_message) {
        super(as_message);
    }

    public VBIDatabaseNotConnectedException(SQLException ao_cause, int an_code) {
        super(ao_cause.getMessage(), ao_cause, an_code);
    }
}
