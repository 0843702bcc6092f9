package at.ixdavan.bauinf.sensor.algorithmFeatures;

import java.util.List;

/**
 * Corrects the IMU heading, that means the absolute orientation in the world, with GPS data. The heading
 * is initialized once the start distance has been travelled. On restart the orientation of the IMU is
 * re-corrected by GPS if the user turned at least (GPS_MIN_HEADING - radiusIMU_GPS) degrees or the
 * average angle difference exceeds GPS_MAX_AV_ANGLE.
 *
 */
public class GPSStartHeadingCorrection extends AlgorithmFeatureBase {

	public GPSStartHeadingCorrection() {
		super(null);
	}

	@Override
	public void sampleListPreProcessing(List<double[]> leftNList, List<double[]> rightNList) {
    	// initialize the start IMU angle with GPS data
		if (!v.INIT_GPS_ANGLE)
			v.startDirectionGPS = true;
	}

	@Override
	public void processZUPTstate(List<double[]> leftNList, List<double[]> rightNList) {
		// check if the GPS data should be integrated
		if (v.GPS_DATA) {
			// set if the start direction should be aquired from the GPS data
			if (v.INIT_GPS_ANGLE && !v.startDirectionGPS && v.dsTrack_tot >= v.INIT_ANGLE_DIST) {
				v.startDirectionGPS = true;
				if (v.nGPS != 0) {
					// Normalises the GPS direction to unit length; a zero vector gives NaN.
					v.xPosGPS = v.xy_GPS[0] / Math.hypot(v.xy_GPS[0],v.xy_GPS[1]);
					v.yPosGPS = v.xy_GPS[1] / Math.hypot(v.xy_GPS[0], v.xy_GPS[1]);
					// transform travelledSteps (dxTrackLocal_tot, dyTrackLocal_tot) to right-handed coordinate system
					v.xPosIMU = - v.dyTrackLocal_tot / Math.hypot(v.dxTrackLocal_tot, v.dyTrackLocal_tot);
					v.yPosIMU = v.dxTrackLocal_tot / Math.hypot(v.dxTrackLocal_tot, v.dyTrackLocal_tot);
			    	// Solves for the rotation taking the IMU direction onto the GPS direction; it
			    	// divides by xPosIMU, so an IMU track with no x part gives infinite or NaN
			    	// values.
			    	v.r12_glob = - (v.yPosGPS - v.yPosIMU*v.xPosGPS/v.xPosIMU) / 
			    	(v.xPosIMU + v.yPosIMU*v.yPosIMU/v.xPosIMU);
			    	v.r21_glob = - v.r12_glob;
			    	v.r11_glob = (v.xPosGPS - v.yPosIMU*v.r12_glob) / v.xPosIMU;
			    	v.r22_glob = v.r11_glob;
				}
			}
			
			// update IMU heading if necessary
			if (v.GPS_RESTART && !v.currentGPSDirection) {
				v.currentGPSDirection = true;
				if (v.nGPS != 0) {
					// test if the restart condition is met:
					// 1) If there was a change in the direction of the IMU for more or equal to (GPS_MIN_HEADING - radiusIMU_GPS)
					// 2) Check if the average IMU difference values are greater than the given limit
					if (Math.abs(Math.toDegrees(Math.asin(v.r12_test))) >= v.GPS_MIN_HEADING - v.radiusIMU_GPS || v.avgLastIMUDiffGPSAngles > v.GPS_MAX_AV_ANGLE) {
						v.r12_loc = v.r12_test;
						v.r21_loc = - v.r12_loc;
						v.r11_loc = (v.xPosGPS - v.yPosIMU*v.r12_loc) / v.xPosIMU;
						v.r22_loc = v.r11_loc;
					}
				}
			}
		}
	}
}
