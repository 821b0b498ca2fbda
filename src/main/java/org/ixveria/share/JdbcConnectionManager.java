/*
 * Keeps a registry of JDBC connection templates and a pool of open connections cloned from them.
 * syncConnection (and the identical syncConnection2) clears both lists, connects to the ABC
 * PostgreSQL database built from PG constants, loads numeric system settings into PG, then adds
 * one template per t_jdbc row, reading default database and schema from a per-platform system.cfg
 * for the recognised warehouse drivers. getJdbcConnection hands out a locked connection: it reuses
 * an unlocked open pooled one, or else clones and connects a template, resyncing first when the
 * registry looks broken or lacks the id. The recycle methods lock, remove and close pooled
 * connections by expiry, name, driver file or count. connectionExists, getConnectionId and the
 * recycle-by methods read the lists directly, and the lists stay null until a sync creates them.
 */
package org.ixveria.share;

import java.io.File;
import java.nio.charset.Charset;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.ixveria.messaging.metadata.MaestroJdbcProperty;

public class JdbcConnectionManager {

    /**
     * Set to true only at the end of a sync that read every settings value and every t_jdbc row,
     * and set to false when a sync throws; needsRegistryResync treats false as a broken registry.
     */
    public boolean isConnectionManagerInitialized = false;

    /**
     * Registry of templates: ABC first, then one entry per t_jdbc row in jar-then-name order.
     * Callers never receive these objects; getPassiveJdbcConnection hands out clones.
     */
    List<JdbcConnection> passiveConnections = null;
    /**
     * Pool of clones handed out to callers. An entry stays here while in use (locked) and after
     * release, until recycle or removeJdbcConnection takes it out.
     */
    List<JdbcConnection> activeConnections = null;

    /**
     * Re-entry guard shared by both sync methods. Each sets it before its work and resets it in
     * finally, and getPassiveJdbcConnection skips its self-healing resync while it is set.
     */
    public boolean isSyncing = false;
    // Auto-resync self-heal bookkeeping (milliseconds since epoch)
    private long lastAutoResyncMs = 0;

    /**
     * Searched by getJdbcProperty; it must hold a list before that call, because iterating a null
     * list throws NullPointerException.
     */
    List<MaestroJdbcProperty> maestroJdbcPropertyList = null;

    /**
     * Returns the first property whose driver_class matches the given driver by Helper.match, or
     * null when none does.
     */
    public MaestroJdbcProperty getJdbcProperty(String driver) {
        for (MaestroJdbcProperty property: maestroJdbcPropertyList) {
            if (Helper.match(property.driver_class, driver))
                return property;
        }
        return null;
    }

