/*
 * Runs a single FTP upload or download on its own thread, reports a numeric result code to a
 * FileTransferListener, and builds and parses the comma-separated "db:server=...,port=..." strings
 * that describe a server and a file. downloadFile or uploadFiles store the job in fields and call
 * start(); run then connects, logs in, changes directory, transfers, logs out, disconnects and
 * calls finished. cancelTransfer sets the shared abort flag and closes the open streams from
 * another thread, which makes the running transfer fail. Thread.start may be called only once per
 * object, so each instance carries one transfer.
 */
package at.ixdavan.bauinf.comm.ftp;

import at.ixdavan.bauinf.comm.FileTransferHandler;
import at.ixdavan.bauinf.comm.FileTransferListener;
import at.ixdavan.bauinf.utils.PrefsRepository;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.io.CopyStreamEvent;
import org.apache.commons.net.io.CopyStreamListener;
import org.apache.log4j.Logger;

public class FtpConnectioHandler extends Thread implements FileTransferHandler{

	private static final Logger log = Logger.getLogger(FtpConnectioHandler.class);
	private static final String DATABASE_PREFIX = "db:";
	private static final String SEPERATOR_SIGN = ",";
	private static final String SERVER_URL_PREFIX = "server=";
	private static final String SERVER_PORT_PREFIX = "port=";
	private static final String PASS_PREFIX = "pass=";
	private static final String FOLDER_PREFIX = "folder=";
	private static final String FILE_PREFIX = "file=";
	private static final String USER_PREFIX = "user=";
	/**
	 * Each pattern captures the value after its prefix in group 1; none of the character classes
	 * contains a comma, so a value ends at the next separator. The server value must also end on a
	 * character from the second class, so a trailing '.', ':', ';', '?' or '!' is not captured.
	 */
	private static final String QR_FTP_SERVER_URL_PATTERN = SERVER_URL_PREFIX + "([-a-zA-Z0-9+&@#/%?=~_|!:.;]*[-a-zA-Z0-9+&@#/%=~_|])";
	private static final String QR_FTP_SERVER_PORT_PATTERN = SERVER_PORT_PREFIX + "(\\d+)";
	private static final String QR_FTP_FOLDER_PATH_PATTERN = FOLDER_PREFIX + "([\\s-a-zA-Z0-9+&@#/%?=~_|!:.;]*)";
	private static final String QR_FTP_FILE_NAME_PATTERN = FILE_PREFIX + "([\\s-a-zA-Z0-9+&@#/%?=~_|!:.;()]*)";
	private static final String QR_FTP_USER_PATTERN = USER_PREFIX + "([\\s-a-zA-Z0-9+&@#/%?=~_|!:.;]*)";
	private static final String QR_FTP_PASSWORD_PATTERN = PASS_PREFIX + "([\\s-a-zA-Z0-9+&@#/%?=~_|!:.;]*)";
	private static final int FTP_SUCCESS_RETURN_CODE = 226;
	/**
	 * 1024000 bytes, used for the client's buffer and for the receive buffers set before a
	 * download.
	 */
	private static final int BUFFER_SIZE = 1024000;


	private final String hostname;
	private final String username;
	private final String password;
	private final int port;
	private final String workingDirectory;
	private String downloadFilePath;
	private FTPClient ftpClient;
	private FileOutputStream outputStream;
	private FileInputStream inputStream;
	/**
	 * Set by cancelTransfer on the caller's thread and read by run and the catch blocks to pick
	 * result codes and to keep expected failures out of the error log.
	 */
	private boolean abort;
	/**
	 * Set true at the start of run; while it is set, downloadFile and uploadFiles return false
	 * without starting.
	 */
	private boolean isBusy;
	private File downloadDestination;
	private TransferMode transferMode;
	private List<File> filesToUpload;
	private FileTransferListener transferListener;
	/**
	 * Derived by setLastUploadFileName after each upload and read by
	 * createDownloadInfoStringForLastFile.
	 */
	private String lastUploadedFileName;

	private static final int FTP_DEFAULT_PORT = 21;

