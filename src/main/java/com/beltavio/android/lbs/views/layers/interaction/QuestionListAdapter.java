package com.beltavio.android.lbs.views.layers.interaction;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.beltavio.android.backend.utils.ActivityReturnHandler;
import com.beltavio.android.backend.utils.AndroidTaskProvider;
import com.beltavio.android.lbs.R;
import com.beltavio.android.lbs.activities.BELTAVIOLbsBaseActivity;
import com.beltavio.android.lbs.activities.PoiQuestionsQuiz;
import com.beltavio.android.lbs.poi.ObjectOfInterest;
import com.beltavio.android.lbs.poi.PoiQuestion;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter providing access to poi questions
 *
 */
public class QuestionListAdapter extends BaseAdapter {

    /**
     * The list view using the adapter to get the cell views
     */
    private ListView listView;

    /**
     * The questions to provide access to
     */
    private List<PoiQuestion> questions = new ArrayList<PoiQuestion>();

   /**
    * The poi which questions are provided through the adapter
    */
    private ObjectOfInterest poiToQuiz = null;

    /**
     * Reference to the app's LbsView controller Used to communicate with inflater
     */
    private final BELTAVIOLbsBaseActivity lbsController;

    /**
     * Reference to the activity's ActivityReturnHandler to handle result from child activities
     */
    private final ActivityReturnHandler returnHandler;

    /**
     * Tag used for logging
     */
    private final String TAG = "QuestionListAdapter";

    /**
     * The ViewHolder hosting a questionListRow by holding references to the rows child views
     */
    static class QuestionViewHolder {
        // out cell structure includes a question number, the title and
        // an indicator if the question was answered and the answer was correct
        private TextView questionNumber;
        private TextView questionTitle;
        private ImageView checkedCorrectIndicator;

        private static Bitmap dontKnowIfCorrectIndicator = null;
        private static Bitmap correctIndicator = null;
        private static Bitmap wrongIndicator = null;
        private static Bitmap unAnsweredIndicator = null;

        /**
         * Fill the views associated with a question row with the given questionNumber and with data from the question
         * 
         * @param currentNumber The questionNumber
         * @param currentQuestion The question to base the view properties on
         */
        public void fillQuestionRowWithData(String currentNumber, PoiQuestion currentQuestion){

            // first set question number text
            questionNumber.setText(currentNumber);
            
            // question title
            questionTitle.setText(currentQuestion.getQuestionTitleString());

            // correctnessIndicatorState
            Boolean answeredCorrectly=currentQuestion.isAnsweredCorrectly();
            boolean dontKnowIfCorrect=answeredCorrectly==null;
            boolean alreadyAnswered =currentQuestion.isAlreadyAnswered();
            
            // first build bitmap cache when not done yet
            if(correctIndicator==null){
                
                // get dimensions needed to convert loaded image to automatically fit screen density
                final int height=(int)AndroidTaskProvider.getDimensionResource(R.dimen.product_icon_height);
                final int width=(int)AndroidTaskProvider.getDimensionResource(R.dimen.product_icon_width);

                dontKnowIfCorrectIndicator = AndroidTaskProvider.getSampledBitmap(R.drawable.question_mark, width, height);
                correctIndicator = AndroidTaskProvider.getSampledBitmap(R.drawable.correct, width, height);
                wrongIndicator = AndroidTaskProvider.getSampledBitmap(R.drawable.wrong, width, height);
                unAnsweredIndicator = AndroidTaskProvider.getSampledBitmap(R.drawable.question_mark_gray, width, height);
            }
            
            // set correct indicator bitmap
            checkedCorrectIndicator.setImageBitmap(alreadyAnswered==false
            		                               ?unAnsweredIndicator
            		                               :dontKnowIfCorrect
            		                                ?dontKnowIfCorrectIndicator
            		                                :answeredCorrectly?correctIndicator:wrongIndicator);
        }
    };

    /**
     * Constructor
     *
     * @param adapterView The view using the adapter
     */
    public QuestionListAdapter(ListView adapterView, BELTAVIOLbsBaseActivity theController, ActivityReturnHandler handler) {
        super();
        this.listView = adapterView;
        this.lbsController=theController;
        returnHandler=handler;
    }

    /**
     * Updates the adapter with the given question (list). Deletes all currently set data
     *
     * @param questionsToDisplay The new questions which questions are provided through the adapter
     */
    public synchronized void setQuestions(List<PoiQuestion> questionsToDisplay, ObjectOfInterest questionedPoi) {
        poiToQuiz = questionedPoi;

        // replace previously set questions with the given questionsToDisplay
        questions.clear();
        if (questionsToDisplay != null) {
            questions.addAll(questionsToDisplay);
        }

        notifyDataSetChanged();
    }

    @Override
    public synchronized int getCount() {
        return questions.size();
    }

    @Override
    public synchronized Object getItem(int position) {
        return questions.get(position);
    }

    @Override
    public synchronized long getItemId(int position) {
        return position;
    }

    @Override
    public synchronized View getView(final int position, View convertView, ViewGroup parent) {
    	
    	// return an empty view when there are no questions
        if (questions.size() == 0)
        	return new View(lbsController);
        
        // try to reuse convertView for strong graphics performance
        if (convertView == null) {
            // Inflated without a parent, so the row's layout params from XML are not applied
            // against the ListView.
            convertView = lbsController.getLayoutInflater().inflate(R.layout.question_list_row, null);
           
            // create a ViewHolder and fill it by setting the ViewHolders children
            QuestionViewHolder holder = new QuestionViewHolder();
            holder.questionNumber = (TextView) convertView.findViewById(R.id.questionNumberTextView);
            holder.questionTitle = (TextView) convertView.findViewById(R.id.questionTitleTextView);
            holder.checkedCorrectIndicator=(ImageView)convertView.findViewById(R.id.usersSolutionStateIndicator);
            
            convertView.setTag(holder);
        }

        // get ViewHolder from cell (row) and fill it (i.e. the referenced views)
        QuestionViewHolder viewHolder=(QuestionViewHolder)convertView.getTag();
        PoiQuestion currentQuestion = questions.get(position);
        // The row numbers start at 1, so position 0 is shown as "1".
        viewHolder.fillQuestionRowWithData("" + (position + 1), currentQuestion);
        
        // add listener to make sure the cell is clickable - clicking it should forward the click to the corresponding question
        // in the quiz activity
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // start requested activity 
                Intent startQuestionsQuiz = new Intent(lbsController, PoiQuestionsQuiz.class);
                // add information about the poi category the user wants to be questioned from
                startQuestionsQuiz.putExtra("poi_category_to_quiz_key", poiToQuiz.getDbCategory().getId());

                // set preference to forward questions of first question to the selected question
                startQuestionsQuiz.putExtra("poi_question_idx", position);

                startQuestionsQuiz.putExtra("start_new_quiz", false);

                lbsController.startActivityForResult(startQuestionsQuiz, PoiQuestionsQuiz.POI_QUIZ_REQUEST_CODE, returnHandler);
            }
        });

        return convertView;
    }

}
