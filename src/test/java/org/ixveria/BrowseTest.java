/*
 * Integration tests for the metadata browsing operations. They run against the service's own
 * PostgreSQL database (br_pg), a MariaDB target (br_maria), and a connection whose driver cannot
 * load (br_cached), whose expected lists are the rows the tests put in the t_jdbc_* cache tables.
 * Setup registers those connections, grants role 2 access to the first two, resyncs the registry,
 * and rebuilds a small schema: two related tables, an index, a view, a SQL function and a MariaDB
 * table. Tests compare object lists, column descriptors, key and dialect queries, routine rows and
 * integrator config files against that known schema, calling each operation through pg, which
 * supplies the admin token and user.
 */
package org.ixveria;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.ixveria.messaging.metadata.FunctionData;
import org.ixveria.share.Crypt;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Browses the PostgreSQL and MariaDB targets through the engine home's templates (stubs/engine). */
class BrowseTest extends ServiceTestSupport {

    static String token;
    static final String ADMIN = "browse_admin";

    @BeforeAll
    static void setUp() throws Exception {
        // The token is kept for the whole class; pg adds it to each call.
        token = login(ADMIN, 2);
        JdbcConnectionTest.register("br_pg", "jdbc:postgresql://127.0.0.1:5432/sqlmaestro", "org.postgresql.Driver", System.getenv("ABCPASSWORD"), "postgresql-42.7.11.jar", null);
        JdbcConnectionTest.register("br_maria", "jdbc:mariadb://127.0.0.1:3306/maestro_target", "org.mariadb.jdbc.Driver", "maestro", JdbcConnectionTest.MARIA_JAR, null);
        // The jdbc:none URL and none.Driver class name no usable driver, so the lists expected for
        // br_cached are the cache rows stored under its jar name.
        JdbcConnectionTest.register("br_cached", "jdbc:none", "none.Driver", "x", "br_cached_driver.jar", null);
        // Old grants are deleted first so reruns do not add duplicate permission rows.
        sql("delete from t_component_role_permission where object_name like ?", "br_%");
        sql("insert into t_component_role_permission values (2, ?, ?, ?), (2, ?, ?, ?)", "JDBC", "br_pg", "T", "JDBC", "br_maria", "T");
        // The registry is reloaded so the service knows the rows just written straight into
        // t_jdbc.
        call("CONTROL_SYNC_CONNECTION", token, ADMIN);
        // Cascade also drops br_view, which depends on br_items; create or replace below rebuilds
        // it.
        sql("drop table if exists public.br_detail, public.br_items cascade");
        sql("create table public.br_items(id serial primary key, name varchar(20))");
        sql("create table public.br_detail(item_id integer references public.br_items(id), note text)");
        // The index and the foreign key give dGetIndexColumns and dGetForeignKeyColumns their
        // item_id result.
        sql("create index on public.br_detail(item_id)");
        // The duplicate "two" still leaves three rows with distinct ids, which dGetUniqueRowCount
        // expects as 3.
        sql("insert into public.br_items(name) values (?), (?), (?)", "one", "two", "two");
        sql("create or replace view public.br_view as select name from public.br_items");
        sql("create or replace function public.br_double(x integer) returns integer language sql as 'select x * 2'");
        call("executeJdbcQuery", token, ADMIN, "br_maria", "maestro_target", "create table if not exists br_maria_items(id int primary key)");
    }

    /**
     * Prepends the token and ADMIN: pg("op", "br_pg") calls call("op", token, ADMIN, "br_pg").
     */
    static List<String> pg(String operation, Object... args) throws Exception {
        Object[] all = new Object[args.length + 2];
        all[0] = token;
        all[1] = ADMIN;
        System.arraycopy(args, 0, all, 2, args.length);
        return call(operation, all);
    }

