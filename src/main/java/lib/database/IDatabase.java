package lib.database;

import java.sql.SQLException;

/**
 * A database reached through JDBC: its url and its driver.
 */
public interface IDatabase {
    String getUrl();

    /**
     * Loads the driver class, which registers it with java.sql.DriverManager.
     */
    void DriverLoad() throws SQLException;
}
