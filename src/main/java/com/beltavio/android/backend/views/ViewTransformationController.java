/*
 * Keeps an affine screen/local matrix for a RelativeLayout plus a local-to-global translation, and
 * turns touches into panning, pinch zoom and gesture notifications. Touch events go from
 * onTouchEvent to a GestureDetector and a ScaleGestureDetector. Their inner listeners either
 * convert the touch point to a local position and notify registered GestureObserver instances, or
 * call scrollDistance and zoomTo, which rewrite matrixScreenToLocal. matrixScreenToLocalBase holds
 * the state a zoom starts from, and the lastValid copies hold the last state that onDraw accepted
 * against the content bounds. The constructor builds the first matrix,
 * setMatrixLocalToGlobalTranslation enables touch and global conversions, and
 * viewInitialized(true) snapshots the state that later bound checks fall back to.
 */
package com.beltavio.android.backend.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import at.ixdavan.bauinf.db.screen.Screen;
import at.ixdavan.bauinf.utils.Coordinate;
import at.ixdavan.bauinf.utils.CoordinateUtil;
import at.ixdavan.bauinf.utils.Matrix3x3;
import at.ixdavan.bauinf.utils.ObserverManager2;
import at.ixdavan.bauinf.utils.ObserverNotificator;
import at.ixdavan.bauinf.utils.Vector2D;

import com.beltavio.android.backend.BELTAVIONavigationActivity;
import com.beltavio.android.backend.BackgroundService;
import com.beltavio.android.backend.utils.AndroidPolygon2D;
import com.beltavio.android.backend.utils.AndroidTaskProvider;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Protected fields (current screen, animation tokens, crop polygon, manipulation flags) are the
 * state subclasses share with the scrolling and drawing code below.
 */
public class ViewTransformationController extends RelativeLayout {
    private final static String TAG = "ViewTransformationController";

    /**
     * getFullScreenContentScreenCenterScreenPoint multiplies the half display height by this
     * ratio, so a 2000 px display puts the full-screen content centre at y = 1000 * 0.9 = 900.
     */
    public static double FULL_SCREEN_CONTENT_TO_DISPLAY_HEIGHT_RATIO = 0.9;
    public static double SPLIT_SCREEN_CONTENT_TO_DISPLAY_HEIGHT_RATIO = 0.6;

    /**
     * Added to the maximum bounds in onDraw, so the visible rectangle is inset by 10 px on the
     * right and bottom, matching the 10 px minimum on the left and top; a 1080 px canvas gives
     * MAX_X_VISIBLE_CONTENT 1070.
     */
    private final int SCREEN_ENLARGEMENT = -10;
    private final int MIN_X_VISIBLE_CONTENT = 10;
    /**
     * Recomputed on every onDraw and 0 until the first draw, so width and visibility queries made
     * before that see a zero-sized area.
     */
    private int MAX_X_VISIBLE_CONTENT = 0;
    private final int MIN_Y_VISIBLE_CONTENT = 10;
    private int MAX_Y_VISIBLE_CONTENT = 0;

    private double currentScaleFactor;

    protected Screen currentScreen = null;
    /**
     * A smooth scroll started with a token keeps stepping only while that token is in this set;
     * removing it makes the next step stop and wake the waiters.
     */
    protected Set<Object> ongoingAnimationNotificators = new HashSet<Object>();

    private BELTAVIONavigationActivity lbsController = null;
    /**
     * ListenerNotificator unpacks the (event, position) pair that every notifyAll call in this
     * class passes.
     */
    private ObserverManager2<GestureObserver> gestureObserverManager = new ObserverManager2<GestureObserver>(new ListenerNotificator());

    /**
     * The upper-left block holds scale and rotation and entries (0,2) and (1,2) hold the pixel
     * offset; getLengthInMeterFromScreenPixelDistance treats its scale as pixels per local unit.
     */
    private Matrix3x3 matrixScreenToLocal = new Matrix3x3();        // at the beginning: Translation to center of screen
    private Matrix3x3 matrixScreenToLocalBase = new Matrix3x3();    // to save old matrix for other scale events
    private Matrix3x3 matrixLocalToGlobalTranslation = new Matrix3x3();
    private Matrix3x3 matrixLocalToGlobalTranslationInverse = new Matrix3x3();

    /**
     * Filled by saveCurrentViewState and read back by restoreLastValidViewState when onDraw finds
     * the view outside the content bounds.
     */
    private Matrix3x3 lastValidMatrixScreenToLocal = null;
    private Matrix3x3 lastValidMatrixScreenToLocalBase = null;

    private Display display = null;

    //zooming info
    private boolean onZoom = false;//(only true on zoom, false on drag)
    /**
     * Kept fixed for the whole pinch so every zoom step scales around the point where the pinch
     * began.
     */
    private double zoomCenterX = 0, zoomCenterY = 0; // saves origin of the scale

    private String zoneLetter = "";
    private int zoneNumber = 0;

    /**
     * The same list instance backs visibleScreenBoundsLocalPolygon; checkValidViewState refills it
     * and passes it to setPoints on each draw.
     */
    private List<Vector2D> visibleContentScreenBoundsLocalPositions = new ArrayList<Vector2D>();
    private AndroidPolygon2D visibleScreenBoundsLocalPolygon = new AndroidPolygon2D(visibleContentScreenBoundsLocalPositions, 1.0);
    private AndroidPolygon2D contentBoundsLocalPolygon = null;
    /**
     * Drawn only as a magenta outline by drawBoundsRectangles; it is null until a subclass assigns
     * it.
     */
    protected AndroidPolygon2D cropContentLocalPolygon = null;

    private float screenHeight = 0, screenWidth = 0;

    private boolean isTouchable = false;
    private double oldAngle = 0.0;
    private Coordinate centerOfContentCoordinate = null;

