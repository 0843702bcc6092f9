package at.ixdavan.bauinf.utils;

import org.apache.log4j.Logger;

/**
 * Helper for thread operations that must not be aborted by interrupts.
 * 
 * {@link WatchDog#join(Thread)} wraps a {@link Thread#join()} call, ignores any {@link InterruptedException}
 * and simply tries the join again until it succeeds.
 */
public class WatchDog {

	private static final Logger log = Logger.getLogger(WatchDog.class);

	/**
	 * Blocks until t has terminated, however often the calling thread is interrupted. Each
	 * interrupt is only logged, and the join is retried. A null thread returns immediately.
	 */
	public static void join(Thread t) {
		if (t != null) {
			boolean join = false;
			while (!join) {
				try {
					t.join();
					join = true;
				} catch (InterruptedException ignore) {
					log.info("interrupted while joining thread " + t);
				}
			}
		}
	}
}
