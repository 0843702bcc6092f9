/*
 * Collects static file helpers: unique file naming, extension handling, directory creation and
 * rollback, temp directories, name sanitizing, Base64 encoding and line-terminator detection. The
 * unique-name methods build names with createFileName and probe the file system until a free name
 * is found. isFileOrAncestorWriteable relies on getFirstExistingDirectoryInPath to judge a path
 * that does not exist yet. No instance state is kept; the only shared values are the constants,
 * and getSystemTempDir is synchronized across the class.
 */
package at.ixdavan.bauinf.io;

import at.ixdavan.bauinf.utils.MapUtil;
import at.ixdavan.bauinf.utils.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.CharBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.net.util.Base64;
import org.apache.log4j.Logger;

public class FileUtil {

	private static final Logger log = Logger.getLogger(FileUtil.class);

	/**
	 * Falls back to "/" if the property is missing; sanitizePath needs it to be one character.
	 */
	public static final String FILE_SEPARATOR = System.getProperty("file.separator", "/");

	public static final String DATE_TIME_FORMAT = "yyyy-MM-dd_HHmm";
	public static final String ALLOWED_FILENAME_CHARS = ".-_0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
	public static final char REPLACEMENT_CHAR = '_';

	public static final String DEFAULT_TEMP_DIRECTORY_NAME = "beltavio";
	/**
	 * Used as a character count for getLineTerminator's read buffer, so each chunk holds up to
	 * 5,242,880 chars.
	 */
	public static final int FILE_BUFFER_SIZE = 1024 * 1024 * 5;
	private static final int MAX_TEMP_DIRECTORY_CREATION_ATTEMPT = 100;


	/**
	 * Appends the current time, formatted as yyyy-MM-dd_HHmm, to the base name before the
	 * uniqueness probing.
	 */
	public static final File createUniqueDatedFile(File directory, String basicName, String fileSuffix) {
		String dateString = new SimpleDateFormat(DATE_TIME_FORMAT).format(new Date());
		return createUniqueFile(directory, basicName + '_' + dateString, fileSuffix);
	}


	/**
	 * Tries "name.suffix" first, then "namea.suffix", "nameb.suffix" and so on up to "z"; if the
	 * "z" variant also exists, the next step throws.
	 */
	public static final File createUniqueFile(File directory, String basicName, String fileSuffix) {
		File file = new File(directory, createFileName(basicName, (char) 0, fileSuffix));
		for (char runningIndex = 0x61; file.exists(); ++runningIndex) {
			if (runningIndex > 0x7a) {
				throw new RuntimeException("More than 25 files with same basic name already exist. Last try: "
						+ file.getAbsolutePath());
			}
			file = new File(directory, createFileName(basicName, runningIndex, fileSuffix));
		}
		return file;
	}


	/**
	 * A runningIndex of 0 means no index character is added.
	 */
	private static final String createFileName(String basicName, char runningIndex, String fileSuffix) {
		StringBuilder fileName = new StringBuilder(basicName.length() + fileSuffix.length() + 3);
		fileName.append(basicName);
		if (runningIndex > 0) {
			fileName.append(runningIndex);
		}
		fileName.append('.');
		fileName.append(fileSuffix);

		return fileName.toString();
	}


	/**
	 * Leaves the file unchanged when there is no dot or the only dot is the first character, so
	 * ".profile" keeps its name.
	 */
	public static final File removeExtension(File file) {
		String fileName = file.getName();
		int extensionPos = fileName.lastIndexOf('.');

		if (extensionPos > 0) {
			fileName = fileName.substring(0, extensionPos);
			file = new File(file.getParentFile(), fileName);
		}

		return file;
	}


	/**
	 * For an existing path this checks the path itself; otherwise it checks the nearest existing
	 * ancestor, which must also be a directory.
	 */
	public static boolean isFileOrAncestorWriteable(File file) {
		boolean writeable = false;

		if (file.exists()) {
			writeable = file.canWrite();
		} else {
			// Returns null when no ancestor exists, in which case the file is not writeable.
			File parent = getFirstExistingDirectoryInPath(file.getAbsoluteFile().getParentFile());
			writeable = parent != null && parent.isDirectory() && parent.canWrite();
		}

		return writeable;
	}


