/*
 * A file filter that also supplies a description string.
 */
package at.ixdavan.bauinf.io;

import java.io.FileFilter;

public interface NamedFileFilter extends FileFilter {

  public String getDescription();

}
