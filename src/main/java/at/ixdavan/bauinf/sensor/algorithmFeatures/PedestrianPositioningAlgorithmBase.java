package at.ixdavan.bauinf.sensor.algorithmFeatures;

import Jama.Matrix;

import at.ixdavan.bauinf.sensor.RawPosition;
import at.ixdavan.bauinf.sensor.math.AlignmentNED;
import at.ixdavan.bauinf.utils.Prefs;

import java.util.ArrayList;
import java.util.List;

/**
 * Pedestrian Positioning Algorithm class to store functionalities shared by the positioning algorithms
 */
public abstract class PedestrianPositioningAlgorithmBase extends IntegrationBase implements BaseAlgorithmStates {
    /**
     * Contains all variables
     */
    protected final AlgorithmVariables v;


    /**
     * constructor method which instantiates this class
     * @param vars algorithm variables
     * @param prefs preferences passed to the super class
     */
    protected PedestrianPositioningAlgorithmBase(AlgorithmVariables vars,Prefs prefs) {
        super(prefs);
        v = vars;
    }


    /**
     * Computes positions from the given sample lists.
     *
     * @param sList samples
     * @param gList raw samples
     * @return ArrayList<RawPosition>
     */
    @Override
    public ArrayList<RawPosition> positionFromAcceleration(List<double[]> sList,
                                                           List<double[]> gList)
    {
        // A null sample list is treated as empty, so the main loop below is skipped and only setup
        // and post-processing run.
        if (sList == null)
            sList = new ArrayList<double[]>();

        // Preprocessing runs before setup, so setupForMainLoop sees the lists in their
        // preprocessed form.
        sampleListPreProcessing(sList,gList); //do some preprocessing if needed

        // The result list is replaced on every call, so positions from an earlier run are dropped,
        // not appended to.
        v.data_p = new ArrayList<RawPosition>();
        // prolog & initialization
        v.data_v = setupForMainLoop(sList,gList);
        // main loop
        while (sList.size() > 0)
        {
            // move the next samples into the sliding windows
            shiftSamplesAndAddNextFromList(sList,samples);
            // Both windows are shifted in the same iteration so that samples and rawSamples stay
            // aligned; the loop ends only on sList, so gList must hold at least as many entries.
            shiftSamplesAndAddNextFromList(gList,rawSamples);
            // Each iteration processes the windows after exactly one shift of each list.
            sampleListProcessing(samples,rawSamples);
        }
        // Runs once on the final window contents, even when the loop never ran.
        sampleListPostProcessing(samples,rawSamples);
        // epilog & end
        return v.data_p;
    }

    @Override
    public boolean calibrationInitialized(){
        // Calibration counts as initialized as soon as its raw start values exist.
        return getCalibration().getRawStartwerte() != null;
    }
    @Override
    public CalibrationBase getCalibration(){
        return v.calib;
    }
    @Override
    public void initCalibration(ArrayList<double[]> accData) {
        // Initial values are set up only once; later calls with new data leave the existing
        // calibration as it is.
        if (!calibrationInitialized())
            getCalibration().setupInitialValue(accData);
    }


    // LOOK_AHEAD + ANZ_NULLWERTE data points
    @Override
    public int getNumOfSamplesNeeded(){
        // The window must cover the LOOK_AHEAD samples plus the ANZ_NULLWERTE averaging span,
        // because the ZUPT look-ahead averages ANZ_NULLWERTE samples starting at each look-ahead
        // index.
        return v.LOOK_AHEAD + v.ANZ_NULLWERTE;
    }

