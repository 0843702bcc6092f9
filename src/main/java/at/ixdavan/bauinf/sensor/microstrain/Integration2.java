package at.ixdavan.bauinf.sensor.microstrain;

import at.ixdavan.bauinf.utils.Prefs;

import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * Step detector based on look-ahead over sample column 3; it emits one cumulative position per
 * accepted step.
 */
public class Integration2 extends Integration {
	private static final Logger log = Logger.getLogger( Integration2.class );

	private Calibration calib = new Calibration( 2 );
	
    private int    nkorr = 0;
    private double xsi_m,xsi_old=0,dx,dy,dz,dtr,dtl,dt,dw_gyro;
    private double ds_w = 0, ds_angle = 0;
    private double dxyz_w[] = { 0, 0, 0 };
    private double dxyz_w_save[] = { 0, 0, 0 };
    private double dxtot,dytot,dztot,dstot;
    private double korr_w[] = { 0.0, 0.0, 0.0 }, korr_m[] = { 0.0, 0.0, 0.0 };
    private int    nxsi,nmit,naverage;
    private int    nstep;
    private double dv_local;
    private double dv_local_old;
    private double dvm_local=0,dvm_local_old;
	private int    nstepv;
	private double dtstep;

	private double[] mittelwert = { 0, 0, 0 };
	private double[] average = { 0, 0, 0 };

	private boolean toobig;
	private ArrayList<double[]> data_v = new ArrayList<double[]>();
	private ArrayList<double[]> data_d = new ArrayList<double[]>();
	// dummy for data processing
    private double[] last_data_d = new double[]{ 0, 0, 0, 0 };

    // =============================================================================
	public final int SENSOR_POSITION;
	public final double A_DIFF;
	public final double T_DIFF;		    // min. time [s] between 2 steps with at > a_diff 
	public final double T_DIFF_TREPPE; 	// min. time [s] between 2 steps with at > a_diff for stairs
	public final double M_PRECISION;	// magnitude / precision???
	public final double STEP_TIMEINTERVAL; // time intervall [s] between zero transitions 
	public final double ANGLE_INTERVAL;	// angle interval between zero transitions
	public final int LOOK_AHEAD_FOR_EXTREMAL; // look ahead for extremal position
	public final int NSTEPV_LOW, NSTEPV_HIGH; // n steps  
	public final double CHECK_V; 
	public final boolean CHECK_DIRECTION; // true - check for backwards walking
	
	public final boolean IF_TREPPE;
	public double STUFEN_HOEHE;
	public double STUFEN_BREITE;
	public final double L_STEP; 		// length of one step in m
	public final double L_STEP_BACKWARD; // length of one backward step in m
	public final double STUFEN_RED_FAKTOR;
	public final double STUFEN_MULT_FAKTOR;
	public double STOCKWERKS_NIVEAU;
	// =============================================================================
	
