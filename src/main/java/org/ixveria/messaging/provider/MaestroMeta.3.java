package org.ixveria.messaging.provider;

import jakarta.annotation.Resource;
import jakarta.jws.WebService;
import jakarta.xml.ws.WebServiceContext;
import jakarta.xml.ws.handler.MessageContext;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.ixveria.messaging.metadata.SSHConnection;
import org.ixveria.messaging.metadata.SftpFile;
import org.ixveria.messaging.metadata.ShellObject;
import org.ixveria.share.Helper;
import org.ixveria.share.JdbcConnection;
import org.ixveria.share.PG;

// Web service operations that read static name lists, query databases, run local and SSH shell
// commands, list and read files, and deploy job files, each guarded by a token check.
@WebService
public class MaestroMeta {

    @Resource
    WebServiceContext wsContext;

    public String[] getMppConstantNamesStatic(String token, String user, String job_type) throws Exception {
        String uuid = PG.auditPerformanceMetricsStart(token);
        List<String> output = null;
        try {
            MessageContext mc = wsContext.getMessageContext();
            if (!Helper.isValidToken(token)) {
                exception(user, "Invalid Session, USER: " + user, mc);
                exception(user, "Invalid Session, USER: " + user, mc);
                return null;
            }

            output = new ArrayList<>();
            File f = new File(Helper.getEnvironmentValue("PGDIR") + "/metadata/integrators/" + job_type.toLowerCase().trim() + "/static_constants");
            if (!f.exists()) {
                return new String[0];
            }

            String str = FileUtils.readFileToString(f, Charset.defaultCharset());
            String[] split = str.split("\n");
            for (String s : split) {
                if (!Helper.isNullOrEmptyStr(s)) {
                    output.add(s);
                }
            }

            return output.toArray(new String[output.size()]);

        } catch (Exception e) {
            throw new Exception("Cannot get data for this platform");

        } finally {
            PG.auditPerformanceMetricsStop(uuid);
        }
    }

    public String[] getMppOperatorNamesStatic(String token, String user, String job_type) throws Exception {
        String uuid = PG.auditPerformanceMetricsStart(token);
        List<String> output = null;
        try {
            MessageContext mc = wsContext.getMessageContext();
            if (!Helper.isValidToken(token)) {
                exception(user, "Invalid Session, USER: " + user, mc);
                exception(user, "Invalid Session, USER: " + user, mc);
                return null;
            }

            output = new ArrayList<>();
            File f = new File(Helper.getEnvironmentValue("PGDIR") + "/metadata/integrators/" + job_type.toLowerCase().trim() + "/static_operators");
            if (!f.exists()) {
                return new String[]{"+", "-", "*", "/", "%", "==", "=", "!=", "<", ">", "<=", ">=", "AND", "OR", "NOT"};
            }

            String str = FileUtils.readFileToString(f, Charset.defaultCharset());
            String[] split = str.split("\n");
            for (String s : split) {
                if (!Helper.isNullOrEmptyStr(s)) {
                    output.add(s);
                }
            }

            return output.toArray(new String[output.size()]);

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            PG.auditPerformanceMetricsStop(uuid);
        }
    }

    public String[] getMppWindowFunctionNamesStatic(String token, String user, String job_type) throws Exception {
        String uuid = PG.auditPerformanceMetricsStart(token);
        List<String> output = null;
        try {
            MessageContext mc = wsContext.getMessageContext();
            if (!Helper.isValidToken(token)) {
                exception(user, "Invalid Session, USER: " + user, mc);
                exception(user, "Invalid Session, USER: " + user, mc);
                return null;
            }

            output = new ArrayList<>();
            File f = new File(Helper.getEnvironmentValue("PGDIR") + "/metadata/integrators/" + job_type.toLowerCase().trim() + "/static_window_functions");
            if (!f.exists()) {
                return new String[0];
            }

            String str = FileUtils.readFileToString(f, Charset.defaultCharset());
            String[] split = str.split("\n");
            for (String s : split) {
                if (!Helper.isNullOrEmptyStr(s)) {
                    output.add(s);
                }
            }

            return output.toArray(new String[output.size()]);

        } catch (Exception e) {
            throw new Exception("Cannot get data for this platform");

        } finally {
            PG.auditPerformanceMetricsStop(uuid);
        }
    }

