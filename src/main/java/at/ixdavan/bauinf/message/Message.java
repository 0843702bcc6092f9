package at.ixdavan.bauinf.message;

import at.ixdavan.bauinf.utils.CompCtrl;
import at.ixdavan.bauinf.utils.Coordinate;

import java.util.Objects;
import java.util.UUID;

/**
 * Holds a message, which consists of a message type, an originator, a timestamp, a coordinate and a message object.
 * The message type can only be set once in the constructor.
 *
 */
public class Message {

	public enum MessageType {
		COMMAND,
		OBSERVATION;
		
		/**
		 * Linear search over the constants; an unknown ordinal throws instead of returning null.
		 */
		public static MessageType fromOrdinal(int ordinal) {
			for (MessageType type : MessageType.values()) {
				if (type.ordinal() == ordinal) {
					return type;
				}
			}
			throw new IllegalArgumentException("no constant with ordinal " + ordinal);
		}
	}
	
	private final MessageType msgType;
	private UUID originator;
	private long time;
	private Coordinate coordinate;
	private MessageObject msgObject;
	
	/**
	 * Creates a message with the given message type. The originator is set to the local id, the current time is set,
	 * the coordinate is not set, the message object is not set.
	 * 
	 * @param type the message type
	 */
	public Message(MessageType type) {
		this(type, CompCtrl.getLocalId(), System.currentTimeMillis(), null, null);
	}
	
	/**
	 * Creates a message with the given attributes. The message type and the originator must not be null.
	 * 
	 * @param type the message type
	 * @param originator the originator
	 * @param time the timestamp
	 * @param coordinate the coordinate, may be null
	 * @param msgObject the object, may be null
	 */
	public Message(MessageType type, UUID originator, long time, Coordinate coordinate, MessageObject msgObject) {
		
		if (type == null || originator == null) {
			throw new IllegalArgumentException("not allowed null values"); 
		}
		
		this.msgType = type;
		this.originator = originator;
		this.time = time;
		this.coordinate = coordinate;
		this.msgObject = msgObject;
	}
	
	@Override
	public boolean equals(Object obj) {
		
		boolean out = false;
		if (obj instanceof Message) {
			Message that = (Message) obj;
			// The message object is compared by identity, which is sufficient because it is an
			// enum.
			out = this.msgType == that.msgType && this.msgObject == that.msgObject && this.time == that.time &&
					this.originator.equals(that.originator) && Objects.equals(this.coordinate, that.coordinate);
		}
		return out;
	}
	
	@Override
	public int hashCode() {
		// Folds the 64-bit time into 32 bits; equal messages share time and originator, so their
		// hashes agree.
		return (int) (time ^ (time >>> 32)) ^ originator.hashCode();
	}
	
	@Override
	public String toString() {
		// Prints null for the coordinate when none is set, as with the one-argument
		// constructor.
		return msgType + ", " + msgObject + ", time: " + time + ", originator: " + originator + ", coord: " + (coordinate == null ? null : coordinate.toLatLonString());
	}
	
	/**
	 * True if all attributes of the message are set, meaning none of the attributes is null. 
	 * @return true if all attributes are set
	 */
	public boolean isComplete() {
		// The message type is not checked because the constructor rejects null for it.
		return originator != null && time >= 0 && coordinate != null && msgObject != null;
	}

	
	/**
	 * @return the msgType
	 */
	public MessageType getMsgType() {
		return msgType;
	}

	/**
	 * @return the originator
	 */
	public UUID getOriginator() {
		return originator;
	}

	
	/**
	 * @param originator the originator to set
	 */
	public void setOriginator(UUID originator) {
		// Unlike the constructor, this accepts null, which would make equals and hashCode throw.
		this.originator = originator;
	}
	
	/**
	 * @return the time
	 */
	public long getTime() {
		return time;
	}

	/**
	 * @param time the time to set
	 */
	public void setTime(long time) {
		// Changing the time or originator of a message already in a hash set breaks its lookup
		// there.
		this.time = time;
	}

	/**
	 * @return the coordinate
	 */
	public Coordinate getCoordinate() {
		return coordinate;
	}

	/**
	 * @param coordinate the coordinate to set
	 */
	public void setCoordinate(Coordinate coordinate) {
		this.coordinate = coordinate;
	}

	/**
	 * @return the msgObject
	 */
	public MessageObject getMsgObject() {
		return msgObject;
	}

	/**
	 * @param msgObject the msgObject to set
	 */
	public void setMsgObject(MessageObject msgObject) {
		this.msgObject = msgObject;
	}

}
