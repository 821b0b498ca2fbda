/*
 * Integration tests for the JDBC connection registry and for queries run through it, against the
 * service's PostgreSQL database and a MariaDB target. register writes t_jdbc rows directly, so the
 * service only sees a new row after CONTROL_SYNC_CONNECTION reloads the registry. Setup registers
 * a good and a bad MariaDB connection, a PostgreSQL one and one bound to an agent, then grants
 * role 2 permission T on two of them and F on the bad one. Tests cover driver jars, sync and
 * permission filtering, connection lifetimes across reloads, housekeeping, per-jar driver loading,
 * result grids and encryption.
 */
package org.ixveria;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.DriverManager;
import java.util.Collections;
import java.util.List;

import org.ixveria.share.Crypt;
import org.ixveria.share.Helper;
import org.ixveria.share.JdbcConnection;
import org.ixveria.share.MaestroCompressor;
import org.ixveria.share.PG;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Needs MariaDB with user maestro/maestro on database maestro_target (see .ci/run). */
class JdbcConnectionTest extends ServiceTestSupport {

    /**
     * Jar under target/jdbc that supplies the MariaDB driver; BrowseTest reuses it.
     */
    static final String MARIA_JAR = "mariadb-java-client-3.5.7.jar";
    static String token;

    /**
     * Deletes any row of the same name first, so registering can be repeated. The name doubles as
     * connection id, the user is always maestro, and the password is stored through
     * Crypt.encodeStr in password64; agent may be null.
     */
    static void register(String name, String url, String driver, String password, String jar, String agent) throws Exception {
        sql("delete from t_jdbc where connection_name = ?", name);
        sql("insert into t_jdbc(connection_id, connection_name, connection_string, jdbc_driver_name, user_name, password64, jdbc_driver_jar, agent_id)"
                + " values (?, ?, ?, ?, ?, ?, ?, ?)", name, name, url, driver, "maestro", Crypt.encodeStr(password), jar, agent);
    }

    @BeforeAll
    static void setUp() throws Exception {
        token = login("jdbc_admin", 2);
        register("jt_pg", "jdbc:postgresql://127.0.0.1:5432/sqlmaestro", "org.postgresql.Driver", System.getenv("ABCPASSWORD"), "postgresql-42.7.11.jar", null);
        register("jt_maria", "jdbc:mariadb://127.0.0.1:3306/maestro_target", "org.mariadb.jdbc.Driver", "maestro", MARIA_JAR, null);
        register("jt_maria_bad", "jdbc:mariadb://127.0.0.1:3306/maestro_target", "org.mariadb.jdbc.Driver", "wrong", MARIA_JAR, null);
        register("jt_agent", "jdbc:postgresql://127.0.0.1:5432/sqlmaestro", "org.postgresql.Driver", "x", "postgresql-42.7.11.jar", "agent7");
        sql("delete from t_component_role_permission where object_name like ?", "jt_%");
        // jt_maria_bad gets F, so it must stay out of the permitted list; jt_agent gets no grant
        // at all.
        sql("insert into t_component_role_permission values (2, ?, ?, ?), (2, ?, ?, ?), (2, ?, ?, ?)", "JDBC", "jt_pg", "T", "JDBC", "jt_maria", "T", "JDBC", "jt_maria_bad", "F");
        call("CONTROL_SYNC_CONNECTION", token, "jdbc_admin");
    }

    @Test
    void driverFilesAreListedAndServed() throws Exception {
        assertTrue(call("getJdbcDrivers", token, "jdbc_admin").contains(MARIA_JAR));
        assertTrue(call("getJdbcJarFileNames", token, "jdbc_admin").contains(MARIA_JAR));
        assertTrue(call("getMaestroLibraryFileNames", token, "jdbc_admin").contains(MARIA_JAR));
        // The served file arrives base64 encoded and must match the jar under target/jdbc byte for
        // byte.
        byte[] jar = base64(call("getMaestrJdbcFile", token, "jdbc_admin", MARIA_JAR).get(0));
        assertArrayEquals(Files.readAllBytes(new File("target/jdbc", MARIA_JAR).toPath()), jar);
    }

