/*
 * Runs the user heading correction walk. A guideline from a start point to an end point is set
 * first, and for the ISU this also starts the init walk. Each position delivered through update is
 * then measured against the start point. Once the user is at least the configured distance away,
 * the angle between the walked direction and the guideline is converted to degrees, handed to the
 * sensor access and the GUI correction is finished. ISU events are handled here too: a completed
 * init walk finishes the GUI and detaches this listener. The volatile cancel flag lets another
 * thread stop the correction, and the next update sees it.
 */
package com.beltavio.android.backend.sensor;

import android.util.Log;

import at.ixdavan.bauinf.position.PositionConsumer;
import at.ixdavan.bauinf.position.PositionProvider;
import at.ixdavan.bauinf.sensor.TimestampedPosition;
import at.ixdavan.bauinf.utils.CompCtrl;
import at.ixdavan.bauinf.utils.Coordinate;
import at.ixdavan.bauinf.utils.GeometricToolkit;
import at.ixdavan.bauinf.utils.PrefsRepository;
import at.ixdavan.bauinf.utils.Vector2D;

import com.beltavio.android.backend.BackgroundService;
import com.beltavio.android.backend.comm.ruag.ble.BatteryState;
import com.beltavio.android.backend.comm.ruag.ble.IsuEventListener;
import com.beltavio.android.backend.comm.ruag.ble.IsuProxy;
import com.beltavio.android.backend.comm.ruag.ble.LibEvent;

public class SensorCorrectionHandler implements PositionConsumer, IsuEventListener
{
    private static final String TAG = SensorCorrectionHandler.class.getSimpleName();
    
    private Coordinate correctionLineStartPoint = null;
    private Coordinate correctionLineEndPoint = null;
    /**
     * Set by cancelCorrection and never reset, so every later update only repeats the finish calls
     * and returns.
     */
    private volatile boolean cancel = false;

    public void cancelCorrection()
	{
		cancel = true;
		BackgroundService.getActivity().finishHeadingCorrectionInGui();
		BackgroundService.getSensorAccess().finishSetHeadingCorrection();
	}

    public void setHeadingCorrectionGuideline(Coordinate startPoint, Coordinate endPoint)
    { 
        correctionLineStartPoint = startPoint;
        correctionLineEndPoint = endPoint;
        
        // The ISU init walk starts only when both points are non-null; passing a null point just
        // clears the stored guideline.
        if (correctionLineStartPoint != null && correctionLineEndPoint != null) 
        {
            BackgroundService.getSensorAccess().getSensorProxy().
                getUserSensorInteraction().setReadyForInitWalk(startPoint, endPoint);
        }
    }
	
	@Override
	public void update(PositionProvider relProv, TimestampedPosition cp)
	{
		// Positions arriving after a cancel are not evaluated at all.
		if (cancel)
		{
			BackgroundService.getSensorAccess().finishSetHeadingCorrection();
			BackgroundService.getActivity().finishHeadingCorrectionInGui();
			return;
		}
		
		Log.d(TAG, "New Position in HeadingCorrection: " + cp.toString());
		
		// Without a complete guideline, positions are only logged.
		if (correctionLineStartPoint != null && correctionLineEndPoint != null) 
		{
		    checkInitializationWalkFinished(cp);
		}
	}

	private void checkInitializationWalkFinished(TimestampedPosition cp)
	{
		if (cp==null)
		    return;
		
		// Falls back to 3 when the preference is missing.
		double initialWalkMinimumDistance = PrefsRepository.getPrefs("General").getDouble("initial_angle_test_distance", 3);
		
		// Both guideline points are mapped to local 2D so they share the coordinate frame of the
		// incoming positions.
		Vector2D correctionLineStartPointJTS = CompCtrl.getMapping().toLocal2D(correctionLineStartPoint);
		Vector2D correctionLineEndPointJTS = CompCtrl.getMapping().toLocal2D(correctionLineEndPoint);
		
		// Straight-line distance from the start point, not the distance along the guideline; with
		// the default of 3, a position 2 units to one side and 2 ahead (about 2.83) is not yet
		// enough.
		double walkedDistance = cp.dist2D(correctionLineStartPointJTS);
		Log.d(TAG, "New Position in HeadingCorrection: " + cp.toString()
		        + ", walkedDistance: " + walkedDistance);
		
		if (walkedDistance >= initialWalkMinimumDistance) 
		{
			// Angle between the vector from start to the current position and the vector from
			// start to end, i.e. how far the walked direction deviates from the guideline.
			double angle = GeometricToolkit.getAngle(
			        correctionLineStartPointJTS, 
			        cp.asVector2D(), 
			        correctionLineStartPointJTS, 
			        correctionLineEndPointJTS);
			
			angle = GeometricToolkit.radianToDegree(angle);
			
			Log.d(TAG, "HeadingCorrection Angle: " + angle);

			BackgroundService.getSensorAccess().changeHeadingCorrectionAndFinishAction(angle);
			
			BackgroundService.getActivity().finishHeadingCorrectionInGui();
		}
	}

    @Override
    public void eventReceived(IsuProxy proxy, LibEvent event)
    {
        Log.i(TAG, "BELTAVIO ISU LibEvent received "+event.toString());
        // Only INIT_WALK_COMPLETED finishes the GUI and unregisters this handler; every event,
        // including that one, triggers a redraw.
        if (event==LibEvent.INIT_WALK_COMPLETED)
        {
            BackgroundService.getActivity().finishHeadingCorrectionInGui();
            proxy.removeEventListener(SensorCorrectionHandler.this);
        }
        BackgroundService.getActivity().drawViews();
    }

    @Override
    public void errorReceived(IsuProxy proxy, com.beltavio.android.backend.comm.ruag.ble.Error error)
    {
        Log.e(TAG, "BELTAVIO ISU Error received "+error.toString());
    }

    @Override
    public void batteryStateReceived(IsuProxy proxy, BatteryState batteryState)
    {
        Log.i(TAG, "BELTAVIO ISU BatteryState received: "+batteryState.toString());
    }
}
