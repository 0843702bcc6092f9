package com.beltavio.android.backend.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import at.ixdavan.bauinf.db.Path;
import at.ixdavan.bauinf.db.PathPoint;
import at.ixdavan.bauinf.db.Picture;
import at.ixdavan.bauinf.db.screen.Screen;
import at.ixdavan.bauinf.db.screen.ScreenProperties;
import at.ixdavan.bauinf.model.ips.Floor;
import at.ixdavan.bauinf.utils.Coordinate;
import at.ixdavan.bauinf.utils.Matrix3x3;
import at.ixdavan.bauinf.utils.Polygon2D;
import at.ixdavan.bauinf.utils.Vector2D;

import com.beltavio.android.backend.BELTAVIONavigationActivity;
import com.beltavio.android.backend.utils.AndroidPolygon2D;
import com.beltavio.android.backend.utils.AndroidTaskProvider;
import com.beltavio.android.backend.views.layers.LbsLayer;
import com.beltavio.android.backend.views.layers.content.MapImageLayer;
import com.beltavio.android.backend.views.layers.content.PlanLayer;
import com.beltavio.android.backend.views.layers.content.PositionLayer;
import com.beltavio.android.backend.views.layers.content.RoutingLayer;
import com.beltavio.android.backend.views.layers.interaction.ManageDataContextButtonLayer;
import com.beltavio.android.backend.views.layers.interaction.ManageDataContextLayer;
import com.beltavio.android.backend.views.layers.interaction.MapButtonsLayer;
import com.beltavio.android.backend.views.layers.interaction.MapRotationLayer;
import com.beltavio.android.backend.views.layers.interaction.MapTouchFeedback;
import com.beltavio.android.backend.views.layers.interaction.PopupView;
import com.beltavio.android.backend.views.layers.interaction.QuitAppButtonLayer;
import com.beltavio.android.backend.views.layers.interaction.SensorConditionSelectionLayer;
import com.beltavio.android.backend.views.layers.interaction.SplashScreenLayout;
import com.beltavio.android.backend.views.layers.interaction.StatusBarLayer;
import com.beltavio.android.uibase.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.CountDownLatch;

/**
 * The {@link BELTAVIONavigationViewController} class defines the android view, where the content
 * layers are actually drawn and it provides methods for the display of these layers.
 *
 */
public class BELTAVIONavigationViewController extends ViewTransformationController {

    private static final String TAG = "BELTAVIONavigationViewController";
    private static final boolean VIEW_BOUNDS_TEST_VISUALIZATION = false;

    /**
     * The different layers used in the {@link BELTAVIONavigationViewController} and their combinations
     * represented as {@link LayerEnum}. The {@link Enum#ordinal()} of a single layer determines its visibility mask.
     */
    public enum BaseLayer implements LayerEnum {
        IMAGE_LAYER,
        PLAN_LAYER,
        ROUTING_LAYER,
        POSITION_LAYER,
        QUIT_APP_BUTTON_LAYER,
        MAP_BUTTONS_LAYER,
        SENSOR_CONDITION_SELECTION_LAYER,
        STATUS_BAR_LAYER,
        SPLASH_SCREEN_UI_LAYOUT_LAYER,
        MANAGE_DATA_CONTEXT_BUTTON_LAYER,
        MANAGE_DATA_CONTEXT_LAYER,
        ROTATION_LAYER,
        TOUCH_FEEDBACK_LAYER,
        /**
         * Combination of all content layers used for navigation without layers used for debugging or helping with the usage of the app.
         */
        ALL_CONTENT_BASE_LAYERS_COMBINATION(IMAGE_LAYER, PLAN_LAYER, TOUCH_FEEDBACK_LAYER, ROUTING_LAYER, POSITION_LAYER, SENSOR_CONDITION_SELECTION_LAYER, STATUS_BAR_LAYER),
        /**
         * Combination of the content layers used for minimal navigation and the layers with all buttons used for navigation.
         */
        MINIMAL_NAVIGATION_UI_LAYERS_COMBINATION(ALL_CONTENT_BASE_LAYERS_COMBINATION, MAP_BUTTONS_LAYER, QUIT_APP_BUTTON_LAYER);

        private final long mask;
        /**
         * This flag lives on the enum constant, so it is shared by every controller instance and
         * survives layer recreation.
         */
        private boolean shouldBeUsed = true;

        /**
         * Constructs a single layer or, if layers are given, a combination of them.
         *
         * @param _layers
         *            The layers to combine.
         */
        private BaseLayer(LayerEnum... _layers) {
            if (_layers == null || _layers.length == 0) {
                // A single layer gets the bit at its ordinal, e.g. POSITION_LAYER (ordinal 3) gets
                // 2^3 = 8; combinations must come after all single layers so their ordinals never
                // collide with a single bit.
                mask = (long) Math.pow(2, ordinal());
            } else {
                // A combination is the OR of its parts; MINIMAL_NAVIGATION_UI_LAYERS_COMBINATION
                // nests ALL_CONTENT_BASE_LAYERS_COMBINATION, which works because enum constants
                // above it are already constructed.
                mask = getCombinedLayerMask(_layers);
            }
        }

        /**
         * @return The {@link LayerEnum}s {@link Long} visibility mask.
         */
        @Override
        public long getLayerMask() {
            return mask;
        }

        /**
         * Returns for a given array of {@link LayerEnum} the maximum layer visibility mask.
         *
         * @param _layerMasks
         *            The array of {@link LayerEnum} to find the maximum visibility mask for.
         * @return The maximum visibility mask from all {@link LayerEnum} in _layerMasks.
         */
        public static long getMaxLayerMask(LayerEnum[] _layerMasks) {
            long max = 0;
            for (LayerEnum layer : _layerMasks) {
                // Only the highest set bit of each mask counts, so a combination contributes its
                // top single layer rather than its full value.
                max = Math.max(max, Long.highestOneBit(layer.getLayerMask()));
            }
            return max;
        }

        /**
         * Create a combination visibility mask for the visibility masks of all {@link LayerEnum}s in _layerEnums.
         *
         * @param _layerEnums
         *            The layers to get the combined visibility mask from.
         * @return The combined visibility mask for the layers in _layerEnums.
         */
        public static long getCombinedLayerMask(LayerEnum... _layerEnums) {
            long mask = 0;
            for (LayerEnum l : _layerEnums) {
                mask = mask | l.getLayerMask();
            }
            return mask;
        }

        @Override
        public void setShouldBeUsed(boolean b) {
            shouldBeUsed = b;
        }

        @Override
        public boolean shouldBeUsed() {
            return shouldBeUsed;
        }
    }

    /**
     * Interface for the data representation of a specific layer combination.
     *
     */
    public interface LayerEnum {

        /**
         * @return The layers visibility mask.
         */
        public long getLayerMask();

        /**
         * @param _value
         *            Determines if the layer combination represented as this should be used for drawing.
         */
        public void setShouldBeUsed(boolean _value);

