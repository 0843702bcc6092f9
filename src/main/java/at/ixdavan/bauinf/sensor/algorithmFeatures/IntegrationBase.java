package at.ixdavan.bauinf.sensor.algorithmFeatures;

import at.ixdavan.bauinf.sensor.BIMSensorInterface;
import at.ixdavan.bauinf.sensor.Command;
import at.ixdavan.bauinf.sensor.RawPosition;
import at.ixdavan.bauinf.sensor.SensorId;
import at.ixdavan.bauinf.sensor.SensorManager;
import at.ixdavan.bauinf.sensor.SensorType;
import at.ixdavan.bauinf.sensor.nmeagps.GGAElement;
import at.ixdavan.bauinf.sensor.nmeagps.NMEACommand;
import at.ixdavan.bauinf.utils.CompCtrl;
import at.ixdavan.bauinf.utils.Prefs;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;

import org.apache.log4j.Logger;

/**
 * Base for integration algorithms: buffers incoming samples until getNumOfSamplesNeeded() are
 * available and keeps the two latest valid GGA fixes from the first registered GPS sensor.
 */
public abstract class IntegrationBase implements BIMSensorInterface {

    private static final Logger log = Logger.getLogger(IntegrationBase.class);

    protected Prefs sensorPrefs;

    protected ArrayList<double[]> samples;

    // hier werden die 'alten' (=rohen) Samples (GyroX, ..., Time) abgespeichert,
    // also genau das, was vom Sensor kommt
    protected ArrayList<double[]> rawSamples;

    protected GGAElement lastExternalGpsSample0, secondLastExternalGpsSample1;

    protected double[] lastResult_inta, lastVelocityResult_inta; // forPlotting, multiplesPlots

    private ArrayList<double[]> tmpInitSamples,tmpRawInitSamples;

    public IntegrationBase(Prefs sensorPrefs){
        this.sensorPrefs = sensorPrefs;
    }

    protected ArrayList<double[]> setupForMainLoop(List<double[]> in, List<double[]> rawAccelAccGyMx) {

        ArrayList<double[]> resultsPlot_int = new ArrayList<>();

        // Runs once, on the first non-empty call; the entry holds only the first sample time in
        // index 0 and zeros for the rest.
        if (lastVelocityResult_inta == null && in.size() > 0) {
            // initialize lastVelocityResult_inta with the time of the first sample
            lastVelocityResult_inta = new double[4];
            lastVelocityResult_inta[0] = in.get(0)[0];
            resultsPlot_int.add(lastVelocityResult_inta);
        }

        // Einlesen von genug samples um anfänglich die Translationsrichtung h abschätzen zu können.
        if (samples == null) {
            if (tmpInitSamples == null) {
                tmpInitSamples = new ArrayList<>();
                tmpRawInitSamples = new ArrayList<>();
            }
            // Collects samples across calls, consuming from both lists in step; rawAccelAccGyMx
            // must be at least as long as in, or remove(0) throws.
            while (tmpInitSamples.size() < getNumOfSamplesNeeded() - 1 && in.size() > 0) {
                tmpInitSamples.add(in.remove(0));
                tmpRawInitSamples.add(rawAccelAccGyMx.remove(0));
            }
            // Until enough samples arrive, samples stays null and each call only buffers; e.g.
            // with 5 needed, 4 real samples plus the index 0 dummy make a list of 5.
            if (tmpInitSamples.size() >= getNumOfSamplesNeeded()-1) {
                samples = new ArrayList<>();
                samples.add(new double[1]); // dummy for index 0("old Sample")
                rawSamples = new ArrayList<>();
                rawSamples.add(new double[1]); // dummy for index 0("old Sample")
                // Copies each array so later changes to caller-owned arrays cannot alter the
                // initial window.
                for (int i = 0; i < getNumOfSamplesNeeded() - 1; i++) {
                    double[] sample = tmpInitSamples.remove(0);
                    double[] sampleCopy = new double[sample.length];
                    System.arraycopy(sample, 0, sampleCopy, 0, sample.length);
                    samples.add(sampleCopy);
                    double[] rawSample = tmpRawInitSamples.remove(0);
                    double[] rawSampleCopy = new double[rawSample.length];
                    System.arraycopy(rawSample, 0, rawSampleCopy, 0, rawSample.length);
                    rawSamples.add(rawSampleCopy);
                }
                if (tmpInitSamples.size() != 0) {
                    // TODO: throw exception instead
                    log.error("tmpInitSamples should be empty, size = " + tmpInitSamples.size());
                }
                // Dropping the buffers means initialization happens only once; samples is never
                // reset to null here.
                tmpInitSamples = null;
                tmpRawInitSamples = null;
            }
        }
        // gpsQueue starts null and is only set by initGpsQueue, which is called here while it
        // is still null; the block below runs once a channel is available.
        if (gpsQueue == null)
            initGpsQueue();
        if (gpsQueue != null) {
            // take latest GPS sample
            Command[] gpsSamples = null;
            // Drains the queue, keeping only the newest batch; older fixes are discarded.
            while (gpsQueue.peek() != null)
                gpsSamples = gpsQueue.poll(); // get last stored sample(s)
            if (gpsSamples != null && gpsSamples.length > 0) {
                NMEACommand gpsCommand = (NMEACommand)gpsSamples[gpsSamples.length-1]; // only interested in last sample
                // Invalid or non-GGA sentences leave both stored fixes unchanged, so the pair
                // always holds the two most recent valid GGA fixes.
                if (gpsCommand.isValid() && gpsCommand.getDataElement() instanceof GGAElement) {
                    secondLastExternalGpsSample1 = lastExternalGpsSample0;
                    lastExternalGpsSample0  = (GGAElement)gpsCommand.getDataElement();
                }
            }
            else
                initGpsQueue();
        }

        return resultsPlot_int;
    }

