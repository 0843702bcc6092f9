package at.ixdavan.bauinf.position;

import at.ixdavan.bauinf.sensor.TimestampedPosition;
import at.ixdavan.bauinf.utils.Vector3D;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;

/**
 * Class for implementing a position processing pipeline. A pipe is made up of one first element followed by various
 * optional further components, each of which must implement {@code PipeSink}. Consecutive elements are connected by
 * pipes that forward the position updates of a {@code PipeSource} to the following {@code PipeSink}.
 */
public abstract class ProcessingPipeline implements TransformationChangeListener {

    /** The log facility for this class. */
    private static final Logger log = Logger.getLogger(ProcessingPipeline.class);
    /**
     * Invariant: pipes.get(i) connects pipeline.get(i) to pipeline.get(i + 1), so pipes always has
     * one entry fewer than a non-empty pipeline.
     */
    private ArrayList<PipeElement> pipeline = new ArrayList<PipeElement>();
    private ArrayList<Pipe> pipes = new ArrayList<Pipe>();
    /**
     * Guarded by this pipeline's monitor; events are queued so that changes raised while
     * propagating are handled after the current one, in arrival order.
     */
    private ArrayList<PipelineEvent> eventQueue = new ArrayList<PipelineEvent>();
    /**
     * A fair lock; tryLock lets a thread that re-enters during propagation see that the lock is
     * already held.
     */
    private final ReentrantLock eventQueueProcessingLock = new ReentrantLock(true);
    private Pipe interceptedPipe = null;

    @Override
    public synchronized void headingChanged(TransformationChanger source, ChangeCause cause, double oldHeading, double newHeading) {

        eventQueue.add(new PipelineEvent.HeadingChangedEvent(source, cause, oldHeading, newHeading));
        // May return without delivering if this thread is already draining the queue; the outer
        // loop then picks up the new event.
        processQueue();
    }

    @Override
    public synchronized void translationChanged(TransformationChanger source, ChangeCause cause, Vector3D oldTranslation, Vector3D newTranslation) {

        eventQueue.add(new PipelineEvent.TranslationChangedEvent(source, cause, oldTranslation, newTranslation));
        processQueue();
    }

    /**
     * Stops this pipeline and removes any components added so far for reconstructing it from scratch.
     */
    public synchronized void discard() {

        // clear update channel
        for(Pipe p: pipes) {
            // Each pipe unregisters from its source, so the former elements stop forwarding into
            // one another.
            p.shutdown();
        }
        pipes.clear();

        // remove pipeline
        pipeline.clear();
        // Discard does not clear interceptedPipe, so isIntercepted can stay true afterwards.
        eventQueue.clear();
    }

    /**
     * Sends an interrupt to all sources in the current pipeline.
     */
    public synchronized void stopAll() {
        for(PipeElement pe: pipeline) {
            if(isSource(pe)) {
                ((PipeSource) pe).stop();
            }
        }
    }

    /**
     * Gets the last element of the current pipeline specifying the very end of it.
     * @return the last element of the current pipeline specifying the very end of it.
     * @throws IllegalStateException if either the pipeline is empty or if the last component is not a {@code PipeSource}.
     */
    public synchronized PipeSource getLastElement() {

        int y = pipeline.size() - 1;
        // Checks the size before get(y), so an empty pipeline (y = -1) is never indexed.
        PipeSource src = pipeline.size() > 0 && isSource(pipeline.get(y)) ? (PipeSource) pipeline.get(y) : null;

        if(src == null) {
            throw new IllegalStateException("The pipeline is either empty or the last element is not a PipeSource");
        }
        return src;
    }

    /**
     * Starts ridirecting or (additional) retaining consumption of position updates at the specified point within this
     * pipeline.
     * @param retain {@code true} if position updates received at the specified point in this pipeline shall be retained,
     *               {@code false} if no retaining of the updates is desired.
     * @param alternativeConsumer A {@code PositionConsumer} instance for note-wise consumption. This parameter may
     *                            be {@code null} to simply retain all position updates for consuming them later.
     * @param lastElement A {@code PipeElement} instance whose incoming pipe is intercepted.
     */
    protected synchronized void startInterception(final boolean retain, final PositionConsumer alternativeConsumer,
                                                  final PipeElement lastElement) {
        final int index = pipeline.indexOf(lastElement);

        // Index 0 has no incoming pipe and -1 means not found; element i's incoming pipe is
        // pipes.get(i - 1).
        if(index > 0) {
            if(isIntercepted()) {
                throw new IllegalStateException("Multiple interception is not allowed.");
            }
            final Pipe interceptedPipe = pipes.get(index - 1);
            // Throws IllegalStateException if that pipe is already intercepted, and the field is
            // then left unchanged.
            interceptedPipe.startInterception(retain, alternativeConsumer);
            // Only one intercepted pipe is tracked at a time.
            this.interceptedPipe = interceptedPipe;
        } else {
            throw new IllegalArgumentException("The given element is either the first in the pipe or not part of this pipeline.");
        }
    }