	/*
	 * Constructor
	 */
	public FtpConnectioHandler(String host, int port, String safeDir, String user, String password) throws IllegalArgumentException {
		// Port 0 or below falls back to 21; safeDir may be null, which makes setWorkingDirectory
		// skip the directory change.
		if(isConnectionDataOk(host, user, password)){
			this.hostname = host;
			this.username = user;
			this.password = password;
			if(port > 0){
				this.port = port;
			} else {
				this.port = FTP_DEFAULT_PORT;
			}
			this.workingDirectory = safeDir;
			// One client per instance, shared by run, the abort thread and isAvailable.
			ftpClient  = new FTPClient();
			ftpClient.setBufferSize(BUFFER_SIZE);
		} else {
			throw new IllegalArgumentException("Host, username and password must not be null!");
		}
	}


	/**
	 * Only server, port, folder, user and password are passed on; the file to fetch is given later
	 * to downloadFile.
	 */
	public FtpConnectioHandler(FtpDownloadInfo downloadInfo) {
		this(downloadInfo.getFtpServer(), downloadInfo.getFtpPort(), downloadInfo.getFolder(), downloadInfo.getUserName(), downloadInfo.getPassword());
	}

	/**
	 * True only when all three values are non-null and non-empty.
	 */
	public static boolean isConnectionDataOk(String host, String user, String password){
		return !(isNullOrEmpty(host) || isNullOrEmpty(user) || isNullOrEmpty(password));
	}

	private static boolean isNullOrEmpty(String value){
		return value == null || value.length() == 0;
	}

	/**
	 * Values are appended unescaped. Example: ("h", 21, "u", null, "f") gives
	 * "db:server=h,port=21,user=u,folder=f"; a null pass or folder drops that field.
	 */
	public static String createServerInfoString(String server, int port, String user, String pass, String folder) {
		StringBuilder sb = new StringBuilder(DATABASE_PREFIX);
		sb.append(SERVER_URL_PREFIX + server);
		sb.append(SEPERATOR_SIGN);
		sb.append(SERVER_PORT_PREFIX + port);
		sb.append(SEPERATOR_SIGN);
		sb.append(USER_PREFIX + user);
		if (pass != null) {
			sb.append(SEPERATOR_SIGN);
			sb.append(PASS_PREFIX + pass);
		}
		if (folder != null) {
			sb.append(SEPERATOR_SIGN);
			sb.append(FOLDER_PREFIX + folder);
		}
		return sb.toString();
	}

	@Override
	public boolean downloadFile(String ftpFilePath, File destinationFile, FileTransferListener finishListener) {
		if(isBusy()){
			return false;
		}
		abort = false;
		this.downloadFilePath = ftpFilePath;
		this.downloadDestination = destinationFile;
		this.transferListener = finishListener;
		transferMode = TransferMode.DOWNLOAD;
		// Returns at once; the outcome arrives only through the listener's finished callback from
		// the new thread.
		start();
		return true;
	}

	@Override
	public boolean uploadFile(File fileToUpload, FileTransferListener transferListener) {
		// A single file is wrapped in a one-element list so both upload paths share uploadFiles.
		List<File> list = new ArrayList<File>();
		list.add(fileToUpload);
		return uploadFiles(list, transferListener);
	}

	@Override
	public boolean uploadFiles(List<File> fileToUpload, FileTransferListener transferListener) {
		if(isBusy()){
			return false;
		}
		abort = false;
		this.filesToUpload = fileToUpload;
		this.transferListener = transferListener;
		transferMode = TransferMode.UPLOAD;
		start();
		return true;
	}

