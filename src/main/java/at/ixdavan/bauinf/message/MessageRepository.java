package at.ixdavan.bauinf.message;

import at.ixdavan.bauinf.utils.ObserverManager2;
import at.ixdavan.bauinf.utils.ObserverNotificator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stores messages which were sent or received.   
 *
 */
public class MessageRepository {

	private static final MessageByTimeComparator COMPARATOR = new MessageByTimeComparator();
	
	private static class ListenerNotificator implements ObserverNotificator<MessageRepositoryListener> {

		@Override
		public void notify(MessageRepositoryListener listener, Object... args) {
			// The first argument is always the added message, as passed by addMessage.
			listener.messageAdded((Message) args[0]);
		}
	}
	
	private final Set<Message> messages = Collections.synchronizedSet(new HashSet<Message>());
	private final ObserverManager2<MessageRepositoryListener> listeners;

	public MessageRepository() {
		listeners = new ObserverManager2<MessageRepositoryListener>(new ListenerNotificator());
	}
	
	public void addListener(MessageRepositoryListener listener) {
		listeners.add(listener);
	}
	
	public boolean removeListener(MessageRepositoryListener listener) {
		return listeners.remove(listener);
	}
	
	/**
	 * Adds the given message, if it was not added before. If it was added previously nothing happens and false is returned. 
	 * @param msg the message to add
	 * @return true if that message was added
	 */
	public boolean addMessage(Message msg) {
		// Duplicates are detected through Message.equals, so listeners are notified only once for
		// each message.
		boolean added = messages.add(msg);
		if (added) {
			listeners.notifyAll(msg);
		}
		return added;
	}
	
	/**
	 * Returns all messages added to the repository. 
	 * @param sorted if true the messages are sorted by time
	 * @return all messages added to the repository
	 */
	public List<Message> getMessages(boolean sorted) {
		
		List<Message> out = new ArrayList<Message>(messages.size());
		// Iterating a synchronized set requires holding its lock; the copy can then be sorted
		// without it.
		synchronized (messages) {
			out.addAll(messages);
		}
		
		if (sorted) {
			Collections.sort(out, COMPARATOR);
		}
		return out;
	}
}
