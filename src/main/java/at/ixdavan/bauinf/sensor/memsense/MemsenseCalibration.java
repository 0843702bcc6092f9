/*
 * Calibrates MemSense IMU samples by finding still phases in the sample stream, turning them into
 * start (bias) values and subtracting these from samples converted to global coordinates.
 * calculateBiasValues sends data to setupInitialValue until a first window succeeds, then to
 * reCalculateBiasValues. setupInitialValue scans the caller's list forward and consumes it, while
 * reCalculateBiasValues buffers samples in current_calibration_data_in and scans backwards from
 * the newest one. Both use the inherited threshold and trend checks and computeInitValue, and both
 * share initSuccessful and the stored start values. calib_int needs start values before it
 * processes anything.
 */
package at.ixdavan.bauinf.sensor.memsense;

import at.ixdavan.bauinf.sensor.math.Quaternion;
import at.ixdavan.bauinf.sensor.memsense.algorithmFeatures.MemSenseAlgorithmVariables;
import at.ixdavan.bauinf.sensor.xsens.Calibration;
import at.ixdavan.bauinf.utils.Prefs;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class MemsenseCalibration extends Calibration{
	
	private static final Logger log = Logger.getLogger(MemsenseCalibration.class);
	/**
	 * A still window needs at least 160 samples and collects at most 500; reCalculateBiasValues
	 * also waits until 160 samples are buffered before it scans.
	 */
	private static final int MIN_CALIB_SAMPLES=160, MAX_CALIB_SAMPLES = 500;
	/**
	 * Lowest clean-sample count, as reported by computeInitValue in result[2][0], that a window
	 * must reach to be accepted.
	 */
	private static final int MIN_CLEAN_CALIB_SAMPLES = 80;
	/**
	 * Static but assigned in every constructor, so the preference of the most recently created
	 * instance applies to all instances.
	 */
	private  static boolean USE_DYNAMIC_THRESHOLD_DETERMINATION;
	
	/**
	 * Fields that calib_int subtracts and that the global start values cover; the mask length also
	 * fixes the size of every processed sample.
	 */
	protected static boolean[] CALIBRATION_MASK = new boolean[MemSenseWirelessIMUCmd.MEMSENSE_DATA.getLength()];
	protected static boolean[] RAW_CALIBRATION_MASK = new boolean[MemSenseWirelessIMUCmd.MEMSENSE_DATA.getLength()];
	
	static{
		// masks selecting the sample fields which take part in the calibration
		CALIBRATION_MASK[MemSenseAlgorithmVariables.TIME] = false;
		CALIBRATION_MASK[MemSenseAlgorithmVariables.ACC_X] = true;
		CALIBRATION_MASK[MemSenseAlgorithmVariables.ACC_Y] = true;
		CALIBRATION_MASK[MemSenseAlgorithmVariables.ACC_Z] = true;
		CALIBRATION_MASK[MemSenseAlgorithmVariables.GYRO_X] = true; 
		CALIBRATION_MASK[MemSenseAlgorithmVariables.GYRO_Y] = true;
		CALIBRATION_MASK[MemSenseAlgorithmVariables.GYRO_Z] = true;
		CALIBRATION_MASK[MemSenseAlgorithmVariables.MAGN_X] = false;
		CALIBRATION_MASK[MemSenseAlgorithmVariables.MAGN_Y] = false;
		CALIBRATION_MASK[MemSenseAlgorithmVariables.MAGN_Z] = false;
		
		// The raw mask also includes the magnetometer fields; indices not set in this block keep
		// Java's default of false.
		RAW_CALIBRATION_MASK[MemSenseAlgorithmVariables.TIME] = false;
		RAW_CALIBRATION_MASK[MemSenseAlgorithmVariables.ACC_X] = true;
		RAW_CALIBRATION_MASK[MemSenseAlgorithmVariables.ACC_Y] = true;
		RAW_CALIBRATION_MASK[MemSenseAlgorithmVariables.ACC_Z] = true;
		RAW_CALIBRATION_MASK[MemSenseAlgorithmVariables.GYRO_X] = true; 
		RAW_CALIBRATION_MASK[MemSenseAlgorithmVariables.GYRO_Y] = true;
		RAW_CALIBRATION_MASK[MemSenseAlgorithmVariables.GYRO_Z] = true;
		RAW_CALIBRATION_MASK[MemSenseAlgorithmVariables.MAGN_X] = true;
		RAW_CALIBRATION_MASK[MemSenseAlgorithmVariables.MAGN_Y] = true;
		RAW_CALIBRATION_MASK[MemSenseAlgorithmVariables.MAGN_Z] = true;
	}
	
	/**
	 * With this ratio at 1, the bound currentSampleCount * (1 - ratio) is 0 (e.g. 300 * 0 = 0), so
	 * only MIN_CLEAN_CALIB_SAMPLES decides acceptance.
	 */
	private final double MAX_ALLOWED_NO_MOTION_SAMPLES_OUTSIDE_TO_ALL = 1d;
	
	/**
	 * Used as the default global start value at index 3, the third acceleration slot, so calib_int
	 * removes gravity from that component.
	 */
	private final double GRAVITATIONAL_ACCELERATION = 9.81; // in meters per second squared
	
	private boolean computeAdditional = false;
	
	/**
	 * buffers for the local acceleration, angular velocity and magnetic field vectors of a sample
	 */
	final double dxyz_local[] = new double[3],dxyz_gyro[] = new double[3],dxyz_magfl[] = new double[3];
	
	/**
	 * When false, both calibration paths skip the still-phase search and install default start
	 * values.
	 */
	private final boolean DO_CALIBRATION;
	/**
	 * Defaults to -1 and is passed unchanged to every computeInitValue call.
	 */
	private final double MAX_ALLOWED_CALIBRATION_STD_DEV;

	/**
	 * Overwrites the base class's static masks, so all Calibration code uses the MemSense field
	 * layout once an instance exists.
	 */
	public MemsenseCalibration (boolean computeAdditional, Prefs prefs) {
		super( computeAdditional, prefs);
		DO_CALIBRATION = prefs.getBoolean("do_custom_calibration", true);
		USE_DYNAMIC_THRESHOLD_DETERMINATION = prefs.getBoolean("calibration_determines_thresholds_dynamically", false);
		MAX_ALLOWED_CALIBRATION_STD_DEV = prefs.getDouble("calibration_max_stdDev_multiplier", -1);
		Calibration.CALIBRATION_MASK = CALIBRATION_MASK;
		Calibration.RAW_CALIBRATION_MASK = RAW_CALIBRATION_MASK;
		this.computeAdditional = computeAdditional;
		allowedTrendInclination_deg = 4d;
	}
	
	protected double[] getStartwerte(){
		return super.getStartwerte();
	}
	protected void setStartwerte(double[][] startwerte){
		super.setStartwerte(startwerte);
	}
	protected double[] getRawStartwerte(){
		return super.getRawStartwerte();
	}
	/**
	 * The returned flag tells the caller whether start values are in place after this batch.
	 */
	@Override
	protected boolean calculateBiasValues(List<double[]> antwort) {
		if(initSuccessful){
			reCalculateBiasValues(antwort);
		}else{
			setupInitialValue(antwort);
		}
		return initSuccessful;
	}
	/**
	 * A still run found from the newest sample backwards is evaluated only if a restart happened;
	 * a run that reaches the newest sample is saved to grow with the next batch.
	 */
	@Override
	protected void reCalculateBiasValues(List<double[]> calibration_data){
		if(calibration_data.size() > 0)
			current_calibration_data_in.addAll(calibration_data);
			
		// Returns without clearing, so batches accumulate until 160 samples are buffered.
		if(current_calibration_data_in.size() < MIN_CALIB_SAMPLES )return;
		boolean wrongFieldCount = (!current_calibration_data_in.isEmpty()?current_calibration_data_in.get(0).length != CALIBRATION_MASK.length:false); 
		ArrayList<double[]> backup_temp = null;
		if(DO_CALIBRATION){
			ArrayList<double[]> temp = new ArrayList<double[]>();
			int pos = current_calibration_data_in.size()-1;
			int tmp_startpos = pos;
			// Walks from newest to oldest; add(0, ..) keeps temp in time order, and null samples
			// are skipped.
			while (pos >= 0 && temp.size() < MAX_CALIB_SAMPLES ) {
				double[] currentSample = current_calibration_data_in.get(pos);
				if(currentSample == null){
					pos--;
					continue;
				}
				boolean inside_threshold=isNotMovingBasedOnThreshold(
						currentSample, temp,  false); 

				if(inside_threshold){ 
					temp.add(0, currentSample);
					pos--;
				}else if(temp.size() < MIN_CALIB_SAMPLES){ // restart calibration
					// Only an interrupted run that began at the newest sample is backed up, since
					// it may continue in the next batch; runs found further back are dropped.
					if(backup_temp == null && temp.size() > 0 && tmp_startpos == current_calibration_data_in.size()-1){ // first try backup only												
						backup_temp = new ArrayList<double[]>(temp);
					}
					// The moving sample at pos is skipped, so the next run starts just below it.
					tmp_startpos=pos-1; // check next sample
					temp.clear();
					pos--;
				}else{
					// temp holds at least 160 still samples bounded below by movement, so the
					// window is complete.
					break; // calibration data is reliable
				}
			}

			// check if calibration of current_calibration_data is possible, otherwise restart with following samples
			if(tmp_startpos == current_calibration_data_in.size()-1){ 
				backup_temp = new ArrayList<double[]>(temp);
			}else{
				// check if enough samples for calibration are there
				if(temp.size() >= MIN_CALIB_SAMPLES){ 

					// drop the 5 samples closest to the detected movement
					for(int i = 0; i < 5; i++)
						temp.remove(0);

					// temp[0] is the sample next in time to the stopping movement; with at least
					// 160 samples, dropping 5 leaves at least 155 before the raw trend check.
					if(temp.size() > 0 && isNotMovingBasedOnTrend(temp, RAW_CALIBRATION_MASK)){
						final int currentSampleCount = temp.size();
						double[][] antwort = computeInitValue(temp, currentSampleCount, CALIBRATION_MASK,MAX_ALLOWED_CALIBRATION_STD_DEV, "global");

						// Too few clean samples leave existing start values untouched once
						// initialised; otherwise the calibration is reset.
						if(antwort[2][0] < MIN_CLEAN_CALIB_SAMPLES || antwort[2][0] < currentSampleCount * (1 - MAX_ALLOWED_NO_MOTION_SAMPLES_OUTSIDE_TO_ALL)){
							// no valid calibration possible 
							if(!initSuccessful)
								resetCalibration(false);
						}else{

							// Global and raw start values, the static roll/pitch/yaw and the
							// observer notification are updated as one block under the instance
							// lock.
							synchronized(this){
								log.debug("recalibrating with "+currentSampleCount+" global samples");
								log.debug("recalibrated with "+(int)antwort[2][0]+" clean global samples samples (Std.Dev. multiplier bound="+MAX_ALLOWED_CALIBRATION_STD_DEV+")");
								log.debug("set recalibrated values, first sample used "+temp.get(0)[0] + " - last sample used "+temp.get(temp.size()-1)[0]);

								initSuccessful = true;

								log.debug("used No-Movement-Thresholds: Acceleration [m/s2]: "+Calibration.ACC_NO_MOVEMENT_XYZ_LOWER_THRESHOLD+"-"+Calibration.ACC_NO_MOVEMENT_XYZ_UPPER_THRESHOLD+" Angular Velocity [rad/s]: "+Calibration.GYRO_NO_MOVEMENT_XYZ_LOWER_THRESHOLD+"-"+Calibration.GYRO_NO_MOVEMENT_XYZ_UPPER_THRESHOLD);

								setStartwerte(antwort);

								// Same window, but over RAW_CALIBRATION_MASK, which adds the
								// magnetometer fields.
								antwort = computeInitValue(temp, temp.size(), RAW_CALIBRATION_MASK,MAX_ALLOWED_CALIBRATION_STD_DEV, "localRaw");
								setRawStartwerte(antwort);

								calculateStaticCalibrationRollPitchYawNED();

								informObserversCalibrationChanged();
							}
						}					
					}
				}
			}
		}else if(!initSuccessful){ // if no calibration, nevertheless set default values
			initSuccessful = true;

			// Defaults are zero except index 3, so calib_int only removes 9.81 from that
			// acceleration component.
			double[][] antwort = new double[][]{new double[CALIBRATION_MASK.length], new double[RAW_CALIBRATION_MASK.length]};
			antwort[0][3] = GRAVITATIONAL_ACCELERATION;
			antwort[1] = new double[CALIBRATION_MASK.length];

			synchronized(this){
				setStartwerte(antwort);
				setRawStartwerte(new double[][] {new double[RAW_CALIBRATION_MASK.length], new double[RAW_CALIBRATION_MASK.length]});
			}
		}
		// Only the saved run, at most 500 samples, survives, which keeps the buffer bounded.
		current_calibration_data_in.clear();

		// keep the still samples at the end of the data for the next call
		if(backup_temp != null) current_calibration_data_in.addAll(backup_temp);
		// The field count comes from the first buffered sample before the scan, but is reported
		// only when data remains and calibration exists.
		if(wrongFieldCount && current_calibration_data_in.size()>0 && initSuccessful)
			log.debug("number of fields in sample ("+current_calibration_data_in.get(0).length+")" + "does not match length of calibration mask ("+CALIBRATION_MASK.length+")");
	}

	/**
	 * Consumes inspected samples from the caller's list, so a still run that is open at the end
	 * stays there for the next call.
	 */
	@Override
	public boolean setupInitialValue(List<double[]> antwort){
		// Taken once, from field 0 of the first sample seen.
		if(calibrationStartSampleTime == -1 && !antwort.isEmpty()){
			calibrationStartSampleTime = antwort.get(0)[0];
			log.debug("*** calibration start sample time: "+calibrationStartSampleTime);
		}

		boolean wrongFieldCount = (!antwort.isEmpty() ? antwort.get(0).length != CALIBRATION_MASK.length : false); 
		// Reset first, so every path that misses the success branch returns false.
		initSuccessful = false;

		if(DO_CALIBRATION){
			double[][] erg = null;
			ArrayList<double[]> temp = new ArrayList<double[]>();
			double sample[] = null;
			int pos = 0,tmp_startpos=0,tmp_movepos=0;
			boolean inside_threshold;
			// temp is capped at 499 samples here.
			while(pos < antwort.size() && temp.size() < MAX_CALIB_SAMPLES -1 ){
				inside_threshold=true;

				if(USE_DYNAMIC_THRESHOLD_DETERMINATION){
					// While the dynamic thresholds are not both valid, a false update result
					// counts as movement and restarts the run without reading the sample at pos.
					if(!dynamicAccThresholdValid || !dynamicGyroThresholdValid){ // only recalculate biasthreshold if it is not ready
						inside_threshold=updateDynamicAccGyroThresholds(temp, RAW_CALIBRATION_MASK);
					}
				}

				if(inside_threshold){
					sample = antwort.get(pos);
					inside_threshold&=isNotMovingBasedOnThreshold(sample , temp, true);
				}

				if(inside_threshold){ 
					temp.add(sample);
					// Ends as the index of the last accepted still sample.
					tmp_movepos = pos;
					pos++;
				}else if(temp.size() < MIN_CALIB_SAMPLES){ // restart calibration
					// If no window is found, samples before tmp_startpos are removed from the
					// list.
					tmp_startpos=pos+1; // ignore this sample
					temp.clear();

					log.debug("Restart calibration (Acc "+foundDynamicAccThresholdCounter+"x | Gyro "+foundDynamicGyroThresholdCounter+"x)\n"
							+"calibration with accThreshold: "+Calibration.ACC_NO_MOVEMENT_XYZ_LOWER_THRESHOLD+"-"+Calibration.ACC_NO_MOVEMENT_XYZ_UPPER_THRESHOLD+"\ngyroThreshold: "+Calibration.GYRO_NO_MOVEMENT_XYZ_LOWER_THRESHOLD+"-"+Calibration.GYRO_NO_MOVEMENT_XYZ_UPPER_THRESHOLD);
					pos++;
				}else{
					break; // calibration data is reliable
				}
			}

			// Evaluated only if the window's last sample is not the list's last element, so
			// movement or the cap ended it before the data ran out.
			if(temp.size() >= MIN_CALIB_SAMPLES && (temp.size() >= MAX_CALIB_SAMPLES || tmp_movepos != antwort.size()-1)){
				// drop up to 5 samples closest to the detected movement
				int tmp = Math.max( 0, tmp_movepos-5);
				// temp has at least 160 samples, so tmp_movepos is at least 159 and exactly 5 are
				// dropped; e.g. 300 gives tmp 295, removing indices 0..295 from the list.
				for(int i = 0; i < tmp_movepos-tmp; i++)
					temp.remove(temp.size()-1);
				// remove samples from antwort
				for(int i = 0; i <= tmp; i++)
					antwort.remove(0);

				final int currentSampleCount = temp.size();
				// Only raw start values are computed here, and they are stored before the window
				// is validated.
				erg = computeInitValue(temp, temp.size(), RAW_CALIBRATION_MASK,MAX_ALLOWED_CALIBRATION_STD_DEV, "localRaw");
				setRawStartwerte(erg);

				// The third term is currentSampleCount * 0, so clean count and trend decide.
				if(erg[2][0] >= MIN_CLEAN_CALIB_SAMPLES && isNotMovingBasedOnTrend(temp, RAW_CALIBRATION_MASK) && erg[2][0] >= currentSampleCount * (1 - MAX_ALLOWED_NO_MOTION_SAMPLES_OUTSIDE_TO_ALL)){

					log.debug("calibrating with "+currentSampleCount+" global samples");
					log.debug("calibrated with "+(int)erg[2][0]+" clean global samples samples (Std.Dev. multiplier bound="+MAX_ALLOWED_CALIBRATION_STD_DEV+")");
					log.debug("set initial values, first sample used "+temp.get(0)[0] + " - last sample used "+temp.get(temp.size()-1)[0]);

					initSuccessful = true;

					log.debug("used No-Movement-Thresholds: Acceleration [m/s2]: "+Calibration.ACC_NO_MOVEMENT_XYZ_LOWER_THRESHOLD+"-"+Calibration.ACC_NO_MOVEMENT_XYZ_UPPER_THRESHOLD+" Angular Velocity [rad/s]: "+Calibration.GYRO_NO_MOVEMENT_XYZ_LOWER_THRESHOLD+"-"+Calibration.GYRO_NO_MOVEMENT_XYZ_UPPER_THRESHOLD);
				}else{
					log.debug("too few clean calibration samples, or user moved too much based on gauss distribution. restart");
					resetCalibration(false);
				}
			}else{
				// remove samples prior the startpos
				for(int i = 0; i < tmp_startpos; i++)
					antwort.remove(0);
			}	
		}else{
			initSuccessful = true;

			// Same defaults as in reCalculateBiasValues, set here without the instance lock.
			double[][] erg = new double[][]{new double[CALIBRATION_MASK.length], new double[RAW_CALIBRATION_MASK.length]};
			erg[0][3] = GRAVITATIONAL_ACCELERATION;
			erg[1] = new double[CALIBRATION_MASK.length];

			setStartwerte(erg);
			setRawStartwerte(new double[][] {new double[RAW_CALIBRATION_MASK.length], new double[RAW_CALIBRATION_MASK.length]});
		}

		if(wrongFieldCount && antwort.size()>0 && initSuccessful)
			log.warn("number of fields in sample ("+antwort.get(0).length+")" + "does not match length of calibration mask ("+CALIBRATION_MASK.length+")");

		return initSuccessful;
	}
	protected double[][] getNWURotationMatrixOfSample(double antwort[]){
		return super.getNWURotationMatrixOfSample(antwort);
	}
	
	@Override
	protected double[][] getNWURotationMatrixOfCalibration() {
		return super.getNWURotationMatrixOfCalibration();
	}
	
	/**
	 * Passes no matrix, so each sample's own rotation is used.
	 */
	@Override
	protected ArrayList<double[]> calib_int(List<double[]> antwort) {
		return this.calib_int(antwort, null);
	}
	
	/**
	 * Transforms the given samples to the global coordinate system and removes the calibration offset from the
	 * fields selected by {@link #CALIBRATION_MASK}. Optionally the rotation matrix of the
	 * current sample (has to be the current sample!) can be passed, otherwise the
	 * method {@link MemsenseCalibration#getNWURotationMatrixOfSample(double[])} is called.
	 * The samples are removed from the given list and the results are returned as new ArrayList<double[]>.
	 * 
	 * @param calibration_data_in samples, which have to be processed
	 * @param rot optionally a rotation-matrix for the current sample
	 * @return the processed samples in global coordinates
	 */
	public ArrayList<double[]> calib_int(List<double[]> calibration_data_in, double rot[][]) {
		// Without start values the input list is left untouched.
		if(super.getStartwerte() == null){
			log.error( "startwerte has to be set before calib_int(..) can be called" );
			return new ArrayList<double[]> ();
		}
		ArrayList<double[]> calibrated = new ArrayList<double[]>();
		double startwerte[] = null;
		// Drains the input from the front; the output keeps input order and the caller's list ends
		// empty.
		while(calibration_data_in.size() > 0){
			double antwort[];
			if(rot != null)
				antwort = createGlobalizedAndProcessedSample(calibration_data_in.remove(0), rot);
			else
				antwort = createGlobalizedAndProcessedSample(calibration_data_in.remove(0));
			// Re-read per sample, so start values set during the loop apply to the following
			// samples.
			startwerte = super.getStartwerte();
		
			for(int numberOfElement = 0; numberOfElement < startwerte.length;numberOfElement++){
				if(CALIBRATION_MASK[numberOfElement])
					antwort[numberOfElement] -= startwerte[numberOfElement];
			}
			calibrated.add(antwort);
		}
		return calibrated;
	}
	
	protected double[] createGlobalizedAndProcessedSample(double[] antwort) {
		return createGlobalizedAndProcessedSample(antwort, null);
	}
	
	public double[] createGlobalizedAndProcessedSample(double[] antwort, double rot[][]) {
		// arraycopy copies the whole input, so a longer input throws and a shorter one leaves
		// trailing zeros.
		double[] return_val = new double[CALIBRATION_MASK.length];
		
		System.arraycopy(antwort, 0, return_val, 0, antwort.length);
		
		// The vectors go into instance buffers that every call overwrites.
		dxyz_local[0] = return_val[1];
		dxyz_local[1] = return_val[2];
		dxyz_local[2] = return_val[3];
		
		dxyz_gyro[0] = return_val[4];
		dxyz_gyro[1] = return_val[5];
		dxyz_gyro[2] = return_val[6];
		
		dxyz_magfl[0] = return_val[7];
		dxyz_magfl[1] = return_val[8];
		dxyz_magfl[2] = return_val[9];
		
		double[][] rotMatrix = null;
		if(rot == null) {
			final double quat_w = return_val[MemsenseBaseIntegration.QUAT_W];
			final double quat_x = return_val[MemsenseBaseIntegration.QUAT_X];
			final double quat_y = return_val[MemsenseBaseIntegration.QUAT_Y];
			final double quat_z = return_val[MemsenseBaseIntegration.QUAT_Z];
			if (computeAdditional){
				return_val[MemsenseBaseIntegration.QUAT_X] = dxyz_local[2];
				// Heading in radians; for a unit quaternion 2(w²+x²)-1 equals 1-2(y²+z²), e.g.
				// w=1, x=y=z=0 gives atan2(0,1)=0.
				return_val[MemsenseBaseIntegration.QUAT_W] = Math.atan2((quat_z*quat_w + quat_y*quat_x)*2, (quat_w*quat_w + quat_x*quat_x)*2 - 1);
			}
		}
		// The sample rotation is read from return_val after the overwrites above; a passed matrix
		// is used as is.
		rotMatrix = (rot == null ? getNWURotationMatrixOfSample(return_val) : rot);
		
		// local to global
		double[] global_acc = Quaternion.globalCoord(dxyz_local, rotMatrix);
		
		// All three vectors use the same matrix and are written back in place; the other fields
		// stay as copied.
		return_val[1] = global_acc[0];
		return_val[2] = global_acc[1];
		return_val[3] = global_acc[2];
		
		// local to global
		double[] global_gyro = Quaternion.globalCoord(dxyz_gyro, rotMatrix);
		
		return_val[4] = global_gyro[0];
		return_val[5] = global_gyro[1];
		return_val[6] = global_gyro[2];
	
		// local to global
		double[] global_magfl = Quaternion.globalCoord(dxyz_magfl, rotMatrix);
		
		return_val[7] = global_magfl[0];
		return_val[8] = global_magfl[1];
		return_val[9] = global_magfl[2];
		
		return return_val;
	}
}