    /**
     * Rebuilds the registry from the ABC database. Returns false at once if a sync is running,
     * true on success, and false after logging when any step throws, such as the database query, a
     * settings parse or reading a config file.
     */
    public boolean syncConnection() {
        // A second caller gets false without waiting, so a false result does not mean the running
        // sync failed.
        if (this.isSyncing)
            return false;

        this.isSyncing = true;
        ResultSet rs = null;

        JdbcConnection abcConnection = null;
        try {
            Helper.stdInfo("Syncing Connections, reset1....");
            // The lists are created lazily here, so the first sync works even when nothing has run
            // before it.
            if (this.passiveConnections == null)
                this.passiveConnections = new ArrayList<>();

            if (this.activeConnections == null)
                this.activeConnections = new ArrayList<>();

            // clear closes and empties the registry and closes all active connections before the rebuild.
            this.clear();

            Helper.stdInfo("Syncing Connections, initialize1....");
            // The ABC connection is added to the registry first. A sync that fails after this
            // point therefore leaves a registry holding only ABC, which needsRegistryResync
            // reports as broken through its size check.
            abcConnection = new JdbcConnection();
            abcConnection.initialize("ABC", "ABC", PG.ABCDRIVERCLASS, "postgresql-42.7.11.jar", "jdbc:postgresql://" + PG.ABCHOST + ":" + PG.ABCPORT + "/" + PG.ABCDATABASE, PG.ABCUSER, PG.ABCPASSWORD, PG.ABCDATABASE, "public", false);
            this.passiveConnections.add(abcConnection);

            Helper.stdInfo("Adding Connection: " + abcConnection.connectionName);

            String connection_id;
            String query_value = "SELECT connection_id, connection_name, connection_string, jdbc_driver_name, user_name, password64, jdbc_driver_jar, create_ts FROM t_jdbc order by jdbc_driver_jar, connection_name";

            // Each setting is read with a single-value query and parsed as a long. A value that is
            // not a parsable long throws NumberFormatException, and the catch then ends the sync
            // before any t_jdbc row is read.
            PG.CONFIG_ABC_VACCUM_SECONDS = Long.parseLong(abcConnection.getQueryTuple("select param_value from t_system_settings where param_name='config_abc_vaccum_seconds'"));
            PG.CONFIG_JOB_MAX_ALIVE_SECONDS = Long.parseLong(abcConnection.getQueryTuple("select param_value from t_system_settings where param_name='config_job_max_alive_seconds'"));
            PG.CONFIG_ONSTAGE_BUFFER = Long.parseLong(abcConnection.getQueryTuple("select param_value from t_system_settings where param_name='config_onstage_buffer'"));
            PG.CONFIG_ABC_ROLLUP_SECONDS = Long.parseLong(abcConnection.getQueryTuple("select param_value from t_system_settings where param_name='config_abc_rollup_seconds'"));
            PG.CONFIG_JOB_LOG_HIST_SECONDS = Long.parseLong(abcConnection.getQueryTuple("select param_value from t_system_settings where param_name='config_job_log_hist_seconds'"));
            PG.CONFIG_CONTROL_TEST_LOG_HIST_SECONDS = Long.parseLong(abcConnection.getQueryTuple("select param_value from t_system_settings where param_name='config_control_test_log_hist_seconds'"));

            // Rows come ordered by jar and then by name, so registry order follows that sort.
            // Lookups that scan the registry stop at the first matching entry.
            rs = abcConnection.getResultSet("default", query_value);
            while (rs.next()) {
                connection_id = rs.getString("connection_id");
                String connection_name = rs.getString("connection_name");
                // The id given to initialize is the connection name, replacing the connection_id
                // column value read two lines above.
                connection_id = connection_name;
                String jdbc_driver_name = rs.getString("jdbc_driver_name");
                String jdbc_driver_jar = rs.getString("jdbc_driver_jar");
                String connection_string = rs.getString("connection_string");
                String user_name = rs.getString("user_name");
                // The stored password64 column is decoded by Crypt.decodeStr before it is handed
                // to initialize.
                String connection_password = Crypt.decodeStr(rs.getString("password64"));

                // The branches are tested in order and the first match wins. Netezza, DashDB,
                // Greenplum and Snowflake need both the driver class and the jar to match.
                // Redshift, Yellowbrick and Azure SQL warehouse match on the jar alone.
                if (Helper.match(jdbc_driver_name, "org.netezza.driver") && Helper.match(jdbc_driver_jar, "MPP_Driver_Netezza_NZJDBC.jar")) {
                    Helper.stdInfo("Initializing Connection: " + connection_name);
                    // These literal placeholder strings stay as the database and schema unless
                    // system.cfg supplies a non-empty value.
                    String mpp_database = "$SYSTEM_DEFAULT_DATABASE";
                    String mpp_schema = "$SYSTEM_DEFAULT_SCHEMA";
                    // The file path is built from the PGDIR environment value. When the file is
                    // missing, the placeholders are kept and no error is raised.
                    File f = new File(Helper.getEnvironmentValue("PGDIR") + "/metadata/integrators/netezza/system.cfg");
                    if (f.exists()) {
                        List<String> lines = FileUtils.readLines(f, Charset.defaultCharset());
                        for (String line : lines) {
                            // A line is used only when it splits into exactly two parts.
                            // "$SYSTEM_DEFAULT_DATABASE=SALES" gives mpp_database "SALES". "A=B=C"
                            // gives three parts and is skipped, and "KEY=" gives one part, because
                            // split drops trailing empty strings. Only the value is trimmed, and a
                            // later line for the same key overrides an earlier one.
                            String[] tuples = line.split("=");
                            if (tuples.length == 2) {
                                if (Helper.isNullOrEmptyStr(tuples[1]))
                                    continue;
                                if (Helper.match("$SYSTEM_DEFAULT_DATABASE", tuples[0]))
                                    mpp_database = tuples[1].trim();
                                if (Helper.match("$SYSTEM_DEFAULT_SCHEMA", tuples[0]))
                                    mpp_schema = tuples[1].trim();
                            }
                        }
                    }
                    // The catalog, schema and platform flag are set on the object before
                    // initialize runs, and the same database and schema are also passed as
                    // arguments.
                    JdbcConnection jdbcConnection = new JdbcConnection();
                    jdbcConnection.mppCatalog = mpp_database;
                    jdbcConnection.mppSchema = mpp_schema;
                    jdbcConnection.isPlatformConnection = true;
                    jdbcConnection.initialize(connection_id, connection_name, jdbc_driver_name, jdbc_driver_jar
                            , connection_string, user_name, connection_password, mpp_database, mpp_schema, true);
                    this.passiveConnections.add(jdbcConnection);
                }
                else if (Helper.match(jdbc_driver_jar, "MPP_Driver_Redshift_RSJDBC.jar")) {
                    // Reached for the Redshift jar whatever the driver class; the config comes
                    // from the redshift subdirectory.
                    Helper.stdInfo("Initializing Connection: " + connection_name);
                    String mpp_database = "$SYSTEM_DEFAULT_DATABASE";
                    String mpp_schema = "$SYSTEM_DEFAULT_SCHEMA";
                    File f = new File(Helper.getEnvironmentValue("PGDIR") + "/metadata/integrators/redshift/system.cfg");
                    if (f.exists()) {
                        List<String> lines = FileUtils.readLines(f, Charset.defaultCharset());
                        for (String line : lines) {
                            String[] tuples = line.split("=");
                            if (tuples.length == 2) {
                                if (Helper.isNullOrEmptyStr(tuples[1]))
                                    continue;
                                if (Helper.match("$SYSTEM_DEFAULT_DATABASE", tuples[0]))
                                    mpp_database = tuples[1].trim();
                                if (Helper.match("$SYSTEM_DEFAULT_SCHEMA", tuples[0]))
                                    mpp_schema = tuples[1].trim();
                            }
                        }
                    }
                    JdbcConnection jdbcConnection = new JdbcConnection();
                    jdbcConnection.mppCatalog = mpp_database;
                    jdbcConnection.mppSchema = mpp_schema;
                    jdbcConnection.isPlatformConnection = true;
                    jdbcConnection.initialize(connection_id, connection_name, jdbc_driver_name, jdbc_driver_jar
                            , connection_string, user_name, connection_password, mpp_database, mpp_schema, true);
                    this.passiveConnections.add(jdbcConnection);
                }
                else if (Helper.match(jdbc_driver_name, "com.ibm.db2.jcc.DB2Driver") && Helper.match(jdbc_driver_jar, "MPP_Driver_DashDB_DB2JDBC.jar")) {
                    // Reached only when both the DB2 driver class and the DashDB jar match; reads
                    // the dashdb config.
                    Helper.stdInfo("Initializing Connection: " + connection_name);
                    String mpp_database = "$SYSTEM_DEFAULT_DATABASE";
                    String mpp_schema = "$SYSTEM_DEFAULT_SCHEMA";
                    File f = new File(Helper.getEnvironmentValue("PGDIR") + "/metadata/integrators/dashdb/system.cfg");
                    if (f.exists()) {
                        List<String> lines = FileUtils.readLines(f, Charset.defaultCharset());
                        for (String line : lines) {
                            String[] tuples = line.split("=");
                            if (tuples.length == 2) {
                                if (Helper.isNullOrEmptyStr(tuples[1]))
                                    continue;
                                if (Helper.match("$SYSTEM_DEFAULT_DATABASE", tuples[0]))
                                    mpp_database = tuples[1].trim();
                                if (Helper.match("$SYSTEM_DEFAULT_SCHEMA", tuples[0]))
                                    mpp_schema = tuples[1].trim();
                            }
                        }
                    }
                    JdbcConnection jdbcConnection = new JdbcConnection();
                    jdbcConnection.mppCatalog = mpp_database;
                    jdbcConnection.mppSchema = mpp_schema;
                    jdbcConnection.isPlatformConnection = true;
                    jdbcConnection.initialize(connection_id, connection_name, jdbc_driver_name, jdbc_driver_jar
                            , connection_string, user_name, connection_password, mpp_database, mpp_schema, true);
                    this.passiveConnections.add(jdbcConnection);
                }
                else if (Helper.match(jdbc_driver_name, "org.postgresql.Driver") && Helper.match(jdbc_driver_jar, "MPP_Driver_Greenplum_PGJDBC.jar")) {
                    // This branch needs the Greenplum jar as well as org.postgresql.Driver. Other
                    // PostgreSQL rows fall through to the generic branch.
                    Helper.stdInfo("Initializing Connection: " + connection_name);
                    String mpp_database = "$SYSTEM_DEFAULT_DATABASE";
                    String mpp_schema = "$SYSTEM_DEFAULT_SCHEMA";
                    File f = new File(Helper.getEnvironmentValue("PGDIR") + "/metadata/integrators/greenplum/system.cfg");
                    if (f.exists()) {
                        List<String> lines = FileUtils.readLines(f, Charset.defaultCharset());
                        for (String line : lines) {
                            String[] tuples = line.split("=");
                            if (tuples.length == 2) {
                                if (Helper.isNullOrEmptyStr(tuples[1]))
                                    continue;
                                if (Helper.match("$SYSTEM_DEFAULT_DATABASE", tuples[0]))
                                    mpp_database = tuples[1].trim();
                                if (Helper.match("$SYSTEM_DEFAULT_SCHEMA", tuples[0]))
                                    mpp_schema = tuples[1].trim();
                            }
                        }
                    }
                    JdbcConnection jdbcConnection = new JdbcConnection();
                    jdbcConnection.mppCatalog = mpp_database;
                    jdbcConnection.mppSchema = mpp_schema;
                    jdbcConnection.isPlatformConnection = true;
                    jdbcConnection.initialize(connection_id, connection_name, jdbc_driver_name, jdbc_driver_jar
                            , connection_string, user_name, connection_password, mpp_database, mpp_schema, true);
                    this.passiveConnections.add(jdbcConnection);
                }
                else if (Helper.match(jdbc_driver_jar, "MPP_Driver_Yellowbrick_PGJDBC.jar")) {
                    // Matches the Yellowbrick jar alone and reads the yellowbrick config.
                    Helper.stdInfo("Initializing Connection: " + connection_name);
                    String mpp_database = "$SYSTEM_DEFAULT_DATABASE";
                    String mpp_schema = "$SYSTEM_DEFAULT_SCHEMA";
                    File f = new File(Helper.getEnvironmentValue("PGDIR") + "/metadata/integrators/yellowbrick/system.cfg");
                    if (f.exists()) {
                        List<String> lines = FileUtils.readLines(f, Charset.defaultCharset());
                        for (String line : lines) {
                            String[] tuples = line.split("=");
                            if (tuples.length == 2) {
                                if (Helper.isNullOrEmptyStr(tuples[1]))
                                    continue;
                                if (Helper.match("$SYSTEM_DEFAULT_DATABASE", tuples[0]))
                                    mpp_database = tuples[1].trim();
                                if (Helper.match("$SYSTEM_DEFAULT_SCHEMA", tuples[0]))
                                    mpp_schema = tuples[1].trim();
                            }
                        }
                    }
                    JdbcConnection jdbcConnection = new JdbcConnection();
                    jdbcConnection.mppCatalog = mpp_database;
                    jdbcConnection.mppSchema = mpp_schema;
                    jdbcConnection.isPlatformConnection = true;
                    jdbcConnection.initialize(connection_id, connection_name, jdbc_driver_name, jdbc_driver_jar
                            , connection_string, user_name, connection_password, mpp_database, mpp_schema, true);
                    this.passiveConnections.add(jdbcConnection);
                }
                else if (Helper.match(jdbc_driver_name, "net.snowflake.client.jdbc.SnowflakeDriver") && Helper.match(jdbc_driver_jar, "MPP_Driver_SnowFlake_JDBC.jar")) {
                    // Requires both the Snowflake driver class and jar; reads the snowflake
                    // config.
                    Helper.stdInfo("Initializing Connection: " + connection_name);
                    String mpp_database = "$SYSTEM_DEFAULT_DATABASE";
                    String mpp_schema = "$SYSTEM_DEFAULT_SCHEMA";
                    File f = new File(Helper.getEnvironmentValue("PGDIR") + "/metadata/integrators/snowflake/system.cfg");
                    if (f.exists()) {
                        List<String> lines = FileUtils.readLines(f, Charset.defaultCharset());
                        for (String line : lines) {
                            String[] tuples = line.split("=");
                            if (tuples.length == 2) {
                                if (Helper.isNullOrEmptyStr(tuples[1]))
                                    continue;
                                if (Helper.match("$SYSTEM_DEFAULT_DATABASE", tuples[0]))
                                    mpp_database = tuples[1].trim();
                                if (Helper.match("$SYSTEM_DEFAULT_SCHEMA", tuples[0]))
                                    mpp_schema = tuples[1].trim();
                            }
                        }
                    }
                    JdbcConnection jdbcConnection = new JdbcConnection();
                    jdbcConnection.mppCatalog = mpp_database;
                    jdbcConnection.mppSchema = mpp_schema;
                    jdbcConnection.isPlatformConnection = true;
                    jdbcConnection.initialize(connection_id, connection_name, jdbc_driver_name, jdbc_driver_jar
                            , connection_string, user_name, connection_password, mpp_database, mpp_schema, true);
                    this.passiveConnections.add(jdbcConnection);
                }
                else if (Helper.match(jdbc_driver_jar, "MPP_Driver_AzureSQLWH_JDBC.jar")) {
                    // Matches the Azure SQL warehouse jar alone and reads its config from the
                    // sqlwarehouse subdirectory.
                    Helper.stdInfo("Initializing Connection: " + connection_name);
                    String mpp_database = "$SYSTEM_DEFAULT_DATABASE";
                    String mpp_schema = "$SYSTEM_DEFAULT_SCHEMA";
                    File f = new File(Helper.getEnvironmentValue("PGDIR") + "/metadata/integrators/sqlwarehouse/system.cfg");
                    if (f.exists()) {
                        List<String> lines = FileUtils.readLines(f, Charset.defaultCharset());
                        for (String line : lines) {
                            String[] tuples = line.split("=");
                            if (tuples.length == 2) {
                                if (Helper.isNullOrEmptyStr(tuples[1]))
                                    continue;
                                if (Helper.match("$SYSTEM_DEFAULT_DATABASE", tuples[0]))
                                    mpp_database = tuples[1].trim();
                                if (Helper.match("$SYSTEM_DEFAULT_SCHEMA", tuples[0]))
                                    mpp_schema = tuples[1].trim();
                            }
                        }
                    }
                    JdbcConnection jdbcConnection = new JdbcConnection();
                    jdbcConnection.mppCatalog = mpp_database;
                    jdbcConnection.mppSchema = mpp_schema;
                    jdbcConnection.isPlatformConnection = true;
                    jdbcConnection.initialize(connection_id, connection_name, jdbc_driver_name, jdbc_driver_jar
                            , connection_string, user_name, connection_password, mpp_database, mpp_schema, true);
                    this.passiveConnections.add(jdbcConnection);
                }
                else {
                    // Any other driver gets "DEFAULT" as database and schema, reads no config
                    // file, and keeps isPlatformConnection at its default.
                    JdbcConnection jdbcConnection = new JdbcConnection();
                    jdbcConnection.initialize(connection_id, connection_name, jdbc_driver_name, jdbc_driver_jar
                            , connection_string, user_name, connection_password, "DEFAULT", "DEFAULT", true);
                    this.passiveConnections.add(jdbcConnection);
                }
            }

            // Only a sync that processed every row gets here, so syncCounter counts successful
            // syncs only.
            this.isConnectionManagerInitialized = true;
            PG.syncCounter++;
            return this.isConnectionManagerInitialized;
        }
        catch(Exception e) {
            // A single catch covers SQL, parse and file errors alike. Rows added before the
            // failure stay in the registry.
            Helper.stdErr(e);
            e.printStackTrace();
            this.isConnectionManagerInitialized = false;
        }
        finally {
            // The finally block also runs on the success return above, so rs is disposed, ABC is
            // unlocked and isSyncing is reset on every path.
            Helper.dispose(rs);
            Helper.unlock(abcConnection);
            this.isSyncing = false;
        }
        this.isSyncing = false;
        // Reached only after the catch has run, so this returns the false set there.
        return this.isConnectionManagerInitialized;
    }