        /**
         * Determines if the layer combination represented with this can be used for drawing.
         * 
         * @return True if the layer combination can be used False otherwise.
         */
        public boolean shouldBeUsed();
    }

    /**
     * The map visible for navigation.
     */
    private MapImageLayer imageLayer;

    /**
     * Shows the (optional) plan drawn on top of the {@link MapImageLayer}'s map.
     */
    private PlanLayer planLayer;

    /**
     * The layer for positioning.
     */
    private PositionLayer positionLayer;

    /**
     * Draws the route onto the map.
     */
    private RoutingLayer routingLayer;

    /**
     * Top level controller.
     */
    private BELTAVIONavigationActivity lbsController = null;

    /*
     * Buttons for user interaction.
     */
    private ManageDataContextButtonLayer manageDataContextButtonLayer;
    private MapButtonsLayer mapButtonsLayer;
    private MapRotationLayer mapRotationLayer;
    private QuitAppButtonLayer quitAppButtonLayer;

    /**
     * Shows sensor condition determination GUI.
     */
    private SensorConditionSelectionLayer sensorConditionSelectionLayer;

    /**
     * Shows the status bar.
     */
    private StatusBarLayer statusBarLayer;

    /**
     * Shows the user interface visible immediately after app start (before the full navigation interface is loaded).
     */
    protected SplashScreenLayout splashScreenLayer;

    /**
     * The currently shown popup view.
     */
    private PopupView mapPopupViewToShow;

    /**
     * Shows user feedback after interaction with the map.
     */
    private MapTouchFeedback touchFeedbackLayer;

    /**
     * Shows the manage data/context screen.
     */
    private ManageDataContextLayer manageDataContextLayer;

    /**
     * True if two times zoom fitting of the content should be performed.
     */
    protected boolean doZoomTwice;

    /**
     * The {@link LayerOrdering} instance setting the layout ordering and visibility of drawn layers.
     */
    protected final LayerOrdering layerOrdering = new LayerOrdering();

    /**
     * True if all layers were initialized.
     */
    private boolean initialized = false;

    /**
     * The {@link #layerOrdering} ordered list of all layers to draw.
     */
    protected List<LbsLayer> allLayers = new ArrayList<LbsLayer>();

    /**
     * Saves all layers shown previously.
     */
    private Stack<LayerEnum> lastShownLayers = new Stack<BELTAVIONavigationViewController.LayerEnum>();

    /**
     * Maps a layer visibility mask to the corresponding layer.
     */
    private final Map<Long, LbsLayer> maskToLayerMapping = new HashMap<Long, LbsLayer>();

    /**
     * Maps a layer to its visibility mask.
     */
    private final Map<LbsLayer, Long> layerToMaskMapping = new HashMap<LbsLayer, Long>();

    /**
     * Maps a layer to the corresponding implementing enum represenation showing the layer should or should not be visible.
     */
    private final Map<LbsLayer, LayerEnum> layerToEnumMapping = new HashMap<LbsLayer, BELTAVIONavigationViewController.LayerEnum>();

    /**
     * Canvas bitmap for double buffered layer drawing.
     */
    private Bitmap layerBitmap = null;

    /**
     * Canvas for double buffered layer drawing.
     */
    private Canvas layerCanvas = null;

    /**
     * Color for background of the canvas.
     */
    private Paint backgroundPaint;

    /**
     * Construct the main screen controller.
     * 
     * @param _context
     *            The top-level controller.
     * @param _attrs
     *            Attributes of this controller.
     */
    public BELTAVIONavigationViewController(Context _context, AttributeSet _attrs) {
        super(_context, _attrs);
        lbsController = (BELTAVIONavigationActivity) _context;
        backgroundPaint = new Paint();
        backgroundPaint.setStyle(Paint.Style.FILL);
        backgroundPaint.setColor(Color.WHITE);
        prepareLayers(false, _context, _attrs);
        prepareViewWithLayers(false);
        showSplashScreen();
    }

    protected void prepareLayers(boolean _destroy, Context _context, AttributeSet _attrs) {
        reOrderLayers(initializeLayers(_destroy, _context, _attrs));
    }

    protected void prepareViewWithLayers(boolean _destroy) {
        // Views are always removed; on destruction none are re-added, leaving the controller
        // empty.
        removeAllViews();
        if (!_destroy) {
            for (LbsLayer layer : allLayers) {
                addView((View) layer);
            }
        }
    }

