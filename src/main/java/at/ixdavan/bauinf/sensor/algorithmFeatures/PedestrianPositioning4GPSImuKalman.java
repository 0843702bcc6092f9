/*
 * Runs the per-sample pipeline of a foot-mounted pedestrian tracker by calling shared feature
 * objects in a fixed order. Every sample is integrated from acceleration to velocity and
 * displacement, and this builds up the current step. When a zero-velocity update is detected, an
 * accepted step is fused with the Kalman filter, then drift-corrected, rotated into the global
 * frame and split into timed positions. It is then corrected by GPS before its end position is
 * stored. All features read and write the same fields through v, so the call order decides which
 * values each one sees.
 */
package at.ixdavan.bauinf.sensor.algorithmFeatures;

import at.ixdavan.bauinf.sensor.RawPosition;
import at.ixdavan.bauinf.utils.Prefs;

import java.util.List;

public class PedestrianPositioning4GPSImuKalman extends PedestrianPositioningAlgorithmBase implements AlgorithmStates {

    /**
     * Every ALGORITHM_FEATURE constant is given v, so the features called below work on the same
     * fields this class uses; this must happen before any processing call.
     */
    public PedestrianPositioning4GPSImuKalman(AlgorithmVariables variables, Prefs prefs) {
        super(variables, prefs);
        for (AlgorithmVariables.ALGORITHM_FEATURE algorithmFeature : AlgorithmVariables.ALGORITHM_FEATURE.values()) {
            algorithmFeature.setVariables(v);
        }
    }

    //region sample list preprocessing
    @Override
    public void sampleListPreProcessing(List<double[]> samples, List<double[]> samplesOtherSensors) {
        AlgorithmVariables.ALGORITHM_FEATURE.KalmanIMUStrapdown.sampleListPreProcessing(samples, samplesOtherSensors);
        AlgorithmVariables.ALGORITHM_FEATURE.GPSStartHeadingCorrection.sampleListPreProcessing(samples, samplesOtherSensors);
    }
    //endregion

    //region sample list processing during online and post processing
    @Override
    public void sampleListProcessing(List<double[]> samples, List<double[]> samplesOtherSensors) {
        // The samples list needs at least two entries: index 1 is the newest sample and index 0
        // the one before it. This holds for all methods here.
        v.dtimeLastSample = samples.get(1)[v.TIME] - samples.get(0)[v.TIME];
        // Starting at Double.MAX_VALUE makes the first comparison replace the minimum.
        v.minAverageAcc = Double.MAX_VALUE;     // trace minimum av. acc for calibration of PREC for next actions
        v.minAAcc = Double.MAX_VALUE;           //trace minimum acceleration
        v.minSpeed3D = Double.MAX_VALUE;       // trace minimum speed for calibration of T_PREC for next actions
        v.lastSaveAverageAcc = v.saveAverageAcc;
        preZUPTDetectionProcessing(samples, samplesOtherSensors);
        // postZUPTDetectionProcessing runs after both branches, so integration continues on every
        // sample.
        if (detectZUPT(samples, samplesOtherSensors)) {
            processZUPTstate(samples, samplesOtherSensors);
        } else {
            processNonZUPTstate(samples, samplesOtherSensors);
        }
        postZUPTDetectionProcessing(samples, samplesOtherSensors);
    }

    //region isP
    @Override
    public void preZUPTDetectionProcessing(List<double[]> samples, List<double[]> samplesOtherSensors) {
        AlgorithmVariables.ALGORITHM_FEATURE.KalmanIMUStrapdown.preZUPTDetectionProcessing(samples, samplesOtherSensors);
        AlgorithmVariables.ALGORITHM_FEATURE.GPSProcessing.preZUPTDetectionProcessing(samples, samplesOtherSensors);
        AlgorithmVariables.ALGORITHM_FEATURE.BarometerProcessing.preZUPTDetectionProcessing(samples, samplesOtherSensors);
    }

    @Override
    public boolean detectZUPT(List<double[]> samples, List<double[]> samplesOtherSensors) {
        return AlgorithmVariables.ALGORITHM_FEATURE.ZUPTDetection.detectZUPT(samples, samplesOtherSensors);
    }
    //endregion

