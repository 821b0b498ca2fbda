/*
 * Holds one JDBC connection, described by a driver jar, a driver class, a connection string and
 * credentials, and runs catalog, schema, table, column and function lookups, previews, queries and
 * updates over it. Drivers are loaded from jars under PG.ABCJDBCDIR through a class loader per
 * jar, registered through the DriverShim wrapper and cached in the static loadedDrivers map. Query
 * paths call connect(database), which maps the special database names, opens the connection on
 * demand through getJdbcConnection, and then switches or reconnects to the requested database,
 * recording it in dbCatalog. Most metadata lookups read SQL templates from
 * PGDIR/metadata/integrators/<job type, dialect or driver class>/<feature>, replace placeholders
 * such as $DATABASE, $SCHEMA and $TABLE, and some fall back to DatabaseMetaData. initialize must
 * run before any connect, and the BIRTHDAY and BIRTH_TIME_MINUTE fields together with lockState
 * give callers expiry checks and a busy flag.
 */
package org.ixveria.share;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.Charset;
import java.sql.Array;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.ixveria.engine.interfaces.JdbcDialectInterface;
import org.ixveria.engine.interfaces.MppDatabaseInterface;
import org.ixveria.engine.metadata.Column;
import org.ixveria.engine.metadata.DBTypes;
import org.ixveria.engine.metadata.SQLTypes;
import org.ixveria.messaging.metadata.FunctionData;
import org.ixveria.messaging.metadata.IntegratorColumn;
import org.ixveria.messaging.metadata.MaestroResultSet;
import org.ixveria.util.MaestroFireboltAPI;

public class JdbcConnection implements MppDatabaseInterface,JdbcDialectInterface{

	/**
	 * Keeps "No Guid" unless the instance came from clone, which assigns a fresh Helper.getGuid()
	 * value.
	 */
	public String connectionGuid="No Guid";
	public String connectionName="DEFAULT";
	/**
	 * jdbcFileName is the jar file name under PG.ABCJDBCDIR. Both names are lowercased and tested
	 * for substrings throughout the class to choose vendor-specific behaviour, so renaming a jar
	 * or class can change which branch runs.
	 */
	public String jdbcFileName,jdbcClassName;
	protected String jdbcConnectionString;
	public String userName,password;
	/**
	 * Stays null until getJdbcConnection assigns it. testConnection and close set it back to null.
	 */
	public Connection connection=null;	
	/**
	 * The database the open connection is believed to point at. connect and switchDB compare
	 * against it to skip a switch, and it is only updated when a switch or a connect succeeds.
	 */
	protected String dbCatalog=null;
	protected boolean initialized=false;
	public String connectionID=null;
	/**
	 * Age in seconds past BIRTHDAY after which isExpired reports true. initialize lowers it to 10
	 * for the "ABC" connection.
	 */
	protected long EXPIRE_SECONDS=60;
	/**
	 * The number of seconds addLife pushes BIRTHDAY forward. It is lowered to 10 together with
	 * EXPIRE_SECONDS.
	 */
	protected long LIFE_SECONDS=60;
	/**
	 * Epoch seconds, starting at 0, so an instance that has never been renewed is expired at once:
	 * now minus 0 is far above 60.
	 */
	protected long BIRTHDAY=0;
	protected boolean isOffline=false;
	public boolean isPlatformConnection=false;
	/**
	 * Used by connect on platform connections in place of "default", "$SYSTEM_DEFAULT_DATABASE" or
	 * an empty name. For jars containing "firebolt", getJdbcConnection overwrites it and mppSchema
	 * with values read from the server.
	 */
	public String mppCatalog="";
	public String mppSchema="";
	/**
	 * Set once per initialize. Through getAgeInMinutes, isExpired treats anything older than 5
	 * minutes as expired, however often BIRTHDAY is renewed.
	 */
	protected long BIRTH_TIME_MINUTE=0;
	//one class loader and one registered driver for each jar and driver class, loaded at its first connect
	static final Map<String,Driver> loadedDrivers=new ConcurrentHashMap<String,Driver>();

	/**
	 * Returns at once when the key is cached. Otherwise it builds a URLClassLoader over the jar,
	 * with this class's loader as parent, initializes and instantiates the driver class, and
	 * registers it wrapped in DriverShim. DriverManager only hands out drivers whose class the
	 * caller's loader can see, which the jar-loaded class would fail.
	 */
	void loadDriver(URL u, String classname)throws Exception{
		if(loadedDrivers.containsKey(u+classname))return;
		URLClassLoader ucl = new URLClassLoader(new URL[] { u },JdbcConnection.class.getClassLoader());
		Driver d = (Driver)Class.forName(classname, true, ucl).newInstance();

    	DriverManager.registerDriver(new DriverShim(d));
    	loadedDrivers.put(u+classname, d);
	}

	
	/**
	 * Two independent tests. For example, with BIRTHDAY=1000 and EXPIRE_SECONDS=60, the instance
	 * is expired from epoch second 1061 on. It is also expired once more than 5 minutes have
	 * passed since initialize.
	 */
	public boolean isExpired(){
		if(Helper.getEpochSeconds()-BIRTHDAY>EXPIRE_SECONDS)return true;
		if(getAgeInMinutes()>5)return true;
		return false;
	}
	
	/**
	 * Restarts the expiry window from the current epoch second.
	 */
	public void renewBirthday(){
		BIRTHDAY=Helper.getEpochSeconds();
	}
	
	/**
	 * Extends the window from the stored birthday, not from now: BIRTHDAY 1000 plus LIFE_SECONDS
	 * 60 gives 1060, so expiry moves from after 1060 to after 1120.
	 */
	public void addLife(){
		BIRTHDAY+=LIFE_SECONDS;
	}
	
	/**
	 * Puts BIRTHDAY exactly EXPIRE_SECONDS in the past. Because isExpired uses a strict >, the
	 * result turns true once the next epoch second is reached, or at once if the 5-minute age test
	 * already holds.
	 */
	public void stopLife(){
		BIRTHDAY=Helper.getEpochSeconds()-EXPIRE_SECONDS;
	}
	
	/**
	 * Compares through Helper.match, while isId below uses this class's match, which lowercases
	 * and trims both sides and throws on a null argument.
	 */
	public boolean matchesUID(String UID){
		return Helper.match(UID, connectionID);
	}
	public boolean isId(String connection_id){
		return match(connectionID,connection_id);
	}
	
	public boolean isLocked(){
		return lockState;
	}
	
	/**
	 * Only stores settings and records BIRTH_TIME_MINUTE; no connection is opened. An ID or name
	 * matching "ABC" shortens both lifetime windows to 10 seconds. The return value is always
	 * true.
	 */
	public boolean initialize(String connection_id,String connection_name,String class_name,String jdbc_file_name,String connection_string,String user_name,String password_input,String mpp_catalog,String mpp_schema,boolean is_platform_connection){
		BIRTH_TIME_MINUTE=Helper.getEpochMinutes();
		connectionID=connection_id;
		connectionName=connection_name;
		jdbcClassName=class_name;
		jdbcFileName=jdbc_file_name;
		jdbcConnectionString=connection_string;
		userName=user_name;
		password=password_input;
		initialized=true;
		mppCatalog=mpp_catalog;
		mppSchema=mpp_schema;
		isPlatformConnection=is_platform_connection;
		if(Helper.match("ABC", connectionID) || Helper.match("ABC", connectionName)){
			EXPIRE_SECONDS=10;
			LIFE_SECONDS=10;
		}
		return initialized;
	}
	
	public long getAgeInMinutes(){
		return Helper.getEpochMinutes()-BIRTH_TIME_MINUTE;
	}

	/**
	 * A busy flag. lock() sets it under this instance's monitor. testConnection sets it for its
	 * whole run and clears it in its finally block, even if it was already set beforehand.
	 */
	public boolean lockState=false;
	

	
	/**
	 * Test-and-set: returns false when the flag is already set, otherwise sets it and returns
	 * true. Being synchronized, only one of two concurrent lock() calls on the same instance gets
	 * true.
	 */
	public synchronized boolean lock(){
		if(lockState)return false;
		lockState=true;
		return true;
	}
	
	
	@Override
	public JdbcConnection clone(){
		JdbcConnection jConnection=new JdbcConnection();
		jConnection.initialize(connectionID, connectionName, jdbcClassName, jdbcFileName, jdbcConnectionString, userName, password,mppCatalog,mppSchema,isPlatformConnection);
		jConnection.connectionGuid=Helper.getGuid();
		return jConnection;
	}

	/**
	 * Opens a connection with the same credential order as getJdbcConnection's non-Yellowbrick
	 * branch, and closes it again in finally, so a true result only means that connecting worked;
	 * the connection field ends up null. Exceptions are printed and rethrown. Any connection
	 * already open is closed first.
	 */
	public boolean testConnection()throws Exception{
		try{
		lockState=true;
		if (connection != null){
		 	try {
				connection.close();
				connection = null;
                } 
		 	catch (Exception e) {
                }
		}
		
		// The "jar:file:<dir>/<jar>!/" form addresses the root inside the jar, which is where the
		// URLClassLoader resolves the driver classes.
		URL u = new URL("jar:file:"+PG.ABCJDBCDIR+File.separator+jdbcFileName+"!/");
		loadDriver(u, jdbcClassName);
    	//OK get jdbc connection and connect it
    	if(usesSnowflakeKeyAuth()){
    		connection=DriverManager.getConnection(jdbcConnectionString, snowflakeKeyAuthProps());
    		return true;
    	}
    	// A password shorter than two characters after trimming is treated as absent. For example,
    	// " x " trims to "x", so the URL alone is used. The password must not be null here.
    	if(password.trim().length()<2){
    		connection=DriverManager.getConnection(jdbcConnectionString);
    		return true;
    	}
    	if(Helper.isNullOrEmptyStr(userName)){
    		connection=DriverManager.getConnection(jdbcConnectionString);
    		return true;
    	}
    	connection=DriverManager.getConnection(jdbcConnectionString,userName,password);
    	return true;
		}
		catch(Exception e){
			e.printStackTrace();
			throw e;
		}
		finally{
			lockState=false;
			if (connection != null){
			 	try {
					connection.close();
					connection = null;
		        } 
			 	catch (Exception e) {
		        }
			}
		}
			
	}
	
	/**
	 * Reads the catalog through Connection.getCatalog rather than a query. Any failure, including
	 * a null connection, is logged and yields "default".
	 */
	String getCurrentCatalogFromQuery(){
		try{
			return connection.getCatalog();
		}
		catch(Exception e){
			error("Cannot retrieve current catalog name for: "+connectionName);
			return "default";
		}
	}