    public abstract int getNumOfSamplesNeeded();

    public abstract boolean needsPressureOrGPSData();

    public abstract void initCalibration(ArrayList<double[]> samples);

    public abstract boolean calibrationInitialized();

    public abstract CalibrationBase getCalibration();

    /**
     * Slides the window: drops the oldest entry and appends a copy of the next sample from
     * sampleList; both lists must be non-empty.
     */
    protected static void shiftSamplesAndAddNextFromList(List<double[]> sampleList, List<double[]> smpls) {
        smpls.remove(0);
        double[] sample = sampleList.remove(0);
        double[] sampleCopy = new double[sample.length];
        System.arraycopy(sample, 0, sampleCopy, 0, sample.length);
        smpls.add(sampleCopy);
    }

    private boolean stairReachable;

    public boolean isStairReachable() {
        return stairReachable;
    }

    public boolean isSystemUpToSpeed() {
        return true;            // TODO: viLiv: throw away all GPS data until system up to speed
    }

    @Override
    public void setStairReachable(boolean stairReachable) {
        this.stairReachable = stairReachable;
    }

    private BlockingQueue<Command[]> gpsQueue = null;

    /**
     * Does nothing unless the algorithm asks for GPS data and no channel is set yet; if no GPS
     * sensor is registered it stays null.
     */
    private void initGpsQueue() {
        if (needsPressureOrGPSData() && gpsQueue == null) {
            SensorManager sensorManager = CompCtrl.getSensorManager();
            List<SensorId> gpsSensors = new ArrayList<>();
            // GT750 sensors are listed before Viliv ones, so a GT750 wins when both are present.
            gpsSensors.addAll(sensorManager.getSensorIds(SensorType.GT750GPS));
            gpsSensors.addAll(sensorManager.getSensorIds(SensorType.VILIV_GPS));
            if (gpsSensors.size() > 0) {
                // rely on the fact that currently never more than 1 GPS device is active at
                // the same time
                gpsQueue = sensorManager.getProvider(gpsSensors.get(0)).getConsumerChannel();
            }
        }
    }

    public void reset() {

    }

    public abstract ArrayList<RawPosition> positionFromAcceleration(List<double[]> sensorValues, List<double[]> dataGyAccMx);
}
