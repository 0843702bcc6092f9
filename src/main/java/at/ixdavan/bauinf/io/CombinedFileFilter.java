package at.ixdavan.bauinf.io;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;

/**
 * Combines several file filters to one. If any of the provided filters return true, this
 * filter will return true as well.
 */
public class CombinedFileFilter implements FileFilter, NamedFileFilter {
	
	private List<FileFilter> filters;
	private final String description;
	
	public CombinedFileFilter(List<FileFilter> filters, String description) {
		this.filters = filters;
		this.description = description;
	}
	public CombinedFileFilter(String description) {
		this.filters = new ArrayList<FileFilter>();
		this.description = description;
	}
	
	/**
	 * Adds given filter to filter list
	 * 
	 * @param filter
	 */
	public void addFilter(FileFilter filter) {
		this.filters.add(filter);
	}

	/* (non-Javadoc)
	 * @see java.io.FileFilter#accept(java.io.File)
	 */
	public boolean accept(File f) {
		// An empty or null list throws instead of rejecting every file.
		if (filters == null || filters.isEmpty())
			throw new RuntimeException("No filters available to use for checking");
		
		for (FileFilter filter : filters) {
			// The first filter that accepts ends the check, so order affects which filters are
			// called.
			if (filter.accept(f))
				return true;
		}
		
		return false;
	}

	/* (non-Javadoc)
	 * @see at.ixdavan.bauinf.io.NamedFileFilter#getDescription()
	 */
	public String getDescription() {
		return description;
	}

}
