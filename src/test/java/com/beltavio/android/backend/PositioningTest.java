/*
 * Drives the Android map screen under Robolectric through positioning with each kind of sensor.
 * Before every test, openTheMap registers shadow acceleration, orientation and pressure sensors
 * and opens the campus map; closeTheApp stops whatever a test started, in a fixed order.
 * sensorChooser and startWith take the UI from the positioning menu to a running sensor and leave
 * the arrow's end in arrowEnd. walk, lpmsFrame and notify then feed phone sensor events, IMU
 * frames over a shadow Bluetooth socket, or BLE notifications. One test starts the position
 * receiver in another JVM inside a Linux network namespace and queries it through client, whose
 * new connections and answers all arrive on received.
 */
package com.beltavio.android.backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import at.ixdavan.bauinf.comm.ConnectionStatus;
import at.ixdavan.bauinf.comm.ConnectionStatusListener;
import at.ixdavan.bauinf.comm.HostInfo;
import at.ixdavan.bauinf.comm.NetworkManager;
import at.ixdavan.bauinf.comm.Protocol;
import at.ixdavan.bauinf.comm.StoppableConManager;
import at.ixdavan.bauinf.sensor.android.AndroidData;
import at.ixdavan.bauinf.sensor.barometer.BaroCommand;
import at.ixdavan.bauinf.sync.update.LatLonPositionUpdate;
import at.ixdavan.bauinf.sync.update.LatLonTimePositionQuery2dEnvelope;
import at.ixdavan.bauinf.sync.update.LatLonTimePositionResponseEnvelope;
import at.ixdavan.bauinf.utils.CompCtrl;
import at.ixdavan.bauinf.utils.Coordinate;
import at.ixdavan.bauinf.utils.Vector3D;

import com.beltavio.android.backend.comm.ruag.ble.CharacteristicCollection;
import com.beltavio.android.backend.comm.ruag.ble.IsuConnectionListener;
import com.beltavio.android.backend.comm.ruag.ble.IsuPosition;
import com.beltavio.android.backend.comm.ruag.ble.IsuProxy;
import com.beltavio.android.backend.sensor.AndroidInternalBarometerIO;
import com.beltavio.android.backend.sensor.AndroidInternalSensorIO;
import com.beltavio.android.backend.utils.AndroidTaskProvider;
import com.beltavio.android.backend.utils.Preferences;
import com.beltavio.android.tracks.BELTAVIOTracksActivity;
import com.beltavio.android.uibase.R;
import com.beltavio.db.query.LatLonTimePositionQuery2d;
import com.beltavio.server.PositionRepositoryServerMain;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

/** Positioning on the map screen: a sensor chosen, its start position and heading set, a Bluetooth IMU, the BLE ISU, the positions sent to a receiver. */
@RunWith(RobolectricTestRunner.class)
public class PositioningTest {

    /**
     * Holds the receiver's database folder and log file; JUnit removes it after each test.
     */
    @Rule
    public TemporaryFolder receiverFolder = new TemporaryFolder();

    /**
     * The controller's activity is the map screen that every test works on; closeTheApp hands the
     * controller to BackendTestHost.close.
     */
    private ActivityController<BELTAVIOTracksActivity> controller;
    private BELTAVIOTracksActivity map;
    /**
     * Set only by startTheReceiverOnASecondHost, so a non-null value tells closeTheApp there is a
     * namespace to delete.
     */
    private String namespace;
    /**
     * The receiver's JVM, started in the namespace, which must have ended before the namespace is
     * deleted.
     */
    private Process receiver;
    private StoppableConManager client;
    /**
     * Writes IMU frames into a shadow socket until the app closes it; closeTheApp interrupts it.
     */
    private Thread device;
    /**
     * The cross-hair's global position when startWith confirmed the heading, and so the end of the
     * arrow that the walk test compares its track with.
     */
    private Coordinate arrowEnd;
    /**
     * This queue is shared by the client's handler and listener, which may run on other threads,
     * and the test. New hosts and received updates are added in the order they arrive.
     */
    private final BlockingQueue<Object> received = new LinkedBlockingQueue<Object>();

