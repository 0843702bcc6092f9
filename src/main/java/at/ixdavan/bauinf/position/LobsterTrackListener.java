package at.ixdavan.bauinf.position;

import at.ixdavan.bauinf.comm.HTTPPostSendingThread;
import at.ixdavan.bauinf.utils.CompCtrl;
import at.ixdavan.bauinf.utils.Prefs;
import at.ixdavan.bauinf.utils.PrefsRepository;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.UUID;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;

/**
 * Listener for {@link TrackRepository} which uses {@link HTTPPostSendingThread} to send track data to a pose server.
 * The server URL must be specified in the {@link PrefsRepository general} settings with key {@value #LOBSTER_SERVER_URL},
 * if a url was specified but the conversion to {@link URL} fails then the parsing error is logged, but no exception
 * is raised.
 *
 * You can use {@link #isConfigurationValid()} to check if position tracks will be sent to a server.
 *
 * Only the first call to {@link #trackAdded(PositionTrack)} with a track of the local device starts the sending;
 * further such calls are silently ignored until {@link #shutdownHttpPosting()} has been called.
 *
 * @see HTTPPostSendingThread
 */
public class LobsterTrackListener implements TrackRepositoryListener {

    private static final String LOBSTER_SERVER_URL = "lobster_server_url";

    private static final Logger log = Logger.getLogger(LobsterTrackListener.class);

    private HTTPPostSendingThread httpPosting = null;

    private final URL url;

    public LobsterTrackListener() {
        URL serverURL = null;
        Prefs generalPrefs = PrefsRepository.getPrefs("General");
        // A key that is missing or cannot be parsed leaves url null, so isConfigurationValid
        // returns false and trackAdded never starts sending.
        if (generalPrefs.isKeyAvailable(LOBSTER_SERVER_URL)) {
            String url = generalPrefs.get(LOBSTER_SERVER_URL, "127.0.0.1");
            try {
                serverURL = new URL(url);
            } catch (MalformedURLException e) {
                log.error("invalid URL to server: " + url, e);
            }
        } else {
            log.error("missing parameter: " + LOBSTER_SERVER_URL);
        }
        url = serverURL;
    }

    public boolean isConfigurationValid() {
        return url != null;
    }

    @Override
    public void trackAdded(PositionTrack track) {
        final UUID localDeviceId = CompCtrl.getLocalId();
        // Only the first local track with a valid configuration starts sending; a failed setup
        // leaves httpPosting null, so the next local track tries again.
        if (httpPosting == null && track.getDeviceId().equals(localDeviceId) && isConfigurationValid()) {
            try {
                httpPosting = new HTTPPostSendingThread(track, url);
            } catch (ParserConfigurationException e) {
                log.error("could not setup position sending to " + url, e);
            }

        }
    }

    /**
     * Shutdown the used {@link HTTPPostSendingThread} and dereference it afterwards. Multiple calls to this method have
     * no effect, a shutdown is only done once. A new sending thread is started by a further
     * {@link #trackAdded(PositionTrack)} call.
     */
    public void shutdownHttpPosting() {
        if (httpPosting != null) {
            // Clearing the field after shutdown lets a later local trackAdded start a fresh
            // sending thread.
            httpPosting.shutdown();
            httpPosting = null;
        }
    }
}