	/**
	 * Result codes: 2 connect failed, 3 login failed, 5 directory change failed, 4 any of these
	 * while aborting, 6 remote size lookup failed or file missing or empty, 1 aborted, 0 success,
	 * 7 other failure. The three early returns skip logout, disconnect and setIsBusy(false).
	 */
	@Override
	public void run() {
		setIsBusy(true);
		boolean success = false;
		boolean error = false;
		success = openConnection();
		if(!success){
			if(abort){
				transferListener.finished(success, 4);
			} else {
				transferListener.finished(success, 2);
			}
			return;
		}
		success = login();
		if(! success){
			if(abort){
				transferListener.finished(success, 4);
			} else {
				transferListener.finished(success, 3);
			}
			return;
		}
		success = setWorkingDirectory();
		if(!success){
			if(abort){
				transferListener.finished(success, 4);
			} else {
				transferListener.finished(success, 5);
			}
			return;
		}
		switch (transferMode) {
		case UPLOAD:
			// start is taken once before the loop, so each log line gives the time since the first
			// file began, not the time for that file.
			long start, end = 0;
			start = System.currentTimeMillis();
			// One-based position of the current file, passed to the progress callback with the
			// total count.
			int fileCount = 1;
			for (File file : filesToUpload) {
				// A failed file keeps success false for the rest of the loop, so it shows in the
				// final code.
				success = performUpload(file, transferListener, filesToUpload.size(), fileCount) && success;
				end = System.currentTimeMillis();
				log.info("Upload took " + (end - start)/ 1000 + " seconds");
				if(abort){
					log.info("Upload aborted");
					success = false;
					// An aborted file may be left partly written on the server, so it is removed
					// by name; the remaining files are not uploaded.
					deleteRemoteFile(file.getName());				
					break;
				}
				fileCount++;
			}
			break;
		case DOWNLOAD:
			// The file counts as present only if its size is above zero, so an empty file or a -1
			// from an unreadable SIZE reply ends with code 6.
			boolean fileExist = false;
			try {
				fileExist = getFileSize(downloadFilePath) > 0;
			} catch (IOException e) {
				error = true;
				log.error("Error at retrieving file size", e);
			}
			if(fileExist){
				start = System.currentTimeMillis();
				success = performDownload(downloadFilePath, downloadDestination, transferListener);
				end = System.currentTimeMillis();
				log.info("Download took " + (end - start)/ 1000 + " seconds");
				// Setting success here has no effect on the code sent: the final checks test abort
				// before success, so an aborted download still reports 1.
				if(abort){
					log.info("Download aborted");
					success = true;
				}
			} else {
				error = true;
			}
			break;
		}
		logout();
		closeConnection();
		// error takes precedence over abort, and abort over success.
		if(error){
			transferListener.finished(false, 6);
		} else if(abort){
			transferListener.finished(false, 1);
		} else if(success){
			transferListener.finished(success, 0);
		} else {
			transferListener.finished(success, 7);
		}
		setIsBusy(false);
	}

	private void setIsBusy(boolean busy) {
		isBusy = busy;
	}


	private boolean isBusy(){
		return isBusy;
	}

	/**
	 * @return true if set directory was successful or no working directory is defined
	 */
	private boolean setWorkingDirectory(){
		// Only null skips the step; an empty string is still sent to changeWorkingDirectory.
		if(workingDirectory == null){
			log.info("No working directory for fpt specified. Skipping this step.");
			return true;
		} else {
			boolean result = false;
			try {
				result = ftpClient.changeWorkingDirectory(workingDirectory);
				log.info("Set working dir replied: " + ftpClient.getReplyString());
			} catch (IOException e) {
				log.error("Couldn't set working directory", e);
			}
			return result;
		}
	}

	/**
	 * Returns the server's answer; any exception gives false.
	 */
	private boolean deleteRemoteFile(String fileName){
		boolean result = false;
		try {
			result = ftpClient.deleteFile(fileName);
		} catch (Exception e) {
			log.error("Error at deleting file", e);
		}
		log.info("Deleted file " + fileName + " from server.");
		return result;
	}

