/*
 * Represents an image or media item built from an Android resource id, a Bitmap, a File, or a
 * database FileStore or AbstractFileStore. getImageBitmap lazily produces and caches a sampled
 * bitmap, and getDataFile lazily materialises the content as a file, writing database blobs to a
 * temporary file and, for video, replacing the bitmap with a thumbnail carrying a play icon.
 * fillImageViewAsynchronoulsy loads the bitmap on a background thread and guards against views
 * that were reused meanwhile through the view tag. The MIME type set at construction drives the
 * is*Type checks and the type passed to viewInAndroid. freeMemory clears both caches so they are
 * rebuilt on the next call.
 */
package com.beltavio.android.lbs.poi;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.widget.ImageView;

import at.ixdavan.bauinf.db.mapping.AbstractFileStore;
import at.ixdavan.bauinf.db.poi.FileStore;
import at.ixdavan.bauinf.db.poi.MimeType;

import com.beltavio.android.backend.utils.AndroidTaskProvider;
import com.beltavio.android.lbs.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The data object for images, photos or images.
 * Can either be created with an Android resource id or an Android {@link Bitmap}
 */
public class LabelledImage {
    /**
     * The loading drawable at icon size, assigned in the static block at the end of the class and
     * shown while a background load runs.
     */
    private static final Bitmap progressBitmap;

    /**
     * The default icon image size in pixels.
     */
    protected static final int ICON_IMAGE_HEIGHT = 256, ICON_IMAGE_WIDTH = 256;


    /**
     * Inner class so onPostExecute can store its result into the enclosing image field.
     */
    private class DbBitmapLoaderTask extends AsyncTask<Void, Void, Bitmap> {

        private Object imageTagAtAsyncStart = null;
        private ImageView imageView;

        public DbBitmapLoaderTask(ImageView imageView) {
            this.imageView = imageView;
            // Tag captured at construction is compared later to detect that the view now shows
            // something else, as happens when list rows are recycled.
            this.imageTagAtAsyncStart = imageView.getTag();
        }

        @Override
        protected Bitmap doInBackground(Void... voids) {
            // Triggers onProgressUpdate on the UI thread so the loading image appears before the
            // possibly slow decode below.
            publishProgress();
            return getImageBitmap();
        }

        @Override
        protected void onProgressUpdate(Void... voids) {
            super.onProgressUpdate(voids);
            // set the image only if the tag was not changed since the async task was run
            Object imageTag = imageView.getTag();
            if (imageTag == null || imageTag.equals(imageTagAtAsyncStart)) {
                imageView.setImageBitmap(LabelledImage.progressBitmap);
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // Stored even when the view is not updated, so a later fill call takes the cached
            // branch instead of starting another task.
            image = bitmap;
            // update the image view only if its tag was not changed since the async start
            Object imageTag = imageView.getTag();
            if (imageTag == null || imageTag.equals(imageTagAtAsyncStart)) {
                imageView.setImageBitmap(image);
                imageView.postInvalidate();
            }
            // Drops the view reference so the finished task does not keep it alive.
            imageView = null;
        }
    }

    protected final String imageLabel, imageDescription;
    private File dataFile = null, imageFile;

    private MimeType fileMimeType = null;
    private static final String TAG = "LabelledImage";
    private AbstractFileStore abstractDbFile;
    private FileStore dbFile;

    /**
     * Shared by all instances; computed once from the screen width the first time a video
     * thumbnail is made.
     */
    private static int THUMBNAIL_IMAGE_WIDTH = -1;

    /**
     * The Android resource id of this image, -1 if not set
     */
    protected int imageResourceId = -1;
    /**
     * The wanted image width of the resource. The image will be resized on this value
     */
    protected int imageWidth, imageHeight;
    /**
     * The Android bitmap object, null if not set. Set in the constructor (if required)
     */
    protected Bitmap image;
    /**
     * Tiny placeholder decoded from a one-byte array in the static block; getImageBitmap uses it
     * as a fallback value.
     */
    private static final Bitmap emptyBitmap;

    /**
     * Default constructor
     *
     * @param imageLabel       the label of the image
     * @param imageDescription a short text explaining details about the image
     */
    protected LabelledImage(String imageLabel, String imageDescription) {
        this.imageLabel = imageLabel;
        this.imageDescription = imageDescription;
    }

    /**
     * Constructor using an Android resource id
     *
     * @param imageResourceID  the Android resource id of the image in the Android package
     * @param imageWidth       the image width in pixel
     * @param imageHeight      the image height in pixel
     * @param dbFile           the database file providing label, description and data
     */
    public LabelledImage(int imageResourceID, int imageWidth, int imageHeight, FileStore dbFile) {
        // Database-backed images take label, description and MIME type from the store and leave
        // dataFile null, so getDataFile writes the blob out on first use.
        this(dbFile.getLabel(), dbFile.getDescription());
        this.dbFile = dbFile;
        this.imageResourceId = imageResourceID;
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        fileMimeType = dbFile.getMimeType();
    }

