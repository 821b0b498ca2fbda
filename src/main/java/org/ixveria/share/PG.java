/*
 * Keeps the engine's process-wide settings and the helpers that read and write its audit database.
 * refreshAuditSettings fills the static connection and directory fields from the environment.
 * jdbcConnectionManager has to be assigned before any query helper runs, because each helper
 * borrows the "ABC" connection from it, runs its SQL and passes the connection to Helper.unlock in
 * finally. Most readers catch their own failures and answer with a sentinel such as -1, 0, the
 * text "NULL", null or an empty list rather than throwing. The clean_*, vaccum_abc and rollup_abc
 * tasks share isTickComplete and a per-task last-success timestamp, so calls that come sooner than
 * CONFIG_ABC_ROLLUP_SECONDS after that success do nothing.
 */
package org.ixveria.share;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.ixveria.engine.metadata.ControlTestMeta;
import org.ixveria.engine.metadata.MaestroState;

/**
 * Every member is static, so its fields are process-wide state shared by all callers. Only
 * getCounter, refreshAuditSettings and the control-test cache loader take a lock; the other fields
 * are read and written without one.
 */
public class PG {

	public static String ABCHOST = null;
	public static String ABCMASTER = null;
	/**
	 * refreshAuditSettings overwrites these starting values with whatever the environment lookup
	 * returns, so they only matter if that method is never called.
	 */
	public static String ABCPORT = "5432";
	public static String ABCUSER = "maestro";
	public static String ABCPASSWORD = "CHANGE_ME";
	public static String ABCJDBCDIR = null;
	public static String MAESTRO_TMP_DIR = null;
	public static String MAESTRO_SOCKET_DIR = null;
	public static String MAESTRO_UTILS_DIR = null;
	public static String MAESTRO_LOAD_LOG_DIR = null;
	public static String MAESTRO_CONSOLE_LOG_DIR = null;
	public static String MAESTRO_DEPLOYED_FILES_DIR = null;
	public static String MAESTRO_JAR_FILE = null;
	public static String MAESTRO_ENGINE_OPTS = "";
	public static int BROADCAST_HALT_TIMEOUT = 65;
	public static int MAX_LOG_MSG_SIZE = 8192;	
	public static String ABCDRIVERCLASS = "org.postgresql.Driver";
	public static String ABCDATABASE = "sqlmaestro";

	/**
	 * Starts null. Each query helper calls getJdbcConnection("ABC") on it, so it must be set
	 * first; in the helpers that catch Exception, a null manager ends as a caught
	 * NullPointerException and the helper's sentinel result.
	 */
	public static JdbcConnectionManager jdbcConnectionManager = null;
	public static JdbcConnectionTracker connectionTracker = null;

	public static long DEFAULT_NOTIFY_SIZE = 100000L;
	public static long DEFAULT_LOAD_SIZE = 1000000L;
	/**
	 * 1024 * 1024 * 100 = 104,857,600 bytes.
	 */
	public static long DEFAULT_LOAD_BYTE_SIZE = 1024L * 1024L * 100L;
	/**
	 * Null means the list has not been loaded yet. Once getRunTimeControlTestMetaList stores an
	 * unmodifiable list here, no method in this class resets it.
	 */
	public static volatile List<ControlTestMeta> runTimeControlTestMetaList = null; // Volatile for double-checked locking
	/**
	 * Guards only the first load of runTimeControlTestMetaList; readers that find the list already
	 * set never take it.
	 */
	private static final Object RUNTIME_CONTROL_TEST_META_LOCK = new Object();

	//DEFAULT MAINTENANCE INTERVALS
	public static long CONFIG_ABC_VACCUM_SECONDS = 15*60; //default is 15 mins (900L)
	public static long CONFIG_JOB_MAX_ALIVE_SECONDS = 12*3600; //default is 12 * 3600
	public static long CONFIG_ONSTAGE_BUFFER = 1000;
	/**
	 * The maintenance tasks clean_*, vaccum_abc and rollup_abc all use this interval as their
	 * gate, not only rollup_abc.
	 */
	public static long CONFIG_ABC_ROLLUP_SECONDS = 20*60; //Rollup the maestro audit database at this interval (default is 20 mins in 1200L)
	/**
	 * clean_batch_cycle_run, clean_batch_cycle_run_job and clean_job_batch_cycle_run_msg use it as
	 * the row age limit: 43200 becomes interval '43200 seconds' in their delete statements.
	 */
	public static long CONFIG_JOB_LOG_HIST_SECONDS = 12*3600; //How long job logs are kept in database before deleting
	/**
	 * clean_control_test_run and clean_control_test_h use it as their row age limit in seconds.
	 */
	public static long CONFIG_CONTROL_TEST_LOG_HIST_SECONDS = 12*3600; //How long control test logs are kept in database before deleting
	
	/**
	 * Public, so code that writes counter directly skips the lock that getCounter holds.
	 */
	public static long counter = 0; 
	public static long syncCounter = 0; 
	
	/**
	 * Increments before returning and holds the class lock, so the first call returns 1, the next
	 * returns 2, and concurrent callers each get a distinct value.
	 */
	public static synchronized long getCounter() {
		counter++;
		return counter;
	}	
	
	/**
	 * Reloads connection and directory settings and returns true only when the five connection
	 * values were all found. It is synchronized on the class, as is getCounter, so the two never
	 * run at the same time.
	 */
	public static synchronized boolean refreshAuditSettings() {

		// Each field is replaced by the lookup result, so ABCPORT and ABCUSER lose their starting
		// values even when the environment has nothing for them.
		ABCMASTER = Helper.getEnvironmentValue("ABCMASTER");
		ABCHOST = Helper.getEnvironmentValue("ABCHOST");
		ABCPORT = Helper.getEnvironmentValue("ABCPORT");
		ABCUSER = Helper.getEnvironmentValue("ABCUSER");
		ABCPASSWORD = Helper.getEnvironmentValue("ABCPASSWORD");
		ABCJDBCDIR = Helper.getEnvironmentValue("ABCJDBCDIR");

		MAESTRO_TMP_DIR = Helper.getEnvironmentValue("MAESTRO_TMP_DIR");
		MAESTRO_SOCKET_DIR = Helper.getEnvironmentValue("MAESTRO_SOCKET_DIR");
		MAESTRO_UTILS_DIR = Helper.getEnvironmentValue("MAESTRO_UTILS_DIR");
		MAESTRO_LOAD_LOG_DIR = Helper.getEnvironmentValue("MAESTRO_LOAD_LOG_DIR");
		MAESTRO_CONSOLE_LOG_DIR = Helper.getEnvironmentValue("MAESTRO_CONSOLE_LOG_DIR");
		MAESTRO_DEPLOYED_FILES_DIR = Helper.getEnvironmentValue("MAESTRO_DEPLOYED_FILES_DIR");
		MAESTRO_JAR_FILE = Helper.getEnvironmentValue("MAESTRO_JAR_FILE");
		
		MAESTRO_ENGINE_OPTS = Helper.getEnvironmentValue("MAESTRO_ENGINE_OPTS");
		
		// An absent or empty option string becomes "" rather than staying null.
		if (Helper.isNullOrEmptyStr(MAESTRO_ENGINE_OPTS)) {
			MAESTRO_ENGINE_OPTS = "";
		}		

		// Each missing directory falls back to a folder under the user's home. For example, with
		// user.home /home/svc and a separator of "/", MAESTRO_TMP_DIR becomes
		// /home/svc/MAESTRO_TMP.
		if (Helper.isNullOrEmptyStr(MAESTRO_TMP_DIR)) {
			MAESTRO_TMP_DIR = System.getProperty("user.home") + Helper.getSystemPathSeparator() + "MAESTRO_TMP";
		}
			
		if (Helper.isNullOrEmptyStr(MAESTRO_SOCKET_DIR)) {
			MAESTRO_SOCKET_DIR = System.getProperty("user.home") + Helper.getSystemPathSeparator() + "MAESTRO_SOCKET";
		}		
		
		if (Helper.isNullOrEmptyStr(MAESTRO_UTILS_DIR)) {
			MAESTRO_UTILS_DIR = System.getProperty("user.home") + Helper.getSystemPathSeparator() + "MAESTRO_UTILS";
		}		
		if (Helper.isNullOrEmptyStr(MAESTRO_LOAD_LOG_DIR)) {
			MAESTRO_LOAD_LOG_DIR = System.getProperty("user.home") + Helper.getSystemPathSeparator() + "MAESTRO_LOAD_LOG";
		}
		
		if (Helper.isNullOrEmptyStr(MAESTRO_CONSOLE_LOG_DIR)) {
			MAESTRO_CONSOLE_LOG_DIR = System.getProperty("user.home") + Helper.getSystemPathSeparator() + "MAESTRO_CONSOLE_LOG";
		}
		
		if (Helper.isNullOrEmptyStr(MAESTRO_DEPLOYED_FILES_DIR)) {
			MAESTRO_DEPLOYED_FILES_DIR = System.getProperty("user.home") + Helper.getSystemPathSeparator() + "MAESTRO_DEPLOYED_FILES";
		}
		
		// The default jar path nests one level deeper, as home/MAESTRO_JAR_FILE/sqlm.jar. It is
		// not passed to Helper.assertDir below.
		if (Helper.isNullOrEmptyStr(MAESTRO_JAR_FILE)) {
			MAESTRO_JAR_FILE = System.getProperty("user.home") + Helper.getSystemPathSeparator() + "MAESTRO_JAR_FILE" + Helper.getSystemPathSeparator() + "sqlm.jar";
		}
			
		Helper.assertDir(MAESTRO_TMP_DIR);
		Helper.assertDir(MAESTRO_SOCKET_DIR);
		Helper.assertDir(MAESTRO_UTILS_DIR);
		Helper.assertDir(MAESTRO_LOAD_LOG_DIR);
		Helper.assertDir(MAESTRO_CONSOLE_LOG_DIR);
		Helper.assertDir(MAESTRO_DEPLOYED_FILES_DIR);
				
		System.out.println("Using Following Environment Variables For Initialization...");
		System.out.println("ABCHOST: " + ABCHOST);		
		System.out.println("ABCPORT: " + ABCPORT);
		System.out.println("ABCUSER: " + ABCUSER);
		// The password value is left out of the console output; only the other four connection
		// settings are printed.
		System.out.println("ABCPASSWORD: <Hidden>");
		System.out.println("ABCJDBCDIR: " + ABCJDBCDIR);		

		// Only these five settings decide the result. ABCMASTER and the MAESTRO_* values are never
		// required. On false, the fields keep whatever was loaded above, including nulls.
		if (ABCHOST==null||ABCPORT==null||ABCUSER==null||ABCPASSWORD==null||ABCJDBCDIR==null) {
			System.out.println("Environment Settings Not Found: Please Ensure Following Variables Have Been Set");
			System.out.println("ABCHOST");		
			System.out.println("ABCPORT");
			System.out.println("ABCUSER");
			System.out.println("ABCPASSWORD");
			System.out.println("ABCJDBCDIR");
			return false;			
		}
		return true;
	}



