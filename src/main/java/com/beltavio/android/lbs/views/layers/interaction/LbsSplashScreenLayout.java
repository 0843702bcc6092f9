package com.beltavio.android.lbs.views.layers.interaction;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import at.ixdavan.bauinf.db.ApplicationSettings;
import at.ixdavan.bauinf.db.app.AppBinary;
import at.ixdavan.bauinf.db.lookup.MobileAppSettings;

import com.beltavio.android.backend.utils.AndroidTaskProvider;
import com.beltavio.android.backend.views.layers.interaction.SplashScreenLayout;
import com.beltavio.android.lbs.R;

import java.util.List;

/**
 * View group which contains the controls for the start splash screen, including showing any start images.
 * The location name is set via setLocationName(String name) and the start images via setStartImages.
 */
public class LbsSplashScreenLayout extends SplashScreenLayout {
	private static final String TAG = "LbsSplashScreenLayout";
	/** Time till next image is shown. Including the animation of showing it. Time is in milliseconds. */
	private final static int SPLASH_IMAGE_FLIP_INTERVAL_ms = 1500;

	private TextView splashScreenProgressInfoText = null;
	private TextView locationNameTextView = null;
	private ViewFlipper splashImagesViewFlipper = null;
	/** Highest splash image position which has been shown to the user. */
	private int highestShownSplashImagePos = 0;
	private boolean userSkippedIntro = false;

	public LbsSplashScreenLayout(Context context, AttributeSet attrs, int layoutId) {
		super(context, attrs, layoutId);

		createControls();
	}

	@Override
	protected void createControls() {
		locationNameTextView = (TextView)findViewById(R.id.locationNameTextView);
		splashScreenProgressInfoText = (TextView)findViewById(R.id.splashScreenProgressInfoText);
	}

