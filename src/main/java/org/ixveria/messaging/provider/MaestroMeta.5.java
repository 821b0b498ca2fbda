package org.ixveria.messaging.provider;

import jakarta.annotation.Resource;
import jakarta.jws.WebService;
import jakarta.xml.ws.WebServiceContext;
import jakarta.xml.ws.handler.MessageContext;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.ixveria.share.Helper;
import org.ixveria.share.JdbcConnection;
import org.ixveria.share.MaestroCompressor;
import org.ixveria.share.PG;
import org.ixveria.util.FilePointers;

@WebService
public class MaestroMeta {
    @Resource
    WebServiceContext wsContext;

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

    public long deployControlTest(String token, String user, long control_test_id, String control_test_nm, String control_test_desc, String control_test_type_cd, double control_test_tolerance, String expected_value_query, String actual_value_query, String expected_query_connection, String actual_query_connection) throws Exception {
        String uuid = PG.auditPerformanceMetricsStart(token);
        try {
            final String query;
            long controlTestId = control_test_id;


            Helper.eventLogResource_Service(this, "deployControlTest", control_test_nm, token);


            if (controlTestId == 0) {
                query = "select nextval('seq_control_test_id') as control_test_id";
                controlTestId = PG.getQueryValueInt(query, "control_test_id");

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

            MessageContext mc = wsContext.getMessageContext();

            if (!Helper.isValidToken(token)) {
                exception(user, "Invalid Session, USER: " + user, mc);
                exception(user, "Invalid Session, USER: " + user, mc);

                return 0;
            } else {
                return 0;
            }


        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            PG.auditPerformanceMetricsStop(uuid);
        }
    }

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

    public String clientTest() {
        if (!Helper.serviceInitialized) {
            Helper.startServices();
        }


        return "Server Says Hello";
    }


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


    public byte[] getMaestrJdbcFile(String token, String user, String file_name) throws Exception {
        String uuid = PG.auditPerformanceMetricsStart(token);

        try {
            MessageContext mc = wsContext.getMessageContext();
            if (!Helper.isValidToken(token)) {

                exception(user, "Invalid Session, USER: " + user, mc);

                throw new Exception("Unknown Request...");
            }

            File file = new File(PG.ABCJDBCDIR + File.separator + file_name);
            FileInputStream fis = new FileInputStream(file);
            BufferedInputStream inputStream = new BufferedInputStream(fis);
            byte[] fileBytes = new byte[(int) file.length()];
            inputStream.read(fileBytes);
            inputStream.close();
            return fileBytes;

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {

            PG.auditPerformanceMetricsStop(uuid);
        }


    }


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


    public void setBatchWmHigh(String token, String user, long batch_run_number, String value) throws Exception {
        String uuid = PG.auditPerformanceMetricsStart(token);


        try {
            MessageContext mc = wsContext.getMessageContext();
            if (!Helper.isValidToken(token)) {
                exception(user, "Invalid Session, USER: " + user, mc);


            } else {
                PG.setHighWatermarkValueBatch(batch_run_number, value);
            }
            throw new Exception("Unknown Request...");

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            PG.auditPerformanceMetricsStop(uuid);
        }
    }


    public void setBatchWmLow(String token, String user, long batch_run_number, String value) throws Exception {
        String uuid = PG.auditPerformanceMetricsStart(token);


        try {
            MessageContext mc = wsContext.getMessageContext();
            if (!Helper.isValidToken(token)) {
                exception(user, "Invalid Session, USER: " + user, mc);


            } else {
                PG.setLowWatermarkValueBatch(batch_run_number, value);
            }
            throw new Exception("Unknown Request...");

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            PG.auditPerformanceMetricsStop(uuid);
        }

    }


    public void setJobWmHigh(String token, String user, long batch_run_number, long job_id, String value) throws Exception {
        String uuid = PG.auditPerformanceMetricsStart(token);


        try {
            MessageContext mc = wsContext.getMessageContext();
            if (!Helper.isValidToken(token)) {
                exception(user, "Invalid Session, USER: " + user, mc);


            } else {
                PG.setHighWatermarkValueJob(batch_run_number, job_id, value);
            }
            throw new Exception("Unknown Request...");

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            PG.auditPerformanceMetricsStop(uuid);
        }

    }


    public void setJobWmLow(String token, String user, long batch_run_number, long job_id, String value) throws Exception {
        String uuid = PG.auditPerformanceMetricsStart(token);


        try {
            MessageContext mc = wsContext.getMessageContext();
            if (!Helper.isValidToken(token)) {
                exception(user, "Invalid Session, USER: " + user, mc);


            } else {
                PG.setLowWatermarkValueJob(batch_run_number, job_id, value);
            }
            throw new Exception("Unknown Request...");

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            PG.auditPerformanceMetricsStop(uuid);
        }

    }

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
}
