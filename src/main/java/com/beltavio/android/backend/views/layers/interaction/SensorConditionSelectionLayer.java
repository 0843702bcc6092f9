/*
 * Draws and runs a map overlay where the user sets the sensor's start position with a crosshair
 * fixed at the screen center, then sets a heading as a line from a start point to that crosshair.
 * The constructor inflates the button layout and waits on a background daemon thread for the
 * backend, then wires the controls on the UI thread. Taps near the crosshair and the set button
 * both go to setCondition, which either stores the position or passes the heading's start and end
 * to the activity, first taking the height from BimControl when a mapping exists. Visibility
 * follows futureSensorPosition: adjustVisibility runs on every draw, flips the instruction panel,
 * updates the layer enum and registers or unregisters the gesture observer. The flags walkFreely,
 * inHeadingCorrectionWalkGui and finallyWaitForCalibrationFinished choose which stage is shown and
 * what cancel does.
 */
package com.beltavio.android.backend.views.layers.interaction;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import at.ixdavan.bauinf.control.BimControl;
import at.ixdavan.bauinf.model.ips.LocalToWorldMapping;
import at.ixdavan.bauinf.utils.CompCtrl;
import at.ixdavan.bauinf.utils.Coordinate;
import at.ixdavan.bauinf.utils.Vector2D;
import at.ixdavan.bauinf.utils.Vector3D;

import com.beltavio.android.backend.BELTAVIONavigationActivity;
import com.beltavio.android.backend.backendAccess.BELTAVIOBackend;
import com.beltavio.android.backend.backendAccess.BELTAVIOSensorAccess;
import com.beltavio.android.backend.sensor.UserSensorInteraction;
import com.beltavio.android.backend.utils.AndroidTaskProvider;
import com.beltavio.android.backend.views.BELTAVIONavigationViewController;
import com.beltavio.android.backend.views.GestureObserver;
import com.beltavio.android.backend.views.layers.LbsLayer;
import com.beltavio.android.uibase.R;
import com.google.zxing.client.android.CaptureActivity;

public class SensorConditionSelectionLayer extends LinearLayout implements LbsLayer, GestureObserver {

    private static final String TAG = SensorConditionSelectionLayer.class.getSimpleName();
    /**
     * The constructor casts the given Context to this activity type, so the layer must be created
     * with a BELTAVIONavigationActivity as its context or construction throws ClassCastException.
     */
    private BELTAVIONavigationActivity lbsController = null;
    /**
     * Whether the view was activated by calling {@link #setVisible(boolean)}.
     */
    private boolean isVisible = true;
    /**
     * Remember position where sensor started from
     */
    private Coordinate previousSensorPosition = null;
    /**
     * A non-null value is what makes the layer visible, because adjustVisibility tests only this
     * field. The start methods set it and resetSetSensorConditionsGui clears it.
     */
    private volatile Coordinate futureSensorPosition = null;
    /**
     * World coordinate under the crosshair, refreshed by synchronizeCrosshairLocation. While the
     * heading stage is not in its walk, drawHeadingLine copies it into headingEndPosition, so the
     * line's end follows the map center.
     */
    private Coordinate crossHairGlobal = null;
    /**
     * Screen pixel pair {x, y} of the visible content's center, set on each crosshair draw, on
     * each tap and on reset.
     */
    private volatile int[] crossHairPoint = null;
    /**
     * Marks the stage: null means the first step (choose a position) and non-null means the
     * heading step. Cancel, the QR button and setCondition all branch on it.
     */
    private Coordinate headingStartPosition = null;
    private Coordinate headingEndPosition = null;
    private Paint headingDirectionLine = null;
    private Paint crosshairBackground = null;
    private Bitmap crosshair = null;
    /**
     * startX to stopY hold the last screen endpoints computed by drawHeadingLine. drawHeadingArrow
     * reads them, so it is only meaningful after a heading line has been drawn.
     */
    private int startX = 0;
    private int startY = 0;
    private int stopX = 0;
    private int stopY = 0;
    /**
     * Fill color for the end circle in drawHeadingArrow, switched between green and yellow by
     * setTouchCircleColor.
     */
    private int touchCircleColor = Color.GREEN;
    private TextView instructionsText = null;
    private FrameLayout scanQRLocationBtn = null;
    private int crosshairGloballyNotLockedColor;
    private int crosshairGloballyLockedColor;
    /**
     * True once the heading has been handed to the activity and the user walks to correct it. In
     * this stage the crosshair is hidden, taps are ignored, and the heading end stays where it
     * was.
     */
    private boolean inHeadingCorrectionWalkGui = false;
    /**
     * True while the sensor is still calibrating. drawLayer calls updateSetHeadingGui on every
     * frame while it holds, and that call clears it once the sensors report initialized.
     */
    private boolean finallyWaitForCalibrationFinished = false;
    private Bitmap iconHand = null;
    /**
     * Told by adjustVisibility whether the navigation view should use this layer.
     */
    private BELTAVIONavigationViewController.LayerEnum layerEnum = null;
    private ViewFlipper instructionsViewFlipper = null;
    private Button setCrossHairPosition = null;
    private View crossHairBtnFrame = null;
    /**
     * True after the heading sequence has ended or the sensor was found not running. It hides the
     * crosshair, and a cancel in this state only resets the GUI.
     */
    protected boolean walkFreely = false;

