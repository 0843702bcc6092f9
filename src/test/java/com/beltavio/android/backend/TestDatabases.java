/*
 * Builds content database files for tests. create opens a new CadmsDB on the file, saves the app
 * name as an app text, runs the caller's statements with their bound parameters, commits and shuts
 * the database down again. createCampus assembles a fixed campus and hands it to create, followed
 * by any extra statements: a location, a home screen, a serialized two-floor building model, a
 * plain map image and a three-point tour. The origin constants and mapping() tie the model, the
 * location row and the tour coordinates to one local origin.
 */
package com.beltavio.android.backend;

import at.ixdavan.bauinf.db.CadmsDB;
import at.ixdavan.bauinf.db.ConnectionController;
import at.ixdavan.bauinf.db.app.AppText;
import at.ixdavan.bauinf.db.app.AppTextFunction;
import at.ixdavan.bauinf.io.IPSBuilder;
import at.ixdavan.bauinf.model.ips.Area;
import at.ixdavan.bauinf.model.ips.Building;
import at.ixdavan.bauinf.model.ips.Floor;
import at.ixdavan.bauinf.model.ips.Line;
import at.ixdavan.bauinf.model.ips.LocalToWorldMapping;
import at.ixdavan.bauinf.model.ips.Outline;
import at.ixdavan.bauinf.model.ips.Point;
import at.ixdavan.bauinf.model.ips.Region;
import at.ixdavan.bauinf.utils.Coordinate;
import at.ixdavan.bauinf.utils.Vector2D;
import at.ixdavan.bauinf.utils.Vector3D;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.imageio.ImageIO;

/** Content databases made in the test by the db part's schema scripts (CadmsDB creates them on first open). */
public final class TestDatabases {

    private TestDatabases() {
    }

    /** Free loopback ports for the connection controller that every open database starts. */
    public static void useFreePorts() throws IOException {
        // Both ports are static fields, so every database opened after this call uses the new
        // pair; create calls this before each init.
        ConnectionController.CONNECTION_CONTROLLER_PORT = freePort();
        ConnectionController.SYNC_SERVER_PORT = freePort();
    }