	/**
	 * returns null if no existing directory in path down to root exists.
	 */
	public static File getFirstExistingDirectoryInPath(File file) {
		// If the nearest existing ancestor is a regular file, that file is returned, which is why
		// callers check isDirectory.
		File existingDir = null;

		if (file.exists() && file.isFile()) {
			file = file.getParentFile();
		}
		while (file != null) {
			if (file.exists()) {
				existingDir = file;
				file = null;
			} else {
				file = file.getParentFile();
			}
		}

		return existingDir;
	}


	/**
	 * Checks if the passed directory exists, and tries to create it if it doesn't.
	 * If all parents of the specified directory are missing as well, they are created.
	 * If an error occurs while creating the passed directory, all eventually created parent directories are deleted as well.
	 *
	 * @param directory the directory to check; a relative one is resolved to its absolute form.
	 */
	public static boolean ensureDirectoryExistence(File directory) {
		if (!directory.isAbsolute()) {
			directory = directory.getAbsoluteFile();
		}

		// Filled from the deepest path upward, so the last element is the topmost path that is
		// missing or is not a directory.
		List<File> missingSuffixes = new ArrayList<File>();

		File ancestor = directory;
		// A path that exists as a regular file counts as missing here, because a directory is
		// needed at that position.
		while (ancestor != null && (!ancestor.exists() || !ancestor.isDirectory())) {
			missingSuffixes.add(ancestor);
			ancestor = ancestor.getParentFile();
		}

		boolean created = false;
		if (!missingSuffixes.isEmpty()) {
			created = directory.mkdirs();
			if (!created) {
				// Deletes from the top down and stops at the first one that is not a directory,
				// since nothing below it can have been made.
				for (int i = missingSuffixes.size() - 1; i >= 0; --i) {
					File createdAncestor = missingSuffixes.get(i);
					if (createdAncestor.isDirectory()) {
						createdAncestor.delete();
					} else {
						break;
					}
				}
			}
		}

		// Checked even after a successful mkdirs, so the method either returns with the directory
		// present or throws; it returns true only when this call created it.
		if (!directory.exists() || !directory.isDirectory()) {
			throw new RuntimeException("Could not create directory " + directory);
		}

		return created;
	}


	/**
	 * Appends the extension unless the name already ends with "." plus the extension, ignoring
	 * case; "plan.XML" with "xml" is kept, while "planxml" becomes "planxml.xml", built from the
	 * absolute path.
	 */
	public static File assureFileExtension(File file, String extension) {
		String filename = file.getName();
		if (filename.length() <= extension.length() + 1
				|| !filename.substring(filename.length() - extension.length()).toLowerCase().equals(extension.toLowerCase())
				|| filename.charAt(filename.length() - extension.length() - 1) != '.') {
			return new File(file.getAbsolutePath() + '.' + extension);
		}
		return file;
	}


	/**
	 * Names are prefix plus the current milliseconds plus an attempt counter 0 to 99; synchronized
	 * so concurrent calls in this JVM do not race for the same names.
	 */
	public static synchronized File getSystemTempDir(String prefix) {
		if (prefix == null) {
			prefix = DEFAULT_TEMP_DIRECTORY_NAME;
		}
		prefix += System.currentTimeMillis();

		File tmpDir = new File(System.getProperty("java.io.tmpdir"));
		File tmp = null;
		int count = 0;
		while (tmp == null && count < MAX_TEMP_DIRECTORY_CREATION_ATTEMPT) {
			File myTmp = new File(tmpDir, prefix + count);
			if (!myTmp.exists() && myTmp.mkdir()) {
				tmp = myTmp;
			}
			++count;
		}
		if (tmp == null) {
			throw new RuntimeException("could not create temp directory in " + tmpDir.getAbsolutePath());
		}

		return tmp;
	}