    @Before
    public void openTheMap() throws Exception {
        // the phone's motion sensors and barometer
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // These sensors are registered before the map opens, so the app and the getDefaultSensor
        // calls in the tests find them.
        for (int type : new int[] {Sensor.TYPE_LINEAR_ACCELERATION, Sensor.TYPE_ORIENTATION, Sensor.TYPE_PRESSURE}) {
            shadowOf(sensors).addSensor(ShadowSensor.newInstance(type));
        }
        controller = BackendTestHost.openCampus();
        map = controller.get();
    }

    @After
    public void closeTheApp() throws Exception {
        // Stopping runs in a set order: the frame writer and the client first, then the receiver,
        // which is waited for so that it has ended before its namespace is deleted.
        if (device != null) {
            device.interrupt();
        }
        if (client != null) {
            client.shutdown();
        }
        if (receiver != null) {
            receiver.destroy();
            receiver.waitFor();
        }
        // run throws an AssertionError on a nonzero exit code, and the finally block still closes
        // the map in that case.
        try {
            if (namespace != null) {
                run("ip", "netns", "delete", namespace);
            }
        } finally {
            BackendTestHost.close(controller);
        }
    }

    /**
     * Runs a command with this JVM's standard streams and fails, naming the command, unless it
     * exits with 0.
     */
    private static void run(String... command) throws Exception {
        assertEquals(String.join(" ", command), 0, new ProcessBuilder(command).inheritIO().start().waitFor());
    }

    /**
     * Starts the position receiver in a JVM of its own, in a network namespace joined to this one by a
     * virtual link: a second host on this machine, so that it listens on the app's network port too.
     * @return the receiver's address
     */
    private String startTheReceiverOnASecondHost() throws Exception {
        // The process id and the random parts make clashes with other test runs on the same
        // machine unlikely.
        Random random = new Random();
        namespace = "receiver" + ProcessHandle.current().pid() + "-" + random.nextInt(1000);
        // At most six hex digits after "veth" keep the name within Linux's limit of 15 characters
        // for interface names.
        String link = "veth" + Integer.toHexString(random.nextInt(0x1000000));
        String subnet = "10." + random.nextInt(256) + "." + random.nextInt(256) + ".";
        // net is a multiple of 4 from 0 to 252, the start of a /30 block whose two host addresses
        // are net + 1 and net + 2. For example, net = 8 gives this host .9 and the receiver .10,
        // with .8 and .11 as the block's network and broadcast addresses.
        int net = 4 * random.nextInt(64);
        String here = subnet + (net + 1), there = subnet + (net + 2);
        // Creating and entering network namespaces needs administrator rights on Linux, and every
        // step below must exit with 0.
        run("ip", "netns", "add", namespace);
        // The veth pair keeps one end here under the random name and moves the other, named
        // receiver, into the namespace.
        run("ip", "link", "add", link, "type", "veth", "peer", "name", "receiver", "netns", namespace);
        run("ip", "addr", "add", here + "/30", "dev", link);
        run("ip", "link", "set", link, "up");
        // Inside the namespace, the peer gets the second address and is brought up, so the two
        // ends reach each other over the /30 subnet.
        run("ip", "netns", "exec", namespace, "ip", "addr", "add", there + "/30", "dev", "receiver");
        run("ip", "netns", "exec", namespace, "ip", "link", "set", "receiver", "up");
        File folder = receiverFolder.newFolder();
        // The receiver runs in the namespace with this JVM's java binary and class path, on the
        // app's network port, with its database in a fresh temporary folder. Its output and errors
        // go to receiver.log there.
        receiver = new ProcessBuilder("ip", "netns", "exec", namespace, System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"), PositionRepositoryServerMain.class.getName(),
                "config_file=config/configuration.properties", "network_port=" + NetworkManager.PORT, "db_install_dir=" + folder)
                .redirectErrorStream(true).redirectOutput(new File(folder, "receiver.log")).start();
        return there;
    }

