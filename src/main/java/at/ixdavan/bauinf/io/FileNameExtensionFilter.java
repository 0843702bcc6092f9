/*
 * Accepts regular files whose last dot-suffix matches one of a fixed set of extensions, ignoring
 * case. Extensions are lower-cased once in the constructor, and accept compares each file's
 * lower-cased suffix against them. The description combines a singular or plural label with the
 * "*.ext" patterns. The labels default to English, and callers can replace them through a
 * localization map.
 */
package at.ixdavan.bauinf.io;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FileNameExtensionFilter implements NamedFileFilter {

	public static final String FILE_PLURAL_STRING_KEY = "file_plural";
	public static final String FILE_SINGULAR_STRING_KEY = "file_singular";

	public static final String FILE_SINGULAR_STRING_EN = "File";
	public static final String FILE_PLURAL_STRING_EN = "Files";

	/**
	 * The first element is always the required constructor argument; any further extensions follow
	 * in the order they were given.
	 */
	private final String[] lowerCaseExtensions;

	private final Map<String, String> localizationStrings = new HashMap<String, String>();


	public FileNameExtensionFilter(String extension, String... extensions) {
		if (extension == null || extension.isEmpty()) {
			throw new IllegalArgumentException("invalid extension argument: " + extension);
		} else {
			// A null varargs array still leaves room for the mandatory extension, giving a
			// one-element array.
			this.lowerCaseExtensions = new String[(extensions == null) ? 1 : (extensions.length + 1)];
			this.lowerCaseExtensions[0] = extension.toLowerCase();
			if (extensions != null) {
				for (int i = 0; i < extensions.length; ++i) {
					this.lowerCaseExtensions[i + 1] = extensions[i].toLowerCase();
				}
			}

			// Defaults are written first so a map passed to the other constructor can overwrite
			// either or both labels.
			localizationStrings.put(FILE_SINGULAR_STRING_KEY, FILE_SINGULAR_STRING_EN);
			localizationStrings.put(FILE_PLURAL_STRING_KEY, FILE_PLURAL_STRING_EN);
		}
	}


	public FileNameExtensionFilter(Map<String, String> localizationStrings, String extension, String... extensions) {
		this(extension, extensions);
		this.localizationStrings.putAll(localizationStrings);
	}


	/**
	 * Variant for subclasses
	 *
	 * @param extensions
	 */
	protected FileNameExtensionFilter(String[] extensions) {
		// Needs at least one element; the first becomes the required extension and the rest are
		// copied as the optional ones.
		this(extensions[0], (extensions.length > 1) ? Arrays.copyOfRange(extensions, 1, extensions.length) : new String[0]);
	}


	/**
	 * The list is a fixed-size view over the internal array, so it cannot grow or shrink.
	 */
	public List<String> getExtensions() {
		return Arrays.asList(lowerCaseExtensions);
	}


	@Override
	public boolean accept(File file) {
		// Directories and other non-regular files are always rejected.
		if (file.isFile()) {
			String fileName = file.getName();
			int suffixPosition = fileName.lastIndexOf('.');
			// Rejects names with no dot, a dot only at position 0 (".xml") or a trailing dot
			// ("data."); "Plan.XML" yields suffix "xml".
			if ((suffixPosition > 0) && (suffixPosition < (fileName.length() - 1))) {
				String suffix = fileName.substring(suffixPosition + 1).toLowerCase();
				for (int i = 0; i < this.lowerCaseExtensions.length; ++i) {
					if (suffix.equals(this.lowerCaseExtensions[i])) {
						return true;
					}
				}
			}
		}
		return false;
	}


	@Override
	public String getDescription() {
		StringBuilder description = new StringBuilder();

		// The label follows the number of extensions: one extension uses the singular key, more
		// use the plural.
		if (lowerCaseExtensions.length == 1) {
			description.append(localizationStrings.get(FILE_SINGULAR_STRING_KEY));
		} else {
			description.append(localizationStrings.get(FILE_PLURAL_STRING_KEY));
		}

		description.append(' ');

		for (int i = 0; i < this.lowerCaseExtensions.length; ++i) {
			description.append("*.").append(lowerCaseExtensions[i]).append(", ");
		}

		// Removes the trailing ", " after the last pattern, e.g. "Files *.xml, *.txt".
		description.setLength(description.length() - 2);
		return description.toString();
	}
}
