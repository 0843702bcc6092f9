package com.beltavio.android.backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.widget.ListView;
import android.widget.TextView;

import at.ixdavan.bauinf.utils.CompCtrl;
import at.ixdavan.bauinf.utils.Coordinate;
import at.ixdavan.bauinf.utils.Vector3D;


import com.beltavio.android.tracks.BELTAVIOTracksActivity;
import com.beltavio.android.uibase.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;

/** Positioning on the map screen: a sensor chosen, its start position and heading set. */
@RunWith(RobolectricTestRunner.class)
public class PositioningTest {

    private ActivityController<BELTAVIOTracksActivity> controller;
    private BELTAVIOTracksActivity map;

    @Before
    public void openTheMap() throws Exception {
        // the phone's motion sensors and barometer
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        for (int type : new int[] {Sensor.TYPE_LINEAR_ACCELERATION, Sensor.TYPE_ORIENTATION, Sensor.TYPE_PRESSURE}) {
            shadowOf(sensors).addSensor(ShadowSensor.newInstance(type));
        }
        controller = BackendTestHost.openCampus();
        map = controller.get();
    }

    @After
    public void closeTheApp() {
        BackendTestHost.close(controller);
    }

    private static List<String> labels(AlertDialog dialog) {
        ListView list = dialog.getListView();
        List<String> labels = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            labels.add(String.valueOf(list.getAdapter().getItem(i)));
        }
        return labels;
    }

    @Test
    public void thePhoneSensorsStartFromTheChosenPositionAndHeading() throws Exception {
        map.showPositioningMenu();
        BackendTestHost.waitFor(map, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("[No sensor, Phone sensors]", labels(chooser).toString());
        shadowOf(chooser).clickOnItem(1);
        BackendTestHost.waitFor(map, () -> map.findViewById(R.id.setCrossHairPosition).isShown());
        assertEquals("Move the cross-hair to your position.", instructions());

        map.findViewById(R.id.setCrossHairPosition).performClick();
        final Coordinate[] position = new Coordinate[1];
        BackendTestHost.waitFor(map, () -> (position[0] = map.getSensorGlobalPosition()) != null);
        Vector3D start = CompCtrl.getMapping().toLocal(position[0]);
        // the cross-hair stands in the middle of the shown campus
        assertTrue(start.toString(), start.x > 0 && start.x < 20 && start.y > 0 && start.y < 20);
        assertEquals("Turn the arrow to your walking direction.", instructions());

        map.findViewById(R.id.setCrossHairPosition).performClick();
        BackendTestHost.waitFor(map, map::isSensorRunning);
        assertEquals("Please wait until the calibration has finished.", instructions());
    }

    private String instructions() {
        return ((TextView) map.findViewById(R.id.instructionsText)).getText().toString();
    }
}
