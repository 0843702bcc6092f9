package at.ixdavan.bauinf.db;

import java.util.UUID;

/**
 * The server peer of PeerSyncTest, run in a JVM of its own (CadmsDB is one per JVM): opens the
 * database in args[0] with its ConnectionController on the ports args[1] and args[2], fills it
 * like TestSyncServer, prints "ready" and serves until its standard input closes.
 */
public class SyncPeerMain {

	public static void main(String[] args) throws Exception {
		ConnectionController.CONNECTION_CONTROLLER_PORT = Integer.valueOf(args[1]);
		ConnectionController.SYNC_SERVER_PORT = Integer.valueOf(args[2]);
		CadmsDB db = CadmsDB.init(args[0], UUID.randomUUID());
		new TestSyncServer(db, null).createContent();
		System.out.println("ready");
		System.out.flush();
		while (System.in.read() != -1) {
		}
		db.shutdown();
	}
}
