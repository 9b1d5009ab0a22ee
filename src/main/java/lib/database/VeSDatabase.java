/*
 * Opens, shares and closes JDBC database connections, prepares statements over them and turns SQL
 * errors into the library's exceptions. Each VeSDatabase holds a VeSDatabaseConnection built from
 * a .dat parameter file, a properties stream, explicit values or a ready Connection. Connections
 * built from parameters and not pooled are kept in the static CONNECTIONS map by name, so a later
 * object with the same name and matching parameters reuses the entry and raises its sharer
 * counter. ConnectNow opens the link directly or through one static Hikari pool,
 * SqlExceptionHandler may drop and reopen it before throwing, and Disconnect lets only the last
 * sharer close statements and connection.
 */
package lib.database;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import lib.VBI;
import lib.VBIMain;
import lib.database.pool.HikariConnectionPool;
import lib.database.pool.IConnectionPool;
import lib.trace.VBITrace;
import lib.trace.VeSTrace;
import lib.type.VBIDatetime;
import lib.type.VeSDate;
import lib.type.VeSInteger;
import lib.type.VeSString;

import oracle.jdbc.OracleDriver;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Acesso a banco de dados e tratamento de suas exceções.
 *
 */
public class VeSDatabase implements AutoCloseable {

    /**
     * Receives the statement and connection close failures reported by Disconnect and the result
     * set close failures from Close(ResultSet).
     */
    protected final static Logger LOGGER = LoggerFactory.getLogger(VeSDatabase.class);

    /**
     * Drivers implementados.
     */
    public static final class VeSDatabaseDriver {

        /**
         * is_database is the name the connection constructor matches against a requested database;
         * is_url is the template URL that UrlFormat edits when only a host or host:port is given.
         */
        protected final String is_database, is_url;
        /**
         * A null class marks a listed but unimplemented database: the connection constructor skips
         * such entries when matching and leaves them out of the allowed list in its error message.
         */
        private final Class<?> io_cls_driver;


        public VeSDatabaseDriver(String as_database, Class<?> ao_cls_driver, String as_url) {
            is_database = as_database;
            io_cls_driver = ao_cls_driver;
            is_url = as_url;
        }


        public static final String UrlFormat(int an_database, String as_url) {
            String ls_url = as_url;

            if (as_url == null || as_url.indexOf('@') < 0) {
                ls_url = DATABASE_DRIVER[an_database].is_url;
                if (as_url != null && as_url.length() > 0) {
                    if (as_url.indexOf(':') < 0)
                        ls_url = ls_url.replace("localhost", as_url);
                    else
                        ls_url = ls_url.replace("localhost:1521", as_url);
                }
            }

            return (ls_url);
        }


        public String getUrl() {
            return is_url;
        }


        public String getDatabaseName() {
            return is_database;
        }


        public Class<?> getDriver() {
            return io_cls_driver;
        }

    }

    /**
     * Indexed by position: the connection constructor passes the index of the matched entry to
     * UrlFormat. Only the Oracle entry carries a driver class, so it is the only database a
     * VeSDatabaseConnection can be built for; asking for either of the other two entries throws.
     */
    public static final VeSDatabaseDriver[] DATABASE_DRIVER = new VeSDatabaseDriver[]{new VeSDatabaseDriver("Oracle", OracleDriver.class, "jdbc:oracle:thin:@localhost:1521:XE"), new VeSDatabaseDriver("PostgreSQL", null, "PostgreSQL:@localhost:1521"), new VeSDatabaseDriver("MySQL", null, "MySQL:@localhost:1521")};

    /**
     * Used where no database name is given, as the database recorded for wrapped Connection
     * objects, and as the test for Oracle-only behaviour: SqlExceptionHandler maps error codes
     * only when is_database equals it, and ConnectNow compares the product name reported by the
     * driver with it.
     */
    public static final String DATABASE_DRIVER_DEFAULT = "Oracle";


    /**
     * Dados da conexão.
     */
    public final class VeSDatabaseConnection {

        /**
         * is_name is the key in CONNECTIONS and the tag written in every trace line; is_driver
         * holds the driver class name handed to OracleDatabase when connecting.
         */
        public final String is_name, is_database, is_driver;
        /**
         * When true, ConnectNow takes connections from the static Hikari pool instead of opening
         * one through DriverManagerConnection.
         */
        public final boolean ib_pool_conexao;
        /**
         * Working values used to connect, with is_url already passed through UrlFormat; equals
         * compares the *_original fields instead.
         */
        public String is_url, is_user, is_password;
        /**
         * Resolved flags, never null: ib_autoconnect lets SqlExceptionHandler reopen a lost
         * connection, and ib_prompt_enable lets VeSDatabaseInternal accept a connection without
         * full parameters.
         */
        private final boolean ib_autocommit, ib_autoconnect, ib_prompt_enable;

        /**
         * Set to HIKARI by ConnectNow on the pool path and otherwise left null;
         * VeSDatabaseInternal skips registering a HIKARI connection in CONNECTIONS, so pooled
         * connections are never shared by name.
         */
        protected PoolType poolType;
        
        /**
         * Number of extra sharers, starting at 0. It is raised by each reuse through
         * VeSDatabaseInternal or the copy constructor and lowered by Disconnect, and it is changed
         * under synchronized on this object except in DisconnectAll.
         */
        private int in_counter = 0;

        /**
         * Read timeout handed to the pool or driver properties through setReadTimeout: 60000
         * unless the caller gives one, and 0 for a wrapped Connection.
         */
        private final VeSInteger in_read_timeout;
        /**
         * Null means not connected. ConnectNow assigns it only after setup succeeds, and
         * SqlExceptionHandler sets it back to null after closing it on a connection-loss error.
         */
        protected Connection io_connection;

        /**
         * Shared statements created lazily by the getters below and used by the deprecated
         * one-shot methods, DatetimeGet and SequencialNextGet; Disconnect closes them and clears
         * the fields when the last sharer leaves.
         */
        private VBIStatement io_stt_select, io_stt_insert, io_stt_update, io_stt_delete, io_stt_other, io_stt_timestamp, io_stt_sequencial;
        protected final List<VBIStatement> io_lst_statement = Collections.synchronizedList(new ArrayList<VBIStatement>());
        /**
         * Cleared by Commit and Rollback once the database call has been attempted, whether it
         * succeeded or not.
         */
        protected final List<Object> io_lst_lob = new ArrayList<>();


        /**
         * Guarda os dados originais para confrontos posteriores entre conexões
         * compartilhadas pelo mesmo nome (ver equals).
         */
        private final String is_database_original, is_url_original, is_user_original, is_password_original;
        /**
         * Boxed so that null can mean "not given": in equals, a null on either side matches any
         * value.
         */
        private final Boolean ib_autocommit_original, ib_autoconnect_original, ib_prompt_enable_original;

        /**
         * Warnings read from the connection right after it was opened; ConnectNow and the
         * Connection constructor also print each of them.
         */
        public SQLWarning io_warning;

        /**
         * Optional formatter applied to user and password before they reach the driver or pool;
         * when null, the raw is_user and is_password are used.
         */
        private final VeSDatabasePassword io_password;
        protected Thread io_thd_last = null;

        /**
         * Per-connection trace named after the connection; Trace writes to it only while it is
         * enabled.
         */
        private final VBITrace io_trace;


        /**
         * Writes an outgoing trace line "->time [name] sql" when this trace or the all-connections
         * trace is enabled. Line breaks and tabs become spaces and VeSString.Replace folds double
         * spaces, so each SQL takes one line: "select a\n\tfrom t" becomes "select a  from t" and
         * then "select a from t".
         */
        protected final void TraceProcessing(String as_sql) {
            if (io_trace != null && (TRACE_ALL.Enabled() || io_trace.Enabled()))
                Trace(new StringBuilder("->").append(new VBIDatetime()).append(" [").append(is_name).append("] ").append(VeSString.Replace(as_sql.replaceAll("\r\n", " ").replaceAll("\r", " ").replaceAll("\n", " ").replaceAll("\t", " "), "  ", " ", true)).append("\n").toString().getBytes());
        }


        /**
         * Writes the matching "<-time [name] result" line; a null as_trace leaves only the prefix,
         * so successful commits and rollbacks log an empty result.
         */
        protected final void TraceProcessed(String as_trace) {
            if (io_trace != null && (TRACE_ALL.Enabled() || io_trace.Enabled()))
                Trace(new StringBuilder("<-").append(new VBIDatetime()).append(" [").append(is_name).append("] ").append(as_trace == null ? "" : (new StringBuilder(" ").append(as_trace).toString())).append("\n").toString().getBytes());
        }

        /**
         * Sends the same bytes to each enabled sink separately, so a line appears once in this
         * connection's trace and once in the shared "All" trace when both are on.
         */
        private final void Trace(byte[] ah_trace) {
            if (io_trace != null && io_trace.Enabled())
                io_trace.Trace(ah_trace, 8);
            if (TRACE_ALL.Enabled())
                TRACE_ALL.Trace(ah_trace, 8);
        }


        /**
         * This constructor carries only a name and flags; user and password stay null and the url is
         * the default driver's. It is used when the parameter file is missing and prompting is allowed.
         */
        private VeSDatabaseConnection(String as_name, Boolean ab_autocommit, Boolean ab_autoconnect, Boolean ab_prompt_enable, VeSDatabasePassword ao_password) throws VeSDatabaseParameterException {
            // Pooling is off here, and with all *_original fields null, VeSDatabaseInternal
            // accepts this connection only when ab_prompt_enable is true.
            this(as_name, null, null, null, null, ab_autocommit, ab_autoconnect, ab_prompt_enable, ao_password, false);
        }

