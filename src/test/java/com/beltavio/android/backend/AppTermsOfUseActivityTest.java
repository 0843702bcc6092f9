/*
 * Runs the terms-of-use screen under Robolectric. start builds the activity with the terms asset
 * named in its intent and checks the URL that the WebView loaded. It then calls the page-finished
 * callback by hand and advances the main looper, so that the screen reaches its ready state. After
 * that, accepting finishes the screen with RESULT_OK and declining with RESULT_CANCELED. An intent
 * without the asset makes the screen finish at once.
 */
package com.beltavio.android.backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ScrollView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppTermsOfUseActivityTest {

    /** Started as the splash screen and the backend start it: the terms asset named in the intent. */
    private static ActivityController<AppTermsOfUseActivity> start() {
        Intent intent = new Intent();
        // The activity looks up the asset file name under this extra key.
        intent.putExtra("terms_asset_filename_intent_extra_key", "terms_of_use.html");
        ActivityController<AppTermsOfUseActivity> controller =
                Robolectric.buildActivity(AppTermsOfUseActivity.class, intent).setup();
        AppTermsOfUseActivity activity = controller.get();
        WebView webView = activity.findViewById(R.id.termsOfUseWebview);
        assertEquals("file:///android_asset/terms_of_use.html", shadowOf(webView).getLastLoadedUrl());
        // Robolectric's WebView does not load or render pages, so the callback that a real page
        // load would trigger is called by hand with the last URL.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
        // Advancing the main looper by 400 ms runs the tasks posted to the main thread within that
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(400));
        return controller;
    }

    @Test
    public void acceptOnceTheTermsAreReadGivesOk() {
        AppTermsOfUseActivity activity = start().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.termsOfUseLayout).getVisibility());
        View accept = activity.findViewById(R.id.acceptTermsOfUseButton);
        // the terms fit on the screen: their end is reached, so accepting is offered
        assertEquals(View.VISIBLE, accept.getVisibility());
        accept.performClick();
        assertTrue(activity.isFinishing());
        // Accepting both finishes the activity and sets RESULT_OK for the caller.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void declineGivesCanceled() {
        AppTermsOfUseActivity activity = start().get();
        activity.findViewById(R.id.declineTermsOfUseButton).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void withoutTermsAssetTheScreenCloses() {
        // setup alone is enough here: without the extra, the activity is already finishing.
        AppTermsOfUseActivity activity = Robolectric.buildActivity(AppTermsOfUseActivity.class, new Intent()).setup().get();
        assertTrue(activity.isFinishing());
    }
}
