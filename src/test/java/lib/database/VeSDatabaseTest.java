/*
 * Runs VeSDatabase against an in-memory H2 database in Oracle mode, set up once with table T and
 * sequence VBI_EXCLUSAO_SEQUENCIAL. Connections come from a parameter stream, a parameter file,
 * explicit arguments, a pooled setup or an existing JDBC Connection. The tests cover statements,
 * commit and rollback, connections shared by name, refused setups and tracing to files. Every test
 * uses the one database, so each writes rows under its own keys (1 to 3, 10, 20) and Count filters
 * by key.
 */
package lib.database;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import lib.type.VeSInteger;

/**
 * VeSDatabase on the Oracle stand-in: H2 in Oracle mode, reached by its url.
 */
class VeSDatabaseTest {
    /**
     * DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its last connection closes, so
     * the schema made once survives into every test.
     */
    static final String URL = "jdbc:h2:mem:oracle@localhost;MODE=Oracle;DB_CLOSE_DELAY=-1";

    @BeforeAll
    static void Schema() throws Exception {
        try (Connection lo_connection = DriverManager.getConnection(URL, "sa", "sa"); Statement lo_stm = lo_connection.createStatement()) {
            lo_stm.execute("create table T (A integer primary key, B varchar(20))");
            lo_stm.execute("create sequence VBI_EXCLUSAO_SEQUENCIAL");
        }
    }

    /**
     * Parameters are key=value lines: the database kind and url are fixed, and as_lines adds the
     * user and password lines.
     */
    static InputStream Parameters(String as_lines) {
        return new ByteArrayInputStream(("database=Oracle\nurl=" + URL + "\n" + as_lines).getBytes());
    }

    /**
     * Counts rows of T matching as_where and closes the result set through the VeSDatabase, so no
     * cursor stays open.
     */
    static int Count(VeSDatabase ao_db, String as_where) throws Exception {
        ResultSet lo_rst = ao_db.select("select count(*) from T where " + as_where);
        lo_rst.next();
        int ln_count = lo_rst.getInt(1);
        ao_db.Close(lo_rst);
        return ln_count;
    }

    @Test
    void StatementsAndTransactions() throws Exception {
        try (VeSDatabase lo_db = new VeSDatabase("statements", Parameters("user=sa\npassword=sa"), null)) {
            // Rows 1 and 2 go in through the prepared insert and are committed before the update
            // and delete below.
            PreparedStatement lo_insert = (PreparedStatement)lo_db.StatementInsert("insert into T (A, B) values (?, ?)").getStatement();
            for (int ln_1 = 1; ln_1 <= 2; ln_1++) {
                lo_insert.setInt(1, ln_1);
                lo_insert.setString(2, "b" + ln_1);
                lo_insert.executeUpdate();
            }
            lo_db.Commit();

            ResultSet lo_rst = lo_db.StatementSelect("select B from T where A = 1").Select();
            // The update is built from T, the metadata's columns (here only B) and the where text,
            // so parameter 1 is B and parameter 2 is A.
            PreparedStatement lo_update = (PreparedStatement)lo_db.StatementUpdate("T", lo_rst.getMetaData(), "where A = ?").getStatement();
            VBIStatement lo_select = lo_db.StatementSelect("T", lo_rst.getMetaData(), "where A <= 2");
            // The metadata is taken for both statements before the result set is closed.
            lo_db.Close(lo_rst);
            lo_update.setString(1, "u1");
            lo_update.setInt(2, 1);
            assertEquals(1, lo_update.executeUpdate());
            assertEquals(1, lo_db.Delete("delete from T where A = 2"));
            // QueryToVector returns the column names, then the rows: after row 1 becomes u1 and
            // row 2 is deleted, only [u1] is left.
            assertEquals(List.of(List.of("B"), List.of(List.of("u1"))), lo_db.QueryToVector(lo_select.Select()));

            lo_db.Insert("insert into T (A, B) values (3, 'x')");
            // The uncommitted insert of row 3 is undone, so its count is 0.
            lo_db.Rollback();
            assertEquals(0, Count(lo_db, "A = 3"));

            // ColumnsGet maps each column name of T to its java.sql.Types code.
            assertEquals(Map.of("A", Types.INTEGER, "B", Types.VARCHAR), lo_db.ColumnsGet("T"));
            // An unknown column fails as soon as the select is prepared, and the message names it.
            VeSDatabaseSqlException lo_exception = assertThrows(VeSDatabaseSqlException.class, () -> lo_db.StatementSelect("select C from T"));
            assertTrue(lo_exception.getMessage().contains("C"));
        }
    }

    @Test
    void ParameterFileDirectAndExplicitPooled() throws Exception {
        // The file is written as database-test.dat but named without the extension below.
        Path lo_path = Path.of("target", "database-test.dat");
        Files.writeString(lo_path, "database=Oracle\nurl=" + URL + "\nuser=sa\npassword=sa\n");
        try (VeSDatabase lo_db = new VeSDatabase("file", "target/database-test", null)) {
            // The database timestamp must lie within one minute of the local clock.
            assertTrue(Math.abs(lo_db.TimestampGet().getTime() - System.currentTimeMillis()) < 60000);
            VeSInteger ln_first = lo_db.SequencialNextGet();
            assertTrue(lo_db.SequencialNextGet().compareTo(ln_first) > 0);
        }
        // The six-argument constructor connects directly; the eleven-argument one with true asks
        // for a pool.
        try (VeSDatabase lo_db = new VeSDatabase("explicit", "Oracle", URL, "sa", "sa", null); VeSDatabase lo_pooled = new VeSDatabase("pooled", "Oracle", URL, "sa", "sa", null, null, null, null, true, null)) {
            assertNull(lo_db.ConnectionGet().poolType);
            assertEquals(PoolType.HIKARI, lo_pooled.ConnectionGet().poolType);
            lo_pooled.Other("insert into T (A, B) values (10, 'p')");
            lo_pooled.Commit();
            // A row committed through the pool is seen by the direct connection.
            assertEquals(1, Count(lo_db, "A = 10"));
        }
    }

