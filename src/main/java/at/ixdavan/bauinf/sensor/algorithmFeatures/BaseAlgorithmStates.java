/*
 * Declares three hooks run before, during and after sample-list processing, each receiving two
 * lists of double arrays.
 */
package at.ixdavan.bauinf.sensor.algorithmFeatures;

import java.util.List;

/**
 * Defines the basic algorithm states.
 *
 */
public interface BaseAlgorithmStates {

	public void sampleListPreProcessing(List<double[]> oldList, List<double[]> newList);
	public void sampleListProcessing(List<double[]> leftNList, List<double[]> rightNList);
	public void sampleListPostProcessing(List<double[]> oldList, List<double[]> newList);
}
