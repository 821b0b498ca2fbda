/*
 * Opens SSH sessions through JSch to run remote commands and list SFTP directories. Credentials
 * come either from a connection2 row looked up by name or from values passed in directly. Both
 * constructors parse a pem value of the form type:protocol:path, keeping the path only for the
 * "key" type and setting isSftp when the protocol is "sftp". Every operation gets a fresh
 * connected session from getSession, does its work, and disconnects channel and session through
 * the dispose overloads, so no session is held between calls.
 */
package org.ixveria.messaging.metadata;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpATTRS;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import org.ixveria.share.Crypt;
import org.ixveria.share.Helper;
import org.ixveria.share.JdbcConnection;
import org.ixveria.share.PG;

public class SSHConnection {
	public String connectionName = "";
	public String hostName = "";
	public String userName = "";
	public String password = "";
	public String pemFile = "";
	public String sshPort = "22";
	public boolean initialized = false;
	public boolean isSftp = false;

	/**
	 * Loads the row whose name matches case-insensitively through LIKE, with single quotes doubled
	 * before the name goes into the query text. If no row matches, getString on the unpositioned
	 * cursor throws; the exception is printed, initialized stays false, and the field defaults
	 * remain.
	 */
	public SSHConnection(String connection_name){
		JdbcConnection jc=null;
		ResultSet rs =null;
		String query ="select connection_nm, host_distinguished_nm, login_nm, password_encrypted_txt,database_instance_nm as pem_file, port_num from connection2 where upper(connection_nm) like upper('"+String.valueOf(connection_name).replace("'", "''")+"')";
		try{
			// The connection and result set are handed back in the finally block whether the query
			// succeeds or fails.
			jc = PG.jdbcConnectionManager.getJdbcConnection("ABC");			
			rs = jc.getResultSet(query);
			rs.next();
			this.connectionName = rs.getString(1);
			this.hostName = rs.getString(2);
			this.userName = rs.getString(3);
			this.password = Crypt.decodeStr(rs.getString(4));
			this.pemFile = rs.getString(5);
			this.sshPort = rs.getString(6);
			this.initialized = true;
			// pem file may be given as <type>:<protocol>:<path>
			String []split =String.valueOf(this.pemFile).split(":");
			if (split.length==3){
				if (split[0].equals("key")) {
					this.pemFile=split[2];
				} else {
					this.pemFile="";
				}
				this.isSftp = split[1].equals("sftp");
			}
		}catch(Exception e){
			this.initialized = false;
			e.printStackTrace();
		}finally{
			if (jc!=null){				
				Helper.unlock(jc);
			}
			if (rs!=null){
				PG.dispose(rs);
			}
		}
		
	}

	/**
	 * Takes the values as given with no lookup; pem_file must be non-null because split is called
	 * on it directly.
	 */
	public SSHConnection(String connection_name, String host_name, String user_name, String in_password, String pem_file, String port){
		this.connectionName = connection_name;
		this.hostName = host_name;
		this.userName = user_name ;
		this.password = in_password;
		this.pemFile = pem_file;
		this.sshPort = port;
		this.initialized = true;
		String []split =this.pemFile.split(":");
		if (split.length==3){
			if (split[0].equals("key")) {
				this.pemFile=split[2];
			} else {
				this.pemFile="";
			}
			this.isSftp = split[1].equals("sftp");
		}
	}

	/**
	 * Succeeds only if a session can be opened and connected; the session is disconnected at once,
	 * and any failure is printed and turned into false.
	 */
	public boolean test() {
		   Session session = null;
		   Helper.stdInfo("Using key file: "+pemFile);
		   try{
		   session = this.getSession();
		   this.dispose(session);
		   return true;
		   }catch(Exception e){
		    e.printStackTrace();
		    this.dispose(session);
		    return false;
		   }finally{
		    this.dispose(session);
		   }
	 
	    }