	/**
	 * Close errors are swallowed. A null argument raises a NullPointerException that is swallowed
	 * the same way, so these overloads can be called from finally blocks on objects that may never
	 * have been opened.
	 */
	public static void dispose(Connection connection) {
		try {
			connection.close();
		} catch (Exception e) {

		}
	}
	
	public static void dispose(ResultSet resultSet) {
		try {
			resultSet.close();
		} catch (Exception e) {

		}		
	}
	
	public static void dispose(Statement statement) {
		try {
			statement.close();
		} catch (Exception e) {

		}		
		
	} 
	
	/**
	 * Wraps the value in single quotes and doubles any quote inside it: it's becomes 'it''s'. A
	 * null value goes through String.valueOf and becomes the text 'null'.
	 */
	private static String sqlLiteral(String value) {
		return "'" + String.valueOf(value).replace("'", "''") + "'";
	}
	
	public static void dispose(PreparedStatement preparedStatement) {
		try {
			preparedStatement.close();
		} catch (Exception e) {

		}
	}
	
	/**
	 * Turns the whole result set into text: one line of encoded column names, then one line per
	 * row, with each value passed through Crypt.encodeStr and joined by commas. The result set is
	 * always closed before returning, so callers must not read it afterwards.
	 */
	public static String getQueryResultDataGrid(ResultSet rs, long limit) throws Exception {
		String retval = "";
		long counter = 0;	
		try {
			ResultSetMetaData rsmd = rs.getMetaData();
			int columnCount = rsmd.getColumnCount();
			
			// Columns are 1-based in JDBC, hence i + 1. With zero columns the header stays "".
			for (int i = 0; i < columnCount; i++) {
				if (i==0) {
					retval = Crypt.encodeStr(rsmd.getColumnName(i + 1));
				} else {
					retval += "," + Crypt.encodeStr(rsmd.getColumnName(i + 1));					
				}
			}
			
			while (  rs.next() )
			{
				retval += "\n";
				for (int i = 0; i < columnCount; i++) {
					// A SQL NULL is replaced by the four-letter text NULL before encoding, so it
					// comes out the same as a stored string NULL.
					String tVal = rs.getString(i + 1);
					if (rs.wasNull()) {
						tVal = "NULL";
	                }					
					if (i==0) {
						retval += Crypt.encodeStr(tVal);
					} else {
						retval += "," + Crypt.encodeStr(tVal);
					}
				}
				// The count is checked after the row has been appended, so the output holds limit
				// + 1 rows. With limit 2, rows 1 and 2 are added, row 3 is added, the counter
				// reaches 3 > 2 and the method returns. A limit of 0 means no cap.
				counter++;
				if (limit!=0) {
					if (counter>limit) {
						return retval;
					}
				}
			}
		} catch (Exception e) {
			// The result set is closed here and again in finally. The second close is harmless
			// because dispose swallows its error.
			dispose(rs);			
			throw e;
		} finally {
			dispose(rs);
		}
		return retval;		
	}

	/**
	 * Runs an ad-hoc query on the "ABC" connection and renders it with a cap of 10000, which
	 * allows up to 10001 data rows. It uses the one-argument getResultSet, unlike the other
	 * helpers here, which pass "default".
	 */
	public static String getQueryResultDataGrid(String query) throws Exception {
		JdbcConnection pgJdbcConnection = null;
		ResultSet rs = null;
		try {
			pgJdbcConnection = jdbcConnectionManager.getJdbcConnection("ABC");
			rs = pgJdbcConnection.getResultSet(query);
			
			return PG.getQueryResultDataGrid(rs, 10000);
		} catch (Exception e) {
			// Only the message text of the failure is carried into the new Exception; the original
			// exception object is not attached.
			throw new Exception ("Error executing query: " + e.getMessage());
		} finally {
			// Uses the two-argument Helper.unlock with both the connection and the result set,
			// instead of the dispose-then-unlock pair used elsewhere.
			Helper.unlock(pgJdbcConnection , rs);
			
		}
	}
	
	/**
	 * Returns the named column of the first row, or null on any failure. The result of rs.next()
	 * is ignored, so a query with no rows fails at getString, prints a stack trace and returns
	 * null.
	 */
	public static String getQueryValueString(String query_text, String column_name) {
		JdbcConnection jc = null;
		ResultSet rs = null;		
		try {

			jc = jdbcConnectionManager.getJdbcConnection ("ABC");
			rs = jc.getResultSet ( "default" , query_text );		
			rs.next();
			return rs.getString(column_name);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			Helper.dispose(rs);
			Helper.unlock(jc);
		}
		return null;
	}
	
	/**
	 * Loads the control_test rows once and then serves the same unmodifiable list to every later
	 * caller. This is double-checked locking on the volatile field.
	 */
	public static List<ControlTestMeta> getRunTimeControlTestMetaList() {
        // The volatile field is read once into a local, so the null check and the returned value
        // refer to the same list.
        List<ControlTestMeta> cachedList = runTimeControlTestMetaList;
        if (cachedList != null) {
            return cachedList;
        }

        synchronized (RUNTIME_CONTROL_TEST_META_LOCK) {
            // A second check inside the lock stops two threads that both saw null from loading the
            // table twice.
            if (runTimeControlTestMetaList != null) {
                return runTimeControlTestMetaList;
            }

            JdbcConnection jc = null;
            ResultSet rs = null;
            final List<ControlTestMeta> loadedList = new ArrayList<ControlTestMeta>();

            try {
                final String query = "select * from control_test order by control_test_type_cd,upper(control_test_nm)";
                jc = jdbcConnectionManager.getJdbcConnection ("ABC");
                rs = jc.getResultSet ( "default" , query );
                
                // Only rows for which the ControlTestMeta constructor sets isInitialized are kept;
                // the others are dropped without notice.
                while (rs.next()) {
                    final ControlTestMeta meta = new ControlTestMeta(rs);
                    if (meta.isInitialized) {
                        loadedList.add(meta);
                    }
                }

                // The field is published only after the whole loop has finished, so other threads
                // never see a half-filled cache.
                runTimeControlTestMetaList = Collections.unmodifiableList(loadedList);
                return runTimeControlTestMetaList;
            } catch (final Exception e) {
                e.printStackTrace();
                // On failure, whatever rows were read so far are returned but not cached, so the
                // next call tries the load again.
                return Collections.unmodifiableList(loadedList);
            } finally {
                Helper.dispose(rs);
                Helper.unlock(jc);
            }
        }
    }