	/**
	 * The size is fetched again for the progress figures. Progress counts as file 1 of 1.
	 */
	private boolean performDownload(String filePath, final File destinationFile, final FileTransferListener finishListener){
		boolean result = false;
		if(ftpClient.isConnected()){
			long fileSize = -1;
			try {
				fileSize = getFileSize(filePath);
			} catch (IOException e) {
				log.error("Could not get filesize from server for file " + filePath);
			}
			try {
				final long fileS = fileSize;
				ftpClient.setCopyStreamListener(new CopyStreamListener() {
					private int count = 0;
					private int stepsize = 100;
					private int oldPercentage = 0;

					@Override
					public void bytesTransferred(long totalBytesTransferred, int bytesTransferred, long streamSize) {
						// Integer percentage, e.g. 512 of 2048 bytes gives 25; setProgress fires
						// only when it rises, so at most about 100 calls. With a size of -1 the
						// value is never above 0, so no progress is sent.
						int percentage = (int) ((totalBytesTransferred * 100)/fileS);
						if(percentage > oldPercentage){
							finishListener.setProgress(totalBytesTransferred, fileS, percentage, 1, 1);
							oldPercentage = percentage;
						}

					}

					@Override
					public void bytesTransferred(CopyStreamEvent event) {
						// ignore
					}
				});
				// Passive mode is set before each transfer so the client opens the data
				// connection.
				ftpClient.enterLocalPassiveMode();
				// Kept in a field so abortTransfer can close it and break off retrieveFile.
				outputStream = new FileOutputStream(destinationFile );
				ftpClient.setReceieveDataSocketBufferSize(BUFFER_SIZE);
				ftpClient.setReceiveBufferSize(BUFFER_SIZE);
				result = ftpClient.retrieveFile(filePath, outputStream);
				outputStream.flush();
				outputStream.close();
				log.debug("Download finished with replycode: " + ftpClient.getReplyCode() + " and string " + ftpClient.getReplyString());
			} catch (Exception e) {
				if(!abort){
					log.error("Couldn't upload file.", e);
				}
			}
		}
		return result;
	}

	/**
	 * Binary type is set first because the size the server reports can depend on the transfer
	 * type. The second space-separated token of the reply is parsed: "213 4096" gives 4096, while
	 * "550 file not found" yields "file", which fails to parse and gives -1.
	 */
	private long getFileSize(String filePath) throws IOException {
		long fileSize;
		ftpClient.setFileType(FTPClient.BINARY_FILE_TYPE);
		ftpClient.sendCommand("size " + filePath);
		String[] split = ftpClient.getReplyString().split(" ");
		String size = split[1].trim();
		try{
			fileSize = Long.parseLong(size);
		} catch(Exception e){
			log.error("Couldn't determine filesize for file " + filePath + ". FTP-Replycode: " + ftpClient.getReplyCode() + ", FTP-Replystring: " + ftpClient.getReplyString(), e);
			fileSize = -1;
		}
		return fileSize;
	}

	private boolean performUpload(File fileToUpload, final FileTransferListener uploadListener, final int numberOfFiles, final int fileCounter){
		boolean result = false;
		if(ftpClient.isConnected()){
			// Read before the transfer and used as the divisor for the upload percentage.
			final long fileLength = fileToUpload.length();
			try {
				ftpClient.setCopyStreamListener(new CopyStreamListener() {

					private int oldPercentage = 0;

					@Override
					public void bytesTransferred(long totalBytesTransferred, int bytesTransferred, long streamSize) {
						int percentage = (int) (totalBytesTransferred * 100 / fileLength);
						if(percentage > oldPercentage){
							uploadListener.setProgress(totalBytesTransferred, fileLength, percentage, numberOfFiles, fileCounter);
							oldPercentage = percentage;
						}

					}

					@Override
					public void bytesTransferred(CopyStreamEvent event) {
						// ignore
					}
				});
				ftpClient.setFileType(FTPClient.BINARY_FILE_TYPE);
				ftpClient.enterLocalPassiveMode();
				String fileName = fileToUpload.getName();				
				// An existing remote file of the same name is deleted before storing; the
				// existence check uses the modification time query.
				if(checkRemoteFileExists(fileName)){
					final boolean deleteRemoteFile = deleteRemoteFile(fileName);
					log.info("File already existed and was deleted with success: " + deleteRemoteFile);
				}
				// Kept in a field so abortTransfer can close it during storeFile.
				inputStream  = new FileInputStream(fileToUpload);
				result = ftpClient.storeFile(fileName , inputStream);
				// The name is recorded whether or not storeFile returned true.
				setLastUploadFileName(fileName);
				log.debug("Upload finished with replycode: " + ftpClient.getReplyCode() + " and string " + ftpClient.getReplyString());
				inputStream.close();
			} catch (Exception e) {
				if(!abort){
					log.error("Couldn't upload file.", e);
				}
			}
		}
		return result;
	}

