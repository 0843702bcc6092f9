package at.ixdavan.bauinf.sensor.algorithmFeatures;

import java.util.List;

/**
 * Base class that gives the advanced algorithm features access to the variables of an AlgorithmVariables
 * instance. All algorithm states do nothing by default.
 * 
 */
public abstract class AlgorithmFeatureBase implements AlgorithmStates {

	protected AlgorithmVariables v;
	/**
	 * False until non-null variables are set; the features read v without checking it.
	 */
	protected boolean valid = false;
	
	public AlgorithmFeatureBase(AlgorithmVariables variables) {
		setVariables(variables);
	}
	
	public void setVariables(AlgorithmVariables variables) {
		this.v = variables;
		valid = variables != null;
	}

	/**
	 * Push all values on a stack and set the new value as first element of the array.
	 * 
	 * @param stack The array of doubles.
	 * @param usedElements The amount of used elements of the array.
	 * @param newValue The new value for the first element of the array.
	 */
	protected static void fillStack(double[] stack, int usedElements, double newValue) {

		// Shifts downward from the top of the used range so nothing is overwritten before it
		// moves; the oldest value drops off. Example: [3,2,1] with 7 becomes [7,3,2].
		for (int i = usedElements - 1; i >= 1; i--) {
			stack[i] = stack[i - 1];
		}
		stack[0] = newValue;
		
	}
	
	/**
	 * Push all values on a stack and set the new values as first elements of the array.
	 * 
	 * @param stack The array of doubles.
	 * @param usedElements The amount of used elements of the array.
	 * @param newValues The new elements of the array.
	 */
	protected static void fillCoordStack(double[][] stack, int usedElements, double[] newValues) {
		// Only columns 0 to 3 are shifted, so every row and newValues need at least four entries.
		for (int j = 0 ; j < 4; j++) {
			for (int i = usedElements - 1; i >= 1; i--) {
				stack[i][j] = stack[i - 1][j];
			}
			stack[0][j] = newValues[j];
		}
	}

	/**
	 * Calculate the standard deviation of an given amount of values in the array, especially in use
	 * for all arrays where the newest value is on [0]!!!
	 * 
	 * @param array All values.
	 * @param arrSize The amount of values in array.
	 * @return the standard deviation
	 */
	protected static double standardDeviation(double[] array, int arrSize) {
		double meanValue = averageValue(array, arrSize);
		double sum = 0.0;
	
		for (int index = 0; index < arrSize; index++) {
			sum = sum + Math.pow(array[index] - meanValue, 2);
		}
	
		// Sample deviation with n-1 in the divisor; an arrSize of 1 divides zero by zero and gives
		// NaN.
		return Math.sqrt(sum / (arrSize - 1));
	}
	
	/**
	 * Calculate the average of values in a given array.
	 * 
	 * @param array All values.
	 * @param arrSize The amount of values in array.
	 * @return the average of these values
	 */
	protected static double averageValue(double[] array, int arrSize){
		double result = 0.0;
		
		for(int index = 0; index < arrSize; index++){
			result = result + array[index];
		}
		// An arrSize of 0 gives NaN.
		return result / arrSize;
	}

	
	@Override
	public boolean detectZUPT(List<double[]> leftNList, List<double[]> rightNList) {
		return false;
	}
	
	@Override
	public void sampleListPreProcessing(List<double[]> leftNList, List<double[]> rightNList) {
	}

	@Override
	public void preZUPTDetectionProcessing(List<double[]> leftNList, List<double[]> rightNList) {
	}

	@Override
	public void postZUPTDetectionProcessing(List<double[]> leftNList, List<double[]> rightNList) {
	}

	@Override
	public void processNonZUPTstate(List<double[]> leftNList, List<double[]> rightNList) {
	}

	@Override
	public void processZUPTstate(List<double[]> leftNList, List<double[]> rightNList) {
	}

	@Override
	public void sampleListProcessing(List<double[]> leftNList, List<double[]> rightNList) {
	}

	@Override
	public void sampleListPostProcessing(List<double[]> leftNList, List<double[]> rightNList) {
	}
}