	/**
	 * The same query as the cached loader, but it reads the table fresh on every call and returns
	 * a mutable list. On error it returns the rows read before the failure.
	 */
	public static List<ControlTestMeta> getControlTestMeta() {
		JdbcConnection jc = null;
		ResultSet rs = null;
		final List<ControlTestMeta> controlTests = new ArrayList<ControlTestMeta>();
		try {
			jc = jdbcConnectionManager.getJdbcConnection ("ABC");
			final String query = "select * from control_test order by control_test_type_cd,upper(control_test_nm)";
			rs = jc.getResultSet ("default",query);
			while (rs.next()) {
				final ControlTestMeta meta = new ControlTestMeta(rs);
				if (meta.isInitialized) {
					controlTests.add(meta);
				}
			}
			return controlTests;
		} catch (final Exception e) {
			e.printStackTrace();
			return controlTests;
		} finally {
			Helper.dispose(rs);
			Helper.unlock(jc);
		}
	}
	
	/**
	 * Looks up one control test by id and returns null when none matches or the query fails.
	 * Unlike the list loaders, it does not check isInitialized.
	 */
	public static ControlTestMeta getControlTestMeta(final String controlTestId) {
		JdbcConnection jc = null;
		ResultSet rs = null;
		ControlTestMeta controlTestMeta = null;
		try {
			jc = jdbcConnectionManager.getJdbcConnection ("ABC");
			rs = jc.getResultSet ("default","select * from control_test where control_test_id=" + sqlLiteral(controlTestId));
			// rs.next() is evaluated before the null test, so the loop builds the object from the
			// first row only; it advances the cursor once more and then stops.
			while (rs.next() && controlTestMeta == null) {
				controlTestMeta = new ControlTestMeta(rs);
			}
		} catch (final Exception e) {
			e.printStackTrace();
		} finally {
			Helper.dispose(rs);
			Helper.unlock(jc);
		}
		return controlTestMeta;
	}	
	
	/**
	 * Same query and filter as getControlTestMeta(), but each row is turned into its
	 * getControlTestData64 string. Failures yield an empty or partial array rather than an
	 * exception.
	 */
	public static String[] getControlTestMeta64() {
		JdbcConnection jc = null;
		ResultSet rs = null;
		final List<String> controlTests = new ArrayList<String>();
		try {
			final String query = "select * from control_test order by control_test_type_cd,upper(control_test_nm)";
			jc = jdbcConnectionManager.getJdbcConnection ("ABC");
			rs = jc.getResultSet ("default",query);
			
			while (rs.next()) {
				final ControlTestMeta meta = new ControlTestMeta(rs);
				if (meta.isInitialized) {
					controlTests.add(meta.getControlTestData64());
				}
			}
		} catch (final Exception e) {
			e.printStackTrace();
		} finally {
			Helper.dispose(rs);
			Helper.unlock(jc);
		}
		return controlTests.toArray(new String[controlTests.size()]);
	}
	
	/**
	 * Checks a login and, when it fails, records the failure and may lock the account. The hash
	 * from Crypt.md5 and the user id are both compared through upper(), so letter case does not
	 * matter on either, and a locked account never matches.
	 */
	public static boolean isValidUser(String userName, String password) {
		String safeUserName = String.valueOf(userName).replace("'", "''");
		String query = "select count(*) from t_user where upper(user_id)=upper('" + safeUserName +"') and upper(password_md5)=upper('" + Crypt.md5(password) + "') and is_locked=false";
		// getJdbcQueryValueInt returns -1 on a query error, which fails the count > 0 test, so a
		// database error counts as a failed login and is audited as one.
		long count = getJdbcQueryValueInt(query);
		if (count > 0) {
			return true;
		}
		
		// The failed name is stored upper-cased and trimmed. A null userName reaches the first
		// query as the text null, but toUpperCase here throws NullPointerException, so callers
		// must pass a non-null name.
		String query_event = "insert into t_service_audit_invalid_auth (user_id) values ('" + userName.toUpperCase().trim().replace("'", "''") + "')";
		executeJdbcUpdate(query_event);
		
		// Runs after the insert above, so the attempt being rejected is already part of the
		// failure count.
		updateLockState(userName);
		
		return false;
	}
	
	/**
	 * Reports whether the account is marked locked. The name matched on the next line is always
	 * reported as unlocked, and updateLockState also never locks it.
	 */
	public static boolean isUserLocked(String userName) {
		if (Helper.match(userName, "eltmaestro")) {
			return false;
		}
			
		String query = "select count(*) from t_user where upper(user_id)=upper('" + String.valueOf(userName).replace("'", "''") +"') and is_locked=true";
		// A query error gives -1, so the user is reported as not locked.
		long count = getJdbcQueryValueInt(query);
		if (count > 0) {
			return true;
		}
		
		return false;
	}
	
	//Check how many times user has failed in the last hour, and if it goes over ten times, lock the account
	public static boolean updateLockState(String userName)  {
		// Counts this user's failed attempts from the last hour and locks the account once there
		// are more than ten. For example, ten failures in the hour return false; the eleventh
		// makes the count 11 > 10 and sets is_locked.
		String safeUserName = String.valueOf(userName).replace("'", "''");
		// The age of each row in seconds, divided by 3600, must be at most 1; that keeps rows
		// created within the past 3600 seconds.
		String failed_count_query = "select count(*) from t_service_audit_invalid_auth where upper(user_id)=upper('" + safeUserName +"') and EXTRACT(EPOCH FROM current_timestamp-create_ts)/3600 <=1";
		long failed_count = getJdbcQueryValueInt(failed_count_query);
		if (failed_count>10) {
			// For the exempt name the method still returns true, but no update is issued.
			if (!Helper.match(userName, "eltmaestro")) {			
				PG.executeJdbcUpdate("update t_user set is_locked=true where upper(user_id)=upper('" + safeUserName + "')");
			}
			return true;
		}
		return false;
	}
	 
	/**
	 * Returns the named column of the first row. The text "NULL" means the query failed or had no
	 * row, while a SQL NULL value comes back as Java null, so callers can tell the two apart.
	 */
	public static String getJdbcQueryValueString(String query_text, String column_name) {
		JdbcConnection jc = null;
		ResultSet rs = null;		
		String retVal = "NULL";
		try {

			jc = jdbcConnectionManager.getJdbcConnection ("ABC");
			rs = jc.getResultSet ( "default" , query_text );
			rs.next();
			retVal = rs.getString(column_name);
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			Helper.dispose(rs);
			Helper.unlock(jc);
		}
		return retVal;
	}

	/**
	 * Returns -1 for an unknown user, because getLong on a missing row throws and the helper maps
	 * that to -1. A user whose role is SQL NULL yields 0, since getLong returns 0 for NULL.
	 */
	public static long getUserRoleInt(String user) {
		String query = "select user_role from t_user where upper(user_id)=upper('" + String.valueOf(user).replace("'", "''") + "')";
		return getJdbcQueryValueInt(query);	
	}	
 

	/**
	 * Like the two-argument form, but reads column 1 and returns the text "NULL" on failure or
	 * when there is no row.
	 */
	public static String getJdbcQueryValueString(String query_text) {
		JdbcConnection jc = null;
		ResultSet rs = null;
		try {

			jc = jdbcConnectionManager.getJdbcConnection ("ABC");
			rs = jc.getResultSet ( "default" , query_text );		
			rs.next();
			return rs.getString(1);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			Helper.dispose(rs);
			Helper.unlock(jc);
		}
		return "NULL";
	}