	/**
	 * Returns true without any action when the target equals dbCatalog or is one of the two
	 * special names. Otherwise the first matching vendor substring decides: setCatalog, a "use"
	 * statement, or simply true for vendors that need no switch here. Unknown vendors and any
	 * exception log an error and return false, and connect then leaves dbCatalog unchanged.
	 */
	boolean switchDB(String database_in){
		try{
			if(Helper.match(database_in,dbCatalog))return true;
			if(Helper.match(database_in,"default"))return true;
			if(Helper.match(database_in,"$SYSTEM_DEFAULT_DATABASE"))return true;
	
			// Jars whose lowercased name contains "mpp_driver" are matched by jar name; all others
			// by driver class name. In each group the order of the checks matters because the
			// first substring hit wins.
			if(jdbcFileName.toLowerCase().contains("mpp_driver")){
				if(jdbcFileName.toLowerCase().contains("netezza")){
					connection.setCatalog(database_in);
					return true;
				}
				if(jdbcFileName.toLowerCase().contains("azuresqlwh")){
					// execute() first calls connect("default"). For a connection that is not a
					// platform connection, that nested call returns at the "default" check above
					// and briefly sets dbCatalog to "default", and the outer connect then
					// overwrites it with the new name.
					execute("use "+Helper.dQuoteStr(database_in));
					return true;
				}
				if(jdbcFileName.toLowerCase().contains("snowflake")){
					execute("use database "+Helper.dQuoteStr(database_in));
					return true;
				}	
				if(jdbcFileName.toLowerCase().contains("greenplum")){
					return true;
				}
				if(jdbcFileName.toLowerCase().contains("clickhouse")){
					return true;
				}
				if(jdbcFileName.toLowerCase().contains("exasol")){
					return true;
				}
				if(jdbcFileName.toLowerCase().contains("synapse")){
					return true;
				}
				if(jdbcFileName.toLowerCase().contains("firebolt")){
					return true;
				}
				if(jdbcFileName.toLowerCase().contains("redshift")){
					return true;
				}
				
				// Hive and Spark drivers are matched by class name even inside the jar-name
				// branch, so a bundled jar with such a class is still accepted.
				if(jdbcClassName.toLowerCase().contains("hive") || jdbcClassName.toLowerCase().contains("com.simba.spark") ){
					return true;
				}
				error("1.Failed to switch database for: "+connectionName+", from: "+dbCatalog+", to: "+database_in);
				return false;
			}
			else{
				if(jdbcClassName.toLowerCase().contains("netezza")){
					connection.setCatalog(database_in);
					return true;
				}
				if(jdbcClassName.toLowerCase().contains("sqlserver")){
					execute("use "+Helper.dQuoteStr(database_in));
					return true;
				}		
				if(jdbcClassName.toLowerCase().contains("snowflake")){
					execute("use database "+Helper.dQuoteStr(database_in));
					return true;
				}
				if(jdbcClassName.toLowerCase().contains("postgres")){
					return true;
				}
				if(jdbcClassName.toLowerCase().contains("mysql")){
					return true;
				}
				if(jdbcClassName.toLowerCase().contains("mariadb")){
					return true;
				}
				if(jdbcClassName.toLowerCase().contains("hive") || jdbcClassName.toLowerCase().contains("com.simba.spark") ){
					return true;
				}
				error("2.Failed to switch database for: "+connectionName+", from: "+dbCatalog+", to: "+database_in);
				return false;
			}
		}
		catch(Exception e){
			error("3.Failed to switch database for: "+connectionName+", from: "+dbCatalog+", to: "+database_in);
			return false;
		}
	}
	
