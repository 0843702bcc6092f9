package at.ixdavan.bauinf.utils;

import java.util.LinkedList;

import org.apache.log4j.Logger;

/**
 * Utility base class for event handling threads, implements the Runnable
 * interface so that instances of this class can be passed to new Thread().
 * But do not forget to call {@link #shutdown()} when you are done with this object!
 * <p>
 * In order to make use of this base class, a subclass should
 * <ul>
 * <li>take incoming events of any objects and queue them using the queue method
 * <li>when this instance is created, it should be either {@link #startAsDaemon(String)}
 * or run on a thread of its own
 * <li>when the event is to be processed, the #{@link #processEvent(Object)} method is
 * called which handles the event appropriately
 * <li>the event queue is discarded if the instance is shut down
 * <li>there is not a clear notion of when events are handled or any measure in taken
 * to ensure ordered processing across distributed invocations
 * (this queue only ensures FIFO behaviour in the processEvent method)
 * </ul>
 *
 */
public abstract class EventQueue<E> implements Runnable {

    private static final Logger log = Logger.getLogger(EventQueue.class);
    private static final String EXCLUDE_STACK_TRACE_ELEMENT_CRITERIA = "java";

    /**
     * The thread running this instance.
     */
    private Thread runner;

    private boolean shutdown = false;

    // queue to store events;
    private final LinkedList<E> eventQueue = new LinkedList<E>();

    @Override
    public final void run() {
        // The runner is recorded only once run() starts, so shutdown() joins whatever thread is
        // set at that moment.
        runner = Thread.currentThread();
        while (!shutdown) {
            try {
                E event;
                synchronized (eventQueue) {
                    event = eventQueue.poll();
                    if (event == null && !shutdown) {
                        // Waits without a timeout; only queue() or shutdown() notifying the
                        // monitor wakes the loop. A spurious wakeup just polls again.
                        eventQueue.wait();
                    }
                }

                if (event != null) {
                    // Runs outside the lock so producers can keep queueing while an event is
                    // processed.
                    processEvent(event);
                }
            } catch (InterruptedException e) {
                //we will notice the change in "shutdown"
            } catch (Exception e) {
                // Any exception from processEvent is logged and the loop keeps running, so one bad
                // event does not stop the queue.
                log.error("unexpected error", e);
            }
        }

        // Runs on the event thread after the loop exits, before leftover events are dropped.
        cleanupForShutdown();

        synchronized (eventQueue) {
            // Events queued after the loop ended are counted and discarded here, never processed.
            int discardedEvents = eventQueue.size();
            eventQueue.clear();
            log.info("discarded " + discardedEvents + " in event queue " + getClass().getName() + " running on thread " + runner.getName());
        }

        log.debug("event queue " + Thread.currentThread() + " shutdown.");
    }

    /**
     * Retrieves the size of the internal event queue.
     * @return event queue size
     */
    public int queueSize() {
        synchronized (eventQueue) {
            return eventQueue.size();
        }
    }

    /**
     * Cleans up if the instance has been terminated.
     */
    protected abstract void cleanupForShutdown();

    /**
     * Processes the event. Invoked on the thread running this instance,
     * one event at a time in the order they were queued.
     *
     * @param event
     */
    protected abstract void processEvent(E event);

    /**
     * Starts the instance as Daemon.
     */
    @SuppressWarnings("unchecked")
    public final <T extends EventQueue<E>> T startAsDaemon(String name) {
        if (name == null) {
            name = "event queue";
        }
        // A null name falls back to a default so the thread always has a readable name.
        Thread t = new Thread(this, name);
        // Daemon status lets the JVM exit even if shutdown() is never called.
        t.setDaemon(true);
        t.start();

        if (log.isDebugEnabled()) {
            StringBuilder stackBuilder = new StringBuilder();
            if (log.isTraceEnabled()) {
                stackBuilder.append(" call stack: ");
                StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
                // skip the getStackTrace and startAsDaemon frames
                for (int i = 2; i < stackTrace.length; i++) {
                    String entry = stackTrace[i].toString();
                    // Frames whose text starts with "java" are left out so the trace shows only
                    // the callers that started the queue.
                    if (!entry.startsWith(EXCLUDE_STACK_TRACE_ELEMENT_CRITERIA)) {
                        stackBuilder.append(entry).append(' ');
                    }
                }
            }
            log.debug("EventQueue subclass started [" + name + "]"
                    + ", subclass: " + this.getClass().getName() + stackBuilder);
        }

        // Unchecked cast that lets the caller chain start onto its own subclass type.
        return (T) this;
    }

    /**
     * Queues the incoming event in the internal event queue and notifies the
     * internal thread. If the instance has been shut down, this call has no
     * effect.
     *
     * @param event
     */
    public final void queue(E event) {
        // The flag is read without the lock, so an event offered right around shutdown may be
        // discarded.
        if (!shutdown) {
            synchronized (eventQueue) {
                // The queue is unbounded, and null events are dropped by run() because poll() also
                // uses null for empty.
                eventQueue.offer(event);
                eventQueue.notifyAll();
            }
        }
    }

    /**
     * Shuts down the instance, notifies the internal event queue
     * and waits for the internal event loop to terminate.
     * Do not call this method from the internal thread!
     */
    public final void shutdown() {
        // Set before notifying so the woken loop sees the flag and exits.
        shutdown = true;
        synchronized (eventQueue) {
            eventQueue.notifyAll();
        }
        // Blocks until the event thread ends, so calling it from that thread would wait on itself.
        WatchDog.join(runner);
    }
}
