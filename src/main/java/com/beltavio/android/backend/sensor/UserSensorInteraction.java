/*
 * Routes user-driven sensor actions to up to two positioning backends: a local relative-position
 * pipeline and a BELTAVIO ISU proxy. Each public operation (adding position consumers, setting a
 * manual position, running heading correction, stopping) is forwarded to whichever backends are
 * currently set, which can be both. Replacing a backend with a different object stops the old one
 * first. This class also registers itself as event and connection listener on the proxy: a
 * completed init walk marks free positioning as possible, and a disconnect stops all sensors and
 * asks the user in a dialog whether to restart.
 */
package com.beltavio.android.backend.sensor;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;

import at.ixdavan.bauinf.position.PositionConsumer;
import at.ixdavan.bauinf.position.RelativePositionPipeline;
import at.ixdavan.bauinf.utils.CompCtrl;
import at.ixdavan.bauinf.utils.Coordinate;
import at.ixdavan.bauinf.utils.Vector2D;

import com.beltavio.android.backend.R;
import com.beltavio.android.backend.backendAccess.BELTAVIOSensorAccess;
import com.beltavio.android.backend.comm.ruag.ble.BatteryState;
import com.beltavio.android.backend.comm.ruag.ble.IsuConnectionListener;
import com.beltavio.android.backend.comm.ruag.ble.IsuEventListener;
import com.beltavio.android.backend.comm.ruag.ble.IsuProxy;
import com.beltavio.android.backend.comm.ruag.ble.LibEvent;
import com.beltavio.android.backend.comm.ruag.ble.LibState;
import com.beltavio.android.backend.utils.AndroidTaskProvider;

public class UserSensorInteraction implements IsuEventListener, IsuConnectionListener
{
    private static final String TAG = UserSensorInteraction.class.getSimpleName();

    /**
     * A null field means that backend is not in use, and every forwarding method skips it.
     */
    private RelativePositionPipeline beltavioBackendImuSensorInteraction = null;
    private IsuProxy beltavioIsuSystemProxy = null;
    /**
     * startUserHeadingCorrection blocks until this is set to true.
     */
    private boolean allSensorsConfigured = false;
    /**
     * Reset whenever a new proxy is set and set again when the ISU reports INIT_WALK_COMPLETED.
     */
    private boolean isFreePositioningPossible = false;

    public void setCurrentRelativePositionSensorInteraction(RelativePositionPipeline sensorInteraction)
    {
        // The old pipeline is stopped only when it differs by equals from the new one, so setting
        // the same pipeline again keeps it running.
        if (beltavioBackendImuSensorInteraction!=null && 
                !beltavioBackendImuSensorInteraction.equals(sensorInteraction))
        {
            beltavioBackendImuSensorInteraction.stopAll();
        }
        beltavioBackendImuSensorInteraction = sensorInteraction;
    }

    /**
     * The proxy must not be null, because listeners are registered on it right away.
     */
    public void setCurrentIsuSensorCorrectionProxy(IsuProxy proxy)
    {
        if (beltavioIsuSystemProxy!=null && 
                !beltavioIsuSystemProxy.equals(proxy))
        {
            stopBeltavioIsuSystem();
        }
        isFreePositioningPossible = false;
        beltavioIsuSystemProxy = proxy;
        beltavioIsuSystemProxy.addEventListener(this);
        beltavioIsuSystemProxy.addConnectionListener(UserSensorInteraction.this);
    }

    public void setAllSensorsConfigured(boolean ready)
    {
        allSensorsConfigured = ready;
    }
    
    public boolean isAllSensorsConfigured()
    {
        return allSensorsConfigured;
    }

    /**
     * The consumer is attached to the last pipeline element so it receives the final positions;
     * when both backends are active it receives positions from both.
     */
    public void addPositionConsumer(PositionConsumer posCon)
    {
        if (beltavioBackendImuSensorInteraction != null)
        {
            beltavioBackendImuSensorInteraction.getLastElement().addPositionConsumer(posCon);
            Log.d(TAG, "added PositionConsumer "+posCon+" to BELTAVIO backend");
        }
        
        if (beltavioIsuSystemProxy != null)
        {
            beltavioIsuSystemProxy.addPositionConsumer(posCon);
            Log.d(TAG, "added PositionConsumer "+posCon+" to BELTAVIO ISU System");
        }
    }

