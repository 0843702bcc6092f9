package at.ixdavan.bauinf.db.sync;

import at.ixdavan.bauinf.db.app.AppText;
import at.ixdavan.bauinf.db.app.AppTextFunction;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class is created from application text entries of type {@code AppTextFunction.TYPE.LOW_RES_IMAGE_INFO}.
 * These entries are needed to download the corresponding high resolution image data.
 */
public class HighResImageInfo {

    /** The pattern for the application texts (id=...; size=...; md5=...; fileExtension=(png|jpg|gif). */
    public static final String APP_TEXT_PARSE_PATTERN =
            "id=(\\d+);size=(\\d+);md5=([a-f0-9]{32});fileExtension=(png|jpg|gif)";

    /** The file store id of image to download. */
    private final int imgId;
    /** The size of the image in bytes. */
    private final long imgSize;
    /** The MD5 sum of the image once downloaded from server. */
    private final String md5Sum;
    /** The file extension of the server-side image. */
    private final String fileExtension;
    /** The content of the application text database entry. */
    private final String dbAppTextEntry;
    /** The object representing the original DB entry. */
    private final AppText dbEntry;

    /**
     * Parses the stored text with the whole-string pattern, e.g. "id=17;size=20480;md5=<32 hex
     * digits>;fileExtension=png" gives imgId 17 and size 20480. Any other text, including
     * upper-case hex, throws IllegalArgumentException.
     */
    public HighResImageInfo(AppText dbEntry) {
        this.dbEntry = dbEntry;
        dbAppTextEntry = dbEntry.getText();

        Matcher matcher = Pattern.compile(APP_TEXT_PARSE_PATTERN).matcher(dbAppTextEntry);
        if (matcher.matches() == false) {
            throw new IllegalArgumentException("the given value does not match the pattern: " + dbEntry);
        }
        // Group 1 has digits only, but a value above Integer.MAX_VALUE still makes parseInt throw
        // NumberFormatException.
        imgId = Integer.parseInt(matcher.group(1));
        this.imgSize = Long.parseLong(matcher.group(2));
        this.md5Sum = matcher.group(3);
        this.fileExtension = matcher.group(4);
    }

    /**
     * Builds the entry text in the same layout the parse pattern expects, so a stored entry can be
     * read back by the other constructor.
     */
    public HighResImageInfo(int imgId, long size, String md5Sum, String fileExtension) {
        this.imgId = imgId;
        this.imgSize = size;
        this.md5Sum = md5Sum;
        this.fileExtension = fileExtension;
        this.dbAppTextEntry = "id=" + imgId + ";size=" + size + ";md5=" + md5Sum
                + ";fileExtension=" + fileExtension;
        // The new AppText gets id 0 here; toString reports that id as well.
        dbEntry = new AppText(AppTextFunction.TYPE.LOW_RES_IMAGE_INFO, dbAppTextEntry, 0);
    }

    public AppText getDbEntry() {
        return dbEntry;
    }

    public String getDbAppTextEntry() {
        return dbAppTextEntry;
    }

    public int getImgId() {
        return imgId;
    }

    public long getImgSize() {
        return imgSize;
    }

    public String getMd5Sum() {
        return md5Sum;
    }

    public String getFileExtension() {
        return fileExtension;
    }

    /**
     * The name relative to the base download URL, e.g. "17.png". The base URL must therefore end
     * with a separator.
     */
    public String getFileName() {
        return imgId + "." + fileExtension;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("id=").append(dbEntry.getId());
        builder.append(" imgId=").append(imgId);
        builder.append(" size=").append(imgSize);
        builder.append(" md5=").append(md5Sum);
        builder.append(" fileExtension=").append(fileExtension);
        return builder.toString();
    }
}