    /** Connects a client to the receiver as soon as it listens; what the receiver sends goes to received. */
    private HostInfo connectTo(String receiverAddress) throws Exception {
        client = new StoppableConManager(null);
        // Each batch of updates from the receiver is added to received element by element.
        client.addHandler((updates, sender) -> received.addAll(updates));
        client.addListener(new ConnectionStatusListener() {
            @Override
            public void newConnectionAvailable(HostInfo host, ConnectionStatus status) {
                // A new connection puts its HostInfo on received, and connectTo returns it from
                // there.
                received.add(host);
            }

            @Override
            public void lostConnection(HostInfo host, ConnectionStatus status) {
            }
        });
        assertTrue(client.goOnline());
        InetSocketAddress receiverSocket = new InetSocketAddress(receiverAddress, NetworkManager.PORT);
        long end = System.currentTimeMillis() + 20000;
        // The receiver's JVM needs time before it listens. Each attempt waits up to 500 ms, with
        // 200 ms pauses between attempts and 20 s at most overall.
        while (!client.connectTo(receiverSocket, 500)) {
            assertTrue("the receiver does not listen", System.currentTimeMillis() < end);
            Thread.sleep(200);
        }
        // Nothing has been sent yet, so the first element on received is expected to be the
        // receiver's HostInfo; the poll returns null if none arrives within 10 s.
        return (HostInfo) received.poll(10, TimeUnit.SECONDS);
    }