    /**
     * prints the step values tab-separated to the console
     *
     * @param dtimeAll
     * @param nstep
     * @param pxTrackGlobal_tot_wAdd
     * @param pyTrackGlobal_tot_wAdd
     * @param zTrack
     * @param nullDouble
     * @param speedFactorA
     * @param speedFactorB
     * @param speedFactorC
     * @param mx
     * @param my
     * @param yaw
     * @param pitch
     * @param errorYaw
     * @param errorPitch
     * @param errorRoll
     * @param m_relax
     * @param m_relax1
     * @param p_relax
     * @param g_relax
     * @param g_relax1
     * @param vP
     * @param aP
     * @param tP
     * @param ar1
     * @param dp1
     */
    public void printSteps(
            double dtimeAll, int nstep,
            double pxTrackGlobal_tot_wAdd, double pyTrackGlobal_tot_wAdd,
            double zTrack, double nullDouble,
            double speedFactorA, double speedFactorB, double speedFactorC,
            double mx, double my,
            double yaw, double pitch, double errorYaw, double errorPitch, double errorRoll,
            double m_relax, double m_relax1,
            double p_relax,
            double g_relax, double g_relax1,
            double vP, double aP, double tP,
            double ar1, double dp1
    ) {
        // The column order differs from the parameter order: -nullDouble comes before zTrack, and
        // ar1 and dp1 come before mx. The yaw and pitch angles are converted to degrees. g_relax
        // and g_relax1 are passed through acos and must lie in [-1, 1], otherwise the output is
        // NaN.
        System.out.println("Step\t" + dtimeAll + "\t" + nstep + "\t"
                + pxTrackGlobal_tot_wAdd + "\t" + pyTrackGlobal_tot_wAdd + "\t"
                + (-nullDouble) + "\t" + zTrack + "\t"
                + speedFactorA + "\t" + speedFactorB + "\t"
                + speedFactorC + "\t" + ar1 + "\t" + dp1 + "\t" + mx + "\t"
                + my + "\t" + Math.toDegrees(yaw) + "\t"
                + Math.toDegrees(pitch) + "\t" + errorYaw + "\t" + errorPitch
                + "\t" + errorRoll + "\t" + m_relax + "\t" + m_relax1
                + "\t" + p_relax
                + "\t" + Math.toDegrees(Math.acos(g_relax))
                + "\t" + Math.toDegrees(Math.acos(g_relax1))
                + "\t" + vP + "\t" + aP + "\t"
                + tP
        );
    }


