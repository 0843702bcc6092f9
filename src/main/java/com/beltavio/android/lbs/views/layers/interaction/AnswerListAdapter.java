/*
 * Backs a quiz ListView with the answers of one question and picks a row layout per question type.
 * Choice questions get one row per answer whose checked state is mirrored between AnswerInfos and
 * the ListView; mapping and free text questions get a single row, where mapping answers are picked
 * in a dialog and free text is written into the first answer on each edit. setAnswers replaces the
 * data and syncs the list's checked states, showSolution redraws rows with the correct answers
 * marked, and the view holder binds each row and reports check changes back to the quiz activity.
 */
package com.beltavio.android.lbs.views.layers.interaction;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import at.ixdavan.bauinf.db.poi.question.QuestionType;

import com.beltavio.android.backend.utils.AndroidTaskProvider;
import com.beltavio.android.lbs.R;
import com.beltavio.android.lbs.activities.PoiQuestionsQuiz;
import com.beltavio.android.lbs.poi.AnswerInfos;
import com.beltavio.android.lbs.poi.FileTextContent;
import com.beltavio.android.lbs.poi.QuestionInfos;

import java.util.ArrayList;
import java.util.List;

public class AnswerListAdapter extends BaseAdapter
{
	private final String TAG = AnswerListAdapter.class.getSimpleName();
	
	private LayoutInflater inflater = null;
	/**
	 * Holds its own entries; setAnswers clears and refills it and never stores the caller's list.
	 * Row positions index straight into it.
	 */
	private List<AnswerInfos> answers = new ArrayList<AnswerInfos>();
	/**
	 * Decides both row layout and row count; while it is null getCount reports zero rows.
	 */
	private QuestionInfos question;
	private ListView listView;
	
	/**
	 * Read on every row bind; true makes choice rows show an extra button marking the correct
	 * answer.
	 */
	private boolean showSolution = false;
	
	/**
	 * The activity which uses this list adapter with the contained answers.
	 */
	private final PoiQuestionsQuiz quizActivity;
	
	private static final boolean USE_MAPPING_ANSWER_POPUP_WINDOW = false;
	/**
	 * Popup that showSolution dismisses when one is set.
	 */
	private PopupWindow currentlyVisiblePopupView = null;
	
	
	/**
	 * The inflater comes from the quiz activity, so inflated rows use that activity's context and
	 * theme.
	 */
	public AnswerListAdapter(ListView listView, PoiQuestionsQuiz activity)
	{
		this.listView = listView;
		this.quizActivity = activity;
		inflater = activity.getLayoutInflater();
	}
	
	
	/**
	 * Replaces answers and question together under the adapter lock, then copies each answer's
	 * checked flag into the ListView so its selection matches the data; a null flag counts as
	 * unchecked and a null list leaves the adapter empty. notifyDataSetChanged comes last so rows
	 * rebuild only after data and check states are both in place.
	 */
	public synchronized void setAnswers(List<AnswerInfos> answers, QuestionInfos question)
	{
		this.answers.clear();
		this.question = question;
		if (answers != null)
			this.answers.addAll(answers);
		
		// select all appropriate radio buttons and check boxes
		Boolean item;
		
		for (int i = 0; i < this.answers.size(); ++i)
		{
			final AnswerInfos answerInfos = this.answers.get(i);
			item = answerInfos.isChecked();
			
			listView.setItemChecked(i, item != null ? item : false);
		}
		notifyDataSetChanged();
	}
	
	
	public void showSolution(final boolean showSolution)
	{
		synchronized (this)
		{
			// notifyDataSetChanged makes getView rebind every visible row with the new flag.
			this.showSolution = showSolution;
			notifyDataSetChanged();
			// needed for closing popup view again
			synchronized (this)
			{
				if (currentlyVisiblePopupView != null)
				{
					currentlyVisiblePopupView.dismiss();
				}
			}
		}
	}
	
	
	@Override
	public synchronized int getCount()
	{
		// Mapping and free text questions show all answers inside one row, so they count 1 even
		// with no answers; a multiple choice question with four answers gives 4, a mapping
		// question with four gives 1.
		int answerToInsert = 0;
		if (question != null)
		{
			switch (question.getQuestionType())
			{
				case MAPPING:
				case FREE_TEXT:
					answerToInsert = 1;
					break;
				default:
					answerToInsert = answers.size();
			}
		}
		return answerToInsert;
		
	}
	
	
	@Override
	public int getItemViewType(final int position)
	{
		// Every row shares the question's type, so the enum ordinal is the view type and a
		// recycled view always carries the layout for that type.
		return question.getQuestionType().ordinal();
	}
	
	
	@Override
	public int getViewTypeCount()
	{
		// Android needs view types in 0 to count-1; returning the number of enum constants covers
		// every ordinal getItemViewType can return.
		return QuestionType.values().length;
	}
	
	
	@Override
	public synchronized Object getItem(final int position)
	{
		return answers.get(position);
	}
	
	
	@Override
	public synchronized long getItemId(final int position)
	{
		// Positions double as ids.
		return position;
	}
	