	/**
	 * Keeps allowed characters and replaces each run of other characters with a single '_', which
	 * also merges with a '_' already written; "my  file?.txt" becomes "my_file_.txt".
	 */
	public static String sanitizePath(String fileName, boolean allowSeparator) {
		String allowedChars;
		if (!allowSeparator) {
			allowedChars = ALLOWED_FILENAME_CHARS;
		} else {
			String separator = FILE_SEPARATOR;
			if (separator.length() != 1) {
				throw new RuntimeException(
						"multi-char file separators not supported! System.getProperty(file.separator)="
								+ separator);
			}
			allowedChars = ALLOWED_FILENAME_CHARS + separator;
		}
		char[] allowed = allowedChars.toCharArray();
		// Sorting is required for the binarySearch lookup below.
		Arrays.sort(allowed);
		StringBuilder sb = new StringBuilder(fileName.length());
		for (int i = 0; i < fileName.length(); i++) {
			char c = fileName.charAt(i);
			if (Arrays.binarySearch(allowed, c) >= 0) {
				sb.append(c);
			} else {
				if (sb.length() == 0 || sb.charAt(sb.length() - 1) != REPLACEMENT_CHAR) {
					sb.append(REPLACEMENT_CHAR);
				}
			}
		}
		return sb.toString();
	}


	/**
	 * Reads the whole file into memory and returns the encoding without line breaks, or null if
	 * reading or encoding fails.
	 */
	public static String toBase64String(File file) {
		String encodedFile = null;
		try {
			FileInputStream fin = new FileInputStream(file);
			ByteArrayOutputStream input = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int c;
			while ((c = fin.read(buf)) != -1) {
				input.write(buf, 0, c);
			}
			fin.close();
			encodedFile = Base64.encodeBase64StringUnChunked(input.toByteArray());
			input.close();
			log.info("file encoded successfully (encoded length: " + encodedFile.length() + " characters)");
		} catch (Exception exc) {
			log.error("Error ad encoding base64 file", exc);
		}
		return encodedFile;
	}


	/**
	 * This helper method extracts the line terminator used in {@code file}.
	 * This method may be slow for large file and should only be used for setup purposes and not repeatedly at runtime.
	 *
	 * @param file
	 * @return the most frequently used line terminator or null if no line terminator could be found
	 */
	public static String getLineTerminator(File file) {
		String lineTerminator = null;

		FileReader fr = null;
		try {
			Map<String, Integer> lineTerminatorCounter = null;

			CharBuffer contentBuffer = CharBuffer.allocate(FILE_BUFFER_SIZE);

			fr = new FileReader(file);
			// Each chunk is counted separately and its counts are added to the running totals per
			// terminator.
			while (fr.read(contentBuffer) > 0) {
				((Buffer) contentBuffer).flip();

				Map<String, Integer> bufferLineTerminators = StringUtil.getLineTerminatorStats(contentBuffer);
				if (lineTerminatorCounter == null) {
					lineTerminatorCounter = bufferLineTerminators;
				} else {
					for (Map.Entry<String, Integer> lineTerminatorCount : bufferLineTerminators.entrySet()) {
						String terminator = lineTerminatorCount.getKey();
						Integer occurrences = lineTerminatorCounter.get(terminator);
						if (occurrences == null) {
							lineTerminatorCounter.put(terminator, lineTerminatorCount.getValue());
						} else {
							lineTerminatorCounter.put(terminator, occurrences + lineTerminatorCount.getValue());
						}
					}
				}
			}

			if (lineTerminatorCounter != null && lineTerminatorCounter.size() > 0) {
				// The map is keyed by count, so its last entry belongs to the terminator with the
				// highest total.
				TreeMap<Integer, String> counterReverseMap = new TreeMap<Integer, String>();
				MapUtil.fillReverseMap(lineTerminatorCounter, counterReverseMap);
				lineTerminator = counterReverseMap.lastEntry().getValue();
			}
		} catch (IOException ex) {
			log.error("could not process file " + file, ex);
		} finally {
			if (fr != null) {
				try {
					fr.close();
				} catch (IOException ex) {
					log.error("could not close reader for file " + file, ex);
				}
			}
		}

		return lineTerminator;
	}
}
