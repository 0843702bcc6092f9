package at.ixdavan.bauinf.sensor.microstrain;

import at.ixdavan.bauinf.sensor.BIMSensorInterface;
import at.ixdavan.bauinf.utils.Prefs;

import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * Base for step detectors that keep a sliding window "samples" over the input; subclasses consume
 * the caller's list in place.
 */
public abstract class Integration implements BIMSensorInterface {
	private static final Logger log = Logger.getLogger( Integration.class );

	// z0 = dz[0]; x0 = dz[1]; y0 = dz[2]; xyz0[3]
	protected double[] lastResult_inta;

	protected ArrayList<double[]> samples;	// samples from microstrain sensor
	private ArrayList<double[]> tmpInitSamples; // temp. container for samples until init phase finished
	
	private boolean stairReachable = false;
	
	protected Prefs sensorPrefs;
	
	public Integration( Prefs sensorPrefs ) {
		super();
		this.sensorPrefs = sensorPrefs;
	}

	// returned ArrayList contains the initial result created from the first sample (if any);
	// samples taken for the init phase are removed from stationOnly
	protected ArrayList<double[]> setupForMainLoop( ArrayList<double[]> stationOnly ) {
		// Holds at most the single seed result built from the first sample; it is empty on every
		// later call.
		ArrayList<double[]> localStationOnly = new ArrayList<double[]>();
		
		// init lastResult_inta from first sample
		if ( lastResult_inta == null && stationOnly.size() > 0 ) {
			// Seeds the integration state with the first sample's time and zero velocity; this
			// happens only once, while lastResult_inta is still null.
			localStationOnly.add( lastResult_inta = new double[]{ stationOnly.get(0)[0], 0.0, 0.0, 0.0 } );
		}
		if ( samples == null ) { // init samples
			// Init samples may arrive over several calls, so the partial buffer survives until
			// getNumOfSamplesNeeded()-1 samples are gathered.
			if ( tmpInitSamples == null ) {
				tmpInitSamples = new ArrayList<double[]>();
			}
		    // Init step: fill up tmpInitSamples until it has enough to build "samples"
			// stationOnly muss geändert weitergereicht werden
			while ( tmpInitSamples.size() < getNumOfSamplesNeeded() - 1 && stationOnly.size() > 0 ) 
				tmpInitSamples.add( stationOnly.remove( 0 ) );
		    // Window size is getNumOfSamplesNeeded(): one dummy plus N-1 real samples, so the
		    // first shift in the main loop drops the dummy.
		    if ( tmpInitSamples.size() >= getNumOfSamplesNeeded() - 1 ) {
		    	samples = new ArrayList<double[]>();
		    	// The dummy has length 1, and shiftSamplesAndAddNextFromList removes it before any
		    	// index beyond [0] is read.
		    	samples.add( new double[ 1 ] ); // add one dummy
		    	for (int i = 0; i < getNumOfSamplesNeeded() - 1; i++) {
		        	// move (deep copy) from tmpInitSamples to samples
		            double[] oneSample = tmpInitSamples.remove( 0 );
		        	double[] oneCopy = new double[ oneSample.length ];
		        	System.arraycopy( oneSample, 0, oneCopy, 0, oneSample.length );
		        	samples.add( oneCopy );
		        }
		    	if ( tmpInitSamples.size() != 0 )
		    		log.error( "tmpInitSamples should be empty, size = " + tmpInitSamples.size() );
		    	// Nulling the buffer prevents re-entry, because samples is non-null from now on.
		    	tmpInitSamples = null; // not needed anymore
		    }
		}
		return localStationOnly;
	}
	
	public abstract int getNumOfSamplesNeeded();
	protected abstract Calibration getCalibration();
	public abstract ArrayList<double[]> positionFromAcceleration( ArrayList<double[]> stationOnly );

	/**
	 * Precondition: samples is built and stationOnlyInput is non-empty; the window size stays
	 * constant.
	 */
	protected void shiftSamplesAndAddNextFromList( ArrayList<double[]> stationOnlyInput ) {
		//shift previous values, add a new value from source-array
		samples.remove( 0 );
		// add next sample (deep-copy needed)
		double[] oneSample = stationOnlyInput.remove(0);
		// Copy so that later in-place edits of the window never touch arrays the caller still
		// holds.
		double[] oneCopy = new double[ oneSample.length ];
		System.arraycopy(oneSample, 0, oneCopy, 0, oneSample.length);
		samples.add( oneCopy );
	}

	public boolean isStairReachable() {
		return stairReachable;
	}

	@Override
	public void setStairReachable(boolean stairReachable) {
		this.stairReachable = stairReachable;
	}
}
