/*
 * Converts the integrator configuration files on disk into one JSON document, and writes edited
 * JSON of the same shape back to those files. buildJson reads the live env_integrator file and the
 * visible, non-backup regular files in each live vendor directory. applyJson writes each string to
 * its live file and mirrors it to the factory copy, backing up any file it replaces. Both methods
 * call resolvePaths on every run, so changes to the environment take effect on the next call.
 */
package org.ixveria.config;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

public class IntegratorConfigJson {

    /**
     * 5 MiB is 5,242,880 bytes; a larger file is exported as its first 5,242,880 bytes followed by
     * LARGE_FILE_MARKER.
     */
    private static final long   MAX_FILE_BYTES = 5L * 1024 * 1024;
    private static final String LARGE_FILE_MARKER =
        "\n\n[truncated by IntegratorConfigJson at " + MAX_FILE_BYTES + " bytes]\n";
    /**
     * Matches names ending in .bak. plus exactly 12 digits, which is the form writeWithBackup
     * produces from the yyyyMMddHHmm suffix, so buildJson leaves out backups made by applyJson.
     */
    private static final Pattern BACKUP_RE =
        Pattern.compile("\\.bak\\.\\d{12}$");

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private IntegratorConfigJson() {}

    /**
     * The env pair are single files, and the integrator pair are directories whose subdirectories
     * are vendors; buildJson reads only the live paths, and applyJson writes to both.
     */
    public static class IntegratorPaths {
        public final Path envLive;
        public final Path envFactory;
        public final Path integLive;
        public final Path integFactory;
        IntegratorPaths(Path envLive, Path envFactory, Path integLive, Path integFactory) {
            this.envLive = envLive; this.envFactory = envFactory;
            this.integLive = integLive; this.integFactory = integFactory;
        }
    }

    /**
     * An unset or empty MAESTRO_ENGINE_HOME falls back to /opt/iserver, which gives
     * /opt/iserver/server/pgsql/metadata/integrators as the live integrator root; the live env
     * file is in the user's home instead.
     */
    public static IntegratorPaths resolvePaths() {
        String home = System.getProperty("user.home");
        String engineHome = System.getenv("MAESTRO_ENGINE_HOME");
        if (engineHome == null || engineHome.isEmpty()) engineHome = "/opt/iserver";
        return new IntegratorPaths(
            Paths.get(home, ".env_integrator"),
            Paths.get(engineHome, "env_integrator"),
            Paths.get(engineHome, "server/pgsql/metadata/integrators"),
            Paths.get(engineHome, "server/pgsql.factory/metadata/integrators")
        );
    }

    public static String buildJson() throws IOException {
        IntegratorPaths p = resolvePaths();

        ObjectNode root = MAPPER.createObjectNode();

        // A missing env file becomes JSON null rather than a missing key, so the output always has
        // both top-level keys.
        if (Files.exists(p.envLive)) {
            root.put("env_integrator", readClippedUtf8(p.envLive));
        } else {
            root.putNull("env_integrator");
        }

        ObjectNode integrators = root.putObject("integrators");
        // If the live integrator root is not a directory, integrators stays an empty object.
        if (Files.isDirectory(p.integLive)) {
            try (DirectoryStream<Path> vendors = Files.newDirectoryStream(p.integLive)) {
                List<Path> sorted = new ArrayList<>();
                for (Path v : vendors) {
                    if (Files.isDirectory(v) && !v.getFileName().toString().startsWith(".")) {
                        sorted.add(v);
                    }
                }
                // DirectoryStream gives entries in no fixed order, so vendors and files are sorted
                // by name to keep the output stable from run to run.
                sorted.sort(Comparator.comparing((Path x) -> x.getFileName().toString()));

                for (Path vendor : sorted) {
                    ObjectNode files = integrators.putObject(vendor.getFileName().toString());
                    try (DirectoryStream<Path> fileEntries = Files.newDirectoryStream(vendor)) {
                        List<Path> fileList = new ArrayList<>();
                        for (Path f : fileEntries) {
                            String name = f.getFileName().toString();
                            // Subdirectories, hidden files and applyJson backups inside a vendor
                            // are not exported.
                            if (!Files.isRegularFile(f)) continue;
                            if (name.startsWith(".")) continue;
                            if (BACKUP_RE.matcher(name).find()) continue;
                            fileList.add(f);
                        }
                        fileList.sort(Comparator.comparing((Path x) -> x.getFileName().toString()));
                        for (Path f : fileList) {
                            files.put(f.getFileName().toString(), readClippedUtf8(f));
                        }
                    }
                }
            }
        }

        return MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(root);
    }

    /**
     * Files of at most MAX_FILE_BYTES are read whole; a larger file is read only up to the limit
     * and gets the marker appended. Both cases decode the bytes as UTF-8.
     */
    private static String readClippedUtf8(Path p) throws IOException {
        long size = Files.size(p);
        if (size <= MAX_FILE_BYTES) {
            byte[] bytes = Files.readAllBytes(p);
            return new String(bytes, StandardCharsets.UTF_8);
        }
        byte[] head = new byte[(int) MAX_FILE_BYTES];
        try (InputStream in = Files.newInputStream(p)) {
            int read = 0;
            // InputStream.read may return fewer bytes than requested, so the loop repeats until
            // the buffer is full or the stream ends (-1), and only the bytes read are decoded.
            while (read < head.length) {
                int n = in.read(head, read, head.length - read);
                if (n < 0) break;
                read += n;
            }
            return new String(head, 0, read, StandardCharsets.UTF_8) + LARGE_FILE_MARKER;
        }
    }

