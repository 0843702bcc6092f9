package com.beltavio.android.backend.sensor;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.util.Log;

import at.ixdavan.bauinf.utils.PrefsRepository;

import java.util.concurrent.ArrayBlockingQueue;

public class AndroidInternalSensorsReader {
    private static final String TAG = AndroidInternalSensorsReader.class.getSimpleName();

    /**
     * Factor that converts nanoseconds into seconds, for example 2,500,000,000 ns becomes 2.5 s.
     */
    private final double NANO_SEC_CONVERSION = Math.pow(10, -9);
    private final double MILLI_SEC_CONVERSION = Math.pow(10, -6);

    private static final String NEWLINE = "\n";
    private static final String DATA_FORMAT =
            "\t time [sec], \n"
                    + "\t accXdevice [m/s2], accYdevice [m/s2], accZdevice [m/s2], \n"
                    + "\t gyroX [Xd.deg], gyroY [Yd.deg], gyroZ [Zd.deg], \n"
                    + "\t magnFieldXd [muT], magnFieldYd [muT], magnFieldZd [muT], \n"
                    + "\t pitch [Xd.deg], roll [Yd.deg], yaw [azimuth.deg], \n"
                    + "\t temp [degCelsius]," + NEWLINE;

    public float accSensorX; //longitudinal acceleration, Android sensor-frame
    public float accSensorY; //lateral acceleration
    public float accSensorZ; //vertical acceleration

    // orientation angles and their trigonometric values used for gravity removal
    private double alpha;
    private double beta;
    private double gamma;
    private double sinAlpha;
    private double sinBeta;
    private double sinGamma;
    private double sinMinusBeta;
    private double cosAlpha;
    private double cosBeta;
    private double cosGamma;

    private long lastTimestamp;
    private long startingTimestamp;
    private double startingTimestampRealSeconds;
    private boolean recordData = false;
    private boolean useForBELTAVIO = false;
    private volatile ArrayBlockingQueue<double[]> sensorDataQueue;

    public float gyroSensorX; // rotation around x-axis
    public float gyroSensorY; // rotation around y-axis
    public float gyroSensorZ; // rotation around z-axis

    // Ambient magnetic field in the X axis measured in micro-Tesla (uT)
    public float magnetSensorX;
    // Ambient magnetic field in the Y axis measured in micro-Tesla (uT)
    public float magnetSensorY;
    // Ambient magnetic field in the Z axis measured in micro-Tesla (uT)
    public float magnetSensorZ;

    public float orientSensorX; // pitch in degrees
    public float orientSensorY; // roll in degrees
    public float orientSensorZ; // azimuth in degrees

    // Ambient light level measured in lux
    public float lightSensor;
    // Proximity of an object measured in cm
    public float proxySensor;
    // Temperature measured in degree Celsius
    public float tempSensor;

    public double accWorldX; //longitudinal acceleration, world frame
    public double accWorldY; //lateral acceleration, world frame
    public double accWorldZ; //vertical acceleration, world frame

    private int currAccSensorAccuracy;
    private int currGyroSensorAccuracy;
    private int currMagnetSensorAccuracy;
    private int currOrientSensorAccuracy;
    private int currTempSensorAccuracy;

    public SensorEventListener linAccReader = new LinearAccelerometerReader();
    public SensorEventListener accReader = new AccelerometerReader();
    public SensorEventListener orientReader = new OrientationReader();

    private float[] currentValues = new float[3];
    private float gravity;
    /**
     * Never set to true in this class, so the gravity subtraction in AccelerometerReader does not
     * run unless the field is changed.
     */
    private boolean removeGravity = false;

