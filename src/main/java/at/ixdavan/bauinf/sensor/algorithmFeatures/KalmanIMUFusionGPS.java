/*
 * Runs one GPS/IMU Kalman fusion step while the ZUPT state is processed and overwrites xy_GPS with
 * the filtered x and y. processZUPTstate derives velocity, speed and heading angle from the move
 * between the old and current global track position over the step time. filter then sets up the
 * shared fusion filter, adapts its measurement noise and feeds it one measurement.
 */
package at.ixdavan.bauinf.sensor.algorithmFeatures;

import java.util.List;

public class KalmanIMUFusionGPS extends AlgorithmFeatureBase{

    public KalmanIMUFusionGPS(){
        super(null);
    }

    @Override
    public void processZUPTstate(List<double[]> sampleList, List<double[]> rawDataSampleList) {
        // Skipped until the total track distance reaches twice INIT_ANGLE_DIST.
        if (v.USE_FUSION_KALMAN_FILTER && v.dsTrack_tot >= v.INIT_ANGLE_DIST * 2) {

            boolean measureExternalGPS = v.USE_GPS_IN_KALMAN;
            boolean measureIMU = v.USE_IMU_IN_KALMAN;
            // Example: a move of dx 3 and dy 4 over 2 s gives v_x 1.5, v_y 2, speed 2.5 and angle
            // atan2(3, -4), about 2.50 rad. The IMU input becomes (-2, 1.5), which is the velocity
            // turned by 90 degrees.
            double angle = Math.atan2((v.xTrackGlobal_tot - v.xtot_old), (v.ytot_old - v.yTrackGlobal_tot));
            double v_x = (v.xTrackGlobal_tot - v.xtot_old) / v.dtimeCurrentStep;
            double v_y = (v.yTrackGlobal_tot - v.ytot_old) / v.dtimeCurrentStep;
            double speed = Math.hypot(v_x, v_y);

            double[] filterResult = filter(v.dtimeCurrentStep,
                                           measureExternalGPS,
                                           v.xy_GPS[0],
                                           v.xy_GPS[1],
                                           measureIMU,
                                           -v_y,
                                           v_x,
                                           speed,
                                           angle);

            v.xy_GPS[0] = filterResult[0];
            v.xy_GPS[1] = filterResult[1];
        }
    }

    private double[] filter(double dtimeCurrentStep, boolean measureExternalGPS, double xfusionGPS, double yfusionGPS, boolean measureIMU, double xfusionIMU, double yfusionIMU, double speed, double angle){
        v.kalmanGPSImuFusionFilter.setupFilter(dtimeCurrentStep, v.STD_DEV_SYSTEM_m_s2, v.STD_DEV_SYSTEM_m_s2);
        v.kalmanGPSImuFusionFilter.adjustR(xfusionGPS, yfusionGPS, speed, angle);
        v.kalmanGPSImuFusionFilter.filterNewMeasurement(xfusionGPS, measureExternalGPS, yfusionGPS, measureExternalGPS,
                xfusionIMU, measureIMU, yfusionIMU, measureIMU);
        // The first two rows of the filter state are returned.
        return new double[] {v.kalmanGPSImuFusionFilter.getX().get(0,0), v.kalmanGPSImuFusionFilter.getX().get(1,0)};
    }




}
