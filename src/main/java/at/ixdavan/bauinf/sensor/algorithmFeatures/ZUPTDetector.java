package at.ixdavan.bauinf.sensor.algorithmFeatures;

import java.util.List;

/**
 * detect the zero velocity/angular rates/accelerations updates
 */
public class ZUPTDetector extends AlgorithmFeatureBase {

    /** constructor to initialize an instance of this class
     * Hint: also calls super constructor
     */
    public ZUPTDetector(){
        super(null);
    }// end of constructor






    /**
     * decides if the current sample is a ZUPT.
     *
     * @param samples
     * @param rawSamples
     * @return true if ZUPT state should be processed
     */
    @Override
    public boolean detectZUPT(List<double[]> samples, List<double[]>rawSamples) {
        //check if next LOOK_AHEAD data points indicate the general state
        //					(this is to detect zero accelerations)
        lookAheadAndAnalyzeFollowingDataValues(samples, rawSamples);


		/*
		 *
		 * determine if we want to treat the current sample as ZUPT
		 *
		 */
        // calculate factor for all relative differences values
        v.factorVelocity = (v.SPEED_FACTOR_A * Math.pow(v.maxSpeed3D, 3)
                + v.SPEED_FACTOR_B * v.maxSpeed3D + v.SPEED_FACTOR_C);
        // consideration of missing steps through dtimeCurrentStep term
        double tCompensation = (v.nstep == 0) ? 0 : v.dtimeCurrentStep;
        // The thresholds grow with the step duration once a step exists. For example, with dtime =
        // 0.5, V_PRECISION is scaled by 1.5 times factorVelocity.
        double vPrecision = v.V_PRECISION * v.factorVelocity * (1. + tCompensation);
        double aPrecision = v.AM_PRECISION * v.factorVelocity * (1. + tCompensation);
        // differences for speed and acceleration
        double diffSpeed = Math.abs(v.saveSpeed3D - v.minSpeed3D);

        //  ZUPT at foot standstill
        boolean bAverageAcc = (v.saveAverageAcc == v.minAverageAcc && v.saveAverageAcc < v.SENSITIVITY);

        // Unlike bSpeedS, this test uses the threshold without time compensation.
        boolean bDiffSpeed = (diffSpeed < v.V_PRECISION * v.factorVelocity);
        boolean bSpeedS = (v.saveSpeed3D < vPrecision);
        // Requires the smoothed acceleration to be falling compared with the previous sample.
        boolean bChainedMovement = (v.lastSaveAverageAcc > v.saveAverageAcc);
        // compute state
        boolean bZUPT_step = bAverageAcc && bDiffSpeed && bSpeedS && bChainedMovement;
        // ZUPT at no movement (i.e. velocity does not change anymore)
        boolean bV_No = (v.saveSpeed3D == v.minSpeed3D);
        // The smaller of the compensated threshold and SENSITIVITY applies.
        boolean bAverageAcc_small = (v.saveAverageAcc < Math.min(aPrecision, v.SENSITIVITY));
        // Column 3 of the next sample is compared against AM_PRECISION times aPrecision, so
        // AM_PRECISION enters this threshold twice.
        boolean bAcc_small = Math.abs(samples.get(1)[3]) < v.AM_PRECISION * aPrecision;
        // compute state
        boolean bZUPT_noMotion = bV_No && bAverageAcc_small && bAcc_small;
        // ZUPT at no angular rotation
        boolean bG_No = (v.saveAAcc == v.minAAcc);
        // Includes the full no-motion condition as well, so whenever this is true, bZUPT_noMotion
        // is true too.
        boolean bZUPT_noRotation = bG_No && bV_No && bAverageAcc_small && bAcc_small;

        // compute the general ZUPT state from the 3 different states
        boolean bZUPT = (v.DO_GYRO_ZUPT_ONLY) ?
                (bZUPT_noRotation)
                : (v.WITH_GYRO_ZUPT) ?
                (bZUPT_step || bZUPT_noMotion || bZUPT_noRotation)
                : (bZUPT_step || bZUPT_noMotion);


        // debug print
        if (v.LOG_ZUPT) {
            // dN is computed before nstepold is updated. Otherwise a new step would never be
            // detected.
            double dN = (v.nstep > v.nstepold) ? .1 : 0.; // marks a new step in the output
            v.nstepold = v.nstep;
            printZUPT(v.nstep, samples.get(1), v.saveSpeed3D, v.saveAverageAcc, v.factorVelocity, v.minSpeed3D, v.minAverageAcc, v.dtimeCurrentStep, v.deltaWeg, v.maxSpeed3D, v.dxyz_wCurrentStep, v.dxTrackLocal_tot, v.dyTrackLocal_tot, v.dzTrack_tot, vPrecision, aPrecision, false, dN, bAverageAcc, bDiffSpeed, bSpeedS, bChainedMovement, bV_No, bAverageAcc_small, bAcc_small, bG_No, v.saveAAcc);
        }

        // The min and max values in v are only lowered or raised here and are never reset, so they
        // carry over between calls unless they are reset elsewhere.
        return bZUPT;
    }// end of detectZUPT()