    // Prints Parameter at START
    /**
     *
     * @param vPRECISION
     * @param aMPRECISION
     * @param tSTEP_MIN
     * @param tSTEP_MAX
     * @param mIN_WEG
     * @param mIN_INT
     * @param aNZ_NULLW
     * @param lOOK_AHEAD
     * @param sPEED_FACTOR_A
     * @param sPEED_FACTOR_B
     * @param sPEED_FACTOR_C
     * @param iF_TREPPE
     * @param sTUFEN_HOEHE
     * @param sTUFEN_BREITE
     * @param tPRECISION
     * @param gPS_ONLY
     * @param gPS_DATA
     * @param iNIT_GPS_ANGLE
     * @param gPS_CATCH
     * @param gPS_RESTART
     * @param iNIT_ANGLE_DIST
     * @param gPS_CATCH_RADIUS
     * @param mAX_CATCH_RADIUS
     * @param gPS_CATCH_ANGLE
     * @param gPS_STAND_DEV
     * @param gPS_MIN_HEADING
     * @param gPS_STEP_DIFF
     * @param gPS_CURV
     * @param gPS_ANGLES
     * @param gPS_MAX_HEAD_DIF
     * @param gPS_MIN_AV_ANGLE
     * @param gPS_MIN_AV_ANGLE2
     * @param gPS_QUAL_FUNCT
     * @param bARO_ONLY
     * @param bARO_DATA_FUSION
     * @param bSTACK
     * @param bSTEPSTACK
     * @param iNITIAL_HEIGHT
     * @param bIM_INTERACTION
     * @param aNGLE_ESTIMATION
     * @param sTART_DISTANCE
     * @param uSE_KALMAN_FILTER
     * @param uSE_GPS_IN_KALMAN
     * @param uSE_IMU_IN_KALMAN
     * @param sTD_DEV_SYSTEM_m_s2
     * @param sTD_DEV_GPS_X_m
     * @param sTD_DEV_GPS_Y_m
     * @param sTD_DEV_SPEED_m_s
     * @param sTD_DEV_COMPASS_deg
     * @param uSE_STRAPDOWN_KALMAN_FILTER
     * @param uSE_XSENS_INITIAL_ALLIGNMENT
     * @param mERGE_POSITIONS_WITH_IMU
     * @param wITH_GYRO_ZUPT
     * @param dO_GYRO_ZUPT_ONLY
     */
    protected void printParam(double vPRECISION, double aMPRECISION,
                              double tSTEP_MIN, double tSTEP_MAX, double mIN_WEG, double mIN_INT,
                              int aNZ_NULLW, int lOOK_AHEAD,
                              double sPEED_FACTOR_A, double sPEED_FACTOR_B, double sPEED_FACTOR_C,
                              boolean iF_TREPPE, double sTUFEN_HOEHE, double sTUFEN_BREITE, double tPRECISION,

                              boolean gPS_ONLY,boolean gPS_DATA,boolean iNIT_GPS_ANGLE,boolean gPS_CATCH,boolean gPS_RESTART,
                              double iNIT_ANGLE_DIST,
                              double gPS_CATCH_RADIUS,double mAX_CATCH_RADIUS,double gPS_CATCH_ANGLE,double gPS_STAND_DEV, double gPS_MIN_HEADING,
                              double gPS_STEP_DIFF,double gPS_CURV,
                              int gPS_ANGLES,double gPS_MAX_HEAD_DIF,double gPS_MIN_AV_ANGLE,double gPS_MIN_AV_ANGLE2,double gPS_QUAL_FUNCT,

                              boolean bARO_ONLY,boolean bARO_DATA_FUSION,
                              int bSTACK,int bSTEPSTACK,double iNITIAL_HEIGHT,

                              boolean bIM_INTERACTION,boolean aNGLE_ESTIMATION,double sTART_DISTANCE,

                              boolean uSE_KALMAN_FILTER,boolean uSE_GPS_IN_KALMAN,boolean uSE_IMU_IN_KALMAN,
                              double sTD_DEV_SYSTEM_m_s2,double sTD_DEV_GPS_X_m,double sTD_DEV_GPS_Y_m,double sTD_DEV_SPEED_m_s,double sTD_DEV_COMPASS_deg,
                              boolean uSE_STRAPDOWN_KALMAN_FILTER,boolean uSE_XSENS_INITIAL_ALLIGNMENT,boolean mERGE_POSITIONS_WITH_IMU,

                              boolean wITH_GYRO_ZUPT,boolean dO_GYRO_ZUPT_ONLY){

        // Prints one tab-separated name/value block per parameter group. A parser that reads these
        // lines depends on the labels and their order.
        System.out.println("General Parameters\nBIM_INTERACTION\t" + bIM_INTERACTION +
                "\tANGLE_ESTIMATION\t" + aNGLE_ESTIMATION +
                "\tSTART_DISTANCE\t" + sTART_DISTANCE);
        System.out.println("Integration3Foot Parameters\n"
                + "V_PRECISION\t" + vPRECISION + "\tAM_PRECISION\t" + aMPRECISION + "\tT_STEP_MIN\t" + tSTEP_MIN
                + "\tT_STEP_MAX\t" + tSTEP_MAX + "\tMIN_WEG\t" + mIN_WEG + "\tMIN_INT\t" + mIN_INT + "\n"
                + "ANZ_NULLWERTE\t" + aNZ_NULLW + "\tLOOK_AHEAD\t" + lOOK_AHEAD + "\tSPEED_FACTOR_A\t"
                + sPEED_FACTOR_A + "\tSPEED_FACTOR_B\t" + sPEED_FACTOR_B + "\tSPEED_FACTOR_C\t"
                + sPEED_FACTOR_C + "\tIF_TREPPE\t" + iF_TREPPE + "\n"
                + "STUFEN_HOEHE\t" + sTUFEN_HOEHE + "\tSTUFEN_BREITE\t" + sTUFEN_BREITE + "\tT_PRECISION\t" + tPRECISION);
        // The label GPS_MIN_AV_ANGLE appears twice; the second occurrence carries the value of
        // gPS_MIN_AV_ANGLE2.
        System.out.println("GPS Fusion Parameters\n"
                + "GPS_ONLY\t" + gPS_ONLY + "\tGPS_DATA\t" + gPS_DATA + "\tINIT_GPS_ANGLE\t" + iNIT_GPS_ANGLE
                + "\tGPS_CATCH\t" + gPS_CATCH + "\tGPS_RESTART\t" + gPS_RESTART + "\tINIT_ANGLE_DIST\t" + iNIT_ANGLE_DIST + "\n"
                + "GPS_CATCH_RADIUS\t" + gPS_CATCH_RADIUS + "\tMAX_CATCH_RADIUS\t" + mAX_CATCH_RADIUS
                + "\tGPS_CATCH_ANGLE\t" + gPS_CATCH_ANGLE + "\tGPS_STAND_DEV\t" + gPS_STAND_DEV
                + "\tGPS_MIN_HEADING\t" + gPS_MIN_HEADING + "\tGPS_STEP_DIFF\t" + gPS_STEP_DIFF + "\n"
                + "GPS_CURV\t" + gPS_CURV + "\tGPS_ANGLES\t" + gPS_ANGLES + "\tGPS_MAX_HEAD_DIF\t" + gPS_MAX_HEAD_DIF
                + "\tGPS_MIN_AV_ANGLE\t" + gPS_MIN_AV_ANGLE + "\tGPS_MIN_AV_ANGLE\t" + gPS_MIN_AV_ANGLE2 +
                "\tGPS_QUAL_FUNCT\t" + gPS_QUAL_FUNCT);
        System.out.println("Barometer Fusion Parameters\n"
                + "BARO_ONLY\t" + bARO_ONLY + "\tBARO_DATA_FUSION\t" + bARO_DATA_FUSION
                + "\tBSTACK\t" + bSTACK + "\tBSTEPSTACK\t" + bSTEPSTACK + "\tINITIAL_HEIGHT\t" + iNITIAL_HEIGHT);
        System.out.println("Kalman Filter Parameters\n"
                + "USE_KALMAN_FILTER\t" + uSE_KALMAN_FILTER + "\tUSE_GPS_IN_KALMAN\t" + uSE_GPS_IN_KALMAN
                + "\tUSE_IMU_IN_KALMAN\t" + uSE_IMU_IN_KALMAN + "\tSTD_DEV_SYSTEM_m_s2\t" + sTD_DEV_SYSTEM_m_s2
                + "\tSTD_DEV_GPS_X_m\t" + sTD_DEV_GPS_X_m + "\tSTD_DEV_GPS_Y_m\t" + sTD_DEV_GPS_Y_m + "\n"
                + "STD_DEV_SPEED_m_s\t" + sTD_DEV_SPEED_m_s + "\tSTD_DEV_COMPASS_deg\t" + sTD_DEV_COMPASS_deg);
        System.out.println("Kalman Filter Strap Down Parameters\n"
                + "USE_STRAPDOWN_KALMAN_FILTER\t" + uSE_STRAPDOWN_KALMAN_FILTER + "\tUSE_XSENS_INITIAL_ALLIGNMENT\t"
                + uSE_XSENS_INITIAL_ALLIGNMENT + "\tMERGE_POSITIONS_WITH_IMU\t" + mERGE_POSITIONS_WITH_IMU);
        System.out.println("Gyro ZUPT Finding\n"
                + "WITH_GYRO_ZUPT\t" + wITH_GYRO_ZUPT + "\tDO_GYRO_ZUPT_ONLY\t" + dO_GYRO_ZUPT_ONLY);
    }



