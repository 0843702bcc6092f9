package at.ixdavan.bauinf.sensor.algorithmFeatures;

import java.util.List;

/**
 * Corrects the IMU heading by integrating the gyro z rate above a lower limit and rotating the
 * current step by the resulting correction angle.
 * 
 */
public class HeadingCorrection extends AlgorithmFeatureBase {

	public HeadingCorrection() {
		super(null);
	}

	@Override
	public void processZUPTstate(List<double[]> leftNList, List<double[]> rightNList) {
        // calculate angular change in headingCorr mode
		if (v.HEADIND_CORR && v.dsTrack_tot > Math.max(v.INIT_ANGLE_DIST, v.START_DISTANCE) * 2) {
			v.AAccSum += leftNList.get(1)[6];
			// Running mean of the z rate from sample column 6 over all steps, used as the bias
			// estimate.
			v.AAccAv =  v.AAccSum / v.nAllStep;
			// get array stuff for analysis
			double thisStepYawAngle = v.yawAngle_new - v.yawAngleAtLastZUPT_old;
			fillStack(v.lastStepYawAngleDiffs, v.YAW_ANGLES, thisStepYawAngle);
			v.avgStepYawAngleDiffs = averageValue(v.lastStepYawAngleDiffs, v.YAW_ANGLES);
			v.stdDevStepYawAngleDiffs = standardDeviation(v.lastStepYawAngleDiffs, v.YAW_ANGLES);
			// TODO: use step length that corresponds to the last step to update the curvature!
			v.IMUCurvature = thisStepYawAngle / v.dsStepIMU; 
			fillStack(v.lastImuCurvatures, v.YAW_ANGLES, v.IMUCurvature);
			v.avgIMUCurvature = averageValue(v.lastImuCurvatures, v.YAW_ANGLES);
			v.stdDevIMUCurvature = standardDeviation(v.lastImuCurvatures, v.YAW_ANGLES);
			v.magYawAngle = Math.atan2(leftNList.get(1)[v.MAGN_X], leftNList.get(1)[v.MAGN_Y]);
			// The result is discarded, so this line has no effect.
			Math.abs(v.magYawAngle - v.magYawAngle_old);
			
			// gyro z rate (optionally un-biased), only applied if its absolute value exceeds the lower limit
			if (v.ABSOLUT_CORR)
				v.AAccLim = leftNList.get(1)[v.GYRO_Z];
			else
				v.AAccLim = leftNList.get(1)[v.GYRO_Z] - v.AAccAv;
			// Rates at or below the limit are treated as noise and leave the correction angle
			// unchanged.
			if (Math.abs(v.AAccLim) > v.H_LOWER_LIMIT) {
				v.corrAngleZ += v.AAccLim * v.dtimeCurrentStep;
				// rotate the current step by the correction angle
				double tempCrunch1 = (v.dxyz_wCurrentStep[0] * Math.cos(v.corrAngleZ) + v.dxyz_wCurrentStep[1] * Math.sin(v.corrAngleZ));
				double tempCrunch2 = (-v.dxyz_wCurrentStep[0] * Math.sin(v.corrAngleZ) + v.dxyz_wCurrentStep[1] * Math.cos(v.corrAngleZ));
				v.dxyz_wCurrentStep[0] = tempCrunch1;
				v.dxyz_wCurrentStep[1] = tempCrunch2;
			}
		}
	}
}