        /**
         * Wraps a Connection opened elsewhere: settings are read back from it and its metadata,
         * and the password, which cannot be read from it, is recorded as empty. Any SQLException
         * while reading is rethrown as VeSDatabaseParameterException.
         */
        private VeSDatabaseConnection(Connection connection, boolean ab_pool_conexao, VeSDatabasePassword databasePassword) throws VeSDatabaseParameterException {
            try {
                this.io_connection = connection;
                // A random name keeps this wrapper apart from every named connection; the
                // constructor that uses it does not put it in CONNECTIONS either.
                this.is_name = UUID.randomUUID().toString();
                this.ib_autocommit = connection.getAutoCommit();
                this.ib_autoconnect = false;
                this.ib_prompt_enable = false;
                this.ib_pool_conexao = ab_pool_conexao;
                this.in_read_timeout = new VeSInteger(0L);
                this.is_database_original = DATABASE_DRIVER_DEFAULT;
                this.is_url_original = connection.getMetaData().getURL();
                this.is_user_original = connection.getMetaData().getUserName();
                this.is_password_original = "";
                this.ib_autocommit_original = connection.getAutoCommit();
                this.ib_autoconnect_original = false;
                this.ib_prompt_enable_original = false;
                this.is_database = is_database_original;
                this.is_driver = connection.getMetaData().getDriverName();
                this.is_url = connection.getMetaData().getURL();
                this.is_user = connection.getMetaData().getUserName();
                this.is_password = "";
                this.io_password = databasePassword;
                this.io_trace = TraceCreate(is_name);
            } catch (SQLException ex) {
                throw new VeSDatabaseParameterException(ex.getMessage(), ex);
            }
        }

        private VeSDatabaseConnection(String as_name, String as_database, String as_url, String as_user, String as_password, Boolean ab_autocommit, Boolean ab_autoconnect, Boolean ab_prompt_enable, VeSDatabasePassword ao_password, boolean ab_pool_conexao) throws VeSDatabaseParameterException {
            this(as_name, as_database, as_url, as_user, as_password, ab_autocommit, ab_autoconnect, ab_prompt_enable, null, ab_pool_conexao, ao_password);
        }


        /**
         * Resolves the database name to a DATABASE_DRIVER entry with a driver class, formats the
         * URL, applies defaults to the flags and keeps the raw arguments as the *_original values
         * for equals.
         */
        private VeSDatabaseConnection(String as_name, String as_database, String as_url, String as_user, String as_password, Boolean ab_autocommit, Boolean ab_autoconnect, Boolean ab_prompt_enable, VeSInteger an_read_timeout, boolean ab_pool_conexao, VeSDatabasePassword ao_password) throws VeSDatabaseParameterException {
            int ln_database;
            String ls_database = "", ls_databases = "";

            // A null or blank name falls back to "Oracle"; the trimmed text is what gets matched,
            // but is_database_original keeps the untrimmed argument.
            if (as_database == null || (ls_database = VeSString.Trim(as_database)).length() == 0)
                ls_database = DATABASE_DRIVER_DEFAULT;

            // Stops at the first entry whose name matches and whose driver class is set,
            // collecting the names of implemented entries passed on the way for the error text.
            // Asking for "PostgreSQL" walks past "Oracle" (collected as "Oracle, ") and the
            // classless PostgreSQL and MySQL entries, ends at 3, and throws "Databases allowed are
            // "Oracle" and "PostgreSQL" aren't implemented" once the trailing ", " is cut.
            // Matching is case-sensitive.
            for (ln_database = 0; ln_database < DATABASE_DRIVER.length && !(ls_database.equals(DATABASE_DRIVER[ln_database].is_database) && DATABASE_DRIVER[ln_database].io_cls_driver != null); ln_database++)
                if (DATABASE_DRIVER[ln_database].io_cls_driver != null)
                    ls_databases = new StringBuilder(ls_databases).append(DATABASE_DRIVER[ln_database].is_database).append(", ").toString();

            if (ln_database < DATABASE_DRIVER.length) {
                this.is_database = ls_database;
                this.is_driver = DATABASE_DRIVER[ln_database].io_cls_driver.getName();
                this.is_url = VeSDatabaseDriver.UrlFormat(ln_database, as_url);
                this.is_user = as_user;
                this.is_password = as_password;
                this.is_name = as_name;
                // Null flags take defaults here: autocommit off, autoconnect on, prompting off.
                this.ib_autocommit = ab_autocommit == null ? false : ab_autocommit;
                this.ib_autoconnect = ab_autoconnect == null ? true : ab_autoconnect;
                this.ib_prompt_enable = ab_prompt_enable == null ? false : ab_prompt_enable;
                this.ib_pool_conexao = ab_pool_conexao;
                // A null timeout becomes 60000, which is later handed to setReadTimeout.
                this.in_read_timeout = an_read_timeout != null ? an_read_timeout : new VeSInteger(60000L);
                // The originals are the raw arguments, nulls included, so equals can tell "not
                // given" from a given value.
                this.is_database_original = as_database;
                this.is_url_original = as_url;
                this.is_user_original = as_user;
                this.is_password_original = as_password;
                this.ib_autocommit_original = ab_autocommit;
                this.ib_autoconnect_original = ab_autoconnect;
                this.ib_prompt_enable_original = ab_prompt_enable;
                this.io_password = ao_password;
                this.io_trace = TraceCreate(as_name);
            } else
                throw new VeSDatabaseParameterException(new StringBuilder("Databases allowed are \"").append(ls_databases.substring(0, ls_databases.length() - 2)).append("\" and \"").append(as_database).append("\" aren't implemented").toString());
        }


        /**
         * Two connections are equal when their names match and each original field either matches
         * or is null on at least one side. VeSDatabaseInternal relies on this to let a caller with
         * fewer parameters join a named connection: a request with a null URL equals one opened
         * with any URL, while two different non-null passwords make the request fail with
         * "unmatched parameters".
         */
        @Override
        public final boolean equals(Object ao_connection) {
            return (this == ao_connection || (ao_connection instanceof VeSDatabaseConnection && this.is_name.equals(((VeSDatabaseConnection)ao_connection).is_name) && (this.is_database_original == null || ((VeSDatabaseConnection)ao_connection).is_database_original == null || this.is_database_original.equals(((VeSDatabaseConnection)ao_connection).is_database_original)) && (this.is_url_original == null || ((VeSDatabaseConnection)ao_connection).is_url_original == null || this.is_url_original.equals(((VeSDatabaseConnection)ao_connection).is_url_original)) && (this.is_user_original == null || ((VeSDatabaseConnection)ao_connection).is_user_original == null || this.is_user_original.equals(((VeSDatabaseConnection)ao_connection).is_user_original)) && (this.is_password_original == null || ((VeSDatabaseConnection)ao_connection).is_password_original == null || this.is_password_original.equals(((VeSDatabaseConnection)ao_connection).is_password_original)) && (this.ib_autocommit_original == null || ((VeSDatabaseConnection)ao_connection).ib_autocommit_original == null || this.ib_autocommit_original.equals(((VeSDatabaseConnection)ao_connection).ib_autocommit_original)) && (this.ib_autoconnect_original == null || ((VeSDatabaseConnection)ao_connection).ib_autoconnect_original == null || this.ib_autoconnect_original.equals(((VeSDatabaseConnection)ao_connection).ib_autoconnect_original)) && (this.ib_prompt_enable_original == null || ((VeSDatabaseConnection)ao_connection).ib_prompt_enable_original == null || this.ib_prompt_enable_original.equals(((VeSDatabaseConnection)ao_connection).ib_prompt_enable_original))));
        }


        /**
         * Lists the counter and the original settings; the password is left out.
         */
        @Override
        public final String toString() {
            return(new StringBuilder("Name=").append(is_name).append(" Quantity=").append(in_counter).append(" Database=").append(is_database_original).append(" URL=").append(is_url_original).append(" User=").append(is_user_original).append(" AutoCommit=").append(ib_autocommit_original).append(" AutoConnect=").append(ib_autoconnect_original).append(" PromptEnable=").append(ib_prompt_enable_original).toString());
        }


        /**
         * Data/hora do banco de dados guardada em cache, consultada no máximo
         * uma vez por segundo.
         */
        private VBIDatetime id_database_datetime = null;
        /**
         * Time of the last database query, starting far in the past so the first DatetimeGet call
         * always queries.
         */
        private VBIDatetime id_local_datetime = new VBIDatetime("00010101");

        /**
         * Queries the database time at most once per second. If more than 999 milliseconds have
         * passed on the local clock since the last query, it runs the timestamp statement;
         * otherwise it returns the cached value unchanged.
         */
        private final VBIDatetime DatetimeGet() throws VeSDatabaseSqlException {
            VBIDatetime ld_local_datetime = new VBIDatetime();

            // The local stamp is updated before the query runs, so a failing query is not retried
            // until the next second has passed.
            if (ld_local_datetime.Difference(id_local_datetime).in_milliseconds > 999) {
                id_local_datetime = ld_local_datetime;

                ResultSet lo_rst = null;


                try {
                    lo_rst = getStatementTimestamp().Select();
                    lo_rst.next();
                    id_database_datetime = new VBIDatetime(lo_rst.getTimestamp(1));
                } catch (SQLException ex) {
                    SqlExceptionHandler(ex);
                } finally {
                    // The result set is closed whether or not reading the timestamp succeeded.
                    Close(lo_rst);
                }
            }

            return (id_database_datetime);
        }


