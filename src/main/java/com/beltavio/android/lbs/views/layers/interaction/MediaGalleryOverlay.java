/*
 * Shows a list of LabelledImage items as a swipeable pager inside an overlay that inflates its
 * layout only after the backend reports its initialization finished. A settings object configures
 * each page's PhotoView for zoom, scaling and click behaviour. Each page selection refreshes the
 * counter, the labels, the description toggle and the previous/next buttons, and starts audio or
 * video playback for music and video items. The pager adapter, the prepared listener and
 * removeMediaPlayback all share one audio player, one media controller and the video view.
 * setupInfoScreenPicDialog needs the inflated layout, because before it is added the findViewById
 * lookups return null.
 */
package com.beltavio.android.lbs.views.layers.interaction;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.support.v4.content.FileProvider;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.beltavio.android.backend.backendAccess.BELTAVIOBackend;
import com.beltavio.android.backend.utils.AndroidTaskProvider;
import com.beltavio.android.backend.utils.Preferences;
import com.beltavio.android.lbs.R;
import com.beltavio.android.lbs.poi.LabelledImage;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import uk.co.senab.photoview.PhotoView;

/**
 * Shows media like audio, video, documents in an carouselphoto gallery.
 */

public class MediaGalleryOverlay extends RelativeLayout {
    private static String TAG = "MediaGalleryOverlay";
    /**
     * The constructing context cast to Activity, so the cast throws if the overlay is built from
     * any other context. It is used for orientation requests, as the media data source context,
     * for the controller and for back-key forwarding.
     */
    private Activity activity = null;

    /**
     * Shared playback state: one audio player and one controller at a time, released by
     * removeMediaPlayback and removeMediaController before a replacement is created.
     */
    private VideoView videoView;
    private MediaPlayer currentAudioMediaPlayer;
    private AlwaysShownMediaController currentMediaController;

    /**
     * Anchor for the controller when playback starts from a gallery page; external players supply
     * their own anchor instead.
     */
    private View playerControlsSpaceGalleryDefaultAnchor;

    private TextView infoScreenGalleryHeadlineText;
    private HackyViewPager infoScreenGalleryViewPager;

    /**
     * Position last passed to updatePhotoLabels; it stays at its last value after
     * clearGalleryImages.
     */
    private int currentImageCollectionPictureIdx = 0;

    /**
     * Inflation happens asynchronously, so right after construction the overlay may still be empty
     * and its cached child views may be null.
     */
    public MediaGalleryOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
        activity = ((Activity) context);