    public LabelledImage(int imageResourceID, int imageWidth, int imageHeight, AbstractFileStore dbFile) {
        this(dbFile.getLabel(), dbFile.getDescription());
        this.abstractDbFile = dbFile;
        this.imageResourceId = imageResourceID;
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        fileMimeType = dbFile.getMimeType();
    }

    public LabelledImage(FileStore dbFile, int imageWidth, int imageHeight) {
        this(dbFile.getLabel(), dbFile.getDescription());
        this.dbFile = dbFile;
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        fileMimeType = dbFile.getMimeType();
    }

    public LabelledImage(AbstractFileStore dbFile, int imageWidth, int imageHeight) {
        this(dbFile.getLabel(), dbFile.getDescription());
        this.abstractDbFile = dbFile;
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        fileMimeType = dbFile.getMimeType();
    }

    public LabelledImage(File imageFile, int imageWidth, int imageHeight, FileStore dbFile) {
        this(dbFile.getLabel(), dbFile.getDescription());
        this.dbFile = dbFile;
        this.imageFile = imageFile;
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        fileMimeType = dbFile.getMimeType();
    }

    public LabelledImage(File imageFile, int imageWidth, int imageHeight, String imageLabel,
                         String imageDescription) {
        this(imageLabel, imageDescription);
        this.imageFile = imageFile;
        // dataFile is set up front, so getDataFile returns this file without writing anything.
        this.dataFile = imageFile;
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        fileMimeType = evaluateMimeType(imageFile.getName());
    }

    public LabelledImage(int imageResourceID, int imageWidth, int imageHeight, String imageLabel,
                         String imageDescription) {
        this(imageLabel, imageDescription);
        this.imageResourceId = imageResourceID;
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        // Resource and Bitmap images are always typed as PNG.
        fileMimeType = MimeType.TYPE.imagePNG.getInstance();
    }

    /**
     * Constructor using an existing {@link Bitmap} object
     * @param image            the {@link Bitmap} object
     * @param imageWidth       the wanted width of the image in pixel
     * @param imageHeight      the wanted height of the image in pixel
     * @param imageLabel       the label of the image
     * @param imageDescription a short text describing the image
     */
    public LabelledImage(Bitmap image, int imageWidth, int imageHeight, String imageLabel,
                         String imageDescription) {
        this(imageLabel, imageDescription);
        this.image = image;
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;

        fileMimeType = MimeType.TYPE.imagePNG.getInstance();
    }


    /**
     * Derives the MIME type from the file name ending
     * @param imageName the file name
     * @return the MIME type, null if unknown
     */
    public MimeType evaluateMimeType(final String imageName) {
        // Matching is by case-sensitive suffix in the order below, so "photo.JPG" matches nothing,
        // is logged and yields null.
        if (null == imageName || imageName.isEmpty()) {
            return null;
        }

        if (imageName.endsWith(".jpg") || imageName.endsWith(".jpeg")) {
            return MimeType.TYPE.imageJPEG.getInstance();
        } else if (imageName.endsWith(".gif")) {
            return MimeType.TYPE.imageGIF.getInstance();
        } else if (imageName.endsWith(".png")) {
            return MimeType.TYPE.imagePNG.getInstance();
        } else if (imageName.endsWith(".3gp") || imageName.endsWith("mp3")) {
            return MimeType.TYPE.audioMp3.getInstance();
        } else if (imageName.endsWith(".m4v")|| imageName.endsWith("mpg") || imageName.endsWith("mpeg")) {
            return MimeType.TYPE.videoMPEG.getInstance();
        } else if (imageName.endsWith(".txt") || imageName.endsWith(".html") || imageName.endsWith(".htm")) {
            return MimeType.TYPE.textHTML.getInstance();
        } else if (imageName.endsWith(".pdf")) {
            return MimeType.TYPE.applicationPDF.getInstance();
        }

        Log.e(TAG, "unknown MIME type of file: " + imageName);

        return null;
    }

        /**
         * Getter for the label of this image
         *
         * @return the label text
         */
        public String getImageLabel () {
            return imageLabel;
        }

        /**
         * Getter for the description of this image
         *
         * @return the description text
         */
        public String getImageDescription () {
            return imageDescription;
        }

