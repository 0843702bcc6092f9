/*
 * Loads a properties file from a raw resource through AndroidTaskProvider's resource stream, and
 * never fails with an exception.
 */
package com.beltavio.android.backend.utils;

import android.util.Log;

import java.io.InputStream;
import java.util.Properties;

/**
 * Reads a properties file from the app's raw resources; the Android twin of
 * {@link at.ixdavan.bauinf.utils.ConfigReader}.
 */
public class AndroidConfigReader {

    private static final String TAG = AndroidConfigReader.class.getSimpleName();

    /**
     * @param rawResourceId id of a raw resource in properties format
     * @return the properties; empty if they could not be read
     */
    public static Properties getProperties(final int rawResourceId) {
        Properties properties = new Properties();
        // try-with-resources closes the stream on every path.
        try (InputStream inputStream = AndroidTaskProvider.getResourceStream(rawResourceId)) {
            properties.load(inputStream);
        } catch (Exception e) {
            Log.e(TAG, "could not read properties from raw resource " + rawResourceId, e);
        }
        return properties;
    }
}
