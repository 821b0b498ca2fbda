/*
 * Tests the service's file and shell operations on the server's own machine: running shell
 * commands, writing, listing and previewing files, sampling and profiling data files, uploading
 * raw or gzip data, reading the web server log, and storing the license text. setUp logs in an
 * admin and creates one temporary directory that every test writes into; the gzip helper builds
 * the compressed input that some calls expect.
 */
package org.ixveria;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.ixveria.share.Crypt;
import org.ixveria.share.MaestroCompressor;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ServerFilesTest extends ServiceTestSupport {

    static String token;
    static File dir;

    /**
     * The temp directory is shared by all tests in the class, and each test uses different file
     * names inside it.
     */
    @BeforeAll
    static void setUp() throws Exception {
        token = login("files_admin", 2);
        dir = Files.createTempDirectory("maestro-files-").toFile();
    }

    /**
     * The try block closes the GZIP stream before the bytes are read, which writes the gzip
     * trailer; without it the data would be truncated.
     */
    static byte[] gzip(String text) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(bytes)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    @Test
    void shellCommandsReturnTheirOutputOrFail() throws Exception {
        // Each line of standard output comes back as one list element.
        assertEquals(List.of("one", "two"), call("runLocalShell", token, "files_admin", "echo one; echo two"));
        // A non-zero exit turns into a fault whose message includes what the command wrote to
        // standard error.
        SoapFault fault = assertThrows(SoapFault.class, () -> call("runLocalShell", token, "files_admin", "echo oops >&2; exit 3"));
        assertTrue(fault.getMessage().contains("oops"));
        // The compressed variant joins the output lines with newlines before compressing and
        // returns base64 text.
        byte[] compressed = base64(call("runLocalShellGetCompressedResult", token, "files_admin", "echo one; echo two").get(0));
        assertEquals("one\ntwo", new String(MaestroCompressor.decompress(compressed), StandardCharsets.UTF_8));
        // The array runs as one script, so a variable set in one element is visible in the next;
        // output lines are joined into one string.
        assertEquals("a\nb", call("getLocalShellOutput", token, "files_admin", new String[] {"x=a", "echo $x", "echo b"}).get(0));
        assertThrows(SoapFault.class, () -> call("getLocalShellOutput", token, "files_admin", new String[] {"echo a", "exit 2"}));
        // A large amount of standard error output must not stall the command; the preemptive
        // 30-second timeout fails the test instead of hanging it.
        assertEquals("done", assertTimeoutPreemptively(Duration.ofSeconds(30),
                () -> call("getLocalShellOutput", token, "files_admin", new String[] {"seq 1 100000 >&2", "echo done"})).get(0));
    }

    @Test
    void localFilesAreWrittenListedAndPreviewed() throws Exception {
        String path = new File(dir, "note.txt").getAbsolutePath();
        assertEquals("false", call("fileExists", token, "files_admin", path).get(0));
        assertEquals("true", call("writeLocalFile", token, "files_admin", path, "hello world").get(0));
        assertEquals("true", call("fileExists", token, "files_admin", path).get(0));
        // The preview may be shortened, here with 4 as the size argument, so the test only
        // requires it to be a prefix of the written text.
        assertTrue("hello world".startsWith(call("getFileContentPreview", token, "files_admin", path, 4).get(0)));
        new File(dir, "sub").mkdir();
        List<String> entries = call("getMaestroFiles", token, "files_admin", dir.getAbsolutePath());
        // Each entry is name, full path, type F or D, modified time in seconds (milliseconds
        // divided by 1000) and size, each encoded and joined by commas.
        assertTrue(entries.contains(Crypt.encodeStr("note.txt") + "," + Crypt.encodeStr(path) + "," + Crypt.encodeStr("F") + ","
                + Crypt.encodeStr("" + new File(path).lastModified() / 1000) + "," + Crypt.encodeStr("" + new File(path).length())));
        assertTrue(entries.stream().anyMatch(e -> e.startsWith(Crypt.encodeStr("sub") + ",") && e.contains("," + Crypt.encodeStr("D") + ",")));
        // The empty sub directory yields a fault starting with "No Result" rather than an empty
        // list.
        SoapFault fault = assertThrows(SoapFault.class, () -> call("getMaestroFiles", token, "files_admin", new File(dir, "sub").getAbsolutePath()));
        assertTrue(fault.getMessage().startsWith("No Result"));
    }

    @Test
    void fileSamplesAndColumnProfiles() throws Exception {
        File samples = new File(dir, "samples");
        samples.mkdir();
        Files.writeString(new File(samples, "people.csv").toPath(), "id,full name\n1,Ann\n22,Bartholomew\n");
        Files.write(new File(samples, "people.csv.gz").toPath(), gzip("id,full name\n1,Ann\n22,Bartholomew\n"));
        Files.writeString(new File(samples, "fixed.dat").toPath(), "AAAbbC\nDDDeeF\n");
        Files.writeString(new File(samples, "sheet.xls").toPath(), "x");
        String d = samples.getAbsolutePath();
        // The wildcard matches both sample files, and the delimiter is passed as a backslash
        // followed by n. With 25 as the size argument, only the header and first row are expected:
        // those lines take 19 bytes with newlines, and the third line would bring the total to 34.
        assertEquals(List.of("id,full name", "1,Ann"), call("getFileSampleRowsBytesDelimited", token, "files_admin", d, "people.c*", "\\n", 25));
        // Widths 3,2,1 split "AAAbbC" into AAA, bb and C, each encoded and joined by commas.
        assertEquals(List.of(Crypt.encodeStr("AAA") + "," + Crypt.encodeStr("bb") + "," + Crypt.encodeStr("C"),
                Crypt.encodeStr("DDD") + "," + Crypt.encodeStr("ee") + "," + Crypt.encodeStr("F")),
                call("getFileSampleRowsBytesFixed", token, "files_admin", d, "fixed.dat", "3,2,1", 100));
        // Plain and gzip files must give the same profile. With a header row, "full name" becomes
        // full_name; without one, the columns are named column_1 and column_2.
        for (String file : new String[] {"people.csv", "people.csv.gz"}) {
            assertEquals(List.of("id|12|2|2|0", "full_name|12|11|11|0"),
                    call("getOnstageIntegratorColumnNamesFromFileTemplate", token, "files_admin", d, file, true, ","));
            assertEquals(List.of("column_1|12|2|2|0", "column_2|12|11|11|0"),
                    call("getOnstageIntegratorColumnNamesFromFileTemplate", token, "files_admin", d, file, false, ","));
        }
        // An extension outside the supported list is rejected with a message listing the supported
        // extensions.
        SoapFault fault = assertThrows(SoapFault.class, () -> call("getOnstageIntegratorColumnNamesFromFileTemplate", token, "files_admin", d, "sheet.xls", true, ","));
        assertTrue(fault.getMessage().startsWith("Supported extensions"));
    }

    @Test
    void uploadsWriteAppendAndDecompress() throws Exception {
        String path = new File(dir, "upload.txt").getAbsolutePath();
        // The plain upload appends, so ab then cd gives abcd.
        call("WRITE_DATA_UNCOMPRESSED", token, "files_admin", path, "ab".getBytes());
        call("WRITE_DATA_UNCOMPRESSED", token, "files_admin", path, "cd".getBytes());
        assertEquals("abcd", Files.readString(new File(path).toPath()));
        // The overwrite call replaces the earlier content, the append call adds to it, and close
        // completes the file, leaving 1234.
        call("WRITE_DATA_UNCOMPRESSED_OVERWRITE", token, "files_admin", path, "12".getBytes());
        call("WRITE_DATA_UNCOMPRESSED_APPEND", token, "files_admin", path, "34".getBytes());
        call("WRITE_DATA_UNCOMPRESSED_CLOSE", token, "files_admin", path);
        assertEquals("1234", Files.readString(new File(path).toPath()));
        String zipped = new File(dir, "zipped.txt").getAbsolutePath();
        // Compressed uploads are gzip bytes; the service writes the decompressed text.
        assertEquals("true", call("WRITE_DATA_COMPRESSED", token, "files_admin", zipped, gzip("packed text")).get(0));
        assertEquals("packed text", Files.readString(new File(zipped).toPath()));
    }

    @Test
    void webserverLogIsForAdminsAndLicenseIsStored() throws Exception {
        // Writes a known two-line log where the service reads it, so the last returned line can be
        // checked exactly.
        File log = new File(System.getenv("MAESTRO_CONSOLE_LOG_DIR"), "meta-service.log");
        log.getParentFile().mkdirs();
        Files.writeString(log.toPath(), "first line\nlast line\n");
        List<String> lines = List.of(call("ADMIN_SHOW_WEBSERVER_LOG", token, "files_admin").get(0).split("\n"));
        assertEquals("last line", lines.get(lines.size() - 1));
        String user = login("files_user", 0);
        assertThrows(SoapFault.class, () -> call("ADMIN_SHOW_WEBSERVER_LOG", user, "files_user"));
        // The license and sleep calls take no token; sleep60Seconds with 0 returns at once with
        // its message.
        assertEquals("true", call("setMaestroLicense", "licence text").get(0));
        assertEquals("licence text", call("getMaestroLicense").get(0));
        assertEquals("Slept 0 seconds", call("sleep60Seconds", 0).get(0));
    }
}
