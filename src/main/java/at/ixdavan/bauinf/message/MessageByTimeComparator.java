/*
 * Orders messages by their time value for timestamp-based sorting.
 */
package at.ixdavan.bauinf.message;

import at.ixdavan.bauinf.utils.TimestampComparator;

public class MessageByTimeComparator extends TimestampComparator<Message> {

	@Override
	protected long getTimestamp(Message msg) {
		return msg.getTime();
	}

}
