/*
 * Lets helpers that are not activities start an activity for a result and get that result back
 * through an ActivityReturnHandler tied to the request code.
 */
package com.beltavio.android.backend.utils;

import android.app.Activity;
import android.content.Intent;

/**
 * An activity that starts other activities for helpers and hands each result to the handler
 * registered for its request code.
 */
public interface ProxyActivity {

    /**
     * The same object, seen as an Activity.
     */
    Activity asActivity();

    boolean registerOnResultHandler(int requestCode, ActivityReturnHandler handler);

    boolean startActivityForResult(Intent intent, int requestCode, ActivityReturnHandler handler);
}
