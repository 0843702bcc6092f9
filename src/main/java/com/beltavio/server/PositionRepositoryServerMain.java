package com.beltavio.server;

import at.ixdavan.bauinf.io.InitManager;

/**
 * Starts the position repository server from the General prefs that InitManager reads, e.g. with
 * "config_file=config/configuration.properties". It is a class of its own because the server reads
 * its port from those prefs when its class is loaded.
 */
public class PositionRepositoryServerMain {

	public static void main(String[] args) {
		new InitManager(args);
		if (!new PositionRepositoryServer().start()) {
			System.exit(1);
		}
	}
}