	/**
	 * Worked cases with the preference true: "data.h2.db" stays "data.h2.db"; "data.sqlite"
	 * becomes "data" and then "data.h2.db"; "notes.txt" matches neither branch, so "" gets
	 * ".h2.db" appended. With the preference false, "notes.txt" gives "". The preference is the
	 * General key enforce_h2_ending_in_qr_code, with true passed as default.
	 */
	private void setLastUploadFileName(String fileName) {
		String origFileName = "";
		if (fileName.contains(".h2.db")) {
			origFileName = fileName.replace(DATABASE_PREFIX, "");
		}
		if (fileName.contains(".sqlite")) {
			origFileName = fileName.replace(".sqlite", "");
		}
		if (PrefsRepository.getPrefs("General")
				.getBoolean("enforce_h2_ending_in_qr_code", true)
				&& !fileName.contains(".h2.db")) {
			origFileName = origFileName + ".h2.db";
		}
		lastUploadedFileName = origFileName;
	}

	public boolean checkRemoteFileExists(String filePath) throws IOException {
		boolean exists = false;
		// A file counts as existing when the modification time query returns a value; an
		// IOException from the query propagates to the caller.
		String mTime = ftpClient.getModificationTime(filePath);
		exists = mTime != null ? true : false;
		// The parsing below only feeds a debug log line; a parse failure is logged and does not
		// change the result.
		if (exists && log.isDebugEnabled()) {
			try {
				mTime = mTime.trim();
				// extract date and time, discard any leading text
				Pattern p = Pattern.compile("(?:.*?)(\\d*(\\.\\d{3})?)$");
				Matcher m = p.matcher(mTime);
				if (m.matches()) {
					SimpleDateFormat f;
					if (m.group(2) == null) {
						// no milliseconds in seconds's fraction
						f = new SimpleDateFormat("yyyyMMddHHmmss");
						mTime = m.group(1);
					} else {
						// milliseconds included in seconds's fraction
						f = new SimpleDateFormat("yyyyMMddHHmmss.SSS");
						mTime = m.group(1) + m.group(2);
					}
					log.debug("mTime of remote file: "
							+ new SimpleDateFormat("yyyy-MM-dd HH-mm-ss Z").format(f.parse(mTime)));
				}
			} catch(Exception e) {
				log.error("exception while parsing mTime from remote file", e);
			}
		} else if (!exists) {
			log.debug("remote file does not exist: " + filePath);
		}
		return exists;
	}


	/**
	 * Any exception gives false; when an abort is under way the failure is logged only at info
	 * level.
	 */
	protected boolean openConnection(){
		boolean result = false;
		try {
			log.debug("Opening connection to host " + hostname + " on port " + port);
			ftpClient.connect(hostname, port);
			result = ftpClient.isConnected();
			if(result){
				log.debug("Successcully opened connection to " + hostname + " on port " + port);
			} else {
				log.debug("Failed to connect to " + hostname + " with repystring "+ ftpClient.getReplyString());
			}

		} catch (Exception e) {
			if(abort){
				log.info("Connection opening failed! (user has aborted action)");
			} else {
				log.error("Couldn't open ftp connection", e);
			}
		}
		return result;
	}

	protected boolean login(){
		boolean result = false;
		try {
			result = ftpClient.login(username, password);
			if (result){
				log.debug("Logged in successfully for user " + username);
			} else {
				log.debug("Login failed for user " + username);
			}
		} catch (IOException e) {
			log.error("Couldn't login to ftp server", e);
		}
		return result;
	}

	protected boolean logout(){
		boolean result = false;
		try {
			result = ftpClient.logout();
			if(result){
				log.debug("Logged out successfully for user " + username);
			} else {
				log.debug("Logout failed for user " + username);
			}
		} catch (IOException e) {
			log.error("Couldn't log off from ftp server", e);
		}
		return result;
	}

	/**
	 * Success is judged by isConnected after disconnect, so a disconnect that throws can still
	 * report true.
	 */
	protected boolean closeConnection(){
		try {
			ftpClient.disconnect();
		} catch (Exception e) {
			log.error("Couldn't close ftp connection", e);
		}
		boolean result = !ftpClient.isConnected();
		if(result){
			log.debug("Closed connection to " + hostname);
		} else {
			log.debug("Failed at closing connection to " + hostname + " with reply string " + ftpClient.getReplyString());
		}
		return result;
	}

