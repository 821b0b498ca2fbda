/*
 * Tests the service's SSH operations against an in-process SSH server with SFTP that listens on a
 * free loopback port and accepts only user tester with password sshpass. setUp starts the server
 * and writes its host key into the known_hosts of the user running the service. It then logs in an
 * admin with role 2, registers four connections that differ in password, host name and key-file
 * column, and writes permission rows for two of them. Each test calls a SOAP operation with the
 * shared token and checks the returned elements or the fault text, and the server stops after all
 * tests.
 */
package org.ixveria;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellCommandFactory;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.ixveria.share.Crypt;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** SSH connections against an Apache MINA SSHD server with SFTP on a free loopback port. */
class SshConnectionTest extends ServiceTestSupport {

    static SshServer server;
    static String token;

    /**
     * Deletes any row of the same name first, so a rerun does not leave a duplicate. It stores the
     * password through Crypt.encodeStr and the key file in database_instance_nm. It reads
     * server.getPort(), so it must only run after the server has started.
     */
    static void register(String name, String host, String password, String keyFile) throws Exception {
        sql("delete from connection2 where connection_nm = ?", name);
        sql("insert into connection2(connection_nm, port_num, host_distinguished_nm, login_nm, password_encrypted_txt, connection_type_cd, database_instance_nm)"
                + " values (?, ?, ?, ?, ?, ?, ?)", name, server.getPort(), host, "tester", Crypt.encodeStr(password), "H", keyFile);
    }

    @BeforeAll
    static void setUp() throws Exception {
        server = SshServer.setUpDefaultServer();
        server.setHost("127.0.0.1");
        // Port 0 lets the system choose a free port, and getPort() gives the bound port once
        // start() has run.
        server.setPort(0);
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(Files.createTempFile("hostkey", ".ser")));
        // Only this exact pair passes, which is why ssh_bad, stored with "wrong", is expected to
        // fail.
        server.setPasswordAuthenticator((user, password, session) -> "tester".equals(user) && "sshpass".equals(password));
        // Runs each exec request as a local process, so the commands in
        // commandOutputOrItsErrorText run in this machine's shell.
        server.setCommandFactory(new ProcessShellCommandFactory());
        server.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
        server.start();
        // the service trusts only the host keys in its user's known_hosts
        Path knownHosts = Path.of(System.getProperty("user.home"), ".ssh", "known_hosts");
        Files.createDirectories(knownHosts.getParent());
        Files.writeString(knownHosts, "[127.0.0.1]:" + server.getPort() + " "
                + PublicKeyEntry.toString(server.getKeyPairProvider().loadKeys(null).iterator().next().getPublic()) + "\n");
        token = login("ssh_admin", 2);
        register("ssh_ok", "127.0.0.1", "sshpass", "");
        register("ssh_bad", "127.0.0.1", "wrong", "");
        // A null key column is expected to behave like the empty string given to ssh_ok.
        register("ssh_no_key_column", "127.0.0.1", "sshpass", null);
        register("ssh_unknown_host", "localhost", "sshpass", "");
        sql("delete from t_component_role_permission where object_type = ?", "SSH");
        // Role 2 matches the role given to ssh_admin. ssh_ok gets flag T and ssh_bad gets F, while
        // the other two connections get no row at all.
        sql("insert into t_component_role_permission values (2, ?, ?, ?), (2, ?, ?, ?)", "SSH", "ssh_ok", "T", "SSH", "ssh_bad", "F");
    }

    @AfterAll
    static void tearDown() throws Exception {
        server.stop();
    }

    @Test
    void onlyPermittedConnectionsAreListed() throws Exception {
        // Of the four registered connections, only the one with a T row for role 2 is expected.
        assertEquals(List.of("ssh_ok"), call("getSSHConnections", token, "ssh_admin"));
    }

    @Test
    void connectionTestChecksThePassword() throws Exception {
        assertEquals("true", call("testSshUsingName", token, "ssh_admin", "ssh_ok").get(0));
        assertEquals("false", call("testSshUsingName", token, "ssh_admin", "ssh_bad").get(0));
        assertEquals("true", call("testSshUsingName", token, "ssh_admin", "ssh_no_key_column").get(0));
        assertEquals("false", call("testSshUsingName", token, "ssh_admin", "ssh_unknown_host").get(0));
    }

    @Test
    void commandOutputOrItsErrorText() throws Exception {
        assertEquals(List.of("one", "two"), call("getSSHOutput", token, "ssh_admin", "ssh_ok", "echo one; echo two"));
        // Java turns \\n into a literal backslash-n, which printf expands into a newline, so
        // output without a trailing newline still splits into two elements.
        assertEquals(List.of("one", "two"), call("getSSHOutput", token, "ssh_admin", "ssh_ok", "printf 'one\\ntwo'"));
        // ls writes its error to stderr, and the service is expected to return that text as a SOAP
        // fault.
        SoapFault fault = assertThrows(SoapFault.class, () -> call("getSSHOutput", token, "ssh_admin", "ssh_ok", "ls /no/such/dir"));
        assertTrue(fault.getMessage().contains("No such file"), fault.getMessage());
    }

    @Test
    void sftpListsTheRemoteFolder() throws Exception {
        File dir = Files.createTempDirectory("sftp-").toFile();
        Files.writeString(new File(dir, "data.csv").toPath(), "a,b\n");
        Files.writeString(new File(dir, "big.csv").toPath(), "x".repeat(1234));
        new File(dir, "inbox").mkdir();
        List<String> entries = call("getSftpFiles", token, "ssh_admin", "ssh_ok", dir.getAbsolutePath());
        assertEquals(3, entries.size());
        // Each entry is a comma-separated list of Crypt.encodeStr fields: name, name again, F or D
        // for the type, and the size last. "a,b\n" is 4 bytes, so the entry ends with the encoded
        // "4".
        assertTrue(entries.stream().anyMatch(e -> e.startsWith(Crypt.encodeStr("data.csv") + "," + Crypt.encodeStr("data.csv") + "," + Crypt.encodeStr("F"))
                && e.endsWith("," + Crypt.encodeStr("4"))));
        assertTrue(entries.stream().anyMatch(e -> e.startsWith(Crypt.encodeStr("big.csv")) && e.endsWith("," + Crypt.encodeStr("1234"))));
        assertTrue(entries.stream().anyMatch(e -> e.startsWith(Crypt.encodeStr("inbox") + "," + Crypt.encodeStr("inbox") + "," + Crypt.encodeStr("D"))));
        // An empty folder is expected to give a fault starting with "No Result", not an empty
        // list.
        SoapFault fault = assertThrows(SoapFault.class, () -> call("getSftpFiles", token, "ssh_admin", "ssh_ok", new File(dir, "inbox").getAbsolutePath()));
        assertTrue(fault.getMessage().startsWith("No Result"));
        File relative = new File("target/sftp-relative/inbox");
        relative.mkdirs();
        Files.writeString(new File(relative, "r.csv").toPath(), "r");
        // Expects a relative path to reach the folder created relative to the test's working
        // directory, listing its one file.
        assertEquals(1, call("getSftpFiles", token, "ssh_admin", "ssh_ok", "target/sftp-relative/inbox").size());
    }
}
