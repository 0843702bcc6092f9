/*
 * Draws locations of interest as polygons, icons, marker dots and labels over a map view, in a
 * fixed bottom-to-top order. setPOIs takes the lists to show, sorts and splits them under
 * currRedrawThreadLock, then runs setPoiRunnable to sort the always-visible locations into
 * ancestor and off-context lists on the RedrawThread instance. drawLayer calls drawPOIs, which
 * calls RedrawThread.startNewDraw. That call either renders straight onto the passed canvas or
 * hands a RenderInput to a background loop. The loop fills tempLayerBitmap and publishes a copy in
 * the volatile renderResult, which drawPOIs blits under a difference matrix. Icons load on a
 * separate daemon thread into a two-generation cache guarded by that thread object's monitor, and
 * nothing renders until init has run on the start-up thread the constructor launches.
 */
package com.beltavio.android.lbs.views.layers.content;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.PorterDuff.Mode;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import at.ixdavan.bauinf.db.screen.Screen;
import at.ixdavan.bauinf.utils.Coordinate;

import com.beltavio.android.backend.backendAccess.BELTAVIOBackend;
import com.beltavio.android.backend.utils.AndroidPolygon2D;
import com.beltavio.android.backend.utils.AndroidTaskProvider;
import com.beltavio.android.backend.views.ViewTransformation;
import com.beltavio.android.backend.views.layers.LbsLayer;
import com.beltavio.android.lbs.R;
import com.beltavio.android.lbs.activities.BELTAVIOLbsBaseActivity;
import com.beltavio.android.lbs.poi.LocationOfInterest;
import com.beltavio.android.lbs.poi.LoiAreaComparator;
import com.beltavio.android.lbs.poi.ObjectOfInterest;
import com.beltavio.android.lbs.views.LbsViewController;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class POILayer extends View implements LbsLayer {

    private static final String TAG = "POILayer";

    private static final boolean DO_ICON_THINNING = true;

    public static final double POI_COLOR_BRIGHTNESS = 0.7;

    private static final int POI_FILL_ALPHA = 255;

    public static final double ALLOWED_ICON_TO_POLYGON_OVERSIZE_FACTOR = 1.5;

    /**
     * Cast from the constructor's Context; every call back into the hosting activity, such as
     * current poi, floor, lists and redraw requests, goes through it.
     */
    private BELTAVIOLbsBaseActivity lbsController = null;
    /**
     * Cached view controller that supplies the matrices, the scale and the coordinate conversions
     * used while rendering.
     */
    private LbsViewController viewController = null;

    private boolean isVisible = true;

    /**
     * Null until the first setPOIs; it then holds the caller's list itself, not a copy.
     */
    private List<LocationOfInterest> pois = null;

    /**
     * Blur radius for poiShadowPaint; with both offsets at zero the shadow spreads evenly around
     * each polygon.
     */
    private final float SHADOW_RADIUS = 0.7f;
    private final float SHADOW_OFFSET_X = 0;
    private final float SHADOW_OFFSET_Y = 0;
    private final int MAP_POI_ICON_WIDTH =0;


    /**
     * Pixel height passed to every icon load; it stays 0 until the start-up thread sets it to 25
     * dp in pixels, just before init runs.
     */
    private int MAP_POI_ICON_HEIGHT;

    /**
     * Keeps the polygon stroke a fixed share of the visible width: renderImage multiplies it by
     * the visible width in metres, so 200 m visible gives a stroke width of 1.0.
     */
    private final float STROKE_WIDTH_TO_SCREEN_WIDTH_RATIO = 0.005f;

    /**
     * Read from a colour resource in init before poiShadowPaint is built, because setShadowLayer
     * receives the int at that moment and later changes would not reach the paint.
     */
    private int shadowColor = 0;

    /**
     * These paints are created in init and are null until then; renderImage resets the stroke
     * width of several of them whenever the scale changes.
     */
    private Paint poiShadowPaint = null;
    private Paint poiStrokePaint = null;
    private Paint poiUpperHighlightPaint = null;
    private Paint poiFillPaint = null;
    private Paint poiOutlinePaint = null;

    private Paint currentPoiTextPaint = null;
    private Paint currentDebugPoiPaint = null;
    private Paint currentSelectionBackgroundPoiPaint = null;
    private Paint categoryPoiPaint = null;
    private Paint categoryPoiOutlinePaint = null;

    private Paint structurePaint = null;

    private Paint categoryLabelPaint = null;
    private Paint categoryMarkerPaint = null;

    private Paint labelBackgroundPaint = null;

    /**
     * Set in setPOIs when the map is not geo-location based; polygons of border-coloured locations
     * are then drawn with poiTransparentPaint and the list, favourite and offer badges are
     * skipped.
     */
    private boolean hidePolygon = false;

    /**
     * Alpha 0, so a path drawn with it leaves the canvas unchanged; it stands in for the real
     * paint when a polygon is hidden.
     */
    private Paint poiTransparentPaint = null;

    private Bitmap currentLocationPinIconBlack = null;

    private Bitmap currentLocationPinIconOrange = null;

    /**
     * Placeholder that getIconFromLoi returns while an icon is queued; renderImage compares
     * against it so the current poi is not drawn with it.
     */
    private Bitmap loadingIcon = null;

    private Bitmap goIntoCategory = null;

    private Bitmap favoriteIcon = null;
    private Bitmap listIcon = null;
    private Bitmap specialOfferIcon = null;

    /**
     * Text sizes in dp until init converts them to pixels in place.
     */
    private int TEXT_SIZE = 14;
    private int TEXT_SIZE_SMALL = 11;

    /**
     * Snapshot of the activity's current poi taken in setPOIs; setPoiRunnable uses its hierarchy
     * level to clip the off-context list.
     */
    private ObjectOfInterest tempCurrentPoi;

    /**
     * Screen-to-local matrix of the latest drawPOIs call, compared with the stored result's input
     * to decide whether a new render is needed.
     */
    private Matrix newMatrix = null;


    /**
     * Created by init and null before it, so setPOIs and any drawing must wait until the backend
     * start-up wait has finished.
     */
    private RedrawThread currRedrawThread = null;
    /**
     * Written by the render thread and by the UI thread through draw, and read by drawPOIs;
     * volatile so each reader sees the latest reference.
     */
    private volatile RenderResult renderResult = null;


    /**
     * Scratch map that the outer getScreenPointFromGlobal fills during
     * preCalculateCurrentScreenPoints; it is emptied again before that method returns.
     */
    private Map<Coordinate, int[]> currentGlobalToScreenPointMap = new HashMap<>();

    /**
     * Icons from the previous generation plus those freshly loaded by the loader thread;
     * getIconFromLoi moves an entry into currentLoiToIconCacheMap on its first use.
     */
    private Map<LocationOfInterest, Bitmap> lastLoiToIconCacheMap = new HashMap<>();
    /**
     * Icons used since the last setPOIs; setPOIs turns a copy of it into lastLoiToIconCacheMap, so
     * an icon survives one further generation without being used.
     */
    private Map<LocationOfInterest, Bitmap> currentLoiToIconCacheMap = new HashMap<>();
    /**
     * Locations whose icons the loader thread still has to fetch; this set and noIconsLois are
     * read and written only inside synchronized (loiIconAsyncLoader) blocks.
     */
    private Set<LocationOfInterest> iconsLoading = new HashSet<>();
    /**
     * Locations whose category gave no icon; getIconFromLoi answers them without queueing them
     * again until setPOIs clears the set.
     */
    private Set<LocationOfInterest> noIconsLois = new HashSet<>();
    /**
     * Screen points of the always-visible, structure and infrastructure locations, saved before
     * the points of the current pois are added.
     */
    private Map<Coordinate, int[]> alwaysGlobalToScreenPointMap = null;

    /**
     * The always-visible list from the last setPOIs; setPoiRunnable reads it to build the ancestor
     * and off-context lists.
     */
    private List<LocationOfInterest> tempAlwaysVisiblePois = null;

    /**
     * Taken around the list swaps in setPOIs, the input handover between startNewDraw and run, and
     * each whole renderImage call. It is reentrant because setPOIs still holds it when
     * setPoiRunnable locks it again.
     */
    private final ReentrantLock currRedrawThreadLock = new ReentrantLock();


    /**
     * Called from setPOIs, which clears the target lists just before; it appends to them, so
     * running it without that clearing would add duplicate entries.
     */
    private Runnable setPoiRunnable = new Runnable() {
        @Override
        public void run() {
            currRedrawThreadLock.lock();
            try {
                // Fills lists currentAncestorAlwaysVisiblePois, offContextAncestorAlwaysVisiblePois based on the lists "pois" and "tempAlwaysVisiblePois"
                final Set<LocationOfInterest> currentPoiSet = new HashSet<>(pois);
                // Makes sure each extra location enters the ancestor list at most once, even when
                // several current pois descend from its category.
                Set<LocationOfInterest> foundAncestor = new HashSet<>();
                // Deepest hierarchy level among the ancestors found; only ancestors at this level
                // survive the filter below.
                int maxHierarchyLevel = 0;
                for (LocationOfInterest currentExtraLoi : tempAlwaysVisiblePois) {
                    ObjectOfInterest currentExtraCategory = currentExtraLoi.getObjectOfInterestCategory();
                    // Infrastructure, structure locations and locations already among the current
                    // pois are left out here, since they reach the canvas through other lists.
                    if (!currentExtraCategory.isInfrastructure() && !currentExtraCategory.isStructure() && !currentPoiSet.contains(currentExtraLoi)) {
                        boolean added = false;

                        // Each current poi is compared with the extra location; a match in either
                        // direction marks it as in context.
                        for (LocationOfInterest currentPoiLoi : currentPoiSet) {
                            ObjectOfInterest currentPoiCategory = currentPoiLoi.getObjectOfInterestCategory();
                            // An extra location below a current category counts as placed but
                            // joins no list, so it is neither an ancestor nor off-context.
                            if (currentExtraCategory.isDescendentOf(currentPoiCategory.getDbCategory())) {
                                added = true;
                            } else if (currentPoiCategory.isDescendentOf(currentExtraCategory.getDbCategory())) {
                                // add returns false once the location is recorded, so later
                                // matches for the same location change nothing.
                                if (foundAncestor.add(currentExtraLoi)) {
                                    added = currRedrawThread.currentAncestorAlwaysVisiblePois.add(currentExtraLoi);
                                    maxHierarchyLevel = Math.max(currentExtraCategory.getHierarchyLevel(), maxHierarchyLevel);
                                }
                            }

                        }
                        // Locations related to no current poi go to the off-context list.
                        if (!added) {
                            currRedrawThread.offContextAncestorAlwaysVisiblePois.add(currentExtraLoi);
                        }

                    }
                }

                // Example: ancestors at hierarchy levels 1, 2 and 2 give maxHierarchyLevel 2, so
                // only the two at level 2 are kept.
                if (currRedrawThread.currentAncestorAlwaysVisiblePois.size()> 0) {
                    // Filter away all pois, that are of lower hierarchy level than others!
                    int ancestorSize = currRedrawThread.currentAncestorAlwaysVisiblePois.size();
                    List<LocationOfInterest> filteredAncestoralPois = new ArrayList<>();
                    for (int i = 0; i < ancestorSize; i++) {
                        LocationOfInterest currentLoi = currRedrawThread.currentAncestorAlwaysVisiblePois.get(i);
                        ObjectOfInterest category = currentLoi.getObjectOfInterestCategory();
                        int hierarchyLevel = category.getHierarchyLevel();
                        if (hierarchyLevel == maxHierarchyLevel) {
                            filteredAncestoralPois.add(currentLoi);
                        }
                    }
                    currRedrawThread.currentAncestorAlwaysVisiblePois = filteredAncestoralPois;
                }

                // Keeps the two lists disjoint, so no location is drawn through both.
                currRedrawThread.offContextAncestorAlwaysVisiblePois.removeAll(currRedrawThread.currentAncestorAlwaysVisiblePois);

                int offContextLoiCount = currRedrawThread.offContextAncestorAlwaysVisiblePois.size();
                if (offContextLoiCount > 0) {
                    // Levels are compared with the current poi's level; the list is still in input
                    // order here, because sorting happens afterwards.
                    int parentHierarchyLevel = tempCurrentPoi.getHierarchyLevel();
                    // Defaults to the last index, so the whole list is kept when no entry
                    // qualifies.
                    int clipPosition = offContextLoiCount - 1;
                    int currentHierarchyLevel = -1;

                    outerLoop:
                    for (int i = 0; i < offContextLoiCount; i++) {
                        LocationOfInterest currentOffContextLoi = currRedrawThread.offContextAncestorAlwaysVisiblePois.get(i);
                        ObjectOfInterest currentOffContextPoi = currentOffContextLoi.getObjectOfInterestCategory();
                        int currentOffContextHierarchyLevel = currentOffContextPoi.getHierarchyLevel();
                        // Only the first entry of each run of equal levels is tested. Example:
                        // current level 2 and levels [1, 1, 3, 3] stop at index 2, and subList(0,
                        // 3) keeps three entries, including the first one deeper than the current
                        // poi.
                        if (currentOffContextHierarchyLevel != currentHierarchyLevel) {
                            if (currentOffContextHierarchyLevel > parentHierarchyLevel) {
                                clipPosition = i;
                                break outerLoop;
                            }
                            currentHierarchyLevel = currentOffContextHierarchyLevel;
                        }
                    }

                    currRedrawThread.offContextAncestorAlwaysVisiblePois = new ArrayList<>(currRedrawThread.offContextAncestorAlwaysVisiblePois.subList(0, clipPosition+1));
                }

                // Both lists are ordered by LoiAreaComparator, and this order becomes their draw
                // order in renderImage.
                LoiAreaComparator areaComparator = new LoiAreaComparator();
                Collections.sort(currRedrawThread.offContextAncestorAlwaysVisiblePois, areaComparator);
                Collections.sort(currRedrawThread.currentAncestorAlwaysVisiblePois, areaComparator);

            } finally {

                currRedrawThreadLock.unlock();
                // The log is written after this unlock, but setPOIs still holds the lock here, so
                // the lists cannot change while they are printed.
                if (AndroidTaskProvider.isInstalledApplicationDebuggable()) {
                    printAllUsedLois();
                }
            }
        }
    };


    /**
     * Started in the constructor; it sleeps on its own monitor until getIconFromLoi queues a
     * location and calls notifyAll, then loads one icon at a time.
     */
    private Thread loiIconAsyncLoader = new Thread(new Runnable() {
        // Minimum spacing between the redraw requests posted after icons arrive.
        private final int MIN_UPDATE_INTERVAL_ms = 300;
        // Time before which no further redraw is posted; touched only inside the synchronized
        // block.
        private long nextUpdateTime = 0;

        @Override
        public void run() {
            while (true) {
                LocationOfInterest loiToLoad = null;

                synchronized (loiIconAsyncLoader) {
                    // The loop guards against spurious wake-ups; an interrupt is printed and the
                    // wait resumes.
                    while (iconsLoading.size() == 0) {
                        try {
                            loiIconAsyncLoader.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    // Takes any queued location, since the set has no order; it stays in
                    // iconsLoading until loaded, so getIconFromLoi does not queue it twice
                    // meanwhile.
                    loiToLoad = iconsLoading.iterator().next();
                }

                // The icon is fetched outside the monitor, so drawing threads calling
                // getIconFromLoi are not blocked by a slow load.
                ObjectOfInterest objectOfInterestCategory = loiToLoad.getObjectOfInterestCategory();
                Bitmap bitmap = null;
                if (objectOfInterestCategory != null) {
                    bitmap = objectOfInterestCategory.getIcon(0, MAP_POI_ICON_HEIGHT);
                }

                synchronized (loiIconAsyncLoader) {
                    // A null result, including a location without a category, is remembered so
                    // getIconFromLoi stops requesting it.
                    if (bitmap == null) {
                        noIconsLois.add(loiToLoad);
                    } else {
                        // New icons go into the previous-generation map; getIconFromLoi promotes
                        // them to the current map on first use.
                        lastLoiToIconCacheMap.put(loiToLoad, bitmap);

                    }
                    iconsLoading.remove(loiToLoad);
                    long now = System.currentTimeMillis();
                    // Example: a load finishing at t=0 posts a redraw 300 ms later and sets
                    // nextUpdateTime to 300; loads finishing before t=300 post nothing and rely on
                    // that pending redraw.
                    if (nextUpdateTime < now) {
                    // post refresh map, but delayed to prevent too many redraws
                        lbsController.getViewController().postInvalidateDelayed(MIN_UPDATE_INTERVAL_ms);
                        nextUpdateTime = now + MIN_UPDATE_INTERVAL_ms;
                    }
                }
            }
        }
    });

    /**
     * The context must be an BELTAVIOLbsBaseActivity, or the cast fails. init runs on a separate
     * thread once the backend reports that initialization finished. Until then currRedrawThread
     * and every Paint are null. If the wait does not end normally, init never runs.
     */
    public POILayer(Context context, AttributeSet attrs) {
        super(context, attrs);

        // provide lbs controller
        lbsController = (BELTAVIOLbsBaseActivity) context;

        //wait for all resources to be loaded!
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean terminatedNormally = BELTAVIOBackend.waitForInitializationFinished();

                if (terminatedNormally) {
                    // Set before init because init passes it to every bitmap load.
                    MAP_POI_ICON_HEIGHT = AndroidTaskProvider.dipsToPixels(25);
                    POILayer.this.init();
                }
            }
        }).start();

        // Async icon loader
        loiIconAsyncLoader.setPriority(Thread.MIN_PRIORITY);
        // Daemon, so the endless loading loop does not keep the VM from exiting.
        loiIconAsyncLoader.setDaemon(true);
        loiIconAsyncLoader.start();
        // Tells the View framework this view has no content of its own; the layer's content is
        // drawn through drawLayer.
        setWillNotDraw(true);
    }

    private void init() {
        // Converted before RedrawThread is created below, because its text scaling constants read
        // these two fields when it is constructed.
        TEXT_SIZE = AndroidTaskProvider.dipsToPixels(TEXT_SIZE);
        TEXT_SIZE_SMALL = AndroidTaskProvider.dipsToPixels(TEXT_SIZE_SMALL);


        // Creating it here makes setPOIs and drawPOIs usable, since both dereference this
        // instance.
        currRedrawThread = new RedrawThread();

        currentLocationPinIconOrange = AndroidTaskProvider.getSampledBitmap(R.drawable.location_pin_migros_orange, 0, MAP_POI_ICON_HEIGHT);
        currentLocationPinIconBlack = AndroidTaskProvider.getSampledBitmap(R.drawable.location_pin, 0, MAP_POI_ICON_HEIGHT);

        loadingIcon = AndroidTaskProvider.getSampledBitmap(R.drawable.loading, 0, MAP_POI_ICON_HEIGHT);

        goIntoCategory = AndroidTaskProvider.getSampledBitmap(R.drawable.go_down_arrow, 0, MAP_POI_ICON_HEIGHT);

        favoriteIcon = AndroidTaskProvider.getSampledBitmap(R.drawable.category_favorite, 0, MAP_POI_ICON_HEIGHT);
        listIcon = AndroidTaskProvider.getSampledBitmap(R.drawable.category_my_list, 0, MAP_POI_ICON_HEIGHT);
        specialOfferIcon = AndroidTaskProvider.getSampledBitmap(R.drawable.category_offers, 0, MAP_POI_ICON_HEIGHT);

        shadowColor = AndroidTaskProvider.getColorResource(R.color.shadow_color);


        this.currentDebugPoiPaint = new Paint();
        this.currentDebugPoiPaint.setColor(AndroidTaskProvider.getColorResource(R.color.red));
        this.currentDebugPoiPaint.setStyle(Style.FILL);
        this.currentDebugPoiPaint.setAntiAlias(false);
        this.currentDebugPoiPaint.setAlpha(80);

        this.currentSelectionBackgroundPoiPaint = new Paint();
        this.currentSelectionBackgroundPoiPaint.setColor(AndroidTaskProvider.getColorResource(R.color.white));
        this.currentSelectionBackgroundPoiPaint.setStyle(Style.FILL);
        this.currentSelectionBackgroundPoiPaint.setAntiAlias(false);
        this.currentSelectionBackgroundPoiPaint.setTextSize(TEXT_SIZE);

        this.poiFillPaint = new Paint();
        this.poiFillPaint.setColor(Color.BLACK);
        this.poiFillPaint.setStyle(Style.FILL);
        this.poiFillPaint.setTextSize(TEXT_SIZE);

        this.poiOutlinePaint = new Paint();
        this.poiOutlinePaint.setColor(Color.GRAY);
        this.poiOutlinePaint.setStyle(Style.STROKE);
        this.poiOutlinePaint.setAntiAlias(true);
        // The 0.3 widths here hold only until the first render, which replaces them with a width
        // derived from the visible map width.
        this.poiOutlinePaint.setStrokeWidth(0.3f);
        this.poiOutlinePaint.setStrokeMiter(360);

        this.poiStrokePaint = new Paint();
        this.poiStrokePaint.setColor(Color.GRAY);
        this.poiStrokePaint.setStyle(Style.STROKE);
        this.poiStrokePaint.setAntiAlias(true);
        this.poiStrokePaint.setStrokeWidth(0.3f);
        this.poiStrokePaint.setStrokeMiter(360);

        this.poiShadowPaint = new Paint();
        // Used only in the shadow pass, and only for polygons without a border colour.
        this.poiShadowPaint.setShadowLayer(SHADOW_RADIUS, SHADOW_OFFSET_X, SHADOW_OFFSET_Y, this.shadowColor);

        this.poiUpperHighlightPaint = new Paint();
        this.poiUpperHighlightPaint.setStyle(Style.STROKE);
        this.poiUpperHighlightPaint.setStrokeWidth(0.3f);
        this.poiUpperHighlightPaint.setAntiAlias(true);
        this.poiUpperHighlightPaint.setStrokeMiter(360);
        // Its colour also becomes the frame colour when a border-coloured location is drawn in the
        // fill pass.
        this.poiUpperHighlightPaint.setColor(AndroidTaskProvider.getColorResource(R.color.notice_color));

        this.categoryPoiPaint = new Paint();
        this.categoryPoiPaint.setColor(AndroidTaskProvider.getColorResource(R.color.gray));
        this.categoryPoiPaint.setStyle(Style.FILL);
        this.categoryPoiPaint.setTextSize(TEXT_SIZE);

        this.categoryPoiOutlinePaint = new Paint();
        // Copies the category fill colour so outlined and filled off-context categories match.
        this.categoryPoiOutlinePaint.setColor(this.categoryPoiPaint.getColor());
        this.categoryPoiOutlinePaint.setStyle(Style.STROKE);
        this.categoryPoiOutlinePaint.setTextSize(TEXT_SIZE);

        this.currentPoiTextPaint = new Paint();
        this.currentPoiTextPaint.setColor(Color.BLACK);
        this.currentPoiTextPaint.setStyle(Style.FILL);
        this.currentPoiTextPaint.setTextSize(TEXT_SIZE);
        this.currentPoiTextPaint.setAntiAlias(true);

        this.structurePaint = new Paint();
        this.structurePaint.setColor(Color.LTGRAY);
        this.structurePaint.setStyle(Style.FILL);
        this.structurePaint.setAntiAlias(false);

        this.categoryLabelPaint = new Paint();
        this.categoryLabelPaint.setColor(Color.DKGRAY);
        this.categoryLabelPaint.setStyle(Style.FILL);
        this.categoryLabelPaint.setAntiAlias(true);

        this.categoryMarkerPaint = new Paint();
        this.categoryMarkerPaint.setColor(Color.DKGRAY);
        this.categoryMarkerPaint.setStyle(Style.FILL);
        this.categoryMarkerPaint.setAntiAlias(true);

        this.labelBackgroundPaint = new Paint();
        this.labelBackgroundPaint.setColor(Color.WHITE);
        this.labelBackgroundPaint.setStyle(Style.FILL);
        // Half-transparent white behind ordinary labels and badges; the current poi uses the
        // opaque selection paint instead.
        this.labelBackgroundPaint.setAlpha(150);

        this.poiTransparentPaint = new Paint();
        // Used in place of the regular paint when hidePolygon hides a border-coloured polygon.
        this.poiTransparentPaint.setAlpha(0);

    }

    @Override
    public void drawLayer(Canvas canvas) {


        // Fetched on first draw, because the activity may not provide a view controller yet when
        // the layer is constructed.
        if (viewController == null) {
            viewController = lbsController.getViewController();
        }

        // pois stays null until setPOIs runs, and setPOIs needs init to have created
        // currRedrawThread, so past this check drawPOIs can rely on it; nothing is drawn while the
        // full list covers the map.
        if (viewController == null || pois == null || viewController.isFullListVisible()) {
            return;
        }

        drawPOIs(canvas);

    }


    private void drawPOIs(Canvas canvas) {

        // The current screen-to-local matrix serves both as the key for reusing a result and as
        // the render transform.
        this.newMatrix = ViewTransformation.convertMatrix3x3ToMatrix(viewController.getMatrixScreenToLocal());


        // A new render is requested when there is no result, when the stored result's usedCanvas
        // is set, or when the view matrix differs from the one that result was rendered for.
        if (renderResult == null || renderResult.usedCanvas != null || !this.newMatrix.equals(renderResult.input.origTransform)) {
            //draw temporary Map and check in another thread for updates
            currRedrawThread.startNewDraw(this.newMatrix, canvas);
        }

        //check if there is a rendered Image
        if (renderResult != null) {
            if (renderResult.image != null) {
                // Combining the current matrix with the stored inverted transform moves an image
                // rendered for an older view to match the current pan and zoom until a fresh image
                // arrives.
                Matrix diffMatrix = new Matrix(this.newMatrix);
                diffMatrix.preConcat(renderResult.usedTxInverted);

                // draw last saved Transformation inverse to the current Diff.
                canvas.drawBitmap(renderResult.image, diffMatrix, null);
            }

        }

    }

    /**
     * Called from startNewDraw while the lock is held; the returned map is what the render thread
     * adopts with the next input. Only the outer scratch field is touched, and it ends empty
     * again.
     */
    private Map<Coordinate, int[]> preCalculateCurrentScreenPoints() {
        currentGlobalToScreenPointMap = new HashMap<>();
        Screen currentScreen = lbsController.getCurrentScreen();
        {
            // Always-visible, structure and infrastructure points come first and are saved on
            // their own.
            preCalculateScreenPoints(LocationOfInterest.getAlwaysVisiblePois(currentScreen));
            preCalculateScreenPoints(LocationOfInterest.getStructurePois(currentScreen));
            preCalculateScreenPoints(LocationOfInterest.getInfrastructurePois(currentScreen));
        }
        // save always global to screen points;
        alwaysGlobalToScreenPointMap = currentGlobalToScreenPointMap;

        // The copy leaves the saved map untouched while the current pois' points are added.
        currentGlobalToScreenPointMap = new HashMap<>(alwaysGlobalToScreenPointMap);
        preCalculateScreenPoints(this.pois);

        Map<Coordinate, int[]> result = currentGlobalToScreenPointMap;
        // Reset so later calls to the outer getScreenPointFromGlobal start from an empty map.
        currentGlobalToScreenPointMap = new HashMap<>();
        return result;
    }

    /**
     * This is used to set and pre calculate global points, that are later able to be set on getScreenPointFromGlobal() calls
     */
    private void preCalculateScreenPoints(Collection<LocationOfInterest> loisToProcess) {
        // Each location contributes its centre and its icon position; the points land in
        // currentGlobalToScreenPointMap as a side effect.
        for (LocationOfInterest currentLoi : loisToProcess) {
            getScreenPointFromGlobal(currentLoi.getCenterPosition());
            getScreenPointFromGlobal(currentLoi.getIconGlobalPosition());
        }
    }

    /**
     * Gets a screen point from given global point, that is pre calculated or if that is not cached prior, it is calculated on place
     */
    private int[] getScreenPointFromGlobal(Coordinate globalPosition) {
        // Coordinate is the HashMap key, so a hit depends on its equals and hashCode; a miss
        // converts through the view controller and stores the result.
        int[] screenPoints = currentGlobalToScreenPointMap.get(globalPosition);
        if (screenPoints == null) {
            screenPoints = viewController.getScreenPointFromGlobalPosition(globalPosition);
            currentGlobalToScreenPointMap.put(globalPosition, screenPoints);
        }
        return screenPoints;
    }

    /**
     * Looks in the current generation, then the previous one, then asks the loader thread. Returns
     * a real icon, loadingIcon while one is queued, or, for locations known to have none, the
     * black pin when it belongs to the current poi and null otherwise.
     */
    private Bitmap getIconFromLoi(LocationOfInterest loi) {
        Bitmap bitmap = currentLoiToIconCacheMap.get(loi);
        if (bitmap == null) {
            bitmap = lastLoiToIconCacheMap.get(loi);
            if (bitmap == null) {
                synchronized (loiIconAsyncLoader) {
                    if (noIconsLois.contains(loi)) {
                        if (lbsController.getCurrentPoi().hasLocation(loi)) {
                            return currentLocationPinIconBlack;
                        }
                        // Null makes drawIconAndMarker fall back to a label and marker.
                        return null;
                    }
                    // The contains check keeps one queue entry per location, so the loader is
                    // woken only for new requests.
                    if (!iconsLoading.contains(loi)) {
                        iconsLoading.add(loi);
                        loiIconAsyncLoader.notifyAll();
                    }
                }
                // The placeholder is drawn for now; after loading, the loader's delayed invalidate
                // leads to a redraw that finds the real icon.
                return loadingIcon;
            } else {
                synchronized (loiIconAsyncLoader) {
                    // Promotion to the current generation lets the icon survive the next setPOIs.
                    lastLoiToIconCacheMap.remove(loi);
                    currentLoiToIconCacheMap.put(loi, bitmap);
                    return bitmap;
                }
            }
        } else {
            return bitmap;
        }
    }

    /**
     * Sets POIs to show and finds the correct hierarchy position of the current map.
     */
    public void setPOIs(final List<LocationOfInterest> interestingLois, final List<LocationOfInterest> tempAlwaysVisiblePois, final List<LocationOfInterest> structureLoiList, List<LocationOfInterest> backgroundImageLois) {
        // Takes the lock so the lists are not swapped while a render reads them; must only be
        // called after init, since it dereferences currRedrawThread.
        currRedrawThreadLock.lock();
        try {

            pois = interestingLois;

            // The icon cache turns over one generation: icons used since the last call become the
            // previous generation, the current map starts empty, and pending loads and no-icon
            // records are dropped.
            synchronized (loiIconAsyncLoader) {
                lastLoiToIconCacheMap.clear();
                lastLoiToIconCacheMap = new HashMap<>(currentLoiToIconCacheMap);
                currentLoiToIconCacheMap.clear();
                iconsLoading.clear();
                noIconsLois.clear();
            }

            currRedrawThread.currentBackgroundImagePois.clear();
            currRedrawThread.currentBottomStructurePois.clear();
            currRedrawThread.currentTopStructurePois.clear();
            currRedrawThread.currentAncestorAlwaysVisiblePois.clear();
            currRedrawThread.offContextAncestorAlwaysVisiblePois.clear();
            // visibleOnScreenPois is emptied here; renderImage only adds to it.
            currRedrawThread.visibleOnScreenPois.clear();

            // A copy, so sorting by area does not reorder the caller's list; this order is the
            // draw order of the current pois' polygons and icons.
            currRedrawThread.currentLois = new ArrayList<>(interestingLois);
            // The caller's list itself is kept here, not a copy.
            currRedrawThread.currentBackgroundImagePois = backgroundImageLois;

            LoiAreaComparator areaComparator = new LoiAreaComparator();
            Collections.sort(currRedrawThread.currentLois, areaComparator);

            // Separating structure elements
            for (LocationOfInterest structureLoi : structureLoiList) {
                // Top structures are drawn above the current pois and bottom structures below
                // them.
                if (structureLoi.isTopStructure()) {
                    currRedrawThread.currentTopStructurePois.add(structureLoi);
                } else {
                    currRedrawThread.currentBottomStructurePois.add(structureLoi);
                }
            }

            this.tempAlwaysVisiblePois = tempAlwaysVisiblePois;
            tempCurrentPoi = lbsController.getCurrentPoi();

            // Read once per call, so a change of map type takes effect at the next setPOIs.
            hidePolygon = !this.lbsController.isGeoLocationBasedMap();
            // Runs on the calling thread; the lock is already held and is re-entered inside.
            setPoiRunnable.run();
        } finally {
            currRedrawThreadLock.unlock();
        }
    }


    /**
     * Debug dump of each list filled by setPOIs and setPoiRunnable, one labelled block per list,
     * written as a single log entry.
     */
    private void printAllUsedLois() {
        StringBuilder debugOutText = new StringBuilder("### BEGIN Current Lois:\n");
        for (LocationOfInterest currentLoi : currRedrawThread.currentLois) {
            debugOutText.append(currentLoi.getLabel() + ", ");
        }
        debugOutText.append("### END Current Lois\n");
        debugOutText.append("### BEGIN Current Bottom Structure Lois:\n");
        for (LocationOfInterest currentLoi : currRedrawThread.currentBottomStructurePois) {
            debugOutText.append(currentLoi.getLabel() + ", ");
        }
        debugOutText.append("### END Current Bottom Structure Lois\n");
        debugOutText.append("### BEGIN Current Top Structure Lois:\n");
        for (LocationOfInterest currentLoi : currRedrawThread.currentTopStructurePois) {
            debugOutText.append(currentLoi.getLabel() + ", ");
        }
        debugOutText.append("### END Current Top Structure Lois\n");
        debugOutText.append("### BEGIN Current AncestorAlwaysVisible Lois:\n");
        for (LocationOfInterest currentLoi : currRedrawThread.currentAncestorAlwaysVisiblePois) {
            debugOutText.append(currentLoi.getLabel() + ", ");
        }
        debugOutText.append("### END Current AncestorAlwaysVisible Lois\n");
        debugOutText.append("### BEGIN Current OffContextAncestorAlwaysVisible Lois:\n");
        for (LocationOfInterest currentLoi : currRedrawThread.offContextAncestorAlwaysVisiblePois) {
            debugOutText.append(currentLoi.getLabel() + ", ");
        }
        debugOutText.append("### END Current OffContextAncestorAlwaysVisible Lois\n");
        debugOutText.append("### BEGIN Current Background Image Lois:\n");
        for (LocationOfInterest currentLoi : currRedrawThread.currentBackgroundImagePois) {
            debugOutText.append(currentLoi.getLabel() + ", ");
        }
        debugOutText.append("### END Current Background Image Lois\n");
        Log.d(TAG, debugOutText.toString());
    }

    /**
     * Centres an image on a screen point; nothing is drawn when the centre lies outside the
     * canvas, even if part of the image would show.
     */
    private void drawBackgroundImagePoiIcon(int xCenter, int yCenter, Bitmap icon, Canvas canvas) {
        if (xCenter < 0 || xCenter > canvas.getWidth()
                || yCenter < 0 || yCenter > canvas.getHeight()) {
            return;
        }
        int iconWidth = 0;
        int iconHeight = 0;
        int offsetLeft = 0;
        int offsetTop = 0;


        if (icon != null) {
            iconWidth = icon.getWidth() / 2;
            iconHeight = icon.getHeight() / 2;
            offsetLeft = xCenter - iconWidth;
            offsetTop = yCenter - iconHeight;
        }


        // The halved integer height is 0 for an image 1 pixel high, so such an image is not drawn;
        // a null image is skipped the same way.
        if (iconHeight > 0) {
            canvas.drawBitmap(icon, offsetLeft, offsetTop, null);
        }
    }


    @Override
    public boolean setVisible(boolean visible) {
        isVisible = visible;
        return visible;
    }

    @Override
    public boolean isVisible() {
        return isVisible;
    }


    /**
     * Holds the render state and runs the render loop on its own daemon thread; the same instance
     * also serves synchronous draws from the UI thread.
     */
    private class RedrawThread implements Runnable {

        /**
         * Used as the age below which a running render is restarted and as the poll timeout of the
         * idle render loop.
         */
        final int MAX_REDRAW_TIME_INTERVAL_ms = 70;
        /**
         * Latest requested input; written by startNewDraw and adopted by run, both under
         * currRedrawThreadLock.
         */
        private RenderInput nextRenderInput = null;

        /**
         * Set by startNewDraw; renderImage checks it between drawing steps and returns false once
         * it is set.
         */
        private boolean abortCurrent = false;
        /**
         * True from adopting a new input in run until that draw returns.
         */
        private boolean isRunning = false;

        /**
         * Canvas of the render in progress; helpers such as drawMarker draw on it directly.
         */
        private Canvas layerCanvas = null;

        /**
         * The poi that screen points were last precomputed for; a different current poi triggers a
         * new precomputation in startNewDraw.
         */
        private ObjectOfInterest currentPoi = null;



        private List<LocationOfInterest> currentLois = new ArrayList<>();
        private List<LocationOfInterest> currentAncestorAlwaysVisiblePois = new ArrayList<>();
        private List<LocationOfInterest> currentDescendentAlwaysVisiblePois = new ArrayList<>();
        private List<LocationOfInterest> offContextAncestorAlwaysVisiblePois = new ArrayList<>();
        private List<LocationOfInterest> categoryDescendentAlwaysVisiblePois = new ArrayList<>();
        private List<LocationOfInterest> currentBackgroundImagePois = new ArrayList<>();
        private List<LocationOfInterest> currentBottomStructurePois = new ArrayList<>();
        private List<LocationOfInterest> currentTopStructurePois = new ArrayList<>();
        /**
         * Locations whose polygon was drawn on screen and which are neither structures nor
         * icon-fill areas; only these get icons or labels, and the set goes to the activity at the
         * end of each completed render.
         */
        public Set<LocationOfInterest> visibleOnScreenPois = new HashSet<>();
        /**
         * Infrastructure locations whose polygons were drawn in this render; their icons are
         * placed first, so they win collisions.
         */
        private List<LocationOfInterest> infrastructurePoisToDraw = new ArrayList<>();

        /**
         * Point cache of the render in progress; replaced by nextGlobalToScreenPointMap when run
         * adopts a new input and cleared before each synchronous draw.
         */
        private Map<Coordinate, int[]> currentGlobalToScreenPointMap = new HashMap<>();
        private Map<Coordinate, int[]> nextGlobalToScreenPointMap = new HashMap<>();

        /**
         * Screen rectangles already taken by icons and labels in this render, in drawing order;
         * cleared at the start of each render.
         */
        private List<Rect> presentBoundsList = new ArrayList<>();
        private double lastBoundsCalculationScale = 0.0;

        /**
         * Size of tempLayerBitmap, so it is reallocated only when the requested size changes.
         */
        private int lastWidth = -1;
        private int lastHeight = -1;
        private Bitmap tempLayerBitmap = null;


        /**
         * Between a visible width of 180 m and 300 m, marker text size and text offset scale
         * linearly; outside that band they use fixed values.
         */
        private final int SCALING_MIN_SCREEN_WIDTH_THRESHOLD_m = 180;
        private final int SCALING_MAX_SCREEN_WIDTH_THRESHOLD_m = 300;
        /**
         * 300 - 180 = 120 m.
         */
        private final int SCALING_SCREEN_WIDTH_m = SCALING_MAX_SCREEN_WIDTH_THRESHOLD_m - SCALING_MIN_SCREEN_WIDTH_THRESHOLD_m;
        private final int TEXT_TO_POINT_OFFSET_SMALL_m = 25;
        private final int TEXT_TO_POINT_OFFSET_m = 38;
        /**
         * 25 - 38 = -13, so the offset shrinks as the view widens.
         */
        private final double TEXT_TO_POINT_SCALING_LENGTH_m= TEXT_TO_POINT_OFFSET_SMALL_m - TEXT_TO_POINT_OFFSET_m;
        /**
         * -13 / 120, about -0.108 per metre of visible width.
         */
        private final double TEXT_TO_POINT_SCALING_FACTOR = TEXT_TO_POINT_SCALING_LENGTH_m / SCALING_SCREEN_WIDTH_m;
        private final float LABEL_BOUNDING_STRETCH_FACTOR = 1.2f;
        /**
         * Difference of the two pixel text sizes. Example: 28 and 22 pixels give 6, and a factor
         * of 6 / 120 = 0.05 pixels per metre.
         */
        private final double TEXT_SIZE_SCALING_LENGTH = POILayer.this.TEXT_SIZE - POILayer.this.TEXT_SIZE_SMALL;
        private final double TEXT_SIZE_SCALING_FACTOR = TEXT_SIZE_SCALING_LENGTH / SCALING_SCREEN_WIDTH_m;
        private final int SCALING_MIN_WIDTH_THRESHOLD_m = 50;
        /**
         * Integer.MAX_VALUE, so the width cut-off tests pass for any visible width below it.
         */
        private final int VISIBILITY_CUT_OFF_MAX_WIDTH_THRESHOLD_m = Integer.MAX_VALUE;
        /**
         * Marker alpha falls linearly with visible width up to this value.
         */
        private final int MARKER_VISIBILITY_CUT_OFF_MAX_WIDTH_THRESHOLD_m = 270;
        private final int LABEL_CIRCLE_RADIUS = 5;
        private final int LABEL_CIRCLE_RADIUS_SMALL = 3;
        private final float MARKER_MAX_ALPHA = 250;
        private final int MARKER_SCALING_ALPHA = 1;
        private final boolean SHOW_ICONS_ONLY = true;

        private int currentLabelCircleRadius;
        private int currentTextToPointOffset;

        /**
         * Starts at -1 so the first render computes the width, metres per pixel and stroke widths.
         */
        private double oldScale = -1.0;
        private double screenWidthInMeter = -1.0;
        private double currentMeterPerPixel = 0.0;

        private float currentStrokeWidth = 0.5f;



        /**
         * SynchronousQueue has no capacity. offer hands over only while the render thread waits in poll.
         */
        private SynchronousQueue<Boolean> availableData = new SynchronousQueue<Boolean>();
        /**
         * Set true by run; startNewDraw starts a render thread only while it is false.
         */
        private boolean asyncThreadRuns = false;


        /**
         * Chooses between drawing at once on the passed canvas and feeding the background loop,
         * based on the size the RenderInput reports.
         */
        public void startNewDraw(Matrix matrix, Canvas canvas) {

            int bitmapWidth = canvas.getWidth();
            int bitmapHeight = canvas.getHeight();

            // The last argument is 1 once a layer bitmap exists and 2 before that; the size fields
            // of the result decide the path below.
            RenderInput renderInput = new RenderInput(bitmapWidth, bitmapHeight, matrix, canvas.getMatrix(), tempLayerBitmap != null ? 1 : 2);

            // The background path is taken only when the input asks for a bitmap larger than the
            // canvas in either dimension.
            boolean expandingCanvas = renderInput.bitmapHeight > bitmapHeight || renderInput.bitmapWidth > bitmapWidth;

            if (expandingCanvas) {
                if (!asyncThreadRuns) {
                    Thread renderThread = new Thread(currRedrawThread, "Redraw Thread");
                    renderThread.setDaemon(true);
                    renderThread.start();

                }

                // The bitmap is reallocated only on a size change; the old reference is dropped
                // and a collection requested before the new allocation.
                if (lastWidth != renderInput.bitmapWidth || lastHeight != renderInput.bitmapHeight) {
                    tempLayerBitmap = null;
                    Runtime.getRuntime().gc();
                    Thread.yield();
                    Log.i(TAG, "free mem: " + ((double)Runtime.getRuntime().freeMemory()) / Math.pow(2, 20) + "  avail mem " + ((double)Runtime.getRuntime().totalMemory()) / Math.pow(2, 20));
                    tempLayerBitmap = Bitmap.createBitmap(renderInput.bitmapWidth, renderInput.bitmapHeight, RenderInput.BITMAP_CONFIG);
                    Log.i(TAG, "free mem: " + ((double)Runtime.getRuntime().freeMemory()) / Math.pow(2, 20) + "  avail mem " + ((double)Runtime.getRuntime().totalMemory()) / Math.pow(2, 20));
                    Log.i(TAG, "created new Bitmap " + renderInput.bitmapWidth + "x" + renderInput.bitmapHeight);
                    lastWidth = renderInput.bitmapWidth;
                    lastHeight = renderInput.bitmapHeight;
                }
            }

            if (!expandingCanvas) {
                // A synchronous draw starts with no cached points, so each point is converted for
                // the current view.
                currentGlobalToScreenPointMap.clear();
                draw(renderInput, canvas);
            } else {

                // renderImage holds this lock for a whole render, so this waits until a running
                // background render has returned.
                currRedrawThreadLock.lock();
                try {

                    // An input equal to the pending one is ignored, so repeated draws of an
                    // unchanged view queue no work.
                    if (nextRenderInput == null || !nextRenderInput.equals(renderInput)) {

                        // Restart rendering unless a render is running and the last result is older than MAX_REDRAW_TIME_INTERVAL_ms
                        nextRenderInput = renderInput;
                        // Left empty when nothing is precomputed below, so the render thread fills
                        // it on demand.
                        nextGlobalToScreenPointMap = new HashMap<>();
                        long now = System.currentTimeMillis();
                        // Example: a result created at t=1000 lets requests up to t=1070 set
                        // abortCurrent and offer work; at t=1100 with isRunning set they only
                        // replace nextRenderInput, which run adopts on its next pass.
                        if (!isRunning || renderResult == null
                                || renderResult.created + MAX_REDRAW_TIME_INTERVAL_ms >= now) {
                            abortCurrent = true;

                            ObjectOfInterest newPoi = lbsController.getCurrentPoi();

                            // Screen points are computed ahead of time only when the current poi
                            // changed. Otherwise the render thread computes them on demand.
                            if (currentPoi == null || !currentPoi.equals(newPoi)) {
                                nextGlobalToScreenPointMap = preCalculateCurrentScreenPoints();
                                currentPoi = newPoi;
                            }

                            // Wakes the render thread if it waits for data. A busy thread picks
                            // up nextRenderInput when it next checks for work.
                            availableData.offer(true);
                        }
                    }
                } finally {
                    currRedrawThreadLock.unlock();
                }
            }
        }

        /**
         * Background render loop. It takes the newest input under the lock, renders it, then
         * waits up to MAX_REDRAW_TIME_INTERVAL_ms for startNewDraw to hand over more work.
         */
        @Override
        public void run() {
            asyncThreadRuns = true;

            RenderInput currentRenderInput = null;

            while (true) {
                currRedrawThreadLock.lock();
                try {
                    // Reference comparison: a new input object replaces the current one and brings
                    // its precomputed point map along.
                    RenderInput newRenderInput = nextRenderInput;
                    if (currentRenderInput != newRenderInput) {
                        currentGlobalToScreenPointMap = nextGlobalToScreenPointMap;
                        currentRenderInput = newRenderInput;
                        // Clearing abortCurrent here lets the new render run to its end unless
                        // another request arrives.
                        abortCurrent = false;
                        isRunning = true;
                    }

                } finally {
                    currRedrawThreadLock.unlock();
                }

                // After a draw isRunning is false, so the next pass either adopts a newer input or
                // waits.
                if (isRunning) {
                    Log.d(TAG, "asynchronous draw");
                    draw(currentRenderInput, null);
                    isRunning = false;
                } else if (!abortCurrent) {
                    try {
                        // peek on a SynchronousQueue returns null, so isRunning is cleared here on
                        // each idle pass.
                        if (this.availableData.peek() == null) {
                            isRunning = false;
                        }
                        // Waits up to 70 ms for an offer from startNewDraw, then loops to check
                        // nextRenderInput again, so a missed offer delays work by at most one
                        // timeout.
                        this.availableData.poll(MAX_REDRAW_TIME_INTERVAL_ms, TimeUnit.MILLISECONDS);
                    } catch (InterruptedException e) {

                    }
                }
            }

        }

        /**
         * @param screenDrawCanvas if null -> asynchronous drawing
         */
        private void draw(RenderInput renderInput, Canvas screenDrawCanvas) {
            // Exceptions are caught and printed, so a failing render does not end the render
            // thread's loop.
            try {
                // A true result only comes from a background render into tempLayerBitmap; the copy
                // lets the next render reuse that bitmap while drawPOIs shows the copy.
                if (renderImage(renderInput.transformationMatrix, renderInput.preDrawCanvasMatrix, tempLayerBitmap, screenDrawCanvas)) {
                    Runtime.getRuntime().gc();
                    Thread.yield();
                    Log.i(TAG, "before copy free mem: " + ((double)Runtime.getRuntime().freeMemory()) / Math.pow(2, 20) + "  avail mem " + ((double)Runtime.getRuntime().totalMemory()) / Math.pow(2, 20));
                    renderResult = new RenderResult(tempLayerBitmap.copy(RenderInput.BITMAP_CONFIG, false), screenDrawCanvas, renderInput);
                    Log.i(TAG, "after copy free mem: " + ((double)Runtime.getRuntime().freeMemory()) / Math.pow(2, 20) + "  avail mem " + ((double)Runtime.getRuntime().totalMemory()) / Math.pow(2, 20));
                    // Asks the activity to redraw so drawPOIs can show the new image.
                    lbsController.drawViews();
                } else if (screenDrawCanvas != null){
                    // Synchronous draws store a result built from the canvas alone.
                    renderResult = new RenderResult(screenDrawCanvas);
                }
            }catch (Exception e) {
                e.printStackTrace();
            }
        }


        /**
         *
         * @param bitmap the bitmap, that should be used, or null if the given canvas is to be used
         * @return true only if the bitmap was rendered completely
         */
        private boolean renderImage(Matrix transformationMatrix, Matrix preDrawMatrix, Bitmap bitmap, Canvas screenDrawingCanvas) {
            // The lock is held for the whole render, so setPOIs cannot swap lists midway.
            currRedrawThreadLock.lock();
            try {

                // Returns false when there is nothing to draw on, as before the first layer bitmap
                // exists.
                if (bitmap == null && screenDrawingCanvas == null) {
                    return false;
                }

                if (screenDrawingCanvas == null) {
                    // A new Canvas wraps the shared bitmap on each render; draw copies the bitmap
                    // only after this returns.
                    layerCanvas = new Canvas(bitmap);
                } else {
                    layerCanvas = screenDrawingCanvas;
                }
                // Background images are placed at screen points, so they are drawn with the matrix
                // the canvas had before drawing.
                layerCanvas.setMatrix(preDrawMatrix);

                infrastructurePoisToDraw.clear();
                presentBoundsList.clear();

                double currentScale = viewController.getAbsScale();

                //initialize values if necessary
                if (oldScale != currentScale) {
                    // Recomputed only when the scale changes; views that keep the scale reuse the
                    // cached width, metres per pixel and stroke widths.
                    screenWidthInMeter = viewController.getVisibleWidthInMeter();
                    oldScale = currentScale;
                    currentMeterPerPixel = viewController.getLengthInMeterFromScreenPixelDistance(1);
                    currentStrokeWidth = (float)screenWidthInMeter * STROKE_WIDTH_TO_SCREEN_WIDTH_RATIO;

                    poiUpperHighlightPaint.setStrokeWidth(currentStrokeWidth);
                    poiOutlinePaint.setStrokeWidth(currentStrokeWidth);
                    poiStrokePaint.setStrokeWidth(currentStrokeWidth);
                    categoryPoiOutlinePaint.setStrokeWidth(currentStrokeWidth);
                }

                if (screenDrawingCanvas == null) {
                    // Only the private bitmap is cleared; a passed screen canvas keeps what is
                    // already on it.
                    layerCanvas.drawColor(Color.TRANSPARENT, Mode.CLEAR);
                }

                // abortCurrent is checked after each step and item below, so a new request ends
                // the render early and returns false; a background render then leaves the previous
                // result in place.
                if (abortCurrent) {
                    return false;
                }

                ObjectOfInterest currentPoi = lbsController.getCurrentPoi();

                for (LocationOfInterest loi : currentBackgroundImagePois) {
                    AndroidPolygon2D androidPolygon2D = loi.getAndroidPolygonLocalXy();
                    // Metres to pixels. Example: a polygon 30 m wide at 0.1 m per pixel gives a
                    // 300-pixel image.
                    int polygonWidthInPixels = (int)(androidPolygon2D.getGeneralBoundsWidth() / (float)currentMeterPerPixel);
                    int polygonHeightInPixels = (int)(androidPolygon2D.getGeneralBoundsHeight() / (float)currentMeterPerPixel);

                    int[] center = getScreenPointFromGlobal(loi.getIconGlobalPosition());
                    int xCenter = center[0];
                    int yCenter = center[1];

                    POILayer.this.drawBackgroundImagePoiIcon(xCenter, yCenter, loi.getBackgroundPoiImage(polygonWidthInPixels, polygonHeightInPixels), layerCanvas);
                    if (abortCurrent) {
                        return false;
                    }
                }

                // Polygons are in local coordinates, so the view transform applies while they are
                // drawn.
                layerCanvas.setMatrix(transformationMatrix);

                // Off-context ancestors are drawn first so all later polygons cover them;
                // locations of the current poi are skipped because it is drawn on top later.
                for (LocationOfInterest currentExtraLoi : offContextAncestorAlwaysVisiblePois) {

                    boolean hasLocation = currentPoi.hasLocation(currentExtraLoi);
                    if (!hasLocation) {
                        Paint paint;
                        // Border-coloured categories use the stroke-style paint, so they appear as
                        // frames instead of filled areas.
                        if (currentExtraLoi.hasBorderColor().booleanValue()) {
                            paint = categoryPoiOutlinePaint;
                        } else{
                            paint = categoryPoiPaint;
                        }
                        drawPoiPolygon(currentExtraLoi, layerCanvas, hasLocation, false, false, paint, true);
                    }
                    if (abortCurrent) {
                        return false;
                    }
                }

                for (LocationOfInterest currentExtraLoi : currentAncestorAlwaysVisiblePois) {
                    boolean hasSameLocation = currentPoi.hasLocation(currentExtraLoi);
                    if (!hasSameLocation) {
                        drawPoiPolygon(currentExtraLoi, layerCanvas, hasSameLocation, false, false, true);
                    }
                    if (abortCurrent) {
                        return false;
                    }
                }
                if (abortCurrent) {
                    return false;
                }

                // White bottom structures use the light grey structure paint; other colours pass
                // null and use the location's own colour.
                for (LocationOfInterest loi: currentBottomStructurePois) {
                    drawPoiPolygon(loi, layerCanvas, false, false, false, loi.getColor() == Color.WHITE ? structurePaint : null, true);
                    if (abortCurrent) {
                        return false;
                    }
                }

                // The parent's locations on the current floor are drawn as plain paths in their
                // own colour, below the current pois.
                ObjectOfInterest currentPoiParent = currentPoi.getParent();
                if (currentPoiParent != null) {
                    drawPoiPolygon(currentPoiParent, layerCanvas, false, false, false, false);
                }

                if (abortCurrent || abortCurrent) {
                    return false;
                }

                // Current pois are drawn in area order, each with a stroke beneath unless it has a
                // border colour, leaving out locations of the current poi.
                for (LocationOfInterest currentLoi : currentLois) {
                    boolean currentLoiIsSamePoi = currentPoi.hasLocation(currentLoi);
                    if (!currentLoiIsSamePoi) {
                        drawPoiPolygon(currentLoi, layerCanvas, currentLoiIsSamePoi, false, true, true);
                    }
                    if (this.abortCurrent) {
                        return false;
                    }
                }
                if (abortCurrent) {
                    return false;
                }

                // A shadow pass and then a fill pass, so the highlighted fill lies on top of the
                // current poi's shadow.
                drawPoiPolygon(currentPoi, layerCanvas, false, true, false, true);
                drawPoiPolygon(currentPoi, layerCanvas, true, false, false, true);

                // Children on the current floor are drawn over the current poi with a stroke; the
                // same list is reused for icons below.
                List<LocationOfInterest> otherSubLois = lbsController.updateCurrentPoiChildren();
                for (LocationOfInterest loi : otherSubLois) {
                    if (lbsController.isOnCurrentFloor(loi)) {
                        drawPoiPolygon(loi, layerCanvas, false, false, true, true);
                    }
                    if (abortCurrent) {
                        return false;
                    }
                }
                if (abortCurrent) {
                    return false;
                }

                // Top structures cover everything drawn so far.
                for (LocationOfInterest loi: currentTopStructurePois) {
                    drawPoiPolygon(loi, layerCanvas, false, false, false, loi.getColor() == Color.WHITE ? structurePaint : null, true);
                    if (abortCurrent) {
                        return false;
                    }
                }


                // Icons and labels are placed at screen points, so the pre-draw matrix comes back.
                layerCanvas.setMatrix(preDrawMatrix);

                if (abortCurrent) {
                    return false;
                }

                // The order of these lists sets icon priority: earlier lists claim space in
                // presentBoundsList first, and later colliding icons become marker dots.
                // infrastructurePoisToDraw is filled only by the polygon passes above, which must
                // run first.
                List<List<LocationOfInterest>> iconOrderedList = new ArrayList<>();
                iconOrderedList.add(infrastructurePoisToDraw);
                iconOrderedList.add(otherSubLois);
                iconOrderedList.add(currentLois);
                iconOrderedList.add(offContextAncestorAlwaysVisiblePois);

                for (List<LocationOfInterest> lois : iconOrderedList) {
                    for (int i = 0; i < lois.size(); i++) {
                        LocationOfInterest currentLoi = lois.get(i);
                        // Locations of the current poi are left for the final step, so they end up
                        // above all other icons.
                        if (!currentPoi.hasLocation(currentLoi)) {
                            drawIconAndMarker(layerCanvas, currentLoi);
                        }
                        if (abortCurrent) {
                            return false;
                        }
                    }
                    if (abortCurrent) {
                        return false;
                    }
                }

                if (abortCurrent) {
                    return false;
                }

                Coordinate lowest = null;
                boolean hideAllTexts = false;
                boolean iconDrawn = false;

                // Now the current Poi Icon and Label is painted!
                for (LocationOfInterest currentLoi : currentPoi.getLocationsOfInterest()) {
                    if (lbsController.isOnCurrentFloor(currentLoi)) {
                        boolean hideCurrentLocationOfInterestIcon = currentLoi.isHideIconOnMap();
                        Bitmap poiIcon = null;
                        if (!hideCurrentLocationOfInterestIcon) {
                            // The current poi's icon is requested at twice the usual height.
                            poiIcon = currentPoi.getIcon(0, MAP_POI_ICON_HEIGHT * 2);

                        } else {
                            // A hidden icon becomes the black pin on geo-location based maps and
                            // stays null otherwise, so no icon is drawn for it.
                            if (lbsController.isGeoLocationBasedMap()) {
                                poiIcon = currentLocationPinIconBlack;
                            }
                        }
                        // One location on the current floor hiding its text hides the label for
                        // all of them.
                        hideAllTexts |= currentLoi.isHideTextOnMap();
                        if (poiIcon != null && poiIcon != loadingIcon) {
                            Coordinate globalIconPosition = currentLoi.getIconGlobalPosition();
                            int[] screenPointsClickedMapPoi = getScreenPointFromGlobal(globalIconPosition);

                            // get lowest pos
                            lowest = lowest != null && !(lowest.getNorthing() > globalIconPosition.getNorthing()) ? lowest : globalIconPosition;

                            drawOnListIcons(currentLoi, poiIcon, true, screenPointsClickedMapPoi[0], screenPointsClickedMapPoi[1]);

                            // A deltaY of minus half the height lifts the icon so its bottom edge
                            // sits on the point. Example: a 50-pixel icon at y 200 gets its top at
                            // 150.
                            drawPoiIcon(screenPointsClickedMapPoi[0], screenPointsClickedMapPoi[1], poiIcon, null, currentPoiTextPaint, 0, -poiIcon.getHeight() / 2,
                                    hideCurrentLocationOfInterestIcon ? null : currentSelectionBackgroundPoiPaint, layerCanvas);

                            if (lbsController.hasChildCategory()) {
                                // Example: with a 50-pixel icon and a 20-pixel arrow at y 200 the
                                // arrow spans 205 to 225, just under the point.
                                drawPoiIcon(screenPointsClickedMapPoi[0], screenPointsClickedMapPoi[1], goIntoCategory,
                                        null, null, 0, -goIntoCategory.getHeight()/2 + poiIcon.getHeight()/2, null, layerCanvas);
                            }
                            iconDrawn = true;
                        }

                        if (abortCurrent) {
                            return false;
                        }
                    }
                    if (abortCurrent) {
                        return false;
                    }
                }

                // The label is drawn at the southernmost drawn icon, unless any location
                // hides its text or no icon was drawn.
                if (!hideAllTexts && iconDrawn && lowest != null) {
                    int[] screenPointsClickedMapPoi = getScreenPointFromGlobal(lowest);

                    // With no icon, drawPoiIcon centres the text horizontally on the point with
                    // its baseline one text size below it.
                    drawPoiIcon(screenPointsClickedMapPoi[0], screenPointsClickedMapPoi[1],
                            null, currentPoi.getLabel(), POILayer.this.currentPoiTextPaint, 0, -POILayer.this.currentLocationPinIconBlack.getHeight()/2,
                            POILayer.this.currentSelectionBackgroundPoiPaint, layerCanvas);
                }

                // The activity receives the set accumulated since the last setPOIs.
                lbsController.setVisiblePois(visibleOnScreenPois);
                // True only for a background render, the only case in which draw copies the
                // bitmap.
                return screenDrawingCanvas == null;
            } finally {
                currRedrawThreadLock.unlock();
            }

        }

        /**
         * Places badges around an icon: list to the left, favourite to the right, offer above; for
         * the current poi they move up by half the reference height to follow its raised icon.
         * Nothing is drawn while hidePolygon is set.
         */
        private void drawOnListIcons(LocationOfInterest loi, Bitmap iconToUseAsRef, boolean isCurrentPoi, int xPixel, int yPixel) {
            if (!hidePolygon) {
                ObjectOfInterest loiCategory = loi.getObjectOfInterestCategory();
                if (loiCategory != null) {
                    if (lbsController.isOnCurrentList(loiCategory)) {
                        // Example: a 40-pixel reference icon and a 20-pixel list icon give deltaX
                        // -20 - 10 = -30, so the list icon spans x - 40 to x - 20 and touches the
                        // icon's left edge.
                        drawPoiIcon(xPixel, yPixel, listIcon, null, currentPoiTextPaint, -iconToUseAsRef.getWidth() / 2 - listIcon.getWidth() /2 ,
                                isCurrentPoi ? -iconToUseAsRef.getHeight() / 2 : 0,
                                isCurrentPoi ? currentSelectionBackgroundPoiPaint : labelBackgroundPaint, layerCanvas);
                    }
                    if (lbsController.isOnFavoriteList(loiCategory)) {
                        drawPoiIcon(xPixel, yPixel, favoriteIcon, null, currentPoiTextPaint, iconToUseAsRef.getWidth() / 2 + favoriteIcon.getWidth() / 2,
                                isCurrentPoi ? -iconToUseAsRef.getHeight() / 2 : 0,
                                isCurrentPoi ? currentSelectionBackgroundPoiPaint : labelBackgroundPaint, layerCanvas);
                    }
                    if (loiCategory.isSpecialOffer()) {
                        // The offer badge is lifted by the full reference height plus half its own
                        // width.
                        drawPoiIcon(xPixel, yPixel, specialOfferIcon, null, currentPoiTextPaint, 0,
                                (-iconToUseAsRef.getHeight() - specialOfferIcon.getWidth() / 2),
                                isCurrentPoi ? currentSelectionBackgroundPoiPaint : labelBackgroundPaint, layerCanvas);
                    }
                }
            }
        }

        /**
         * Same caching as the outer method, but on this render's map, which run may have seeded
         * with precomputed points.
         */
        private int[] getScreenPointFromGlobal(Coordinate globalPosition) {
            int[] screenPoints = currentGlobalToScreenPointMap.get(globalPosition);
            if (screenPoints == null) {
                screenPoints = viewController.getScreenPointFromGlobalPosition(globalPosition);
                currentGlobalToScreenPointMap.put(globalPosition, screenPoints);
            }
            return screenPoints;
        }


        /**
         * Passes a null paint, so the location's own colour is used.
         */
        private void drawPoiPolygon(ObjectOfInterest poi, Canvas canvas, boolean drawFill, boolean drawShadow, boolean drawOutline, boolean drawBorder) {
            drawPoiPolygon(poi, canvas, drawFill, drawShadow, drawOutline, null, drawBorder);
        }

        /**
         * Draws each of the poi's locations on the current floor through the per-location
         * overload, onto layerCanvas and in each location's own colour.
         */
        private void drawPoiPolygon(ObjectOfInterest poi, Canvas canvas, boolean drawFill, boolean drawShadow, boolean drawOutline, Paint currentPaint, boolean fillLoiBorder) {
            List<LocationOfInterest> locationsOfInterest = poi.getLocationsOfInterest();

            for (LocationOfInterest loi : locationsOfInterest) {
                if (lbsController.isOnCurrentFloor(loi)) {
                    drawPoiPolygon(loi, layerCanvas, drawFill, drawShadow, drawOutline, null, fillLoiBorder);
                }
            }
        }

        private void drawPoiPolygon(LocationOfInterest loi, Canvas canvas, boolean drawFill, boolean drawShadow, boolean drawOutline, boolean fillLoiBorder) {
            drawPoiPolygon(loi, canvas, drawFill, drawShadow, drawOutline, null, fillLoiBorder);
        }

        private void drawPoiPolygon(LocationOfInterest loi, Canvas canvas, boolean drawFill, boolean drawShadow, boolean drawOutline, Paint currentPaint, boolean fillLoiBorder) {
            Boolean hasBorderColor = loi.hasBorderColor();
            // The chosen shared paint is recoloured per location, so its colour is whatever the
            // last location drawn set.
            Paint paint = hasBorderColor != null && hasBorderColor ? poiOutlinePaint : poiFillPaint;
            if (currentPaint == null) {
                paint.setColor(loi.getColor());
            } else {
                paint = currentPaint;
            }


            AndroidPolygon2D polygon = loi.getAndroidPolygonLocalXy();

            // Locations without a polygon or outside the visible local area stop here, before
            // being added to the infrastructure or visible sets.
            if (polygon == null) {
                return;
            }

            if (!viewController.isVisibleLocalPosition(polygon.getMinX(), polygon.getMaxX(), polygon.getMinY(), polygon.getMaxY())) {
                return;
            }


            // Border-coloured polygons are hidden on non-geo maps, while the bookkeeping at the
            // end still happens.
            boolean forceTransparency = hidePolygon && hasBorderColor;

            if (drawShadow) {
                // Border-coloured locations get no shadow, and in the shadow pass nothing else is
                // drawn.
                if (!hasBorderColor) {
                    canvas.drawPath(polygon, poiShadowPaint);
                }
            } else {
                if (drawFill) {
                    // With the outline paint the fill pass recolours the frame with the highlight
                    // colour instead of drawing a highlight path beneath it.
                    if (paint.equals(poiOutlinePaint)) {
                        paint.setColor(poiUpperHighlightPaint.getColor());
                    } else {
                        canvas.drawPath(polygon, forceTransparency ? poiTransparentPaint : poiUpperHighlightPaint);
                    }
                } else if (drawOutline && !hasBorderColor) {
                    // The stroke is drawn only when no fill was requested and the location has no
                    // border colour.
                    canvas.drawPath(polygon, poiStrokePaint);
                }
                // The main path comes last, over any highlight or stroke drawn above.
                canvas.drawPath(polygon, forceTransparency ? poiTransparentPaint : paint);

            }


            ObjectOfInterest loiCategory = loi.getObjectOfInterestCategory();
            // Registered for the first icon pass of renderImage.
            if (loiCategory != null && loiCategory.isInfrastructure()) {
                infrastructurePoisToDraw.add(loi);
            }

            boolean isStructure = loi.isStructure();
            // Only these locations can get icons or labels in drawIconAndMarker and
            // drawLabelAndMarker.
            if (!isStructure && !loi.isIconFillsArea()) {
                this.visibleOnScreenPois.add(loi);
            }

        }

        /**
         * draws an Icon and currently also a label if there is no poi Icon available or it is declared visible
         */
        private void drawIconAndMarker(Canvas canvas, LocationOfInterest currentLoi) {
            // Locations whose polygon was not drawn get neither icon nor label.
            if (!visibleOnScreenPois.contains(currentLoi)) {
                return;
            }
            boolean isCurrentLoi = lbsController.getCurrentPoi().hasLocation(currentLoi);
            Bitmap iconToUseAsReference = null;
            boolean hideCurrentLocationOfInterestIcon = currentLoi.isHideIconOnMap();
            // A location with a hidden icon gets the black pin only when it belongs to the current
            // poi; otherwise it falls back to a label.
            if (!hideCurrentLocationOfInterestIcon) {
                iconToUseAsReference = getIconFromLoi(currentLoi);
            } else if (isCurrentLoi) {
                iconToUseAsReference = currentLocationPinIconBlack;
            }

            if (iconToUseAsReference == null) {
                drawLabelAndMarker(canvas, currentLoi);
                return;
            }

            AndroidPolygon2D locationPolygonLocalXy = currentLoi.getAndroidPolygonLocalXy();
            if (locationPolygonLocalXy == null) {
                return;
            }

            locationPolygonLocalXy.getMaxX();
            locationPolygonLocalXy.getMinX();

            Coordinate iconPosition = null;
            Coordinate iconGlobalPosition = currentLoi.getIconGlobalPosition();
            int[] screenPointsIcon = getScreenPointFromGlobal(iconGlobalPosition);
            int xPixel = screenPointsIcon[0];
            int yPixel = screenPointsIcon[1];

            // An icon point outside the visible screen draws nothing.
            if (!viewController.isVisibleScreenPoint(xPixel, xPixel, yPixel, yPixel)) {
                xPixel = 0;
                yPixel = 0;
            } else {
                iconPosition = iconGlobalPosition;
            }

            // only draw if visible
            if (iconPosition != null) {

                int referenceIconWidth = iconToUseAsReference.getWidth();
                int referenceIconHeight = iconToUseAsReference.getHeight();

                ObjectOfInterest loiCategory = currentLoi.getObjectOfInterestCategory();
                // The rectangle is widened by the badges drawOnListIcons places beside the icon.
                int leftIconSpacing = lbsController.isOnCurrentList(loiCategory) ? listIcon.getWidth() : 0;
                int rightIconSpacing = lbsController.isOnFavoriteList(loiCategory) ? favoriteIcon.getWidth() : 0;


                // Example: a 40-pixel icon at x 100 spans 80 to 120; a second one at x 130 spans
                // 110 to 150, intersects it and gets a marker dot instead.
                Rect poiRect = new Rect(xPixel - referenceIconWidth/2 - leftIconSpacing, yPixel - referenceIconHeight/2,
                        xPixel + referenceIconWidth/2 + rightIconSpacing, yPixel + referenceIconHeight/2);

                boolean boundsCollision = false;
                int boundListSize = this.presentBoundsList.size();
                // Locations of the current poi skip the collision test and take the marker branch,
                // where drawMarker draws nothing for them.
                if (!isCurrentLoi) {
                    // do collision detection
                    for (int i = 0; i < boundListSize; i++) {
                        Rect presentRect = this.presentBoundsList.get(i);
                        boundsCollision = Rect.intersects(presentRect, poiRect) || presentRect.contains(poiRect) || poiRect.contains(presentRect);
                        if (boundsCollision) {
                            break;
                        }
                    }
                }

                // Adding the rectangle before drawing reserves that space, so later icons in the
                // same render must avoid it.
                if (!(boundsCollision || isCurrentLoi)) {
                    this.presentBoundsList.add(poiRect);
                    drawOnListIcons(currentLoi, iconToUseAsReference, isCurrentLoi, xPixel, yPixel);
                    drawPoiIcon(xPixel, yPixel, iconToUseAsReference, null, currentPoiTextPaint, 0, 0, isCurrentLoi ? currentSelectionBackgroundPoiPaint : labelBackgroundPaint, canvas);
                    // The arrow sits under the icon when the category can be entered.
                    if (lbsController.canEnterPoiCategory(loiCategory)) {
                        drawPoiIcon(xPixel, yPixel, goIntoCategory, null, null, 0, -goIntoCategory.getHeight()/3 + iconToUseAsReference.getHeight(), null, canvas);
                    }
                } else {
                    drawMarker(xPixel, yPixel, isCurrentLoi);
                    lbsController.getViewController().getScreenPointFromLocalPosition(currentLoi.getCenterPositionLocal());
                }
            }

        }


        /**
         * Fallback for locations without an icon: a marker dot and a label in a half-transparent
         * box, thinned by the same collision list as icons.
         */
        private void drawLabelAndMarker(Canvas canvas, LocationOfInterest currentLoi) {
            String label = null;
            boolean hideCurrentLocationOfInterestText = currentLoi.isHideTextOnMap();
            if (!hideCurrentLocationOfInterestText) {
                label = currentLoi.getLabel();
            }

            if (label == null) {
                return;
            }

            ObjectOfInterest currentPoi = lbsController.getCurrentPoi();

            // Compares the location's category with the current poi, whereas drawIconAndMarker
            // uses hasLocation.
            boolean isCurrentPoi = currentLoi.getObjectOfInterestCategory().equals(currentPoi);

            if (!this.visibleOnScreenPois.contains(currentLoi)) {
                return;
            }

            Coordinate centerPositionLocalXy = currentLoi.getIconGlobalPosition();
            int[] screenPoints = getScreenPointFromGlobal(centerPositionLocalXy);
            int xPixel = screenPoints[0];
            int yPixel = screenPoints[1];

            if (!viewController.isVisibleScreenPoint(xPixel, xPixel, yPixel, yPixel)) {
                xPixel = 0;
                yPixel = 0;
                centerPositionLocalXy = null;
            }

            // only draw if visible
            if (centerPositionLocalXy != null) {

                ObjectOfInterest loiCategory = currentLoi.getObjectOfInterestCategory();
                if (!loiCategory.isInfrastructure()) {
                    // drawMarker also sets the label text size and text offset from the visible
                    // width; for infrastructure it is skipped, so the values from an earlier call
                    // are used.
                    drawMarker(xPixel, yPixel, isCurrentPoi);
                }

                float textWidth = categoryLabelPaint.measureText(label);
                // Example: a label 100 pixels wide counts as 120 wide, spanning x - 60 to x + 60
                // before badge spacing.
                float stretchedTextWidth = categoryLabelPaint.measureText(label) * LABEL_BOUNDING_STRETCH_FACTOR;
                float stretchedTextHeight = currentTextToPointOffset * LABEL_BOUNDING_STRETCH_FACTOR;


                int leftIconSpacing = lbsController.isOnCurrentList(loiCategory) ? listIcon.getWidth() : 0;
                int rightIconSpacing = lbsController.isOnFavoriteList(loiCategory) ? favoriteIcon.getWidth() : 0;
                int iconSpacing = 0;
                if (loiCategory.isSpecialOffer()) {
                    iconSpacing = specialOfferIcon.getHeight();
                }

                // The top edge is raised by the offer badge height when the category has an offer.
                Rect poiRect = new Rect(xPixel - (int)stretchedTextWidth/2 - leftIconSpacing, yPixel -
                        (int)categoryLabelPaint.getTextSize()+ currentTextToPointOffset - iconSpacing,
                        xPixel + (int)stretchedTextWidth/2 + rightIconSpacing, yPixel + (int)stretchedTextHeight);


                boolean boundsCollision = false;
                int boundListSize = this.presentBoundsList.size();
                {
                    // do collision detection
                    for (int i = 0; i < boundListSize; i++) {
                        Rect presentRect = this.presentBoundsList.get(i);
                        boundsCollision = Rect.intersects(presentRect, poiRect) || presentRect.contains(poiRect) || poiRect.contains(presentRect);
                        if (boundsCollision) {
                            break;
                        }
                    }
                }

                // The width cut-off is Integer.MAX_VALUE, so in practice the collision and
                // current-poi tests decide.
                if (!boundsCollision && !isCurrentPoi && this.screenWidthInMeter <= VISIBILITY_CUT_OFF_MAX_WIDTH_THRESHOLD_m) {
                    this.presentBoundsList.add(poiRect);
                    drawOnListIcons(currentLoi, currentLocationPinIconBlack, isCurrentPoi, xPixel, yPixel);
                    canvas.drawRect(poiRect, isCurrentPoi ? currentSelectionBackgroundPoiPaint: labelBackgroundPaint);
                    // The text is centred on the point with its baseline currentTextToPointOffset
                    // below it.
                    canvas.drawText(label, xPixel - textWidth / 2, yPixel + currentTextToPointOffset, categoryLabelPaint);
                }
            }

        }

        /**
         * For locations outside the current poi, sets label and marker scaling from the visible
         * width and draws a dot on layerCanvas.
         */
        private void drawMarker(int xPixel, int yPixel, boolean isCurrentPoi) {
            if (!isCurrentPoi) {

                if (this.screenWidthInMeter < SCALING_MIN_SCREEN_WIDTH_THRESHOLD_m) {
                    categoryLabelPaint.setTextSize(TEXT_SIZE);
                    currentTextToPointOffset = TEXT_TO_POINT_OFFSET_m;
                    currentLabelCircleRadius = LABEL_CIRCLE_RADIUS;
                } else if (this.screenWidthInMeter < SCALING_MAX_SCREEN_WIDTH_THRESHOLD_m){
                    currentTextToPointOffset = (int)(TEXT_TO_POINT_OFFSET_m + (screenWidthInMeter - SCALING_MIN_SCREEN_WIDTH_THRESHOLD_m) * TEXT_TO_POINT_SCALING_FACTOR);
                    categoryLabelPaint.setTextSize((int)(TEXT_SIZE_SMALL + this.TEXT_SIZE_SCALING_FACTOR * (SCALING_MAX_SCREEN_WIDTH_THRESHOLD_m - this.screenWidthInMeter)));
                } else {
                    categoryLabelPaint.setTextSize(TEXT_SIZE_SMALL);
                    currentTextToPointOffset = TEXT_TO_POINT_OFFSET_SMALL_m;
                    currentLabelCircleRadius = LABEL_CIRCLE_RADIUS_SMALL;
                }


                // Example: at 200 m the alpha is 1 × (270 - 200) = 70; below 50 m it is 250, and
                // from 270 m on it is 20.
                if (screenWidthInMeter < SCALING_MIN_WIDTH_THRESHOLD_m) {
                    categoryMarkerPaint.setAlpha((int) MARKER_MAX_ALPHA);
                } else if (screenWidthInMeter < MARKER_VISIBILITY_CUT_OFF_MAX_WIDTH_THRESHOLD_m){
                    categoryMarkerPaint.setAlpha((int)(MARKER_SCALING_ALPHA * (MARKER_VISIBILITY_CUT_OFF_MAX_WIDTH_THRESHOLD_m - screenWidthInMeter)));
                } else {
                    categoryMarkerPaint.setAlpha(20);
                }

                layerCanvas.drawCircle(xPixel, yPixel, currentLabelCircleRadius, categoryMarkerPaint);

            }
        }

        private void initializeCurrentPointIconAndLabelRectangles() {
            ObjectOfInterest currentPoi = lbsController.getCurrentPoi();
            List<LocationOfInterest> locationsOfInterest = currentPoi.getLocationsOfInterest();
            Coordinate minNorthXyCoord = currentPoi.getMainCenterPosition();
            boolean pinSetOnPoi = false;
            for (LocationOfInterest loi: locationsOfInterest) {
                if (lbsController.isOnCurrentFloor(loi)) {
                    Coordinate currIconPos = loi.getIconGlobalPosition();
                    if (minNorthXyCoord != null && currIconPos != null && currIconPos.getNorthing() < minNorthXyCoord.getNorthing()) {
                        minNorthXyCoord = currIconPos;
                    }
                    pinSetOnPoi = true;
                }
            }
            boolean hideIcon = currentPoi.isHideIconOnMap();
            boolean hideText = currentPoi.isHideTextOnMap();
            if (hideIcon && hideText) {
                return;
            }
            if (!pinSetOnPoi || minNorthXyCoord == null) {
                return;
            }

            float stretchedTextWidth = currentPoiTextPaint.measureText(currentPoi.getLabel()) * LABEL_BOUNDING_STRETCH_FACTOR;
            float stretchedTextHeight = TEXT_SIZE * LABEL_BOUNDING_STRETCH_FACTOR;



            Bitmap poiIcon = currentPoi.getIcon(0, MAP_POI_ICON_HEIGHT);
            if (poiIcon == null) {
                poiIcon = currentLocationPinIconBlack;
            }


            int[] centerPositionScreenPoints = getScreenPointFromGlobal(minNorthXyCoord);


            Rect rect;
            if (!hideIcon) {
                rect = new Rect(centerPositionScreenPoints[0] - poiIcon.getWidth() / 2,
                        centerPositionScreenPoints[1] - poiIcon.getHeight(),
                        centerPositionScreenPoints[0] + poiIcon.getWidth() / 2,
                        centerPositionScreenPoints[1]);
                this.presentBoundsList.add(rect);
            }
            if (!hideText) {
                rect = new Rect(centerPositionScreenPoints[0] - (int) stretchedTextWidth / 2,
                        centerPositionScreenPoints[1] - (int) stretchedTextHeight / 2,
                        centerPositionScreenPoints[0] + (int) stretchedTextWidth / 2,
                        centerPositionScreenPoints[1] + (int) stretchedTextHeight / 2);
                this.presentBoundsList.add(rect);
            }

        }

        private void initializeInfrastructureIconRectangles() {
            if (this.screenWidthInMeter > VISIBILITY_CUT_OFF_MAX_WIDTH_THRESHOLD_m) {
                return;
            }
            for (LocationOfInterest currentLoi: this.infrastructurePoisToDraw) {
                if (currentLoi.isHideIconOnMap()) {
                    Bitmap poiIcon = getIconFromLoi(currentLoi);
                    if (poiIcon != null) {
                        int[] centerPositionScreenPoints = getScreenPointFromGlobal(currentLoi.getIconGlobalPosition());
                        float stretchedWidth = poiIcon.getWidth();
                        float stretchedHeight = poiIcon.getHeight();
                        Rect rect = new Rect(centerPositionScreenPoints[0] - (int) stretchedWidth / 2,
                                centerPositionScreenPoints[1] - (int) stretchedHeight,
                                centerPositionScreenPoints[0] + (int) stretchedWidth / 2,
                                centerPositionScreenPoints[1]);
                        this.presentBoundsList.add(rect);
                    }
                }
            }
        }

        private void drawIcon(int xCenter, int yCenter, Bitmap icon, Canvas canvas) {
            if (icon == null || canvas == null) {
                return;
            }
            if (xCenter < 0 || xCenter > canvas.getWidth()
                    || yCenter < 0 || yCenter > canvas.getHeight()) {
                return;
            }
            if (icon != null) {
                int iconWidth = icon.getWidth() / 2;
                int offsetLeftICON = xCenter - iconWidth;
                int offsetTopICON = yCenter - icon.getHeight();
                canvas.drawBitmap(icon, offsetLeftICON, offsetTopICON, null);
            }
        }


        /**
         * Centres an optional icon and optional text on a screen point, with an optional padded
         * background; nothing is drawn when the point lies outside the canvas. deltaX and deltaY
         * shift only the icon, not the text.
         */
        private void drawPoiIcon(int xCenter, int yCenter, Bitmap icon, String text, Paint paint, int deltaX, int deltaY, Paint background, Canvas canvas) {
            if (xCenter < 0 || xCenter > canvas.getWidth()
                    || yCenter < 0 || yCenter > canvas.getHeight()) {
                return;
            }

            boolean useBackground = background != null;

            int iconWidth = 0;
            int iconHeight = 0;
            int offsetLeft = 0;
            int offsetTop = 0;

            float textWidth = 0;
            float textHeight = 0;
            float offsetLeftText = 0;
            float offsetBottomText = 0;

            if (icon != null) {
                iconWidth = icon.getWidth() / 2;
                iconHeight = icon.getHeight() / 2;
                offsetLeft = xCenter - iconWidth + deltaX;
                offsetTop = yCenter - iconHeight + deltaY;
                if (useBackground) {
                    // The background extends 5 pixels past the icon on each side.
                    canvas.drawRect(offsetLeft - 5, offsetTop - 5, offsetLeft + 5 + iconWidth * 2, offsetTop + 5 + iconHeight * 2, background);
                }
            }

            // A null text means icon only; otherwise the text is centred horizontally with its
            // baseline one text size below the point.
            if (text != null && text != "") {
                textWidth = paint.measureText(text);
                textHeight = paint.getTextSize();
                offsetLeftText = xCenter - textWidth / 2;
                offsetBottomText = yCenter + textHeight;
                if (useBackground) {
                    canvas.drawRect(offsetLeftText - 5, offsetBottomText - textHeight, offsetLeftText + 5 + textWidth, offsetBottomText + 5, background);
                }
            }

            // Backgrounds are drawn first, so the icon and text lie on top of them.
            if (iconHeight > 0) {
                canvas.drawBitmap(icon, offsetLeft, offsetTop, null);
            }
            if (textHeight > 0) {
                canvas.drawText(text, offsetLeftText, offsetBottomText, paint);
            }
        }
    }
}
