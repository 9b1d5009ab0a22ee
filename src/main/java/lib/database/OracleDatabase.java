package lib.database;

import java.sql.SQLException;

/**
 * An Oracle database: its url and driver class. The connection is opened by whatever driver the url
 * names.
 */
public class OracleDatabase implements IDatabase {
    private final String is_url, is_driver;

    public OracleDatabase(String as_url, String as_driver) {
        is_url = as_url;
        is_driver = as_driver;
    }

    @Override
    public String getUrl() {
        return is_url;
    }

    @Override
    public void DriverLoad() throws SQLException {
        try {
            Class.forName(is_driver);
        }
        catch (ClassNotFoundException lo_exception) {
            throw new SQLException("Driver " + is_driver + " not found", lo_exception);
        }
    }
}
