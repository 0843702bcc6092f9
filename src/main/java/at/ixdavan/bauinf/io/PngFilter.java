/*
 * Filters by the png extension through its superclass and reports a description, which is "PNG
 * (*.png)" unless the caller supplies another.
 */
package at.ixdavan.bauinf.io;

public class PngFilter extends FileNameExtensionFilter implements NamedFileFilter {

  public static final String PNG_EXTENSION = "png";
  public static final String DEFAULT_DESCRIPTION = "PNG (*.png)";
  private final String description;

  public PngFilter() {
    this(DEFAULT_DESCRIPTION);
  }

  public PngFilter(String description) {
    super(PNG_EXTENSION);
    this.description = description;
  }

  public String getDescription() {
    return description;
  }

}