        /**
         * Reads the next value of the sequence through the shared sequence statement and wraps it
         * as a VeSInteger; each call consumes one value.
         */
        private final VeSInteger SequencialNextGet() throws VeSDatabaseSqlException {
            final VeSInteger ln_sequencial;
            ResultSet lo_rst = null;

            try {
                lo_rst = getStatementSequencial().Select();
                lo_rst.next();
                ln_sequencial = new VeSInteger(lo_rst.getBigDecimal(1));
            } catch (SQLException ex) {
                SqlExceptionHandler(ex);
                // SqlExceptionHandler always throws; this return only satisfies the compiler,
                // which needs the final ln_sequencial assigned or the method left on every path.
                return null;
            } finally {
                Close(lo_rst);
            }

            return (ln_sequencial);
        }


        /**
         * Throws unless a live connection is held. A null or closed connection, or a failing
         * isClosed check, goes to SqlExceptionHandler with no exception. That call tries to
         * reconnect when autoconnect is on and then throws VBIDatabaseNotConnectedException even
         * if the reconnect worked, so only the next call finds the connection open.
         */
        protected final void ConnectedInternal() throws VeSDatabaseSqlException {
            try {
                if (io_connection == null || io_connection.isClosed())
                    SqlExceptionHandler(null);
            } catch (SQLException ex) {
                SqlExceptionHandler(null);
            }
        }


        /**
         * Turns a SQL failure into the library exception and always throws. The message collects
         * "code - message" for each exception in the getNextException chain. For Oracle, code 1
         * becomes VBIDatabaseDuplicateKeyException and the connection-loss codes close and drop
         * the connection; any other code gives VeSDatabaseSqlException with code 300000 plus the
         * SQL code. A null argument means "not connected".
         */
        protected final void SqlExceptionHandler(SQLException ao_ex) throws VeSDatabaseSqlException {
            VeSDatabaseSqlException lo_twb_result = null;
            String ls_error = "";
            SQLException lo_ex;

            if (ao_ex != null) {
                lo_ex = ao_ex;
                // Walks the chain at least once; two chained errors with codes 1 and 123 give "1 -
                // msgA\n123 - msgB\n".
                do
                    ls_error = new StringBuilder(ls_error).append(lo_ex.getErrorCode()).append(" - ").append(lo_ex.getMessage()).append("\n").toString();
                while ((lo_ex = lo_ex.getNextException()) != null);

                /** Somente os códigos de erro do Oracle são tratados */
                if (is_database.equals(DATABASE_DRIVER_DEFAULT))
                    switch (ao_ex.getErrorCode()) {
                        // Only the first exception's code picks the mapping; chained codes only
                        // appear in the text.
                        case 1: // unique constraint
                            lo_twb_result = new VBIDatabaseDuplicateKeyException(ao_ex, 300001);
                            break;
                        // Erros tratados como perda de conexão: a conexão é fechada
                        case 18:
                        case 19:
                        case 28:
                        case 31:
                        case 60:
                        case 115:
                        case 1000:
                        case 1012:
                        case 1014:
                        case 1017:
                        case 1033:
                        case 1034:
                        case 1035:
                        case 1089:
                        case 1090:
                        case 2390:
                        case 2391:
                        case 2392:
                        case 2394:
                        case 2396:
                        case 2397:
                        case 2399:
                        case 3113:
                        case 3114:
                        case 12570:
                        case 12571:
                        case 17002:
                        case 17008:
                        case 17009:
                        case 17410:
                            VBI.Trace(new StringBuilder("d ORA-").append(ao_ex.getErrorCode()).toString());
                            lo_twb_result = new VBIDatabaseNotConnectedException(ao_ex, 309991);
                            // The connection is closed quietly and set to null whatever close
                            // does, so the reconnect step below sees it as lost.
                            try {
                                io_connection.close();
                            } catch (Exception ex) {
                            } finally {
                                io_connection = null;
                            }
                            break;
                    }
            } else
                ls_error = new StringBuilder(ls_error).append("Not connected\n").toString();

            // Reconnects when the connection is gone and autoconnect is on; the outcome is only
            // added to the message, and the method still throws afterwards.
            if (io_connection == null && ib_autoconnect)
                try {
                    VBI.Trace(new StringBuilder("k ").append(is_name).toString());
                    // ConnectNow is the outer object's method: it reconnects only if that object's
                    // io_dbc holds no connection, and it passes the new connection to every listed
                    // statement.
                    ConnectNow(this);
                    ls_error = new StringBuilder(ls_error).append("Reconnection successfull\n").toString();
                } catch (VeSDatabaseSqlException ex) {
                    ls_error = new StringBuilder(ls_error).append("Reconnection failed: ").append(ex.getMessage()).append("\n").toString();
                }

            TraceProcessed(ls_error);

            // The last "\n" is cut from the text. Example: SQL code 123 with autoconnect off
            // yields VeSDatabaseSqlException "123 - msg" with code 300123, and a null argument
            // yields VBIDatabaseNotConnectedException "Not connected".
            if (lo_twb_result == null)
                if (ao_ex != null)
                    lo_twb_result = new VeSDatabaseSqlException(ls_error.substring(0, ls_error.length() - "\n".length()), ao_ex, 300000 + ao_ex.getErrorCode());
                else
                    lo_twb_result = new VBIDatabaseNotConnectedException(ls_error.substring(0, ls_error.length() - "\n".length()));
            throw (lo_twb_result);
        }

        /**
         * Creates the shared select statement on first call through the outer object's io_dbc; a
         * creation failure is printed and the field stays null, so callers may get null.
         */
        private VBIStatement getStatementSelect() {
            try {
                if (io_stt_select == null) {
                    this.io_stt_select = new VBIStatement(io_dbc, 'S');
                }
            } catch (VeSDatabaseSqlException e) {
                System.out.println(e.getMessage());
            }

            return this.io_stt_select;
        }

        private void setStatementSelect(VBIStatement ao_stt_select) {
            this.io_stt_select = ao_stt_select;
        }

        /**
         * Same lazy pattern as getStatementSelect, for the shared insert statement used by Insert;
         * the update, delete and other getters below follow it too.
         */
        private VBIStatement getStatementInsert() {
            try {
                if (io_stt_insert == null) {
                    this.io_stt_insert = new VBIStatement(io_dbc, 'I');
                }
            } catch (VeSDatabaseSqlException e) {
                System.out.println(e.getMessage());
            }

            return this.io_stt_insert;
        }

        private void setStatementInsert(VBIStatement ao_stt_insert) {
            this.io_stt_insert = ao_stt_insert;
        }

        private VBIStatement getStatementUpdate() {
            try {
                if (io_stt_update == null) {
                    this.io_stt_update = new VBIStatement(io_dbc, 'U');
                }
            } catch (VeSDatabaseSqlException e) {
                System.out.println(e.getMessage());
            }

            return this.io_stt_update;
        }

        private void setStatementUpdate(VBIStatement ao_stt_update) {
            this.io_stt_update = ao_stt_update;
        }

        private VBIStatement getStatementDelete() {
            try {
                if (io_stt_delete == null) {
                    this.io_stt_delete = new VBIStatement(io_dbc, 'D');
                }
            } catch (VeSDatabaseSqlException e) {
                System.out.println(e.getMessage());
            }

            return this.io_stt_delete;
        }

        private void setStatementDelete(VBIStatement ao_stt_delete) {
            this.io_stt_delete = ao_stt_delete;
        }

        private VBIStatement getStatementOther() {
            try {
                if (io_stt_other == null) {
                    this.io_stt_other = new VBIStatement(io_dbc, 'O');
                }
            } catch (VeSDatabaseSqlException e) {
                System.out.println(e.getMessage());
            }

            return this.io_stt_other;
        }

        private void setStatementOther(VBIStatement ao_stt_other) {
            this.io_stt_other = ao_stt_other;
        }

        /**
         * Same lazy pattern with fixed SQL reading the database's current timestamp from dual;
         * DatetimeGet uses it.
         */
        private VBIStatement getStatementTimestamp() {
            try {
                if (io_stt_timestamp == null) {
                    this.io_stt_timestamp = new VBIStatement(io_dbc, "select systimestamp from\t dual", 'S');
                }
            } catch (VeSDatabaseSqlException e) {
                System.out.println(e.getMessage());
            }

            return this.io_stt_timestamp;
        }

        private void setStatementTimestamp(VBIStatement ao_stt_timestamp) {
            this.io_stt_timestamp = ao_stt_timestamp;
        }

        /**
         * Fixed SQL taking nextval of VBI_EXCLUSAO_SEQUENCIAL from dual; SequencialNextGet uses
         * it.
         */
        private VBIStatement getStatementSequencial() {
            try {
                if (io_stt_sequencial == null) {
                    this.io_stt_sequencial = new VBIStatement(io_dbc, "select VBI_EXCLUSAO_SEQUENCIAL.nextval from dual", 'S');
                }
            } catch (VeSDatabaseSqlException e) {
                System.out.println(e.getMessage());
            }

            return this.io_stt_sequencial;
        }

        private void setStatementSequencial(VBIStatement ao_stt_sequencial) {
            this.io_stt_sequencial = ao_stt_sequencial;
        }

        /**
         * Formatter for user and password, or null; the pool path, the direct connect path and
         * PasswordChange all check it before use.
         */
        public VeSDatabasePassword getPassword() {
            return io_password;
        }

        /**
         * Raw JDBC connection, null while disconnected; work done on it directly bypasses tracing
         * and SqlExceptionHandler.
         */
        public Connection getConnection() {
            return (io_connection);
        }

    }


    /**
     * Pool type recorded on this object, NONE unless set by a constructor or setPoolType;
     * registration in CONNECTIONS checks the connection's own poolType, not this field.
     */
    private PoolType poolType = PoolType.NONE;

