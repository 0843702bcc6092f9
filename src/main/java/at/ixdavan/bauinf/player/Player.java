package at.ixdavan.bauinf.player;

import at.ixdavan.bauinf.utils.ObserverManager2;
import at.ixdavan.bauinf.utils.ObserverNotificator;
import at.ixdavan.bauinf.utils.PrefsRepository;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Supports playing back data. For instance used for data driven simulations. The data is expected to be sorted by
 * timestamp.
 * <p>
 * It releases the so sorted data accordingly (by waiting until the next data element should be released according to
 * its timestamp).
 * <p>
 * All listeners {@link #addListener(PlayerListener) added} are notified about every player event.
 * <p>
 * To start playing the data {@link #play()} must be called.
 */
public class Player implements Runnable {

    private static final Logger log = Logger.getLogger(Player.class);

    /** speed up factor read from the general preferences (1.0 if not set), used to speed up the replay of data */
    private static final double DEFAULT_SPEED_UP_FACTOR = PrefsRepository.getPrefs(
            "General").getDouble("samples_speedup_factor", 1.0);

    enum Event {
        STARTED, PAUSED, CONTINUED, FINISHED;
    }

    class ListenerNotificator implements ObserverNotificator<PlayerListener> {
        @Override
        public void notify(PlayerListener listener, Object... params) {
            switch ((Event) params[0]) {
            case STARTED: {
                listener.started(Player.this);
                break;
            }
            case PAUSED: {
                listener.paused(Player.this);
                break;
            }
            case CONTINUED: {
                listener.continued(Player.this);
                break;
            }
            case FINISHED: {
                listener.finished(Player.this);
                break;
            }
            default: {
                throw new IllegalArgumentException("unknown event: " + params[0]);
            }
            }
        }
    }

    /** system time when play-back started, shifted forward by the duration of pauses */
    private long startTime;

    /** set to false to abort the thread */
    private boolean keepThreadAlive = true;

    /** set to true if the player has been stopped from sending more data to consumers */
    private boolean pausePlayingData = false;

    /**
     * if set (not -1) then the time (system time) when {@link #pauseFeedingData()} was called; thus the time we have
     * started pausing.
     */
    private long pauseStartTime = -1;

    /**
     * set to null when the thread is dead (not running), otherwise it is running (or has been started)
     */
    private Thread enclosingThread = null;

    /** speed up the feeding of data; default is 1.0 (2.0 is twice as fast and 0.5 is only half as fast) */
    private double speedUpFactor = DEFAULT_SPEED_UP_FACTOR;

    /** list of listeners which are notified about player events */
    private final ObserverManager2<PlayerListener> listeners;

    private List<TimedData> dataElements;

    /**
     * Creates a new player. Note: {@link #setData(List) You must set the data} to be played-back, before starting the
     * playing using {@link #play()}.
     * <p>
     * {@link #addListener(PlayerListener) Add listeners} to receive player events and {@link #setSpeedUpFactor(double)
     * set the speed-up factor} to decrease or increase the play-back speed.
     */
    public Player() {
        ObserverNotificator<PlayerListener> toBeUsed = new ListenerNotificator();
        listeners = new ObserverManager2<PlayerListener>(toBeUsed);
    }

    /**
     * Constructor taking the data to be played-back. The data is copied before play-back.
     * 
     * @param elements
     *            list of data which gets played back over {@link TimedData#passDataToConsumer()}
     */
    public Player(List<TimedData> elements) {
        this(elements, true);
    }

    /**
     * Constructor taking the data to be played-back. Allows to specify if the data should be copied before starting
     * play-back, to prevent data synchronization problems.
     * 
     * @param elements
     *            list of data which gets played back over {@link TimedData#passDataToConsumer()}
     * @param copyData
     *            indicates (if <code>true</code>) if the data should be copied into an internal data structure before
     *            playing this data
     */
    protected Player(List<TimedData> elements, boolean copyData) {
        this();
        if (copyData)
            this.dataElements = new ArrayList<TimedData>(elements);
        else
            this.dataElements = elements;
    }

    /**
     * Adds a listener for player events.
     */
    public void addListener(PlayerListener listener) {
        listeners.add(listener);
    }

    /**
     * Removes a previously added listener for player events.
     */
    public void removeListener(PlayerListener listener) {
        listeners.remove(listener);
    }

    /**
     * Start playing the prepared data. Raises an exception if no data has been prepared.
     * 
     * @param playPaused
     *            indicates if the player should be immediately paused, after it has been notified to start; in that
     *            case the {@link PlayerListener#paused(Player)} method gets notified as well
     * @see #pauseFeedingData()
     * @see #isPaused()
     */
    public void play(boolean playPaused) {
        if (this.dataElements == null)
            throw new IllegalStateException("No data to play-back available");

        if (playPaused) {
            // Pausing before the thread starts makes run enter performPause before delivering the
            // first element; pauseStartTime lets continueFeedingData shift startTime by the full
            // paused duration.
            pausePlayingData = true;
            pauseStartTime = System.currentTimeMillis();
        }

        Thread t = new Thread(this, "Player");
        t.setDaemon(true);
        t.start();

        listeners.notifyAll(Event.STARTED);
        if (playPaused)
            listeners.notifyAll(Event.PAUSED);
    }

    /**
     * Start playing the prepared data.
     * 
     * @see #play(boolean)
     */
    public void play() {
        play(false);
    }

    /**
     * Just plays the data received, without copying the list
     * 
     * @param elements
     *            list of data which gets played back over {@link TimedData#passDataToConsumer()}
     */
    public static Player play(List<TimedData> elements) {
        Player p = new Player(elements, false);
        p.play();

        return p;
    }

    /**
     * You can set the factor which is used to speed-up or slow down the play back. Any value larger than 1.0 speeds up
     * the play-back, and any value between 0.0 and 1.0 (exclusive) slows down the replay of data.
     */
    public void setSpeedUpFactor(double speedUpFactor) {
        this.speedUpFactor = speedUpFactor;
    }

    /**
     * You must set the data to be played-back before {@link #play() starting the same}.
     * 
     * @param dataElements
     *            list of data which gets played back over {@link TimedData#passDataToConsumer()}
     */
    protected void setData(List<TimedData> dataElements) {
        this.dataElements = dataElements;
    }

    @Override
    public void run() {
        // A second run on a live player is rejected; on a fresh player enclosingThread is still
        // null, so this check passes.
        if (!threadDeadOrDying())
            throw new IllegalStateException("Player is already playing data");
        // With empty data the method notifies FINISHED, matching the STARTED from play, and
        // returns before enclosingThread is set.
        if (dataElements.isEmpty()) {
            log.warn("no data available for play-back");
            listeners.notifyAll(Event.FINISHED);
            return;
        }
        enclosingThread = Thread.currentThread();

        log.debug("start play back of data");
        Iterator<TimedData> positionsIt = dataElements.listIterator();

        // Playback time is measured from this moment; continueFeedingData shifts it forward by
        // each pause length.
        startTime = System.currentTimeMillis();

        TimedData currentData = positionsIt.next();
        // the time of the first element is the offset of all further elements
        final long firstTimeAsLong = currentData.getTime();
        log.debug("time shift is " + firstTimeAsLong);

        // currentData stays non-null while an element is pending, so the last element is still
        // delivered after the iterator is exhausted.
        while (keepThreadAlive && (positionsIt.hasNext() || currentData != null)) {

            // first: check if we should perform a pause
            if (pausePlayingData) {
                performPause();
                // skip further processing if the thread has been stopped while pausing
                if (threadDeadOrDying())
                    continue;
            }

            try {
                // fetch data
                if (currentData == null)
                    currentData = positionsIt.next();

                // get elapsed playable time
                long elapsed = System.currentTimeMillis() - startTime;
                // Example: first element at 1000, current at 3000, speed-up 2.0 and 400 ms elapsed
                // gives (2000 / 2.0) - 400 = 600 ms to sleep. A speed-up of zero turns the wait
                // into an infinite or NaN value.
                long timeToSleep = (long) ((currentData.getTime() - firstTimeAsLong) / speedUpFactor) - elapsed;

                // Elements whose due time has already passed are delivered at once without
                // sleeping, so late elements catch up in a burst.
                if (timeToSleep <= 0) {
                    currentData.passDataToConsumer();
                    // consumer informed; retrieve next data
                    currentData = null;
                } else {
                    Thread.sleep(timeToSleep);
                }
            } catch (Exception e) {
                // Exceptions from a consumer are logged and the failing element is skipped, so the
                // loop goes on with the next element.
                if (keepThreadAlive && !(e instanceof InterruptedException)) {
                    log.error("exception while data play back", e);
                    currentData = null;
                } else {
                    // thread interrupted by stop(); the loop condition ends the play-back
                    log.debug("thread interrupted for dying");
                }
            }
        }
        // we finished here
        listeners.notifyAll(Event.FINISHED);
        // Clearing both fields makes threadDeadOrDying true, so later stop, pause and continue
        // calls see a finished player.
        keepThreadAlive = false;
        enclosingThread = null;

        log.info("finished play back of data");
    }

    /**
     * Stop playing data (if it has not already {@link #hasFinished() finished})
     */
    public void stop() {
        log.debug("stop");

        // A paused thread waits on its own monitor, so it is woken with notify; a sleeping thread
        // is woken by interrupt, and the loop then ends because keepThreadAlive is false.
        if (!threadDeadOrDying()) {
            keepThreadAlive = false;
            if (pausePlayingData)
                // notify the paused thread which is still alive, and not dying.
                synchronized (enclosingThread) {
                    enclosingThread.notify();
                }
            else
                enclosingThread.interrupt();
        }
    }

    /**
     * Checks if the {@link Player} has already finished its job (or was not running).
     */
    public boolean hasFinished() {
        return threadDeadOrDying();
    }

    /**
     * If currently feeding data then pause this player (notifying listeners on this change). To resume call
     * {@link #continueFeedingData()}.
     */
    public void pauseFeedingData() {
        if (!pausePlayingData && !threadDeadOrDying()) {
            pausePlayingData = true;
            pauseStartTime = System.currentTimeMillis();
            listeners.notifyAll(Event.PAUSED);
        }
    }

    /**
     * States if this player is paused (as the name suggests).
     */
    public boolean isPaused() {
        return pausePlayingData;
    }

    /**
     * If currently paused by {@link #pauseFeedingData()} then continue its feeding (notifying listeners on this change).
     * <p>
     * Note: this call is irrelevant if not currently paused, hence all repeated calls can be ignored.
     */
    public void continueFeedingData() {
        // Calling this before run has set enclosingThread also throws, because threadDeadOrDying
        // treats a null thread as dead.
        if (threadDeadOrDying())
            throw new IllegalStateException("Play-back has already ended or has been aborted.");

        if (pausePlayingData) {
            pausePlayingData = false;
            // shift the start time by the amount of time the process has just been
            // suspended; to have correct relative timestamps after the pause.
            final long currentTime = System.currentTimeMillis();
            final long pauseDiff = currentTime - pauseStartTime;
            // Example: paused at 10000 and continued at 13000 moves startTime 3000 ms later, so no
            // element becomes due during the pause.
            startTime += pauseDiff;
            synchronized (enclosingThread) {
                enclosingThread.notify();
            }

            listeners.notifyAll(Event.CONTINUED);
        }
    }

    /**
     * Perform an actual on-the-fly pause, waiting until this playback is resumed using {@link #continueFeedingData()}
     * or stopped using {@link #stop()}.
     */
    private void performPause() {
        // if not paused, skip the loop and simply return
        while (pausePlayingData && !threadDeadOrDying()) {
            try {
                log.info("pause data play back");
                synchronized (enclosingThread) {
                    if (pausePlayingData && !threadDeadOrDying())
                        enclosingThread.wait();
                }
            } catch (InterruptedException e) {
                // ignored here; the loop condition decides whether to keep waiting
                log.debug("data play back interrupted");
            }
        }

        log.info("continue data play back");
    }

    private boolean threadDeadOrDying() {
        return enclosingThread == null || !keepThreadAlive;
    }
}
