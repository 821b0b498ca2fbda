package org.ixveria.messaging.metadata;

import org.ixveria.share.Crypt;

/**
 * One entry of a folder listing, local or over SFTP.
 */
public class SftpFile {

	public String fileName;
	public String filePath;
	public boolean isDirectory;
	public long lastModifiedSeconds;
	public long fileSize = 0;

	public SftpFile(String name, String path, boolean is_dir, long mtime) {
		this.fileName = name;
		this.filePath = path;
		this.isDirectory = is_dir;
		this.lastModifiedSeconds = mtime;
	}

	/**
	 * Name, path, "D" or "F", modification time in epoch seconds and size, each encoded with
	 * Crypt.encodeStr, joined with commas.
	 */
	public String getFileData64() {
		return Crypt.encodeStr(fileName) + "," + Crypt.encodeStr(filePath) + "," + Crypt.encodeStr(isDirectory ? "D" : "F")
				+ "," + Crypt.encodeStr("" + lastModifiedSeconds) + "," + Crypt.encodeStr("" + fileSize);
	}
}
