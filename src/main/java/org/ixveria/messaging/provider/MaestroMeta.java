package org.ixveria.messaging.provider;

import jakarta.annotation.Resource;
import jakarta.jws.WebService;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.xml.ws.WebServiceContext;
import jakarta.xml.ws.handler.MessageContext;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.ixveria.config.IntegratorConfigJson;
import org.ixveria.engine.metadata.DBTypes;
import org.ixveria.engine.metadata.DriverObject;
import org.ixveria.messaging.metadata.AgentArg;
import org.ixveria.messaging.metadata.FunctionData;
import org.ixveria.messaging.metadata.SSHConnection;
import org.ixveria.messaging.metadata.SftpFile;
import org.ixveria.messaging.metadata.ShellObject;
import org.ixveria.share.Crypt;
import org.ixveria.share.Helper;
import org.ixveria.share.JdbcConnection;
import org.ixveria.share.MaestroCompressor;
import org.ixveria.share.PG;
import org.ixveria.util.CommandLauncherShell;
import org.ixveria.util.FilePointers;
import org.ixveria.util.MigrationUtility;

// Web service operations that read static name lists, query databases, run local and SSH shell
// commands, list and read files, and deploy job files, each guarded by a token check.
@WebService
public class MaestroMeta {
    /**
     * The container injects this context; each operation reads getMessageContext() from it and
     * hands the result to audit(), which pulls the servlet request out of it to record the
     * caller's address.
     */
    @Resource
    WebServiceContext wsContext;

    /**
     * Writes one row to t_service_audit over the pooled ABC connection, holding the user, remote
     * address, log type and message, and echoes the line to standard output through Helper.stdInfo
     * first. It returns the caller's full message, not the truncated copy stored in the table, so
     * callers may log and reuse the same text.
     */
    private String audit(String user_id, String type, String message, MessageContext mc) {
        JdbcConnection jc = null;
        PreparedStatement ps = null;
        try {
            jc = PG.jdbcConnectionManager.getJdbcConnection("ABC");
            Helper.stdInfo(user_id + ", " + type + ", " + message);
            String msg = "EMPTY";
            // Messages of 512 characters or more are cut to their first 511, because substring's
            // end index is exclusive; for example, a 600-character message is stored as characters
            // 0 to 510. Both branches assign msg, so the initial EMPTY value never reaches the
            // table.
            if (message.length() >= 512) {
                msg = message.substring(0, 511);
            } else
                msg = message;
            // The address comes from the servlet request stored in the message context. If there
            // is none, getRemoteAddr fails, and the catch below drops the row while the caller
            // carries on.
            HttpServletRequest req = (HttpServletRequest) mc.get(MessageContext.SERVLET_REQUEST);
            String sql = "insert into t_service_audit(user_id,remote_host,log_type,log_msg) values (?,?,?,?)";
            ps = jc.connection.prepareStatement(sql);
            ps.setString(1, user_id);
            ps.setString(2, req.getRemoteAddr());
            ps.setString(3, type);
            ps.setString(4, msg);
            ps.executeUpdate();
        } catch (Exception e) {
            // auditing failures never stop the request
        } finally {
            // The statement is disposed before the connection goes back to the pool. Both steps
            // run even when the connection lookup or the insert failed, so a null ps or jc reaches
            // these helpers in that case.
            Helper.dispose(ps);
            Helper.unlock(jc);
        }
        return message;
    }

    /**
     * Writes an audit row of type INFO; the returned message is ignored.
     */
    private void info(String user_id, String message, MessageContext mc) {
        audit(user_id, "INFO", message, mc);
    }

    /**
     * Writes an audit row of type ERROR; like info, it never throws, because audit swallows its
     * own failures.
     */
    private void error(String user_id, String message, MessageContext mc) {
        audit(user_id, "ERROR", message, mc);
    }

    /**
     * Records the message with type EXCEPTION and then always throws a plain Exception carrying
     * the same text. A call to it therefore ends the calling method's normal path, even though the
     * compiler treats it as an ordinary void call.
     */
    private void exception(String user_id, String message, MessageContext mc) throws Exception {
        audit(user_id, "EXCEPTION", message, mc);
        throw new Exception(message);
    }

    /**
     * Starts a session. It logs the request, refuses non-master nodes for all but one user name,
     * and asks Helper.registerToken to accept the password under a freshly made guid, which
     * becomes the token that every other operation expects. When the password is refused, it picks
     * the reason in a fixed order: an uninitialized service first, then a locked user, then bad
     * credentials. Each reason is raised through exception(), so it is both audited and thrown.
     */
    public String authenticateV2(String user, String password, String clientHost, String clientMac, String clientUser) throws Exception {
        String guid = null;
        String uuid = "";
        try {
            // Prints the trust store system property, which shows which certificate store this JVM
            // uses for outgoing TLS connections.
            Helper.stdInfo("javax.net.ssl.trustStore", System.getProperty("javax.net.ssl.trustStore"));
            MessageContext mc = wsContext.getMessageContext();
            // The guid is made before any check so that it can key the metrics entry and the event
            // log for this call, even when authentication is refused.
            guid = Helper.getGuid();
            info(user, "Auth Requested", mc);
            uuid = PG.auditPerformanceMetricsStart(guid);
            Helper.eventLogResource_Service(this, "authenticateV2", "ClientHost: " + clientHost + ", ClientMAC: " + clientMac + ", ClientUser: " + clientUser + ", AuthUser: " + user, guid);
            // Helper.match compares the user name with the one fixed account name. That account
            // skips the master-only rule; every other user must connect to a node for which
            // Helper.isMaster is true.
            if (!Helper.match(user, "eltmaestro") && !Helper.isMaster()) {
                exception(user, "User connection is restricted to master node only. Please connect to master Maestro Server. This is not a master server.", mc);
            }
            // A true result means the password was accepted and the guid is now registered as this
            // user's token; the same guid is returned to the client.
            if (Helper.registerToken(user, password, guid)) {
                info(user, "Session Started: " + guid, mc);
                return guid;
            } else {
                // The uninitialized-service case is audited under the SYSTEM user, not the caller,
                // because the audit database itself may not be usable in that state.
                if (!Helper.serviceInitialized) exception("SYSTEM", "Audit database is not initialized properly...", mc);
                else if (PG.isUserLocked(user)) exception(user, "User is locked, USER: " + user, mc);
                else exception(user, "Invalid Credentials Exception, USER: " + user, mc);
            }
        } catch (Exception e) {
            // Prints the stack trace and rethrows the exception unchanged, so the SOAP layer turns
            // it into a fault carrying the original message.
            e.printStackTrace();
            throw e;
        } finally {
            // Runs on every path, including returns and throws. uuid stays empty if the metrics
            // start itself threw, and the empty value is passed to the stop call in that case.
            PG.auditPerformanceMetricsStop(uuid);
        }
        return guid;
    }

    /**
     * Returns Helper.isAdmin for a valid token. An invalid token is audited and thrown through
     * exception(), so the caller never receives false for a bad session.
     */
    public boolean isAdmin(String token, String user) throws Exception {
        MessageContext mc;
        String uuid = PG.auditPerformanceMetricsStart(token);
        try {
            mc = wsContext.getMessageContext();
            // The check only decides whether the token is live; whether token and user belong
            // together is left to Helper.isAdmin.
            if (!Helper.isValidToken(token))
                exception(user, "Invalid Session, USER: " + user, mc);
            else
                return Helper.isAdmin(token, user);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            PG.auditPerformanceMetricsStop(uuid);
        }
        return false;
    }

    /**
     * Lists the entry names in PG.ABCJDBCDIR. File.list returns null when the path is not a
     * readable directory, and that case falls through to the exception below. An existing but
     * empty directory returns a zero-length array instead of throwing.
     */
    public String[] getJdbcDrivers(String token, String user) throws Exception {
        String uuid = PG.auditPerformanceMetricsStart(token);
        try {
            MessageContext mc = wsContext.getMessageContext();
            if (!Helper.isValidToken(token)) {
                exception(user, "Invalid Session, USER: " + user, mc);
            } else {
                // File.list gives names only, not paths, in no guaranteed order, and includes
                // subdirectories as well as files.
                File f = new File(PG.ABCJDBCDIR);
                String[] files = f.list();
                if (files != null) return files;
            }
            // Reached only when the listing was null, because the valid branch returns whenever it
            // has an array and the invalid branch throws inside exception().
            throw new Exception("JDBC Driver List Is Empty...");
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            PG.auditPerformanceMetricsStop(uuid);
        }
    }

    /**
     * Passes the query text to PG.getQueryResultDataGrid, which runs it against the internal
     * database, and returns the grid string that call builds.
     */
    public String getAbcQueryResult(String token, String user, String query) throws Exception {
        String uuid = PG.auditPerformanceMetricsStart(token);
        try {
            MessageContext mc = wsContext.getMessageContext();
            if (!Helper.isValidToken(token)) {
                exception(user, "Invalid Session, USER: " + user, mc);
                // The compiler cannot see that exception() always throws, so this throw gives the
                // branch a definite end and keeps the method's return type satisfied.
                throw new Exception("Unknown Request...");
            } else
                return PG.getQueryResultDataGrid(query);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            PG.auditPerformanceMetricsStop(uuid);
        }
    }