	/**
	 * Returns -1 on failure or no row. A SQL NULL becomes 0, because getLong returns 0 for NULL.
	 */
	public static long getJdbcQueryValueInt(String query_text, String column_name) {

		JdbcConnection jc = null;
		ResultSet rs = null;
		long retVal;
		
		try {
			jc = jdbcConnectionManager.getJdbcConnection ("ABC");
			rs = jc.getResultSet ( "default" , query_text );		
			rs.next();

			retVal = rs.getLong(column_name);
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		} finally {
			Helper.dispose(rs);
			Helper.unlock(jc);
		}
		return retVal;
	}	
	
	/**
	 * Reads column 1 of the first row with the same -1 convention; most count(*) queries in this
	 * class go through this overload.
	 */
	public static long getJdbcQueryValueInt(String query_text) {

		JdbcConnection jc = null;
		ResultSet rs = null;
		try {

			jc = jdbcConnectionManager.getJdbcConnection ("ABC");		
			rs = jc.getResultSet ( "default" , query_text );		
			rs.next();
			
			return rs.getLong(1);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			Helper.dispose(rs);
			Helper.unlock(jc);
		}
		return -1;
	}

	/**
	 * Returns the first column of the first row, or the text "NULL" when the query fails or has no
	 * row.
	 */
	public static String getQueryValueString(Connection conn, String query_text) {
		JdbcConnection jc = null;
		ResultSet rs = null;
		String retVal = "NULL";
		
		try {

			jc = jdbcConnectionManager.getJdbcConnection ("ABC");
			rs = jc.getResultSet ( "default" , query_text );		
			rs.next();

			retVal = rs.getString(1);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			Helper.dispose(rs);
			Helper.unlock(jc);
		}
		return retVal;
	}
	
	/**
	 * Returns 0 both on failure and for a SQL NULL, so callers cannot tell those apart from a
	 * stored zero, unlike the -1 convention of getJdbcQueryValueInt.
	 */
	public static int getQueryValueInt(String query_text, String column_name) {
		JdbcConnection jc = null;
		ResultSet rs = null;
		int retVal = 0;
		
		try {

			jc = jdbcConnectionManager.getJdbcConnection ("ABC");
			rs = jc.getResultSet ( "default" , query_text );		
			rs.next();
			retVal = rs.getInt(column_name);
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		} finally {
			Helper.dispose(rs);
			Helper.unlock(jc);
		}
		return retVal;		
	}

