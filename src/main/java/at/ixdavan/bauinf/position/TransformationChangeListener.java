/*
 * Callback for changes of a transformation's heading or translation, reporting the changer, the
 * cause, and the old and new values.
 */
package at.ixdavan.bauinf.position;

import at.ixdavan.bauinf.utils.Vector3D;

public interface TransformationChangeListener {
	public enum ChangeCause {
		GPS, RFID, USER, REACTION_TO_CHANGE_EVENT, BIM_BASED_PLAUSIBILITY
	};

	public void headingChanged(TransformationChanger src, ChangeCause cause,
			double oldHeading, double newHeading);

	public void translationChanged(TransformationChanger src, ChangeCause cause,
			Vector3D oldTranslation, Vector3D newTranslation);
}
