package lib.database.pool;

import java.sql.Connection;
import java.sql.SQLException;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;
import com.zaxxer.hikari.pool.HikariPool.PoolInitializationException;

import lib.database.IDatabase;
import lib.database.PropertiesDatabase;

/**
 * A Hikari pool on the database's url, logged in with the properties it is built with. The driver
 * is the one the url names.
 */
public class HikariConnectionPool implements IConnectionPool {
    private final HikariDataSource io_data_source;

    public HikariConnectionPool(IDatabase ao_database, PropertiesDatabase ao_properties) throws SQLException {
        HikariConfig lo_config = new HikariConfig();

        ao_database.DriverLoad();
        lo_config.setJdbcUrl(ao_database.getUrl());
        lo_config.setDataSourceProperties(ao_properties);
        try {
            io_data_source = new HikariDataSource(lo_config);
        }
        catch (PoolInitializationException lo_exception) {
            throw lo_exception.getCause() instanceof SQLException ? (SQLException)lo_exception.getCause() : new SQLException(lo_exception.getMessage(), lo_exception);
        }
    }

    /**
     * Every connection logs in with the pool's own user and password; the ones given are not used.
     */
    @Override
    public Connection getConnection(String as_user, String as_password) throws SQLException {
        return io_data_source.getConnection();
    }
}
