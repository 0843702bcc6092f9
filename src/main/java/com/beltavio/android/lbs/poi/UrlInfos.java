/*
 * Stores a labelled link whose URL string becomes the image description, and opens it with the
 * device's ACTION_VIEW handler. A null URL is stored as an empty string, and failure to find a
 * handling activity is only logged.
 */
package com.beltavio.android.lbs.poi;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.beltavio.android.backend.utils.AndroidTaskProvider;
import com.beltavio.android.lbs.R;

public class UrlInfos extends LabelledImage {
	
	private static final String TAG = UrlInfos.class.getSimpleName();

	public UrlInfos(String label, String url) {
		super(R.drawable.show_web_url, 256, 256, label, ensureHttpPrefixForUrl(url));
	}

	@Override
	public void viewInAndroid() {
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(imageDescription));
		try {
			AndroidTaskProvider.getActivityContext().startActivity(i);
		} catch (ActivityNotFoundException e) {
			Log.e(TAG, "could not start activity to open URL: " + imageDescription, e);
		}
	}
	
	private static String ensureHttpPrefixForUrl(String url) {
		if (url == null) {
			url = "";
		}
		else {
			String lowerCaseUrl = url.toLowerCase();
			if (lowerCaseUrl.startsWith("www.")) {
				url = "http://" + url;
			}
		}
		return url;
	}

}
