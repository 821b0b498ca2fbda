package org.ixveria.util;

import java.io.File;

import org.ixveria.share.Helper;

/**
 * Runs one shell command line in the background: start() returns at once, and the thread waits
 * for the command so that its process is reaped. The command redirects its own output.
 */
public class CommandLauncherShell extends Thread {

    String command;

    public CommandLauncherShell(String command) {
        this.command = command;
        setDaemon(true);
    }

    @Override
    public void run() {
        try {
            ProcessBuilder pb = new ProcessBuilder("bash", "-c", command);
            pb.redirectOutput(ProcessBuilder.Redirect.DISCARD);
            pb.redirectError(ProcessBuilder.Redirect.DISCARD);
            pb.redirectInput(new File("/dev/null"));
            Process process = pb.start();
            int exitCode = process.waitFor();
            Helper.stdInfo("CommandLauncherShell", "Exit " + exitCode + ": " + command);
        } catch (Exception e) {
            Helper.stdErr("CommandLauncherShell", e);
        }
    }
}