    @Test
    void platformTemplatesListObjects() throws Exception {
        assertTrue(pg("getMppCatalogNames", "br_pg", "POSTGRES").contains("sqlmaestro"));
        assertTrue(pg("getMppSchemaNames", "br_pg", "POSTGRES", "sqlmaestro").containsAll(List.of("public", "metrics")));
        assertTrue(pg("getMppTableNames", "br_pg", "POSTGRES", "sqlmaestro", "public").containsAll(List.of("br_items", "br_detail", "t_user")));
        assertEquals(List.of("br_detail", "br_items"), pg("getMppTableNamesPattern", "br_pg", "POSTGRES", "sqlmaestro", "public", "br_%"));
        assertTrue(pg("getMppViewNames", "br_pg", "POSTGRES", "sqlmaestro", "public").contains("br_view"));
        // Each column comes back as its name, its type and six TRUE/FALSE flags, separated by
        // bars.
        assertEquals(List.of("id|integer|FALSE|FALSE|TRUE|TRUE|FALSE|FALSE", "name|character varying(20)|FALSE|FALSE|FALSE|FALSE|FALSE|FALSE"),
                pg("getMppColumnNamesTable", "br_pg", "POSTGRES", "sqlmaestro", "public", "br_items"));
        assertEquals(List.of("name|character varying(20)|FALSE|FALSE|FALSE|FALSE|FALSE|FALSE"), pg("getMppColumnNamesView", "br_pg", "POSTGRES", "sqlmaestro", "public", "br_view"));
        // This operation takes the platform before the connection name, unlike the list calls
        // above.
        assertTrue(pg("getMppSequenceNames", "POSTGRES", "br_pg", "sqlmaestro").contains("public.br_items_id_seq"));
        String grid = pg("previewDataObject", "POSTGRES", "br_pg", "sqlmaestro", "public", "br_items", 1).get(0);
        // With a row limit of 1, the grid holds a header line and one data line.
        assertEquals(2, grid.split("\n").length);
        SoapFault fault = assertThrows(SoapFault.class, () -> pg("getMppTableNames", "br_pg", "ORACLE", "sqlmaestro", "public"));
        assertEquals("Job Type: ORACLE is not supported", fault.getMessage());
    }

    @Test
    void routinesComeFromTemplatesOrTheRoutineView() throws Exception {
        // The expected row is encoded with getRow64 and must appear verbatim in the service's
        // list.
        String lower = new FunctionData("lower", "lower($1)", "lower(text)", "text", "Converts to lower case", "scalar",
                "https://www.postgresql.org/docs/current/functions-string.html").getRow64();
        assertTrue(pg("getMppFunctionNames64", "POSTGRES", "br_pg", "sqlmaestro").contains(lower));
        // Clearing first makes the insert repeatable; this SNOWFLAKE row checks that routines can
        // come from t_mpp_routines rather than from templates.
        sql("delete from t_mpp_routines where f_name = ?", "br_iff");
        sql("insert into t_mpp_routines values (?, ?, ?, ?, ?, ?, ?, ?)", "SNOWFLAKE", "SCALAR", "br_iff", "iff(boolean, any, any)", "any", "if", "scalar", "url");
        assertTrue(pg("getMppFunctionNames64", "SNOWFLAKE", "br_pg", "sqlmaestro")
                .contains(new FunctionData("br_iff", "iff(boolean, any, any)", "iff(boolean, any, any)", "any", "if", "scalar", "url").getRow64()));
        // UDF and aggregate rows begin with the encoded name followed by a comma, so only that
        // prefix is matched.
        assertTrue(pg("getMppUDFNames64", "POSTGRES", "br_pg", "sqlmaestro").stream().anyMatch(r -> r.startsWith(Crypt.encodeStr("br_double") + ",")));
        assertTrue(pg("getMppAggregateNames64", "POSTGRES", "br_pg", "sqlmaestro").stream().anyMatch(r -> r.startsWith(Crypt.encodeStr("avg") + ",")));
        assertTrue(pg("getMppConstantNamesStatic", "POSTGRES").contains("CURRENT_TIMESTAMP"));
        assertTrue(pg("getMppOperatorNamesStatic", "POSTGRES").contains("ILIKE"));
        assertTrue(pg("getMppWindowFunctionNamesStatic", "POSTGRES").contains("row_number()"));
        // For ORACLE the static constants come back as an empty list, while the UDF lookup below
        // throws.
        assertEquals(List.of(), pg("getMppConstantNamesStatic", "ORACLE"));
        assertEquals("Cannot get data for this platform", assertThrows(SoapFault.class, () -> pg("getMppUDFNames64", "ORACLE", "br_pg", "sqlmaestro")).getMessage());
    }

    @Test
    void onstageListsUseDriverMetadataOrTheCache() throws Exception {
        assertTrue(pg("getOnstageCatalogNames", "br_maria").contains("maestro_target"));
        assertTrue(pg("getOnstageSchemaNames", "br_pg", "sqlmaestro").contains("public"));
        assertTrue(pg("getOnstageTableNames", "br_maria", "maestro_target", "maestro_target").contains("br_maria_items"));
        assertTrue(pg("getOnstageViewNames", "br_pg", "sqlmaestro", "public").contains("br_view"));
        String jar = "br_cached_driver.jar";
        // Cache rows are keyed by the jar file name, not the connection name; old database and
        // table rows are removed before inserting.
        sql("delete from t_jdbc_database where driver_name = ?", jar);
        sql("insert into t_jdbc_database values (?, ?)", jar, "cdb");
        sql("insert into t_jdbc_schema values (?, ?, ?)", jar, "cdb", "csch");
        sql("delete from t_jdbc_table where driver_name = ?", jar);
        sql("insert into t_jdbc_table values (?, ?, ?, ?), (?, ?, ?, ?)", jar, "cdb", "csch", "ctab", jar, "cdb", "csch", "other");
        // The pattern c% keeps ctab and leaves out other.
        assertEquals(List.of("ctab"), pg("getMppTableNamesPattern", "br_cached", "POSTGRES", "cdb", "csch", "c%"));
        assertEquals(List.of("cdb"), pg("getOnstageCatalogNames", "br_cached"));
        assertEquals(List.of("csch"), pg("getOnstageSchemaNames", "br_cached", "cdb"));
        assertEquals(List.of("ctab", "other"), pg("getOnstageTableNames", "br_cached", "cdb", "csch"));
        // Removes the cached database row that this test added.
        sql("delete from t_jdbc_database where driver_name = ?", jar);
    }

