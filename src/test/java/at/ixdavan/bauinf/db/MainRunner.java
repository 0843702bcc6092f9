package at.ixdavan.bauinf.db;

import java.util.Arrays;

/**
 * Runs a main program as its README line does, but with the ports its databases and sync server
 * bind taken from args[0..2] (controller, controller sync, stand-alone sync server), so that tests
 * use free ports; args[3] is the class, the rest its arguments.
 */
public class MainRunner {

	public static void main(String[] args) throws Exception {
		ConnectionController.CONNECTION_CONTROLLER_PORT = Integer.valueOf(args[0]);
		ConnectionController.SYNC_SERVER_PORT = Integer.valueOf(args[1]);
		SynchronizationClient.DEFAULT_SERVER_PORT = Integer.valueOf(args[2]);
		Class.forName(args[3]).getMethod("main", String[].class).invoke(null, (Object) Arrays.copyOfRange(args, 4, args.length));
	}
}
