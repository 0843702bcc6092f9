/*
 * Round-trips every DataUpdate type through Protocol.serialize and Protocol.readDataFromBuffer.
 * The stream is fed in slices of 7 bytes, so frames are cut across calls and the decoder must keep
 * partial frames between them. A second test sends a frame with an impossible length and then a
 * valid heartbeat, to show that the decoder recovers. The updates rely on the General prefs and on
 * the local id in CompCtrl being set before serialising.
 */
package at.ixdavan.bauinf.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import at.ixdavan.bauinf.message.Message;
import at.ixdavan.bauinf.message.MessageObject;
import at.ixdavan.bauinf.sensor.TimestampedPosition;
import at.ixdavan.bauinf.sync.update.ByteArrayUpdate;
import at.ixdavan.bauinf.sync.update.DataUpdate;
import at.ixdavan.bauinf.sync.update.Heartbeat;
import at.ixdavan.bauinf.sync.update.LatLonPositionUpdate;
import at.ixdavan.bauinf.sync.update.LatLonTimePositionQuery2dEnvelope;
import at.ixdavan.bauinf.sync.update.LatLonTimePositionResponseEnvelope;
import at.ixdavan.bauinf.sync.update.MaxPositionsLimitResponse;
import at.ixdavan.bauinf.sync.update.MessageUpdate;
import at.ixdavan.bauinf.sync.update.SimplePositionUpdate;
import at.ixdavan.bauinf.sync.update.UtmPositionUpdate;
import at.ixdavan.bauinf.sync.update.WrappedMerlinUpdate;
import at.ixdavan.bauinf.sync.update.merlin.DeviceRegistration;
import at.ixdavan.bauinf.utils.CompCtrl;
import at.ixdavan.bauinf.utils.Coordinate;
import at.ixdavan.bauinf.utils.Prefs;
import at.ixdavan.bauinf.utils.PrefsRepository;

import com.beltavio.db.query.LatLonTimePositionQuery2d;
import com.beltavio.db.query.LatLonTimePositionResponse;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import org.junit.BeforeClass;
import org.junit.Test;

/** The peers' wire format: length, type id, device id, payload. */
public class ProtocolTest {

	private final UUID id = UUID.randomUUID();

	@BeforeClass
	public static void setPrefs() {
		// position updates read their time resolution from the settings
		PrefsRepository.putPrefs(PrefsRepository.GENERAL, new Prefs(new Properties()));
	}

	private List<DataUpdate> updates() {
		Coordinate global = new Coordinate(47.07, 15.44, 350.0);
		LatLonTimePositionQuery2d query = new LatLonTimePositionQuery2d(7);
		query.setMinLatLon(new Coordinate(47.0, 15.0));
		query.setMaxLatLon(new Coordinate(48.0, 16.0));
		// A window of 60 seconds.
		query.setStartTime(new Date(1000000000000L));
		query.setEndTime(new Date(1000000060000L));
		query.setMaxPositions(100);
		query.setSelectionStrategy(LatLonTimePositionQuery2d.SelectionStrategy.MOST_UP_TO_DATE_POSITION_PER_IDENTITY_NEWEST_FIRST);
		// 3 sets both flag bits, so both query flags cross the wire.
		query.setFlags(BigInteger.valueOf(3));
		// One instance of each update type, including the query, its response and the position
		// limit message.
		return Arrays.<DataUpdate>asList(
				new SimplePositionUpdate(id, new TimestampedPosition(1.5, 1, 2, 3)),
				new LatLonPositionUpdate(id, 2.0, global),
				new UtmPositionUpdate(id, new TimestampedPosition(3.0, 0, 0, 0, global)),
				new Heartbeat(id),
				new ByteArrayUpdate(id, new byte[] { 1, 2, 3 }),
				new MessageUpdate(new Message(Message.MessageType.OBSERVATION, id, 1234L, global, MessageObject.TRUCK)),
				new WrappedMerlinUpdate(id, new DeviceRegistration(id)),
				new LatLonTimePositionQuery2dEnvelope(id, query),
				new LatLonTimePositionResponseEnvelope(id, new LatLonTimePositionResponse(7, 42)),
				new MaxPositionsLimitResponse(100));
	}

	/** Every update type comes back equal, also when the stream arrives in pieces. */
	@Test
	public void decodesEachUpdateTypeFromPieces() {
		// Makes the id used by all updates the local id before serialising.
		CompCtrl.setLocalId(id);
		List<DataUpdate> sent = updates();
		// 10000 bytes leaves room for all frames; flip then makes them readable from the start.
		ByteBuffer stream = ByteBuffer.allocate(10000);
		for (DataUpdate u : sent)
			stream.put(Protocol.serialize(u));
		stream.flip();

		Protocol protocol = new Protocol();
		List<DataUpdate> received = new ArrayList<DataUpdate>();
		while (stream.hasRemaining()) {
			// slice shares the stream's content from its current position; the limit cuts it to at
			// most 7 bytes, and the stream advances by the same amount, so a 30-byte frame spans
			// five calls and is decoded only on the last.
			ByteBuffer piece = stream.slice();
			piece.limit(Math.min(7, piece.remaining()));
			stream.position(stream.position() + piece.limit());
			// Each call returns only the updates completed by this piece, possibly none.
			received.addAll(protocol.readDataFromBuffer(piece));
		}
		// List equality also checks the order of the decoded updates.
		assertEquals(sent, received);
		// After the last piece, no partial frame may be left in the decoder.
		assertTrue(!protocol.containsIncompleteUpdate());
	}

	/** A frame with an impossible length is dropped, and the next frame is read again. */
	@Test
	public void dropsBrokenFrames() {
		Protocol protocol = new Protocol();
		ByteBuffer broken = ByteBuffer.allocate(8);
		// Two ints, 8 bytes in all, forming a frame header whose length the decoder rejects.
		broken.putInt(3).putInt(1).flip();
		assertEquals(0, protocol.readDataFromBuffer(broken).size());
		Heartbeat hb = new Heartbeat(id);
		// The same Protocol instance decodes the next valid frame, so the broken one left nothing
		// behind.
		assertEquals(Arrays.asList(hb), protocol.readDataFromBuffer(Protocol.serialize(hb)));
	}
}