	/**
	 * The flag is set before the streams are closed so that run and the catch blocks see it when
	 * the transfer fails.
	 */
	@Override
	public void cancelTransfer(){
		abort = true;
		abortTransfer();
	}

	private void abortTransfer(){

		// Closing runs on a separate thread so cancelTransfer returns without waiting on
		// ftpClient.abort; exceptions here are expected and logged at info.
		Thread abortThread = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					log.info("Abort ftp action");
					if(inputStream != null){
						inputStream.close();
					}
					if(outputStream != null){
						outputStream.close();
					}
					ftpClient.abort();
				} catch (Exception e) {
					log.info("Catching expected exception for ftp-abort");
				}
			}
		});
		abortThread.start();
	}


	/**
	 * Connects without logging in, samples isAvailable while connected, then disconnects, all on
	 * the same client a running transfer would use.
	 */
	public boolean isAvailable() {
		openConnection();
		boolean result = ftpClient.isAvailable();
		closeConnection();
		return result;
	}

	/**
	 * The password goes into the string only when securePasswd is true; otherwise null drops the
	 * pass= field.
	 */
	public String createDownloadInfoStringForLastFile(boolean securePasswd) {
		return createDownloadInfoString(getLastUploadFileName(), hostname, username, port, securePasswd ? password : null, workingDirectory);
	}

	/**
	 * Example: ("data.h2.db", "h", "u", 21, null, "f") gives
	 * "db:server=h,port=21,user=u,folder=f,file=data.h2.db". A null file name makes the helper
	 * throw, which is caught here and returns null.
	 */
	public static String createDownloadInfoString(String lastUploadFileName, String serverUrl, String user,
			int port, String password, String workingDirectory){
		StringBuilder sb = new StringBuilder();
		try {
			sb.append(createServerInfoString(serverUrl, port, user, password, workingDirectory));
			sb.append(",");
			sb.append(createFileInfoStringForLastUplaodedFile(lastUploadFileName));
		} catch (Exception e) {
			log.error("Couldn't create Download Info String", e);
			return null;
		}
		
		return sb.toString();
	}

	public static String createFileInfoStringForLastUplaodedFile(String filename) throws RuntimeException {
		StringBuilder sb = new StringBuilder();
		if (filename == null) {
			throw new RuntimeException("Last uploaded file's name is null!");
		}
		sb.append(FILE_PREFIX + filename);
		
		return sb.toString();
	}

	private String getLastUploadFileName() {
		return lastUploadedFileName;
	}

	/**
	 * Each field is found independently anywhere in the string, so order and the "db:" prefix do
	 * not matter; a missing field gives null. A missing port, or one too large for int, leaves 21.
	 */
	public static FtpDownloadInfo decodeDownloadInfoString(String downloadInfoString){
		String serverUrl = matchInString(QR_FTP_SERVER_URL_PATTERN, downloadInfoString);
		String portString = matchInString(QR_FTP_SERVER_PORT_PATTERN, downloadInfoString);
		int port = FTP_DEFAULT_PORT;
		if(!(portString == null)){
			try {
				port = Integer.parseInt(portString);
			} catch (Exception e) {
				log.error("Could not parse FTP port: '" + portString + "'", e);
			}
		}
		String folder = matchInString(QR_FTP_FOLDER_PATH_PATTERN, downloadInfoString);
		String fileName = matchInString(QR_FTP_FILE_NAME_PATTERN, downloadInfoString);
		String userName = matchInString(QR_FTP_USER_PATTERN, downloadInfoString);
		String password = matchInString(QR_FTP_PASSWORD_PATTERN, downloadInfoString);

		return new FtpDownloadInfo(serverUrl, port, folder, fileName, userName, password);
	}

	/**
	 * Returns group 1 of the first match found anywhere in the string, or null if none.
	 */
	private static String matchInString(String pattern, String string){
		Pattern p = Pattern.compile(pattern);
		Matcher m = p.matcher(string);
		if(m.find()){
			return m.group(1);
		} else {
			return null;
		}
	}


	/**
	 * Chosen by downloadFile or uploadFiles and used by run to select the branch.
	 */
	private enum TransferMode {UPLOAD, DOWNLOAD}

}
