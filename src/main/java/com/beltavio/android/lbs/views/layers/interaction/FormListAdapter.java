/*
 * Fills a list with the saved forms of one object of interest, one row per form showing number,
 * title, label, modified date, send state and delivery type. setUserForms copies the forms and
 * sets the context object under the adapter's lock, and getView binds each row through a reusable
 * FormViewHolder. A tap on a row, a long press, or a tap on the state icon each go through
 * showPoiForm. It starts the form input screen with the context's category id, the row index and a
 * request code, and results go to the shared return handler.
 */
package com.beltavio.android.lbs.views.layers.interaction;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.beltavio.android.backend.BELTAVIOPositioningLibraryActivity;
import com.beltavio.android.backend.utils.ActivityReturnHandler;
import com.beltavio.android.backend.utils.AndroidTaskProvider;
import com.beltavio.android.lbs.R;
import com.beltavio.android.lbs.activities.BELTAVIOLbsBaseActivity;
import com.beltavio.android.lbs.activities.PoiFormInput;
import com.beltavio.android.lbs.poi.ObjectOfInterest;
import com.beltavio.android.lbs.poi.PoiForm;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FormListAdapter extends BaseAdapter {
	private final String TAG = "FormListAdapter";
	/**
	 * The adapter's own list: setUserForms clears it and adds the given forms, so later changes to
	 * the caller's list do not reach the adapter.
	 */
	private List<PoiForm> filledpoiForms = new ArrayList<PoiForm>();
	private ListView listView;
	private final BELTAVIOLbsBaseActivity lbsController;
	private final ActivityReturnHandler returnHandler;
	/**
	 * Must be set with a category before rows are drawn, since every row and listener reads its
	 * category id.
	 */
	private ObjectOfInterest poiContext = null;

	public FormListAdapter(ListView listView,
			BELTAVIOLbsBaseActivity lbsController,
			ActivityReturnHandler returnHandler) {
		this.listView = listView;
		this.lbsController = lbsController;
		this.returnHandler = returnHandler;
	}

	/**
	 * Passing null empties the list; the methods are synchronized so the list is not replaced
	 * while a row reads it.
	 */
	public synchronized void setUserForms(List<PoiForm> poiForms,
			ObjectOfInterest poi) {
		poiContext = poi;
		filledpoiForms.clear();
		if (poiForms != null) {
			filledpoiForms.addAll(poiForms);
		}
		this.notifyDataSetChanged();
	}

	@Override
	public synchronized int getCount() {
		return filledpoiForms.size();
	}

	@Override
	public synchronized Object getItem(int position) {
		return filledpoiForms.get(position);
	}

	@Override
	public synchronized long getItemId(int position) {
		return position;
	}

	@Override
	public synchronized View getView(final int position, View convertView,
			ViewGroup parent) {
		// Guards against indexing an empty list by returning a blank view instead.
		if (filledpoiForms.size() == 0) {
			// no forms: return an empty view
			return new View(lbsController);
		}
		/* Create a new row view */
		if (convertView == null) {
			convertView = lbsController.getLayoutInflater().inflate(
					R.layout.form_list_row, null);
			FormViewHolder rowElements = new FormViewHolder();
			rowElements.formNumber = (TextView) convertView
					.findViewById(R.id.formNumberTextView);
			rowElements.formTitle = (TextView) convertView
					.findViewById(R.id.formTitleTextView);
			rowElements.listLabel = (TextView) convertView
					.findViewById(R.id.listLabelTextView);
			rowElements.formModifiedDate = (TextView) convertView
					.findViewById(R.id.modifiedDateTextView);
			rowElements.formStateIndicator = (ImageView) convertView
					.findViewById(R.id.formStateIndicator);
			rowElements.formTypeIndicator = (ImageView) convertView
					.findViewById(R.id.formTypeIndicator);
			rowElements.sendStatusText = (TextView) convertView
					.findViewById(R.id.sendStatusText);
			rowElements.errorIndicatorView = (TextView) convertView
					.findViewById(R.id.errorIndicatorView);
			convertView.setTag(rowElements);
		}
		/* Get gui element holder */
		FormViewHolder gui = (FormViewHolder) convertView.getTag();
		/* Fill current data */
		PoiForm form = filledpoiForms.get(position);
		// Rows are numbered downward: with 3 forms, position 0 shows "3" and position 2 shows "1".
		gui.fillFormRowWithData(
				filledpoiForms.size() - position + "", form,
				poiContext.getDbCategory().getId(), position, lbsController,
				returnHandler);
		// Listeners are set again on each bind, because a recycled row may have belonged to
		// another position.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showPoiForm(poiContext.getDbCategory().getId(), position,
						PoiFormInput.INPUT_POI_FORM_REQUEST_CODE,
						lbsController, returnHandler);
			}
		});
		// Returning true consumes the long press, so the ordinary click that would open input does
		// not also fire.
		convertView.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				showPoiForm(poiContext.getDbCategory().getId(), position,
						PoiFormInput.DELETE_POI_FORM_REQUEST_CODE,
						lbsController, returnHandler);
				return true;
			}
		});
		return convertView;
	}

	/**
	 * The same code goes both into the extras and as the request code of the started activity,
	 * together with the category id and form index it reads.
	 */
	private static void showPoiForm(Integer dbPoiCategoryId,
			int listPositionIndex, int requestCode,
			final BELTAVIOPositioningLibraryActivity lbsController,
			ActivityReturnHandler returnHandler) {
		Intent startFormInput = new Intent(lbsController, PoiFormInput.class);
		startFormInput.putExtra("poi_category_context_key", dbPoiCategoryId);
		startFormInput.putExtra("poi_form_idx", listPositionIndex);
		startFormInput.putExtra("poi_form_start_action", requestCode);
		lbsController.startActivityForResult(startFormInput, requestCode,
				returnHandler);
	}

	/**
	 * Holds one row's views; the icon bitmaps are static, so they are loaded once and shared by
	 * every row.
	 */
	static class FormViewHolder {
		private TextView formNumber;
		private TextView formTitle;
		private TextView listLabel;
		private TextView formModifiedDate;
		private ImageView formStateIndicator;
		private ImageView formTypeIndicator;
		private static Bitmap readyToSendIndicator;
		private static Bitmap notReadyToSendIndicator;
		private static Bitmap alreadySentIndicator;
		private static Bitmap emailFormTypeIndicator;
		private static Bitmap cloudFormTypeIndicator;
		private TextView sendStatusText;
		private TextView errorIndicatorView;

		public void fillFormRowWithData(final String number,
				PoiForm currentForm, final Integer poiCategoryId,
				final int position,
				final BELTAVIOPositioningLibraryActivity context,
				final ActivityReturnHandler returnHandler) {
			formNumber.setText(number);
			formTitle.setText(currentForm.getFormTitleString());
			listLabel.setText(currentForm.getFormListLabelString());
			Date lastModified = currentForm.getFormLastModifiedDate();
			formModifiedDate
					.setText(lastModified != null ? AndroidTaskProvider
							.getLocalFormattedTimeStamp(lastModified) : " --- ");
			final boolean allRequirementsMet = currentForm
					.allRequirementsMet();
			// A null error clears the field's error mark; any non-null value shows it.
			if (allRequirementsMet) {
				errorIndicatorView.setError(null);
			} else {
				errorIndicatorView.setError("");
			}
			final boolean emailDeliveryForm = currentForm
					.isEmailDeliveryForm();
			final Date lastSyncDate = currentForm.getLastSyncTime();
			final boolean isReadOnlyForm = currentForm.isReadOnlyForm();
			// All five bitmaps are loaded together, so checking one of them is enough; each is
			// sampled to the product icon dimensions.
			if (alreadySentIndicator == null) {
				int height = (int) AndroidTaskProvider
						.getDimensionResource(R.dimen.product_icon_height);
				int width = (int) AndroidTaskProvider
						.getDimensionResource(R.dimen.product_icon_width);
				alreadySentIndicator = AndroidTaskProvider
						.getSampledBitmap(R.drawable.correct, width, height);
				readyToSendIndicator = AndroidTaskProvider
						.getSampledBitmap(android.R.drawable.ic_menu_send,
								width, height);
				notReadyToSendIndicator = AndroidTaskProvider
						.getSampledBitmap(R.drawable.wrong, width, height);
				emailFormTypeIndicator = AndroidTaskProvider
						.getSampledBitmap(
								R.drawable.infoview_share_space_symbol, width,
								height);
				cloudFormTypeIndicator = AndroidTaskProvider
						.getSampledBitmap(R.drawable.infoview_space_upload,
								width, height);
			}
			final boolean wasModifiedAfterLastSync = currentForm
					.wasModifiedAfterLastSync();
			// A form counts as sent only when it has a sync time and was not edited since;
			// otherwise the icon shows whether all requirements are met. Example: never synced and
			// complete gives the send icon, never synced and incomplete gives the wrong icon.
			boolean alreadySent = lastSyncDate != null
					&& !wasModifiedAfterLastSync;
			formStateIndicator
					.setImageBitmap(alreadySent ? alreadySentIndicator
							: (!allRequirementsMet ? notReadyToSendIndicator
									: readyToSendIndicator));
			formStateIndicator.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Tapping the icon asks to send a form changed since the last sync unless it
					// is read-only; every other case opens the form for input.
					showPoiForm(poiCategoryId, position,
							(wasModifiedAfterLastSync && !isReadOnlyForm) ?
									PoiFormInput.SEND_POI_FORM_REQUEST_CODE
									: PoiFormInput.INPUT_POI_FORM_REQUEST_CODE,
							context, returnHandler);
				}
			});
			formTypeIndicator.setImageBitmap(emailDeliveryForm ?
					emailFormTypeIndicator
					: cloudFormTypeIndicator);
			// Shows the last-time-sent string, ": " and the local time stamp; without a sync time
			// it shows the not-sent string.
			sendStatusText
					.setText(lastSyncDate != null ? AndroidTaskProvider
							.getString(R.string.last_time_sent)
							+ ": "
							+ AndroidTaskProvider
									.getLocalFormattedTimeStamp(lastSyncDate)
							: AndroidTaskProvider
									.getString(R.string.not_sent));
		}
	}
}