    @Test
    void columnsKeysAndTableTypes() throws Exception {
        // The second field is the java.sql.Types code: 4 for INTEGER, and 12 in the next
        // expectation for VARCHAR.
        assertEquals(List.of("x|4|11|10|0"), pg("getOnstageIntegratorColumnNamesFromQuery", "br_pg", "select 1 as x"));
        // The expected rows show $SCHEMA and $TABLE filled in with public and br_items.
        assertEquals(List.of("id|4|11|10|0", "name|12|20|20|0"),
                pg("getOnstageIntegratorColumnNamesFromTableTemplate", "br_pg", "sqlmaestro", "public", "br_items", "select * from $SCHEMA.$TABLE"));
        assertEquals("id", pg("getPrimaryKeysJDBCSchema", "br_pg", "POSTGRES", "sqlmaestro", "public", "br_items").get(0));
        // On PostgreSQL the primary-key variant returns an empty list while the cluster variant
        // throws.
        assertEquals(List.of(), pg("getSpecialColumnsSnowPK", "br_pg", "POSTGRES", "sqlmaestro", "public", "br_items"));
        assertThrows(SoapFault.class, () -> pg("getSpecialColumnsSnowCluster", "br_pg", "POSTGRES", "sqlmaestro", "public", "br_items"));
        assertEquals("BASE TABLE", pg("getFireBoltTableType", "br_pg", "br_items").get(0));
        assertTrue(assertThrows(SoapFault.class, () -> pg("getFireboltIndexExpressions", "br_pg", "br_items", "primary")).getMessage().contains("indexes"));
    }

    @Test
    void dialectQueriesFallBackToPostgres() throws Exception {
        // Connection, dialect, catalog and schema shared by the calls below.
        String[] at = {"br_pg", "POSTGRES", "sqlmaestro", "public"};
        assertEquals(List.of("id"), pg("dGetPrimaryKeyColumns", at[0], at[1], at[2], at[3], "br_items"));
        assertEquals(List.of("item_id"), pg("dGetForeignKeyColumns", at[0], at[1], at[2], at[3], "br_detail"));
        assertEquals(List.of(), pg("dGetDistributeColumns", at[0], at[1], at[2], at[3], "br_items"));
        assertEquals(List.of("item_id"), pg("dGetIndexColumns", at[0], at[1], at[2], at[3], "br_detail"));
        assertEquals(List.of(), pg("dGetSortColumns", at[0], at[1], at[2], at[3], "br_items"));
        // A MYSQL dialect on the PostgreSQL connection still yields PostgreSQL pseudo columns such
        // as ctid and xmin.
        assertTrue(pg("dGetPseudoColumns", at[0], "MYSQL", at[2], at[3], "br_items").containsAll(List.of("ctid", "xmin")));
        assertEquals(List.of("3"), pg("dGetUniqueRowCount", at[0], at[1], at[2], at[3], "br_items"));
        // Identifiers are double-quoted and the argument 5 becomes the LIMIT clause; trim drops
        // whitespace around the returned text.
        assertEquals("select * from \"public\".\"br_items\" limit 5", pg("dGetPreviewQuery", at[0], at[1], at[2], at[3], "br_items", 5).get(0).trim());
        assertEquals("LIMIT 7", pg("dGetLimitWhereCondition", at[0], at[1], 7).get(0));
        // An unknown dialect throws rather than falling back.
        assertThrows(SoapFault.class, () -> pg("dGetPrimaryKeyColumns", at[0], "NO_SUCH_DIALECT", at[2], at[3], "br_items"));
        // Table names go in as an array; each row holds table, column and base type without its
        // length.
        assertEquals(List.of("br_items|id|integer", "br_items|name|character varying"), pg("dGetColumnsMetrics", "br_pg", "sqlmaestro", "public", new String[] {"br_items"}));
        // On MariaDB the metrics query fails with an error naming get_column_meta_list.
        assertTrue(assertThrows(SoapFault.class, () -> pg("dGetColumnsMetrics", "br_maria", "maestro_target", "maestro_target", new String[] {"br_maria_items"}))
                .getMessage().contains("get_column_meta_list"));
    }

