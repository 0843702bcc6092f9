/*
 * Tests DbDownloader against loopback servers: MockWebServer for HTTP, FakeFtpServer for FTP. Each
 * download is triggered through BELTAVIOBackend, by a DownloadAction or by a scanned QR code
 * result. runDownloader then takes the activity the host was asked to start and runs it under
 * Robolectric. Successful downloads must land in the external database folder with a RESULT_OK
 * intent and leave incomplete_downloads empty. Failures must show a dialog, cancel and leave no
 * file behind.
 */
package com.beltavio.android.backend.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.beltavio.android.backend.BackendTestHost;
import com.beltavio.android.backend.backendAccess.BELTAVIOBackend;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockftpserver.core.command.Command;
import org.mockftpserver.core.session.Session;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.command.AbstractFakeCommandHandler;
import org.mockftpserver.fake.filesystem.DirectoryEntry;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.FileSystemEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Databases downloaded by link, by QR code and from the launcher configuration, over HTTP and FTP on loopback. */
@RunWith(RobolectricTestRunner.class)
public class DbDownloaderTest {

    private static final byte[] DB_CONTENT = "database content".getBytes(StandardCharsets.UTF_8);

    private MockWebServer http;
    private Activity host;

    @Before
    public void setUp() throws Exception {
        host = BackendTestHost.start();
        http = new MockWebServer();
        http.start(0);
    }

    @After
    public void tearDown() throws Exception {
        http.shutdown();
    }

    /** Runs the DbDownloader that the host was asked to start, until it finishes. */
    private DbDownloader runDownloader() throws Exception {
        // The backend starts the downloader for a result, so the intent and request code are taken
        // from the host's started-for-result queue.
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(DbDownloader.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(BELTAVIOBackend.DB_DOWNLOADER_ACTIVITY, started.requestCode);
        // setup() drives the activity through create, start and resume, which starts the download
        // or its dialogs.
        final DbDownloader downloader = Robolectric.buildActivity(DbDownloader.class, started.intent).setup().get();
        return downloader;
    }

    private static void waitUntilFinished(final DbDownloader downloader) throws Exception {
        // A failed download shows an error dialog instead of finishing, so either one ends the
        // wait.
        BackendTestHost.waitFor(() -> downloader.isFinishing() || ShadowDialog.getLatestDialog() != null);
    }

    @Test
    public void downloadByLinkStoresTheDatabase() throws Exception {
        http.enqueue(new MockResponse().setBody(new Buffer().write(DB_CONTENT))
                .setHeader("Last-Modified", "Mon, 01 Jan 2024 10:00:00 GMT"));
        String link = http.url("/apps/museum.h2.db").toString();
        new BELTAVIOBackend.DownloadAction(link, null, null, "Museum").run(null);

        DbDownloader downloader = runDownloader();
        waitUntilFinished(downloader);

        assertTrue(downloader.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(downloader).getResultCode());
        Intent result = shadowOf(downloader).getResultIntent();
        // The stored file name is the last segment of the link's path.
        assertEquals("museum.h2.db", result.getStringExtra(DbDownloader.DOWNLOAD_FILENAME));
        assertEquals("Mon, 01 Jan 2024 10:00:00 GMT", result.getStringExtra(DbDownloader.DOWNLOAD_HTTP_LAST_MODIFIED));
        File stored = new File(BELTAVIOBackend.getExternalDbFolder(false), "museum.h2.db");
        assertArrayEquals(DB_CONTENT, Files.readAllBytes(stored.toPath()));
        // Partial data goes to incomplete_downloads during the transfer; after success nothing may
        // remain there.
        assertEquals(0, new File(stored.getParentFile(), "incomplete_downloads").list().length);
    }

    @Test
    public void missingFileOnServerReportsItAndKeepsNothing() throws Exception {
        http.enqueue(new MockResponse().setResponseCode(404));
        new BELTAVIOBackend.DownloadAction(http.url("/apps/gone.h2.db").toString(), null, null, null).run(null);

        DbDownloader downloader = runDownloader();
        waitUntilFinished(downloader);

        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        // The message names the file taken from the requested path.
        assertTrue(shadowOf(error).getMessage().toString().contains("File not found on the server (gone.h2.db)"));
        error.dismiss();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(downloader).getResultCode());
        File folder = BELTAVIOBackend.getExternalDbFolder(false);
        assertFalse(new File(folder, "gone.h2.db").exists());
        assertEquals(0, new File(folder, "incomplete_downloads").list().length);
    }

