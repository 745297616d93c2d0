/*
 * Runs a quiz for one task as a swipeable pager of question pages and scores it when the user
 * completes the last page. onCreate reads the task id, builds the pager and its title indicator,
 * loads the questions, and then loads the point rules for correct and wrong answers. Each page
 * fragment builds input widgets for its question type and writes the user's choice back into that
 * question's response string. Validation, page navigation, the answered count and scoring all read
 * that response string. The question list, pager and answer-count view are static, so fragments
 * and the shared checkbox listener reach them without holding the activity. Completing the quiz
 * posts each answered question to the gamification API, saves it locally, and shows a result panel
 * with the total points.
 */
package com.ralnevel.android.eventedge.gamification.quiz;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.gamification.GamificationAPI;
import com.ralnevel.android.eventedge.gamification.GamificationDAO;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.DateUtil;
import com.ralnevel.android.eventedge.util.DeviceUtil;
import com.ralnevel.android.eventedge.util.GraphicsUtil;
import com.ralnevel.android.eventedge.world_food2017.R;
import com.ralnevel.android.ui.CustomCheckBox;
import com.ralnevel.android.ui.CustomRadioButton;
import com.ralnevel.android.ui.CustomTextView;
import com.viewpagerindicator.TitlePageIndicator;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class QuizQuestionActivity extends BaseActivity {
    public static final String ARG_TASK_ID = "arg_task_id";
    /**
     * Scratch set of selected answer ids for a multiple-choice question. Both addAnswers and the
     * checkbox listener rebuild it from the question's response before use, so it keeps no state
     * between calls.
     */
    private static HashSet<String> hashSet;
    /**
     * Static so the static checkbox listener can read the current page; onDestroy clears it only
     * when it still refers to this instance's pager.
     */
    private static ViewPager viewPager;
    private static TextView textView;
    /**
     * Questions in page order, so page i shows queList.get(i). Single-choice and drop-down
     * responses hold one answer id, multiple-choice responses hold comma-joined ids, and text
     * questions hold the typed text; an empty response counts as unanswered.
     */
    private static ArrayList<QuestionsVO> queList = new ArrayList<>();
    private static int count = 0;
    /**
     * Text size for answer widgets; TextView.setTextSize(float) reads it in scaled pixels.
     */
    private static int textSize = 18;
    private View baseView;
    private String taskID = "-1";

    private boolean toShowSubmitOnTop = false;
    /**
     * Last page accepted by the forward-swipe check in onPageSelected; a swipe forward is measured
     * against it.
     */
    private int prevPage = 0;
    /**
     * Cleared by onNext around its own page move, because onNext has already validated the page it
     * is leaving.
     */
    private boolean toVerify = true;
    /**
     * Holds the "point_value" and "gmfn_code_id" entries for the task; when the entries are
     * absent, calculatePoints falls back to 0 points and code 0.
     */
    private HashMap<String, Integer> correctPoints;
    private HashMap<String, Integer> wrongPoints;
    private LayoutInflater inflater;
    private TitlePageIndicator titlePageIndicator;


    /**
     * Counts questions with a non-empty response and shows "answered / total"; with 3 of 5
     * answered it shows "3 / 5". It needs the static textView to be set first.
     */
    private static void updateQueAnsweredCount() {
        textView.setText("");
        count = 0;
        for (int i = 0; i < queList.size(); i++) {
            if (queList.get(i).response.length() > 0) {
                count++;
            }
        }

        textView.setText(count + " / " + queList.size());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without intent extras no layout is inflated and the screen stays empty.
        if (getIntent().getExtras() != null) {
            taskID = getIntent().getStringExtra(ARG_TASK_ID);
            inflater = LayoutInflater.from(this);
            // With a non-null root, inflate attaches the layout and returns that root, so baseView
            // is the middle-content container and later id lookups search within it.
            baseView = inflater.inflate(R.layout.quiz_question, getMiddleContent());
            setLeftActionBtn1Resource(R.attr.cancel, false, true);
            setDetailModuleName();
            startFlipping();
            // initUI must come before setUI, because setUI attaches the adapter to the pager that
            // initUI looks up.
            initUI();
            setUI(savedInstanceState);
            // The point rules are needed only by calculatePoints, which runs when the quiz is
            // completed.
            correctPoints = GamificationDAO.getPointsByTask("5", taskID, "CORRECT");
            wrongPoints = GamificationDAO.getPointsByTask("5", taskID, "WRONG");
        }

    }

    @Override
    protected void onDestroy() {
        // The check against this instance's own pager stops an instance from clearing a pager that
        // a newer instance has already stored.
        if (baseView != null && viewPager == baseView.findViewById(R.id.pager)) {
            viewPager = null;
        }
        super.onDestroy();
    }

    public void initUI() {

        viewPager = (ViewPager) baseView.findViewById(R.id.pager);
        titlePageIndicator = (TitlePageIndicator) baseView.findViewById(R.id.indicator);
        // After setUI calls setViewPager, the indicator forwards the pager's page changes to this
        // listener.
        titlePageIndicator.setOnPageChangeListener(onPageChangeListener);
        titlePageIndicator.setFooterColor(EventEdgeApplication.graphicsVO
                .getBottom_gradient_color());
        titlePageIndicator.setTitlePadding(DeviceUtil.convertDpToPixel(50, this));

        titlePageIndicator.setTypeface(Typeface.createFromAsset(getAssets(),
                getString(R.string.font_regular)));

    }

    public void setUI(Bundle savedInstanceState) {
        // queList is static and replaced here. The adapter and fragments read it by index, so it
        // must be set before the adapter is attached. A recreated screen (after a rotation, say)
        // keeps the list and the answers in it; only a new process has lost them and loads it
        // again.
        if (savedInstanceState == null || queList == null || queList.isEmpty())
            queList = QuizDAO.getQuestionList(taskID);


        // The adapter's page count is queList.size(), so the list must already be loaded here.
        viewPager.setAdapter(new ViewPagerAdapter(getSupportFragmentManager()));
        titlePageIndicator.setViewPager(viewPager);
        titlePageIndicator.setCurrentItem(0);
        // The indicator footer shows whether the first page's current response passes validation:
        // red when isResponseValid returns a message, the theme colour otherwise.
        if (queList != null && queList.size() > 0) {
            String errorMessage = queList.get(0).isResponseValid(this);
            if (errorMessage != null) {
                titlePageIndicator.setFooterColor(Color.RED);
            } else {
                titlePageIndicator.setFooterColor(EventEdgeApplication.graphicsVO
                        .getBottom_gradient_color());
            }
        }


    }

    /**
     * The dialog title is the module name of feature 25, or the generic alert string when that
     * name is empty; the OK button only dismisses the dialog.
     */
    private void showAlert(String message) {
        String name = CommonsDAO
                .getModuleNameByFeature(25);
        if (TextUtils.isEmpty(name)) {
            name = getString(R.string.alert);
        }
        new AlertDialog.Builder(this).setTitle(name).setMessage(message)
                .setPositiveButton(R.string.alert_btn_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                }).show();
    }

    /**
     * Handler for each page's Next button. On the last page it tries to complete the quiz; on any
     * other page it validates the current answer and moves one page forward.
     */
    public void onNext(View view) {
        if (viewPager.getCurrentItem() == queList.size() - 1) {
            // The checks run in order: all questions answered, current page valid, minimum
            // check-in done. The first check that fails shows its alert and stops there.
            String errorMessage = queList.get(viewPager.getCurrentItem()).isResponseValid(this);
            if (!isAllQuestionAttended()) {
                showAlert(getString(R.string.quiz_complete_all_question_msg));
            } else if (!TextUtils.isEmpty(errorMessage)) {
                showAlert(errorMessage);
            } else if (!QuizDAO.isMinimunCheckInPerformed(taskID)) {
                showAlert(getString(R.string.quiz_minimum_check_in_required));
            } else {
                // calculatePoints also posts and saves every answer, so it runs only after all
                // checks have passed.
                int points = calculatePoints();
                setResult(RESULT_OK);
                setLeftActionBtn1Visibility(false);
                // The result panel replaces the quiz: the quiz fades out over 350 ms while the
                // result slides in over 800 ms. A tap on the result panel closes the activity.
                View layoutQuiz = baseView.findViewById(R.id.layoutQuiz);
                layoutQuiz.setVisibility(View.GONE);

                View layoutQuizResult = baseView.findViewById(R.id.layoutQuizResult);
                layoutQuizResult.setVisibility(View.VISIBLE);

                Animation animation = AnimationUtils.loadAnimation(this,
                        R.anim.fade_out);
                animation.setDuration(350);
                layoutQuiz.startAnimation(animation);

                Animation animation2 = AnimationUtils.loadAnimation(this,
                        R.anim.slide_in_from_bottom);
                animation2.setDuration(800);
                layoutQuizResult.startAnimation(animation2);

                TextView txtPoints = (TextView) layoutQuizResult.findViewById(R.id.txtPoint);
                txtPoints.setText(String.valueOf(points));

                layoutQuizResult.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        finish();
                    }
                });
            }
        } else {
            String errorMessage = queList.get(viewPager.getCurrentItem()).isResponseValid(this);
            if (errorMessage != null) {
                showAlert(errorMessage);
            } else {
                // toVerify is off only during this programmatic move, so onPageSelected does not
                // re-check the page validated just above.
                toVerify = false;
                int pos = viewPager.getCurrentItem() + 1;
                viewPager.setCurrentItem(pos, true);
                titlePageIndicator.setCurrentItem(pos);
                toVerify = true;
            }
        }
    }


    /**
     * Returns false at the first null or empty response; an empty list counts as fully answered.
     */
    private boolean isAllQuestionAttended() {
        for (int i = 0; i < queList.size(); i++) {
            QuestionsVO questionsVO = queList.get(i);

            if (TextUtils.isEmpty(questionsVO.response)) {
                return false;
            }
        }

        return true;
    }


    /**
     * Each answered question adds either the correct-answer points or the wrong-answer points.
     * With 10 points for correct and 0 for wrong, answers scored right, wrong and right give a
     * total of 20.
     */
    private int calculatePoints() {
        int totalPoints = 0;

        int correctAnsPoints = 0, wrongAnsPoints = 0;
        int correctAnsCode = 0, wrongAnsCode = 0;
        if (correctPoints.containsKey("point_value")) {
            correctAnsPoints = correctPoints.get("point_value");
            correctAnsCode = correctPoints.get("gmfn_code_id");
        }

        if (wrongPoints.containsKey("point_value")) {
            wrongAnsPoints = wrongPoints.get("point_value");
            wrongAnsCode = wrongPoints.get("gmfn_code_id");
        }

        for (int i = 0; i < queList.size(); i++) {
            QuestionsVO questionsVO = queList.get(i);
            ArrayList<AnswersVO> answersList = questionsVO.getAnswers();
            String userAnswer = questionsVO.response;
            String correctAnswer = null;
            // Unanswered questions earn nothing and are neither posted nor saved.
            if (!TextUtils.isEmpty(userAnswer)) {
                // The correct answer is the first one whose parameter_1 is "1"; the loop stops
                // there.
                for (int j = 0; j < answersList.size(); j++) {
                    AnswersVO answersVO = answersList.get(j);

                    if (!TextUtils.isEmpty(answersVO.getParameter_1()) && answersVO.getParameter_1().equals(String.valueOf(1))) {
                        correctAnswer = answersVO.getSurvey_answer_id();
                        break;
                    }
                }

                int codeId = 0, userEarnPoints = 0;
                // The whole response string must equal that one id. Any other response, or a
                // question with no answer marked "1", takes the wrong-answer points and code.
                if (!TextUtils.isEmpty(correctAnswer) && userAnswer.equals(correctAnswer)) {
                    totalPoints += correctAnsPoints;
                    codeId = correctAnsCode;
                    userEarnPoints = correctAnsPoints;
                } else {
                    totalPoints += wrongAnsPoints;
                    codeId = wrongAnsCode;
                    userEarnPoints = wrongAnsPoints;
                }

                // Post completed data
                GamificationAPI.postCompletedData(taskID, String.valueOf(codeId), String.valueOf(userEarnPoints), String.valueOf(questionsVO.getSurvey_question_id()), userAnswer);
                // Each answered question gets one remote post and one local record, both carrying
                // the task, code id and question id.
                GamificationDAO.saveCompletedTask(taskID, String.valueOf(codeId), DateUtil.getDBDate(new Date()), String.valueOf(questionsVO.getSurvey_question_id()), EventEdgeApplication.EVENT_ID);
            }
        }


        return totalPoints;
    }

    @Override
    public void onLeftActionButton1Click() {
        // The cancel button behaves like Back.
        onBackPressed();
    }

    @Override
    public void onLeftActionButton2Click() {

    }

    @Override
    public void onRightActionButton1Click() {

    }

    @Override
    public void onRightActionButton2Click() {

    }


    /**
     * This listener is static and shared by every multiple-choice fragment. It writes to the
     * question at the pager's current item, rebuilding the set from that question's response.
     */
    private static CompoundButton.OnCheckedChangeListener checkBoxChangeListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            try {
                // The tag holds the answer's index in the question's answer list, set as a string
                // in addAnswers. An index outside either list throws, the exception is caught, and
                // the response stays unchanged.
                int index = Integer.parseInt(buttonView.getTag().toString());
                hashSet = new HashSet<String>();
                for (String id : queList.get(viewPager.getCurrentItem()).response.split(",")) {
                    if (id.length() > 0) {
                        hashSet.add(id);
                    }
                }
                if (isChecked) {
                    hashSet.add(queList
                            .get(viewPager.getCurrentItem())
                            .getAnswers()
                            .get(index)
                            .getSurvey_answer_id()
                            .trim());
                } else {
                    hashSet.remove(queList
                            .get(viewPager.getCurrentItem())
                            .getAnswers()
                            .get(index)
                            .getSurvey_answer_id());
                }

                // The set is written back as its toString without brackets and spaces: {12, 15}
                // prints "[12, 15]", becomes "12, 15", then "12,15". The order follows HashSet
                // iteration, not the order of the answers.
                queList.get(viewPager.getCurrentItem()).response = hashSet.toString().substring(1, hashSet.toString().length() - 1);
                queList.get(viewPager.getCurrentItem()).response = queList.get(viewPager.getCurrentItem()).response.replaceAll(" ", "");

            } catch (IndexOutOfBoundsException ex) {

            }

        }
    };

    ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrollStateChanged(int arg0) {

        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        // Resets the footer colour, then turns it red if the newly shown page's response fails
        // validation.
        @Override
        public void onPageSelected(int position) {
            titlePageIndicator
                    .setFooterColor(EventEdgeApplication.graphicsVO.getBottom_gradient_color());
            if (position < queList.size()) {
                String errorMessage = queList.get(position).isResponseValid(QuizQuestionActivity.this);
                if (errorMessage != null) {
                    titlePageIndicator.setFooterColor(Color.RED);
                }
            }

            // On a user swipe forward, the page just before the new one is validated. If it fails,
            // an alert is shown and the pager returns to it, leaving prevPage unchanged. For
            // example, with prevPage 2, a swipe to 3 while page 2 is invalid goes back to 2.
            // Backward moves and valid pages simply update prevPage.
            if (toVerify) {
                if (prevPage < position) {
                    int checkPage = position - 1;
                    if (checkPage < queList.size()) {
                        String errorMessage = queList.get(checkPage).isResponseValid(QuizQuestionActivity.this);
                        if (errorMessage != null) {
                            if (toVerify) {
                                toShowSubmitOnTop = false;
                                showAlert(errorMessage);
                                viewPager.setCurrentItem(checkPage, true);
                                titlePageIndicator.setCurrentItem(checkPage);
                            }
                        } else {
                            prevPage = position;
                        }
                    } else {
                        prevPage = position;
                    }

                } else {
                    prevPage = position;
                }
            } else {
                prevPage = position;
            }

            if (toShowSubmitOnTop && position == queList.size()) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow((getCurrentFocus() == null) ? null : getCurrentFocus()
                        .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                QuizQuestionActivity.updateQueAnsweredCount();
                ((Button) baseView.findViewById(R.id.btnNext))
                        .setText(R.string.quiz_complete_quiz);
            }
        }

    };

    /**
     * FragmentStatePagerAdapter drops the fragments of off-screen pages and rebuilds them later,
     * so each page restores its widgets from queList instead of keeping its own state.
     */
    public class ViewPagerAdapter extends FragmentStatePagerAdapter {

        public ViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return queList.size();
        }

        @Override
        public Fragment getItem(int position) {
            // newInstance is called on a throwaway fragment and does not store the activity
            // argument. The page index travels in the arguments so it survives recreation, and the
            // activity arrives later through onAttach.
            return new ViewPagerFragment().newInstance(position,
                    QuizQuestionActivity.this);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            if (position < queList.size()) {
                // The title is the question_no string followed by the 1-based index and the total,
                // for example "…3/5" for position 2 of 5.
                return getString(R.string.question_no) + "" + (position + 1) + "/" + queList.size();
            } else if (position == 1) {
                return getString(R.string.question_review);
            } else if (position == queList.size()) {
                return getString(R.string.question_review);
            }

            return "";
        }
    }

    /**
     * One question page. Its position comes from the "num" argument, and every widget it builds
     * reads from and writes to queList at that index.
     */
    public static class ViewPagerFragment extends Fragment {
        SimpleCursorAdapter viewAdapter;
        private int position;
        QuizQuestionActivity activity;

        public ViewPagerFragment newInstance(int page,
                                             QuizQuestionActivity activity) {
            ViewPagerFragment fragment = new ViewPagerFragment();
            Bundle args = new Bundle();
            args.putInt("num", page);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public void onAttach(Activity mActivity) {
            super.onAttach(mActivity);
            // The cast requires the fragment to be hosted by a QuizQuestionActivity; the drop-down
            // branch uses this reference for the placeholder text.
            activity = (QuizQuestionActivity) mActivity;

        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            position = getArguments().getInt("num");

        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {

            // The view is rebuilt from queList every time, so answers already given reappear when
            // the user returns to the page.
            View view = inflater.inflate(R.layout.quiz_questions_item, null);
            ((CustomTextView) view.findViewById(R.id.txt_que)).setText(queList.get(position)
                    .getQuestion());

            ((CustomTextView) view.findViewById(R.id.txt_que_instruction)).setText(queList.get(position)
                    .getQuestion_instructions());

            LinearLayout answerLayout = (LinearLayout) view.findViewById(R.id.answer_layout);
            addAnswers(answerLayout);
            Button btnNext = (Button) view.findViewById(R.id.btnNext);
            // The last page's button reads "complete quiz" and the others read "next"; both call
            // onNext.
            if (position == queList.size() - 1) {
                ((Button) view.findViewById(R.id.btnNext))
                        .setText(R.string.quiz_complete_quiz);
            } else {
                ((Button) view.findViewById(R.id.btnNext))
                        .setText(R.string.btn_next_que);
            }

            // setBackground exists only from API 16; older devices use setBackgroundDrawable.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                btnNext.setBackgroundDrawable(GraphicsUtil.getDefaultStateListDrawable());
            } else {
                btnNext.setBackground(GraphicsUtil.getDefaultStateListDrawable());
            }
            return view;
        }

        /**
         * Adds input widgets according to the question's type_code; an unrecognised type adds
         * nothing. Answers with an empty label are skipped, but each widget's tag keeps the
         * answer's original index so it still maps back into ansList.
         */
        private void addAnswers(LinearLayout answerLayout) {

            QuestionsVO questionsVO = queList.get(position);
            final ArrayList<AnswersVO> ansList = questionsVO.getAnswers();
            String typeCode = questionsVO.getType_code();
            if (typeCode.equals("single_choice")) {
                if (ansList != null && ansList.size() > 0) {

                    RadioGroup radioGroup = new RadioGroup(getActivity());
                    RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT);
                    params.setMargins(0, 8, 0, 8);

                    for (int i = 0; i < ansList.size(); i++) {
                        AnswersVO answersVO = ansList.get(i);
                        if (!TextUtils.isEmpty(answersVO.getLabel())) {
                            CustomRadioButton radioButton = new CustomRadioButton(getActivity());
                            // Each button is added to the group before it is checked so that the
                            // group records the restored selection. The group listener is attached
                            // after the loop, so restoring a selection does not write the response
                            // again.
                            radioGroup.addView(radioButton, params);
                            if (questionsVO.response.equals(answersVO.getSurvey_answer_id())) {
                                radioButton.setChecked(true);
                            }
                            radioButton.setText(answersVO.getLabel());
                            radioButton.setTextSize(textSize);
                            radioButton.setTag(i);
                            radioButton.setTextColor(Color.BLACK);
                            radioButton.setTypeface(getString(R.string.font_regular));

                        }
                    }
                    answerLayout.addView(radioGroup);

                    radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

                        @Override
                        public void onCheckedChanged(RadioGroup group, int checkedId) {
                            // checkedId leads to the button, the button's tag gives the answer
                            // index, and that answer's id becomes the response.
                            int pos = Integer.parseInt(group.findViewById(checkedId).getTag().toString());
                            queList.get(position).response = ansList.get(pos).getSurvey_answer_id();

                        }

                    });
                }

            } else if (typeCode.equals("multiple_choice")) {
                // Rebuilds the shared set from this question's stored ids, dropping the empty
                // strings that split produces for an empty response.
                hashSet = new HashSet<String>();
                String[] responses = queList.get(position).response.split(",");
                for (int i = 0; i < responses.length; i++) {
                    if (responses[i] != null && responses[i].length() > 0) {
                        hashSet.add(responses[i]);
                    }
                }
                if (ansList != null && ansList.size() > 0) {
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT);
                    params.setMargins(0, 8, 0, 8);
                    for (int i = 0; i < ansList.size(); i++) {
                        AnswersVO answersVO = ansList.get(i);
                        if (!TextUtils.isEmpty(answersVO.getLabel())) {
                            CustomCheckBox checkBox = new CustomCheckBox(
                                    getActivity());
                            if (hashSet.contains(answersVO.getSurvey_answer_id())) {
                                checkBox.setChecked(true);
                            }
                            checkBox.setText(answersVO.getLabel());
                            checkBox.setTextSize(textSize);
                            checkBox.setTextColor(Color.BLACK);
                            checkBox.setTag(i + "");
                            // The listener is attached after setChecked, so restoring a saved
                            // choice does not trigger a write to the response.
                            checkBox.setOnCheckedChangeListener(checkBoxChangeListener);
                            checkBox.setTypeface(getString(R.string.font_regular));
                            answerLayout.addView(checkBox, params);
                        }
                    }
                }

            } else if (typeCode.equals("single_line_text") || typeCode.equals("multi_line_text")) {
                EditText edit = new EditText(getActivity());
                // Appending after clearing leaves the cursor at the end of the restored text.
                edit.setText("");
                edit.append(questionsVO.response);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.leftMargin = 10;
                params.rightMargin = 10;
                edit.setLayoutParams(params);
                edit.setTextSize(textSize);
                edit.setHint(R.string.question_edit_hint);
                edit.addTextChangedListener(new TextWatcher() {

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before,
                                              int count) {
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count,
                                                  int after) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Every edit stores the full text, so clearing the field makes the
                        // question unanswered again.
                        queList.get(position).response = s.toString();
                    }


                });
                // A single-line question gets one line and a Done key; a multi-line question gets
                // at least three lines, top-aligned.
                if (typeCode.equals("single_line_text")) {
                    edit.setSingleLine(true);
                    edit.setImeOptions(EditorInfo.IME_ACTION_DONE);
                } else {
                    edit.setGravity(Gravity.TOP);
                    edit.setMinLines(3);
                }
                answerLayout.addView(edit);

            } else if (typeCode.equals("drop_down_list")) {
                if (ansList != null && ansList.size() > 0) {
                    Spinner spinner = new Spinner(getActivity());
                    List<String> data = new ArrayList<String>();
                    String res = queList.get(position).response;
                    // setPos is the matching answer's index plus one, because a placeholder is
                    // inserted at index 0. If the response matches ansList[2], setPos is 3; with
                    // no match it stays 0, the placeholder, and if several answers match, the last
                    // one wins.
                    int setPos = 0;
                    for (int i = 0; i < ansList.size(); i++) {
                        if (ansList.get(i).getSurvey_answer_id().equals(res)) {
                            setPos = i + 1;
                        }
                        data.add(ansList.get(i).getLabel());
                    }
                    if (data.size() > 0) {
                        data.add(0, activity.getString(R.string.select));
                    }
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                            android.R.layout.simple_spinner_item, data);
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    spinner.setAdapter(adapter);
                    // Spinner reports its initial selection to the listener once laid out, which
                    // writes back the same response.
                    spinner.setSelection(setPos);
                    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view,
                                                   int position, long id) {


                            // Index 0 is the "select" placeholder entry
                            if (position > 0) {
                                // The listener's position parameter shadows the field, so the page
                                // index is reached as ViewPagerFragment.this.position.
                                queList.get(ViewPagerFragment.this.position).response = ansList.get(position - 1).getSurvey_answer_id();
                            } else {
                                queList.get(ViewPagerFragment.this.position).response = "";
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {

                        }
                    });

                    answerLayout.addView(spinner);
                }
            }
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            // Adds a fixed entry before the superclass saves, so the saved bundle is never empty.
            outState.putString("WORKAROUND_FOR_BUG_19917_KEY",
                    "WORKAROUND_FOR_BUG_19917_VALUE");
            super.onSaveInstanceState(outState);
        }

    }

}
