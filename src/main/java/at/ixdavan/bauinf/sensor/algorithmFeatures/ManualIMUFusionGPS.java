package at.ixdavan.bauinf.sensor.algorithmFeatures;

import java.util.List;

/**
 * Per-step fusion of the IMU track with the latest GPS fix; it compares direction and length of
 * the last step and may snap the IMU track onto the GPS position.
 */
public class ManualIMUFusionGPS extends AlgorithmFeatureBase {

    public ManualIMUFusionGPS() {
        super(null);
    }

    @Override
    public void processZUPTstate(List<double[]> samples, List<double[]> samplesOtherSensors) {
        // Runs only with GPS data present and once the accumulated IMU distance exceeds twice
        // INIT_ANGLE_DIST, so the step comparisons use a settled track.
        if (v.GPS_DATA && v.nGPS != 0 && v.dsTrack_tot > v.INIT_ANGLE_DIST * 2) {
            // The IMU step vector uses the x difference and the negated y difference, so its angle
            // is measured in the same axis frame as the GPS angle below.
            v.angleIMU = Math.atan2(v.xTrackGlobal_tot - v.xtot_old, v.ytot_old - v.yTrackGlobal_tot);
            v.stepLengthIMU = Math.hypot(v.xTrackGlobal_tot - v.xtot_old, v.ytot_old - v.yTrackGlobal_tot);
            v.angleGPS = Math.atan2(v.xy_GPS[1] - v.yGPS_old, v.xy_GPS[0] - v.xGPS_old);
            v.stepLengthGPS = Math.hypot(v.xy_GPS[1] - v.yGPS_old, v.xy_GPS[0] - v.xGPS_old);
            v.angleIMUDiffGPS = Math.abs(v.angleIMU - v.angleGPS); // Unterschied zu 180 Grad sollte berücksichtigt werden
            // Folds the absolute difference into [0, PI]; for example, 350 and 10 degrees give
            // 340, folded to 20.
            if (v.angleIMUDiffGPS > Math.PI) v.angleIMUDiffGPS = 2 * Math.PI - v.angleIMUDiffGPS;
            v.stepLengthIMUDiffGPS = Math.abs(v.stepLengthIMU - v.stepLengthGPS);
            // The IMU track is stored rotated against GPS (x = gpsY, y = -gpsX, see the snap
            // below), so the sum gives the x offset between the two positions.
            v.dxIMU_GPS = v.xy_GPS[0] + v.yTrackGlobal_tot;
            v.dyIMU_GPS = v.xy_GPS[1] - v.xTrackGlobal_tot;
            v.radiusIMU_GPS = Math.hypot(v.dxIMU_GPS, v.dyIMU_GPS);
            // Derivatives per metre of IMU step; a zero dsStepIMU yields infinity or NaN and
            // spreads into curvature.
            v.radiusIMU_GPSDev = (v.radiusIMU_GPS - v.radiusIMU_GPS_old) / v.dsStepIMU;
            v.curvature = (v.radiusIMU_GPSDev - v.radiusIMU_GPSDev_old) / v.dsStepIMU;

            v.xy[0] = v.xTrackGlobal_tot;
            v.xy[1] = v.yTrackGlobal_tot;
            v.xy[2] = v.xy_GPS[0];
            v.xy[3] = v.xy_GPS[1];
            v.corrCounter++;
            // The coordinate stack keeps one row per step; index 0 is the newest and GPS_ANGLES -
            // 1 the oldest, which the restart branch reads back.
            fillCoordStack(v.lastCoordinates, v.GPS_ANGLES, v.xy);
            fillStack(v.lastIMUDiffGPSAngles, v.GPS_ANGLES, v.angleIMUDiffGPS);
            v.avgLastIMUDiffGPSAngles = averageValue(v.lastIMUDiffGPSAngles, 3);
            v.stdDevLastIMUDiffGPSAngles = standardDeviation(v.lastIMUDiffGPSAngles, v.GPS_ANGLES);
            fillStack(v.lastCurvatures, v.GPS_ANGLES, v.curvature);
            v.avgCurvature = averageValue(v.lastCurvatures, v.GPS_ANGLES);
            //Bereche Anteile, um den Heading-Unterschied zu korrigieren (unschärferer Wert kommt von dem Betrachtungszeitraum, wo die Differenzen sich ändern  (Je gr. um so unschärfer)
            v.fact = v.GPS_QUAL_FUNCT; //Faktor hat Bedeutung für die Bedeutung der GPS-Positionen-Verteilung
            // Linear blend from fact (at zero spread) to 1 (at the limit); with fact 0.5 and
            // spread at half the limit the result is 0.75.
            if (v.stdDevLastIMUDiffGPSAngles <= v.GPS_STAND_DEV)
                v.fact1_fromAngleDiffStdDev = v.fact + (1 - v.fact) * v.stdDevLastIMUDiffGPSAngles / v.GPS_STAND_DEV;
            else v.fact1_fromAngleDiffStdDev = 1;
            if (Math.abs(v.avgCurvature) <= v.GPS_CURV)
                v.fact2_fromCurvature = v.fact + (1 - v.fact) * Math.abs(v.avgCurvature) / v.GPS_CURV;
            else v.fact2_fromCurvature = 1;

            // The GPS reference is advanced on every step, matched or not, so the next step angle
            // always covers exactly one step.
            v.xGPS_old = v.xy_GPS[0];
            v.yGPS_old = v.xy_GPS[1];
            //Attraktionsradius vergrößern, wenn nahe am IMU-Weg und hier geringe Richtungsänderungen
            if ((v.angleIMUDiffGPS <= v.GPS_CATCH_ANGLE) && (v.stepLengthIMUDiffGPS < v.GPS_STEP_DIFF))
                v.parCounter++;
            else v.parCounter = 0;
            // The catch radius grows with the number of consecutive matching steps and is capped
            // at MAX_CATCH_RADIUS; after a mismatch it is zero.
            v.factorGPS = v.parCounter;
            v.maxCatchGPSRadius = Math.min(v.MAX_CATCH_RADIUS, (v.GPS_CATCH_RADIUS * v.factorGPS));
            //Prüfe, ob der GPS-Hint den IMU-Verlauf verändert wird
            if (v.GPS_CATCH && (v.angleIMUDiffGPS <= v.GPS_CATCH_ANGLE) && (v.radiusIMU_GPS <= v.maxCatchGPSRadius)) {
                v.parCounter = 0;
                v.xTrackGlobal_tot = v.xy_GPS[1];
                v.yTrackGlobal_tot = -v.xy_GPS[0];
                v.dxTrackLocal_tot = v.r11_glob * v.xTrackGlobal_tot + v.r21_glob * v.yTrackGlobal_tot;
                v.dyTrackLocal_tot = v.r12_glob * v.xTrackGlobal_tot + v.r22_glob * v.yTrackGlobal_tot;
            }
            //Neuberechnung der Übergangsmatrix vom lokalen in das globale System
            else if (v.GPS_RESTART && (Math.abs(v.avgCurvature) <= v.GPS_CURV) && (v.corrCounter >= v.GPS_ANGLES) && (v.radiusIMU_GPS < v.MAX_CATCH_RADIUS * v.fact1_fromAngleDiffStdDev * v.fact2_fromCurvature) &&
                    (v.stdDevLastIMUDiffGPSAngles < v.GPS_STAND_DEV) && (v.avgLastIMUDiffGPSAngles < v.GPS_MAX_AV_ANGLE) && (v.avgLastIMUDiffGPSAngles > v.GPS_MIN_AV_ANGLE)) {

                //Lasse IMU an GPS folgen
                v.parCounter = 0;
                // Resetting corrCounter means at least GPS_ANGLES more steps must pass before
                // another restart.
                v.corrCounter = 0;
                v.xTrackGlobal_tot = v.xy_GPS[1];
                v.yTrackGlobal_tot = -v.xy_GPS[0];
                v.dxTrackLocal_tot = v.r11_glob * v.xTrackGlobal_tot + v.r21_glob * v.yTrackGlobal_tot;
                v.dyTrackLocal_tot = v.r12_glob * v.xTrackGlobal_tot + v.r22_glob * v.yTrackGlobal_tot;

                //Berechne mögliches neues Transformations-System
                v.xtot_Start = v.lastCoordinates[v.GPS_ANGLES - 1][0]; //X-Startwert im globalen System
                v.ytot_Start = v.lastCoordinates[v.GPS_ANGLES - 1][1];
                v.xGPS_Start = v.lastCoordinates[v.GPS_ANGLES - 1][2]; //X-Startwert im globalen System
                v.yGPS_Start = v.lastCoordinates[v.GPS_ANGLES - 1][3];
                v.xtot_End = v.lastCoordinates[0][0]; //X-Endwert im globalen System
                v.ytot_End = v.lastCoordinates[0][1];
                double deltaX_GPS = v.xy_GPS[0] - v.xGPS_Start;
                double deltaY_GPS = v.xy_GPS[1] - v.yGPS_Start;
                //Berechne Achsenrichtung im Weltsystem
                v.xPosGPS = deltaX_GPS / Math.hypot(deltaX_GPS, deltaY_GPS); //x
                v.yPosGPS = deltaY_GPS / Math.hypot(deltaX_GPS, deltaY_GPS); //y
                double deltaX_IMU = v.xtot_End - v.xtot_Start;
                double deltaY_IMU = v.ytot_Start - v.ytot_End; // ytot_Start ist bei der Berechnung von deltaY_IMU negativ, um von einem negativen Koordinatensystem in ein positives zu wechseln

                // x and y are swapped on purpose to bring the IMU direction into the GPS axis
                // frame.
                v.xPosIMU = deltaY_IMU / Math.hypot(deltaX_IMU, deltaY_IMU); //x
                v.yPosIMU = deltaX_IMU / Math.hypot(deltaX_IMU, deltaY_IMU); //y

                // Richtung, in die die Lokale X-Achse im Weltsystem zeigt aus Sicht der x-Achse der IMU
                v.r12_test = -((v.yPosGPS - v.yPosIMU * v.xPosGPS / v.xPosIMU) / (v.xPosIMU + v.yPosIMU * v.yPosIMU / v.xPosIMU));

                //Wechsel in das Neue System, wenn sich Fehler durch Änderung verringert
                if (Math.abs(v.r12_test - v.r12_glob) - v.angleIMUDiffGPS < v.GPS_MAX_HEAD_DIF)
                    v.currentGPSDirection = false;
            }
        }
    }

}