	public Integration2( Prefs sensorPrefs ) {
		super( sensorPrefs );
		SENSOR_POSITION 		= sensorPrefs.getInt( "SENSOR_POSITION", 2 );
		A_DIFF 					= sensorPrefs.getDouble( "A_DIFF", 3. );
		T_DIFF 					= sensorPrefs.getDouble( "T_DIFF", 0.6 );
		// Reads the key "T_DIFF", the same key as T_DIFF, so both get the same value when that key
		// is set.
		T_DIFF_TREPPE 			= sensorPrefs.getDouble( "T_DIFF", 0.5 );
		M_PRECISION 			= sensorPrefs.getDouble( "M_PRECISION", 0.3 );
		STEP_TIMEINTERVAL		= sensorPrefs.getDouble( "STEP_TIMEINTERVAL", 1.2 );
		ANGLE_INTERVAL			= sensorPrefs.getDouble( "ANGLE_INTERVAL", 2.3 );
		LOOK_AHEAD_FOR_EXTREMAL = sensorPrefs.getInt( "LOOK_AHEAD_FOR_EXTREMAL", 7 );
		NSTEPV_LOW 				= sensorPrefs.getInt( "NSTEPV_LOW", 5 );
		NSTEPV_HIGH 			= sensorPrefs.getInt( "NSTEPV_HIGH", 30 );
		CHECK_V 				= sensorPrefs.getDouble( "CHECK_V", 0.1 );
		CHECK_DIRECTION 		= sensorPrefs.getBoolean( "CHECK_DIRECTION", false );
		IF_TREPPE 				= sensorPrefs.getBoolean( "IF_STAIRS", false );
		STUFEN_HOEHE 			= sensorPrefs.getDouble( "STEP_HEIGHT", 0.15 );
		STUFEN_BREITE 			= sensorPrefs.getDouble( "STUFEN_BREITE", 0.3 );
		L_STEP 					= sensorPrefs.getDouble( "L_STEP", 0.9 );
		L_STEP_BACKWARD 		= sensorPrefs.getDouble( "L_STEP_BACKWARD", 0.6 );
		STUFEN_RED_FAKTOR 		= sensorPrefs.getDouble( "STUFEN_RED_FAKTOR", 0.66 );
		STUFEN_MULT_FAKTOR 		= sensorPrefs.getDouble( "STUFEN_MULT_FAKTOR", 1.2 );
		STOCKWERKS_NIVEAU 		= sensorPrefs.getDouble( "STOCKWERKS_NIVEAU", 0.0 );
			
		// The vertical total starts at the configured floor level, so emitted z is offset by it.
		dztot  				= sensorPrefs.getDouble( "STOCKWERKS_NIVEAU", 0.0 );
		dtr 				= L_STEP;
		dtstep 				= T_DIFF;
	}

	@Override
	public int getNumOfSamplesNeeded() {
		// The window holds the current pair (indices 0 and 1) plus LOOK_AHEAD_FOR_EXTREMAL future
		// samples; with the default 7 the size is 9.
		return LOOK_AHEAD_FOR_EXTREMAL+2;
	}

	@Override
	protected Calibration getCalibration() {
		return calib;
	}
	