    /**
     * Same steps as syncConnection.
     */
    public boolean syncConnection2() {
        // Uses the same isSyncing flag as syncConnection, so whichever sync is running makes the
        // other return false.
        if (this.isSyncing)
            return false;

        this.isSyncing = true;
        ResultSet rs = null;

        JdbcConnection abcConnection = null;
        try {
            Helper.stdInfo("Syncing Connections, Clearing....");
            if (this.passiveConnections == null)
                this.passiveConnections = new ArrayList<>();

            if (this.activeConnections == null)
                this.activeConnections = new ArrayList<>();

            this.clear();

            Helper.stdInfo("Syncing Connections2, Initializing....");
            abcConnection = new JdbcConnection();
            // The ABC template is built exactly as in syncConnection, from the PG host, port,
            // database and credentials.
            abcConnection.initialize("ABC", "ABC", PG.ABCDRIVERCLASS, "postgresql-42.7.11.jar", "jdbc:postgresql://" + PG.ABCHOST + ":" + PG.ABCPORT + "/" + PG.ABCDATABASE, PG.ABCUSER, PG.ABCPASSWORD, PG.ABCDATABASE, "public", false);
            this.passiveConnections.add(abcConnection);

            Helper.stdInfo("Adding Connection: " + abcConnection.connectionName);

            String connection_id;
            String query_value = "SELECT connection_id, connection_name, connection_string, jdbc_driver_name, user_name, password64, jdbc_driver_jar, create_ts FROM t_jdbc order by jdbc_driver_jar, connection_name";

            // initialize global variables
            // Loading System Parameters
            PG.CONFIG_ABC_VACCUM_SECONDS = Long.parseLong(abcConnection.getQueryTuple("select param_value from t_system_settings where param_name='config_abc_vaccum_seconds'"));
            PG.CONFIG_JOB_MAX_ALIVE_SECONDS = Long.parseLong(abcConnection.getQueryTuple("select param_value from t_system_settings where param_name='config_job_max_alive_seconds'"));
            PG.CONFIG_ONSTAGE_BUFFER = Long.parseLong(abcConnection.getQueryTuple("select param_value from t_system_settings where param_name='config_onstage_buffer'"));
            PG.CONFIG_ABC_ROLLUP_SECONDS = Long.parseLong(abcConnection.getQueryTuple("select param_value from t_system_settings where param_name='config_abc_rollup_seconds'"));
            PG.CONFIG_JOB_LOG_HIST_SECONDS = Long.parseLong(abcConnection.getQueryTuple("select param_value from t_system_settings where param_name='config_job_log_hist_seconds'"));
            PG.CONFIG_CONTROL_TEST_LOG_HIST_SECONDS = Long.parseLong(abcConnection.getQueryTuple("select param_value from t_system_settings where param_name='config_control_test_log_hist_seconds'"));

            rs = abcConnection.getResultSet("default", query_value);
            while (rs.next()) {
                connection_id = rs.getString("connection_id");
                String connection_name = rs.getString("connection_name");
                // As in syncConnection, the connection name becomes the template id.
                connection_id = connection_name;
                String jdbc_driver_name = rs.getString("jdbc_driver_name");
                String jdbc_driver_jar = rs.getString("jdbc_driver_jar");
                String connection_string = rs.getString("connection_string");
                String user_name = rs.getString("user_name");
                String connection_password = Crypt.decodeStr(rs.getString("password64"));

                // The branch order and matching rules are the same as in syncConnection, so the
                // same t_jdbc row yields the same template from either method.
                if (Helper.match(jdbc_driver_name, "org.netezza.driver") && Helper.match(jdbc_driver_jar, "MPP_Driver_Netezza_NZJDBC.jar")) {
                    Helper.stdInfo("Initializing Connection: " + connection_name);
                    String mpp_database = "$SYSTEM_DEFAULT_DATABASE";
                    String mpp_schema = "$SYSTEM_DEFAULT_SCHEMA";
                    File f = new File(Helper.getEnvironmentValue("PGDIR") + "/metadata/integrators/netezza/system.cfg");
                    if (f.exists()) {
                        List<String> lines = FileUtils.readLines(f, Charset.defaultCharset());
                        for (String line : lines) {
                            String[] tuples = line.split("=");
                            if (tuples.length == 2) {
                                if (Helper.isNullOrEmptyStr(tuples[1]))
                                    continue;
                                if (Helper.match("$SYSTEM_DEFAULT_DATABASE", tuples[0]))
                                    mpp_database = tuples[1].trim();
                                if (Helper.match("$SYSTEM_DEFAULT_SCHEMA", tuples[0]))
                                    mpp_schema = tuples[1].trim();
                            }
                        }
                    }
                    JdbcConnection jdbcConnection = new JdbcConnection();
                    jdbcConnection.mppCatalog = mpp_database;
                    jdbcConnection.mppSchema = mpp_schema;
                    jdbcConnection.isPlatformConnection = true;
                    jdbcConnection.initialize(connection_id, connection_name, jdbc_driver_name, jdbc_driver_jar
                            , connection_string, user_name, connection_password, mpp_database, mpp_schema, true);
                    this.passiveConnections.add(jdbcConnection);
                }
                else if (Helper.match(jdbc_driver_jar, "MPP_Driver_Redshift_RSJDBC.jar")) {
                    Helper.stdInfo("Initializing Connection: " + connection_name);
                    String mpp_database = "$SYSTEM_DEFAULT_DATABASE";
                    String mpp_schema = "$SYSTEM_DEFAULT_SCHEMA";
                    File f = new File(Helper.getEnvironmentValue("PGDIR") + "/metadata/integrators/redshift/system.cfg");
                    if (f.exists()) {
                        List<String> lines = FileUtils.readLines(f, Charset.defaultCharset());
                        for (String line : lines) {
                            String[] tuples = line.split("=");
                            if (tuples.length == 2) {
                                if (Helper.isNullOrEmptyStr(tuples[1]))
                                    continue;
                                if (Helper.match("$SYSTEM_DEFAULT_DATABASE", tuples[0]))
                                    mpp_database = tuples[1].trim();
                                if (Helper.match("$SYSTEM_DEFAULT_SCHEMA", tuples[0]))
                                    mpp_schema = tuples[1].trim();
                            }
                        }
                    }
                    JdbcConnection jdbcConnection = new JdbcConnection();
                    jdbcConnection.mppCatalog = mpp_database;
                    jdbcConnection.mppSchema = mpp_schema;
                    jdbcConnection.isPlatformConnection = true;
                    jdbcConnection.initialize(connection_id, connection_name, jdbc_driver_name, jdbc_driver_jar
                            , connection_string, user_name, connection_password, mpp_database, mpp_schema, true);
                    this.passiveConnections.add(jdbcConnection);
                }
                else if (Helper.match(jdbc_driver_name, "com.ibm.db2.jcc.DB2Driver") && Helper.match(jdbc_driver_jar, "MPP_Driver_DashDB_DB2JDBC.jar")) {
                    Helper.stdInfo("Initializing Connection: " + connection_name);
                    String mpp_database = "$SYSTEM_DEFAULT_DATABASE";
                    String mpp_schema = "$SYSTEM_DEFAULT_SCHEMA";
                    File f = new File(Helper.getEnvironmentValue("PGDIR") + "/metadata/integrators/dashdb/system.cfg");
                    if (f.exists()) {
                        List<String> lines = FileUtils.readLines(f, Charset.defaultCharset());
                        for (String line : lines) {
                            String[] tuples = line.split("=");
                            if (tuples.length == 2) {
                                if (Helper.isNullOrEmptyStr(tuples[1]))
                                    continue;
                                if (Helper.match("$SYSTEM_DEFAULT_DATABASE", tuples[0]))
                                    mpp_database = tuples[1].trim();
                                if (Helper.match("$SYSTEM_DEFAULT_SCHEMA", tuples[0]))
                                    mpp_schema = tuples[1].trim();
                            }
                        }
                    }
                    JdbcConnection jdbcConnection = new JdbcConnection();
                    jdbcConnection.mppCatalog = mpp_database;
                    jdbcConnection.mppSchema = mpp_schema;
                    jdbcConnection.isPlatformConnection = true;
                    jdbcConnection.initialize(connection_id, connection_name, jdbc_driver_name, jdbc_driver_jar
                            , connection_string, user_name, connection_password, mpp_database, mpp_schema, true);
                    this.passiveConnections.add(jdbcConnection);
                }
                else if (Helper.match(jdbc_driver_name, "org.postgresql.Driver") && Helper.match(jdbc_driver_jar, "MPP_Driver_Greenplum_PGJDBC.jar")) {
                    Helper.stdInfo("Initializing Connection: " + connection_name);
                    String mpp_database = "$SYSTEM_DEFAULT_DATABASE";
                    String mpp_schema = "$SYSTEM_DEFAULT_SCHEMA";
                    File f = new File(Helper.getEnvironmentValue("PGDIR") + "/metadata/integrators/greenplum/system.cfg");
                    if (f.exists()) {
                        List<String> lines = FileUtils.readLines(f, Charset.defaultCharset());
                        for (String line : lines) {
                            String[] tuples = line.split("=");
                            if (tuples.length == 2) {
                                if (Helper.isNullOrEmptyStr(tuples[1]))
                                    continue;
                                if (Helper.match("$SYSTEM_DEFAULT_DATABASE", tuples[0]))
                                    mpp_database = tuples[1].trim();
                                if (Helper.match("$SYSTEM_DEFAULT_SCHEMA", tuples[0]))
                                    mpp_schema = tuples[1].trim();
                            }
                        }
                    }
                    JdbcConnection jdbcConnection = new JdbcConnection();
                    jdbcConnection.mppCatalog = mpp_database;
                    jdbcConnection.mppSchema = mpp_schema;
                    jdbcConnection.isPlatformConnection = true;
                    jdbcConnection.initialize(connection_id, connection_name, jdbc_driver_name, jdbc_driver_jar
                            , connection_string, user_name, connection_password, mpp_database, mpp_schema, true);
                    this.passiveConnections.add(jdbcConnection);
                }
                else if (Helper.match(jdbc_driver_jar, "MPP_Driver_Yellowbrick_PGJDBC.jar")) {
                    Helper.stdInfo("Initializing Connection: " + connection_name);
                    String mpp_database = "$SYSTEM_DEFAULT_DATABASE";
                    String mpp_schema = "$SYSTEM_DEFAULT_SCHEMA";
                    File f = new File(Helper.getEnvironmentValue("PGDIR") + "/metadata/integrators/yellowbrick/system.cfg");
                    if (f.exists()) {
                        List<String> lines = FileUtils.readLines(f, Charset.defaultCharset());
                        for (String line : lines) {
                            String[] tuples = line.split("=");
                            if (tuples.length == 2) {
                                if (Helper.isNullOrEmptyStr(tuples[1]))
                                    continue;
                                if (Helper.match("$SYSTEM_DEFAULT_DATABASE", tuples[0]))
                                    mpp_database = tuples[1].trim();
                                if (Helper.match("$SYSTEM_DEFAULT_SCHEMA", tuples[0]))
                                    mpp_schema = tuples[1].trim();
                            }
                        }
                    }
                    JdbcConnection jdbcConnection = new JdbcConnection();
                    jdbcConnection.mppCatalog = mpp_database;
                    jdbcConnection.mppSchema = mpp_schema;
                    jdbcConnection.isPlatformConnection = true;
                    jdbcConnection.initialize(connection_id, connection_name, jdbc_driver_name, jdbc_driver_jar
                            , connection_string, user_name, connection_password, mpp_database, mpp_schema, true);
                    this.passiveConnections.add(jdbcConnection);
                }
                else if (Helper.match(jdbc_driver_name, "net.snowflake.client.jdbc.SnowflakeDriver") && Helper.match(jdbc_driver_jar, "MPP_Driver_SnowFlake_JDBC.jar")) {
                    Helper.stdInfo("Initializing Connection: " + connection_name);
                    String mpp_database = "$SYSTEM_DEFAULT_DATABASE";
                    String mpp_schema = "$SYSTEM_DEFAULT_SCHEMA";
                    File f = new File(Helper.getEnvironmentValue("PGDIR") + "/metadata/integrators/snowflake/system.cfg");
                    if (f.exists()) {
                        List<String> lines = FileUtils.readLines(f, Charset.defaultCharset());
                        for (String line : lines) {
                            String[] tuples = line.split("=");
                            if (tuples.length == 2) {
                                if (Helper.isNullOrEmptyStr(tuples[1]))
                                    continue;
                                if (Helper.match("$SYSTEM_DEFAULT_DATABASE", tuples[0]))
                                    mpp_database = tuples[1].trim();
                                if (Helper.match("$SYSTEM_DEFAULT_SCHEMA", tuples[0]))
                                    mpp_schema = tuples[1].trim();
                            }
                        }
                    }
                    JdbcConnection jdbcConnection = new JdbcConnection();
                    jdbcConnection.mppCatalog = mpp_database;
                    jdbcConnection.mppSchema = mpp_schema;
                    jdbcConnection.isPlatformConnection = true;
                    jdbcConnection.initialize(connection_id, connection_name, jdbc_driver_name, jdbc_driver_jar
                            , connection_string, user_name, connection_password, mpp_database, mpp_schema, true);
                    this.passiveConnections.add(jdbcConnection);
                }
                else if (Helper.match(jdbc_driver_jar, "MPP_Driver_AzureSQLWH_JDBC.jar")) {
                    Helper.stdInfo("Initializing Connection: " + connection_name);
                    String mpp_database = "$SYSTEM_DEFAULT_DATABASE";
                    String mpp_schema = "$SYSTEM_DEFAULT_SCHEMA";
                    File f = new File(Helper.getEnvironmentValue("PGDIR") + "/metadata/integrators/sqlwarehouse/system.cfg");
                    if (f.exists()) {
                        List<String> lines = FileUtils.readLines(f, Charset.defaultCharset());
                        for (String line : lines) {
                            String[] tuples = line.split("=");
                            if (tuples.length == 2) {
                                if (Helper.isNullOrEmptyStr(tuples[1]))
                                    continue;
                                if (Helper.match("$SYSTEM_DEFAULT_DATABASE", tuples[0]))
                                    mpp_database = tuples[1].trim();
                                if (Helper.match("$SYSTEM_DEFAULT_SCHEMA", tuples[0]))
                                    mpp_schema = tuples[1].trim();
                            }
                        }
                    }
                    JdbcConnection jdbcConnection = new JdbcConnection();
                    jdbcConnection.mppCatalog = mpp_database;
                    jdbcConnection.mppSchema = mpp_schema;
                    jdbcConnection.isPlatformConnection = true;
                    jdbcConnection.initialize(connection_id, connection_name, jdbc_driver_name, jdbc_driver_jar
                            , connection_string, user_name, connection_password, mpp_database, mpp_schema, true);
                    this.passiveConnections.add(jdbcConnection);
                }
                else {
                    // A fallback row gets "DEFAULT" database and schema with no config file,
                    // matching syncConnection.
                    JdbcConnection jdbcConnection = new JdbcConnection();
                    jdbcConnection.initialize(connection_id, connection_name, jdbc_driver_name, jdbc_driver_jar
                            , connection_string, user_name, connection_password, "DEFAULT", "DEFAULT", true);
                    this.passiveConnections.add(jdbcConnection);
                }
            }

            this.isConnectionManagerInitialized = true;
            // syncCounter counts successes of this method and syncConnection together.
            PG.syncCounter++;
            return this.isConnectionManagerInitialized;
        }
        catch(Exception e) {
            Helper.stdErr(e);
            e.printStackTrace();
            this.isConnectionManagerInitialized = false;
        }
        finally {
            Helper.dispose(rs);
            // As above, this runs on both the return and the catch path.
            Helper.unlock(abcConnection);
            this.isSyncing = false;
        }
        this.isSyncing = false;
        return this.isConnectionManagerInitialized;
    }
    /**
     * Set to true only for the duration of removeJdbcConnection's body; getJdbcConnection waits in
     * 10 ms steps while it is set.
     */
    boolean pauseMode = false;

