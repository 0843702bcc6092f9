/*
 * Wires an existing SensorIO, which must serve BaroCommand requests, into a ContinuousAgent with a
 * barometer processing strategy, and starts that agent's sensor thread as soon as it is
 * constructed.
 */
package com.beltavio.android.backend.sensor;

import at.ixdavan.bauinf.sensor.AbstractSensorAgent;
import at.ixdavan.bauinf.sensor.BarometerProcessingStrategy;
import at.ixdavan.bauinf.sensor.ContinuousAgent;
import at.ixdavan.bauinf.sensor.SensorIO;
import at.ixdavan.bauinf.sensor.SensorId;
import at.ixdavan.bauinf.sensor.SensorInitializer;
import at.ixdavan.bauinf.sensor.SensorManager;
import at.ixdavan.bauinf.sensor.SensorType;
import at.ixdavan.bauinf.sensor.barometer.BaroCommand;

import java.util.ArrayList;
import java.util.List;

public class AndroidInternalBarometerInitializer implements SensorInitializer {
    private static final int CHUNK_SIZE = 1;

    private AbstractSensorAgent agent = null;

    public AndroidInternalBarometerInitializer(SensorIO sensorIO) {
        //start agent
        SensorId sId = new SensorId(SensorType.BAROMETER, "InternalBarometer");
        // The CHUNK_SIZE of 1 is passed through as the agent's chunk size.
        agent = new ContinuousAgent(sensorIO, sId, new BaroCommand(), new BarometerProcessingStrategy(), CHUNK_SIZE);
        SensorManager.startSensorThread(agent);
    }

    @Override
    public boolean initializationSuccessful() {
        // agent is set in the constructor, so any constructed instance reports true.
        return agent != null;
    }

    @Override
    public AbstractSensorAgent getAgent() {
        return agent;
    }

    @Override
    public List<String> getAdditionalLines() {
        // No extra lines for the barometer; a new empty list is returned on each call.
        return new ArrayList<>();
    }
}
