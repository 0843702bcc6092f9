package at.ixdavan.bauinf.sensor.algorithmFeatures;

import java.util.List;

/**
 * Process barometer values for height estimation.
 *
 */
public class BarometerProcessing extends AlgorithmFeatureBase {

	/**
	 * Variables are attached later through setVariables; until then v is null.
	 */
	public BarometerProcessing() {
		super(null);
	}

	@Override
	public void preZUPTDetectionProcessing(List<double[]> leftNList, List<double[]> rightNList) {
		if (v.BARO_AVAILABLE || v.BARO_ONLY) {
			// initialize the barometer values
			if (v.nstep == 0) {
		    	// A pressure of zero is taken as no reading, and the start value stays unchanged.
		    	if (leftNList.get(0)[v.PRESSURE] != 0)
		    		v.startBaro = leftNList.get(0)[v.PRESSURE];
				v.validBaro = v.startBaro;
				for (int i = 0; i < v.BSTACK; i++)
					v.lastBaros[i] = v.validBaro;
				v.ztot = v.INITIAL_HEIGHT;
			}
			// push the new information on the array (if barometer is working)
			if (leftNList.get(1)[v.PRESSURE] > 80000) {
				// check for extreme changes between two measurements
				if (Math.abs(leftNList.get(1)[v.PRESSURE] - leftNList.get(0)[v.PRESSURE]) > 5000) {
					// A jump over 5000 between neighbouring samples counts as a glitch and is
					// replaced by the previous value.
					leftNList.get(1)[v.PRESSURE] = leftNList.get(0)[v.PRESSURE];
				}
				// check if it is the first valid barometer value (set it as starting value)
				if (v.validBaro == 0)
					v.startBaro = leftNList.get(1)[v.PRESSURE];
				v.validBaro = leftNList.get(1)[v.PRESSURE];
				fillStack(v.lastBaros, v.BSTACK, leftNList.get(1)[v.PRESSURE]);
				// check if there is a problem with the barometer before
				for (int i = 0; i < v.BSTACK; i++) 
		    		if (v.lastBaros[i] < 80000) {
		    			v.lastBaros[i] = v.validBaro;
		    		}
			}
			else {
				fillStack(v.lastBaros, v.BSTACK, v.validBaro);
			}
			// Once the stack has filled, the start pressure becomes the stack average, which evens
			// out noise in the first reading.
			if (v.nstep == v.BSTACK - 1)
				v.startBaro = averageValue(v.lastBaros, v.BSTACK);
		}
    	// calculate the height (in this case every step)
    	if (v.validBaro != 0) {
	    	// Scales the pressure drop to height: a fall of 100 below the start gives +8.
	    	v.height = - (averageValue(v.lastBaros, v.BSTACK) - v.startBaro) * 0.08;
	    	fillStack(v.lastHeight, v.BSTEPSTACK, v.height);
	    	v.height = averageValue(v.lastHeight, v.BSTEPSTACK);
    	}
	}

	@Override
	public void processZUPTstate(List<double[]> leftNList, List<double[]> rightNList) {
		// determine if there is data fusion between the track integration and the barometric height
        // (correction of the height: try to correct the integrated position with the barometric height)
    	// take the barometric height only
    	if (v.BARO_ONLY)
    		v.ztot = v.validBaro != 0 ? v.height : 0;
    	// neither data fusion (with a valid barometer reading) nor barometer only
    	if ((!v.BARO_DATA_FUSION || v.validBaro == 0) && !v.BARO_ONLY)
    		v.ztot = v.dzTrack_tot; // barometer has not been used
    	// use barometer for correction
    	if (v.BARO_DATA_FUSION && v.validBaro != 0 && !v.BARO_ONLY) {
    		if (v.slopeCounter == v.BSTEPMATCHING) {
    			// modify height to match barometric height
    			v.ztot = v.height; // new modified base z
    			// this is a correction of the barometer calibration
    			v.dzTrack_tot = v.height;
    			v.slopeCounter = 0;
    		}
    		else {
    			v.ztot = v.dzTrack_tot;
    		}
    	}
    	// Added after every branch, so the computed heights stay relative to the start.
    	v.ztot += v.INITIAL_HEIGHT; // do not correct the initial height
	}
}
