/*
 * Loads a position file and, if parsing yields entries, builds a Player over them and registers a
 * forwarding producer with the producer manager. The forwarding consumer is passed to
 * PositionFile.load, and every object that reaches its consume method is republished as a position
 * to the producer's consumers. When the matching player finishes, the producer is unregistered and
 * stopped, after which further objects are ignored. If the file is empty or cannot be read, both
 * the producer and the player stay null.
 */
package at.ixdavan.bauinf.position;

import at.ixdavan.bauinf.io.PositionFile;
import at.ixdavan.bauinf.player.Player;
import at.ixdavan.bauinf.player.PlayerAdapter;
import at.ixdavan.bauinf.player.TimedData;
import at.ixdavan.bauinf.player.TimedDataConsumer;
import at.ixdavan.bauinf.sensor.TimestampedPosition;

import java.io.File;
import java.util.List;

import org.apache.log4j.Logger;

public class PositionPlayerInitializer {

    public static final String POSITIONS_FROM_FILE_PRODUCER_PREFIX = "positions from file: ";
    private static final Logger log = Logger.getLogger(PositionPlayerInitializer.class);

    private final File positionFile;
    private final PositionProducerManager posProducerManager;

    /**
     * Stays null unless the file parsed into at least one entry, in which case getProducer returns
     * null.
     */
    private ForwardingConsumer posProducer = null;
    /**
     * Null under the same condition as posProducer.
     */
    private Player player = null;

    public PositionPlayerInitializer(File positionFile, PositionProducerManager posProducerManager) {
        this.positionFile = positionFile;
        this.posProducerManager = posProducerManager;

        // Created before loading because the loader is given it. It is only kept and registered if
        // parsing yields data.
        ForwardingConsumer newPosProducer = new ForwardingConsumer();
        PositionFile posFile = PositionFile.load(positionFile, newPosProducer);
        // A null result from load and an empty parse are treated alike: the error is logged and
        // nothing is registered.
        if (posFile != null && posFile.getParsedData().size() > 0) {
            List<TimedData> timedData = posFile.getParsedData();
            this.player = new Player(timedData);
            this.player.addListener(new FinishedAction());
            posProducer = newPosProducer;
            posProducerManager.addProducer(posProducer);

        } else {
            log.error("file was empty or position reading failed: " + positionFile);
        }
    }

    public PositionProducer getProducer() {
        return posProducer;
    }

    public Player getPlayer() {
        return player;
    }

    private class ForwardingConsumer extends AbstractPositionProducer implements TimedDataConsumer {

        private boolean stopped = false;

        @Override
        public String getName() {
            return POSITIONS_FROM_FILE_PRODUCER_PREFIX + positionFile.getName();
        }

        @Override
        public String getDescription() {
            return getName();
        }

        @Override
        public void stop() {
            // Set once with no way to reset it, so a stopped producer stays silent.
            this.stopped = true;
        }

        @Override
        public void consume(Object object) {
            // Objects arriving after stop are dropped. Each accepted object must be a
            // TimestampedPosition, or the cast fails.
            if (!this.stopped) {
                // forward as a producer...
                super.updateTrackAndConsumers((TimestampedPosition) object);
            }
        }

    }

    private class FinishedAction extends PlayerAdapter {

        private final Logger log = Logger.getLogger(FinishedAction.class);

        @Override
        public void finished(Player player) {
            // The identity check stops a finished event from some other Player from tearing down
            // this producer.
            if (PositionPlayerInitializer.this.player == player) {
                posProducerManager.removeProducer(posProducer);
                posProducer.stop();
            } else {
                log.warn("unknown player instance finished: " + player + " (known: " + PositionPlayerInitializer.this.player + ")");
            }
        }
    }
}
