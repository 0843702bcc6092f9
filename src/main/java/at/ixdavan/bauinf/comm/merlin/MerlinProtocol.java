/*
 * Turns Merlin updates into framed byte packets and back. A packet is one length byte, one type id
 * byte, the update's own bytes, and a four-byte CRC32 over all bytes before it; PROTOCOL_BYTES
 * counts these six framing bytes. Type ids come from one fixed class table, and the reverse table
 * is built from it, so both directions use the same ids. decodePacket checks the CRC first and
 * returns null if it does not match.
 */
package at.ixdavan.bauinf.comm.merlin;

import at.ixdavan.bauinf.sync.update.merlin.DeviceRegistration;
import at.ixdavan.bauinf.sync.update.merlin.DeviceRegistrationConfirmation;
import at.ixdavan.bauinf.sync.update.merlin.FinalInitialWalkPosition;
import at.ixdavan.bauinf.sync.update.merlin.FinalInitialWalkPositionRequest;
import at.ixdavan.bauinf.sync.update.merlin.InitialPosition;
import at.ixdavan.bauinf.sync.update.merlin.InitialPositionRequest;
import at.ixdavan.bauinf.sync.update.merlin.InitialWalkCompleted;
import at.ixdavan.bauinf.sync.update.merlin.InitialWalkPosition;
import at.ixdavan.bauinf.sync.update.merlin.IsCalibratingStatus;
import at.ixdavan.bauinf.sync.update.merlin.MerlinDataUpdate;
import at.ixdavan.bauinf.sync.update.merlin.SimplePositionFloat;
import at.ixdavan.bauinf.sync.update.merlin.StartInitialWalkCommand;
import at.ixdavan.bauinf.sync.update.merlin.StartWithoutInitWalk;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.CRC32;

import org.apache.log4j.Logger;

public class MerlinProtocol {
	private static final int PROTOCOL_BYTES = 6;
	private static final Logger log=Logger.getLogger(MerlinProtocol.class);
	private static final Map<Class<? extends MerlinDataUpdate>, Byte> CLASS_TO_ID_MAP;
	private static final Map<Byte, Class<? extends MerlinDataUpdate>> ID_TO_CLASS_MAP;

	static  {
		CLASS_TO_ID_MAP=new HashMap<>();
		CLASS_TO_ID_MAP.put(DeviceRegistration.class, (byte) 0x06);
		CLASS_TO_ID_MAP.put(DeviceRegistrationConfirmation.class, (byte) 0x07);
		CLASS_TO_ID_MAP.put(InitialPositionRequest.class, (byte) 0x08);
		CLASS_TO_ID_MAP.put(InitialPosition.class, (byte) 0x09);
		CLASS_TO_ID_MAP.put(StartInitialWalkCommand.class, (byte) 0x0A);
		CLASS_TO_ID_MAP.put(InitialWalkPosition.class, (byte) 0x0B);
		CLASS_TO_ID_MAP.put(InitialWalkCompleted.class, (byte) 0x0C);
		CLASS_TO_ID_MAP.put(IsCalibratingStatus.class, (byte) 0x0D);
		CLASS_TO_ID_MAP.put(FinalInitialWalkPositionRequest.class, (byte) 0x0F);
		CLASS_TO_ID_MAP.put(FinalInitialWalkPosition.class, (byte) 0x10);
		CLASS_TO_ID_MAP.put(SimplePositionFloat.class, (byte) 0x11);
		CLASS_TO_ID_MAP.put(StartWithoutInitWalk.class, (byte) 0x12);
		
		ID_TO_CLASS_MAP=new HashMap<>();
		for (Map.Entry<Class<? extends MerlinDataUpdate>, Byte> entry:CLASS_TO_ID_MAP.entrySet()) {
			ID_TO_CLASS_MAP.put(entry.getValue(), entry.getKey());
		}
	}
	