    public String getQueryTuple(String token, String user, String connectionID, String query) throws Exception {
        String uuid = PG.auditPerformanceMetricsStart(token);
        JdbcConnection jc = null;
        try {
            MessageContext mc = wsContext.getMessageContext();
            if (!Helper.isValidToken(token)) {
                exception(user, "Invalid Session, USER: " + user, mc);
                throw new Exception("Invalid user..");
            }

            if (Helper.match(connectionID, "ABC")) {
                jc = PG.jdbcConnectionManager.getJdbcConnection(connectionID);
                String output = jc.getQueryTuple(query);
                return output;
            }

            jc = PG.jdbcConnectionManager.getJdbcConnection(connectionID);
            String output = jc.getQueryTuple(query);
            return output;

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            Helper.unlock(jc);
            PG.auditPerformanceMetricsStop(uuid);
        }
    }

    public String[] getQueryTupleList(String token, String user, String connectionID, String database, String query) throws Exception {
        String uuid = PG.auditPerformanceMetricsStart(token);
        JdbcConnection jc = null;
        List<String> output = new ArrayList<>();
        try {
            MessageContext mc = wsContext.getMessageContext();
            if (!Helper.isValidToken(token)) {
                exception(user, "Invalid Session, USER: " + user, mc);
                throw new Exception("Invalid user..");
            }

            if (Helper.match(connectionID, "ABC")) {
                jc = PG.jdbcConnectionManager.getJdbcConnection(connectionID);
                output = jc.getQueryTupleList(database, query);
                return output.toArray(new String[output.size()]);
            }

            jc = PG.jdbcConnectionManager.getJdbcConnection(connectionID);
            output = jc.getQueryTupleList(database, query);
            return output.toArray(new String[output.size()]);

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            Helper.unlock(jc);
            PG.auditPerformanceMetricsStop(uuid);
        }
    }

    public boolean testSshUsingName(String token, String user, String connection_name) throws Exception {
        String uuid = PG.auditPerformanceMetricsStart(token);
        try {
            MessageContext mc = wsContext.getMessageContext();
            if (!Helper.isValidToken(token)) {
                exception(user, "Invalid Session, USER: " + user, mc);
                exception(user, "Invalid Session, USER: " + user, mc);
                return false;
            }

            SSHConnection ssh = new SSHConnection(connection_name);
            if (!Helper.isDirectConnection(ssh)) {
                return false;
            }
            return ssh.test();

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            PG.auditPerformanceMetricsStop(uuid);
        }
    }

    public List<String> runLocalShell(String token, String user, String command) throws Exception {
        String uuid = PG.auditPerformanceMetricsStart(token);
        try {
            MessageContext mc = wsContext.getMessageContext();
            if (!Helper.isValidToken(token)) {
                exception(user, "Invalid Session, USER: " + user, mc);
                exception(user, "Invalid Session, USER: " + user, mc);
                return null;
            }
            Helper.eventLogResource_Service(this, "runLocalShell", command, token);
            return Helper.runLocalShell(command);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            PG.auditPerformanceMetricsStop(uuid);
        }
    }

    public byte[] runLocalShellGetCompressedResult(String token, String user, String command) throws Exception {
        String uuid = PG.auditPerformanceMetricsStart(token);
        try {
            MessageContext mc = wsContext.getMessageContext();
            if (!Helper.isValidToken(token)) {
                exception(user, "Invalid Session, USER: " + user, mc);
                exception(user, "Invalid Session, USER: " + user, mc);
                return null;
            }
            Helper.eventLogResource_Service(this, "runLocalShellGetCompressedResult", command, token);
            return Helper.runLocalShellGetCompressedResult(command);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            PG.auditPerformanceMetricsStop(uuid);
        }
    }