    /**
     * Initialized all {@link LbsLayer} objects on view recreation or on destruction removes them from the layout system.
     *
     * @param _destroy
     *            True to remove all layers, false to create them.
     * @param _context
     * @param _attrs
     * @return The layers to initialize in their drawing order. If the layers are destroyed the returned array is empty.
     */
    protected LayerEnum[] initializeLayers(boolean _destroy, Context _context, AttributeSet _attrs) {
        RelativeLayout.LayoutParams fillFillRelativeLayoutLayoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        LinearLayout.LayoutParams fillFillLinearLayoutLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        LayerEnum[] layersToInitialize = new LayerEnum[0];
        if (_destroy) {
            removeFromLayerSystem(imageLayer);
            imageLayer = null;

            removeFromLayerSystem(planLayer);
            planLayer = null;

            removeFromLayerSystem(touchFeedbackLayer);
            touchFeedbackLayer = null;

            removeFromLayerSystem(routingLayer);
            routingLayer = null;

            removeFromLayerSystem(positionLayer);
            positionLayer = null;

            removeFromLayerSystem(quitAppButtonLayer);
            quitAppButtonLayer = null;

            removeFromLayerSystem(manageDataContextButtonLayer);
            manageDataContextButtonLayer = null;

            removeFromLayerSystem(manageDataContextLayer);
            manageDataContextLayer = null;

            removeFromLayerSystem(mapButtonsLayer);
            mapButtonsLayer = null;

            removeFromLayerSystem(mapRotationLayer);
            mapRotationLayer = null;

            removeFromLayerSystem(sensorConditionSelectionLayer);
            sensorConditionSelectionLayer = null;

            removeFromLayerSystem(statusBarLayer);
            statusBarLayer = null;

            removeFromLayerSystem(splashScreenLayer);
            splashScreenLayer = null;

        } else {
            // create the map layers in order which they should be displayed.
            imageLayer = new MapImageLayer(_context, _attrs);
            imageLayer.setLayoutParams(fillFillRelativeLayoutLayoutParams);
            addToLayerSystem(imageLayer, BaseLayer.IMAGE_LAYER);

            planLayer = new PlanLayer(_context, _attrs);
            planLayer.setLayoutParams(fillFillRelativeLayoutLayoutParams);
            addToLayerSystem(planLayer, BaseLayer.PLAN_LAYER);

            touchFeedbackLayer = new MapTouchFeedback(_context, _attrs);
            touchFeedbackLayer.setLayoutParams(fillFillRelativeLayoutLayoutParams);
            addToLayerSystem(touchFeedbackLayer, BaseLayer.TOUCH_FEEDBACK_LAYER);

            routingLayer = new RoutingLayer(_context, _attrs);
            routingLayer.setLayoutParams(fillFillRelativeLayoutLayoutParams);
            addToLayerSystem(routingLayer, BaseLayer.ROUTING_LAYER);

            positionLayer = new PositionLayer(_context, _attrs);
            positionLayer.setLayoutParams(fillFillRelativeLayoutLayoutParams);
            addToLayerSystem(positionLayer, BaseLayer.POSITION_LAYER);

            quitAppButtonLayer = new QuitAppButtonLayer(_context, _attrs);
            quitAppButtonLayer.setLayoutParams(fillFillLinearLayoutLayoutParams);
            addToLayerSystem(quitAppButtonLayer, BaseLayer.QUIT_APP_BUTTON_LAYER);

            manageDataContextButtonLayer = new ManageDataContextButtonLayer(_context, _attrs);
            manageDataContextButtonLayer.setLayoutParams(fillFillLinearLayoutLayoutParams);
            addToLayerSystem(manageDataContextButtonLayer, BaseLayer.MANAGE_DATA_CONTEXT_BUTTON_LAYER);

            manageDataContextLayer = new ManageDataContextLayer(_context, _attrs);
            manageDataContextLayer.setLayoutParams(fillFillLinearLayoutLayoutParams);
            addToLayerSystem(manageDataContextLayer, BaseLayer.MANAGE_DATA_CONTEXT_LAYER);

            mapButtonsLayer = new MapButtonsLayer(_context, _attrs);
            mapButtonsLayer.setLayoutParams(fillFillLinearLayoutLayoutParams);
            addToLayerSystem(mapButtonsLayer, BaseLayer.MAP_BUTTONS_LAYER);

            mapRotationLayer = new MapRotationLayer(_context, _attrs, BaseLayer.ROTATION_LAYER);
            mapRotationLayer.setLayoutParams(fillFillLinearLayoutLayoutParams);
            addToLayerSystem(mapRotationLayer, BaseLayer.ROTATION_LAYER);
            // Rotation and sensor condition layers start disabled; startSetRotationGui and the
            // sensor GUI starters re-enable them through their enum flag.
            BaseLayer.ROTATION_LAYER.setShouldBeUsed(false);

            sensorConditionSelectionLayer = new SensorConditionSelectionLayer(_context, _attrs, BaseLayer.SENSOR_CONDITION_SELECTION_LAYER);
            sensorConditionSelectionLayer.setLayoutParams(fillFillLinearLayoutLayoutParams);
            addToLayerSystem(sensorConditionSelectionLayer, BaseLayer.SENSOR_CONDITION_SELECTION_LAYER);
            BaseLayer.SENSOR_CONDITION_SELECTION_LAYER.setShouldBeUsed(false);

            statusBarLayer = new StatusBarLayer(_context, _attrs);
            statusBarLayer.setLayoutParams(fillFillRelativeLayoutLayoutParams);
            addToLayerSystem(statusBarLayer, BaseLayer.STATUS_BAR_LAYER);

            splashScreenLayer = new SplashScreenLayout(_context, _attrs, R.layout.splash_screen_layout);
            splashScreenLayer.setLayoutParams(fillFillLinearLayoutLayoutParams);
            addToLayerSystem(splashScreenLayer, BaseLayer.SPLASH_SCREEN_UI_LAYOUT_LAYER);

            // This array, not the registration order above, decides the final drawing order: touch
            // feedback moves above position, and the splash screen is drawn last, on top.
            layersToInitialize = new LayerEnum[] { BaseLayer.IMAGE_LAYER, BaseLayer.PLAN_LAYER, BaseLayer.ROUTING_LAYER, BaseLayer.POSITION_LAYER, BaseLayer.TOUCH_FEEDBACK_LAYER, BaseLayer.MAP_BUTTONS_LAYER,
                    BaseLayer.MANAGE_DATA_CONTEXT_BUTTON_LAYER, BaseLayer.MANAGE_DATA_CONTEXT_LAYER, BaseLayer.QUIT_APP_BUTTON_LAYER, BaseLayer.ROTATION_LAYER, BaseLayer.STATUS_BAR_LAYER,
                    BaseLayer.SENSOR_CONDITION_SELECTION_LAYER, BaseLayer.SPLASH_SCREEN_UI_LAYOUT_LAYER };
        }

        // onDraw draws nothing while this is false, which covers the time after destruction.
        this.initialized = !_destroy;
        return layersToInitialize;
    }

    /**
     * Registers the given layer for the given identifier with the next higher drawing priority.
     *
     * @param _layer
     * @param _layerIdentifier
     */
    protected void addToLayerSystem(LbsLayer _layer, LayerEnum _layerIdentifier) {
        // Each plain registration takes the next priority, so call order in initializeLayers is
        // the drawing order until reOrderLayers replaces it.
        addToLayerSystem(_layer, _layerIdentifier, layerOrdering.getMaxPriority() + 1);
    }

    /**
     * Registers the given layer for the given identifier with the given drawing priority.
     *
     * @param _layer
     * @param _layerIdentifier
     * @param _priority
     */
    protected void addToLayerSystem(LbsLayer _layer, LayerEnum _layerIdentifier, int _priority) {
        // remove if layer was already initialized and referenced with specific
        // mask
        List<LbsLayer> layersToUnregister = getMaskedLayers(_layerIdentifier);
        // Registering a new layer for an identifier first drops any layer already holding an
        // overlapping mask, so re-adding a layer replaces rather than duplicates it.
        if (layersToUnregister.size() > 0) {
            for (LbsLayer l : layersToUnregister) {
                removeFromLayerSystem(l);
            }
        }
        long layerVisibilityMask = _layerIdentifier.getLayerMask();
        boolean layerShouldBeUsed = _layerIdentifier.shouldBeUsed();
        maskToLayerMapping.put(layerVisibilityMask, _layer);
        layerToMaskMapping.put(_layer, layerVisibilityMask);
        layerToEnumMapping.put(_layer, _layerIdentifier);
        layerOrdering.setPriority(_layer, _priority);
        if (_layer instanceof View) {
            ((View) _layer).setVisibility(layerShouldBeUsed ? View.VISIBLE : View.INVISIBLE);
        }
        _layer.setVisible(layerShouldBeUsed);
        allLayers.add(_layer);
        // Kept sorted after every insert so onDraw and prepareViewWithLayers see ascending
        // priority.
        Collections.sort(allLayers, layerOrdering);
    }