    public void setCurrentPosition(Coordinate position)
    {
        Log.d(TAG, "Set manual Position:  E" + position.getEasting() +
                ", N" + position.getNorthing()
        );
        
        if (beltavioBackendImuSensorInteraction != null)
        {
            // The pipeline expects local 2D coordinates plus altitude, while the ISU proxy
            // receives the original Coordinate.
            Vector2D vectorPosition = CompCtrl.getMapping().toLocal2D(position);
            beltavioBackendImuSensorInteraction.setCurrentPosition(
                    vectorPosition.x, vectorPosition.y, position.getAltitude());
        }
        
        if (beltavioIsuSystemProxy != null)
        {
            beltavioIsuSystemProxy.setCurrentPosition(position);
        }
    }

    /**
     * Ends a running correction first so it restarts from the new position. The sleep loop blocks
     * the calling thread until sensors are configured and swallows interrupts, so only
     * setAllSensorsConfigured(true) ends it. For the ISU only the handler is registered here; the
     * walk itself starts in setReadyForInitWalk.
     */
    public void startUserHeadingCorrection(Coordinate currentPosition, SensorCorrectionHandler headingCorrection)
    {
        Log.d(TAG, "startUserHeadingCorrection()");
        if (beltavioBackendImuSensorInteraction != null)
        {
            if (beltavioBackendImuSensorInteraction.isExtensiveCorrectionOngoing())
            {
                beltavioBackendImuSensorInteraction.finishExtensiveCorrection();
            }
            while(!isAllSensorsConfigured())
            {
                try
                {
                    Log.d(TAG, "Waiting for UserSensorInteraction, sleeping(1000)");
                    Thread.sleep(1000);
                }
                catch (InterruptedException e)
                {
                    // Do nothing
                }
            }
            setCurrentPosition(currentPosition);
            beltavioBackendImuSensorInteraction.startExtensiveCorrection(headingCorrection);
        }
        
        if (beltavioIsuSystemProxy != null)
        {
            beltavioIsuSystemProxy.addEventListener(headingCorrection);
        }
    }

    public boolean isUserHeadingCorrectionOngoing()
    {
        boolean ongoing = false;
    
        if (beltavioBackendImuSensorInteraction != null)
        {
            // True if either backend reports an ongoing correction.
            ongoing |= beltavioBackendImuSensorInteraction.isExtensiveCorrectionOngoing();
        }

        if (beltavioIsuSystemProxy != null)
        {
            ongoing |= beltavioIsuSystemProxy.getLibState().
                    equals(LibState.INIT_WALK_POSITIONING);
        }

        return ongoing;
    }
    
    public boolean isHeadingCorrectionGuiAbortable()
    {
        // Baseline is whether the sensor proxy has finished initializing; with an ISU the GUI is
        // also not abortable during init-walk positioning or while waiting for a user event.
        boolean possible = BELTAVIOSensorAccess.getInstance().getSensorProxy().sensorsInitialized();
        
        if (beltavioIsuSystemProxy != null)
        {
            possible &= !isUserHeadingCorrectionOngoing();
            possible &= !beltavioIsuSystemProxy.getLibState().
                    equals(LibState.WAIT_FOR_USER_EVENT);
        }
        
        return possible;
    }

    public void changeHeadingCorrection(double angleInDegree)
    {
        if (beltavioBackendImuSensorInteraction!=null)
        {
            beltavioBackendImuSensorInteraction.changeHeadingCorrection(angleInDegree);
        }
    }

