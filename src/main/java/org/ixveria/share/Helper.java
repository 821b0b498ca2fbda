package org.ixveria.share;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.io.FileUtils;
import org.ixveria.messaging.metadata.IntegratorColumn;
import org.ixveria.messaging.metadata.SSHConnection;
import org.ixveria.messaging.metadata.SftpFile;
import org.ixveria.threading.JdbcSync;
import org.w3c.dom.Document;

/**
 * Settings, sessions, logging, shell and file helpers shared by the whole service.
 * Roles are t_user.user_role: 0 user, 1 developer, 2 admin.
 */
public class Helper {

	public static String JAVA_HOME = System.getProperty("java.home");
	public static long MAX_JDBC_SIZE = 65535L;
	public static volatile boolean serviceInitialized = false;
	public static volatile boolean isSyncing = false;

	public static final int ROLE_DEVELOPER = 1;
	public static final int ROLE_ADMIN = 2;

	private static final AtomicLong guidCounter = new AtomicLong(0);
	private static long lastSequenceValue = 0;

	public static synchronized void startServices() {
		if (serviceInitialized) {
			return;
		}
		if (!PG.refreshAuditSettings()) {
			stdErr("Helper", "Services not started: settings missing");
			return;
		}
		if (PG.jdbcConnectionManager == null) {
			PG.jdbcConnectionManager = new JdbcConnectionManager();
		}
		if (!PG.jdbcConnectionManager.syncConnection()) {
			stdErr("Helper", "Services not started: the connection registry could not be synced from " + PG.ABCDATABASE);
			return;
		}
		if (PG.connectionTracker == null || !PG.connectionTracker.t.isAlive()) {
			PG.connectionTracker = new JdbcConnectionTracker(PG.jdbcConnectionManager);
			PG.connectionTracker.t.setDaemon(true);
			PG.connectionTracker.t.start();
			PG.connectionTracker.waitStart(10);
		}
		serviceInitialized = true;
		stdInfo("Helper", "Services started");
	}

	public static synchronized void stopServices() {
		serviceInitialized = false;
		if (PG.connectionTracker != null) {
			PG.connectionTracker.t.interrupt();
			PG.connectionTracker = null;
		}
		if (PG.jdbcConnectionManager != null) {
			PG.jdbcConnectionManager.clear();
		}
		stdInfo("Helper", "Services stopped");
	}

	/**
	 * The Java system property of that name, or else the environment variable of that name.
	 */
	public static String getEnvironmentValue(String name) {
		String value = System.getProperty(name);
		if (value == null) {
			value = System.getenv(name);
		}
		return value;
	}

	/**
	 * ABCMASTER is true-like, or names this host.
	 */
	public static boolean isMaster() {
		return isTrue(PG.ABCMASTER) || match(PG.ABCMASTER, getHostName());
	}

