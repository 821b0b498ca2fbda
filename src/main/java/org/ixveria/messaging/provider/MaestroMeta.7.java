package org.ixveria.messaging.provider;

import jakarta.annotation.Resource;
import jakarta.jws.WebService;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.xml.ws.WebServiceContext;
import jakarta.xml.ws.handler.MessageContext;
import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.ixveria.engine.metadata.DBTypes;
import org.ixveria.share.Helper;
import org.ixveria.share.PG;

@SuppressWarnings("unused")
@WebService
public class MaestroMeta  {
	@Resource
	WebServiceContext wsContext;
	
	public List<String> dGetSortColumns(String token, String user, String connection_name, String dialect, String catalog, String schema, String table) throws Exception {
		String uuid=PG.auditPerformanceMetricsStart(token);
		org.ixveria.share.JdbcConnection jc=null;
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
	public List<String> dGetPseudoColumns(String token, String user, String connection_name, String dialect, String catalog, String schema, String table) throws Exception {
		String uuid=PG.auditPerformanceMetricsStart(token);
		org.ixveria.share.JdbcConnection jc=null;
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
	
	public List<String> dGetUniqueRowCount(String token, String user, String connection_name, String dialect, String catalog, String schema, String table) throws Exception {
		String uuid=PG.auditPerformanceMetricsStart(token);
		org.ixveria.share.JdbcConnection jc=null;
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
	
	public String dGetPreviewQuery(String token, String user, String connection_name, String dialect, String catalog, String schema, String table, int limit) throws Exception {
		String uuid=PG.auditPerformanceMetricsStart(token);
		org.ixveria.share.JdbcConnection jc=null;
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
	
	public String dGetLimitWhereCondition(String token, String user, String connection_name, String dialect, int limit) throws Exception {
		String uuid=PG.auditPerformanceMetricsStart(token);
		org.ixveria.share.JdbcConnection jc=null;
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
		String uuid=PG.auditPerformanceMetricsStart(token);
		try {
			MessageContext mc = wsContext.getMessageContext();
			if (Helper.isValidToken(token))
			{
				String template = Helper.getEnvironmentValue("MAESTRO_ENGINE_HOME")+"/"+"server/pgsql/metadata/integrators/"+platform_file_name;
				File f = new File(template);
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
	
	
	public String sleep60Seconds(int seconds_value){
		Helper.sleepSeconds(seconds_value);
		return "Slept "+seconds_value+" seconds";
	}
	

	/**
	 * Sets Maestro License Data in local file system
	 */
	public boolean setMaestroLicense(String arg_data){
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
		org.ixveria.share.JdbcConnection jc = null;
		java.sql.PreparedStatement ps = null;
		try{
			MessageContext mc = wsContext.getMessageContext();
			if(Helper.isValidToken(token) == false){
				exception(user, "Invalid Session, USER: "+user, mc);
			}else{
				jc=PG.jdbcConnectionManager.getJdbcConnection("ABC");
				HttpServletRequest req = (HttpServletRequest) mc.get(MessageContext.SERVLET_REQUEST);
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
		org.ixveria.share.JdbcConnection jc = null;
		java.sql.PreparedStatement ps = null;
		try{
			MessageContext mc = wsContext.getMessageContext();
			if(Helper.isValidToken(token) == false){
				exception(user, "Invalid Session, USER: "+user, mc);
			}else{
				jc=PG.jdbcConnectionManager.getJdbcConnection("ABC");
				HttpServletRequest req = (HttpServletRequest) mc.get(MessageContext.SERVLET_REQUEST);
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
		org.ixveria.share.JdbcConnection jc=null;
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
		org.ixveria.share.JdbcConnection jc=null;
		java.sql.PreparedStatement ps = null;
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
		org.ixveria.share.JdbcConnection jc=null;
		java.sql.ResultSet rs = null;
		try {
			MessageContext mc = wsContext.getMessageContext();
			if (Helper.isValidToken(token))
			{
				List<String> output = new ArrayList<String>();
				jc=PG.jdbcConnectionManager.getJdbcConnection(connection_name);
				jc.connect(catalog);
				// Column defaults of the source table, read through the standard
				// JDBC metadata API; columns with a replayable default keep it.
				Map<String, String> columnReplayDefaults = new HashMap<String, String>();
				java.sql.ResultSet colRs = null;
				try {
					colRs = jc.connection.getMetaData().getColumns(catalog, schema, table, null);
					while (colRs.next()) {
						String replay = auditReplayDefault(colRs.getString("COLUMN_DEF"), colRs.getString("IS_AUTOINCREMENT"));
						if (replay != null) columnReplayDefaults.put(colRs.getString("COLUMN_NAME"), replay);
					}
				} finally {
					Helper.dispose(colRs);
				}
				if(Helper.isNullOrEmptyStr(filter_condition))
				{
					rs = jc.getResultSet("select * from " + schema + "." + table + " order by " + order_columns_csv + " limit "+limit);
				}else{
					rs = jc.getResultSet("select * from " + schema + "." + table + " where " + filter_condition + " order by " + order_columns_csv + " limit "+limit);
				}

				java.sql.ResultSetMetaData rsmd = rs.getMetaData();
				int columnCount = rsmd.getColumnCount();
				int[] columnTypes = new int[columnCount + 1];
				String[] columnReplay = new String[columnCount + 1];
				StringBuilder columnList = new StringBuilder();
				for(int i=1; i<=columnCount; i++)
				{
					String columnName = rsmd.getColumnName(i);
					columnTypes[i] = rsmd.getColumnType(i);
					columnReplay[i] = columnReplayDefaults.get(columnName);
					if(i>1) columnList.append(",");
					columnList.append(Helper.dQuoteStr(columnName));
				}

				String insertPrefix = "INSERT INTO " + Helper.dQuoteStr(schema) + "." + Helper.dQuoteStr(table) + " (" + columnList + ") VALUES\n";
				int batchSize = 1000;
				StringBuilder batch = new StringBuilder();
				int rowsInBatch = 0;
				while(rs.next())
				{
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
					if(rowsInBatch >= batchSize)
					{
						batch.append(";");
						output.add(batch.toString());
						batch.setLength(0);
						rowsInBatch = 0;
					}
				}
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
	private static String toPgLiteral(java.sql.ResultSet rs, int colIndex, int sqlType) throws Exception {
		Object value = rs.getObject(colIndex);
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
				return value.toString();
			case java.sql.Types.BOOLEAN:
			case java.sql.Types.BIT:
				return rs.getBoolean(colIndex) ? "TRUE" : "FALSE";
			case java.sql.Types.BINARY:
			case java.sql.Types.VARBINARY:
			case java.sql.Types.LONGVARBINARY:
			case java.sql.Types.BLOB:
				byte[] bytes = rs.getBytes(colIndex);
				StringBuilder hex = new StringBuilder("decode('");
				for(byte b: bytes) hex.append(String.format("%02x", b));
				hex.append("','hex')");
				return hex.toString();
			default:
				return "'" + rs.getString(colIndex).replace("'", "''") + "'";
		}
	}

	
	
	
}
