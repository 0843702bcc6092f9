/*
 * Shows the details of one point of interest, either the controller's current one or an override,
 * as a strip of label, thumbnail, description line, badges and action frames inflated from the
 * poi_details layout. drawLayer reads the POI and its list and filter state from the hosting
 * activity and compares it with what it last showed. It repaints only when something differs,
 * through fillPoiWithData. fillPoiWithData both fills the child views and records some of the
 * flags that drawLayer later compares. Visibility changes go through correctVisibility so that a
 * view is touched only when its state really changes.
 */
package com.beltavio.android.lbs.views.layers.interaction;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beltavio.android.backend.utils.AndroidTaskProvider;
import com.beltavio.android.backend.views.layers.LbsLayer;
import com.beltavio.android.lbs.R;
import com.beltavio.android.lbs.activities.BELTAVIOLbsBaseActivity;
import com.beltavio.android.lbs.poi.ObjectOfInterest;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/** 
 * Layer that displays POI details (current POI).
 */
public class PoiDetails extends LinearLayout implements LbsLayer {

	/**
	 * Formats the deadline part of the description line as day.month.two-digit-year.
	 */
	public final static DateFormat deadlineDateFormat = new SimpleDateFormat("dd.MM.yy");
	
	private BELTAVIOLbsBaseActivity lbsController = null;
	private boolean isVisible = true;
	private TextView currentPoiName = null;
	private TextView poiInfoNoticeCountText = null;
	private View showPoiInfoFrame = null;
	private View showPoiNotesFrame = null;
	private View showPoiFormsFrame = null;
	private View showPoiQuizFrame = null;
	private ImageView favoriteBadge = null;
	private ImageView onMyListBadge = null;
	private ImageView specialOfferBadge = null;
	private TextView categoryDescription = null;
	private ImageView productImage = null;
	private RelativeLayout poiThumbnailBackground = null;

	/**
	 * Snapshot of what was last rendered; drawLayer compares the fresh state against these fields
	 * to decide whether a repaint is needed.
	 */
	private ObjectOfInterest lastShownPoi = null;
	private boolean wasShownHasUserNotes = false;
	private boolean wasShownOnCurrentList = false;
	private boolean wasShownOnFavoritesList = false;
	private boolean wasFilteredListVisible = false;
	private TextView childrenCountText = null;
	private View goIntoCategoryIndicator = null;
	private String lastShownDeadlineDateString = null;
	private Integer lastShownDescriptionColor = null;
	/**
	 * When non-null this POI is shown instead of the controller's current POI.
	 */
	private ObjectOfInterest overrideCurrentPoi;

	public PoiDetails(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The hosting Context must be an BELTAVIOLbsBaseActivity, otherwise this cast throws while
		// the layout is inflated.
		this.lbsController = (BELTAVIOLbsBaseActivity)context;

		LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The inflated layout becomes the single child of this LinearLayout, so createControls can
		// then find every widget by id.
		this.addView(inflater.inflate(R.layout.poi_details, null));

		this.createControls();
		// The view does no drawing of its own; its children still draw themselves.
		this.setWillNotDraw(true);
	}

	private void createControls() {
		currentPoiName = (TextView) this.findViewById(R.id.productName);
		categoryDescription = (TextView) this.findViewById(R.id.categoryDescription);
		productImage = (ImageView) this.findViewById(R.id.productImage);
		poiInfoNoticeCountText = (TextView)this.findViewById(R.id.poiInfoNoticeCountBadge);
		showPoiInfoFrame = this.findViewById(R.id.showPoiInfoFrame);
		showPoiNotesFrame = this.findViewById(R.id.showPoiNotesFrame);
		showPoiFormsFrame = this.findViewById(R.id.showPoiFormsFrame);
		showPoiQuizFrame = this.findViewById(R.id.showPoiQuizFrame);
		favoriteBadge = (ImageView) this.findViewById(R.id.myFavoriteImageView);
		onMyListBadge = (ImageView) this.findViewById(R.id.onMyListImageView);
		specialOfferBadge = (ImageView) this.findViewById(R.id.specialOfferImageView);
		poiThumbnailBackground = (RelativeLayout) this.findViewById(R.id.thumbnailBackground);
		goIntoCategoryIndicator = this.findViewById(R.id.goIntoCategoryFrame);
		childrenCountText = (TextView) this.findViewById(R.id.childrenCount);
	}

	/**
	 * Pass null to fall back to the controller's current POI.
	 */
	public void setOverrideCurrentPoi(ObjectOfInterest ooi) {
		this.overrideCurrentPoi = ooi;
	}

	/**
	 * The override wins whenever it is set, so the result is null only when neither source has a
	 * POI.
	 */
	public ObjectOfInterest getPoiToShow() {
		return this.overrideCurrentPoi == null ? this.lbsController.getCurrentPoi() : this.overrideCurrentPoi;
	}

