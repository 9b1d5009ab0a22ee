/*
 * Opens a new JDBC connection on each call. The stored properties are copied, the login is added,
 * the driver is loaded, and DriverManager is given io_database's url.
 */
package lib.database;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Opens each connection on its own through java.sql.DriverManager, with the given login and the
 * other properties.
 */
public class DriverManagerConnection implements IConnection {
    private final IDatabase io_database;
    private final PropertiesDatabase io_properties;

    public DriverManagerConnection(IDatabase ao_database, PropertiesDatabase ao_properties) {
        io_database = ao_database;
        io_properties = ao_properties;
    }

    @Override
    public Connection getConnection(String as_user, String as_password) throws SQLException {
        // A fresh copy, so a login never changes the stored properties; a null user or password
        // keeps the copied value.
        PropertiesDatabase lo_properties = new PropertiesDatabase();

        lo_properties.putAll(io_properties);
        lo_properties.setUsername(as_user);
        lo_properties.setPassword(as_password);
        // The driver is loaded first so that its class has registered before DriverManager looks
        // the url up.
        io_database.DriverLoad();
        return DriverManager.getConnection(io_database.getUrl(), lo_properties);
    }
}
