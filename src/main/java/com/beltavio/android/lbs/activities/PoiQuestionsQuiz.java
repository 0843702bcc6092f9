/*
 * Runs a quiz over a POI's questions by flattening all its question groups into one list and
 * keeping an index into that list. The navigation buttons move the index, and showQuestion clamps
 * it and redraws the question, the answers and the button states. The show-solution toggle keeps
 * one flag that the answer adapter and the correctness indicator both follow. The static fill
 * helpers lay out text and images in an images_text_images_list_row, for the question here and for
 * answer rows elsewhere.
 */
package com.beltavio.android.lbs.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import at.ixdavan.bauinf.db.poi.PoiCategory;
import at.ixdavan.bauinf.db.poi.question.QuestionType;

import com.beltavio.android.backend.utils.AndroidTaskProvider;
import com.beltavio.android.lbs.R;
import com.beltavio.android.lbs.poi.AnswerInfos;
import com.beltavio.android.lbs.poi.FileTextContent;
import com.beltavio.android.lbs.poi.LabelledImage;
import com.beltavio.android.lbs.poi.ObjectOfInterest;
import com.beltavio.android.lbs.poi.PoiQuestion;
import com.beltavio.android.lbs.poi.QuestionInfos;
import com.beltavio.android.lbs.views.layers.interaction.AnswerListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The quiz over the questions of a POI: shows one question at a time with its answers, steps
 * through all questions of the POI's question groups, and shows the solution on request. The
 * answers are kept in the POI's data store as they are given.
 */
public class PoiQuestionsQuiz extends Activity {

	public static final int POI_QUIZ_REQUEST_CODE = AndroidTaskProvider.getUniqueActivityRequestCode();

