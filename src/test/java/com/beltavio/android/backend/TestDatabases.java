package com.beltavio.android.backend;

import at.ixdavan.bauinf.db.CadmsDB;
import at.ixdavan.bauinf.db.ConnectionController;
import at.ixdavan.bauinf.db.app.AppText;
import at.ixdavan.bauinf.db.app.AppTextFunction;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.sql.PreparedStatement;
import java.util.UUID;

/** Content databases made in the test by the db part's schema scripts (CadmsDB creates them on first open). */
public final class TestDatabases {

    private TestDatabases() {
    }

    /** Free loopback ports for the connection controller that every open database starts. */
    public static void useFreePorts() throws IOException {
        ConnectionController.CONNECTION_CONTROLLER_PORT = freePort();
        ConnectionController.SYNC_SERVER_PORT = freePort();
    }

    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * @param file  the database file, name ending in .h2.db
     * @param appName the name the database gives its app
     * @param sql   statements run on the new database, each with its parameters after it as Object[]
     */
    public static File create(File file, String appName, Object... sql) throws Exception {
        useFreePorts();
        file.getParentFile().mkdirs();
        CadmsDB db = CadmsDB.init(file, UUID.randomUUID());
        try {
            new AppText(AppTextFunction.TYPE.APP_NAME, appName).save();
            for (int i = 0; i < sql.length; i++) {
                try (PreparedStatement statement = db.prepareStatement((String) sql[i])) {
                    if (i + 1 < sql.length && sql[i + 1] instanceof Object[]) {
                        Object[] parameters = (Object[]) sql[++i];
                        for (int p = 0; p < parameters.length; p++) {
                            statement.setObject(p + 1, parameters[p]);
                        }
                    }
                    statement.executeUpdate();
                }
            }
            db.commit();
        } finally {
            db.shutdown();
            CadmsDB.clearInstance();
        }
        return file;
    }
}