        /**
         * Getter for the {@link Bitmap} of this image
         *
         * @return the bitmap representation of this image
         */
        public Bitmap getImageBitmap () {
            // Only the first call does work; the result stays cached until freeMemory clears it.
            if (image == null) {
                // Fallback kept if no source below produces a bitmap, for example when the
                // database blob is null.
                image = emptyBitmap;
                if (imageFile != null) {
                    // A file source wins over a resource id or database store.
                    image = AndroidTaskProvider.getSampledBitmap(imageFile, imageWidth, imageHeight);
                } else if (imageResourceId != -1) {
                    // Called first for its side effect: for a database-backed video it sets image
                    // to a thumbnail, which the check below then keeps instead of the resource
                    // bitmap.
                    getDataFile();
                    if (image == null || image == emptyBitmap) {
                        image = AndroidTaskProvider.getSampledBitmap(imageResourceId, imageWidth, imageHeight);
                    }
                } else if (dbFile != null || abstractDbFile != null) {
                    byte[] dataBlob = null;
                    if (dbFile != null) {
                        dataBlob = dbFile.getData();
                    } else {
                        dataBlob = abstractDbFile.getData();
                    }
                    if (null != dataBlob) {
                        image = AndroidTaskProvider.getSampledBitmap(
                                dataBlob, imageWidth, imageHeight);
                    }
                }
            }
            return image;
        }