    @Test
    public void aFileNameLeavingTheSaveFolderIsRefused() throws Exception {
        FakeFtpServer ftp = startFtpServer();
        try {
            // The file field tries to climb two folders above the save folder.
            Intent scan = new Intent().putExtra("SCAN_RESULT", "db:server=127.0.0.1,port=" + ftp.getServerControlPort()
                    + ",folder=/dbs,file=../../tour.h2.db,user=guide,pass=secret");
            new BELTAVIOBackend().onActivityResult(BELTAVIOBackend.IMAGE_CODE_READER_ACTIVITY, Activity.RESULT_OK, scan);

            DbDownloader downloader = runDownloader();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Running the main looper lets the dialog posted after the click appear.
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog refused = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(shadowOf(refused).getMessage().toString().contains("Incomplete download settings"));
            refused.dismiss();
            assertEquals(Activity.RESULT_CANCELED, shadowOf(downloader).getResultCode());
            // Two levels above the save folder is where "../../tour.h2.db" would resolve; no file
            // may appear there.
            assertFalse(new File(BELTAVIOBackend.getExternalDbFolder(false).getParentFile().getParentFile(), "tour.h2.db").exists());
        } finally {
            ftp.stop();
        }
    }

    @Test
    public void downloadByQrCodeOverFtpAsksForThePasswordAndKeepsIt() throws Exception {
        FakeFtpServer ftp = startFtpServer();
        try {
            // The scanned text names server, port, folder, file and user but no password, so the
            // downloader must ask for one.
            Intent scan = new Intent().putExtra("SCAN_RESULT", "db:server=127.0.0.1,port=" + ftp.getServerControlPort()
                    + ",folder=/dbs,file=tour.h2.db,user=guide");
            new BELTAVIOBackend().onActivityResult(BELTAVIOBackend.IMAGE_CODE_READER_ACTIVITY, Activity.RESULT_OK, scan);

            DbDownloader downloader = runDownloader();
            AlertDialog passwordPrompt = (AlertDialog) ShadowDialog.getLatestDialog();
            // The prompt's content view is the password field.
            EditText password = (EditText) shadowOf(passwordPrompt).getView();
            password.setText("secret");
            passwordPrompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            BackendTestHost.waitFor(downloader::isFinishing);

            assertEquals(Activity.RESULT_OK, shadowOf(downloader).getResultCode());
            File stored = new File(BELTAVIOBackend.getExternalDbFolder(false), "tour.h2.db");
            assertArrayEquals(DB_CONTENT, Files.readAllBytes(stored.toPath()));
            Preferences prefs = AndroidTaskProvider.getPreferences();
            // Login and password are kept in the preferences after a successful download.
            assertEquals("guide", prefs.getString(Preferences.Keys.SERVER_LOGIN, null));
            assertEquals("secret", prefs.getString(Preferences.Keys.SERVER_PASSWORD, null));
        } finally {
            ftp.stop();
        }
    }

    @Test
    public void aQrCodeWithoutAUserStillAsksForThePassword() throws Exception {
        // Port 21 has no server in this test; the prompt is only checked, never confirmed.
        Intent scan = new Intent().putExtra("SCAN_RESULT", "db:server=127.0.0.1,port=21,folder=/dbs,file=tour.h2.db");
        new BELTAVIOBackend().onActivityResult(BELTAVIOBackend.IMAGE_CODE_READER_ACTIVITY, Activity.RESULT_OK, scan);

        runDownloader();
        AlertDialog passwordPrompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(passwordPrompt.isShowing());
        assertTrue(shadowOf(passwordPrompt).getView() instanceof EditText);
    }

    private static FakeFtpServer startFtpServer() {
        UnixFakeFileSystem files = new UnixFakeFileSystem();
        files.add(new DirectoryEntry("/dbs"));
        files.add(new FileEntry("/dbs/tour.h2.db", new String(DB_CONTENT, StandardCharsets.UTF_8)));
        FakeFtpServer server = new FakeFtpServer();
        // Port 0 lets the server bind any free port; getServerControlPort gives the real one after
        // start.
        server.setServerControlPort(0);
        server.addUserAccount(new UserAccount("guide", "secret", "/"));
        server.setFileSystem(files);
        // the fake server lacks SIZE, which the download asks first
        server.setCommandHandler("SIZE", new AbstractFakeCommandHandler() {
            @Override
            protected void handle(Command command, Session session) {
                verifyLoggedIn(session);
                FileSystemEntry entry = getFileSystem().getEntry(getRealPath(session, command.getRequiredParameter(0)));
                // FTP reply 213 carries the file size, and 550 reports that the file does not
                // exist.
                session.sendReply(entry == null ? 550 : 213, entry == null ? "no such file" : Long.toString(entry.getSize()));
            }
        });
        server.start();
        return server;
    }
}
