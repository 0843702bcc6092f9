/*
 * Sets up the internal Android sensor as a ContinuousAgent. It uses an AndroidData prototype, no
 * immediate processing and the IMU chunk size, and the constructor starts the sensor thread
 * itself.
 */
package at.ixdavan.bauinf.sensor.android;

import at.ixdavan.bauinf.sensor.AbstractSensorAgent;
import at.ixdavan.bauinf.sensor.ContinuousAgent;
import at.ixdavan.bauinf.sensor.ImmediateProcessingStrategy;
import at.ixdavan.bauinf.sensor.SensorIO;
import at.ixdavan.bauinf.sensor.SensorId;
import at.ixdavan.bauinf.sensor.SensorInitializer;
import at.ixdavan.bauinf.sensor.SensorManager;
import at.ixdavan.bauinf.sensor.SensorType;

import java.util.ArrayList;
import java.util.List;

public class AndroidInitializer implements SensorInitializer {

    private AbstractSensorAgent agent = null;

    public AndroidInitializer(SensorIO sensorIO) {
        SensorId id = new SensorId(SensorType.ANDROID, "internal");
        AndroidData protoType = new AndroidData();
        AbstractSensorAgent theAgent = new ContinuousAgent(sensorIO,
                id, protoType, ImmediateProcessingStrategy.DO_NOTHING,
                SensorManager.IMU_CHUNK_SIZE);
        this.agent = theAgent;
        // The thread is started inside the constructor, so the agent is already running when the
        // initializer is returned.
        SensorManager.startSensorThread(theAgent);
    }

    @Override
    public AbstractSensorAgent getAgent() {
        return agent;
    }

    @Override
    public List<String> getAdditionalLines() {
        // The Android sensor contributes no extra lines.
        return new ArrayList<String>();
    }

    @Override
    public boolean initializationSuccessful() {
        // The agent is assigned in the constructor, so this is true for every constructed
        // instance.
        return agent != null;
    }
}
