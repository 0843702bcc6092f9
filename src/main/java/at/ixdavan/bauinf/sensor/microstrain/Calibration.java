package at.ixdavan.bauinf.sensor.microstrain;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Computes start values from resting IMU samples and applies them to the globalized measurements.
 */
public class Calibration {
  private final static Logger log                       = Logger.getLogger(Calibration.class);
  
  /**
   * In this version we only consider pitch and roll start values, not the yaw.
   */
  public static final int     CALIBRATION_VERSION_1     = 1;
  
  /**
   * In this version we consider pitch, roll and magnetic heading as start value. We assume that the sensor is placed in
   * the north direction
   */
  public static final int     CALIBRATION_VERSION_2     = 2;
  
  /**
   * In this version we consider pitch, roll and horizontal component of magnetic field as start value. We assume that
   * the sensor is placed in the horizontal plane
   */
  public static final int     CALIBRATION_VERSION_3     = 3;
  
  // Corridors for the use of acceleration data
  public static final double  Z_THRESHOLD               = 0.4;
                                                        
  // New sample starts if acceleration data is not within the corridor for this number of samples
  public static final int     MIN_CALIB_SAMPLES         = 1;
  // This is the number of samples necessary to calibrate in a good way
  public static final int     MAX_CALIB_SAMPLES         = 100;
  
  // This is the actual used calibration algorithm version
  // V1 = pitch and roll
  // V2 = pitch, roll and compass
  public final int            SELECTED_CALIBRATION_VERSION;
  // This determines the number of values used for calibration for global translation - what we need is in this case
  // the first 4 values (pitch, roll, heading, time), as we ignore for calibration acceleration when globalizing
  // possible values : 4, 7
  public final int            MAGIC_CALIBRATION_NUM;
                              
  /**
   * Version 1 subtracts indices 1..6 of the start values, while version 2 and 3 subtract only
   * indices 1..3. Any value other than 1 selects 4.
   */
  public Calibration(int calibration_version) {
    SELECTED_CALIBRATION_VERSION = calibration_version;
    MAGIC_CALIBRATION_NUM = (calibration_version == CALIBRATION_VERSION_1) ? 7 : 4;
  }
  
  /**
   * startwerte as vector with calibration values time, heading, pitch, orientRate, eul1, eul2, eul3 anotherStartvalue
   */
  private double[] startwerte;
  
  /**
   * @param startwerte calculated double[] values, can be used for saving for reference
   */
  public void setStartwerte(double[] startwerte) {
    this.startwerte = startwerte;
  }
  
  /**
   * @return calculated double[] values, if they are missing called setupInitialValue(..) can be called
   */
  public double[] getStartwerte() {
    return startwerte;
  }
  
  /**
   * Apply startwerte on alldata (global with pitch, roll only or V2 with heading)
   * 
   * @param alldata : vector of measurements, as vectors; entries are consumed
   * @return globalized samples with the startwerte subtracted
   * 
   */
  public ArrayList<double[]> calib_int(List<double[]> alldata) {
    // Without start values nothing can be subtracted, so this returns an empty list and leaves
    // alldata untouched.
    if (startwerte == null) {
      log.error("startwerte has to be set before calib_int(..) can be called");
      return new ArrayList<double[]>();
    }
    
    ArrayList<double[]> sampleData = new ArrayList<double[]>();
    
    // Removing from the front of the list drains alldata. For an ArrayList each removal is linear,
    // so the whole loop is quadratic.
    while (alldata.size() > 0) {
      double[] sample = alldata.remove(0);
      sample = globalizeSample(sample);
      // Index 0 is the time and is never offset.
      for (int jj = 1; jj < MAGIC_CALIBRATION_NUM; ++jj) {
        sample[jj] -= startwerte[jj];
      }
      sampleData.add(sample);
    }
    return sampleData;
  }
  
  /**
   * Works on a copy, so the caller's array is never modified. The sample must hold at least 14
   * entries, with the quaternion at 10..13.
   */
  private final double[] globalizeSample(double[] sample) {
    double[] result = new double[sample.length];
    System.arraycopy(sample, 0, result, 0, sample.length);
    double quat0 = result[10], quat1 = result[11], quat2 = result[12], quat3 = result[13];
    double[] eom = { result[1], result[2], result[3] };
    double[] anotherEom = { result[7], result[8], result[9] };
    
    // Matrix for rotation from sensor-coordinate system into global coordinate system
    double[][] srotmat = Quaternion.quatMatrix(quat0, quat1, quat2, quat3);
    // Rotates the vector at 1..3 into global coordinates. Index 5 receives the sensor-frame z
    // component before that rotation.
    double[] phrq = Quaternion.globalCoord(eom, srotmat);
    result[1] = phrq[0];
    result[2] = phrq[1];
    result[3] = phrq[2];
    result[5] = eom[2];
    
    if ((SELECTED_CALIBRATION_VERSION == CALIBRATION_VERSION_3)
        || (SELECTED_CALIBRATION_VERSION == CALIBRATION_VERSION_2)) {
      // HEADING computation only when either V2 or V3
      // According to "heading", components along N, E horizontal directions are used
      double heading = -Math.atan2(srotmat[1][0], srotmat[0][0]);
      // Heading is written only for version 2 or 3. For version 1, index 4 keeps its raw value.
      result[4] = heading;
      if (SELECTED_CALIBRATION_VERSION == CALIBRATION_VERSION_2) {
        // ANOTHER COMPASS/HEADING ANGLE ACCORDING TO CALIBRATION V2
        double[] direction = { -srotmat[2][0], -srotmat[2][1], -srotmat[2][2] };
        srotmat = Messpunkt.rotMatrix(direction, anotherEom);
        // The result of this atan2 is discarded, so result is not changed by the version 2 branch.
        Math.atan2(srotmat[1][0], srotmat[0][0]);
      }
    }
    
    return result;
  }
  
