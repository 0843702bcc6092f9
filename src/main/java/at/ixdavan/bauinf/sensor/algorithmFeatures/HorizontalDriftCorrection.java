package at.ixdavan.bauinf.sensor.algorithmFeatures;

import java.util.List;

/**
 * Corrects IMU horizontal drift at the end of an individual step. This correction assumes a linear
 * drift rate of speedEnd/2 over the time of the current step.
 *
 */
public class HorizontalDriftCorrection extends AlgorithmFeatureBase {

	public HorizontalDriftCorrection() {
		super(null);
	}

	@Override
	public void processZUPTstate(List<double[]> leftNList, List<double[]> rightNList) {
		// Correct IMU drift in x- and y-direction
		for (int index = 0; index < 2; index++) {
			// With speed rising linearly from zero to speedEnd, the average drift speed is
			// speedEnd/2. Example: speedEnd 0.2 over 1 s takes 0.1 off the step.
			v.dxyz_wCurrentStep[index] -= v.speedEnd[index] * v.dtimeCurrentStep / 2;
		}

		if (v.LOG_DRIFT)
			printDrift(leftNList.get(1)[v.TIME],
					v.nAllStep,
					v.dtimeCurrentStep,
					v.dsTrack_tot,
					-v.xy_IMU_only[1],
					v.xy_IMU_only[0],
					-v.yTrackGlobal_tot,
					v.xTrackGlobal_tot,
					v.ztot,
					v.height,
					leftNList.get(1)[7],
					leftNList.get(1)[8],
					leftNList.get(1)[9],
					leftNList.get(1)[4],
					leftNList.get(1)[5],
					leftNList.get(1)[6],
					v.AAccLim,
					v.avgStepYawAngleDiffs,
					v.stdDevStepYawAngleDiffs,
					v.IMUCurvature,
					v.avgIMUCurvature,
					v.stdDevIMUCurvature,
					v.dsStepIMU,
					v.H_LOWER_LIMIT,
					v.ABSOLUT_CORR,
					v.hFact,
					v.yawAngle_new);
	}

	/**
	 * Prints the step data as one tab-separated line.
	 * @param dtime - time of the sample
	 * @param nAllStep - global step count from start to end (cumulative)
	 * @param dtimeCurrentStep - time between two steps
	 * @param dsTrack_tot - distance travelled from start to current location
	 * @param xImuOnly - x coordinate from the IMU only
	 * @param yImuOnly - y coordinate from the IMU only
	 * @param xGlobal - user's x coordinate in world coordinate system
	 * @param yGlobal - user's y coordinate in world coordinate system
	 * @param ztot - world z coordinate
	 * @param height - barometric height
	 */
	private void printDrift(double dtime, int nAllStep, double dtimeCurrentStep, double dsTrack_tot, double xImuOnly, double yImuOnly,
			                   double xGlobal, double yGlobal, double ztot, 
			                   double height, double ax, double ay, double az, double rotx, double roty, double rotz,
					           double AAccLim, double avgStepYawAngleDiffs, double stdDevStepYawAngleDiffs, double IMUCurvature,
					           double avgIMUCurvature, double stdDevIMUCurvature, double dsStepIMU, double H_LOWER_LIMIT, boolean ABSOLUT_CORR,
					           double hFact, double yawAngle_new) {
        // hFact is printed before H_LOWER_LIMIT, which is the reverse of the parameter order.
        System.out.println("Step\t" + dtime +  "\t" + nAllStep + "\t" + dtimeCurrentStep + "\t" + dsTrack_tot + "\t" + xImuOnly + "\t" + yImuOnly + 
                "\t" + xGlobal + "\t" + yGlobal + "\t" + ztot + "\t" + height + "\t" + ax + "\t" + ay + "\t" + az + "\t" + rotx + "\t" + roty + "\t" + rotz + 
                "\t" + AAccLim + "\t" + avgStepYawAngleDiffs + "\t" + stdDevStepYawAngleDiffs + "\t" + IMUCurvature + "\t" + avgIMUCurvature + "\t" + stdDevIMUCurvature 
                + "\t" + dsStepIMU + "\t" + hFact + "\t" + H_LOWER_LIMIT + "\t" + ABSOLUT_CORR + "\t" + yawAngle_new);
	}
}