    public void finishSetHeadingCorrection()
    {
        // The pipeline correction is finished only when aborting is allowed and a correction is
        // actually running.
        if (beltavioBackendImuSensorInteraction!=null && 
                isHeadingCorrectionGuiAbortable() && 
                beltavioBackendImuSensorInteraction.isExtensiveCorrectionOngoing())
        {
            beltavioBackendImuSensorInteraction.finishExtensiveCorrection();
            Log.d(TAG, "Extensive Correction Finished for sensor "+
                    beltavioBackendImuSensorInteraction.getLastElement().getName());
        }
        
        if (beltavioIsuSystemProxy!=null)
        {
            Log.d(TAG, "Attention: Init walk can not be cancelled for BELTAVIO ISU, so disconnecting from sensor now.");
            // The ISU init walk cannot be cancelled, so when aborting is not allowed the user is
            // asked to restart the sensor instead.
            if (!isHeadingCorrectionGuiAbortable())
            {
                askRestartSensor(AndroidTaskProvider.getString(R.string.positioning_stop));
            }
        }
    }

    public void setReadyForInitWalk(Coordinate correctionLineStartPoint, Coordinate correctionLineEndPoint)
    {
        if (beltavioIsuSystemProxy!=null)
        {
            Log.d(TAG, "Preparing for init walk with BELTAVIO ISU System");
            // Called from the correction handler once both guideline points are known.
            beltavioIsuSystemProxy.startInitWalk(correctionLineStartPoint, correctionLineEndPoint);
        }
    }

    public void stopSensors()
    {
        stopBeltavioImuSensors();
        stopBeltavioIsuSystem();
    }

    /**
     * Listeners are removed before shutdown so the proxy no longer calls back into this object;
     * both stop methods synchronize on this instance.
     */
    private synchronized void stopBeltavioIsuSystem()
    {
        if (beltavioIsuSystemProxy!=null)
        {
            beltavioIsuSystemProxy.removeEventListener(this);
            beltavioIsuSystemProxy.removeConnectionListener(this);
            beltavioIsuSystemProxy.shutdown();
            beltavioIsuSystemProxy = null;
        }
    }

    private synchronized void stopBeltavioImuSensors()
    {
        if (beltavioBackendImuSensorInteraction!=null)
        {
            beltavioBackendImuSensorInteraction.stopAll();
            beltavioBackendImuSensorInteraction = null;
        }
    }

    /**
     * Needs the current activity context from AndroidTaskProvider. OK stops all sensors and opens
     * the sensor choice again, while cancel and dismiss leave everything unchanged.
     */
    public void askRestartSensor(String title)
    {
        final BELTAVIOSensorAccess sensorSystem = BELTAVIOSensorAccess.getInstance();
        
        AlertDialog.Builder builder = new AlertDialog.Builder(AndroidTaskProvider.getActivityContext());
        builder.setTitle(title);
        builder.setMessage(AndroidTaskProvider.getString(R.string.do_you_want_to_restart_the_sensor));
        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                BELTAVIOSensorAccess.getInstance().stopAll();
                sensorSystem.getChooseSensorAlert();
            }
        });
        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                // Do nothing
            }
        });
        AlertDialog alert = builder.create();
        alert.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                // Do nothing
            }
        });
        alert.show();
    }

    @Override
    public void eventReceived(IsuProxy proxy, LibEvent event)
    {
        Log.i(TAG, "BELTAVIO ISU Event received: "+event.toString());
        if (event.equals(LibEvent.INIT_WALK_COMPLETED))
        {
            isFreePositioningPossible = true;
        }
    }

    @Override
    public void errorReceived(IsuProxy proxy, com.beltavio.android.backend.comm.ruag.ble.Error error)
    {
        Log.i(TAG, "BELTAVIO ISU Error received: "+error.toString());
    }

    @Override
    public void batteryStateReceived(IsuProxy proxy, BatteryState batteryState)
    {
        Log.i(TAG, "BELTAVIO ISU BatteryState received: "+batteryState.toString());
    }
    
    @Override
    public void connectionStateUpdate(IsuProxy proxy, ConnectionState cs)
    {
        Log.i(TAG, "BELTAVIO ISU connectionStateUpdate received: "+cs.toString());
        // Only DISCONNECTED triggers this; all sensors are stopped first, then the user is offered
        // a restart.
        if (cs.equals(ConnectionState.DISCONNECTED))
        {
            BELTAVIOSensorAccess.getInstance().stopAll();
            askRestartSensor(AndroidTaskProvider.getString(R.string.could_not_connect_to_sensor));
        }
    }
}
