/*
 * Integration tests for deployed job files in PG.MAESTRO_DEPLOYED_FILES_DIR, driven by a user
 * logged in with role 1. Jobs are written by deploy or by setDeployedJobFileContent, which save
 * wraps. Saving, metadata updates and deletion need the lock code held in the job's t_job_meta
 * row, and a save first copies the old file into a job_backup folder under the temporary
 * directory. Other tests cover listing and reading, lock ownership, dependencies found in job
 * content, and the MD5 checksums and modification-time watermarks that decide what needs syncing.
 */
package org.ixveria;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.ixveria.share.Crypt;
import org.ixveria.share.MaestroCompressor;
import org.ixveria.share.PG;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class JobFilesTest extends ServiceTestSupport {

    static String token;
    static final String DEV = "jobs_dev";

    @BeforeAll
    static void setUp() throws Exception {
        token = login(DEV, 1);
    }

    /**
     * Fills the remaining arguments with fixed values and returns the service's true/false answer;
     * lock is the caller's lock code.
     */
    static boolean save(String job, String content, String lock) throws Exception {
        return Boolean.parseBoolean(call("setDeployedJobFileContent", token, DEV, job, content, "workflow", "a job", "POSTGRES", lock,
                "tags", "comment", "notes", "url").get(0));
    }

    @Test
    void deployedFilesAreListedAndRead() throws Exception {
        // Emptying the folder first makes the listing fail with its no-jobs message, and then
        // lists only the file deployed here.
        FileUtils.cleanDirectory(new File(PG.MAESTRO_DEPLOYED_FILES_DIR));
        SoapFault fault = assertThrows(SoapFault.class, () -> call("getDeployedJobFileNames", token, DEV));
        assertTrue(fault.getMessage().contains("no jobs"));
        assertEquals("true", call("deploy", token, DEV, "jf_read.xml", "<job>read me</job>").get(0));
        assertEquals(List.of("jf_read.xml"), call("getDeployedJobFileNames", token, DEV));
        assertEquals("<job>read me</job>", call("getDeployedJobFileContent", token, DEV, "jf_read.xml").get(0));
        byte[] compressed = base64(call("getDeployedJobFileContentCompressed", token, DEV, "jf_read.xml").get(0));
        assertEquals("<job>read me</job>", new String(MaestroCompressor.decompress(compressed), StandardCharsets.UTF_8));
        // The log path is the console log directory plus the job name and .log.
        assertEquals(new File(PG.MAESTRO_CONSOLE_LOG_DIR, "jf_read.xml.log").getPath(), call("getLogFile", token, DEV, "jf_read.xml").get(0));
    }

    @Test
    void aLockCodeHoldsTheJobUntilItsHolderClearsIt() throws Exception {
        // Deleting the meta row first clears any lock left by an earlier run.
        sql("delete from t_job_meta where job_name = ?", "jf_lock.xml");
        String mine = call("getUserLockCode", token, DEV, "host1", "mac1", "user1").get(0);
        // Different host, MAC and user values give a second, different lock code.
        String theirs = call("getUserLockCode", token, DEV, "host2", "mac2", "user2").get(0);
        assertEquals("true", call("lockJob", token, DEV, "jf_lock.xml", mine).get(0));
        // A job locked with one code can be neither locked nor unlocked with another; only after
        // its holder unlocks it can the other code take it.
        assertEquals("false", call("lockJob", token, DEV, "jf_lock.xml", theirs).get(0));
        assertEquals("false", call("unlockJob", token, DEV, "jf_lock.xml", theirs).get(0));
        assertEquals("true", call("unlockJob", token, DEV, "jf_lock.xml", mine).get(0));
        assertEquals("true", call("lockJob", token, DEV, "jf_lock.xml", theirs).get(0));
    }

    @Test
    void savingWritesFileMetadataAndBackupUnlessRefused() throws Exception {
        // Removing the backup folder makes the count of backups exactly one.
        FileUtils.deleteDirectory(new File(PG.MAESTRO_TMP_DIR, "job_backup"));
        call("deploy", token, DEV, "jf_save.xml", "<job>v1</job>");
        // Saving with lock code [a][b][c] also writes the t_job_meta row that the later calls must
        // match.
        assertTrue(save("jf_save.xml", "<job>v2</job>", "[a][b][c]"));
        assertEquals("<job>v2</job>", Files.readString(new File(PG.MAESTRO_DEPLOYED_FILES_DIR, "jf_save.xml").toPath()));
        assertEquals(1, count("select count(*) from t_job_meta where job_name = ? and job_description = ? and lock_id = ?", "jf_save.xml", "a job", "[a][b][c]"));
        File[] backups = new File(PG.MAESTRO_TMP_DIR, "job_backup").listFiles((d, n) -> n.startsWith("jf_save.xml."));
        assertEquals(1, backups.length);
        assertEquals("<job>v1</job>", Files.readString(backups[0].toPath()));
        // The backup is kept outside the deployed folder.
        assertFalse(backups[0].getParentFile().equals(new File(PG.MAESTRO_DEPLOYED_FILES_DIR)));

        assertTrue(assertThrows(SoapFault.class, () -> save("jf_save.xml", "<j>", "[a][b][c]")).getMessage().contains("Content is empty"));
        // A different lock code cannot overwrite the job.
        assertTrue(assertThrows(SoapFault.class, () -> save("jf_save.xml", "<job>v3</job>", "[x][y][z]")).getMessage().contains("locked"));
        String viewer = login("jobs_viewer", 0);
        SoapFault refused = assertThrows(SoapFault.class, () -> call("setDeployedJobFileContent", viewer, "jobs_viewer", "jf_save.xml", "<job>v4</job>",
                "workflow", "d", "P", "[a][b][c]", "t", "c", "n", "u"));
        // A role 0 user cannot save, even with the right lock code.
        assertTrue(refused.getMessage().contains("Not authorized"));

        // Metadata updates and deletion demand the same lock code as saving.
        assertThrows(SoapFault.class, () -> call("setDeployedJobFileMeta", token, DEV, "jf_save.xml", "workflow", "other", "P", "[x][y][z]", "t", "c", "n", "u"));
        assertEquals("true", call("setDeployedJobFileMeta", token, DEV, "jf_save.xml", "workflow", "renamed", "P", "[a][b][c]", "t", "c", "n", "u").get(0));
        assertEquals(1, count("select count(*) from t_job_meta where job_name = ? and job_description = ?", "jf_save.xml", "renamed"));

        assertThrows(SoapFault.class, () -> call("deleteDeployedJobFile", token, DEV, "jf_save.xml", "[x][y][z]"));
        assertEquals("true", call("deleteDeployedJobFile", token, DEV, "jf_save.xml", "[a][b][c]").get(0));
        assertFalse(new File(PG.MAESTRO_DEPLOYED_FILES_DIR, "jf_save.xml").exists());
        // Deletion removes both the file and its meta row.
        assertEquals(0, count("select count(*) from t_job_meta where job_name = ?", "jf_save.xml"));
    }

    @Test
    void dependenciesComeFromWhatTheFilesName() throws Exception {
        call("deploy", token, DEV, "jf_child.xml", "<job>child</job>");
        call("deploy", token, DEV, "jf_parent.xml", "<job><run>jf_child.xml</run></job>");
        // isJobRepeated(child, parent) is true because the parent's content names the child; with
        // the arguments reversed it is false.
        assertEquals("true", call("isJobRepeated", token, DEV, "jf_child.xml", "jf_parent.xml").get(0));
        assertEquals("false", call("isJobRepeated", token, DEV, "jf_parent.xml", "jf_child.xml").get(0));
        // getDependentJobs lists the jobs whose content names the given one.
        assertEquals(List.of("jf_parent.xml"), call("getDependentJobs", token, DEV, "jf_child.xml"));
    }

    @Test
    void checksumsAndWatermarksTellWhatToSync() throws Exception {
        call("deploy", token, DEV, "jf_sum.xml", "<job>sum</job>");
        // Checksums are the MD5 of the file content, listed as name,md5.
        String md5 = Crypt.md5("<job>sum</job>");
        assertTrue(call("getDeployedFileCheckSumListCSV", token, DEV).contains("jf_sum.xml," + md5));
        assertEquals("false", call("isSyncRequired", token, DEV, "jf_sum.xml", md5).get(0));
        // Any other checksum, such as 0123, marks the copy as out of date.
        assertEquals("true", call("isSyncRequired", token, DEV, "jf_sum.xml", "0123").get(0));
        // A name leading outside the folder is rejected.
        assertTrue(assertThrows(SoapFault.class, () -> call("isSyncRequired", token, DEV, "../outside.xml", md5)).getMessage().contains("Invalid job name"));
        long modified = new File(PG.MAESTRO_DEPLOYED_FILES_DIR, "jf_sum.xml").lastModified();
        // The watermark is at least this file's modification time, and the array form lists
        // name,mtime for each file.
        assertTrue(Long.parseLong(call("getDeployedFilesWatermark", token, DEV).get(0)) >= modified);
        assertTrue(call("getDeployedFilesWatermarkArray", token, DEV).contains("jf_sum.xml," + modified));
    }
}
