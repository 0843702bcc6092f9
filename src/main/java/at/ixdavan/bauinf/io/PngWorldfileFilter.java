/*
 * Accepts a file only if its superclass accepts it for the png extension and the matching world
 * file named by PngWorldFile exists.
 */
package at.ixdavan.bauinf.io;

import at.ixdavan.bauinf.db.PngWorldFile;

import java.io.File;

public class PngWorldfileFilter extends FileNameExtensionFilter implements NamedFileFilter {

  private static final String DESCRIPTION = "PNG Image/Worldfile (*.png/*.pgw)";

  public PngWorldfileFilter() {
    super("png");

  }

  public boolean accept(File f) {
    if (super.accept(f)) {
      // The world file is checked on disk each time a file is tested.
      return PngWorldFile.createMatchingWorldFile(f).exists();
    } else {
      return false;
    }
  }

  public String getDescription() {
    return DESCRIPTION;
  }

}
