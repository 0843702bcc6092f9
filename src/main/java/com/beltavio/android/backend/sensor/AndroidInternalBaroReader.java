/*
 * Turns barometer events into a queue of [time in seconds, pressure in Pa] pairs. The listener
 * feeds each event to recordSensorData, which creates the queue on the first event, and consumers
 * block in getBaroValue until a sample arrives.
 */
package com.beltavio.android.backend.sensor;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.util.Log;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Barometer sensor reader that queues timestamped pressure samples in Pa.
 * 
 */
public class AndroidInternalBaroReader {

	private static final float CONVERT_HPA_PA = 100;
	private static final String TAG = AndroidInternalBaroReader.class.getSimpleName();

	private final double NANO_SEC_CONVERSION = Math.pow(10, -9);

	private volatile BlockingQueue<double[]> sensorDataQueue;
	private long lastTimestamp;
	private long startingTimestamp;
	private double startingTimestampRealSeconds;
	public float pressureSensor;

	public AndroidInternalBaroReader() {
	}

	public SensorEventListener pressureReader = new BarometerReader();

	public class BarometerReader implements SensorEventListener {
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			// Recording before storing the new value pairs each queued sample with the previous
			// event's pressure and timestamp, so the first event only starts the clock.
			recordSensorData(event.timestamp);
			pressureSensor = event.values[0];
		}
	}

	private void recordSensorData(long timestamp) {
		double[] finalSensorArr;

		// Double-checked creation: the timestamps are set before the volatile queue is published,
		// so any thread that sees the queue also sees them.
		if (sensorDataQueue == null) {
			synchronized (this) {
				if (sensorDataQueue == null) {
					lastTimestamp = timestamp;
					startingTimestamp = timestamp;
					startingTimestampRealSeconds = System.currentTimeMillis() / 1000.0;
					sensorDataQueue = new LinkedBlockingQueue<double[]>();
				}
			}
		}

			if (lastTimestamp != timestamp) {
				// Example: 500,000,000 ns after the first event adds 0.5 s to the wall-clock
				// seconds taken at that event.
				double time = (lastTimestamp - startingTimestamp) * NANO_SEC_CONVERSION + startingTimestampRealSeconds;
				finalSensorArr = new double[] {
						time,
						pressureSensor*CONVERT_HPA_PA
					};
				
				if (!sensorDataQueue.offer(finalSensorArr)) {
					throw new RuntimeException("Android SensorData-Queue Full");
				}

				lastTimestamp = timestamp;
			}
	}

	public void resetDataQueue() {
		sensorDataQueue.clear();
	}

	public double[] getBaroValue() {
		try {
			// Returns null if no event has arrived yet or the wait is interrupted.
			return sensorDataQueue == null ? null : sensorDataQueue.take();
		} catch (InterruptedException e) {
			Log.e(TAG, "waiting for next sample interrupted", e);
		}
		return null;
	}
}
