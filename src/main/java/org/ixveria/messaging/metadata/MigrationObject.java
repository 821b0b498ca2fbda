/*
 * Applies one exported object to this installation and returns a text log of the steps. migrate
 * branches on objectType: a JOB is written as a decoded file into the deployed-files directory,
 * while JobMeta, SSH, JDBC and GENERAL entries are inserted into their tables only when no row
 * with that name exists. Each branch first logs existence and the intended mode through info; with
 * debug true it stops after that report, so no file or row changes. Table content arrives as
 * |-separated fields, each decoded by Crypt.decodeStr before binding.
 */
package org.ixveria.messaging.metadata;

import java.io.File;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.PreparedStatement;

import org.apache.commons.io.FileUtils;
import org.ixveria.share.Crypt;
import org.ixveria.share.Helper;
import org.ixveria.share.JdbcConnection;
import org.ixveria.share.PG;

public class MigrationObject {
	
	/**
	 * Compared by Helper.match with JOB, JobMeta, SSH, JDBC, GENERAL and CONTROLTEST; any other
	 * value leaves the log as just the bracketed name.
	 */
	public String objectType = "JOB";
	public String objectName = "";
	/**
	 * For JOB this is one encoded file body; for the table types it is encoded fields joined by |.
	 */
	public String objectContent = "";
	/**
	 * Log text returned by migrate; it starts as the name in brackets and grows with each info and
	 * error line.
	 */
	public String output = "";
	
	public MigrationObject(String object_type, String object_name, String object_content) {
		objectType = object_type;
		objectName = object_name;
		objectContent = object_content;
		output = "[" + object_name + "]";
	}

