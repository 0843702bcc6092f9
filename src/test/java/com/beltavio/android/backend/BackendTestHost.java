package com.beltavio.android.backend;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.os.Looper;

import com.beltavio.android.backend.backendAccess.BELTAVIOBackend;
import com.beltavio.android.backend.utils.AndroidTaskProvider;

import java.io.File;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

/** The app's start as LaunchSplashscreen does it, on a plain activity; and waiting for threads. */
public final class BackendTestHost {

    private BackendTestHost() {
    }

    /** A started activity that the backend uses as its context, with the raw configuration loaded. */
    public static Activity start() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        File externalStorage = ShadowEnvironment.addExternalDir("external_storage");
        ShadowEnvironment.setExternalStorageDirectory(externalStorage.toPath());
        AndroidTaskProvider.setupAppData(host, "BELTAVIO", "BELTAVIO", "", "0", "0", "0", "0");
        BELTAVIOBackend.initAppProperties(true);
        return host;
    }

    /** Runs the main looper until the condition holds, at most ten seconds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
