package at.ixdavan.bauinf.message;

/**
 * Types of objects, a message is related to. 
 *
 */
public enum MessageObject {
	TANK,
	TRUCK,
	SOLDIER,
	HELICOPTER,
	ARTILLERY;
	
	/**
	 * An ordinal outside the constants throws IllegalArgumentException.
	 */
	public static MessageObject fromOrdinal(int ordinal) {
		for (MessageObject object : MessageObject.values()) {
			if (object.ordinal() == ordinal) {
				return object;
			}
		}
		throw new IllegalArgumentException("no constant with ordinal " + ordinal);
	}
}