	/**
	 * Exceptions raised inside are caught and appended as ERROR lines, so the returned log is
	 * where success or failure shows.
	 */
	public String migrate(boolean debug) throws Exception {
		try {
			boolean exists = false;
			// escape quotes so the name cannot break out of the SQL literal
			String safeName = String.valueOf(objectName).replace("'", "''");

			// MAESTRO JOB
			if (Helper.match(objectType, "JOB")) {
				// find existence
				File f = new File(PG.MAESTRO_DEPLOYED_FILES_DIR);
				// listFiles returns null if the directory does not exist or cannot be read: nothing exists then.
				File[] files = f.listFiles();
				// Existence means a file in the directory whose name Helper.match pairs with
				// objectName; replace mode then overwrites that file.
				for (File w : files == null ? new File[0] : files) {
					if (Helper.match(w.getName(), objectName)) {
						exists = true;
					}
				}
				if (exists) {
					this.info("exists");
					this.info("migration mode : replace");
					this.info("post migration action : none");
				} else {
					this.info("does not exist");
					this.info("migration mode : migrate");
					this.info("post migration action : none");
				}

				// perform migration
				if (debug) {
					this.info("-");
				} else {
					// The target joins the directory path and objectName, so a name such as ../x
					// would resolve outside the folder; isInsideFolder rejects it before anything
					// is written.
					File target = new File(f.getAbsolutePath() + Helper.getSystemPathSeparator() + objectName);
					if (!isInsideFolder(f, target)) {
						throw new Exception("Invalid job name: " + objectName);
					}
					// Writes the decoded content with the platform default charset, replacing any
					// file of that name.
					FileUtils.writeStringToFile(target,
							Crypt.decodeStr(objectContent), Charset.defaultCharset());
					this.info("Migration SUCCESSFUL");
				}

			// JOBMETA
			} else if (Helper.match(objectType, "JobMeta")) {
				// find existence
				exists = Helper.isTrue(PG.getJdbcQueryValueString("select count(*) from t_job_meta where job_name='" + safeName + "'"));
				if (exists) {
					this.info("exists");
					this.info("migration mode : skip");
					this.info("post migration action : none");
				} else {
					this.info("does not exist");
					this.info("migration mode : migrate");
					this.info("post migration action : none");
				}

				// perform migration
				if (debug) {
					this.info("-");
				} else {
					// Existing rows are left alone: unlike JOB, this branch only inserts.
					if (!exists) {
						String query = "insert into public.t_job_meta(job_name, job_type, job_description, job_platform, created_by, updated_by) values(?,?,?,?,?,?)";
						JdbcConnection jdbcConnection = null;
						PreparedStatement ps = null;
						try {
							// Needs at least six fields, in column order job_name, job_type,
							// job_description, job_platform, created_by, updated_by; fewer fields
							// throw and are logged as Migration FAILED.
							String[] tuples = objectContent.split("\\|");
							jdbcConnection = PG.jdbcConnectionManager.getJdbcConnection("ABC");
							Connection c = jdbcConnection.connect("default");
							ps = c.prepareStatement(query);
							ps.setString(1, Crypt.decodeStr(tuples[0]));
							ps.setString(2, Crypt.decodeStr(tuples[1]));
							ps.setString(3, Crypt.decodeStr(tuples[2]));
							ps.setString(4, Crypt.decodeStr(tuples[3]));
							ps.setString(5, Crypt.decodeStr(tuples[4]));
							ps.setString(6, Crypt.decodeStr(tuples[5]));
							ps.executeUpdate();
							this.info("Migration SUCCESSFUL");
						} catch (Exception e) {
							this.error(e.getMessage());
							e.printStackTrace();
							this.error("Migration FAILED");
						} finally {
							// Runs whether the insert succeeded or failed, passing both connection
							// and statement to Helper.unlock.
							Helper.unlock(jdbcConnection, ps);
						}
					}
				}

			// SSH
			} else if (Helper.match(objectType, "SSH")) {
				// find existence
				exists = Helper.isTrue(PG.getJdbcQueryValueString("select count(*) from connection2 where connection_type_cd='H' and connection_nm='" + safeName + "'"));
				if (exists) {
					this.info("exists");
					this.info("migration mode : skip");
					this.info("post migration action : none");
				} else {
					this.info("does not exist");
					this.info("migration mode : migrate");
					this.info("post migration action : verify environment specific ssh connection property for this item");
				}

				// perform migration
				if (debug) {
					this.info("-");
				} else {
					if (!exists) {
						String query = "insert into connection2(connection_nm,port_num,host_distinguished_nm,secondary_distinguished_nm,login_nm,password_encrypted_txt,connection_type_cd,database_instance_nm) values(?,?,?,'',?,?,'H',?)";
						JdbcConnection jdbcConnection = null;
						PreparedStatement ps = null;
						try {
							// Five fields are name, port, host, login and password; a sixth field
							// supplies database_instance_nm.
							String[] tuples = objectContent.split("\\|");
							
							// This query writes the instance as an empty literal, so only five
							// placeholders remain to bind.
							if (tuples.length == 5)	{ // no database_instance present
								query = "insert into connection2(connection_nm,port_num,host_distinguished_nm,secondary_distinguished_nm,login_nm,password_encrypted_txt,connection_type_cd,database_instance_nm) values(?,?,?,'',?,?,'H','')";
							}
							jdbcConnection = PG.jdbcConnectionManager.getJdbcConnection("ABC");
							Connection c = jdbcConnection.connect("default");
							ps = c.prepareStatement(query);
							ps.setString(1, Crypt.decodeStr(tuples[0]));
							// The port field must decode to a whole number; otherwise the
							// NumberFormatException is logged as Migration FAILED.
							ps.setLong(2, Long.parseLong(Crypt.decodeStr(tuples[1])));
							ps.setString(3, Crypt.decodeStr(tuples[2]));
							ps.setString(4, Crypt.decodeStr(tuples[3]));
							ps.setString(5, Crypt.decodeStr(tuples[4]));
							// Only the six-field query has a sixth placeholder to fill.
							if (tuples.length == 6) {
								ps.setString(6, Crypt.decodeStr(tuples[5]));
							}
							ps.executeUpdate();
							this.info("Migration SUCCESSFUL");
						} catch (Exception e) {
							this.error(e.getMessage());
							e.printStackTrace();
							this.error("Migration FAILED");
						} finally {
							Helper.unlock(jdbcConnection, ps);
						}
					}
				}

			// JDBC
			} else if (Helper.match(objectType, "JDBC")) {
				// find existence
				exists = Helper.isTrue(PG.getJdbcQueryValueString("select count(*) from t_jdbc where connection_name='" + safeName + "'"));
				if (exists) {
					this.info("exists");
					this.info("migration mode : skip");
					this.info("post migration action : none");
				} else {
					this.info("does not exist");
					this.info("migration mode : migrate");
					this.info("post migration action : verify environment specific jdbc connection property for this item");
				}

				// perform migration
				if (debug) {
					this.info("-");
				} else {
					if (!exists) {
						// connection_id comes from the export rather than being generated, while
						// the database sets create_ts at insert time.
						String query = "insert into t_jdbc(connection_id,connection_name,connection_string,jdbc_driver_name,user_name,password64,jdbc_driver_jar,create_ts) values(?,?,?,?,?,?,?,current_timestamp)";
						JdbcConnection jdbcConnection = null;
						PreparedStatement ps = null;
						try {
							// Needs seven fields in placeholder order: connection_id,
							// connection_name, connection_string, jdbc_driver_name, user_name,
							// password64, jdbc_driver_jar.
							String[] tuples = objectContent.split("\\|");
							jdbcConnection = PG.jdbcConnectionManager.getJdbcConnection("ABC");
							Connection c = jdbcConnection.connect("default");
							ps = c.prepareStatement(query);
							ps.setString(1, Crypt.decodeStr(tuples[0]));
							ps.setString(2, Crypt.decodeStr(tuples[1]));
							ps.setString(3, Crypt.decodeStr(tuples[2]));
							ps.setString(4, Crypt.decodeStr(tuples[3]));
							ps.setString(5, Crypt.decodeStr(tuples[4]));
							ps.setString(6, Crypt.decodeStr(tuples[5]));
							ps.setString(7, Crypt.decodeStr(tuples[6]));
							ps.executeUpdate();
							this.info("Migration SUCCESSFUL");
						} catch (Exception e) {
							this.error(e.getMessage());
							e.printStackTrace();
							this.error("Migration FAILED");
						} finally {
							Helper.unlock(jdbcConnection, ps);
						}
					}
				}

			// GENERAL
			} else if (Helper.match(objectType, "GENERAL")) {
				// find existence
				exists = Helper.isTrue(PG.getJdbcQueryValueString("select count(*) from t_connection_general where connection_name='" + safeName + "'"));
				if (exists) {
					this.info("exists");
					this.info("migration mode : skip");
					this.info("post migration action : none");
				} else {
					this.info("does not exist");
					this.info("migration mode : migrate");
					this.info("post migration action : verify environment specific general/cloud connection property for this item");
				}

				// perform migration
				if (debug) {
					this.info("-");
				} else {
					if (!exists) {
						String query = "insert into t_connection_general(connection_type_name, connection_name, connection_parameters) values(?,?,?)";
						JdbcConnection jdbcConnection = null;
						PreparedStatement ps = null;
						try {
							// Three fields: type name, connection name, and the parameter text
							// that GeneralConnection later parses into an AgentArg.
							String[] tuples = objectContent.split("\\|");
							jdbcConnection = PG.jdbcConnectionManager.getJdbcConnection("ABC");
							Connection c = jdbcConnection.connect("default");
							ps = c.prepareStatement(query);
							ps.setString(1, Crypt.decodeStr(tuples[0]));
							ps.setString(2, Crypt.decodeStr(tuples[1]));
							ps.setString(3, Crypt.decodeStr(tuples[2]));
							ps.executeUpdate();
							this.info("Migration SUCCESSFUL");
						} catch (Exception e) {
							this.error(e.getMessage());
							e.printStackTrace();
							this.error("Migration FAILED");
						} finally {
							Helper.unlock(jdbcConnection, ps);
						}
					}
				}

			// CONTROL TEST
			} else if (Helper.match(objectType, "CONTROLTEST")) {
				// find existence
				exists = Helper.isTrue(PG.getJdbcQueryValueString("select count(*) from control_test where control_test_nm='" + safeName + "'"));
				if (exists) {
					this.info("exists");
					this.info("migration mode : replace");
					this.info("post migration action : none");
				} else {
					this.info("does not exist");
					this.info("migration mode : migrate");
					this.info("post migration action : none");
				}

				// perform migration
				if (debug) {
					this.info("-");
				} else {
					this.info("<Migrating Placeholder>");
				}
			}
		} catch (Exception e) {
			// A failure outside the inner try blocks, such as a rejected job name or a failed
			// existence query, ends here as one ERROR line.
			this.error("Migration Failed: " + e.getMessage());
		}
		return this.output;
	}

	/**
	 * Compares canonical paths, which resolves .. and symbolic links; the folder itself does not
	 * count as inside, so a name of . is refused.
	 */
	private static boolean isInsideFolder(File folder, File target) throws java.io.IOException {
		java.nio.file.Path base = folder.getCanonicalFile().toPath();
		java.nio.file.Path resolved = target.getCanonicalFile().toPath();
		return resolved.startsWith(base) && !resolved.equals(base);
	}

	/**
	 * Each message becomes a new line starting with a dash, for example [job1] followed by -exists
	 * on the next line.
	 */
	void info(String message) {
		this.output = this.output +"\n-" + message;
	}
	void error(String message) {
		this.output = this.output + "\n ERROR: " + message;
	}

}