    /**
     * Finishes position update interception previously started with {@link #startInterception} and forwards potentially
     * held back position updates.
     */
    protected synchronized void finishInterception() {

        if(!isIntercepted()) {
            throw new IllegalArgumentException("No element is currently intercepted");
        }
        // Retained updates are flushed to the sink before the field is cleared.
        interceptedPipe.finishInterception();
        interceptedPipe = null;
    }

    /**
     * Gets the current sequence of elements of this pipeline.
     * @return the current sequence of elements of this pipeline.
     */
    public synchronized List<PipeElement> getPipeLine() {

        return new ArrayList<PipeElement>(pipeline);
    }

    /**
     * Gets whether position updates are currently being intercepted.
     * @return {@code true} if position updates are currently being intercepted, {@code false} otherwise.
     */
    public synchronized boolean isIntercepted() {

        return interceptedPipe != null;
    }

    /**
     * Adds the specified pipe element to this pipeline.
     * @param e the pipe element to be added.
     * @throws java.lang.IllegalStateException if the given element would exceed allowed pipeline linkage rules.
     */
    public synchronized void add(PipeElement e) {

        String msg = checkAdd(e);

        if(msg != null) {
            throw new IllegalStateException(msg);
        } else {

            // Elements that change the transformation report to this pipeline, which forwards the
            // change to later elements.
            if(e instanceof TransformationChanger) {
                ((TransformationChanger) e).setTransformationChangeListener(this);
            }

            // The cast is safe because checkAdd has already verified that the current tail is a
            // PipeSource.
            if(!pipeline.isEmpty()) {
                PipeSource lastElement = (PipeSource) pipeline.get(pipeline.size() - 1);
                // The pipe registers itself with the source in its constructor, so updates flow as
                // soon as it is created.
                Pipe p = new Pipe(lastElement, (PipeSink) e);
                pipes.add(p);
            }
            pipeline.add(e);
        }
    }

    /**
     * Checks whether the specified element can be added to this pipeline as the tail.
     * @param e the element to check and add.
     * @return {@code true} if the specified element can be added to this pipeline as the tail, {@code false} otherwise.s
     */
    public synchronized boolean isAddPossible(PipeElement e) {
        return checkAdd(e) == null;
    }

    /**
     * Checks whether the specified element can be added to this pipeline as the tail.
     * @param e the element to check and add.
     * @return {@code null} if the specified element can be added, an error message otherwise.
     */
    private String checkAdd(PipeElement e) {

        boolean pipeClosed = false;
        String msg = null;
        // Any element can start an empty pipeline; later elements require a PipeSource tail and
        // must themselves be PipeSinks.
        if(!pipeline.isEmpty()) {
            pipeClosed = !isSource(pipeline.get(pipeline.size() - 1));
            // check if last element of pipe is Source
            if(pipeClosed) {
                // The message reports the class of the rejected element, not the tail's.
                msg = "The last element " + e.getClass() + " in the pipe is not a PipeSource, no further elements can be added";

            } else if(!isSink(e)) {
                // check if given element is real Sink
                msg = "The given element " + e.getClass() + " is not the beginnig of the pipe and therefore must implement PipeSink";
            }
        }
        return msg;
    }

    /**
     * Sends all remaining events to their corresponding producers for change processing. This is done by calling
     * the listeners' {@code headingChanged} or {@code translationChanged} methods and catching any exceptions occurring
     * in the listeners.
     */
    private void processQueue() {

        // tryLock does not block, so another thread already draining leaves the events for it and
        // this call returns at once.
        final boolean lockedNow = eventQueueProcessingLock.tryLock();

        try {

            // processing queue is locked by a running "oldest" HeadingChanged/TranslationChanged event,
            // the remaining events will be processed after the end of this first event
            if(lockedNow && eventQueueProcessingLock.getHoldCount() == 1) {
                // process queue from oldest to newest
                while(!eventQueue.isEmpty()) {
                    PipelineEvent event = eventQueue.remove(0);
                    // Only elements after the event's source are informed, in pipeline order;
                    // events from elements not in the pipeline are dropped.
                    int idx = pipeline.indexOf(event.getSource());
                    if(idx >= 0) {
                        while(++idx < pipeline.size()) {
                            PipeElement pe = pipeline.get(idx);
                            if(pe instanceof TransformationChangeListener) {
                                event.informProducer((TransformationChangeListener) pe);
                            }
                        }
                    }
                }
            }
        }
        catch(Exception e) {
            log.error("exception occured while propagating heading or location change", e);
        } finally {
            // release lock if lock has been aquired in this method
            if(lockedNow) {
                eventQueueProcessingLock.unlock();
            }
        }

    }

