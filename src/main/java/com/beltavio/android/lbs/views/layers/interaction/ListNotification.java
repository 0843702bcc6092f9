package com.beltavio.android.lbs.views.layers.interaction;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.beltavio.android.backend.BELTAVIONavigationActivity;
import com.beltavio.android.backend.utils.AndroidTaskProvider;
import com.beltavio.android.backend.views.layers.LbsLayer;
import com.beltavio.android.backend.views.layers.interaction.PopupView;
import com.beltavio.android.lbs.R;

public class ListNotification extends PopupView implements LbsLayer{
	private BELTAVIONavigationActivity lbsController = null;
	private boolean isVisible = true;
	private TextView notificationTextView = null;
	private ImageView notificationIcon = null;

	public ListNotification(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The context must be an BELTAVIONavigationActivity; any other context fails this cast.
		lbsController = (BELTAVIONavigationActivity)context;

		// First set the background to avoid transparency later
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService
			      (Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent and then added, so this view holds the notification layout as
		// its only child.
		View baseLayout = inflater.inflate(R.layout.list_notification, null);
		addView(baseLayout);

		createControls(context, attrs);

		// Nothing is drawn here directly; the child views show the content and drawLayer does
		// nothing.
		setWillNotDraw(true);
	}

	/** Create the controls for the ListNotification.
	 * 	Events, ui element are defined (or in some cases just references are stored). */
	private void createControls(Context context, AttributeSet attrs) {
		Button hideStatusBarBtn = (Button)findViewById(R.id.hideStatusBarBtn);

		hideStatusBarBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				lbsController.getViewController().hideStatusBar();
			}
		});

		ImageButton changeListBtn = (ImageButton)findViewById(R.id.changeListBtn);
		changeListBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AndroidTaskProvider.informUserNotImplementedYet("Change List");
			}
		});

		this.notificationIcon = (ImageView)findViewById(R.id.notificationIcon);
		this.notificationTextView = (TextView)findViewById(R.id.instructionsText);
	}


	public void setNotificationText(final Bitmap notificationIcon, final String notificationText) {
		// Views may only be changed on the UI thread, so callers on any thread go through this
		// runnable.
		AndroidTaskProvider.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ListNotification.this.notificationIcon.setImageBitmap(notificationIcon);
				ListNotification.this.notificationTextView.setText(notificationText);
				ListNotification.this.postInvalidate();
			}
		});
	}

	@Override
	public void drawLayer(Canvas canvas) {
		/* nothing to do here, everything gets set up via setNotificationText... */
	}


	/** Shows or hides the layer and returns the new visibility state. */
	@Override
	public boolean setVisible(boolean visible) {
		// GONE rather than INVISIBLE, so the notification takes no space in the layout when
		// hidden.
		setVisibility(visible? View.VISIBLE: View.GONE);
		this.isVisible = visible;
		return isVisible;
	}

	/** Get the current visibility state of the layer. */
	@Override
	public boolean isVisible() { return isVisible; }
}