	@Override
	public ArrayList<double[]> positionFromAcceleration( ArrayList<double[]> stationOnly ) {
		setupForMainLoop( stationOnly );
		
		//  *** IT starts here... ***  
		ArrayList<double[]> globalResult = new ArrayList<double[]>();

		while ( stationOnly.size() > 0 ) {
			//shift previous values, add a new value from source-array
			shiftSamplesAndAddNextFromList( stationOnly );
			
			// UNTERVERSION	
			// FIXME - aus items besser dirParts als eigene Strukturen ?!?
			double delta_t = ( samples.get(1)[0] - samples.get(0)[0] );
			// erst mal Nulldurchgang suchen = mind. ein Durchgang nach Nullage (positiv)	
			int dirPart = (samples.get(1)[3] >= 0 ) ? 0 : 1; //back and forth
			double a_diff = 0;
			// Stops early once dirPart becomes 0; a_diff is the largest swing from index 1 seen so
			// far.
			for ( int i = 2; dirPart != 0 && i < LOOK_AHEAD_FOR_EXTREMAL+2; i++ ) { // vorauschauen
				if ( samples.get(i)[3] < samples.get( 1 )[3] )
					dirPart = 0; //back and forth
				a_diff = Math.max( a_diff, Math.abs( (samples.get(1)[3]-samples.get(i)[3]) ) );
			}
			dtstep = T_DIFF;
			if ( isStairReachable() ) // TODO sensorPrefs("IF_STAIRS")
				dtstep = T_DIFF_TREPPE;
			// Accepts a step only if the swing exceeds A_DIFF and at least dtstep seconds have
			// passed since the last step or reset.
			if ( dirPart != 0 && a_diff > A_DIFF && dt > dtstep ) { // Schritthypothese bestaetigt	
				xsi_m /= nxsi; // winkelmittelwert des letzten Zykluses (Startpunkt Schritt)
				for ( int i = 0; i <3; i++ ) {
					dxyz_w_save[i] = dxyz_w[i];
					dxyz_w[i] -= korr_m[i]*dt;
				}
				ds_w = Math.sqrt( dxyz_w[0]*dxyz_w[0]+dxyz_w[1]*dxyz_w[1] );
				if ( ds_w > 0 ) {
					ds_angle = Math.atan2( dxyz_w[1]/ds_w, dxyz_w[0]/ds_w );
				}
				// TODO save position and rotation (right and left, according to position)
				xsi_m = samples.get(1)[4]; // needed in verfeinertem Verfahren (nxsi>1)				
				// Before the first step, any integrated displacement is discarded as settling
				// noise.
				if ( nstep < 1 ) {
					for ( int j = 0; j < 3; j++ )
						dxyz_w[j] = 0;
					dv_local = dv_local_old = dvm_local = dvm_local_old = 0;
				}
				// filter missing
				if ( naverage > 0 ) 
					for ( int j = 0; j < 3; j++ ) {
						average[j] = mittelwert[j]; 
					}
				// Filter bei Schritthypothese
				////////////////////////////////////////////////////////////////////////////
				// TODO set dtstep (T_DIFT or T_DIFT_TREPPE) regarding STAIRS or NOSTAIRS
				////////////////////////////////////////////////////////////////////////////
				double ddz = Math.abs( dxyz_w[2] );
				// Stair branch: the step counts as one tread horizontally and one riser vertically
				// in the sign of the integrated z.
				if ( ( IF_TREPPE || isStairReachable() ) 
						&& ! ( ddz < STUFEN_RED_FAKTOR*STUFEN_HOEHE ) ) {
				dtr = STUFEN_BREITE;
				dx = Math.cos(xsi_m)*dtr; // as later dt is needed, assign dx here
				dy = Math.sin(xsi_m)*dtr;
				// ddz is non-zero here because ddz >= STUFEN_RED_FAKTOR*STUFEN_HOEHE with positive
				// defaults.
				dz = dxyz_w[2]/ddz*STUFEN_HOEHE;
				}
				else {
					dtr = L_STEP;
					if ( CHECK_DIRECTION && dvm_local-dvm_local_old > CHECK_V && nstep > 2 )
						dtr = -L_STEP_BACKWARD;
					///////////////////////////////////////
					///// check last step direction ///////
					///////////////////////////////////////
					if ( nstep > 0 )
						dtr = dtr * Math.abs( Math.cos(( xsi_m - xsi_old ) * 0.5) );
					dx = Math.cos(xsi_m)*dtr; // as later dt is needed, assign dx here
					dy = Math.sin(xsi_m)*dtr;
					dz = 0.0;
				}
				dxtot += dx;
				dytot += dy;
				dztot += dz;
				dstot += dtr;
				nstep++;
				// TODO ...->add ds_angle
				if ( SENSOR_POSITION == 1 ) 
					globalResult.add( new double[]{ samples.get(0)[0], dxtot, -dytot, -dztot } );
				if ( SENSOR_POSITION == 2 )
					globalResult.add( new double[]{ samples.get(0)[0], dxtot,  dytot, -dztot } );
				if ( SENSOR_POSITION == 3 ) // CHECK VZ signs
					globalResult.add( new double[]{ samples.get(0)[0], -dxtot, -dytot, -dztot } );
				xsi_old = xsi_m;
				xsi_m = 0;
				nxsi = 0;
				nmit = 0;
				naverage = 0;
				dw_gyro = 0;
				// Drift correction is averaged over three intervals before it is applied.
				if ( nkorr == 3 ) {
					for ( int i = 0; i < 3; i++ ) { korr_m[i] = korr_w[i]/nkorr; korr_w[i] = 0; }
					nkorr = 0;
				}
				nkorr++;
				// dt is greater than dtstep in this branch, so the division is by a positive
				// value.
				korr_w[0] += ( dxyz_w[0] - dx )/dt;
				korr_w[1] += ( dxyz_w[1] - dy )/dt;
				korr_w[2] += ( dxyz_w[2] - dz )/dt;
				for ( int j = 0; j < 3; j++ ) {
					dxyz_w[j] = 0;
				}
				dtl = dx = dy = dz = 0;
				dvm_local_old = dvm_local;
				dvm_local = 0;
				nstepv = 0;
				dt = 0;
				// Ende Filter bei Schritthypothese
			}
			else {  // wenn keine Schritthypothese
				dtl += delta_t;
				
				// filter missing					
				if ( dt < STEP_TIMEINTERVAL ) { // Winkel - und Arbeitsdaten sammeln bis naechste AuNudurchgang
					// Angle and mean samples are collected only up to STEP_TIMEINTERVAL; after
					// that the interval is reset below.
					dt += delta_t;
					nxsi++;
					xsi_m += samples.get(1)[4]; 						// needed in verfeinertem Verfahren (nxsi > 1)
					if ( nmit == 0 ) {
						for ( int i = 0; i < 3; i++ ) mittelwert[i] = 0;	
					}
					if ( nstep > 0 ) { // Mittelwert bilden, ---> besser 2 Perioden
						// Samples whose axis value exceeds M_PRECISION are left out of the running
						// mean used as acceleration bias.
						toobig=false;
						for ( int i = 1; i< 4; i++ ) 
							if ( Math.abs( samples.get(1)[i] ) > M_PRECISION )
								toobig = true;
						if ( ! toobig ) {
							nmit += 1;
							if ( nmit > 10 ) 
								naverage++;
							for ( int i = 0; i < 3; i++ ) {
								// Incremental mean: new = (old*(n-1)+x)/n.
								mittelwert[i] = ( mittelwert[i]*(nmit-1) + samples.get(1)[i+1] ) / nmit; 
							}
						}
					}
				} else { // wenn mehr als TSTEP Zeit bis Hypothese erreicht
					xsi_m = 0;
					nxsi = 0;
					dw_gyro = 0;
					if ( nkorr == 3 ) {
						for ( int i = 0; i < 3; i++ ) { korr_m[i] = korr_w[i]/nkorr; korr_w[i] = 0; }
						nkorr = 0;
					}
					nkorr++;
					for ( int i = 0; i < 3; i++ ) {
						dxyz_w[i] = 0;
						// dxyz_w was just zeroed, so this adds nothing to korr_w.
						korr_w[i] += dxyz_w[i] / dt;
					}
					dvm_local_old = dvm_local;
					dvm_local = 0;
					nstepv = 0;
					dt = 0;
				}
			}
			
			// ENDE UNTERVERSION

		    // start integration
		    double[] result = new double[]{ samples.get(1)[0], 0, 0, 0 };
		    double dataPoint;
			double[] result_d = null;
			if ( log.isDebugEnabled() ) {
				result_d = new double[ 4 ] ;
				System.arraycopy( result, 0, result_d, 0, 4 );
			}
			for (int i = 1; i< 4; i++) { // trapezoid integration
				dataPoint = ( samples.get(1)[i] + samples.get(0)[i] ) / 2; 
				// Velocity is integrated by the trapezoid rule after subtracting the bias captured
				// at the last step.
				result[i] = lastResult_inta[i] + ( dataPoint - average[i-1] ) * delta_t;
				// Second trapezoid pass turns velocity into displacement since the last step.
				dataPoint = ( result[i] + lastResult_inta[i] ) / 2;
				if ( log.isDebugEnabled() )
					result_d[i] = last_data_d[i] + dataPoint*delta_t;					
				dxyz_w[i-1] += dataPoint * delta_t;
			}
			if ( log.isDebugEnabled() ) {
				double[] result_v = new double[4];
				System.arraycopy( result, 0, result_v, 0, 4 );
				data_v.add( result_v );
				data_d.add( result_d );
				last_data_d = result_d;
			}
			dw_gyro += ( samples.get(1)[6] + samples.get(0)[6] )*delta_t/2;
			// end integration

			if ( nstepv < NSTEPV_HIGH ) {
				// Speed is accumulated only for window counts between NSTEPV_LOW and NSTEPV_HIGH
				// after a step.
				if ( nstepv > NSTEPV_LOW ) { // Versuchszeit fuer Geschwindigkeitsmittelwert
					dv_local += ( ( samples.get(1)[5] + samples.get(0)[5] ) * delta_t ) / 2;
					dvm_local += ( ( dv_local_old+dv_local )*delta_t )/2;
					dv_local_old = dv_local;
				}
				nstepv++;
			}
			lastResult_inta = result;
		}

		return globalResult;
	}

	public ArrayList<double[]> getDataV() {
		return data_v;
	}

	public ArrayList<double[]> getDataD() {
		return data_d;
	}	
}
