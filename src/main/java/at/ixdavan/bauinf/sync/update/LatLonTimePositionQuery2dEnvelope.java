/*
 * Encodes a position query as a fixed 35-byte payload: query id, the min and max corners as float
 * lat/lon, start and end time in seconds, position limit, selection strategy and flags.
 * initFromBufferInternal reads the fields in exactly the order toBufferInternal writes them, so
 * both must change together.
 */
package at.ixdavan.bauinf.sync.update;

import at.ixdavan.bauinf.utils.CompCtrl;
import at.ixdavan.bauinf.utils.Coordinate;
import at.ixdavan.bauinf.utils.UnsignedNumbers;

import com.beltavio.db.query.LatLonTimePositionQuery2d;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.sql.Date;
import java.util.UUID;

/**
 * Wraps a {@link LatLonTimePositionQuery2d} to be sent over the network (the
 * data update system).
 */
public class LatLonTimePositionQuery2dEnvelope extends DataUpdate {
	
	// query id, 4 floats, start, end, max positions, strategy, flags
	private static final int BUFFER_SIZE = 4 + 4 * 4 + 4 + 4 + 4 + 1 + 2;
	private LatLonTimePositionQuery2d query;

	public LatLonTimePositionQuery2dEnvelope() {		
	}
	
	public LatLonTimePositionQuery2dEnvelope(UUID deviceId, LatLonTimePositionQuery2d query_) {
		super(deviceId);
		query = query_;
	}
	
	public LatLonTimePositionQuery2d getQuery() {
		return query;
	}

	@Override
	public void initFromBufferInternal(ByteBuffer buffer) {
		query = new LatLonTimePositionQuery2d(buffer.getInt());
		// Java evaluates arguments left to right, so the first float is latitude and the second
		// longitude, matching the write order.
		Coordinate latLon = new Coordinate(buffer.getFloat(), buffer.getFloat());
		query.setMinLatLon(latLon);
		latLon = new Coordinate(buffer.getFloat(), buffer.getFloat());
		query.setMaxLatLon(latLon);
		
		// Times arrive as seconds and are converted to milliseconds for the Date.
		long time = UnsignedNumbers.getUnsignedInt(buffer);
		query.setStartTime(new Date(CompCtrl.secToMillis(time)));
		time = UnsignedNumbers.getUnsignedInt(buffer);
		query.setEndTime(new Date(CompCtrl.secToMillis(time)));
		query.setMaxPositions(buffer.getInt());
		
		LatLonTimePositionQuery2d.SelectionStrategy s = LatLonTimePositionQuery2d.SelectionStrategy.fromValue(UnsignedNumbers.getUnsignedByte(buffer));
		query.setSelectionStrategy(s);
		
		// Flags are read as an unsigned short and widened into a BigInteger.
		BigInteger t = BigInteger.valueOf(UnsignedNumbers.getUnsignedShort(buffer));
		query.setFlags(t);
	}

	@Override
	public ByteBuffer toBufferInternal(ByteBuffer buffer) {
		buffer.putInt(query.getQueryId());

		Coordinate c = query.getMinLatLon();
		// Narrowing to float keeps about 7 significant digits; near 48 degrees the step between
		// floats is 2^-18, about 3.8e-6 degrees.
		buffer.putFloat((float) c.getLatitude());
		buffer.putFloat((float) c.getLongitude());
		c = query.getMaxLatLon();
		buffer.putFloat((float) c.getLatitude());
		buffer.putFloat((float) c.getLongitude());

		// Milliseconds are turned into seconds before the four-byte unsigned write.
		UnsignedNumbers.putUnsignedInt(buffer, (long) CompCtrl.millisToSec(query.getStartTime().getTime()));
		UnsignedNumbers.putUnsignedInt(buffer, (long) CompCtrl.millisToSec(query.getEndTime().getTime()));
		
		buffer.putInt(query.getMaxPositions());
		
		UnsignedNumbers.putUnsignedByte(buffer, query.getSelectionStrategy().getValue());
		
		// intValue keeps only the low 32 bits of the BigInteger, and just 2 bytes are reserved for
		// flags.
		UnsignedNumbers.putUnsignedShort(buffer, query.getFlags().intValue());
		
		return buffer;
	}

	@Override
	protected boolean equalsInternal(DataUpdate obj) {
		if (obj instanceof LatLonTimePositionQuery2dEnvelope) {
			final LatLonTimePositionQuery2dEnvelope other = (LatLonTimePositionQuery2dEnvelope) obj;
			return query.equals(other.query);
		}
		return false;
	}

	@Override
	protected int hashCodeInternal() {
		return query.hashCode();
	}

	@Override
	public String toString() {
		return query.toString();
	}

	@Override
	public int getNeededBufferCapacitiyInternal() {
		return BUFFER_SIZE;
	}
}