    @Test
    void registrySyncPicksUpNewRowsAndFiltersByPermission() throws Exception {
        String late = "jt_late_" + System.currentTimeMillis();
        register(late, "jdbc:postgresql://127.0.0.1:5432/sqlmaestro", "org.postgresql.Driver", "x", "postgresql-42.7.11.jar", null);
        // A row inserted after the last sync stays unknown until the next one.
        assertEquals("false", call("connectionExists", token, "jdbc_admin", late).get(0));
        long version = Long.parseLong(call("GET_SYNC_VERSION_COUNTER", token, "jdbc_admin").get(0));
        assertEquals("Sync status: true", call("CONTROL_SYNC_CONNECTION", token, "jdbc_admin").get(0));
        assertEquals("true", call("connectionExists", token, "jdbc_admin", late).get(0));
        sql("delete from t_jdbc where connection_name = ?", late);
        // The one sync raised the counter by exactly one; the direct delete after it did not
        // change the counter.
        assertEquals(version + 1, Long.parseLong(call("GET_SYNC_VERSION_COUNTER", token, "jdbc_admin").get(0)));
        List<String> permitted = call("getJdbcConnections", token, "jdbc_admin");
        assertTrue(permitted.containsAll(List.of("jt_maria", "jt_pg")));
        // Both the F grant and the missing grant keep a connection out of the list.
        assertTrue(!permitted.contains("jt_maria_bad") && !permitted.contains(late));
        assertEquals("agent7", call("META_ONSTAGE_GET_JDBC_AGENT", token, "jdbc_admin", "jt_agent").get(0));
        // jt_pg has no agent, so the lookup fails.
        assertThrows(SoapFault.class, () -> call("META_ONSTAGE_GET_JDBC_AGENT", token, "jdbc_admin", "jt_pg"));
    }

    @Test
    void registryReloadsLeaveNoConnectionOpen() throws Exception {
        String query = "select count(*) from pg_stat_activity where datname = ? and usename = ?";
        // A first sync settles the connections before the baseline session count is taken.
        call("CONTROL_SYNC_CONNECTION", token, "jdbc_admin");
        long before = count(query, "sqlmaestro", System.getenv("ABCUSER"));
        for (int i = 0; i < 3; i++) {
            call("CONTROL_SYNC_CONNECTION", token, "jdbc_admin");
        }
        // Three more reloads must leave the number of metadata-database sessions unchanged, so
        // each reload closes what it replaces.
        assertEquals(before, count(query, "sqlmaestro", System.getenv("ABCUSER")));
        // a connection that a caller holds locked stays open through a reload
        JdbcConnection held = PG.jdbcConnectionManager.getJdbcConnection("ABC");
        // getJdbcConnection hands out the connection locked, so it is unlocked in finally whatever
        // the assertion does.
        try {
            call("CONTROL_SYNC_CONNECTION", token, "jdbc_admin");
            assertTrue(held.connection.isValid(5));
        } finally {
            Helper.unlock(held);
        }
    }

    @Test
    void housekeepingOnTheMetadataConnectionDropsOldAuditRows() throws Exception {
        // The row is backdated 200 days so that housekeeping deletes it, as the final count
        // checks.
        sql("insert into t_service_audit_invalid_auth(user_id, create_ts) values (?, current_timestamp - interval '200 days')", "jt_old");
        JdbcConnection abc = PG.jdbcConnectionManager.getJdbcConnection("ABC");
        try {
            abc.runResourceManagementABC();
        } finally {
            Helper.unlock(abc);
        }
        assertEquals(0, count("select count(*) from t_service_audit_invalid_auth where user_id = ?", "jt_old"));
    }

    @Test
    void connectionTestUsesTheDriverFromItsJar() throws Exception {
        // The driver class is not on the test classpath, so any success below must come from
        // loading it out of its jar.
        assertThrows(ClassNotFoundException.class, () -> Class.forName("org.mariadb.jdbc.Driver"));
        assertEquals("true", call("jdbcConnectionTest", token, "jdbc_admin", "jt_maria").get(0));
        assertEquals("true", call("jdbcConnectionTest", token, "jdbc_admin", "jt_pg").get(0));
        // each jar's driver is loaded and registered once, however often it connects
        int drivers = Collections.list(DriverManager.getDrivers()).size();
        assertEquals("true", call("jdbcConnectionTest", token, "jdbc_admin", "jt_maria").get(0));
        assertEquals(drivers, Collections.list(DriverManager.getDrivers()).size());
        SoapFault fault = assertThrows(SoapFault.class, () -> call("jdbcConnectionTest", token, "jdbc_admin", "jt_maria_bad"));
        // A wrong password yields no connection and this exact message.
        assertEquals("Connection is null for: jt_maria_bad", fault.getMessage());
    }

