/*
 * Runs on its own thread and turns sensor batches into positions. It reads Command arrays from one
 * queue, which comes either from the single provider or from a DataMultiplex over several. Each
 * batch goes to the subclass's computePositionsFromSensorData, and every RawPosition it returns is
 * passed on through updateTrackAndConsumers. stop() clears the loop flag and interrupts the thread
 * blocked in take(). run() then releases and empties the queue and removes all consumers.
 */
package at.ixdavan.bauinf.sensor;

import at.ixdavan.bauinf.position.AbstractPositionProducer;
import at.ixdavan.bauinf.utils.Prefs;
import at.ixdavan.bauinf.utils.PrefsRepository;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;

import org.apache.log4j.Logger;

/**
 * Interface between container and transformation.
 *
 *
 */
public abstract class AbstractDataTransformation extends AbstractPositionProducer implements Runnable {

    private static final Logger log = Logger.getLogger(AbstractDataTransformation.class);

    private final SensorDataQueueProvider dataProvider;
    /** Taken on construction, so the provider hands on its data from the start, not from when the thread runs. */
    private final BlockingQueue<Command[]> dataChannel;
    private boolean continueRunning = true;
    private Thread runningThread;

    /**
     *
     * @param dataProvider which are used exclusively by this thread
     */
    public AbstractDataTransformation(SensorDataProvider... dataProvider) {
        // A single provider is used directly. Several are wrapped so that the loop still reads
        // from one queue.
        if (dataProvider.length == 1) {
            this.dataProvider = dataProvider[0];
        } else {
            this.dataProvider = new DataMultiplex(dataProvider);

        }
        dataChannel = this.dataProvider.getConsumerChannel();
    }

    @Override
    public void run() {
        // Kept so stop() can interrupt the blocking take(). If stop() is called before run()
        // starts, this is still null and only the flag is cleared.
        runningThread = Thread.currentThread();
        while (continueRunning) {
            try {
                Command[] dataLine = dataChannel.take();
                log.debug("transformation thread received data");
                List<RawPosition> computedPosition = computePositionsFromSensorData(dataLine);
                if (computedPosition.size() > 0) {
                    forwardPositionsToConsumer(computedPosition);
                }
            } catch (InterruptedException ie) {
                // After stop() the flag is false, so the interrupt is expected and the loop ends
                // quietly. Any other interrupt is logged and the thread goes back to waiting.
                if (continueRunning) {
                    log.warn("waiting for data should never be interrupted", ie);
                }
            } catch (Exception ex) {
                log.error("error while transforming data", ex);
            }
        }
        // Runs once the loop has ended: deregister from the provider, drop unconsumed batches and
        // detach all consumers.
        dataProvider.release(dataChannel);
        dataChannel.clear();
        getConsumerManager().removeAll();
        runningThread = null;
    }

    private void forwardPositionsToConsumer(List<RawPosition> computedPosition) {
        for (RawPosition rawPosition : computedPosition) {
            this.updateTrackAndConsumers(rawPosition);
        }
    }

    protected final static List<RawPosition> transformToPositions(List<double[]> computedPosition) {
        List<RawPosition> result = new ArrayList<RawPosition>();
        for (double[] doubles : computedPosition) {
            // The first four values of each array become the RawPosition arguments in order. An
            // array shorter than four throws ArrayIndexOutOfBoundsException.
            result.add(new RawPosition(doubles[0], doubles[1], doubles[2], doubles[3]));
        }
        return result;
    }

    protected abstract List<RawPosition> computePositionsFromSensorData(Command[] dataLine);

    public boolean isCalibrationFinished() {
        return true;
    }

    public boolean isSystemUpToSpeed() {
        return true;
    }

    @Override
    public void stop() {
        continueRunning = false;
        if (runningThread != null) {
            runningThread.interrupt();
        }
    }

    /**
     *
     * @param aidingSystem name of the used system (to locate corresponding
     * configuration file in system)
     * @param configName name of the configuration used for this agent
     * @return resource embedded in class of this agent
     */
    protected Prefs getSensorPrefs(String aidingSystem, String configName) {

        // The name is lowercased: aidingSystem "Baro" with configName "Default" gives
        // "baro_default.properties". The relative name is resolved in the package of the runtime
        // subclass.
        Prefs prefs = PrefsRepository.load(getClass().getResourceAsStream(aidingSystem.toLowerCase() + "_" + configName.toLowerCase() + ".properties"), false);
        return prefs;
    }
}
