/*
 * When the strapdown Kalman filter is enabled, this reads the filter's east, north and down
 * position, differences it against the values kept from the previous call to get the step's
 * displacement, and writes that displacement into the shared step vector dxyz_wCurrentStep, either
 * replacing the IMU step or averaging with it.
 */
package at.ixdavan.bauinf.sensor.algorithmFeatures;

import java.util.List;

public class ManualIMUFusionIMUStrapdownKalman extends AlgorithmFeatureBase {
    public ManualIMUFusionIMUStrapdownKalman() {
        super(null);
    }

    @Override
    public void processZUPTstate(List<double[]> samples, List<double[]> samplesOtherSensors) {
        if (v.USE_STRAPDOWN_KALMAN_FILTER) {
            //forwards {dx,dy,dz} to process
            v.xEastKalman_old = v.xEastKalman;
            v.yNorthKalman_old = v.yNorthKalman;
            v.zUpKalman_old = v.zUpKalman;

            // calculate differences
            v.xEastKalman = v.strapDownKalmanFilter.getEastPosCoordinate();
            v.yNorthKalman = v.strapDownKalmanFilter.getNorthPosCoordinate();
            // Down is negated so that z grows upward, matching the sign of the IMU's vertical
            // step.
            v.zUpKalman = -v.strapDownKalmanFilter.getDownPosCoordinate();
            double dxKalman = v.xEastKalman - v.xEastKalman_old;
            double dyKalman = v.yNorthKalman - v.yNorthKalman_old;
            double dzKalman = v.zUpKalman - v.zUpKalman_old;

            if (v.MERGE_POSITIONS_WITH_IMU) {
                // The step vector uses x = north and y = minus east, hence the swap and sign flip;
                // e.g. IMU x 0.6 and Kalman north 0.8 average to 0.7.
                v.dxyz_wCurrentStep[0] = (v.dxyz_wCurrentStep[0] + dyKalman) / 2; // average with IMU
                v.dxyz_wCurrentStep[1] = (v.dxyz_wCurrentStep[1] - dxKalman) / 2; // average with IMU
                v.dxyz_wCurrentStep[2] = (v.dxyz_wCurrentStep[2] + dzKalman) / 2; // average with IMU
            } else {
                v.dxyz_wCurrentStep[0] = dyKalman;
                v.dxyz_wCurrentStep[1] = -dxKalman;
                v.dxyz_wCurrentStep[2] = dzKalman;
            }
        }
    }
}