    /**
     * Fraction of the display height that shows content; it scales the visible centre's y and
     * MAX_Y_VISIBLE_CONTENT.
     */
    private double visibleDisplayToDisplayHeightRatio = 1.0;
    /**
     * Becomes true in setMatrixLocalToGlobalTranslation; until then onDraw skips the bound checks
     * and drawBoundsRectangles draws nothing.
     */
    private boolean globalizationInitialized = false;
    /**
     * Both allow flags are honoured only once viewInitialized is true; before that, zooming and
     * scrolling always run so the start view can be positioned.
     */
    protected boolean zoomMapManipulationAllowed = true;
    protected boolean scrollMapManipulationAllowed = true;
    /**
     * When true after initialization, zooming is refused, horizontal scroll shifts are zeroed, and
     * onDraw clamps the view to the content bounds.
     */
    private volatile boolean viewTransformationsLocked = false;
    private volatile boolean viewInitialized = false;
    /**
     * True once a state inside the content bounds has been seen; only then are out-of-bounds
     * states rolled back. Reinitializing, a new global translation, or a new height ratio resets
     * it.
     */
    private boolean initializedInsideBounds = false;

    /**
     * Smooth scrolls remember the screen they started on and stop as soon as this value changes.
     */
    public void setCurrentScreen(Screen currentScreen) {
        this.currentScreen = currentScreen;
    }

    //invoke first: saves lbs controller and gets display
    public ViewTransformationController(Context c, AttributeSet a)
    {
        super(c,a);

        // The hosting context must be the navigation activity; any other context makes this cast
        // throw ClassCastException.
        lbsController = (BELTAVIONavigationActivity) c;

        WindowManager windowManager = (WindowManager)c.getSystemService(Context.WINDOW_SERVICE);
        display = windowManager.getDefaultDisplay();

        //initialize transformation matrix screen -> local
        initBaseMatrixScreenToGlobal();

        gestureListener = new GestureListener();
        gestureDetector = new GestureDetector(getContext(), gestureListener, null, true);

        scaleListener = new ScaleListener();
        scaleDetector = new ScaleGestureDetector(getContext(), scaleListener);

        // A ViewGroup skips onDraw by default; without this call the bounds in onDraw would never
        // be recomputed.
        setWillNotDraw(false);
    }

    //invoke second: calculates transformation matrix
    public void initBaseMatrixScreenToGlobal () {
        matrixLocalToGlobalTranslation = new Matrix3x3();
        matrixLocalToGlobalTranslationInverse = new Matrix3x3();
        initializedInsideBounds = false;

        screenHeight = display.getHeight();
        screenWidth = display.getWidth();

        float localPixelHeight = screenHeight;

        double myScale = 10000.0 / localPixelHeight;
        this.currentScaleFactor = myScale;

        double[] matrix = {
                myScale, 0d,
                0d, -myScale,
                screenWidth/2, screenHeight/2
        };
        matrixScreenToLocal = new Matrix3x3(matrix);
        // checkMatrixIsInvertible throws a RuntimeException if the matrix has no inverse, so a
        // degenerate state fails here and does not surface later in a coordinate conversion.
        checkMatrixIsInvertible(matrixScreenToLocal);
        matrixScreenToLocalBase = new Matrix3x3(matrix);
        // Makes the initial state the fallback restored when onDraw later rejects a view state.
        saveCurrentViewState();

        oldAngle = 0.0;
    }

    /**
     * Copies both matrices, so later in-place changes such as setEntry in
     * setMatrixScreenToLocalTranslation do not alter the snapshot.
     */
    private void saveCurrentViewState() {
        lastValidMatrixScreenToLocal = new Matrix3x3(matrixScreenToLocal);
        lastValidMatrixScreenToLocalBase = new Matrix3x3(matrixScreenToLocalBase);
    }

    private void restoreLastValidViewState() {
        matrixScreenToLocal = new Matrix3x3(lastValidMatrixScreenToLocal);
        checkMatrixIsInvertible(matrixScreenToLocal);
        matrixScreenToLocalBase = lastValidMatrixScreenToLocalBase;
    }

    public Matrix3x3 getMatrixScreenToLocal(){
        return matrixScreenToLocal;
    }

    /**
     * Stores a copy of the translation and its inverse and turns touch handling on; the inverse
     * serves local-to-global conversions and the original serves global-to-local and
     * global-to-screen.
     */
    public void setMatrixLocalToGlobalTranslation (Matrix3x3 globalTranslation){
        globalizationInitialized = true;
        initializedInsideBounds = false;
        setTouchable(true);
        matrixLocalToGlobalTranslation = new Matrix3x3(globalTranslation);
        matrixLocalToGlobalTranslationInverse = globalTranslation.createInverse();
    }

    public Matrix3x3 getMatrixLocalToGlobalTranslation() {
        return matrixLocalToGlobalTranslation;
    }

    /**
     * Sets the base as well, so the next pinch starts from this matrix rather than from an older
     * state.
     */
    private void setMatrixScreenToLocal(Matrix3x3 globalizationMatrix) {
        matrixScreenToLocal = new Matrix3x3(globalizationMatrix);
        checkMatrixIsInvertible(matrixScreenToLocal);
        matrixScreenToLocalBase = new Matrix3x3(globalizationMatrix);
    }

    /**
     * Writes the offset in place and then rebases, so a pinch that starts after a pan scales from
     * the panned position.
     */
    private void setMatrixScreenToLocalTranslation(double x, double y){
        matrixScreenToLocal.setEntry(0,2,x);
        matrixScreenToLocal.setEntry(1,2,y);
        checkMatrixIsInvertible(matrixScreenToLocal);
        matrixScreenToLocalBase = new Matrix3x3(matrixScreenToLocal);
    }

    /**
     * GestureDetector scroll distances are the previous minus the current finger position, so
     * subtracting them moves the content with the finger: a 10 px drag to the left gives distance
     * 10 and the x offset goes from 540 to 530.
     */
    private void addMatrixScreenToLocalTranslation(double x, double y){
        setMatrixScreenToLocalTranslation(getTranslateionX() - x, getTranslateionY() - y);
    }