    /**
     * calculate some values that are used to findZUPT after the acceleration portion of a step
     * it also provides some general values for the current timestamp
     *
     * @param samples
     * @param rawSamples
     */
    protected void lookAheadAndAnalyzeFollowingDataValues(List<double[]> samples, List<double[]> rawSamples) {

        // Runs LOOK_AHEAD-1 times, because each iteration reads sample x+1. The inner average
        // reaches index LOOK_AHEAD+ANZ_NULLWERTE-3, which stays inside the window of
        // getNumOfSamplesNeeded samples.
        for (int x = 0; x < v.LOOK_AHEAD - 1; x++) {
            double[] averageAcceleration = { 0, 0, 0 };

            for (int y = x; y < v.ANZ_NULLWERTE + x; y++)
                for (int z = 0; z < 3; z++){
                    // Columns 1 to 3 are averaged over ANZ_NULLWERTE samples starting at x. The
                    // sum is divided before it is added, so each term contributes 1/ANZ_NULLWERTE.
                    averageAcceleration[z] += samples.get(y)[z + 1] / v.ANZ_NULLWERTE;
                }

            v.squareAverageAcc = averageAcceleration[0] * averageAcceleration[0] +
                    averageAcceleration[1] * averageAcceleration[1] +
                    averageAcceleration[2] * averageAcceleration[2];
            v.averageAcc = Math.sqrt(v.squareAverageAcc);
            v.minAverageAcc = Math.min(v.minAverageAcc, v.averageAcc);

            // The magnitude is taken from columns 4 to 6 of the single sample x, without
            // averaging.
            v.squareAAcc = samples.get(x)[4]
                    * samples.get(x)[4]
                    + samples.get(x)[5]
                    * samples.get(x)[5]
                    + samples.get(x)[6]
                    * samples.get(x)[6];
            v.AAcc = Math.sqrt(v.squareAAcc);
            v.minAAcc = Math.min(v.minAAcc, v.AAcc);


            // velocity integration over all axes
            for (int u = v.ACC_X; u <= v.ACC_Z; u++) {

                // Trapezoidal integration. For example, accelerations of 1 and 3 over dt = 0.01
                // add 0.02 to the speed. The speed accumulates in v.speed across calls and is not
                // reset here.
                double dt = samples.get(x + 1)[v.TIME] - samples.get(x)[v.TIME];
                double meanAccelerationDt = (samples.get(x + 1)[u] + samples.get(x)[u]) / 2.;
                v.speed[u - v.ACC_X] += meanAccelerationDt * dt;
            }
            v.squareSpeed = v.speed[0] * v.speed[0]
                    + v.speed[1] * v.speed[1]
                    + v.speed[2] * v.speed[2];
            v.speed3D = Math.sqrt(v.squareSpeed);
            v.minSpeed3D = Math.min(v.minSpeed3D, v.speed3D);

            // save min and max speed
            if (x == 0) {
                // Only the values at the current sample (x == 0) are saved. Later iterations only
                // feed the minimums.
                v.saveAverageAcc = v.averageAcc;
                v.saveAAcc = v.AAcc;
                v.saveSpeed3D = v.speed3D;
                v.maxSpeed3D = Math.max(v.maxSpeed3D,
                        v.speed3D);

                for (int i = 0; i < 3; i++) {
                    // The per-axis speed at the current sample is copied element by element, so
                    // later integration does not change speedEnd.
                    v.speedEnd[i] = v.speed[i];
                }

                // get the present magnetic north from alignment data
                if (v.calib.computeAdditional){
                    // Column 15 of the current sample holds the yaw angle; it is read only when
                    // the calibration computes additional values.
                    v.yawAngle_new = samples.get(0)[15];
                }
            }
        }
    }// end of lookAheadAndAnalyzeFollowingDataValues()




