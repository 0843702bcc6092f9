package at.ixdavan.bauinf.utils;

/**
 * The purpose of this class is to facilitate assertions that throw a RuntimeException.
 * They are always active independent of regularly used assert statements that only run when the jvm is started
 * with the -ea parameter.
 */
public class AssertOrException {
	// flag to control if exceptions are thrown
	// if this is set to true no exception will be thrown
	private static final boolean assertIsActive = false; 
	
	/**
	 * This mimics the behaviour of the 'asserTrue' Method.
	 * Without the assertIsActive flag set a RuntimeException is thrown if the given value is false. 
	 * @param val the value which has to be 'true' to pass
	 * @param messages Messages that are stiched to the message of the thrown exception
	 */
	public final static void	assertTrue(boolean val, String... messages) {
		// Messages are concatenated with no separator.
		StringBuilder msg = new StringBuilder();
		if (messages != null && messages.length > 0) {
			for (String message : messages)
				msg.append(message);
		}
		// An exception is thrown only while the flag is false. With the current value, every false
		// argument throws.
		if (!assertIsActive && val == false) {
			throw new RuntimeException("assertion failed: " + msg); 
		}
	}
}
