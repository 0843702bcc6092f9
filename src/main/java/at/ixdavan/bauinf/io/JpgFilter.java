/*
 * Accepts file names by the jpg and jpeg extensions through its superclass and reports either the
 * default description or one given by the caller.
 */
package at.ixdavan.bauinf.io;

public class JpgFilter extends FileNameExtensionFilter implements NamedFileFilter {

  public static final String[] JPG_EXTENSIONS = new String[]{"jpg", "jpeg"};
  public static final String DEFAULT_DESCRIPTION = "JPG (*.jpg, *.jpeg)";
  private final String description;

  public JpgFilter() {
    this(DEFAULT_DESCRIPTION);
  }

  public JpgFilter(String description) {
    super(JPG_EXTENSIONS);
    this.description = description;
  }

  @Override
  public String getDescription() {
    return description;
  }
}
