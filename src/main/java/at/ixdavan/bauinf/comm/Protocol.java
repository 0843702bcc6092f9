/*
 * Frames DataUpdate objects for the stream: each packet is an int total size (header included), an
 * int type id and the payload the update writes itself. The static methods encode one update,
 * looking up its id in a fixed class-to-id table. An instance decodes an incoming byte stream:
 * readDataFromBuffer appends each chunk to an internal buffer and pulls out every complete packet,
 * keeping a partial packet and the size already read until more bytes arrive. Bytes from more than
 * one stream fed to the same instance would mix their packets.
 */
package at.ixdavan.bauinf.comm;

import at.ixdavan.bauinf.sync.update.ByteArrayUpdate;
import at.ixdavan.bauinf.sync.update.DataUpdate;
import at.ixdavan.bauinf.sync.update.Heartbeat;
import at.ixdavan.bauinf.sync.update.LatLonPositionUpdate;
import at.ixdavan.bauinf.sync.update.LatLonTimePositionQuery2dEnvelope;
import at.ixdavan.bauinf.sync.update.LatLonTimePositionResponseEnvelope;
import at.ixdavan.bauinf.sync.update.MTDataUpdate;
import at.ixdavan.bauinf.sync.update.MaxPositionsLimitQuery;
import at.ixdavan.bauinf.sync.update.MaxPositionsLimitResponse;
import at.ixdavan.bauinf.sync.update.MessageUpdate;
import at.ixdavan.bauinf.sync.update.SimplePositionUpdate;
import at.ixdavan.bauinf.sync.update.UnknownQueryMessage;
import at.ixdavan.bauinf.sync.update.UtmPositionUpdate;
import at.ixdavan.bauinf.sync.update.WrappedMerlinUpdate;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class Protocol {
	
	private static final Logger log = Logger.getLogger(Protocol.class);
	
	/**
	 * Starting capacity of the reassembly buffer, and the largest size field accepted before
	 * buffered data is thrown away.
	 */
	private final static int BUFFER_SIZE = 136000;

	/**
	 * Eight bytes: the size field counts these eight bytes as well as the payload.
	 */
	private final static int HEADER_BYTES =
		Integer.SIZE / Byte.SIZE + //whole packet size including header
		Integer.SIZE / Byte.SIZE; //id of the protocol type 
	
	/**
	 * Maps exact update classes to the type id written after the size field; decoding uses the
	 * inverse map.
	 */
	private static final Map<Class<? extends DataUpdate>, Integer> CLASS_TO_ID_MAP = new HashMap<Class<? extends DataUpdate>, Integer>();
	
	public static final int BYTES_PER_INTEGER = Integer.SIZE / Byte.SIZE;
	public static final int BYTES_PER_SHORT = Short.SIZE / Byte.SIZE;
	public static final int BYTES_PER_CHAR = Character.SIZE / Byte.SIZE;
	public static final int BYTES_PER_FLOAT = Float.SIZE / Byte.SIZE;
	public static final int BYTES_PER_DOUBLE = Double.SIZE / Byte.SIZE;
	public static final int BYTES_PER_LONG = Long.SIZE / Byte.SIZE;
		
	public static final int MAX_PACKET_SIZE = 272;
	
	private static final Map<Integer, Class<? extends DataUpdate>> ID_TO_CLASS_MAP = new HashMap<Integer, Class<? extends DataUpdate>>();
	
	static {
		//register protocol types
		CLASS_TO_ID_MAP.put(SimplePositionUpdate.class, Integer.valueOf(1));
		CLASS_TO_ID_MAP.put(MTDataUpdate.class, Integer.valueOf(2));
		CLASS_TO_ID_MAP.put(MessageUpdate.class, Integer.valueOf(3));
		CLASS_TO_ID_MAP.put(Heartbeat.class, Integer.valueOf(4));
		CLASS_TO_ID_MAP.put(LatLonPositionUpdate.class, Integer.valueOf(5));
		CLASS_TO_ID_MAP.put(UtmPositionUpdate.class, Integer.valueOf(14));
		CLASS_TO_ID_MAP.put(ByteArrayUpdate.class, Integer.valueOf(15));
		CLASS_TO_ID_MAP.put(WrappedMerlinUpdate.class, Integer.valueOf(16));
		CLASS_TO_ID_MAP.put(LatLonTimePositionQuery2dEnvelope.class, Integer.valueOf(17));
		CLASS_TO_ID_MAP.put(LatLonTimePositionResponseEnvelope.class, Integer.valueOf(18));
		CLASS_TO_ID_MAP.put(UnknownQueryMessage.class, Integer.valueOf(19));
		CLASS_TO_ID_MAP.put(MaxPositionsLimitQuery.class, Integer.valueOf(20));
		CLASS_TO_ID_MAP.put(MaxPositionsLimitResponse.class, Integer.valueOf(21));
		
		//create inverse map (for decoding)
		for (Map.Entry<Class<? extends DataUpdate>, Integer> entry: CLASS_TO_ID_MAP.entrySet()) {
			ID_TO_CLASS_MAP.put(entry.getValue(), entry.getKey());
		}
	}
		
	/**
	 * Greater than zero means the size field of the current packet was read but its body is not
	 * yet complete; zero or -1 means the next four bytes are a size field.
	 */
	private int nextPktSize = 0;
	/**
	 * Kept in read mode: unread data lies between position and limit, and the initializer's flip
	 * starts it empty.
	 */
	private ByteBuffer pktBuffer = ByteBuffer.allocate(BUFFER_SIZE);

	{
		((Buffer) pktBuffer).flip();
	}
	
	/**
	 * Allocates exactly one packet's length, writes it and flips it so it can go straight to a
	 * channel write.
	 */
	public static ByteBuffer serialize(DataUpdate update) {
		ByteBuffer result = ByteBuffer.allocate(packetLength(update));
		serializeToBuffer(result, update);
		((Buffer) result).flip();
		return result;
	}
	
	/**
	 * The buffer needs at least packetLength(update) bytes remaining; the size is computed again
	 * here so header and payload agree.
	 */
	public static void serializeToBuffer(ByteBuffer buffer, DataUpdate update) {
		buffer.putInt(packetLength(update));					//size
		buffer.putInt(getProtocolId(update));					//protocol type		
		update.toBuffer(buffer);						//payload
	}
	
	/**
	 * For example, an update reporting 20 bytes gives 28, and that total is what the receiver
	 * reads as the size field.
	 */
	public static int packetLength(DataUpdate update) {
		return update.getNeededBufferCapacitiy() + HEADER_BYTES;
	}
	
	/**
	 * Matches the exact runtime class, so a subclass has to be registered itself.
	 */
	public static final int getProtocolId(DataUpdate update) {
		return CLASS_TO_ID_MAP.get(update.getClass()).intValue();
	}
		
	/**
	 * Only true after a size field was read; three buffered bytes of a size field still give
	 * false.
	 */
	public boolean containsIncompleteUpdate() {
		return nextPktSize > 0;
	}
	
	/**
	 * Loops until the buffered data is used up or too short, and packets that fail to decode are
	 * dropped from the result without stopping the loop.
	 */
	public List<DataUpdate> readDataFromBuffer(ByteBuffer buffer) {
		log.trace("data to process: " + buffer.remaining());
		List<DataUpdate> result = new ArrayList<DataUpdate>();
		putToBuffer(buffer);
		
		while (pktBuffer.remaining() > 0) {
			if (nextPktSize <= 0) {
				// Fewer than four bytes stay buffered unread until the next call completes the
				// size field.
				if (pktBuffer.remaining() >= Protocol.BYTES_PER_INTEGER) {
					nextPktSize = pktBuffer.getInt();
				}
			}
			
			// A size below the header or above BUFFER_SIZE leaves no known packet boundary, so all
			// buffered bytes are dropped rather than read out of step.
			if (nextPktSize > 0 && (nextPktSize < HEADER_BYTES || nextPktSize > BUFFER_SIZE)) {
				log.error("invalid packet size " + nextPktSize + ", discarding buffered data");
				((Buffer) pktBuffer).position(pktBuffer.limit());
				nextPktSize = 0;
				break;
			}
			
			if (nextPktSize > 0) {
				// The size field is already consumed, so with size 28 the loop waits for 24 more
				// bytes: type id plus payload.
				int remainingDataLength = nextPktSize - BYTES_PER_INTEGER;
				if (remainingDataLength <= pktBuffer.remaining()) {
					int packetEnd = pktBuffer.position() + remainingDataLength;
					int oldLimit = pktBuffer.limit();
					((Buffer) pktBuffer).limit(packetEnd);
					DataUpdate update = decodePacket(pktBuffer);
					((Buffer) pktBuffer).limit(oldLimit);
					((Buffer) pktBuffer).position(packetEnd);
					nextPktSize = -1;
					if (update != null) {
						result.add(update);
					}
				} else {
					log.trace("not enough bytes for decoding a packet");
					break;
				}
			} else {
				log.trace("not enough bytes for decoding a packet");
				break;
			}
		}

		log.trace("decoded packets: " + result.size());
		return result;
	}
	
	/**
	 * Appends src after the unread data, reusing or replacing pktBuffer so the data fits, and
	 * leaves the position on the first unread byte.
	 */
	private void putToBuffer(ByteBuffer src) {
		// With nothing unread, the buffer is reset to empty at its start instead of growing.
		if (!pktBuffer.hasRemaining() && pktBuffer.capacity() >= src.remaining()) {
			((Buffer) pktBuffer).clear().limit(0);
		} else if (pktBuffer.capacity() - pktBuffer.limit() < Math.max(27200, src.remaining())) {
			//too little free space at the end: move the unread data into a fresh buffer
			ByteBuffer newPktBuffer = ByteBuffer.allocate(Math.max(BUFFER_SIZE, pktBuffer.remaining() + src.remaining()));
			// Copies only the unread bytes from position to limit; for example, with limit 120000
			// of 136000 the 16000 free bytes are below 27200, so a new buffer is made.
			newPktBuffer.put(pktBuffer);
			((Buffer) newPktBuffer).flip();
			pktBuffer = newPktBuffer;
		}
		// Writing happens between the old limit and capacity, then the limit moves to the end of
		// the new data and the read position comes back.
		int saveOldPos = pktBuffer.position();
		((Buffer) pktBuffer).position(pktBuffer.limit());
		((Buffer) pktBuffer).limit(pktBuffer.capacity());
		pktBuffer.put(src);
		((Buffer) pktBuffer).limit(pktBuffer.position());
		((Buffer) pktBuffer).position(saveOldPos);
	}
	
	private DataUpdate decodePacket(ByteBuffer pktBuffer) {
		int type = pktBuffer.getInt();
		
		DataUpdate result;
		try {
			Class<? extends DataUpdate> updateClass = ID_TO_CLASS_MAP.get(type);
			// An unknown type id gives a null class; the resulting exception is caught below and
			// the packet is skipped with a null result.
			result = updateClass.newInstance();
			result.initFromBuffer(pktBuffer);
		} catch (Exception e) {
			log.error("could not create class object for network input, type=" + type, e);
			result = null;
		}
		
		return result;
	}
	
}
