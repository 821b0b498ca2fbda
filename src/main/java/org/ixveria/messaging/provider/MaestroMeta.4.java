package org.ixveria.messaging.provider;

import jakarta.annotation.Resource;
import jakarta.jws.WebService;
import jakarta.xml.ws.WebServiceContext;
import jakarta.xml.ws.handler.MessageContext;
import java.io.File;
import java.nio.charset.Charset;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.ixveria.share.Helper;
import org.ixveria.share.PG;
import org.ixveria.util.CommandLauncherShell;
import org.ixveria.util.MigrationUtility;

@WebService
public class MaestroMeta {

	@Resource
	WebServiceContext wsContext;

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

			if (!Helper.isAdmin(user)) {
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

	public String runMigration(String token, String user, String migration_file_data) throws Exception {
		String uuid = PG.auditPerformanceMetricsStart(token);
		try {
			MessageContext mc = wsContext.getMessageContext();

			if (!Helper.isValidToken(token)) {
				this.exception(user, "Invalid Session, USER: " + user, mc);
				this.exception(user, "Invalid Session, USER: " + user, mc);
				return null;
			}

			if (!Helper.isAdmin(user)) {
				throw new Exception("[" + "Admin" + "] level user is required to perform migration..");
			}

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

	public String getUserLockCode(String token, String user, String clientHost, String clientMac, String clientUser)
			throws Exception {
		String uuid = PG.auditPerformanceMetricsStart(token);
		MessageContext mc = wsContext.getMessageContext();

		if (!Helper.isValidToken(token)) {
			this.exception(user, "Invalid Session, USER: " + user, mc);
			PG.auditPerformanceMetricsStop(uuid);
			throw new Exception("getUserLockCode: Cannot process request");
		}

		PG.auditPerformanceMetricsStop(uuid);
		return Helper.squareQuoteStr(clientHost) + Helper.squareQuoteStr(clientMac) + Helper.squareQuoteStr(clientUser);
	}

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

			if (!(Helper.isJobOwner(job_name, user) || Helper.isDeveloper(user))) {
				throw new Exception(
						"Save: Not authorized -- only job/mapping owners or developer-role (and above) users can perform this operation");
			}

			File f = new File(PG.MAESTRO_DEPLOYED_FILES_DIR + Helper.getSystemPathSeparator() + job_name);

			if (f.exists()) {
				if (lockJob(token, user, job_name, lock_id) == false) {
					throw new Exception("Job is locked");
				}
			}

			String sql = "select public.assert_job(?,?,?,?,?,?,?,?,?)";
			if (Helper.isTrue(PG.getQueryTupleValuePreparedString(sql,
					new String[] { job_name, job_type, lock_id, job_description, job_platform, job_tags, last_comment,
							service_notes, service_url }

			)) == false) {
				throw new Exception("setDeployedJobFileContent: Cannot process request");
			}
			;

			if (Helper.backupCurrentJob(job_name) != null) {
				Helper.stdInfo("Backup Complete: " + job_name);
			}
			;

			if (content == null) {
				throw new Exception("Content is empty");
			}

			if (content.length() < 5) {
				throw new Exception("Content is empty");
			}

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

		String uuid = PG.auditPerformanceMetricsStart(token);
		try {
			MessageContext mc = wsContext.getMessageContext();

			if (!Helper.isValidToken(token)) {
				this.exception(user, "Invalid Session, USER: " + user, mc);
				this.exception(user, "Invalid Session, USER: " + user, mc);
				return false;
			}

			if (!(Helper.isJobOwner(job_name, user) || Helper.isDeveloper(user))) {
				throw new Exception(
						"Save: Not authorized -- only job/mapping owners or developer-role (and above) users can perform this operation");
			}

			// Metadata may be saved when the job is unlocked, or when the caller
			// supplies the lock_id currently stored for the job in t_job_meta.
			String priorLock = PG.getQueryTupleValuePreparedString(
					"select coalesce(max(lock_id),'') from public.t_job_meta where job_name = ?",
					new String[] { job_name });
			boolean wasUnlocked = priorLock == null || priorLock.trim().length() == 0;
			boolean lockedByThisSession = priorLock != null && priorLock.equals(lock_id);
			if (!wasUnlocked && !lockedByThisSession) {
				throw new Exception("Job '" + job_name
						+ "' is locked by another session; cannot update metadata. Ask the current editor to close it, or clear the lock.");
			}

			// Reuses the assert_job stored procedure with the new metadata values.
			String sql = "select public.assert_job(?,?,?,?,?,?,?,?,?)";
			if (Helper.isTrue(PG.getQueryTupleValuePreparedString(sql,
					new String[] { job_name, job_type, lock_id, job_description, job_platform, job_tags, last_comment,
							service_notes, service_url })) == false) {
				throw new Exception("setDeployedJobFileMeta: Cannot process request");
			}

			// Release the lock only if the job was unlocked before this call.
			// A lock the caller already held is kept so further edits/saves
			// from the same session keep working.
			if (wasUnlocked) {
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

	public boolean deleteDeployedJobFile(String token, String user, String fileName, String lock_id) throws Exception {
		String uuid = PG.auditPerformanceMetricsStart(token);
		try {

			MessageContext mc = wsContext.getMessageContext();

			if (!Helper.isValidToken(token)) {
				this.exception(user, "Invalid Session, USER: " + user, mc);
				this.exception(user, "Invalid Session, USER: " + user, mc);
				return false;
			}

			if (!(Helper.isJobOwner(fileName, user) || Helper.isDeveloper(user))) {
				throw new Exception(
						"Delete: Not authorized -- only job/mapping owners or developer-role (and above) users can perform this operation");
			}

			if (Helper.isTrue(PG.getQueryTupleValuePreparedString("select public.delete_job(?,?)",
					new String[] { fileName, lock_id }

			)) == false) {
				throw new Exception("deleteDeployedJobFile: Cannot process request, is this job locked?");
			}
			;

			Helper.eventLogResource_Service(this, "deleteDeployedJobFile", fileName, token);
			if (Helper.backupCurrentJob(fileName) != null) {
				Helper.stdInfo("Backup Complete: " + fileName);
			}
			;

			String workflowPath = PG.MAESTRO_DEPLOYED_FILES_DIR;
			File f = new File(workflowPath + Helper.getSystemPathSeparator() + fileName);

			if (f.exists()) {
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

	public String runJob(String token, String user, String job_name) throws Exception {
		String uuid = PG.auditPerformanceMetricsStart(token);
		try {
			MessageContext mc = wsContext.getMessageContext();

			if (!Helper.isValidToken(token)) {
				this.exception(user, "Invalid Session, USER: " + user, mc);
				this.exception(user, "Invalid Session, USER: " + user, mc);
				return null;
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
					command = "java -jar " + PG.MAESTRO_JAR_FILE + " --batch " + shellQuote(jobFilePath) + " 1>" + shellQuote(jobFileLogPath)
							+ " 2>&1";
				} else {
					command = "java " + PG.MAESTRO_ENGINE_OPTS + " -jar " + PG.MAESTRO_JAR_FILE + " --batch "
							+ shellQuote(jobFilePath) + " 1>" + shellQuote(jobFileLogPath) + " 2>&1";
				}

				generateExecutable(command, jobFileCommandPath);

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
				command = command + " --preview " + cache_rows;
			}

			// Remote server is only passed when it is neither the master nor this host
			if(!Helper.isNullOrEmptyStr(server_name)) {
				if(!Helper.match("master", server_name) && !Helper.match(server_name,  Helper.getHostName())) {
					command = command + " --server " + shellQuote(server_name);
				}
			}

			command = command + " 1>" + shellQuote(jobFileLogPath) + " 2>&1";

			generateExecutable(command, jobFileCommandPath);

			CommandLauncherShell cmd = new CommandLauncherShell(command);
			cmd.start();

			Helper.eventLogResource_Service(this, "runJobAndGetRunNumberV2", job_name, token);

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

	private static String shellQuote(String value) {
		return "'" + value.replace("'", "'\\''") + "'";
	}

}
