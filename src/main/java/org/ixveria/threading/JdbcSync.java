/*
 * Runs a metadata sync for one named JDBC connection. It takes the "abc" connection and the named
 * connection from the shared manager in PG and requires a per-driver SQL file under PGDIR. It
 * feeds that file to syncJdbcColumns for every onstage catalog, then vacuums t_jdbc_column and
 * calls f_refresh_jdbc_meta. Helper.isSyncing stays true for the whole run and is reset in
 * finally, and failures are logged, not rethrown.
 */
package org.ixveria.threading;

import java.io.File;

import org.ixveria.share.Helper;
import org.ixveria.share.JdbcConnection;
import org.ixveria.share.PG;

public class JdbcSync implements Runnable {

    String connectionName = "";

    public JdbcSync(String connection_name) {
        connectionName = connection_name;
        Helper.syncInfo("initializing jdbc sync for: " + connectionName);
    }

    public void run() {
        JdbcConnection jc = null;
        JdbcConnection abc = null;

        try {
            Helper.isSyncing = true;
            Helper.syncInfo("initialized jdbc sync for: " + connectionName);
            abc = PG.jdbcConnectionManager.getJdbcConnection("abc");
            jc = PG.jdbcConnectionManager.getJdbcConnection(connectionName);

            Helper.syncInfo("syncing connection [start]: " + connectionName);

            // For example, PGDIR "/opt/pg" and jdbcFileName "snowflake" give
            // "/opt/pg/metadata/driver/database/snowflake.sql".
            File sqlFile = new File(Helper.getEnvironmentValue("PGDIR") + "/metadata/driver/database/" + jc.jdbcFileName + ".sql");


            // Throwing before the loop means no catalog is synced when the file is absent.
            if (!sqlFile.exists()) {
                throw new Exception("Catalog sync is not yet defined for driver file: " + jc.jdbcFileName);
            }


            for (String database : jc.getOnstageCatalogNames()) {
                Helper.syncInfo("syncing mpp metadata for connection: " + connectionName + ", catalog: " + database);
                jc.syncJdbcColumns(database, sqlFile);
            }


            Helper.syncInfo("syncing connection [complete]: " + connectionName);


            // Reached only if every catalog synced; any exception in the loop skips both
            // statements.
            PG.executeJdbcUpdate("vacuum analyze public.t_jdbc_column");
            PG.getQueryValueInt("select f_refresh_jdbc_meta() as f_state", "f_state");


        } catch (Exception e) {
            Helper.syncError("sync failed for: " + connectionName + ", please check server log stacktrace");
            Helper.syncError(e);
            e.printStackTrace();
        } finally {
            // Either may still be null if a lookup threw, so only connections actually obtained
            // are unlocked.
            if (jc != null) {
                Helper.unlock(jc);
            }
            if (abc != null) {
                Helper.unlock(abc);
            }
            Helper.isSyncing = false;
        }


    }


}