    /**
     * Reorder all layers according to their position in _layersToShow. Layers not contained are no longer used.
     *
     * @throws RuntimeException
     *             If {@link BELTAVIONavigationViewController#addToLayerSystem} was not called for a layer to show.
     */
    protected void reOrderLayers(LayerEnum[] _layersToShow) {
        // All priorities are rebuilt from the order of _layersToShow; layers left out keep no
        // priority and sort after all listed ones.
        layerOrdering.reset();
        List<LbsLayer> layersToHide = new ArrayList<LbsLayer>(allLayers);
        // A null or empty array changes nothing except clearing priorities, which is the case on
        // destruction.
        if (_layersToShow != null && _layersToShow.length > 0) {
            for (LayerEnum layerToShow : _layersToShow) {
                List<LbsLayer> maskedLayers = getMaskedLayers(layerToShow);
                for (LbsLayer layer : maskedLayers) {
                    // A layer reached only through mask lookup but not in allLayers means the maps
                    // and list disagree; this is treated as a setup error.
                    if (allLayers.contains(layer)) {
                        layerOrdering.setPriority(layer, layerOrdering.getMaxPriority() + 1);
                        layersToHide.remove(layer);
                    } else {
                        throw new RuntimeException("Layer " + layerToShow.toString() + " was not initialized with " + getClass().getSimpleName() + ".addToLayerSystem()");
                    }

                }
            }
            for (LbsLayer layer : layersToHide) {
                // Unlisted layers are disabled through their shared enum flag, which also keeps
                // them hidden on later visibility changes.
                layerToEnumMapping.get(layer).setShouldBeUsed(false);
            }
            Collections.sort(allLayers, layerOrdering);
        }
    }

    protected void removeFromLayerSystem(LbsLayer _layer) {
        if (_layer == null || this.allLayers == null) {
            return;
        }
        if (this.layerToMaskMapping != null) {
            Long layerVisibilityMask = this.layerToMaskMapping.get(_layer);
            // Unboxes the looked-up mask; an unregistered layer yields null here.
            if (layerVisibilityMask >= 0) {
                this.maskToLayerMapping.remove(layerVisibilityMask);
                this.layerToMaskMapping.remove(_layer);
            }
        }
        // layerToEnumMapping is not cleared here, so it keeps entries for removed layers.
        this.allLayers.remove(_layer);
    }

    protected LbsLayer getLayer(LayerEnum _layerVisibilityMask) {
        List<LbsLayer> layers = getMaskedLayers(_layerVisibilityMask);
        if (layers != null && layers.size() > 0) {
            return layers.get(0);
        }
        throw new RuntimeException("Layer " + _layerVisibilityMask.toString() + " was not initialized with " + getClass().getSimpleName() + ".addToLayerSystem()");
    }

    private List<LbsLayer> getMaskedLayers(LayerEnum _layerVisibilityMask) {
        List<LbsLayer> layersEnabledForVisibilityMask = new ArrayList<LbsLayer>();
        List<Long> allLayerMasks = new ArrayList<Long>(layerToMaskMapping.values());
        for (Long layerMask : allLayerMasks) {
            // A layer matches when any of its bits overlaps the requested mask; a combination
            // therefore returns every registered single layer it contains, in map iteration order
            // rather than drawing order.
            long maskedLayerMask = layerMask.longValue() & _layerVisibilityMask.getLayerMask();
            if (maskedLayerMask != 0) {
                // Relies on each mask mapping to exactly one layer; registering two layers with
                // the same mask leaves only the later one in maskToLayerMapping.
                layersEnabledForVisibilityMask.add(maskToLayerMapping.get(layerMask));
            }
        }
        return layersEnabledForVisibilityMask;
    }

    /**
     * Makes visible all {@link LbsLayer}s containing the given _visibilityMask as part of their visibility mask {@link Long} bitstring. At the same time all other layers not containing _visibilityMask
     * are set invisible for drawing. It uses visibility masks to determine which layers should be visible. A {@link LbsLayer} should be visible if when masking its visibility mask with _visibility mask
     * does not result in zero.
     *
     * @param _layerVisbilityMask
     *            The {@link LayerEnum} leading to a visibility long mask set by calling {@link LayerEnum#getLayerMask()}. Use this method to enable a combination of
     *            {@link BaseLayer#getCombinedLayerMask(LayerEnum...)} drawing.
     */
    protected void setLayerVisible(LayerEnum _layerVisbilityMask) {
        // Everything is hidden first so only layers matching the new mask end up visible.
        setLayersVisible(allLayers, false);
        // Every call records its mask, so showPreviousVisibleLayers can go back one step.
        lastShownLayers.push(_layerVisbilityMask);
        setLayersVisible(getMaskedLayers(_layerVisbilityMask), true);
    }

    /**
     *
     * @param _layers
     * @param _visible
     */
    private void setLayersVisible(List<LbsLayer> _layers, boolean _visible) {
        for (LbsLayer l : _layers) {
            setLayerVisible(l, _visible);
        }
    }

    /**
     * Shows the given layer only if it should be used and _visible is true, otherwise hides it.
     *
     * @param _layer
     * @param _visible
     */
    private void setLayerVisible(LbsLayer _layer, boolean _visible) {
        if (_layer instanceof View) {
            // A layer stays hidden when its enum flag is off even if _visible is true, so both
            // conditions must hold to show it.
            if (layerToEnumMapping.get(_layer).shouldBeUsed() && _visible) {
                ((View) _layer).setVisibility(View.VISIBLE);
                _layer.setVisible(true);
            } else {
                ((View) _layer).setVisibility(View.GONE);
                _layer.setVisible(false);
            }
        }
    }

