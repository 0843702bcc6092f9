/*
 * Tests the quiz screen of two places, each given a question group by the SQL in the setup.
 * Espresso Bar (poi 23) gets one choice question with a correct and a wrong answer. Book Shop (poi
 * 24) gets the same question, followed by a free-text question. The setup leaves the Espresso
 * Bar's info screen open, so the first test can start its quiz at once. The second test switches
 * to the Book Shop and checks that the list row of the second question holds a free-text field.
 * Random UUIDs fill every global_id placeholder, so each row gets its own id.
 */
package com.beltavio.android.lbs.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import at.ixdavan.bauinf.db.poi.PoiCategory;

import com.beltavio.android.backend.BackendTestHost;
import com.beltavio.android.lbs.LbsTestSupport;
import com.beltavio.android.lbs.R;
import com.beltavio.android.lbs.activities.generic.GenericLbsApp;
import com.beltavio.android.lbs.poi.ObjectOfInterest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.UUID;

/** The quiz of a place: a question answered, the solution shown, the answer kept. */
@RunWith(RobolectricTestRunner.class)
public class PoiQuestionsQuizTest {

    private ActivityController<GenericLbsApp> controller;
    private GenericLbsApp app;

    @Before
    public void showTheEspressoBarWithItsQuiz() throws Exception {
        // The intersect tables tie the rows together. Answers 62 and 63 belong to question 61 with
        // is_correct TRUE and FALSE. Question 61 belongs to group 60, and group 60 to poi 23.
        // order_rank puts "On shrubs" first.
        controller = LbsTestSupport.openLbsCampus(GenericLbsApp.class,
                "INSERT INTO question_group (id, label, content, global_id) VALUES (60, 'Coffee', '<p>About coffee</p>', ?)",
                new Object[] {UUID.randomUUID().toString()},
                "INSERT INTO question (id, question_type_id, global_id, content) VALUES (61, 0, ?, 'Where do coffee beans grow?')",
                new Object[] {UUID.randomUUID().toString()},
                "INSERT INTO answer (id, answer_type_id, global_id, content) VALUES (62, 0, ?, 'On shrubs'), (63, 0, ?, 'Under water')",
                new Object[] {UUID.randomUUID().toString(), UUID.randomUUID().toString()},
                "INSERT INTO question_answer_intersect (id, question_id, answer_id, is_correct, order_rank) VALUES (64, 61, 62, TRUE, 1), (65, 61, 63, FALSE, 2)",
                "INSERT INTO question_group_question_intersect (id, question_group_id, question_id, order_rank) VALUES (66, 60, 61, 1)",
                "INSERT INTO poi_question_group_intersect (id, poi_id, question_group_id, order_rank) VALUES (67, 23, 60, 1)",
                // the Book Shop's quiz asks the same choice question, then a free-text question
                "INSERT INTO question_group (id, label, content, global_id) VALUES (70, 'Books', '<p>About books</p>', ?)",
                new Object[] {UUID.randomUUID().toString()},
                "INSERT INTO question (id, question_type_id, global_id, content) VALUES (71, 2, ?, 'Which book do you like?')",
                new Object[] {UUID.randomUUID().toString()},
                "INSERT INTO answer (id, answer_type_id, global_id, content) VALUES (72, 1, ?, 'A novel')",
                new Object[] {UUID.randomUUID().toString()},
                "INSERT INTO question_answer_intersect (id, question_id, answer_id, is_correct, order_rank) VALUES (73, 71, 72, TRUE, 1)",
                "INSERT INTO question_group_question_intersect (id, question_group_id, question_id, order_rank) VALUES (74, 70, 61, 1), (75, 70, 71, 2)",
                "INSERT INTO poi_question_group_intersect (id, poi_id, question_group_id, order_rank) VALUES (76, 24, 70, 1)");
        // The Espresso Bar is category 13. The wait makes sure its info screen, and with it its
        // quiz button, is shown before any test runs.
        app = controller.get();
        app.getViewController().setInfoScreenVisibility(true, ObjectOfInterest.getInstance(PoiCategory.getInstance(13)));
        BackendTestHost.waitFor(app, () -> "Espresso Bar".equals(((TextView) app.findViewById(R.id.descriptionHeadlineText)).getText().toString()));
    }