	public static String getHostName() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (Exception e) {
			return "localhost";
		}
	}

	/**
	 * This server's identity: its host name and the metadata database it serves from.
	 */
	public static String getMaestroID() {
		return getHostName() + "@" + PG.ABCHOST + ":" + PG.ABCPORT + "/" + PG.ABCDATABASE;
	}

	public static boolean isLinux() {
		return System.getProperty("os.name").toLowerCase().contains("linux");
	}

	public static String getSystemPathSeparator() {
		return File.separator;
	}

	private static PreparedStatement prepareABC(JdbcConnection jc, String query, String... parameters) throws Exception {
		PreparedStatement ps = jc.connection.prepareStatement(query);
		for (int i = 0; i < parameters.length; i++) {
			ps.setString(i + 1, parameters[i]);
		}
		return ps;
	}

	/**
	 * The first column of the first row of a query on the ABC connection; null when there is no row
	 * or the query fails.
	 */
	private static String getStringABC(String query, String... parameters) {
		JdbcConnection jc = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			jc = PG.jdbcConnectionManager.getJdbcConnection("ABC");
			ps = prepareABC(jc, query, parameters);
			rs = ps.executeQuery();
			return rs.next() ? rs.getString(1) : null;
		} catch (Exception e) {
			stdErr("Helper", e);
			return null;
		} finally {
			dispose(rs);
			unlock(jc, ps);
		}
	}

	/**
	 * The count a select count(*) query answers, or -1 when it fails.
	 */
	private static long countABC(String query, String... parameters) {
		String count = getStringABC(query, parameters);
		return count == null ? -1 : Long.parseLong(count);
	}

	private static long updateABC(String query, String... parameters) {
		JdbcConnection jc = null;
		PreparedStatement ps = null;
		try {
			jc = PG.jdbcConnectionManager.getJdbcConnection("ABC");
			ps = prepareABC(jc, query, parameters);
			return ps.executeUpdate();
		} catch (Exception e) {
			stdErr("Helper", e);
			return -1;
		} finally {
			unlock(jc, ps);
		}
	}

	/**
	 * Opens a session under guid for a user who is not locked and whose password matches.
	 */
	public static boolean registerToken(String user, String password, String guid) {
		if (!serviceInitialized) {
			return false;
		}
		if (!PG.isValidUser(user, password)) {
			return false;
		}
		return updateABC("insert into t_user_session(token, user_id) values (?, ?)", guid, user.trim()) == 1;
	}

	public static boolean isValidToken(String token) {
		if (!serviceInitialized || isNullOrEmptyStr(token)) {
			return false;
		}
		return countABC("select count(*) from t_user_session where token = ?", token.trim()) > 0;
	}

	/**
	 * True when the token is a session of that user, so that rights are judged on the user who logged in.
	 */
	public static boolean isTokenOfUser(String token, String user) {
		return countABC("select count(*) from t_user_session where token = ? and upper(user_id) = upper(?)",
				String.valueOf(token).trim(), String.valueOf(user).trim()) > 0;
	}

	/**
	 * True when the token is the user's and the user's role is granted the JDBC connection
	 * (t_component_role_permission, enabled 'T'), as getJdbcConnections lists them.
	 */
	public static boolean isConnectionPermitted(String token, String user, String connection_id) {
		return isTokenOfUser(token, user) && countABC("select count(*) from t_jdbc c join v_component_role_permission r"
				+ " on upper(c.connection_name) = upper(r.object_name) and r.object_type = 'JDBC' and upper(r.user_name) = upper(?)"
				+ " where r.role_permission_enabled = 'T' and upper(c.connection_id) = upper(?)", String.valueOf(user).trim(), String.valueOf(connection_id).trim()) > 0;
	}

	/**
	 * True when the file lies strictly below the folder once "." and ".." are resolved.
	 */
	public static boolean isInsideFolder(String folder, File f) {
		java.nio.file.Path base = new File(folder).toPath().toAbsolutePath().normalize();
		java.nio.file.Path target = f.toPath().toAbsolutePath().normalize();
		return target.startsWith(base) && !target.equals(base);
	}

	public static boolean isAdmin(String user) {
		return PG.getUserRoleInt(user) >= ROLE_ADMIN;
	}

	/**
	 * An admin, judged on the user the token belongs to.
	 */
	public static boolean isAdmin(String token, String user) {
		return isTokenOfUser(token, user) && isAdmin(user);
	}

	public static boolean isDeveloper(String user) {
		return PG.getUserRoleInt(user) >= ROLE_DEVELOPER;
	}

	public static boolean isJobOwner(String job, String user) {
		return countABC("select count(*) from t_job_meta where job_name = ? and upper(created_by) = upper(?)", job, user) > 0;
	}

	public static boolean match(String a, String b) {
		if (a == null || b == null) {
			return a == b;
		}
		return a.trim().equalsIgnoreCase(b.trim());
	}

	public static boolean isNullOrEmptyStr(String str) {
		return str == null || str.trim().isEmpty();
	}

	/**
	 * True for TRUE, T, YES, Y and for any whole number above zero (such as a count).
	 */
	public static boolean isTrue(String value) {
		if (isNullOrEmptyStr(value)) {
			return false;
		}
		String v = value.trim();
		if (v.equalsIgnoreCase("true") || v.equalsIgnoreCase("t") || v.equalsIgnoreCase("yes") || v.equalsIgnoreCase("y")) {
			return true;
		}
		try {
			return Long.parseLong(v) > 0;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	public static String dQuoteStr(String str) {
		return "\"" + String.valueOf(str).replace("\"", "\"\"") + "\"";
	}

	public static String tQuote(String str) {
		return "`" + str + "`";
	}

	public static String squareQuoteStr(String str) {
		return "[" + str + "]";
	}

	/**
	 * Lower case, with every character other than a letter, digit or underscore made an
	 * underscore, and an underscore put before a leading digit.
	 */
	public static String getProperAttributeNameLower(String name) {
		String output = String.valueOf(name).trim().toLowerCase().replaceAll("[^a-z0-9_]", "_");
		if (output.isEmpty() || Character.isDigit(output.charAt(0))) {
			output = "_" + output;
		}
		return output;
	}

	public static String getGuid() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	public static long getGuidCounter() {
		return guidCounter.incrementAndGet();
	}

	/**
	 * A value that grows with every call, and across restarts: at least the epoch milliseconds.
	 */
	public static synchronized long getSequenceValue() {
		lastSequenceValue = Math.max(lastSequenceValue + 1, System.currentTimeMillis());
		return lastSequenceValue;
	}

	public static long getEpochSeconds() {
		return System.currentTimeMillis() / 1000L;
	}

	public static long getEpochMinutes() {
		return System.currentTimeMillis() / 60000L;
	}

	public static Document xmlStringToDocument(String xml) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
	}

	public static String md5sum(File file) throws Exception {
		MessageDigest md = MessageDigest.getInstance("MD5");
		try (InputStream in = new FileInputStream(file)) {
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) > 0) {
				md.update(buffer, 0, read);
			}
		}
		return Hex.encodeHexString(md.digest());
	}

	/**
	 * GZIP of the text's UTF-8 bytes; MaestroCompressor.decompress reverses it.
	 */
	public static byte[] zipCompress(String data) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (GZIPOutputStream out = new GZIPOutputStream(bytes)) {
			out.write(String.valueOf(data).getBytes(StandardCharsets.UTF_8));
		}
		return bytes.toByteArray();
	}

	public static void unlock(JdbcConnection jc) {
		if (jc != null) {
			jc.renewBirthday();
			jc.lockState = false;
		}
	}

	public static void unlock(JdbcConnection jc, ResultSet resultSet) {
		dispose(resultSet);
		unlock(jc);
	}

	public static void unlock(JdbcConnection jc, Statement statement) {
		dispose(statement);
		unlock(jc);
	}

	public static void dispose(ResultSet resultSet) {
		PG.dispose(resultSet);
	}

	public static void dispose(Statement statement) {
		PG.dispose(statement);
	}

	public static void syncJdbcConnection(String connection_name) {
		Thread t = new Thread(new JdbcSync(connection_name));
		t.setDaemon(true);
		t.start();
	}

	/**
	 * The agent that serves a t_jdbc connection (its agent_id), or null when the service reaches
	 * it directly.
	 */
	public static String isAgentConnection(String connection_id) {
		String agent = getStringABC("select agent_id from t_jdbc where upper(connection_name) = upper(?)", connection_id);
		return isNullOrEmptyStr(agent) ? null : agent.trim();
	}

	/**
	 * An SSH connection that was read from connection2 and names a host this service reaches.
	 */
	public static boolean isDirectConnection(SSHConnection ssh) {
		return ssh != null && ssh.initialized && !isNullOrEmptyStr(ssh.hostName);
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
	}

	public static void stdInfo(String message) {
		System.out.println(now() + " INFO  " + message);
	}

	public static void stdInfo(String sender, String message) {
		stdInfo("[" + sender + "] " + message);
	}

	public static void stdErr(String message) {
		System.err.println(now() + " ERROR " + message);
	}

	public static void stdErr(String sender, String message) {
		stdErr("[" + sender + "] " + message);
	}

	public static void stdErr(Exception e) {
		stdErr(String.valueOf(e));
	}

	public static void stdErr(String sender, Exception e) {
		stdErr(sender, String.valueOf(e));
	}

	public static void syncInfo(String message) {
		stdInfo("SYNC", message);
	}

	public static void syncError(String message) {
		stdErr("SYNC", message);
	}

	public static void syncError(Exception e) {
		stdErr("SYNC", e);
	}

	/**
	 * Records one service event in t_event_log; a failure is only logged.
	 */
	public static void eventLogResource_Service(Object sender, String method, String detail, String token) {
		if (PG.jdbcConnectionManager == null) {
			return;
		}
		String senderName = sender == null ? "" : sender.getClass().getSimpleName();
		updateABC("insert into t_event_log(sender_name, method_name, event_detail, token) values (?, ?, ?, ?)",
				senderName, method, detail, token);
	}

	private static List<String> runShell(String command, boolean ignoreError) throws Exception {
		ProcessBuilder pb = new ProcessBuilder("bash", "-c", command);
		pb.redirectInput(new File("/dev/null"));
		Process process = pb.start();
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		Thread errReader = new Thread(() -> {
			try {
				process.getErrorStream().transferTo(err);
			} catch (Exception e) {
			}
		});
		errReader.start();
		String out = new String(process.getInputStream().readAllBytes(), Charset.defaultCharset());
		int exitCode = process.waitFor();
		errReader.join();
		if (exitCode != 0 && !ignoreError) {
			String error = err.toString(Charset.defaultCharset()).trim();
			throw new Exception("Command failed with exit code " + exitCode + (error.isEmpty() ? "" : ": " + error));
		}
		List<String> lines = new ArrayList<>();
		if (!out.isEmpty()) {
			lines.addAll(Arrays.asList(out.split("\r?\n", -1)));
			if (lines.get(lines.size() - 1).isEmpty()) {
				lines.remove(lines.size() - 1);
			}
		}
		return lines;
	}

	/**
	 * The command's output lines; a non-zero exit throws with its error text.
	 */
	public static List<String> runLocalShell(String command) throws Exception {
		return runShell(command, false);
	}

	public static List<String> runLocalShellIgnoreError(String command) throws Exception {
		return runShell(command, true);
	}

	public static String getLocalShellOutput(String command) throws Exception {
		return String.join("\n", runShell(command, false));
	}

	public static byte[] runLocalShellGetCompressedResult(String command) throws Exception {
		return zipCompress(getLocalShellOutput(command));
	}

	public static boolean assertDir(String dir) {
		File f = new File(dir);
		return f.isDirectory() || f.mkdirs();
	}

	public static String[] getFileNames(String dir) throws Exception {
		String[] names = new File(dir).list();
		if (names == null) {
			throw new Exception("Cannot list folder: " + dir);
		}
		Arrays.sort(names);
		return names;
	}

	public static List<SftpFile> getSftpFilesLocal(String dir) throws Exception {
		List<SftpFile> output = new ArrayList<>();
		File[] files = new File(dir).listFiles();
		if (files == null) {
			return output;
		}
		Arrays.sort(files);
		for (File f : files) {
			SftpFile sftpFile = new SftpFile(f.getName(), f.getAbsolutePath(), f.isDirectory(), f.lastModified() / 1000L);
			sftpFile.fileSize = f.isDirectory() ? 0 : f.length();
			output.add(sftpFile);
		}
		return output;
	}

	private static String readSample(String path, int bytes, boolean[] truncated) throws Exception {
		InputStream in = new FileInputStream(path);
		if (path.toLowerCase().endsWith(".gz")) {
			in = new GZIPInputStream(in);
		}
		try {
			byte[] data = in.readNBytes(bytes);
			truncated[0] = in.read() != -1;
			return new String(data, Charset.defaultCharset());
		} finally {
			in.close();
		}
	}

	private static String unescape(String str) {
		return str.replace("\\r", "\r").replace("\\n", "\n").replace("\\t", "\t");
	}

	/**
	 * The whole rows found in the first bytes of the file (a .gz file is read unpacked).
	 */
	public static List<String> getFileSampleRowsBytesDelimited(String path, String rowDelim, int bytes) throws Exception {
		boolean[] truncated = new boolean[1];
		String data = readSample(path, bytes, truncated);
		String delimiter = isNullOrEmptyStr(rowDelim) ? "\n" : unescape(rowDelim);
		List<String> rows = new ArrayList<>(Arrays.asList(data.split(Pattern.quote(delimiter), -1)));
		if (!rows.isEmpty() && (truncated[0] || rows.get(rows.size() - 1).isEmpty())) {
			rows.remove(rows.size() - 1);
		}
		return rows;
	}

	/**
	 * The whole lines found in the first bytes of the file, each cut into fields of the given
	 * comma-separated widths; the fields are encoded with Crypt.encodeStr and joined with commas.
	 */
	public static List<String> getFileSampleRowsBytesFixed(String path, String lengths, int bytes) throws Exception {
		List<Integer> widths = new ArrayList<>();
		for (String width : lengths.split(",")) {
			widths.add(Integer.parseInt(width.trim()));
		}
		List<String> output = new ArrayList<>();
		for (String line : getFileSampleRowsBytesDelimited(path, "\n", bytes)) {
			line = line.replace("\r", "");
			StringBuilder row = new StringBuilder();
			int position = 0;
			for (int i = 0; i < widths.size(); i++) {
				int end = Math.min(line.length(), position + widths.get(i));
				String field = position < end ? line.substring(position, end) : "";
				position = end;
				row.append(i == 0 ? "" : ",").append(Crypt.encodeStr(field));
			}
			output.add(row.toString());
		}
		return output;
	}

	/**
	 * Column descriptions (name|type|size|precision|scale, all VARCHAR) of delimited text: the
	 * names from the header line, or column_1, column_2 ... without one; the size is the longest
	 * value seen.
	 */
	public static String[] getOnstageIntegratorColumnNamesFromTextData(String data, boolean isHeader, String delimiter) throws Exception {
		String[] lines = String.valueOf(data).replace("\r", "").split("\n");
		if (lines.length == 0 || lines[0].isEmpty()) {
			throw new Exception("No data to profile");
		}
		String splitter = Pattern.quote(unescape(delimiter));
		String[] first = lines[0].split(splitter, -1);
		int[] sizes = new int[first.length];
		for (int l = isHeader ? 1 : 0; l < lines.length; l++) {
			String[] values = lines[l].split(splitter, -1);
			for (int i = 0; i < Math.min(values.length, sizes.length); i++) {
				sizes[i] = Math.max(sizes[i], values[i].length());
			}
		}
		String[] output = new String[first.length];
		for (int i = 0; i < first.length; i++) {
			String name = isHeader ? getProperAttributeNameLower(first[i].replace("\"", "")) : "column_" + (i + 1);
			output[i] = new IntegratorColumn(name, Types.VARCHAR, Math.max(sizes[i], 1), Math.max(sizes[i], 1), 0).dump();
		}
		return output;
	}

	/**
	 * Column descriptions of a query whose $DATABASE, $SCHEMA and $TABLE markers are replaced,
	 * run on the connection.
	 */
	public static String[] getOnstageIntegratorColumnNamesFromQueryTemplate(String connection_id, String database, String schema, String table, String query) throws Exception {
		JdbcConnection jc = null;
		try {
			jc = PG.jdbcConnectionManager.getJdbcConnection(connection_id);
			String sql = query.replace("$DATABASE", database).replace("$SCHEMA", schema).replace("$TABLE", table);
			List<String> output = jc.getOnstageIntegratorColumnNamesFromQuery(database, sql);
			return output.toArray(new String[output.size()]);
		} finally {
			unlock(jc);
		}
	}

	/**
	 * Copies a deployed job file to MAESTRO_TMP_DIR/job_backup as NAME.EPOCH_MS; returns the copy's
	 * path, or null when there is no such file.
	 */
	public static String backupCurrentJob(String job) {
		try {
			File current = new File(PG.MAESTRO_DEPLOYED_FILES_DIR, job);
			if (!current.isFile()) {
				return null;
			}
			File backupDir = new File(PG.MAESTRO_TMP_DIR, "job_backup");
			assertDir(backupDir.getAbsolutePath());
			File backup = new File(backupDir, current.getName() + "." + System.currentTimeMillis());
			Files.copy(current.toPath(), backup.toPath(), StandardCopyOption.REPLACE_EXISTING);
			return backup.getAbsolutePath();
		} catch (Exception e) {
			stdErr("Helper", e);
			return null;
		}
	}

	private static String readDeployedJob(String job) throws Exception {
		File f = new File(PG.MAESTRO_DEPLOYED_FILES_DIR, job);
		if (!f.isFile()) {
			throw new Exception("Job not found: " + job);
		}
		return FileUtils.readFileToString(f, Charset.defaultCharset());
	}

	/**
	 * True when the target job's file already names the new job.
	 */
	public static boolean isJobRepeated(String newJob, String targetJob) throws Exception {
		return readDeployedJob(targetJob).contains(new File(newJob).getName());
	}

	/**
	 * The other deployed job files that name this job.
	 */
	public static List<String> getDependentJobs(String job) throws Exception {
		String name = new File(job).getName();
		List<String> output = new ArrayList<>();
		for (String other : getFileNames(PG.MAESTRO_DEPLOYED_FILES_DIR)) {
			if (!other.equals(name) && new File(PG.MAESTRO_DEPLOYED_FILES_DIR, other).isFile() && readDeployedJob(other).contains(name)) {
				output.add(other);
			}
		}
		return output;
	}

	public static boolean isDoneState(String state) {
		return PG.isDoneState(state);
	}

	/**
	 * Asks the engine that runs this batch run to stop, by leaving the file halt_RUN in
	 * MAESTRO_SOCKET_DIR, and waits up to BROADCAST_HALT_TIMEOUT seconds for the run to end.
	 */
	public static boolean haltBatch(long batchRunNumber) throws Exception {
		File haltFile = new File(PG.MAESTRO_SOCKET_DIR, "halt_" + batchRunNumber);
		FileUtils.writeStringToFile(haltFile, "" + getEpochSeconds(), Charset.defaultCharset());
		try {
			for (int i = 0; i < PG.BROADCAST_HALT_TIMEOUT; i++) {
				String state = getStringABC("select batch_status_cd from batch_cycle_run where batch_run_num = ?::bigint", "" + batchRunNumber);
				if (state == null) {
					return false;
				}
				if (isDoneState(state)) {
					return true;
				}
				sleepSeconds(1);
			}
			return false;
		} finally {
			haltFile.delete();
		}
	}

	public static void sleepSeconds(long seconds) {
		sleepMilliSeconds(seconds * 1000L);
	}

	public static void sleepMilliSeconds(long milliSeconds) {
		try {
			Thread.sleep(milliSeconds);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
