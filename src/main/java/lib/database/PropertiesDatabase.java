package lib.database;

import java.util.Properties;

/**
 * The properties a JDBC driver takes at login: user, password and the read timeout in milliseconds
 * (the Oracle thin driver's "oracle.jdbc.ReadTimeout"; drivers that don't know it leave it aside).
 */
public class PropertiesDatabase extends Properties {
    private static final long serialVersionUID = 1L;

    public void setUsername(String as_user) {
        if (as_user != null)
            setProperty("user", as_user);
    }

    public void setPassword(String as_password) {
        if (as_password != null)
            setProperty("password", as_password);
    }

    public void setReadTimeout(int an_read_timeout) {
        setProperty("oracle.jdbc.ReadTimeout", String.valueOf(an_read_timeout));
    }
}