    /**
     * Called before each new sensor value is stored: queues the previous sensor state,
     * stamped with the previous timestamp, whenever the timestamp changes.
     */
    private void recordSensorData(long nanoTime) {
        // init start
        if (sensorDataQueue == null) {
            // Double-checked lazy init, because the listeners for different sensors all call this
            // method. sensorDataQueue is volatile, so the check outside the lock sees the queue
            // published by another thread.
            synchronized (this) {
                if (sensorDataQueue == null) {
                    lastTimestamp = nanoTime;
                    startingTimestamp = nanoTime;
                    // Sample times are stored as wall-clock seconds at the first event plus
                    // elapsed event-clock seconds.
                    startingTimestampRealSeconds = System.currentTimeMillis() / 1e3;

                    int sampleThresHold = PrefsRepository.getPrefs("General").getInt(
                            "samples_to_process_threshold", 60);

                    // With the default threshold of 60, the queue holds 600 rows.
                    sensorDataQueue = new ArrayBlockingQueue<double[]>(10 * sampleThresHold);
                    // wakes a reader waiting in getNextSensorDataSample for the first event
                    notifyAll();
                }
            }
        }
        // init end

        if (lastTimestamp != nanoTime) {
            // Uses the previous timestamp because the fields still hold the state from before the
            // new event is applied. Events from different sensors that share a timestamp are
            // merged into one row.
            double currentTimestamp = (lastTimestamp - startingTimestamp) * NANO_SEC_CONVERSION;

            if (useForBELTAVIO) {
                // When the consumer falls behind and the queue is full, the sample is dropped.
                sensorDataQueue.offer(new double[]{currentTimestamp + startingTimestampRealSeconds, accSensorX, accSensorY, accSensorZ,
                        gyroSensorX, gyroSensorY, gyroSensorZ, magnetSensorX, magnetSensorY,
                        magnetSensorZ, orientSensorX, orientSensorY,
                        orientSensorZ, tempSensor});
            }

            lastTimestamp = nanoTime;
        }
    }

    public double[] getNextSensorDataSample() {
        try {
            // Blocks without a limit, before the first event also until it has created the queue.
            synchronized (this) {
                while (sensorDataQueue == null) {
                    wait();
                }
            }
            return sensorDataQueue.take();
        } catch (InterruptedException e) {
            Log.e(TAG, "waiting for next sample interrupted", e);
            return null;
        }
    }

    public void useSensorsForAIONAVpositioning(boolean use) {
        useForBELTAVIO = use;
    }

    public void resetDataQueue() {
        // The queue exists only after the first sensor event, so calling this earlier throws a
        // NullPointerException.
        sensorDataQueue.clear();
    }

    /*
     * listener for linear acceleration
     * android.hardware.Sensor.TYPE_LINEAR_ACCELERATION
     */
    public class LinearAccelerometerReader implements SensorEventListener {
        @Override
        public void onSensorChanged(SensorEvent event) {
            recordSensorData(event.timestamp);

            currAccSensorAccuracy = event.accuracy;
            accSensorX = event.values[0]; // longitudinal acceleration corresponds to the abscissa
            accSensorY = event.values[1];
            // 9.81 is added back so that Z matches the raw accelerometer convention, where a
            // device lying flat reads about +9.81.
            accSensorZ = event.values[2] + 9.81f;
        }

        @Override
        public void onAccuracyChanged(Sensor assignSensor, int accuracy) {
            //do nothing
        }
    }

    public class AccelerometerReader implements SensorEventListener {

        @Override
        public void onSensorChanged(SensorEvent event) {
            recordSensorData(event.timestamp);

            currAccSensorAccuracy = event.accuracy;
            accSensorX = event.values[0];
            accSensorY = event.values[1];
            accSensorZ = event.values[2];
            if (removeGravity) {
                accSensorX -= (float) (gravity * sinAlpha); //longitudinal acceleration
                accSensorY -= (float) (gravity * sinMinusBeta); //lateral acceleration
                accSensorZ -= (float) (gravity * cosAlpha * cosBeta); //vertical acceleration
            }

        }

        @Override
        public void onAccuracyChanged(Sensor assignSensor, int accuracy) {
            //do nothing
        }

    }

    /**
     * listener for orientation
     */
    public class OrientationReader implements SensorEventListener {
        @Override
        public void onSensorChanged(SensorEvent event) {
            recordSensorData(event.timestamp);

            currOrientSensorAccuracy = event.accuracy;
            // The platform order is azimuth, pitch, roll, so values are rotated into X pitch, Y
            // roll, Z azimuth.
            orientSensorX = event.values[1];
            orientSensorY = event.values[2];
            orientSensorZ = event.values[0];
        }

        @Override
        public void onAccuracyChanged(Sensor assignSensor, int accuracy) {
            //do nothing
        }

    }

}