	/**
	 * @param position The position of the view in the answer list (and not the row id of the view)
	 */
	@Override
	public synchronized View getView(final int position, View view, final ViewGroup groups)
	{
		// A blank view covers the single row that mapping or free text report with no answers, as
		// binding it would read answers.get(0) from an empty list.
		if (answers.size() == 0)
			return new View(quizActivity);
		
		final QuestionType questionType = question.getQuestionType();
		final AnswerViewHolder holder;
		// determine the view that has to be inflated. It depends on the
		// QuestionType
		if (view == null)
		{
			// Only a fresh row is inflated; a recycled one already has this type's layout.
			switch (questionType)
			{
				case MAPPING:
					view = inflater.inflate(R.layout.mapping_answer_row, null);
					break;
				case FREE_TEXT:
					view = inflater.inflate(R.layout.free_text_answer_row, null);
					break;
				case SINGLE_CHOICE:
					view = inflater.inflate(R.layout.single_choice_answer_row, null);
					break;
				case MULTIPLE_CHOICE:
					view = inflater.inflate(R.layout.multiple_choice_answer_row, null);
					break;
				default:
					break;
			}
			
			// The holder caches lookups once per inflated row; ids absent from the chosen layout
			// stay null, which is why the fill code tests the mapping stub and text field first.
			holder = new AnswerViewHolder();
			holder.answerRowView = view;
			holder.correctChoiceBtn = (CompoundButton) view.findViewById(R.id.correctChoiceBtn);
			holder.choiceBtn = (CompoundButton) view.findViewById(R.id.choiceBtn);
			holder.mappingAnswersStub = (LinearLayout) view.findViewById(R.id.mappingAnswersStub);
			holder.freeTextAnswer = (EditText) view.findViewById(R.id.freeTextAnswer);
			
			view.setTag(holder);
		}
		else
		{
			holder = (AnswerViewHolder) view.getTag();
		}
		// The checked state is taken from the ListView, where setAnswers and the click handlers
		// store it.
		holder.fillAnswerRowWithData(position, listView.isItemChecked(position), showSolution);
		
		if (questionType == QuestionType.SINGLE_CHOICE || questionType == QuestionType.MULTIPLE_CHOICE)
		{
			// set the onClick listener after the first fill call, so the
			// initial filling does not trigger it
			view.setOnClickListener(
				new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// Each bind installs a new listener capturing the current position, so a
						// recycled row toggles the answer it now shows.
						final AnswerInfos answer = answers.get(position);
						// change the checked property
						answer.toggleChecked();
						listView.setItemChecked(position, answer.isChecked());
						// Rebinding refreshes the choice button from the ListView's new checked
						// state.
						notifyDataSetChanged();
					}
				});
		}
		return view;
	}
	
	
	/**
	 * Caches one row's child views and binds answer data to them; as an inner class it reads the
	 * adapter's question, answers and list directly.
	 */
	class AnswerViewHolder
	{
		private View answerRowView;
		private CompoundButton correctChoiceBtn, choiceBtn;
		private LinearLayout mappingAnswersStub;
		private EditText freeTextAnswer;
		private TextWatcher freeTextChangeWatcher;
		
		
		private AnswerViewHolder()
		{
		}
		
		
		/**
		 * For choice rows the change listener is attached before setChecked; CompoundButton
		 * notifies only on an actual change, so when a recycled button held another state,
		 * setChecked also fires the listener, writing the value back to answer and list and asking
		 * the activity to refresh its solution views.
		 */
		public void fillAnswerRowWithData(final int listRowPosition, final boolean isChecked, final boolean showSolution)
		{
			final QuestionType questionType = question.getQuestionType();
			final AnswerInfos currentAnswer = answers.get(listRowPosition);
			
			if (questionType == QuestionType.SINGLE_CHOICE || questionType == QuestionType.MULTIPLE_CHOICE)
			{
				PoiQuestionsQuiz.fillImageTextImageLayout(currentAnswer, answerRowView);
				if (choiceBtn != null)
					choiceBtn.setOnCheckedChangeListener(
						new CompoundButton.OnCheckedChangeListener()
						{
							@Override
							public void onCheckedChanged(CompoundButton cb, boolean checked)
							{
								currentAnswer.setChecked(checked);
								listView.setItemChecked(listRowPosition, checked);
								quizActivity.updateSolutionViews();
							}
						});
				// mark the correct answers when the solution is shown
				if (showSolution)
				{
					// With the solution shown the extra button marks whether this answer is
					// correct; otherwise it is hidden and the choice button background is set to
					// the transparent color.
					correctChoiceBtn.setChecked(currentAnswer.isCorrect());
					correctChoiceBtn.setVisibility(View.VISIBLE);
				}
				else
				{
					correctChoiceBtn.setVisibility(View.GONE);
					choiceBtn.setBackgroundColor(AndroidTaskProvider.getColorResource(R.color.transparent));
				}
				choiceBtn.setChecked(isChecked);
			}
			else if (questionType == QuestionType.MAPPING || questionType == QuestionType.FREE_TEXT)
			{
				if (mappingAnswersStub != null)
				{
					updateChosenMappingAnswerViews();
				}
				
				if (freeTextAnswer != null)
				{
					// The previous bind's watcher is removed first; otherwise a recycled field
					// would keep writing into the answer it showed before.
					if (freeTextChangeWatcher != null)
						freeTextAnswer.removeTextChangedListener(freeTextChangeWatcher);
					
					freeTextChangeWatcher = new TextWatcher()
					{
						@Override
						public void onTextChanged(CharSequence s, int start, int before, int count)
						{
							// intentionally left empty
						}
						
						
						@Override
						public void beforeTextChanged(CharSequence s, int start, int count, int after)
						{
							// intentionally left empty
						}
						
						
						@Override
						public void afterTextChanged(Editable s)
						{
							currentAnswer.setUserValue(s.toString().trim());
						}
					};
					
					// setText runs before the new watcher is added, so loading the stored value
					// does not write it back; after that each edit stores the trimmed text, so
					// typing " oak " stores "oak".
					final String userValue = currentAnswer.getUserValue();
					freeTextAnswer.setText(userValue);
					freeTextAnswer.addTextChangedListener(freeTextChangeWatcher);
				}
				
			}
		}
		
		
		/**
		 * Update the currently visible views for the chosen mapping answers.
		 */
		final void updateChosenMappingAnswerViews()
		{
			// Rebuilds the summary from scratch: each checked answer adds one black row, and with
			// none checked a placeholder of the your_answer string plus a question mark is shown.
			// Clicking the stub opens the picker, whose dismiss listener calls back here so the
			// summary matches the new selection.
			mappingAnswersStub.removeAllViews();
			
			for (int i = 0; i < answers.size(); ++i)
			{
				final AnswerInfos answer = answers.get(i);
				final Boolean isChecked = answer.isChecked();
				if (isChecked != null && isChecked)
				{
					final View view = getMappingAnswerView(answer, Color.BLACK);
					// Minimum height reset to 0 so summary rows take only the height their content
					// needs.
					view.setMinimumHeight(0);
					mappingAnswersStub.addView(view);
				}
			}
			if (mappingAnswersStub.getChildCount() == 0)
			{
				final TextView nothingChosenTextView = new TextView(quizActivity);
				nothingChosenTextView.setText(AndroidTaskProvider.getString(R.string.your_answer) + "?");
				mappingAnswersStub.addView(nothingChosenTextView);
			}
			
			mappingAnswersStub.setOnClickListener(
				new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						showMappingAnswersPopUp(mappingAnswersStub);
					}
				});
		}
		
		
		/**
		 * Builds a dialog titled with the question and listing every answer as a tappable row. A
		 * tap toggles the answer's checked flag at once and swaps its colors, so there is no
		 * confirm step: chosen rows show the background color as text on light gray, others white
		 * text on that background color. Closing the dialog in any way runs the dismiss listener,
		 * which refreshes the row's summary.
		 */
		private void showMappingAnswersPopUp(final View parent)
		{
			final int marginInPixels = AndroidTaskProvider.dipsToPixels(10);
			final int chosenTextColor = AndroidTaskProvider.getColorResource(R.color.imageswitcher_background_color);
			final int nonChosenTextColor = AndroidTaskProvider.getColorResource(R.color.white);
			
			// create the title of the dialog as in show solutions
			final View customTitleView = getMappingAnswerView(question, nonChosenTextColor);
			final TextView titleTextView = (TextView) customTitleView.findViewById(R.id.textContent);
			if (titleTextView != null)
			{
				titleTextView.setSingleLine();
				// setTextAppearance(int) without a context exists only from API 23, so older
				// devices keep the default text appearance.
				if (Build.VERSION.SDK_INT >= 23)
					titleTextView.setTextAppearance(android.R.style.TextAppearance_DeviceDefault_Medium);
			}
			
			View rootView = titleTextView.getRootView();
			rootView.setBackgroundColor(chosenTextColor);
			titleTextView.setTextColor(nonChosenTextColor);
			
			final LinearLayout mappingPopupLayout = new LinearLayout(quizActivity);
			mappingPopupLayout.setOrientation(LinearLayout.VERTICAL);
			mappingPopupLayout.setPadding(marginInPixels, marginInPixels, marginInPixels, marginInPixels);
			mappingPopupLayout.setBackgroundColor(chosenTextColor);
			
			// The answers sit in a ScrollView so a long list stays reachable inside the dialog.
			final ScrollView scrollView = new ScrollView(quizActivity);
			final LinearLayout currentMappingAnswers = new LinearLayout(quizActivity);
			currentMappingAnswers.setOrientation(LinearLayout.VERTICAL);
			scrollView.addView(currentMappingAnswers);
			mappingPopupLayout.addView(scrollView);
			
			final int nonChosenBackgroundColor = AndroidTaskProvider.getColorResource(R.color.light_gray);
			
			for (int i = 0; i < answers.size(); ++i)
			{
				// Null entries in the list are skipped and get no row.
				final AnswerInfos choosableMappingAnswer = answers.get(i);
				if (choosableMappingAnswer != null)
				{
					Boolean isChecked = choosableMappingAnswer.isChecked();
					final View mappingAnswerView = getMappingAnswerView(
						choosableMappingAnswer,
						isChecked != null && isChecked ? chosenTextColor : nonChosenTextColor);
					
					mappingAnswerView.setBackgroundColor(isChecked != null && isChecked ? nonChosenBackgroundColor : chosenTextColor);
					mappingAnswerView.setPadding(marginInPixels, marginInPixels, marginInPixels, marginInPixels);
					;
					mappingAnswerView.setOnClickListener(
						new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								// toggle checked state of the mapping answer
								choosableMappingAnswer.toggleChecked();
								
								boolean isChecked = choosableMappingAnswer.isChecked();
								final TextView textView = (TextView) mappingAnswerView.findViewById(R.id.textContent);
								if (textView != null)
								{
									textView.setTextColor(isChecked ? chosenTextColor : nonChosenTextColor);
								}
								mappingAnswerView.setBackgroundColor(isChecked ? nonChosenBackgroundColor : chosenTextColor);
							}
						});
					currentMappingAnswers.addView(mappingAnswerView);
				}
			}
			
			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(quizActivity);
			alertBuilder.setCustomTitle(customTitleView);
			alertBuilder.setOnDismissListener(
				new DialogInterface.OnDismissListener()
				{
					@Override
					public void onDismiss(DialogInterface arg0)
					{
						updateChosenMappingAnswerViews();
					}
				});
			alertBuilder.setView(mappingPopupLayout);
			AlertDialog alert = alertBuilder.create();
			// Touching outside cancels the dialog, and a cancelled dialog is also dismissed, so
			// the summary refresh still runs.
			alert.setCanceledOnTouchOutside(true);
			
			// Copies the window's attributes and changes only width and height; width becomes
			// three quarters of the screen width, truncated, so a screen width of 1080 gives 810.
			final WindowManager.LayoutParams wmlp = new WindowManager.LayoutParams();
			Window window = alert.getWindow();
			wmlp.copyFrom(window.getAttributes());
			wmlp.width = (int) (AndroidTaskProvider.getScreenWidth() * 0.75);
			wmlp.height = WindowManager.LayoutParams.WRAP_CONTENT;
			window.setAttributes(wmlp);
			alert.show();
		}
		
		
		/**
		 * Inflates a fresh image-text-image row for the content and lets the activity fill it in
		 * the given text color; used for the title, summary and dialog rows.
		 */
		private View getMappingAnswerView(FileTextContent content, final int textColor)
		{
			return PoiQuestionsQuiz.fillImageTextImageLayout(content, textColor, inflater.inflate(R.layout.images_text_images_list_row, null));
		}
	}
}
