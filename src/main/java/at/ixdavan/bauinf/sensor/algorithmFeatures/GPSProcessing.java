package at.ixdavan.bauinf.sensor.algorithmFeatures;

import at.ixdavan.bauinf.utils.Coordinate;
import at.ixdavan.bauinf.utils.Vector2D;

import java.util.List;

/**
 * Processes GPS data.
 *
 */
public class GPSProcessing extends AlgorithmFeatureBase {

	/**
	 * Variables are attached later through setVariables; until then v is null.
	 */
	public GPSProcessing() {
		super(null);
	}

	@Override
	public void preZUPTDetectionProcessing(List<double[]> leftNList, List<double[]> rightNList) {
		// check if GPS data is available and if the two GPS-values are valid
		if (v.GPS_DATA && leftNList.get(0)[v.GPS_VALID] != 0 && leftNList.get(1)[v.GPS_VALID] != 0) {
			// set s0
			if (v.nGPS == 0) {
		    	// The first valid pair sets the origin that later deltas are measured from.
		    	v.s0X = leftNList.get(0)[v.GPS_X_LAT];
		    	v.s0Y = leftNList.get(0)[v.GPS_Y_LONG];
			}
			// update the gps-variables
			Coordinate leftGPS = new Coordinate(leftNList.get(0)[v.GPS_X_LAT], leftNList.get(0)[v.GPS_Y_LONG]);
			Coordinate rightGPS = new Coordinate(leftNList.get(1)[v.GPS_X_LAT], leftNList.get(1)[v.GPS_Y_LONG]);
			// 2D distance between the two GPS samples
			Vector2D dxyGPS = leftGPS.getDelta2D(rightGPS);
			Coordinate gpsStart = new Coordinate(v.s0X, v.s0Y);
			// from the starting point to the gpsSample dissolved in 2D
			Vector2D dxyStartGPS = gpsStart.getDelta2D(leftGPS);
			Vector2D dxyStartNext = gpsStart.getDelta2D(rightGPS);
			v.nGPS++;
			v.distance += dxyGPS.norm();
			// store the GPS position
			if (dxyGPS.x != 0 && dxyGPS.y != 0) { 
				v.xy_GPS[0] = (dxyStartNext.x - dxyStartGPS.x)*(leftNList.get(1)[v.TIME] - leftNList.get(1)[v.TIME]) / v.dtimeLastSample + dxyStartNext.x;
				v.xy_GPS[1] = (dxyStartNext.y - dxyStartGPS.y)*(leftNList.get(1)[v.TIME] - leftNList.get(1)[v.TIME]) / v.dtimeLastSample + dxyStartNext.y;
			}
		}		
	}
}