	/**
	 * Reads the requested columns from the first row, in the same order as the names given. An
	 * empty result or a bad column name stops at the failing read and returns only the values read
	 * before it.
	 */
	public static List<String> getQueryValueString(String query_text, List<String> column_names) {
		List<String> strList = new ArrayList<String>();
		JdbcConnection jc = null;
		ResultSet rs = null;
		
		try {
			jc = jdbcConnectionManager.getJdbcConnection ("ABC");
			rs = jc.getResultSet ( "default" , query_text );		
			rs.next();
			for (int i=0;i<column_names.size();i++) {
				strList.add(rs.getString(column_names.get(i)));				
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			Helper.dispose(rs);
			Helper.unlock(jc);
		}		
		return strList;		
	}

	/**
	 * Collects the named column from every row in result order; on failure it returns the rows
	 * read so far.
	 */
	public static List<String> getQueryValueStringList(String query_text, String column_name) {
		List<String> outList = new ArrayList<String>();
		JdbcConnection jc = null;
		ResultSet rs = null;
		try {			
			jc = jdbcConnectionManager.getJdbcConnection ("ABC");
			rs = jc.getResultSet ( "default" , query_text );			
			while (rs.next()) {
				outList.add(rs.getString(column_name));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			Helper.dispose(rs);
			Helper.unlock(jc);
		}		
		return outList;
		
		
	}

	/**
	 * Same as the overload above, but takes column 1 of every row.
	 */
	public static List<String> getQueryValueStringList(String query_text) {
		List<String> outList = new ArrayList<String>();
		JdbcConnection jc = null;
		ResultSet rs = null;
		try {			
			jc = jdbcConnectionManager.getJdbcConnection ("ABC");
			rs = jc.getResultSet ("default" , query_text );			
			while (rs.next()) {
				outList.add(rs.getString(1));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			Helper.dispose(rs);
			Helper.unlock(jc);
		}		
		return outList;
	} 

	/**
	 * Returns the affected row count, or -1 when the statement fails; the error message goes to
	 * Helper.stdErr instead of a stack trace.
	 */
	public static long executeJdbcUpdate(String query) {

		JdbcConnection jdbcConnection = null;
		long update_count = 0;
		try {		
			jdbcConnection = jdbcConnectionManager.getJdbcConnection("ABC");
			update_count = jdbcConnection.executeUpdate(query);
			return update_count;				
		} catch ( Exception e) {
			Helper.stdErr(e.getMessage().toString());
			return -1;
		} finally {
			Helper.unlock(jdbcConnection);
		} 
	}

	/**
	 * Asks the database function for the start timestamp of a type code and returns it as text, or
	 * "NULL" on failure.
	 */
	public static String getDataValidityStartTs(String type_code) {
		JdbcConnection jc = null;
		ResultSet rs = null;
		try {
			jc = jdbcConnectionManager.getJdbcConnection ("ABC");
			String query = "select calculate_data_validity_start_ts(" + sqlLiteral(type_code) + ") as result_data";
			rs = jc.getResultSet ( "default" , query );		
			rs.next();
			return rs.getString("result_data");
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			Helper.dispose(rs);
			Helper.unlock(jc);
		}
		return "NULL";
	}

	/**
	 * Same pattern as getDataValidityStartTs, keyed by batch name.
	 */
	public static String getDataValidityEndTs(String batch_name) {
		JdbcConnection jc = null;
		ResultSet rs = null;
		try {
			jc = jdbcConnectionManager.getJdbcConnection ("ABC");
			String query = "select calc_end_data_validity_ts(" + sqlLiteral(batch_name) + ") as result_data";
			rs = jc.getResultSet ( "default" , query );		
			rs.next();
			return rs.getString("result_data");
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			Helper.dispose(rs);
			Helper.unlock(jc);
		}
		return "NULL";
	}

	/**
	 * Same pattern, returning the period computed by the database function for a batch type code.
	 */
	public static String getDataValidityPeriod(String batch_type_code) {
		JdbcConnection jc = null;
		ResultSet rs = null;
		try {
			jc = jdbcConnectionManager.getJdbcConnection ("ABC");
			String query = "select calculate_data_validity_period(" + sqlLiteral(batch_type_code) + ") as result_data";
			rs = jc.getResultSet ( "default" , query );		
			rs.next();
			return rs.getString("result_data");
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			Helper.dispose(rs);
			Helper.unlock(jc);
		}
		return "NULL";
	}


	public static String getLatestBatchStatus(String batch_name) {
		JdbcConnection jc = null;
		ResultSet rs = null;
		try {
			jc = jdbcConnectionManager.getJdbcConnection ("ABC");
			// coalesce turns a SQL NULL status into the text 'NULL', so a batch with no status and
			// a failed query both come back as "NULL".
			String query = "select coalesce(get_latest_batch_status(" + sqlLiteral(batch_name) + "),'NULL') as batch_status";
			rs = jc.getResultSet ( "default" , query );			
			rs.next();
			
			return rs.getString("batch_status");
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			Helper.dispose(rs);
			Helper.unlock(jc);
		}
		return "NULL";
	}

	/**
	 * A batch counts as running whenever Helper.isDoneState rejects its latest status; that is the
	 * Helper method, not PG.isDoneState below.
	 */
	public static boolean isBatchRunning(String batchName) {
		return !Helper.isDoneState(PG.getLatestBatchStatus(batchName));
	}

	/**
	 * Returns the last high-water mark the database function gives for a batch name, or "NULL" on
	 * any failure, including an empty result. Unlike most readers here, it prints nothing on
	 * error.
	 */
	public static String getHighWatermarkValueBatch(String batch_name) {
		JdbcConnection jc = null;
		ResultSet rs = null;
		try {
			jc = jdbcConnectionManager.getJdbcConnection ("ABC");
			String query = "select get_last_batch_highwater_mark_by_nm(" + sqlLiteral(batch_name) + ") as result_data";
			rs = jc.getResultSet ( "default" , query );		
			rs.next();
			if (rs.wasNull()) {
				return "NULL";
			}
			
			return rs.getString("result_data");
		} catch (Exception e) {
			return "NULL";
		} finally {
			Helper.dispose(rs);
			Helper.unlock(jc);
		}
	}

	/**
	 * Mirror of getHighWatermarkValueBatch using the low-water function.
	 */
	public static String getLowWatermarkValueBatch(String batch_name) {
		JdbcConnection jc = null;
		ResultSet rs = null;
		try {
			jc = jdbcConnectionManager.getJdbcConnection ("ABC");
			String query = "select get_last_batch_lowwater_mark_by_nm(" + sqlLiteral(batch_name) + ") as result_data";
			rs = jc.getResultSet ( "default" , query );						
			rs.next();
			
			if (rs.wasNull()) {
				return "NULL";
			}
			return rs.getString("result_data");
		} catch (Exception e) {
			return "NULL";
		} finally {
			Helper.dispose(rs);
			Helper.unlock(jc);
		}
	}

	public static String getHighWatermarkValueJob(long batch_id, long job_id) {
		JdbcConnection jc = null;
		ResultSet rs = null;
		try {

			jc = jdbcConnectionManager.getJdbcConnection ("ABC");
			// Picks the latest run (highest batch_run_num) in which both the batch and this job
			// finished as COMPLETE, ignoring case and spaces. coalesce turns missing marks into
			// the text 'NULL'.
			String query = "select coalesce (job_lowwater_mark,'NULL') as job_lowwater_mark,coalesce (job_highwater_mark,'NULL') as job_highwater_mark " + 
					"from batch_cycle_run " + 
					"inner join batch_cycle_run_job " + 
					"on batch_cycle_run_job.batch_run_num=batch_cycle_run.batch_run_num " +
					"and upper(trim(job_status_cd))='COMPLETE' " +  
					"and upper(trim(batch_status_cd))='COMPLETE' " + 
					"and batch_cycle_id=" + batch_id + " " + 
					"and job_id=" + job_id + " " + 
					"order by batch_cycle_run.batch_run_num desc limit 1";

			rs = jc.getResultSet ( "default" , query );
			rs.next();
			if (rs.wasNull()) {
				return "NULL";
			}
			
			// Both marks are selected, but this method returns only the high one;
			// getLowWatermarkValueJob runs the same query for the low one.
			return rs.getString("job_highwater_mark");
		} catch (Exception e) {
			return "NULL";
		} finally {
			Helper.dispose(rs);
			Helper.unlock(jc);
		}

	}

	public static String getLowWatermarkValueJob(long batch_id, long job_id) {
		JdbcConnection jc = null;
		ResultSet rs = null;
		try {
			jc = jdbcConnectionManager.getJdbcConnection ("ABC");

			// Identical query to getHighWatermarkValueJob; only the column returned at the end
			// differs.
			String query = "select coalesce (job_lowwater_mark,'NULL') as job_lowwater_mark," + 
					"coalesce (job_highwater_mark,'NULL') as job_highwater_mark " + 
					"from batch_cycle_run " + 
					"inner join batch_cycle_run_job " + 
					"on batch_cycle_run_job.batch_run_num=batch_cycle_run.batch_run_num " +
					"and upper(trim(job_status_cd))='COMPLETE' " +  
					"and upper(trim(batch_status_cd))='COMPLETE' " + 
					"and batch_cycle_id=" + batch_id + " " + 
					"and job_id=" + job_id + " " + 
					"order by batch_cycle_run.batch_run_num desc limit 1";

			rs = jc.getResultSet ( "default" , query );		
			rs.next();

			if (rs.wasNull()) {
				return "NULL";
			}
			
			return rs.getString("job_lowwater_mark");
		} catch (Exception e) {
			return "NULL";
		} finally {
			Helper.dispose(rs);
			Helper.unlock(jc);
		}

	}

	/**
	 * Returns the highest run number of a batch as text. A batch with no runs gives max() = SQL
	 * NULL and so returns Java null; "0" is returned only when the query itself fails.
	 */
	public static String getBatchRunNumber(long batch_id) {
		JdbcConnection jc = null;
		ResultSet rs = null;
		try {
			jc = jdbcConnectionManager.getJdbcConnection ("ABC");
			String query = "select max(batch_run_num) as last_run_num from batch_cycle_run where batch_cycle_id=" + batch_id;
			rs = jc.getResultSet ( "default" , query );		
			rs.next();
			
			return rs.getString("last_run_num");

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			Helper.dispose(rs);
			Helper.unlock(jc);
		}
		return "0";

	}

	public static String getBatchRunNumber(String batch_name) {
		JdbcConnection jc = null;
		ResultSet rs = null;
		try {
			jc = jdbcConnectionManager.getJdbcConnection ("ABC");

			// The batch is found by a case-insensitive name match. If more than one batch_cycle
			// row matches, the subquery returns several rows, PostgreSQL rejects the query and the
			// method returns "0".
			String query = "select max(batch_run_num) as last_run_num from batch_cycle_run where batch_cycle_id=(select batch_cycle_id from batch_cycle where upper(batch_cycle_nm)=upper(" + sqlLiteral(batch_name) + "))";
			rs = jc.getResultSet ( "default" , query );				
			rs.next();

			return rs.getString("last_run_num");

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			Helper.dispose(rs);
			Helper.unlock(jc);
		}
		return "0";

	}
	
	public static void setHighWatermarkValueBatch(long batch_run_number, String value) {

		// Single quotes are removed rather than doubled and the value is trimmed, so " it's " is
		// stored as its. The update count from executeJdbcUpdate is discarded.
		String query = "update batch_cycle_run set batch_cycle_highwater_mark='" + value.replace("'", "").trim() + "' where batch_run_num=" + batch_run_number;
		executeJdbcUpdate(query);
		
	}

	public static void setLowWatermarkValueBatch(long batch_run_number, String value) {

		String query = "update batch_cycle_run set batch_cycle_lowwater_mark='" + value.replace("'", "").trim() + "' where batch_run_num=" + batch_run_number;
		executeJdbcUpdate(query);
	
	}

	public static void setHighWatermarkValueJob(long batch_run_number, long job_id, String watermark_value) {

		// Unlike the batch setters, job marks are upper-cased, trimmed and have their quotes
		// doubled, so "abc'd " is stored as ABC'D.
		String query = "UPDATE batch_cycle_run_job "
				+ "SET job_highwater_mark='" + watermark_value.toUpperCase().trim().replace("'", "''") + "' WHERE job_id=" + job_id + " AND batch_run_num=" + batch_run_number;		
		executeJdbcUpdate(query);

	}

	public static void setLowWatermarkValueJob(long batch_run_number, long job_id, String watermark_value) {
		
		String query = "UPDATE batch_cycle_run_job "
				+ "SET job_lowwater_mark='" + watermark_value.toUpperCase().trim().replace("'", "''") + "' WHERE job_id=" + job_id + " AND batch_run_num=" + batch_run_number;		
		executeJdbcUpdate(query);
	}

	/**
	 * Registers a job through the deploy_job database function and returns the id it gives back,
	 * or -1 on failure.
	 */
	public static long deploy_job(String job_name, String job_description) {

		JdbcConnection jc = null;
		ResultSet rs = null;
		try {
			jc = jdbcConnectionManager.getJdbcConnection ("ABC");
			String query = "select deploy_job(" + sqlLiteral(job_name) + "," + sqlLiteral(job_description) + ") as job_id";
			rs = jc.getResultSet ( "default" , query );			
			rs.next();

			return rs.getLong("job_id");
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			Helper.dispose(rs);
			Helper.unlock(jc);
		}
		return -1;		
	}

	public static String getJobStatus(long batch_run_num, String job_name) {
		JdbcConnection jc = null;
		ResultSet rs = null;
		try {
			jc = jdbcConnectionManager.getJdbcConnection ("ABC");
			String query = "select job_status_cd " + 
					"from batch_cycle_run_job " + 
					"where batch_run_num=" + batch_run_num + " " + 
					"and job_id=get_existing_job_id(" + sqlLiteral(job_name) + ")";
			// The job is found through get_existing_job_id by name. The method returns null when
			// there is no such row or the query fails.
			rs = jc.getResultSet ( "default" , query );
			rs.next();

			return rs.getString("job_status_cd");
		} catch (Exception e) {			
			e.printStackTrace();
		} finally {			
			Helper.dispose(rs);
			Helper.unlock(jc);
		}
		return null;			
	}


	/**
	 * Stamps run times and then records the new status, all on one borrowed connection. RUNNING
	 * sets job_run_start_ts; COMPLETE, COMPLETE_OVERRIDE, FAILED, SKIPPED and TERMINATED set
	 * job_run_end_ts. Any other status only reaches the status function.
	 */
	public static long setJobStatus(long batch_run_num, long job_id, String job_status) {
		
		JdbcConnection jc = null;
		ResultSet rs = null;
		try {
			jc = jdbcConnectionManager.getJdbcConnection ("ABC");
			
			final String jobFilter = " where batch_run_num=" + batch_run_num + " and job_id=" + job_id;
			
			if (Helper.match(job_status, MaestroState.RUNNING.toString())) {
				jc.executeUpdate("update batch_cycle_run_job set job_run_start_ts=current_timestamp" + jobFilter);
			}
			
			if (Helper.match(job_status, MaestroState.COMPLETE.toString())) {
				jc.executeUpdate("update batch_cycle_run_job set job_run_end_ts=current_timestamp" + jobFilter);
			}
			
			if (Helper.match(job_status, MaestroState.COMPLETE_OVERRIDE.toString())) {
				jc.executeUpdate("update batch_cycle_run_job set job_run_end_ts=current_timestamp" + jobFilter);
			}
			
			if (Helper.match(job_status, MaestroState.FAILED.toString())) {
				jc.executeUpdate("update batch_cycle_run_job set job_run_end_ts=current_timestamp" + jobFilter);
			}
			
			if (Helper.match(job_status, MaestroState.SKIPPED.toString())) {
				jc.executeUpdate("update batch_cycle_run_job set job_run_end_ts=current_timestamp" + jobFilter);
			}

			if (Helper.match(job_status, MaestroState.TERMINATED.toString())) {
				jc.executeUpdate("update batch_cycle_run_job set job_run_end_ts=current_timestamp" + jobFilter);
			}
			
			// The status function is called after the timestamp update, so if it fails, the
			// timestamp already written is not undone here.
			String query = "select set_job_run_status(" + batch_run_num + "," + job_id + "," + sqlLiteral(job_status) + ") as job_id";
			
			rs = jc.getResultSet ( "default" , query );
			// Returns -1 both when the function yields no row and, through the catch, when any
			// step throws.
			if (!rs.next()) {
				return -1;
			}
			return rs.getLong("job_id"); 
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		} finally {
			Helper.dispose(rs);
			Helper.unlock(jc);
		}
	}

	/**
	 * Plain insert of a new job row with its first status. Whether a repeated pair is rejected
	 * depends on the table's constraints; any failure only shows up as the discarded -1.
	 */
	public static void makeJobInitialize(long batch_run_num, long job_id, String job_status) {
		String query = "INSERT INTO batch_cycle_run_job(batch_run_num, job_id, job_status_cd) VALUES (" + batch_run_num + "," + job_id + "," + sqlLiteral(job_status) + ")";
		executeJdbcUpdate(query);
	}
	
	/**
	 * Creates the job row through make_batch_cycle_run_job and returns the id it reports, or -1 on
	 * failure.
	 */
	public static long setJobInitialState(long batch_run_num, long job_id, String job_status) {
		
		JdbcConnection jc = null;
		ResultSet rs = null;
		try {
			jc = jdbcConnectionManager.getJdbcConnection ("ABC");
			
			String query = "select make_batch_cycle_run_job(" + batch_run_num + "," + job_id + "," + sqlLiteral(job_status) + ") as job_id";
			
			rs = jc.getResultSet("default" , query );
			rs.next();
			
			return rs.getLong("job_id"); 
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			Helper.dispose(rs);
			Helper.unlock(jc);
		}
		return -1;		
	}
	
	/**
	 * Strictly greater than, in whole epoch seconds. With last=1000 and wait=1200, the result is
	 * false at 2200 and true at 2201. A last value of 0 makes the first check true at once.
	 */
	public static boolean isTickComplete(long last_tick_time_seconds, long wait_time_seconds) {
		
		if (Helper.getEpochSeconds() > (last_tick_time_seconds + wait_time_seconds)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Epoch seconds of this task's last successful run; 0 makes the first call due immediately.
	 */
	public static long last_clean_batch_cycle_run = 0L;
	/**
	 * Deletes old batch_cycle_run rows when due. When the interval has not passed, it returns
	 * false before the try and leaves the passed connection alone. Once it runs, finally passes
	 * that connection to Helper.unlock, whether the delete worked or not.
	 */
	public static boolean clean_batch_cycle_run(JdbcConnection pg_JdbcConnection) {
		if (!isTickComplete(PG.last_clean_batch_cycle_run, PG.CONFIG_ABC_ROLLUP_SECONDS)) {
			return false;
		}
		
		try {
			
			final String query = "delete from batch_cycle_run where create_ts<( current_timestamp - interval '" + PG.CONFIG_JOB_LOG_HIST_SECONDS + " seconds')";
			
			Helper.stdInfo("Audit Maintenance: " + query + ", Rows: " + pg_JdbcConnection.execute(query));
			
			// The timestamp moves only after a successful delete, so a failed run is retried on
			// the next call instead of waiting a full interval.
			PG.last_clean_batch_cycle_run = Helper.getEpochSeconds();
			
			return true;
			
		} catch (final Exception e) {
			// Failures here are dropped without a stack trace, as in the two cleaners that follow;
			// the later cleaners print one.
			return false;
		} finally {			
			Helper.unlock(pg_JdbcConnection);
		}
		
		
	}
	
	public static long last_clean_batch_cycle_run_job = 0L;	
	/**
	 * Same gate, ownership and retry rules as clean_batch_cycle_run, applied to
	 * batch_cycle_run_job with the job log retention.
	 */
	public static boolean clean_batch_cycle_run_job(JdbcConnection pg_JdbcConnection) {
		if (!isTickComplete(PG.last_clean_batch_cycle_run_job, PG.CONFIG_ABC_ROLLUP_SECONDS)) {
			return false;
		}
		
		try {
			
			final String query = "delete from batch_cycle_run_job where create_ts<( current_timestamp - interval '" + PG.CONFIG_JOB_LOG_HIST_SECONDS + " seconds')";
			
			Helper.stdInfo("Audit Maintenance: " + query + ", Rows: " + pg_JdbcConnection.execute(query));
			
			PG.last_clean_batch_cycle_run_job = Helper.getEpochSeconds();
			
			return true;
			
		} catch (final Exception e) {
			return false;
		} finally {			
			Helper.unlock(pg_JdbcConnection);
		}
		
	}	
	
	public static long last_clean_control_test_run = 0L;	
	/**
	 * Same pattern, deleting control_test_run rows older than
	 * CONFIG_CONTROL_TEST_LOG_HIST_SECONDS.
	 */
	public static boolean clean_control_test_run(JdbcConnection pg_JdbcConnection) {
		if (!isTickComplete(PG.last_clean_control_test_run, PG.CONFIG_ABC_ROLLUP_SECONDS)) {
			return false;
		}
		
		try {
			
			final String query = "delete from control_test_run where create_ts<( current_timestamp - interval '" + PG.CONFIG_CONTROL_TEST_LOG_HIST_SECONDS + " seconds')";
			
			Helper.stdInfo("Audit Maintenance: " + query + ", Rows: " + pg_JdbcConnection.execute(query));
			
			PG.last_clean_control_test_run = Helper.getEpochSeconds();
			
			return true;
			
		} catch (final Exception e) {
			return false;
		} finally {			
			Helper.unlock(pg_JdbcConnection);
		}
		
	}	
	
	public static long last_clean_control_test_h = 0L;	
	/**
	 * Same pattern for control_test_h, using the control-test retention.
	 */
	public static boolean clean_control_test_h(JdbcConnection pg_JdbcConnection) {
		if (!isTickComplete(PG.last_clean_control_test_h, PG.CONFIG_ABC_ROLLUP_SECONDS)) {
			return false;
		}
		
		try {
			
			final String query = "delete from control_test_h where create_ts<( current_timestamp - interval '" + PG.CONFIG_CONTROL_TEST_LOG_HIST_SECONDS + " seconds')";
			
			Helper.stdInfo("Audit Maintenance: " + query + ", Rows: " + pg_JdbcConnection.execute(query));
			
			PG.last_clean_control_test_h = Helper.getEpochSeconds();
			
			return true;
			
		} catch (final Exception e) {
			e.printStackTrace();
			return false;
		} finally {			
			Helper.unlock(pg_JdbcConnection);
		}
		
	}
	
	public static long last_clean_job_batch_cycle_run_msg = 0L;	
	/**
	 * Same pattern for job_batch_cycle_run_msg, using the job log retention.
	 */
	public static boolean clean_job_batch_cycle_run_msg(JdbcConnection pg_JdbcConnection) {
		if (!isTickComplete(PG.last_clean_job_batch_cycle_run_msg, PG.CONFIG_ABC_ROLLUP_SECONDS)) {
			return false;
		}
		
		try {
			
			final String query = "delete from job_batch_cycle_run_msg where create_ts<( current_timestamp - interval '" + PG.CONFIG_JOB_LOG_HIST_SECONDS + " seconds')";
			
			Helper.stdInfo("Audit Maintenance: " + query + ", Rows: " + pg_JdbcConnection.execute(query));
			
			PG.last_clean_job_batch_cycle_run_msg = Helper.getEpochSeconds();
			
			return true;
			
		} catch (final Exception e) {
			e.printStackTrace();
			return false;
		} finally {			
			Helper.unlock(pg_JdbcConnection);
		}
		
	}		
	
	public static long last_clean_object_trigger = 0L;	
	public static boolean clean_object_trigger(JdbcConnection pg_JdbcConnection) {
		if (!isTickComplete(PG.last_clean_object_trigger, PG.CONFIG_ABC_ROLLUP_SECONDS)) {
			return false;
		}
		
		try {
			
			// Fixed eight-day retention, measured on create_dt rather than create_ts.
			final String query = "delete from object_trigger where create_dt<( current_timestamp - interval '8 days')";
			
			Helper.stdInfo("Audit Maintenance: " + query + ", Rows: " + pg_JdbcConnection.execute(query));
			
			PG.last_clean_object_trigger = Helper.getEpochSeconds();
			
			return true;
			
		} catch (final Exception e) {
			e.printStackTrace();
			return false;
		} finally {			
			Helper.unlock(pg_JdbcConnection);
		}
		
	}
	
	public static long last_clean_t_console = 0L;	
	public static boolean clean_t_console(JdbcConnection pg_JdbcConnection) {
		if (!isTickComplete(PG.last_clean_t_console, PG.CONFIG_ABC_ROLLUP_SECONDS)) {
			return false;
		}
		
		try {
			
			// Console rows use a fixed 35-day retention instead of a configured one.
			final String query = "delete from t_console where create_ts<( current_timestamp - interval '35 days')";
			
			Helper.stdInfo("Audit Maintenance: " + query + ", Rows: " + pg_JdbcConnection.execute(query));
			
			PG.last_clean_t_console = Helper.getEpochSeconds();
			
			return true;
			
		} catch (final Exception e) {
			e.printStackTrace();
			return false;
		} finally {			
			Helper.unlock(pg_JdbcConnection);
		}
		
	}
	
	public static long last_clean_t_service_audit = 0L;	
	public static boolean clean_t_service_audit(JdbcConnection pg_JdbcConnection) {
		if (!isTickComplete(PG.last_clean_t_service_audit, PG.CONFIG_ABC_ROLLUP_SECONDS)) {
			return false;
		}
		
		try {
			
			// Three tables are cleared on the same connection with a 100-day retention, each on
			// its own timestamp column: log_ts, initialized_ts and event_date.
			final String query = "delete from t_service_audit where log_ts<( current_timestamp - interval '100 days')";
			
			Helper.stdInfo("Audit Maintenance: " + query + ", Rows: " + pg_JdbcConnection.execute(query));
			
			Helper.stdInfo("Audit Maintenance: " + query + ", Rows: " + pg_JdbcConnection.execute("delete from public.t_workflow_state_history where initialized_ts<( current_timestamp - interval '100 days')"));
			
			Helper.stdInfo("Audit Maintenance: " + query + ", Rows: " + pg_JdbcConnection.execute("delete from public.t_event_log where event_date<( current_timestamp - interval '100 days')"));
			
			// The timestamp is set only after all three deletes succeed. If a later delete fails,
			// the earlier ones stay done and all three run again on the next due call.
			PG.last_clean_t_service_audit = Helper.getEpochSeconds();
			
			return true;
			
		} catch (final Exception e) {
			e.printStackTrace();
			return false;
		} finally {			
			Helper.unlock(pg_JdbcConnection);
		}
		
	}
	
	public static long last_clean_t_service_audit_invalid_auth = 0L;	
	public static boolean clean_t_service_audit_invalid_auth(JdbcConnection pg_JdbcConnection) {
		if (!isTickComplete(PG.last_clean_t_service_audit_invalid_auth, PG.CONFIG_ABC_ROLLUP_SECONDS)) {
			return false;
		}
		
		try {
			
			// Failed-login rows older than 100 days are removed. updateLockState only looks at the
			// last hour, so this does not change lock decisions.
			final String query = "delete from t_service_audit_invalid_auth where create_ts<( current_timestamp - interval '100 days')";
			
			Helper.stdInfo("Audit Maintenance: " + query + ", Rows: " + pg_JdbcConnection.execute(query));
			
			PG.last_clean_t_service_audit_invalid_auth = Helper.getEpochSeconds();
			
			return true;
			
		} catch (final Exception e) {
			e.printStackTrace();
			return false;
		} finally {			
			Helper.unlock(pg_JdbcConnection);
		}
		
	}
	
	public static long last_clean_t_step_run_detail = 0L;	
	public static boolean clean_t_step_run_detail(JdbcConnection pg_JdbcConnection) {
		if (!isTickComplete(PG.last_clean_t_step_run_detail, PG.CONFIG_ABC_ROLLUP_SECONDS)) {
			return false;
		}
		
		try {
			
			// Step detail rows are kept for 45 days, measured on log_ts.
			final String query = "delete from t_step_run_detail where log_ts<( current_timestamp - interval '45 days')";
			
			Helper.stdInfo("Audit Maintenance: " + query + ", Rows: " + pg_JdbcConnection.execute(query));
			
			PG.last_clean_t_step_run_detail = Helper.getEpochSeconds();
			
			return true;
			
		} catch (final Exception e) {
			e.printStackTrace();
			return false;
		} finally {			
			Helper.unlock(pg_JdbcConnection);
		}
		
	}

	public static boolean isPerformanceMetricsInitialized = false;	
	/**
	 * Creates the metrics table once per process and remembers success in
	 * isPerformanceMetricsInitialized, so later calls return true without touching the database. A
	 * failed attempt leaves the flag false and is tried again on the next call.
	 */
	public static boolean initializePerformanceMetrics() {
		
		if (isPerformanceMetricsInitialized) {
			return true;
		}
		
		JdbcConnection jc = null;
		
		try {
			jc = jdbcConnectionManager.getJdbcConnection ("ABC");
			
			// "if not exists" makes the statement harmless when the table is already there, for
			// example after a restart resets the flag.
			jc.execute("create table if not exists public.t_web_metrics(metrics_uuid char(36) primary key, token char(32), method_name varchar(128), start_time timestamp not null default current_timestamp, end_time timestamp)");
			
			isPerformanceMetricsInitialized = true;
		} catch (final Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			Helper.unlock(jc);			
		}
		
		return true;
		
	}

	public static boolean isPerformanceMetricsMode = true;	
	/**
	 * Records the start of a timed call and returns a new UUID to pass to
	 * auditPerformanceMetricsStop. The UUID is returned in every case, including when metrics are
	 * off or the insert fails, so callers can pair start and stop without checking.
	 */
	public static String auditPerformanceMetricsStart(String token) {
		
		final String uuid = UUID.randomUUID().toString();
		
		JdbcConnection jc = null;
		
		try {
			
			if (!isPerformanceMetricsMode) {
				return uuid;
			}
			
			// Makes sure the table exists before the insert; its return value is ignored, and a
			// missing table then surfaces as an insert failure caught below.
			PG.initializePerformanceMetrics();
			
			// The inserted row stores the UUID, the token with quotes doubled, and the method name
			// of the caller of this method.
			jc = jdbcConnectionManager.getJdbcConnection ("ABC");
			
			// Stack index 2 is the caller of this method
			jc.execute("insert into public.t_web_metrics(metrics_uuid, token, method_name) values('" + uuid + "', '" + String.valueOf(token).replace("'", "''") + "', '" + Thread.currentThread().getStackTrace()[2].getMethodName() + "')");
			
			isPerformanceMetricsInitialized = true;
			
		} catch (final Exception e) {
			return uuid;
		} finally {
			
			// When metrics mode is off, no connection was taken, so there is nothing to unlock.
			if (PG.isPerformanceMetricsMode) {
				Helper.unlock(jc);				
			}
			
		}
	
		return uuid;
		
	}
	
	/**
	 * Sets end_time on the row created by auditPerformanceMetricsStart. If that insert was skipped
	 * or failed, the update matches no row and changes nothing; errors are ignored.
	 */
	public static void auditPerformanceMetricsStop(String uuid) {
			
		JdbcConnection jc = null;
		
		try {
			
			if (PG.isPerformanceMetricsMode) {
				jc = jdbcConnectionManager.getJdbcConnection ("ABC");
				
				jc.execute("update public.t_web_metrics set end_time = current_timestamp where metrics_uuid = " + sqlLiteral(uuid));				
			}
			
		} catch (final Exception e) {
			return;
		} finally {
			
			if (PG.isPerformanceMetricsMode) {
				Helper.unlock(jc);				
			}
			
		}
		
	}
	
	public static long last_clean_t_step_status = 0L;	
	public static boolean clean_t_step_status(JdbcConnection pg_JdbcConnection) {
		if (!isTickComplete(PG.last_clean_t_step_status, PG.CONFIG_ABC_ROLLUP_SECONDS)) {
			return false;
		}
		
		try {
			
			// Step status rows are kept for 45 days, measured on update_ts.
			final String query = "delete from t_step_status where update_ts<( current_timestamp - interval '45 days')";
			
			Helper.stdInfo("Audit Maintenance: " + query + ", Rows: " + pg_JdbcConnection.execute(query));
			
			PG.last_clean_t_step_status = Helper.getEpochSeconds();
			
			return true;
			
		} catch (final Exception e) {
			e.printStackTrace();
			return false;
		} finally {			
			Helper.unlock(pg_JdbcConnection);
		}
		
	}
	
	public static long last_clean_t_user_session = 0L;	
	public static boolean clean_t_user_session(JdbcConnection pg_JdbcConnection) {
		if (!isTickComplete(PG.last_clean_t_user_session, PG.CONFIG_ABC_ROLLUP_SECONDS)) {
			return false;
		}
		
		try {
			
			// Session rows are kept for 100 days, measured on create_ts.
			final String query = "delete from t_user_session where create_ts<( current_timestamp - interval '100 days')";
			
			Helper.stdInfo("Audit Maintenance: " + query + ", Rows: " + pg_JdbcConnection.execute(query));
			
			PG.last_clean_t_user_session = Helper.getEpochSeconds();
			
			return true;
			
		} catch (final Exception e) {
			e.printStackTrace();
			return false;
		} finally {			
			Helper.unlock(pg_JdbcConnection);
		}
		
	}
	
	public static long last_vaccum_abc = 0L;	
	/**
	 * Counts successful vacuum runs and starts at 1, so the first run is a full one.
	 */
	public static long vacuum_count = 1L;
	
	/**
	 * Vacuums the audit database when due, using the same CONFIG_ABC_ROLLUP_SECONDS gate and
	 * connection handling as the cleaners.
	 */
	public static boolean vaccum_abc(JdbcConnection pg_JdbcConnection) {
		
		if (!isTickComplete(PG.last_vaccum_abc, PG.CONFIG_ABC_ROLLUP_SECONDS)) {
			return false;
		}
		
		try {
			
			// A full vacuum runs on count 1 and on every multiple of 1000; other counts run a
			// plain vacuum. With the default 1200-second gate and a call at least that often, 1000
			// runs take about 1,200,000 seconds, close to 14 days, between full runs.
			if (vacuum_count % 1000 == 0) {
				Helper.stdInfo("Audit Maintenance: " + "VACUUM AUDIT (FULL), Rows: " + pg_JdbcConnection.execute("vacuum full analyze"));				
			} else if (vacuum_count==1) {
				Helper.stdInfo("Audit Maintenance: " + "VACUUM AUDIT (FULL), Rows: " + pg_JdbcConnection.execute("vacuum full analyze"));				
			} else {
				Helper.stdInfo("Audit Maintenance: " + "VACUUM AUDIT, Rows: " + pg_JdbcConnection.execute("vacuum"));				
			}

			
			// Both the timestamp and the count advance only on success, so a failed vacuum is
			// retried with the same kind.
			PG.last_vaccum_abc = Helper.getEpochSeconds();
			vacuum_count++;
			
		} catch (final Exception e) {
			e.printStackTrace();
			return false;
		} finally {			
			Helper.unlock(pg_JdbcConnection);
		}
		
		return true;
		
	}
	
	public static long last_rollup_abc = 0L;	
	public static boolean rollup_abc(JdbcConnection pg_JdbcConnection) {
		if (!isTickComplete(PG.last_rollup_abc, PG.CONFIG_ABC_ROLLUP_SECONDS)) {
			return false;
		}
		
		try {
			
			// Runs the database's rollup_controls2 function when due and logs what execute
			// returns.
			Helper.stdInfo("Audit Maintenance: " + "ROLLUP CONTROL TESTS, Rows: " + pg_JdbcConnection.execute("select rollup_controls2()"));
			
			PG.last_rollup_abc = Helper.getEpochSeconds();
			
			return true;
			
		} catch (final Exception e) {
			e.printStackTrace();
			return false;
		} finally {			
			Helper.unlock(pg_JdbcConnection);
		}
		
	}
	
	
	/**
	 * Returns true for nine terminal state names, COMPLETE, COMPLETED, FAILED, FAIL, TERMINATED,
	 * COMPLETE_OVERRIDE, COMPLETED_OVERRIDE, SKIPPED and CANCELLED, and false for anything else,
	 * including RUNNING.
	 */
	public static boolean isDoneState(String state) {		
		if (Helper.match(state, "COMPLETE")) {
			return true;
		}
		
		if (Helper.match(state, "COMPLETED")) {
			return true;
		}
		
		if (Helper.match(state, "FAILED")) {
			return true;
		}
		
		if (Helper.match(state, "FAIL")) {
			return true;
		}
		
		if (Helper.match(state, "TERMINATED")) {
			return true;
		}
		
		if (Helper.match(state, "COMPLETE_OVERRIDE")) {
			return true;
		}
		
		if (Helper.match(state, "COMPLETED_OVERRIDE")) {
			return true;
		}
		
		if (Helper.match(state, "SKIPPED")) {
			return true;
		}
		
		if (Helper.match(state, "CANCELLED")) {
			return true;
		}		
		return false;
	}
	
	/**
	 * Runs a parameterised statement and returns column 1 of its first row as text. Unlike the
	 * other helpers, it rethrows failures after logging them.
	 */
	public static String getQueryTupleValuePreparedString(String sql_template, String[] parameters) throws Exception {
		
		JdbcConnection jc = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		String retval = "";
		try {
			jc = jdbcConnectionManager.getJdbcConnection ("ABC");
			jc.connect("sqlmaestro");
			ps = jc.connection.prepareStatement(sql_template);
			for (int i=0; i<parameters.length; i++) {
				// Each parameter is bound as a trimmed string at position i + 1. A null entry
				// throws NullPointerException on trim, which is logged and rethrown.
				ps.setString(i+1, parameters[i].trim());
			}
			// execute() returns false when the statement yields an update count instead of rows;
			// then, or when there is no row, the result stays "".
			if (ps.execute()) {
				rs = ps.getResultSet();				
				if (rs.next()) {
					retval = rs.getString(1);
				}
			}
		} catch (Exception e) {
			Helper.stdErr(e);
			throw e;
		} finally {
			// The statement is closed before its result set; both closes go through
			// Helper.dispose, and then the connection is passed to Helper.unlock.
			Helper.dispose(ps);
			Helper.dispose(rs);			
			Helper.unlock(jc);
		}

		return retval;

	}
}