    private static int freePort() throws IOException {
        // Port 0 lets the system pick a free port. The socket closes on leaving the try, so only
        // the number is kept and the port is free for the controller to bind.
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
            // Reads the varargs as statements, each a String optionally followed by one Object[]
            // of parameters. For {"A", new Object[] {1, 2}, "B"}, A runs with 1 and 2, ++i steps
            // past the array, and B runs with none. Any element not taken as parameters is cast to
            // String, so a stray value of another type throws ClassCastException.
            for (int i = 0; i < sql.length; i++) {
                try (PreparedStatement statement = db.prepareStatement((String) sql[i])) {
                    if (i + 1 < sql.length && sql[i + 1] instanceof Object[]) {
                        Object[] parameters = (Object[]) sql[++i];
                        for (int p = 0; p < parameters.length; p++) {
                            // JDBC parameter indexes start at 1, hence p + 1.
                            statement.setObject(p + 1, parameters[p]);
                        }
                    }
                    statement.executeUpdate();
                }
            }
            // The commit happens only after every statement has succeeded; an exception skips it
            // but still reaches the finally block.
            db.commit();
        } finally {
            // These run even on failure, so the next init in the same test process does not meet a
            // database left open.
            db.shutdown();
            CadmsDB.clearInstance();
        }
        return file;
    }

    /** The campus' local origin. */
    public static final double ORIGIN_LATITUDE = 47.07, ORIGIN_LONGITUDE = 15.44;

    /**
     * The campus: a home screen on a location with a building plan of two floors, "EG" (height 0)
     * and "OG" (height 3.5), each a 20 m square room, a map image over it and a tour of three points.
     */
    public static File createCampus(File file, Object... moreSql) throws Exception {
        // The model is given the same origin as the location row, so model, image and tour all use
        // one set of local metres.
        Region region = new Region(0);
        Building building = new Building(0);
        building.setLabel("main");
        building.addChild(floor(0, "EG", 0.0));
        building.addChild(floor(1, "OG", 3.5));
        region.addChild(building);
        region.setCoordMapping(LocalToWorldMapping.createStandardMapping(new Coordinate(ORIGIN_LATITUDE, ORIGIN_LONGITUDE)));
        // Statements alternate with their parameter arrays as create expects. Read as a row-major
        // affine matrix, the image transform puts pixel (0, 0) at local (0, 20) and pixel (200,
        // 200) at local (20, 0). The tour ends with the shared tourPoint() SQL three times, each
        // followed by one point's parameters: ranks 1 to 3 at local (2, 2), (10, 10) and (18, 2),
        // all inside the 20 m square.
        Object[] campus = {
            "INSERT INTO location (id, label, type_id, created, created_from, active, local_origin_latitude, local_origin_longitude)"
                + " VALUES (1, 'Campus', 1, CURRENT_TIMESTAMP(), ?, TRUE, ?, ?)",
            new Object[] {UUID.randomUUID().toString(), ORIGIN_LATITUDE, ORIGIN_LONGITUDE},
            "INSERT INTO screen (id, name, location_id, type, home_screen, zoom_allowed, scroll_allowed, allowed_view_modes,"
                + " default_view_mode, background_color, default_rotation) VALUES (1, 'Home', 1, 0, TRUE, TRUE, TRUE, 7, 4, -1, 0)",
            "INSERT INTO ips_model (id, label, location_id, xml_file) VALUES (1, 'main', 1, ?)",
            new Object[] {IPSBuilder.serializeToByteArray(region, true, true)},
            // the map image: 200 x 200 pixels of 0.1 m over the 20 m square
            "INSERT INTO image (id, label, location_id, modified, image_width, image_height, pixel_to_local_tx, image_file)"
                + " VALUES (1, 'map', 1, CURRENT_TIMESTAMP(), 200, 200, '[0.1,0.0,0.0,0.0,-0.1,20.0,0.0,0.0,1.0]', ?)",
            new Object[] {mapImage()},
            "INSERT INTO path (id, label, description, location_id, created, created_from) VALUES (1, 'Garden tour', '15', 1, CURRENT_TIMESTAMP(), ?)",
            new Object[] {UUID.randomUUID().toString()},
            tourPoint(), tourPoint(1, 2, 2), tourPoint(), tourPoint(2, 10, 10), tourPoint(), tourPoint(3, 18, 2),
        };
        // The campus statements go first, so extra statements can refer to location 1 and the
        // other rows already inserted; moreSql must keep the same String-then-optional-Object[]
        // layout.
        Object[] sql = new Object[campus.length + moreSql.length];
        System.arraycopy(campus, 0, sql, 0, campus.length);
        System.arraycopy(moreSql, 0, sql, campus.length, moreSql.length);
        return create(file, "Test campus", sql);
    }

    /** The campus' mapping of local metres to world coordinates. */
    public static LocalToWorldMapping mapping() {
        return LocalToWorldMapping.createStandardMapping(new Coordinate(ORIGIN_LATITUDE, ORIGIN_LONGITUDE));
    }

    private static String tourPoint() {
        return "INSERT INTO path_points (id, path_id, latitude, longitude, altitude, local_x, local_y, local_z, rank) VALUES (?, 1, ?, ?, 0, ?, ?, 0, ?)";
    }

    /**
     * Converts local metres to latitude and longitude and orders the values to match tourPoint()'s
     * placeholders. For (2, 10, 10) the result is {2, lat, lon, 10.0, 10.0, 2}, so the row id and
     * the rank are both 2.
     */
    private static Object[] tourPoint(int rank, double x, double y) {
        Coordinate global = mapping().toGlobal(new Vector3D(x, y, 0));
        return new Object[] {rank, global.getLatitude(), global.getLongitude(), x, y, rank};
    }

    private static byte[] mapImage() throws IOException {
        // One colour fills the whole image, and the PNG is encoded in memory so its bytes can be
        // bound to image_file.
        BufferedImage image = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(new Color(0xE0F2F1));
        graphics.fillRect(0, 0, 200, 200);
        graphics.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    private static Floor floor(int id, String label, double height) {
        double[][] corners = {{0, 0}, {20, 0}, {20, 20}, {0, 20}};
        List<Line> lines = new ArrayList<Line>();
        List<Outline.Line> border = new ArrayList<Outline.Line>();
        // Pairs each corner with the next, and (i + 1) % 4 wraps the last edge from (0, 20) back
        // to (0, 0). Every edge goes both into the room's line list and into the floor outline.
        for (int i = 0; i < 4; i++) {
            double[] from = corners[i], to = corners[(i + 1) % 4];
            Line line = new Line(i);
            line.setPoints(new Point(0, from[0], from[1]), new Point(1, to[0], to[1]));
            lines.add(line);
            border.add(new Outline.Line(new Vector2D(from[0], from[1]), new Vector2D(to[0], to[1])));
        }
        // Every floor holds one room with id 0, labelled after the floor, for example "room EG";
        // the room and the outline both carry the floor height.
        Area room = new Area(0);
        room.setBorder(lines);
        room.setHeight(height);
        room.setRoomLabel("room " + label);
        Outline outline = new Outline();
        outline.setHeight(height);
        outline.setBorder(border);
        Floor floor = new Floor(id);
        floor.setLabel(label);
        floor.addChild(room);
        floor.setOutline(outline);
        return floor;
    }
}
