/*
 * Callback interface that receives the result of an activity started for a result.
 */
package com.beltavio.android.backend.utils;

import android.content.Intent;

/**
 * Receives the result of an activity that was started for a result.
 */
public interface ActivityReturnHandler {

    void onActivityResult(int requestCode, int resultCode, Intent data);
}
