package lib.database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * A JDBC statement of one type, 'S' select, 'I' insert, 'U' update, 'D' delete or 'O' other, on a
 * database connection. Given an SQL text it is prepared once and takes its values as parameters (?);
 * without one, each call runs the SQL text it is given. It joins the connection's list of statements,
 * so that a reconnection sets it up again and a disconnection closes it, and leaves the list when
 * closed. SQL errors go to the connection's handler, which throws them as VeSDatabaseSqlException.
 */
public class VBIStatement {
    private final VeSDatabase.VeSDatabaseConnection io_dbc;
    private final String is_sql;
    private Statement io_statement;

    public VBIStatement(VeSDatabase.VeSDatabaseConnection ao_dbc, char as_type) throws VeSDatabaseSqlException {
        this(ao_dbc, null, as_type);
    }

    public VBIStatement(VeSDatabase.VeSDatabaseConnection ao_dbc, String as_sql, char as_type) throws VeSDatabaseSqlException {
        io_dbc = ao_dbc;
        is_sql = as_sql;
        io_dbc.ConnectedInternal();
        try {
            Setup(io_dbc.io_connection);
        }
        catch (SQLException lo_exception) {
            io_dbc.SqlExceptionHandler(lo_exception);
        }
        io_dbc.io_lst_statement.add(this);
    }

    /**
     * Makes the JDBC statement on the given connection.
     */
    public void Setup(Connection ao_connection) throws SQLException {
        io_statement = is_sql == null ? ao_connection.createStatement() : ao_connection.prepareStatement(is_sql);
    }

    public Statement getStatement() {
        return io_statement;
    }

    /**
     * Runs the prepared select with the parameters set on getStatement().
     */
    public ResultSet Select() throws VeSDatabaseSqlException {
        return (ResultSet)Execute('S', null);
    }

    public ResultSet Select(String as_sql) throws VeSDatabaseSqlException {
        return (ResultSet)Execute('S', as_sql);
    }

    public int Insert(String as_sql) throws VeSDatabaseSqlException {
        return (Integer)Execute('I', as_sql);
    }

    public int Update(String as_sql) throws VeSDatabaseSqlException {
        return (Integer)Execute('U', as_sql);
    }

    public int Delete(String as_sql) throws VeSDatabaseSqlException {
        return (Integer)Execute('D', as_sql);
    }

    /**
     * Any other SQL; gives the rows it changed, or -1 when it gives a result set or no count.
     */
    public int Other(String as_sql) throws VeSDatabaseSqlException {
        return (Integer)Execute('O', as_sql);
    }

    /**
     * The prepared statement when the SQL text is null, else the given text on the plain statement.
     */
    private Object Execute(char as_type, String as_sql) throws VeSDatabaseSqlException {
        Object lo_result = null;

        io_dbc.TraceProcessing(as_sql == null ? is_sql : as_sql);
        try {
            if (as_type == 'S')
                lo_result = as_sql == null ? ((PreparedStatement)io_statement).executeQuery() : io_statement.executeQuery(as_sql);
            else if (as_type == 'O') {
                io_statement.execute(as_sql);
                lo_result = io_statement.getUpdateCount();
            }
            else
                lo_result = io_statement.executeUpdate(as_sql);
            io_dbc.TraceProcessed(null);
        }
        catch (SQLException lo_exception) {
            io_dbc.SqlExceptionHandler(lo_exception);
        }
        return lo_result;
    }

    /**
     * Clears the parameters of an open prepared statement.
     */
    public void Clear() throws VeSDatabaseSqlException {
        try {
            if (io_statement instanceof PreparedStatement && !io_statement.isClosed())
                ((PreparedStatement)io_statement).clearParameters();
        }
        catch (SQLException lo_exception) {
            io_dbc.SqlExceptionHandler(lo_exception);
        }
    }

    /**
     * Closes the JDBC statement and leaves the connection's list; closing again does nothing.
     */
    public void Close() throws VeSDatabaseSqlException {
        io_dbc.io_lst_statement.remove(this);
        try {
            if (io_statement != null)
                io_statement.close();
        }
        catch (SQLException lo_exception) {
            io_dbc.SqlExceptionHandler(lo_exception);
        }
    }

    @Override
    protected void finalize() throws VeSDatabaseSqlException {
        Close();
    }
}
