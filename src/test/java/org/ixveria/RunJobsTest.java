/*
 * Tests the service operations that start, watch, halt and kill batch job runs, set watermarks and
 * store step logs. Each test deploys its own job name with the shared admin token, starts it
 * through the service, and then reads the run's status row from batch_cycle_run through status,
 * polling with waitForEnd until the run reaches a done state. The engine runs take time, so
 * several tests wait for the run to end before they return, so that it no longer runs when the
 * next test starts.
 */
package org.ixveria;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.ixveria.share.PG;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Runs jobs on the batch engine stand-in (stubs/engine), which takes MAESTRO_ENGINE_STUB_SECONDS per run. */
class RunJobsTest extends ServiceTestSupport {

    static String token;
    static final String ADMIN = "runs_admin";

    /**
     * Logs the admin in once and keeps the token for all tests; runs_user, logged in later with 0,
     * is the one rejected by the admin calls.
     */
    @BeforeAll
    static void setUp() throws Exception {
        token = login(ADMIN, 2);
    }

    /**
     * Deploys a job whose content wraps its own name and returns the name, so calls can deploy and
     * run it in one expression.
     */
    static String deploy(String job) throws Exception {
        call("deploy", token, ADMIN, job, "<job>" + job + "</job>");
        return job;
    }

    /**
     * Reads the current status code of a run; the run number is passed as a string and cast to
     * bigint in the query.
     */
    static String status(long run) throws Exception {
        return PG.getQueryTupleValuePreparedString("select batch_status_cd from batch_cycle_run where batch_run_num = ?::bigint", new String[] {"" + run});
    }

    /**
     * Polls every 500 ms for at most 30 tries, about 15 seconds, and stops early once isDoneState
     * accepts the status. It returns quietly on timeout, leaving the caller's status assertion to
     * fail.
     */
    static void waitForEnd(long run) throws Exception {
        for (int i = 0; i < 30 && !PG.isDoneState(status(run)); i++) {
            Thread.sleep(500);
        }
    }

    @Test
    void runJobStartsTheEngineAndItsLogFills() throws Exception {
        String job = deploy("rj_log.xml");
        // runJob returns the path of the job's console log, built from the log directory and the
        // job name plus ".log".
        String log = call("runJob", token, ADMIN, job).get(0);
        assertEquals(new File(PG.MAESTRO_CONSOLE_LOG_DIR, job + ".log").getPath(), log);
        // Waits up to 20 × 500 ms for the run to show as running, since the engine starts after
        // runJob returns.
        for (int i = 0; i < 20 && !"true".equals(call("isBatchRunning", token, ADMIN, job).get(0)); i++) {
            Thread.sleep(500);
        }
        long run = Long.parseLong(call("getBatchRunNumber", token, ADMIN, job).get(0));
        assertEquals("RUNNING", status(run));
        waitForEnd(run);
        assertEquals("COMPLETE", status(run));
        assertEquals("false", call("isBatchRunning", token, ADMIN, job).get(0));
        // The engine writes a completion line with the run number into the same log file that
        // runJob returned.
        assertTrue(Files.readString(new File(log).toPath()).contains("Batch run " + run + " COMPLETE"));
    }

    @Test
    void eachRunVariantReturnsItsNewRunNumber() throws Exception {
        // Starts a run and returns its run number; a second start of the same job while it runs
        // must fail with "already running".
        long first = Long.parseLong(call("runJobAndGetRunNumber", token, ADMIN, deploy("rj_plain.xml"), 20, 0).get(0));
        assertEquals("RUNNING", status(first));
        SoapFault fault = assertThrows(SoapFault.class, () -> call("runJobAndGetRunNumber", token, ADMIN, "rj_plain.xml", 20, 0));
        assertTrue(fault.getMessage().contains("already running"));
        long second = Long.parseLong(call("runJobAndGetRunNumberV2", token, ADMIN, deploy("rj_v2.xml"), 20, 10, "master").get(0));
        long third = Long.parseLong(call("runJobAndGetRunNumberSlave", token, ADMIN, deploy("rj_slave.xml"), 20, 0).get(0));
        // The master (V2) and slave variants also return new run numbers, each larger than the one
        // before.
        assertTrue(second > first && third > second);
        // The slave variant passes the slave option to the engine, which shows in that job's log.
        assertTrue(Files.readString(new File(PG.MAESTRO_CONSOLE_LOG_DIR, "rj_slave.xml.log").toPath()).contains("Option --slave"));
        // A job that was never deployed gets no run number, so the call ends in a fault starting
        // with "Timeout".
        fault = assertThrows(SoapFault.class, () -> call("runJobAndGetRunNumber", token, ADMIN, "rj_never_deployed.xml", 2, 0));
        assertTrue(fault.getMessage().startsWith("Timeout"));
        waitForEnd(third);
    }