	/**
	 * The name is normalised first. For example, on a platform connection with mppCatalog "sales",
	 * "default" or "" becomes "sales"; on a direct one, "" becomes "default". An open connection
	 * is then reconnected or switched, and a closed one is opened and switched. The return value
	 * is always the connection field.
	 */
	public Connection connect(String database_in)throws Exception{
		String database=database_in;
		// Only platform connections map these names to mppCatalog. Direct connections map
		// "$SYSTEM_DEFAULT_DATABASE" and empty names to "default", which switchDB accepts without
		// switching.
		if(isPlatformConnection){
			//replace mpp catalog name
			if(Helper.match(database_in, "default"))database=mppCatalog;
			if(Helper.match(database_in, "$SYSTEM_DEFAULT_DATABASE"))database=mppCatalog;
			if(Helper.isNullOrEmptyStr(database_in))database=mppCatalog;
		}
		else{
			//direct
			if(Helper.match(database_in, "$SYSTEM_DEFAULT_DATABASE"))database="default";
			if(Helper.isNullOrEmptyStr(database_in))database="default";
		}
		
		
		if(isOpen()){
			// For Yellowbrick-style connections, a database change means closing and reopening
			// with the database written into the URL, because switchDB has no branch for them.
			if(//Yellowbrick reconnects per database instead of switching
				jdbcFileName.toLowerCase().contains("yellowbrick") || 
				connectionName.toLowerCase().startsWith("yellowbrick") ||
				connectionName.toLowerCase().startsWith("yb_") ||
				connectionName.toLowerCase().endsWith("_yb") ||
				connectionName.toLowerCase().startsWith("yellowbrick_") ||
				connectionName.toLowerCase().endsWith("_yellowbrick") ){
					// dbCatalog was taken from Connection.getCatalog at the last open, so the
					// comparison is against the server-reported name.
					if(Helper.match(dbCatalog,database))return connection;
					close();
					return getJdbcConnection(database);
			}
			
			// A failed switch keeps the previous dbCatalog, but the still-open connection is
			// returned anyway.
			if(switchDB(database))dbCatalog=database;
			return connection;
		}
		
		// The return value is unused because getJdbcConnection also assigns the connection field,
		// and it sets dbCatalog from getCatalog, so the switch below returns early when the server
		// already reports the requested name.
		getJdbcConnection(database);
		if(switchDB(database))dbCatalog=database;
		
		
		return connection;
		
	}

	
	public String getConnectionProperty(String propertyName){
		try{
				if(Helper.match(propertyName,"YBHOST")){
					String[] split=jdbcConnectionString.split("/");
					String host_port=split[2];
					return host_port.split(":")[0];
				}
				else if(Helper.match(propertyName,"YBPORT")){
					String[] split=jdbcConnectionString.split("/");
					String host_port=split[2];
					return host_port.split(":")[1];
				}
				else if(Helper.match(propertyName,"YBDATABASE")){
					String[] split=jdbcConnectionString.split("/");
					return split[3];
				}
				else if(Helper.match(propertyName,"FBDATABASE")){
					String[] split=jdbcConnectionString.split("/");
					return split[3];
				}
				else if(Helper.match(propertyName,"YBUSER")){
					return userName;
				}
				else if(Helper.match(propertyName,"YBPASSWORD")){
					return password;
				}
				else{
					return null;
				}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * False when there is no connection, when it reports closed, or when isClosed throws.
	 */
	boolean isOpen(){
		try{
			if(connection==null)return false;
			if(!connection.isClosed())return true;
			return false;
		}
		catch(Exception x){
			return false;
		}
	}

	void info(String message){
		Helper.stdInfo("****** JDBC ******: "+message);
	}
	void error(String message){
		Helper.stdErr("****** JDBC ******: "+message);
	}
	
	/**
	 * The suffix added to connectionName in event logs. It stays "DEFAULT" until the first
	 * getJdbcConnection, which resets it to "" and, for jars containing "snowflake", sets it to
	 * ":" plus the current warehouse.
	 */
	String trailer="DEFAULT";
	/**
	 * Created on the first connect through a jar containing "firebolt" and reused afterwards.
	 * startDefaultEngine runs on every such connect, before the JDBC connection is opened.
	 */
	MaestroFireboltAPI fireboltApi=null;

	/**
	 * True only when the jar name contains "snowflake" and the connection string contains
	 * "private_key_file", both case-insensitively. A null field gives false instead of an
	 * exception.
	 */
	private boolean usesSnowflakeKeyAuth(){
		return jdbcFileName!=null && jdbcFileName.toLowerCase().contains("snowflake")
				&& jdbcConnectionString!=null && jdbcConnectionString.toLowerCase().contains("private_key_file");
	}

	/**
	 * Passes the user only when it is not empty, and adds authenticator=SNOWFLAKE_JWT unless the
	 * URL already names an authenticator. The password is never put in, so the key file named in
	 * the URL is what authenticates.
	 */
	private java.util.Properties snowflakeKeyAuthProps(){
		java.util.Properties props=new java.util.Properties();
		if(!Helper.isNullOrEmptyStr(userName))props.put("user", userName);
		if(!jdbcConnectionString.toLowerCase().contains("authenticator")){
			props.put("authenticator","SNOWFLAKE_JWT");
		}
		return props;
	}

	/**
	 * Order of steps: load the driver, start the engine for "firebolt" jars, open the connection,
	 * apply session settings, then set dbCatalog and log the event. Session settings run through
	 * executeQuerySession, which only returns false on failure, but the warehouse lookup and the
	 * firebolt schema lookup can throw. Every exception is printed and rethrown.
	 */
	Connection getJdbcConnection(String catalog_name)throws Exception{
		try{		
			URL u = new URL("jar:file:"+PG.ABCJDBCDIR+File.separator+jdbcFileName+"!/");
			loadDriver(u, jdbcClassName);
	    	//OK get jdbc connection and connect it
	    	trailer="";
	    	if(jdbcFileName.toLowerCase().contains("firebolt")){
		    	if(fireboltApi==null){
		    		fireboltApi=new MaestroFireboltAPI(this);
		    		fireboltApi.startDefaultEngine();
		    	}
		    	else{
		    		fireboltApi.startDefaultEngine();
		    	}
	    	}
	    	
			// In this branch only an empty user name decides between URL-only and user/password
			// connecting. The short-password and key-pair checks of the other branch do not apply.
			if(//Yellowbrick connects with the database name in the connection string
				jdbcFileName.toLowerCase().contains("yellowbrick") || 
				connectionName.toLowerCase().startsWith("yellowbrick") ||
				connectionName.toLowerCase().startsWith("yb_") ||
				connectionName.toLowerCase().endsWith("_yb") ||
				connectionName.toLowerCase().startsWith("yellowbrick_") ||
				connectionName.toLowerCase().endsWith("_yellowbrick") ){
		    	//use yellowbrick connection value based on database name
		    	if(catalog_name.toLowerCase().contains("default")){
		    		if(Helper.isNullOrEmptyStr(userName)){
		    			connection=DriverManager.getConnection(jdbcConnectionString);
		    		}
		    		else{
		    			connection=DriverManager.getConnection(jdbcConnectionString,userName,password);
		    		}
		    	}
		    	else{
		    		// Rewrites the last path segment of the URL to the requested database and
		    		// keeps its query parameters.
		    		String jdbcConnectionStringCustom=getYbString(catalog_name);
		    	
		    		Helper.stdInfo(jdbcConnectionString+" --> "+jdbcConnectionStringCustom);
		    		if(Helper.isNullOrEmptyStr(userName)){
		    			connection=DriverManager.getConnection(jdbcConnectionStringCustom);
		    		}
		    		else{
		    			connection=DriverManager.getConnection(jdbcConnectionStringCustom,userName,password);
		    		}
		    	}
			}
			else{
				// The checks run in order: key-pair auth, then a password shorter than 2 trimmed
				// characters, then an empty user, then user plus password. The first match
				// decides.
				if(usesSnowflakeKeyAuth()){
					info("Snowflake key-pair auth: private_key_file present, ignoring password");
					connection=DriverManager.getConnection(jdbcConnectionString, snowflakeKeyAuthProps());
				}
				else if(password.trim().length()<2){
					connection=DriverManager.getConnection(jdbcConnectionString);
				}
				else if(Helper.isNullOrEmptyStr(userName)){
					connection=DriverManager.getConnection(jdbcConnectionString);
				}
				else{
					connection=DriverManager.getConnection(jdbcConnectionString,userName,password);
				}
			}

			if(jdbcFileName.toLowerCase().contains("snowflake")){
				executeQuerySession("alter session set quoted_identifiers_ignore_case = TRUE");
				// getQueryTuple calls connect("default") on the now-open connection and may set
				// dbCatalog on the way. The dbCatalog assignment further down runs afterwards and
				// replaces it.
				trailer=":"+getQueryTuple("select current_warehouse()");
			}
			if(jdbcFileName.toLowerCase().contains("databrick") ||
				jdbcFileName.toLowerCase().contains("sparksql")	||
				jdbcFileName.toLowerCase().contains("hive")	){
				executeQuerySession("set spark.sql.caseSensitive=false");
			}
			if(jdbcFileName.toLowerCase().contains("clickhouse")){
			}
			if(jdbcFileName.toLowerCase().contains("exasol")){
			}
			if(jdbcFileName.toLowerCase().contains("synapse")){
			}
			if(jdbcFileName.toLowerCase().contains("firebolt")){
				// The database comes from the fourth "/" segment of the URL rather than from
				// getCatalog, and it also becomes mppCatalog. mppSchema is the first row of the
				// "firebolt" get_schema_names template; if that returns no rows, get(0) throws and
				// the whole connect fails.
				dbCatalog=getConnectionProperty("FBDATABASE");
				executeQuerySession("set firebolt_dont_wait_for_upload_to_s3=1");
				executeQuerySession("set advanced_mode=1");
				mppCatalog=dbCatalog;
				mppSchema=getMppSchemaNames("firebolt",mppCatalog).get(0);
				
			}
			else{
				dbCatalog=getCurrentCatalogFromQuery();
			}
			// The connection named "ABC" is never logged, both here and in close.
			if(!Helper.match(connectionName,"ABC")){
				Helper.eventLogResource_Service(this,"getJdbcConnection",connectionName+trailer,"0");
			}
			return connection;
		
		}
		catch(Exception e){
			e.printStackTrace();
			throw e;
		}
	}
	
	/**
	 * Runs on the current connection without calling connect, so a connection must already be
	 * open. Failures are printed and reported as false, never thrown.
	 */
	public boolean executeQuerySession(String query){
		PreparedStatement ps=null;
		try{
			ps=connection.prepareStatement(query);
			ps.execute();
			return true;
		}
		catch(Exception e){
			e.printStackTrace();
			return false;
		}
		finally{
			Helper.dispose(ps);
		}
	}
	
	//replaces the database part of the connection string, keeping any query parameters
	String getYbString(String catalogName){
		try{
			String[] split=jdbcConnectionString.split("/");
			String[] parts=split[split.length-1].split("\\?");
			if(parts.length==2){
				split[split.length-1]=catalogName+"?"+parts[1];
			}
			else{
				split[split.length-1]=catalogName;
			}
			return mergeYB(split,"/");
		}
		catch(Exception e){
			e.printStackTrace();
			return null;
		}
	}
	
	String mergeYB(String[] split,String delimiter){
		String output="";
		for(int i=0;i<split.length;i++){
			if(output.length()>0){
				output+=delimiter+split[i];
			}
			else{
				output=split[i];
			}
		}
		return output;
	}
	
	/**
	 * Runs the job type's get_database_names template against the "default" database and collects
	 * column 1. Any failure, including a missing template, is printed and not rethrown. Only a
	 * fully empty list is replaced by ["DEFAULT"], so a failure after some rows returns those
	 * rows.
	 */
	public List<String> getMPPCatalogNames(String job_type)throws Exception{
		List<String> output=new ArrayList<>();
		ResultSet rs=null;
		try{
			File f=new File(Helper.getEnvironmentValue("PGDIR")+"/metadata/integrators/"+job_type.toLowerCase().trim()+"/get_database_names");
			if(!f.exists()){
				throw new Exception("Job Type: "+job_type+" is not supported");
			}
			rs=this.getResultSet(FileUtils.readFileToString(f, Charset.defaultCharset()));
			while(rs.next()){
				output.add(rs.getString(1));
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		finally{
			dispose(rs);
		}
		if(output.size()==0)output.add("DEFAULT");
		return output;
	}
	
	/**
	 * Prefers a template stored under the lowercased driver class name, and otherwise uses
	 * DatabaseMetaData.getCatalogs. It calls no connect, so a missing connection fails inside the
	 * try and the result falls back to ["DEFAULT"].
	 */
	public List<String> getOnstageCatalogNames()throws Exception{
		List<String> output=new ArrayList<>();
		ResultSet rs=null;
		try{
			File f=new File(Helper.getEnvironmentValue("PGDIR")+"/metadata/integrators/"+jdbcClassName.toLowerCase()+"/get_database_names");
			if(f.exists()){
				rs=this.getResultSet(FileUtils.readFileToString(f, Charset.defaultCharset()));
				while(rs.next()){
					output.add(rs.getString(1));
				}
			}
			else{
				DatabaseMetaData meta=this.connection.getMetaData();
				rs=meta.getCatalogs();
				while (rs.next()){
					if(!rs.wasNull()){
						output.add(rs.getString("TABLE_CAT"));
					}
				}

			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		finally{
			dispose(rs);
		}
		if(output.size()==0)output.add("DEFAULT");
		return output;
	}

	/**
	 * Unlike the catalog lookup, a missing template or a query failure is rethrown, and an empty
	 * result stays empty. The template runs inside the requested database, with $DATABASE replaced
	 * by its name.
	 */
	public List<String> getMppSchemaNames(String job_type,String database)throws Exception{
		List<String> output=new ArrayList<>();
		ResultSet rs=null;
		try{
			File f=new File(Helper.getEnvironmentValue("PGDIR")+"/metadata/integrators/"+job_type.toLowerCase().trim()+"/get_schema_names");
			if(!f.exists()){
				throw new Exception("Job Type: "+job_type+" is not supported");
			}
			rs=this.getResultSet(database,FileUtils.readFileToString(f, Charset.defaultCharset()).replace("$DATABASE",database));
			while(rs.next()){
				output.add(rs.getString(1));
			}
		}
		catch(Exception e){
			e.printStackTrace();
			throw e;
		}
		finally{
			dispose(rs);
		}
		return output;
	}

	/**
	 * Connects to the database first so that the DatabaseMetaData fallback reads from it. The
	 * template is looked up under the trimmed, lowercased driver class name, and the fallback
	 * reads the TABLE_SCHEM column.
	 */
	public List<String> getOnstageSchemaNames(String database)throws Exception{
		List<String> output=new ArrayList<>();
		ResultSet rs=null;
		try{
			this.connect(database);	
			File f=new File(Helper.getEnvironmentValue("PGDIR")+"/metadata/integrators/"+jdbcClassName.toLowerCase().trim()+"/get_schema_names");
			if(f.exists()){
				rs=this.getResultSet(database,FileUtils.readFileToString(f, Charset.defaultCharset()).replace("$DATABASE",database));
				while(rs.next()){
					output.add(rs.getString(1));
				}
			}
			else{
				DatabaseMetaData meta=this.connection.getMetaData();
				rs=meta.getSchemas();
				
				while (rs.next()){
					if(!rs.wasNull()){
						output.add(rs.getString("TABLE_SCHEM"));
					}
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
			throw e;
		}
		finally{
			dispose(rs);
		}
		return output;
	}
	
	/**
	 * Hive and Spark drivers skip the template and take column 2 of "show tables in <schema>",
	 * ignoring the pattern. For other drivers an empty pattern becomes "%", the SQL-LIKE
	 * match-all, before substitution.
	 */
	public List<String> getMppTableNames(String job_type,String database,String schema,String pattern)throws Exception{
		List<String> output=new ArrayList<>();
		ResultSet rs=null;
		try{
			if(jdbcClassName.toLowerCase().contains("hive") || jdbcClassName.toLowerCase().contains("com.simba.spark") ){
				
				rs=this.getResultSet(database,"show tables in "+Helper.tQuote(schema));
				while(rs.next()){
					output.add(rs.getString(2));
				}
				return output;
				
			}
			
			File f=new File(Helper.getEnvironmentValue("PGDIR")+"/metadata/integrators/"+job_type.toLowerCase().trim()+"/get_table_names");
			if(!f.exists()){
				throw new Exception("Job Type: "+job_type+" is not supported");
			}
			if(Helper.isNullOrEmptyStr(pattern))pattern="%";
				String sql=FileUtils.readFileToString(f, Charset.defaultCharset()).replace("$DATABASE",database).replace("$SCHEMA",schema).replace("$TABLE", pattern);
				// An empty pattern has already become "%", so this branch is always taken and
				// every "--" in the filled template is removed, which uncomments lines written
				// with a leading "--".
				if(!Helper.isNullOrEmptyStr(pattern)){
					sql=sql.replace("--","");
				}
			rs=this.getResultSet(database,sql);
			while(rs.next()){
				output.add(rs.getString(1));
			}
		}
		catch(Exception e){
			e.printStackTrace();
			throw e;
		}
		finally{
			dispose(rs);
		}
		return output;
	}

	/**
	 * Lookup order: driver-class template, then the Hive/Spark "show tables" form, then
	 * DatabaseMetaData.getTables. The metadata call filters by dbCatalog as left by connect, not
	 * by the argument, and getNullCatalog turns an empty or "default" name into null, which JDBC
	 * reads as no catalog filter.
	 */
	public List<String> getOnstageTableNames(String database,String schema)throws Exception{
		List<String> output=new ArrayList<>();
		ResultSet rs=null;
		try{
			this.connect(database);	
			File f=new File(Helper.getEnvironmentValue("PGDIR")+"/metadata/integrators/"+jdbcClassName.toLowerCase().trim()+"/get_table_names");
			if(f.exists()){
				rs=this.getResultSet(database,FileUtils.readFileToString(f, Charset.defaultCharset()).replace("$DATABASE",database).replace("$SCHEMA",schema).replace("$TABLE","%"));
				while(rs.next()){
					output.add(rs.getString(1));
				}
			}
			else if(jdbcClassName.toLowerCase().contains("hive") || jdbcClassName.toLowerCase().contains("com.simba.spark") ){
				rs=this.getResultSet(database,"show tables in "+Helper.tQuote(schema));
				while(rs.next()){
					output.add(rs.getString(2));
				}
			}
			else{
				DatabaseMetaData meta=this.connection.getMetaData();
				rs=meta.getTables(getNullCatalog(dbCatalog),schema,"%",new String[] { "TABLE" });

				while (rs.next()){
					output.add(rs.getString("TABLE_NAME"));
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
			throw e;
		}
		finally{
			dispose(rs);
		}
		return output;
	}
	/**
	 * Returns true when any table name from getOnstageTableNames matches under Helper.match. Any
	 * exception is printed and gives false, so an unreachable database looks like a missing table.
	 */
	public boolean isTableAvailable(String database,String schema,String table){
		try{
			List<String> tables=getOnstageTableNames(database,schema);
			for(String tbl:tables){
				if(Helper.match(table, tbl))return true;
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Fills $TABLE with "%" so the job type's get_view_names template lists every view in the
	 * schema. A missing template is rethrown as an unsupported job type.
	 */
	public List<String> getMppViewNames(String job_type,String database,String schema)throws Exception{
		List<String> output=new ArrayList<>();
		ResultSet rs=null;
		try{
			File f=new File(Helper.getEnvironmentValue("PGDIR")+"/metadata/integrators/"+job_type.toLowerCase().trim()+"/get_view_names");
			if(!f.exists()){
				throw new Exception("Job Type: "+job_type+" is not supported");
			}
			rs=this.getResultSet(database,FileUtils.readFileToString(f, Charset.defaultCharset()).replace("$DATABASE",database).replace("$SCHEMA",schema).replace("$TABLE","%"));
			while(rs.next()){
				output.add(rs.getString(1));
			}
		}
		catch(Exception e){
			e.printStackTrace();
			throw e;
		}
		finally{
			dispose(rs);
		}
		return output;
	}
    /**
     * A template under the driver class name wins over one under the job type. The template
     * receives $LIMIT, while the fallback "select * from" on double-quoted schema and object names
     * has no limit clause and relies on the limit passed on with the result set.
     */
    public String previewData(String job_type,String database,String schema,String object,int limit)throws Exception{
        ResultSet rs=null;
        try{
            File f = null;
            File f1=new File(Helper.getEnvironmentValue("PGDIR")+"/metadata/integrators/"+job_type.toLowerCase().trim()+"/get_preview_query");
            File f2=new File(Helper.getEnvironmentValue("PGDIR")+"/metadata/integrators/"+jdbcClassName.toLowerCase().trim()+"/get_preview_query");
            if(f2.exists()){
                f=f2;
            }
            else if(f1.exists()){
                f=f1;
            }

            if(f!=null && f.exists()){
            	
                rs=this.getResultSet(database,FileUtils.readFileToString(f, Charset.defaultCharset()).replace("$DATABASE",database).replace("$SCHEMA",schema).replace("$TABLE",object).replace("$LIMIT", ""+limit));
        		return PG.getQueryResultDataGrid(rs,limit);
            }
            rs=this.getResultSet(database,"select * from "+Helper.dQuoteStr(schema)+"."+Helper.dQuoteStr(object));
    		return PG.getQueryResultDataGrid(rs,limit);
        }
        catch(Exception e){
            e.printStackTrace();
            throw e;

        }
        finally{
            dispose(rs);
        }
    }

	/**
	 * Same lookup shape as getOnstageTableNames, but the DatabaseMetaData fallback asks for type
	 * "VIEW" and passes a null table-name pattern.
	 */
	public List<String> getOnstageViewNames(String database,String schema)throws Exception{
		List<String> output=new ArrayList<>();
		ResultSet rs=null;
		try{
			this.connect(database);	
			File f=new File(Helper.getEnvironmentValue("PGDIR")+"/metadata/integrators/"+jdbcClassName.toLowerCase().trim()+"/get_view_names");
			if(f.exists()){
				rs=this.getResultSet(database,FileUtils.readFileToString(f, Charset.defaultCharset()).replace("$DATABASE",database).replace("$SCHEMA",schema).replace("$TABLE","%"));
				while(rs.next()){
					output.add(rs.getString(1));
				}
			}
			else{
				DatabaseMetaData meta=this.connection.getMetaData();
				rs=meta.getTables(getNullCatalog(dbCatalog),schema,null,new String[] { "VIEW" });
				
				while (rs.next()){
					output.add(rs.getString("TABLE_NAME"));
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
			throw e;
		}
		finally{
			dispose(rs);
		}
		return output;
	}

	/**
	 * Runs the query and reads only its metadata, writing each column as
	 * "name|type|size|precision|scale". NUMERIC and DECIMAL columns are capped at precision and
	 * display size 35 and scale 10: a DECIMAL with precision 38 and scale 12 is written as
	 * precision 35, scale 10.
	 */
	public List<String> getOnstageIntegratorColumnNamesFromQuery(String database,String query)throws Exception{
		List<String> output=new ArrayList<>();
		ResultSet rs=null;
		try{
			this.connect(database);	
			rs=this.getResultSet(database,query);
			ResultSetMetaData rsmd=rs.getMetaData();
			for(int i=1;i<=rsmd.getColumnCount();i++){
				String col_name=rsmd.getColumnName(i);
				int col_type=rsmd.getColumnType(i);
				int col_size=rsmd.getColumnDisplaySize(i);
				int col_precision=rsmd.getPrecision(i);
				int col_scale=rsmd.getScale(i);
				if(col_type==SQLTypes.NUMERIC || col_type==SQLTypes.DECIMAL){
					if(col_precision>35)col_precision=35;
					if(col_size>35)col_size=35;
					if(col_scale>10)col_scale=10;
				}
				output.add(col_name+"|"+col_type+"|"+col_size+"|"+col_precision+"|"+col_scale);
			}
		}
		catch(Exception e){
			e.printStackTrace();
			throw e;
		}
		finally{
			dispose(rs);
		}
		return output;
	}
	
	/**
	 * Per-instance scratch list that getMppColumnNamesTable clears and, for the "snowflake" job
	 * type, fills with the described column types and key flags. Calls on the same instance
	 * overwrite each other's contents.
	 */
	List<Column> tableColumn=new ArrayList<>();
	
	/**
	 * Linear search using Helper.match on columnName. It returns null when no column matches.
	 */
	Column getTableColumn(String cname){
		for(Column c:tableColumn){
			if(Helper.match(c.columnName, cname))return c;
		}
		return null;
	}

	/**
	 * Produces "name|type|dist|sort|ident|key|secure|pseudo" strings. For "snowflake", the "desc
	 * table" rows are cached first (column 1 name, 2 type, 6 key flag "Y"), and the template path
	 * then overrides type and key for matching names; the key becomes "TRUE" or "FALSE". Hive and
	 * Spark return early with column types from an empty select and every flag "FALSE".
	 */
	public List<String> getMppColumnNamesTable(String job_type,String database,String schema,String table)throws Exception{
		List<String> output=new ArrayList<>();
		ResultSet rs=null;
		ResultSet rs1=null;
		try{
			tableColumn.clear();
			if(Helper.match(job_type, "snowflake")){
				String query="desc table "+Helper.dQuoteStr(schema)+"."+Helper.dQuoteStr(table);
				rs1=this.getResultSet(database, query);
				while(rs1.next()){
					Column c=new Column(rs1.getString(1),rs1.getString(2));
					if(Helper.match(rs1.getString(6), "Y")){
						c.isKey=true;
					}
					else{
						c.isKey=false;
					}
					tableColumn.add(c);
				}
				dispose(rs1);
			}
			else if(jdbcClassName.toLowerCase().contains("hive") || jdbcClassName.toLowerCase().contains("com.simba.spark") ){
				// "where 1=0" returns no rows, so only the result-set metadata is read.
				String query="select * from "+Helper.tQuote(schema)+"."+Helper.tQuote(table)+" where 1=0";
				rs1=this.getResultSet(database, query);
				ResultSetMetaData rsmd=rs1.getMetaData();
					for(int i=1;i<=rsmd.getColumnCount();i++){
						output.add(
							rsmd.getColumnName(i)			
							+"|"+rsmd.getColumnTypeName(i)
							+"|FALSE"
							+"|FALSE"
							+"|FALSE"
							+"|FALSE"
							+"|FALSE"
							+"|FALSE"
						);
					}
				return output;
			}
			
			File f=new File(Helper.getEnvironmentValue("PGDIR")+"/metadata/integrators/"+job_type.toLowerCase().trim()+"/get_column_names_from_table");
			if(!f.exists()){
				throw new Exception("Job Type: "+job_type+" is not supported");
			}
			// The template must return at least eight columns in the order read below.
			rs=this.getResultSet(database,FileUtils.readFileToString(f, Charset.defaultCharset()).replace("$DATABASE",database).replace("$SCHEMA",schema).replace("$TABLE",table));
			while (rs.next()) {
				String cname=rs.getString(1);
				String ctype=rs.getString(2);
				String cdist=rs.getString(3);
				String csort=rs.getString(4);
				String cident=rs.getString(5);
				String ckey=rs.getString(6);
				String csecure=rs.getString(7);
				String cpseudo=rs.getString(8);
				
				Column cattr=getTableColumn(cname);
				if(cattr!=null){
					ctype=cattr.dataType;
					ckey=cattr.isKey.toString().toUpperCase();
				}
				
				output.add(cname+"|"+ctype+"|"+cdist+"|"+csort+"|"+cident+"|"+ckey+"|"+csecure+"|"+cpseudo);
			}
		}
		catch(Exception e){
			e.printStackTrace();
			throw e;
		}
		finally{
			dispose(rs);
			dispose(rs1);
		}
		return output;
	}

	/**
	 * Turns each pipe-delimited string from getMppColumnNamesTable into a Column through its
	 * String constructor, keeping the same order.
	 */
	public List<Column>getMppColumnsFromTable(String job_type,String database,String schema,String table)throws Exception{
		List<Column> result=new ArrayList<>();
		for(String str:getMppColumnNamesTable(job_type, database, schema, table)){
			result.add(new Column(str));
		}
		return result;
	}

	/**
	 * For "snowflake" the describe output gives only name and type, followed by six "FALSE" flags.
	 * Other job types need a get_column_names_from_view template returning eight columns in the
	 * same order as the table variant.
	 */
	public List<String> getMppColumnNamesView(String job_type,String database,String schema,String table)throws Exception{
		List<String> output=new ArrayList<>();
		ResultSet rs=null;
		try{
			if(Helper.match(job_type, "snowflake")){
				String query="desc table "+Helper.dQuoteStr(schema)+"."+Helper.dQuoteStr(table);
				rs=this.getResultSet(database, query);
				while (rs.next()) {
					output.add(rs.getString(1)+"|"+rs.getString(2)+"|FALSE|FALSE|FALSE|FALSE|FALSE|FALSE");
				}
			}
			else{
				File f=new File(Helper.getEnvironmentValue("PGDIR")+"/metadata/integrators/"+job_type.toLowerCase().trim()+"/get_column_names_from_view");
				if(!f.exists()){
					throw new Exception("Job Type: "+job_type+" is not supported");
				}
				rs=this.getResultSet(database,FileUtils.readFileToString(f, Charset.defaultCharset()).replace("$DATABASE",database).replace("$SCHEMA",schema).replace("$TABLE",table));
				while (rs.next()) {
					output.add(rs.getString(1)+"|"+rs.getString(2)+"|"+rs.getString(3)+"|"+rs.getString(4)+"|"+rs.getString(5)+"|"+rs.getString(6)+"|"+rs.getString(7)+"|"+rs.getString(8));
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
			throw e;
		}
		finally{
			dispose(rs);
		}
		return output;
	}

	/**
	 * A live get_function_names template wins. Otherwise each line of the static file must split
	 * on "|" into exactly 7 fields; String.split drops trailing empty fields, so "a|b|c|d|e|f|"
	 * gives 6 and is skipped. Each row becomes a FunctionData and is added as its getRow64 string.
	 */
	public List<String> getMppFunctionNames(String job_type,String database)throws Exception{
		List<String> output=new ArrayList<>();
		ResultSet rs=null;
		try{
			File f=new File(Helper.getEnvironmentValue("PGDIR")+"/metadata/integrators/"+job_type.toLowerCase().trim()+"/get_function_names");
			File f2=new File(Helper.getEnvironmentValue("PGDIR")+"/metadata/integrators/"+job_type.toLowerCase().trim()+"/get_function_names_static");
			if(!f.exists()){
				if(!f2.exists()){
					throw new Exception("Job Type: "+job_type+" is not supported");
				}
				for(String line:FileUtils.readLines(f2, Charset.defaultCharset())){
					String[]split=line.split("\\|");
					if(split.length!=7)continue;
					FunctionData fdata=new FunctionData(split[0],split[1],split[2],split[3],split[4],split[5],split[6]);
					output.add(fdata.getRow64());
				}
				return output;
			}
			rs=this.getResultSet(database,FileUtils.readFileToString(f, Charset.defaultCharset()).replace("$DATABASE",database));
			while (rs.next()) {
				FunctionData fdata=new FunctionData(rs.getString(1),rs.getString(2),rs.getString(3),rs.getString(4),rs.getString(5),rs.getString(6),rs.getString(7));
				output.add(fdata.getRow64());
			}
		}
		catch(Exception e){
			throw e;
		}
		finally{
			dispose(rs);
		}
		return output;
	}

	/**
	 * Same lookup as getMppFunctionNames, using the get_udf_names and get_udf_names_static files.
	 */
	public List<String> getMppUdfNames(String job_type,String database)throws Exception{
		List<String> output=new ArrayList<>();
		ResultSet rs=null;
		try{
			File f=new File(Helper.getEnvironmentValue("PGDIR")+"/metadata/integrators/"+job_type.toLowerCase().trim()+"/get_udf_names");
			File f2=new File(Helper.getEnvironmentValue("PGDIR")+"/metadata/integrators/"+job_type.toLowerCase().trim()+"/get_udf_names_static");
			if(!f.exists()){
				if(!f2.exists()){
					throw new Exception("Job Type: "+job_type+" is not supported");
				}
				for(String line:FileUtils.readLines(f2, Charset.defaultCharset())){
					String[]split=line.split("\\|");
					if(split.length!=7)continue;
					FunctionData fdata=new FunctionData(split[0],split[1],split[2],split[3],split[4],split[5],split[6]);
					output.add(fdata.getRow64());
				}
				return output;
			}
			rs=this.getResultSet(database,FileUtils.readFileToString(f, Charset.defaultCharset()).replace("$DATABASE",database));
			while (rs.next()) {
				FunctionData fdata=new FunctionData(rs.getString(1),rs.getString(2),rs.getString(3),rs.getString(4),rs.getString(5),rs.getString(6),rs.getString(7));
				output.add(fdata.getRow64());
			}
		}
		catch(Exception e){
			throw e;
		}
		finally{
			dispose(rs);
		}
		return output;
	}
	
	/**
	 * Same lookup as getMppFunctionNames, using the get_aggregate_names and
	 * get_aggregate_names_static files.
	 */
	public List<String> getMppAggregateNames(String job_type,String database)throws Exception{
		List<String> output=new ArrayList<>();
		ResultSet rs=null;
		try{
			File f=new File(Helper.getEnvironmentValue("PGDIR")+"/metadata/integrators/"+job_type.toLowerCase().trim()+"/get_aggregate_names");
			File f2=new File(Helper.getEnvironmentValue("PGDIR")+"/metadata/integrators/"+job_type.toLowerCase().trim()+"/get_aggregate_names_static");
			if(!f.exists()){
				if(!f2.exists()){
					throw new Exception("Job Type: "+job_type+" is not supported");
				}
				for(String line:FileUtils.readLines(f2, Charset.defaultCharset())){
					String[]split=line.split("\\|");
					if(split.length!=7)continue;
					FunctionData fdata=new FunctionData(split[0],split[1],split[2],split[3],split[4],split[5],split[6]);
					output.add(fdata.getRow64());
				}
				return output;
			}
			rs=this.getResultSet(database,FileUtils.readFileToString(f, Charset.defaultCharset()).replace("$DATABASE",database));
			while (rs.next()) {
				FunctionData fdata=new FunctionData(rs.getString(1),rs.getString(2),rs.getString(3),rs.getString(4),rs.getString(5),rs.getString(6),rs.getString(7));
				output.add(fdata.getRow64());
			}
		}
		catch(Exception e){
			throw e;
		}
		finally{
			dispose(rs);
		}
		return output;
	}
	/**
	 * Unlike the function lookups, there is no static fallback: a missing get_sequence_names
	 * template throws at once.
	 */
	public List<String> getMppSequenceNames(String job_type,String database)throws Exception{
		List<String> output=new ArrayList<>();
		ResultSet rs=null;
		try{
			File f=new File(Helper.getEnvironmentValue("PGDIR")+"/metadata/integrators/"+job_type.toLowerCase().trim()+"/get_sequence_names");
			if(!f.exists()){
				throw new Exception("Job Type: "+job_type+" is not supported");
			}
			rs=this.getResultSet(database,FileUtils.readFileToString(f, Charset.defaultCharset()).replace("$DATABASE",database));
			while (rs.next()) {
				output.add(rs.getString(1));
			}
		}
		catch(Exception e){
			throw e;
		}
		finally{
			dispose(rs);
		}
		return output;
	}

	/**
	 * Returns column 1 of the first row from the "default" database. The next() result is not
	 * checked, so an empty result is reported by the driver when getString runs, and that
	 * exception is rethrown.
	 */
	public String getQueryTuple(String query)throws Exception{
		ResultSet rs=null;
		String result="";
		try{
			this.connect("default");	
			rs=getResultSet(query);
			rs.next();
			result=rs.getString(1);
			dispose(rs);
		}
		catch(Exception e){
			dispose(rs);
			throw e;
		}
		finally{
			PG.dispose(rs);
		}
		return result;
	}
	
	/**
	 * Same as above, but runs in the given database through getResultSet, which also applies the
	 * backtick rewrite for Hive and MySQL-type drivers.
	 */
	public String getQueryTuple(String database, String query)throws Exception{
		ResultSet rs=null;
		String result="";
		try{
			rs=getResultSet(database, query);
			rs.next();
			result=rs.getString(1);
			dispose(rs);
		}
		catch(Exception e){
			dispose(rs);
			throw e;
		}
		finally{
			PG.dispose(rs);
		}
		return result;
	}
	
	/**
	 * Collects column 1 of every row, in result order. An empty result gives an empty list.
	 */
	public List<String> getQueryTupleList(String database, String query)throws Exception{
		ResultSet rs=null;
		List<String> result=new ArrayList<>();
		try{
			rs=getResultSet(database, query);
			while(rs.next()){
				result.add(rs.getString(1));
			}
			dispose(rs);
		}
		catch(Exception e){
			dispose(rs);
			throw e;
		}
		finally{
			PG.dispose(rs);
		}
		return result;
	}
	
	/**
	 * Never throws: any failure is printed and the literal text "NULL" is returned, which callers
	 * cannot tell apart from a stored "NULL" value.
	 */
	public String getQueryTupleIgnore(String database, String query) {
		ResultSet rs=null;
		String result = "NULL";
		try{
			rs = getResultSet(database, query);
			rs.next();
			result = rs.getString(1);
			dispose(rs);
		}
		catch(Exception e){
			dispose(rs);
			e.printStackTrace();
			return result;
		}
		finally{
			dispose(rs);
		}
		return result;
	}
	
	/**
	 * Same as the variant above, but runs against the "default" database.
	 */
	public String getQueryTupleIgnore(String query) {
		ResultSet rs=null;
		String result="NULL";
		try{
			this.connect("default");	
			rs=getResultSet(query);
			rs.next();
			result=rs.getString(1);
			dispose(rs);
		}
		catch(Exception e){
			dispose(rs);
			e.printStackTrace();
			return result;
		}
		finally{
			PG.dispose(rs);
		}
		return result;
	}

	/**
	 * Connects to the catalog, then runs the query on a new Statement. For Hive, MariaDB, MySQL
	 * and Spark drivers every double quote becomes a backtick, so templates written with "s"."t"
	 * still work: select * from "s"."t" runs as select * from `s`.`t`. Quotes inside string
	 * literals are rewritten too. The caller must close the result set.
	 */
	public ResultSet getResultSet( String catalog,String query)throws Exception{
		ResultSet rs=null;
		try{
			this.connect(catalog);	
			Statement s=this.connection.createStatement();
			if(jdbcClassName.toLowerCase().contains("hive") || jdbcClassName.toLowerCase().trim().contains("mariadb") 
					|| jdbcClassName.toLowerCase().trim().contains("mysql")
					|| jdbcClassName.toLowerCase().contains("com.simba.spark") ){
				rs=s.executeQuery(query.replace("\"", "`"));
			}
			else{
				rs=s.executeQuery(query);
			}
			return rs;
		}
		catch(Exception e){
			dispose(rs);
			throw e;
		}
	}
	/**
	 * Runs in the "default" database with no quote rewriting, and prints the failing query text
	 * before rethrowing.
	 */
	public ResultSet getResultSet( String query)throws Exception{
		ResultSet rs=null;
		try{
			this.connect("default");	
			Statement s=this.connection.createStatement();
			rs=s.executeQuery(query);
			return rs;
		}
		catch(Exception e){
			System.out.println("Query Execution ERROR: "+query);
			dispose(rs);
			throw e;
		}
	}
	
	/**
	 * Base64 of the bytes in the platform default charset, so non-ASCII text depends on the JVM's
	 * default encoding.
	 */
	public String encodeStr(String decodedStr){
		return new String(Base64.encodeBase64(decodedStr.getBytes()));
	}
	
  

	  /**
	   * First line: Base64 column names joined by ",". Then one line per row, where SQL NULL is
	   * sent as the text "NULL" and values over 1000 characters are cut to their first 900.
	   * Example: a row ("a", NULL) becomes "YQ==,TlVMTA==". A limit of 0 reads every row;
	   * otherwise reading stops once rowCount reaches limit, so a negative limit still returns one
	   * row.
	   */
	  public String getJdbcResultDataGrid(ResultSet rs, long limit)throws Exception{
		String retval="";
		long rowCount=0;
		try {
			ResultSetMetaData rsmd=rs.getMetaData();
			int columnCount=rsmd.getColumnCount();
			for(int i=0;i<columnCount;i++){
				if(i==0){
					retval=encodeStr(rsmd.getColumnName(i+1));
				}
				else{
					retval=retval+","+encodeStr(rsmd.getColumnName(i+1));
				}
			}
			while(rs.next()){
				retval=retval+"\n";
				for(int i=0;i<columnCount;i++){
					String tVal=rs.getString(i+1);
					if(rs.wasNull())tVal="NULL";
					if(tVal.length()>1000){
						tVal=tVal.substring(0,900);
					}
					if(i==0){
						retval=retval+encodeStr(tVal);
					}
					else{
						retval=retval+","+encodeStr(tVal);
					}
				}
				rowCount++;
				if(limit==0)continue;
				if(rowCount>=limit)break;
			}
		}
		  catch (Exception e) {
			  dispose(rs);
			  throw e;
	      }
		finally{
			PG.dispose(rs);
		}
		return retval;
	  }
	  
	  /**
	   * Plain-text counterpart of getJdbcResultDataGrid: values are joined with ", ", with no
	   * Base64 encoding and no truncation, and the same limit rules apply.
	   */
	  public String getQueryResultSample(ResultSet rs,long limit)throws Exception{
		String retval="";
		long rowCount=0;
		try {
			ResultSetMetaData rsmd=rs.getMetaData();
			int columnCount=rsmd.getColumnCount();
			for(int i=0;i<columnCount;i++){
				if(i==0){
					retval=rsmd.getColumnName(i+1);
				}
				else{
					retval=retval+", "+rsmd.getColumnName(i+1);
				}
			}
			while(rs.next()){
				retval=retval+"\n";
				for(int i=0;i<columnCount;i++){
					String tVal=rs.getString(i+1);
					if(rs.wasNull())tVal="NULL";
					if(i==0){
						retval=retval+tVal;
					}
					else{
						retval=retval+", "+tVal;
					}
				}
				rowCount++;
				if(limit==0)continue;
				if(rowCount>=limit)break;
			}
		}
		  catch (Exception e) {
			  e.printStackTrace();
			  dispose(rs);
			  throw e;
	      }
		finally{
			PG.dispose(rs);
		}
		return retval;
	  }
	  	  
	  /**
	   * Parses column 1 of the first row as a long. An empty result, a null value or non-numeric
	   * text gives 0 instead of an exception, and the result set is closed in every case.
	   */
	  public long getQueryResultSampleTupleInteger(ResultSet rs){
		long retval=0;
		try {
			if(rs.next()){
				String str=rs.getString(1);
				retval=Long.valueOf(str);
			}
		}
		  catch (Exception e) {
			  dispose(rs);
		      return retval;
	      }
	  	finally{
			  dispose(rs);
	  	}
	  	  
	    return retval;
	  }

	  /**
	   * Connects to the catalog and returns the driver's int update count widened to long. Only
	   * SQLException passes through the catch; other exceptions reach the caller through finally.
	   */
	  public long executeUpdate(String catalog,String query)throws Exception{

		PreparedStatement ps=null;
		long update_count=0;
		try{
			this.connect(catalog);	
			ps=connection.prepareStatement(query);
			update_count=ps.executeUpdate();
			dispose(ps);
			return update_count;
		}
		catch(SQLException e){
			dispose(ps);
			throw e;
		}
		finally{
			PG.dispose(ps);
		}
	}

	  /**
	   * Same as the catalog variant, but always connects to "default".
	   */
	  public long executeUpdate(String query)throws Exception{

		PreparedStatement ps=null;
		long update_count=0;
		try{
			this.connect("default");	
			ps=connection.prepareStatement(query);
			update_count=ps.executeUpdate();
			dispose(ps);
			return update_count;
		}
		catch(SQLException e){
			dispose(ps);
			throw e;
		}
		finally{
			PG.dispose(ps);
		}
	}

	/**
	 * The close event is logged before closing. A null connection makes close throw inside the
	 * try, so the method returns false. dbCatalog is not reset; the next getJdbcConnection sets it
	 * again.
	 */
	public boolean close(){
		if(!Helper.match(connectionName, "ABC"))Helper.eventLogResource_Service(this,"closeJdbcConnection",connectionName+trailer,"0");
		try {
			connection.close();
			connection=null;
			return true;
		} catch (Exception x) {
			return false;
		}
	}
	  /**
	   * Each dispose overload swallows every exception, null arguments included, so it can be
	   * called on a resource that was never created.
	   */
	  public void dispose(ResultSet object) {
			try {
				object.close();
			} catch (Exception x) {
				return;
			}
	  }
	  
	  public void dispose(Statement object) {
			try {
				object.close();
			} catch (Exception x) {
				return;
			}
	  }

	  public void dispose(PreparedStatement object) {
			try {
				object.close();
				return;
			} catch (Exception x) {
				return;
			}
	  }


	/**
	 * Wraps a driver loaded from a jar so that DriverManager, which only serves drivers visible to
	 * the caller's class loader, accepts it. Every Driver method except getParentLogger forwards
	 * to the wrapped instance.
	 */
	class DriverShim implements Driver {
	    private Driver driver;

	    DriverShim(Driver d) {
	        this.driver = d;
	    }

	    public boolean acceptsURL(String u) throws SQLException {
	        return this.driver.acceptsURL(u);
	    }

	    public Connection connect(String u, Properties p) throws SQLException {
	        return this.driver.connect(u, p);
	    }

	    public int getMajorVersion() {
	        return this.driver.getMajorVersion();
	    }

	    public int getMinorVersion() {
	        return this.driver.getMinorVersion();
	    }

	    public DriverPropertyInfo[] getPropertyInfo(String u, Properties p)
	            throws SQLException {
	        return this.driver.getPropertyInfo(u, p);
	    }

	    public boolean jdbcCompliant() {
	        return this.driver.jdbcCompliant();
	    }

		/**
		 * Returns null rather than forwarding to the wrapped driver.
		 */
		@Override
		public Logger getParentLogger() throws SQLFeatureNotSupportedException {
			return null;
		}
	}
	  
	   /**
	    * Case-insensitive, whitespace-trimmed equality. Either argument being null throws a
	    * NullPointerException.
	    */
	   public boolean match(String str1, String str2) {
	        return str1.toLowerCase().trim().equals(str2.toLowerCase().trim());
	    }

	  	/**
	  	 * Null, empty and "default" in any case (after trimming) become null, which
	  	 * DatabaseMetaData.getTables reads as no catalog filter. Any other name is passed through
	  	 * as given.
	  	 */
	  	public String getNullCatalog(String databaseName){
	  		if(databaseName==null)return null;
	  		if(databaseName.length()<=0)return null;
	  		if(match(databaseName, "DEFAULT"))return null;
	  		return databaseName;
	  	}
	  	
	  	/**
	  	 * Connects to "default" and returns 0 when the statement produced a result set. Otherwise
	  	 * it returns the driver's update count, which JDBC reports as -1 when there is none.
	  	 */
	  	public long execute(String query)throws Exception{
			PreparedStatement ps=null;
			long rowsAffected=-1;
			try{
				this.connect("default");	
				ps=this.connection.prepareStatement(query);
				if(ps.execute()){
					rowsAffected=0;
				}
				else{
					rowsAffected=ps.getUpdateCount();
				}
				dispose(ps);
				return rowsAffected;
			}
			catch(SQLException e){
				dispose(ps);
				throw e;
			}
			finally{
				dispose(ps);
			}
		}
	  	
	  	/**
	  	 * Runs on the current connection without connect. SQLException is swallowed and the
	  	 * affected-row count is discarded, so the caller learns nothing about the outcome.
	  	 */
	  	public void executeIgnore(String query){
			PreparedStatement ps=null;
			long rowsAffected=-1;
			try{
				ps=this.connection.prepareStatement(query);
				if(ps.execute()){
					rowsAffected=0;
				}
				else{
					rowsAffected=ps.getUpdateCount();
				}
				dispose(ps);
				return ;
			}
			catch(SQLException e){
				return;
			}
			finally{
				dispose(ps);
			}
		}
	  	
	  	/**
	  	 * Runs on the current connection without connect. On success the query text is logged as
	  	 * info; on SQLException it goes to the error log with a stack trace and false is returned.
	  	 */
	  	public boolean executeDirect(String query){
			PreparedStatement ps=null;
			try{
				ps=this.connection.prepareStatement(query);
				ps.execute();
				Helper.stdInfo(query);
				return true;
				
			}
			catch(SQLException e){
				Helper.stdErr(query);
				e.printStackTrace();
				return false;
			}
			finally{
				dispose(ps);
			}
		}

	  	/**
	  	 * Same as execute(query), but connects to the given catalog first.
	  	 */
	  	public long execute(String catalog, String query)throws Exception{
			PreparedStatement ps=null;
			long rowsAffected=-1;
			try{
				this.connect(catalog);	
				ps=this.connection.prepareStatement(query);
				if(ps.execute()){
					rowsAffected=0;
				}
				else{
					rowsAffected=ps.getUpdateCount();
				}
				dispose(ps);				
				return rowsAffected;
			}
			catch(SQLException e){
				dispose(ps);
				throw e;
			}
			finally{
				dispose(ps);
			}
		}

	public String getQueryValueString(String catalog, String query)throws Exception {
		return getQueryTuple(catalog, query);
	}

	/**
	 * Long.parseLong throws NumberFormatException on a null or non-numeric first value, and that
	 * exception reaches the caller.
	 */
	public long getQueryValueLong(String catalog, String query)throws Exception {
		return Long.parseLong(getQueryValueString(catalog, query));
	}

	
	/**
	 * Acts only when the ID matches "ABC" or the instance is a platform connection. It runs the
	 * child and then calls Helper.unlock(this). A platform connection without that ID still
	 * reaches the unlock, but the child returns false for it. Any exception gives false.
	 */
	public boolean runResourceManagementABC(){
		try{
			if(Helper.match(connectionID, "ABC") || isPlatformConnection){
				boolean retval=runResourceManagementABCChild();
				Helper.unlock(this);
				return retval;
			}
			else{
				return false;
			}
		}
		catch(Exception e){
			return false;
		}
	}
	
	/**
	 * Runs the PG clean steps in fixed order and then PG.vaccum_abc. The first exception stops the
	 * remaining steps, is printed and gives false.
	 */
	public boolean runResourceManagementABCChild(){
		if(Helper.match(connectionID, "ABC")){
			try{
			PG.clean_control_test_run(this);
			PG.clean_job_batch_cycle_run_msg(this);
			PG.clean_object_trigger(this);
			PG.clean_t_console(this);
			PG.clean_t_service_audit(this);
			PG.clean_t_service_audit_invalid_auth(this);
			PG.clean_t_step_run_detail(this);
			PG.clean_t_step_status(this);
			PG.clean_t_user_session(this);
			PG.clean_batch_cycle_run(this);
			PG.clean_batch_cycle_run_job(this);
			PG.vaccum_abc(this);
			return true;
			}
			catch(Exception e){
				e.printStackTrace();
				return false;
			}
		}
		return false;
	}

	/**
	 * Wraps the result of a query run in the "default" database.
	 */
	public MaestroResultSet getMaestroResultSet(String query) throws Exception {
		return new MaestroResultSet(getResultSet(query));
	}

	/**
	 * On failure the instance is passed to Helper.unlock before the exception is rethrown. The
	 * success path does not unlock here.
	 */
	public List<String> getMaestroResultSetData(String query)throws Exception {
		try {
			return getMaestroResultSet(query).getMaestroResultSet();
		} catch (Exception e) {
			Helper.unlock(this);
			throw e;
		}
	}
	
	/**
	 * Returns the exception message, or "" when it is null or empty or reading it fails.
	 */
	String getString(Exception exp){
		try{
			String output=exp.getMessage();
			if(!Helper.isNullOrEmptyStr(output)){
				return output;
			}
			return "";
		}
		catch(Exception e){
			return "";
		}
	}

	/**
	 * Unlike getOnstageIntegratorColumnNamesFromQuery, sizes are not capped and each column is
	 * written through IntegratorColumn.dump. Any failure is printed and replaced by a generic
	 * exception, so the original cause reaches the caller only in the printed trace.
	 */
	@Override
	public List<String>getColumnNamesFromQuery(String catalog, String query)throws Exception {
		ResultSetMetaData rsmd=null;
		ResultSet rs=null;
		List<String> output=null;
		try{
			output=new ArrayList<>();
			rs=getResultSet(catalog, query);
			rsmd=rs.getMetaData();
			for(int i=1;i<=rsmd.getColumnCount();i++){
				IntegratorColumn col=new IntegratorColumn(rsmd.getColumnName(i),rsmd.getColumnType(i),
						rsmd.getColumnDisplaySize(i),rsmd.getPrecision(i),rsmd.getScale(i));
				output.add(col.dump());
			}
			return output;
		}
		catch(Exception e){
			e.printStackTrace();
			throw new Exception("Error getting column metadata..");
		}
		finally{
			Helper.dispose(rs);
		}
	}

	/**
	 * Gives -1 for any failure, including a non-numeric count, so -1 means unknown, not empty.
	 */
	public long getRowCount(String catalog, String table_path) {
		try {
			return getRowCountLong(catalog, table_path);
		}
		catch(Exception e){
			return -1;
		}
	}
	
	long getRowCountLong(String catalog, String table_path)throws Exception{
		// table_path is inserted as given, so the caller supplies any quoting and qualification,
		// e.g. "s"."t".
		String query="select count(*) from "+table_path;
		String rowCountStr=getQueryValueString(catalog, query);
		return Long.parseLong(rowCountStr);
	}

	//doubles single quotes so the value can sit inside a SQL string literal
	private String sqlText(String value){
		// Example: O'Brien becomes O''Brien. Null stays null, and string concatenation in
		// addMetaData then writes it as the literal text 'null'.
		if(value==null)return null;
		return value.replace("'","''");
	}
	
	/**
	 * Builds one insert into public.t_jdbc_column with text values escaped through sqlText and
	 * numbers inlined unquoted, and runs it on abcConnection, whose execute connects that
	 * connection to "default". Failures go to Helper.syncError and return false.
	 */
	public boolean addMetaData(JdbcConnection abcConnection,String connection,String catalog,String schema,String table,int col_ordinal,String col_name,int sql_type,long sql_length,long sql_precision,int sql_scale, 
			String data_platform_type,String table_type,String column_tags){
		try{
			String ins_query="insert into public.t_jdbc_column(connection_name,database_name,schema_name,table_name,column_ordinal,column_name,sql_type,sql_length,sql_precision,sql_scale,"
					+ "data_type_platform,table_type,column_tags)"
					+ " values("
					+"'"+sqlText(connection)+"','"+sqlText(catalog)+"','"+sqlText(schema)+"','"+sqlText(table)+"',"+col_ordinal+",'"+sqlText(col_name)+"',"+sql_type+","+sql_length+","+sql_precision+","+sql_scale
					+",'"+sqlText(data_platform_type)+"','"+sqlText(table_type)+"','"+sqlText(column_tags)+"'"
					+")";
			abcConnection.execute(ins_query);
			return true;
		}
		catch(Exception e){
			Helper.syncError(e);
			return false;
		}
	}

	/**
	 * Reads the SQL file, fills $DATABASE and gets the "abc" connection from
	 * PG.jdbcConnectionManager. It deletes that connection's rows for this driver name and
	 * database, then inserts one row per result row. The delete runs before the query, so a
	 * failing query leaves no rows for that pair. Errors are logged, not thrown, and abc is passed
	 * to Helper.unlock in finally.
	 */
	public void syncJdbcColumns(String database,File sqlFile) throws Exception {
		ResultSet rs=null;
		JdbcConnection abc=null;
		try{
			String query=FileUtils.readFileToString(sqlFile, Charset.defaultCharset());
			query=query.replace("$DATABASE", database);
			abc=PG.jdbcConnectionManager.getJdbcConnection("abc");
			this.connect(database);
			String driverName=jdbcFileName;
			// This test is case-sensitive, unlike the lowercased "mpp_driver" test in switchDB.
			// Jars without "MPP_Driver" are stored under the connection name instead.
			if(!jdbcFileName.contains("MPP_Driver")){
				driverName=connectionName;
			}
			abc.execute("delete from public.t_jdbc_column where lower(connection_name)=lower('"+sqlText(driverName)+"') and lower(database_name)=lower('"+sqlText(database)+"')");
			// For a connection that is neither a platform nor a Yellowbrick-style one,
			// connect("default") reaches switchDB, which accepts "default" without switching, so
			// the query still runs in the database chosen just above.
			rs=this.getResultSet(query);
			String previousObject="";
			while(rs.next()){
				
				// The SQL file must return these 11 columns in this order: schema, table, ordinal,
				// name, SQL type, length, precision, scale, platform type, table type and tags.
				String schema=rs.getString(1);
				String table=rs.getString(2);
				int ordinal=rs.getInt(3);
				String colname=rs.getString(4);
				int sqltype=rs.getInt(5);
				long collength=rs.getLong(6);
				long colprecision=rs.getLong(7);
				int colscale=rs.getInt(8);
				String data_type_platform=rs.getString(9);
				String table_type=rs.getString(10);
				String column_tags=rs.getString(11);
				// Logs once each time the table name changes, so rows of one table need to be
				// adjacent to be logged once.
				if(!Helper.match(previousObject, table)){
					Helper.syncInfo("Syncing Object: "+driverName+"/"+database+"/"+schema+"/"+table+" for connection: "+connectionName);
					previousObject=table;
				}
				addMetaData(abc,driverName,database,schema,table,ordinal,colname,sqltype,collength,colprecision,colscale,data_type_platform,table_type,column_tags);
			}
		}
		catch(Exception e){
			e.printStackTrace();
			Helper.syncError(e);
		}
		finally{
			Helper.dispose(rs);
			Helper.unlock(abc);
		}
	}

	@Override
	public List<String> dGetPrimaryKeyColumns(DBTypes dialect, String catalog, String schema, String table)throws Exception {
		// Looks for <dialect>/dGetPrimaryKeyColumns.sql and falls back to the postgres file after
		// logging an error. A file under 10 characters counts as not available and throws. If the
		// postgres file is also missing, the read throws an IOException. The filled query returns
		// column 1 of every row.
		File f=new File(Helper.getEnvironmentValue("PGDIR")+"/metadata/integrators/"+dialect.toString().toLowerCase()+"/dGetPrimaryKeyColumns.sql");
		if(!f.exists()){
			Helper.stdErr("Dialect: "+dialect.toString()+", Feature not available (dGetPrimaryKeyColumns)");
			//replace with default postgres
			f=new File(Helper.getEnvironmentValue("PGDIR")+"/metadata/integrators/postgres/dGetPrimaryKeyColumns.sql");
		}
		if(FileUtils.readFileToString(f, Charset.defaultCharset()).length()<10){
			throw new Exception("Feature not available (dGetPrimaryKeyColumns)");
		}
		this.connect(catalog);
		return getQueryTupleList(catalog,FileUtils.readFileToString(f, Charset.defaultCharset())
				.replace("$DATABASE",catalog).replace("$SCHEMA",schema).replace("$TABLE",table));
	}

	@Override
	public List<String> dGetForeignKeyColumns(DBTypes dialect, String catalog, String schema, String table)throws Exception {
		// Same lookup, fallback and size rules as dGetPrimaryKeyColumns, using
		// dGetForeignKeyColumns.sql.
		File f=new File(Helper.getEnvironmentValue("PGDIR")+"/metadata/integrators/"+dialect.toString().toLowerCase()+"/dGetForeignKeyColumns.sql");
		if(!f.exists()){
			Helper.stdErr("Dialect: "+dialect.toString()+", Feature not available (dGetForeignKeyColumns)");
			//replace with default postgres
			f=new File(Helper.getEnvironmentValue("PGDIR")+"/metadata/integrators/postgres/dGetForeignKeyColumns.sql");
		}
		if(FileUtils.readFileToString(f, Charset.defaultCharset()).length()<10){
			throw new Exception("Feature not available (dGetForeignKeyColumns)");
		}
		this.connect(catalog);
		return getQueryTupleList(catalog,FileUtils.readFileToString(f, Charset.defaultCharset())
				.replace("$DATABASE",catalog).replace("$SCHEMA",schema).replace("$TABLE",table));
	}

	@Override
	public List<String> dGetDistributeColumns(DBTypes dialect, String catalog, String schema, String table)throws Exception {
		// Same lookup, fallback and size rules as dGetPrimaryKeyColumns, using
		// dGetDistributeColumns.sql.
		File f=new File(Helper.getEnvironmentValue("PGDIR")+"/metadata/integrators/"+dialect.toString().toLowerCase()+"/dGetDistributeColumns.sql");
		if(!f.exists()){
			Helper.stdErr("Dialect: "+dialect.toString()+", Feature not available (dGetDistributeColumns)");
			//replace with default postgres
			f=new File(Helper.getEnvironmentValue("PGDIR")+"/metadata/integrators/postgres/dGetDistributeColumns.sql");
		}
		if(FileUtils.readFileToString(f, Charset.defaultCharset()).length()<10){
			throw new Exception("Feature not available (dGetDistributeColumns)");
		}
		this.connect(catalog);
		return getQueryTupleList(catalog,FileUtils.readFileToString(f, Charset.defaultCharset())
				.replace("$DATABASE",catalog).replace("$SCHEMA",schema).replace("$TABLE",table));
	}

	@Override
	public List<String> dGetIndexColumns(DBTypes dialect, String catalog, String schema, String table)throws Exception {
		// Same lookup, fallback and size rules as dGetPrimaryKeyColumns, using
		// dGetIndexColumns.sql.
		File f=new File(Helper.getEnvironmentValue("PGDIR")+"/metadata/integrators/"+dialect.toString().toLowerCase()+"/dGetIndexColumns.sql");
		if(!f.exists()){
			Helper.stdErr("Dialect: "+dialect.toString()+", Feature not available (dGetIndexColumns)");
			//replace with default postgres
			f=new File(Helper.getEnvironmentValue("PGDIR")+"/metadata/integrators/postgres/dGetIndexColumns.sql");
		}
		if(FileUtils.readFileToString(f, Charset.defaultCharset()).length()<10){
			throw new Exception("Feature not available (dGetIndexColumns)");
		}
		this.connect(catalog);
		return getQueryTupleList(catalog,FileUtils.readFileToString(f, Charset.defaultCharset())
				.replace("$DATABASE",catalog).replace("$SCHEMA",schema).replace("$TABLE",table));
	}

	@Override
	public List<String> dGetSortColumns(DBTypes dialect, String catalog, String schema, String table)throws Exception {
		// Same lookup, fallback and size rules as dGetPrimaryKeyColumns, using
		// dGetSortColumns.sql.
		File f=new File(Helper.getEnvironmentValue("PGDIR")+"/metadata/integrators/"+dialect.toString().toLowerCase()+"/dGetSortColumns.sql");
		if(!f.exists()){
			Helper.stdErr("Dialect: "+dialect.toString()+", Feature not available (dGetSortColumns)");
			//replace with default postgres
			f=new File(Helper.getEnvironmentValue("PGDIR")+"/metadata/integrators/postgres/dGetSortColumns.sql");
		}
		if(FileUtils.readFileToString(f, Charset.defaultCharset()).length()<10){
			throw new Exception("Feature not available (dGetSortColumns)");
		}
		this.connect(catalog);
		return getQueryTupleList(catalog,FileUtils.readFileToString(f, Charset.defaultCharset())
				.replace("$DATABASE",catalog).replace("$SCHEMA",schema).replace("$TABLE",table));
	}
	/**
	 * The template sits under the lowercased driver class name, with no fallback, and uses
	 * lowercase placeholders $database, $schema and $list. The table names are trimmed, escaped
	 * and quoted into a comma list: [" a ", "o'x"] gives 'a','o''x'. An empty array gives an empty
	 * $list.
	 */
	public List<String> dGetColumnsMetrics(String catalog, String schema, String[] table)throws Exception {
		
		
		File f=new File(Helper.getEnvironmentValue("PGDIR")+"/metadata/integrators/"+jdbcClassName.toLowerCase()+"/get_column_meta_list");
		if(!f.exists()){
			throw new Exception("Feature not available: dGetColumnsMetrics, Missing: "+f.getName());
		}
		
		
		String tables_list="";
		for(String t:table){
			if(tables_list.length()==0){
				tables_list="'"+sqlText(t.trim())+"'";
			}
			else{
				tables_list+=",'"+sqlText(t.trim())+"'";
			}
		}
		this.connect(catalog);
		return getQueryTupleList(catalog,FileUtils.readFileToString(f, Charset.defaultCharset())
				.replace("$database",catalog).replace("$schema",schema).replace("$list",tables_list));
		
	}

	@Override
	public List<String> dGetPseudoColumns(DBTypes dialect, String catalog, String schema, String table)throws Exception {
		// Same lookup, fallback and size rules as dGetPrimaryKeyColumns, using
		// dGetPseudoColumns.sql.
		File f=new File(Helper.getEnvironmentValue("PGDIR")+"/metadata/integrators/"+dialect.toString().toLowerCase()+"/dGetPseudoColumns.sql");
		if(!f.exists()){
			Helper.stdErr("Dialect: "+dialect.toString()+", Feature not available (dGetPseudoColumns)");
			//replace with default postgres
			f=new File(Helper.getEnvironmentValue("PGDIR")+"/metadata/integrators/postgres/dGetPseudoColumns.sql");
		}
		if(FileUtils.readFileToString(f, Charset.defaultCharset()).length()<10){
			throw new Exception("Feature not available (dGetPseudoColumns)");
		}
		this.connect(catalog);
		return getQueryTupleList(catalog,FileUtils.readFileToString(f, Charset.defaultCharset())
				.replace("$DATABASE",catalog).replace("$SCHEMA",schema).replace("$TABLE",table));
	}


	@Override
	public List<String> dGetUniqueRowCount(DBTypes dialect, String catalog, String schema, String table)throws Exception {
		// Same lookup, fallback and size rules as dGetPrimaryKeyColumns, using
		// dGetUniqueRowCount.sql.
		File f=new File(Helper.getEnvironmentValue("PGDIR")+"/metadata/integrators/"+dialect.toString().toLowerCase()+"/dGetUniqueRowCount.sql");
		if(!f.exists()){
			Helper.stdErr("Dialect: "+dialect.toString()+", Feature not available (dGetUniqueRowCount)");
			//replace with default postgres
			f=new File(Helper.getEnvironmentValue("PGDIR")+"/metadata/integrators/postgres/dGetUniqueRowCount.sql");
		}
		if(FileUtils.readFileToString(f, Charset.defaultCharset()).length()<10){
			throw new Exception("Feature not available (dGetUniqueRowCount)");
		}
		this.connect(catalog);
		return getQueryTupleList(catalog,FileUtils.readFileToString(f, Charset.defaultCharset())
				.replace("$DATABASE",catalog).replace("$SCHEMA",schema).replace("$TABLE",table));
	}


	@Override
	public String dGetPreviewQuery(DBTypes dialect, String catalog, String schema, String table, int limit)throws Exception {
		// Returns the filled SQL text without running it, though it still connects to the catalog
		// first. $LIMIT receives the number as text.
		File f=new File(Helper.getEnvironmentValue("PGDIR")+"/metadata/integrators/"+dialect.toString().toLowerCase()+"/dGetPreviewQuery.sql");
		if(!f.exists()){
			Helper.stdErr("Dialect: "+dialect.toString()+", Feature not available (dGetPreviewQuery)");
			//replace with default postgres
			f=new File(Helper.getEnvironmentValue("PGDIR")+"/metadata/integrators/postgres/dGetPreviewQuery.sql");
		}
		if(FileUtils.readFileToString(f, Charset.defaultCharset()).length()<10){
			throw new Exception("Feature not available (dGetPreviewQuery)");
		}
		this.connect(catalog);
		return FileUtils.readFileToString(f, Charset.defaultCharset())
				.replace("$DATABASE",catalog).replace("$SCHEMA",schema).replace("$TABLE",table).replace("$LIMIT", ""+limit);
	}


	@Override
	public String dGetLimitWhereCondition(DBTypes dialect, int limit)throws Exception {
		// A missing template is not an error here: "LIMIT n" is returned, e.g. "LIMIT 100". A
		// template under 10 characters throws. No connection is made.
		File f=new File(Helper.getEnvironmentValue("PGDIR")+"/metadata/integrators/"+dialect.toString().toLowerCase()+"/dGetLimitWhereCondition.sql");
		if(!f.exists()){
			Helper.stdErr("Dialect: "+dialect.toString()+", Feature not available (dGetLimitWhereCondition)");
			return "LIMIT "+limit;
		}
		if(FileUtils.readFileToString(f, Charset.defaultCharset()).length()<10){
			throw new Exception("Feature not available (dGetLimitWhereCondition)");
		}
		return FileUtils.readFileToString(f, Charset.defaultCharset()).replace("$LIMIT", ""+limit);
	}
	
	/**
	 * Runs "show indexes" in the "default" database and keeps the rows whose table_name and type
	 * match. Each expression array must come back as String[]; its elements are passed through
	 * Crypt.encodeStr and joined with ":", giving one string per matching index.
	 */
	public List<String>getFireboltIndexExpressions(String table_name,String index_type)throws Exception{
		ResultSet rs = null;
		List<String> result = new ArrayList<>();
		try {
			rs=getResultSet("show indexes");
			while(rs.next()){
				if (Helper.match(rs.getString("table_name"), table_name)
						&& Helper.match(rs.getString("type"), index_type)) {
					Array expressions = rs.getArray("expression");
					String[] tuples = (String[]) expressions.getArray();
					String line="";
					for (String val : tuples) {
						if(line.length()==0){
							line=Crypt.encodeStr(val);
						}
						else{
							line=line+":"+Crypt.encodeStr(val);
						}
					}
					result.add(line);
				}
			}
			dispose(rs);
		} catch (Exception e) {
			dispose(rs);
			throw e;
		}
		finally{
			PG.dispose(rs);
		}
		return result;
	}


}