        /*
        * Wait until initialization of backend is finished, then inflate the layout.
        * */
        Thread waitForInitializationFinishedAndShowUpGuiThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Blocks the background thread, not the UI thread, until the backend is ready or
                // has failed.
                final boolean success = BELTAVIOBackend.waitForInitializationFinished();
                // Inflation and addView must happen on the UI thread, so the result is handed back
                // there.
                AndroidTaskProvider.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // On failure nothing is inflated and the overlay stays an empty layout.
                        if (success) {
                            //Add surrounding layout & layout controls
                            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            // Inflating with a null root ignores the layout root's own layout_
                            // attributes; addView then applies default layout params.
                            View mediaGalleryOverlay = inflater.inflate(R.layout.media_gallery, null);
                            MediaGalleryOverlay.this.addView(mediaGalleryOverlay);
                            createControls();
                            //This view does no drawing of its own
                            setWillNotDraw(true);
                        }
                    }
                });
            }
        });
        // Daemon, so this waiting thread does not keep the process's VM alive on its own.
        waitForInitializationFinishedAndShowUpGuiThread.setDaemon(true);
        waitForInitializationFinishedAndShowUpGuiThread.start();
        // Runs before the background thread has inflated anything, so it only finds views already
        // present at this moment; the UI-thread callback repeats it after inflating.
        createControls();
    }

    /**
     * Caches the video view and the default controller anchor; both stay null until the gallery
     * layout has been added.
     */
    private void createControls() {
        videoView = (VideoView) findViewById(R.id.videoView);
        playerControlsSpaceGalleryDefaultAnchor = findViewById(R.id.playerControlsSpace);
    }


    /**
     * Shows or hides the media gallery overlay.
     *
     * @param newVisibility - true to show the overlay, false to hide it.
     */
    public void showGalleryOverlay(boolean newVisibility) {
        // Showing lets the sensor rotate the screen freely. Hiding stops playback first and then
        // restores a fixed orientation from the preference, defaulting to true (portrait); false
        // gives landscape.
        if (newVisibility) {
            setVisibility(VISIBLE);
            setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        } else {
            removeMediaPlayback();
            setVisibility(GONE);
            setScreenOrientation(AndroidTaskProvider.getPreferences().getBoolean(Preferences.Keys.FIXED_PORTRAIT_SCREEN_ORIENTATION, true) ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    /**
     * Strategy applied to each page's PhotoView. The base version disables zoom, centres the image
     * inside the view, and on click opens documents and text items in Android unless a custom
     * click action was given.
     */
    public static class GeneralGallerySettings {
        private OnClickListener galleryClickAction;

        public GeneralGallerySettings() {
            this(null);
        }

        /**
         * Protected, so only subclasses can pass a click action; the public constructor always
         * gives null.
         */
        protected GeneralGallerySettings(OnClickListener galleryClickAction) {
            this.galleryClickAction = galleryClickAction;
        }

        protected void run(PhotoView photoView, final LabelledImage labelledImage) {
            photoView.setZoomable(false);
            photoView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            // With no custom action, clicks on photos, music and video do nothing; only document
            // and text items react.
            photoView.setOnClickListener(
                    (galleryClickAction == null) ?
                            new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (labelledImage.isDocumentType() || labelledImage.isTextType()) {
                                        labelledImage.viewInAndroid();
                                    }
                                }
                            } :
                            galleryClickAction
            );
        }
    }

    /**
     * Besides enabling zoom, the overlay checks for this type directly: a mini gallery gets a
     * white background and hides the close button, headline, title and description, and plays no
     * media.
     */
    public static class MiniGallerySettings extends GeneralGallerySettings {

        public MiniGallerySettings(OnClickListener onClickListener) {
            super(onClickListener);
        }

        @Override
        protected void run(PhotoView photoView, LabelledImage labelledImage) {
            super.run(photoView, labelledImage);
            photoView.setZoomable(true);
            // Clears any touch listener on the view after zoom has been enabled.
            photoView.setOnTouchListener(null);
        }
    }

    /**
     * Zoom is enabled only for photo items; other types keep the base setting of no zoom.
     */
    public static class ImageGallerySettings extends GeneralGallerySettings {

        public ImageGallerySettings() {
            super();
        }


        @Override
        protected void run(PhotoView photoView, LabelledImage labelledImage) {
            super.run(photoView, labelledImage);
            photoView.setZoomable(labelledImage.isPhotoType());
        }
    }

    /**
     * Shows the images in a carousel view.
     *
     * @param poiName       - headline of the gallery
     * @param imageList     - the collection of images to present in the carousel.
     * @param galleryViewer - how images are presented
     */
    public void setupInfoScreenPicDialog(final String poiName, final List<? extends LabelledImage> imageList, final GeneralGallerySettings galleryViewer) {
        // Starts at the first image.
        setupInfoScreenPicDialog(poiName, imageList, galleryViewer, 0);
    }


    /**
     * Appends imageList to any images already in the pager, so repeated calls accumulate pages.
     * galleryViewer configures pages only when the adapter is first created; later calls still use
     * it for background, headline and close button. A null or empty list leaves everything
     * unchanged. startIdx is checked against imageList's size, not the total: with 3 pages already
     * present and 2 added, startIdx 1 selects page 1 of all 5.
     */
    public void setupInfoScreenPicDialog(final String poiName, final List<? extends LabelledImage> imageList, final GeneralGallerySettings galleryViewer, int startIdx) {
        if (imageList != null && imageList.size() > 0) {
            // Mini galleries use white; all others use the gallery background color resource.
            final int bgColor = (galleryViewer instanceof MiniGallerySettings) ? Color.WHITE : AndroidTaskProvider.getColorResource(R.color.imageswitcher_background_color);

            final View closeOverlayButtonFrame = findViewById(R.id.closeOverlayBtnFrame);
            closeOverlayButtonFrame.setVisibility(galleryViewer instanceof MiniGallerySettings ? GONE : VISIBLE);
            closeOverlayButtonFrame.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showGalleryOverlay(false);
                }
            });

            infoScreenGalleryHeadlineText = (TextView) findViewById(R.id.poiName);
            infoScreenGalleryHeadlineText.setText(poiName);
            infoScreenGalleryHeadlineText.setVisibility(!(galleryViewer instanceof MiniGallerySettings) ? VISIBLE : GONE);

            infoScreenGalleryViewPager = (HackyViewPager) findViewById(R.id.infoScreenImageSwitcher);

            /* Reuse the adapter already set on the pager, or create a new one
            * if none was set yet. */
            PagerAdapter pagerAdapter = infoScreenGalleryViewPager.getAdapter();
            final ImagePagerAdapter imagePagerAdapter;
            if (pagerAdapter == null) {
                imagePagerAdapter = new ImagePagerAdapter(new ArrayList<LabelledImage>(), galleryViewer);
            } else {
                // Assumes nothing but ImagePagerAdapter is ever set on this pager.
                imagePagerAdapter = (ImagePagerAdapter) pagerAdapter;
            }
            imagePagerAdapter.addImageCollection(imageList);
            infoScreenGalleryViewPager.setAdapter(imagePagerAdapter);

            // Replaces any earlier listener, so only the adapter used here receives page
            // selections.
            infoScreenGalleryViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    imagePagerAdapter.updatePhotoLabels(position);
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });

            //Check startIdx is valid. Else use 0.
            if (startIdx < 0 || startIdx >= imageList.size()) {
                startIdx = 0;
            }
            final int finalStartIdx = startIdx;
            // Called directly as well, because setCurrentItem on the page that is already current
            // (for example 0) need not report a page selection, which would leave labels and
            // playback unset.
            imagePagerAdapter.updatePhotoLabels(finalStartIdx);
            infoScreenGalleryViewPager.setCurrentItem(finalStartIdx);
            infoScreenGalleryViewPager.setBackgroundColor(bgColor);
            this.setBackgroundColor(bgColor);
        }
    }

    /**
     * Position of the last selected page; 0 before any gallery was set up.
     */
    public int getCurrentGalleryIdx() {
        return currentImageCollectionPictureIdx;
    }

    public boolean hasGalleryImages() {
        return getCurrentGalleryImages().size() > 0;
    }

    /**
     * Returns current {@link LabelledImage} collection that is displayed by the gallery.
     *
     * @return a copy of the displayed images, empty if there are none
     */
    public List<LabelledImage> getCurrentGalleryImages() {
        // A new list is filled, so changes by the caller do not reach the adapter's collection.
        List<LabelledImage> returnValue = new ArrayList<>();
        HackyViewPager infoScreenPictureViewPager = this.infoScreenGalleryViewPager;
        PagerAdapter pagerAdapter = (infoScreenPictureViewPager != null) ? infoScreenPictureViewPager.getAdapter() : null;

        if (pagerAdapter != null) {
            returnValue.addAll(((ImagePagerAdapter) pagerAdapter).getImageCollection());
        }
        return returnValue;
    }

    /**
     * Empties the pager; the stored index, the labels and any running playback are left as they
     * are.
     */
    public void clearGalleryImages() {
        HackyViewPager infoScreenPictureViewPager = this.infoScreenGalleryViewPager;
        PagerAdapter pagerAdapter = (infoScreenPictureViewPager != null) ? infoScreenPictureViewPager.getAdapter() : null;
        if (pagerAdapter != null) {
            ((ImagePagerAdapter) pagerAdapter).clearImageCollection();
        }
    }

    public boolean isVisible() {
        return (getVisibility() == VISIBLE);
    }

    /**
     * Holds its own list of items, builds one wrapper view per page, and through updatePhotoLabels
     * drives the overlay's labels, buttons and playback for the selected page.
     */
    private class ImagePagerAdapter extends PagerAdapter {
        private List<LabelledImage> imageCollection;
        private final GeneralGallerySettings photoViewSettings;
        /**
         * Remembers whether the user last opened or closed the description, so the choice carries
         * over to the next page.
         */
        private boolean wasCurrentlyVisible = false;

        public ImagePagerAdapter(List<? extends LabelledImage> imageCollection, GeneralGallerySettings galleryViewer) {
            this.imageCollection = new ArrayList<>();
            this.imageCollection.clear();
            this.imageCollection.addAll(imageCollection);
            this.photoViewSettings = galleryViewer;
        }

        public void addImageCollection(List<? extends LabelledImage> imageCollection) {
            this.imageCollection.addAll(imageCollection);
            // Without this notification the pager would keep its old page count.
            super.notifyDataSetChanged();
        }

        public void clearImageCollection() {
            this.imageCollection.clear();
            super.notifyDataSetChanged();
        }

        /**
         * Returns the live list, so changes made through it bypass notifyDataSetChanged.
         */
        public List<LabelledImage> getImageCollection() {
            return imageCollection;
        }

        private boolean isMiniGallery() {
            return photoViewSettings != null && photoViewSettings instanceof MiniGallerySettings;
        }

        @Override
        public int getCount() {
            return imageCollection.size();
        }

        @Override
        public View instantiateItem(ViewGroup container, final int position) {
            Context context = container.getContext();
            RelativeLayout viewGroup = new RelativeLayout(context);
            viewGroup.setLayoutParams(new RelativeLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT));

            RelativeLayout.LayoutParams photoViewLayoutParams;

            final LabelledImage labelledImage = imageCollection.get(position);
            PhotoView infoScreenPhotoView = new PhotoView(context);
            photoViewSettings.run(infoScreenPhotoView, labelledImage);

            photoViewLayoutParams = new RelativeLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT
            );


            /* Videos are not loaded into the photo view unless this is a mini gallery;
             * items that are no photos are sized to their content.
             * */
            if (!labelledImage.isVideoType() || isMiniGallery()) {
                labelledImage.fillImageViewAsynchronoulsy(infoScreenPhotoView);
                boolean isPhotoType = labelledImage.isPhotoType();
                photoViewLayoutParams = new RelativeLayout.LayoutParams(
                        isPhotoType ? LayoutParams.MATCH_PARENT : LayoutParams.WRAP_CONTENT,
                        isPhotoType ? LayoutParams.MATCH_PARENT : LayoutParams.WRAP_CONTENT
                );
            }
            photoViewLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            photoViewLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            photoViewLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
            infoScreenPhotoView.setLayoutParams(photoViewLayoutParams);

            // Rebuilds the pager's own RelativeLayout params on every page creation, which assumes
            // the pager sits in a RelativeLayout. getRules is indexed by verb constant; each entry
            // holds an anchor id, TRUE or 0.
            RelativeLayout.LayoutParams containerLayoutParams = (RelativeLayout.LayoutParams) container.getLayoutParams();
            RelativeLayout.LayoutParams newContainerLayoutParams = new RelativeLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT
            );
            final int[] currentRules = containerLayoutParams.getRules();
            for (int i = 0; i < currentRules.length; i++) {
                // Dropping ALIGN_PARENT_BOTTOM and ABOVE and re-adding only ALIGN_PARENT_BOTTOM
                // leaves the pager anchored to the parent's bottom and no longer placed above a
                // sibling.
                if (i != RelativeLayout.ALIGN_PARENT_BOTTOM && i != RelativeLayout.ABOVE)
                    newContainerLayoutParams.addRule(i, currentRules[i]);
            }
            container.setLayoutParams(newContainerLayoutParams);

            /* Set the container back to ALIGN_PARENT_BOTTOM.
             * */
            ((RelativeLayout.LayoutParams) container.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            container.requestLayout();

            viewGroup.addView(infoScreenPhotoView);
            container.addView(viewGroup);
            return viewGroup;
        }

        /**
         * position must be a valid index into the collection, otherwise get throws. Example with 5
         * items and position 4: next is hidden, previous is shown and the counter reads "5/5".
         */
        private void updatePhotoLabels(final int position) {
            currentImageCollectionPictureIdx = position;
            final LabelledImage labeledGalleryImage = imageCollection.get(position);
            final TextView steps = (TextView) findViewById(R.id.imageCounter);
            final View imageTextHeaderContainer = findViewById(R.id.imageTextHeader);
            final TextView imageTitle = (TextView) findViewById(R.id.imageLabel);
            final TextView imageDescription = (TextView) findViewById(R.id.imageDescription);
            final View toogleImageDescription = findViewById(R.id.showDescriptionBtnFrame);
            final View toogleNextImage = findViewById(R.id.btnShowNextFrame);

            /**
             * Show/Hide next image button
             */
            if (position < imageCollection.size() - 1) {
                toogleNextImage.setVisibility(VISIBLE);
                findViewById(R.id.btnShowNextFrame).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        infoScreenGalleryViewPager.setCurrentItem(position + 1, true);
                    }
                });
            } else {
                // INVISIBLE rather than GONE keeps the button's space, so the header layout does
                // not shift at either end.
                toogleNextImage.setVisibility(INVISIBLE);
            }

            /**
             * Show/Hide previous image button
             */
            final View toogleBtnPreviousImage = findViewById(R.id.btnShowPreviousFrame);
            if (position > 0) {
                toogleBtnPreviousImage.setVisibility(VISIBLE);
                findViewById(R.id.btnShowPreviousFrame).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        infoScreenGalleryViewPager.setCurrentItem(position - 1, true);
                    }
                });
            } else {
                toogleBtnPreviousImage.setVisibility(INVISIBLE);
            }

            steps.setText((position + 1) + "/" + imageCollection.size());
            imageTitle.setText(labeledGalleryImage.getImageLabel());
            imageTitle.setVisibility(isMiniGallery() ? GONE : VISIBLE);

            /**
             * Show/Hide image description
             */
            String description = labeledGalleryImage.getImageDescription();
            // Without a description the header is neither clickable nor highlighted, and both the
            // toggle and the text are hidden.
            if (isMiniGallery() || description == null || description.isEmpty()) {
                imageTextHeaderContainer.setOnClickListener(null);
                imageTextHeaderContainer.setBackgroundColor(AndroidTaskProvider.getColorResource(R.color.transparent));
                toogleImageDescription.setVisibility(GONE);
                imageDescription.setVisibility(GONE);
            } else {
                imageTextHeaderContainer.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // True when the description is hidden at click time, so it is about to be
                        // shown; the stored flag therefore equals the new visibility.
                        boolean currentlyInfoIsVisible = imageDescription.getVisibility() == GONE;
                        if (currentlyInfoIsVisible) {
                            imageDescription.setVisibility(VISIBLE);
                        } else {
                            imageDescription.setVisibility(GONE);
                        }
                        wasCurrentlyVisible = currentlyInfoIsVisible;
                    }
                });
                imageTextHeaderContainer.setBackgroundResource(R.drawable.button_background);
                imageDescription.setText(description);
                /* keep the description visibility the user chose last */
                imageDescription.setVisibility(wasCurrentlyVisible ? VISIBLE : GONE);
                toogleImageDescription.setVisibility(VISIBLE);
            }

            // Stops the previous page's audio or video first, so swiping away from a media item
            // ends its playback.
            removeMediaPlayback();
            /**
             * Set up video/music playback for the selected item
             */
            if (!isMiniGallery() && (labeledGalleryImage.isMusicType() || labeledGalleryImage.isVideoType())) {
                if (labeledGalleryImage.isMusicType()) {
                    File file = labeledGalleryImage.getDataFile();
                    Uri uri;
                    // Above API 23 the file is exposed through a FileProvider whose authority is
                    // the package name plus ".fileProvider", which has to match a declared
                    // provider; older versions use a plain file URI.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                        Context context = AndroidTaskProvider.getActivityContext();
                        uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileProvider", file);
                    } else {
                        uri = Uri.fromFile(file);
                    }

                    currentAudioMediaPlayer = new MediaPlayer();
                    // Built with the adapter constructor, so the controller anchors on the
                    // gallery's default space, and whether playback starts on its own depends on
                    // the page count.
                    currentAudioMediaPlayer.setOnPreparedListener(new AppMediaPlayer(this));

                    // Up to 3 attempts with 500 ms between them, blocking the UI thread for up to
                    // about 1.5 s. If all fail, the player is released and nothing is prepared.
                    boolean notOpened = true;
                    int maxTries = 3;
                    int tries = 0;
                    while (notOpened && tries < maxTries) {
                        tries += 1;
                        try {
                            currentAudioMediaPlayer.setDataSource(activity, uri);
                            notOpened = false;
                        } catch (IOException e) {
                            Log.e(TAG, "Could not open file " + file.getAbsolutePath() + " for playback.", e);
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e2) {
                                e2.printStackTrace();
                            }
                        }
                    }
                    // Released after the last failed attempt, so no half-initialized player stays
                    // referenced.
                    if (notOpened) {
                        currentAudioMediaPlayer.release();
                        currentAudioMediaPlayer = null;
                    } else {
                        // Preparation finishes asynchronously; onPrepared then attaches the
                        // controller and may start playback.
                        currentAudioMediaPlayer.prepareAsync();
                    }
                } else if (labeledGalleryImage.isVideoType()) {
                    File file = labeledGalleryImage.getDataFile();
                    Uri uri;
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                        Context context = AndroidTaskProvider.getActivityContext();
                        uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileProvider", file);
                    } else {
                        uri = Uri.fromFile(file);
                    }

                    videoView.setVideoURI(uri);
                    videoView.setOnPreparedListener(new AppMediaPlayer(this));
                    // Puts the video surface above the window content so it is not hidden behind
                    // the pager.
                    videoView.setZOrderOnTop(true);
                    videoView.requestFocus();
                    videoView.setVisibility(VISIBLE);
                }
            }
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object o) {
            container.removeView((View) o);
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return (view == o);
        }
    }

    /**
     * Stops current playback and returns a new music-stream player that the overlay keeps as its
     * current player, so a later removeMediaPlayback stops and releases it. The caller sets the
     * data source and prepares it. The listener has no adapter, so onPrepared always starts
     * playback and anchors the controller on the given view.
     */
    public MediaPlayer getNewAudioMediaPlayer(View uponViewAnchor) {
        removeMediaPlayback();

        currentAudioMediaPlayer = new MediaPlayer();
        currentAudioMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        currentAudioMediaPlayer.setOnPreparedListener(new AppMediaPlayer(uponViewAnchor));

        return currentAudioMediaPlayer;
    }

    /**
     * Locked on the overlay. Order matters: the controller goes first, then the player is stopped,
     * reset and released. Any exception is logged and swallowed, and the steps after it are
     * skipped.
     */
    public void removeMediaPlayback() {
        synchronized (this) {
            try {
                removeMediaController();
                if (currentAudioMediaPlayer != null) {
                    currentAudioMediaPlayer.stop();
                    currentAudioMediaPlayer.reset();
                    currentAudioMediaPlayer.release();
                    currentAudioMediaPlayer = null;
                }
                if (videoView != null) {
                    videoView.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                Log.e(TAG, "Error removing media playback", e);
            }
        }
    }


    /**
     * Serves as the prepared listener and as the controller's playback bridge. The control methods
     * read currentAudioMediaPlayer at call time, not the player passed to onPrepared.
     */
    private class AppMediaPlayer implements MediaPlayer.OnPreparedListener, MediaController.MediaPlayerControl {
        /**
         * Created on the constructing thread's looper; every constructor call here runs on the UI
         * thread.
         */
        private Handler handler = null;
        private final View playerControlsSpaceAnchor;
        private PagerAdapter mediaCollectionAdapter = null;

        public AppMediaPlayer(View playerControlsSpaceAnchor) {
            handler = new Handler();
            this.playerControlsSpaceAnchor = playerControlsSpaceAnchor;
        }

        /**
         * Reads the default anchor field at construction, so it is null if the layout was not
         * found yet.
         */
        public AppMediaPlayer(PagerAdapter mediaCollectionAdapter) {
            this(playerControlsSpaceGalleryDefaultAnchor);
            this.mediaCollectionAdapter = mediaCollectionAdapter;
        }

        @Override
        public void start() {
            currentAudioMediaPlayer.start();
        }

        @Override
        public void pause() {
            currentAudioMediaPlayer.pause();
        }

        @Override
        public int getDuration() {
            return currentAudioMediaPlayer.getDuration();
        }

        @Override
        public int getCurrentPosition() {
            return currentAudioMediaPlayer.getCurrentPosition();
        }

        @Override
        public void seekTo(int i) {
            currentAudioMediaPlayer.seekTo(i);
        }

        @Override
        public boolean isPlaying() {
            return currentAudioMediaPlayer.isPlaying();
        }

        @Override
        public int getBufferPercentage() {
            // Buffering is not reported, so the progress bar shows no buffer; the session id is
            // likewise a fixed 0.
            return 0;
        }

        @Override
        public boolean canPause() {
            return true;
        }

        @Override
        public boolean canSeekBackward() {
            return true;
        }

        @Override
        public boolean canSeekForward() {
            return true;
        }

        @Override
        public int getAudioSessionId() {
            return 0;
        }

        @Override
        public void onPrepared(final MediaPlayer mediaPlayer) {
            Log.d(TAG, "onPrepared");
            removeMediaController();

            currentMediaController = new AlwaysShownMediaController(activity);
            currentMediaController.setMediaPlayer(this);

            videoView.setMediaController(currentMediaController);
            videoView.seekTo(1);
            playerControlsSpaceAnchor.setVisibility(VISIBLE);
            currentMediaController.setAnchorView(playerControlsSpaceAnchor);

            final View playerControlsSpaceLater = playerControlsSpaceAnchor;
            // Re-anchors the controller when the video size changes, so it follows the resized
            // layout.
            mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
                @Override
                public void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height) {
                    currentMediaController.setAnchorView(playerControlsSpaceLater);
                }
            });

            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The controller may have been removed between posting and running, so it is
                    // checked again.
                    if (currentMediaController != null) {
                        currentMediaController.setEnabled(true);
                        if (mediaCollectionAdapter != null && mediaCollectionAdapter.getCount() == 1 && !mediaPlayer.isPlaying()) {
                            mediaPlayer.start();
                        } else {
                            if (mediaCollectionAdapter == null) {
                                mediaPlayer.start();
                            }
                        }
                        // A timeout of 0 keeps the controller shown until hide, which this
                        // subclass ignores.
                        currentMediaController.show(0);
                        currentMediaController.postInvalidate();
                    }
                }
            });
        }
    }

    /**
     * MediaController normally hides itself on timeout or touch; the empty hide keeps it visible,
     * and close calls the real hide. Because the controller window takes key events, the back key
     * is forwarded to the activity.
     */
    private class AlwaysShownMediaController extends MediaController {
        public AlwaysShownMediaController(Context context) {
            super(context);
        }

        public void hide() {
            //Do nothing code to always keep this visible
        }

        public void close() {
            super.hide();
        }

        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            boolean actionCompleted = false;
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_BACK:
                    activity.onBackPressed();
                    actionCompleted = true;
                    break;
            }
            return actionCompleted ? true : super.dispatchKeyEvent(event);
        }
    }

    /**
     * Closes the controller and drops the reference, so a later call does nothing.
     */
    public void removeMediaController() {
        if (currentMediaController != null) {
            currentMediaController.close();
            currentMediaController = null;
        }
    }

    private void setScreenOrientation(int screenOrientationActivityInfo) {
        // Skips the request when the activity already asks for this orientation.
        if (activity.getRequestedOrientation() != screenOrientationActivityInfo) {
            activity.setRequestedOrientation(screenOrientationActivityInfo);
        }
    }

}
