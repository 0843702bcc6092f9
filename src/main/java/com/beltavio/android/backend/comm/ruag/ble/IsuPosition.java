package com.beltavio.android.backend.comm.ruag.ble;

import at.ixdavan.bauinf.model.ips.LocalToWorldMapping;
import at.ixdavan.bauinf.sensor.TimestampedPosition;
import at.ixdavan.bauinf.utils.Coordinate;
import at.ixdavan.bauinf.utils.UnsignedNumbers;
import at.ixdavan.bauinf.utils.Vector3D;

import java.nio.ByteBuffer;

import org.apache.log4j.Logger;

/**
 * representation of user position used in BLE communication with ISU sensor.
 */
public class IsuPosition {
	private static final Logger log = Logger.getLogger(IsuPosition.class);

	/**
	 * Short payload: flags byte, zone byte and three 4-byte centimetre values, 1 + 1 + 12 = 14.
	 */
	private static final int SHORT_PAYLOAD_LENGTH = 14;
	/**
	 * Long payload adds a 4-byte unsigned timestamp after the flags byte: 14 + 4 = 18.
	 */
	private static final int LONG_PAYLOAD_LENGTH = 18;

	/**
	 * Low nibble of the flags byte holds the coordinate system, high nibble the height type.
	 */
	private static final byte COORD_SYSTEM_MASK = 0x0F;
	private static final byte HEIGHT_MASK = (byte) 0xF0;

	private static final byte ZONE_NUMBER_MASK = 0x7F;
	/**
	 * Top bit of the zone byte is the hemisphere; the low seven bits are the zone number.
	 */
	private static final int HEMISPHERE_MASK = 0x80;
	private static final int SOUTHERN_HEMISPHERE_FLAG = 0x00;
	private static final int NORTHERN_HEMISPHERE_FLAG = 0x80;

	/** timestamp of the position; negative if the position has no time. */
	private final long timestamp;
	/** the position as coordinate; only set if the coordinate system is UTM. */
	private final Coordinate coordinate;
	/** referenced byte-array where the ISU specified position is backed up. The syntax shall not be changed in between. */
	private final byte[] positionData = new byte[SHORT_PAYLOAD_LENGTH];
	/** the position in meters. Actually this value is only setup in case the coordinate system is not UTM (if UTM the position is taken directly from {@linkplain #coordinate}. */
	private final Vector3D nonUtmPosition;
	private final CoordSystem coordSystem;
	private final HeightType heightType;

	public IsuPosition(final Coordinate coordinate, final HeightType heightType) {
		// Copied so the altitude reset below does not change the caller's coordinate.
		this.coordinate = new Coordinate(coordinate);
		// a valid altitude of the coordinate is reset to zero before the position data is encoded
		if (this.coordinate.isAltitudeValid()) {
			this.coordinate.setAltitude(0);
		}
		// Positions built from a coordinate carry no time, so getBlePayload always sends the short
		// form for them.
		this.timestamp = -1;
		this.coordSystem = CoordSystem.UTM;
		this.heightType = heightType;
		// not used for UTM positions
		this.nonUtmPosition = null;
		initPositionData();
	}

	public IsuPosition(byte[] blePayload) {
		if (blePayload.length == LONG_PAYLOAD_LENGTH) {
			// The timestamp sits at bytes 1..4; positionData keeps the short layout, so the flags
			// byte is copied apart from the rest.
			this.timestamp = UnsignedNumbers.getUnsignedInt(ByteBuffer.wrap(blePayload, 1, 4));
			positionData[0] = blePayload[0];
			// Copies bytes 5..17 into positionData[1..13], dropping the timestamp.
			System.arraycopy(blePayload, 5, positionData, 1, positionData.length - 1);

		} else if (blePayload.length == SHORT_PAYLOAD_LENGTH) {
			this.timestamp = -1;
			System.arraycopy(blePayload, 0, positionData, 0, positionData.length);

		} else {
			throw new IllegalArgumentException("unknown payload size");
		}

		this.coordSystem = CoordSystem.fromFlags(positionData[0]);
		this.heightType = HeightType.fromFlags(positionData[0]);
		// A flags nibble with no matching enum value (for example coordinate system 0x3) is
		// rejected.
		if (coordSystem == null || heightType == null) {
			throw new IllegalArgumentException("illegal flag combination, flags=" + positionData[0]);
		}
		if (coordSystem == CoordSystem.UTM) {
			nonUtmPosition = null;
			coordinate = createCoordinate(positionData);
		} else {
			coordinate = null;
			nonUtmPosition = interpretRawCoordinates(positionData);
		}
	}

	/**
	 * returns the byte-array which is to be sent to ISU
	 *
	 * @return array containing the inner position of this position-object encoded for BLE
	 */
	public byte[] getBlePayload() {
		byte[] blePayload = null;
		// Payload length follows the timestamp: negative gives 14 bytes, otherwise 18 with the
		// timestamp inserted after the flags byte.
		if (timestamp < 0) {
			blePayload = new byte[SHORT_PAYLOAD_LENGTH];
			System.arraycopy(positionData, 0, blePayload, 0, SHORT_PAYLOAD_LENGTH);

		} else {
			blePayload = new byte[LONG_PAYLOAD_LENGTH];
			final ByteBuffer bb = ByteBuffer.wrap(blePayload);
			bb.put(positionData[0]);

			UnsignedNumbers.putUnsignedInt(bb, timestamp);
			bb.put(positionData, 1, positionData.length - 1);
		}
		return blePayload;
	}