    //mathematical to get current scale out of matrix
    protected float getAbsScale(Matrix3x3 matrix){
        return (float) Math.sqrt(matrix.getEntry(0,0) * matrix.getEntry(0,0) + matrix.getEntry(1,0) * matrix.getEntry(1,0));
    }

    public float getAbsScale(){
        return getAbsScale(matrixScreenToLocal);
    }

    protected float getTranslateionX(){
        return (float) matrixScreenToLocal.getEntry(0,2);
    }

    protected float getTranslateionY(){
        return (float) matrixScreenToLocal.getEntry(1,2);
    }




    //add pinch zoom
    private ScaleGestureDetector scaleDetector;
    private ScaleListener scaleListener;

    //add gestures
    private GestureDetector gestureDetector;
    private GestureListener gestureListener;

    //gesture event types
    protected static enum GestureEvent {
        SINGLE_TAP_DOWN,
        SINGLE_TAP_UP,
        DOUBLE_TAP,
        LONG_TAP,
        TOUCH_BEGIN,
        TOUCH_END;
    }

    /**
     * Expects callbackParams[0] to be a GestureEvent and [1] a Vector2D; any other types throw
     * ClassCastException, and fewer than two parameters throw ArrayIndexOutOfBoundsException.
     */
    private static class ListenerNotificator implements ObserverNotificator<GestureObserver> {

        @Override
        public void notify(GestureObserver notificatee, Object... callbackParams) {
            GestureEvent event = (GestureEvent) callbackParams[0];
            Vector2D position = (Vector2D) callbackParams[1];

            switch (event) {
                case SINGLE_TAP_DOWN:
                    notificatee.singleTapDown(position);
                    break;
                case SINGLE_TAP_UP:
                    notificatee.singleTapUp(position);
                    break;
                case LONG_TAP:
                    notificatee.longTap(position);
                    break;
                case DOUBLE_TAP:
                    notificatee.doubleTap(position);
                    break;
                case TOUCH_BEGIN:
                    notificatee.touchBegin(position);
                    break;
                case TOUCH_END:
                    notificatee.touchEnd(position);
                    break;
                default:
                    throw new IllegalArgumentException("Unknown Event: "+ GestureEvent.DOUBLE_TAP);
            }
        }

    }

    /**
     * Returns true even when not touchable, so the view still receives the rest of each gesture;
     * the detectors only see events while isTouchable is set.
     */
    public boolean onTouchEvent(MotionEvent ev) {

        if (isTouchable) {
            // let the gesture and scale detectors inspect all events.
            gestureDetector.onTouchEvent(ev);
            scaleDetector.onTouchEvent(ev);

            // Masking strips the pointer index bits, so only the plain action code is compared.
            final int evAction = ev.getAction() & MotionEvent.ACTION_MASK;

            switch (evAction) {
                case MotionEvent.ACTION_UP: {

                    // When a pinch ends, the zoomed matrix becomes the new base; otherwise the
                    // next zoomTo would start again from the pre-pinch base and undo the zoom.
                    if (onZoom) {
                        matrixScreenToLocalBase = new Matrix3x3(matrixScreenToLocal);
                    }
                    onZoom = false;

                    // Only ACTION_UP of the last pointer reports TOUCH_END, using the lift-off
                    // position in local coordinates; onZoom is cleared only here.
                    Vector2D localTouchPosition = getLocalPositionFromScreenPoint(ev.getX(), ev.getY());

                    gestureObserverManager.notifyAll(GestureEvent.TOUCH_END, localTouchPosition);

                    break;
                }
            }
        }
        return true;
    }

    public void registerGestureObserver(GestureObserver toRegister) {
        this.gestureObserverManager.add(toRegister);
    }

    public void unRegisterGestureObserver(GestureObserver toUnregister) {
        this.gestureObserverManager.remove(toUnregister);
    }


    //handles scale
    class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener{
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            Vector2D localGestureCenter = getLocalPositionFromScreenPoint(detector.getFocusX(), detector.getFocusY());

            // The focus is captured once per pinch because zoomTo rebuilds the matrix from the
            // base on every step and needs the same fixed point each time.
            if (!onZoom){
                zoomCenterX = detector.getFocusX();
                zoomCenterY = detector.getFocusY();
            }
            onZoom = true;

            float scaleFactor = detector.getScaleFactor();

            zoomTo(scaleFactor, zoomCenterX, zoomCenterY);