  /**
   * !!! works on given alldata array, num_calib_samples entries are consumed !!!
   * 
   * This array can be recognized as globally orientated "average" of initial values at a reference point, usually used
   * as initial values for the subsequent human motion
   * 
   * @param alldata
   * @param num_calib_samples
   * @return the averaged globalized samples, or null if alldata holds fewer than num_calib_samples entries
   */
  public double[] berechneStartwerte(List<double[]> alldata, int num_calib_samples) {
    // Returns null and consumes nothing when there are too few samples.
    if (alldata.size() < num_calib_samples) {
      return null;
    }
    
    LinkedList<double[]> globalizedSamples = new LinkedList<double[]>();
    for (int i = 0; i < num_calib_samples; i++) {
      double[] sample = alldata.remove(0);
      sample = globalizeSample(sample);
      globalizedSamples.add(sample);
    }
    
    return computeInitValue(globalizedSamples, num_calib_samples);
  }
  
  /**
   * Calculate init values, remove entries from list
   * 
   * @param alldata from acquisition client
   * @param num_calib_samples is the number of wanted used samples to use for calibration
   * @return initial values at a reference point as avreage of a given number of samples
   */
  private double[] computeInitValue(List<double[]> alldata, int num_calib_samples) {
    // This vector is globalized
    double[] initialValue = new double[10];
    
    // Only indices 1..9 are averaged. Index 0 (the time) stays 0. For example, three samples with
    // z values -9.7, -9.8 and -9.9 give initialValue[3] = -9.8.
    for (int j = 0; j < 10; j++) {
      initialValue[j] = 0;
    }
    
    // The first num_calib_samples entries are removed from the list. num_calib_samples must be
    // greater than 0, or the division yields NaN.
    for (int i = 0; i < num_calib_samples; i++) {
      double[] sample = alldata.remove(0);
      for (int j = 1; j < 10; j++) {
        initialValue[j] += sample[j];
      }
    }
    for (int i = 1; i < 10; i++) {
      initialValue[i] /= num_calib_samples;
    }
    
    return initialValue;
  }
  
  /**
   * Entries will be removed from list if useable
   * 
   * @param alldata not globalized imu entries
   * @return true, if initial values applied on base class for compensation
   */
  public boolean setupInitialValue(ArrayList<double[]> alldata) {
    ArrayList<double[]> calibrationList = new ArrayList<double[]>();
    // This method is a fast approach improved to select the quality samples which have almost the same acceleration
    // values for a min of MIN_CALIB_SAMPLES and a max of MAX_CALIB_SAMPLES
    int lastlastSampleOfGoodQuality = 0;
    boolean startwerteSet = false;
    int lastBadSample = 0;
    
    // The loop stops once 99 good samples have been collected, so calibrationList never reaches
    // MAX_CALIB_SAMPLES. The sample is a globalized copy, and alldata is not changed here.
    for (int i = 0; (i < alldata.size()) && (calibrationList.size() < (MAX_CALIB_SAMPLES - 1)); ++i) {
      // Globalize the sample for checking if its of good quality
      double[] sample = globalizeSample(alldata.get(i));
      
      // A sample counts as resting when its global z acceleration lies within 0.4 of -9.81, that
      // is, between -10.21 and -9.41.
      if (Math.abs(sample[3] + 9.81) <= Z_THRESHOLD) {
        calibrationList.add(sample);
        lastlastSampleOfGoodQuality = i;
      } else if (calibrationList.size() < MIN_CALIB_SAMPLES) {
        // This sample is outside the corridor
        lastBadSample = i + 1;
        // Remove all collected values
        calibrationList.clear();
      } else {
        // The first bad sample after at least MIN_CALIB_SAMPLES good ones ends the collection.
        break;
      }
    }
    
    // In the end we may have collected just a few samples
    if ((calibrationList.size() >= MIN_CALIB_SAMPLES)
        && ((calibrationList.size() >= MAX_CALIB_SAMPLES) || (lastlastSampleOfGoodQuality != (alldata.size() - 1)))) {
      // the minimum samples in the list, lower bound is 0
      int min = Math.max(0, lastlastSampleOfGoodQuality - 5);
      
      // only take the last good written samples
      for (int i = 0; (i < (lastlastSampleOfGoodQuality - min)) && (calibrationList.size() > 1); i++) {
        calibrationList.remove(calibrationList.size() - 1);
      }
      
      // Removes entries 0..min from alldata, which is min+1 entries. Later samples remain for
      // calib_int.
      for (int i = 0; i <= min; i++) {
        alldata.remove(0);
      }
      
      log.info("set initial value, last sample used " + calibrationList.get(calibrationList.size() - 1)[0]);
      double startwerte[] = computeInitValue(calibrationList, calibrationList.size());
      setStartwerte(startwerte);
      startwerteSet = true;
    } else {
      // If not useable, then remove it
      for (int i = 0; i < lastBadSample; ++i) {
        alldata.remove(0);
      }
    }
    
    return startwerteSet;
  }
}