	@Override
	public void drawLayer(Canvas canvas) {
		ObjectOfInterest poiToShow = this.getPoiToShow();

		boolean isOnCurrentList = this.lbsController.isOnCurrentList(poiToShow);
		boolean isOnFavoritesList = this.lbsController.isOnFavoriteList(poiToShow);
		boolean isFilteredListVisible = this.lbsController.isFilteredListVisible();
		// Only the negated flag is kept, but it differs from the stored one exactly when the
		// filtered-list visibility has changed, which is all the comparison below needs.
		boolean wasFilteredListVisible = !isFilteredListVisible;
		boolean isFilteredCategoryVisible = this.lbsController.isFilteredCategory(poiToShow);
		boolean hasUserNotes = poiToShow != null && poiToShow.hasUserNotes();

		// draw current POI data when changed
		String deadlineDateString = null;
		// Fetched even when there is no POI; it is used only inside the non-null branch below.
		Integer timeToStartLeftDays = this.lbsController.getTimeToStartLeftDays(poiToShow);
		Integer descriptionColor = null;
		if (poiToShow != null) {
			if (poiToShow.isDeadlinePoi()) {
				Calendar dl = poiToShow.getPoiDeadline();
				// Gives the formatted deadline followed by the days count in parentheses, for
				// example "(3 days)" for a value of 3; a deadline POI without a date shows the
				// prompt to set one instead.
				deadlineDateString = dl != null ? 
						deadlineDateFormat.format(dl.getTime()) + " (" + timeToStartLeftDays + " "+ AndroidTaskProvider.getString(R.string.days)+ ")" :
							AndroidTaskProvider.getString(R.string.click_to_set_date);
			}
			// Colour for the description line chosen by the controller from the remaining days; it
			// may be null, which later means black text.
			descriptionColor = this.lbsController.getPreparationTimeColorOverride(timeToStartLeftDays);
		}

		// A repaint is triggered by a different POI or any changed flag; a changed deadline counts
		// only when the new string is non-null, and the colour check treats two nulls as equal.
		if (this.lastShownPoi == null || !this.lastShownPoi.equals(poiToShow) || 
				(deadlineDateString != null && !deadlineDateString.equals(lastShownDeadlineDateString)) || 
				(lastShownDescriptionColor == null ? descriptionColor != null : !lastShownDescriptionColor.equals(descriptionColor)) ||
				isOnCurrentList != this.wasShownOnCurrentList ||
				isOnFavoritesList != this.wasShownOnFavoritesList ||
				wasFilteredListVisible != this.wasFilteredListVisible ||
				hasUserNotes != wasShownHasUserNotes) {

			// if anything shown changed redraw the data
			if (poiToShow != null) {

				// User POI parents never get the children badge, even if they have children.
				boolean hasChildren = poiToShow.hasChildren() && !poiToShow.isUserOoiParent();
				// The go-into indicator shows for a POI with children while the filtered list is
				// hidden, or for a filtered category that is not the no-POI entry; the info frame
				// is always passed as hidden here.
				this.fillPoiWithData(
						hasChildren,
						poiToShow.getChildrenCountString(),
						poiToShow.getLabel(),
						poiToShow.getDescription(),
						poiToShow.getIcon(),
						(hasChildren && !isFilteredListVisible) || (isFilteredCategoryVisible && !this.lbsController.isNoPoi(poiToShow)),
						deadlineDateString,
						poiToShow.getNeededPreparationTime_days(),
						timeToStartLeftDays, 
						descriptionColor, 
						poiToShow.isSpecialOffer(),
						isOnFavoritesList,
						isOnCurrentList,
						false,
						poiToShow.getCurrentHtmlNoticesCount(),
						poiToShow.hasPoiQuestions(),
						poiToShow.hasPoiFormTemplates() || poiToShow.hasPoiFormInstances(),
						poiToShow.hasUserNotes());

				// Stored only after a successful fill so the next frame compares against what is
				// on screen.
				this.lastShownDescriptionColor = descriptionColor;
				this.lastShownDeadlineDateString = deadlineDateString;
			} else {
				// With no POI every frame and badge is hidden; lastShownPoi becomes null, so the
				// next call repaints again.
				AndroidTaskProvider.correctVisibility(goIntoCategoryIndicator, false);
				this.correctVisibility(this.showPoiInfoFrame, false);
				this.correctVisibility(this.showPoiFormsFrame, false);
				this.correctVisibility(this.showPoiQuizFrame, false);
				this.correctVisibility(this.showPoiNotesFrame, false);
				AndroidTaskProvider.correctVisibility(specialOfferBadge, false);
				AndroidTaskProvider.correctVisibility(favoriteBadge, false);
				AndroidTaskProvider.correctVisibility(onMyListBadge, false);
			}

			// Updated in both branches so that identical state on the next frame skips all the
			// work.
			this.lastShownPoi = poiToShow;
			this.wasFilteredListVisible = wasFilteredListVisible;
		}		
	}