    /**
     * Runs a statement on the ABC connection only for a valid token held by an admin, per
     * Helper.isAdmin, and returns what JdbcConnection.executeUpdate reports. When either check
     * fails, jc is still null, and Helper.unlock receives null in finally.
     */
    public Long executeAbcQuery(String token, String user, String query) throws Exception {
        String uuid = PG.auditPerformanceMetricsStart(token);
        JdbcConnection jc = null;
        try {
            MessageContext mc = wsContext.getMessageContext();
            if (!Helper.isValidToken(token)) {
                exception(user, "Invalid Session, USER: " + user, mc);
                throw new Exception("Unknown Request...");
            } else if (!Helper.isAdmin(token, user)) {
                // Non-admin callers are refused without an audit row, unlike the invalid-token
                // case above, which goes through exception().
                throw new Exception("This operation requires admin user.");
            } else {
                jc = PG.jdbcConnectionManager.getJdbcConnection("ABC");
                return jc.executeUpdate(query);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            Helper.unlock(jc);
            PG.auditPerformanceMetricsStop(uuid);
        }
    }

    /**
     * Runs query in catalog on a connection the caller is permitted to use. A failure inside
     * execute is printed and swallowed, so the caller gets false. Failures before that point, such
     * as the permission check or the connection lookup, are rethrown to the caller.
     */
    public boolean executeJdbcQuery(String token, String user, String connection_id, String catalog, String query) throws Exception {
        String uuid = PG.auditPerformanceMetricsStart(token);
        try {
            MessageContext mc = wsContext.getMessageContext();
            if (!Helper.isValidToken(token)) {
                exception(user, "Invalid Session, USER: " + user, mc);
                throw new Exception("Unknown Request...");
            } else {
                // Helper.isConnectionPermitted decides from the token, user and connection id; a
                // refusal names the connection in the message.
                if (!Helper.isConnectionPermitted(token, user, connection_id)) {
                    throw new Exception("Not authorized for connection: " + connection_id);
                }
                JdbcConnection jc = PG.jdbcConnectionManager.getJdbcConnection(connection_id);
                try {
                    jc.execute(catalog, query);
                    return true;
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    // The inner finally returns the connection to the pool before the outer
                    // finally stops metrics, so the connection is released whether execute
                    // succeeded or was swallowed.
                    Helper.unlock(jc);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            PG.auditPerformanceMetricsStop(uuid);
        }
        // Reached only after the inner catch swallowed an execute failure; this is the false that
        // reports such a failure.
        return false;
    }

    /**
     * Lists the same driver directory as getJdbcDrivers, but through Helper.getFileNames, so the
     * filtering and the empty-directory behaviour are that helper's.
     */
    public String[] getJdbcJarFileNames(String token, String user) throws Exception {
        String uuid = PG.auditPerformanceMetricsStart(token);
        try {
            MessageContext mc = wsContext.getMessageContext();
            if (!Helper.isValidToken(token)) {
                exception(user, "Invalid Session, USER: " + user, mc);
                throw new Exception("Unknown Request...");
            } else
                return Helper.getFileNames(PG.ABCJDBCDIR);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            PG.auditPerformanceMetricsStop(uuid);
        }
    }

    /**
     * Tests a pooled connection on a single-thread executor, so the caller waits at most 45
     * seconds for a host that does not answer. The worker stores the connection it borrowed in
     * jcHolder so that the outer finally can unlock it on every outcome: success, failure or
     * timeout.
     */
    public boolean jdbcConnectionTest(String token, String user, String connection_id) throws Exception {
        String uuid = PG.auditPerformanceMetricsStart(token);
        String agent_id = "";
        String session_id = "";
        // A one-element array is used because the anonymous Callable can capture only effectively
        // final locals; the array reference is final while its slot can still be set from the
        // worker thread.
        final JdbcConnection[] jcHolder = new JdbcConnection[1];
        try {
            Helper.stdInfo("javax.net.ssl.trustStore", System.getProperty("javax.net.ssl.trustStore"));
            MessageContext mc = wsContext.getMessageContext();
            if (!Helper.isValidToken(token)) {
                exception(user, "Invalid Session, USER: " + user, mc);
                return false;
            } else {
                Helper.stdInfo("Service", "Testing connection directly");
                final String cid = connection_id;
                ExecutorService exec = Executors.newSingleThreadExecutor();
                // The Callable both borrows the connection and runs testConnection inside the
                // worker thread, so even a hanging lookup is covered by the timeout.
                Future<Boolean> future = exec.submit(new Callable<Boolean>() {
                    public Boolean call() throws Exception {
                        JdbcConnection c = PG.jdbcConnectionManager.getJdbcConnection(cid);
                        jcHolder[0] = c;
                        return c.testConnection();
                    }
                });
                try {
                    // future.get blocks for up to 45 seconds and returns testConnection's true or
                    // false as is.
                    return future.get(45, TimeUnit.SECONDS);
                } catch (TimeoutException te) {
                    // cancel(true) interrupts the worker thread; whether a blocked driver call
                    // reacts to the interrupt is up to the driver.
                    future.cancel(true);
                    throw new Exception("Connection test timed out after 45 seconds (host unreachable?) for: " + connection_id);
                } catch (ExecutionException ee) {
                    // An ExecutionException wraps what call() threw. Any Exception, checked or
                    // runtime, is rethrown unwrapped so the caller sees the driver's own message;
                    // an Error is wrapped in a new Exception to fit the throws clause.
                    Throwable cause = ee.getCause();
                    if (cause instanceof Exception) throw (Exception) cause;
                    throw new Exception(cause);
                } finally {
                    // shutdownNow stops the executor's single thread, so each test leaves no idle
                    // thread behind, whatever the outcome.
                    exec.shutdownNow();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            // jcHolder[0] is null when the worker never obtained a connection, so there is nothing
            // to return to the pool.
            if (jcHolder[0] != null) Helper.unlock(jcHolder[0]);
            PG.auditPerformanceMetricsStop(uuid);
        }
    }

    /**
     * Returns database names from one of two sources. When the DriverObject built from
     * connection_id reports isCache(), the names come from the cached table t_jdbc_database,
     * filtered by the driver's jar file name case-insensitively and sorted in lower case.
     * Otherwise the live connection lists them for job_type.
     */
    public String[] getMppCatalogNames(String token, String user, String connection_id, String job_type) throws Exception {
        String uuid = PG.auditPerformanceMetricsStart(token);
        List<String> listResult;
        JdbcConnection jc = null;
        try {
            MessageContext mc = wsContext.getMessageContext();
            if (!Helper.isValidToken(token)) {
                exception(user, "Invalid Session, USER: " + user, mc);
                throw new Exception("Unknown Request...");
            } else {
                DriverObject driver = new DriverObject(connection_id);
                if (driver.isCache()) {
                    // String.valueOf turns a null jarFile into the text null before each single
                    // quote is doubled, so the built statement still parses and simply matches no
                    // driver of that name.
                    List<String> retArray = PG.getQueryValueStringList("select database_name from public.t_jdbc_database where lower(driver_name) = lower('" + String.valueOf(driver.jarFile).replace("'", "''") + "') order by lower(database_name)", "database_name");
                    return retArray.toArray(new String[retArray.size()]);
                } else {
                    jc = PG.jdbcConnectionManager.getJdbcConnection(connection_id);
                    listResult = jc.getMPPCatalogNames(job_type);
                    return listResult.toArray(new String[listResult.size()]);
                }
            }
        } catch (Exception e) {
            // The connection is also unlocked in finally, so it goes back to the pool on success
            // as well as on failure.
            Helper.unlock(jc);
            e.printStackTrace();
            throw e;
        } finally {
            Helper.unlock(jc);
            PG.auditPerformanceMetricsStop(uuid);
        }
    }

    /**
     * Same cache-or-live split as getMppCatalogNames, but the live call takes no job type.
     */
    public String[] getOnstageCatalogNames(String token, String user, String connection_id) throws Exception {
        String uuid = PG.auditPerformanceMetricsStart(token);
        List<String> listResult;
        JdbcConnection jc = null;
        try {
            MessageContext mc = wsContext.getMessageContext();
            if (!Helper.isValidToken(token)) {
                exception(user, "Invalid Session, USER: " + user, mc);
                throw new Exception("Unknown Request...");
            } else {
                DriverObject driver = new DriverObject(connection_id);
                if (driver.isCache()) {
                    // This overload of PG.getQueryValueStringList receives no column name, unlike
                    // the other cached lookups in this class.
                    List<String> retArray = PG.getQueryValueStringList("select database_name from public.t_jdbc_database where lower(driver_name) = lower('" + String.valueOf(driver.jarFile).replace("'", "''") + "') order by lower(database_name)");
                    return retArray.toArray(new String[retArray.size()]);
                } else {
                    jc = PG.jdbcConnectionManager.getJdbcConnection(connection_id);
                    listResult = jc.getOnstageCatalogNames();
                    return listResult.toArray(new String[listResult.size()]);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            Helper.unlock(jc);
            PG.auditPerformanceMetricsStop(uuid);
        }
    }

    /**
     * Cached schema names are filtered by driver jar and database, both compared in lower case.
     * The live path first calls connect(database) and then lists schemas for job_type.
     */
    public String[] getMppSchemaNames(String token, String user, String connection_id, String job_type, String database) throws Exception {
        String uuid = PG.auditPerformanceMetricsStart(token);
        List<String> listResult;
        JdbcConnection jc = null;
        try {
            MessageContext mc = wsContext.getMessageContext();
            if (!Helper.isValidToken(token)) {
                exception(user, "Invalid Session, USER: " + user, mc);
                throw new Exception("Unknown Request...");
            } else {
                DriverObject driver = new DriverObject(connection_id);
                if (driver.isCache()) {
                    List<String> retArray = PG.getQueryValueStringList("select schema_name from public.t_jdbc_schema where lower(driver_name) = lower('" + String.valueOf(driver.jarFile).replace("'", "''") + "') and lower(database_name) = lower('" + String.valueOf(database).replace("'", "''") + "') order by lower(schema_name)", "schema_name");
                    return retArray.toArray(new String[retArray.size()]);
                } else {
                    jc = PG.jdbcConnectionManager.getJdbcConnection(connection_id);
                    // connect runs before the listing call so that the listing works against the
                    // requested database rather than whatever database the pooled connection last
                    // used.
                    jc.connect(database);
                    listResult = jc.getMppSchemaNames(job_type, database);
                    return listResult.toArray(new String[listResult.size()]);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            Helper.unlock(jc);
            PG.auditPerformanceMetricsStop(uuid);
        }
    }

    /**
     * Same as getMppSchemaNames without a job type; the live listing comes from
     * getOnstageSchemaNames.
     */
    public String[] getOnstageSchemaNames(String token, String user, String connection_id, String database) throws Exception {
        String uuid = PG.auditPerformanceMetricsStart(token);
        List<String> listResult;
        JdbcConnection jc = null;
        try {
            MessageContext mc = wsContext.getMessageContext();
            if (!Helper.isValidToken(token)) {
                exception(user, "Invalid Session, USER: " + user, mc);
                throw new Exception("Unknown Request...");
            } else {
                DriverObject driver = new DriverObject(connection_id);
                if (driver.isCache()) {
                    // Identical cached query to getMppSchemaNames, so both operations return the
                    // same names when the driver is cached.
                    List<String> retArray = PG.getQueryValueStringList("select schema_name from public.t_jdbc_schema where lower(driver_name) = lower('" + String.valueOf(driver.jarFile).replace("'", "''") + "') and lower(database_name) = lower('" + String.valueOf(database).replace("'", "''") + "') order by lower(schema_name)", "schema_name");
                    return retArray.toArray(new String[retArray.size()]);
                } else {
                    jc = PG.jdbcConnectionManager.getJdbcConnection(connection_id);
                    jc.connect(database);
                    listResult = jc.getOnstageSchemaNames(database);
                    return listResult.toArray(new String[listResult.size()]);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            Helper.unlock(jc);
            PG.auditPerformanceMetricsStop(uuid);
        }
    }

    /**
     * Cached table names are filtered by driver jar, database and schema. The live path passes
     * null as the pattern argument, which getMppTableNamesPattern replaces with the caller's
     * pattern.
     */
    public String[] getMppTableNames(String token, String user, String connection_id, String job_type, String database, String schema) throws Exception {
        String uuid = PG.auditPerformanceMetricsStart(token);
        List<String> listResult;
        JdbcConnection jc = null;
        try {
            MessageContext mc = wsContext.getMessageContext();
            if (!Helper.isValidToken(token)) {
                exception(user, "Invalid Session, USER: " + user, mc);
                throw new Exception("Unknown Request...");
            } else {
                DriverObject driver = new DriverObject(connection_id);
                if (driver.isCache()) {
                    List<String> retArray = PG.getQueryValueStringList("select table_name from public.t_jdbc_table where lower(driver_name) = lower('" + String.valueOf(driver.jarFile).replace("'", "''") + "') and lower(database_name) = lower('" + String.valueOf(database).replace("'", "''") + "') and lower(schema_name) = lower('" + String.valueOf(schema).replace("'", "''") + "') order by lower(table_name)", "table_name");
                    return retArray.toArray(new String[retArray.size()]);
                } else {
                    jc = PG.jdbcConnectionManager.getJdbcConnection(connection_id);
                    jc.connect(database);
                    listResult = jc.getMppTableNames(job_type, database, schema, null);
                    return listResult.toArray(new String[listResult.size()]);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            Helper.unlock(jc);
            PG.auditPerformanceMetricsStop(uuid);
        }
    }

    /**
     * Like getMppTableNames, but narrows the names by a LIKE-style pattern. The cached path does
     * the matching in Java; the live path hands the pattern to the connection.
     */
    public String[] getMppTableNamesPattern(String token, String user, String connection_id, String job_type, String database, String schema, String pattern) throws Exception {
        String uuid = PG.auditPerformanceMetricsStart(token);
        List<String> listResult;
        JdbcConnection jc = null;
        try {
            MessageContext mc = wsContext.getMessageContext();
            if (!Helper.isValidToken(token)) {
                exception(user, "Invalid Session, USER: " + user, mc);
                throw new Exception("Unknown Request...");
            } else {
                DriverObject driver = new DriverObject(connection_id);
                if (driver.isCache()) {
                    // The cached query returns every table in the schema; the filter below then
                    // removes the names that do not match.
                    List<String> retArray = PG.getQueryValueStringList("select table_name from public.t_jdbc_table where lower(driver_name) = lower('" + String.valueOf(driver.jarFile).replace("'", "''") + "') and lower(database_name) = lower('" + String.valueOf(database).replace("'", "''") + "') and lower(schema_name) = lower('" + String.valueOf(schema).replace("'", "''") + "') order by lower(table_name)", "table_name");
                    // the pattern is matched as SQL LIKE matches it: % any text, _ one character
                    final String like = ("\\Q" + (Helper.isNullOrEmptyStr(pattern) ? "%" : pattern.toLowerCase()) + "\\E").replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q");
                    // The pattern is lower-cased and wrapped in regex quoting, with each % turned
                    // into .* and each _ turned into one any-character, both outside the quoting.
                    // For example, ord_% becomes \Qord\E.\Q\E.*\Q\E and so matches orders or ord1;
                    // a null or empty pattern becomes % and keeps every name. matches() must cover
                    // the whole name, so ord_ alone would not match orders.
                    retArray.removeIf(tableName -> !String.valueOf(tableName).toLowerCase().matches(like));
                    return retArray.toArray(new String[retArray.size()]);
                } else {
                    jc = PG.jdbcConnectionManager.getJdbcConnection(connection_id);
                    jc.connect(database);
                    // On the live path the raw pattern goes to the connection unchanged, so the
                    // matching rules are the connection's own.
                    listResult = jc.getMppTableNames(job_type, database, schema, pattern);
                    return listResult.toArray(new String[listResult.size()]);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            Helper.unlock(jc);
            PG.auditPerformanceMetricsStop(uuid);
        }
    }

    /**
     * Table names for the given database and schema, from the cache or from getOnstageTableNames
     * on the live connection.
     */
    public String[] getOnstageTableNames(String token, String user, String connection_id, String database, String schema) throws Exception {
        String uuid = PG.auditPerformanceMetricsStart(token);
        List<String> listResult;
        JdbcConnection jc = null;
        try {
            MessageContext mc = wsContext.getMessageContext();
            if (!Helper.isValidToken(token)) {
                exception(user, "Invalid Session, USER: " + user, mc);
                throw new Exception("Unknown Request...");
            } else {
                DriverObject driver = new DriverObject(connection_id);
                if (driver.isCache()) {
                    List<String> retArray = PG.getQueryValueStringList("select table_name from public.t_jdbc_table where lower(driver_name) = lower('" + String.valueOf(driver.jarFile).replace("'", "''") + "') and lower(database_name) = lower('" + String.valueOf(database).replace("'", "''") + "') and lower(schema_name) = lower('" + String.valueOf(schema).replace("'", "''") + "') order by lower(table_name)", "table_name");
                    return retArray.toArray(new String[retArray.size()]);
                } else {
                    jc = PG.jdbcConnectionManager.getJdbcConnection(connection_id);
                    jc.connect(database);
                    listResult = jc.getOnstageTableNames(database, schema);
                    return listResult.toArray(new String[listResult.size()]);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            Helper.unlock(jc);
            PG.auditPerformanceMetricsStop(uuid);
        }
    }

    /**
     * Unlike table listing, views always come from the live connection; there is no cached path
     * for them.
     */
    public String[] getMppViewNames(String token, String user, String connection_id, String job_type, String database, String schema) throws Exception {
        String uuid = PG.auditPerformanceMetricsStart(token);
        List<String> listResult;
        JdbcConnection jc = null;
        try {
            MessageContext mc = wsContext.getMessageContext();
            if (!Helper.isValidToken(token)) {
                exception(user, "Invalid Session, USER: " + user, mc);
                throw new Exception("Unknown Request...");
            } else {
                jc = PG.jdbcConnectionManager.getJdbcConnection(connection_id);
                // Switches the pooled connection to the requested database before listing its
                // views.
                jc.connect(database);
                listResult = jc.getMppViewNames(job_type, database, schema);
                return listResult.toArray(new String[listResult.size()]);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            Helper.unlock(jc);
            PG.auditPerformanceMetricsStop(uuid);
        }
    }

    /**
     * The onstage counterpart of getMppViewNames, also live-only, with no job type.
     */
    public String[] getOnstageViewNames(String token, String user, String connection_id, String database, String schema) throws Exception {
        String uuid = PG.auditPerformanceMetricsStart(token);
        List<String> listResult;
        JdbcConnection jc = null;
        try {
            MessageContext mc = wsContext.getMessageContext();
            if (!Helper.isValidToken(token)) {
                exception(user, "Invalid Session, USER: " + user, mc);
                throw new Exception("Unknown Request...");
            } else {
                jc = PG.jdbcConnectionManager.getJdbcConnection(connection_id);
                jc.connect(database);
                listResult = jc.getOnstageViewNames(database, schema);
                return listResult.toArray(new String[listResult.size()]);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            Helper.unlock(jc);
            PG.auditPerformanceMetricsStop(uuid);
        }
    }

    /**
     * Column names of a table, always read from the live connection after connect(database).
     */
    public String[] getMppColumnNamesTable(String token, String user, String connection_id, String job_type, String database, String schema, String table) throws Exception {
        String uuid = PG.auditPerformanceMetricsStart(token);
        List<String> listResult;
        JdbcConnection jc = null;
        try {
            MessageContext mc = wsContext.getMessageContext();
            if (!Helper.isValidToken(token)) {
                exception(user, "Invalid Session, USER: " + user, mc);
                throw new Exception("Unknown Request...");
            } else {
                jc = PG.jdbcConnectionManager.getJdbcConnection(connection_id);
                jc.connect(database);
                listResult = jc.getMppColumnNamesTable(job_type, database, schema, table);
                return listResult.toArray(new String[listResult.size()]);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            Helper.unlock(jc);
            PG.auditPerformanceMetricsStop(uuid);
        }
    }


    /**
     * For the one job type the branch checks, runs DESCRIBE TABLE on the double-quoted
     * database.schema.table and returns the names of columns whose primary-key field contains y.
     * Every other job type returns an empty array, but only after a connection has been borrowed
     * and connected.
     */
    public String[] getSpecialColumnsSnowPK(String token, String user, String connection_id,
                                         String job_type,
                                         String database,
                                         String schema,
                                         String table) throws Exception {

        String uuid = PG.auditPerformanceMetricsStart(token);
        JdbcConnection jc = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            MessageContext mc = wsContext.getMessageContext();
            // validate session
            if (!Helper.isValidToken(token)) {
                exception(user, "Invalid Session, USER: " + user, mc);
                throw new Exception ( "Unknown Request..." );
            }
            // The list starts empty, so any path that runs no query returns a zero-length array,
            // never null.
            List<String> output = new ArrayList<String> ();
            jc = PG.jdbcConnectionManager.getJdbcConnection(connection_id);
            jc.connect(database);
            String query = "";



            // Helper.match compares job_type with the one type that has a describe statement; no
            // other type builds a query here.
            if ( Helper.match( job_type ,"SNOWFLAKE") ) {
                    query = "DESCRIBE TABLE " + Helper.dQuoteStr( database ) + "." + Helper.dQuoteStr( schema ) + "." + Helper.dQuoteStr( table );
                    jc.connect(database);
                    ps = jc.connection.prepareStatement(query);
                    // execute() returns true only when the statement produced a result set; if it
                    // did not, output stays empty.
                    boolean isResult = ps.execute();
                    if (isResult) {
                        rs = ps.getResultSet();
                        ResultSetMetaData rsmd = rs.getMetaData();
                        // locate the "primary key" and "name" columns of the DESCRIBE output
                        int colIndexPK = 1;
                        int colIndexName = 1;
                        // Both indexes start at 1, and the last header that contains the text
                        // wins. If no header contains primary key, column 1 is read as the key
                        // flag; a later header containing name, such as one ending in _name, would
                        // replace an earlier name column.
                        for (int i = 1; i <= rsmd.getColumnCount() ; i++) {
                            if (rsmd.getColumnName(i).toLowerCase().contains("primary key")) {
                                colIndexPK = i;
                            }
                            if (rsmd.getColumnName(i).toLowerCase().contains("name")) {
                                colIndexName = i;
                            }
                        }
                        while (rs.next()) {
                            // A row counts as a key column when its trimmed, lower-cased flag
                            // contains the letter y, as in Y or yes; anything else, such as N, is
                            // skipped.
                            if (rs.getString(colIndexPK).toLowerCase().trim().contains("y")) {
                                output.add(rs.getString(colIndexName));
                            }
                        }
                    }
            } else {
                return output.toArray(new String[output.size()]);
            }


            return output.toArray(new String[output.size()]);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            // The statement is disposed before the result set; both stay null when the branch was
            // not taken, and the helpers receive null in that case.
            Helper.dispose(ps);
            Helper.dispose(rs);
            Helper.unlock(jc);
            PG.auditPerformanceMetricsStop(uuid);
        }
    }



    /**
     * Reads primary keys through the standard DatabaseMetaData.getPrimaryKeys with a null catalog,
     * so the catalog does not narrow the search. It joins result column 4, which JDBC defines as
     * COLUMN_NAME, with commas. A table without keys gives an empty string; keys id and region
     * give id,region.
     */
    public String getPrimaryKeysJDBCSchema(String token, String user, String connection_id,
                                         String job_type,
                                         String database,
                                         String schema,
                                         String table) throws Exception {

        String uuid = PG.auditPerformanceMetricsStart(token);
        JdbcConnection jc = null;
        ResultSet rs = null;

        try {
            MessageContext mc = wsContext.getMessageContext();
            // validate session
            if (!Helper.isValidToken(token)) {
                exception(user, "Invalid Session, USER: " + user, mc);
                throw new Exception ( "Unknown Request..." );
            }

            String output = "";
            jc = PG.jdbcConnectionManager.getJdbcConnection(connection_id);
            jc.connect(database);
            // Metadata is read after connect(database), so the schema and table are looked up in
            // the database the connection was switched to.
            DatabaseMetaData meta = jc.connection.getMetaData();
            rs = meta.getPrimaryKeys( null, schema, table );
            while ( rs.next() ) {
                // The first name is stored without a leading comma; each later name is appended
                // after one.
                if (output.length() == 0) {
                    output=rs.getString( 4 );
                } else {
                    output = output + "," + rs.getString( 4 );
                }
            }

            return output;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            Helper.dispose(rs);
            Helper.unlock(jc);
            PG.auditPerformanceMetricsStop(uuid);
        }
    }


    /**
     * Asks Helper.syncJdbcConnection to sync one connection and returns a fixed message right
     * away. The outcome of the sync is not reported back; the caller is pointed to the server's
     * runtime log.
     */
    public String syncConnection(String token, String user, String connection_id ) throws Exception {
        String uuid = PG.auditPerformanceMetricsStart(token);
        try {
            MessageContext mc = wsContext.getMessageContext();
            // validate session
            if (!Helper.isValidToken(token)) {
                exception(user, "Invalid Session, USER: " + user, mc);
                throw new Exception( "Unknown Request..." );
            }

            Helper.syncJdbcConnection( connection_id );
            // The event log is keyed by the caller's token, unlike authenticateV2, which logs
            // under the new guid.
            Helper.eventLogResource_Service(this, "syncConnection", "jdbc connection sync issued", token);
            return "Sync command issued, please check runtime log on server..";
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            PG.auditPerformanceMetricsStop(uuid);
        }
    }

    /**
     * Returns the seventh column of the last result row whose value there is not null, or none
     * when no row has one. Only the one job type the branch checks builds a SHOW TABLES statement;
     * for any other type query stays an empty string.
     */
    public String getSpecialColumnsSnowCluster(String token, String user, String connection_id, String job_type,
                                            String database,
                                            String schema,
                                            String table) throws Exception {

            String uuid = PG.auditPerformanceMetricsStart(token);
            JdbcConnection jc = null;
            ResultSet rs = null;

            try {
                MessageContext mc = wsContext.getMessageContext();
                // validate session
                if (!Helper.isValidToken(token)) {
                    exception(user, "Invalid Session, USER: " + user, mc);
                    throw new Exception ( "Unknown Request..." );
                }

                // none is the value returned when no row carries a non-null seventh column.
                String output = "none";
                jc = PG.jdbcConnectionManager.getJdbcConnection(connection_id);
                jc.connect(database);


                String query = "";
                if ( Helper.match( job_type ,"SNOWFLAKE") ) {
                    // escape backslashes and single quotes inside the string literal
                    String tableLiteral = table == null ? null : table.replace("\\", "\\\\").replace("'", "''");
                    // The database and schema are double-quoted through Helper.dQuoteStr, while
                    // the table name goes in as a quoted LIKE string, so _ and % in it act as
                    // wildcards for the database.
                    query = "SHOW TABLES LIKE '" + tableLiteral + "' IN " + Helper.dQuoteStr( database ) + "." + Helper.dQuoteStr( schema );
                }

                // Runs the statement in the given database. Every row is scanned, and a later
                // non-null value replaces an earlier one.
                rs = jc.getResultSet(database, query);
                while (rs.next()) {
                    // Column 7 is read by position, so the layout of the statement's output
                    // decides what is returned. wasNull must follow getString to tell SQL NULL
                    // apart.
                    String tuple = rs.getString(7);
                    if (rs.wasNull() == false) {
                        output = tuple;
                    }
                }

                return output;
            } catch (Exception e) {
                e.printStackTrace();
                throw e;
            } finally {
                Helper.dispose(rs);
                Helper.unlock(jc);
                PG.auditPerformanceMetricsStop(uuid);
            }
    }


    /**
     * Column names of a view, read from the live connection for job_type after connect(database).
     */
    public String[] getMppColumnNamesView(String token, String user, String connection_id,
                                          String job_type,
                                          String database,
                                          String schema,
                                          String table) throws Exception {

        String uuid = PG.auditPerformanceMetricsStart(token);
        JdbcConnection jc = null;

        try {
            MessageContext mc = wsContext.getMessageContext();

            // validate session
            if (!Helper.isValidToken(token)) {
                exception(user, "Invalid Session, USER: " + user, mc);
                throw new Exception ( "Unknown Request..." );
            }



            jc = PG.jdbcConnectionManager.getJdbcConnection(connection_id);
            jc.connect(database);
            List<String> listResult = jc.getMppColumnNamesView(job_type,database,schema,table);

            return listResult.toArray(new String[listResult.size()]);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            Helper.unlock(jc);
            PG.auditPerformanceMetricsStop(uuid);
        }
    }

    /**
     * Hands connection, database, schema, table and the template query to
     * Helper.getOnstageIntegratorColumnNamesFromQueryTemplate and returns its result. Unlike its
     * neighbours, the catch rethrows without printing a stack trace.
     */
    public String[] getOnstageIntegratorColumnNamesFromTableTemplate(String token, String user, String connection_id,
                                                                     String database,
                                                                     String schema,
                                                                     String table,
                                                                     String query) throws Exception {

        String uuid = PG.auditPerformanceMetricsStart(token);

        try {
            MessageContext mc = wsContext.getMessageContext();

            // validate session
            if (!Helper.isValidToken(token)) {
                exception(user, "Invalid Session, USER: " + user, mc);
                throw new Exception ( "Unknown Request..." );
            }

            return Helper.getOnstageIntegratorColumnNamesFromQueryTemplate(connection_id,database,schema,table,query);
        } catch (Exception e) {
            throw e;
        } finally {
            PG.auditPerformanceMetricsStop(uuid);
        }
    }

    /**
     * Derives column names from the caller's query on a connection the caller is permitted to use,
     * running it against the database named default.
     */
    public String[] getOnstageIntegratorColumnNamesFromQuery(String token, String user, String connection_id, String query) throws Exception {

        String uuid = PG.auditPerformanceMetricsStart(token);
        JdbcConnection jc = null;
        try {
            MessageContext mc = wsContext.getMessageContext();

            // validate session
            if (!Helper.isValidToken(token)) {
                exception(user, "Invalid Session, USER: " + user, mc);
                throw new Exception ( "Unknown Request..." );
            }

            if (!Helper.isConnectionPermitted(token, user, connection_id)) {
                throw new Exception("Not authorized for connection: " + connection_id);
            }
            jc = PG.jdbcConnectionManager.getJdbcConnection(connection_id);
            // The database argument is the fixed name default, so the query runs wherever the
            // connection treats that name.
            List<String> listResult = jc.getOnstageIntegratorColumnNamesFromQuery( "default" , query );
            Helper.unlock(jc);
            return listResult.toArray(new String[listResult.size()]);
        } catch (Exception e) {
            throw e;
        } finally {
            Helper.unlock(jc);
            PG.auditPerformanceMetricsStop(uuid);
        }
    }

    /**
     * Returns PG.getBatchRunNumber for the batch name as text; runJobAndGetRunNumber later parses
     * the same value into a long.
     */
    public String getBatchRunNumber(String token, String user, String batchName) throws Exception {
        String uuid = PG.auditPerformanceMetricsStart(token);
        try {
            MessageContext mc = wsContext.getMessageContext();
            // validate session
            if (!Helper.isValidToken(token)) {
                exception(user, "Invalid Session, USER: " + user, mc);
                throw new Exception ( "Unknown Request..." );
            }

            return PG.getBatchRunNumber(batchName);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            PG.auditPerformanceMetricsStop(uuid);
        }
    }



    /**
     * Runs query in catalog on a permitted connection and renders the rows as the grid string
     * built by JdbcConnection.getJdbcResultDataGrid, which receives limit. The connection disposes
     * the result set before the method returns the text.
     */
    public String getJdbcResultDataGrid(String token, String user, String connection_id, String catalog, String query, int limit) throws Exception {
        String uuid = PG.auditPerformanceMetricsStart(token);
        JdbcConnection jc = null;
        try {
            MessageContext mc = wsContext.getMessageContext();
            // validate session
            if (!Helper.isValidToken(token)) {
                exception(user, "Invalid Session, USER: " + user, mc);
                throw new Exception ( "Unknown Request..." );
            }
            if (!Helper.isConnectionPermitted(token, user, connection_id)) {
                throw new Exception("Not authorized for connection: " + connection_id);
            }
            jc = PG.jdbcConnectionManager.getJdbcConnection(connection_id);
            ResultSet rs = jc.getResultSet(catalog, query);
            String output = jc.getJdbcResultDataGrid(rs, limit);
            jc.dispose(rs);
            return output;

        } catch (Exception e) {
            // On any failure the connection id and query text go to standard error before the
            // exception is rethrown, so the failing statement can be found in the server output.
            Helper.stdErr("ID: " + connection_id + ", Query: ", query);
            e.printStackTrace();
            throw e;
        } finally {
            Helper.unlock(jc);
            PG.auditPerformanceMetricsStop(uuid);
        }
    }

    /**
     * Same steps as getJdbcResultDataGrid, then Helper.zipCompress turns the grid text into bytes,
     * so the client receives a compressed payload instead of a string.
     */
    public byte[] getJdbcResultDataGridCompressed(String token, String user, String connection_id, String catalog, String query, int limit) throws Exception {
        String uuid = PG.auditPerformanceMetricsStart(token);
        JdbcConnection jc = null;
        try {
            MessageContext mc = wsContext.getMessageContext();
            // validate session
            if (!Helper.isValidToken(token)) {
                exception(user, "Invalid Session, USER: " + user, mc);
                throw new Exception ( "Unknown Request..." );
            }
            if (!Helper.isConnectionPermitted(token, user, connection_id)) {
                throw new Exception("Not authorized for connection: " + connection_id);
            }
            jc = PG.jdbcConnectionManager.getJdbcConnection(connection_id);
            ResultSet rs = jc.getResultSet(catalog, query);
            String output = jc.getJdbcResultDataGrid(rs, limit);
            jc.dispose(rs);
            // The connection is still held during compression and is released only in finally.
            return Helper.zipCompress(output);

        } catch (Exception e) {
            Helper.stdErr("ID: " + connection_id + ", Query: ", query);
            e.printStackTrace();
            throw e;
        } finally {
            Helper.unlock(jc);
            PG.auditPerformanceMetricsStop(uuid);
        }
    }


    /**
     * Looks up the connection by connection_name and passes job type, database, schema, object and
     * limit straight to JdbcConnection.previewData; the text it returns is passed back as is.
     */
    public String previewDataObject(String token, String user, String job_type, String connection_name, String database, String schema, String object, int limit) throws Exception {
        String uuid = PG.auditPerformanceMetricsStart(token);
        JdbcConnection jc = null;
        try {
            MessageContext mc = wsContext.getMessageContext();
            if (!Helper.isValidToken(token)) {
                exception(user, "Invalid Session, USER: " + user, mc);
                throw new Exception ( "Unknown Request..." );
            }

            jc = PG.jdbcConnectionManager.getJdbcConnection(connection_name);

            return jc.previewData(job_type, database, schema, object, limit);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            Helper.unlock(jc);
            PG.auditPerformanceMetricsStop(uuid);
        }
    }

    /**
     * Returns the list that the named connection's getFireboltIndexExpressions builds for
     * table_name and index_type.
     */
    public List<String> getFireboltIndexExpressions(String token, String user, String connection_name, String table_name, String index_type) throws Exception {
        String uuid = PG.auditPerformanceMetricsStart(token);
        JdbcConnection jc = null;
        try {
            MessageContext mc = wsContext.getMessageContext();
            if (!Helper.isValidToken(token)) {
                exception(user, "Invalid Session, USER: " + user, mc);
                throw new Exception ( "Unknown Request..." );
            }

            jc = PG.jdbcConnectionManager.getJdbcConnection(connection_name);

            return jc.getFireboltIndexExpressions( table_name, index_type);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            Helper.unlock(jc);
            PG.auditPerformanceMetricsStop(uuid);
        }
    }

    /**
     * Reads table_type from information_schema.tables for a case-insensitive table-name match and
     * returns the single value that getQueryTuple produces. No schema narrows the match, so when
     * several schemas hold the same name, which row supplies the value is left to the database.
     */
    public String getFireBoltTableType(String token, String user, String connection_name, String table_name) throws Exception {
        String uuid = PG.auditPerformanceMetricsStart(token);
        JdbcConnection jc = null;
        try {
            MessageContext mc = wsContext.getMessageContext();
            if (!Helper.isValidToken(token)) {
                exception(user, "Invalid Session, USER: " + user, mc);
                throw new Exception ( "Unknown Request..." );
            }

            jc = PG.jdbcConnectionManager.getJdbcConnection(connection_name);

            // escape single quotes inside the string literal
            String tableLiteral = table_name == null ? null : table_name.replace("'", "''");
            // A null table_name becomes the text null inside the quotes, which matches only a
            // table literally named null.
            String query = "select table_type from information_schema.tables where lower(table_name)=lower('" + tableLiteral + "')";

            return jc.getQueryTuple(query);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            Helper.unlock(jc);
            PG.auditPerformanceMetricsStop(uuid);
        }
    }

    /**
     * Passes data to Crypt.encrypt and returns the result. Neither the user nor the token
     * influences the output; they only gate access.
     */
    public String encrypt(String token, String user, String data) throws Exception {
        String uuid = PG.auditPerformanceMetricsStart(token);
        try {
            MessageContext mc = wsContext.getMessageContext();
            // Both calls go through exception(), and the first one throws, so a bad token reaches
            // the caller as an exception, not as the empty string.
            if ( !Helper.isValidToken(token) ) {
                exception(user, "Invalid Session, USER: " + user, mc);
                exception(user, "Invalid Session, USER: " + user, mc);
                return "" ;
            }
            return Crypt.encrypt(data);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            PG.auditPerformanceMetricsStop(uuid);
        }
    }

    /**
     * The mirror of encrypt: data goes through Crypt.decrypt behind the same token check.
     */
    public String decrypt(String token, String user, String data) throws Exception {
        String uuid = PG.auditPerformanceMetricsStart(token);
        try {
            MessageContext mc = wsContext.getMessageContext();
            if ( !Helper.isValidToken(token) ) {
                exception(user, "Invalid Session, USER: " + user, mc);
                exception(user, "Invalid Session, USER: " + user, mc);
                return "" ;
            }
            return Crypt.decrypt(data);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            PG.auditPerformanceMetricsStop(uuid);
        }
    }

    /**
     * Runs query in catalog on a permitted connection and returns one string per row. Each column
     * value is passed through Crypt.encodeStr and joined with commas, so a row of two columns
     * becomes encodeStr(a),encodeStr(b).
     */
    public String[] getQueryResult64(String token, String user, String connection_id, String catalog, String query) throws Exception {
        String uuid = PG.auditPerformanceMetricsStart(token);
        JdbcConnection jc = null;
        ResultSet rs = null;
        try {
            List<String> returnList = new ArrayList<String>();
            MessageContext mc = wsContext.getMessageContext();
            // validate session
            if (!Helper.isValidToken(token)) {
                exception(user, "Invalid Session, USER: " + user, mc);
                throw new Exception ( "Unknown Request..." );
            }

            if (!Helper.isConnectionPermitted(token, user, connection_id)) {
                throw new Exception("Not authorized for connection: " + connection_id);
            }
            jc = PG.jdbcConnectionManager.getJdbcConnection(connection_id);
            rs = jc.getResultSet(catalog, query);
            ResultSetMetaData rsmd = rs.getMetaData();
            // The column count is read once from the metadata and reused for every row.
            int columnCount = rsmd.getColumnCount();
            while (rs.next()) {
                String row64 = "";
                for (int i = 0; i < columnCount; i++) {
                    String tVal = rs.getString(i + 1);
                    // SQL NULL is replaced by the text NULL before encoding, so the client
                    // receives encodeStr of NULL for that column.
                    if (rs.wasNull()) {
                        tVal = "NULL";
                    }
                    // The first column starts the row without a leading comma; every later column
                    // is appended after one.
                    if (i == 0) {
                        row64 = Crypt.encodeStr(tVal);
                    } else {
                        row64 = row64 + "," + Crypt.encodeStr(tVal);
                    }
                }
                returnList.add(row64);
            }
            jc.dispose(rs);
            return returnList.toArray(new String[returnList.size()]);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            Helper.dispose(rs);
            Helper.unlock(jc);
            PG.auditPerformanceMetricsStop(uuid);
        }
    }

    /**
     * For the eight job types listed in the check, scalar functions come from the view
     * public.v_mpp_routines in the internal database instead of from the target, each row packed
     * through FunctionData.getRow64. Other job types ask the connection named connection_name. All
     * failures are wrapped in one generic message with the original as the cause.
     */
    public String[] getMppFunctionNames64(String token, String user, String job_type,
                                          String connection_name,
                                          String database
    ) throws Exception {
        String uuid = PG.auditPerformanceMetricsStart(token);
        JdbcConnection jc = null;
        List<String> output = null;

        JdbcConnection abcConnection = null;
        PreparedStatement abcPS = null;
        ResultSet abcRS = null;

        try {
            MessageContext mc = wsContext.getMessageContext();
            if ( !Helper.isValidToken( token ) ) {
                exception(user, "Invalid Session, USER: " + user, mc);
                exception(user, "Invalid Session, USER: " + user, mc);
                return null;
            }


            if (
                Helper.match(job_type, "SNOWFLAKE") ||
                Helper.match(job_type, "REDSHIFT") ||
                Helper.match(job_type, "SPARKSQL") ||
                Helper.match(job_type, "CLICKHOUSE") ||
                Helper.match(job_type, "FIREBOLT") ||
                Helper.match(job_type, "EXASOL") ||
                Helper.match(job_type, "SYNAPSE") ||
                Helper.match(job_type, "SPARK")) {
                    // output is always null at this point, so this simply starts a fresh list for
                    // the catalogue rows.
                    if (output == null) {
                        output = new ArrayList<String>();
                    }

                    abcConnection = PG.jdbcConnectionManager.getJdbcConnection( "ABC" );
                    // The two job types excluded here share a fixed platform filter run through
                    // getResultSet. The other six bind the upper-cased, trimmed job type into a
                    // prepared statement, so each of them gets only its own platform's rows.
                    if ( ! Helper.match(job_type, "SPARKSQL") && ! Helper.match(job_type, "SPARK") ) {
                        abcConnection.connect(PG.ABCDATABASE);
                        abcPS = abcConnection.connection.prepareStatement("select f_name, f_signature as f_template,f_signature, f_output, f_desc1, f_desc2, f_url FROM public.v_mpp_routines where f_type='SCALAR' and upper(f_platform)=? order by f_name");
                        abcPS.setString(1, job_type.toUpperCase().trim());
                        abcRS = abcPS.executeQuery();
                    } else {
                        abcRS = abcConnection.getResultSet(PG.ABCDATABASE, "select f_name, f_signature as f_template,f_signature, f_output, f_desc1, f_desc2, f_url FROM public.v_mpp_routines where f_type='SCALAR' and upper(f_platform)='SPARK' order by f_name");
                    }
                    while (abcRS.next()) {
                        // f_signature is selected twice, once under the alias f_template, so
                        // FunctionData receives the signature as both its second and its third
                        // argument.
                        FunctionData fdata = new FunctionData(abcRS.getString(1), abcRS.getString(2), abcRS.getString(3),abcRS.getString(4),abcRS.getString(5),abcRS.getString(6),abcRS.getString(7));
                        output.add(fdata.getRow64());
                    }

                    // No catalogue rows for a listed type is reported as unsupported rather than
                    // returned as an empty array.
                    if ( output.size() > 0 ) {
                        return output.toArray(new String[output.size()]);
                    } else {
                        throw new Exception("Job Type: " + job_type + " is not supported");
                    }
            }
            else
            {
                jc = PG.jdbcConnectionManager.getJdbcConnection(connection_name);
                output = jc.getMppFunctionNames(job_type, database);
                return output.toArray(new String[output.size()]);
            }
        }catch (Exception e) {
            e.printStackTrace();
            // Every failure, including the unsupported-type message, becomes a new Exception whose
            // message is Cannot get data for this platform; the original is kept as its cause.
            throw new Exception ( "Cannot get data for this platform", e );
        } finally {
            // Disposes the prepared statement and result set and unlocks both connections. Only
            // one of jc and abcConnection was borrowed on any path; the other is null.
            Helper.dispose(abcPS);
            Helper.dispose(abcRS);
            Helper.unlock( jc );
            Helper.unlock( abcConnection );
            PG.auditPerformanceMetricsStop(uuid);
        }
    }

    /**
     * User-defined function names always come from the named connection's getMppUdfNames; failures
     * are wrapped like those in getMppFunctionNames64.
     */
    public String[] getMppUDFNames64(String token, String user, String job_type,
                                          String connection_name,
                                          String database
    ) throws Exception {
        String uuid = PG.auditPerformanceMetricsStart(token);
        JdbcConnection jc = null;
        List<String> output = null;
        try {
            MessageContext mc = wsContext.getMessageContext();
            if ( !Helper.isValidToken( token ) ) {
                exception(user, "Invalid Session, USER: " + user, mc);
                exception(user, "Invalid Session, USER: " + user, mc);
                return null;
            }

            jc = PG.jdbcConnectionManager.getJdbcConnection(connection_name);
            output = jc.getMppUdfNames( job_type, database);
            return output.toArray(new String[output.size()]);
        } catch (Exception e) {
            e.printStackTrace();
            throw new Exception("Cannot get data for this platform", e);
        } finally {
            Helper.unlock( jc );
            PG.auditPerformanceMetricsStop(uuid);
        }
    }

    /**
     * For the two job types in the check, aggregates come from a static file at
     * PGDIR/metadata/integrators/<type>/get_aggregate_names_static, and each line with exactly
     * seven pipe-separated fields becomes a FunctionData row. Other types ask the live connection.
     */
    public String[] getMppAggregateNames64(String token, String user, String job_type,
                                     String connection_name,
                                     String database
    ) throws Exception {
        String uuid = PG.auditPerformanceMetricsStart(token);
        JdbcConnection jc = null;
        List<String> output = null;
        try {
            MessageContext mc = wsContext.getMessageContext();
            if ( !Helper.isValidToken( token ) ) {
                exception(user, "Invalid Session, USER: " + user, mc);
                exception(user, "Invalid Session, USER: " + user, mc);
                return null;
            }


            if (
                Helper.match(job_type, "SPARKSQL") ||
                Helper.match(job_type, "SPARK")) {
                output = new ArrayList<String>();
                // The folder name is the job type lower-cased and trimmed, so a type given as
                // Spark or SPARK reads the same folder.
                File f2 = new File(Helper.getEnvironmentValue( "PGDIR" ) + "/metadata/integrators/" + job_type.toLowerCase().trim() + "/get_aggregate_names_static");
                for( String line : FileUtils.readLines(f2, Charset.defaultCharset() ) ) {
                    // The pipe is escaped because split takes a regex. Trailing empty fields are
                    // dropped, so a line like a|b|c|d|e|f| yields six fields and is skipped, as is
                    // a blank line.
                    String[] split = line.split("\\|");
                    if (split.length == 7) {
                        FunctionData fdata = new FunctionData(split[0], split[1], split[2], split[3], split[4], split[5], split[6]);
                        output.add(fdata.getRow64());
                    }
                }
                return output.toArray(new String[output.size()]);
            } else {

                jc = PG.jdbcConnectionManager.getJdbcConnection(connection_name);
                output = jc.getMppAggregateNames(job_type, database);
                return output.toArray (new String[output.size()]);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new Exception("Cannot get data for this platform", e);
        } finally {
            // jc is null on the file path, so the null check skips the unlock there.
            if (jc != null) Helper.unlock( jc );
            PG.auditPerformanceMetricsStop(uuid);
        }
    }
    /**
     * Sequence names for job_type in database, taken from the named connection; failures are
     * wrapped in the platform message.
     */
    public String[] getMppSequenceNames(String token, String user, String job_type,
                                           String connection_name,
                                           String database
    ) throws Exception {
        String uuid = PG.auditPerformanceMetricsStart(token);
        JdbcConnection jc = null;
        List<String> output = null;
        try {
            MessageContext mc = wsContext.getMessageContext();
            if ( !Helper.isValidToken( token ) ) {
                exception(user, "Invalid Session, USER: " + user, mc);
                exception(user, "Invalid Session, USER: " + user, mc);
                return null;
            }

            jc = PG.jdbcConnectionManager.getJdbcConnection(connection_name);
            output = jc.getMppSequenceNames(job_type, database);
            return output.toArray(new String[output.size()]);
        } catch (Exception e) {
            e.printStackTrace();
            throw new Exception("Cannot get data for this platform", e);
        } finally {
            Helper.unlock( jc );
            PG.auditPerformanceMetricsStop(uuid);
        }
    }

    /**
     * Reads the static_constants file of the job type and returns its non-blank lines in file
     * order. A missing file gives an empty array, not an error.
     */
    public String[] getMppConstantNamesStatic(String token, String user, String job_type) throws Exception {
        String uuid = PG.auditPerformanceMetricsStart(token);
        List<String> output = null;
        try {
            MessageContext mc = wsContext.getMessageContext();
            if (!Helper.isValidToken(token)) {
                exception(user, "Invalid Session, USER: " + user, mc);
                exception(user, "Invalid Session, USER: " + user, mc);
                return null;
            }

            output = new ArrayList<>();
            File f = new File(Helper.getEnvironmentValue("PGDIR") + "/metadata/integrators/" + job_type.toLowerCase().trim() + "/static_constants");
            if (!f.exists()) {
                return new String[0];
            }

            String str = FileUtils.readFileToString(f, Charset.defaultCharset());
            // Splitting on \n alone leaves a trailing \r on each line of a file saved with CRLF
            // line endings.
            String[] split = str.split("\n");
            for (String s : split) {
                if (!Helper.isNullOrEmptyStr(s)) {
                    output.add(s);
                }
            }

            return output.toArray(new String[output.size()]);

        } catch (Exception e) {
            e.printStackTrace();
            throw new Exception("Cannot get data for this platform", e);

        } finally {
            PG.auditPerformanceMetricsStop(uuid);
        }
    }

    /**
     * Follows the constants variant with two differences: a missing file yields a built-in list of
     * fifteen operators, and errors are rethrown as they are instead of being wrapped.
     */
    public String[] getMppOperatorNamesStatic(String token, String user, String job_type) throws Exception {
        String uuid = PG.auditPerformanceMetricsStart(token);
        List<String> output = null;
        try {
            MessageContext mc = wsContext.getMessageContext();
            if (!Helper.isValidToken(token)) {
                exception(user, "Invalid Session, USER: " + user, mc);
                exception(user, "Invalid Session, USER: " + user, mc);
                return null;
            }

            output = new ArrayList<>();
            File f = new File(Helper.getEnvironmentValue("PGDIR") + "/metadata/integrators/" + job_type.toLowerCase().trim() + "/static_operators");
            if (!f.exists()) {
                // The fallback covers arithmetic, comparison and logical operators, and it is
                // returned even when the job type has no metadata folder at all.
                return new String[]{"+", "-", "*", "/", "%", "==", "=", "!=", "<", ">", "<=", ">=", "AND", "OR", "NOT"};
            }

            String str = FileUtils.readFileToString(f, Charset.defaultCharset());
            String[] split = str.split("\n");
            for (String s : split) {
                if (!Helper.isNullOrEmptyStr(s)) {
                    output.add(s);
                }
            }

            return output.toArray(new String[output.size()]);

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            PG.auditPerformanceMetricsStop(uuid);
        }
    }

    /**
     * Reads the static_window_functions file of the job type in the same way as the constants
     * list; a missing file gives an empty array.
     */
    public String[] getMppWindowFunctionNamesStatic(String token, String user, String job_type) throws Exception {
        String uuid = PG.auditPerformanceMetricsStart(token);
        List<String> output = null;
        try {
            MessageContext mc = wsContext.getMessageContext();
            if (!Helper.isValidToken(token)) {
                exception(user, "Invalid Session, USER: " + user, mc);
                exception(user, "Invalid Session, USER: " + user, mc);
                return null;
            }

            output = new ArrayList<>();
            File f = new File(Helper.getEnvironmentValue("PGDIR") + "/metadata/integrators/" + job_type.toLowerCase().trim() + "/static_window_functions");
            if (!f.exists()) {
                return new String[0];
            }

            String str = FileUtils.readFileToString(f, Charset.defaultCharset());
            String[] split = str.split("\n");
            for (String s : split) {
                if (!Helper.isNullOrEmptyStr(s)) {
                    output.add(s);
                }
            }

            return output.toArray(new String[output.size()]);

        } catch (Exception e) {
            e.printStackTrace();
            throw new Exception("Cannot get data for this platform", e);

        } finally {
            PG.auditPerformanceMetricsStop(uuid);
        }
    }

    /**
     * Returns the single value produced by getQueryTuple. The connection id ABC, as matched by
     * Helper.match, goes straight to the query; every other id must first pass
     * Helper.isConnectionPermitted.
     */
    public String getQueryTuple(String token, String user, String connectionID, String query) throws Exception {
        String uuid = PG.auditPerformanceMetricsStart(token);
        JdbcConnection jc = null;
        try {
            MessageContext mc = wsContext.getMessageContext();
            if (!Helper.isValidToken(token)) {
                exception(user, "Invalid Session, USER: " + user, mc);
                throw new Exception("Invalid user..");
            }

            if (Helper.match(connectionID, "ABC")) {
                jc = PG.jdbcConnectionManager.getJdbcConnection(connectionID);
                // The ABC branch returns here, so the permission check below applies only to the
                // other connection ids.
                return jc.getQueryTuple(query);
            }

            if (!Helper.isConnectionPermitted(token, user, connectionID)) {
                throw new Exception("Not authorized for connection: " + connectionID);
            }
            jc = PG.jdbcConnectionManager.getJdbcConnection(connectionID);
            return jc.getQueryTuple(query);

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            Helper.unlock(jc);
            PG.auditPerformanceMetricsStop(uuid);
        }
    }

    /**
     * The list counterpart of getQueryTuple. It passes database as well as query, and applies the
     * same ABC-or-permission split before calling getQueryTupleList.
     */
    public String[] getQueryTupleList(String token, String user, String connectionID, String database, String query) throws Exception {
        String uuid = PG.auditPerformanceMetricsStart(token);
        JdbcConnection jc = null;
        List<String> output = new ArrayList<>();
        try {
            MessageContext mc = wsContext.getMessageContext();
            if (!Helper.isValidToken(token)) {
                exception(user, "Invalid Session, USER: " + user, mc);
                throw new Exception("Invalid user..");
            }

            if (Helper.match(connectionID, "ABC")) {
                jc = PG.jdbcConnectionManager.getJdbcConnection(connectionID);
                output = jc.getQueryTupleList(database, query);
                return output.toArray(new String[output.size()]);
            }

            if (!Helper.isConnectionPermitted(token, user, connectionID)) {
                throw new Exception("Not authorized for connection: " + connectionID);
            }
            jc = PG.jdbcConnectionManager.getJdbcConnection(connectionID);
            output = jc.getQueryTupleList(database, query);
            return output.toArray(new String[output.size()]);

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            Helper.unlock(jc);
            PG.auditPerformanceMetricsStop(uuid);
        }
    }

    /**
     * Returns false without testing when Helper.isDirectConnection rejects the SSH connection;
     * otherwise it returns the result of ssh.test().
     */
    public boolean testSshUsingName(String token, String user, String connection_name) throws Exception {
        String uuid = PG.auditPerformanceMetricsStart(token);
        try {
            MessageContext mc = wsContext.getMessageContext();
            if (!Helper.isValidToken(token)) {
                exception(user, "Invalid Session, USER: " + user, mc);
                exception(user, "Invalid Session, USER: " + user, mc);
                return false;
            }

            // The SSHConnection is built from the stored connection named connection_name, not
            // from host details sent by the client.
            SSHConnection ssh = new SSHConnection(connection_name);
            if (!Helper.isDirectConnection(ssh)) {
                return false;
            }
            return ssh.test();

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            PG.auditPerformanceMetricsStop(uuid);
        }
    }

    /**
     * Records the command in the event log, keyed by the token, before Helper.runLocalShell runs
     * it, so the command text is logged even when the run fails.
     */
    public List<String> runLocalShell(String token, String user, String command) throws Exception {
        String uuid = PG.auditPerformanceMetricsStart(token);
        try {
            MessageContext mc = wsContext.getMessageContext();
            if (!Helper.isValidToken(token)) {
                exception(user, "Invalid Session, USER: " + user, mc);
                exception(user, "Invalid Session, USER: " + user, mc);
                return null;
            }
            Helper.eventLogResource_Service(this, "runLocalShell", command, token);
            return Helper.runLocalShell(command);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            PG.auditPerformanceMetricsStop(uuid);
        }
    }

    /**
     * Same logging and order as runLocalShell, but Helper.runLocalShellGetCompressedResult returns
     * the output as compressed bytes.
     */
    public byte[] runLocalShellGetCompressedResult(String token, String user, String command) throws Exception {
        String uuid = PG.auditPerformanceMetricsStart(token);
        try {
            MessageContext mc = wsContext.getMessageContext();
            if (!Helper.isValidToken(token)) {
                exception(user, "Invalid Session, USER: " + user, mc);
                exception(user, "Invalid Session, USER: " + user, mc);
                return null;
            }
            Helper.eventLogResource_Service(this, "runLocalShellGetCompressedResult", command, token);
            return Helper.runLocalShellGetCompressedResult(command);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            PG.auditPerformanceMetricsStop(uuid);
        }
    }

    /**
     * Runs command over the named SSH connection. A non-zero exit status becomes an exception
     * carrying the console error text; status 0 returns the captured output lines.
     */
    public List<String> getSSHOutput(String token, String user, String connection_name, String command) throws Exception {
        String uuid = PG.auditPerformanceMetricsStart(token);
        try {
            MessageContext mc = wsContext.getMessageContext();
            if (!Helper.isValidToken(token)) {
                exception(user, "Invalid Session, USER: " + user, mc);
                exception(user, "Invalid Session, USER: " + user, mc);
                return null;
            }

            SSHConnection ssh = new SSHConnection(connection_name);
            ShellObject shellObject = ssh.execShell(command, false);
            // The event log is written after execution, so if execShell throws, the command is not
            // recorded there.
            Helper.eventLogResource_Service(this, "getSSHOutput", connection_name + " : " + command, token);
            if (shellObject.exitStatus != 0) {
                throw new Exception(shellObject.getConsoleErrorAsString());
            }
            return shellObject.outputList;

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            PG.auditPerformanceMetricsStop(uuid);
        }
    }

    /**
     * Lists the remote directory through the named SSH connection and returns one getFileData64
     * string per file. An empty listing goes through exception(), so it is audited and thrown
     * instead of returned as an empty array.
     */
    public String[] getSftpFiles(String token, String user, String connection_name, String directory) throws Exception {
        String uuid = PG.auditPerformanceMetricsStart(token);
        try {
            List<String> filesList = new ArrayList<>();
            MessageContext mc = wsContext.getMessageContext();
            if (!Helper.isValidToken(token)) {
                exception(user, "Invalid Session, USER: " + user, mc);
                exception(user, "Invalid Session, USER: " + user, mc);
                return filesList.toArray(new String[filesList.size()]);
            }

            SSHConnection ssh = new SSHConnection(connection_name);
            List<SftpFile> sftpFilesList = ssh.getSftpFiles(directory);

            if (sftpFilesList.size() == 0) {
                exception(user, "No Result :" + directory + ", USER: " + user, mc);
            }

            for (int i = 0; i < sftpFilesList.size(); i++) {
                filesList.add(sftpFilesList.get(i).getFileData64());
            }

            return filesList.toArray(new String[filesList.size()]);

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            PG.auditPerformanceMetricsStop(uuid);
        }
    }

    /**
     * The local counterpart of getSftpFiles: Helper.getSftpFilesLocal lists directory on this
     * server, with the same encoding and the same empty-listing rule.
     */
    public String[] getMaestroFiles(String token, String user, String directory) throws Exception {
        String uuid = PG.auditPerformanceMetricsStart(token);
        try {
            List<String> filesList = new ArrayList<>();
            MessageContext mc = wsContext.getMessageContext();
            if (!Helper.isValidToken(token)) {
                exception(user, "Invalid Session, USER: " + user, mc);
                exception(user, "Invalid Session, USER: " + user, mc);
                return filesList.toArray(new String[filesList.size()]);
            }

            List<SftpFile> sftpFilesList = Helper.getSftpFilesLocal(directory);

            if (sftpFilesList.size() == 0) {
                exception(user, "No Result :" + directory + ", USER: " + user, mc);
            }

            for (int i = 0; i < sftpFilesList.size(); i++) {
                filesList.add(sftpFilesList.get(i).getFileData64());
            }
            return filesList.toArray(new String[filesList.size()]);

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            PG.auditPerformanceMetricsStop(uuid);
        }
    }

    /**
     * Samples rows from the first file in directory that matches the wildcard fileName, as
     * commons-io WildcardFileFilter reads it, where * is any run of characters and ? is one
     * character. Rows are split by rowDelim and read up to sampleSizeBytes by Helper.
     */
    public String[] getFileSampleRowsBytesDelimited(String token, String user, String directory, String fileName, String rowDelim, int sampleSizeBytes) throws Exception {
        String uuid = PG.auditPerformanceMetricsStart(token);
        try {
            MessageContext mc = wsContext.getMessageContext();
            if (!Helper.isValidToken(token)) {
                exception(user, "Invalid Session, USER: " + user, mc);
                exception(user, "Invalid Session, USER: " + user, mc);
                return null;
            }

            // Requests a garbage collection before sampling; the JVM may treat this as a hint
            // only.
            System.gc();
            File fDirectory = new File(directory);

            FileFilter patternFilter = WildcardFileFilter.builder().setWildcards(fileName).get();
            File[] loadFiles = fDirectory.listFiles(patternFilter);
            // listFiles returns null when directory does not exist or cannot be read, and an empty
            // array when nothing matches; the two cases get different messages.
            if (loadFiles == null) {
                throw new Exception("Error retrieving files list..");
            }

            if (loadFiles.length < 1) {
                throw new Exception("Files list is empty..");
            }

            // File.listFiles promises no ordering, so when several files match, which one is
            // sampled depends on the file system.
            List<String> output = Helper.getFileSampleRowsBytesDelimited(loadFiles[0].getAbsolutePath(), rowDelim, sampleSizeBytes);
            return output.toArray(new String[output.size()]);

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            PG.auditPerformanceMetricsStop(uuid);
        }
    }

    /**
     * Unlike the delimited variant, fileName is joined to directory as a literal path with no
     * wildcard matching, and the rows are cut by the fixed_lengths specification.
     */
    public String[] getFileSampleRowsBytesFixed(String token, String user, String directory, String fileName, String fixed_lengths, int sampleSizeBytes) throws Exception {
        String uuid = PG.auditPerformanceMetricsStart(token);
        try {
            MessageContext mc = wsContext.getMessageContext();
            if (!Helper.isValidToken(token)) {
                exception(user, "Invalid Session, USER: " + user, mc);
                exception(user, "Invalid Session, USER: " + user, mc);
                return null;
            }

            System.gc();
            List<String> output = Helper.getFileSampleRowsBytesFixed(directory + File.separator + fileName, fixed_lengths, sampleSizeBytes);
            return output.toArray(new String[output.size()]);

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            PG.auditPerformanceMetricsStop(uuid);
        }
    }

    /**
     * Creates or truncates fileName and writes data followed by a line separator. PrintWriter
     * suppresses errors during writing, so only a failure to open the file reaches the caller.
     */
    public boolean writeLocalFile(String token, String user, String fileName, String data) throws Exception {
        String uuid = PG.auditPerformanceMetricsStart(token);
        try {
            MessageContext mc = wsContext.getMessageContext();
            if (!Helper.isValidToken(token)) {
                exception(user, "Invalid Session, USER: " + user, mc);
                exception(user, "Invalid Session, USER: " + user, mc);
                return false;
            }
            PrintWriter writer;
            try {
                writer = new PrintWriter(fileName);
                writer.println(data);
                writer.close();
                // The event log entry is written only after the writer has closed.
                Helper.eventLogResource_Service(this, "writeLocalFile", fileName, token);
            } catch (Exception ex) {
                throw ex;
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            PG.auditPerformanceMetricsStop(uuid);
        }
    }

    /**
     * Joins the command lines with newlines into a temporary script under PG.MAESTRO_TMP_DIR, runs
     * it with bash, and returns standard output with its lines joined by \n. A non-zero exit
     * status becomes an exception, and the script is deleted in the inner finally on every
     * outcome.
     */
    public String getLocalShellOutput(String token, String user, String[] command) throws Exception {
        String uuid = PG.auditPerformanceMetricsStart(token);
        String outputLine;
        File f = null;
        try {
            // A fresh guid in the name, as in dropme_<guid>.sh, keeps concurrent calls from
            // overwriting each other's scripts.
            f = new File(PG.MAESTRO_TMP_DIR + "/dropme_" + Helper.getGuid() + ".sh");

            MessageContext mc = wsContext.getMessageContext();
            if (!Helper.isValidToken(token)) {
                exception(user, "Invalid Session, USER: " + user, mc);
                exception(user, "Invalid Session, USER: " + user, mc);
                return null;
            }

            try {
                String content = "";
                // Each array element becomes one script line, so the elements act as consecutive
                // shell commands in one bash process; a cd in one line affects the lines after it.
                for (String line : command) {
                    content += line + "\n";
                }
                FileUtils.write(f, content, Charset.defaultCharset());
                String output = "";
                // Standard error is discarded rather than piped, so the child cannot block on a
                // full, unread error stream while standard output is being drained.
                Process process = new ProcessBuilder("bash", f.getAbsolutePath()).redirectError(ProcessBuilder.Redirect.DISCARD).start();
                BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));

                while ((outputLine = reader.readLine()) != null) {
                    if (output.length() > 0) {
                        output += "\n" + outputLine;
                    } else {
                        output = outputLine;
                    }
                }

                // waitFor runs only after standard output reached end of stream, so the child has
                // already closed its output and the wait only collects the exit code.
                int exitState = process.waitFor();
                if (exitState != 0) {
                    throw new Exception("Failed to execute server command(s)");
                }
                return output;

            } catch (Exception ex) {
                throw ex;
            } finally {
                if (f.exists()) {
                    f.delete();
                }
                PG.auditPerformanceMetricsStop(uuid);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            PG.auditPerformanceMetricsStop(uuid);
        }
    }

    /**
     * Returns up to length characters from the start of fileName, read one at a time with the
     * platform default charset. The count is in characters, not bytes, and the counter is compared
     * only after appending, so a length of 0 or less still returns one character of a non-empty
     * file.
     */
    public String getFileContentPreview(String token, String user, String fileName, long length) throws Exception {
        String uuid = PG.auditPerformanceMetricsStart(token);
        try {
            MessageContext mc = wsContext.getMessageContext();
            String output = "";
            int lengthCounter = 0;
            if (!Helper.isValidToken(token)) {
                exception(user, "Invalid Session, USER: " + user, mc);
                exception(user, "Invalid Session, USER: " + user, mc);
                return null;
            }
            int i;
            // try-with-resources closes the reader even when reading fails partway.
            try (BufferedReader bf = new BufferedReader(new FileReader(fileName))) {
                while ((i = bf.read()) != -1) {
                    output += (char) i;
                    lengthCounter++;
                    if (lengthCounter >= length) {
                        break;
                    }
                }
            }
            return output;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            PG.auditPerformanceMetricsStop(uuid);
        }
    }

    /**
     * Writes job_data to PG.MAESTRO_DEPLOYED_FILES_DIR joined with job_name through the system
     * separator, deleting any existing file first. The event log is written only after the data
     * has been written, flushed and closed.
     */
    public boolean deploy(String token, String user, String job_name, String job_data) throws Exception {
        String uuid = PG.auditPerformanceMetricsStart(token);
        try {
            MessageContext mc = wsContext.getMessageContext();
            if (!Helper.isValidToken(token)) {
                exception(user, "Invalid Session, USER: " + user, mc);
                exception(user, "Invalid Session, USER: " + user, mc);
                return false;
            }

            String maestro_dir = PG.MAESTRO_DEPLOYED_FILES_DIR;
            String batch_file_path = maestro_dir + Helper.getSystemPathSeparator() + job_name;
            File fJob = new File(batch_file_path);
            FileWriter fileWriter = null;
            if (fJob.exists()) {
                fJob.delete();
            }

            try {
                fileWriter = new FileWriter(fJob);
                fileWriter.write(job_data);
                fileWriter.flush();
                fileWriter.close();
                Helper.eventLogResource_Service(this, "deploy", job_name, token);
            } catch (Exception ex) {
                ex.printStackTrace();
                throw ex;
            } finally {
                // A second close on a closed FileWriter has no effect; this close matters only
                // when write or flush threw before the close in the try.
                if (fileWriter != null) {
                    fileWriter.close();
                }
            }

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            PG.auditPerformanceMetricsStop(uuid);
        }
    }

    /**
     * Writes command to batchFile. On Linux a bash shebang and a line sourcing ~/.bashrc come
     * first, so the script sees the user's shell settings when someone runs it. The run methods
     * launch the command string itself through CommandLauncherShell; this file records what was
     * run.
     */
    private boolean generateExecutable(String command, String batchFile) throws Exception {
        PrintWriter writer = null;
        try {
            writer = new PrintWriter(batchFile);
            if (Helper.isLinux()) {
                writer.println("#!/bin/bash");
                writer.println(". ~/.bashrc");
            }

            writer.println(command);
            writer.close();
            return true;
        } catch (Exception e) {
            writer.close();
            throw e;
        } finally {
            writer.close();
        }
    }

    /**
     * Reports File.exists for any path the caller names; nothing confines the path to a folder.
     */
    public boolean fileExists(String token, String user, String file_path) throws Exception {
        String uuid = PG.auditPerformanceMetricsStart(token);
        try {
            MessageContext mc = wsContext.getMessageContext();
            if (!Helper.isValidToken(token)) {
                exception(user, "Invalid Session, USER: " + user, mc);
                exception(user, "Invalid Session, USER: " + user, mc);
                return false;
            }

            File f = new File(file_path);
            return f.exists();

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            PG.auditPerformanceMetricsStop(uuid);
        }
    }

    /**
     * Only builds a path, without checking that the log exists or reading it; for example, job
     * nightly gives <console log dir>/nightly.log. The run methods write their logs to the same
     * path.
     */
    public String getLogFile(String token, String user, String job_name) throws Exception {
        String uuid = PG.auditPerformanceMetricsStart(token);
        try {
            MessageContext mc = wsContext.getMessageContext();
            if (!Helper.isValidToken(token)) {
                exception(user, "Invalid Session, USER: " + user, mc);
                exception(user, "Invalid Session, USER: " + user, mc);
                return null;
            }

            return PG.MAESTRO_CONSOLE_LOG_DIR + Helper.getSystemPathSeparator() + job_name + ".log";

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            PG.auditPerformanceMetricsStop(uuid);
        }
    }

    /**
     * Lists every entry in the deployed folder, subdirectories included, sorted by File.compareTo,
     * which compares path names lexicographically and is case-sensitive on Unix. An unreadable
     * folder and an empty folder are both errors, not an empty list.
     */
    public List<String> getDeployedJobFileNames(String token, String user) throws Exception {
        String uuid = PG.auditPerformanceMetricsStart(token);
        try {

            MessageContext mc = wsContext.getMessageContext();
            if (!Helper.isValidToken(token)) {
                exception(user, "Invalid Session, USER: " + user, mc);
                exception(user, "Invalid Session, USER: " + user, mc);
                return null;
            }

            List<String> jobsList = new ArrayList<>();
            String workflowPath = PG.MAESTRO_DEPLOYED_FILES_DIR;
            File d = new File(workflowPath);
            File[] files = d.listFiles();
            if (files == null) {
                throw new Exception("Cannot read deploy directory: " + workflowPath);
            }
            // Arrays.sort on File uses the abstract path comparison, so with entries B and a on
            // Unix, B comes first.
            Arrays.sort(files);

            for (File f : files) {
                jobsList.add(f.getName());
            }

            if (jobsList.size() == 0) {
                throw new Exception("There are currently no jobs that have been deployed on server..");
            }

            return jobsList;

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            PG.auditPerformanceMetricsStop(uuid);
        }
    }

    /**
     * Returns a deployed job file's whole content as text in the platform default charset.
     */
    public String getDeployedJobFileContent(String token, String user, String fileName) throws Exception {
        String uuid = PG.auditPerformanceMetricsStart(token);
        try {
            String content = "";
            MessageContext mc = wsContext.getMessageContext();
            if (!Helper.isValidToken(token)) {
                exception(user, "Invalid Session, USER: " + user, mc);
                exception(user, "Invalid Session, USER: " + user, mc);
                return null;
            }

            String workflowPath = PG.MAESTRO_DEPLOYED_FILES_DIR;
            File f = new File(workflowPath + Helper.getSystemPathSeparator() + fileName);
            // The read is refused when Helper.isInsideFolder reports that the resolved path lies
            // outside the deployed folder.
            if (!isInsideDeployedDir(f)) {
                throw new Exception("Invalid job name: " + fileName);
            }
            content = FileUtils.readFileToString(f, Charset.defaultCharset());
            return content;

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            PG.auditPerformanceMetricsStop(uuid);
        }
    }

    /**
     * Same confinement check and read as getDeployedJobFileContent, then Helper.zipCompress turns
     * the text into bytes.
     */
    public byte[] getDeployedJobFileContentCompressed(String token, String user, String fileName) throws Exception {
        String uuid = PG.auditPerformanceMetricsStart(token);
        try {
            String content = "";
            MessageContext mc = wsContext.getMessageContext();
            if (!Helper.isValidToken(token)) {
                exception(user, "Invalid Session, USER: " + user, mc);
                exception(user, "Invalid Session, USER: " + user, mc);
                return null;
            }

            String workflowPath = PG.MAESTRO_DEPLOYED_FILES_DIR;
            File f = new File(workflowPath + Helper.getSystemPathSeparator() + fileName);
            if (!isInsideDeployedDir(f)) {
                throw new Exception("Invalid job name: " + fileName);
            }
            content = FileUtils.readFileToString(f, Charset.defaultCharset());
            return Helper.zipCompress(content);

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            PG.auditPerformanceMetricsStop(uuid);
        }
    }


	/**
	 * Builds a MigrationUtility from the raw migration file data, initializes it, logs the call,
	 * and returns whatever runMigrationCheck reports. Admin rights are not required for the check,
	 * unlike runMigration.
	 */
	public String runMigrationCheck(String token, String user, String migration_file_data) throws Exception {
		String uuid = PG.auditPerformanceMetricsStart(token);
		try {
			MessageContext mc = wsContext.getMessageContext();

			if (!Helper.isValidToken(token)) {
				this.exception(user, "Invalid Session, USER: " + user, mc);
				this.exception(user, "Invalid Session, USER: " + user, mc);
				return null;
			}

			String retval = "";

			if (!Helper.isAdmin(token, user)) {
				retval += user + " is NOT " + "ADMIN level user and can only perform migration checks";
			} else {
				retval += user + " is ADMIN level user with migration permissions";
			}

			MigrationUtility client = new MigrationUtility(migration_file_data);
			client.initialize();

			Helper.eventLogResource_Service(this, "runMigrationCheck", "runMigrationCheck", token);

			return client.runMigrationCheck();
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			PG.auditPerformanceMetricsStop(uuid);
		}
	}

	/**
	 * Same steps as runMigrationCheck, but non-admin users are refused before the migration data
	 * is parsed, and the utility's runMigration is called instead.
	 */
	public String runMigration(String token, String user, String migration_file_data) throws Exception {
		String uuid = PG.auditPerformanceMetricsStart(token);
		try {
			MessageContext mc = wsContext.getMessageContext();

			if (!Helper.isValidToken(token)) {
				this.exception(user, "Invalid Session, USER: " + user, mc);
				this.exception(user, "Invalid Session, USER: " + user, mc);
				return null;
			}

			if (!Helper.isAdmin(token, user)) {
				throw new Exception("[" + "Admin" + "] level user is required to perform migration..");
			}

			// initialize() runs before runMigration on the freshly built utility, matching the
			// order used by runMigrationCheck.
			MigrationUtility client = new MigrationUtility(migration_file_data);
			client.initialize();

			Helper.eventLogResource_Service(this, "runMigration", "runMigration", token);

			return client.runMigration();
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			PG.auditPerformanceMetricsStop(uuid);
		}
	}

	/**
	 * Builds a lock code by concatenating Helper.squareQuoteStr of client host, MAC address and OS
	 * user, the same three values that authenticateV2 writes to the event log. lockJob and
	 * unlockJob receive a code of this form.
	 */
	public String getUserLockCode(String token, String user, String clientHost, String clientMac, String clientUser)
			throws Exception {
		String uuid = PG.auditPerformanceMetricsStart(token);
		MessageContext mc = wsContext.getMessageContext();

		if (!Helper.isValidToken(token)) {
			this.exception(user, "Invalid Session, USER: " + user, mc);
			PG.auditPerformanceMetricsStop(uuid);
			throw new Exception("getUserLockCode: Cannot process request");
		}

		// Metrics are stopped by hand on each path because the method has no try or finally.
		PG.auditPerformanceMetricsStop(uuid);
		return Helper.squareQuoteStr(clientHost) + Helper.squareQuoteStr(clientMac) + Helper.squareQuoteStr(clientUser);
	}

	/**
	 * Returns what the database function public.lock_job decides for job_name and lock_code, read
	 * as a boolean through Helper.isTrue. The metrics entry is stopped before the query runs, so
	 * the recorded time does not include it.
	 */
	public boolean lockJob(String token, String user, String job_name, String lock_code) throws Exception {

		String uuid = PG.auditPerformanceMetricsStart(token);
		MessageContext mc = wsContext.getMessageContext();

		if (!Helper.isValidToken(token)) {
			this.exception(user, "Invalid Session, USER: " + user, mc);
			PG.auditPerformanceMetricsStop(uuid);
			throw new Exception("lockJob: Cannot process request");
		}

		PG.auditPerformanceMetricsStop(uuid);
		return Helper.isTrue(PG.getQueryTupleValuePreparedString("select public.lock_job(?,?)",
				new String[] { job_name, lock_code }));

	}

	/**
	 * The release counterpart of lockJob: public.clear_lock receives the same job name and lock
	 * code, and its single value is read as a boolean.
	 */
	public boolean unlockJob(String token, String user, String job_name, String lock_code) throws Exception {

		String uuid = PG.auditPerformanceMetricsStart(token);
		MessageContext mc = wsContext.getMessageContext();

		if (!Helper.isValidToken(token)) {
			this.exception(user, "Invalid Session, USER: " + user, mc);
			PG.auditPerformanceMetricsStop(uuid);
			throw new Exception("unlockJob: Cannot process request");
		}

		PG.auditPerformanceMetricsStop(uuid);
		return Helper.isTrue(PG.getQueryTupleValuePreparedString("select public.clear_lock(?,?)",
				new String[] { job_name, lock_code }));

	}

	/**
	 * Saves a job in a fixed order. It authorises the caller (the token belongs to user, and the
	 * user owns the job or is a developer), confines the path to the deployed folder, rejects
	 * short content, takes or confirms the lock for an existing file, registers metadata through
	 * assert_job, backs up the current file, and only then overwrites it. Each check throws, so
	 * the file is written only after all of them pass.
	 */
	public boolean setDeployedJobFileContent(String token, String user, String job_name, String content, String job_type,
			String job_description, String job_platform, String lock_id, String job_tags, String last_comment,
			String service_notes, String service_url) throws Exception {

		String uuid = PG.auditPerformanceMetricsStart(token);
		try {
			MessageContext mc = wsContext.getMessageContext();

			if (!Helper.isValidToken(token)) {
				this.exception(user, "Invalid Session, USER: " + user, mc);
				this.exception(user, "Invalid Session, USER: " + user, mc);
				return false;
			}

			// All three Helper checks must agree; for example, a developer presenting another
			// user's token fails the first check and is refused.
			if (!(Helper.isTokenOfUser(token, user) && (Helper.isJobOwner(job_name, user) || Helper.isDeveloper(user)))) {
				throw new Exception(
						"Save: Not authorized -- only job/mapping owners or developer-role (and above) users can perform this operation");
			}

			File f = new File(PG.MAESTRO_DEPLOYED_FILES_DIR + Helper.getSystemPathSeparator() + job_name);
			if (!isInsideDeployedDir(f)) {
				throw new Exception("Invalid job name: " + job_name);
			}

			if (content == null) {
				throw new Exception("Content is empty");
			}

			// Content under five characters is treated as empty; for example, abcd, four
			// characters long, gets the same message as null.
			if (content.length() < 5) {
				throw new Exception("Content is empty");
			}

			// A new job has no file yet, so no lock is taken for it. For an existing file, this
			// class's own public lockJob must accept lock_id, which also re-checks the token and
			// records a second metrics entry.
			if (f.exists()) {
				if (lockJob(token, user, job_name, lock_id) == false) {
					throw new Exception("Job is locked");
				}
			}

			String sql = "select public.assert_job(?,?,?,?,?,?,?,?,?)";
			// assert_job receives nine positional values in the array's order, which must match
			// the function's parameter list. A false result stops the save before any backup or
			// write.
			if (Helper.isTrue(PG.getQueryTupleValuePreparedString(sql,
					new String[] { job_name, job_type, lock_id, job_description, job_platform, job_tags, last_comment,
							service_notes, service_url }

			)) == false) {
				throw new Exception("setDeployedJobFileContent: Cannot process request");
			}

			// The backup runs before the overwrite, so the previous content is captured first; a
			// null result only skips the log line and does not stop the save.
			if (Helper.backupCurrentJob(job_name) != null) {
				Helper.stdInfo("Backup Complete: " + job_name);
			}

			// Writes the content in the platform default charset, replacing the whole file.
			FileUtils.writeStringToFile(f, content, Charset.defaultCharset());

			Helper.eventLogResource_Service(this, "setDeployedJobFileContent", job_name, token);

			return true;
		} catch (Exception err) {
			err.printStackTrace();
			throw err;
		} finally {
			PG.auditPerformanceMetricsStop(uuid);
		}
	}

	/**
	 * Updates only the metadata columns of t_job_meta for a job. Unlike
	 * setDeployedJobFileContent, this does NOT rewrite the job file on disk. If
	 * the job was unlocked before the call, its lock is cleared afterwards.
	 */
	public boolean setDeployedJobFileMeta(String token, String user, String job_name, String job_type,
			String job_description, String job_platform, String lock_id, String job_tags, String last_comment,
			String service_notes, String service_url) throws Exception {

		// Implements the metadata-only save described in the comment above; the token, ownership
		// and developer checks are the same as for setDeployedJobFileContent.
		String uuid = PG.auditPerformanceMetricsStart(token);
		try {
			MessageContext mc = wsContext.getMessageContext();

			if (!Helper.isValidToken(token)) {
				this.exception(user, "Invalid Session, USER: " + user, mc);
				this.exception(user, "Invalid Session, USER: " + user, mc);
				return false;
			}

			if (!(Helper.isTokenOfUser(token, user) && (Helper.isJobOwner(job_name, user) || Helper.isDeveloper(user)))) {
				throw new Exception(
						"Save: Not authorized -- only job/mapping owners or developer-role (and above) users can perform this operation");
			}

			// Metadata may be saved when the job is unlocked, or when the caller
			// supplies the lock_id currently stored for the job in t_job_meta.
			String priorLock = PG.getQueryTupleValuePreparedString(
					"select coalesce(max(lock_id),'') from public.t_job_meta where job_name = ?",
					new String[] { job_name });
			// coalesce(max(lock_id),'') yields an empty string when the job has no row or no lock,
			// and both cases count as unlocked. For example, a stored lock L1 with lock_id L1 is
			// this session's own lock, while a stored L1 with lock_id L2 is refused.
			boolean wasUnlocked = priorLock == null || priorLock.trim().length() == 0;
			boolean lockedByThisSession = priorLock != null && priorLock.equals(lock_id);
			if (!wasUnlocked && !lockedByThisSession) {
				throw new Exception("Job '" + job_name
						+ "' is locked by another session; cannot update metadata. Ask the current editor to close it, or clear the lock.");
			}

			// Reuses the assert_job stored procedure with the new metadata values.
			String sql = "select public.assert_job(?,?,?,?,?,?,?,?,?)";
			// The same nine-value assert_job call as the full save, so both operations write the
			// metadata columns in the same way.
			if (Helper.isTrue(PG.getQueryTupleValuePreparedString(sql,
					new String[] { job_name, job_type, lock_id, job_description, job_platform, job_tags, last_comment,
							service_notes, service_url })) == false) {
				throw new Exception("setDeployedJobFileMeta: Cannot process request");
			}

			// Release the lock only if the job was unlocked before this call.
			// A lock the caller already held is kept so further edits/saves
			// from the same session keep working.
			if (wasUnlocked) {
				// The result of clear_lock is ignored, so a failed release does not fail the save.
				PG.getQueryTupleValuePreparedString("select public.clear_lock(?,?)", new String[] { job_name, lock_id });
			}

			Helper.eventLogResource_Service(this, "setDeployedJobFileMeta", job_name, token);

			return true;
		} catch (Exception err) {
			err.printStackTrace();
			throw err;
		} finally {
			PG.auditPerformanceMetricsStop(uuid);
		}
	}

	/**
	 * Deletes a job in order: authorise, confine the name to the deployed folder, let
	 * public.delete_job remove the job's metadata for lock_id, back up the file, then delete it. A
	 * false from delete_job stops everything before the backup; its message suggests a lock as the
	 * reason.
	 */
	public boolean deleteDeployedJobFile(String token, String user, String fileName, String lock_id) throws Exception {
		String uuid = PG.auditPerformanceMetricsStart(token);
		try {

			MessageContext mc = wsContext.getMessageContext();

			if (!Helper.isValidToken(token)) {
				this.exception(user, "Invalid Session, USER: " + user, mc);
				this.exception(user, "Invalid Session, USER: " + user, mc);
				return false;
			}

			if (!(Helper.isTokenOfUser(token, user) && (Helper.isJobOwner(fileName, user) || Helper.isDeveloper(user)))) {
				throw new Exception(
						"Delete: Not authorized -- only job/mapping owners or developer-role (and above) users can perform this operation");
			}

			if (!isInsideDeployedDir(new File(PG.MAESTRO_DEPLOYED_FILES_DIR + Helper.getSystemPathSeparator() + fileName))) {
				throw new Exception("Invalid job name: " + fileName);
			}

			if (Helper.isTrue(PG.getQueryTupleValuePreparedString("select public.delete_job(?,?)",
					new String[] { fileName, lock_id }

			)) == false) {
				throw new Exception("deleteDeployedJobFile: Cannot process request, is this job locked?");
			}

			Helper.eventLogResource_Service(this, "deleteDeployedJobFile", fileName, token);
			// The backup is taken after the metadata is gone but before the file is removed, so
			// the last content is kept.
			if (Helper.backupCurrentJob(fileName) != null) {
				Helper.stdInfo("Backup Complete: " + fileName);
			}

			String workflowPath = PG.MAESTRO_DEPLOYED_FILES_DIR;
			File f = new File(workflowPath + Helper.getSystemPathSeparator() + fileName);

			if (f.exists()) {
				// Returns File.delete's result. When the file was already absent, a second
				// event-log entry is written and false is returned, even though the metadata call
				// succeeded.
				return f.delete();
			}

			Helper.eventLogResource_Service(this, "deleteDeployedJobFile", fileName, token);
			return false;

		} catch (Exception err) {
			err.printStackTrace();
			throw err;
		} finally {
			PG.auditPerformanceMetricsStop(uuid);
		}
	}

	/**
	 * Delegates to Helper.isJobRepeated with the two job names; an invalid token ends in an
	 * exception, never in a false.
	 */
	public boolean isJobRepeated(String token, String user, String newJob, String targetJob) throws Exception {

		String uuid = PG.auditPerformanceMetricsStart(token);
		try {
			MessageContext mc = wsContext.getMessageContext();

			if (!Helper.isValidToken(token)) {
				this.exception(user, "Invalid Session, USER: " + user, mc);
				this.exception(user, "Invalid Session, USER: " + user, mc);
				throw new Exception("Error processing request..");
			}

			return Helper.isJobRepeated(newJob, targetJob);

		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			PG.auditPerformanceMetricsStop(uuid);
		}
	}

	/**
	 * Returns the names that Helper.getDependentJobs finds for job_name, as an array.
	 */
	public String[] getDependentJobs(String token, String user, String job_name) throws Exception {

		String uuid = PG.auditPerformanceMetricsStart(token);
		try {

			MessageContext mc = wsContext.getMessageContext();

			if (!Helper.isValidToken(token)) {
				this.exception(user, "Invalid Session, USER: " + user, mc);
				this.exception(user, "Invalid Session, USER: " + user, mc);
				throw new Exception("Error processing request..");
			}

			List<String> jobsList = Helper.getDependentJobs(job_name);
			return jobsList.toArray(new String[jobsList.size()]);

		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			PG.auditPerformanceMetricsStop(uuid);
		}
	}

	/**
	 * Takes no token and ignores all three arguments. It returns Helper.getMaestroID once services
	 * are initialized and fails otherwise, so its success or failure shows whether this node's
	 * services are up.
	 */
	public String getDependencyItem(String falseToken, String falseArgument, String falseData) throws Exception {

		try {
			if (Helper.serviceInitialized) {
				return Helper.getMaestroID();
			} else {
				throw new Exception("Master node is down..");
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * On a host whose path separator is /, builds a java -jar command that runs the engine jar on
	 * the deployed job file, writes it to a .sh script in the console log folder, and starts the
	 * command through CommandLauncherShell. It returns the log path for the client to follow; on
	 * other hosts it starts nothing and returns null.
	 */
	public String runJob(String token, String user, String job_name) throws Exception {
		String uuid = PG.auditPerformanceMetricsStart(token);
		try {
			MessageContext mc = wsContext.getMessageContext();

			if (!Helper.isValidToken(token)) {
				this.exception(user, "Invalid Session, USER: " + user, mc);
				this.exception(user, "Invalid Session, USER: " + user, mc);
				return null;
			}

			// isBatchRunning here is this class's public operation, so the token is checked again
			// and a second metrics entry is recorded. A batch of the same name that is still
			// running blocks a second start.
			if (isBatchRunning(token, user, job_name)) {
				throw new Exception("Workflow is already running...");
			}

			String jobFilePath = PG.MAESTRO_DEPLOYED_FILES_DIR + Helper.getSystemPathSeparator() + job_name;
			String jobFileLogPath = PG.MAESTRO_CONSOLE_LOG_DIR + Helper.getSystemPathSeparator() + job_name + ".log";
			String jobFileCommandPath = "";
			String command = "";

			if (Helper.match(Helper.getSystemPathSeparator(), "/")) {

				jobFileCommandPath = PG.MAESTRO_CONSOLE_LOG_DIR + Helper.getSystemPathSeparator() + job_name + ".sh";

				if (Helper.isNullOrEmptyStr(PG.MAESTRO_ENGINE_OPTS)) {
					// For example, with no engine options and job j, the command is java -jar
					// <jar> --batch '<deployed>/j' 1>'<log dir>/j.log' 2>&1. When engine options
					// are set, they are placed unquoted between java and -jar.
					command = "java -jar " + PG.MAESTRO_JAR_FILE + " --batch " + shellQuote(jobFilePath) + " 1>" + shellQuote(jobFileLogPath)
							+ " 2>&1";
				} else {
					command = "java " + PG.MAESTRO_ENGINE_OPTS + " -jar " + PG.MAESTRO_JAR_FILE + " --batch "
							+ shellQuote(jobFilePath) + " 1>" + shellQuote(jobFileLogPath) + " 2>&1";
				}

				generateExecutable(command, jobFileCommandPath);

				// The launcher is started and not awaited, so the method returns while the job is
				// still running.
				CommandLauncherShell cmd = new CommandLauncherShell(command);
				cmd.start();

			} else {
				return null;
			}

			Helper.eventLogResource_Service(this, "runJob", job_name, token);

			return jobFileLogPath;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			PG.auditPerformanceMetricsStop(uuid);
		}
	}

	/**
	 * Builds the engine command step by step: optional engine options, --batch with the job path,
	 * --preview N when cache_rows is positive, --server for a remote node, and then the log
	 * redirection. After launching it, the method polls PG.isBatchRunning once a second for up to
	 * timeout_seconds and returns the run number once the batch is seen running. Unlike runJob, it
	 * does not check the path separator.
	 */
	public long runJobAndGetRunNumberV2(String token, String user, String job_name
			, int timeout_seconds, int cache_rows, String server_name) throws Exception {

		String uuid = PG.auditPerformanceMetricsStart(token);
		try {
			MessageContext mc = wsContext.getMessageContext();

			if (!Helper.isValidToken(token)) {
				this.exception(user, "Invalid Session, USER: " + user, mc);
				this.exception(user, "Invalid Session, USER: " + user, mc);
				return 0;
			}

			if (isBatchRunning(token, user, job_name)) {
				throw new Exception("Workflow is already running...");
			}

			String jobFilePath = PG.MAESTRO_DEPLOYED_FILES_DIR + Helper.getSystemPathSeparator() + job_name;
			String jobFileLogPath = PG.MAESTRO_CONSOLE_LOG_DIR + Helper.getSystemPathSeparator() + job_name + ".log";
			String jobFileCommandPath = PG.MAESTRO_CONSOLE_LOG_DIR + Helper.getSystemPathSeparator() + job_name + ".sh";
			String command = "java -jar " + PG.MAESTRO_JAR_FILE;

			if (!Helper.isNullOrEmptyStr(PG.MAESTRO_ENGINE_OPTS)) {
				command = "java " + PG.MAESTRO_ENGINE_OPTS + " -jar " + PG.MAESTRO_JAR_FILE;
			}

			command = command + " --batch " + shellQuote(jobFilePath);

			if(cache_rows > 0) {
				// Only a positive cache_rows adds --preview; zero and negative values leave it
				// out.
				command = command + " --preview " + cache_rows;
			}

			// Remote server is only passed when it is neither the master nor this host
			if(!Helper.isNullOrEmptyStr(server_name)) {
				// master and this host's own name both mean run here, so only a third host name
				// adds --server; for example, server_name node2 on host node1 appends --server
				// 'node2'.
				if(!Helper.match("master", server_name) && !Helper.match(server_name,  Helper.getHostName())) {
					command = command + " --server " + shellQuote(server_name);
				}
			}

			command = command + " 1>" + shellQuote(jobFileLogPath) + " 2>&1";

			generateExecutable(command, jobFileCommandPath);

			CommandLauncherShell cmd = new CommandLauncherShell(command);
			cmd.start();

			Helper.eventLogResource_Service(this, "runJobAndGetRunNumberV2", job_name, token);

			// A timeout_seconds of 0 or less skips polling and goes straight to the timeout
			// exception. Each round costs one status query plus a one-second sleep when the batch
			// is not yet seen.
			for(int counter = 0; counter < timeout_seconds; counter++) {
				if(PG.isBatchRunning(job_name)) {
					// The run number is stored as text and parsed into a long here, so a
					// non-numeric value surfaces as a NumberFormatException wrapped by the catch
					// below.
					return Long.parseLong(PG.getBatchRunNumber(job_name));
				}
				else {
					Helper.sleepSeconds(1);
				}
			}

			throw new Exception("Timeout has occured...Please check server logs..");
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			PG.auditPerformanceMetricsStop(uuid);
		}

	}

	/**
	 * The same launch as runJob, with an optional --preview placed before --batch, followed by the
	 * same one-second polling as the V2 variant. When the separator is not /, nothing is launched
	 * but the polling still runs, so the call waits out timeout_seconds and then throws unless a
	 * batch of that name appears.
	 */
	public long runJobAndGetRunNumber(String token, String user, String job_name
			, int timeout_seconds, int cache_rows) throws Exception {

		String uuid = PG.auditPerformanceMetricsStart(token);
		try {
			MessageContext mc = wsContext.getMessageContext();

			if (!Helper.isValidToken(token)) {
				this.exception(user, "Invalid Session, USER: " + user, mc);
				this.exception(user, "Invalid Session, USER: " + user, mc);
				return 0;
			}

			if (isBatchRunning(token, user, job_name)) {
				throw new Exception("Workflow is already running...");
			}

			String jobFilePath = PG.MAESTRO_DEPLOYED_FILES_DIR + Helper.getSystemPathSeparator() + job_name;
			String jobFileLogPath = PG.MAESTRO_CONSOLE_LOG_DIR + Helper.getSystemPathSeparator() + job_name + ".log";
			String jobFileCommandPath = "";
			String command = "";

			if (Helper.match(Helper.getSystemPathSeparator(), "/")) {

				jobFileCommandPath = PG.MAESTRO_CONSOLE_LOG_DIR + Helper.getSystemPathSeparator() + job_name + ".sh";

				if (Helper.isNullOrEmptyStr(PG.MAESTRO_ENGINE_OPTS)) {
					// A cache_rows of 0 omits --preview; any other value, negative ones included,
					// is passed to the engine as it is.
					if(cache_rows == 0) {
						command = "java -jar " + PG.MAESTRO_JAR_FILE + " --batch " + shellQuote(jobFilePath) + " 1>" + shellQuote(jobFileLogPath)
								+ " 2>&1";
					}
					else {
						command = "java -jar " + PG.MAESTRO_JAR_FILE + " --preview " + cache_rows + " --batch " + shellQuote(jobFilePath) + " 1>" + shellQuote(jobFileLogPath)
								+ " 2>&1";
					}
				} else {
					if(cache_rows == 0) {
						command = "java " + PG.MAESTRO_ENGINE_OPTS + " -jar " + PG.MAESTRO_JAR_FILE + " --batch "
								+ shellQuote(jobFilePath) + " 1>" + shellQuote(jobFileLogPath) + " 2>&1";
					}
					else {
						command = "java " + PG.MAESTRO_ENGINE_OPTS + " -jar " + PG.MAESTRO_JAR_FILE + " --preview " + cache_rows + " --batch "
								+ shellQuote(jobFilePath) + " 1>" + shellQuote(jobFileLogPath) + " 2>&1";
					}
				}

				generateExecutable(command, jobFileCommandPath);

				CommandLauncherShell cmd = new CommandLauncherShell(command);
				cmd.start();

			}

			// The event log entry is written whether or not a command was launched.
			Helper.eventLogResource_Service(this, "runJobAndGetRunNumber", job_name, token);

			for(int counter = 0; counter < timeout_seconds; counter++) {
				if(PG.isBatchRunning(job_name)) {
					return Long.parseLong(PG.getBatchRunNumber(job_name));
				}
				else {
					Helper.sleepSeconds(1);
				}
			}

			throw new Exception("Timeout has occured...Please check server logs..");
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			PG.auditPerformanceMetricsStop(uuid);
		}

	}

	/**
	 * Identical to runJobAndGetRunNumber except that --slave follows the jar name, and the event
	 * log entry is written only when a command was actually launched.
	 */
	public long runJobAndGetRunNumberSlave(String token, String user, String job_name
			, int timeout_seconds, int cache_rows) throws Exception {

		String uuid = PG.auditPerformanceMetricsStart(token);
		try {
			MessageContext mc = wsContext.getMessageContext();

			if (!Helper.isValidToken(token)) {
				this.exception(user, "Invalid Session, USER: " + user, mc);
				this.exception(user, "Invalid Session, USER: " + user, mc);
				return 0;
			}

			if (isBatchRunning(token, user, job_name)) {
				throw new Exception("Workflow is already running...");
			}

			String jobFilePath = PG.MAESTRO_DEPLOYED_FILES_DIR + Helper.getSystemPathSeparator() + job_name;
			String jobFileLogPath = PG.MAESTRO_CONSOLE_LOG_DIR + Helper.getSystemPathSeparator() + job_name + ".log";
			String jobFileCommandPath = "";
			String command = "";

			if (Helper.match(Helper.getSystemPathSeparator(), "/")) {

				jobFileCommandPath = PG.MAESTRO_CONSOLE_LOG_DIR + Helper.getSystemPathSeparator() + job_name + ".sh";

				if (Helper.isNullOrEmptyStr(PG.MAESTRO_ENGINE_OPTS)) {
					if(cache_rows == 0) {
						command = "java -jar " + PG.MAESTRO_JAR_FILE + " --slave --batch " + shellQuote(jobFilePath) + " 1>" + shellQuote(jobFileLogPath)
								+ " 2>&1";
					}
					else {
						command = "java -jar " + PG.MAESTRO_JAR_FILE + " --slave --preview " + cache_rows + " --batch " + shellQuote(jobFilePath) + " 1>" + shellQuote(jobFileLogPath)
								+ " 2>&1";
					}
				} else {
					if(cache_rows == 0) {
						command = "java " + PG.MAESTRO_ENGINE_OPTS + " -jar " + PG.MAESTRO_JAR_FILE + " --slave --batch "
								+ shellQuote(jobFilePath) + " 1>" + shellQuote(jobFileLogPath) + " 2>&1";
					}
					else {
						command = "java " + PG.MAESTRO_ENGINE_OPTS + " -jar " + PG.MAESTRO_JAR_FILE + " --slave --preview " + cache_rows + " --batch "
								+ shellQuote(jobFilePath) + " 1>" + shellQuote(jobFileLogPath) + " 2>&1";
					}
				}
				
				generateExecutable(command, jobFileCommandPath);
				
				CommandLauncherShell cmd = new CommandLauncherShell(command);
				cmd.start();

				Helper.eventLogResource_Service(this, "runJobAndGetRunNumberSlave", job_name, token);
			}
			
			// Polls exactly like the other run variants: at most timeout_seconds checks, one
			// second apart.
			for(int counter = 0; counter < timeout_seconds; counter++) {
				if(PG.isBatchRunning(job_name)) {
					return Long.parseLong(PG.getBatchRunNumber(job_name));
				}
				else {
					Helper.sleepSeconds(1);
				}
			}

			throw new Exception("Timeout has occured...Please check server logs..");

		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			PG.auditPerformanceMetricsStop(uuid);
		}

	}
	

	/**
	 * Writes the run number to the event log before asking Helper.haltBatch to stop it, and
	 * returns that call's result.
	 */
	public boolean haltBatch(String token, String user, long batchRunNumber) throws Exception {

		String uuid = PG.auditPerformanceMetricsStart(token);
		try {
			MessageContext mc = wsContext.getMessageContext();

			if (!Helper.isValidToken(token)) {
				this.exception(user, "Invalid Session, USER: " + user, mc);
				this.exception(user, "Invalid Session, USER: " + user, mc);
				return false;
			}
			Helper.eventLogResource_Service(this, "haltBatch", "" + batchRunNumber, token);

			return Helper.haltBatch(batchRunNumber);
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			PG.auditPerformanceMetricsStop(uuid);
		}

	}

	/**
	 * Wraps the value in single quotes and turns each embedded single quote into the four
	 * characters quote, backslash, quote, quote, which closes the quoting, adds an escaped quote
	 * and reopens it. A POSIX shell then reads the result as one literal word, so it's becomes
	 * 'it'\''s'. A null value throws NullPointerException.
	 */
	private static String shellQuote(String value) {
		return "'" + value.replace("'", "'\\''") + "'";
	}


    /**
     * Returns PG.isBatchRunning for the batch name. The run operations also call it before
     * starting a job, so each start passes its own token check twice.
     */
    public boolean isBatchRunning(String token, String user, String batchName) throws Exception {
        String uuid = PG.auditPerformanceMetricsStart(token);
        try {
            MessageContext mc = wsContext.getMessageContext();
            if (!Helper.isValidToken(token)) {
                exception(user, "Invalid Session, USER: " + user, mc);
                exception(user, "Invalid Session, USER: " + user, mc);
                return false;
            } else {
                return PG.isBatchRunning(batchName);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            PG.auditPerformanceMetricsStop(uuid);
        }
    }


    /**
     * Asks the connection manager whether a connection with this id is defined, without opening
     * it.
     */
    public boolean connectionExists(String token, String user, String UID) throws Exception {
        String uuid = PG.auditPerformanceMetricsStart(token);
        try {
            MessageContext mc = wsContext.getMessageContext();
            if (!Helper.isValidToken(token)) {
                exception(user, "Invalid Session, USER: " + user, mc);
                exception(user, "Invalid Session, USER: " + user, mc);
                return false;
            } else {
                return PG.jdbcConnectionManager.connectionExists(UID);
            }


        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            PG.auditPerformanceMetricsStop(uuid);
        }
    }

    /**
     * Returns the control-test metadata rows as prepared by PG.getControlTestMeta64, with no
     * further processing here.
     */
    public String[] getControlTestMeta(String token, String user) throws Exception {
        String uuid = PG.auditPerformanceMetricsStart(token);
        try {
            MessageContext mc = wsContext.getMessageContext();
            if (!Helper.isValidToken(token)) {
                exception(user, "Invalid Session, USER: " + user, mc);
                exception(user, "Invalid Session, USER: " + user, mc);
                return null;
            } else {
                return PG.getControlTestMeta64();
            }


        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            PG.auditPerformanceMetricsStop(uuid);
        }
    }

    /**
     * An id of 0 means create: a new id is drawn from seq_control_test_id and a row is inserted.
     * Any other id updates that row. Names are upper-cased and trimmed, the description, type and
     * connection names are trimmed, and the query texts are stored as given. The id is returned
     * only when exactly one row was affected; otherwise the result is 0.
     */
    public long deployControlTest(String token, String user, long control_test_id, String control_test_nm, String control_test_desc, String control_test_type_cd, double control_test_tolerance, String expected_value_query, String actual_value_query, String expected_query_connection, String actual_query_connection) throws Exception {
        String uuid = PG.auditPerformanceMetricsStart(token);
        try {
            MessageContext mc = wsContext.getMessageContext();

            if (!Helper.isValidToken(token)) {
                exception(user, "Invalid Session, USER: " + user, mc);
                exception(user, "Invalid Session, USER: " + user, mc);

                return 0;
            }

            final String query;
            long controlTestId = control_test_id;


            // The event log records the test name before any database change, so a failed insert
            // or update still leaves this entry.
            Helper.eventLogResource_Service(this, "deployControlTest", control_test_nm, token);


            if (controlTestId == 0) {
                query = "select nextval('seq_control_test_id') as control_test_id";
                controlTestId = PG.getQueryValueInt(query, "control_test_id");

                // A sequence value of 0 is treated as failure, and 0 is returned without
                // inserting.
                if (controlTestId == 0) {
                    return 0;
                } else {
                    final String deployQuery = "INSERT INTO control_test" +
                            "(control_test_id," +
                            "control_test_nm," +
                            "control_test_desc," +
                            "control_test_type_cd," +
                            "control_test_tolerance," +
                            "expected_value_query," +
                            "actual_value_query," +
                            "upd_by_user," +
                            "expected_query_connection," +
                            "actual_query_connection) values (?,?,?,?,?,?,?,?,?,?)";
                    System.out.print(deployQuery);
                    // The id goes first, so the parameters follow the column list of the insert;
                    // the user name fills upd_by_user.
                    if (executeControlTestUpdate(deployQuery,
                            controlTestId,
                            control_test_nm.toUpperCase().trim(),
                            control_test_desc.trim(),
                            control_test_type_cd.trim(),
                            control_test_tolerance,
                            expected_value_query,
                            actual_value_query,
                            user,
                            expected_query_connection.trim(),
                            actual_query_connection.trim()) == 1) {
                        return controlTestId;
                    }

                }
            } else {
                String updateQuery = "update control_test set " +
                        "control_test_nm=?" +
                        ",control_test_desc=?" +
                        ",control_test_type_cd=?" +
                        ",control_test_tolerance=?" +
                        ",expected_value_query=?" +
                        ",actual_value_query=?" +
                        ",upd_by_user=?" +
                        ",expected_query_connection=?" +
                        ",actual_query_connection=?" +
                        " where control_test_id=?";

                System.out.println(updateQuery);
                // Here the id moves to the last position to bind the where clause, after the nine
                // assigned columns.
                if (executeControlTestUpdate(updateQuery,
                        control_test_nm.toUpperCase().trim(),
                        control_test_desc.trim(),
                        control_test_type_cd.trim(),
                        control_test_tolerance,
                        expected_value_query,
                        actual_value_query,
                        user,
                        expected_query_connection.trim(),
                        actual_query_connection.trim(),
                        controlTestId) == 1) {
                    return controlTestId;
                }

            }

            return 0;


        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            PG.auditPerformanceMetricsStop(uuid);
        }
    }

    /**
     * Binds each parameter by position with setObject, letting the driver choose the SQL type from
     * the Java type (Long, String and Double in the callers here). It runs the statement on the
     * default database of the ABC connection and returns the update count. The two-argument
     * Helper.unlock releases the connection and the statement together.
     */
    private int executeControlTestUpdate(String sql, Object... params) throws Exception {
        JdbcConnection jdbcConnection = null;
        PreparedStatement ps = null;
        try {
            jdbcConnection = PG.jdbcConnectionManager.getJdbcConnection("ABC");
            Connection c = jdbcConnection.connect("default");
            ps = c.prepareStatement(sql);
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            return ps.executeUpdate();
        } finally {
            Helper.unlock(jdbcConnection, ps);
        }
    }

    /**
     * Takes no token. It starts services when Helper.serviceInitialized is false and then returns
     * a fixed greeting, so a first call also triggers initialization.
     */
    public String clientTest() {
        if (!Helper.serviceInitialized) {
            Helper.startServices();
        }


        return "Server Says Hello";
    }


    /**
     * Lists plain files in PG.ABCJDBCDIR; unlike getJdbcDrivers, directories are left out. A
     * missing directory makes listFiles return null, and the loop then fails.
     */
    public List<String> getMaestroLibraryFileNames(String token, String user) throws Exception {
        String uuid = PG.auditPerformanceMetricsStart(token);

        try {
            MessageContext mc = wsContext.getMessageContext();
            if (!Helper.isValidToken(token)) {

                exception(user, "Invalid Session, USER: " + user, mc);

                throw new Exception("Unknown Request...");
            }

            List<String> outputList = new ArrayList<>();
            File jdbcDir = new File(PG.ABCJDBCDIR);
            for (File f : jdbcDir.listFiles()) {
                if (f.isFile()) {
                    outputList.add(f.getName());
                }
            }
            return outputList;


        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {

            PG.auditPerformanceMetricsStop(uuid);
        }
    }


    /**
     * Returns the raw bytes of one file from PG.ABCJDBCDIR after Helper.isInsideFolder confirms
     * that the joined path stays inside that folder.
     */
    public byte[] getMaestrJdbcFile(String token, String user, String file_name) throws Exception {
        String uuid = PG.auditPerformanceMetricsStart(token);

        try {
            MessageContext mc = wsContext.getMessageContext();
            if (!Helper.isValidToken(token)) {

                exception(user, "Invalid Session, USER: " + user, mc);

                throw new Exception("Unknown Request...");
            }

            File file = new File(PG.ABCJDBCDIR + File.separator + file_name);
            if (!Helper.isInsideFolder(PG.ABCJDBCDIR, file)) {
                throw new Exception("Invalid file name: " + file_name);
            }
            // The buffer is sized from File.length(), cast to int, and filled by one read call on
            // the buffered stream.
            byte[] fileBytes = new byte[(int) file.length()];
            try (BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(file))) {
                inputStream.read(fileBytes);
            }
            return fileBytes;

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {

            PG.auditPerformanceMetricsStop(uuid);
        }


    }


    /**
     * Runs query on a permitted connection and returns the list built by getMaestroResultSetData.
     */
    public List<String> getMaestroResultSet(String token, String user, String connectionID, String query) throws Exception {
        String uuid = PG.auditPerformanceMetricsStart(token);
        JdbcConnection jc = null;

        try {
            List<String> output = new ArrayList<>();

            MessageContext mc = wsContext.getMessageContext();
            if (!Helper.isValidToken(token)) {
                exception(user, "Invalid Session, USER: " + user, mc);

                exception(user, "Invalid Session, USER: " + user, mc);

                return null;
            }


            if (!Helper.isConnectionPermitted(token, user, connectionID)) {
                throw new Exception("Not authorized for connection: " + connectionID);
            }
            jc = PG.jdbcConnectionManager.getJdbcConnection(connectionID);

            output = jc.getMaestroResultSetData(query);

            return output;

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            Helper.unlock(jc);
            PG.auditPerformanceMetricsStop(uuid);
        }


    }


    /**
     * Helper.isAgentConnection returns an agent id or null. The assignment inside the condition
     * keeps the id for the return, and null becomes the no-agent error.
     */
    public String META_ONSTAGE_GET_JDBC_AGENT(String token, String user, String connection_id) throws Exception {
        String uuid = PG.auditPerformanceMetricsStart(token);
        String agent_id = null;

        try {
            MessageContext mc = wsContext.getMessageContext();
            if (!Helper.isValidToken(token)) {
                exception(user, "Invalid Session, USER: " + user, mc);

                throw new Exception("Unknown Request...");
            }

            if ((agent_id = Helper.isAgentConnection(connection_id)) == null) {

                throw new Exception("No agents found to connect: " + connection_id);
            }


            return agent_id;

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {

            PG.auditPerformanceMetricsStop(uuid);
        }


    }


    /**
     * Refuses while PG.jdbcConnectionManager.isSyncing is set. Otherwise it runs syncConnection2
     * in this request and puts its result in the returned text.
     */
    public String CONTROL_SYNC_CONNECTION(String token, String user) throws Exception {
        String uuid = PG.auditPerformanceMetricsStart(token);

        try {
            MessageContext mc = wsContext.getMessageContext();
            if (!Helper.isValidToken(token)) {
                exception(user, "Invalid Session, USER: " + user, mc);

                throw new Exception("Unknown Request...");
            }
            if (PG.jdbcConnectionManager.isSyncing) {
                throw new Exception("Connection is syncing, please wait..");
            }


            return "Sync status: " + PG.jdbcConnectionManager.syncConnection2();


        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {

            PG.auditPerformanceMetricsStop(uuid);
        }
    }


    /**
     * Returns the current value of the shared static PG.syncCounter.
     */
    public long GET_SYNC_VERSION_COUNTER(String token, String user) throws Exception {
        String uuid = PG.auditPerformanceMetricsStart(token);

        try {
            MessageContext mc = wsContext.getMessageContext();
            if (!Helper.isValidToken(token)) {
                exception(user, "Invalid Session, USER: " + user, mc);

                throw new Exception("Unknown Request...");
            }

            return PG.syncCounter;

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {

            PG.auditPerformanceMetricsStop(uuid);
        }
    }






    /**
     * Inserts one non-error row into t_step_run_detail for a step, recording the size in bytes;
     * log_ordinal comes from Helper.getGuidCounter. It takes no token, and every failure, a null
     * step_type or message included, is printed and swallowed, so logging never fails the caller.
     */
    public void dbLogInfoFile(long batch_run_number,
                              long job_id,
                              int step_id,
                              String step_name, String step_type, long affected_size,
                              String message) {

        String logQuery = "INSERT INTO t_step_run_detail" +
                "(batch_run_num," +
                "job_id," +
                "step_id," +
                "step_name," +
                "step_type,log_ordinal," +
                "log_is_error," +
                "log_message," +
                "affected_size_bytes)" +
                "VALUES (?,?,?,?,?,?,?,?,?)";


        JdbcConnection jdbcConnection = null;
        PreparedStatement ps = null;
        try {
            jdbcConnection = PG.jdbcConnectionManager.getJdbcConnection("ABC");
            Connection c = jdbcConnection.connect("default");
            ps = c.prepareStatement(logQuery);
            ps.setLong(1, batch_run_number);
            ps.setLong(2, job_id);
            ps.setInt(3, step_id);
            ps.setString(4, step_name);
            // The step type is stored upper-cased and trimmed, so file and FILE land as the same
            // value.
            ps.setString(5, step_type.toUpperCase().trim());
            ps.setLong(6, Helper.getGuidCounter());
            ps.setBoolean(7, false);
            ps.setString(8, message.toString());
            ps.setLong(9, affected_size);
            ps.executeUpdate();


        } catch (Exception e) {
            e.printStackTrace();

        } finally {

            Helper.unlock(jdbcConnection, ps);
        }

    }


    /**
     * Same row shape as dbLogInfoFile, with the count stored in affected_rows instead of
     * affected_size_bytes.
     */
    public void dbLogInfoSQL(long batch_run_number,
                             long job_id,
                             int step_id,
                             String step_name, String step_type, long affectedRows, String message) {

        String logQuery = "INSERT INTO t_step_run_detail" +
                "(batch_run_num," +
                "job_id," +
                "step_id," +
                "step_name," +
                "step_type,log_ordinal," +
                "log_is_error," +
                "log_message,affected_rows)" +
                "VALUES (?,?,?,?,?,?,?,?,?)";


        JdbcConnection jdbcConnection = null;
        PreparedStatement ps = null;
        try {
            jdbcConnection = PG.jdbcConnectionManager.getJdbcConnection("ABC");
            Connection c = jdbcConnection.connect("default");

            ps = c.prepareStatement(logQuery);


            ps.setLong(1, batch_run_number);
            ps.setLong(2, job_id);
            ps.setInt(3, step_id);
            ps.setString(4, step_name);
            ps.setString(5, step_type.toUpperCase().trim());
            ps.setLong(6, Helper.getGuidCounter());
            ps.setBoolean(7, false);
            ps.setString(8, message.toString());
            ps.setLong(9, affectedRows);
            ps.executeUpdate();


        } catch (Exception e) {
            e.printStackTrace();

        } finally {

            Helper.unlock(jdbcConnection, ps);
        }

    }

    /**
     * Records both affected_rows and affected_size_bytes in one non-error row; the tenth
     * placeholder binds the byte count.
     */
    public void dbLogInfoSQLFile(long batch_run_number,
                                 long job_id,
                                 int step_id,
                                 String step_name, String step_type, long affectedRows, long affectedBytes, String message) {

        String logQuery = "INSERT INTO t_step_run_detail" +
                "(batch_run_num," +
                "job_id," +
                "step_id," +
                "step_name," +
                "step_type,log_ordinal," +
                "log_is_error," +
                "log_message,affected_rows,affected_size_bytes)" +
                "VALUES (?,?,?,?,?,?,?,?,?,?)";


        JdbcConnection jdbcConnection = null;
        PreparedStatement ps = null;
        try {
            jdbcConnection = PG.jdbcConnectionManager.getJdbcConnection("ABC");
            Connection c = jdbcConnection.connect("default");

            ps = c.prepareStatement(logQuery);


            ps.setLong(1, batch_run_number);
            ps.setLong(2, job_id);
            ps.setInt(3, step_id);
            ps.setString(4, step_name);
            ps.setString(5, step_type.toUpperCase().trim());
            ps.setLong(6, Helper.getGuidCounter());
            ps.setBoolean(7, false);
            ps.setString(8, message.toString());
            ps.setLong(9, affectedRows);
            ps.setLong(10, affectedBytes);
            ps.executeUpdate();


        } catch (Exception e) {
            e.printStackTrace();

        } finally {

            Helper.unlock(jdbcConnection, ps);
        }

    }


    /**
     * Writes the row with log_is_error true and no affected counts; the message is the only
     * detail.
     */
    public void dbLogError(long batch_run_number,
                           long job_id,
                           int step_id,
                           String step_name, String step_type, String message) {

        String logQuery = "INSERT INTO t_step_run_detail" +
                "(batch_run_num," +
                "job_id," +
                "step_id," +
                "step_name," +
                "step_type,log_ordinal," +
                "log_is_error," +
                "log_message)" +
                "VALUES (?,?,?,?,?,?,?,?)";


        JdbcConnection jdbcConnection = null;
        PreparedStatement ps = null;
        try {
            jdbcConnection = PG.jdbcConnectionManager.getJdbcConnection("ABC");
            Connection c = jdbcConnection.connect("default");
            ps = c.prepareStatement(logQuery);
            ps.setLong(1, batch_run_number);
            ps.setLong(2, job_id);
            ps.setInt(3, step_id);
            ps.setString(4, step_name);
            ps.setString(5, step_type.toUpperCase().trim());
            ps.setLong(6, Helper.getGuidCounter());
            ps.setBoolean(7, true);
            ps.setString(8, message.toString());
            ps.executeUpdate();


        } catch (Exception e) {
            e.printStackTrace();

        } finally {

            Helper.unlock(jdbcConnection, ps);
        }

    }

    /**
     * Appends when the file already exists and creates it otherwise, so repeated calls concatenate
     * their chunks; three 1 MB calls give a 3 MB file. FileUtils.writeByteArrayToFile also creates
     * missing parent directories.
     */
    public boolean WRITE_DATA_UNCOMPRESSED(String token, String user, String file_path, byte[] data) throws Exception {
        String uuid = PG.auditPerformanceMetricsStart(token);
        File outFile = null;
        boolean appendMode = false;


        try {
            MessageContext mc = wsContext.getMessageContext();
            if (!Helper.isValidToken(token)) {
                exception(user, "Invalid Session, USER: " + user, mc);
                throw new Exception("Unknown Request...");
            }
            outFile = new File(file_path);
            if (outFile.exists()) appendMode = true;

            FileUtils.writeByteArrayToFile(outFile, data, appendMode);

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            PG.auditPerformanceMetricsStop(uuid);
        }
    }

    /**
     * This operation, APPEND and CLOSE share FilePointers state keyed by file_path. This one calls
     * initFile and then writeFile, APPEND calls only writeFile, and CLOSE calls only closeFile.
     */
    public boolean WRITE_DATA_UNCOMPRESSED_OVERWRITE(String token, String user, String file_path, byte[] data) throws Exception {
        String uuid = PG.auditPerformanceMetricsStart(token);


        try {
            MessageContext mc = wsContext.getMessageContext();
            if (!Helper.isValidToken(token)) {
                exception(user, "Invalid Session, USER: " + user, mc);
                throw new Exception("Unknown Request...");
            }

            FilePointers.initFile(file_path);
            FilePointers.writeFile(file_path, data);


            return true;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            PG.auditPerformanceMetricsStop(uuid);
        }
    }

    /**
     * Writes through the FilePointers entry for file_path, without calling initFile first.
     */
    public boolean WRITE_DATA_UNCOMPRESSED_APPEND(String token, String user, String file_path, byte[] data) throws Exception {
        String uuid = PG.auditPerformanceMetricsStart(token);


        try {
            MessageContext mc = wsContext.getMessageContext();
            if (!Helper.isValidToken(token)) {
                exception(user, "Invalid Session, USER: " + user, mc);
                throw new Exception("Unknown Request...");
            }

            FilePointers.writeFile(file_path, data);


            return true;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            PG.auditPerformanceMetricsStop(uuid);
        }
    }

    /**
     * Ends the FilePointers sequence for file_path by calling closeFile.
     */
    public boolean WRITE_DATA_UNCOMPRESSED_CLOSE(String token, String user, String file_path) throws Exception {
        String uuid = PG.auditPerformanceMetricsStart(token);


        try {
            MessageContext mc = wsContext.getMessageContext();
            if (!Helper.isValidToken(token)) {
                exception(user, "Invalid Session, USER: " + user, mc);
                throw new Exception("Unknown Request...");
            }

            FilePointers.closeFile(file_path);


            return true;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            PG.auditPerformanceMetricsStop(uuid);
        }
    }

    /**
     * Decompresses the bytes with MaestroCompressor and then uses the same append-or-create write
     * as WRITE_DATA_UNCOMPRESSED, so the client must compress with the matching compressor.
     */
    public boolean WRITE_DATA_COMPRESSED(String token, String user, String file_path, byte[] data_compressed) throws Exception {
        String uuid = PG.auditPerformanceMetricsStart(token);
        File outFile = null;
        boolean appendMode = false;


        try {
            MessageContext mc = wsContext.getMessageContext();
            if (!Helper.isValidToken(token)) {
                exception(user, "Invalid Session, USER: " + user, mc);
                throw new Exception("Unknown Request...");
            }
            outFile = new File(file_path);
            if (outFile.exists()) appendMode = true;

            FileUtils.writeByteArrayToFile(outFile, MaestroCompressor.decompress(data_compressed), appendMode);

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            PG.auditPerformanceMetricsStop(uuid);
        }
    }


    /**
     * Stores value as text as the high watermark for the batch run through
     * PG.setHighWatermarkValueBatch.
     */
    public void setBatchWmHigh(String token, String user, long batch_run_number, String value) throws Exception {
        String uuid = PG.auditPerformanceMetricsStart(token);


        try {
            MessageContext mc = wsContext.getMessageContext();
            if (!Helper.isValidToken(token)) {
                exception(user, "Invalid Session, USER: " + user, mc);
                throw new Exception("Unknown Request...");

            } else {
                PG.setHighWatermarkValueBatch(batch_run_number, value);
            }

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            PG.auditPerformanceMetricsStop(uuid);
        }
    }


    /**
     * The low-watermark counterpart for a batch run, stored through PG.setLowWatermarkValueBatch.
     */
    public void setBatchWmLow(String token, String user, long batch_run_number, String value) throws Exception {
        String uuid = PG.auditPerformanceMetricsStart(token);


        try {
            MessageContext mc = wsContext.getMessageContext();
            if (!Helper.isValidToken(token)) {
                exception(user, "Invalid Session, USER: " + user, mc);
                throw new Exception("Unknown Request...");

            } else {
                PG.setLowWatermarkValueBatch(batch_run_number, value);
            }

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            PG.auditPerformanceMetricsStop(uuid);
        }

    }


    /**
     * Stores the high watermark for one job within a batch run, keyed by both ids.
     */
    public void setJobWmHigh(String token, String user, long batch_run_number, long job_id, String value) throws Exception {
        String uuid = PG.auditPerformanceMetricsStart(token);


        try {
            MessageContext mc = wsContext.getMessageContext();
            if (!Helper.isValidToken(token)) {
                exception(user, "Invalid Session, USER: " + user, mc);
                throw new Exception("Unknown Request...");

            } else {
                PG.setHighWatermarkValueJob(batch_run_number, job_id, value);
            }

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            PG.auditPerformanceMetricsStop(uuid);
        }

    }


    /**
     * Stores the low watermark for one job within a batch run, keyed by both ids.
     */
    public void setJobWmLow(String token, String user, long batch_run_number, long job_id, String value) throws Exception {
        String uuid = PG.auditPerformanceMetricsStart(token);


        try {
            MessageContext mc = wsContext.getMessageContext();
            if (!Helper.isValidToken(token)) {
                exception(user, "Invalid Session, USER: " + user, mc);
                throw new Exception("Unknown Request...");

            } else {
                PG.setLowWatermarkValueJob(batch_run_number, job_id, value);
            }

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            PG.auditPerformanceMetricsStop(uuid);
        }

    }

    /**
     * Lists the JDBC connection names the user may use. It joins the connections with
     * v_component_role_permission on name and user, both compared upper-cased, with object type
     * JDBC and the enabled flag T, and sorts by connection name.
     */
    public String[] getJdbcConnections(String token, String user) throws Exception {
        String uuid = PG.auditPerformanceMetricsStart(token);
        try {
            MessageContext mc = wsContext.getMessageContext();
            if (!Helper.isValidToken(token)) {
                exception(user, "Invalid Session, USER: " + user, mc);

                exception(user, "Invalid Session, USER: " + user, mc);

                return null;
            }
            // quotes in the user name are doubled so it stays inside the SQL literal
            String query = "select c.connection_name from t_jdbc c " +
                    "join v_component_role_permission r on upper(c.connection_name)=upper(r.object_name) and r.object_type='JDBC' and upper(r.user_name)=upper('" + (user == null ? null : user.replace("'", "''")) + "') " +
                    "where r.role_permission_enabled='T' order by c.connection_name";
            List<String> listResult = PG.getQueryValueStringList(query, "connection_name");
            return listResult.toArray(new String[listResult.size()]);

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            PG.auditPerformanceMetricsStop(uuid);

        }
    }


    /**
     * Same permission join as getJdbcConnections, over connection2 with object type SSH.
     */
    public String[] getSSHConnections(String token, String user) throws Exception {
        String uuid = PG.auditPerformanceMetricsStart(token);
        try {
            MessageContext mc = wsContext.getMessageContext();
            if (!Helper.isValidToken(token)) {
                exception(user, "Invalid Session, USER: " + user, mc);

                exception(user, "Invalid Session, USER: " + user, mc);

                return null;
            }
            // quotes in the user name are doubled so it stays inside the SQL literal
            String query = "select c.connection_nm from connection2 c " +
                    "join v_component_role_permission r on upper(c.connection_nm)=upper(r.object_name) and r.object_type='SSH' and upper(r.user_name)=upper('" + (user == null ? null : user.replace("'", "''")) + "') " +
                    "where r.role_permission_enabled='T' order by c.connection_nm";

            List<String> listResult = PG.getQueryValueStringList(query, "connection_nm");
            return listResult.toArray(new String[listResult.size()]);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            PG.auditPerformanceMetricsStop(uuid);

        }
    }

    /**
     * With connection_type *, every general connection the user is permitted on is listed, each
     * matched to the permission row of its own type. Any other value also filters by that exact
     * type name.
     */
    public String[] getGeneralConnections(String token,String user, String connection_type) throws Exception{
        String uuid = PG.auditPerformanceMetricsStart(token);
        try{
            MessageContext mc = wsContext.getMessageContext();
            if(Helper.isValidToken(token)!=true){
                exception(user,"Invalid Session, USER: "+user,mc);
                exception(user,"Invalid Session, USER: "+user,mc);
                return null;
            }
            //escape single quotes before embedding the values in SQL literals
            String user_sql = user==null?null:user.replace("'","''");
            String connection_type_sql = connection_type==null?null:connection_type.replace("'","''");
            List<String> listResult = null;
            // Helper.match decides whether the value is the * marker; only that exact value
            // selects the unfiltered branch.
            if(Helper.match(connection_type,"*")){
                listResult = PG.getQueryValueStringList(
                    "select c.connection_name from t_connection_general c join v_component_role_permission r "
                    +"on upper(c.connection_name)=upper(r.object_name) and upper(r.user_name)=upper('"+user_sql+"') "
                    +"and c.connection_type_name=r.object_type where r.role_permission_enabled='T' order by c.connection_name","connection_name");
            }else{
                listResult = PG.getQueryValueStringList(
                    "select c.connection_name from t_connection_general c join v_component_role_permission r "
                    +"on upper(c.connection_name)=upper(r.object_name) and upper(r.user_name)=upper('"+user_sql+"') "
                    +"and c.connection_type_name=r.object_type where r.role_permission_enabled='T' and c.connection_type_name='"+
                    connection_type_sql+"' order by c.connection_name","connection_name");
            }
            return listResult.toArray(new String[listResult.size()]);
        }catch(Exception e){
            e.printStackTrace();
            throw e;
        }finally {
            PG.auditPerformanceMetricsStop(uuid);
        }
    }

    /**
     * Admin-only. Runs the show-mprocess program found on the server's PATH and returns its
     * standard output lines joined with \n. Standard error is not read, and the exit code from
     * waitFor is not checked.
     */
    public String ADMIN_SHOW_MPROCESS(String token,String user) throws Exception{
        String uuid = PG.auditPerformanceMetricsStart(token);
        String retval="";
        try{
            try{
            MessageContext mc = wsContext.getMessageContext();
            if(Helper.isValidToken(token)!=true){
                exception(user,"Invalid Session, USER: "+user,mc);
                throw new Exception("Unknown Request...");
            }
            if(Helper.isAdmin(token, user)!=true){
                throw new Exception("This operation requires admin user.");
            }
            // The single-string form of exec splits the command on whitespace and runs the program
            // directly, without a shell.
            Process p = Runtime.getRuntime().exec("show-mprocess");
            BufferedReader reader =new BufferedReader(new InputStreamReader(p.getInputStream()));
            String line="";
            while((line = reader.readLine()) != null){
                if(retval.length()==0){
                    retval=line;
                }else{
                    retval=retval+"\n"+line;
                }
            }
            p.waitFor();
            return retval;
            }catch(Exception e){
                e.printStackTrace();
                throw e;
            }
        }finally {
            PG.auditPerformanceMetricsStop(uuid);
        }
    }

    /**
     * Admin-only. Passes the pid as its own argument in the array form of exec, so no shell parses
     * it, and returns the program's output in the same way as the show variant.
     */
    public String ADMIN_KILL_MPROCESS(String token,String user,int pid) throws Exception{
        String uuid = PG.auditPerformanceMetricsStart(token);
        String retval="";
        try{
            try{
            MessageContext mc = wsContext.getMessageContext();
            if(Helper.isValidToken(token)!=true){
                exception(user,"Invalid Session, USER: "+user,mc);
                throw new Exception("Unknown Request...");
            }
            if(Helper.isAdmin(token, user)!=true){
                throw new Exception("This operation requires admin user.");
            }
            String[] cmd ={"kill-mprocess", ""+pid};
            Process p = Runtime.getRuntime().exec(cmd);
            BufferedReader reader =new BufferedReader(new InputStreamReader(p.getInputStream()));
            String line="";
            while((line = reader.readLine()) != null){
                if(retval.length()==0){
                    retval=line;
                }else{
                    retval=retval+"\n"+line;
                }
            }
            p.waitFor();
            return retval;
            }catch(Exception e){
                e.printStackTrace();
                throw e;
            }
        }finally {
            PG.auditPerformanceMetricsStop(uuid);
        }
    }

    //Returns the last lines of meta-service.log from the console log directory.
    public String ADMIN_SHOW_WEBSERVER_LOG(String token,String user) throws Exception{
        String uuid = PG.auditPerformanceMetricsStart(token);
        try{
            MessageContext mc = wsContext.getMessageContext();
            if(Helper.isValidToken(token)!=true){
                exception(user,"Invalid Session, USER: "+user,mc);
                throw new Exception("Unknown Request...");
            }
            if(Helper.isAdmin(token, user)!=true){
                throw new Exception("This operation requires admin user.");
            }

            // The directory comes from the process environment, not from PG:
            // MAESTRO_CONSOLE_LOG_DIR, or else MAESTRO_ENGINE_HOME plus /data/log/console. A blank
            // value counts as unset.
            String dir=System.getenv("MAESTRO_CONSOLE_LOG_DIR");
            if(dir==null||dir.trim().length()==0){
                String home=System.getenv("MAESTRO_ENGINE_HOME");
                if(home!=null&&home.trim().length()>0){
                    dir=home+"/data/log/console";
                }
            }

            File logFile=(dir!=null&&dir.trim().length()!=0)?(new File(dir.trim(),"meta-service.log")):null;
            if(logFile==null||logFile.exists()!=true){
                // A missing log is reported as text rather than as an exception, naming the path
                // it tried or saying the variable is unset.
                return "webservice log not available: "+(logFile==null?"(MAESTRO_CONSOLE_LOG_DIR unset)":logFile.getAbsolutePath());
            }

            final int maxLines=500;
            LinkedList<String> tail=new LinkedList<String>();
            // The log is decoded as UTF-8 regardless of the platform default charset.
            BufferedReader br=new BufferedReader(new InputStreamReader(new FileInputStream(logFile), "UTF-8"));
            try{
                String line;
                while((line=br.readLine())!=null){
                    tail.add(line);
                    if(tail.size()>maxLines) tail.removeFirst();
                }
            }finally{
                br.close();
            }
            StringBuilder sb=new StringBuilder();
            for(String l:tail){
                if(sb.length()>0) sb.append("\n");
                sb.append(l);
            }
            return sb.toString();
        }catch(Exception e){
            e.printStackTrace();
            throw e;
        }finally {
            PG.auditPerformanceMetricsStop(uuid);
        }
    }

    //Returns the Integrator settings as JSON.
    public String getIntegratorConfigJson(String token,String user) throws Exception{
        // Admin-only; returns the JSON text built by IntegratorConfigJson.buildJson.
        String uuid = PG.auditPerformanceMetricsStart(token);
        try{
            MessageContext mc = wsContext.getMessageContext();
            if(Helper.isValidToken(token)!=true){
                exception(user,"Invalid Session, USER: "+user,mc);
                throw new Exception("Unknown Request...");
            }
            if(Helper.isAdmin(token, user)!=true){
                throw new Exception("This operation requires admin user.");
            }
            return IntegratorConfigJson.buildJson();
        }catch(Exception e){
            e.printStackTrace();
            throw e;
        }finally {
            PG.auditPerformanceMetricsStop(uuid);
        }
    }

    //Applies an edited Integrator config snapshot and logs the resulting summary.
    public String setIntegratorConfigJson(String token,String user,String json) throws Exception{
        // Admin-only; the summary from IntegratorConfigJson.applyJson is written to the event log
        // and returned to the caller.
        String uuid = PG.auditPerformanceMetricsStart(token);
        try{
            MessageContext mc = wsContext.getMessageContext();
            if(Helper.isValidToken(token)!=true){
                exception(user,"Invalid Session, USER: "+user,mc);
                throw new Exception("Unknown Request...");
            }
            if(Helper.isAdmin(token, user)!=true){
                throw new Exception("This operation requires admin user.");
            }
            String summary=IntegratorConfigJson.applyJson(json);
            Helper.eventLogResource_Service(this,"setIntegratorConfigJson",summary,token);
            return summary;
        }catch(Exception e){
            e.printStackTrace();
            throw e;
        }finally {
            PG.auditPerformanceMetricsStop(uuid);
        }
    }

    /**
     * Only on a node for which Helper.isMaster is true, returns one name,md5 entry per item in the
     * deployed folder. The hash is Crypt.md5 of the content read as text in the default charset.
     * isSyncRequired offers the per-file comparison.
     */
    public List<String> getDeployedFileCheckSumListCSV(String token,String user) throws Exception{
        String uuid = PG.auditPerformanceMetricsStart(token);
        List<String> output = new ArrayList<String>();
        try{
        try{
            MessageContext mc = wsContext.getMessageContext();
            if(Helper.isValidToken(token)==true){
                //if slave->fail
                if(Helper.isMaster()!=true){
                    throw new Exception("Request at wrong servr..");
                }
                File d = new File(PG.MAESTRO_DEPLOYED_FILES_DIR);
                for(File f : d.listFiles()){
                    // Every entry is read whole into memory, so the cost grows with the total size
                    // of the deployed files.
                    output.add(f.getName()+","+Crypt.md5(FileUtils.readFileToString(f,Charset.defaultCharset())));
                }
                return output;
            }
            exception(user,"Invalid Session, USER: "+user,mc);
            exception(user,"Invalid Session, USER: "+user,mc);
        }catch(Exception e){
            e.printStackTrace();
            throw e;
        }
        }finally {
            PG.auditPerformanceMetricsStop(uuid);
        }
        throw new Exception("Request at wrong servr..");
    }

    /**
     * Returns true when the server's Helper.md5sum of the job file differs from md5_input; a
     * matching hash means no sync is needed. The path is confined to the deployed folder first.
     */
    public boolean isSyncRequired(String token,String user, String job_name,String md5_input)throws Exception{
        String uuid = PG.auditPerformanceMetricsStart(token);
        try{
        try{
            MessageContext mc = wsContext.getMessageContext();
            if(Helper.isValidToken(token)!=true){
                exception(user,"Invalid Session, USER: "+user,mc);
                exception(user,"Invalid Session, USER: "+user,mc);
                return false;
            }
            File jobFile = new File(PG.MAESTRO_DEPLOYED_FILES_DIR+"/"+job_name);
            if(isInsideDeployedDir(jobFile)!=true){
                throw new Exception("Invalid job name: "+job_name);
            }
            if(Helper.match(Helper.md5sum(jobFile),md5_input)!=true){
                return true;
            }
            return false;
        }catch(Exception e){
            e.printStackTrace();
            throw e;
        }
        }finally {
            PG.auditPerformanceMetricsStop(uuid);
        }
    }

    /**
     * Confines job file names to PG.MAESTRO_DEPLOYED_FILES_DIR through Helper.isInsideFolder; the
     * read, save, delete and sync-check operations call it before touching a job file.
     */
    private static boolean isInsideDeployedDir(File f){
        return Helper.isInsideFolder(PG.MAESTRO_DEPLOYED_FILES_DIR, f);
    }

    /**
     * Returns the largest lastModified value, in milliseconds, among the entries of the deployed
     * folder, or 0 when the folder is empty. Any newer timestamp on any entry raises the result.
     */
    public long getDeployedFilesWatermark(String token,String user)throws Exception{
        String uuid = PG.auditPerformanceMetricsStart(token);
        try{
        try{
            long last_modified=0;
            MessageContext mc = wsContext.getMessageContext();
            if(Helper.isValidToken(token)!=true){
                exception(user,"Invalid Session, USER: "+user,mc);
                exception(user,"Invalid Session, USER: "+user,mc);
                return 0;
            }
            File deployedDir = new File(PG.MAESTRO_DEPLOYED_FILES_DIR);
            for(File f : deployedDir.listFiles()){
                long created = f.lastModified();
                // lastModified returns 0 for an entry it cannot read, so such an entry never
                // raises the maximum.
                if(last_modified<created){
                    last_modified=created;
                }
            }
            return last_modified;
        }catch(Exception e){
            e.printStackTrace();
            throw e;
        }
        }finally {
            PG.auditPerformanceMetricsStop(uuid);
        }
    }

    /**
     * Returns one name,timestamp entry per item in the deployed folder, such as job1,<millis>, so
     * a client can compare the files one by one instead of only the single maximum.
     */
    public List<String> getDeployedFilesWatermarkArray(String token,String user)throws Exception{
        String uuid = PG.auditPerformanceMetricsStart(token);
        List<String> output = new ArrayList<String>();
        try{
        try{
            MessageContext mc = wsContext.getMessageContext();
            if(Helper.isValidToken(token)==true){
                File deployedDir = new File(PG.MAESTRO_DEPLOYED_FILES_DIR);
                for(File f : deployedDir.listFiles()){
                    output.add(f.getName()+","+f.lastModified());
                }
                return output;
            }
            exception(user,"Invalid Session, USER: "+user,mc);
            exception(user,"Invalid Session, USER: "+user,mc);
        }catch(Exception e){
            e.printStackTrace();
            throw e;
        }
        }finally {
            PG.auditPerformanceMetricsStop(uuid);
        }
        throw new Exception("Cannot find any workflow(s)");
    }

    /**
     * Queues a request for server_id in public.t_meta_request. The new id from
     * Helper.getSequenceValue is added to the agent argument data as meta_id and stored as
     * request_data. It returns the id, or -1 when the insert fails; that error is printed, not
     * thrown. isResponseReady checks this row's request_state, and getResponseCompressed reads the
     * matching t_meta_response row.
     */
    public long addRequest(String token,String user, String server_id,String agent_arg_data)throws Exception{
        String uuid = PG.auditPerformanceMetricsStart(token);
        try{
        try{
            // The id is drawn before the token check, so a rejected call still uses up a sequence
            // value.
            long meta_id=Helper.getSequenceValue();
            MessageContext mc = wsContext.getMessageContext();
            if(Helper.isValidToken(token)!=true){
                exception(user,"Invalid Session, USER: "+user,mc);
                exception(user,"Invalid Session, USER: "+user,mc);
            }else{
                JdbcConnection jc=null;
                PreparedStatement ps=null;
                try{
                    jc=PG.jdbcConnectionManager.getJdbcConnection("abc");
                    jc.connect("default");
                    //escape single quotes before embedding the value in a SQL literal
                    String server_id_sql=server_id==null?null:server_id.replace("'","''");
                    ps=jc.connection.prepareStatement("insert into public.t_meta_request(meta_id, server_id, request_data) values("+
                        meta_id+",'"+server_id_sql+"',?)");
                    // The id is also written into the stored argument data, so whoever processes
                    // the request can read it from request_data itself.
                    AgentArg arg=new AgentArg(agent_arg_data);
                    arg.addArg("meta_id",""+meta_id);
                    ps.setString(1,arg.getArgData());
                    ps.execute();
                    return meta_id;
                }catch(Exception x){
                    x.printStackTrace();
                }finally{
                    Helper.dispose(ps);
                    if(jc!=null){Helper.unlock(jc);}
                }
                return -1;
            }
        }catch(Exception e){
            e.printStackTrace();
            throw e;
        }
            throw new Exception("Cannot addRequest");
        }finally {
            PG.auditPerformanceMetricsStop(uuid);
        }
    }

    /**
     * Ready means exactly one request row with this meta_id has state COMPLETE or FAILED, so a
     * failed request also counts as ready.
     */
    public boolean isResponseReady(String token,String user, long meta_id) throws Exception{
        String uuid = PG.auditPerformanceMetricsStart(token);
        try{
            try{
            MessageContext mc = wsContext.getMessageContext();
            if(Helper.isValidToken(token)!=true){
                exception(user,"Invalid Session, USER: "+user,mc);
            }else{
                JdbcConnection jc=null;
                PreparedStatement ps=null;
                try{
                    jc=PG.jdbcConnectionManager.getJdbcConnection("abc");
                    jc.connect("default");
                    // getQueryTuple returns the count as text, which is parsed into an int here.
                    int count=Integer.parseInt(jc.getQueryTuple("select count(*) from public.t_meta_request where meta_id="+meta_id+" and request_state in ('COMPLETE','FAILED')"));
                    if(count!=1){
                        return false;
                    }else{
                        return true;
                    }
                }catch (Exception x){
                    x.printStackTrace();
                    throw x;
                }finally{
                    Helper.dispose(ps);
                    if(jc!=null){Helper.unlock(jc);}
                }
            }
                exception(user,"Invalid Session, USER: "+user,mc);
            }catch (Exception e){
                e.printStackTrace();
                throw e;
            }
            throw new Exception("Cannot find isResponseReady information");
        }finally {
            PG.auditPerformanceMetricsStop(uuid);
        }
    }

    /**
     * Checks once a second, up to timeout_seconds times, and returns true on the first ready
     * check. A timeout of 10 means at most 10 queries and about 10 seconds of waiting; 0 or less
     * returns false at once.
     */
    public boolean isResponseReadyTimeout(String token,String user, long meta_id, int timeout_seconds) throws Exception{
        String uuid = PG.auditPerformanceMetricsStart(token);
        try{
            try{
            MessageContext mc = wsContext.getMessageContext();
            if(Helper.isValidToken(token)!=true){
                exception(user,"Invalid Session, USER: "+user,mc);
            }else{
                JdbcConnection jc=null;
                PreparedStatement ps=null;
                try{
                    jc=PG.jdbcConnectionManager.getJdbcConnection("abc");
                    jc.connect("default");
                    // The same connection is held for the whole wait and returned to the pool only
                    // in finally.
                    for(int i=0; i<timeout_seconds; i++){
                        int count=Integer.parseInt(jc.getQueryTuple("select count(*) from public.t_meta_request where meta_id="+meta_id+" and request_state in ('COMPLETE','FAILED')"));
                        if(count==1){
                            return true;
                        }else{
                            Helper.sleepSeconds(1);
                        }
                    }
                    return false;
                }catch (Exception x){
                    x.printStackTrace();
                    throw x;
                }finally{
                    Helper.dispose(ps);
                    if(jc!=null){Helper.unlock(jc);}
                }
            }
                exception(user,"Invalid Session, USER: "+user,mc);
            }catch (Exception e){
                e.printStackTrace();
                throw e;
            }
            throw new Exception("Cannot find isResponseReady information");
        }finally {
            PG.auditPerformanceMetricsStop(uuid);
        }
    }

    /**
     * Returns the raw response_data bytes of the t_meta_response row with this meta_id. When there
     * is no such row, next() returns false and getBytes fails, which reaches the caller as an
     * exception.
     */
    public byte[] getResponseCompressed(String token,String user, long meta_id)throws Exception{
        String uuid = PG.auditPerformanceMetricsStart(token);
        try{
        try{
            MessageContext mc = wsContext.getMessageContext();
            if(Helper.isValidToken(token)!=true){
                exception(user,"Invalid Session, USER: "+user,mc);
                exception(user,"Invalid Session, USER: "+user,mc);
            }else{
                JdbcConnection jc=null;
                ResultSet rs=null;
                try{
                    jc=PG.jdbcConnectionManager.getJdbcConnection("abc");
                    jc.connect("default");
                    rs=jc.getResultSet("select response_data from public.t_meta_response where meta_id="+meta_id);
                    rs.next();
                    return rs.getBytes(1);
                }catch(Exception x){
                    x.printStackTrace();
                    throw x;
                }finally{
                    Helper.dispose(rs);
                    if(jc!=null){Helper.unlock(jc);}
                }
            }
        }catch(Exception e){
            e.printStackTrace();
            throw e;
        }
            throw new Exception("Cannot addRequest");
        }finally {
            PG.auditPerformanceMetricsStop(uuid);
        }
    }

    /**
     * Finds the first existing file under dir_path whose name matches file_pattern, reads up to a
     * fixed number of bytes from it with a command chosen by extension, and passes that text with
     * is_header and delimiter to Helper.getOnstageIntegratorColumnNamesFromTextData.
     */
    public String[] getOnstageIntegratorColumnNamesFromFileTemplate(String token, String user, String dir_path,String file_pattern,boolean is_header,String delimiter) throws Exception{
        String uuid = PG.auditPerformanceMetricsStart(token);
        try{
        try{
            MessageContext mc = wsContext.getMessageContext();
            if(Helper.isValidToken(token)!=true){
                exception(user,"Invalid Session, USER: "+user,mc);
                throw new Exception("Unknown Request...");
            }
            /****Get file path first***/
            //shell arguments are single-quoted so they cannot inject commands
            String dir_arg=shellQuote(String.valueOf(dir_path));
            String pattern_arg=shellQuote(String.valueOf(file_pattern));
            String file_path=null;
            // find searches recursively and sends its errors to /dev/null. The first printed path
            // that exists is taken, so with the pattern *.csv under /data, whichever match find
            // prints first is used.
            for(String str : Helper.runLocalShellIgnoreError("find "+dir_arg+" -name "+pattern_arg+" 2>>/dev/null")){
                File f = new File(str);
                if(f.exists()==true){
                    file_path=f.getAbsolutePath();
                    break;
                }
            }

            // Reached when find printed nothing that exists; the message shows the path as null in
            // that case.
            if(file_path==null){
                throw new Exception("File does not exist: ["+file_path+
                                    "].\n\nPlease browse to existing file if you are trying to use pattern.\nThen replace the name with pattern.");
            }
            String file_arg=shellQuote(file_path);
            
            /***LIMIT Characters***/
            int limitChars=1024*250;
            
            // limitChars is 1024*250, or 256,000, and head -c counts bytes, so a multi-byte
            // character or a row may be cut at the end of the sample. The zcat command set here is
            // replaced by whichever branch below matches.
            String cmd="zcat "+file_arg+" | head -c "+limitChars;
            // Extension tests run in order on the lower-cased path, and any .tar anywhere in it is
            // refused first, so data.tar.gz never reaches the .gz branch.
            if(file_path.toLowerCase().trim().contains(".tar")){
                throw new Exception("Cannot profile *.tar.* files");
            }else if(file_path.toLowerCase().endsWith(".gz")){
                cmd="zcat "+file_arg+"| head -c "+limitChars;
            }else if(file_path.toLowerCase().endsWith(".bz2")){
                cmd="bzcat "+file_arg+"| head -c "+limitChars;
            }else if(file_path.toLowerCase().endsWith(".txt")){
                cmd="head -c "+limitChars+" "+file_arg;
            }else if(file_path.toLowerCase().endsWith(".text")){
                cmd="head -c "+limitChars+" "+file_arg;
            }else if(file_path.toLowerCase().endsWith(".csv")){
                cmd="head -c "+limitChars+" "+file_arg;
            }else if(file_path.toLowerCase().endsWith(".psv")){
                cmd="head -c "+limitChars+" "+file_arg;
            }else if(file_path.toLowerCase().endsWith(".dat")){
                cmd="head -c "+limitChars+" "+file_arg;
            }else{
                throw new Exception("Supported extensions include .gz, .bz2, .txt, .text, .csv, .psv, .dat");
            }
            
            // Helper.getLocalShellOutput runs the whole pipeline, so the pipe between the
            // decompressor and head is handled by the shell.
            String data = Helper.getLocalShellOutput(cmd);
            return Helper.getOnstageIntegratorColumnNamesFromTextData(data,is_header,delimiter);
        }catch(Exception e){
            throw e;
        }
        }finally {
            PG.auditPerformanceMetricsStop(uuid);
        }
    }

    
    /**
     * Returns primary-key columns from the named connection for the dialect given by name.
     * DBTypes.valueOf requires the exact constant name, case included, and throws
     * IllegalArgumentException for anything else, such as a lower-case spelling.
     */
    public List<String> dGetPrimaryKeyColumns(String token,String user,String connection_name, String dialect, String catalog, String schema, String table) throws Exception{
        String uuid = PG.auditPerformanceMetricsStart(token);
        JdbcConnection jc=null;
        try{
            MessageContext mc = wsContext.getMessageContext();
            if(Helper.isValidToken(token)==true){
                jc=PG.jdbcConnectionManager.getJdbcConnection(connection_name);
                // jc is set only on this path, so the finally unlocks a connection only when one
                // was borrowed.
                return jc.dGetPrimaryKeyColumns(DBTypes.valueOf(dialect),catalog,schema,table) ;
            }
            exception(user,"Invalid Session, USER: "+user,mc);
            exception(user,"Invalid Session, USER: "+user,mc);
        }catch(Exception e){
            e.printStackTrace();
            throw e;
        }finally {
            if(jc!=null){Helper.unlock(jc);}
            PG.auditPerformanceMetricsStop(uuid);
        }
        throw new Exception("Error occured while fetching requested information");
    }
    
    /**
     * Same pattern as dGetPrimaryKeyColumns, returning the connection's foreign-key columns for
     * the dialect.
     */
    public List<String> dGetForeignKeyColumns(String token,String user,String connection_name, String dialect, String catalog, String schema, String table) throws Exception{
        String uuid = PG.auditPerformanceMetricsStart(token);
        JdbcConnection jc=null;
        try{
            MessageContext mc = wsContext.getMessageContext();
            if(Helper.isValidToken(token)==true){
                jc=PG.jdbcConnectionManager.getJdbcConnection(connection_name);
                return jc.dGetForeignKeyColumns(DBTypes.valueOf(dialect),catalog,schema,table) ;
            }
            exception(user,"Invalid Session, USER: "+user,mc);
            exception(user,"Invalid Session, USER: "+user,mc);
        }catch(Exception e){
            e.printStackTrace();
            throw e;
        }finally {
            if(jc!=null){Helper.unlock(jc);}
            PG.auditPerformanceMetricsStop(uuid);
        }
        throw new Exception("Error occured while fetching requested information");
    }
    
    /**
     * Same pattern, returning the distribution columns the connection reports for the dialect.
     */
    public List<String> dGetDistributeColumns(String token,String user,String connection_name, String dialect, String catalog, String schema, String table) throws Exception{
        String uuid = PG.auditPerformanceMetricsStart(token);
        JdbcConnection jc=null;
        try{
            MessageContext mc = wsContext.getMessageContext();
            if(Helper.isValidToken(token)==true){
                jc=PG.jdbcConnectionManager.getJdbcConnection(connection_name);
                return jc.dGetDistributeColumns(DBTypes.valueOf(dialect),catalog,schema,table) ;
            }
            exception(user,"Invalid Session, USER: "+user,mc);
            exception(user,"Invalid Session, USER: "+user,mc);
        }catch(Exception e){
            e.printStackTrace();
            throw e;
        }finally {
            if(jc!=null){Helper.unlock(jc);}
            PG.auditPerformanceMetricsStop(uuid);
        }
        throw new Exception("Error occured while fetching requested information");
    }
    
    /**
     * Same pattern, returning the index columns the connection reports for the dialect.
     */
    public List<String> dGetIndexColumns(String token,String user,String connection_name, String dialect, String catalog, String schema, String table) throws Exception{
        String uuid = PG.auditPerformanceMetricsStart(token);
        JdbcConnection jc=null;
        try{
            MessageContext mc = wsContext.getMessageContext();
            if(Helper.isValidToken(token)==true){
                jc=PG.jdbcConnectionManager.getJdbcConnection(connection_name);
                return jc.dGetIndexColumns(DBTypes.valueOf(dialect),catalog,schema,table) ;
            }
            exception(user,"Invalid Session, USER: "+user,mc);
            exception(user,"Invalid Session, USER: "+user,mc);
        }catch(Exception e){
            e.printStackTrace();
            throw e;
        }finally {
            if(jc!=null){Helper.unlock(jc);}
            PG.auditPerformanceMetricsStop(uuid);
        }
        throw new Exception("Error occured while fetching requested information");
    }
/**
 * Same pattern, returning the sort columns for the dialect. The annotation only silences compiler
 * warnings and has no effect at run time.
 */
@SuppressWarnings("unused")
	
	public List<String> dGetSortColumns(String token, String user, String connection_name, String dialect, String catalog, String schema, String table) throws Exception {
		String uuid=PG.auditPerformanceMetricsStart(token);
		JdbcConnection jc=null;
		try {
			MessageContext mc = wsContext.getMessageContext();
			if (Helper.isValidToken(token))
			{
				jc=PG.jdbcConnectionManager.getJdbcConnection(connection_name);
				return jc.dGetSortColumns(DBTypes.valueOf(dialect), catalog, schema, table);
			}else
			{
				exception(user, "Invalid Session, USER: "+user, mc);
				exception(user, "Invalid Session, USER: "+user, mc);
			}
		}catch(Exception e) {
			e.printStackTrace();
			throw e;
		}finally {
			if (jc!=null) Helper.unlock(jc);
			PG.auditPerformanceMetricsStop(uuid);
		}
		throw new Exception("Error occured while fetching requested information");
	}
	/**
	 * Same pattern, returning the pseudo columns the connection reports for the dialect.
	 */
	public List<String> dGetPseudoColumns(String token, String user, String connection_name, String dialect, String catalog, String schema, String table) throws Exception {
		String uuid=PG.auditPerformanceMetricsStart(token);
		JdbcConnection jc=null;
		try {
			MessageContext mc = wsContext.getMessageContext();
			if (Helper.isValidToken(token))
			{
				jc=PG.jdbcConnectionManager.getJdbcConnection(connection_name);
				return jc.dGetPseudoColumns(DBTypes.valueOf(dialect), catalog, schema, table);
			}else
			{
				exception(user, "Invalid Session, USER: "+user, mc);
				exception(user, "Invalid Session, USER: "+user, mc);
			}
		}catch(Exception e) {
			e.printStackTrace();
			throw e;
		}finally {
			if (jc!=null) Helper.unlock(jc);
			PG.auditPerformanceMetricsStop(uuid);
		}
		throw new Exception("Error occured while fetching requested information");
	}	
	
	/**
	 * Same pattern; returns the list that dGetUniqueRowCount builds for the table, as strings.
	 */
	public List<String> dGetUniqueRowCount(String token, String user, String connection_name, String dialect, String catalog, String schema, String table) throws Exception {
		String uuid=PG.auditPerformanceMetricsStart(token);
		JdbcConnection jc=null;
		try {
			MessageContext mc = wsContext.getMessageContext();
			if (Helper.isValidToken(token))
			{
				jc=PG.jdbcConnectionManager.getJdbcConnection(connection_name);
				return jc.dGetUniqueRowCount(DBTypes.valueOf(dialect), catalog, schema, table);
			}else
			{
				exception(user, "Invalid Session, USER: "+user, mc);
				exception(user, "Invalid Session, USER: "+user, mc);
			}
		}catch(Exception e) {
			e.printStackTrace();
			throw e;
		}finally {
			if (jc!=null) Helper.unlock(jc);
			PG.auditPerformanceMetricsStop(uuid);
		}
		throw new Exception("Error occured while fetching requested information");
	}
	
	/**
	 * Returns the preview statement text built by the connection for the dialect and limit,
	 * without running it.
	 */
	public String dGetPreviewQuery(String token, String user, String connection_name, String dialect, String catalog, String schema, String table, int limit) throws Exception {
		String uuid=PG.auditPerformanceMetricsStart(token);
		JdbcConnection jc=null;
		try {
			MessageContext mc = wsContext.getMessageContext();
			if (Helper.isValidToken(token))
			{
				jc=PG.jdbcConnectionManager.getJdbcConnection(connection_name);
				return jc.dGetPreviewQuery(DBTypes.valueOf(dialect), catalog, schema, table, limit);
			}else
			{
				exception(user, "Invalid Session, USER: "+user, mc);
				exception(user, "Invalid Session, USER: "+user, mc);
			}
		}catch(Exception e) {
			e.printStackTrace();
			throw e;
		}finally {
			if (jc!=null) Helper.unlock(jc);
			PG.auditPerformanceMetricsStop(uuid);
		}		
		throw new Exception("Error occured while fetching requested information");
	}
	
	/**
	 * Returns the dialect-specific limit condition built by the connection for the given limit, as
	 * text.
	 */
	public String dGetLimitWhereCondition(String token, String user, String connection_name, String dialect, int limit) throws Exception {
		String uuid=PG.auditPerformanceMetricsStart(token);
		JdbcConnection jc=null;
		try {
			MessageContext mc = wsContext.getMessageContext();
			if (Helper.isValidToken(token))
			{
				jc=PG.jdbcConnectionManager.getJdbcConnection(connection_name);
				return jc.dGetLimitWhereCondition(DBTypes.valueOf(dialect), limit);
			}else
			{
				exception(user, "Invalid Session, USER: "+user, mc);
				exception(user, "Invalid Session, USER: "+user, mc);
			}
		}catch(Exception e) {
			e.printStackTrace();
			throw e;
		}finally {
			if (jc!=null) Helper.unlock(jc);
			PG.auditPerformanceMetricsStop(uuid);
		}		
		throw new Exception("Error occured while fetching requested information");
	}
	
	/**
	 * Trims each entry and normalises it with Helper.getProperAttributeNameLower, keeping the
	 * input order; a null entry in the list throws.
	 */
	public List<String> getProperAttributeNameLowerList(String token, String user, List<String> inputList) throws Exception {
		String uuid=PG.auditPerformanceMetricsStart(token);
		try {
			MessageContext mc = wsContext.getMessageContext();
			if (Helper.isValidToken(token))
			{
				List<String> output=new ArrayList<String>();
				for(String str: inputList) output.add(Helper.getProperAttributeNameLower(str.trim()));
				return output;
			}else
			{
				exception(user, "Invalid Session, USER: "+user, mc);
				exception(user, "Invalid Session, USER: "+user, mc);
			}
		}catch(Exception e) {
			e.printStackTrace();
			throw e;
		}finally {
			PG.auditPerformanceMetricsStop(uuid);
		}		
		throw new Exception("Error occured while fetching requested information");
	}
	
	/**
	 * Splits a comma-separated list and returns the proper lowercase attribute
	 * name for each trimmed entry.
	 */
	public List<String> getProperAttributeNameLowerCSV(String token, String user, String inputList) throws Exception {
		String uuid=PG.auditPerformanceMetricsStart(token);
		try {
			MessageContext mc = wsContext.getMessageContext();
			if (Helper.isValidToken(token))
			{
				List<String> output=new ArrayList<String>();
				// split(",") drops trailing empty entries, so a,b, gives two names, while a,,b
				// passes an empty middle entry to Helper.
				for(String str: inputList.split(",")) output.add(Helper.getProperAttributeNameLower(str.trim()));
				return output;
			}else
			{
				exception(user, "Invalid Session, USER: "+user, mc);
				exception(user, "Invalid Session, USER: "+user, mc);
			}
		}catch(Exception e) {
			e.printStackTrace();
			throw e;
		}finally {
			PG.auditPerformanceMetricsStop(uuid);
		}		
		throw new Exception("Error occured while fetching requested information");
	}
	
	/**
	 * The single-value form: the input is trimmed and normalised in the same way as each list
	 * entry.
	 */
	public String getProperAttributeNameLower(String token, String user, String inputString) throws Exception {
		String uuid=PG.auditPerformanceMetricsStart(token);
		try {
			MessageContext mc = wsContext.getMessageContext();
			if (Helper.isValidToken(token))
			{
				return Helper.getProperAttributeNameLower(inputString.trim());
			}else
			{
				exception(user, "Invalid Session, USER: "+user, mc);
				exception(user, "Invalid Session, USER: "+user, mc);
			}
		}catch(Exception e) {
			e.printStackTrace();
			throw e;
		}finally {
			PG.auditPerformanceMetricsStop(uuid);
		}		
		throw new Exception("Error occured while fetching requested information");
	}
	
	//File Operations for Configuration Parameters - START
	/**
	 * Read File Content from Metadata
	 * @param platform_file_name
	 */
	public String getConfigFileContent(String token, String user, String platform_file_name) throws Exception {
		// Resolves platform_file_name under MAESTRO_ENGINE_HOME/server/pgsql/metadata/integrators,
		// refuses paths that Helper.isInsideFolder places outside that folder, and returns the
		// file whole as text.
		String uuid=PG.auditPerformanceMetricsStart(token);
		try {
			MessageContext mc = wsContext.getMessageContext();
			if (Helper.isValidToken(token))
			{
				String template = Helper.getEnvironmentValue("MAESTRO_ENGINE_HOME")+"/"+"server/pgsql/metadata/integrators/"+platform_file_name;
				File f = new File(template);
				if(Helper.isInsideFolder(Helper.getEnvironmentValue("MAESTRO_ENGINE_HOME")+"/"+"server/pgsql/metadata/integrators", f) == false){
					throw new Exception("Invalid file name: " + platform_file_name);
				}
				if(f.exists() == false){
					throw new Exception("Configuration does not exists: " + platform_file_name);
				}else{
					return FileUtils.readFileToString(f, Charset.defaultCharset());
				}
			}else
			{
				exception(user, "Invalid Session, USER: "+user, mc);
				exception(user, "Invalid Session, USER: "+user, mc);
			}
		}catch(Exception e) {
			e.printStackTrace();
			throw e;
		}finally {
			PG.auditPerformanceMetricsStop(uuid);
		}		
		throw new Exception("Error occured while fetching requested information");
		//File Operations for Configuration Parameters - END
	}
	
	
	/**
	 * Sleeps for seconds_value seconds, not a fixed 60, holding the request thread the whole time;
	 * no token is required.
	 */
	public String sleep60Seconds(int seconds_value){
		Helper.sleepSeconds(seconds_value);
		return "Slept "+seconds_value+" seconds";
	}
	

	/**
	 * Sets Maestro License Data in local file system
	 */
	public boolean setMaestroLicense(String arg_data){
		// Takes no token. It replaces license.txt under MAESTRO_ENGINE_HOME with arg_data in the
		// default charset, and any failure returns false instead of throwing.
		try{
			File f = new File(Helper.getEnvironmentValue("MAESTRO_ENGINE_HOME")+"/"+"license.txt");
			if(f.exists()){
				f.delete();
			}
			FileUtils.writeStringToFile(f, arg_data, Charset.defaultCharset());
			return true;
		}catch(Exception e){
			return false;
		}
	}
	
	/**
	 * Get Maestro License Data from local file system
	 */
	public String getMaestroLicense() throws Exception{
		// Any read failure is reported with the same does-not-exist message, so an unreadable file
		// looks the same to the caller as a missing one.
		File f = new File(Helper.getEnvironmentValue("MAESTRO_ENGINE_HOME")+"/"+"license.txt");
		try{
			if(f.exists() == false){
				throw new Exception("License file does not exist: " + f.getAbsolutePath());
			}
			return FileUtils.readFileToString(f, Charset.defaultCharset());
		}catch(Exception e){
			throw new Exception("License file does not exist: " + f.getAbsolutePath());
		}
	}
	
	//createDQGroup
	public boolean createDQGroup(String token, String user, String group_name, String src_connection, String src_catalog, String src_schema, String src_sql_template, String tgt_connection, String tgt_catalog, String tgt_schema, String tgt_sql_template) throws Exception {
		// Inserts a group into metrics.dq_group_schema with an id from metrics.seq_dq_group and
		// returns true whenever no exception occurred. No performance metrics are recorded here.
		JdbcConnection jc = null;
		PreparedStatement ps = null;
		try{
			MessageContext mc = wsContext.getMessageContext();
			if(Helper.isValidToken(token) == false){
				exception(user, "Invalid Session, USER: "+user, mc);
			}else{
				jc=PG.jdbcConnectionManager.getJdbcConnection("ABC");
				String sql = "INSERT INTO metrics.dq_group_schema"
				+"\n"
				+"(dq_group_id, dq_group_name, src_connection, src_catalog, src_schema, src_sql_template, tgt_connection, tgt_catalog, tgt_schema, tgt_sql_template)"
				+"\n"
				+"VALUES(nextval('metrics.seq_dq_group'), ?, ?, ?, ?, ?, ?, ?, ?, ?)";
				ps = jc.connection.prepareStatement(sql);
				ps.setString(1, group_name);
				ps.setString(2, src_connection);
				ps.setString(3, src_catalog);
				ps.setString(4, src_schema);
				ps.setString(5, src_sql_template);
				ps.setString(6, tgt_connection);
				ps.setString(7, tgt_catalog);
				ps.setString(8, tgt_schema);
				ps.setString(9, tgt_sql_template);
				ps.executeUpdate();
			}
		}catch(Exception e){
			e.printStackTrace();
			throw e;
		}finally{
			Helper.dispose(ps);
			Helper.unlock(jc);
		}
		return true;
	}
	
	
	//modifyDQGroup
	public boolean modifyDQGroup(String token, String user, String group_id, String group_name, String src_connection, String src_catalog, String src_schema, String src_sql_template, String tgt_connection, String tgt_catalog, String tgt_schema, String tgt_sql_template) throws Exception {
		// Updates the group named by group_id and stamps update_ts with now(). The id arrives as
		// text and is parsed with Long.parseLong, so a non-numeric id throws before the update,
		// and an id that matches no row still returns true.
		JdbcConnection jc = null;
		PreparedStatement ps = null;
		try{
			MessageContext mc = wsContext.getMessageContext();
			if(Helper.isValidToken(token) == false){
				exception(user, "Invalid Session, USER: "+user, mc);
			}else{
				jc=PG.jdbcConnectionManager.getJdbcConnection("ABC");
				String sql = "UPDATE metrics.dq_group_schema"
				+"\n"
				+"SET dq_group_name=?,src_connection=?,src_catalog=?,src_schema=?,src_sql_template=?,tgt_connection=?,tgt_catalog=?,tgt_schema=?,tgt_sql_template=?,update_ts=now()"
				+"\n"
				+"WHERE dq_group_id=?";
				ps = jc.connection.prepareStatement(sql);
				ps.setString(1, group_name);
				ps.setString(2, src_connection);
				ps.setString(3, src_catalog);
				ps.setString(4, src_schema);
				ps.setString(5, src_sql_template);
				ps.setString(6, tgt_connection);
				ps.setString(7, tgt_catalog);
				ps.setString(8, tgt_schema);
				ps.setString(9, tgt_sql_template);
				ps.setLong(10, Long.parseLong(group_id));
				ps.executeUpdate();
			}
		}catch(Exception e){
			e.printStackTrace();
			throw e;
		}finally{
			Helper.dispose(ps);
			Helper.unlock(jc);
		}
		return true;
	}
	
	
	//dGetColumnsMetrics
	public List<String> dGetColumnsMetrics(String token, String user, String connection_name, String catalog, String schema, String[] tables) throws Exception {
		// Returns the column metrics the named connection builds for the given tables; nothing
		// here checks permission on the connection, and no metrics entry is recorded.
		JdbcConnection jc=null;
		try {
			MessageContext mc = wsContext.getMessageContext();
			if (Helper.isValidToken(token))
			{
				jc=PG.jdbcConnectionManager.getJdbcConnection(connection_name);
				return jc.dGetColumnsMetrics(catalog, schema, tables);
			}else
			{
				exception(user, "Invalid Session, USER: "+user, mc);
			}
		}catch(Exception e) {
			e.printStackTrace();
			throw e;
		}finally {
			Helper.unlock(jc);
		}
		throw new Exception("Error occured while fetching requested information");
	}
	
	
	//upsertDQDefinition
	public boolean upsertDQDefinition(String token, String user, long dq_id, String dq_group_id, String dq_type, String dq_name, String src_table, String src_column, String src_expression, String src_query, String src_filter_condition, String tgt_table, String tgt_column, String tgt_expression, String tgt_query, String tgt_filter_condition) throws Exception {
		// Decides by a case-insensitive count of definitions with the same name, read through the
		// sqlmaestro database. A count of 0 inserts with a new id from metrics.seq_dq_id, ignoring
		// dq_id. A count of exactly 1 with dq_id greater than 0 updates row dq_id. Anything else
		// returns false, so an existing name sent with dq_id 0 returns false instead of creating a
		// duplicate.
		JdbcConnection jc=null;
		PreparedStatement ps = null;
		try {
			MessageContext mc = wsContext.getMessageContext();
			if (!Helper.isValidToken(token)){
				exception(user, "Invalid Session, USER: "+user, mc);
				return false;
			}
			
			jc=PG.jdbcConnectionManager.getJdbcConnection("ABC");
			String sql_insert = "INSERT INTO metrics.dq_definition"
			+"\n"
			+"(dq_id, dq_group_id, dq_type, dq_name, src_table, src_column, src_expression, src_query, src_filter_condition, tgt_table, tgt_column, tgt_expression, tgt_query, tgt_filter_condition)"
			+"\n"
			+"VALUES(nextval('metrics.seq_dq_id'), ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
			
			String sql_update = "UPDATE metrics.dq_definition"
			+"\n"
			+"SET dq_group_id=?, dq_type=?, dq_name=?, src_table=?, src_column=?, src_expression=?, src_query=?, src_filter_condition=?, tgt_table=?, tgt_column=?, tgt_expression=?, tgt_query=?, tgt_filter_condition=?, update_ts=now()"
			+"\n"
			+"WHERE dq_id=?";
			
			// single quotes in the name are doubled so it stays one string literal
			long cnt = jc.getQueryValueLong("sqlmaestro","select count(*) from metrics.dq_definition where lower(dq_name)=lower('"+(dq_name == null ? null : dq_name.replace("'", "''"))+"')");
			if(cnt == 0){
				//insert
				ps = jc.connection.prepareStatement(sql_insert);
				// dq_group_id arrives as text and is parsed into a long; a non-numeric value
				// throws before anything is written.
				ps.setLong(1, Long.parseLong(dq_group_id));
				ps.setString(2, dq_type);
				ps.setString(3, dq_name);
				ps.setString(4, src_table);
				ps.setString(5, src_column);
				ps.setString(6, src_expression);
				ps.setString(7, src_query);
				ps.setString(8, src_filter_condition);
				ps.setString(9, tgt_table);
				ps.setString(10, tgt_column);
				ps.setString(11, tgt_expression);
				ps.setString(12, tgt_query);
				ps.setString(13, tgt_filter_condition);
				ps.executeUpdate();
				return true;
			}else if(cnt == 1 && dq_id > 0){
				//update
				ps = jc.connection.prepareStatement(sql_update);
				ps.setLong(1, Long.parseLong(dq_group_id));
				ps.setString(2, dq_type);
				ps.setString(3, dq_name);
				ps.setString(4, src_table);
				ps.setString(5, src_column);
				ps.setString(6, src_expression);
				ps.setString(7, src_query);
				ps.setString(8, src_filter_condition);
				ps.setString(9, tgt_table);
				ps.setString(10, tgt_column);
				ps.setString(11, tgt_expression);
				ps.setString(12, tgt_query);
				ps.setString(13, tgt_filter_condition);
				ps.setLong(14, dq_id);
				ps.executeUpdate();
				return true;
			}else{
				return false;
			}
		}catch(Exception e) {
			e.printStackTrace();
			throw e;
		}finally {
			Helper.dispose(ps);
			Helper.unlock(jc);
		}
	}
	
	
	/**
	 * Builds multi-row PostgreSQL INSERT ... VALUES statements, at most 1000
	 * rows each, from the rows of the given table (optionally filtered, ordered
	 * and limited). The target is written as the quoted schema and table name.
	 * Columns with a sequence, timestamp or auto-increment default replay that
	 * default instead of the value read.
	 */
	public List<String> getAuditDataInsertStatements(String token, String user, String connection_name, String catalog, String schema, String table, String order_columns_csv, String filter_condition, int limit) throws Exception {
		JdbcConnection jc=null;
		ResultSet rs = null;
		try {
			MessageContext mc = wsContext.getMessageContext();
			if (Helper.isValidToken(token))
			{
				List<String> output = new ArrayList<String>();
				// The ABC connection skips the permission check; every other name must pass
				// Helper.isConnectionPermitted.
				if (!Helper.match(connection_name, "ABC") && !Helper.isConnectionPermitted(token, user, connection_name)) {
					throw new Exception("Not authorized for connection: " + connection_name);
				}
				jc=PG.jdbcConnectionManager.getJdbcConnection(connection_name);
				jc.connect(catalog);
				// Column defaults of the source table, read through the standard
				// JDBC metadata API; columns with a replayable default keep it.
				Map<String, String> columnReplayDefaults = new HashMap<String, String>();
				ResultSet colRs = null;
				try {
					// getColumns with a null column pattern returns every column of the table;
					// COLUMN_DEF and IS_AUTOINCREMENT are standard JDBC metadata fields.
					colRs = jc.connection.getMetaData().getColumns(catalog, schema, table, null);
					while (colRs.next()) {
						String replay = auditReplayDefault(colRs.getString("COLUMN_DEF"), colRs.getString("IS_AUTOINCREMENT"));
						if (replay != null) columnReplayDefaults.put(colRs.getString("COLUMN_NAME"), replay);
					}
				} finally {
					Helper.dispose(colRs);
				}
				String orderColumns = "";
				// order_columns_csv is required: each name is trimmed and passed through
				// Helper.dQuoteStr before joining, so id, created_at becomes two quoted names
				// separated by a comma, and a null value throws.
				for (String orderColumn : order_columns_csv.split(","))
					orderColumns += (orderColumns.isEmpty() ? "" : ",") + Helper.dQuoteStr(orderColumn.trim());
				if(Helper.isNullOrEmptyStr(filter_condition))
				{
					// limit is appended as a number, and filter_condition in the branch below is
					// placed after where exactly as given.
					rs = jc.getResultSet("select * from " + Helper.dQuoteStr(schema) + "." + Helper.dQuoteStr(table) + " order by " + orderColumns + " limit "+limit);
				}else{
					rs = jc.getResultSet("select * from " + Helper.dQuoteStr(schema) + "." + Helper.dQuoteStr(table) + " where " + filter_condition + " order by " + orderColumns + " limit "+limit);
				}

				ResultSetMetaData rsmd = rs.getMetaData();
				int columnCount = rsmd.getColumnCount();
				// The arrays are sized columnCount + 1 so they can be indexed from 1, like JDBC
				// columns; slot 0 is unused.
				int[] columnTypes = new int[columnCount + 1];
				String[] columnReplay = new String[columnCount + 1];
				StringBuilder columnList = new StringBuilder();
				for(int i=1; i<=columnCount; i++)
				{
					String columnName = rsmd.getColumnName(i);
					columnTypes[i] = rsmd.getColumnType(i);
					// Replay defaults are looked up by the result-set column name, so a default
					// applies only when that name matches the metadata's COLUMN_NAME exactly.
					columnReplay[i] = columnReplayDefaults.get(columnName);
					if(i>1) columnList.append(",");
					columnList.append(Helper.dQuoteStr(columnName));
				}

				// The column list is built once from the result metadata and reused for every
				// statement.
				String insertPrefix = "INSERT INTO " + Helper.dQuoteStr(schema) + "." + Helper.dQuoteStr(table) + " (" + columnList + ") VALUES\n";
				int batchSize = 1000;
				StringBuilder batch = new StringBuilder();
				int rowsInBatch = 0;
				while(rs.next())
				{
					// The first row of a batch starts with the INSERT prefix; each later row is
					// joined with a comma and a newline.
					if(rowsInBatch == 0)
						batch.append(insertPrefix);
					else
						batch.append(",\n");
					batch.append("(");
					for(int i=1; i<=columnCount; i++)
					{
						if(i>1) batch.append(",");
						if(columnReplay[i] != null)
							batch.append(columnReplay[i]);
						else
							batch.append(toPgLiteral(rs, i, columnTypes[i]));
					}
					batch.append(")");
					rowsInBatch++;
					// For example, 2,500 rows give three statements of 1,000, 1,000 and 500 rows,
					// each ending with a semicolon; zero rows give an empty list.
					if(rowsInBatch >= batchSize)
					{
						batch.append(";");
						output.add(batch.toString());
						batch.setLength(0);
						rowsInBatch = 0;
					}
				}
				// Flushes the last, partial batch; after an exact multiple of 1,000 rows it is
				// empty and skipped.
				if(rowsInBatch > 0)
				{
					batch.append(";");
					output.add(batch.toString());
				}
				return output;
			}else
			{
				exception(user, "Invalid Session, USER: "+user, mc);
			}
		}catch(Exception e) {
			e.printStackTrace();
			throw e;
		}finally {
			Helper.unlock(jc);
			Helper.dispose(rs);
		}
		throw new Exception("Error occured while fetching requested information");
	}
	 
	
	/**
	 * Returns the expression to replay for a column instead of its value: a
	 * sequence or timestamp default as written, DEFAULT for an auto-increment
	 * column, or null when the value itself is used.
	 */
	private static String auditReplayDefault(String columnDefault, String isAutoIncrement) {
		// The checks run in order. A default that contains nextval( wins first, then a default
		// that starts with one of the listed time functions, and only when neither applies is
		// IS_AUTOINCREMENT consulted. So a default of now() returns now(), while a plain default
		// of 0 returns null unless the column is auto-increment.
		if (columnDefault != null) {
			String def = columnDefault.trim();
			String low = def.toLowerCase();
			// Sequence-backed default: replay the sequence call itself.
			if (low.contains("nextval(")) return def;
			// Timestamp and date defaults are replayed as written.
			if (low.startsWith("now()") || low.startsWith("current_timestamp") || low.startsWith("current_date")
					|| low.startsWith("current_time") || low.startsWith("localtimestamp") || low.startsWith("localtime")
					|| low.startsWith("clock_timestamp(") || low.startsWith("statement_timestamp(")
					|| low.startsWith("transaction_timestamp("))
				return def;
		}
		// Auto-increment columns are replayed through DEFAULT.
		if ("YES".equalsIgnoreCase(isAutoIncrement)) return "DEFAULT";
		return null;
	}

	/**
	 * Renders a column value as a PostgreSQL literal for a multi-row VALUES list.
	 * Numerics/booleans are emitted bare, binary types as decode(hex,'hex'), and
	 * everything else as a quoted string with single quotes doubled.
	 */
	private static String toPgLiteral(ResultSet rs, int colIndex, int sqlType) throws Exception {
		Object value = rs.getObject(colIndex);
		// Either test yields the NULL keyword, so no type-specific rendering runs for a missing
		// value.
		if(value == null || rs.wasNull()) return "NULL";
		switch(sqlType) {
			case java.sql.Types.NUMERIC:
			case java.sql.Types.DECIMAL:
			case java.sql.Types.INTEGER:
			case java.sql.Types.SMALLINT:
			case java.sql.Types.TINYINT:
			case java.sql.Types.BIGINT:
			case java.sql.Types.FLOAT:
			case java.sql.Types.DOUBLE:
			case java.sql.Types.REAL:
				// Numbers use the toString of the driver's object, so a BigDecimal 12.50 stays
				// 12.50, while a large Double may print in exponent form such as 1.0E10, which
				// PostgreSQL also reads as a number.
				return value.toString();
			case java.sql.Types.BOOLEAN:
			case java.sql.Types.BIT:
				// Both boolean-like types are read through getBoolean and written as the keywords
				// TRUE or FALSE.
				return rs.getBoolean(colIndex) ? "TRUE" : "FALSE";
			case java.sql.Types.BINARY:
			case java.sql.Types.VARBINARY:
			case java.sql.Types.LONGVARBINARY:
			case java.sql.Types.BLOB:
				byte[] bytes = rs.getBytes(colIndex);
				StringBuilder hex = new StringBuilder("decode('");
				// Each byte becomes two lower-case hex digits, negative bytes included, so bytes
				// 0x0A and 0xFF give decode('0aff','hex').
				for(byte b: bytes) hex.append(String.format("%02x", b));
				hex.append("','hex')");
				return hex.toString();
			default:
				// Everything else, dates and timestamps included, goes through getString and is
				// quoted with each single quote doubled, so it's becomes 'it''s'.
				return "'" + rs.getString(colIndex).replace("'", "''") + "'";
		}
	}

	
	
	
}