    public SensorConditionSelectionLayer(final Context context, final AttributeSet attrs, final BELTAVIONavigationViewController.LayerEnum layerEnum) {
        super(context, attrs);
        lbsController = (BELTAVIONavigationActivity) context;
        this.layerEnum = layerEnum;
        // The inflated layout is added as the only child here, but the views inside it are looked
        // up only later in createControls.
        final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View result = inflater.inflate(R.layout.set_sensor_conditions_buttons, null);
        addView(result);

        // waitForInitializationFinished blocks, so it runs off the UI thread. Controls are created
        // only when it succeeds. After a failure, fields such as instructionsText and
        // instructionsViewFlipper stay null.
        Thread initializationHandlerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean success = BELTAVIOBackend.waitForInitializationFinished();
                AndroidTaskProvider.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (success) {
                            createControls();
                        }
                    }
                });
            }
        });
        // As a daemon, the waiting thread does not keep the process alive if the backend never
        // finishes.
        initializationHandlerThread.setDaemon(true);
        initializationHandlerThread.start();
        // The view does not draw itself in onDraw. The crosshair and the heading line are painted
        // through drawLayer on the canvas it is given.
        setWillNotDraw(true);
    }

    private void createControls() {
        // The crosshair is 35 dp square. Its pixel width is also the tap radius used in
        // singleTapUp to tell setting apart from scrolling.
        int size = AndroidTaskProvider.dipsToPixels(35);
        crosshair = AndroidTaskProvider.getSampledBitmap(R.drawable.crosshair_orange, size, size);
        crosshairGloballyNotLockedColor = AndroidTaskProvider.getColorResource(R.color.app_color_transparent_primary);
        crosshairGloballyLockedColor = AndroidTaskProvider.getColorResource(R.color.red);

        crosshairBackground = new Paint();
        crosshairBackground.setStyle(Paint.Style.FILL);
        crosshairBackground.setAlpha(100);
        crosshairBackground.setTextSize((float) 10.0);
        crosshairBackground.setColor(crosshairGloballyNotLockedColor);
        crosshairBackground.setAntiAlias(true);

        headingDirectionLine = new Paint();
        headingDirectionLine.setColor(Color.GREEN);
        headingDirectionLine.setStyle(Paint.Style.STROKE);
        headingDirectionLine.setStrokeWidth((float) 5.0);
        headingDirectionLine.setAntiAlias(true);
        instructionsViewFlipper = (ViewFlipper) findViewById(R.id.instructionsViewFlipper);
        crossHairBtnFrame = (FrameLayout) findViewById(R.id.setCrossHairPositionBtnFrame);

        // Cancel picks one action by stage: walking freely or the first step closes the GUI,
        // waiting for calibration only steps the flipper, and the heading step restores the
        // previous position before cancelling, walking freely or asking about a restart.
        Button cancelBtn = (Button) findViewById(R.id.cancelSetSensorPositionHeadingBtn);
        cancelBtn.setOnClickListener(new OnClickListener() {
            public void onClick(final View v) {
                logState("Enter Cancel clicked");
                // Read again from the sensor before branching, because the correction may have
                // ended since the flag was last set.
                inHeadingCorrectionWalkGui = isSensorHeadingCorrectionOngoing();
                if (walkFreely) {
                    resetSetSensorConditionsGui();
                    return;
                } else if (headingStartPosition == null) {
                    // Cancel only from first step -> abort at all
                    resetSetSensorConditionsGui();
                    // Only stop if aborting is allowed
                    if (!isSensorHeadingCorrectionAbortable()) {
                        BELTAVIOSensorAccess.getInstance().stopAll();
                    }
                    return;
                } else if (finallyWaitForCalibrationFinished && !inHeadingCorrectionWalkGui) {
                    instructionsViewFlipper.showNext();
                    instructionsViewFlipper.showNext();
                    lbsController.getViewController().postInvalidate();
                } else {
                    // after canceling from a past position we still need to reset the position
                    if (previousSensorPosition != null) {
                        lbsController.setSensorPosition(previousSensorPosition, true);
                    }
                    // An ongoing walk is cancelled through the activity. Otherwise the sensor
                    // decides whether the user may walk freely or must be asked to restart.
                    if (inHeadingCorrectionWalkGui) {
                        lbsController.cancelSetHeading();
                    } else if (isSensorHeadingCorrectionAbortable()) {
                        // If the walk only needs to be recalibrated, allow changing position
                        // by selecting "walk freely"
                        adjustWalkFreely();
                    } else {
                        BELTAVIOSensorAccess.getInstance().getSensorProxy().getUserSensorInteraction().askRestartSensor(AndroidTaskProvider.getString(R.string.positioning_stop));
                    }
                    // Recomputes the panel from the sensor state, so it can overwrite the text or
                    // flags set by the branch above, for example when the sensor is not running.
                    updateSetHeadingGui();
                }
                logState("Leave Cancel clicked");
                // A delayed redraw lets drawLayer show the new state after the click has been
                // handled.
                postInvalidateDelayed(100);
            }
        });

        setCrossHairPosition = (Button) findViewById(R.id.setCrossHairPosition);
        setCrossHairPosition.setOnClickListener(new OnClickListener() {
            public void onClick(final View v) {
                setCondition();
            }
        });

        instructionsText = (TextView) findViewById(R.id.instructionsText);
        scanQRLocationBtn = (FrameLayout) findViewById(R.id.scanQRLocationBtn);
        final Button qrCodeScanLocationBtn = (Button) findViewById(R.id.locateWithBarcodeBtn);

        // Both stages send the same scan intent. Only the request code tells the activity whether
        // the scanned code gives the location or the heading, and the result comes back to the
        // activity, not to this layer.
        qrCodeScanLocationBtn.setOnClickListener(new OnClickListener() {
            public void onClick(final View v) {
                // Intent for the QR scanner
                Intent intent = new Intent(AndroidTaskProvider.getActivityContext(), CaptureActivity.class);
                intent.setAction("com.google.zxing.client.android.SCAN");
                if (headingStartPosition == null) {
                    // This is the first click, scan for location
                    lbsController.startActivityForResult(intent, BELTAVIONavigationActivity.LOCATION_QR_CODE_REQUEST_SEARCH_CODE);
                } else {
                    // We already set a location, scan for heading
                    lbsController.startActivityForResult(intent, BELTAVIONavigationActivity.DIRECTION_QR_CODE_REQUEST_SEARCH_CODE);
                }
            }
        });
    }

    private void setCondition() {
        if (headingStartPosition == null) {
            // Define location as start position for sensor
            synchronizeCrosshairLocation();
            Coordinate crosshairGlobalMutable = crossHairGlobal;
            final BimControl bimControl = lbsController.getBimControl();
            final LocalToWorldMapping ltwMapping = CompCtrl.getMapping();
            Vector3D crosshairGlobalLocalCoordinates = null;
            // With both a BIM model and a mapping, the point goes to local coordinates, its z is
            // replaced by the model height at x,y, and it is converted back. Without either one,
            // the 2D crosshair coordinate is used unchanged and the local vector stays null in the
            // log.
            if (bimControl != null && ltwMapping != null) {
                crosshairGlobalLocalCoordinates = ltwMapping.toLocal(crosshairGlobalMutable);
                crosshairGlobalLocalCoordinates.z = bimControl.getHeight(crosshairGlobalLocalCoordinates.x, crosshairGlobalLocalCoordinates.y);
                crosshairGlobalMutable = ltwMapping.toGlobal(crosshairGlobalLocalCoordinates);
            }

            // GPS and network positions are stopped before the manually chosen position is
            // applied.
            BELTAVIOSensorAccess.getInstance().stopGpsNetworkPositions();

            Log.d(TAG, "Setting new SensorStart Position " + crosshairGlobalMutable + " (" + crosshairGlobalLocalCoordinates + ")");
            lbsController.setSensorPosition(crosshairGlobalMutable, true);
            // We don't need to reset to any previous position any more
            previousSensorPosition = null;
            // Clearing futureSensorPosition in the reset hides the layer and unregisters it from
            // gestures.
            resetSetSensorConditionsGui();
        } else {
            // Define heading using given locations
            instructionsText.setText(AndroidTaskProvider.getString(R.string.wait_for_calibration_to_be_finished));
            instructionsText.postInvalidate();

            final BimControl bimControl = lbsController.getBimControl();
            final LocalToWorldMapping ltwMapping = CompCtrl.getMapping();
            Vector3D headingStartPositionLocal = null;
            if (bimControl != null && ltwMapping != null) {
                headingStartPositionLocal = ltwMapping.toLocal(headingStartPosition);
                headingStartPositionLocal.z = bimControl.getHeight(headingStartPositionLocal.x, headingStartPositionLocal.y);
                headingStartPosition = ltwMapping.toGlobal(headingStartPositionLocal);
            }

            Log.d(TAG, "Setting new SensorHeading Start: " + headingStartPosition + " (" + headingStartPositionLocal + ") End: " + headingEndPosition);
            lbsController.setHeading(headingStartPosition, headingEndPosition);
            // Hides the buttons and freezes the end point. From here, drawHeadingLine shows the
            // walk instructions while the sensor reports the correction as ongoing.
            adjustForHeadingCorrectionWalk();
        }
    }

    /**
     * Always posted to the UI thread. It clears every stage field, re-centers the crosshair and
     * makes the buttons visible again so the next session starts at the first step. Because
     * futureSensorPosition becomes null, adjustVisibility hides the layer.
     */
    public void resetSetSensorConditionsGui() {
        AndroidTaskProvider.runOnUiThread(new Runnable() {
            public void run() {
                inHeadingCorrectionWalkGui = false;
                futureSensorPosition = null;
                headingStartPosition = null;
                headingEndPosition = null;
                walkFreely = false;
                finallyWaitForCalibrationFinished = false;
                // setCrosshairScreenPoint also asks the activity to redraw its views.
                setCrosshairScreenPoint(lbsController.getViewController().getCurrentlyVisibleContentScreenCenterScreenPoint());
                instructionsText.setText("");
                adjustVisibility();
                scanQRLocationBtn.setVisibility(VISIBLE);
                crossHairBtnFrame.setVisibility(VISIBLE);
                setCrossHairPosition.setVisibility(VISIBLE);
                lbsController.getViewController().postInvalidate();
            }
        });

    }

    public void startSetSensorPositionGui(final Coordinate futureSensorPosition) {
        AndroidTaskProvider.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The current sensor position is kept so that cancelling the later heading step
                // can put the sensor back here. setCondition clears it once a new position is
                // accepted.
                SensorConditionSelectionLayer.this.previousSensorPosition = lbsController.getSensorGlobalPosition();
                // On the UI thread the reset runs at once, before the text and
                // futureSensorPosition set below.
                resetSetSensorConditionsGui();
                instructionsText.setText(AndroidTaskProvider.getString(R.string.set_position));
                // Being set after the reset, this non-null value makes the following
                // adjustVisibility show the layer.
                SensorConditionSelectionLayer.this.futureSensorPosition = futureSensorPosition;
                adjustVisibility();
                lbsController.getViewController().postInvalidate();
            }
        });
    }

    public void startSetHeadingGui(final Coordinate headingStartPosition, final Coordinate headingEndPosition) {
        AndroidTaskProvider.runOnUiThread(new Runnable() {
            public void run() {
                resetSetSensorConditionsGui();
                instructionsText.setText(AndroidTaskProvider.getString(R.string.set_heading_direction));
                // The start doubles as futureSensorPosition only to make the layer visible.
                // Heading drawing then begins because headingStartPosition is non-null.
                SensorConditionSelectionLayer.this.headingStartPosition = SensorConditionSelectionLayer.this.futureSensorPosition = headingStartPosition;
                final double width = lbsController.getViewController().getVisibleWidthInMeter();

                final Coordinate endPosition;
                // Without a given end, the map scrolls to a point offset from the start by a
                // quarter of the visible width east and a fifth north, in the start's UTM zone.
                // With a 40 m wide view that is 10 m east and 8 m north. Since the crosshair sits
                // at the center, that point becomes the initial heading end.
                if (headingEndPosition == null) {
                    endPosition = new Coordinate(headingStartPosition.getEasting() + width / 4.0, headingStartPosition.getNorthing() + width / 5.0, headingStartPosition.getZoneLetter(),
                            headingStartPosition.getZoneNumber());
                } else {
                    endPosition = headingEndPosition;
                }
                lbsController.getViewController().scrollToCoordinate(endPosition);
                adjustVisibility();
                lbsController.getViewController().postInvalidate();

            }
        });
    }

    public void updateSetHeadingGui() {
        logState("Entering updateSetHeadingGui()");
        // The sensor proxy's initialized flag decides between letting the user walk and waiting
        // for calibration.
        final boolean initialized = BELTAVIOSensorAccess.getInstance().getSensorProxy().sensorsInitialized();
        /* This is used in order to wait for the sensor calibration to be finished at least once, in case it needs it */
        if (initialized) {
            finallyWaitForCalibrationFinished = false;
            // While a correction is still ongoing, the walk GUI is left as it is. Otherwise the
            // sequence ends in the walk-freely state.
            if (!isSensorHeadingCorrectionOngoing()) {
                adjustWalkFreely();
            }
        } else {
            // Sensor needs recalibration -> walking only possible afterwards
            adjustSensorCalibration();
        }

        // A stopped sensor overrides both outcomes above with the aborted text.
        if (!lbsController.isSensorRunning()) {
            // Running "walk freely" gui on an aborted sensor
            adjustAborted();
        }
        logState("Leaving updateSetHeadingGui()");
        // The delayed redraw keeps the polling through drawLayer going while
        // finallyWaitForCalibrationFinished is true.
        lbsController.getViewController().postInvalidateDelayed(100);
    }

    /**
     * Updates the gui to signal that the sensor is currently recalibrating.
     */
    private void adjustSensorCalibration() {
        // Setting this flag makes every drawLayer call updateSetHeadingGui again until the sensors
        // report initialized.
        finallyWaitForCalibrationFinished = true;
        instructionsText.setText(AndroidTaskProvider.getString(R.string.wait_for_calibration_to_be_finished));
        scanQRLocationBtn.setVisibility(INVISIBLE);
        crossHairBtnFrame.setVisibility(INVISIBLE);
    }

    private void adjustForHeadingCorrectionWalk() {
        // Besides hiding the buttons, this flag stops crosshair drawing, tap handling and the end
        // point following the crosshair.
        inHeadingCorrectionWalkGui = true;
        scanQRLocationBtn.setVisibility(INVISIBLE);
        crossHairBtnFrame.setVisibility(INVISIBLE);
        lbsController.getViewController().postInvalidate();
    }

    /**
     * Updates the gui to signal that the sensor is not running.
     */
    private void adjustAborted() {
        finallyWaitForCalibrationFinished = false;
        // With walkFreely set, a later cancel simply closes the GUI instead of touching the
        // sensor.
        walkFreely = true;
        instructionsText.setText(AndroidTaskProvider.getString(R.string.could_not_connect_to_sensor));
        scanQRLocationBtn.setVisibility(INVISIBLE);
        crossHairBtnFrame.setVisibility(INVISIBLE);
    }

    /**
     * Updates the gui after the sensor is initialized or the sequence is ended and the
     * sensor does not need heading correction.
     */
    private void adjustWalkFreely() {
        walkFreely = true;
        // Clearing the start stops the heading line from drawing, and the QR button and cancel
        // treat the next action as a first step.
        headingStartPosition = null;
        instructionsText.setText(AndroidTaskProvider.getString(R.string.you_can_walk_freely));
        scanQRLocationBtn.setVisibility(INVISIBLE);
        crossHairBtnFrame.setVisibility(INVISIBLE);
    }

    /**
     * Dumps the current states of the headingCorrection GUI variables.
     *
     * @param message Message to be printed before the log.
     */
    private void logState(final String message) {
        Log.d(TAG, message + //
                ": \nfinallyWaitForCalibrationFinished=" + finallyWaitForCalibrationFinished + //
                ",\nheadingStartPosition=" + headingStartPosition + //
                ",\nheadingEndPosition=" + headingEndPosition + //
                ",\ninstructionsText=" + instructionsText + //
                ",\nwalkFreely=" + walkFreely);
    }

    /**
     * Returns whether a user heading correction is currently ongoing.
     *
     * @return true if the sensor's user interaction reports an ongoing heading correction
     */
    private boolean isSensorHeadingCorrectionOngoing() {
        final UserSensorInteraction userInteraction = BELTAVIOSensorAccess.getInstance().getSensorProxy().getUserSensorInteraction();
        // A missing user interaction counts as no ongoing correction.
        return (userInteraction != null && userInteraction.isUserHeadingCorrectionOngoing());
    }

    /**
     * Returns whether the heading correction GUI may be aborted.
     *
     * @return whether the sensor should keep running, if cancel is clicked.
     */
    private boolean isSensorHeadingCorrectionAbortable() {
        final UserSensorInteraction userInteraction = BELTAVIOSensorAccess.getInstance().getSensorProxy().getUserSensorInteraction();
        // A missing user interaction counts as not abortable.
        return (userInteraction != null && userInteraction.isHeadingCorrectionGuiAbortable());
    }


    public void drawLayer(final Canvas canvas) {
        // Runs on every frame, so the layer's visibility and gesture registration follow
        // futureSensorPosition even when it changed on another thread.
        adjustVisibility();

        if (isVisible()) {
            if (headingStartPosition != null) {
                // Draw heading line
                drawHeadingLine(canvas);
            }
            // The crosshair is drawn only while the user is still choosing a position or an end
            // point.
            if (!inHeadingCorrectionWalkGui && !walkFreely) {
                drawCrossHair(canvas);
            }
            if (finallyWaitForCalibrationFinished == true) {
                updateSetHeadingGui();
            }
        }
    }

    /**
     * The crosshair is re-centered on each draw, so it stays at the screen center while the map
     * scrolls beneath it.
     */
    private void drawCrossHair(final Canvas canvas) {
        synchronizeCrosshairLocation();
        int widthHalf = this.crosshair.getWidth() / 2;
        int heightHalf = this.crosshair.getHeight() / 2;
        // Background disc radius is 1.2 times the larger half dimension. For a 70 px bitmap, half
        // is 35 and the radius is 42 px.
        canvas.drawCircle(crossHairPoint[0], crossHairPoint[1], (int) (Math.max(widthHalf, heightHalf) * 1.2), crosshairBackground);
        drawIcon(crossHairPoint[0] - widthHalf, crossHairPoint[1] - heightHalf, crosshair, canvas);

    }

    private void drawIcon(int x, int y, Bitmap icon, Canvas canvas) {
        // Only the icon's top-left corner is tested, so an icon that starts on the canvas but
        // extends past its right or bottom edge is still drawn.
        if (icon != null && canvas != null && x >= 0 && x <= canvas.getWidth() && y >= 0 && y <= canvas.getHeight()) {
            canvas.drawBitmap(icon, x, y, null);
        }
    }

    private void drawHeadingLine(Canvas canvas) {

        // During the walk the end point is fixed. In the selection stages it follows the
        // crosshair, so the line keeps pointing at the map center.
        if (inHeadingCorrectionWalkGui) {
            if (isSensorHeadingCorrectionOngoing()) {
                // If we are in an ongoing heading correction, start a
                // repaint in a bit
                instructionsText.setText(AndroidTaskProvider.getString(R.string.walk_parallel_to_line));
                // While the correction is ongoing, the instruction text is refreshed and another
                // frame is scheduled, which keeps this redraw loop running.
                lbsController.getViewController().postInvalidateDelayed(100);
            }
        } else {
            headingEndPosition = crossHairGlobal;
        }
        int[] screenStartPoint = lbsController.getViewController().getScreenPointFromGlobalPosition(headingStartPosition);
        startX = screenStartPoint[0];
        startY = screenStartPoint[1];
        int[] screenEndPoint = lbsController.getViewController().getScreenPointFromGlobalPosition(headingEndPosition);
        stopX = screenEndPoint[0];
        stopY = screenEndPoint[1];

        float dx = stopX - startX;
        float dy = stopY - startY;
        // limit length for nice arrow end
        float length = (float) Math.sqrt(dx * dx + dy * dy);
        float arrowLen = 24;
        float adjustedStopX = stopX - dx * arrowLen / length;
        float adjustedStopY = stopY - dy * arrowLen / length;

        canvas.drawLine(startX, startY, adjustedStopX, adjustedStopY, headingDirectionLine);
    }

    /**
     * The end circle has a 45 px radius. (dx, dy) is the direction scaled to 45 px and (-dy, dx)
     * is its perpendicular, giving two parallel lines on each side of the heading and a cross line
     * at the start. For a start at (0,0) and an end at (100,0), the lines run at y = 45 and y =
     * -45. The paint is shared with drawCrossHair, so the color and style left here carry over to
     * later crosshair draws.
     */
    private void drawHeadingArrow(Canvas canvas) {

        crosshairBackground.setAntiAlias(true);
        if (headingStartPosition != null && headingEndPosition != null) {

            crosshairBackground.setAntiAlias(true);
            crosshairBackground.setColor(Color.BLACK);
            crosshairBackground.setStyle(Paint.Style.STROKE);
            canvas.drawCircle(stopX, stopY, 45, crosshairBackground);

            crosshairBackground.setColor(touchCircleColor);
            crosshairBackground.setStyle(Paint.Style.FILL);
            crosshairBackground.setAlpha(100);
            canvas.drawCircle(stopX, stopY, 45, crosshairBackground);

            crosshairBackground.setStrokeWidth(1);

            float xStart = stopX - startX;
            float yStart = stopY - startY;
            float length = (float) Math.sqrt(xStart * xStart + yStart * yStart);
            float distance = 45;
            float dx = xStart * distance / length;
            float dy = yStart * distance / length;
            float topEndX = startX + (-1 * dy);
            float topEndY = startY + (dx);
            float bottomEndX = startX + dy;
            float bottomEndY = startY + (-1 * dx);
            canvas.drawLine(topEndX, topEndY, stopX + (-1 * dy), stopY + dx, crosshairBackground);
            canvas.drawLine(bottomEndX, bottomEndY, stopX + dy, stopY + (-1 * dx), crosshairBackground);
            canvas.drawLine(topEndX, topEndY, bottomEndX, bottomEndY, crosshairBackground);
            canvas.drawBitmap(iconHand, stopX - iconHand.getWidth() / 2, stopY - iconHand.getHeight() / 2, null);
        }
    }

    /**
     * The color takes effect on the next drawHeadingArrow fill.
     */
    public void setTouchCircleColor(boolean marked) {
        if (marked) {
            touchCircleColor = Color.YELLOW;
        } else {
            touchCircleColor = Color.GREEN;
        }
    }

    private void adjustVisibility() {
        final boolean doShow = (futureSensorPosition != null);
        // showNext is called only when the displayed child disagrees with the state: it moves off
        // child 0 when the layer should show, and off any other child when it should hide.
        if (!doShow && (instructionsViewFlipper.getDisplayedChild() != 0)) {
            instructionsViewFlipper.showNext();
        } else if (doShow && (instructionsViewFlipper.getDisplayedChild() == 0)) {
            instructionsViewFlipper.showNext();
        }
        layerEnum.setShouldBeUsed(doShow);
        setVisible(doShow);
    }

    /**
     * Sets the visibility of the view and registers or unregisters it as gesture observer accordingly.
     *
     * @param newVisibility A boolean value indicating if the view should be set active (true) or inactive (false).
     * @return The new activation status of the view as a boolean value.
     * @see #isVisible()
     */
    public boolean setVisible(boolean newVisibility) {
        // Registration changes only when the state really changes, so repeated calls from
        // drawLayer do not register the observer twice.
        if (isVisible != newVisibility) {
            this.setVisibility(newVisibility ? VISIBLE : INVISIBLE);
            final BELTAVIONavigationViewController viewController = lbsController.getViewController();
            /* Deregister from/Reregister to the view Controller */
            if (viewController != null) {
                if (newVisibility) {
                    viewController.registerGestureObserver(this);
                } else {
                    viewController.unRegisterGestureObserver(this);
                }
            }
        }

        // The flag is stored even when no view controller exists yet, so no gesture registration
        // happens then.
        isVisible = newVisibility;
        return newVisibility;
    }

    /**
     * Checks whether the view is active.
     *
     * @return true if the view is active, false if not.
     * @see #setVisible(boolean)
     */
    public boolean isVisible() {
        return isVisible;
    }

    private void setCrosshairScreenPoint(int[] point) {
        this.crossHairPoint = point;
        lbsController.drawViews();
    }

    /**
     * The screen center comes first, and its world coordinate is derived from it, so the two
     * fields always describe the same point.
     */
    private void synchronizeCrosshairLocation() {
        this.crossHairPoint = this.lbsController.getViewController().getCurrentlyVisibleContentScreenCenterScreenPoint();
        this.crossHairGlobal = this.lbsController.getViewController().getGlobalPositionFromScreenPoint(crossHairPoint[0], crossHairPoint[1]);
    }

    /**
     * Only singleTapUp reacts; the other gesture callbacks are left empty.
     */
    public void touchBegin(Vector2D localPosition) {
    }

    public void touchEnd(Vector2D localPosition) {
    }

    public void singleTapUp(Vector2D touchPosition) {
        // Taps are ignored during the walk so the fixed heading cannot be changed.
        if (inHeadingCorrectionWalkGui) {
            return;
        }
        synchronizeCrosshairLocation();
        final Coordinate positionInAreaPlacing = lbsController.getViewController().getGlobalPositionFromLocalPosition(touchPosition);
        // The distance is in meters and is compared with the crosshair width converted to meters.
        // At 0.05 m per pixel, a 70 px crosshair gives 3.5 m, so a tap 2 m away sets the condition
        // and a tap 10 m away scrolls there.
        final double crosshairGlobalToTouchPositionDistance = positionInAreaPlacing.dist2D(crossHairGlobal);

        // if user tapped not too close to the crosshair, just scroll to touch position
        if (crosshairGlobalToTouchPositionDistance > lbsController.getViewController().getLengthInMeterFromScreenPixelDistance(this.crosshair.getWidth())) {
            lbsController.getViewController().scrollToCoordinateSmooth(positionInAreaPlacing);
        } else {
            // else set sensor position
            setCondition();
        }
        lbsController.drawViews();
    }

    public void singleTapDown(Vector2D touchPosition) {
    }

    public void doubleTap(Vector2D touchPosition) {
    }

    public void longTap(Vector2D touchPosition) {
    }
}