    /**
     * Connections shared by name across all VeSDatabase objects: VeSDatabaseInternal adds entries
     * and Disconnect removes them once the counter drops below zero.
     */
    private static final Map<String, VeSDatabaseConnection> CONNECTIONS = new ConcurrentHashMap<String, VeSDatabaseConnection>();

    /**
     * A trace, inactive, in the file VBIDatabase_ and the given name: each connection's own, and "All" for every connection's.
     */
    private static VBITrace TraceCreate(String as_name) {
        return new VeSTrace("<VBITraceConfiguration><is_filename>VBIDatabase_</is_filename><in_filesize_maximum>102400000</in_filesize_maximum><ib_append>true</ib_append><ib_active>false</ib_active></VBITraceConfiguration>", as_name);
    }

    /**
     * Shared trace named "All" that receives the lines of every connection while TraceAll(true) is
     * in effect.
     */
    private static final VBITrace TRACE_ALL = TraceCreate("All");

    /**
     * The connection this object uses. After Disconnect it is null, so methods that dereference it
     * must not be called again on this object.
     */
    protected VeSDatabaseConnection io_dbc;
    private VeSDatabaseConnection io_dbc_prompt;


    /**
     * Shares the given object's connection and adds one to its counter, so each of the two must
     * call Disconnect once before the connection is closed. Throws IllegalArgumentException if the
     * source is already disconnected.
     */
    public VeSDatabase(VeSDatabase ao_database) {
        this.io_dbc = ao_database.io_dbc;

        if (this.io_dbc != null)
            synchronized (this.io_dbc) { 
                this.io_dbc.in_counter++;
            }
        else
            throw new IllegalArgumentException("Connection not exists");
    }


    public VeSDatabase(String as_name, VeSDatabase ao_database) throws VeSDatabaseException {
        // Opens a second connection with the source's current settings under another name. A name
        // equal to the source's gets "+" appended, so "X" becomes "X+" and does not reuse X's
        // entry. Autoconnect is on only if the source is connected, and prompting is then forced
        // off.
        this(!as_name.equals(ao_database.io_dbc.is_name) ? as_name : (new StringBuilder(as_name).append("+").toString()), ao_database.io_dbc.is_database, ao_database.io_dbc.is_url, ao_database.io_dbc.is_user, ao_database.io_dbc.is_password, ao_database.io_dbc.ib_autocommit, ao_database.Connected(), ao_database.Connected() ? false : ao_database.io_dbc.ib_prompt_enable, ao_database.io_dbc.getPassword());
    }


    public VeSDatabase() throws VeSDatabaseFileParameterException, VeSDatabaseParameterException, VeSDatabaseSqlException {
        // Uses the application name as both connection name and parameter file base name, with
        // every flag at its default.
        this(VBIMain.ApplicationNameGet(), null, null, null, null);
    }


    public VeSDatabase(Boolean ab_autocommit, Boolean ab_autoconnect, Boolean ab_prompt_enable, VeSDatabasePassword ao_password) throws VeSDatabaseFileParameterException, VeSDatabaseParameterException, VeSDatabaseSqlException {
        this(VBIMain.ApplicationNameGet(), ab_autocommit, ab_autoconnect, ab_prompt_enable, ao_password);
    }


    /**
     * As conexões podem ser compartilhadas pelo nome: uma conexão já existente
     * com o mesmo nome é reutilizada se os parâmetros coincidirem.
     */
    public VeSDatabase(String as_name, VeSDatabasePassword ao_password) throws VeSDatabaseFileParameterException, VeSDatabaseParameterException, VeSDatabaseSqlException {
        this(as_name, null, null, null, ao_password);
    }


    /**
     * Reads "<as_name>.dat"; if that file cannot be opened and prompting is not explicitly false,
     * it falls back to a name-only connection. With ab_prompt_enable null, that connection has
     * prompting off and no parameters, so VeSDatabaseInternal rejects it with "Insufficient
     * parameters"; only true gets past that check.
     */
    public VeSDatabase(String as_name, Boolean ab_autocommit, Boolean ab_autoconnect, Boolean ab_prompt_enable, VeSDatabasePassword ao_password) throws VeSDatabaseFileParameterException, VeSDatabaseParameterException, VeSDatabaseSqlException {
        VeSDatabaseConnection lo_db = null;

        try {
            lo_db = VeSDatabaseInternal(as_name, as_name, ab_autocommit, ab_autoconnect, ab_prompt_enable, ao_password); // Tentando abrir o arquivo de parâmetros
        } catch (VeSDatabaseFileParameterException ex) {
            if (ab_prompt_enable != null && !ab_prompt_enable)
                throw ex;

            lo_db = new VeSDatabaseConnection(as_name, ab_autocommit, ab_autoconnect, ab_prompt_enable, ao_password);
        }
        // Passes the result through VeSDatabaseInternal once more. That registers the fallback
        // connection; when the file was read, the connection is already registered, so this pass
        // finds it and raises its counter.
        io_dbc = VeSDatabaseInternal(lo_db);
    }


    public VeSDatabase(String as_name, String as_filename, VeSDatabasePassword ao_password) throws VeSDatabaseFileParameterException, VeSDatabaseParameterException, VeSDatabaseSqlException {
        this(as_name, as_filename, (Boolean)null, (Boolean)null, (Boolean)null, ao_password);
    }


    public VeSDatabase(String as_name, String as_filename, Boolean ab_autocommit, Boolean ab_autoconnect, Boolean ab_prompt_enable, VeSDatabasePassword ao_password) throws VeSDatabaseFileParameterException, VeSDatabaseParameterException, VeSDatabaseSqlException {
        io_dbc = VeSDatabaseInternal(as_name, as_filename, ab_autocommit, ab_autoconnect, ab_prompt_enable, ao_password);
    }


    public VeSDatabase(String as_name, InputStream ao_parameter, VeSDatabasePassword ao_password) throws VeSDatabaseParameterException, VeSDatabaseSqlException {
        this(as_name, ao_parameter, null, null, null, ao_password, false);
    }

    /**
     * Wraps a Connection obtained elsewhere without registering it in CONNECTIONS. The wrapper is
     * marked as pooled, its autocommit is set back to the value read from the connection, and its
     * warnings are printed.
     */
    public VeSDatabase(Connection connection, PoolType poolType, VeSDatabasePassword databasePassword) throws VeSDatabaseParameterException, VeSDatabaseSqlException {
        this.poolType = poolType;

        io_dbc = new VeSDatabaseConnection(connection, true, databasePassword);

        try {
            io_dbc.io_warning = connection.getWarnings();
            for (SQLWarning lo_warning = io_dbc.io_warning; lo_warning != null; lo_warning = lo_warning.getNextWarning())
                lo_warning.printStackTrace();

            try {
                connection.setAutoCommit(io_dbc.ib_autocommit);
            } catch (SQLException ex) {
                throw new VeSDatabaseSqlException(new StringBuilder("Fail setting automatic commit to \"").append(io_dbc.ib_autocommit).append("\"").toString(), ex);
            }

            for (VBIStatement lo_statement : io_dbc.io_lst_statement)
                lo_statement.Setup(connection);
        } catch (SQLException e) {
            throw new VeSDatabaseSqlException(e.getMessage(), e);
        }
    }

    /**
     *
     * @param as_name connection alias
     * @param ao_parameter connection parameters
     *
     * As conexões podem ser compartilhadas pelo nome: uma conexão já existente
     * com o mesmo nome é reutilizada se os parâmetros coincidirem.
     */
    public VeSDatabase(String as_name, InputStream ao_parameter, VeSDatabasePassword ao_password, boolean ab_pool_conexao) throws VeSDatabaseParameterException, VeSDatabaseSqlException {
        this(as_name, ao_parameter, null, null, null, ao_password, ab_pool_conexao);
    }

    /**
     * poolType is recorded after the connection is opened and registered, so it affects only what
     * getPoolType returns.
     */
    public VeSDatabase(String as_name, InputStream ao_parameter, VeSDatabasePassword ao_password, boolean ab_pool_conexao, PoolType poolType) throws VeSDatabaseParameterException, VeSDatabaseSqlException {
        this(as_name, ao_parameter, null, null, null, ao_password, ab_pool_conexao);
        this.poolType = poolType;
    }


    /**
     * As conexões podem ser compartilhadas pelo nome: uma conexão já existente
     * com o mesmo nome é reutilizada se os parâmetros coincidirem.
     */
    public VeSDatabase(String as_name, InputStream ao_parameter, Boolean ab_autocommit, Boolean ab_autoconnect, Boolean ab_prompt_enable, VeSDatabasePassword ao_password) throws VeSDatabaseParameterException, VeSDatabaseSqlException {
        io_dbc = VeSDatabaseInternal(as_name, ao_parameter, ab_autocommit, ab_autoconnect, ab_prompt_enable, ao_password, false);
    }


    public VeSDatabase(String as_name, InputStream ao_parameter, Boolean ab_autocommit, Boolean ab_autoconnect, Boolean ab_prompt_enable, VeSDatabasePassword ao_password, boolean ab_pool_conexao) throws VeSDatabaseParameterException, VeSDatabaseSqlException {
        io_dbc = VeSDatabaseInternal(as_name, ao_parameter, ab_autocommit, ab_autoconnect, ab_prompt_enable, ao_password, ab_pool_conexao);
    }


    /**
     * As conexões podem ser compartilhadas pelo nome: uma conexão já existente
     * com o mesmo nome é reutilizada se os parâmetros coincidirem.
     */
    public VeSDatabase(String as_name, String as_user, String as_password, VeSDatabasePassword ao_password) throws VeSDatabaseParameterException, VeSDatabaseSqlException {
        this(as_name, null, null, as_user, as_password, null, null, null, ao_password);
    }


