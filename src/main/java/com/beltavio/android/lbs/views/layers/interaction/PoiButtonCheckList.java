/*
 * Shows one toggle that marks the shown point of interest as checked on a check list. A click on
 * the frame flips the toggle and writes CHECKED or UNCHECKED into the POI. drawLayer reads that
 * state back on each pass and syncs the toggle only when the POI or its state differs. setPoiToUse
 * pins an override POI, which drawLayer prefers over the activity's current POI.
 */
package com.beltavio.android.lbs.views.layers.interaction;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;

import at.ixdavan.bauinf.db.screen.ElementAction;

import com.beltavio.android.backend.views.layers.LbsLayer;
import com.beltavio.android.lbs.R;
import com.beltavio.android.lbs.activities.BELTAVIOLbsBaseActivity;
import com.beltavio.android.lbs.poi.ObjectOfInterest;

public class PoiButtonCheckList extends RelativeLayout implements LbsLayer {

	private BELTAVIOLbsBaseActivity lbsController = null;

	private boolean isVisible = true;

	private ObjectOfInterest poiToUse = null;
	private ObjectOfInterest poiToUseOverride = null;

	private ToggleButton toggleOnCheckListBtn = null;
	private View toggleOnCheckListBtnFrame = null;

	/**
	 * <p>
	 * Creates a {@link View} {@link Object} for information display of a given
	 * {@link ObjectOfInterest}
	 * </p>
	 * 
	 * @param c
	 *            The {@link PoiButtonCheckList}'s {@link Context}
	 */
	public PoiButtonCheckList(final Context c, final AttributeSet attrs) {
		super(c, attrs);
		// The view must be inflated inside an BELTAVIOLbsBaseActivity; any other Context makes this
		// cast throw ClassCastException.
		this.lbsController = (BELTAVIOLbsBaseActivity) c;

		final LayoutInflater mInflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.addView(mInflater.inflate(R.layout.poi_button_check_list, null));

		this.createControls();

		this.setWillNotDraw(true);
	}

	/**
	 * <p>
	 * GUI controls and all resources are created by this method here.
	 * </p>
	 */
	private void createControls() {
		// The frame takes the clicks; the toggle inside only shows the state.
		this.toggleOnCheckListBtnFrame = this
				.findViewById(R.id.poiActionCheckListFrame);
		this.toggleOnCheckListBtnFrame.setClickable(true);
		this.toggleOnCheckListBtn = (ToggleButton) this
				.findViewById(R.id.poiActionCheckListBtn);

		this.toggleOnCheckListBtnFrame
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(final View v) {
						// Read before flipping, so the POI gets the opposite of the old state:
						// checked becomes UNCHECKED, unchecked becomes CHECKED.
						final boolean checked = PoiButtonCheckList.this.toggleOnCheckListBtn
								.isChecked();

						PoiButtonCheckList.this.toggleOnCheckListBtn
								.setChecked(!checked);

						PoiButtonCheckList.this.poiToUse
								.setCheckedState((checked) ? ObjectOfInterest.CheckedState.UNCHECKED
										: ObjectOfInterest.CheckedState.CHECKED);
					};
				});

		// Every change, whether from a click or from drawLayer's sync, makes the activity redraw
		// its views.
		this.toggleOnCheckListBtn
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					public void onCheckedChanged(final CompoundButton btn,
							final boolean checked) {
						PoiButtonCheckList.this.lbsController.drawViews();
					}
				});
	}

	/**
	 * <p>
	 * Sets the {@link ObjectOfInterest} to use to this {@link View}.
	 * </p>
	 * 
	 * @param newPoi
	 *            The {@link ObjectOfInterest} to use
	 * @return Returns TRUE if we have a new {@link ObjectOfInterest}
	 */
	public boolean setPoiToUse(final ObjectOfInterest newPoi) {
		// Applies only when newPoi differs from the current override; null clears the override and
		// leaves visibility unchanged.
		if ((this.poiToUseOverride == null)
				|| !this.poiToUseOverride.equals(newPoi)) {
			this.poiToUseOverride = newPoi;
			this.poiToUse = newPoi;

			if (newPoi != null) {
				final ElementAction elementAction = this.poiToUse
						.getShortClickAction();
				final boolean nonDefaultAction = this.lbsController
						.isNonDefaultAction(elementAction);
				final boolean isDeadlinePoi = this.poiToUseOverride
						.isDeadlinePoi();
				final boolean isFloorChangePoi = this.poiToUse.isFloorChangePoi();

				if (nonDefaultAction || isDeadlinePoi || isFloorChangePoi) {
					// Uses GONE, which frees the layout space, whereas drawLayer hides the same
					// cases with INVISIBLE.
					this.setVisibility(View.GONE);
				} else {
					this.setVisibility(View.VISIBLE);

					this.toggleOnCheckListBtnFrame
							.setVisibility((this.lbsController
									.isNoPoi(this.poiToUse)) ? View.GONE
									: View.VISIBLE);
				}
			}

			// Requests a redraw of this view only, unlike the button bar, which asks the activity
			// to redraw.
			this.postInvalidate();

			return true;
		}

		return false;
	}

	public void drawLayer(final Canvas c) {
		final ObjectOfInterest poiAboutToDraw = (this.poiToUseOverride != null) ? this.poiToUseOverride
				: this.lbsController.getCurrentPoi();
		// Any state other than CHECKED counts as unchecked for the toggle.
		final boolean checkedState = poiAboutToDraw
				.getCheckedState()
				.equals(ObjectOfInterest.CheckedState.CHECKED);

		// Checking the mismatch lets a check-state change made elsewhere reach the toggle on the
		// next pass.
		if ((this.poiToUse == null)
				|| !this.poiToUse.equals(poiAboutToDraw)
				|| (checkedState != this.toggleOnCheckListBtn.isChecked())) {
			this.poiToUse = poiAboutToDraw;

			final ElementAction elementAction = poiAboutToDraw
					.getShortClickAction();
			final boolean nonDefaultAction = this.lbsController
					.isNonDefaultAction(elementAction);
			final boolean isDeadlinePoi = poiAboutToDraw.isDeadlinePoi();
			final boolean isFloorChangePoi = poiAboutToDraw.isFloorChangePoi();

			if (nonDefaultAction || isDeadlinePoi || isFloorChangePoi) {
				this.setVisibility(View.INVISIBLE);

			} else {
				this.setVisibility(View.VISIBLE);

				this.toggleOnCheckListBtnFrame
						.setVisibility((this.lbsController
								.isNoPoi(this.poiToUse)) ? View.GONE
								: View.VISIBLE);

				// A changed value fires the checked listener and so drawViews.
				this.toggleOnCheckListBtn.setChecked(checkedState);
			}
		}
	}

	/**
	 * Unlike the button bar, this also applies the visibility, using GONE when hidden.
	 */
	public boolean setVisible(final boolean isVisible) {
		this.setVisibility(isVisible ? View.VISIBLE : View.GONE);
		this.isVisible = isVisible;
		return isVisible;
	}

	public boolean isVisible() {
		return this.isVisible;
	}
}