    /**
     * print all the zupt determining details to the console
     * called when LOG_ZUPT is switched on
     * @param nstep
     * @param currentSample
     * @param saveSpeed3D
     * @param saveAverageAcc
     * @param factorVelocity
     * @param minSpeed3D
     * @param minAverageAcc
     * @param dtimeCurrentStep
     * @param deltaWeg
     * @param maxSpeed3D
     * @param dxyz_wCurrentStep
     * @param dxTrackLocal_tot
     * @param dyTrackLocal_tot
     * @param dzTrack_tot
     * @param vPrecision
     * @param aPrecision
     * @param doREAXYZcorrection
     * @param dN
     * @param bAverageAcc
     * @param bDiffSpeed
     * @param bSpeedS
     * @param bChainedMovement
     * @param bV_No
     * @param bAverageAcc_small
     * @param bAcc_small
     * @param bG_No
     * @param saveAAcc
     */
    public void printZUPT(int nstep, double[] currentSample, double saveSpeed3D, double saveAverageAcc, double factorVelocity, double minSpeed3D, double minAverageAcc, double dtimeCurrentStep, double deltaWeg, double maxSpeed3D, double[] dxyz_wCurrentStep, double dxTrackLocal_tot, double dyTrackLocal_tot, double dzTrack_tot, double vPrecision, double aPrecision, boolean doREAXYZcorrection, double dN, boolean bAverageAcc, boolean bDiffSpeed,			boolean bSpeedS, boolean bChainedMovement, boolean bV_No, boolean bAverageAcc_small,			boolean bAcc_small, boolean bG_No, double saveAAcc) {
        // Only columns 0 to 3 of the current sample are printed. saveAAcc is printed after
        // saveAverageAcc, not at its position in the parameter list.
        System.out.println(nstep + "\t" + currentSample[0] + "\t" + currentSample[1] + "\t" + currentSample[2] + "\t" + currentSample[3] + "\t" + saveSpeed3D + "\t" + saveAverageAcc + "\t" + saveAAcc + "\t" + factorVelocity + "\t" + minSpeed3D + "\t" + minAverageAcc + "\t" + dtimeCurrentStep + "\t" + deltaWeg + "\t" + maxSpeed3D + "\t" + dxyz_wCurrentStep[0] + "\t" + dxyz_wCurrentStep[1] + "\t" + dxyz_wCurrentStep[2] + "\t" + dxTrackLocal_tot + "\t" + dyTrackLocal_tot + "\t" + dzTrack_tot + "\t" + vPrecision + "\t" + aPrecision + "\t" + doREAXYZcorrection + "\t" + dN + "\t" + bAverageAcc + "\t" + bDiffSpeed + "\t" + bSpeedS + "\t" + bChainedMovement + "\t" + bV_No + "\t" + bAverageAcc_small + "\t" + bAcc_small + "\t" + bG_No);
    }// end of printZUPT();



}