    /**
     * Drops the given connection from the pool by list removal. Unlike recycle, it neither locks
     * nor closes the connection, and any exception, such as a null pool, is swallowed.
     */
    public synchronized void removeJdbcConnection(JdbcConnection jdbcConnection) {
        pauseMode = true;
        try {
            this.activeConnections.remove(jdbcConnection);
        }
        catch (Exception e) {
        }
        pauseMode = false;
    }

    /**
     * Returns a locked connection for the id. It first tries to reuse an idle open pooled clone,
     * then a new clone of the registry template. It throws when neither yields one, for example
     * when the id is unknown even after a resync or every matching connect fails.
     */
    public synchronized JdbcConnection getJdbcConnection(String connection_id) throws Exception {
        while (pauseMode)
            Helper.sleepMilliSeconds(10);
        try {
            // Prefer an idle open connection, otherwise clone one from the registry
            JdbcConnection unlockedConnection = this.getActiveJdbcConnection(connection_id);
            if (unlockedConnection != null)
                return unlockedConnection;

            unlockedConnection = this.getPassiveJdbcConnection(connection_id);
            if (unlockedConnection != null)
                return unlockedConnection;
        }
        catch(Exception e) {
            e.printStackTrace();
            throw e;
        }
        // Both lookups have returned null, and their own exceptions were already caught inside
        // them, so this is the usual failure path.
        throw new Exception("Connection is null for: " + connection_id.toString());
    }

