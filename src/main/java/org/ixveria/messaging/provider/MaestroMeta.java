package org.ixveria.messaging.provider;

import jakarta.annotation.Resource;
import jakarta.jws.WebService;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.xml.ws.WebServiceContext;
import jakarta.xml.ws.handler.MessageContext;
import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import org.ixveria.engine.metadata.DriverObject;
import org.ixveria.share.Helper;
import org.ixveria.share.JdbcConnection;
import org.ixveria.share.PG;

@WebService
public class MaestroMeta {
    @Resource
    WebServiceContext wsContext;

    private String audit(String user_id, String type, String message, MessageContext mc) {
        JdbcConnection jc = null;
        PreparedStatement ps = null;
        try {
            jc = PG.jdbcConnectionManager.getJdbcConnection("ABC");
            Helper.stdInfo(user_id + ", " + type + ", " + message);
            String msg = "EMPTY";
            if (message.length() >= 512) {
                msg = message.substring(0, 511);
            } else
                msg = message;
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
            Helper.dispose(ps);
            Helper.unlock(jc);
        }
        return message;
    }

    private void info(String user_id, String message, MessageContext mc) {
        audit(user_id, "INFO", message, mc);
    }

    private void error(String user_id, String message, MessageContext mc) {
        audit(user_id, "ERROR", message, mc);
    }

    private void exception(String user_id, String message, MessageContext mc) throws Exception {
        audit(user_id, "EXCEPTION", message, mc);
        throw new Exception(message);
    }

