package stub.engine;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;

/**
 * Stand-in for the batch engine (not the real engine). Started as
 * {@code java -jar maestro-engine-stub.jar --batch FILE [--preview N] [--slave] [--server S]}, it
 * records one run of the batch named after the job file in the metadata database (batch_cycle,
 * batch_cycle_run, and job 1 in batch_cycle_run_job): RUNNING, then COMPLETE after
 * MAESTRO_ENGINE_STUB_SECONDS seconds (5). A file halt_RUN in MAESTRO_SOCKET_DIR, or the end of the
 * process, ends the run TERMINATED. It reads the metadata database from ABCHOST, ABCPORT, ABCUSER,
 * ABCPASSWORD and loads the PostgreSQL driver from ABCJDBCDIR, like the service.
 */
public class BatchEngine {

    static Connection connection;
    static long runNumber;
    static volatile boolean finished = false;

    static String setting(String name, String fallback) {
        String value = System.getenv(name);
        return value == null || value.isBlank() ? fallback : value;
    }

    static Connection connect() throws Exception {
        File jar = new File(setting("ABCJDBCDIR", "."), "postgresql-42.7.11.jar");
        URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, BatchEngine.class.getClassLoader());
        Driver driver = (Driver) Class.forName("org.postgresql.Driver", true, loader).getDeclaredConstructor().newInstance();
        Properties properties = new Properties();
        properties.put("user", setting("ABCUSER", "maestro"));
        properties.put("password", setting("ABCPASSWORD", ""));
        return driver.connect("jdbc:postgresql://" + setting("ABCHOST", "127.0.0.1") + ":" + setting("ABCPORT", "5432") + "/sqlmaestro", properties);
    }

    static long queryLong(String sql, Object... parameters) throws Exception {
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            for (int i = 0; i < parameters.length; i++) {
                ps.setObject(i + 1, parameters[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                return rs.getLong(1);
            }
        }
    }

    static void update(String sql, Object... parameters) throws Exception {
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            for (int i = 0; i < parameters.length; i++) {
                ps.setObject(i + 1, parameters[i]);
            }
            ps.executeUpdate();
        }
    }

    static synchronized void finish(String state) throws Exception {
        if (finished) {
            return;
        }
        finished = true;
        update("update batch_cycle_run_job set job_status_cd = ?, job_run_end_ts = current_timestamp where batch_run_num = ?", state, runNumber);
        update("update batch_cycle_run set batch_status_cd = ?, batch_run_end_ts = current_timestamp where batch_run_num = ?", state, runNumber);
        System.out.println("Batch run " + runNumber + " " + state);
    }

    public static void main(String[] args) throws Exception {
        String batchFile = null;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--batch") && i + 1 < args.length) {
                batchFile = args[++i];
            } else if ((args[i].equals("--preview") || args[i].equals("--server")) && i + 1 < args.length) {
                System.out.println("Option " + args[i] + " " + args[++i]);
            } else {
                System.out.println("Option " + args[i]);
            }
        }
        if (batchFile == null || !new File(batchFile).isFile()) {
            System.out.println("Batch file not found: " + batchFile);
            System.exit(2);
        }
        String batchName = new File(batchFile).getName();
        int seconds = Integer.parseInt(setting("MAESTRO_ENGINE_STUB_SECONDS", "5"));
        File socketDir = new File(setting("MAESTRO_SOCKET_DIR", System.getProperty("user.home") + "/MAESTRO_SOCKET"));

        connection = connect();
        update("insert into batch_cycle (batch_cycle_nm) values (?) on conflict (batch_cycle_nm) do nothing", batchName);
        long batchId = queryLong("select batch_cycle_id from batch_cycle where batch_cycle_nm = ?", batchName);
        runNumber = queryLong("insert into batch_cycle_run (batch_cycle_id, batch_status_cd) values (?, 'RUNNING') returning batch_run_num", batchId);
        update("insert into batch_cycle_run_job (batch_run_num, job_id, job_status_cd, job_run_start_ts) values (?, 1, 'RUNNING', current_timestamp)", runNumber);
        System.out.println("Batch " + batchName + " run " + runNumber + " RUNNING");
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                finish("TERMINATED");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }));

        File haltFile = new File(socketDir, "halt_" + runNumber);
        for (int tick = 0; tick < seconds * 5; tick++) {
            if (haltFile.exists()) {
                System.out.println("Halt requested");
                finish("TERMINATED");
                System.exit(0);
            }
            if (tick % 5 == 0) {
                System.out.println("Progress: " + (tick / 5) + "/" + seconds + " seconds");
            }
            Thread.sleep(200);
        }
        finish("COMPLETE");
        System.exit(0);
    }
}