    /**
     * Searches only the registry, by matchesUID, and does not look at the pool.
     */
    public synchronized boolean connectionExists(String UID) {
        for (JdbcConnection c: this.passiveConnections) {
            if (c.matchesUID(UID))
                return true;
        }
        return false;
    }

    /**
     *  Returns true if the connection registry looks broken or missing the requested connection.
     *  Conditions:
     *  - registry not initialized
     *  - registry null / empty / only contains ABC
     *  - requested connection_id not found among passiveConnections
     */
    private boolean needsRegistryResync(String connection_id) {
        // A null registry means no sync has created it yet.
        if (this.passiveConnections == null)
            return true;

        if (!this.isConnectionManagerInitialized)
            return true;

        // One entry or none means the registry holds at most the ABC connection, so t_jdbc was not
        // loaded.
        if (this.passiveConnections.size() <= 1)
            return true;

        // When the id is found, no resync is done however long ago the last one was. The 30-second
        // throttle below applies only to a missing id. For example, with the last resync at time
        // T, a miss at T+20 s returns false and a miss at T+31 s returns true.
        for (int i = 0; i < this.passiveConnections.size(); i++) {
            if (this.passiveConnections.get(i).isId(connection_id))
                return false;
        }

        // Guard against re-sync storms: only try once per 30 seconds
        return (System.currentTimeMillis() - this.lastAutoResyncMs) > 30000;
    }