    public VeSDatabase(String as_name, String as_database, String as_url, String as_user, String as_password, VeSDatabasePassword ao_password) throws VeSDatabaseParameterException, VeSDatabaseSqlException {
        this(as_name, as_database, as_url, as_user, as_password, null, null, null, ao_password);
    }


    public VeSDatabase(String as_name, String as_database, String as_url, String as_user, String as_password, Boolean ab_autocommit, Boolean ab_autoconnect, Boolean ab_prompt_enable, VeSDatabasePassword ao_password) throws VeSDatabaseParameterException, VeSDatabaseSqlException {
        this(as_name, as_database, as_url, as_user, as_password, ab_autocommit, ab_autoconnect, ab_prompt_enable, null, ao_password);
    }


    public VeSDatabase(String as_name, String as_database, String as_url, String as_user, String as_password, Boolean ab_autocommit, Boolean ab_autoconnect, Boolean ab_prompt_enable, VeSInteger an_read_timeout, VeSDatabasePassword ao_password) throws VeSDatabaseParameterException, VeSDatabaseSqlException {
        this(as_name, as_database, as_url, as_user, as_password, ab_autocommit, ab_autoconnect, ab_prompt_enable, an_read_timeout, false, ao_password);
    }


    public VeSDatabase(String as_name, String as_database, String as_url, String as_user, String as_password, Boolean ab_autocommit, Boolean ab_autoconnect, Boolean ab_prompt_enable, VeSInteger an_read_timeout, boolean ab_pool_conexao, VeSDatabasePassword ao_password) throws VeSDatabaseParameterException, VeSDatabaseSqlException {
        // Builds the connection from explicit values and hands it to VeSDatabaseInternal to be
        // shared or registered; an invalid database name throws from the connection constructor
        // before any connect.
        io_dbc = VeSDatabaseInternal(new VeSDatabaseConnection(as_name, as_database, as_url, as_user, as_password, ab_autocommit, ab_autoconnect, ab_prompt_enable, an_read_timeout, ab_pool_conexao, ao_password));
    }


    /**
     * @param ab_autocommit null - default value
     */
    private final VeSDatabaseConnection VeSDatabaseInternal(String as_name, String as_filename, Boolean ab_autocommit, Boolean ab_autoconnect, Boolean ab_prompt_enable, VeSDatabasePassword ao_password) throws VeSDatabaseFileParameterException, VeSDatabaseParameterException, VeSDatabaseSqlException {
        // Opens "<as_filename>.dat" and reads it as a properties stream; the stream is closed in
        // finally even when parsing or connecting throws. An empty name or filename throws before
        // any file access.
        InputStream lo_is;


        if (as_name != null && as_name.length() > 0) {
            if (as_filename != null && as_filename.length() > 0) {

                // Each '&' in the file name is replaced by 'e', so "A&B" reads "AeB.dat".
                final String ls_filename = new StringBuilder(as_filename.replace('&', 'e')).append(".dat").toString();


                try {
                    lo_is = new FileInputStream(ls_filename);
                } catch (FileNotFoundException ex) {
                    throw new VeSDatabaseFileParameterException(new StringBuilder("Unable to open parameter file \"").append(ls_filename).append("\"").toString(), ex);
                }

                try {
                    return (VeSDatabaseInternal(as_name, lo_is, ab_autocommit, ab_autoconnect, ab_prompt_enable, ao_password, false));
                } finally {
                    try {
                        lo_is.close();
                    } catch (IOException ex) {
                    }
                }
            } else {
                throw new VeSDatabaseFileParameterException("Filename must be specified");
            }
        } else {
            throw new VeSDatabaseParameterException("Connection name must be specified");
        }
    }


    /**
     * Loads key=value parameters from the stream, which it leaves open, and builds a connection
     * from the keys database, url, user and password. Absent keys become null and take the usual
     * defaults.
     */
    private final VeSDatabaseConnection VeSDatabaseInternal(String as_name, InputStream ao_parameter, Boolean ab_autocommit, Boolean ab_autoconnect, Boolean ab_prompt_enable, VeSDatabasePassword ao_password, boolean ab_pool_conexao) throws VeSDatabaseParameterException, VeSDatabaseSqlException {
        Properties lo_pp = new Properties();


        try {
            lo_pp.load(ao_parameter);
        } catch (IOException ex) {
            throw new VeSDatabaseParameterException("Unable to read parameter input stream", ex);
        }

        return (VeSDatabaseInternal(new VeSDatabaseConnection(as_name, lo_pp.getProperty("database"), lo_pp.getProperty("url"), lo_pp.getProperty("user"), lo_pp.getProperty("password"), ab_autocommit, ab_autoconnect, ab_prompt_enable, ao_password, ab_pool_conexao)));
    }


    /**
     * Shares by name. An unknown name is connected and, unless pooled, registered. A known name
     * must match by equals and then only raises the existing entry's counter; the connection
     * passed in is dropped unopened.
     */
    private final VeSDatabaseConnection VeSDatabaseInternal(VeSDatabaseConnection ao_connection) throws VeSDatabaseParameterException, VeSDatabaseSqlException {
        VeSDatabaseConnection lo_connection = null;


        if ((lo_connection = CONNECTIONS.get(ao_connection.is_name)) == null) {
            // A new connection needs prompting enabled or all four original values non-empty;
            // omitting the URL or database in the parameters is enough to refuse it, even though
            // defaults exist for them.
            if (ao_connection.ib_prompt_enable || (ao_connection.is_database_original != null && ao_connection.is_database_original.length() > 0 && ao_connection.is_url_original != null && ao_connection.is_url_original.length() > 0 && ao_connection.is_user_original != null && ao_connection.is_user_original.length() > 0 && ao_connection.is_password_original != null && ao_connection.is_password_original.length() > 0)) {
                Connect(ao_connection);

                // Pooled connections, marked HIKARI by ConnectNow just above, stay out of the map,
                // so each pooled VeSDatabase has its own VeSDatabaseConnection.
                if (ao_connection.poolType != PoolType.HIKARI) {
                    CONNECTIONS.put(ao_connection.is_name, ao_connection); // A conexão só poderá ser compartilhada pelo nome
                }

                lo_connection = ao_connection;
            } else {
                throw new VeSDatabaseParameterException("Insufficient parameters to connect to database");
            }
        } else {
            // The same name with conflicting non-null settings is refused instead of sharing a
            // differently configured connection.
            if (!lo_connection.equals(ao_connection))
                throw new VeSDatabaseParameterException(new StringBuilder("Shared database connection \"").append(ao_connection.is_name).append("\" with unmatched parameters").toString());
            synchronized (lo_connection) {
                lo_connection.in_counter++;
            }
        }

        return (lo_connection);
    }

    public PoolType getPoolType() {
        return poolType;
    }

    public void setPoolType(PoolType poolType) {
        this.poolType = poolType;
    }

