package com.beltavio.android.lbs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;

import at.ixdavan.bauinf.db.CadmsDB;
import at.ixdavan.bauinf.db.ConnectionController;
import at.ixdavan.bauinf.utils.PrefsRepository;

import com.android.internal.telephony.ISms;
import com.beltavio.android.lbs.insurance.SmsUtil;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowServiceManager;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Callable;

/** Waiting for the app's threads and handlers under Robolectric's paused main looper; content databases. */
public final class LbsTestSupport {

    private LbsTestSupport() {
    }

    /** Runs the main looper, delayed messages included, until the condition holds (at most 20 s). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * With @Config(shadows = ...) in place of ShadowGeocoder, whose address is set per Geocoder:
     * every Geocoder that the app makes finds the address set here.
     */
    @Implements(Geocoder.class)
    public static class ShadowGeocoderAtOneAddress {
        public static Address address;

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            return address == null ? Collections.<Address>emptyList() : Collections.singletonList(address);
        }
    }

    /**
     * The device's SMS service (Robolectric has none): it names the subscription that sends SMS, so
     * that a text is divided into SMS by the platform's own rules.
     */
    private static void provideSmsService() {
        Binder binder = new Binder();
        ISms smsService = (ISms) Proxy.newProxyInstance(ISms.class.getClassLoader(), new Class<?>[] {ISms.class},
                (proxy, method, args) -> method.getName().equals("asBinder") ? binder
                        : method.getName().equals("getPreferredSmsSubscription") ? 1
                        : method.getReturnType() == boolean.class ? false
                        : method.getReturnType() == int.class ? 0
                        : method.getReturnType() == long.class ? 0L : null);
        ShadowServiceManager.addBinderService("isms", ISms.class, smsService);
    }

    /**
     * A phone in Graz: SIM ready, SMS capable, GPS on and allowed, the address for the geocoder
     * (with ShadowGeocoderAtOneAddress), and an app that sends SMS to the given number.
     */
    public static void preparePhoneInGraz(String smsNumber) {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(telephony).setIsSmsCapable(true);
        provideSmsService();
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Address address = new Address(Locale.GERMANY);
        address.setThoroughfare("Hauptplatz");
        address.setSubThoroughfare("1");
        address.setPostalCode("8010");
        address.setLocality("Graz");
        address.setCountryName("Austria");
        ShadowGeocoderAtOneAddress.address = address;
        ResolveInfo smsApp = new ResolveInfo();
        smsApp.activityInfo = new ActivityInfo();
        smsApp.activityInfo.packageName = "sms.app";
        smsApp.activityInfo.name = "sms.app.Send";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(SmsUtil.createSendSmsIntent(smsNumber, ""), smsApp);
    }

    /** The GPS reports a position on the Hauptplatz in Graz. */
    public static void moveToGraz() throws Exception {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(47.0707);
        here.setLongitude(15.4395);
        here.setAccuracy(12.6f);
        here.setTime(System.currentTimeMillis());
        waitFor(() -> true);
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).simulateLocation(here);
    }

    /** Presses a button of the latest dialog; its click is handled on the main looper. */
    public static void pressDialogButton(int whichButton) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(whichButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * As in a new process: the configuration is read again from the raw resources when the next
     * activity sets up the app data, with the app's external storage mounted.
     */
    public static void freshProcess() {
        PrefsRepository.putPrefs("General", null);
        PrefsRepository.putPrefs("Additional", null);
        mountExternalStorage();
    }

    /** The app keeps its data in its external files folder, which needs the storage mounted. */
    private static void mountExternalStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        if (RuntimeEnvironment.getApplication().getObbDir() == null) {
            ShadowEnvironment.addExternalDir("sdcard");
        }
    }

    /** Every database opened from now on serves its connection controller on free ports of this machine. */
    public static void useFreeDatabasePorts() throws IOException {
        ConnectionController.CONNECTION_CONTROLLER_PORT = freePort();
        ConnectionController.SYNC_SERVER_PORT = freePort();
    }

    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** A new content database made from the schema scripts, closed again. */
    public static File newContentDatabase(File dbFile) throws Exception {
        useFreeDatabasePorts();
        dbFile.getParentFile().mkdirs();
        CadmsDB db = CadmsDB.init(dbFile, UUID.randomUUID());
        db.shutdown();
        CadmsDB.clearInstance();
        return dbFile;
    }
}