    public String authenticateV2(String user, String password, String clientHost, String clientMac, String clientUser) throws Exception {
        String guid = null;
        String uuid = "";
        try {
            Helper.stdInfo("javax.net.ssl.trustStore", System.getProperty("javax.net.ssl.trustStore"));
            MessageContext mc = wsContext.getMessageContext();
            guid = Helper.getGuid();
            info(user, "Auth Requested", mc);
            uuid = PG.auditPerformanceMetricsStart(guid);
            Helper.eventLogResource_Service(this, "authenticateV2", "ClientHost: " + clientHost + ", ClientMAC: " + clientMac + ", ClientUser: " + clientUser + ", AuthUser: " + user, guid);
            if (!Helper.match(user, "eltmaestro") && !Helper.isMaster()) {
                exception(user, "User connection is restricted to master node only. Please connect to master Maestro Server. This is not a master server.", mc);
            }
            if (Helper.registerToken(user, password, guid)) {
                info(user, "Session Started: " + guid, mc);
                return guid;
            } else {
                if (!Helper.serviceInitialized) exception("SYSTEM", "Audit database is not initialized properly...", mc);
                else if (PG.isUserLocked(user)) exception(user, "User is locked, USER: " + user, mc);
                else exception(user, "Invalid Credentials Exception, USER: " + user, mc);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            PG.auditPerformanceMetricsStop(uuid);
        }
        return guid;
    }

    public boolean isAdmin(String token, String user) throws Exception {
        MessageContext mc;
        String uuid = PG.auditPerformanceMetricsStart(token);
        try {
            mc = wsContext.getMessageContext();
            if (!Helper.isValidToken(token))
                exception(user, "Invalid Session, USER: " + user, mc);
            else
                return Helper.isAdmin(user);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            PG.auditPerformanceMetricsStop(uuid);
        }
        return false;
    }

    public String[] getJdbcDrivers(String token, String user) throws Exception {
        String uuid = PG.auditPerformanceMetricsStart(token);
        try {
            MessageContext mc = wsContext.getMessageContext();
            if (!Helper.isValidToken(token)) {
                exception(user, "Invalid Session, USER: " + user, mc);
            } else {
                File f = new File(PG.ABCJDBCDIR);
                String[] files = f.list();
                if (files != null) return files;
            }
            throw new Exception("JDBC Driver List Is Empty...");
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            PG.auditPerformanceMetricsStop(uuid);
        }
    }

    public String getAbcQueryResult(String token, String user, String query) throws Exception {
        String uuid = PG.auditPerformanceMetricsStart(token);
        try {
            MessageContext mc = wsContext.getMessageContext();
            if (!Helper.isValidToken(token)) {
                exception(user, "Invalid Session, USER: " + user, mc);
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

    public Long executeAbcQuery(String token, String user, String query) throws Exception {
        String uuid = PG.auditPerformanceMetricsStart(token);
        JdbcConnection jc = null;
        ResultSet rs = null;
        try {
            MessageContext mc = wsContext.getMessageContext();
            if (!Helper.isValidToken(token)) {
                exception(user, "Invalid Session, USER: " + user, mc);
                throw new Exception("Unknown Request...");
            } else {
                jc = PG.jdbcConnectionManager.getJdbcConnection("ABC");
                long count = jc.executeUpdate(query);
                return count;
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            Helper.dispose(rs);
            Helper.unlock(jc);
            PG.auditPerformanceMetricsStop(uuid);
        }
    }

    public boolean executeJdbcQuery(String token, String user, String connection_id, String catalog, String query) throws Exception {
        String uuid = PG.auditPerformanceMetricsStart(token);
        try {
            MessageContext mc = wsContext.getMessageContext();
            if (!Helper.isValidToken(token)) {
                exception(user, "Invalid Session, USER: " + user, mc);
                throw new Exception("Unknown Request...");
            } else {
                JdbcConnection jc = PG.jdbcConnectionManager.getJdbcConnection(connection_id);
                try {
                    jc.execute(catalog, query);
                    return true;
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    Helper.unlock(jc);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            PG.auditPerformanceMetricsStop(uuid);
        }
        return false;
    }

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

    public boolean jdbcConnectionTest(String token, String user, String connection_id) throws Exception {
        String uuid = PG.auditPerformanceMetricsStart(token);
        String agent_id = "";
        String session_id = "";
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
                Future<Boolean> future = exec.submit(new Callable<Boolean>() {
                    public Boolean call() throws Exception {
                        JdbcConnection c = PG.jdbcConnectionManager.getJdbcConnection(cid);
                        jcHolder[0] = c;
                        return c.testConnection();
                    }
                });
                try {
                    return future.get(45, TimeUnit.SECONDS);
                } catch (TimeoutException te) {
                    future.cancel(true);
                    throw new Exception("Connection test timed out after 45 seconds (host unreachable?) for: " + connection_id);
                } catch (ExecutionException ee) {
                    Throwable cause = ee.getCause();
                    if (cause instanceof Exception) throw (Exception) cause;
                    throw new Exception(cause);
                } finally {
                    exec.shutdownNow();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            if (jcHolder[0] != null) Helper.unlock(jcHolder[0]);
            PG.auditPerformanceMetricsStop(uuid);
        }
    }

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
                    List<String> retArray = PG.getQueryValueStringList("select database_name from public.t_jdbc_database where lower(driver_name) = lower('" + String.valueOf(driver.jarFile).replace("'", "''") + "') order by lower(database_name)", "database_name");
                    return retArray.toArray(new String[retArray.size()]);
                } else {
                    jc = PG.jdbcConnectionManager.getJdbcConnection(connection_id);
                    listResult = jc.getMPPCatalogNames(job_type);
                    return listResult.toArray(new String[listResult.size()]);
                }
            }
        } catch (Exception e) {
            Helper.unlock(jc);
            e.printStackTrace();
            throw e;
        } finally {
            PG.auditPerformanceMetricsStop(uuid);
        }
    }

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
                    List<String> retArray = PG.getQueryValueStringList("select table_name from public.t_jdbc_table where lower(driver_name) = lower('" + String.valueOf(driver.jarFile).replace("'", "''") + "') and lower(database_name) = lower('" + String.valueOf(database).replace("'", "''") + "') and lower(schema_name) = lower('" + String.valueOf(schema).replace("'", "''") + "') order by lower(table_name)", "table_name");
                    return retArray.toArray(new String[retArray.size()]);
                } else {
                    jc = PG.jdbcConnectionManager.getJdbcConnection(connection_id);
                    jc.connect(database);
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

}
