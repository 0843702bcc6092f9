/*
 * A loading overlay layer that inflates a progress layout into itself and shows a fixed
 * please-wait message beside a settable icon and description. It has to be inflated within an
 * activity of the controller type, since the constructor casts the context. setVisible switches
 * the view between VISIBLE and GONE and records the value in its own flag, which isVisible
 * reports; drawLayer is empty, so everything shown comes from the child views.
 */
package com.beltavio.android.lbs.views.layers.interaction;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beltavio.android.backend.utils.AndroidTaskProvider;
import com.beltavio.android.backend.views.layers.LbsLayer;
import com.beltavio.android.lbs.R;
import com.beltavio.android.lbs.activities.BELTAVIOLbsBaseActivity;

/**
 *
 * Shows the loading progress with an icon and a description.
 *
 */
public class AppProgressLayout extends RelativeLayout implements LbsLayer
{
	
	/**
	 * Tag for logging in this class.
	 */
	private static final String TAG = AppProgressLayout.class.getSimpleName();
	
	/**
	 * Starts true to match a freshly created view; setVisible compares against this flag, not
	 * getVisibility.
	 */
	private boolean isVisible = true;
	
	/**
	 * The controller that manages this layer.
	 */
	protected BELTAVIOLbsBaseActivity lbsController = null;
	
	private ImageView progressIcon = null;
	
	private TextView progressText = null;
	
	
	
	/**
	 * The constructor with an AttributeSet is the one Android uses when inflating this view from
	 * XML.
	 */
	public AppProgressLayout(Context context, AttributeSet attributeSet)
	{
		super(context, attributeSet);
		
		// The context must be an BELTAVIOLbsBaseActivity, or this cast throws when the layout is
		// inflated.
		lbsController = (BELTAVIOLbsBaseActivity) context;
		
		// Inflate the progress layout xml
		final LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent, so the layout params declared on the XML root are dropped and
		// addView applies defaults.
		addView(layoutInflater.inflate(R.layout.app_progress, null));
		// Must follow addView, since createControls finds its views among the children just added.
		createControls();
		// Layouts skip drawing by default; clearing that flag lets the framework call this view's
		// draw methods.
		this.setWillNotDraw(false);
	}
	
	
	private void createControls()
	{
		progressIcon = (ImageView) findViewById(R.id.customProgressIcon);
		progressText = (TextView) findViewById(R.id.customProgressText);
		
		String message = AndroidTaskProvider.getString(R.string.please_wait_loading_content);
		final TextView loadingMessageTextView = (TextView) findViewById(R.id.loadingMessage);

		loadingMessageTextView.setText(message);
	}
	
	
	@Override
	public void drawLayer(Canvas c)
	{
	}
	
	
	@Override
	public boolean setVisible(boolean visible)
	{
		// The view is touched only when the flag differs; the flag is updated and returned either
		// way.
		if (this.isVisible() != visible)
			setVisibility(visible ? VISIBLE : GONE);
		return this.isVisible = visible;
	}
	
	
	public void setProgressDescription(final Bitmap icon, final String description)
	{
		progressIcon.setImageBitmap(icon);
		progressText.setText(description);
	}
	
	
	@Override
	public boolean isVisible()
	{
		return isVisible;
	}
	
}