    public List<String> getSSHOutput(String token, String user, String connection_name, String command) throws Exception {
        String uuid = PG.auditPerformanceMetricsStart(token);
        try {
            MessageContext mc = wsContext.getMessageContext();
            if (!Helper.isValidToken(token)) {
                exception(user, "Invalid Session, USER: " + user, mc);
                exception(user, "Invalid Session, USER: " + user, mc);
                return null;
            }

            SSHConnection ssh = new SSHConnection(connection_name);
            ShellObject shellObject = ssh.execShell(command, false);
            Helper.eventLogResource_Service(this, "getSSHOutput", connection_name + " : " + command, token);
            if (shellObject.exitStatus != 0) {
                throw new Exception(shellObject.getConsoleErrorAsString());
            }
            return shellObject.outputList;

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            PG.auditPerformanceMetricsStop(uuid);
        }
    }

    public String[] getSftpFiles(String token, String user, String connection_name, String directory) throws Exception {
        String uuid = PG.auditPerformanceMetricsStart(token);
        try {
            List<String> filesList = new ArrayList<>();
            MessageContext mc = wsContext.getMessageContext();
            if (!Helper.isValidToken(token)) {
                exception(user, "Invalid Session, USER: " + user, mc);
                exception(user, "Invalid Session, USER: " + user, mc);
                return filesList.toArray(new String[filesList.size()]);
            }

            SSHConnection ssh = new SSHConnection(connection_name);
            List<SftpFile> sftpFilesList = ssh.getSftpFiles(directory);

            if (sftpFilesList.size() == 0) {
                exception(user, "No Result :" + directory + ", USER: " + user, mc);
            }

            for (int i = 0; i < sftpFilesList.size(); i++) {
                filesList.add(sftpFilesList.get(i).getFileData64());
            }

            return filesList.toArray(new String[filesList.size()]);

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            PG.auditPerformanceMetricsStop(uuid);
        }
    }

    public String[] getMaestroFiles(String token, String user, String directory) throws Exception {
        String uuid = PG.auditPerformanceMetricsStart(token);
        try {
            List<String> filesList = new ArrayList<>();
            MessageContext mc = wsContext.getMessageContext();
            if (!Helper.isValidToken(token)) {
                exception(user, "Invalid Session, USER: " + user, mc);
                exception(user, "Invalid Session, USER: " + user, mc);
                return filesList.toArray(new String[filesList.size()]);
            }

            List<SftpFile> sftpFilesList = Helper.getSftpFilesLocal(directory);

            if (sftpFilesList.size() == 0) {
                exception(user, "No Result :" + directory + ", USER: " + user, mc);
            }

            for (int i = 0; i < sftpFilesList.size(); i++) {
                filesList.add(sftpFilesList.get(i).getFileData64());
            }
            return filesList.toArray(new String[filesList.size()]);

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            PG.auditPerformanceMetricsStop(uuid);
        }
    }

    public String[] getFileSampleRowsBytesDelimited(String token, String user, String directory, String fileName, String rowDelim, int sampleSizeBytes) throws Exception {
        String uuid = PG.auditPerformanceMetricsStart(token);
        try {
            MessageContext mc = wsContext.getMessageContext();
            if (!Helper.isValidToken(token)) {
                exception(user, "Invalid Session, USER: " + user, mc);
                exception(user, "Invalid Session, USER: " + user, mc);
                return null;
            }

            System.gc();
            File fDirectory = new File(directory);

            FileFilter patternFilter = WildcardFileFilter.builder().setWildcards(fileName).get();
            File[] loadFiles = fDirectory.listFiles(patternFilter);
            if (loadFiles == null) {
                throw new Exception("Error retrieving files list..");
            }

            if (loadFiles.length < 1) {
                throw new Exception("Files list is empty..");
            }

            List<String> output = Helper.getFileSampleRowsBytesDelimited(loadFiles[0].getAbsolutePath(), rowDelim, sampleSizeBytes);
            return output.toArray(new String[output.size()]);

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            PG.auditPerformanceMetricsStop(uuid);
        }
    }

    public String[] getFileSampleRowsBytesFixed(String token, String user, String directory, String fileName, String fixed_lengths, int sampleSizeBytes) throws Exception {
        String uuid = PG.auditPerformanceMetricsStart(token);
        try {
            MessageContext mc = wsContext.getMessageContext();
            if (!Helper.isValidToken(token)) {
                exception(user, "Invalid Session, USER: " + user, mc);
                exception(user, "Invalid Session, USER: " + user, mc);
                return null;
            }

            System.gc();
            List<String> output = Helper.getFileSampleRowsBytesFixed(directory + File.separator + fileName, fixed_lengths, sampleSizeBytes);
            return output.toArray(new String[output.size()]);

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            PG.auditPerformanceMetricsStop(uuid);
        }
    }

