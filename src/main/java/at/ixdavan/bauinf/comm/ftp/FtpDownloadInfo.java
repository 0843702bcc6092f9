/*
 * Holds where and how to fetch one file by FTP; every field is fixed at construction except the
 * password, and each getter returns the value passed to the constructor.
 */
package at.ixdavan.bauinf.comm.ftp;

/**
 * Where a file is downloaded from by FTP: server, port, folder, file name and login.
 */
public class FtpDownloadInfo {

	private final String ftpServer;
	private final int ftpPort;
	private final String folder;
	private final String fileName;
	private final String userName;
	/**
	 * Not final, unlike the other fields, so setPassword can replace it after construction.
	 */
	private String password;

	public FtpDownloadInfo(String ftpServer, int ftpPort, String folder, String fileName, String userName,
			String password) {
		this.ftpServer = ftpServer;
		this.ftpPort = ftpPort;
		this.folder = folder;
		this.fileName = fileName;
		this.userName = userName;
		this.password = password;
	}

	public String getFtpServer() {
		return ftpServer;
	}

	public int getFtpPort() {
		return ftpPort;
	}

	public String getFolder() {
		return folder;
	}

	public String getFileName() {
		return fileName;
	}

	public String getUserName() {
		return userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
