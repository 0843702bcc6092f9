/*
 * Builds a YEI 3-Space Bluetooth agent on the given SensorIO, using a data command made from the
 * fixed YEI data configuration, and starts the agent thread in the constructor. The same command
 * is kept so that the additional header lines describe exactly the configured data layout.
 */
package com.beltavio.android.backend.sensor;

import at.ixdavan.bauinf.sensor.AbstractSensorAgent;
import at.ixdavan.bauinf.sensor.SensorIO;
import at.ixdavan.bauinf.sensor.SensorId;
import at.ixdavan.bauinf.sensor.SensorInitializer;
import at.ixdavan.bauinf.sensor.SensorManager;
import at.ixdavan.bauinf.sensor.SensorType;
import at.ixdavan.bauinf.sensor.YeiContinuousAgent;
import at.ixdavan.bauinf.sensor.yei.YeiDataConfig;
import at.ixdavan.bauinf.sensor.yei.YeiProcessingStrategy;
import at.ixdavan.bauinf.sensor.yei.YeiSampleParser;
import at.ixdavan.bauinf.sensor.yei.cmd.YeiDataCommand;

import java.util.ArrayList;
import java.util.List;

/**
 * Android YEI IMU initializer
 */
public class AndroidYeiInitializer implements SensorInitializer
{
    private AbstractSensorAgent agent = null;
    /**
     * Kept after construction so getAdditionalLines can read the data configuration the agent was
     * built with.
     */
    private YeiDataCommand cmd;
    
    public AndroidYeiInitializer(SensorIO sensorIO)
    {
        SensorId sID = new SensorId(SensorType.YEI_3SPACE_BT, "YeiBT");
        cmd = new YeiDataCommand(new YeiDataConfig(YeiDataConfig.YEI_CONFIG));
        // The processing strategy is created with false; the agent reads in IMU-sized chunks.
        agent = new YeiContinuousAgent(sensorIO, sID, cmd, new YeiProcessingStrategy(false), SensorManager.IMU_CHUNK_SIZE);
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
        
        // If the agent is null, an empty list is returned instead of the parser's lines.
        if (this.initializationSuccessful())
        {
            // The parser derives the lines from the same data config the command uses, so the
            // header matches the sample format.
            lines = YeiSampleParser.getAdditionalLines(cmd.getDataConfig());
        }
        
        return lines;
    }

    @Override
    public boolean initializationSuccessful()
    {
        return this.agent != null;
    }
}
