/*
 * Tracks the spacing of successive timestamps and counts each gap that falls outside a window
 * around the last accepted gap, scaled by allowedJitterFactor.
 */
package at.ixdavan.bauinf.sensor;

import org.apache.log4j.Logger;

/**
 * This class can inform about the ratio of allowed jitter observed.
 */
public class JitterUtil {
	
	public final static double DEFAULT_ALLOWED_JITTER_FACTOR = 1.1;
	
	private static final Logger log = Logger.getLogger(JitterUtil.class);

	private long lastTime = -1;
    private long lastTimeDelta = -1;
    private int jitterProblems = 0;
    private int numOfJitterTests = 0;
    private final double allowedJitterFactor;
    
    public JitterUtil(double allowedJitterFactor) {
    	this.allowedJitterFactor = allowedJitterFactor;
    }
    
    public JitterUtil() {
    	this(DEFAULT_ALLOWED_JITTER_FACTOR);
    }
    
    public int getJitterProblems() {
		return jitterProblems;
	}
    
    public double getAllowedJitterFactor() {
		return allowedJitterFactor;
	}

    /**
     * Returns true if there was no problem observed with the timestamp passed.
     * Returns false if there is something wrong.
     */
    public boolean jitterOk(long time) {
        // The first call only records the time, and the second only records the gap. From then on,
        // the gap must lie in [lastTimeDelta * (2 - factor), lastTimeDelta * factor]. With factor
        // 1.1 and a last gap of 100, the window is roughly [90, 110]. A gap of 115 then counts as
        // a problem and the reference gap stays 100, while lastTime always moves on.
        numOfJitterTests++;
        boolean result = true;
        if (lastTime >= 0) {
            long delta = Math.abs(time - lastTime);
            if (lastTimeDelta > 0) {
                double timeDeltaFromMax = lastTimeDelta * (2 - allowedJitterFactor);
                double timeDeltaToMax = lastTimeDelta * allowedJitterFactor;
                result = delta >= timeDeltaFromMax && delta <= timeDeltaToMax;
                if (!result) {
                	jitterProblems++;
                	String str =
                		"jitter #" + numOfJitterTests + " to high (time=" + time +
                		" jitter=" + (delta - lastTimeDelta) + " time-delta=" + delta +
                		" time-delta-window [" + timeDeltaFromMax + ", " +
                		timeDeltaToMax + "]";
                	log.info(str);
                }
            }
            if (result) {
                lastTimeDelta = delta;
            }
        }
        lastTime = time;
        return result;
    }
}