	/**
	 * Questions of all groups in order, so one index covers the whole quiz.
	 */
	private final List<QuestionInfos> questions = new ArrayList<QuestionInfos>();
	/**
	 * Index into questions; showQuestion keeps it between 0 and size - 1.
	 */
	private int currentQuestionIdx = 0;
	private boolean showSolution = false;
	private AnswerListAdapter answerListAdapter;
	private ListView answerList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.setTheme(R.style.Theme_BeltavioLbs);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.poi_questions_quiz);

		Intent intent = getIntent();
		ObjectOfInterest poi = ObjectOfInterest.getInstance(PoiCategory.getInstance(intent.getIntExtra("poi_category_to_quiz_key", -1)));
		List<PoiQuestion> poiQuestions = poi != null ? poi.getPoiQuestions() : new ArrayList<PoiQuestion>();
		// The question index given counts question groups (the rows of the questions tab); the quiz
		// starts at the first question of that group.
		int groupIdx = intent.getIntExtra("poi_question_idx", 0);
		// With groups of 3, 2 and 4 questions and groupIdx 2, the index is set to 5 when i reaches
		// 2, the first question of the third group. A groupIdx outside the groups leaves it at 0.
		for (int i = 0; i < poiQuestions.size(); i++) {
			if (i == groupIdx) {
				currentQuestionIdx = questions.size();
			}
			questions.addAll(poiQuestions.get(i).getQuestions());
		}
		if (intent.getBooleanExtra("start_new_quiz", false)) {
			// a new quiz forgets all answers given before
			for (QuestionInfos question : questions) {
				for (AnswerInfos answer : question.getAnswers()) {
					// Free-text answers lose their typed value and other answers their checked
					// state; both are reset to null.
					if (question.getQuestionType() == QuestionType.FREE_TEXT) {
						answer.setUserValue(null);
					} else {
						answer.setChecked(null);
					}
				}
			}
		}
		createControls();
		showQuestion(currentQuestionIdx);
		// Set up front so that leaving the quiz in any way returns RESULT_OK.
		setResult(RESULT_OK);
	}

	private void createControls() {
		answerList = (ListView) findViewById(R.id.quizAnswerList);
		// Multiple choice mode lets several answers be checked at once.
		answerList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		answerListAdapter = new AnswerListAdapter(answerList, this);
		answerList.setAdapter(answerListAdapter);

		findViewById(R.id.quizPreviousButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The buttons are disabled at either end, and showQuestion clamps the index
				// anyway.
				showQuestion(currentQuestionIdx - 1);
			}
		});
		findViewById(R.id.quizNextButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showQuestion(currentQuestionIdx + 1);
			}
		});
		findViewById(R.id.quizCloseButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		((ToggleButton) findViewById(R.id.quizShowSolutionButton)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				showSolution = isChecked;
				answerListAdapter.showSolution(isChecked);
				updateSolutionViews();
			}
		});
	}

	/**
	 * Shows the question at the given index (within bounds) with its answers.
	 */
	private void showQuestion(int questionIdx) {
		if (questions.isEmpty()) {
			((TextView) findViewById(R.id.quizQuestionNumber)).setText(R.string.no_description_available);
			return;
		}
		// Clamped into range: with 5 questions, 7 becomes 4 and -1 becomes 0.
		currentQuestionIdx = Math.max(0, Math.min(questions.size() - 1, questionIdx));
		QuestionInfos question = questions.get(currentQuestionIdx);

		((TextView) findViewById(R.id.quizQuestionNumber)).setText((currentQuestionIdx + 1) + " / " + questions.size());
		ViewGroup questionContent = (ViewGroup) findViewById(R.id.quizQuestionContent);
		// Old content is removed so that only the current question's row is shown.
		questionContent.removeAllViews();
		questionContent.addView(fillImageTextImageLayout(question, getResources().getColor(R.color.appLauncherContentFontColor),
				getLayoutInflater().inflate(R.layout.images_text_images_list_row, questionContent, false)));

		findViewById(R.id.quizPreviousButton).setEnabled(currentQuestionIdx > 0);
		findViewById(R.id.quizNextButton).setEnabled(currentQuestionIdx < questions.size() - 1);

		// New answers are handed to the adapter on every step, so the current solution flag is
		// applied to them again.
		answerListAdapter.setAnswers(question.getAnswers(), question);
		answerListAdapter.showSolution(showSolution);
		updateSolutionViews();
	}

	/**
	 * Shows whether the current question is answered correctly, while the solution is shown.
	 */
	public void updateSolutionViews() {
		ImageView solutionState = (ImageView) findViewById(R.id.quizSolutionStateIndicator);
		// Hidden while the solution is off or when there are no questions to index.
		if (!showSolution || questions.isEmpty()) {
			solutionState.setVisibility(View.INVISIBLE);
			return;
		}
		QuestionInfos question = questions.get(currentQuestionIdx);
		// a free text answer cannot be judged
		int state = question.getQuestionType() == QuestionType.FREE_TEXT ? R.drawable.question_mark
				: !question.isAlreadyAnswered() ? R.drawable.question_mark_gray
				: question.isCorrectlyAnswered() ? R.drawable.correct : R.drawable.wrong;
		solutionState.setImageResource(state);
		solutionState.setVisibility(View.VISIBLE);
	}

	/**
	 * Fills an answer row (holding the images_text_images_list_row views) with the answer's text
	 * and images, in the row's own text colour.
	 */
	public static void fillImageTextImageLayout(AnswerInfos answer, View view) {
		// Reuses the row's current text colour so that answer text keeps the row's styling.
		TextView textView = (TextView) view.findViewById(R.id.textContent);
		fillImageTextImageLayout(answer, textView.getCurrentTextColor(), view);
	}

	/**
	 * Fills the views of an images_text_images_list_row with the content's images before the text,
	 * its text in the given colour and its images after the text.
	 *
	 * @return the view given
	 */
	public static View fillImageTextImageLayout(FileTextContent content, int textColor, View view) {
		TextView textView = (TextView) view.findViewById(R.id.textContent);
		textView.setText(content.getTextContentHtmlSpanned());
		textView.setTextColor(textColor);
		fillImages((LinearLayout) view.findViewById(R.id.imagesBeforeText), content.getImageCollection(FileTextContent.FilePlacement.BEFORE_TEXT_CONTENT));
		fillImages((LinearLayout) view.findViewById(R.id.imagesAfterText), content.getImageCollection(FileTextContent.FilePlacement.AFTER_TEXT_CONTENT));
		return view;
	}

	private static void fillImages(LinearLayout imageContainer, List<LabelledImage> images) {
		imageContainer.removeAllViews();
		// Every image gets a square of product_icon_width in both directions.
		int size = (int) AndroidTaskProvider.getDimensionResource(R.dimen.product_icon_width);
		for (LabelledImage image : images) {
			ImageView imageView = new ImageView(imageContainer.getContext());
			imageView.setLayoutParams(new LinearLayout.LayoutParams(size, size));
			// The image loads asynchronously; the view is added at once and filled later.
			image.fillImageViewAsynchronoulsy(imageView);
			imageContainer.addView(imageView);
		}
	}
}