    @After
    public void closeTheApp() {
        BackendTestHost.close(controller);
    }

    @Test
    public void aQuestionIsAnsweredAndItsSolutionShown() throws Exception {
        // The quiz button only records the quiz intent, and that intent must ask for a new quiz
        // through start_new_quiz.
        app.findViewById(R.id.quizBtnPanel).performClick();
        Intent quizIntent = shadowOf(app).getNextStartedActivityForResult().intent;
        assertTrue(quizIntent.getBooleanExtra("start_new_quiz", false));
        PoiQuestionsQuiz quiz = Robolectric.buildActivity(PoiQuestionsQuiz.class, quizIntent).setup().get();
        // The counter reads current question over question count, so the Espresso Bar's single
        // question gives "1 / 1".
        assertEquals("1 / 1", ((TextView) quiz.findViewById(R.id.quizQuestionNumber)).getText().toString());

        ListView answers = quiz.findViewById(R.id.quizAnswerList);
        // Row 0 is taken straight from the adapter, so it exists without a layout pass. It shows
        // "On shrubs", the answer marked correct, and a click on the row itself picks it.
        View onShrubs = answers.getAdapter().getView(0, null, answers);
        assertEquals("On shrubs", ((TextView) onShrubs.findViewById(R.id.textContent)).getText().toString());
        onShrubs.performClick();
        ((CompoundButton) quiz.findViewById(R.id.quizShowSolutionButton)).setChecked(true);

        // Turning on the solution button makes the state indicator visible. Its drawable must come
        // from R.drawable.correct, because the picked answer is the correct one.
        ImageView state = quiz.findViewById(R.id.quizSolutionStateIndicator);
        assertEquals(View.VISIBLE, state.getVisibility());
        assertEquals(R.drawable.correct, shadowOf(state.getDrawable()).getCreatedFromResId());
        ObjectOfInterest espressoBar = ObjectOfInterest.getInstance(PoiCategory.getInstance(13));
        // The answer is also kept on the place's first question, not only shown on screen.
        assertTrue(espressoBar.getPoiQuestions().get(0).isAnsweredCorrectly());
    }

    @Test
    public void aFreeTextQuestionAfterAChoiceQuestionShowsItsTextField() throws Exception {
        // The Book Shop is category 14. Its info screen replaces the Espresso Bar's before the
        // quiz button is pressed.
        app.getViewController().setInfoScreenVisibility(true, ObjectOfInterest.getInstance(PoiCategory.getInstance(14)));
        BackendTestHost.waitFor(app, () -> "Book Shop".equals(((TextView) app.findViewById(R.id.descriptionHeadlineText)).getText().toString()));
        app.findViewById(R.id.quizBtnPanel).performClick();
        PoiQuestionsQuiz quiz = Robolectric.buildActivity(PoiQuestionsQuiz.class, shadowOf(app).getNextStartedActivityForResult().intent).setup().get();
        ListView answers = quiz.findViewById(R.id.quizAnswerList);
        // The ListView creates its children only when the main looper runs its layout, so the
        // looper must idle before getChildAt(0).
        shadowOf(Looper.getMainLooper()).idle();
        // The first question is a choice question, so its row holds a choice button.
        assertNotNull(answers.getChildAt(0).findViewById(R.id.choiceBtn));

        // the list lays out the free-text row where the choice row was
        quiz.findViewById(R.id.quizNextButton).performClick();
        // The counter moves to "2 / 2". Child 0 is checked again to make sure the row shown after
        // the move was built for the free-text type and is not the reused choice row.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2 / 2", ((TextView) quiz.findViewById(R.id.quizQuestionNumber)).getText().toString());
        assertNotNull(answers.getChildAt(0).findViewById(R.id.freeTextAnswer));
    }
}