    @Test
    void syncFillsColumnsAndRefreshesTheCachedLists() throws Exception {
        // The MariaDB cache rows are cleared first, so any rows found later were written by this
        // sync.
        sql("delete from t_jdbc_column where connection_name = ?", "br_maria");
        sql("delete from t_jdbc_table where driver_name = ?", "br_maria");
        // The reply only confirms that the command was issued, so the loop below polls for its
        // result.
        assertTrue(pg("syncConnection", "br_maria").get(0).startsWith("Sync command issued"));
        // Polls every 500 ms for at most 120 rounds, about one minute, until the table row
        // appears.
        for (int i = 0; i < 120 && count("select count(*) from t_jdbc_table where driver_name = ? and table_name = ?", "br_maria", "br_maria_items") == 0; i++) {
            Thread.sleep(500);
        }
        // sql_type 4 is java.sql.Types.INTEGER for the int id column.
        assertEquals(1, count("select count(*) from t_jdbc_column where connection_name = ? and database_name = ? and table_name = ? and column_name = ? and sql_type = ?",
                "br_maria", "maestro_target", "br_maria_items", "id", 4));
        assertEquals(1, count("select count(*) from t_jdbc_table where driver_name = ? and table_name = ?", "br_maria", "br_maria_items"));
    }

    @Test
    void attributeNamesAreMadeProper() throws Exception {
        // Trimmed and lower-cased, with the space and the hyphen turned into underscores: " Order
        // Date-2 " becomes "order_date_2".
        assertEquals("order_date_2", pg("getProperAttributeNameLower", " Order Date-2 ").get(0));
        // A name starting with a digit gets a leading underscore, so "1st" becomes "_1st".
        assertEquals(List.of("a_b", "_1st"), pg("getProperAttributeNameLowerList", List.of("A B", "1st")));
        // The CSV form splits on the comma and gives the same names as the list form, despite the
        // space after the comma.
        assertEquals(List.of("a_b", "_1st"), pg("getProperAttributeNameLowerCSV", "A B, 1st"));
    }

    @Test
    void integratorConfigIsReadByAllAndWrittenByAdminsWithBackups() throws Exception {
        assertTrue(pg("getIntegratorConfigJson").get(0).contains("\"static_constants\""));
        assertTrue(pg("getConfigFileContent", "postgres/static_operators").get(0).contains("ILIKE"));
        assertTrue(assertThrows(SoapFault.class, () -> pg("getConfigFileContent", "postgres/no_such_file")).getMessage().contains("does not exists"));
        // The \\n in the Java literal is a JSON escape, so the file written holds real newlines,
        // as the read-back checks.
        String json = "{\"integrators\": {\"postgres\": {\"static_window_functions\": \"row_number()\\nrank()\\n\"}}}";
        String user = login("browse_user", 0);
        // A user logged in with role 0 is refused.
        assertThrows(SoapFault.class, () -> call("setIntegratorConfigJson", user, "browse_user", json));
        // This single entry counts as one file written.
        assertTrue(pg("setIntegratorConfigJson", json).get(0).contains("\"written\" : 1"));
        File dir = new File(System.getenv("MAESTRO_ENGINE_HOME"), "server/pgsql/metadata/integrators/postgres");
        assertEquals("row_number()\nrank()\n", Files.readString(new File(dir, "static_window_functions").toPath()));
        // The previous content is kept beside the file as static_window_functions.bak.*.
        assertTrue(dir.list((d, n) -> n.startsWith("static_window_functions.bak.")).length > 0);
    }

    @Test
    void integratorEnvironmentIsShownAndSavedLiveAndInTheEngineHome() throws Exception {
        assertTrue(pg("getIntegratorConfigJson").get(0).contains("INTEGRATOR_DEFAULT_PLATFORM=POSTGRES"));
        // The timestamp makes the text unique, so reading it back proves this run's write; \\n
        // becomes a newline once parsed as JSON.
        String text = "INTEGRATOR_DEFAULT_PLATFORM=POSTGRES\\nINTEGRATOR_FETCH_SIZE=" + System.currentTimeMillis();
        // The env_integrator entry counts as two writes.
        assertTrue(pg("setIntegratorConfigJson", "{\"env_integrator\": \"" + text + "\"}").get(0).contains("\"written\" : 2"));
        assertTrue(pg("getIntegratorConfigJson").get(0).contains(text));
    }
}