    @Test
    void haltEndsTheRunTerminated() throws Exception {
        long run = Long.parseLong(call("runJobAndGetRunNumber", token, ADMIN, deploy("rj_halt.xml"), 20, 0).get(0));
        // haltBatch returns "true" only after the run is marked TERMINATED, so the status is
        // checked at once with no waiting.
        assertEquals("true", call("haltBatch", token, ADMIN, run).get(0));
        assertEquals("TERMINATED", status(run));
    }

    @Test
    void adminsSeeAndKillEngineProcesses() throws Exception {
        long run = Long.parseLong(call("runJobAndGetRunNumber", token, ADMIN, deploy("rj_kill.xml"), 20, 0).get(0));
        // Finds the process listing line for this job; its first whitespace-separated field is the
        // process id.
        String line = call("ADMIN_SHOW_MPROCESS", token, ADMIN).get(0).lines().filter(l -> l.contains("rj_kill.xml")).findFirst().get();
        int pid = Integer.parseInt(line.trim().split("\\s+")[0]);
        String user = login("runs_user", 0);
        // Ordinary users may neither list nor kill engine processes.
        assertThrows(SoapFault.class, () -> call("ADMIN_KILL_MPROCESS", user, "runs_user", pid));
        assertThrows(SoapFault.class, () -> call("ADMIN_SHOW_MPROCESS", user, "runs_user"));
        // Killing the process ends the run, and the status then becomes TERMINATED rather than
        // COMPLETE.
        assertEquals("Killed engine process " + pid, call("ADMIN_KILL_MPROCESS", token, ADMIN, pid).get(0));
        waitForEnd(run);
        assertEquals("TERMINATED", status(run));
    }

    @Test
    void watermarksLandInTheRunRowsAndABadTokenWritesNothing() throws Exception {
        long run = Long.parseLong(call("runJobAndGetRunNumber", token, ADMIN, deploy("rj_marks.xml"), 20, 0).get(0));
        // Batch watermarks are stored as given, while job watermarks are stored upper-cased, as
        // the later check for HIGH and LOW shows.
        call("setBatchWmHigh", token, ADMIN, run, "2026-12-31");
        call("setBatchWmLow", token, ADMIN, run, "2026-01-01");
        call("setJobWmHigh", token, ADMIN, run, 1, "high");
        call("setJobWmLow", token, ADMIN, run, 1, "low");
        // Calls with an unknown token fail with "Invalid Session"; the row counts below still find
        // the earlier values, so these calls changed nothing.
        assertTrue(assertThrows(SoapFault.class, () -> call("setBatchWmHigh", "no-such-token", ADMIN, run, "2027-01-01")).getMessage().contains("Invalid Session"));
        assertThrows(SoapFault.class, () -> call("setJobWmHigh", "no-such-token", ADMIN, run, 1, "bad"));
        assertEquals(1, count("select count(*) from batch_cycle_run where batch_run_num = ? and batch_cycle_highwater_mark = ? and batch_cycle_lowwater_mark = ?",
                run, "2026-12-31", "2026-01-01"));
        assertEquals(1, count("select count(*) from batch_cycle_run_job where batch_run_num = ? and job_highwater_mark = ? and job_lowwater_mark = ?", run, "HIGH", "LOW"));
        waitForEnd(run);
    }

    @Test
    void stepLogsAreStored() throws Exception {
        // Clears run 9001 first, so the counts reflect only the four calls below; these logging
        // calls take no token.
        sql("delete from t_step_run_detail where batch_run_num = ?", 9001);
        call("dbLogInfoFile", 9001, 1, 1, "load", "file", 100, "file loaded");
        call("dbLogInfoSQL", 9001, 1, 2, "insert", "sql", 5, "rows inserted");
        call("dbLogInfoSQLFile", 9001, 1, 3, "export", "sqlfile", 5, 200, "rows exported");
        call("dbLogError", 9001, 1, 4, "check", "sql", "check failed");
        assertEquals(3, count("select count(*) from t_step_run_detail where batch_run_num = ? and not log_is_error", 9001));
        // The three info calls count as non-error rows, and dbLogError stores one error row whose
        // step type "sql" is saved as SQL.
        assertEquals(1, count("select count(*) from t_step_run_detail where batch_run_num = ? and log_is_error and step_type = ? and log_message = ?", 9001, "SQL", "check failed"));
    }
}