        public File getDataFile () {
            // The file is only built when a database store is present; otherwise this returns
            // whatever dataFile already holds, which is null for resource and Bitmap images.
            if (dataFile == null && ((dbFile != null || abstractDbFile != null))) {
                String tempFileName;
                if (dbFile != null) {
                    tempFileName = dbFile.getLabel();
                } else {
                    tempFileName = abstractDbFile.getLabel();
                }
                String tempFileExtension;
                if (dbFile != null) {
                    tempFileExtension = dbFile.getMimeType().getFileExtension();
                } else {
                    tempFileExtension = abstractDbFile.getMimeType().getFileExtension();
                }

                // Named after the store's label with the extension of its MIME type, so two items
                // with the same label and type share one temporary path.
                File tempFile = AndroidTaskProvider.getTemporaryFile(tempFileName, tempFileExtension);
                if (tempFile != null) {
                    byte[] dataBlob = null;
                    if (dbFile != null) {
                        dataBlob = dbFile.getData();
                    } else {
                        dataBlob = abstractDbFile.getData();
                    }
                    FileOutputStream outputStream;
                    try {
                        if (tempFile.exists()) {
                            // Any earlier file at that path is replaced rather than appended to.
                            tempFile.delete();
                        }
                        // File.mkdir creates only the immediate parent, not missing ancestors.
                        tempFile.getParentFile().mkdir();
                        tempFile.createNewFile();
                        outputStream = new FileOutputStream(tempFile);
                        outputStream.write(dataBlob);
                        outputStream.close();
                        if (this.isVideoType()) {
                            this.image = ThumbnailUtils.createVideoThumbnail(tempFile.getAbsolutePath(),
                                    MediaStore.Video.Thumbnails.FULL_SCREEN_KIND);
                            if (null != this.image) {
                                // h is width over height; a 1920x1080 frame gives about 1.78, so
                                // with a 712-pixel target the thumbnail becomes 712 by 400.
                                float h = (float)this.image.getWidth() / (float)this.image.getHeight();

                                if (THUMBNAIL_IMAGE_WIDTH < 0) {
                                    // For a 1080-pixel-wide screen this is (int)(1080 * 0.66) =
                                    // 712.
                                    THUMBNAIL_IMAGE_WIDTH = (int)(AndroidTaskProvider.getScreenWidth() * 0.66f);
                                }
                                this.image = ThumbnailUtils.extractThumbnail(this.image,
                                        THUMBNAIL_IMAGE_WIDTH,
                                        (int)((float) THUMBNAIL_IMAGE_WIDTH / h),
                                        ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
                                // The play icon is drawn over the thumbnail so videos are
                                // recognisable in image views.
                                Bitmap icon = AndroidTaskProvider.getSampledBitmap(R.drawable.play_media,
                                        ICON_IMAGE_WIDTH, ICON_IMAGE_HEIGHT);
                                this.image = AndroidTaskProvider.overlayBitmaps(this.image, icon);
                            }
                        }
                    } catch (IOException ex) {
                        Log.e(TAG, "could not write data to temporary file " + tempFile, ex);
                    } finally {
                        // Assigned even after a write failure, so callers receive the path of a
                        // file that may be incomplete.
                        dataFile = tempFile;
                    }
                } else if (imageFile != null) {
                    dataFile = imageFile;
                } else if (this.image != null) {
                    ByteArrayOutputStream compressedImageStream = new ByteArrayOutputStream();
                    // Full-quality JPEG written to an app-private file named after the label,
                    // without an extension.
                    image.compress(Bitmap.CompressFormat.JPEG, 100, compressedImageStream);
                    try {
                        FileOutputStream outputStream = AndroidTaskProvider.getActivityContext().
                                openFileOutput(tempFileName, Context.MODE_PRIVATE);
                        outputStream.write(compressedImageStream.toByteArray());
                        outputStream.close();
                    } catch (IOException e) {
                        Log.e(TAG, "could not write image data to app package private file", e);
                    } finally {
                        // Like the branch above, the path is recorded even if writing failed.
                        dataFile = AndroidTaskProvider.getActivityContext().getFileStreamPath(tempFileName);
                    }
                }
            }
        return dataFile;
    }

    public String getDataFileMimeType(){
        // Returns the MIME string used as the intent type in viewInAndroid.
        return fileMimeType.getType();
    }

    public boolean isPhotoType(){
        // Each type check returns false when the MIME type could not be determined.
        return (fileMimeType != null) &&
            (fileMimeType.equals(MimeType.TYPE.imageJPEG.getInstance()) ||
            fileMimeType.equals(MimeType.TYPE.imagePNG.getInstance()) ||
            fileMimeType.equals(MimeType.TYPE.imageGIF.getInstance()));
    }

    public boolean isMusicType(){
        return (fileMimeType != null) ? fileMimeType.equals(MimeType.TYPE.audioMp3.getInstance()) : false;
    }

    public boolean isDocumentType(){
        return (fileMimeType != null) ? fileMimeType.equals(MimeType.TYPE.applicationPDF.getInstance()) : false;
    }

    public boolean isTextType(){
        return  (fileMimeType != null) &&
                (fileMimeType.equals(MimeType.TYPE.textPLAIN.getInstance()) ||
                fileMimeType.equals(MimeType.TYPE.textHTML.getInstance()));
    }

    public boolean isVideoType(){
        return (fileMimeType != null) ? fileMimeType.equals(MimeType.TYPE.videoMPEG.getInstance()) : false;
    }

    /**
     * Uses the cached bitmap synchronously when present; otherwise a background task decodes it
     * and fills the view later.
     */
    public void fillImageViewAsynchronoulsy (ImageView imageView){
        if (image == null) {
            DbBitmapLoaderTask dbBitmapLoaderTask = new DbBitmapLoaderTask(imageView);
            try {
                // run on the thread pool executor instead of the default serial executor
                dbBitmapLoaderTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } catch (Exception e) {
                // A task that fails to start is only logged; the view keeps whatever it showed
                // before.
                Log.e(TAG, "fillImageViewAsynchronoulsy failed for image " + getImageLabel(), e);
            }
        } else {
            imageView.setImageBitmap(getImageBitmap());
            imageView.postInvalidate();
        }
    }

    public void freeMemory () {
        // Only references are dropped; a temporary file already written stays on disk and is
        // rewritten on the next getDataFile call.
        image = null;
        dataFile = null;
    }

    public void viewInAndroid () {
        Intent viewIntent = new Intent(Intent.ACTION_VIEW);
        // May write a temporary file first, so this can be slow on the first call for
        // database-backed items.
        File tempFile = getDataFile();
        Uri uri = null;
        // above API 23 a content:// uri from the FileProvider is used
        if (Build.VERSION.SDK_INT > 23) {
            Context context = AndroidTaskProvider.getActivityContext();
            viewIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The authority must match a FileProvider declared in the app manifest, or
            // getUriForFile throws.
            uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileProvider",
                    tempFile);
        } else {
            uri = Uri.fromFile(tempFile);
        }
        viewIntent.setDataAndType(uri, getDataFileMimeType());

        viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        try {
            // Wrapped in a chooser so the user picks the viewer app; if none can handle the type
            // the failure is logged.
            AndroidTaskProvider.getActivityContext().
                startActivity(Intent.createChooser(viewIntent,
                        AndroidTaskProvider.getString(R.string.share_via)));
        } catch (ActivityNotFoundException e) {
            // No application can handle intent
            Log.e(TAG, "could not start sharing activity for uri " + uri, e);
        }
    }

    static {
        // Runs at class load; ICON_IMAGE_WIDTH and ICON_IMAGE_HEIGHT are compile-time constants
        // and therefore already available here.
        progressBitmap = AndroidTaskProvider.getSampledBitmap(R.drawable.loading,
                ICON_IMAGE_WIDTH, ICON_IMAGE_HEIGHT);
        emptyBitmap = AndroidTaskProvider.getSampledBitmap(new byte[1], 1, 1);
    }
}