    public boolean writeLocalFile(String token, String user, String fileName, String data) throws Exception {
        String uuid = PG.auditPerformanceMetricsStart(token);
        try {
            MessageContext mc = wsContext.getMessageContext();
            if (!Helper.isValidToken(token)) {
                exception(user, "Invalid Session, USER: " + user, mc);
                exception(user, "Invalid Session, USER: " + user, mc);
                return false;
            }
            PrintWriter writer;
            try {
                writer = new PrintWriter(fileName);
                writer.println(data);
                writer.close();
                Helper.eventLogResource_Service(this, "writeLocalFile", fileName, token);
            } catch (Exception ex) {
                throw ex;
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            PG.auditPerformanceMetricsStop(uuid);
        }
    }

    public String getLocalShellOutput(String token, String user, String[] command) throws Exception {
        String uuid = PG.auditPerformanceMetricsStart(token);
        String output;
        File f = null;
        try {
            f = new File(PG.MAESTRO_TMP_DIR + "/dropme_" + Helper.getGuid() + ".sh");

            MessageContext mc = wsContext.getMessageContext();
            if (!Helper.isValidToken(token)) {
                exception(user, "Invalid Session, USER: " + user, mc);
                exception(user, "Invalid Session, USER: " + user, mc);
                return null;
            }

            try {
                String content = "";
                for (String line : command) {
                    content += line + "\n";
                }
                FileUtils.write(f, content, Charset.defaultCharset());
                String s = "";
                Process process = Runtime.getRuntime().exec("bash " + f.getAbsolutePath());
                BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));

                while ((output = reader.readLine()) != null) {
                    if (s.length() > 0) {
                        s += "\n" + output;
                    } else {
                        s = output;
                    }
                }

                int exitState = process.waitFor();
                if (exitState != 0) {
                    throw new Exception("Failed to execute server command(s)");
                }
                return s;

            } catch (Exception ex) {
                throw ex;
            } finally {
                if (f.exists()) {
                    f.delete();
                }
                PG.auditPerformanceMetricsStop(uuid);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            PG.auditPerformanceMetricsStop(uuid);
        }
    }

    public String getFileContentPreview(String token, String user, String fileName, long length) throws Exception {
        String uuid = PG.auditPerformanceMetricsStart(token);
        try {
            MessageContext mc = wsContext.getMessageContext();
            String output = "";
            int lengthCounter = 0;
            if (!Helper.isValidToken(token)) {
                exception(user, "Invalid Session, USER: " + user, mc);
                exception(user, "Invalid Session, USER: " + user, mc);
                return null;
            }
            int i;
            FileReader reader = new FileReader(fileName);
            BufferedReader bf = new BufferedReader(reader);

            while ((i = bf.read()) != -1) {
                output += (char) i;
                lengthCounter++;
                if (lengthCounter > length) {
                    break;
                }
            }
            bf.close();
            return output;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            PG.auditPerformanceMetricsStop(uuid);
        }
    }

    public boolean deploy(String token, String user, String job_name, String job_data) throws Exception {
        String uuid = PG.auditPerformanceMetricsStart(token);
        try {
            MessageContext mc = wsContext.getMessageContext();
            if (!Helper.isValidToken(token)) {
                exception(user, "Invalid Session, USER: " + user, mc);
                exception(user, "Invalid Session, USER: " + user, mc);
                return false;
            }

            String maestro_dir = PG.MAESTRO_DEPLOYED_FILES_DIR;
            String batch_file_path = maestro_dir + Helper.getSystemPathSeparator() + job_name;
            File fJob = new File(batch_file_path);
            FileWriter fileWriter = null;
            if (fJob.exists()) {
                fJob.delete();
            }

            try {
                fileWriter = new FileWriter(fJob);
                fileWriter.write(job_data);
                fileWriter.flush();
                fileWriter.close();
                Helper.eventLogResource_Service(this, "deploy", job_name, token);
            } catch (Exception ex) {
                ex.printStackTrace();
                throw ex;
            } finally {
                if (fileWriter != null) {
                    fileWriter.close();
                }
            }

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            PG.auditPerformanceMetricsStop(uuid);
        }
    }

