package at.ixdavan.bauinf.sensor.math;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Moving average over the last n values that restarts when a sample jumps by more than 80% of the
 * current average.
 */
public class AverageFilter {

    /**
     * Queue which holds the last n values
     */
    private final Queue<Double> mElementsQueue = new LinkedList<Double>();
    /**
     * Last average of the last n values
     */
    private double              mQueueAverage  = 0;
    /**
     * Sum of the values currently in the queue
     */
    private double              mQueueSum      = 0;
    /**
     * N of the last values to store
     */
    private int                 mQueueMaxSize;
    /**
     * Last element added to the queue
     */
    private double              mLastElement   = 0;

    public AverageFilter(int lastValuesToStore) {
        mQueueMaxSize = lastValuesToStore;
    }

    public double addElement(double element) {
        // While the average is 0, as at the start, any change resets the queue; a negative average
        // resets on every sample.
        if (Math.abs(mLastElement - element) > mQueueAverage * 0.8) {
            mElementsQueue.clear();
            mQueueSum = 0;
        }

        mQueueSum += element;
        mElementsQueue.add(element);

        // Drops at most one old value per call, so the queue never grows beyond mQueueMaxSize once
        // it is full.
        if (mElementsQueue.size() > mQueueMaxSize) {
            mQueueSum -= mElementsQueue.remove();
        }

        mLastElement = element;
        // Never divides by zero here, because one element was just added.
        mQueueAverage = mQueueSum / mElementsQueue.size();

        return mQueueAverage;
    }

    public double getAverage() {
        return mQueueAverage;
    }

}