    private static List<String> labels(AlertDialog dialog) {
        ListView list = dialog.getListView();
        List<String> labels = new ArrayList<String>();
        // Each item's label is its String.valueOf text, so one sensor entry can span several
        // lines.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            labels.add(String.valueOf(list.getAdapter().getItem(i)));
        }
        return labels;
    }

    @Test
    public void aWalkWithThePhoneSensorsIsDrawnFromTheChosenPositionAlongTheArrow() throws Exception {
        AlertDialog chooser = sensorChooser();
        // With no Bluetooth device found, the chooser offers two entries, and index 1 is the
        // phone.
        assertEquals("[No sensor, Phone sensors]", labels(chooser).toString());
        Vector3D start = CompCtrl.getMapping().toLocal(startWith(chooser, 1));
        // the cross-hair stands in the middle of the shown campus
        assertTrue(start.toString(), start.x > 0 && start.x < 20 && start.y > 0 && start.y < 20);
        assertEquals("Please wait until the calibration has finished.", instructions());

        // the steps of the first 3 m correct the heading to the arrow's; the walk is drawn from then on
        walk(8);
        // Four track points mean the walk is being drawn, since the early steps only correct the
        // heading.
        BackendTestHost.waitFor(map, () -> map.getSensorLocationList().size() >= 4);
        assertEquals("You can walk freely now.", instructions());
        List<Coordinate> track = map.getSensorLocationList();
        Vector3D first = CompCtrl.getMapping().toLocal(track.get(0)), last = CompCtrl.getMapping().toLocal(track.get(3));
        Vector3D arrow = CompCtrl.getMapping().toLocal(arrowEnd);
        assertEquals(0, first.dist2D(start), 1e-6);
        // The direction from the start to the fourth track point must match the arrow's bearing
        // within 0.01 rad, and that point must lie 7 * 0.9 = 6.3 m from the start, while the first
        // point is the start itself.
        assertEquals(Math.atan2(arrow.y - start.y, arrow.x - start.x), Math.atan2(last.y - start.y, last.x - start.x), 0.01);
        assertEquals(7 * 0.9, last.dist2D(start), 0.01);
    }

    /**
     * Feeds the phone's sensors as a walk does (the walk of the positioning part's AndroidIntegrationTest):
     * lying flat and facing east at 50 Hz, 6 s still, then a step every 0.7 s.
     */
    private static void walk(int steps) throws InterruptedException {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor acceleration = sensors.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
        Sensor orientation = sensors.getDefaultSensor(Sensor.TYPE_ORIENTATION);
        // Samples are 20 ms apart: 300 still samples (6 s), then 35 per step (0.7 s), then 20
        // more. For steps = 8 that gives 300 + 280 + 20 = 600 events per sensor, or 12 s of sensor
        // time starting at 1 s.
        for (int i = 0; i < 300 + 35 * steps + 20; i++) {
            // k is the sample's index within its step. Below i = 300 it is negative, but stepping
            // is false there.
            int k = (i - 300) % 35;
            boolean stepping = i >= 300 && (i - 300) / 35 < steps;
            long time = 1000000000L + 20000000L * i;
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(acceleration).setTimestamp(time)
                    .setValues(new float[] {0, 0, stepping && k == 0 ? 4 : stepping && k == 1 ? -4 : 0}).build(), acceleration);
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(orientation).setTimestamp(time)
                    .setValues(new float[] {90, 0, 0}).build(), orientation);
            Thread.sleep(1);
        }
    }

    @Test
    public void thePhoneSensorsAreReadFromBeforeTheirFirstEvent() throws Exception {
        AndroidInternalSensorIO phone = new AndroidInternalSensorIO(true);
        // The read starts on its own thread before any event exists, because it has to wait for
        // one.
        FutureTask<AndroidData> read = new FutureTask<AndroidData>(() -> {
            AndroidData sample = new AndroidData();
            phone.execute(sample);
            return sample;
        });
        Thread reader = new Thread(read);
        reader.start();
        // Polls until the reader blocks in WAITING or has already finished, so the events below
        // arrive only after execute is waiting.
        while (!read.isDone() && reader.getState() != Thread.State.WAITING) {
            Thread.sleep(10);
        }
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor orientation = sensors.getDefaultSensor(Sensor.TYPE_ORIENTATION);
        for (int i = 0; i < 2; i++) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(orientation)
                    .setTimestamp(1000000000L * (i + 1)).setValues(new float[] {90, 0, 0}).build(), orientation);
        }
        // get throws a TimeoutException after 10 s if the waiting read never returns.
        AndroidData first = read.get(10, TimeUnit.SECONDS);
        phone.close();
        assertTrue(first.isValid());
    }

    @Test
    public void thePhoneSensorsKeepDeliveringWhileTheirSamplesAreNotRead() throws Exception {
        AndroidInternalSensorIO phone = new AndroidInternalSensorIO(true);
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor orientation = sensors.getDefaultSensor(Sensor.TYPE_ORIENTATION);
        // 20 s at 50 Hz with no reader: more samples than are kept for it
        for (int i = 0; i < 1000; i++) {
            // Robolectric hands each event to the listeners on this thread, so a listener that
            // blocked once its samples were full would stop this loop.
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(orientation)
                    .setTimestamp(1000000000L + 20000000L * i).setValues(new float[] {90, 0, 0}).build(), orientation);
        }
        AndroidData first = new AndroidData();
        // After the overflow, a read must still produce a sample.
        assertTrue(phone.execute(first));
        phone.close();
    }

    @Test
    public void aBleIsuThatStaysOutOfReachIsReportedLost() throws Exception {
        BluetoothDevice isu = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:07:80:00:53:05");
        // The proxy opens a GATT connection that the shadow device records, and that connection is
        // taken below.
        IsuProxy proxy = new IsuProxy(map, BluetoothAdapter.getDefaultAdapter(), isu.getAddress());
        BlockingQueue<IsuConnectionListener.ConnectionState> states = new LinkedBlockingQueue<IsuConnectionListener.ConnectionState>();
        proxy.addConnectionListener((source, state) -> states.add(state));
        BluetoothGatt gatt = shadowOf(isu).getBluetoothGatts().get(0);
        // The proxy's callback is called directly with the states Android would report.
        proxy.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        // out of reach: the unit answers none of the attempts to connect again, which end as disconnects too
        shadowOf(gatt).setGattCallback(null);
        proxy.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        // 5.5 s pass between the first disconnect and the failed attempt that follows it.
        Thread.sleep(5500);
        proxy.onConnectionStateChange(gatt, BluetoothGatt.GATT_FAILURE, BluetoothProfile.STATE_DISCONNECTED);
        // The states come off the queue in the order they arrived: CONNECTED first, then
        // DISCONNECTED, each within 5 s.
        assertEquals(IsuConnectionListener.ConnectionState.CONNECTED, states.poll(5, TimeUnit.SECONDS));
        assertEquals(IsuConnectionListener.ConnectionState.DISCONNECTED, states.poll(5, TimeUnit.SECONDS));
        proxy.shutdown();
    }

    @Test
    public void theBarometerHandsOnItsSamplesInTurn() throws Exception {
        AndroidInternalBarometerIO barometer = new AndroidInternalBarometerIO();
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor pressure = sensors.getDefaultSensor(Sensor.TYPE_PRESSURE);
        // each reading is queued when the next one comes in: two samples, 1000 and 1001 hPa
        for (int i = 0; i < 3; i++) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(pressure)
                    .setTimestamp(1000000000L * (i + 1)).setValues(new float[] {1000 + i}).build(), pressure);
        }
        BaroCommand first = new BaroCommand();
        assertTrue(barometer.execute(first));
        barometer.close();
        // 1000 hPa is 100000 Pa, so the first sample carries the first reading, in pascals.
        assertEquals(100000, first.getValue(), 0.01);
    }

    @Test
    public void anImuFoundByBluetoothStartsOnTheFramesItSends() throws Exception {
        // A shadow device with an IMU's name is created, and the ACTION_FOUND broadcast below
        // announces it, adding a third chooser entry.
        BluetoothDevice lpms = ShadowBluetoothDevice.newInstance("00:00:5E:00:53:03");
        shadowOf(lpms).setName("LPMS-B2 right foot");
        AlertDialog chooser = sensorChooser();
        map.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, lpms));
        BackendTestHost.waitFor(map, () -> labels(chooser).size() == 3);
        // The entry's label has three lines: the sensor kind, the device name and its address.
        assertEquals("LPMS-B Bluetooth IMU\nLPMS-B2 right foot\n00:00:5E:00:53:03", labels(chooser).get(2));

        // the sensor streams its frames while it lies still (the socket that a connection to it gets)
        OutputStream frames = shadowOf(lpms.createRfcommSocketToServiceRecord(UUID.randomUUID())).getInputStreamFeeder();
        device = new Thread(() -> {
            try {
                // Frames with sensor times 0, 0.01, 0.02 s and so on are written without end; only
                // the IOException raised when the app closes the connection ends the loop.
                for (int i = 0; ; i++) {
                    frames.write(lpmsFrame(0.01f * i));
                }
            } catch (IOException closed) {
                // the app closed the connection
            }
        });
        device.start();
        startWith(chooser, 2);
        // the calibration is made of the frames that the resting sensor sends
        BackendTestHost.waitFor(map, () -> "Sensors calibrated. System ready. Go.".equals(ShadowToast.getTextOfLatestToast()));
        // The preferences record the kind of sensor that was started.
        assertEquals("LPMS-B Bluetooth IMU", AndroidTaskProvider.getPreferences().getString(Preferences.Keys.STARTED_SENSOR_NAME, null));
    }

    @Test
    public void theBleIsuTakesItsInitWalkAndHandsOnItsPositions() throws Exception {
        // The BLE feature is switched on so that the chooser can offer BLE units.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothDevice isu = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:07:80:00:53:05");
        shadowOf(isu).setName("BELTAVIO_ISU 5");
        // the unit's own service: it has calibrated itself, its battery is at 80 %
        BluetoothGattService service = new BluetoothGattService(CharacteristicCollection.BELTAVIO_ISU_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (UUID uuid : new UUID[] {LIB_EVENT, CharacteristicCollection.CHARACTERISTIC_BELTAVIO_LIB_STATE_UUID, POSITION,
                CharacteristicCollection.CHARACTERISTIC_BATTERY_STATE_UUID, CharacteristicCollection.CHARACTERISTIC_GPS_MODE_UUID,
                CharacteristicCollection.CHARACTERISTIC_ENERGY_MODE_UUID, CharacteristicCollection.CHARACTERISTIC_ERROR_CODE_UUID, USER_EVENT,
                START_POSITION, CharacteristicCollection.CHARACTERISTIC_HEADING_POSITION_UUID, CharacteristicCollection.CHARACTERISTIC_CURRENT_POSITION_UUID}) {
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_READ
                    | BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
            characteristic.addDescriptor(new BluetoothGattDescriptor(CharacteristicCollection.STANDARD_DESCRIPTOR_CLIENT_CHARACTERISTIC_CONFIGURATION_UUID, 0));
            characteristic.setValue(new byte[4]);
            service.addCharacteristic(characteristic);
        }
        service.getCharacteristic(LIB_EVENT).setValue(new byte[] {3}); // calibration completed
        service.getCharacteristic(CharacteristicCollection.CHARACTERISTIC_BATTERY_STATE_UUID).setValue(new byte[] {0, 80});
        // The interceptor runs when a GATT connection to the unit is made. It adds two standard
        // services and the unit's service and allows notifications on all its characteristics, so
        // service discovery finds them.
        shadowOf(isu).setGattConnectionInterceptor(gatt -> {
            shadowOf(gatt).addDiscoverableService(new BluetoothGattService(CharacteristicCollection.STANDARD_SERVICE_GENERIC_ACCESS_PROFILE_UUID, 0));
            shadowOf(gatt).addDiscoverableService(new BluetoothGattService(CharacteristicCollection.STANDARD_SERVICE_DEVICE_INFORMATION_UUID, 0));
            shadowOf(gatt).addDiscoverableService(service);
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                shadowOf(gatt).allowCharacteristicNotification(characteristic);
            }
        });
        AlertDialog chooser = sensorChooser();
        map.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, isu));
        BackendTestHost.waitFor(map, () -> labels(chooser).size() == 3);
        assertEquals("BELTAVIO ISU (Bluetooth LE)\nBELTAVIO_ISU 5\n00:07:80:00:53:05", labels(chooser).get(2));
        Coordinate start = startWith(chooser, 2);

        // in reach, the unit is asked for its state and gets the start and heading of the init walk
        BackendTestHost.waitFor(map, () -> !shadowOf(isu).getBluetoothGatts().isEmpty());
        shadowOf(isu).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        // (a unit that answers at once is given a second for each request)
        BackendTestHost.waitFor(map, 30, () -> service.getCharacteristic(USER_EVENT).getValue()[0] == 1); // ready for the init walk
        // The app wrote the start position into its characteristic, and decoded by IsuPosition it
        // must match the cross-hair start within 0.01.
        Coordinate sent = new IsuPosition(service.getCharacteristic(START_POSITION).getValue()).getCoordinate();
        assertEquals(start.getEasting(), sent.getEasting(), 0.01);
        assertEquals(start.getNorthing(), sent.getNorthing(), 0.01);
        assertEquals("Sensors calibrated. System ready. Go.", ShadowToast.getTextOfLatestToast());

        // the walk taken, the unit tells its position
        BluetoothGatt gatt = shadowOf(isu).getBluetoothGatts().get(0);
        notify(gatt, service.getCharacteristic(LIB_EVENT), new byte[] {7}); // init walk started
        notify(gatt, service.getCharacteristic(LIB_EVENT), new byte[] {9}); // init walk completed
        // walked is local (8, 12, 0) in the test campus mapping.
        Coordinate walked = TestDatabases.mapping().toGlobal(new Vector3D(8, 12, 0));
        byte[] withoutTime = new IsuPosition(walked, IsuPosition.HeightType.RELATIVE).getBlePayload();
        // The position notification is 18 bytes: the payload's first byte, the current time in
        // seconds as a big-endian int, then 13 payload bytes from index 1 on (1 + 4 + 13 = 18).
        notify(gatt, service.getCharacteristic(POSITION), ByteBuffer.allocate(18).put(withoutTime[0])
                .putInt((int) (System.currentTimeMillis() / 1000)).put(withoutTime, 1, 13).array());
        BackendTestHost.waitFor(map, () -> !map.getSensorLocationList().isEmpty());
        Vector3D shown = CompCtrl.getMapping().toLocal(map.getSensorLocationList().get(0));
        // The first track point, seen through the map's own mapping, must come back as (8, 12)
        // within 0.02.
        assertEquals(8, shown.x, 0.02);
        assertEquals(12, shown.y, 0.02);
    }

    /**
     * Short names for the four characteristic UUIDs that the ISU test uses more than once.
     */
    private static final UUID LIB_EVENT = CharacteristicCollection.CHARACTERISTIC_BELTAVIO_LIB_EVENT_UUID,
            POSITION = CharacteristicCollection.CHARACTERISTIC_POSITION_UUID, USER_EVENT = CharacteristicCollection.CHARACTERISTIC_BELTAVIO_USER_EVENT_UUID,
            START_POSITION = CharacteristicCollection.CHARACTERISTIC_START_POSITION_UUID;

    /** A notification of the unit, as Android hands it to the app's GATT callback. */
    private static void notify(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
        // The value is also set on the characteristic, so code that reads it there sees the same
        // bytes as the value argument.
        characteristic.setValue(value);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic, value);
    }

    /** A data frame (LP-BUS, as the positioning part's LpmsFramesTest builds it) of a sensor lying still. */
    private static byte[] lpmsFrame(float time) {
        // The payload is little-endian, and every field not set below stays 0.
        ByteBuffer payload = ByteBuffer.allocate(96).order(ByteOrder.LITTLE_ENDIAN);
        payload.putFloat(0, time);
        payload.putFloat(24, 1f); // acc [g]
        payload.putFloat(28, 40f).putFloat(36, -20f); // magnetometer
        payload.putFloat(64, 1f); // quaternion
        payload.putFloat(92, 980.5f); // pressure
        // A frame is 7 header bytes, the 96 payload bytes, and 4 trailing bytes made of a 2-byte
        // sum and two closing bytes.
        ByteBuffer frame = ByteBuffer.allocate(7 + 96 + 4).order(ByteOrder.LITTLE_ENDIAN);
        // After the leading byte come three little-endian shorts, the last of which is the payload
        // length, 96.
        frame.put((byte) 0x3A).putShort((short) 1).putShort((short) 9).putShort((short) 96).put(payload.array());
        int sum = 0;
        // The sum adds every byte after the leading one, header and payload, as unsigned values,
        // and only its low 16 bits are written.
        for (int i = 1; i < 7 + 96; i++) {
            sum += frame.get(i) & 0xFF;
        }
        frame.putShort((short) sum).put((byte) 0x0D).put((byte) 0x0A);
        return frame.array();
    }

    /** Opens the positioning menu's sensor chooser. */
    private AlertDialog sensorChooser() throws Exception {
        map.showPositioningMenu();
        // The menu's dialog appears asynchronously, so the latest shown dialog is polled until it
        // exists.
        BackendTestHost.waitFor(map, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Chooses a sensor and sets its start position and heading with the cross-hair; the start position. */
    private Coordinate startWith(AlertDialog chooser, int sensor) throws Exception {
        // Choosing an entry starts the cross-hair step, whose button must be shown before it can
        // be clicked.
        shadowOf(chooser).clickOnItem(sensor);
        BackendTestHost.waitFor(map, () -> map.findViewById(R.id.setCrossHairPosition).isShown());
        assertEquals("Move the cross-hair to your position.", instructions());

        // The first click fixes the start position, which is read back as the sensor's global
        // position.
        map.findViewById(R.id.setCrossHairPosition).performClick();
        BackendTestHost.waitFor(map, () -> "Turn the arrow to your walking direction.".equals(instructions()));
        Coordinate position = map.getSensorGlobalPosition();
        // the sensor starts while the arrow is turned, and the arrow is shown before it is confirmed:
        // its end follows the cross-hair as it is drawn, until the map stands still
        BackendTestHost.waitFor(map, () -> ShadowToast.showedToast("Start sensors calibration..."));
        final Coordinate[] crossHair = {null};
        // Reads the screen centre on each poll and stops once two reads in a row differ by less
        // than 0.001. The first poll has nothing to compare with, so it always goes on.
        BackendTestHost.waitFor(map, () -> {
            Coordinate before = crossHair[0];
            crossHair[0] = map.getViewController().getCurrentlyVisibleContentScreenCenterGlobalPosition();
            return before != null && before.dist2D(crossHair[0]) < 0.001;
        });
        // One more frame lets the arrow's end catch up with the settled centre, which is kept as
        // arrowEnd before the second click confirms the heading.
        BackendTestHost.drawFrame(map);
        arrowEnd = crossHair[0];
        map.findViewById(R.id.setCrossHairPosition).performClick();
        assertTrue(map.isSensorRunning());
        return position;
    }

    @Test
    public void theServiceMenuSendsThePositionsToAPositionReceiver() throws Exception {
        // The phone sensors, index 1, give a start position without any further events.
        Coordinate start = startWith(sensorChooser(), 1);
        String receiverAddress = startTheReceiverOnASecondHost();
        // the receiver's own clients ask it through a connection of their own
        HostInfo receiverHost = connectTo(receiverAddress);

        map.showServiceMenu();
        MapScreenTest.choose("Connect to position receiver");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0)).setText(receiverAddress);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        BackendTestHost.waitFor(map, () -> "Network started".equals(ShadowToast.getTextOfLatestToast()));

        // The query asks for a box of ±0.01 degrees round the start, all times from the epoch to a
        // minute ahead, and response data, requested by setting that flag's bit.
        LatLonTimePositionQuery2d campus = new LatLonTimePositionQuery2d(1);
        campus.setMinLatLon(new Coordinate(start.getLatitude() - 0.01, start.getLongitude() - 0.01));
        campus.setMaxLatLon(new Coordinate(start.getLatitude() + 0.01, start.getLongitude() + 0.01));
        campus.setStartTime(new Date(0));
        campus.setEndTime(new Date(System.currentTimeMillis() + 60000));
        campus.setFlags(BigInteger.ONE.shiftLeft(LatLonTimePositionQuery2d.Flag.WITH_RESPONSE_DATA.getBit()));
        // the receiver saves what comes in on a queue of its own: asked until it is there
        int count = 0;
        long end = System.currentTimeMillis() + 10000;
        // Each round sends a query, takes the next item on received as its response envelope, and
        // pauses 100 ms. It repeats for up to 10 s until the response counts a position.
        while (count == 0 && System.currentTimeMillis() < end) {
            assertTrue(client.send(receiverHost, Protocol.serialize(new LatLonTimePositionQuery2dEnvelope(UUID.randomUUID(), campus))));
            count = ((LatLonTimePositionResponseEnvelope) received.poll(10, TimeUnit.SECONDS)).getResponse().getPositionsInResult();
            Thread.sleep(100);
        }
        // the start position that the cross-hair set
        assertEquals(1, count);
        // With response data requested, the saved position follows its response on received.
        LatLonPositionUpdate saved = (LatLonPositionUpdate) received.poll(10, TimeUnit.SECONDS);
        // The saved update must carry this device's id and the start coordinates within 1e-6.
        assertEquals(CompCtrl.getLocalId(), saved.getDeviceId());
        assertEquals(start.getLatitude(), saved.getCoordinate().getLatitude(), 1e-6);
        assertEquals(start.getLongitude(), saved.getCoordinate().getLongitude(), 1e-6);
    }

    private String instructions() {
        // Reads the current instruction text shown on the map screen.
        return ((TextView) map.findViewById(R.id.instructionsText)).getText().toString();
    }
}