    /**
     * When the runtime finalizes this object, closes the statements created through it, empties
     * its list and then disconnects.
     */
    @Override
    protected final void finalize() {
        int ln_1 = 0;

        for (ln_1 = 0; ln_1 < io_lst_statement.size(); ln_1++)
            try {
                io_lst_statement.get(ln_1).Close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        io_lst_statement.clear();

        Disconnect();
    }


    private final void Connect(VeSDatabaseConnection ao_connection) throws VeSDatabaseParameterException, VeSDatabaseSqlException {
        ConnectNow(ao_connection);
    }

    private static IConnectionPool connectionPool = null;

    /**
     * Builds the single static pool on first call from this connection's URL, driver, user,
     * password and read timeout; every later call returns that pool unchanged, whichever
     * connection asks. Synchronized so two threads cannot both build one.
     */
    private static synchronized IConnectionPool getConnectionPool(VeSDatabaseConnection databaseConnection) throws SQLException, VeSDatabaseSqlException {
        if (VeSDatabase.connectionPool == null) {
            final VeSDatabasePassword.VBIDatabaseUserPassword lo_username_password = databaseConnection.getPassword() == null ? new VeSDatabasePassword.VBIDatabaseUserPassword(databaseConnection.is_user, databaseConnection.is_password) : databaseConnection.getPassword().UserPasswordFormat(databaseConnection.is_user, databaseConnection.is_password);

            PropertiesDatabase prop = new PropertiesDatabase();
            prop.setUsername(lo_username_password.is_user);
            prop.setPassword(lo_username_password.is_password);
            prop.setReadTimeout(databaseConnection.in_read_timeout.intValue());

            IDatabase database = new OracleDatabase(databaseConnection.is_url, databaseConnection.is_driver);
            VeSDatabase.connectionPool = new HikariConnectionPool(database, prop);
        }
        return VeSDatabase.connectionPool;
    }

    /**
     * Opens a connection for ao_dbc only when this object has no connection yet: io_dbc is null,
     * as in constructors, or its link was dropped, as after a connection-loss error. The new
     * connection gets ao_dbc's autocommit and each listed statement is set up on it. For Oracle 12
     * or later the session setting is applied. Only then is the connection stored in ao_dbc.
     */
    private final void ConnectNow(VeSDatabaseConnection ao_dbc) throws VeSDatabaseSqlException {
        if (io_dbc == null || io_dbc.io_connection == null) {
            Connection lo_connection = null;

            // Cleared first so the finally block can tell whether setup completed.
            ao_dbc.io_connection = null;
            try {
                final VeSDatabasePassword.VBIDatabaseUserPassword lo_username_password;

                if (ao_dbc.ib_pool_conexao) { 
                    ao_dbc.poolType = PoolType.HIKARI;
                    // Credentials were placed in the pool's properties when the pool was built.
                    VeSDatabase.connectionPool = getConnectionPool(ao_dbc); 
                    lo_connection = VeSDatabase.connectionPool.getConnection("", "");
                } else { 
                    // The formatter, when present, turns the raw user and password into the values
                    // sent to the driver.
                    lo_username_password = ao_dbc.getPassword() == null ? new VeSDatabasePassword.VBIDatabaseUserPassword(ao_dbc.is_user, ao_dbc.is_password) : ao_dbc.getPassword().UserPasswordFormat(ao_dbc.is_user, ao_dbc.is_password);

                    PropertiesDatabase prop = new PropertiesDatabase();
                    prop.setUsername(lo_username_password.is_user);
                    prop.setPassword(lo_username_password.is_password);
                    prop.setReadTimeout(ao_dbc.in_read_timeout.intValue());

                    IDatabase database = new OracleDatabase(ao_dbc.is_url, ao_dbc.is_driver);

                    IConnection connection = new DriverManagerConnection(database, prop);
                    lo_connection = connection.getConnection(lo_username_password.is_user, lo_username_password.is_password);
                }

                ao_dbc.io_warning = lo_connection.getWarnings();
                for (SQLWarning lo_warning = ao_dbc.io_warning; lo_warning != null; lo_warning = lo_warning.getNextWarning()) {
                    lo_warning.printStackTrace();
                }

                try {
                    // A failure here is rethrown as VeSDatabaseSqlException, which the catch below
                    // does not handle, but finally still closes the half-set-up connection.
                    lo_connection.setAutoCommit(ao_dbc.ib_autocommit);
                } catch (SQLException ex) {
                    throw new VeSDatabaseSqlException(new StringBuilder("Fail setting automatic commit to \"").append(ao_dbc.ib_autocommit).append("\"").toString(), ex);
                }

                // Each listed statement is passed the new connection through Setup, which matters
                // on reconnect, when the list still holds statements from the lost connection.
                for (VBIStatement lo_statement : ao_dbc.io_lst_statement)
                    lo_statement.Setup(lo_connection);

                /** Oracle 12 ou superior: habilita "_oracle_script" na sessão, ignorando falhas */
                if (lo_connection.getMetaData().getDatabaseProductName().equals(DATABASE_DRIVER_DEFAULT) && lo_connection.getMetaData().getDatabaseMajorVersion() >= 12) {
                    Statement lo_stm = lo_connection.createStatement();

                    try {
                        lo_stm.execute("alter session set \"_oracle_script\"=true");
                    } catch (SQLException e) {
                    }                   
                    // The statement is closed whether or not the alter succeeded, since a failure
                    // of the alter is ignored.
                    lo_stm.close();
                }

                ao_dbc.TraceProcessing("[Connected]");

                ao_dbc.io_connection = lo_connection;
            } catch (SQLException ex) {
                throw new VeSDatabaseSqlException("Fail connecting to database", ex);
            } finally {
                // Any failure after the connection was opened leaves ao_dbc.io_connection null,
                // and the opened connection is closed here instead of being kept.
                if (lo_connection != null && ao_dbc.io_connection == null)
                    try {
                        lo_connection.close();
                    } catch (SQLException ex) {
                    }
            }
        }
    }


    /**
     * True only for a held, open connection; an exception from isClosed counts as not connected.
     */
    public final boolean Connected() {
        boolean connected;

        try {
            connected = io_dbc != null && io_dbc.io_connection != null && !io_dbc.io_connection.isClosed();
        } catch (SQLException e) {
            connected = false;
        }

        return connected;
    }


    public final VeSDatabaseConnection ConnectionGet() {
        return io_dbc;
    }


    /**
     * Forces the counter to 0 so the decrement in Disconnect reaches -1 and takes the closing path
     * for every sharer; other objects sharing it keep their reference to the now unregistered
     * connection.
     */
    public final VeSDatabase DisconnectAll() {
        if (io_dbc != null && io_dbc.in_counter > 0)
            io_dbc.in_counter = 0;
        return Disconnect();
    }
    static int count =0; 
    
    /**
     * The counter starts at 0 for the first owner, and each extra sharer adds 1. The listed
     * statements are closed, the name removed from CONNECTIONS and the connection closed only when
     * the decrement goes below zero; this object drops its reference on every call.
     */
    public final VeSDatabase Disconnect() {
        // Already disconnected objects skip straight to returning this, so calling it twice, or
        // close after Disconnect, has no further effect.
        if (io_dbc != null) {
            final int ln_counter;

            synchronized (io_dbc) {
                // The decrement synchronizes on the same object as the increments made by sharers.
                ln_counter = --io_dbc.in_counter;
            }
            // The first owner's counter goes from 0 to -1 here. With one extra sharer, the first
            // Disconnect leaves 0 and only the second takes this branch.
            if (ln_counter < 0) {              
                                
                try {
                    // Closes the connection's listed statements from the last index down; the
                    // finally block logs any entries still in the list afterwards and closes them
                    // again.
                    for (int i = io_dbc.io_lst_statement.size() - 1; i >= 0; i--) {
                        try {
                            io_dbc.io_lst_statement.get(i).Close();
                        } catch (VeSDatabaseSqlException e) {                            
                            LOGGER.error(new StringBuilder("falha ao liberar statement. conexao: ").append(io_dbc.is_name).append("isClosed: ").append(Connected()).toString());
                        }
                    }
                                        
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {                    
                    if (io_dbc.io_lst_statement.size() > 0) {
                        LOGGER.error(new StringBuilder("Vazamento de memória: ").append(io_dbc.io_lst_statement.size()).append(" statements continuaram abertos").toString());
                        for (int i = io_dbc.io_lst_statement.size() - 1; i >= 0; i--) {
                            try {
                                io_dbc.io_lst_statement.get(i).Close();                                
                            } catch (VeSDatabaseSqlException e) {
                                System.out.println(new StringBuilder("falha ao liberar statement nao finalizado. conexao: ").append(io_dbc.is_name).toString());
                            }
                        }
                    }
                }
                // Removing the name lets a later VeSDatabase with the same name open a fresh
                // connection instead of reusing this one.
                CONNECTIONS.remove(io_dbc.is_name);
            }
							  
            // The shared statements and the physical connection are closed only by the last sharer,
            // when the runtime class is exactly VeSDatabase. Otherwise only the statements created
            // through this object are closed.
            if (ln_counter < 0 && getClass().getSimpleName().equals(VeSDatabase.class.getSimpleName())) {
                                
                // The shared, lazily created statements are closed one by one and their fields
                // cleared; each failure is logged without stopping the rest.
                if (io_dbc.io_stt_timestamp != null) {
                    try {
                        io_dbc.io_stt_timestamp.Close();
                        io_dbc.setStatementTimestamp(null);
                    } catch (VeSDatabaseSqlException e) {
                        LOGGER.error(e.getMessage(), e);
                    }
                }
                
                if (io_dbc.io_stt_select != null) {
                    try {
                        io_dbc.io_stt_select.Close();
                        io_dbc.setStatementSelect(null);
                    } catch (VeSDatabaseSqlException e) {
                        LOGGER.error(e.getMessage(), e);
                    }
                }
                
                if (io_dbc.io_stt_update != null) {
                    try {
                        io_dbc.io_stt_update.Close();
                        io_dbc.setStatementUpdate(null);
                    } catch (VeSDatabaseSqlException e) {
                        LOGGER.error(e.getMessage(), e);
                    }
                }
                
                if (io_dbc.io_stt_insert != null) {
                    try {
                        io_dbc.io_stt_insert.Close();
                        io_dbc.setStatementInsert(null);
                    } catch (VeSDatabaseSqlException e) {
                        LOGGER.error(e.getMessage(), e);
                    }
                }
                
                if (io_dbc.io_stt_delete != null) {
                    try {
                        io_dbc.io_stt_delete.Close();
                        io_dbc.setStatementDelete(null);
                    } catch (VeSDatabaseSqlException e) {
                        LOGGER.error(e.getMessage(), e);
                    }
                }
                
                if (io_dbc.io_stt_other != null) {
                    try {
                        io_dbc.io_stt_other.Close();
                        io_dbc.setStatementOther(null);
                    } catch (VeSDatabaseSqlException e) {
                        LOGGER.error(e.getMessage(), e);
                    }
                }
                
                if (io_dbc.io_stt_sequencial != null) {
                    try {
                        io_dbc.io_stt_sequencial.Close();
                        // The sequence statement is also cleared after it is closed.
                        io_dbc.io_stt_sequencial.Clear();
                        io_dbc.setStatementSequencial(null);
                    } catch (VeSDatabaseSqlException e) {
                        LOGGER.error(e.getMessage(), e);
                    }
                }
                
                // A last pass over the connection's list before the physical connection is closed.
                for (int i = io_dbc.io_lst_statement.size() - 1; i >= 0; i--) {
                    try {
                        io_dbc.io_lst_statement.get(i).Close();
                    } catch (VeSDatabaseSqlException e) {
                        LOGGER.error("falha ao liberar statement durante close da conexao.");
                    }
                }
                
                // Closes the JDBC connection if it is still open and drops the reference, so
                // Connected reports false for any remaining holder.
                try {
                    if (io_dbc.io_connection != null) {
                        if (!io_dbc.io_connection.isClosed())
                            io_dbc.io_connection.close();
                        io_dbc.io_connection = null;
                    }
                } catch (SQLException e) {
                    LOGGER.error(e.getMessage(), e);
                }
            } else {                
                // Only this object's own statements are closed here; the shared statements and the
                // physical connection are left open.
                for (int i = io_lst_statement.size() - 1; i >= 0; i--) {
                    try {
                        io_lst_statement.get(i).Close();
                    } catch (VeSDatabaseSqlException e) {
                        LOGGER.error(new StringBuilder("falha ao liberar statement. conexao: ").append(io_dbc.is_name).append("isClosed: ").append(Connected()).toString());
                    }
                }
            }
        }			
								  
        // The reference is dropped even when sharers remain, so this object can no longer reach
        // the connection.
        io_dbc = null;										

        return (this);
    }


    /**
     * Turns this connection's own trace on or off; the "All" trace is unaffected.
     */
    public final void Trace(boolean ab_enable) {
        if (io_dbc.io_trace != null)
            io_dbc.io_trace.Enable(ab_enable);
    }


    /**
     * Turns the shared trace on or off for every connection at once.
     */
    public static final void TraceAll(boolean ab_enable) {
        TRACE_ALL.Enable(ab_enable);
    }


    /**
     * Reads the whole result set into a two-element Vector: element 0 holds the column names,
     * element 1 a Vector of rows, each a Vector of column values as strings. The result set is
     * closed in finally, and a null argument throws. On a SQL error SqlExceptionHandler throws, so
     * no partial result is returned.
     */
    @Deprecated
    public final Vector<Object> QueryToVector(ResultSet ao_rst) throws VeSDatabaseSqlException {
        Vector<Object> lo_vct = null;

        if (ao_rst != null) {
            try {
                ResultSetMetaData lo_rsm = ao_rst.getMetaData();
                int ln_columns = lo_rsm.getColumnCount(); // Number of the columns
                Vector<Object> lo_vt_columnsnames = new Vector<>(ln_columns);
                int ln_column;
                for (ln_column = 1; ln_column <= ln_columns; ln_column++)
                    lo_vt_columnsnames.add(lo_rsm.getColumnName(ln_column));

                Vector<Object> lo_vt_rows = new Vector<>(100, 50);
                while (ao_rst.next()) {
                    Vector<Object> lo_vt_row = new Vector<>(ln_columns);
                    // CLOB columns are cut to their first 150 characters and a null CLOB becomes
                    // "": a 400-character CLOB gives getSubString(1, 150), and a 20-character one
                    // gives all 20.
                    for (ln_column = 1; ln_column <= ln_columns; ln_column++)
                        if (ao_rst.getMetaData().getColumnType(ln_column) != Types.CLOB)
                            lo_vt_row.add(ao_rst.getString(ln_column));
                        else
                            lo_vt_row.add(ao_rst.getClob(ln_column) == null ? "" : ao_rst.getClob(ln_column).length() >= 150 ? ao_rst.getClob(ln_column).getSubString(1, 150) : ao_rst.getClob(ln_column).getSubString(1, (int)ao_rst.getClob(ln_column).length()));
                    lo_vt_rows.add(lo_vt_row);
                }
                lo_vt_rows.trimToSize();

                lo_vct = new Vector<>(2); // The first is the column names, the second is the rows
                lo_vct.add(lo_vt_columnsnames);
                lo_vct.add(lo_vt_rows);
            } catch (SQLException ex) {
                io_dbc.SqlExceptionHandler(ex);
            } finally {
                Close(ao_rst);
            }
        } else
            throw new VeSDatabaseSqlException("Object \"ResultSet\" without information");
        return (lo_vct);
    }

    /**
     * Statements created through this object's Statement method; finalize closes them, and so does
     * Disconnect unless the last sharer of exact class VeSDatabase closes the whole connection.
     */
    protected final List<VBIStatement> io_lst_statement = Collections.synchronizedList(new ArrayList<VBIStatement>());


    /**
     * Checks the connection first, which may reconnect and still throw, then records the new
     * statement in this object's list and returns it by reading the list's last element.
     */
    private final VBIStatement Statement(String as_sql, char as_type) throws VeSDatabaseSqlException {
        io_dbc.ConnectedInternal();

        io_lst_statement.add(new VBIStatement(io_dbc, as_sql, as_type));

        return (io_lst_statement.get(io_lst_statement.size() - 1));
    }


    public final VBIStatement StatementSelect(String as_select) throws VeSDatabaseSqlException {
        return (Statement(as_select, 'S'));
    }



    /**
     * Builds "select <cols> from <table> <complement>" from the metadata's column names. With
     * columns A and B, table T and complement "where A = ?", the SQL is
     * "select\t\t\tA,B\n\tfrom\t\tT\nwhere A = ?"; a null complement adds nothing.
     */
    public final VBIStatement StatementSelect(String as_table, ResultSetMetaData ao_metadata, String as_complement) throws VeSDatabaseSqlException {
        VBIStatement lo_result = null;

        try {
            lo_result = Statement(new StringBuilder("select\t\t\t").append(ColumnsMount(ao_metadata, "")).append("\n").append("\tfrom\t\t").append(as_table).append("\n").append(as_complement == null ? "" : as_complement).toString(), 'S');
        } catch (SQLException ex) {
            io_dbc.SqlExceptionHandler(ex);
        }
        return (lo_result);
    }


    /**
     * Same select followed by "for update of" with the same column list; a non-null complement
     * gets its own trailing line break first. Columns A and B give "...\tfor update of\tA,B".
     */
    public final VBIStatement StatementSelectForUpdate(String as_table, ResultSetMetaData ao_metadata, String as_complement) throws VeSDatabaseSqlException {
        VBIStatement lo_result = null;

        try {
            final String ls_columns;


            lo_result = Statement(new StringBuilder("select\t\t\t").append(ls_columns = ColumnsMount(ao_metadata, "")).append("\n").append("\tfrom\t\t").append(as_table).append("\n").append(as_complement == null ? "" : new StringBuilder(as_complement).append("\n").toString()).append("\tfor update of\t").append(ls_columns).toString(), 'S');
        } catch (SQLException ex) {
            io_dbc.SqlExceptionHandler(ex);
        }
        return (lo_result);
    }


    /**
     * Like StatementSelectForUpdate, with "nowait" on a final line.
     */
    public final VBIStatement StatementSelectForUpdateNoWait(String as_table, ResultSetMetaData ao_metadata, String as_complement) throws VeSDatabaseSqlException {
        VBIStatement lo_result = null;

        try {
            final String ls_columns;


            lo_result = Statement(new StringBuilder("select\t\t\t").append(ls_columns = ColumnsMount(ao_metadata, "")).append("\n").append("\tfrom\t\t").append(as_table).append("\n").append(as_complement == null ? "" : new StringBuilder(as_complement).append("\n").toString()).append("\tfor update of\t").append(ls_columns).append("\n").append("\t\tnowait").toString(), 'S');
        } catch (SQLException ex) {
            io_dbc.SqlExceptionHandler(ex);
        }
        return (lo_result);
    }


    public final VBIStatement StatementInsert(String as_insert) throws VeSDatabaseSqlException {
        return (Statement(as_insert, 'I'));
    }


    /**
     * Builds "insert into T (A, B) values (?, ?)" with one placeholder per metadata column, each
     * column and placeholder on its own line. The lists are built as "A,\nB,\n" and the last comma
     * and line break are cut; with zero columns the cut index is negative and substring throws
     * StringIndexOutOfBoundsException.
     */
    public final VBIStatement StatementInsert(String as_table, ResultSetMetaData ao_metadata) throws VeSDatabaseSqlException {
        String ls_column = "", ls_value = "";

        try {
            for (int ln_1 = 0; ln_1 < ao_metadata.getColumnCount(); ) {
                ls_column = new StringBuilder(ls_column).append(ao_metadata.getColumnName(++ln_1)).append(",").append("\n").toString();
                ls_value = new StringBuilder(ls_value).append("?,\n").toString();
            }
        } catch (SQLException ex) {
            // The handler always throws, so a metadata failure never reaches the statement
            // construction below.
            io_dbc.SqlExceptionHandler(ex);
        }

        return (Statement(new StringBuilder("insert into\t\t").append(as_table).append("\n").append("\t\t(").append("\t\t\t").append(ls_column.substring(0, ls_column.length() - (1 + "\n".length()))).append("\t\t)").append("\tvalues\t(").append("\t\t\t").append(ls_value.substring(0, ls_value.length() - (1 + "\n".length()))).append("\t\t)").toString(), 'I'));
    }


    public final VBIStatement StatementUpdate(String as_update) throws VeSDatabaseSqlException {
        return (Statement(as_update, 'U'));
    }


    /**
     * Preparando um statement utilizando parâmetros (?). Desta forma permite a
     * execução do mesmo com vários dados e um único <b>prepare</b>.
     *
     * @param as_table Tabela que será alterada
     * @param ao_metadata MetaData da tabela onde serão feitas as alterações
     * @param as_complement <b>Where</b> do statement
     */
    public final VBIStatement StatementUpdate(String as_table, ResultSetMetaData ao_metadata, String as_complement) throws VeSDatabaseSqlException {
        // Sets every metadata column: columns A and B give "set\t\tA\t=\t?,B\t=\t?". The
        // complement supplies the where clause, and without one the update applies to every row.
        VBIStatement lo_result = null;

        try {
            lo_result = Statement(new StringBuilder("update \t\t").append(as_table).append("\n").append("\tset\t\t").append(ColumnsMount(ao_metadata, "\t=\t?")).append("\n").append(as_complement == null ? "" : as_complement).toString(), 'U');
        } catch (SQLException ex) {
            io_dbc.SqlExceptionHandler(ex);
        }
        return (lo_result);
    }


    public final VBIStatement StatementDelete(String as_delete) throws VeSDatabaseSqlException {
        return (Statement(as_delete, 'D'));
    }


    public final VBIStatement StatementOther(String as_sql) throws VeSDatabaseSqlException {
        return (Statement(as_sql, 'O'));
    }


    /**
     * Maps each column name of as_table to its java.sql.Types code, read from columns 4
     * (COLUMN_NAME) and 5 (DATA_TYPE) of DatabaseMetaData.getColumns. Catalog and schema are not
     * restricted and as_table is a pattern, so same-named tables in several schemas merge and a
     * later row overwrites an earlier one with the same column name.
     */
    public final Map<String, Integer> ColumnsGet(String as_table) throws VeSDatabaseSqlException {
        ResultSet lo_rst_columns = null;
        Map<String, Integer> lo_map_columns = new HashMap<>();

        try {
            lo_rst_columns = io_dbc.io_connection.getMetaData().getColumns(null, null, as_table, null);
            while (lo_rst_columns.next())
                lo_map_columns.put(lo_rst_columns.getString(4), lo_rst_columns.getInt(5));
        } catch (SQLException ex) {
            io_dbc.SqlExceptionHandler(ex);
        } finally {
            Close(lo_rst_columns);
        }

        return (lo_map_columns);
    }


    /**
     * Joins the column names, each followed by as_complement, with commas; the final substring
     * drops the trailing comma, so zero columns make it throw.
     */
    private final String ColumnsMount(ResultSetMetaData ao_metadata, String as_complement) throws SQLException {
        String ls_columns = "";

        for (int ln_1 = 0; ln_1 < ao_metadata.getColumnCount(); )
            ls_columns = new StringBuilder(ls_columns).append(ao_metadata.getColumnName(++ln_1)).append(as_complement).append(",").toString();

        return (ls_columns.substring(0, ls_columns.length() - 1));
    }


    /**
     * Finaliza o objeto <b>ResultSet</b>
     */
    public final void Close(ResultSet ao_rst) {
        // A result set from a plain Statement other than the shared select statement also leads to
        // finalizing the connection-listed VBIStatement that owns it. Result sets from prepared
        // statements are only closed. A close failure is logged and passed to SqlExceptionHandler,
        // whose exception is swallowed, so this method never throws a checked exception.
        if (ao_rst != null) {
            try {
                try {
                    // getStatementSelect creates the shared select statement if it does not exist
                    // yet; the comparison keeps that shared statement open.
                    if (!(ao_rst.getStatement() instanceof PreparedStatement) && io_dbc.getStatementSelect() != null && ao_rst.getStatement() != io_dbc.getStatementSelect().getStatement()) {
                        for (int ln_1 = 0; ln_1 < io_dbc.io_lst_statement.size(); ln_1++)
                            try {
                                VBIStatement lo_stm;

                                if ((lo_stm = io_dbc.io_lst_statement.get(ln_1)).getStatement() == ao_rst.getStatement())
                                    try {
                                        // The search stops at the first owner found, whether
                                        // finalize succeeds or throws.
                                        lo_stm.finalize();
                                        break;
                                    } catch (Exception ex) {
                                        break;
                                    }
                            } catch (Exception ex) {
                            }
                    }
                } finally {
                    // Runs even when the search above throws, so the result set is closed in every
                    // case.
                    ao_rst.close();
                }
            } catch (SQLException ex) {
                LOGGER.error("nao foi possivel fechar conexao", ex);
                try {
                    io_dbc.SqlExceptionHandler(ex);
                } catch (VeSDatabaseSqlException ex1) {
                    // tratamento da falha já ocorreu
                }
            }
        }
    }


    /**
     * Commits after checking the connection, and a failed commit goes to SqlExceptionHandler,
     * which throws. The LOB list is cleared once the commit is attempted, but not when the
     * connection check throws first.
     */
    public final VeSDatabase Commit() throws VeSDatabaseSqlException {
        io_dbc.ConnectedInternal();
        try {
            io_dbc.TraceProcessing("commit");
            io_dbc.io_connection.commit();
            io_dbc.TraceProcessed(null);
        } catch (SQLException ex) {
            io_dbc.SqlExceptionHandler(ex);
        } finally {
            io_dbc.io_lst_lob.clear();
        }
        return (this);
    }


    /**
     * Never throws a checked exception. A missing connection or a failed rollback is printed, and
     * a failed rollback is still passed to SqlExceptionHandler, which may reconnect. The LOB list
     * is cleared whatever happens.
     */
    public final VeSDatabase Rollback() {
        try {
            io_dbc.ConnectedInternal();
            io_dbc.TraceProcessing("rollback");
            io_dbc.io_connection.rollback();
            io_dbc.TraceProcessed(null);
        } catch (SQLException ex) {
            ex.printStackTrace();
            try {
                io_dbc.SqlExceptionHandler(ex);
            } catch (VeSDatabaseSqlException ex2) {
                /** Tratado em SqlExceptionHandler */
            }
        } catch (VeSDatabaseSqlException ex) { /** Tratado em ConnectedInternal */
            ex.printStackTrace();
        } finally {
            io_dbc.io_lst_lob.clear();
        }
        return (this);
    }


    /**
     * Date built from the cached database time, so it shares DatetimeGet's one-second refresh.
     */
    public final VeSDate TimestampGet() throws VeSDatabaseSqlException {
        return (new VeSDate(DatetimeGet().in_datetime));
    }


    public final VBIDatetime DatetimeGet() throws VeSDatabaseSqlException {
        return (io_dbc.DatetimeGet());
    }


    public final VeSInteger SequencialNextGet() throws VeSDatabaseSqlException {
        return (io_dbc.SequencialNextGet());
    }


    /**
     * Runs the SQL through the connection's shared select statement, which is created on first use
     * and shared by every sharer of the connection.
     */
    @Deprecated
    public ResultSet SelectDynamic(String as_sql) throws VeSDatabaseSqlException {
        return (io_dbc.getStatementSelect().Select(as_sql));
    }

    /**
     * This builds a new statement that joins only the connection's list; Close(ResultSet) closes it.
     */
    @Deprecated
    public ResultSet select(String as_sql) throws VeSDatabaseSqlException {
        return (new VBIStatement(this.io_dbc, 'S').Select(as_sql));
    }

    /**
     * Insert, Update, Delete and Other each run ad hoc SQL on the matching shared statement of the
     * connection and return what that statement reports.
     */
    @Deprecated
    public int Insert(String as_sql) throws VeSDatabaseSqlException {
        return (io_dbc.getStatementInsert().Insert(as_sql));
    }

    @Deprecated
    public final int Update(String as_sql) throws VeSDatabaseSqlException {
        return (io_dbc.getStatementUpdate().Update(as_sql));
    }

    @Deprecated
    public int Delete(String as_sql) throws VeSDatabaseSqlException {
        return (io_dbc.getStatementDelete().Delete(as_sql));
    }

    @Deprecated
    public final int Other(String as_sql) throws VeSDatabaseSqlException {
        return (io_dbc.getStatementOther().Other(as_sql));
    }


    /**
     * Lets subclasses route SQL failures through the connection's handler, which always throws.
     */
    protected final void SqlExceptionHandler(SQLException ao_ex) throws VeSDatabaseSqlException {
        io_dbc.SqlExceptionHandler(ao_ex);
    }


    /**
     * Database name after defaults, for example "Oracle" when none was configured.
     */
    public final String DatabaseGet() throws VeSDatabaseSqlException {
        return (io_dbc.is_database);
    }


    public final String UrlGet() throws VeSDatabaseSqlException {
        return (io_dbc.is_url);
    }


    /**
     * Atualiza a senha do usuário no banco de dados.
     *
     * @param as_password_new
     * @param as_password_old
     *
     * @throws VeSDatabaseSqlException
     */
    public final void PasswordChange(String as_user, String as_password_new, String as_password_old) throws VeSDatabaseSqlException {
        // Applies the password formatter, when set, to the new and old credentials before the
        // statement is built; a null old password omits the "replace" clause.
        final VeSDatabasePassword.VBIDatabaseUserPassword lo_username_password_new = io_dbc.getPassword() == null ? new VeSDatabasePassword.VBIDatabaseUserPassword(as_user, as_password_new) : io_dbc.getPassword().UserPasswordFormat(as_user, as_password_new);
        final VeSDatabasePassword.VBIDatabaseUserPassword lo_username_password_old = as_password_old == null ? null : io_dbc.getPassword() == null ? new VeSDatabasePassword.VBIDatabaseUserPassword(as_user, as_password_old) : io_dbc.getPassword().UserPasswordFormat(as_user, as_password_old);

        // Usuário e senhas são inseridos no comando: recusa valores que alterariam o SQL
        if (!String.valueOf(lo_username_password_new.is_user).matches("\\p{L}[\\p{L}\\p{N}_$#]*") || String.valueOf(lo_username_password_new.is_password).indexOf('"') >= 0 || (lo_username_password_old != null && String.valueOf(lo_username_password_old.is_password).indexOf('"') >= 0))
            throw new VeSDatabaseSqlException("Invalid user or password");

        try {
            // For user APP_USER, new password n1 and old o1 the command is "alter
            // user\t\tAPP_USER\tidentified by\t"n1"\treplace\t\t"o1"". A SQLException is wrapped
            // directly, without SqlExceptionHandler, so no reconnect is tried.
            io_dbc.io_connection.createStatement().executeUpdate(new StringBuilder("alter user\t\t").append(lo_username_password_new.is_user).append("\tidentified by\t\"").append(lo_username_password_new.is_password).append("\"").append(lo_username_password_old == null ? "" : (new StringBuilder("\treplace\t\t\"").append(lo_username_password_old.is_password).append("\"").toString())).toString());
        } catch (SQLException ex) {
            throw new VeSDatabaseSqlException(ex);
        }
    }

    /**
     * Lets try-with-resources release this object's share of the connection through Disconnect.
     */
    @Override
    public void close() {
        Disconnect();
    }

}
