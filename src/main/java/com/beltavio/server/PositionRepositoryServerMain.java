/*
 * Entry point that loads the program settings from the arguments, then creates and starts the
 * position repository server, exiting with status 1 when the start fails.
 */
package com.beltavio.server;

import at.ixdavan.bauinf.io.InitManager;

/**
 * Starts the position repository server from the General prefs that InitManager reads, e.g. with
 * "config_file=config/configuration.properties". It is a class of its own because the server reads
 * its port from those prefs when its class is loaded.
 */
public class PositionRepositoryServerMain {

	public static void main(String[] args) throws InterruptedException {
		// Must come before the server class is first used, since that class reads its port when it
		// is loaded.
		new InitManager(args);
		final PositionRepositoryServer server = new PositionRepositoryServer();
		if (!server.start()) {
			System.exit(1);
		}
		// the server's threads are daemons: this thread keeps it serving until the JVM is ended
		Runtime.getRuntime().addShutdownHook(new Thread(server::shutdown));
		// Joining the current thread never returns, so main blocks until the JVM exits and the
		// hook shuts the server down.
		Thread.currentThread().join();
	}
}
