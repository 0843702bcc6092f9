/*
 * Shows an installed app as a labelled image: the app icon at 256x256, or a fallback drawable when
 * no icon is found. While the fallback is in use, each bitmap request tries the icon lookup again
 * using imageDescription. Viewing it launches that app.
 */
package com.beltavio.android.lbs.poi;

import android.graphics.Bitmap;

import com.beltavio.android.backend.utils.AndroidTaskProvider;
import com.beltavio.android.lbs.R;

public class AppInfos
	extends LabelledImage
{
    public AppInfos(String label, String imageAndroidPackage) {
		super(label, imageAndroidPackage);
		image = AndroidTaskProvider.getAppIcon(
				imageAndroidPackage, 256, 256);
		if (image == null) {
			setPlaystoreImage();
		}
	}

	private void setPlaystoreImage() {
        imageResourceId = R.drawable.show_app_in_playstore;
		imageHeight = 256;
		imageWidth = 256;
	}

	@Override
	public Bitmap getImageBitmap() {
		// A resource id above -1 marks the fallback; it is reset to -1 once an icon is found.
		if (imageResourceId > -1) {
			image = AndroidTaskProvider.getAppIcon(
					this.imageDescription, 256, 256);
			if (image != null) {
                imageResourceId = -1;
			} else {
				setPlaystoreImage();
			}
		}
		return super.getImageBitmap();
	}

	@Override
	public void viewInAndroid() {
		AndroidTaskProvider.launchApp(imageDescription);
	}
}