    @Test
    void SharedByNameAndWrapped() throws Exception {
        // The second instance gives no password yet is accepted, because it joins the connection
        // already open under the name shared.
        try (VeSDatabase lo_first = new VeSDatabase("shared", Parameters("user=sa\npassword=sa"), null); VeSDatabase lo_second = new VeSDatabase("shared", Parameters("user=sa"), null)) {
            assertSame(lo_first.ConnectionGet(), lo_second.ConnectionGet());
            lo_first.Insert("insert into T (A, B) values (20, 's')");
            assertEquals(1, Count(lo_second, "A = 20"));
            // A different user under the same name is refused.
            assertThrows(VeSDatabaseParameterException.class, () -> new VeSDatabase("shared", Parameters("user=other\npassword=sa"), null));
            // The rollback undoes row 20 for both instances, since they share one connection.
            lo_first.Rollback();
            // Closing a wrapper of the second instance and disconnecting the first still leave the
            // second able to query.
            new VeSDatabase(lo_second).close();
            lo_first.Disconnect();
            assertEquals(0, Count(lo_second, "A = 20"));
            // A new instance under the same name joins the connection the second still holds, and
            // that connection is open.
            try (VeSDatabase lo_third = new VeSDatabase("shared", Parameters("user=sa"), null)) {
                assertSame(lo_second.ConnectionGet(), lo_third.ConnectionGet());
                assertFalse(lo_third.ConnectionGet().getConnection().isClosed());
            }
        }
        // A ready JDBC Connection is wrapped with PoolType.NONE.
        try (Connection lo_connection = DriverManager.getConnection(URL, "sa", "sa"); VeSDatabase lo_db = new VeSDatabase(lo_connection, PoolType.NONE, null)) {
            assertNotNull(lo_db.SequencialNextGet());
        }
    }

    @Test
    void Refusals() throws Exception {
        // Any database kind other than Oracle is refused with this exact message.
        assertEquals("Databases allowed are \"Oracle\" and \"PostgreSQL\" aren't implemented", assertThrows(VeSDatabaseParameterException.class, () -> new VeSDatabase("unknown", new ByteArrayInputStream(("database=PostgreSQL\nurl=" + URL + "\nuser=sa\npassword=sa").getBytes()), null)).getMessage());
        // With no instance of that name open to share, a user without a password is refused.
        assertThrows(VeSDatabaseParameterException.class, () -> new VeSDatabase("nopassword", Parameters("user=sa"), null));
        // A missing parameter file raises its own exception type.
        assertThrows(VeSDatabaseFileParameterException.class, () -> new VeSDatabase("missing", "target/missing", null, null, false, null));
        try (VeSDatabase lo_db = new VeSDatabase("password", Parameters("user=sa\npassword=sa"), null)) {
            // A user name holding a semicolon is refused with this message.
            assertEquals("Invalid user or password", assertThrows(VeSDatabaseSqlException.class, () -> lo_db.PasswordChange("sa;drop", "x", null)).getMessage());
            // A password change the database rejects is wrapped, keeping the SQL error as its
            // cause.
            assertNotNull(assertThrows(VeSDatabaseSqlException.class, () -> lo_db.PasswordChange("sa", "new", "sa")).getCause());
            lo_db.ConnectionGet().getConnection().close();
            // Once the JDBC connection is closed underneath it, Commit reports the database as not
            // connected.
            assertThrows(VBIDatabaseNotConnectedException.class, lo_db::Commit);
            lo_db.Disconnect();
            // A disconnected instance cannot be wrapped.
            assertThrows(IllegalArgumentException.class, () -> new VeSDatabase(lo_db));
        }
    }

    @Test
    void TraceOwnAndAll() throws Exception {
        // Trace(true) writes this instance's statements to VBIDatabase_trace prefixed by its name
        // in brackets; TraceAll writes statements to VBIDatabase_All.
        Path lo_own = Path.of("VBIDatabase_trace"), lo_all = Path.of("VBIDatabase_All");
        try (VeSDatabase lo_db = new VeSDatabase("trace", Parameters("user=sa\npassword=sa"), null)) {
            lo_db.Trace(true);
            lo_db.Update("update T set B = B where A = 0");
            lo_db.Trace(false);
            VeSDatabase.TraceAll(true);
            lo_db.Delete("delete from T where A = 0");
            VeSDatabase.TraceAll(false);
            assertTrue(Files.readString(lo_own).contains("[trace] update T set B = B where A = 0"));
            // The delete ran after Trace(false), so it is absent from the instance's own file.
            assertFalse(Files.readString(lo_own).contains("delete"));
            assertTrue(Files.readString(lo_all).contains("[trace] delete from T where A = 0"));
        } finally {
            // Both trace files are removed even when an assertion fails.
            Files.deleteIfExists(lo_own);
            Files.deleteIfExists(lo_all);
        }
    }
}
