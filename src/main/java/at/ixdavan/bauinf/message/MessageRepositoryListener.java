package at.ixdavan.bauinf.message;

/**
 * Components can register themselves here to get informed when {@link Message}s are added to the repository. 
 *
 */
public interface MessageRepositoryListener {

	/**
	 * Called when a message was added to the repository
	 * @param msg the message which was added
	 */
	void messageAdded(Message msg);
}