    //region ZUPT
    @Override
    public void processZUPTstate(List<double[]> samples, List<double[]> samplesOtherSensors) {
        // The Kalman feature runs on every ZUPT, even when the step is rejected below. Velocity
        // indices 1 to 3 are zeroed, while index 0 (time) is kept, so integration restarts from
        // rest.
        AlgorithmVariables.ALGORITHM_FEATURE.KalmanIMUStrapdown.processZUPTstate(samples, samplesOtherSensors);
        // reset velocity
        int i;
        for (i = 1; i < 4; i++) {
            lastVelocityResult_inta[i] = 0 * i;
        }
        v.maxSpeed3D = 0.0;


        // nstep counts every ZUPT, while nAllStep counts only accepted steps.
        v.nstepold = v.nstep;
        v.nstep++;
        //dtimeCurrentStep3= Dauer des aktuellen Fußschritts. Der Fuß steht NUR bei einem Schritt.
        //MIN_WEG = Szenario abhängig?

        if ((v.dtimeCurrentStep > v.T_STEP_MIN) && (v.deltaWeg > v.MIN_WEG)) {
            v.nAllStep++;

            // The previous position, radius and derivative are saved before any feature changes
            // them. ManualIMUFusionGPS derives the IMU step heading from xtot_old/ytot_old.
            v.xtot_old = v.xTrackGlobal_tot;
            v.ytot_old = v.yTrackGlobal_tot;

            v.radiusIMU_GPS_old = v.radiusIMU_GPS;
            v.radiusIMU_GPSDev_old = v.radiusIMU_GPSDev;
            v.magYawAngle_old = v.magYawAngle;

            // horizontal_drift_correction fuzed with imuStrapdownKalman
            AlgorithmVariables.ALGORITHM_FEATURE.HorizontalDriftCorrection.processZUPTstate(samples, samplesOtherSensors);
            // This runs after horizontal drift correction and before dsStepIMU, so the step length
            // reflects the merged Kalman displacement.
            AlgorithmVariables.ALGORITHM_FEATURE.ManualIMUFusionIMUStrapdownKalman.processZUPTstate(samples, samplesOtherSensors);

            v.dsStepIMU = Math.hypot(v.dxyz_wCurrentStep[0], v.dxyz_wCurrentStep[1]);
            v.dsTrack_tot = v.dsTrack_tot + v.dsStepIMU;
            AlgorithmVariables.ALGORITHM_FEATURE.VerticalDriftCorrection.processZUPTstate(samples, samplesOtherSensors);
            AlgorithmVariables.ALGORITHM_FEATURE.HeadingCorrection.processZUPTstate(samples, samplesOtherSensors);

            // The step is split into n sub-intervals of at least MIN_INT each. For example, 1.1 s
            // with MIN_INT 0.25 gives n = 4 and an interval of 0.275; 0.1 s gives max(1, 0.4), so
            // n = 1.
            int n = (int) Math.max(1, v.dtimeCurrentStep / v.MIN_INT);
            // local correction
            double interval = v.dtimeCurrentStep / (double) n;
            // Ttime starts at the beginning of the step and gains one interval per pass, so the
            // last sub-position lands on the newest sample's time.
            double Ttime = samples.get(1)[v.TIME] - v.dtimeCurrentStep + 0 * interval;// because 0-1, 1-2, 2-3, ... intervals, that was last N=2 now N=3
            double deltaX = v.dxyz_wCurrentStep[0] / (double) n;
            double deltaY = v.dxyz_wCurrentStep[1] / (double) n;
            double deltaZ = v.dxyz_wCurrentStep[2] / (double) n;

            for (i = 0; i < n; i++) {

                //Nur, wenn GPS-Funktion genutzt wird und ein bestimmtes Mindestanteil bei den Korrekturen Beachtung finden soll
                //Wenn ja: Übergangsmatrix von lokalem in Global-System bereits eingearbeitet
                if ((v.GPS_RESTART) && (v.GPS_DATA)) {
                    double dxTrackLocal = v.r11_loc * deltaX + v.r12_loc * deltaY;
                    double dyTrackLocal = v.r21_loc * deltaX + v.r22_loc * deltaY;
                    v.dxTrackLocal_tot += dxTrackLocal;
                    v.dyTrackLocal_tot += dyTrackLocal;
                    v.dxIMU += dxTrackLocal;
                    v.dyIMU += dyTrackLocal;
                } else {
                    //Es findet noch keine Drehung vom Terminal- in das globale Welt-System parallel statt -> Koordinaten des Terminals
                    v.dxTrackLocal_tot += deltaX;
                    v.dyTrackLocal_tot += deltaY;
                    v.dxIMU += deltaX;
                    v.dyIMU += deltaY;
                }

                //Transformation in das globale Welt-System
                v.xTrackGlobal_tot = v.r11_glob * v.dxTrackLocal_tot + v.r12_glob * v.dyTrackLocal_tot; //r12NS=Springe ab 360/0Grad
                v.yTrackGlobal_tot = v.r21_glob * v.dxTrackLocal_tot + v.r22_glob * v.dyTrackLocal_tot; //r22NS=Springe ab 360/0Grad
                v.xy_IMU_only[0] = v.r11_glob * v.dxIMU + v.r12_glob * v.dyIMU;
                v.xy_IMU_only[1] = v.r21_glob * v.dxIMU + v.r22_glob * v.dyIMU;
                v.dzTrack_tot += deltaZ; //Höhenänderung

                Ttime += interval;
                AlgorithmVariables.ALGORITHM_FEATURE.BarometerProcessing.processZUPTstate(samples, samplesOtherSensors);
                if (!v.GPS_ONLY) {
                    // The final sub-position is left out here and added after GPS fusion, so the
                    // step end includes any GPS correction. Positions are stored as (-y, x).
                    if (i != (n - 1)) {
                        v.data_p.add(new RawPosition(Ttime, -v.yTrackGlobal_tot, v.xTrackGlobal_tot, v.ztot, v.startDirectionGPS));
                    }
                }
            }

            // The raw GPS fix is copied before the fusion features run, for printSteps.
            v.xy_GPS_only[0] = v.xy_GPS[0];
            v.xy_GPS_only[1] = v.xy_GPS[1];
            // The Kalman fusion runs before the manual fusion. The manual fusion may then snap
            // xTrackGlobal_tot to the GPS fix.
            AlgorithmVariables.ALGORITHM_FEATURE.KalmanIMUFusionGPS.processZUPTstate(samples, samplesOtherSensors);
            // GPS only
            AlgorithmVariables.ALGORITHM_FEATURE.ManualIMUFusionGPS.processZUPTstate(samples, samplesOtherSensors);

            if (!v.GPS_ONLY) {
                v.data_p.add(new RawPosition(Ttime, -v.yTrackGlobal_tot, v.xTrackGlobal_tot, v.ztot, v.startDirectionGPS));
            } else {
                // In GPS-only mode the stored point is the GPS fix at the newest sample time
                // rather than the IMU track.
                v.data_p.add(new RawPosition(samples.get(1)[v.TIME], v.xy_GPS[0], v.xy_GPS[1], v.ztot, v.startDirectionGPS));
            }

            AlgorithmVariables.ALGORITHM_FEATURE.GPSStartHeadingCorrection.processZUPTstate(samples, samplesOtherSensors);

            if (v.LOG_STEP) {
                printSteps(samples.get(1)[v.TIME], v.nAllStep, v.dtimeCurrentStep, v.dsTrack_tot, v.xTrackGlobal_tot, v.yTrackGlobal_tot, v.ztot, v.INITIAL_HEIGHT + v.height,
                        v.radiusIMU_GPS, v.xy_GPS[0], v.xy_GPS[1], v.angleIMU, v.angleGPS, v.angleIMUDiffGPS, v.maxCatchGPSRadius, v.stepLengthIMU, v.stepLengthGPS, v.stepLengthIMUDiffGPS,
                        v.stdDevLastIMUDiffGPSAngles, v.r11_glob, v.r11_loc, v.avgCurvature, v.avgLastIMUDiffGPSAngles, v.MAX_CATCH_RADIUS * v.fact1_fromAngleDiffStdDev * v.fact2_fromCurvature, v.xy_GPS_only[0], v.xy_GPS_only[1]);
            }

        }
        // These are cleared for accepted and rejected steps alike, so the next step accumulates
        // from zero.
        for (i = 0; i < 3; i++) {
            v.dxyz_wCurrentStep[i] = 0.0;
        }
        v.dtimeCurrentStep = 0.0;
        v.deltaWeg = 0.0;
        v.yawAngleAtLastZUPT_old = v.yawAngle_new;
    }

