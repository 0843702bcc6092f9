/*
 * Base for algorithms that turn a stream of orientation samples and matching raw samples into
 * positions, with optional barometer and GPS input. Subclasses supply the calibration and
 * integration steps. Each batch begins with setupForMainLoop, which seeds a zero velocity, fills
 * the sliding sample window once from the head of the input and starts the external sensor
 * consumers when the subclass asks for them. shiftSamplesAndAddNextFromList then slides that
 * window one sample at a time. The two inner consumers keep the latest and previous barometer and
 * GPS readings in protected fields for subclasses to read, and finalize shuts them down.
 */
package at.ixdavan.bauinf.sensor.yei;

import at.ixdavan.bauinf.sensor.BIMSensorInterface;
import at.ixdavan.bauinf.sensor.ChannelConsumer;
import at.ixdavan.bauinf.sensor.Command;
import at.ixdavan.bauinf.sensor.RawPosition;
import at.ixdavan.bauinf.sensor.SensorDataProvider;
import at.ixdavan.bauinf.sensor.SensorId;
import at.ixdavan.bauinf.sensor.SensorManager;
import at.ixdavan.bauinf.sensor.SensorType;
import at.ixdavan.bauinf.sensor.barometer.BaroCommand;
import at.ixdavan.bauinf.sensor.nmeagps.GGAElement;
import at.ixdavan.bauinf.sensor.nmeagps.NMEACommand;
import at.ixdavan.bauinf.sensor.nmeagps.NMEADataTransform;
import at.ixdavan.bauinf.utils.CompCtrl;
import at.ixdavan.bauinf.utils.Prefs;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public abstract class YeiBaseIntegration implements BIMSensorInterface
{
    /**
     * Column indexes into each double[] sample, as in samples.get(0)[TIME].
     */
    public static final int
            TIME = 0,
            ACC_X = 1,
            ACC_Y = 2,
            ACC_Z = 3,
            GYRO_X = 4,
            GYRO_Y = 5,
            GYRO_Z = 6,
            MAGN_X = 7,
            MAGN_Y = 8,
            MAGN_Z = 9,
            QUAT_W = 10,
            QUAT_X = 11,
            QUAT_Y = 12,
            QUAT_Z = 13,
            ADDITIONAL_1_LOCAL_ACCZ = 14,
            ADDITIONAL_2_YAW_GYRO = 15,
            ADDITIONAL_3_YAW_MAGN = 16,
            GPS_VALID = 17,
            GPS_X_LAT = 18,
            GPS_Y_LONG = 19,
            PRESSURE = 20,
            PRESSURE_VALID = 21;

    private static final Logger log = Logger.getLogger(YeiBaseIntegration.class);
    private static final Logger algorithmDetails = Logger.getLogger("SPECIAL_ALGORITHM_LOGGER");

    protected Prefs sensorPrefs;

    private boolean stairReachable = false;
    private PressureUpdater baroUpdater;
    private GpsUpdater gpsUpdater;

    protected ArrayList<double[]> samples;
    protected ArrayList<double[]> rawSamples;
    protected double[] lastResult_inta;
    protected double[] lastVelocityResult_inta;

    protected double lastExternalBaroSample = 0;
    protected double secondLastExternalBaroSample = 0;
    protected GGAElement lastExternalGpsSample0;
    protected GGAElement secondLastExternalGpsSample1;

    private ArrayList<double[]> tmpInitSamples;
    private ArrayList<double[]> tmpRawInitSamples;

    /**
     * The GPS consumer may not start here if no matching sensor exists or needsPressureOrGPSData
     * returns false; setupForMainLoop retries on each call while it is still null.
     */
    public YeiBaseIntegration(Prefs prefs)
    {
        this.sensorPrefs = prefs;
        initGpsQueue();
    }

     abstract public void initCalibration(ArrayList<double[]> quaterionsSamples);

     abstract public ArrayList<RawPosition> positionFromAcceleration(List<double[]> quaterionsSamples,
                                                                     List<double[]> rawSamples);

     abstract protected Yei3SpaceSensorCalibration getCalibration();

    abstract public boolean calibrationInitialized();

    abstract public int getNumOfSamplesNeeded();

    abstract public boolean needsPressureOrGPSData();

    protected void reset() {}

    protected ArrayList<double[]> setupForMainLoop(List<double[]> samples, List<double[]> rawSamples)
    {
        ArrayList<double[]> result = new ArrayList<double[]>();

        // Only the first call with a non-empty batch creates the zero velocity, stamped with that
        // batch's first sample time; later calls return an empty list.
        if (lastVelocityResult_inta == null && samples.size() > 0)
        {
            lastVelocityResult_inta = new double[4];
            lastVelocityResult_inta[0] = samples.get(0)[TIME];
            lastVelocityResult_inta[1] = 0.0;
            lastVelocityResult_inta[2] = 0.0;
            lastVelocityResult_inta[3] = 0.0;

            result.add(lastVelocityResult_inta);
        }

        if (this.samples == null)
        {
            if (tmpInitSamples == null)
            {
                tmpInitSamples = new ArrayList<double[]>();
                tmpRawInitSamples = new ArrayList<double[]>();
            }

            // Removes samples from the caller's lists, so the ones moved into the window are no
            // longer in the batch the caller goes on to process. rawSamples must have at least as
            // many entries as samples, or remove(0) throws.
            while (tmpInitSamples.size() < getNumOfSamplesNeeded() - 1 && samples.size() > 0)
            {
                tmpInitSamples.add(samples.remove(0));
                tmpRawInitSamples.add(rawSamples.remove(0));
            }

            // The window can span several calls. Example with getNumOfSamplesNeeded() = 5: one
            // call with 2 samples buffers 2 and leaves the window null; the next call with 3
            // samples takes 2 more, builds a window of 1 placeholder plus 4 copies, and leaves 1
            // sample in the caller's list.
            if (tmpInitSamples.size() >= getNumOfSamplesNeeded() - 1)
            {
                this.samples = new ArrayList<double[]>();
                // A length-one placeholder heads the window, so it holds getNumOfSamplesNeeded()
                // entries. Only index 0 (TIME) can be read from it before the first shift drops
                // it.
                this.samples.add(new double[1]);

                this.rawSamples = new ArrayList<double[]>();
                this.rawSamples.add(new double[1]);

                for (int i = 0; i < getNumOfSamplesNeeded() - 1; i++)
                {
                    double[] tmpsample = tmpInitSamples.remove(0);
                    double[] sample = new double[tmpsample.length];
                    // Copies each sample so that later changes to window entries do not reach the
                    // arrays from the caller's lists.
                    System.arraycopy(tmpsample, 0, sample, 0, tmpsample.length);
                    this.samples.add(sample);

                    tmpsample = tmpRawInitSamples.remove(0);
                    sample = new double[tmpsample.length];
                    System.arraycopy(tmpsample, 0, sample, 0, tmpsample.length);
                    this.rawSamples.add(sample);
                }

                // The while loop stops at getNumOfSamplesNeeded() - 1 entries, so the loop above
                // should have emptied the buffer.
                if (tmpInitSamples.size() != 0)
                {
                    log.error("tmpInitSamples should be empty, size = " + tmpInitSamples.size());
                }
                tmpInitSamples = null;
                tmpRawInitSamples = null;
            }
        }

        if (baroUpdater == null && needsPressureOrGPSData())
        {
            initBaroQueue();
        }

        if (gpsUpdater == null && needsPressureOrGPSData())
        {
            initGpsQueue();
        }

        return result;
    }

    /**
     * Keeps the window size constant by dropping the oldest entry and appending a copy of the head
     * of nexts, which is removed from that list. Both lists must be non-empty, or remove(0)
     * throws.
     */
    protected static void shiftSamplesAndAddNextFromList(List<double[]> nexts, List<double[]> samples)
    {
        samples.remove(0);
        double[] next = nexts.remove(0);
        double[] sample = new double[next.length];
        System.arraycopy(next, 0, sample, 0, next.length);
        samples.add(sample);
    }

    public boolean isStairReachable()
    {
        return stairReachable;
    }

    @Override
    public void setStairReachable(boolean stairReachable)
    {
        this.stairReachable = stairReachable;
    }

    protected void print(String message)
    {
        algorithmDetails.trace(message);
    }

    /**
     * Uses the first sensor id found for either GPS type; with none, gpsUpdater stays null and the
     * GPS fields keep their last values, initially null.
     */
    private void initGpsQueue()
    {
        if (needsPressureOrGPSData() && gpsUpdater == null)
        {
            SensorManager sensorManager = CompCtrl.getSensorManager();
            List<SensorId> list = sensorManager.getSensorIds(SensorType.VILIV_GPS, SensorType.GT750GPS);
            if (list.size() > 0)
            {
                gpsUpdater = new GpsUpdater(sensorManager.getProvider(list.get(0)));
            }
        }
    }

    /**
     * With no barometer, baroUpdater stays null and the pressure fields stay 0.
     */
    private void initBaroQueue()
    {
        if (needsPressureOrGPSData() && baroUpdater == null)
        {
            SensorManager sensorManager = CompCtrl.getSensorManager();
            List<SensorId> list = sensorManager.getSensorIds(SensorType.BAROMETER);
            if (list.size() > 0)
            {
                baroUpdater = new PressureUpdater(sensorManager.getProvider(list.get(0)));
            }
        }
    }

    /**
     * Stops both consumers when the object is garbage collected; nulling them lets
     * setupForMainLoop create new ones if it runs again.
     */
    @Override
    public void finalize()
    {
        if (gpsUpdater != null)
        {
            gpsUpdater.shutdown();
            gpsUpdater = null;
        }

        if (baroUpdater != null)
        {
            baroUpdater.shutdown();
            baroUpdater = null;
        }
    }

    private class PressureUpdater extends ChannelConsumer
    {
        public PressureUpdater(SensorDataProvider sdp)
        {
            super(sdp);
        }

        @Override
        protected void dataAvailable(Command[] cmd)
        {
            // Only the last command of each delivered batch is read; an invalid reading is dropped
            // and leaves both fields unchanged.
            BaroCommand baroCommand = (BaroCommand) cmd[cmd.length - 1];
            if (baroCommand.isValid())
            {
                double sample = baroCommand.getValue();
                // Shifts the previous latest value into the second field before storing the new
                // one, so both fields always hold the two most recent valid readings.
                secondLastExternalBaroSample = lastExternalBaroSample;
                lastExternalBaroSample = sample;
            }
        }
    }

    private class GpsUpdater extends ChannelConsumer
    {
        public GpsUpdater(SensorDataProvider sdp)
        {
            super(sdp);
        }

        @Override
        protected void dataAvailable(Command[] cmd)
        {
            NMEACommand nmeaCommand = (NMEACommand) cmd[cmd.length - 1];
            if (nmeaCommand.isValid())
            {
                if (nmeaCommand.getDataElement() instanceof GGAElement)
                {
                    GGAElement el = (GGAElement) nmeaCommand.getDataElement();
                    // Keeps only GGA fixes with at least the required number of satellites,
                    // shifting the previous fix into secondLastExternalGpsSample1 as the barometer
                    // consumer does.
                    if (el.SATELLITES_USED >= NMEADataTransform.NEEDED_SATELLITES)
                    {
                        secondLastExternalGpsSample1 = lastExternalGpsSample0;
                        lastExternalGpsSample0 = el;
                    }
                }
            }
        }
    }
}
