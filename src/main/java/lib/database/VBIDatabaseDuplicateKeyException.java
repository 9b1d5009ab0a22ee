package lib.database;

import java.sql.SQLException;

/**
 * A row refused because its key is already in the table.
 */
public class VBIDatabaseDuplicateKeyException extends VeSDatabaseSqlException {
    private static final long serialVersionUID = 1L;

    public VBIDatabaseDuplicateKeyException(SQLException ao_cause, int an_code) {
        super(ao_cause.getMessage(), ao_cause, an_code);
    }
}