    /**
     * Entries it cannot apply are added to skipped rather than failing the call, but an
     * IOException from a write stops the run and leaves earlier writes and backups in place. It
     * returns a summary with backupSuffix, the written count and the skipped reasons.
     */
    public static String applyJson(String json) throws IOException {
        JsonNode root = MAPPER.readTree(json);
        if (root == null || !root.isObject()) {
            throw new IOException("setIntegratorConfigJson: JSON root must be an object");
        }

        IntegratorPaths p = resolvePaths();
        // One suffix is made per call, at minute precision: bak. followed by 12 digits, shared by
        // every backup made in this call.
        String backupSuffix = "bak." + new SimpleDateFormat("yyyyMMddHHmm").format(new Date());

        ObjectNode summary = MAPPER.createObjectNode();
        summary.put("backupSuffix", backupSuffix);
        int written = 0;
        ArrayList<String> skipped = new ArrayList<>();

        JsonNode envNode = root.get("env_integrator");
        // A missing env_integrator, a JSON null or any other non-string value is ignored and is
        // not listed in skipped.
        if (envNode != null && envNode.isTextual()) {
            if (Files.exists(p.envLive)) {
                writeWithBackup(p.envLive, envNode.asText(), backupSuffix);
                written++;
                // The factory env file is updated only after the live one, and only if it already
                // exists; unlike integrator files, it is never created.
                if (Files.exists(p.envFactory)) {
                    writeWithBackup(p.envFactory, envNode.asText(), backupSuffix);
                    written++;
                } else {
                    skipped.add(p.envFactory.toString() + " (factory missing)");
                }
            } else {
                skipped.add(p.envLive.toString() + " (live env_integrator missing — service not installed?)");
            }
        }

        JsonNode integ = root.get("integrators");
        if (integ != null && integ.isObject()) {
            ArrayList<String> vendors = new ArrayList<>();
            integ.fieldNames().forEachRemaining(vendors::add);
            vendors.sort(Comparator.naturalOrder());
            for (String vendor : vendors) {
                JsonNode files = integ.get(vendor);
                // The type check runs before the name check, so a non-object entry with an illegal
                // name is reported as not an object.
                if (files == null || !files.isObject()) {
                    skipped.add("integrators." + vendor + " (not an object)");
                    continue;
                }
                if (vendor.contains("/") || vendor.contains("\\") || vendor.equals("..")) {
                    skipped.add("integrators." + vendor + " (illegal vendor name)");
                    continue;
                }
                Path liveDir = p.integLive.resolve(vendor);
                Path factDir = p.integFactory.resolve(vendor);
                // A vendor directory is never created: it must already exist on live, while the
                // factory directory is checked per file further down.
                if (!Files.isDirectory(liveDir)) {
                    skipped.add("integrators." + vendor + " (no such vendor dir on live)");
                    continue;
                }
                ArrayList<String> fileNames = new ArrayList<>();
                files.fieldNames().forEachRemaining(fileNames::add);
                fileNames.sort(Comparator.naturalOrder());
                for (String fileName : fileNames) {
                    JsonNode value = files.get(fileName);
                    if (value == null || !value.isTextual()) {
                        skipped.add("integrators." + vendor + "." + fileName + " (not a string)");
                        continue;
                    }
                    if (fileName.contains("/") || fileName.contains("\\") || fileName.equals("..")) {
                        skipped.add("integrators." + vendor + "." + fileName + " (illegal filename)");
                        continue;
                    }
                    Path liveFile = liveDir.resolve(fileName);
                    boolean exists = Files.exists(liveFile);
                    // system.cfg may be created if absent; all other files
                    // require an existing target.
                    if (!exists && !"system.cfg".equals(fileName)) {
                        skipped.add(liveFile.toString() + " (no existing file to overwrite)");
                        continue;
                    }
                    writeWithBackup(liveFile, value.asText(), backupSuffix);
                    written++;
                    // The factory file is written whenever the factory vendor directory exists,
                    // even if that file is absent there. Because written counts the live and
                    // factory writes separately, one file mirrored to both adds 2.
                    if (Files.isDirectory(factDir)) {
                        Path factFile = factDir.resolve(fileName);
                        writeWithBackup(factFile, value.asText(), backupSuffix);
                        written++;
                    } else {
                        skipped.add(factDir.resolve(fileName).toString() + " (factory vendor dir missing)");
                    }
                }
            }
        }

        summary.put("written", written);
        ArrayNode skippedArr = summary.putArray("skipped");
        for (String s : skipped) skippedArr.add(s);
        return MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(summary);
    }

    /**
     * An existing target is renamed to its name plus .suffix (x.cfg becomes x.cfg.bak. plus 12
     * digits) before the new content is written; for a missing target, the parent directories are
     * created instead. Because of REPLACE_EXISTING, a second call within the same minute replaces
     * that file's earlier backup.
     */
    private static void writeWithBackup(Path target, String content, String backupSuffix) throws IOException {
        if (Files.exists(target)) {
            Path bak = target.resolveSibling(target.getFileName().toString() + "." + backupSuffix);
            Files.move(target, bak, StandardCopyOption.REPLACE_EXISTING);
        } else {
            Files.createDirectories(target.getParent());
        }
        // CRLF is turned into LF before encoding, so content with Windows line endings is stored
        // with Unix ones; a lone CR is left as it is.
        byte[] bytes = content.replace("\r\n", "\n").getBytes(StandardCharsets.UTF_8);
        Files.write(target, bytes);
    }
}