    @Override
    protected void onSizeChanged(int _w, int _h, int _oldW, int _oldH) {
        // The offscreen buffer is recreated on every size change so it always matches the view;
        // until the first size change layerCanvas is null.
        this.layerBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_4444);
        this.layerCanvas = new Canvas(layerBitmap);
    }

    /**
     * This method also sets the given _matListToGlobal to the {@link #imageLayer}.
     */
    public void setMatrixLocalToGlobalTranslationPlan(Matrix3x3 _matListToGlobal) {
        setMatrixLocalToGlobalTranslation(_matListToGlobal);
        imageLayer.setMatrixLocalToGlobalTranslation(_matListToGlobal);
    }

    @Override
    public void onDraw(Canvas _canvas) {
        super.onDraw(_canvas);
        if (!this.initialized) {
            return;
        }
        // The buffer is cleared to transparent each frame so old layer content does not remain
        // under the new drawing.
        layerCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        for (LbsLayer layer : allLayers) {
            if (layerToEnumMapping.get(layer).shouldBeUsed() && layer.isVisible()) {
                // Each layer draw holds the monitor of this controller, letting other threads that
                // synchronize on it avoid drawing mid-update.
                synchronized (this) {
                    layerCanvas.save();
                    layer.drawLayer(layerCanvas);
                    layerCanvas.restore();
                }
            }
        }
        // Draw background after layer draw operations are done.
        _canvas.drawRect(0, 0, getWidth(), getHeight(), backgroundPaint);
        _canvas.drawBitmap(this.layerBitmap, 0, 0, null);
        synchronized (this) {
            // Wakes threads waiting on this controller once a frame has been drawn.
            this.notifyAll();
        }
    }

    /**
     * Shows the layers used for minimal navigation.
     */
    public void showMinimumNavigationScreen() {
        setLayerVisible(BaseLayer.MINIMAL_NAVIGATION_UI_LAYERS_COMBINATION);
        setVisibleContentHeightToDisplayHeightRatio(FULL_SCREEN_CONTENT_TO_DISPLAY_HEIGHT_RATIO);
        this.postInvalidate();
    }

    /**
     * Only used feature: route description (a tutorial after generation of a new path).
     *
     * @param _path
     * @param _pathCoordinates
     * @param _pathName
     * @param _currentScreen
     */
    public void showRouteDescription(List<PathPoint> _path, List<Coordinate> _pathCoordinates, String _pathName, Screen _currentScreen) {
        this.mapButtonsLayer.showRouteDescription(_path, _pathCoordinates, _pathName, _currentScreen);
    }

    /**
     * The active route description has to be removed for example on route deletion. Only used feature: route description (a tutorial after generation of a new path).
     *
     */
    public void removeRouteDescription() {
        this.mapButtonsLayer.removeRouteDescription();
    }

    public void enableMapManipulation(boolean _zoomAllowed, boolean _scrollAllowed) {
        AndroidTaskProvider.runOnUiThread((new Runnable() {
            @Override
            public void run() {
                BELTAVIONavigationViewController.this.zoomMapManipulationAllowed = _zoomAllowed;
                BELTAVIONavigationViewController.this.scrollMapManipulationAllowed = _scrollAllowed;
                boolean manipulationAllowed = isMapManipulationAllowed();
                setLayerVisible(BELTAVIONavigationViewController.this.mapButtonsLayer, manipulationAllowed);
                setViewTransformationsLocked(!manipulationAllowed);
            }
        }));
    }

    public boolean isMapManipulationAllowed() {
        return this.zoomMapManipulationAllowed || this.scrollMapManipulationAllowed;
    }

    /**
     * Shows the {@link BELTAVIONavigationViewController#splashScreenLayer} layer.
     */
    public void showSplashScreen() {
        setLayerVisible(BaseLayer.SPLASH_SCREEN_UI_LAYOUT_LAYER);
        this.postInvalidate();
    }

    /**
     * Loads a given map image to the {@link BELTAVIONavigationViewController#imageLayer}.
     *
     * @param _imagePicture
     */
    public void loadMap(Picture _imagePicture) {
        this.imageLayer.setMap(_imagePicture);
        this.postInvalidate();
    }

    /**
     * Load the plan to the {@link BELTAVIONavigationViewController#planLayer}.
     *
     * @param _floor
     */
    public void loadPlan(Floor _floor) {
        this.planLayer.setPlan(_floor);
    }

    public void cleanUpForDestruction() {
        this.imageLayer.recycleImage();
        if (layerBitmap != null) {
            layerBitmap.recycle();
        }
        prepareLayers(true, null, null);
    }

    public int getViewBackgroundColor() {
        return this.backgroundPaint.getColor();
    }

    public void setViewBackgroundColor(int _color) {
        this.backgroundPaint.setColor(_color);
    }

    public void setGeoImageUsed(boolean _value) {
        BaseLayer.IMAGE_LAYER.setShouldBeUsed(_value);
        postInvalidate();
    }

    public boolean isGeoImageUsed() {
        return BaseLayer.IMAGE_LAYER.shouldBeUsed();
    }

    /**
     * Zooms to fit the whole content.
     * 
     */
    public void zoomFitContent(boolean _animate) {
        zoomFitContent(_animate, null);
    }

    /**
     *
     * @return The current map width in meters.
     */
    public double getMapWidthInMeter() {
        return this.imageLayer.getPictureWidthInMeter();
    }

    /**
     * Zoom to fit complete map on the screen.
     */
    public void zoomFitContent(boolean _animate, final Object _animationFinishedNotificator) {
        this.postInvalidate();
        // Marks that a second fit pass is expected after the first zoom.
        this.doZoomTwice = true;
        double fullScreenWidth = getFullScreenVisibleContentScreenWidthPixel();
        double heightValue = getFullScreenVisibleContentScreenHeightPixel();
        double screenRatio = fullScreenWidth / heightValue;
        // Start with extreme values so the first image corner sets both the minimum and maximum.
        int screenLeftPixel = Integer.MAX_VALUE;
        int screenRightPixel = -Integer.MAX_VALUE;
        int screenTopPixel = Integer.MAX_VALUE;
        int screenBottomPixel = -Integer.MAX_VALUE;
        for (Vector2D posLocalImage : this.imageLayer.getImageBoundsLocalPolygon().getPoints()) {
            int[] posScreen = getScreenPointFromLocalPosition(posLocalImage);

            // Min/Max x Screen pixel.
            screenRightPixel = screenRightPixel < posScreen[0] ? posScreen[0] : screenRightPixel;
            screenLeftPixel = screenLeftPixel > posScreen[0] ? posScreen[0] : screenLeftPixel;

            // Min/Max y Screen pixel.
            screenBottomPixel = screenBottomPixel < posScreen[1] ? posScreen[1] : screenBottomPixel;
            screenTopPixel = screenTopPixel > posScreen[1] ? posScreen[1] : screenTopPixel;
        }
        double visibleWidth = getLengthInMeterFromScreenPixelDistance(screenRightPixel - screenLeftPixel);
        double visibleHeight = getLengthInMeterFromScreenPixelDistance(screenBottomPixel - screenTopPixel);

        // 0.98 shrinks the target width by 2 percent.
        double scale = 0.98;
        // Negative extents are clamped to zero before the ratio is taken.
        visibleWidth = 0.0 > visibleWidth ? 0.0 : visibleWidth;
        visibleHeight = 0.0 > visibleHeight ? 0.0 : visibleHeight;
        // A zero height gives an infinite ratio, which skips the width widening below.
        double boundingBoxRatio = visibleWidth / visibleHeight;
        visibleWidth = visibleWidth * scale;
        // When the content is narrower than the screen, the width is widened so the height fits
        // instead. Example: screen ratio 0.5, content ratio 0.25, heightScale 0.5, visible width
        // doubled.
        if (boundingBoxRatio < screenRatio) {
            double heightScale = boundingBoxRatio / screenRatio;
            visibleWidth = visibleWidth / heightScale;
        }

        Coordinate contentCenterCoordinate = this.lbsController.getCenterOfContentCoordinate();

        if (_animate) {
            animatedZoomVisibleWidth(visibleWidth, contentCenterCoordinate, this.currentScreen, _animationFinishedNotificator);
        } else {
            zoomVisibleWidth(visibleWidth, contentCenterCoordinate);
            this.postInvalidate();
            // In the non-animated case the jump is followed 300 ms later by an animated fit, which
            // corrects a zoom computed before the view width was settled, unless a crop zoom
            // replaced the fit in the meantime.
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    notifyMapModificationFinished(_animationFinishedNotificator);
                    if (doZoomTwice) {
                        zoomFitContent(true);
                    }
                }
            }, 300);
        }
    }

    /**
     * Calculates a rectangle in local coordinates from a rectangle of the given {height} & {width} in screen pixels from the center at the given localCenterCoordinate.
     * 
     * @param _localCenterCoordinate
     * @param _width
     * @param _height
     * @return The four corners of the rectangle in local coordinates.
     */
    private List<Vector2D> getLocalScreenRectangleFromCenter(Vector2D _localCenterCoordinate, double _width, double _height) {
        List<Vector2D> cropContentList = new ArrayList<Vector2D>();
        double halfWidth = _width / 2.;
        double halfHeight = _height / 2.;
        int[] rightTopCrop = getScreenPointFromLocalPosition(_localCenterCoordinate);
        Vector2D rightTopCropVector2D = new Vector2D(rightTopCrop[0], rightTopCrop[1]);
        Vector2D visibleRightTopPixelPos = rightTopCropVector2D.createAdded(new Vector2D(halfWidth, halfHeight));
        cropContentList.add(getLocalPositionFromScreenPoint((float) visibleRightTopPixelPos.x, (float) visibleRightTopPixelPos.y));
        Vector2D visibleLeftTopPixelPos = rightTopCropVector2D.createAdded(new Vector2D(halfWidth, -halfHeight));
        cropContentList.add(getLocalPositionFromScreenPoint((float) visibleLeftTopPixelPos.x, (float) visibleLeftTopPixelPos.y));
        Vector2D visibleRightBottomPixelPos = rightTopCropVector2D.createAdded(new Vector2D(-halfWidth, -halfHeight));
        cropContentList.add(getLocalPositionFromScreenPoint((float) visibleRightBottomPixelPos.x, (float) visibleRightBottomPixelPos.y));
        Vector2D visibleLeftBottomPixelPos = rightTopCropVector2D.createAdded(new Vector2D(-halfWidth, halfHeight));
        cropContentList.add(getLocalPositionFromScreenPoint((float) visibleLeftBottomPixelPos.x, (float) visibleLeftBottomPixelPos.y));
        return cropContentList;

    }

    /**
     *
     * @param _imageLocalPolygon2D
     * @param _pointListToTest
     * @return True if all given points are located inside the given polygon.
     */
    private boolean checkIfPointsInside(Polygon2D _imageLocalPolygon2D, List<Vector2D> _pointListToTest) {
        boolean isImageRectValid = true;
        for (Vector2D local : _pointListToTest) {
            isImageRectValid = isImageRectValid & _imageLocalPolygon2D.contains(local);
        }
        return isImageRectValid;
    }

    /**
     * Zooms so that we only see the map around the given coordinates. If the coordinates are not inside the map, this method zooms-to-fit the content.
     */
    public void zoomCropContentAroundPosition(Coordinate _position, final Object _animationFinishedNotificator) {

        // zoom to fit the content first
        zoomFitContent(false);
        double fullVisibleScreenWidth = getFullScreenVisibleContentScreenWidthPixel();
        double fullVisibleScreenHeight = getFullScreenVisibleContentScreenHeightPixel();
        double screenRatio = fullVisibleScreenWidth / fullVisibleScreenHeight;
        Polygon2D imageLocalPolygon2D = new Polygon2D(this.imageLayer.getImageBoundsLocalPolygon().getPoints());

        Vector2D localPosition = getLocalPositionFromGlobalPosition(_position);
        boolean positionInMap = imageLocalPolygon2D.contains(localPosition.x, localPosition.y);
        // A position outside the image keeps the zoom-to-fit done above.
        if (positionInMap) {
            this.doZoomTwice = false;
            // zoom in

            // set new crop content in pixels
            double height = 0.1;
            double width = height;

            // grow the rectangle until it no longer fits into the map
            boolean isImageRectValid = true;
            List<Vector2D> cropContentList = null;
            // The rectangle grows by 1 percent per step from 0.1 pixels until a corner leaves the
            // image, so the last list is the first one that no longer fits.
            while (isImageRectValid) {
                height = height * 1.01;
                width = screenRatio * height;
                cropContentList = getLocalScreenRectangleFromCenter(localPosition, width, height);
                isImageRectValid = checkIfPointsInside(imageLocalPolygon2D, cropContentList);
            }

            this.cropContentLocalPolygon = new AndroidPolygon2D(cropContentList, 1.);

            // reset scale
            double newScroll = width / 1.01;
            newScroll = newScroll / fullVisibleScreenWidth;
            newScroll = 1. / newScroll;
            zoomTo(newScroll);
            scrollToCoordinate(_position);
        }

        notifyMapModificationFinished(_animationFinishedNotificator);
    }

    /**
     * Scrolls smoothly to the center of the content, if known.
     */
    public void scrollToCenterOfContent() {
        Coordinate centerPosition = getCenterOfContentCoordinate();
        if (centerPosition != null) {
            scrollToCoordinateSmooth(centerPosition);
        }
    }

    /**
     * Visible scale is scale relative to the current screen. Abs obviously relative to the real world.
     */
    public void zoomVisibleWidth(double _widthInMeter, Coordinate _coordinate) {
        getAbsScale();
        double visibleScale = getVisibleWidthInMeter();
        // The new scale is the ratio of the current visible width to the desired one, e.g. 100 m
        // visible and 50 m wanted gives 2.
        double newScroll = Math.abs(visibleScale / _widthInMeter);
        scrollToCoordinate(_coordinate);
        zoomTo(newScroll);
    }

    /**
     * Center by zooming out and performing a two-step animation. The two step animation just increases the reliability of the method execution as it not depends on the timely set of the view width.
     * 
     */
    public void initializeStartView(Coordinate _startingCenterPositionCoordinate) {
        viewInitialized(false);
        final Object animationFinishedNotificator = new Object();
        synchronized (ongoingAnimationNotificators) {
            ongoingAnimationNotificators.clear();
            ongoingAnimationNotificators.add(animationFinishedNotificator);
        }
        final CountDownLatch waiterReady = new CountDownLatch(1);
        // A daemon thread waits for the zoom to signal completion so the view is only marked
        // initialized once the starting animation finishes.
        Thread animationTriggerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (animationFinishedNotificator) {
                    waiterReady.countDown();
                    try {
                        animationFinishedNotificator.wait();
                    } catch (InterruptedException _e) {
                        Log.e(TAG, "Error waiting for initialization finished.", _e);
                    }
                }
                // A later call clears the list, so an older waiter that wakes afterwards does
                // nothing.
                synchronized (ongoingAnimationNotificators) {
                    if (ongoingAnimationNotificators.contains(animationFinishedNotificator)) {
                        Log.d(TAG, "Zoom/Scroll-animation finished.");
                        ongoingAnimationNotificators.clear();
                        viewInitialized(true);
                    } else {
                        Log.d(TAG, "Zoom/Scroll-animation not valid anymore.");
                    }
                }
            }
        });
        animationTriggerThread.setDaemon(true);
        animationTriggerThread.start();
        try {
            waiterReady.await();
        } catch (InterruptedException _e) {
            Log.e(TAG, "Error waiting for initialization start.", _e);
        }

        if (_startingCenterPositionCoordinate == null) {
            zoomFitContent(false, animationFinishedNotificator);
        } else {
            zoomCropContentAroundPosition(_startingCenterPositionCoordinate, animationFinishedNotificator);
        }
    }

    /**
     * Visible scale is scale relative to the current screen.
     */
    public void animatedZoomVisibleWidth(final double _visibleWidthInMeter, Coordinate _zoomPointCoordinate) {
        animatedZoomVisibleWidth(_visibleWidthInMeter, _zoomPointCoordinate, this.currentScreen, null);
    }

    /**
     * Smoothly animated zoom / scroll transitions until a desired zoom level and centering is reached.
     * 
     * @param _visibleWidthInMeter
     * @param _zoomPointCoordinate
     * @param _sourceScreen
     * @param _animationFinishedNotificator
     */
    public void animatedZoomVisibleWidth(final double _visibleWidthInMeter, final Coordinate _zoomPointCoordinate, final Screen _sourceScreen, final Object _animationFinishedNotificator) {
        // Stops and notifies at once when there is no target, the screen changed, or the
        // notificator was superseded by a newer start.
        if (_zoomPointCoordinate == null || _sourceScreen == null || !_sourceScreen.equals(this.currentScreen)
                || (_animationFinishedNotificator != null && !ongoingAnimationNotificators.contains(_animationFinishedNotificator))) {
            notifyMapModificationFinished(_animationFinishedNotificator);
            return;
        }
        Handler runIntervalHandler = AndroidTaskProvider.getUIHandler();
        if (runIntervalHandler != null) {
            runIntervalHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    // Interrupt animation in case the transformations are locked and the view is initialized.
                    if (isViewTransformationsLocked() && isViewInitialized()) {
                        notifyMapModificationFinished(_animationFinishedNotificator);
                        return;
                    }

                    double newScale;
                    double currentlyVisibleWidthInMeter = getVisibleWidthInMeter();
                    // Within 20 percent of the target the step drops from 1.15 to 1.03, and the
                    // last step uses the exact remaining factor once it is below 1.03.
                    double errorIntervalSize = _visibleWidthInMeter * 0.2;
                    double currentWidthMinusDesiredWidth = currentlyVisibleWidthInMeter - _visibleWidthInMeter;
                    boolean isZoomIn = _visibleWidthInMeter < currentlyVisibleWidthInMeter;
                    boolean inErrorRange = Math.abs(currentWidthMinusDesiredWidth) < errorIntervalSize;
                    // Normalised to be at least 1 in both directions, e.g. 200 m current and 100 m
                    // wanted gives 2 for zoom in.
                    double absZoomFactor = _visibleWidthInMeter / currentlyVisibleWidthInMeter;
                    if (isZoomIn) {
                        absZoomFactor = 1 / absZoomFactor;
                    }
                    boolean isCurrentZoomFactorMinimal = absZoomFactor < 1.03;

                    if (inErrorRange) {
                        if (isCurrentZoomFactorMinimal) {
                            newScale = absZoomFactor;
                        } else {
                            newScale = 1.03;
                        }
                    } else {
                        newScale = 1.15;
                    }

                    zoomTo(isZoomIn ? newScale : 1 / newScale);
                    double newCurrentlyVisibleWidthInMeter = getVisibleWidthInMeter();
                    double newCurrentWidthMinusDesiredWidth = newCurrentlyVisibleWidthInMeter - _visibleWidthInMeter;
                    // If the zoom did not cross the target width, the centre is moved toward the
                    // zoom point and another step is scheduled; otherwise the remaining work is a
                    // smooth scroll.
                    if (!isCurrentZoomFactorMinimal && Math.signum(newCurrentWidthMinusDesiredWidth) == Math.signum(currentWidthMinusDesiredWidth)) {
                        // Optimize scroll direction on zoom change.
                        Coordinate currentCenterPosition = null;
                        if (isViewInitialized()) {
                            currentCenterPosition = getCurrentlyVisibleContentScreenCenterGlobalPosition();
                        } else {
                            currentCenterPosition = getFullScreenContentScreenCenterGlobalPosition();
                        }
                        Vector2D currentZoomPointDeltaVector = currentCenterPosition.getDelta2D(_zoomPointCoordinate);

                        // Scroll direction adaption.
                        double zoomOutMinusZoomInFactor = 1 / newScale;

                        // Adapt map content scroll direction to current zoom factor.
                        Coordinate newCenterPosition = new Coordinate(currentCenterPosition.getEasting() + (currentZoomPointDeltaVector.x * zoomOutMinusZoomInFactor), currentCenterPosition.getNorthing()
                                + (currentZoomPointDeltaVector.y * zoomOutMinusZoomInFactor), currentCenterPosition.getZoneLetter(), currentCenterPosition.getZoneNumber());
                        scrollToCoordinate(newCenterPosition);

                        // zoom in after correction
                        animatedZoomVisibleWidth(_visibleWidthInMeter, _zoomPointCoordinate, _sourceScreen, _animationFinishedNotificator);
                    } else {
                        scrollToCoordinateSmooth(_zoomPointCoordinate, _sourceScreen, _animationFinishedNotificator);
                    }
                }
            }, 5);
        } else {
            // Without a UI handler the zoom ends with the final jump and a notification.
            zoomVisibleWidth(_visibleWidthInMeter, _zoomPointCoordinate);
            notifyMapModificationFinished(_animationFinishedNotificator);
        }
    }

    /**
     * Shows the given popup view in the status bar.
     *
     * @param _statusText
     *            The popup view to show.
     */
    public void showStatusBar(final PopupView _statusText) {
        AndroidTaskProvider.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                BELTAVIONavigationViewController.this.statusBarLayer.showStatusBar(_statusText);
                BELTAVIONavigationViewController.this.postInvalidate();
            }
        });
    }

    /**
     * Hides the status bar.
     */
    public void hideStatusBar() {
        AndroidTaskProvider.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                BELTAVIONavigationViewController.this.statusBarLayer.hideStatusBar();
                BELTAVIONavigationViewController.this.postInvalidate();
            }
        });
    }

    /**
     * Determines if the status bar is shown or not.
     *
     * @return True if the status bar is shown, false otherwise.
     */
    public boolean isStatusBarShown() {
        return this.statusBarLayer.isMessageShown();
    }

    /**
     * Returns the current shown popup information view on the map. Can be null.
     *
     * @return The currently shown popup view.
     */
    public PopupView getMapPopupView() {
        return this.mapPopupViewToShow;
    }

    /**
     * Sets the popup view to show on the map.
     *
     * @param _mapPopupBarView
     *            The popup view to show.
     */
    public void showMapPopupBar(PopupView _mapPopupBarView) {
        this.mapPopupViewToShow = _mapPopupBarView;
        this.postInvalidate();
    }

    /**
     * Removes a possibly shown popup view.
     */
    public void hideMapPopupBar() {
        this.showMapPopupBar(null);
        this.postInvalidate();
    }

    /**
     * Start individual screen for heading correction.
     */
    public void startSetHeadingGui(Coordinate _startPosition, Coordinate _headingReferencedCoordinate) {
        lbsController.setFollowSensorPositionOnScreen(false);
        layerToEnumMapping.get(this.sensorConditionSelectionLayer).setShouldBeUsed(true);
        this.sensorConditionSelectionLayer.startSetHeadingGui(_startPosition, _headingReferencedCoordinate);
        this.postInvalidate();
    }

    /**
     * Start individual screen for map rotation correction.
     */
    public void startSetRotationGui() {
        layerToEnumMapping.get(this.mapRotationLayer).setShouldBeUsed(true);
        this.mapRotationLayer.startSetRotationGui();
        this.postInvalidate();
    }

    public void startSetSensorStartPositionGui() {
        lbsController.setFollowSensorPositionOnScreen(false);
        layerToEnumMapping.get(this.sensorConditionSelectionLayer).setShouldBeUsed(true);
        this.sensorConditionSelectionLayer.startSetSensorPositionGui(getCurrentlyVisibleContentScreenCenterGlobalPosition());
        this.postInvalidate();
    }

    public void finishHeadingCorrectionInGui() {
        AndroidTaskProvider.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                BELTAVIONavigationViewController.this.sensorConditionSelectionLayer.updateSetHeadingGui();
                BELTAVIONavigationViewController.this.postInvalidate();
            }
        });

    }

    public void hideSensorConditionSelection() {
        this.sensorConditionSelectionLayer.resetSetSensorConditionsGui();
    }

    public boolean isSensorConditionSelectionVisible() {
        return this.sensorConditionSelectionLayer.isVisible();
    }

    public void setSensorConditionPointSuggestion(Coordinate _suggestion) {
        this.lbsController.getViewController().scrollToCoordinateSmooth(_suggestion);
    }

    /**
     * Sets the route to draw and shows or removes its route description.
     *
     * @param routeName
     * @param routeLine
     * @param _foundRoute
     */
    public void setRoute(String routeName, List<Coordinate> routeLine, Path _foundRoute) {
        this.routingLayer.setPath(routeLine, _foundRoute);
        List<PathPoint> path = _foundRoute.getPoints();
        // An empty or single-point path removes the route description instead of showing one.
        if (path == null || path.size() <= 1) {
            this.removeRouteDescription();
        } else {
            // An explicit name wins over the route label.
            this.showRouteDescription(path, routeLine, (routeName == null ? _foundRoute.getLabel() : routeName),
                    Screen.getInstance(ScreenProperties.getInstance(_foundRoute.getLocation())));
        }
        this.postInvalidate();
    }

    /**
     *
     * @param _destinationCoordinate
     */
    public void highlightPointOnMap(Coordinate _destinationCoordinate) {
        highlightPointOnMap(getLocalPositionFromGlobalPosition(_destinationCoordinate));
    }

    /**
     *
     * @param _localPosition
     */
    public void highlightPointOnMap(Vector2D _localPosition) {
        // Simulates a full tap sequence so the feedback layer shows its highlight at that point.
        this.touchFeedbackLayer.singleTapDown(_localPosition);
        this.touchFeedbackLayer.longTap(_localPosition);
        this.touchFeedbackLayer.singleTapUp(_localPosition);
        this.postInvalidate();
    }

    public void clearRoute() {
        // Clearing sets an empty route, which also removes the route description.
        this.lbsController.getViewController().setRoute("", new ArrayList<Coordinate>(), new Path());
        AndroidTaskProvider.informUserLong(AndroidTaskProvider.getString(R.string.route_cleared));
    }

    /**
     * Show manage data context screen.
     *
     * @param _visible
     *            True to show and hide manage data context screen with previously shown layer with false.
     */
    public void setManageDataContextScreenVisibility(boolean _visible) {
        if (_visible) {
            setLayerVisible(BaseLayer.MANAGE_DATA_CONTEXT_LAYER);
        } else {
            showPreviousVisibleLayers();
        }
        // Set after the visibility switch so this layer's own flag matches the requested state in
        // both branches.
        manageDataContextLayer.setVisible(_visible);
        this.postInvalidate();
    }

    /**
     * Remove manage data context screen and show previous shown layer.
     */
    private void showPreviousVisibleLayers() {
        // Pops the current entry, then the previous one, which setLayerVisible pushes again; with
        // fewer than two entries Stack.pop throws EmptyStackException.
        this.lastShownLayers.pop(); // Remove current.
        setLayerVisible(this.lastShownLayers.pop());
        this.postInvalidate();
    }

    public void updateManageDataContextLayer(String _nearbyLocations) {
        this.manageDataContextLayer.updateListView(_nearbyLocations);
    }

    /**
     *
     * The {@link LayerOrdering} for the different {@link LbsLayer}s. The drawing order of layers is from the lowest number to the next higher number.
     *
     */
    protected static class LayerOrdering implements Comparator<LbsLayer> {
        private int maxPriority = 0;

        private Map<LbsLayer, Integer> priorities = new HashMap<LbsLayer, Integer>();

        public int getMaxPriority() {
            return this.maxPriority;
        }

        public void reset() {
            this.maxPriority = 0;
            priorities.clear();
        }

        public int getLayerPriority(LbsLayer layer) {
            // Unknown layers report priority 0 here, unlike compare, which ranks them last.
            return priorities.containsKey(layer) ? priorities.get(layer).intValue() : 0;
        }

        /**
         *
         * @param _layer
         * @param _priority
         */
        public void setPriority(LbsLayer _layer, int _priority) {
            if (this.maxPriority < _priority) {
                this.maxPriority = _priority;
            }
            priorities.put(_layer, _priority);
        }

        /**
         * Ascending order of layers.
         *
         */
        @Override
        public int compare(LbsLayer arg0, LbsLayer arg1) {
            Integer prio0 = this.priorities.get(arg0);
            Integer prio1 = this.priorities.get(arg1);
            // Layers without priority sort after all ranked ones.
            prio0 = prio0 == null ? getMaxPriority() + 1 : prio0;
            prio1 = prio1 == null ? getMaxPriority() + 1 : prio1;
            // signum keeps the result in -1..1.
            return (int) Math.signum(prio0 - prio1);
        }
    }

}
