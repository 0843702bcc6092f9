package at.ixdavan.bauinf.sensor.microstrain;

import at.ixdavan.bauinf.utils.Prefs;

import java.util.ArrayList;

/**
 * Detector that finds stance phases where the window is flat in column 3, then emits a step.
 */
public class Integration3 extends Integration {
	private double[] globalMittelwert = { 0, 0, 0 };
	private Calibration calib = new Calibration( 3 );
	private double dstot;
	private double dztot;
	private double dxtot;
	private double dytot;
	private int nstep;
	private double dt;
	private double ds;
	private double dtr;
	private double ds_a;
	private double[] dxyz_w = new double[3];
	
	public final int SENSOR_POSITION;
	public final double L_STEP;
	public final double STUFEN_HOEHE;
	public final double STUFEN_BREITE;
	public final double M_PRECISION;
	public final int ANZ_NULLWERTE;
	public final double FOOT_ANGLE;
	
	public Integration3( Prefs sensorPrefs ) {
		super( sensorPrefs );
		SENSOR_POSITION = sensorPrefs.getInt( "SENSOR_POSITION", 2 );
		L_STEP = sensorPrefs.getDouble( "L_STEP", 0.3 );
		STUFEN_HOEHE = sensorPrefs.getDouble( "STEP_HEIGHT", 0.15 );
		STUFEN_BREITE = sensorPrefs.getDouble( "STUFEN_BREITE", 0.3 ); 
		M_PRECISION = sensorPrefs.getDouble( "M_PRECISION", 0.3 );
		ANZ_NULLWERTE =sensorPrefs.getInt( "ANZ_NULLWERTE", 3 );
		FOOT_ANGLE = sensorPrefs.getDouble( "FOOT_ANGLE", 0 ); // foot angle in rad
		
		ds = L_STEP;
	}

	@Override
	public int getNumOfSamplesNeeded() {
		return ANZ_NULLWERTE;
	}

	@Override
	protected Calibration getCalibration() {
		return calib;
	}

