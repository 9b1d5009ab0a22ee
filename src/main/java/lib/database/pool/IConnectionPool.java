package lib.database.pool;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * A pool of connections to one database.
 */
public interface IConnectionPool {
    Connection getConnection(String as_user, String as_password) throws SQLException;
}
