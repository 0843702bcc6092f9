/*
 * Builds an LPMS Bluetooth sensor agent around the given SensorIO, using an LpmsData command with
 * the LPMS_CONFIG data layout and the LpmsStrategy, and starts its sensor thread during
 * construction.
 */
package com.beltavio.android.backend.sensor;

import at.ixdavan.bauinf.sensor.AbstractSensorAgent;
import at.ixdavan.bauinf.sensor.ContinuousAgent;
import at.ixdavan.bauinf.sensor.SensorIO;
import at.ixdavan.bauinf.sensor.SensorId;
import at.ixdavan.bauinf.sensor.SensorInitializer;
import at.ixdavan.bauinf.sensor.SensorManager;
import at.ixdavan.bauinf.sensor.SensorType;
import at.ixdavan.bauinf.sensor.lpms.LpmsDataConfig;
import at.ixdavan.bauinf.sensor.lpms.LpmsSampleParser;
import at.ixdavan.bauinf.sensor.lpms.LpmsStrategy;
import at.ixdavan.bauinf.sensor.lpms.cmd.LpmsData;

import java.util.ArrayList;
import java.util.List;

public class AndroidLpmsInitializer implements SensorInitializer {
    private AbstractSensorAgent agent = null;
    /**
     * Kept so getAdditionalLines can describe the same data configuration the agent was created
     * with.
     */
    private LpmsData cmd;

    public AndroidLpmsInitializer(SensorIO sensorIO){
        //start agent
        SensorId sId1 = new SensorId(SensorType.LPMS_B_BT, "LpmsBT");
        cmd = new LpmsData(new LpmsDataConfig(LpmsDataConfig.LPMS_CONFIG));

        // The chunk size comes from SensorManager.IMU_CHUNK_SIZE.
        agent = new ContinuousAgent(sensorIO, sId1, cmd, new LpmsStrategy(), SensorManager.IMU_CHUNK_SIZE);
        SensorManager.startSensorThread(agent);
    }

    @Override
    public AbstractSensorAgent getAgent() {
        return agent;
    }

    @Override
    public List<String> getAdditionalLines() {
        List<String> l = new ArrayList<>();
        // True for every constructed instance, since the constructor assigns agent; the empty list
        // is only the starting value.
        if(initializationSuccessful()) {
            // add additional meta data lines for the configured data
            l = LpmsSampleParser.getAdditionalLines(cmd.getDataConfig());
        }
        return l;
    }

    @Override
    public boolean initializationSuccessful() {
        return agent != null;
    }
}