	@Override
	public SSHConnection clone() {
		SSHConnection sshConnection = new SSHConnection(this.connectionName, this.hostName, this.userName, this.password, this.pemFile, this.sshPort);
		// pemFile is already reduced to a bare path, so the new instance's split normally finds no
		// three parts and would leave isSftp false; copying the flag here keeps it.
		sshConnection.isSftp = this.isSftp;
		return sshConnection;
	}
	
	
	/**
	 * Runs one command on an exec channel. Stdout is read byte by byte and each newline completes
	 * a line added to the ShellObject, echoed with a "> " prefix when verbose. Stderr collects
	 * into a buffer that becomes a single error entry after the channel ends.
	 */
	public ShellObject execShell(String shell_command, boolean verbose) throws Exception{
		ShellObject shellObject = new ShellObject();
		shellObject.exitStatus=1;
		InputStream in = null;
		OutputStream out = null;
		String line ="";
		ByteArrayOutputStream lineBytes = new ByteArrayOutputStream();
		int i=0;

		 Channel channel = null;
		 Session session = null;
		 try{
		    session = this.getSession();
		    channel=session.openChannel("exec");
		    ((ChannelExec)channel).setCommand(shell_command);
		    channel.setInputStream(null);
		    out=new ByteArrayOutputStream();
		    ((ChannelExec)channel).setErrStream(out);
		    in= channel.getInputStream();
		    channel.connect();
			byte[] oneByte=new byte[1];
				// Polling loop: drains whatever bytes are available, then checks whether the
				// channel has closed. If it has closed but bytes remain, the loop runs again to
				// drain them. A trailing partial line without a newline is flushed, and the exit
				// status replaces the initial 1. Otherwise the loop sleeps one second, so
				// completion is noticed at most about a second late.
				while(true){
					while(in.available()>0){
					  i=in.read(oneByte, 0, 1);
					  if(i<0)break;
					  if (oneByte[0]=='\n'){
					    line = lineBytes.toString();
					    lineBytes.reset();
					    shellObject.addOutput( line);
					   	 if (verbose) {
							System.out.println("> "+line);
					     	}
					  }else{
					  // Bytes accumulate across polls, so a line that arrives in pieces is joined
					  // before the newline; toString decodes with the platform default charset.
					  lineBytes.write(oneByte, 0, i);
					  }
					}
				if(channel.isClosed())	{
					if(in.available()>0) continue;
					if(lineBytes.size()>0)shellObject.addOutput( lineBytes.toString());
					shellObject.exitStatus = channel.getExitStatus();
					 this.dispose(channel);
					 this.dispose(session);
					break;
					}
				// On interrupt the flag is restored and the exception rethrown; the outer catch
				// then disconnects and propagates it.
				try{Thread.sleep(1000);}catch(InterruptedException ee){ee.printStackTrace(); Thread.currentThread().interrupt(); throw ee;}
				}
		  }catch(Exception e){
		    e.printStackTrace();
		    this.dispose(channel);
		    this.dispose(session);
		    throw(e);
		   }finally{
		   this.dispose(channel);
		   this.dispose(session);
		   }
		  // Reached only after the loop ends normally; the whole stderr text becomes one errorList
		  // entry, even when empty.
		  shellObject.addError(out.toString());
		  System.out.println(out.toString());
 	return shellObject;
	}

	/**
	 * Creates a new JSch per call with strict host key checking against the known_hosts file. With
	 * an empty pemFile it logs in with the password; otherwise it registers the key file, with the
	 * password as its passphrase. On any failure it disconnects the half-built session and
	 * rethrows.
	 */
	private Session getSession() throws Exception{
		JSch jsch = new JSch();
		jsch.setKnownHosts("~/.ssh/known_hosts");
		Session session = null;
		 Helper.stdInfo("KeyFile: "+pemFile + ", Port: " + this.sshPort  + ", User: "+this.userName);
		   try{
		   if (Helper.isNullOrEmptyStr(pemFile)){
			   session =jsch.getSession(this.userName, this.hostName, Integer.parseInt(this.sshPort));
			   session.setConfig("StrictHostKeyChecking", "yes");
		   	  session.setPassword(password);
		   }else{
			   jsch.addIdentity(this.pemFile, password);
			// Get the session
			session =jsch.getSession(this.userName, this.hostName, Integer.parseInt(this.sshPort));
			session.setConfig("StrictHostKeyChecking", "yes");
		   }

		   session.connect();
		   return session;
		   }catch(Exception e){
		    this.dispose(session);
		   System.out.println(e.getMessage());
		    throw(e);
		   }
	}