	@Override
	public ArrayList<double[]> positionFromAcceleration( ArrayList<double[]> stationOnly ) {
		// The returned list gets the seed result plus one velocity row per processed sample.
		ArrayList<double[]> localStationOnlyOutput = setupForMainLoop( stationOnly );

		//  *** IT starts here... ***
		ArrayList<double[]> globalResult = new ArrayList<double[]>();
		while ( stationOnly.size() > 0 ) {
			//shift previous values, add a new value from source-array
			shiftSamplesAndAddNextFromList( stationOnly );
			
			// UNTEVERSION	
			double delta_t = samples.get(1)[0]-samples.get(0)[0];
			
			// reduce by global_mittelwert
			for (int i = 0; i < 3; i++)
				samples.get(samples.size()-1)[i + 1] -= globalMittelwert[i];
			
			// take mean of (filtered) samples = estimated current sensor position
			double[] average = { 0, 0, 0 };
			// Sums only the first ANZ_NULLWERTE entries, which is the whole window including the
			// newest sample.
			for ( int i = 0; i < ANZ_NULLWERTE; i++ )
				for ( int i1 = 0; i1 < 3; i1++)
					average[i1] += samples.get( i )[i1+1] / ANZ_NULLWERTE;	  

			// check if all samples are IN ALL DIRECTIONS (according to measurement precision)
			// towards this mean => support point found 
			boolean sufficientPrecision = true;
			// Only column 3 is compared with the mean, despite the "all directions" wording.
			for (int i = 0; i < ANZ_NULLWERTE; i++)
				if (Math.abs(samples.get(i)[3] - average[2]) > M_PRECISION)
					sufficientPrecision = false;
			// At a support point the window is re-zeroed and the offset added to globalMittelwert,
			// which is subtracted from every later sample.
			if ( sufficientPrecision ) { // support point reached
				for(int i = 0; i < samples.size(); i++) {
					// remove sensor drift/drift-error by reduction of acceleration samples
					for (int i1 = 0; i1 < 3; i1++)
						samples.get(i)[i1+1] -= average[i1]; 
				}
				// remember last (global) mean 
				for (int i = 0; i < 3; i++)
					globalMittelwert[i] += average[i];

				// fixed threshold to lock if sensor does not move 
				// TODO no need to remove, we could just calculate it directly 
				// if sensor does not move all support points should be similar
				if ( Math.abs( samples.get(0)[1] ) < M_PRECISION
						&& Math.abs( samples.get(0)[2] ) < M_PRECISION ) {
					// Zeroes velocity at stance (zero-velocity update), so drift does not carry
					// into the next stride.
					for (int i = 1; i< 4; i++)
						lastResult_inta[i] = 0.0; // Drift local
					// if state is longer than 0.7 sec available, enlarge step plausibly
					if ( dt > 0.7 ) {
						double xsi_m = samples.get(1)[4] - FOOT_ANGLE; 
						ds_a = Math.sqrt(dxyz_w[0]*dxyz_w[0]
											+dxyz_w[1]*dxyz_w[1]);
						// If a tread is wider than half a step, one riser per step is assumed;
						// otherwise two.
						int faktor = ( STUFEN_BREITE > ds/2 ) ? 1 : 2;
						double dy, dz, dx = dy = dz = 0.0;
						// A stair step is chosen only when the vertical travel lies within roughly
						// 1 to 1.65 risers (times faktor) and the horizontal travel stays small.
						if ( isStairReachable()
							|| Math.abs( dxyz_w[2] ) < STUFEN_HOEHE*faktor
							|| Math.abs( dxyz_w[2] ) > 1.65*faktor*STUFEN_HOEHE
							|| ds_a > 3.3 * STUFEN_BREITE ) {
							dtr = ds;
							dx = -Math.cos(xsi_m)*dtr; // as later dt is needed, assign dx here
							dy = -Math.sin(xsi_m)*dtr;
						} else { // stairs
							dtr = STUFEN_BREITE;
							dx = -Math.cos(xsi_m)*dtr; // as later dt is needed, assign dx here
							dy = -Math.sin(xsi_m)*dtr;
							// Here |dxyz_w[2]| >= STUFEN_HOEHE*faktor > 0, so the sign division is
							// well defined.
							dz = -dxyz_w[2]/Math.abs(dxyz_w[2])*faktor*STUFEN_HOEHE;
						}

						dxtot += dx;
						dytot += dy;
						dztot += dz;
						dstot += ds;
						nstep++;
						if( SENSOR_POSITION == 1 )
							globalResult.add( new double[]{ samples.get(0)[0], dytot, -dxtot, dztot } );
						else	
							globalResult.add( new double[]{ samples.get(0)[0], -dxtot, -dytot, dztot } );
						  
						for ( int j = 0; j < 3; j++ )
							dxyz_w[j] = 0;
						dt = 0;
					}  
				}
			} else {
				// not all samples are IN ALL DIRECTIONS (according to measurement precision)
				// towards this mean. yet there is no support point. wait for it for 
				// maximal 1 second, otherwise ignore movements from now, better start again
				if ( dt < 1.0 ) { 
					dt += delta_t;
				} else { // dt > 1s
					// With no stance for a second, the accumulated displacement is dropped so the
					// next step starts fresh.
					for ( int j = 0; j < 3; j++ )
						dxyz_w[j] = 0;
					dt = 0;
				}
			}
			//---------------------------------
			
			// integration
			double data_v[] = { samples.get(1)[0], 0, 0, 0 };
			double dataPoint;
			// trapezoid integration
			for ( int i = 1; i < 4; i++ ) {
				dataPoint = ( samples.get(1)[i] + samples.get(0)[i] ) / 2;
				data_v[i] = lastResult_inta[i] + ( dataPoint ) * delta_t;
				dataPoint = ( data_v[i] + lastResult_inta[i] ) / 2;
				dxyz_w[i-1] += dataPoint*delta_t;
			}
			
			localStationOnlyOutput.add( data_v );					
			lastResult_inta = data_v;
			
		}
		return globalResult;
	}
}
