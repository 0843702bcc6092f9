/*
 * Read access to calibration results, each as a double array: roll, pitch and yaw, and the
 * standard deviation, bias or mean of raw accelerometer, gyroscope and magnetometer readings in
 * NED and NWU form, with units in the method names, plus registration of a CalibrationObserver.
 */
package at.ixdavan.bauinf.sensor;

public interface ObservableCalibration {
	
	public double[]	getCalibrationRollPitchYawNED();
	
	public double[]	getRawAccelerometerCalibrationStdDevNED_m_s2();
	
	public double[]	getRawAccelerometerCalibrationStdDevNWU_m_s2();
	
	public double[]	getRawAccelerometerCalibrationBiasNED_m_s2();
	
	public double[]	getRawAccelerometerCalibrationBiasNWU_m_s2();
	
	public double[]	getRawGyroscopeCalibrationStdDevNED_rad_s();
	
	public double[]	getRawGyroscopeCalibrationStdDevNWU_rad_s();
	
	public double[]	getRawGyroscopeCalibrationBiasNED_rad_s();
	
	public double[]	getRawGyroscopeCalibrationBiasNWU_rad_s();
	
	public double[]	getRawMagnetometerCalibrationStdDevNED_gauss();
	
	public double[]	getRawMagnetometerCalibrationStdDevNWU_gauss();
	
	public double[]	getRawMagnetometerCalibrationMeanNED_gauss();
	
	public double[]	getRawMagnetometerCalibrationMeanNWU_gauss();

	public void registerObserver(CalibrationObserver observer);
}
