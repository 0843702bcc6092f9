/*
 * Computes the mean and the sample standard deviation over the first len entries of an array.
 */
package at.ixdavan.bauinf.sensor.math;

public class Statistics {

    public static double standardDeviation(double[] list, int len) {
        double mean = averageValue(list, len);
        double sdev = 0.0;
        for (int i = 0; i < len; i++) {
            sdev += Math.pow((list[i] - mean), 2);
        }

        // Divides by len - 1, so len 1 yields 0/0 and NaN.
        return Math.sqrt(sdev / (len - 1));
    }

    public static double averageValue(double[] list, int len) {
        double mean = 0.0;

        for (int i = 0; i < len; i++) {
            mean += list[i];
        }

        return mean / len;
    }

}