    @Override
    public void processNonZUPTstate(List<double[]> samples, List<double[]> samplesOtherSensors) {
        // update step distance
        if (v.dtimeCurrentStep < v.T_STEP_MAX) {
            // Time is added until T_STEP_MAX. After that, displacement and duration are zeroed and
            // counting restarts; deltaWeg is only cleared at a ZUPT.
            v.dtimeCurrentStep += v.dtimeLastSample;
        } else {
            int i;
            for (i = 0; i < 3; i++) {
                v.dxyz_wCurrentStep[i] = 0.0;
            }
            v.dtimeCurrentStep = 0.0;
        }
    }

    @Override
    public void postZUPTDetectionProcessing(List<double[]> samples, List<double[]> samplesOtherSensors) {
        // Uses trapezoidal integration: ds holds time then three velocities. Because ds has length
        // 4, ACC_X..ACC_Z must fall within 1 to 3. For example, accelerations 1.0 and 2.0 with dt
        // 0.01 add 0.015 to velocity. The displacement is the mean of the old and new velocity
        // times dt.
        double[] ds = new double[]{samples.get(1)[v.TIME], 0, 0, 0};
        double temp = 0;
        int i;
        for (i = v.ACC_X; i <= v.ACC_Z; i++) {
            double avgAcc = (samples.get(1)[i] + samples.get(0)[i]) / 2; // siehe acceleration()
            temp = lastVelocityResult_inta[i] + avgAcc * v.dtimeLastSample;
            ds[i] = temp;
            v.speed[i - v.ACC_X] = ds[i];
            double avgVelocity = (ds[i] + lastVelocityResult_inta[i]) / 2; // beides s2 wieso brauch i da +1 ,index 0 ist ja die Epoch und für Acc 1,2,3, für V 1,2,3,4 also notwendig
            v.dxyz_lastSample[i - v.ACC_X] = avgVelocity * v.dtimeLastSample;
            v.dxyz_wCurrentStep[i - v.ACC_X] += v.dxyz_lastSample[i - v.ACC_X];
        }
        v.deltaWeg += Math.sqrt(v.dxyz_lastSample[0] * v.dxyz_lastSample[0] + v.dxyz_lastSample[1] * v.dxyz_lastSample[1] + v.dxyz_lastSample[2] * v.dxyz_lastSample[2]);

        // A new ds array is made on each call and becomes the previous velocity for the next
        // sample.
        v.data_v.add(ds);
        lastVelocityResult_inta = ds;

        // Write parameter info in headline
        if (v.LOG_PARAMETERS) {
            // The parameter header is printed while nstep equals 1.
            if (v.nstep == 1) {
                printParam(v.V_PRECISION, v.AM_PRECISION, v.T_STEP_MIN, v.T_STEP_MAX, v.MIN_WEG, v.MIN_INT, v.ANZ_NULLWERTE, v.LOOK_AHEAD, v.SPEED_FACTOR_A, v.SPEED_FACTOR_B, v.SPEED_FACTOR_C, v.IF_TREPPE, v.STUFEN_HOEHE, v.STUFEN_BREITE, v.T_PRECISION, v.GPS_ONLY, v.GPS_DATA, v.INIT_GPS_ANGLE, v.GPS_CATCH, v.GPS_RESTART, v.INIT_ANGLE_DIST, v.GPS_CATCH_RADIUS, v.MAX_CATCH_RADIUS, v.GPS_CATCH_ANGLE, v.GPS_STAND_DEV, v.GPS_MIN_HEADING, v.GPS_STEP_DIFF, v.GPS_CURV, v.GPS_ANGLES, v.GPS_MAX_HEAD_DIF, v.GPS_MIN_AV_ANGLE, v.GPS_MAX_AV_ANGLE, v.GPS_QUAL_FUNCT, v.BARO_ONLY, v.BARO_DATA_FUSION, v.BSTACK, v.BSTEPSTACK, v.INITIAL_HEIGHT, v.BIM_INTERACTION, v.ANGLE_ESTIMATION, v.START_DISTANCE, v.USE_FUSION_KALMAN_FILTER, v.USE_GPS_IN_KALMAN, v.USE_IMU_IN_KALMAN, v.STD_DEV_SYSTEM_m_s2, v.STD_DEV_GPS_X_m, v.STD_DEV_GPS_Y_m, v.STD_DEV_SPEED_m_s, v.STD_DEV_COMPASS_deg, v.USE_STRAPDOWN_KALMAN_FILTER, v.USE_SENSOR_PROVIDED_INITIAL_ALIGNMENT, v.MERGE_POSITIONS_WITH_IMU, v.WITH_GYRO_ZUPT, v.DO_GYRO_ZUPT_ONLY);
            }
        }
    }

    /**
     * Nothing is done after the sample list ends.
     */
    @Override
    public void sampleListPostProcessing(List<double[]> samples, List<double[]> samplesOtherSensors) {
    }
    //endregion
}