	/**
	 * Lists every entry in path except "." and "..", directories and files alike, each with its
	 * name, directory flag, modification time and size. filePath holds the bare entry name, not
	 * the name joined to the directory.
	 */
	public List<SftpFile> getSftpFiles(String path) throws Exception{
		  List<SftpFile> filesList = new ArrayList<SftpFile>();
		  String workingDir = path.trim();
		  Session session = null;
		  Channel channel = null;
		  ChannelSftp channelSftp = null;
		  try{
		      session = this.getSession();
		      Properties config = new Properties();
		      config.put("StrictHostKeyChecking", "yes");
		      session.setConfig(config);
		      channel = session.openChannel("sftp");
		      channel.connect();
		      channelSftp = (ChannelSftp)channel;
		      channelSftp.cd(workingDir);
		      Vector<ChannelSftp.LsEntry> list = channelSftp.ls(".");
		      for(ChannelSftp.LsEntry entry : list) {
		        SftpATTRS attrs = entry.getAttrs();
		        if (attrs.isDir()){
		        	if (!Helper.match(entry.getFilename(), ".") && !Helper.match(entry.getFilename(), "..")) {
		        		String fileName = entry.getFilename();
				        String filePath = entry.getFilename();
				        SftpFile sftpFile = new SftpFile(fileName, filePath, true, attrs.getMTime());
				        sftpFile.fileSize = attrs.getSize();
				        filesList.add(sftpFile);
		        	}
		        } else {
		        	if (!Helper.match(entry.getFilename(), ".") && !Helper.match(entry.getFilename(), "..")) {
				        String fileName = entry.getFilename();
				        String filePath = entry.getFilename();
				        SftpFile sftpFile = new SftpFile(fileName, filePath, false, attrs.getMTime());
				        sftpFile.fileSize = attrs.getSize();
				        filesList.add(sftpFile);
		        	}
		        }
		      }

		      dispose(channel);
		      dispose(session);
		      return filesList;
		    }catch(Exception ex){
		      dispose(channel);
		      dispose(session);
		      throw(ex);
		    }finally{
		      dispose(channel);
		      dispose(session);
		    }
		}

	/**
	 * Lists entries matching filePattern after changing into directory and keeps only those with a
	 * modification time strictly greater than watermarkValue, in seconds as returned by getMTime.
	 * Example: with watermark 500, an entry at 500 is dropped and one at 501 is kept.
	 */
	public List<SftpFile> getSftpFiles(String directory , String filePattern, long watermarkValue) throws Exception{
		  List<SftpFile> filesList = new ArrayList<SftpFile>();
		  String workingDir = directory.trim();
		  Session session = null;
		  Channel channel = null;
		  ChannelSftp channelSftp = null;
		  try{
		      session = this.getSession();
		      Properties config = new Properties();
		      config.put("StrictHostKeyChecking", "yes");
		      session.setConfig(config);
		      channel = session.openChannel("sftp");
		      channel.connect();
		      channelSftp = (ChannelSftp)channel;
		      channelSftp.cd(workingDir);
		      Vector<ChannelSftp.LsEntry> list = channelSftp.ls(filePattern);
		      for(ChannelSftp.LsEntry entry : list) {
		        SftpATTRS attrs = entry.getAttrs();
		        if (attrs.isDir()){
		        	if	(!Helper.match(entry.getFilename(), ".") && !Helper.match(entry.getFilename(), "..") && attrs.getMTime()>watermarkValue) {
		        		String fileName = entry.getFilename();
				        String filePath = entry.getFilename();
				        SftpFile sftpFile = new SftpFile(fileName, filePath, true, attrs.getMTime());
				        sftpFile.fileSize = attrs.getSize();
				        filesList.add(sftpFile);
		        	}
		        } else {
		        	if (!Helper.match(entry.getFilename(), ".") && !Helper.match(entry.getFilename(), "..") && attrs.getMTime()>watermarkValue) {
				        String fileName = entry.getFilename();
				        String filePath = entry.getFilename();
				        SftpFile sftpFile = new SftpFile(fileName, filePath, false, attrs.getMTime());
				        sftpFile.fileSize = attrs.getSize();
				        filesList.add(sftpFile);
		        	}
		        }
		      }

		      dispose(channel);
		      dispose(session);
		      return filesList;
		    }catch(Exception ex){
		      dispose(channel);
		      dispose(session);
		      throw(ex);
		    }finally{
		      dispose(channel);
		      dispose(session);
		    }
		}

	/**
	 * Opens and connects an SFTP channel on a session the caller supplies; the caller owns both
	 * and must dispose them. A JSchException is wrapped in a plain Exception.
	 */
	public ChannelSftp getChannelSftp(Session session) throws Exception{
		 Channel channel = null;
		  try{
		      channel = session.openChannel("sftp");
		      channel.connect();
		      return (ChannelSftp)channel;
		    }catch(JSchException e){
		      e.printStackTrace();
		      dispose(channel);
		      throw(new Exception(e.getMessage(), e));
		    }
	}

	/**
	 * Any error from disconnect is swallowed, so the success, catch and finally paths can each
	 * call dispose on the same objects without failing.
	 */
	public void dispose(Channel object){
		try{
			if (object!=null){
				object.disconnect();
			}
		}catch(Exception e){

		}
	}

	public void dispose(Session object){
		try{
			if (object!=null){
				object.disconnect();
			}
		}catch(Exception e){

		}
	}

}
