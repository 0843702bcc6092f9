/*
 * Feeds each bundle of GetGStabilizedQuatsAndVects commands through one Integration implementation
 * chosen at construction. Commands are flattened into rows and appended to a running sample list,
 * and calibration start values are set once. The list is then corrected by the calibration,
 * integrated into distances, turned into positions and passed through the default position filter.
 * Until start values exist, computePositionsFromSensorData returns an empty list.
 */
package at.ixdavan.bauinf.sensor.microstrain;

import at.ixdavan.bauinf.sensor.AbstractDataTransformation;
import at.ixdavan.bauinf.sensor.Command;
import at.ixdavan.bauinf.sensor.PositionFilter;
import at.ixdavan.bauinf.sensor.RawPosition;
import at.ixdavan.bauinf.sensor.SensorDataProvider;
import at.ixdavan.bauinf.utils.CompCtrl;
import at.ixdavan.bauinf.utils.Prefs;
import at.ixdavan.bauinf.utils.PrefsRepository;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class MicroStrainDataTransform extends AbstractDataTransformation {

  public static final int CALIB_NUM = 0;

  private static final Logger log = Logger.getLogger(MicroStrainDataTransform.class);

  /**
   * Cleared in the constructor for IntegrationFIR, which instead receives fixed start values in
   * computePositionsFromSensorData.
   */
  private boolean USE_DYNAMIC_INIT_VALUE_SETUP = true;

  private PositionFilter posFilter;

  /**
   * Every received row is appended here and the whole list is handed to integrateSamples; this
   * class never removes rows itself.
   */
  private final ArrayList<double[]> samples;
  
  private Integration integration;

  public MicroStrainDataTransform(final SensorDataProvider sensorDataProvider) {
    super(sensorDataProvider);
    posFilter = PositionFilter.getDefaultFilter();
    samples = new ArrayList<double[]>();

    String sensorType = sensorDataProvider.getId().type.toString();
    // The class named here must have a public constructor taking Prefs; its simple name and the
    // sensor type select the preferences passed to it.
    String defaultClass = PrefsRepository.getPrefs("General").get("default_microstrain_integration_class", null);
    String simpleName = defaultClass.substring(defaultClass.lastIndexOf('.') + 1);
    try {
    	Prefs sensorPrefs = getSensorPrefs(sensorType, simpleName);
        integration = (Integration) Class.forName(defaultClass).getConstructor(Prefs.class).newInstance(sensorPrefs);
        
        if (integration instanceof IntegrationFIR) {
        	USE_DYNAMIC_INIT_VALUE_SETUP = false;
        }
        
        CompCtrl.setBimSensorIface(integration);
        log.trace("changed integration version to: " + defaultClass);
      } catch (Exception e) {
        log.error("could not set integration version: " + defaultClass, e);
      }

    log.debug("created new MicroStrainDataTransform instance");
  }

  @Override
  public String getDescription() {
    return getName();
  }

  @Override
  public String getName() {
  	// Reflects the class actually loaded, e.g. "MicroStrain: IntegrationFIR".
  	return "MicroStrain: " + integration.getClass().getSimpleName();
  }
  
  /**
   * Calibration correction comes before integration, and filtering runs last on the new positions
   * only.
   */
  private List<RawPosition> integrateSamples(ArrayList<double[]> samples) {
    log.trace("start integrating " + samples.size() + " samples");
    Calibration calibration = integration.getCalibration();
	ArrayList<double[]> corrected = calibration.calib_int(samples);
    ArrayList<double[]> distances = integration.positionFromAcceleration(corrected);
    List<RawPosition> newPositions = transformToPositions(distances);
    return posFilter.filterPositions(newPositions);
  }

  @Override
  protected List<RawPosition> computePositionsFromSensorData(final Command[] commandBundle) {

    log.trace("enter computePositionsFromSensorData");

    // add new samples to list
    for (Command cmd : commandBundle) {
      // Assumes every command in the bundle is GetGStabilizedQuatsAndVects; any other type throws
      // ClassCastException.
      GetGStabilizedQuatsAndVects c = (GetGStabilizedQuatsAndVects) cmd;
			double[] csx = commandToFileFormat(c);
      samples.add(csx);
    }
    //setup static initial value
    if (integration.getCalibration().getStartwerte() == null && integration instanceof IntegrationFIR) {
    	// Fixed FIR start values: 14 entries, matching the row width, all zero except index 3 =
    	// -9.81.
    	double[] statStart = new double[14];
        statStart[3] = -1 * NumericalCommand.G_ACCEL;
    	integration.getCalibration().setStartwerte(statStart);
    } else {
      //set initial value, this needs to be done once at beginning
      if (integration.getCalibration().getStartwerte() == null) {
    	  // Dynamic setup works from all samples gathered so far; if it sets nothing, the next
    	  // bundle retries with more rows.
    	  if (USE_DYNAMIC_INIT_VALUE_SETUP) {
    		  integration.getCalibration().setupInitialValue(samples);
    	  } else {
    		  double[] initialValue = computeInitialValue();
    		  integration.getCalibration().setStartwerte(initialValue);
    	  }
      } 
    }

    List<RawPosition> newPositions = new ArrayList<RawPosition>();

    // only if the initial value was set up
    if (integration.getCalibration().getStartwerte() != null && samples.size() > 0) {
      newPositions = integrateSamples(samples);
      if (newPositions.isEmpty()) { 
    	  log.debug("movement to small, no new position available");
      }
    }

    log.trace("leave computePositionsFromSensorData");
    return newPositions;
  }


  /**
   * @return the initial value or null if there are not enough samples
   */
  private double[] computeInitialValue() {
	  
    double[] initialValue;
    // With CALIB_NUM 0 this size test always passes, so null can only come from
    // berechneStartwerte.
    if (samples.size() >= CALIB_NUM) {
      initialValue = integration.getCalibration().berechneStartwerte(samples, CALIB_NUM);
      if (initialValue != null) {
        log.info("initial value successfully setup");
      }
    } else {
      if (log.isTraceEnabled()) {
        log.trace("not enough samples available: " + samples.size() + " instead of " + CALIB_NUM);
      }
      initialValue = null;
    }
    log.debug("initial value computed: " + initialValue);
    return initialValue;
  }

  /**
   * transforms the data in a 1-dim array
   * @param c the Command where the data is in
   * @return double array containing the data
   */
  public static final double[] commandToFileFormat(GetGStabilizedQuatsAndVects c) {
    // data[13] becomes column 0, which IntegrationFIR reads as time; data[7..12] fill columns 1-6,
    // data[4..6] columns 7-9, data[0..3] columns 10-13; at least 14 data values are required.
    double[] csx = new double[c.getDataLength()];
		csx[ 0] = c.data[13];
		csx[ 1] = c.data[ 7];
		csx[ 2] = c.data[ 8];
		csx[ 3] = c.data[ 9];
		csx[ 4] = c.data[10];
		csx[ 5] = c.data[11];
		csx[ 6] = c.data[12];
		csx[ 7] = c.data[ 4];
		csx[ 8] = c.data[ 5];
		csx[ 9] = c.data[ 6];
		csx[10] = c.data[ 0];
		csx[11] = c.data[ 1];
		csx[12] = c.data[ 2];
		csx[13] = c.data[ 3];
    return csx;
  }
  
}