	/**
	 * serializes a data update into a byte buffer (for network/radio transmission). the resulting buffer is ready for
	 * reading.
	 */
	public static ByteBuffer serialize(MerlinDataUpdate dataUpdate) {
		// Assumes toBuffer writes exactly getNeededBufferCapacity bytes; for 8 payload bytes the
		// packet is 14 bytes, with the CRC over bytes 0 to 9 and stored in bytes 10 to 13.
		int packetSize = PROTOCOL_BYTES + dataUpdate.getNeededBufferCapacity();
		ByteBuffer buffer = ByteBuffer.allocate(packetSize);

		// Only the low 8 bits of the size fit in this byte.
		buffer.put((byte) packetSize);
		buffer.put(getProtocolId(dataUpdate));
		dataUpdate.toBuffer(buffer);

		// ready for computing CRC
		((Buffer) buffer).flip();
		int crc = computeCrc(buffer);

		// reset buffer to write CRC
		((Buffer) buffer).limit(packetSize);
		// putInt writes big-endian, the same byte order getInt uses when the packet is checked.
		buffer.putInt(crc);

		// ready for transmission
		((Buffer) buffer).flip();

		return buffer;
	}

	public static byte[] serializeToArray(MerlinDataUpdate dataUpdate){
		ByteBuffer buf = serialize(dataUpdate);
		byte[] result = null;
		// When the buffer spans its whole backing array, that array is returned without copying;
		// otherwise the readable bytes are copied.
		if (buf.hasArray() && buf.position() == 0 && buf.limit() == buf.capacity()) {
			result = buf.array();
		} else {
			log.warn("serialization implementation changed");
			result = new byte[buf.limit() - buf.position()];
			buf.get(result);
		}
		return result;
	}

	public static final byte getProtocolId(MerlinDataUpdate dataUpdate) {
		Class<? extends MerlinDataUpdate> class1 = dataUpdate.getClass();
		// The lookup uses the exact runtime class, and unboxing a missing id throws
		// NullPointerException.
		Byte id = CLASS_TO_ID_MAP.get(class1);
		return id;
	}
	
	public static MerlinDataUpdate decodePacket(byte[] data) {
		MerlinDataUpdate ret;
		
		ByteBuffer buffer = ByteBuffer.wrap(data, 0, data.length);
		if (isCrcOk(buffer)) {
			((Buffer) buffer).flip();

			ret = decodeMerlinUpdate(buffer);
		} else {
			log.warn("bad CRC, discard packet.");
			ret = null;
		}
		
		return ret;
	}

	private static MerlinDataUpdate decodeMerlinUpdate(ByteBuffer buffer) {
		MerlinDataUpdate ret;
		
		buffer.get(); // skip packet length byte
		// read protocol id
		byte type = buffer.get();

		try {
			// An unknown type id yields null here, and the NullPointerException is caught like a
			// failing newInstance, so the method returns null.
			ret = ID_TO_CLASS_MAP.get(type).newInstance();
			ret.initFromBuffer(buffer);
		} catch (Exception e) {
			log.error("could not create class object for network input, type="+type, e);
			ret = null;
		}

		return ret;
	}

	private static boolean isCrcOk(ByteBuffer buffer) {
		final int limit = buffer.limit();
		// For a 14-byte packet the CRC covers bytes 0 to 13 minus four, i.e. 0 to 9, and getInt
		// then reads bytes 10 to 13; arrays shorter than four bytes make the limit call throw.
		final int crcOffset4Byte = limit - 4;

		// set the limit to exclude the the CRC field
		((Buffer) buffer).limit(crcOffset4Byte);

		int crc = computeCrc(buffer);
		((Buffer) buffer).limit(limit);
		int dataCrc = buffer.getInt();

		final boolean crcOk = crc == dataCrc;

		return crcOk;
	}

	/**
	 * computes the CRC over the byte buffer (between position and limit). note that position of the buffer is advanced to
	 * limit.
	 */
	private static int computeCrc(final ByteBuffer buffer) {
		CRC32 crc = new CRC32();
		byte[] data = new byte[buffer.limit() - buffer.position()];
		buffer.get(data);
		crc.update(data);
		// CRC32 values fit in 32 bits, so the cast to int keeps every bit.
		return (int) crc.getValue();
	}
}
