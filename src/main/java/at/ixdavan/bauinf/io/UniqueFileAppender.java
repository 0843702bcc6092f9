/*
 * Lets log4j configuration set a folder, base name and extension. On activation these become a new
 * file path before the normal FileAppender setup runs.
 */
package at.ixdavan.bauinf.io;

import java.io.File;

import org.apache.log4j.FileAppender;

/**
 * A log4j file appender that writes each run to a new file in the parent folder, named from the
 * basic file name, the date and time and the file extension (see
 * {@link FileUtil#createUniqueDatedFile(File, String, String)}).
 */
public class UniqueFileAppender extends FileAppender {

	private String parent;
	private String basicFileName;
	private String fileExtension;

	public void setParent(String parent) {
		this.parent = parent;
	}

	public void setBasicFileName(String basicFileName) {
		this.basicFileName = basicFileName;
	}

	public void setFileExtension(String fileExtension) {
		this.fileExtension = fileExtension;
	}

	/**
	 * Picks the unique file, then opens it.
	 */
	@Override
	public void activateOptions() {
		// setFile must come before super.activateOptions, which opens the configured file; parent
		// must be set by then, since new File throws for null.
		setFile(FileUtil.createUniqueDatedFile(new File(parent), basicFileName, fileExtension).getAbsolutePath());
		super.activateOptions();
	}
}
