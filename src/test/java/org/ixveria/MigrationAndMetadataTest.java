/*
 * Tests the service's migration import and metadata operations: migrating jobs and connections
 * from an XML bundle, control tests, data-quality groups and definitions, audit replay statements,
 * permission-filtered general connections and agent request readiness. Every test calls the
 * service through the inherited call helper, using the admin token that setUp stores once for the
 * class, and checks results either in the returned strings or by querying tables directly with sql
 * and count. Tests that reuse fixed names delete the rows or files they create first, so they can
 * run again against the same database.
 */
package org.ixveria;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.List;

import org.ixveria.share.Crypt;
import org.ixveria.share.Helper;
import org.ixveria.share.MaestroCompressor;
import org.ixveria.share.PG;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MigrationAndMetadataTest extends ServiceTestSupport {

    /**
     * Session token for ADMIN, shared by every test; it is set once in setUp before any test runs.
     */
    static String token;
    static final String ADMIN = "meta_admin";

    /**
     * Logs ADMIN in with level 2; meta_user, logged in with 0 below, is the one the migration call
     * rejects.
     */
    @BeforeAll
    static void setUp() throws Exception {
        token = login(ADMIN, 2);
    }

    /**
     * Encodes each field with Crypt.encodeStr and joins them with "|" without a leading separator,
     * so e("a", "b") gives encodeStr("a") + "|" + encodeStr("b"). The migration entries below use
     * it for their encoded content.
     */
    static String e(String... fields) {
        StringBuilder out = new StringBuilder();
        for (String field : fields) {
            out.append(out.length() == 0 ? "" : "|").append(Crypt.encodeStr(field));
        }
        return out.toString();
    }

    /**
     * Migration bundle with six entries: a job file, its metadata row, an SSH, a JDBC and a
     * general connection, and a control test. Password-like fields are encoded once before e
     * encodes them again, so they arrive doubly encoded.
     */
    static final String MIGRATION = "<migration>"
            + "<job><jobName>mg_job.xml</jobName><jobContentEncoded>" + Crypt.encodeStr("<job>migrated</job>") + "</jobContentEncoded></job>"
            + "<jobMetaNode><jobName>mg_job.xml</jobName><jobContentEncoded>" + e("mg_job.xml", "workflow", "moved", "POSTGRES", "meta_admin", "meta_admin") + "</jobContentEncoded></jobMetaNode>"
            + "<ssh><sshName>mg_ssh</sshName><sshContentEncoded>" + e("mg_ssh", "2222", "127.0.0.1", "tester", Crypt.encodeStr("pw")) + "</sshContentEncoded></ssh>"
            + "<jdbc><jdbcName>mg_jdbc</jdbcName><jdbcContentEncoded>" + e("mg_jdbc", "mg_jdbc", "jdbc:postgresql://127.0.0.1:5432/sqlmaestro", "org.postgresql.Driver", "maestro", Crypt.encodeStr("x"), "postgresql-42.7.11.jar") + "</jdbcContentEncoded></jdbc>"
            + "<generalConnection><generalConnectionName>mg_general</generalConnectionName><generalConnectionContentEncoded>" + e("S3", "mg_general", "bucket,YQ==") + "</generalConnectionContentEncoded></generalConnection>"
            + "<controlTest><controlTestName>mg_test</controlTestName><controlTestDataEncoded>x</controlTestDataEncoded></controlTest>"
            + "</migration>";

    @Test
    void migrationCheckChangesNothingAndOnlyAdminsMigrate() throws Exception {
        // Removes anything an earlier run migrated, so the check below sees the objects as missing
        // and the row counts start at zero.
        sql("delete from t_job_meta where job_name = ?", "mg_job.xml");
        sql("delete from connection2 where connection_nm = ?", "mg_ssh");
        sql("delete from t_jdbc where connection_name = ?", "mg_jdbc");
        sql("delete from t_connection_general where connection_name = ?", "mg_general");
        File job = new File(PG.MAESTRO_DEPLOYED_FILES_DIR, "mg_job.xml");
        job.delete();
        // runMigrationCheck only reports: the test then requires that the job file was not written
        // and no JDBC row was inserted.
        String check = call("runMigrationCheck", token, ADMIN, MIGRATION).get(0);
        assertTrue(check.contains("[mg_ssh]\n-does not exist"), check);
        assertFalse(job.exists());
        assertEquals(0, count("select count(*) from t_jdbc where connection_name = ?", "mg_jdbc"));

        String user = login("meta_user", 0);
        assertThrows(SoapFault.class, () -> call("runMigration", user, "meta_user", MIGRATION));
        // rights are those of the user the token belongs to, not of the name sent
        assertThrows(SoapFault.class, () -> call("runMigration", user, ADMIN, MIGRATION));
        // The report must mention success five times for the six entries. Splitting on the phrase
        // with limit -1 keeps a trailing empty piece, so two occurrences give three pieces, and
        // three minus one gives two, even when the phrase ends the report.
        String report = call("runMigration", token, ADMIN, MIGRATION).get(0);
        assertEquals(5, report.split("Migration SUCCESSFUL", -1).length - 1, report);
        assertTrue(job.exists());
        assertEquals(1, count("select count(*) from t_job_meta where job_name = ? and job_description = ?", "mg_job.xml", "moved"));
        assertEquals(1, count("select count(*) from connection2 where connection_nm = ? and port_num = ?", "mg_ssh", 2222));
        assertEquals(1, count("select count(*) from t_jdbc where connection_name = ?", "mg_jdbc"));
        assertEquals(1, count("select count(*) from t_connection_general where connection_name = ? and connection_type_name = ?", "mg_general", "S3"));
        // After the migration, the same check reports the JDBC connection as existing instead of
        // missing.
        assertTrue(call("runMigrationCheck", token, ADMIN, MIGRATION).get(0).contains("[mg_jdbc]\n-exists"));

        // A document with two migration elements under another root is rejected as invalid XML.
        SoapFault fault = assertThrows(SoapFault.class, () -> call("runMigrationCheck", token, ADMIN, "<export><migration/><migration/></export>"));
        assertTrue(fault.getMessage().contains("Invalid xml data"));
    }

    /**
     * Points the deploy folder at a fresh path that does not exist, so the migration must create
     * the folder before writing the job.
     */
    @Test
    void aJobMigratesIntoADeployFolderThatDoesNotExistYet() throws Exception {
        String deployed = PG.MAESTRO_DEPLOYED_FILES_DIR;
        // The nanoTime suffix makes the folder name new on each run. The field is static and
        // shared by the whole JVM, so the finally block restores it for the other tests.
        PG.MAESTRO_DEPLOYED_FILES_DIR = deployed + "-new-" + System.nanoTime();
        try {
            String report = call("runMigration", token, ADMIN, "<migration><job><jobName>mg_new.xml</jobName><jobContentEncoded>"
                    + Crypt.encodeStr("<job/>") + "</jobContentEncoded></job></migration>").get(0);
            assertTrue(new File(PG.MAESTRO_DEPLOYED_FILES_DIR, "mg_new.xml").exists(), report);
        } finally {
            PG.MAESTRO_DEPLOYED_FILES_DIR = deployed;
        }
    }

    @Test
    void controlTestsGetIdsFromTheSequenceAndUpdateById() throws Exception {
        // An id of 0 makes deployControlTest insert a new control test and return its generated
        // id.
        long first = Long.parseLong(call("deployControlTest", token, ADMIN, 0, "ct_first", "d", "ROWCOUNT", 0.5, "select 1", "select 1", "pg", "pg").get(0));
        long second = Long.parseLong(call("deployControlTest", token, ADMIN, 0, "ct_second", "d", "ROWCOUNT", 0.5, "select 1", "select 1", "pg", "pg").get(0));
        assertNotEquals(0, first);
        // Consecutive deploys must get consecutive ids from the sequence, for example 41 then 42.
        assertEquals(first + 1, second);
        // Passing an existing id updates that row and returns the same id instead of allocating a
        // new one.
        assertEquals(first, Long.parseLong(call("deployControlTest", token, ADMIN, first, "ct_renamed", "d2", "SUM", 0.1, "select 2", "select 3", "pg", "pg").get(0)));
        List<String> tests = call("getControlTestMeta", token, ADMIN);
        // The metadata row is the encoded fields joined by commas: id, name (stored upper-cased,
        // so ct_renamed comes back as CT_RENAMED), description, type, threshold, both queries,
        // owner and both connections.
        assertTrue(tests.contains(String.join(",", Crypt.encodeStr("" + first), Crypt.encodeStr("CT_RENAMED"), Crypt.encodeStr("d2"),
                Crypt.encodeStr("SUM"), Crypt.encodeStr("0.1"), Crypt.encodeStr("select 2"), Crypt.encodeStr("select 3"),
                Crypt.encodeStr(ADMIN), Crypt.encodeStr("pg"), Crypt.encodeStr("pg"))), tests.toString());
        // The name is deleted in upper case because names are stored upper-cased; the count
        // afterwards then proves that the failed call with a bad token wrote no row.
        sql("delete from control_test where control_test_nm = ?", "CT_NO_SESSION");
        assertThrows(SoapFault.class, () -> call("deployControlTest", "no-such-token", ADMIN, 0, "ct_no_session", "d", "ROWCOUNT", 0.5, "select 1", "select 1", "pg", "pg"));
        assertEquals(0, count("select count(*) from control_test where control_test_nm = ?", "CT_NO_SESSION"));
    }

    @Test
    void dataQualityGroupsAndDefinitions() throws Exception {
        call("createDQGroup", token, ADMIN, "dq_group", "pg", "db", "public", "select 1", "pg", "db", "public", "select 1");
        // count reads the first column as a number, so it also fetches the newest group id here.
        long group = count("select max(dq_group_id) from metrics.dq_group_schema where dq_group_name = ?", "dq_group");
        call("modifyDQGroup", token, ADMIN, "" + group, "dq_group2", "pg", "db", "public", "select 1", "pg", "db", "public", "select 2");
        assertEquals(1, count("select count(*) from metrics.dq_group_schema where dq_group_id = ? and dq_group_name = ? and tgt_sql_template = ?", group, "dq_group2", "select 2"));
        String name = "dq_" + Helper.getGuid();
        // A definition id of 0 inserts and returns "true". The GUID in the name keeps repeated
        // runs from colliding.
        assertEquals("true", call("upsertDQDefinition", token, ADMIN, 0, "" + group, "ROWCOUNT", name, "t1", "c", "e", "q", "f", "t", "c", "e", "q", "f").get(0));
        long id = count("select dq_id from metrics.dq_definition where dq_name = ?", name);
        // Passing the id that was just inserted updates the same row, here changing its source
        // table from t1 to t2.
        assertEquals("true", call("upsertDQDefinition", token, ADMIN, id, "" + group, "ROWCOUNT", name, "t2", "c", "e", "q", "f", "t", "c", "e", "q", "f").get(0));
        assertEquals(1, count("select count(*) from metrics.dq_definition where dq_id = ? and src_table = ?", id, "t2"));
        // A second insert with id 0 and a name that already exists is refused with "false".
        assertEquals("false", call("upsertDQDefinition", token, ADMIN, 0, "" + group, "ROWCOUNT", name, "t3", "c", "e", "q", "f", "t", "c", "e", "q", "f").get(0));
    }

    @Test
    void auditInsertStatementsReplayIntoAnEmptyTable() throws Exception {
        // Registers a JDBC connection to the local database, grants role 2 access to it and syncs
        // connections, so the audit calls below can use mt_pg.
        JdbcConnectionTest.register("mt_pg", "jdbc:postgresql://127.0.0.1:5432/sqlmaestro", "org.postgresql.Driver", System.getenv("ABCPASSWORD"), "postgresql-42.7.11.jar", null);
        sql("delete from t_component_role_permission where object_name = ?", "mt_pg");
        sql("insert into t_component_role_permission values (2, ?, ?, ?)", "JDBC", "mt_pg", "T");
        call("CONTROL_SYNC_CONNECTION", token, ADMIN);
        sql("drop table if exists public.mt_audit, public.\"MtMixed\"");
        sql("create table public.\"MtMixed\"(id int)");
        sql("insert into public.\"MtMixed\" values (1)");
        // A mixed-case table name must be quoted correctly, or the call would not return its one
        // row as a statement.
        assertEquals(1, call("getAuditDataInsertStatements", token, ADMIN, "mt_pg", "sqlmaestro", "public", "MtMixed", "id", "", 10).size());
        sql("create table public.mt_audit(id serial primary key, name text, amount numeric, created timestamp default now())");
        Timestamp old = Timestamp.valueOf("2001-01-01 00:00:00");
        sql("insert into public.mt_audit(name, amount, created) values (?, ?, ?), (?, ?, ?)", "o'brien", new BigDecimal("1.5"), old, null, 2, old);
        // Both inserted rows come back as a single statement, which assigns ids with nextval
        // instead of copying them.
        List<String> statements = call("getAuditDataInsertStatements", token, ADMIN, "mt_pg", "sqlmaestro", "public", "mt_audit", "id", "", 10);
        assertEquals(1, statements.size());
        assertTrue(statements.get(0).contains("nextval("), statements.get(0));
        sql("truncate public.mt_audit");
        sql(statements.get(0));
        // The expected id is 3 because the two original rows took 1 and 2, truncate leaves the
        // serial sequence where it was, and the replay's nextval hands 3 to the first row. The
        // apostrophe in the name must survive quoting, and created must be recent rather than the
        // old inserted value.
        assertEquals(1, count("select count(*) from public.mt_audit where name = ? and amount = ? and id = ? and created > ?", "o'brien", new BigDecimal("1.5"), 3, Timestamp.valueOf("2020-01-01 00:00:00")));
        assertEquals(1, count("select count(*) from public.mt_audit where name is null and amount = ?", 2));
        String failed = "mt_" + Helper.getGuid();
        // A failed login with a unique user name leaves an audit row that the next call filters by
        // user_id.
        assertThrows(SoapFault.class, () -> call("authenticateV2", failed, "wrong", "h", "m", "u"));
        // Reads the service audit table through the ABC connection, ordered by log_ts. The where
        // clause limits it to the failed login above.
        statements = call("getAuditDataInsertStatements", token, ADMIN, "ABC", "sqlmaestro", "public", "t_service_audit", "log_ts", "user_id = '" + failed + "'", 10);
        assertEquals(1, statements.size());
        assertTrue(statements.get(0).contains("'Invalid Credentials Exception, USER: " + failed + "'"), statements.get(0));
    }

    /**
     * Role 2 has permission T for gc_bucket and gc_ftp and F for gc_hidden. Results are filtered
     * to the gc_ prefix so rows from other tests do not affect the lists.
     */
    @Test
    void generalConnectionsAreFilteredByPermission() throws Exception {
        sql("delete from t_connection_general where connection_name like ?", "gc_%");
        sql("insert into t_connection_general values (?, ?, ?), (?, ?, ?), (?, ?, ?)", "S3", "gc_bucket", "", "FTP", "gc_ftp", "", "S3", "gc_hidden", "");
        sql("delete from t_component_role_permission where object_name like ?", "gc_%");
        sql("insert into t_component_role_permission values (2, ?, ?, ?), (2, ?, ?, ?), (2, ?, ?, ?)", "S3", "gc_bucket", "T", "FTP", "gc_ftp", "T", "S3", "gc_hidden", "F");
        // A type of S3 returns only the permitted S3 connection, and "*" returns the permitted
        // connections of every type, in the order asserted.
        assertEquals(List.of("gc_bucket"), call("getGeneralConnections", token, ADMIN, "S3").stream().filter(n -> n.startsWith("gc_")).toList());
        assertEquals(List.of("gc_bucket", "gc_ftp"), call("getGeneralConnections", token, ADMIN, "*").stream().filter(n -> n.startsWith("gc_")).toList());
    }

    @Test
    void agentRequestsBecomeReadyWhenTheAgentAnswers() throws Exception {
        // addRequest returns the new request id and adds a meta_id pair carrying that encoded id
        // to the stored request data, which the count checks with a LIKE pattern.
        long id = Long.parseLong(call("addRequest", token, ADMIN, "agent1", "command," + Crypt.encodeStr("list")).get(0));
        assertEquals(1, count("select count(*) from t_meta_request where meta_id = ? and request_data like ?", id, "%meta_id," + Crypt.encodeStr("" + id) + "%"));
        // No response exists yet, so both checks return "false"; the timeout variant is given 1 as
        // its wait argument.
        assertEquals("false", call("isResponseReady", token, ADMIN, id).get(0));
        assertEquals("false", call("isResponseReadyTimeout", token, ADMIN, id, 1).get(0));
        // Marks the request complete and stores a zip-compressed response by hand, in place of an
        // agent answering.
        sql("update t_meta_request set request_state = ? where meta_id = ?", "COMPLETE", id);
        sql("insert into t_meta_response(meta_id, response_data) values (?, ?)", id, Helper.zipCompress("answer"));
        assertEquals("true", call("isResponseReady", token, ADMIN, id).get(0));
        assertEquals("true", call("isResponseReadyTimeout", token, ADMIN, id, 1).get(0));
        // The response comes back as base64 text; after decoding, MaestroCompressor must
        // decompress it back to the original string.
        byte[] response = base64(call("getResponseCompressed", token, ADMIN, id).get(0));
        assertEquals("answer", new String(MaestroCompressor.decompress(response), StandardCharsets.UTF_8));
    }
}