    /**
     * Checks whether the given pipeline element is a {@link PipeSource}.
     * @param element Takes a pipe element instance for checking.
     * @return {@code true} if the given pipeline element is a {@link PipeSource}, {@code false} otherwise.
     */
    protected static boolean isSource(PipeElement element) {
        return element instanceof PipeSource;
    }

    /**
     * Checks whether the given pipeline element is a {@link PipeSink}.
     * @param element Takes a pipe element instance for checking.
     * @return {@code true} if the given pipeline element is a {@link PipeSink}, {@code false} otherwise.
     */
    protected static boolean isSink(PipeElement element) {
        return element instanceof PipeSink;
    }

    /**
     * Connects the given source with the given sink and additionally provides position update interception features.
     */
    private class Pipe implements PositionConsumer {

        private PositionConsumer alternativeConsumer;
        private boolean retainPositionUpdates;
        private boolean isIntercepted = false;
        public final PipeSource SOURCE;
        public final PipeSink SINK;
        private List<RetainedUpdate> retainedPositions;

        public Pipe(PipeSource src, PipeSink sink) {

            SOURCE = src;
            SINK = sink;
            // Registers as the source's consumer immediately, so forwarding starts upon
            // construction.
            src.addPositionConsumer(this);
            retainedPositions = new ArrayList<RetainedUpdate>();
        }

        /**
         * Removes this pipe from the current stream and deletes any internal structures.
         */
        public synchronized void shutdown() {
            SOURCE.removePositionConsumer(this);
            if(isIntercepted) {
                isIntercepted = false;
                alternativeConsumer = null;
                retainedPositions.clear();
            }
        }

        @Override
        public void update(final PositionProvider src, final TimestampedPosition pos) {

            // Locks the whole pipeline, not the pipe, so forwarding is serialized with
            // interception changes, which hold the same lock when called via the pipeline.
            synchronized(ProcessingPipeline.this) {
                if(isIntercepted) {
                    if(retainPositionUpdates) {
                        // Retained updates keep their arrival order and are replayed to the sink
                        // when interception finishes.
                        retainedPositions.add(new RetainedUpdate(src, pos));
                    }
                    final PositionConsumer n = alternativeConsumer;
                    if(n != null) {
                        n.update(src, pos);
                    }
                } else {
                    // Outside interception, updates pass straight through to the sink.
                    SINK.update(src, pos);
                }
            }
        }

        /**
         * Starts a position update interception higher-up in this pipeline (executed on pipeline basis).
         * @param retain {@code true} to retain the position updates for later forwarding to the final sink,
         *               {@code false} to discard the updates.
         * @param alternativeConsumer A {@code PositionConsumer} instance for note-wise consumption. This parameter may
         *                            be {@code null} to simply retain all position updates for consuming them later.
         */
        public synchronized void startInterception(final boolean retain, final PositionConsumer alternativeConsumer) {

            if(isIntercepted) {
                throw new IllegalStateException("Multiple interception is not allowed.");
            }

            this.isIntercepted = true;
            this.retainPositionUpdates = retain;
            this.alternativeConsumer = alternativeConsumer;
            log.debug("started interception of pipe");
        }

        /**
         * Terminates a preceding position update interception (executed on pipeline basis).
         */
        public synchronized void finishInterception() {

            // forward retained positions to our sink
            for(RetainedUpdate ru: retainedPositions) {
                // Replayed in arrival order before the interception flag is cleared, so these
                // updates reach the sink ahead of any new updates.
                SINK.update(ru.SRC, ru.POSITON);
            }

            // clean up
            this.isIntercepted = false;
            retainedPositions.clear();
            alternativeConsumer = null;
            log.debug("finished interception of pipe");
        }

        public class RetainedUpdate {
            public final PositionProvider SRC;
            public final TimestampedPosition POSITON;

            public RetainedUpdate(PositionProvider src, TimestampedPosition pos) {
                SRC = src;
                POSITON = pos;
            }

            @Override
            public String toString() {
                return POSITON.toString();
            }
        }

    }
}