    /**
     * Fills every child view from the given values and records the user-notes, favourites and
     * my-list flags that drawLayer compares next time.
     */
    public void fillPoiWithData(
    		boolean groupBadgeEnabled,
    		String groupBadgeText,
			String labelText, 
			String descriptionText,
			Bitmap iconBitmap, 
			boolean isGroupBadgeVisible,		
			String dateBadgeText, 
			Integer neededPreparationTime_days,
			Integer timeToStartLeft_days,
			Integer timeToStartLeftColor,
			boolean isSpecialOfferVisible,
			boolean isFavoriteBadgeVisible, 
			boolean isMyListBadgeVisible, 
			boolean isInfoViewVisible, 
			int poiNoticeCount,
			boolean isQuizViewVisible,
			boolean isFormViewVisible,
			boolean isNotesViewVisible) {
		
		this.currentPoiName.setText(labelText);
		this.productImage.setImageBitmap(iconBitmap);
		// Multiplying by opaque white leaves the background unchanged when an icon exists; without
		// an icon it is tinted with the shown POI's colour, so getPoiToShow must then be non-null.
		this.poiThumbnailBackground.getBackground().setColorFilter(iconBitmap != null ? 0xFFFFFFFF : this.getPoiToShow().getColor(), PorterDuff.Mode.MULTIPLY);
		// A null colour resets the text to opaque black so a previous POI's colour does not carry
		// over.
		if (timeToStartLeftColor != null) {
			this.categoryDescription.setTextColor(timeToStartLeftColor);
		} else {
			this.categoryDescription.setTextColor(0xFF000000);
		}
		// The description line takes the first available of deadline text, days left, preparation
		// time and plain description.
		if (dateBadgeText != null) {
			this.categoryDescription.setText(dateBadgeText);

		} else if (timeToStartLeft_days != null) {
			String days = AndroidTaskProvider.getString(R.string.daysn);
			// Singular only for exactly one day either side; for example -1 gives the due-since
			// text with ": 1" and the singular word, and 3 gives due-in with ": 3" and the plural.
			if (Math.abs(timeToStartLeft_days) == 1) {
				days = AndroidTaskProvider.getString(R.string.day);
			}
			// Zero counts as still due rather than overdue.
			String dueIn = AndroidTaskProvider.getString(timeToStartLeft_days >= 0 ? R.string.due_in : R.string.due_since);
			this.categoryDescription.setText(dueIn + ": " + 
					Math.abs(timeToStartLeft_days) + " " + days);
		
		} else if (neededPreparationTime_days != null) {
		
			this.categoryDescription.setText(AndroidTaskProvider.getString(R.string.forerun) + ": " +
					neededPreparationTime_days + " " + AndroidTaskProvider.getString(R.string.days));

		} else {
			// A null or empty description clears the line so stale text from another POI is not
			// left behind.
			if (descriptionText != null && !descriptionText.isEmpty()) {
				this.categoryDescription.setText(descriptionText);
			}
			else {
				this.categoryDescription.setText("");
			}
		}

		// The old count text is kept when the badge is disabled, but the badge is hidden just
		// below.
		if (groupBadgeEnabled) {
			this.childrenCountText.setText(groupBadgeText);
		}	
		this.correctVisibility(this.childrenCountText, groupBadgeEnabled);
		// The description view is hidden whenever the chosen text ended up empty.
		this.correctVisibility(this.categoryDescription, !this.categoryDescription.getText().equals(""));
		this.correctVisibility(goIntoCategoryIndicator, isGroupBadgeVisible);
		this.poiInfoNoticeCountText.setText("" + poiNoticeCount);
		// The count is written even when zero, but the badge is shown only for a positive count.
		this.correctVisibility(this.poiInfoNoticeCountText, poiNoticeCount <= 0 ? false : true);
		this.correctVisibility(this.showPoiInfoFrame, isInfoViewVisible);
		this.correctVisibility(this.showPoiFormsFrame, isFormViewVisible);
		this.correctVisibility(this.showPoiQuizFrame, isQuizViewVisible);
		this.correctVisibility(this.showPoiNotesFrame, isNotesViewVisible);
		// These three recorded flags feed the change check in drawLayer.
		this.wasShownHasUserNotes = isNotesViewVisible;
		this.correctVisibility(this.favoriteBadge, isFavoriteBadgeVisible);
		this.wasShownOnFavoritesList = isFavoriteBadgeVisible;
		this.correctVisibility(this.onMyListBadge, isMyListBadgeVisible);
		this.wasShownOnCurrentList = isMyListBadgeVisible;
		this.correctVisibility(this.specialOfferBadge, isSpecialOfferVisible);
	}

	/**
	 * Hidden views use GONE so they take no space, and setVisibility is called only when the state
	 * actually differs.
	 */
	private void correctVisibility(View v, boolean show) {
		if ((!show) && v.getVisibility() != View.GONE) {
			v.setVisibility(View.GONE);
		}
		else if (show && v.getVisibility() != View.VISIBLE) {
			v.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Returns the value just assigned.
	 */
	@Override
	public boolean setVisible(boolean isVisible) {
		return this.isVisible = isVisible;
	}

	@Override
	public boolean isVisible() {
		return this.isVisible;
	}
}