    /**
     * Clones the first registry template with the id, locks it, records it in the pool and
     * connects it if it is not already open. If connecting throws, the clone is removed from the
     * pool and the loop tries the next template with the same id. Returns null when none succeeds.
     */
    private synchronized JdbcConnection getPassiveJdbcConnection(String connection_id) {
        try {
            // Self-heal: if registry is broken/missing the requested connection, auto re-sync once (throttled).
            if (!this.isSyncing && needsRegistryResync(connection_id)) {
                // The timestamp is set before the sync runs, so the 30-second throttle starts even
                // when that sync fails.
                this.lastAutoResyncMs = System.currentTimeMillis();
                Helper.stdInfo("getPassiveJdbcConnection: registry unresolved for '" + connection_id
                        + "' (entries=" + (this.passiveConnections == null ? 0 : this.passiveConnections.size())
                        + ", initialized=" + this.isConnectionManagerInitialized + ") -> re-syncing connection registry");
                // syncConnection calls clear, which closes and removes every active connection
                // that no caller holds locked, before it rebuilds the registry.
                // If a sync is already running it returns false at once, and the loop below
                // searches the list as it stands.
                syncConnection();
            }


            // After a failed or skipped resync the registry may be empty, and the loop then finds
            // nothing and returns null.
            for (int i = 0; i < this.passiveConnections.size(); i++) {
                JdbcConnection conn = this.passiveConnections.get(i);
                if (conn.isId(connection_id)) {
                    // Each caller gets its own clone, so the template's state in the registry is
                    // never shared.
                    JdbcConnection newConn = conn.clone();
                    newConn.lock();
                    newConn.renewBirthday();
                    // The clone is added to the pool before connecting. Because it is locked, a
                    // concurrent clear or recycleExpired leaves it alone.
                    this.activeConnections.add(newConn);
                    try {
                        if (!newConn.isOpen()) {
                            newConn.connect("default");
                        }
                        newConn.renewBirthday();
                        return newConn;
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Only the pool entry is removed here; the clone is not closed.
                        this.removeJdbcConnection(newConn);
                    }
                }
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the first pooled clone that is unlocked, matches the id and is open, or null.
     * Locking it keeps it from being handed to a second caller until it is unlocked.
     */
    private synchronized JdbcConnection getActiveJdbcConnection(String connection_id) {
        try {
            for(int i = 0; i < this.activeConnections.size(); i++) {
                JdbcConnection conn = this.activeConnections.get(i);
                if (!conn.isLocked() && conn.isId(connection_id) && conn.isOpen()) {
                    conn.lock();
                    conn.renewBirthday();
                    // A reused connection is marked online again.
                    conn.isOffline = false;
                    return conn;
                }
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the connectionID of the first registry entry whose name matches, or null when none
     * does.
     */
    public String getConnectionId(String connectionName) {
        for (JdbcConnection conn: this.passiveConnections) {
            if (Helper.match(connectionName, conn.connectionName))
                return conn.connectionID;
        }
        return null;
    }

    /**
     * Closes and empties the registry and closes every active connection that is not locked; a locked
     * one is in use by its caller and stays until it is unlocked and recycled. A null list ends up
     * in a caught exception rather than being created.
     */
    public synchronized void clear() {
        try {
            // Templates are closed before the list is emptied, so no open template stays
            // reachable.
            for (JdbcConnection jc : this.passiveConnections) {
                if (jc.isOpen()) jc.close();
            }
            this.passiveConnections.clear();
        }
        catch (Exception e) {

        }
        try {
            // The loop runs over a copy because recycle removes entries from activeConnections,
            // and removing from the list being iterated would throw
            // ConcurrentModificationException.
            for (JdbcConnection jc : new ArrayList<>(this.activeConnections)) {
                try {
                    // recycle removes the entry from activeConnections. Each pass sleeps 50 ms, so
                    // 20 active connections take at least one second.
                    if (!jc.isLocked()) this.recycle(jc);
                    Thread.sleep(50);
                }
                catch (Exception e) {

                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes pooled clones that are expired and unlocked, and skips any whose lock attempt fails.
     */
    public void recycleExpired() {
        for (int counter = 0; counter < this.activeConnections.size(); counter++) {
            JdbcConnection jc = this.activeConnections.get(counter);
            if ((jc.isExpired()) && (!jc.isLocked())) {
                if (jc.lock()) {
                    this.recycle(jc);
                    // recycle removed the entry, so the next one has shifted into this index, and
                    // the index steps back so it is not skipped.
                    counter--;
                }
            }
        }
    }

    /**
     * Keeps the first max_count + 1 pooled clones with the name and recycles later ones that are
     * unlocked. For example, with max_count 2 and five matches, those at count 0, 1 and 2 stay,
     * and the fourth and fifth are closed if they are unlocked and their lock succeeds.
     */
    public void recycleByName(String connectionName, int max_count) {
        int count = 0, disconnectedCount = 0;
        for (int counter = 0; counter < this.activeConnections.size(); counter++) {
            JdbcConnection jc = this.activeConnections.get(counter);
            if (Helper.match(jc.connectionName, connectionName)) {
                if (!jc.isLocked() && count > max_count) {
                    // Sleeps counter + 1 milliseconds before the lock attempt, so entries further
                    // down the list wait longer.
                    try { Thread.sleep(counter + 1); } catch(Exception e) {}
                    if (jc.lock()) {
                        this.recycle(jc);
                        disconnectedCount++;
                        // The index steps back because recycle removed this entry. count still
                        // rises, so later matches stay past the limit.
                        counter--;
                    }
                }
                count++;
            }
        }

        if (disconnectedCount > 0)
            Helper.stdInfo("ELTMaestro Garbage Collector", "Connection: " + connectionName + ", Instances Cleared: " + disconnectedCount);
    }

    /**
     * Same keep-then-recycle rule as recycleByName, but an entry matches when its jar file name,
     * lowercased and trimmed, contains the given text. For example, "PostgreSQL" matches
     * "postgresql-42.7.11.jar".
     */
    public void recycleByDriverFile(String driver_file_name, int max_count) {
        int count = 0, disconnectedCount = 0;
        for (int counter = 0; counter < this.activeConnections.size(); counter ++) {
            JdbcConnection jc = this.activeConnections.get(counter);
            if (jc.jdbcFileName.toLowerCase().trim().contains(driver_file_name.toLowerCase().trim())) {
                if (!jc.isLocked() && count > max_count) {
                    try { Thread.sleep(counter+1); } catch(Exception e) {}
                    if (jc.lock()) {
                        this.recycle(jc);
                        disconnectedCount++;
                        counter--;
                    }
                }
                count++;
            }
        }
        if (disconnectedCount > 0)
            Helper.stdInfo("ELTMaestro Garbage Collector", "Driver: " + driver_file_name + ", Instances Cleared: " + disconnectedCount);
    }

    /**
     * Applies recycleByName once per registry entry, so a name that appears in several entries is
     * processed several times. With max_count 0, at most one pooled clone per name is left.
     * Exceptions, including a null registry before the first sync, are swallowed.
     */
    public void recycleAll(int max_count) {
        try {
            for (JdbcConnection jc: this.passiveConnections)
                this.recycleByName(jc.connectionName, max_count);
        }
        catch(Exception e) {

        }
    }

    /**
     * Locks, removes and closes the connection. Each step has its own try, so a failure in one
     * step does not skip the next, and a null argument does nothing.
     */
    synchronized void recycle(JdbcConnection jc) {
        if (jc == null)
            return;
        try {
            try { jc.lock(); } catch (Exception e) { }
            try { this.activeConnections.remove(jc); } catch (Exception e) { }
            try { jc.close(); } catch (Exception e) { }
        }
        catch(Exception e) {

        }
    }
}