	public void setLocationName(final String locationName) {
		// Null or empty names leave the current text unchanged.
		if(locationName == null || locationName.equals(""))
			return;

		AndroidTaskProvider.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(locationNameTextView != null)
					locationNameTextView.setText(locationName);
			}
		});
	}
    
	/** Set a list of images which are shown at start-up in the splash screen view. */
	public void setStartImages(final List<AppBinary> splashImages) {
		AndroidTaskProvider.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				splashImagesViewFlipper = (ViewFlipper)findViewById(R.id.splashImageViewFlipper);

				if(splashImages != null && splashImages.size() > 0) {
					// This call comes before the null check below, so a missing flipper view
					// throws here.
					splashImagesViewFlipper.stopFlipping();

					if(splashImagesViewFlipper != null) {
						// Immediately load the first image - the rest we will just load when previous images
						// are shown
						splashImagesViewFlipper.removeAllViews();
						// The first image is decoded at once and the rest one at a time as they
						// come up, so only images about to be shown are held in memory.
						int ivWidth = 800;
						int ivHeight = 800;
						Bitmap startImage = AndroidTaskProvider.getSampledBitmap(splashImages.get(0).getData(), ivWidth, ivHeight);
						ImageView headerImageView = new ImageView(AndroidTaskProvider.getActivityContext());
						headerImageView.setImageBitmap(startImage);
						splashImagesViewFlipper.addView(headerImageView);

						boolean showAllSplashImages = Boolean.TRUE.equals(
								ApplicationSettings.getBoolean(MobileAppSettings.Keys.SPLASH_SHOW_ALL.toString(), ApplicationSettings.APPLICATION.MOBILE_APP));
						if(showAllSplashImages) {
							final int imageCount = splashImages.size();
							// We also have to adjust the splash screen minimal wait time
							setMinimalSplashScreenShowTime(imageCount*SPLASH_IMAGE_FLIP_INTERVAL_ms);
							Log.d(TAG, "Showing all "+imageCount+" splash images");
						}
					}

					// Set the animation listener after we removed all images from the splashImagesViewFlipper
					Animation previousInAnim = splashImagesViewFlipper.getInAnimation();
					previousInAnim.setAnimationListener(new Animation.AnimationListener() {
						@Override public void onAnimationStart(Animation animation) {
							// After a skip, flipping stops and the thread waiting in the skip
							// handler is woken.
							if(userSkippedIntro) {
								splashImagesViewFlipper.stopFlipping();
								synchronized (splashImagesViewFlipper) {
									splashImagesViewFlipper.notifyAll();  
								}
								return;

							} else {
								int i = splashImagesViewFlipper.indexOfChild(splashImagesViewFlipper.getCurrentView());
								// Records the highest image position shown so far.
								highestShownSplashImagePos = Math.max(highestShownSplashImagePos, i);
								Log.d(TAG, "Showing splash image pos "+i);
								// +1 because we show the next image...
								i++;

								if(i < splashImages.size()) {
									long before = System.currentTimeMillis();
									splashImagesViewFlipper.stopFlipping();

									Log.d(TAG, "Loading splash image pos "+i);
									int ivWidth = 800;
									int ivHeight = 800;
									Bitmap startImage = AndroidTaskProvider.getSampledBitmap(splashImages.get(i).getData(), ivWidth, ivHeight);
									ImageView headerImageView = new ImageView(AndroidTaskProvider.getActivityContext());
									headerImageView.setImageBitmap(startImage);
									splashImagesViewFlipper.addView(headerImageView);

									splashImagesViewFlipper.startFlipping();

									// Shorten the flip interval by the time it took to load the next image
									long timeDiff = System.currentTimeMillis()-before;
									// Example: if loading took 400 ms the next flip comes after
									// 1100 ms, and a load over 1500 ms gives 0.
									long flipInterval = Math.max(SPLASH_IMAGE_FLIP_INTERVAL_ms-timeDiff, 0);

									splashImagesViewFlipper.setFlipInterval((int)flipInterval);
									splashImagesViewFlipper.startFlipping();

								} else {
									// When the last image is shown, we reset the flip interval to our default
									splashImagesViewFlipper.setFlipInterval(SPLASH_IMAGE_FLIP_INTERVAL_ms);
								}
							}
						}
						@Override public void onAnimationRepeat(Animation animation) { }
						@Override public void onAnimationEnd(Animation animation) { }
					});


					// If we have more images then one, start the flipper
					if(splashImages.size() > 1) {
						splashImagesViewFlipper.setFlipInterval(SPLASH_IMAGE_FLIP_INTERVAL_ms);
						splashImagesViewFlipper.setAutoStart(true);
						splashImagesViewFlipper.startFlipping();
					}
				}

				// Now set the flipper to visible
				splashImagesViewFlipper.setVisibility(View.VISIBLE);
			}
		});
	}

	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		// requiredTimePassed comes from the base class; the skip option is offered only after it
		// is set.
		if(requiredTimePassed) {
			splashScreenProgressInfoText.setText(AndroidTaskProvider.getString(R.string.skip_app_intro));
			splashScreenProgressInfoText.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The listener is removed at once so a second tap cannot start another waiting
					// thread.
					splashScreenProgressInfoText.setOnClickListener(null);
					userSkippedIntro = true;
					AndroidTaskProvider.executeWithUnimportantPoolThread(new Runnable() {
						@Override
						public void run() {
							if(splashImagesViewFlipper != null) {
								synchronized (splashImagesViewFlipper) {
									// Waits until the flipper stops or the layout is hidden; the
									// wakeup comes from the animation listener.
									while(splashImagesViewFlipper != null && splashImagesViewFlipper.isFlipping() && isVisible()) {
										try {
											splashImagesViewFlipper.wait();
										} catch (InterruptedException e) { e.printStackTrace(); }
									}

									finishSplashScreen();
								}
							}
						}
					});
				}
			});
		}
	}

	/**
	 * Shows or hides the layer and returns the result of the base implementation.
	 */
	@Override
	public boolean setVisible(boolean visible) {
		boolean wasVisible = super.setVisible(visible);
		// Runs only when the layer goes from hidden to visible, and the flipper's images are
		// dropped to free memory.
		if(isVisible() && !wasVisible && splashImagesViewFlipper != null) {
			finishSplashScreen();
			// now also clear all views so we have more memory
			splashImagesViewFlipper.removeAllViews();
			// And call the GC so that it is cleaned up
			AndroidTaskProvider.freeMemory();
		}
		return wasVisible;
	}
}