    private boolean generateExecutable(String command, String batchFile) throws Exception {
        PrintWriter writer = null;
        try {
            writer = new PrintWriter(batchFile);
            if (Helper.isLinux()) {
                writer.println("#!/bin/bash");
                writer.println(". ~/.bashrc");
            }

            writer.println(command);
            writer.close();
            return true;
        } catch (Exception e) {
            writer.close();
            throw e;
        } finally {
            writer.close();
        }
    }

    public boolean fileExists(String token, String user, String file_path) throws Exception {
        String uuid = PG.auditPerformanceMetricsStart(token);
        try {
            MessageContext mc = wsContext.getMessageContext();
            if (!Helper.isValidToken(token)) {
                exception(user, "Invalid Session, USER: " + user, mc);
                exception(user, "Invalid Session, USER: " + user, mc);
                return false;
            }

            File f = new File(file_path);
            return f.exists();

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            PG.auditPerformanceMetricsStop(uuid);
        }
    }

    public String getLogFile(String token, String user, String job_name) throws Exception {
        String uuid = PG.auditPerformanceMetricsStart(token);
        try {
            MessageContext mc = wsContext.getMessageContext();
            if (!Helper.isValidToken(token)) {
                exception(user, "Invalid Session, USER: " + user, mc);
                exception(user, "Invalid Session, USER: " + user, mc);
                return null;
            }

            String jobFileLogPath = PG.MAESTRO_CONSOLE_LOG_DIR + Helper.getSystemPathSeparator() + job_name + ".log";
            return jobFileLogPath;

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            PG.auditPerformanceMetricsStop(uuid);
        }
    }

    public List<String> getDeployedJobFileNames(String token, String user) throws Exception {
        String uuid = PG.auditPerformanceMetricsStart(token);
        try {

            MessageContext mc = wsContext.getMessageContext();
            if (!Helper.isValidToken(token)) {
                exception(user, "Invalid Session, USER: " + user, mc);
                exception(user, "Invalid Session, USER: " + user, mc);
                return null;
            }

            List<String> jobsList = new ArrayList<>();
            String workflowPath = PG.MAESTRO_DEPLOYED_FILES_DIR;
            File d = new File(workflowPath);
            File[] files = d.listFiles();
            Arrays.sort(files);

            for (File f : files) {
                jobsList.add(f.getName());
            }

            if (jobsList.size() == 0) {
                throw new Exception("There are currently no jobs that have been deployed on server..");
            }

            return jobsList;

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            PG.auditPerformanceMetricsStop(uuid);
        }
    }

    public String getDeployedJobFileContent(String token, String user, String fileName) throws Exception {
        String uuid = PG.auditPerformanceMetricsStart(token);
        try {
            String content = "";
            MessageContext mc = wsContext.getMessageContext();
            if (!Helper.isValidToken(token)) {
                exception(user, "Invalid Session, USER: " + user, mc);
                exception(user, "Invalid Session, USER: " + user, mc);
                return null;
            }

            String workflowPath = PG.MAESTRO_DEPLOYED_FILES_DIR;
            File f = new File(workflowPath + Helper.getSystemPathSeparator() + fileName);
            content = FileUtils.readFileToString(f, Charset.defaultCharset());
            return content;

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            PG.auditPerformanceMetricsStop(uuid);
        }
    }

    public byte[] getDeployedJobFileContentCompressed(String token, String user, String fileName) throws Exception {
        String uuid = PG.auditPerformanceMetricsStart(token);
        try {
            String content = "";
            MessageContext mc = wsContext.getMessageContext();
            if (!Helper.isValidToken(token)) {
                exception(user, "Invalid Session, USER: " + user, mc);
                exception(user, "Invalid Session, USER: " + user, mc);
                return null;
            }

            String workflowPath = PG.MAESTRO_DEPLOYED_FILES_DIR;
            File f = new File(workflowPath + Helper.getSystemPathSeparator() + fileName);
            content = FileUtils.readFileToString(f, Charset.defaultCharset());
            return Helper.zipCompress(content);

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            PG.auditPerformanceMetricsStop(uuid);
        }
    }

}