	/**
	 * negative value means no time was set
	 */
	public long getTimestamp() {
		return timestamp;
	}

	public HeightType getHeightType() {
		return heightType;
	}

	public CoordSystem getCoordSystem() {
		return coordSystem;
	}

	public TimestampedPosition asTimestampedPosition(LocalToWorldMapping localToWorldMapping) {
		TimestampedPosition tsPos = null;
		// Positions without a timestamp are always discarded and null is returned.
		if (timestamp < 0) {
			log.error("no LocalToWorldMapping available, discard position");
		} else {
			Vector3D pos;
			Coordinate coord;
			if (coordSystem == CoordSystem.UTM) {
				coord = new Coordinate(coordinate);
				pos = localToWorldMapping.toLocal(coord);

			} else {
				pos = new Vector3D(nonUtmPosition);
				coord = localToWorldMapping.toGlobal(pos);
			}
			if (coord == null || pos == null) {
				log.error("global or local part of position has not been created, discard position");
			} else {
				tsPos = new TimestampedPosition(timestamp, pos);
				tsPos.setGlobal(coord);
			}
		}
		return tsPos;
	}

	/**
	 * use only in case {@link #coordSystem} is {@link CoordSystem#UTM}; otherwise {@code null}.
	 *
	 * @return a coordinate object sent to ISU or loaded from ISU
	 */
	public Coordinate getCoordinate() {
		return coordinate;
	}

	/**
	 * use if {@link #coordSystem} is not {@link CoordSystem#UTM}.
	 *
	 * @return a 3D vector object sent to ISU or loaded from ISU
	 */
	public Vector3D getNonUtmPosition() {
		return nonUtmPosition;
	}

	private void initPositionData() {
		final ByteBuffer bb = ByteBuffer.wrap(positionData);

		bb.put((byte) (coordSystem.flag & COORD_SYSTEM_MASK | heightType.flag & HEIGHT_MASK));

		// 0xFF is sent as zone byte for non-UTM systems.
		byte zoneByte = (byte) 0xFF;
		Vector3D nonUtmPosition = this.nonUtmPosition;
		if (coordSystem == CoordSystem.UTM) {
			zoneByte = coordinate.isSouthernHemisphere() ? (byte) SOUTHERN_HEMISPHERE_FLAG : (byte) NORTHERN_HEMISPHERE_FLAG;
			// Zone numbers above 127 lose their high bit to the mask, which would clash with the
			// hemisphere flag.
			zoneByte |= (byte) (coordinate.getZoneNumber() & ZONE_NUMBER_MASK);
			nonUtmPosition = new Vector3D(coordinate.getEasting(), coordinate.getNorthing(), coordinate.getAltitude());
		}

		bb.put(zoneByte);
		// Values are truncated toward zero: 1.239 m becomes 123 cm; more than about 21,474 km
		// overflows the int.
		bb.putInt(meterToCentimeter(nonUtmPosition.x));
		bb.putInt(meterToCentimeter(nonUtmPosition.y));
		bb.putInt(meterToCentimeter(nonUtmPosition.z));
	}

	private static Coordinate createCoordinate(byte[] posData) {
		final Vector3D candidatePos = interpretRawCoordinates(posData);
		byte zoneNr = ZONE_NUMBER_MASK;
		zoneNr &= posData[1];
		// Masked to seven bits, so the zone number is always 0..127.
		final int zoneNumber = (zoneNr & 0xFF);
		boolean isSouthern = (posData[1] & NORTHERN_HEMISPHERE_FLAG) == SOUTHERN_HEMISPHERE_FLAG;
		return new Coordinate(candidatePos.x, candidatePos.y, isSouthern, zoneNumber, candidatePos.z);
	}

	private static Vector3D interpretRawCoordinates(byte[] posData) {
		// Skips the flags and zone bytes; reads three big-endian ints from offsets 2, 6 and 10.
		final ByteBuffer bb = ByteBuffer.wrap(posData, 2, posData.length - 2);
		final double x = centimeterToMeter(bb.getInt());
		final double y = centimeterToMeter(bb.getInt());
		final double z = centimeterToMeter(bb.getInt());
		return new Vector3D(x, y, z);
	}

	private final static double centimeterToMeter(int cm) {
		// Example: 12345 cm gives 123.45 m.
		return cm / 100.0;
	}

	private final static int meterToCentimeter(double m) {
		// The cast drops the fraction: -0.019 m becomes -1 cm, not -2.
		return (int) (100.0 * m);
	}

	public enum CoordSystem {
		UTM(0x0),
		USER_DEFINED(0x1),
		RELATIVE(0x2);

		final byte flag;

		CoordSystem(int flag) {
			this.flag = (byte) flag;
		}

		/**
		 * Returns null when the low nibble matches no system; callers must check.
		 */
		public static CoordSystem fromFlags(byte data) {
			for (CoordSystem cs : CoordSystem.values()) {
				if ((data & COORD_SYSTEM_MASK) == cs.flag) {
					return cs;
				}
			}
			return null;
		}
	}

	public enum HeightType {
		REFERENCED(0x00),
		RELATIVE(0x10);

		final byte flag;

		HeightType(int flag) {
			this.flag = (byte) flag;
		}

		/**
		 * Only 0x00 and 0x10 are known in the high nibble; any other value gives null.
		 */
		public static HeightType fromFlags(byte data) {
			for (HeightType ht : HeightType.values()) {
				if ((data & HEIGHT_MASK) == ht.flag) {
					return ht;
				}
			}
			return null;
		}
	}
}