    @Test
    void metadataDatabaseQueries() throws Exception {
        // executeAbcQuery returns the count of affected rows; a role 0 user is refused below.
        assertEquals("1", call("executeAbcQuery", token, "jdbc_admin", "update t_user set user_role = 2 where user_id = 'jdbc_admin'").get(0));
        String user = login("jdbc_user", 0);
        assertThrows(SoapFault.class, () -> call("executeAbcQuery", user, "jdbc_user", "update t_user set user_role = 2 where user_id = 'jdbc_user'"));
        String grid = call("getAbcQueryResult", token, "jdbc_admin", "select user_id, user_role from t_user where user_id = 'jdbc_admin'").get(0);
        // Grids are lines of comma-separated cells, each cell encoded with Crypt.encodeStr, with
        // the header line first.
        assertEquals(Crypt.encodeStr("user_id") + "," + Crypt.encodeStr("user_role") + "\n" + Crypt.encodeStr("jdbc_admin") + "," + Crypt.encodeStr("2"), grid);
    }

    @Test
    void targetQueriesOnMariaDb() throws Exception {
        String user = "jdbc_admin";
        call("executeJdbcQuery", token, user, "jt_maria", "maestro_target", "drop table if exists jt_items");
        call("executeJdbcQuery", token, user, "jt_maria", "maestro_target", "create table jt_items(id int, name varchar(20))");
        assertEquals("true", call("executeJdbcQuery", token, user, "jt_maria", "maestro_target", "insert into jt_items values (1, 'one'), (2, null)").get(0));
        String select = "select id, name from jt_items order by id";
        // A SQL NULL comes back as the text NULL, encoded like any other cell.
        String expected = Crypt.encodeStr("id") + "," + Crypt.encodeStr("name") + "\n" + Crypt.encodeStr("1") + "," + Crypt.encodeStr("one")
                + "\n" + Crypt.encodeStr("2") + "," + Crypt.encodeStr("NULL");
        assertEquals(expected, call("getJdbcResultDataGrid", token, user, "jt_maria", "maestro_target", select, 10).get(0));
        byte[] compressed = base64(call("getJdbcResultDataGridCompressed", token, user, "jt_maria", "maestro_target", select, 10).get(0));
        assertEquals(expected, new String(MaestroCompressor.decompress(compressed), StandardCharsets.UTF_8));
        // getMaestroResultSet returns the same grid split into lines.
        assertEquals(List.of(expected.split("\n")), call("getMaestroResultSet", token, user, "jt_maria", select));
        // a role without permission for the connection runs nothing on it
        assertThrows(SoapFault.class, () -> call("getMaestroResultSet", login("jdbc_user", 0), "jdbc_user", "jt_maria", select));
        // getQueryResult64 leaves out the header: subList(1, 3) keeps the two data rows.
        assertEquals(List.of(expected.split("\n")).subList(1, 3), call("getQueryResult64", token, user, "jt_maria", "maestro_target", select));
        assertEquals("2", call("getQueryTuple", token, user, "jt_maria", "select count(*) from jt_items").get(0));
        assertEquals(List.of("1", "2"), call("getQueryTupleList", token, user, "jt_maria", "maestro_target", "select id from jt_items order by id"));
        assertThrows(SoapFault.class, () -> call("getJdbcResultDataGrid", token, user, "jt_maria", "maestro_target", "select * from no_such_table", 10));
        // The same grid comes back after the failed query, so an error leaves the connection
        // usable.
        assertEquals(expected, call("getJdbcResultDataGrid", token, user, "jt_maria", "maestro_target", select, 10).get(0));
    }

    @Test
    void decryptReversesEncrypt() throws Exception {
        // A non-ASCII password checks that encrypt and decrypt keep every character intact.
        String secret = call("encrypt", token, "jdbc_admin", "pässword").get(0);
        assertEquals("pässword", call("decrypt", token, "jdbc_admin", secret).get(0));
        // Text that encrypt did not produce is refused.
        assertThrows(SoapFault.class, () -> call("decrypt", token, "jdbc_admin", "bm90IGVuY3J5cHRlZA=="));
    }
}
