/*
 * Sends a Message as the originator's UUID, its time as a long, the ordinals of its type and
 * object, and a lat/lon coordinate. The update's device id is also the message originator, so the
 * UUID travels twice, once in the header and once in the payload.
 */
package at.ixdavan.bauinf.sync.update;

import at.ixdavan.bauinf.message.Message;
import at.ixdavan.bauinf.message.MessageObject;
import at.ixdavan.bauinf.utils.Coordinate;

import java.nio.ByteBuffer;
import java.util.UUID;

public class MessageUpdate extends DataUpdate {
	/**
	 * 16 + 8 + 4 + 4 + 24 = 56 bytes.
	 */
	private static final int BUFFER_SIZE = BYTES_PER_UUID + BYTES_PER_TIMESTAMP +
			4 + 4 + BYTES_PER_LATLON_COORDINATE;
	
	private Message message;
	
	public MessageUpdate() {		
	}
	
	public MessageUpdate(Message msg) {
		super(msg.getOriginator());
		message = msg;
	}

	public Message getMessage() {
		return message;
	}
	
	@Override
	public void initFromBufferInternal(ByteBuffer buffer) {
		UUID id = getUuid(buffer);
		long modifiedTime = buffer.getLong();
		// Enum ordinals are sent, so reordering the constants of Message.MessageType or
		// MessageObject changes what existing peers decode.
		Message.MessageType msgType = Message.MessageType.fromOrdinal(buffer.getInt());
		MessageObject msgObject = MessageObject.fromOrdinal(buffer.getInt());
		Coordinate latLon = getLatLonCoordinate(buffer);
		message = new Message(msgType, id, modifiedTime, latLon, msgObject);
	}

	@Override
	public ByteBuffer toBufferInternal(ByteBuffer buffer) {
		// Write order must match the read order in initFromBufferInternal.
		putUuid(buffer, message.getOriginator());
		buffer.putLong(message.getTime());
		buffer.putInt(message.getMsgType().ordinal());
		buffer.putInt(message.getMsgObject().ordinal());
		putLatLon(buffer, message.getCoordinate());
		return buffer;
	}

	@Override
	protected boolean equalsInternal(DataUpdate obj) {
		if (obj instanceof MessageUpdate) {
			final MessageUpdate other = (MessageUpdate) obj;
			return message.equals(other.message);
		}
		return false;
	}

	@Override
	protected int hashCodeInternal() {
		return message.hashCode();
	}

	@Override
	public String toString() {
		return "device: " + this.getDeviceId() + " message: " + message.toString();
	}

	@Override
	public int getNeededBufferCapacitiyInternal() {
		return BUFFER_SIZE;
	}
}
