package at.ixdavan.bauinf.position;

/**
 * Setting a listener replaces any earlier one.
 */
public interface TransformationChanger extends PositionProducer {
	/**
	 * There can only be one listener for TransformationChanger.
	 */
	public void setTransformationChangeListener(
			TransformationChangeListener listener);
}
