package org.ixveria.messaging.provider;

import jakarta.annotation.Resource;
import jakarta.jws.WebService;
import jakarta.xml.ws.WebServiceContext;
import jakarta.xml.ws.handler.MessageContext;
import java.io.File;
import java.nio.charset.Charset;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.ixveria.messaging.metadata.FunctionData;
import org.ixveria.share.Crypt;
import org.ixveria.share.Helper;
import org.ixveria.share.JdbcConnection;
import org.ixveria.share.PG;

@WebService
public class MaestroMeta {

    @Resource
    WebServiceContext wsContext;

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
            List<String> output = new ArrayList<String> ();
            jc = PG.jdbcConnectionManager.getJdbcConnection(connection_id);
            jc.connect(database);
            String query = "";



            if ( Helper.match( job_type ,"SNOWFLAKE") ) {
                    query = "DESCRIBE TABLE " + Helper.dQuoteStr( database ) + "." + Helper.dQuoteStr( schema ) + "." + Helper.dQuoteStr( table );
                    jc.connect(database);
                    ps = jc.connection.prepareStatement(query);
                    boolean isResult = ps.execute();
                    if (isResult) {
                        rs = ps.getResultSet();
                        ResultSetMetaData rsmd;
                        rsmd = rs.getMetaData();
                        // locate the "primary key" and "name" columns of the DESCRIBE output
                        int colIndexPK = 1;
                        int colIndexName = 1;
                        for (int i = 1; i <= rsmd.getColumnCount() ; i++) {
                            if (rsmd.getColumnName(i).toLowerCase().contains("primary key")) {
                                colIndexPK = i;
                            }
                            if (rsmd.getColumnName(i).toLowerCase().contains("name")) {
                                colIndexName = i;
                            }
                        }
                        while (rs.next()) {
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
            Helper.dispose(ps);
            Helper.dispose(rs);
            Helper.unlock(jc);
            PG.auditPerformanceMetricsStop(uuid);
        }
    }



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
            DatabaseMetaData meta = jc.connection.getMetaData();
            rs = meta.getPrimaryKeys( null, schema, table );
            while ( rs.next() ) {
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
            Helper.eventLogResource_Service(this, "syncConnection", "jdbc connection sync issued", token);
            return "Sync command issued, please check runtime log on server..";
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            PG.auditPerformanceMetricsStop(uuid);
        }
    }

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

                String output = "none";
                jc = PG.jdbcConnectionManager.getJdbcConnection(connection_id);
                jc.connect(database);


                String query = "";
                if ( Helper.match( job_type ,"SNOWFLAKE") ) {
                    // escape backslashes and single quotes inside the string literal
                    String tableLiteral = table == null ? null : table.replace("\\", "\\\\").replace("'", "''");
                    query = "SHOW TABLES LIKE '" + tableLiteral + "' IN " + Helper.dQuoteStr( database ) + "." + Helper.dQuoteStr( schema );
                }

                rs = jc.getResultSet(database, query);
                while (rs.next()) {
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

            jc = PG.jdbcConnectionManager.getJdbcConnection(connection_id);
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
            jc = PG.jdbcConnectionManager.getJdbcConnection(connection_id);
            ResultSet rs = jc.getResultSet(catalog, query);
            String output = jc.getJdbcResultDataGrid(rs, limit);
            jc.dispose(rs);
            return output;

        } catch (Exception e) {
            Helper.stdErr("ID: " + connection_id + ", Query: ", query);
            e.printStackTrace();
            throw e;
        } finally {
            Helper.unlock(jc);
            PG.auditPerformanceMetricsStop(uuid);
        }
    }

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
            jc = PG.jdbcConnectionManager.getJdbcConnection(connection_id);
            ResultSet rs = jc.getResultSet(catalog, query);
            String output = jc.getJdbcResultDataGrid(rs, limit);
            jc.dispose(rs);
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

    public String encrypt(String token, String user, String data) throws Exception {
        String uuid = PG.auditPerformanceMetricsStart(token);
        try {
            MessageContext mc = wsContext.getMessageContext();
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

    public String[] getQueryResult64(String token, String user, String connection_id, String catalog, String query) throws Exception {
        String uuid = PG.auditPerformanceMetricsStart(token);
        JdbcConnection jc = null;
        try {
            List<String> returnList = new ArrayList<String>();
            MessageContext mc = wsContext.getMessageContext();
            // validate session
            if (!Helper.isValidToken(token)) {
                exception(user, "Invalid Session, USER: " + user, mc);
                throw new Exception ( "Unknown Request..." );
            }

            jc = PG.jdbcConnectionManager.getJdbcConnection(connection_id);
            ResultSet rs = jc.getResultSet(catalog, query);
            ResultSetMetaData rsmd = rs.getMetaData();
            int columnCount = rsmd.getColumnCount();
            while (rs.next()) {
                String row64 = "";
                for (int i = 0; i < columnCount; i++) {
                    String tVal = rs.getString(i + 1);
                    if (rs.wasNull()) {
                        tVal = "NULL";
                    }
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
            Helper.unlock(jc);
            PG.auditPerformanceMetricsStop(uuid);
        }
    }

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
                    if (output == null) {
                        output = new ArrayList<String>();
                    }

                    abcConnection = PG.jdbcConnectionManager.getJdbcConnection( "ABC" );
                    if ( ! Helper.match(job_type, "SPARKSQL") && ! Helper.match(job_type, "SPARK") ) {
                        abcConnection.connect(PG.ABCDATABASE);
                        abcPS = abcConnection.connection.prepareStatement("select f_name, f_signature as f_template,f_signature, f_output, f_desc1, f_desc2, f_url FROM public.v_mpp_routines where f_type='SCALAR' and upper(f_platform)=? order by f_name");
                        abcPS.setString(1, job_type.toUpperCase().trim());
                        abcRS = abcPS.executeQuery();
                    } else {
                        abcRS = abcConnection.getResultSet(PG.ABCDATABASE, "select f_name, f_signature as f_template,f_signature, f_output, f_desc1, f_desc2, f_url FROM public.v_mpp_routines where f_type='SCALAR' and upper(f_platform)='SPARK' order by f_name");
                    }
                    while (abcRS.next()) {
                        FunctionData fdata = new FunctionData(abcRS.getString(1), abcRS.getString(2), abcRS.getString(3),abcRS.getString(4),abcRS.getString(5),abcRS.getString(6),abcRS.getString(7));
                        output.add(fdata.getRow64());
                    }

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
            throw new Exception ( "Cannot get data for this platform" );
        } finally {
            Helper.dispose(abcPS);
            Helper.dispose(abcRS);
            Helper.unlock( jc );
            Helper.unlock( abcConnection );
            PG.auditPerformanceMetricsStop(uuid);
        }
    }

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
            throw new Exception ( "Cannot get data for this platform" );
        } finally {
            Helper.unlock( jc );
            PG.auditPerformanceMetricsStop(uuid);
        }
    }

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
                File f2 = new File(Helper.getEnvironmentValue( "PGDIR" ) + "/metadata/integrators/" + job_type.toLowerCase().trim() + "/get_aggregate_names_static");
                for( String line : FileUtils.readLines(f2, Charset.defaultCharset() ) ) {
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
            throw new Exception ( "Cannot get data for this platform" );
        } finally {
            if (jc != null) Helper.unlock( jc );
            PG.auditPerformanceMetricsStop(uuid);
        }
    }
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
            throw new Exception ( "Cannot get data for this platform" );
        } finally {
            Helper.unlock( jc );
            PG.auditPerformanceMetricsStop(uuid);
        }
    }
}
