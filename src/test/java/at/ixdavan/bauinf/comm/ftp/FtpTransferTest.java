/*
 * Runs FtpConnectioHandler and FTPTransfer against a FakeFtpServer on a free loopback port. Its
 * in-memory Unix file system holds /dbs/a.h2.db, and its one account has /dbs as its home.
 * Transfers finish asynchronously, so the Result listener records the outcome and a latch lets the
 * test wait for it. Downloads start from a QR-style string that the handler decodes, and uploads
 * are checked by reading the fake file system directly.
 */
package at.ixdavan.bauinf.comm.ftp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import at.ixdavan.bauinf.comm.FTPTransfer;
import at.ixdavan.bauinf.comm.FileTransferHandler;
import at.ixdavan.bauinf.comm.FileTransferListener;
import at.ixdavan.bauinf.utils.Prefs;
import at.ixdavan.bauinf.utils.PrefsRepository;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mockftpserver.core.command.Command;
import org.mockftpserver.core.session.Session;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.DirectoryEntry;
import org.mockftpserver.fake.command.AbstractFakeCommandHandler;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.FileSystemEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;

/** Database files fetched and sent over FTP, against an FTP server on loopback. */
public class FtpTransferTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private FakeFtpServer server;
	private UnixFakeFileSystem files;
	private int port;

	@Before
	public void startServer() {
		// Empty General prefs, so the handlers see only default settings.
		PrefsRepository.putPrefs(PrefsRepository.GENERAL, new Prefs(new Properties()));
		files = new UnixFakeFileSystem();
		files.add(new DirectoryEntry("/dbs"));
		files.add(new FileEntry("/dbs/a.h2.db", "database content"));
		server = new FakeFtpServer();
		// Port 0 picks a free port; the real one is read after start.
		server.setServerControlPort(0);
		server.addUserAccount(new UserAccount("user", "secret", "/dbs"));
		server.setFileSystem(files);
		// the fake server lacks SIZE, which the handler asks before a download
		server.setCommandHandler("SIZE", new AbstractFakeCommandHandler() {
			@Override
			protected void handle(Command command, Session session) {
				verifyLoggedIn(session);
				// The path is resolved against the session's current directory; a missing entry or
				// a directory gets 550, and a file gets 213 with its byte count.
				FileSystemEntry entry = getFileSystem().getEntry(getRealPath(session, command.getRequiredParameter(0)));
				if (entry == null || entry.isDirectory())
					session.sendReply(550, "no such file");
				else
					session.sendReply(213, Long.toString(entry.getSize()));
			}
		});
		server.start();
		port = server.getServerControlPort();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Records the code that a transfer finished with. */
	private static class Result extends FileTransferListener.FileTransferAdapter {
		final CountDownLatch done = new CountDownLatch(1);
		/**
		 * Stays -1 until finished is called.
		 */
		int code = -1;

		@Override
		public void finished(boolean success, int errorCode) {
			// Folds success into the value: a success reports its code as it is, while a failure
			// with code 2 becomes -102, which the tests compare as -100 - code.
			code = success ? errorCode : -100 - errorCode;
			done.countDown();
		}

		int await() throws InterruptedException {
			// Fails after 20 seconds rather than waiting forever.
			assertTrue("transfer did not finish", done.await(20, TimeUnit.SECONDS));
			return code;
		}
	}

	private String qr(String user, String pass, String folder, String file) {
		// Comma-separated key=value pairs after the db: prefix, which decodeDownloadInfoString
		// turns back into an FtpDownloadInfo.
		return "db:server=127.0.0.1,port=" + port + ",user=" + user + ",pass=" + pass + ",folder=" + folder + ",file=" + file;
	}

	private int download(String qr, File target) throws Exception {
		FtpDownloadInfo info = FtpConnectioHandler.decodeDownloadInfoString(qr);
		Result result = new Result();
		// downloadFile must return true on start even for the failing cases; the outcome arrives
		// later through the listener.
		assertTrue(new FtpConnectioHandler(info).downloadFile(info.getFileName(), target, result));
		return result.await();
	}

	/** The QR string names server, login, folder and file; the file is downloaded. */
	@Test
	public void downloadsFileNamedByQrString() throws Exception {
		File target = new File(tmp.getRoot(), "a.h2.db");
		assertEquals(FileTransferHandler.NO_ERR, download(qr("user", "secret", "/dbs", "a.h2.db"), target));
		assertEquals("database content", new String(Files.readAllBytes(target.toPath()), "UTF-8"));
	}

	/** Each failing step reports its own error code. */
	@Test
	public void reportsFailedSteps() throws Exception {
		File target = new File(tmp.getRoot(), "x");
		// A wrong password fails at login.
		assertEquals(-100 - FileTransferHandler.ERR_WRONG_LOGIN, download(qr("user", "wrong", "/dbs", "a.h2.db"), target));
		// A missing folder fails when the working directory is set.
		assertEquals(-100 - FileTransferHandler.ERR_SET_WORK_DIR, download(qr("user", "secret", "/none", "a.h2.db"), target));
		// A missing file fails with file not found, which relies on the SIZE handler answering
		// 550.
		assertEquals(-100 - FileTransferHandler.ERR_FILE_NOT_FOUND, download(qr("user", "secret", "/dbs", "b.h2.db"), target));
		// A port that was free a moment ago and is now closed makes the connection itself fail.
		ServerSocket s = new ServerSocket(0);
		int closedPort = s.getLocalPort();
		s.close();
		port = closedPort;
		assertEquals(-100 - FileTransferHandler.ERR_NO_CON, download(qr("user", "secret", "/dbs", "a.h2.db"), target));
	}

	private File localFile(String name, String content) throws Exception {
		File f = tmp.newFile(name);
		FileWriter w = new FileWriter(f);
		w.write(content);
		w.close();
		return f;
	}

	private String remoteContent(String path) throws Exception {
		// Reads the uploaded bytes straight from the fake file system.
		InputStream in = ((FileEntry) files.getEntry(path)).createInputStream();
		String text = new String(in.readAllBytes(), "UTF-8");
		in.close();
		return text;
	}

	/** An upload replaces the remote file, and the handler gives the QR string to fetch it. */
	@Test
	public void uploadsFileAndCreatesItsQrString() throws Exception {
		// Host, port, folder and login are given directly here, not decoded from a string.
		FtpConnectioHandler handler = new FtpConnectioHandler("127.0.0.1", port, "/dbs", "user", "secret");
		Result result = new Result();
		assertTrue(handler.uploadFile(localFile("a.h2.db", "new content"), result));
		assertEquals(FileTransferHandler.NO_ERR, result.await());
		assertEquals("new content", remoteContent("/dbs/a.h2.db"));

		// The string made for the last uploaded file must decode back to the same server, port,
		// password, folder and file name.
		FtpDownloadInfo info = FtpConnectioHandler.decodeDownloadInfoString(handler.createDownloadInfoStringForLastFile(true));
		assertEquals("127.0.0.1", info.getFtpServer());
		assertEquals(port, info.getFtpPort());
		assertEquals("secret", info.getPassword());
		assertEquals("/dbs", info.getFolder());
		assertEquals("a.h2.db", info.getFileName());
	}

	/** The console ftp client puts a file; the port goes with the host, as its command line takes it. */
	@Test
	public void consoleClientUploadsFile() throws Exception {
		File file = localFile("track.txt", "positions");
		// Host and port go in one space-separated string.
		assertTrue(new FTPTransfer("127.0.0.1 " + port, "user", "secret").transferFile(file));
		assertEquals("positions", remoteContent("/dbs/track.txt"));
	}
}
