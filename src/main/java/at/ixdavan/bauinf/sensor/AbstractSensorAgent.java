package at.ixdavan.bauinf.sensor;

import at.ixdavan.bauinf.io.SensorLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;

/**
 * Responsible for the data acquisition of one sensor. The acquired data is
 * distributed in chunks to all registered consumer channels.
 *
 *
 */
public abstract class AbstractSensorAgent implements Runnable, SensorDataProvider {

    private static final Logger log = Logger.getLogger(AbstractSensorAgent.class);
    protected final SensorIO sensor;
    private final SensorId sensorId;
    private SensorLogger file;
    /**
     * currently running command, this is set in the constructor of the
     * subclasses
     */
    private Command cmd;
    private final ImmediateProcessingStrategy processStrategy;
    /**
     * Number of valid samples collected before one array is handed to every consumer channel.
     */
    private final int chunkSize;
    private boolean continueRunning = true;
    private final ArrayList<Command> dataBuffer;
    /**
     * Samples are read but dropped until startUsingData() is called.
     */
    private boolean discardData = true;
    /**
     * is the buffer used for the data being copied to all consumer-channels
     */
    private Command[] toDistribute = null;
    private Command tmpCmd = null;
    /**
     * all registered consumer channels
     */
    private List<BlockingQueue<Command[]>> consumerChannels = new ArrayList<BlockingQueue<Command[]>>();
    private boolean firstExecution = true;

    /**
     * Creates a sensor agent for the given sensor and command.
     *
     * @param sensor the sensor to read data from
     * @param sensorId the ID of the sensor
     * @param sensorCmd the command sent to the sensor
     * @param processStrategy the processing applied to each read sample
     * @param chunkSize the number of samples forwarded at once
     */
    public AbstractSensorAgent(SensorIO sensor, SensorId sensorId, Command sensorCmd, ImmediateProcessingStrategy processStrategy, int chunkSize) {
        log.trace("enter AbstractSensorAgent");
        this.sensor = sensor;
        this.sensorId = sensorId;
        this.cmd = sensorCmd;
        this.processStrategy = processStrategy;
        this.chunkSize = chunkSize;
        dataBuffer = new ArrayList<Command>(chunkSize);
        log.trace("leave AbstractSensorAgent");
    }

    /**
     * Sets the {@link SensorLogger} which is used for permanently storing the
     * read data in the "filesystem" (see {@link SensorLogger}).
     *
     * @param file sensorFiles
     */
    public void setAndStartFileOutput(SensorLogger file) {
        this.file = file;

    }

    /**
     *
     * @return if no action to pause or end these thread has been executed
     */
    protected final boolean continueRunning() {
        return continueRunning;
    }

    /**
     * Sets the command which should be sent to the sensor.
     *
     * @param command the new command which is used for all subsequent data
     * aquisition
     * @return the old command
     */
    protected final Command setCommand(Command command) {
        // Swaps in the new command and returns the previous one.
        Command result = command;
        Command tmp = this.cmd;
        this.cmd = result;
        return tmp;
    }

    /**
     *
     * @return the consumer's blocking queue (buffer), consumer needs to remove
     * this buffer if he doesn't need it anymore (deregistered) with the
     * {@link #release(BlockingQueue)} method.
     */
    @Override
    public BlockingQueue<Command[]> getConsumerChannel() {
        // The queue is unbounded, so slow consumers only cause a warning, never blocking or loss.
        BlockingQueue<Command[]> queue = new LinkedBlockingQueue<Command[]>();
        synchronized (consumerChannels) {
            consumerChannels.add(queue);
        }
        return queue;
    }

    /**
     *
     * @return the SensorID
     */
    @Override
    public SensorId getId() {
        return sensorId;
    }

    /**
     * Executes the command and feeds the data to the registered consumer
     * channels. The method is accessible for classes without or bad usability
     * of interface {@link Runnable}.
     */
    protected void executeCommand() {
        if (cmd != null) {
            // A fresh instance per read, so buffered samples are not overwritten by the next read.
            tmpCmd = cmd.getInstance();
            sensor.execute(tmpCmd);
            if (tmpCmd.isValid()) {
                tmpCmd = processStrategy.firstProcessing(tmpCmd);
            } else if (!(firstExecution && this instanceof ContinuousAgent)) {
                log.error("command not executed successfully => discard it");
            }
            firstExecution = false;
            // Invalid samples are neither written to file nor buffered.
            if (!discardData && tmpCmd.isValid()) {
                if (file != null) {
                    String line = processStrategy.createSampleFileString(tmpCmd);
                    file.write(sensorId, line);
                }

                dataBuffer.add(tmpCmd);
                if (dataBuffer.size() >= chunkSize) {
                    forwardDataAndClearBuffer(dataBuffer);
                }
            } else {
                log.debug("read data from sensor but discarded");
            }
        }
    }

    private void forwardDataAndClearBuffer(List<Command> dataBuffer) {
        // Also runs with an empty buffer from cleanUp(), which then sends an empty array;
        // ChannelConsumer ignores those.
        toDistribute = dataBuffer.toArray(new Command[dataBuffer.size()]);
        dataBuffer.clear();
        synchronized (consumerChannels) {
            for (BlockingQueue<Command[]> channel : consumerChannels) {
                if (channel.size() > 5) {
                    log.warn("channel " + channel + " has more than 5 unconsumed data elements");
                }
                // add never fails on an unbounded LinkedBlockingQueue.
                channel.add(toDistribute);
            }
        }
        log.debug("added data to consumer channels, data size = " + toDistribute.length);
    }

    /**
     * Only a getter for the {@link Command} is necessary in very special cases.
     *
     * @return the current command
     */
    public Command getCommand() {
        return cmd;
    }

    /**
     * Stops this agent and interrupts its thread.
     */
    @Override
    public void stop() {
        continueRunning = false;
        interruptThread();
    }

    /**
     * Starts forwarding the read data instead of discarding it.
     */
    @Override
    public void startUsingData() {
        if (!continueRunning) {
            throw new IllegalStateException("this sensor agent has already been stopped");
        }

        // Once enabled, data use stays enabled; there is no way back to discarding.
        if (discardData) {
            discardData = false;
        }

    }

    @Override
    public synchronized void release(BlockingQueue<Command[]> channel) {
        synchronized (consumerChannels) {
            consumerChannels.remove(channel);
        }
    }

    /**
     *
     * Interrupts the thread which maybe is waiting for further instructions.
     */
    protected abstract void interruptThread();

    /**
     * Forwards all remaining data to the consumer channels, removes the
     * channels and closes sensor + files.
     */
    protected void cleanUp() {

        // The partial chunk is flushed before the channels are dropped so that the last samples
        // reach the consumers.
        forwardDataAndClearBuffer(dataBuffer);
        synchronized (consumerChannels) {
            consumerChannels.clear();
        }
        if (file != null) {
            file.closeFor(sensorId);
        }
        sensor.close();
    }

    @Override
    protected void finalize() {
        // cleanUp() may also have run explicitly, in which case this flushes an empty buffer and
        // closes the sensor again.
        cleanUp();
    }
}
