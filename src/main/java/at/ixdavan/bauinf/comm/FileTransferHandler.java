/*
 * Contract for uploading one or many files, downloading a named file to a local path and
 * cancelling a transfer, with progress reported to a FileTransferListener and integer error codes
 * starting at 0 for no error.
 */
package at.ixdavan.bauinf.comm;

import java.io.File;
import java.util.List;

public interface FileTransferHandler {

	int NO_ERR = 0;
	int ERR_USER_ABORT = 1;
	int ERR_NO_CON = 2;
	int ERR_WRONG_LOGIN = 3;
	int ERR_NO_WARN = 4;
	int ERR_SET_WORK_DIR = 5;
	int ERR_FILE_NOT_FOUND = 6;
	int ERR_GENERAL = 7;

	public abstract boolean uploadFile(File src, FileTransferListener progressListener);

	public abstract boolean uploadFiles(List<File> fileList, FileTransferListener progressListener);

	public abstract boolean downloadFile(String fileName, File targetPath, FileTransferListener progressListener);

	public abstract void cancelTransfer();
	

}
