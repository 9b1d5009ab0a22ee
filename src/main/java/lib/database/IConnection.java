package lib.database;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Opens connections to a database.
 */
public interface IConnection {
    Connection getConnection(String as_user, String as_password) throws SQLException;
}
