/*
 * Checks that HTTPPostSendingThread posts a PositionTrack as XML to a MockWebServer, leaving out
 * positions without a global coordinate and sending the last position again. Each test first sets
 * the General prefs, since the user label in the body comes from them. The sender is shut down
 * before the server.
 */
package at.ixdavan.bauinf.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import at.ixdavan.bauinf.position.PositionTrack;
import at.ixdavan.bauinf.sensor.TimestampedPosition;
import at.ixdavan.bauinf.utils.Coordinate;
import at.ixdavan.bauinf.utils.Prefs;
import at.ixdavan.bauinf.utils.PrefsRepository;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/** A track's positions are posted as XML to an HTTP server on loopback. */
public class HTTPPostSendingThreadTest {

	private MockWebServer server;
	private HTTPPostSendingThread sender;

	@Before
	public void startServer() throws Exception {
		Properties props = new Properties();
		props.put("lobster_user_label", "tester");
		PrefsRepository.putPrefs(PrefsRepository.GENERAL, new Prefs(props));
		server = new MockWebServer();
		// Port 0 picks a free port; server.url then gives the address the sender posts to.
		server.start(InetAddress.getByName("127.0.0.1"), 0);
	}

	@After
	public void stop() throws Exception {
		// The sender may be null if a test failed before creating it.
		if (sender != null)
			sender.shutdown();
		server.shutdown();
	}

	private RecordedRequest nextPost() throws InterruptedException {
		// takeRequest returns null after 10 seconds, which fails the test instead of hanging it.
		RecordedRequest request = server.takeRequest(10, TimeUnit.SECONDS);
		assertNotNull("nothing posted", request);
		assertEquals("POST", request.getMethod());
		return request;
	}

	private static int count(String text, String part) {
		// Counts occurrences by splitting, and limit -1 keeps trailing empty pieces; e.g.
		// "<position a/><position b/>" split on "<position " gives three pieces, so the count is
		// 2.
		return text.split(part, -1).length - 1;
	}

	/** Positions without a global fix are left out; the last one is sent again while nothing moves. */
	@Test
	public void postsTrackPositionsAndResendsTheLast() throws Exception {
		// Three responses are queued, enough for the first post, the resend and one more.
		for (int i = 0; i < 3; i++)
			server.enqueue(new MockResponse().setResponseCode(200));
		UUID device = UUID.randomUUID();
		// No Coordinate, so this position has no global fix and must not appear in the body.
		TimestampedPosition noFix = new TimestampedPosition(1.0, 1, 2, 0);
		// Time 2.5 is expected as time="2500" in the body, i.e. in milliseconds.
		TimestampedPosition fix = new TimestampedPosition(2.5, 1, 2, 0, new Coordinate(47.07, 15.44, 350.0));
		PositionTrack track = new PositionTrack(Arrays.asList(noFix, fix), device, "local");

		// No start call follows, so the constructor is expected to begin posting.
		sender = new HTTPPostSendingThread(track, server.url("/positions").url());

		String body = nextPost().getBody().readUtf8();
		assertEquals(1, count(body, "<position "));
		assertTrue(body, body.contains("user=\"" + device + "\""));
		assertTrue(body, body.contains("time=\"2500\""));
		assertTrue(body, body.contains("lat=\"47.07\""));
		assertTrue(body, body.contains("userLabel=\"tester\""));

		String resent = nextPost().getBody().readUtf8();
		// The resend keeps the coordinate but carries a time other than 2500.
		assertTrue(resent, resent.contains("lat=\"47.07\"") && !resent.contains("time=\"2500\""));
	}
}
