/*
 * Adds ZUPT hooks to the basic sample-list stages: a boolean detection test, processing before and
 * after detection, and one hook for each resulting state.
 */
package at.ixdavan.bauinf.sensor.algorithmFeatures;

import java.util.List;

/**
 * Defines the algorithm states.
 *
 */
public interface AlgorithmStates extends BaseAlgorithmStates {

	public boolean detectZUPT(List<double[]> leftNList, List<double[]> rightNList);
	public void preZUPTDetectionProcessing(List<double[]> leftNList, List<double[]> rightNList);
	public void postZUPTDetectionProcessing(List<double[]> leftNList, List<double[]> rightNList);
	public void processNonZUPTstate(List<double[]> leftNList, List<double[]> rightNList);
	public void processZUPTstate(List<double[]> leftNList, List<double[]> rightNList);
}