    /**
     * prints "State Yaw | magnetic Yaw on ZUPT [deg]"
     * @param methodeName
     * @param m
     */
    protected void outputYaw(String methodeName, Matrix[] m) {
        // m[0] is read as a column of yaw, pitch and roll in radians.
        double precYaw = Math.toDegrees(m[0].get(0, 0));
        double precPitch = Math.toDegrees(m[0].get(1, 0));
        double precRoll = Math.toDegrees(m[0].get(2, 0));
        // Prints the state roll next to the magnetic yaw from the first raw sample. The Y and Z
        // magnetometer axes are negated before the yaw is computed.
        System.out.println(methodeName+" State Yaw | magnetic Yaw on ZUPT [deg]:\t"
                + AlgorithmVariables.commaDecimalFormat.format(precRoll)
                + "\t" + AlgorithmVariables.commaDecimalFormat.format(Math.toDegrees(AlignmentNED
                .getMagneticYaw_rad(precYaw, precPitch, rawSamples.get(0)[v.MAGN_X],
                        -rawSamples.get(0)[v.MAGN_Y], -rawSamples.get(0)[v.MAGN_Z])))
        )
        ;
    }


    /**
     * prints timestamp and coordinates of each position to the console
     * @param list
     */
    protected void logPositionToConsole(ArrayList<RawPosition> list) {
        // Prints one line per position in list order, using the comma decimal format.
        for(RawPosition pos : list) {
            System.out.println(AlgorithmVariables.commaDecimalFormat.format(pos.timestamp) + "\t"
                    + AlgorithmVariables.commaDecimalFormat.format(pos.x) + "\t"
                    + AlgorithmVariables.commaDecimalFormat.format(pos.y) + "\t"
                    + AlgorithmVariables.commaDecimalFormat.format(pos.z)
            );
        }
    }




    /**
     * All algorithms derived from this class report that they need pressure or GPS data.
     */
    @Override
    public boolean needsPressureOrGPSData() {return true;}



}
