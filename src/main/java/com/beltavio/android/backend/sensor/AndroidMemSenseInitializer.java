/*
 * Builds a continuous MemSense IMU agent on the given SensorIO and starts its thread in
 * SensorManager as soon as it is constructed. Callers then read the agent, one physical data
 * description line and a success flag, which only records that the agent field was assigned.
 */
package com.beltavio.android.backend.sensor;

import at.ixdavan.bauinf.sensor.AbstractSensorAgent;
import at.ixdavan.bauinf.sensor.ContinuousAgent;
import at.ixdavan.bauinf.sensor.SensorIO;
import at.ixdavan.bauinf.sensor.SensorId;
import at.ixdavan.bauinf.sensor.SensorInitializer;
import at.ixdavan.bauinf.sensor.SensorManager;
import at.ixdavan.bauinf.sensor.SensorType;
import at.ixdavan.bauinf.sensor.memsense.MemSenseWirelessIMUCmd;
import at.ixdavan.bauinf.sensor.memsense.MemSenseWirelessIMUStrategy;

import java.util.ArrayList;
import java.util.List;

/**
 * Android MemSense IMU
 */
public class AndroidMemSenseInitializer implements SensorInitializer
{
    private AbstractSensorAgent agent = null;
    
    public AndroidMemSenseInitializer(SensorIO sensorIO)
    {
        SensorId sID = new SensorId(SensorType.MEMSENSE, "MemsenseBT");
        
        // The agent pairs the MemSense command with its processing strategy and reads in IMU-sized
        // chunks.
        agent = new ContinuousAgent(sensorIO, sID, new MemSenseWirelessIMUCmd(), new MemSenseWirelessIMUStrategy(), SensorManager.IMU_CHUNK_SIZE);
        // The thread is started before getAgent can be called, so data may already flow when the
        // caller first sees the agent.
        SensorManager.startSensorThread(agent);
    }

    @Override
    public AbstractSensorAgent getAgent()
    {
        return agent;
    }

    @Override
    public List<String> getAdditionalLines()
    {
        List<String> lines = new ArrayList<String>();

        // The list always has exactly one entry, the MemSense data description line.
        lines.add(MemSenseWirelessIMUCmd.MEMSENSE_DATA.getPhysicalDataDescriptionLine());
        
        return lines;
    }

    @Override
    public boolean initializationSuccessful()
    {
        return this.agent != null;
    }
}