            // Returning false tells ScaleGestureDetector the event was not consumed, so
            // getScaleFactor keeps accumulating from the pinch start; that cumulative factor fits
            // zoomTo, which applies it to the unchanged base each time.
            return false;
        }
    }


    class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public void onShowPress(MotionEvent e) {
            float screenTouchX = e.getX();
            float screenTouchY = e.getY();

            Vector2D localTouchPosition = getLocalPositionFromScreenPoint(screenTouchX, screenTouchY);

            gestureObserverManager.notifyAll(GestureEvent.SINGLE_TAP_DOWN, localTouchPosition);

            super.onShowPress(e);
        }

        @Override
        public boolean onDown(MotionEvent e) {

            float screenTouchX = e.getX();
            float screenTouchY = e.getY();

            Vector2D localTouchPosition = getLocalPositionFromScreenPoint(screenTouchX, screenTouchY);

            gestureObserverManager.notifyAll(GestureEvent.TOUCH_BEGIN, localTouchPosition);

            return super.onDown(e);
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            float screenTouchX = e.getX();
            float screenTouchY = e.getY();

            Vector2D localTouchPosition = getLocalPositionFromScreenPoint(screenTouchX, screenTouchY);

            gestureObserverManager.notifyAll(GestureEvent.DOUBLE_TAP, localTouchPosition);

            return true;
        }

        @Override
        public boolean onScroll(MotionEvent firstEvent, MotionEvent secondEvent, float e1,
                                float e2) {
            // Scrolling is ignored while the background service has no activity and while touch is
            // disabled; null events and multi-pointer events are dropped as well.
            if (BackgroundService.getActivity() == null) {
                return false;
            } else {
                if (isTouchable()) {

                    if (firstEvent == null || secondEvent == null) {
                        return false;

                    } else if (firstEvent.getPointerCount() > 1
                            || secondEvent.getPointerCount() > 1) {
                        // multi-touch gestures are not scrolled
                        return false;

                    } else {

                        // Panning is suppressed during a pinch so that a drag and a zoom do not
                        // both change the matrix for the same events.
                        if (scaleDetector.isInProgress()) {
                            return false;

                        } else {
                            scrollDistance(e1, e2);

                            return super.onScroll(firstEvent, secondEvent,
                                    e1, e2);
                        }

                    }
                } else {
                    return false;
                }
            }
        }

        @Override
        public boolean onFling(MotionEvent firstEvent, MotionEvent secondEvent,
                               float e1, float e2) {
            return super.onFling(firstEvent, secondEvent, e1, e2);
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            float screenTouchX = e.getX();
            float screenTouchY = e.getY();

            Vector2D localTouchPosition = getLocalPositionFromScreenPoint(screenTouchX, screenTouchY);

            gestureObserverManager.notifyAll(GestureEvent.SINGLE_TAP_UP, localTouchPosition);

            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {

            float screenTouchX = e.getX();
            float screenTouchY = e.getY();

            Vector2D localTouchPosition = getLocalPositionFromScreenPoint(screenTouchX, screenTouchY);

            gestureObserverManager.notifyAll(GestureEvent.LONG_TAP, localTouchPosition);
        }
    }

    //scroll and zoom functions
    public void zoomTo(double scale, double offsetX, double offsetY){
        // Before initialization the zoom always runs. Afterwards it needs
        // zoomMapManipulationAllowed and no view-transformation lock.
        if (!viewInitialized || (zoomMapManipulationAllowed && !(viewTransformationsLocked && viewInitialized))) { // View tranformations can be restricted in case viewTransformationsLocked is set
            zoomCenterX = offsetX;
            zoomCenterY = offsetY;
            // Starting from the base makes the scale absolute to the pinch start rather than
            // compounded on each event.
            matrixScreenToLocal = new Matrix3x3(matrixScreenToLocalBase);
            checkMatrixIsInvertible(matrixScreenToLocal);

            Matrix3x3 centerTranslation = new Matrix3x3();
            centerTranslation.setEntry(0,2,zoomCenterX);
            centerTranslation.setEntry(1,2,zoomCenterY);
            Matrix3x3 centerTranslationInverse = centerTranslation.createInverse();

            Matrix3x3 scale_Matrix = new Matrix3x3();
            scale_Matrix.setEntry(0,0,scale);
            scale_Matrix.setEntry(1,1,scale);
            // T * S * T^-1 scales around (zoomCenterX, zoomCenterY) and leaves that point fixed;
            // with scale 2 and centre (540, 1000), (640, 1000) maps to (740, 1000).
            matrixScreenToLocal = centerTranslation.multiply(scale_Matrix).multiply(centerTranslationInverse).multiply(matrixScreenToLocal);
            checkMatrixIsInvertible(matrixScreenToLocal);

            invalidate();
        }
    }

    public boolean scrollToCoordinate(Coordinate coordinate){
        return scrollToCoordinate(coordinate, 1);
    }

    /**
     * Moves the target toward the content centre by 1/divideScrollingBy of its pixel offset; the
     * public overload passes 1 for a full jump.
     */
    private boolean scrollToCoordinate(Coordinate coordinate, int divideScrollingBy){
        boolean scrollDone = false;
        if (!viewInitialized || scrollMapManipulationAllowed) {
            //get delta
            double[] diff = getScreenPixelDifferenceToContentScreenCenter(coordinate);
            diff[0] = -diff[0]/divideScrollingBy;
            diff[1] = -diff[1]/divideScrollingBy;

            //move screen to match the current position
            scrollDistance(diff[0], diff[1]);

            if (diff[0] != 0 && diff[1] !=0) {
                scrollDone = true;
            }
        }

        return scrollDone;
    }

    public void scrollToCoordinateSmooth(Coordinate coordinate) {
        scrollToCoordinateSmooth(coordinate, currentScreen, null);
    }

    /**
     * Measures the start distance in pixels, later used to normalise progress, then begins the
     * stepping with Double.MAX_VALUE as the previous distance so the first step is always tried.
     * Nothing happens for a null coordinate or when scrolling is disallowed.
     */
    public void scrollToCoordinateSmooth(final Coordinate coordinate, final Screen scrollOnScreen, Object relatedSuccessivOp) {
        if (scrollMapManipulationAllowed && coordinate != null) {
            Coordinate viewStartingPositionCoordinate = isViewInitialized()
                                ? getCurrentlyVisibleContentScreenCenterGlobalPosition()
                                : getScreenCenterGlobalPosition();
            final double initialScrollDistance = getScreenPixelDistance(viewStartingPositionCoordinate, coordinate);

            scrollToCoordinateSmooth(coordinate, initialScrollDistance, Double.MAX_VALUE, currentScreen, relatedSuccessivOp);
        }
    }

    /**
     * && binds tighter than ||, so a step stops when a non-null token is no longer registered, or
     * whenever the screen has changed; either way the waiters are woken.
     */
    private synchronized void scrollToCoordinateSmooth(final Coordinate coordinate, final double initialScrollDistance, final double previousScrollDistance, final Screen scrollOnScreen, final Object relatedSuccessivOp) {
        Coordinate currentViewCoordinate;	// current view coordinate
        if (relatedSuccessivOp != null && !ongoingAnimationNotificators.contains(relatedSuccessivOp) || !scrollOnScreen.equals(currentScreen)) { // Ongoing animation was removed (replaced by some other animation request) or user changed the screen
            notifyMapModificationFinished(relatedSuccessivOp);
            return;

        } else if (isViewInitialized()) {
            currentViewCoordinate = getCurrentlyVisibleContentScreenCenterGlobalPosition();
        } else { // The full screen content height is used while the view is not initialized
            currentViewCoordinate = getFullScreenContentScreenCenterGlobalPosition();
        }

        final double scrollDistance = getScreenPixelDistance(currentViewCoordinate, coordinate);
        // Steps continue only while the distance shrinks, which ends the loop when a step makes no
        // progress, for example when horizontal scrolling is zeroed by the lock.
        if (scrollDistance < previousScrollDistance) {
            // Calc ideal scrolling goal
            Vector2D deltaGridCoordinate = currentViewCoordinate.getDelta2D(coordinate);

            // Each step covers 20% of the remaining grid delta, so the distance falls to about
            // 0.8^k of the start. Steps stop once 0.8 * d / d0 <= 0.01, which takes about 20
            // steps, at least a second with the 50 ms delay.
            final float scrollFactor = 0.2f;
            currentViewCoordinate = new Coordinate(currentViewCoordinate.getEasting() + scrollFactor * deltaGridCoordinate.x,
                                                   currentViewCoordinate.getNorthing() + scrollFactor * deltaGridCoordinate.y,
                                                   currentViewCoordinate.getZoneLetter(),
                                                   currentViewCoordinate.getZoneNumber());

            if (scrollToCoordinate(currentViewCoordinate)
                    && Math.abs(0.8f * scrollDistance/initialScrollDistance) > 0.01 // Consider current difference to the initial scrolling distance
                    && (!isViewTransformationsLocked() || !isViewInitialized())) {

                // Each step is re-posted on the UI handler, so the matrix changes on the UI thread
                // between redraws.
                Handler uiHandler = AndroidTaskProvider.getUIHandler();
                // Without a UI handler no further step is scheduled and the method ends with
                // the final jump and a notification.
                if(uiHandler != null){
                    // next step should be done after scrolling update of screen (nevertheless wait for 50 ms)
                    uiHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            scrollToCoordinateSmooth(coordinate, initialScrollDistance, scrollDistance, scrollOnScreen, relatedSuccessivOp);
                        }
                    }, 50L);

                    return;
                }
            }
        }
        // Reached when stepping ends for any reason other than an abort; it jumps exactly onto the
        // target and wakes the waiters.
        scrollToCoordinate(coordinate);
        notifyMapModificationFinished(relatedSuccessivOp);
    }

    protected void notifyMapModificationFinished(Object relatedSuccessivOp) {
        if(relatedSuccessivOp != null) {
            // Object.notifyAll needs the monitor, so without this block it would throw
            // IllegalMonitorStateException; threads waiting on the token resume once the scroll is
            // done.
            synchronized (relatedSuccessivOp) { // Wake up threads waiting for the animation to finish
                relatedSuccessivOp.notifyAll();
            }
        }
    }

    /**
     * Before initialization every shift is applied. Afterwards scrolling must be allowed, and with
     * the lock only the vertical part is kept.
     */
    private void scrollDistance (double xShift, double yShift){
        if (!viewInitialized || scrollMapManipulationAllowed) {
            if(viewInitialized && viewTransformationsLocked){
                xShift = 0; // Horizontal scrolling is restricted in case viewTransformationsLocked is set
            }

            addMatrixScreenToLocalTranslation(xShift, yShift);
            invalidate();
        }
    }

    private double getScreenPixelDistance(Coordinate coordinate1, Coordinate coordinate2) {
        double[] delta = getScreenPixelDelta(coordinate1, coordinate2);

        // Euclidean pixel distance; a delta of (30, 40) gives 50.
        return Math.hypot(delta[0], delta[1]);
    }

    /**
     * Zooms around the visible content centre and then rebases, so successive calls compound: two
     * calls with 2 give a total of 4.
     */
    public void zoomTo(double scale){
        int[] currentVisibleContentScreenCenterScreenPoint = getCurrentlyVisibleContentScreenCenterScreenPoint();
        zoomTo(scale, currentVisibleContentScreenCenterScreenPoint[0], currentVisibleContentScreenCenterScreenPoint[1]);
        matrixScreenToLocalBase = new Matrix3x3(matrixScreenToLocal);
    }

    public Matrix3x3 getMatrixScreenToLocalBase() {
        return matrixScreenToLocalBase;
    }

    public void setZoneInfo(String zoneLetter, int zoneNumber) {
        this.zoneLetter = zoneLetter;
        this.zoneNumber = zoneNumber;
    }

    public void setTouchable(boolean touchable) {
        this.isTouchable = touchable;
    }

    public boolean isTouchable(){
        return isTouchable;
    }

    /**
     * MAX_X_VISIBLE_CONTENT divided by the scale; 1070 px at scale 5 gives 214.
     */
    public double getVisibleWidthInMeter() {
        return getLengthInMeterFromScreenPixelDistance(getCurrentVisibleContentScreenWidthPixel());
    }

    /**
     * The whole box must lie inside the inset rectangle. Before the first draw both maxima are 0,
     * so no box with min <= max passes.
     */
    public boolean isVisibleScreenPoint (double maxX, double minX, double maxY, double minY) {
        return MAX_X_VISIBLE_CONTENT >= maxX && MIN_X_VISIBLE_CONTENT <= minX
                && MAX_Y_VISIBLE_CONTENT >= maxY && MIN_Y_VISIBLE_CONTENT <= minY;
    }

    public boolean isVisibleLocalPosition (double x, double marginLeft, double y, double marginTop) {
        // These bounds come from the polygon refreshed in checkValidViewState, so they reflect the
        // last drawn frame. With a visible x range of 0..100, a box spanning 120..150 is
        // invisible, while 80..150 counts as visible.
        double minX = visibleScreenBoundsLocalPolygon.getMinX();
        double maxX = visibleScreenBoundsLocalPolygon.getMaxX();
        double minY = visibleScreenBoundsLocalPolygon.getMinY();
        double maxY = visibleScreenBoundsLocalPolygon.getMaxY();

        boolean isVisibleLocalPosition = true;

        // The callers pass bounds as minX, maxX, minY, maxY. Each axis is tested against both its
        // values; a position is invisible only when both lie beyond the same edge.
        if (minX >= x && minX >= marginLeft || maxX <= x && maxX <= marginLeft) {
            isVisibleLocalPosition = false;
        } else if (minY >= y && minY >= marginTop || maxY <= y && maxY <= marginTop) {
            isVisibleLocalPosition = false;
        }

        return isVisibleLocalPosition;
    }

    /**
     * The content top must reach at least the visible top, and its overshoot must not exceed the
     * slack between the visible height in meters and the content height. With 400 visible and 300
     * content, an overshoot of 50 passes and 150 fails.
     */
    private boolean isUsableFullyInsideVisibleContentScreen(double minX, double maxX, double minY, double maxY) {
        boolean isFullListDisplayWithoutLetOutHeight =
                Math.abs(getLengthInMeterFromScreenPixelDistance(getCurrentVisibleContentScreenHeightPixel())
                        - (maxY - minY))
                >= Math.abs(maxY - visibleScreenBoundsLocalPolygon.getMaxY());

        return maxY >= visibleScreenBoundsLocalPolygon.getMaxY()
                && isFullListDisplayWithoutLetOutHeight;
    }

    /**
     * Divides pixels by the current scale; 500 px at scale 5 gives 100.
     */
    public double getLengthInMeterFromScreenPixelDistance(int screenPixelDistance) {
        return screenPixelDistance / (double) getAbsScale();
    }

    // ROTATION -----------------------------------------------------------------------------------
    public double getRotationAngle_rad(){
        return oldAngle;
    }

    /**
     * Rotates by the change from the last angle, so calling twice with the same angle leaves the
     * matrix unchanged. Going from 30 to 90 degrees rotates by oldAngle minus the new value, -60
     * degrees in radians.
     */
    public void setContentRotation(double angle_deg){

        double angle_rad = Math.toRadians(angle_deg);

        // to correct scrolling after rotation
        final Coordinate screenCenterBeforeRotation = getCurrentlyVisibleContentScreenCenterGlobalPosition();

        double delt_angle = oldAngle - angle_rad;
        Matrix3x3 translationMatrix = new Matrix3x3();
        translationMatrix.setEntry(0,2,getTranslateionX());
        translationMatrix.setEntry(1,2,getTranslateionY());

        Matrix3x3 translationMatrixI = translationMatrix.createInverse();

        // The offset is divided out, the rotation applied, and the offset put back, so the
        // rotation does not move the offset entries.
        Matrix3x3 matrixBase = new Matrix3x3(matrixScreenToLocal).multiply(translationMatrixI);
        double[] matrixData = {Math.cos(delt_angle), Math.sin(delt_angle)*(-1),
                Math.sin(delt_angle), Math.cos(delt_angle),
                0.0, 0.0};
        Matrix3x3 rotationMatrix = new Matrix3x3(matrixData);
        Matrix3x3 rotatedMatrix = matrixBase.multiply(rotationMatrix).multiply(translationMatrix);

        // Also sets the base, so a later pinch starts from the rotated matrix.
        setMatrixScreenToLocal(rotatedMatrix);

        AndroidTaskProvider.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                scrollToCoordinate(screenCenterBeforeRotation);
            }
        });

        oldAngle = angle_rad;
    }
    // FUNCTIONS ----------------------------------------------------------------------------------

    public Vector2D getLocalPositionFromGlobalPosition(Coordinate globalPosition){
        return new Vector2D(ViewTransformation.getLocalFromGlobal(globalPosition,matrixLocalToGlobalTranslation));
    }

    public Coordinate getGlobalPositionFromLocalPosition(Vector2D localPosition){
        double[] global = ViewTransformation.getGlobalFromLocal(localPosition.x, localPosition.y, matrixLocalToGlobalTranslationInverse);
        Coordinate globalCoord = new Coordinate(global[0], global[1], zoneLetter, zoneNumber);
        // An invalid altitude is replaced with 0.0, so callers always get a usable altitude.
        if (!globalCoord.isAltitudeValid()) {
            globalCoord.setAltitude(0.0);
        }
        return globalCoord;
    }

    public Vector2D getLocalPositionFromScreenPoint(float x, float y) {
        // Fractions are truncated before conversion, so a touch at x 10.7 is treated as pixel 10.
        int[] screenpoint = new int[]{(int)x, (int)y};
        return new Vector2D(ViewTransformation.getLocalFromScreen(screenpoint[0],screenpoint[1],matrixScreenToLocal));
    }

    public int[] getScreenPointFromLocalPosition(Vector2D localPosition) {
        return ViewTransformation.getScreenFromLocal(localPosition.x, localPosition.y, matrixScreenToLocal);
    }

    public Coordinate getGlobalPositionFromScreenPoint(int x, int y){
        double[] global = new double[]{0,0};
        // global starts as {0, 0}. When the conversion throws IllegalArgumentException, those
        // values go through CoordinateUtil.convert with the zone info to build a
        // latitude/longitude coordinate, and the failure is logged.
        try {
            global = ViewTransformation.getGlobalFromScreen(x, y, matrixScreenToLocal, matrixLocalToGlobalTranslationInverse);
            return new Coordinate(global[0], global[1], zoneLetter, zoneNumber, 0.0);

        } catch (IllegalArgumentException e) {
            double northing = global[0];
            double easting = global[1];

            CoordinateUtil.LatLonResult latlon = CoordinateUtil.convert(northing, easting, zoneNumber, zoneLetter);

            Coordinate newCoordinate = new Coordinate(latlon.latitude, latlon.longitude, 0.0);

            Log.e(TAG, "coordinate transformation problem: northing: " + northing + ", easting: " + easting, e);

            return newCoordinate;

        }
    }

    public int[] getScreenPointFromGlobalPosition(Coordinate globalPosition){
        return ViewTransformation.getScreenFromGlobal(globalPosition, matrixScreenToLocal, matrixLocalToGlobalTranslation);
    }

    public double[] getScreenPixelDifferenceToContentScreenCenter(Coordinate coordinate) {
        // Before initialization the full-screen content centre is used, because the visible height
        // ratio may not yet match the final layout.
        Coordinate currentViewCoordinate = isViewInitialized()
                ? getCurrentlyVisibleContentScreenCenterGlobalPosition()
                : getFullScreenContentScreenCenterGlobalPosition();

        return getScreenPixelDelta(currentViewCoordinate, coordinate);
    }

    public double[] getScreenPixelDelta(Coordinate c1, Coordinate c2){
        double[] diff;
        // A null on either side gives {0, 0}, so callers such as scrollToCoordinate do not move.
        if (c1 == null || c2 == null){
            diff = new double[2];
            diff[0] = 0;
            diff[1] = 0;
        } else {
            int[] screenPosVis = getScreenPointFromGlobalPosition(c1);
            int[] screenPosNew = getScreenPointFromGlobalPosition(c2);
            diff = getScreenPixelDifference(screenPosVis, screenPosNew);
        }
        return diff;
    }

    public double[] getScreenPixelDifference(int[] pixel1, int[] pixel2) {
        double[] delta = new double[2];
        // First minus second per axis; (540, 864) and (600, 900) give (-60, -36).
        delta[0] = pixel1[0] - pixel2[0];
        delta[1] = pixel1[1] - pixel2[1];

        return delta;
    }

    public Coordinate getScreenCenterGlobalPosition() {
        int[] screenCenterPosition = getScreenCenterScreenPoint();
        return getGlobalPositionFromScreenPoint(screenCenterPosition[0], screenCenterPosition[1]);
    }

    public int[] getScreenCenterScreenPoint() {
        // The cast applies to the width before the division, so the halves are integer divisions:
        // a 1081 px width gives 540.
        return new int[]{(int) screenWidth/2, (int) screenHeight/2};
    }

    public Coordinate getCurrentlyVisibleContentScreenCenterGlobalPosition() {
        int[] currentlyVisibleContentScreenCenterPosition = getCurrentlyVisibleContentScreenCenterScreenPoint();

        return getGlobalPositionFromScreenPoint(currentlyVisibleContentScreenCenterPosition[0], currentlyVisibleContentScreenCenterPosition[1]);
    }

    public int[] getCurrentlyVisibleContentScreenCenterScreenPoint() {
        int[] screenCenterScreenPoint = getScreenCenterScreenPoint();
        // Scaling the half height by the ratio gives the middle of a content area that starts at
        // the top; a 2000 px display with ratio 0.6 gives y 600.
        screenCenterScreenPoint[1] = (int) (screenCenterScreenPoint[1] * visibleDisplayToDisplayHeightRatio);
        return screenCenterScreenPoint;
    }

    public Coordinate getFullScreenContentScreenCenterGlobalPosition() {
        int[] fullScreenContentScreenCenterPosition = getFullScreenContentScreenCenterScreenPoint();

        return getGlobalPositionFromScreenPoint(fullScreenContentScreenCenterPosition[0], fullScreenContentScreenCenterPosition[1]);
    }

    public int[] getFullScreenContentScreenCenterScreenPoint() {
        int[] screenCenterScreenPoint = getScreenCenterScreenPoint();
        screenCenterScreenPoint[1] = (int) (screenCenterScreenPoint[1] * FULL_SCREEN_CONTENT_TO_DISPLAY_HEIGHT_RATIO);
        return screenCenterScreenPoint;
    }

    /**
     * Resets the inside-bounds flag so clamping has to accept a state again under the new height.
     * When locked, the activity's view controller is asked to rebuild the start view, and
     * postInvalidate schedules the redraw that recomputes the bounds.
     */
    public void setVisibleContentHeightToDisplayHeightRatio(double visibleContentHeightToDisplayHeightRatio) {
        this.visibleDisplayToDisplayHeightRatio = visibleContentHeightToDisplayHeightRatio;
        this.initializedInsideBounds = false;

        if (isViewTransformationsLocked()) {
            lbsController.getViewController().initializeStartView(null);
        }

        postInvalidate();
    }

    public double getVisibleContentHeightToDisplayHeightRatio() {
        return visibleDisplayToDisplayHeightRatio;
    }

    /**
     * Returns the inset right edge computed in onDraw, which callers use as the visible width.
     */
    public int getCurrentVisibleContentScreenWidthPixel(){
        return MAX_X_VISIBLE_CONTENT;
    }

    public int getCurrentVisibleContentScreenHeightPixel(){
        return MAX_Y_VISIBLE_CONTENT;
    }

    public int getFullScreenVisibleContentScreenWidthPixel() {
        return (int) screenWidth;
    }

    /**
     * A 2000 px display with ratio 0.9 gives 1800.
     */
    public int getFullScreenVisibleContentScreenHeightPixel() {
        return (int) (screenHeight*FULL_SCREEN_CONTENT_TO_DISPLAY_HEIGHT_RATIO);
    }

    protected void onDraw(Canvas canvas) {

        // Sizes come from the canvas on each draw, so bounds follow layout changes. A 1080 x 2000
        // canvas with ratio 0.6 gives MAX_Y 1190 and MAX_X 1070.
        screenHeight = canvas.getHeight();
        MAX_Y_VISIBLE_CONTENT = (int) (screenHeight * getVisibleContentHeightToDisplayHeightRatio()) + SCREEN_ENLARGEMENT;
        screenWidth = canvas.getWidth();
        MAX_X_VISIBLE_CONTENT = (int) screenWidth + SCREEN_ENLARGEMENT;

        checkValidViewState();

        super.onDraw(canvas);
    }

    /**
     * Maps the four corners of the inset rectangle, (10, 10), (MAX_X, 10), (MAX_X, MAX_Y) and (10,
     * MAX_Y), into local space. When locked with content bounds set, an acceptable state is
     * snapshotted and a rejected one is rolled back once a valid state has been seen; before that,
     * any state stands.
     */
    private void checkValidViewState() {
        if (globalizationInitialized) {

            visibleContentScreenBoundsLocalPositions.clear();
            visibleContentScreenBoundsLocalPositions.add(getLocalPositionFromScreenPoint(MIN_X_VISIBLE_CONTENT, MIN_Y_VISIBLE_CONTENT));
            visibleContentScreenBoundsLocalPositions.add(getLocalPositionFromScreenPoint(MAX_X_VISIBLE_CONTENT, MIN_Y_VISIBLE_CONTENT));
            visibleContentScreenBoundsLocalPositions.add(getLocalPositionFromScreenPoint(MAX_X_VISIBLE_CONTENT, MAX_Y_VISIBLE_CONTENT));
            visibleContentScreenBoundsLocalPositions.add(getLocalPositionFromScreenPoint(MIN_X_VISIBLE_CONTENT, MAX_Y_VISIBLE_CONTENT));
            visibleScreenBoundsLocalPolygon.setPoints(visibleContentScreenBoundsLocalPositions);

            if (isViewTransformationsLocked() && contentBoundsLocalPolygon != null) {

                // Check and optimize view state
                if (isUsableFullyInsideVisibleContentScreen(contentBoundsLocalPolygon.getMinX(),
                        contentBoundsLocalPolygon.getMaxX(), contentBoundsLocalPolygon.getMinY(), contentBoundsLocalPolygon.getMaxY())) {
                    initializedInsideBounds = true;

                    saveCurrentViewState();

                } else if (initializedInsideBounds) {
                    restoreLastValidViewState();

                    // Requests another frame so that the restored matrix is drawn and checked
                    // again.
                    postInvalidate();
                }
            }
        }
    }

    public void setContentBoundsLocalPolygon(AndroidPolygon2D contentBoundsLocalPolygon) {
        this.contentBoundsLocalPolygon = contentBoundsLocalPolygon;
    }

    /**
     * Fills the visible area in green and the content bounds in red and outlines the crop polygon
     * in magenta, all under the matrix of the activity's view controller. save and restore keep
     * that matrix from affecting later drawing.
     */
    protected void drawBoundsRectangles(Canvas canvas){
        if (globalizationInitialized) {
            canvas.save();
            Matrix matrix = ViewTransformation.convertMatrix3x3ToMatrix(lbsController.getViewController().getMatrixScreenToLocal());
            canvas.setMatrix(matrix);
            Paint paint = new Paint();
            paint.setColor(Color.GREEN);
            paint.setStrokeWidth(1f);
            paint.setAlpha(100);
            paint.setStyle(Paint.Style.FILL);

            canvas.drawPath(visibleScreenBoundsLocalPolygon, paint);

            if (contentBoundsLocalPolygon != null) {
                paint = new Paint();
                paint.setColor(Color.RED);
                paint.setStrokeWidth(1f);
                paint.setAlpha(100);
                paint.setStyle(Paint.Style.FILL);
                canvas.drawPath(contentBoundsLocalPolygon, paint);
            }

            if (cropContentLocalPolygon != null) {
                paint = new Paint();
                paint.setColor(Color.MAGENTA);
                paint.setStrokeWidth(1f);
                paint.setAlpha(100);
                paint.setStyle(Paint.Style.STROKE);
                canvas.drawPath(cropContentLocalPolygon, paint);
            }
            canvas.restore();
        }
    }

    private void setCenterOfContentCoordinate(Coordinate centerOfContentCoordinate) {
        this.centerOfContentCoordinate = centerOfContentCoordinate;
    }

    public Coordinate getCenterOfContentCoordinate() {
        return centerOfContentCoordinate;
    }

    /**
     * An existing centre is replaced only when the override flag is set; otherwise the first
     * non-null value stays.
     */
    public void setCenterOfContentCoordinate(Coordinate centerOfContentCoordinate, boolean overrideExistingCentepositon) {
        if (getCenterOfContentCoordinate() == null || overrideExistingCentepositon) {
            setCenterOfContentCoordinate(centerOfContentCoordinate);
        }
    }

    protected void setViewTransformationsLocked(boolean viewTransformationsLocked) {
        this.viewTransformationsLocked = viewTransformationsLocked;
    }

    public boolean isViewTransformationsLocked() {
        return viewTransformationsLocked;
    }

    public synchronized boolean isViewInitialized() {
        return viewInitialized;
    }

    /**
     * On true, the current state is snapshotted and marked inside bounds, so later out-of-bounds
     * states roll back to it. With the lock set, touch is switched on or off with the flag.
     */
    public synchronized void viewInitialized(boolean viewInitialized) {
        this.viewInitialized = viewInitialized;

        if (this.viewInitialized) {
            saveCurrentViewState();

            this.initializedInsideBounds = true;
        }

        Log.d(TAG, "View intialized: " + viewInitialized);

        if (isViewTransformationsLocked()) { // Unlock the posibility for user touch actions in case view transformations were locked
            Log.d(TAG, "Unlocking touch after view intialization");

            setTouchable(this.viewInitialized);
        }
    }

    /**
     * A null from createInverse marks a singular matrix; throwing here stops it before it is used
     * for conversions.
     */
    private static void checkMatrixIsInvertible(Matrix3x3 matrix) {
        if (matrix.createInverse() == null) {
            throw new RuntimeException("matrix not invertible: " + matrix);
        }
    }
}
