/*
 * A survey screen that shows each question of one survey on its own pager page, followed by a
 * final review page. Questions come from SurveyDAO, and each answer is stored as a string in the
 * question list. That list is static, like the pager, the count label and the typeface, so the
 * static fragment class and the shared checkbox listener can read and write it. Moving forward
 * checks the page just left with isResponseValid. Submitting builds a JSON request from every
 * response, saves it through SurveyDAO and finishes with the survey ID as result. onCreate must
 * bind the views in initUI before setUI loads the list and sets the adapter.
 */
package com.ralnevel.android.eventedge.survey;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.support.v7.widget.AppCompatSpinner;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.schedule.ScheduleDAO;
import com.ralnevel.android.eventedge.social.AccountsAPI;
import com.ralnevel.android.eventedge.social.stream.SocialStreamNewPostActivity;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.DeviceUtil;
import com.ralnevel.android.eventedge.util.FontManager;
import com.ralnevel.android.eventedge.util.GraphicsUtil;
import com.ralnevel.android.eventedge.world_food2017.R;
import com.ralnevel.android.ui.CustomCheckBox;
import com.ralnevel.android.ui.CustomRadioButton;
import com.ralnevel.android.ui.CustomTextView;
import com.ralnevel.android.ui.ErrorView;
import com.viewpagerindicator.TitlePageIndicator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * onDestroy clears the static view references only when they still belong to this instance, so
 * references set by another instance are left alone.
 */
public class SurveyQuestionActivity extends BaseActivity {

	/**
	 * List of questions of current survey.
	 */
	private static ArrayList<QuestionsVO> queList = new ArrayList<QuestionsVO>();

	/**
	 * Count of question to show answered questions in Review page.
	 */
	private static int count = 0;

	/**
	 * Identifier for current survey.
	 */
	private long surveyID = -1;

	/**
	 * Set Font size
	 */
	private static int textSize = 18;

	/**
	 * Kept from onCreate to inflate the screen layout into the middle content area.
	 */
	private LayoutInflater inflater;

	/**
	 * Inflated view contains set pager view and title Pagger.
	 */
	private View view;

	/**
	 * Pager view to show question pages.
	 */
	private static ViewPager viewPager;

	/**
	 * Pager Indicator to show page flipping indication.
	 */
	private TitlePageIndicator titlePageIndicator;

	/**
	 * Whether the submit button is shown in the action bar, set once the review page has been reached.
	 */
	private boolean toShowSubmitOnTop = false;

	/**
	 * Current fragment position possition. To handle flipping.
	 */
	private int prevPage = 0;

	/**
	 * Whether flipping forward validates the response of the previous question.
	 */
	private boolean toVerify = true;

	/**
	 * Title for the action bar and every alert dialog.
	 */
	private String moduleName;
	/**
	 * Sent as "row" in the submitted JSON and passed to saveResponse.
	 */
	private long id;

	/**
	 * Sent as "feature" in the submitted JSON and passed to saveResponse with id.
	 */
	private int moduleType;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The intent must carry extras; b is dereferenced at once.
		final Bundle b = getIntent().getExtras();
		// A missing survey ID reads as 0, not the field's initial -1.
		surveyID = b.getLong("extra_survey_id", 0);
		moduleName = b.getString("moduleName");
		id = b.getLong("id", 0);
		moduleType = b.getInt("module", 0);
		// Used only to decide whether the share button is added.
		final int featureID = b.getInt("feature_ID");

		inflater = LayoutInflater.from(this);
		// inflate with a non-null root attaches the layout and returns that root, so view is the
		// content container and later lookups search inside it.
		view = inflater.inflate(R.layout.survey_question, getMiddleContent());

		//font file
		typeface = FontManager.getInstance().getFont(getString(R.string.font_regular));

		setLeftActionBtn1Resource(R.attr.back, false, true);

		if (CommonsDAO.isHasSharing(featureID)) {
			setRightActionBtn2Resource(R.attr.share, false, true);
		}

		setModuleName(moduleName);
		startFlipping();

		// initUI must come first because setUI uses the pager and indicator it binds; the static
		// typeface set above must also be ready before the adapter builds pages.
		initUI();
		setUI(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Compares against this instance so that a reference set by another instance of the screen
		// is not cleared.
		if (viewPager != null && viewPager.getContext() == this) {
			viewPager = null;
		}
		if (textView != null && textView.getContext() == this) {
			textView = null;
		}
	}

	/**
	 * Count label on the review page, assigned by the review fragment's onCreateView before it
	 * calls updateQueAnsweredCount.
	 */
	private static TextView textView;
	/**
	 * Counts questions whose response string is non-empty. For example, 5 questions with 3
	 * answered show "3 / 5". textView must already be set.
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

	public void initUI() {

		viewPager = (ViewPager) view.findViewById(R.id.pager);
		titlePageIndicator = (TitlePageIndicator) view.findViewById(R.id.indicator);

		// The listener is given to the indicator, which passes on the pager's page changes once
		// setViewPager binds them in setUI.
		titlePageIndicator.setOnPageChangeListener(onPageChangeListener); //page change listener
		titlePageIndicator.setFooterColor(EventEdgeApplication.graphicsVO.getBottom_gradient_color());
		// Title padding is 50 dp converted to pixels for this device.
		titlePageIndicator.setTitlePadding(DeviceUtil.convertDpToPixel(50, SurveyQuestionActivity.this));
		titlePageIndicator.setTypeface(typeface);

	}

	public void setUI(final Bundle savedInstanceState) {

		// The save button starts hidden; onPageSelected shows it once the review page has been
		// reached.
		setRightActionBtn1Resource(R.attr.save, false, true);
		setRightActionBtn1Visible(false);

		// The adapter reads the static list for its page count, so the list must be loaded before
		// the adapter is set. A recreated screen (after a rotation, say) keeps the list and the
		// answers in it; only a new process has lost them and loads it again.
		if (savedInstanceState == null || queList == null || queList.isEmpty())
			queList = SurveyDAO.getQuestionList(surveyID);
		viewPager.setAdapter(new ViewPagerAdapter(getSupportFragmentManager()));

		titlePageIndicator.setViewPager(viewPager);
		titlePageIndicator.setCurrentItem(0);

		// Selecting page 0 at startup does not pass through onPageSelected, so the first
		// question's state is marked here. The footer turns red when isResponseValid returns a
		// message, and null means valid.
		if (queList != null && queList.size() > 0) {
			final String response = queList.get(0).isResponseValid(SurveyQuestionActivity.this);
			if (response != null) {
				titlePageIndicator.setFooterColor(Color.RED);
			} else {
				titlePageIndicator.setFooterColor(EventEdgeApplication.graphicsVO.getBottom_gradient_color());
			}
		}
	}

	/**
	 * show alert
	 * 
	 * @param msg
	 */
	private void showAlert(final String msg, final String who) {
		// The OK listener is empty, so the button only dismisses the dialog.
		new AlertDialog.Builder(this).setTitle(moduleName).setMessage(msg).setPositiveButton(R.string.alert_btn_ok, new DialogInterface.OnClickListener() {

			public void onClick(final DialogInterface dialog, final int which) {
			}
		}).show();
	}

	/**
	 * Stays on the page and shows the message if the current answer is invalid. Otherwise it moves
	 * one page forward; from the last question (size-1) that is the review page (size).
	 */
	public void onNext(final View v) {
		final int position = viewPager.getCurrentItem();
		final QuestionsVO question = queList.get(position);
		final String response = question.isResponseValid(this);

		if (response != null) {
			showAlert(response, "next");
		} else {
			// The pager calls onPageSelected inside setCurrentItem. Clearing toVerify there stops
			// a second check of the page just validated, and onPageSelected only records prevPage.
			toVerify = false;
			final int item = viewPager.getCurrentItem() + 1;
			viewPager.setCurrentItem(item, true);
			toVerify = true;
		}
	}

	/**
	 * Runs on a new thread and posts dialogs through handler. A question page must be valid before
	 * submitting, while the review page (pos == size) submits directly.
	 */
	public void onSurveyComplete(final View view) {

		new Thread(new Runnable() {

			public void run() {

				final int pos = viewPager.getCurrentItem();
				if (pos < queList.size()) {

					final QuestionsVO question = queList.get(viewPager.getCurrentItem());
					final String response = question.isResponseValid(SurveyQuestionActivity.this);

					if (response != null) {
						handler.post(new Runnable() {
							public void run() {
								showAlert(response, "complete");
							}
						});
					} else {
						submitSurvey();
					}

				} else {
					submitSurvey();
				}
			};
		}).start();
	}

	/**
	 * This method create the JSON data from list and submit.
	 */
	private void submitSurvey() {

		// Runs on the worker thread and starts from the base request object from AccountsAPI.
		final JSONObject resObj = AccountsAPI.getEERequestJSONObject();
		try {
			resObj.put("survey", surveyID + "");
			resObj.put("app_version", EventEdgeApplication.versionName);
			resObj.put("survey", surveyID + "");
			resObj.put("feature", moduleType + "");
			resObj.put("row", id);
			resObj.put("completedOn", ScheduleDAO.getServerCurrentTime());
			// details holds one entry per question, in list order, each taken from getResponse.
			final JSONArray resArray = new JSONArray();
			for (int i = 0; i < queList.size(); i++) {
				final QuestionsVO vo = queList.get(i);
				resArray.put(vo.getResponse());
			}
			resObj.put("details", resArray);
		} catch (final Exception e) {
			e.printStackTrace();
		}

		// After saving, finishing is posted to the main thread, and the caller gets RESULT_OK with
		// the survey ID.
		SurveyDAO.saveResponse(resObj, id, moduleType);
		handler.post(new Runnable() {
			@Override
			public void run() {
				final Intent result = new Intent();
				result.putExtra("extra_survey_id", surveyID);
				setResult(RESULT_OK, result);
				finish();
			}
		});
	}

	@Override
	public void onLeftActionButton1Click() {
		showExitAlert();
	}

	/**
	 * Back is consumed by returning true, so only the exit dialog's Yes closes the screen; other
	 * keys go to the superclass.
	 */
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		boolean res = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			showExitAlert();
		} else {
			res = super.onKeyDown(keyCode, event);
		}
		return res;
	}

	/**
	 * Yes finishes without calling setResult, so the caller gets Android's default
	 * RESULT_CANCELED.
	 */
	private void showExitAlert() {
		new AlertDialog.Builder(this).setTitle(moduleName).setMessage(R.string.alert_que_exit_survey)
				.setPositiveButton(R.string.alert_btn_yes, new DialogInterface.OnClickListener() {

					public void onClick(final DialogInterface dialog, final int which) {
						finish();
					}
				})
				.setNegativeButton(R.string.alert_btn_no, new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int which) {
					}
				}).show();
	}

	@Override
	public void onLeftActionButton2Click() {
	}

	/**
	 * The save button shown on question pages after the review page was seen submits the survey
	 * the same way as the review page.
	 */
	@Override
	public void onRightActionButton1Click() {
		onSurveyComplete(null);
	}

	@Override
	public void onRightActionButton2Click() {
		shareCompletedSuvery();
	}

	/**
	 * Unless the sharing type is custom, the text from CommonsDAO is wrapped in the standard
	 * "survey completed" string with the module name.
	 */
	private void shareCompletedSuvery() {
		String str = CommonsDAO.getSharingText(12, surveyID + "");
		if (!CommonsDAO.isSharingTypeCustom()) {
			str = getString(R.string.social_share_survey_completed, moduleName, str);
		}
		startActivity(SocialStreamNewPostActivity.getSocialShareIntent(SurveyQuestionActivity.this, str));
	}

	public class ViewPagerAdapter extends FragmentStatePagerAdapter {

		public ViewPagerAdapter(final FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			// One extra page follows the questions: with 4 questions, pages 0 to 3 are questions
			// and page 4 is the review.
			return queList.size() + 1;
		}

		@Override
		public Fragment getItem(final int position) {
			// Each page gets a new fragment that carries only its position.
			// FragmentStatePagerAdapter may destroy and rebuild pages, so widgets are rebuilt from
			// the responses in queList.
			return new ViewPagerFragment().newInstance(position, SurveyQuestionActivity.this);
		}

		@Override
		public CharSequence getPageTitle(final int position) {
			CharSequence title = "";

			if (position < queList.size()) {
				// Questions are titled with a 1-based number over the total; position 2 of 5 gives
				// the prefix plus "3/5". Position == size is the review page.
				title = getString(R.string.question_no) + (position + 1) + "/" + queList.size();
			} else if (position == 1) {
				title = getString(R.string.question_review);
			} else if (position == queList.size()) {
				title = getString(R.string.question_review);
			}

			return title;
		}
	}

	//static for handle next|Previous click, if attached this on each view scrolling
	private static HashSet<String> hashSet;
	/**
	 * Set in onCreate and applied to the indicator and to every answer widget.
	 */
	private static Typeface typeface;
	/**
	 * One listener serves every checkbox. It finds the question through the pager's current item
	 * and reads the box's tag as an index into that question's answers.
	 */
	private static android.widget.CompoundButton.OnCheckedChangeListener checkBoxChangeListener = new android.widget.CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
			try {
				// The tag is the string form of the answer's index in ansList.
				final int index = Integer.parseInt(buttonView.getTag().toString());

				final QuestionsVO quetionVo = queList.get(viewPager.getCurrentItem());
				// The response is a comma-separated id list. Wrapping it in brackets parses it as
				// a JSON array, so "3,7" becomes [3,7], and an empty response gives an empty
				// array.
				final JSONArray answers = new JSONArray("[" + quetionVo.response + "]");
				final HashSet<String> hashSet = new HashSet<String>();

				if (answers.length() > 0) {
					for (int k = 0; k < answers.length(); k++) {
						hashSet.add(answers.optString(k));
					}
				}
				if (isChecked) {
					hashSet.add(quetionVo.getAnswers().get(index).getSurvey_answer_id());
				} else {
					hashSet.remove(quetionVo.getAnswers().get(index).getSurvey_answer_id());
				}
				// HashSet.toString gives "[a, b]". Removing the brackets and spaces gives "a,b",
				// ordered by hash iteration rather than click order; an empty set gives "".
				quetionVo.response = hashSet.toString().substring(1, hashSet.toString().length() - 1);
				quetionVo.response = quetionVo.response.replaceAll(" ", "");
			} catch (final IndexOutOfBoundsException e) {
				e.printStackTrace();
			} catch (final JSONException e) {
				e.printStackTrace();
			}
		}

	};

	/**
	 * For listen and set title indicator color accoding to flipping.
	 */
	ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageSelected(final int position) {

			// The footer is reset on every selection and turned red again below only for an
			// invalid question.
			titlePageIndicator.setFooterColor(EventEdgeApplication.graphicsVO.getBottom_gradient_color());

			// on the review page show the share button, otherwise mark an invalid
			// response of the current question.
			if (position == queList.size()) {
				// Reaching the review page sets the submit flag. Only a failed forward check
				// clears it again.
				toShowSubmitOnTop = true;
				setRightActionBtn1Visible(false);
				setRightActionBtn2Visible(true);
			} else {
				final QuestionsVO question = queList.get(position);
				final String response = question.isResponseValid(SurveyQuestionActivity.this);
				setRightActionBtn2Visible(false);

				if (response != null) {
					titlePageIndicator.setFooterColor(Color.RED);
				}
			}

			// when flipping forward, validate the previous question and go back to it if invalid.
			if (toVerify) {
				// Only forward moves check the page just left, taken as position-1, so moving from
				// 2 to 3 checks question 2.
				if (prevPage < position) {
					final int checkPage = position - 1;
					if (checkPage < queList.size()) {
						final QuestionsVO question = queList.get(checkPage);
						final String response = question.isResponseValid(SurveyQuestionActivity.this);

						// On failure prevPage is kept, and the move back is posted so it runs
						// after this callback returns.
						if (response != null) {
							if (toVerify) {
								toShowSubmitOnTop = false;
								showAlert(response, "onpageselect");

								handler.post(new Runnable() {
									public void run() {
										viewPager.setCurrentItem(checkPage, true);
									}
								});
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

			//show button 
			if (toShowSubmitOnTop && position != queList.size()) {
				setRightActionBtn1Visible(true);
			}

			//update text and hide keyboard
			if (toShowSubmitOnTop && position == queList.size()) {

				final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getCurrentFocus() == null ? null : getCurrentFocus().getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
				updateQueAnsweredCount();

				// findViewById on the activity's content returns the first matching button among
				// the pages attached to the pager.
				final Button btnNext = (Button) view.findViewById(R.id.btnNext);
				btnNext.setText(R.string.survey_btn_review);
			}

		}

		@Override
		public void onPageScrolled(final int arg0, final float arg1, final int arg2) {

		}

		@Override
		public void onPageScrollStateChanged(final int arg0) {
		}
	};

	/**
	 * Static, so the system can recreate it. It reaches the survey state only through the
	 * activity's static fields.
	 */
	public static class ViewPagerFragment extends Fragment {

		/**
		 * To know current fragment is for question or Review page.
		 */
		private int position;

		SurveyQuestionActivity activity;
		SimpleCursorAdapter viewAdapter;

		/**
		 * Fragment instance creation method.
		 * 
		 * @param position
		 * @param activity
		 * @return the new fragment
		 */
		public ViewPagerFragment newInstance(final int position, final SurveyQuestionActivity activity) {
			// Position goes into arguments so it is restored when the fragment is recreated.
			final ViewPagerFragment f = new ViewPagerFragment();
			final Bundle args = new Bundle();
			args.putInt("num", position);
			f.setArguments(args);

			this.activity = activity;
			return f;
		}

		/*
		 * (non-Javadoc)
		 * @see android.support.v4.app.Fragment#onAttach(android.app.Activity)
		 */
		@Override
		public void onAttach(final Activity activity) {
			super.onAttach(activity);

			final SurveyQuestionActivity surveyActivity = (SurveyQuestionActivity) activity;

		}

		/*
		 * (non-Javadoc)
		 * @see android.support.v4.app.Fragment#onCreate(android.os.Bundle)
		 */
		@Override
		public void onCreate(final Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// A position at or past the list size means this is the review page.
			position = getArguments().getInt("num");

		}

		/*
		 * (non-Javadoc)
		 * @see android.support.v4.app.Fragment#onResume()
		 */
		@Override
		public void onResume() {
			super.onResume();
			// Uses the pager's current item rather than this page's position, because neighbouring
			// pages are resumed as well.
			if (viewPager.getCurrentItem() >= queList.size()) {
				((SurveyQuestionActivity) getActivity()).setRightActionBtn2Visible(true);
			} else {
				((SurveyQuestionActivity) getActivity()).setRightActionBtn2Visible(false);
			}
		}

		@Override
		public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
			View view2;
			// The review page sets the static count label before updating it.
			if (position >= queList.size()) {
				view2 = inflater.inflate(R.layout.survey_review_item, null);

				// setBackgroundDrawable is used before API 16 (JELLY_BEAN) and setBackground from
				// then on.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
					view2.findViewById(R.id.btnSubmit).setBackgroundDrawable(GraphicsUtil.getDefaultStateListDrawable());
				} else {
					view2.findViewById(R.id.btnSubmit).setBackground(GraphicsUtil.getDefaultStateListDrawable());
				}
				textView = (TextView) view2.findViewById(R.id.txt_count);
				updateQueAnsweredCount();

			} else {
				view2 = inflater.inflate(R.layout.survey_questions_item, null);

				((CustomTextView) view2.findViewById(R.id.txt_que)).setText(queList.get(position).getQuestion());
				((CustomTextView) view2.findViewById(R.id.txt_que_instruction)).setText(queList.get(position)
						.getQuestion_instructions());

				final LinearLayout answerLayout = (LinearLayout) view2.findViewById(R.id.answer_layout);

				addAnswers(answerLayout);

				final Button btnNext = (Button) view2.findViewById(R.id.btnNext);
				// The last question's button reads as review instead of next.
				if (position == queList.size() - 1) {
					((Button) view2.findViewById(R.id.btnNext)).setText(R.string.survey_btn_review);
				} else {
					((Button) view2.findViewById(R.id.btnNext)).setText(R.string.btn_next_que);
				}

				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
					btnNext.setBackgroundDrawable(GraphicsUtil.getDefaultStateListDrawable());
				} else {
					btnNext.setBackground(GraphicsUtil.getDefaultStateListDrawable());
				}
			}

			return view2;
		}

		/**
		 * Add Answers options to layout.
		 * 
		 * @param answerLayout
		 */
		private void addAnswers(final LinearLayout answerLayout) {
			// Builds widgets by type code and restores the stored response; any other type code
			// adds nothing.
			final QuestionsVO questionsVO = queList.get(position);
			final ArrayList<AnswersVO> ansList = questionsVO.getAnswers();
			final String typeCode = questionsVO.getType_code();

			if (typeCode.equals("single_choice")) {
				if (ansList != null && ansList.size() > 0) {
					final RadioGroup radioGroup = new RadioGroup(getActivity());
					final RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.MATCH_PARENT);
					params.setMargins(0, 8, 0, 8);
					for (int i = 0; i < ansList.size(); i++) {

						final AnswersVO answersVO = ansList.get(i);
						// Answers with empty labels are skipped, but the tag keeps the original
						// index i, so it still maps back into ansList.
						if (!TextUtils.isEmpty(answersVO.getLabel())) {
							final CustomRadioButton radioButton = new CustomRadioButton(getActivity());

							radioGroup.addView(radioButton, params);

							if (questionsVO.response.equals(answersVO.getSurvey_answer_id())) {
								radioButton.setChecked(true);
							}

							radioButton.setText(answersVO.getLabel());
							radioButton.setTextSize(textSize);
							radioButton.setTag(i);
							radioButton.setTextColor(Color.BLACK);
							radioButton.setTypeface(typeface);
						}
					}

					answerLayout.addView(radioGroup);
					// The listener is attached after the loop, so restoring the checked button
					// does not write a response.
					radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(final RadioGroup group, final int checkedId) {
							// The checked button's tag is its answer index; the answer's id
							// becomes the response.
							final int pos = Integer.parseInt(group.findViewById(checkedId).getTag().toString());
							queList.get(position).response = ansList.get(pos).getSurvey_answer_id();
						}
					});
				}
			} else if (typeCode.equals("multiple_choice")) {

				final HashSet<String> hashSet = new HashSet<String>();
				// Splitting by comma and dropping empty pieces means an empty response gives an
				// empty set.
				final String[] responses = queList.get(position).response.split(",");

				for (int j = 0; j < responses.length; j++) {
					if (responses[j] != null && responses[j].length() > 0) {
						hashSet.add(responses[j]);
					}
				}

				if (ansList != null && ansList.size() > 0) {

					final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
					params.setMargins(0, 8, 0, 8);
					for (int i = 0; i < ansList.size(); i++) {
						final AnswersVO answersVO = ansList.get(i);
						if (!TextUtils.isEmpty(answersVO.getLabel())) {
							final CustomCheckBox checkBox = new CustomCheckBox(getActivity());

							if (hashSet.contains(answersVO.getSurvey_answer_id())) {
								checkBox.setChecked(true);
							}

							checkBox.setText(answersVO.getLabel());
							checkBox.setTextSize(textSize);
							checkBox.setTextColor(Color.BLACK);
							checkBox.setTag(i + "");
							// Attached after setChecked, so restoring the saved state does not
							// rewrite the response.
							checkBox.setOnCheckedChangeListener(checkBoxChangeListener);
							checkBox.setTypeface(typeface);

							answerLayout.addView(checkBox, params);
						}
					}
				}
			} else if (typeCode.equals("single_line_text") || typeCode.equals("multi_line_text")) {
				final EditText edit = new EditText(getActivity());
				edit.setText("");
				edit.append(questionsVO.response);
				final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				params.leftMargin = 10;
				params.rightMargin = 10;
				edit.setLayoutParams(params);
				edit.setTextSize(textSize);
				edit.setHint(getString(R.string.question_edit_hint));
				edit.setTypeface(typeface);
				edit.addTextChangedListener(new TextWatcher() {

					@Override
					public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
					}

					@Override
					public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
					}

					@Override
					public void afterTextChanged(final Editable s) {
						// Each edit stores the whole text, so an emptied field goes back to "" and
						// counts as unanswered.
						queList.get(position).response = s.toString();
					}
				});

				// Single-line fields show a Done key; multi-line fields align to the top with at
				// least three lines.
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

					final AppCompatSpinner spinner = new AppCompatSpinner(getActivity());
					final List<String> data = new ArrayList<String>();

					// Index 0 will be the "select" placeholder, so answers shift by one. A
					// response matching answer i=2 gives setPos 3, and no match keeps 0.
					int setPos = 0; //get current data position or set default as 0 position.
					String res = queList.get(position).response;
					for (int i = 0; i < ansList.size(); i++) {
						if (ansList.get(i).getSurvey_answer_id().equals(res)) {
							setPos = i + 1;
						}
						data.add(ansList.get(i).getLabel());
					}

					if (data.size() > 0) {
						data.add(0, getString(R.string.select));
					}

					// 8 dp in pixels, applied on all sides of every row.
					final int padding = DeviceUtil.convertDpToPixel(8, getActivity());

					// Both the closed view and the drop-down rows get the shared typeface and
					// padding.
					final ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, data) {
						@Override
						public View getView(final int position, final View convertView, final ViewGroup parent) {
							final View view = super.getView(position, convertView, parent);
							final TextView textView = (TextView) view.findViewById(android.R.id.text1);
							textView.setTypeface(typeface);
							textView.setPadding(padding, padding, padding, padding);
							return view;
						}

						@Override
						public View getDropDownView(final int position, final View convertView, final ViewGroup parent) {
							final View view = super.getDropDownView(position, convertView, parent);
							final TextView textView = (TextView) view.findViewById(android.R.id.text1);
							textView.setTypeface(typeface);
							textView.setPadding(padding, padding, padding, padding);
							return view;
						}
					};

					adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					spinner.setAdapter(adapter);
					spinner.setSelection(setPos);
					// The spinner also reports its first selection to this listener, which writes
					// back the same id, or "" for the placeholder.
					spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

						@Override
						public void onItemSelected(final AdapterView<?> parent, final View selectedView, final int position, final long id) {
							// Position 0 is the placeholder and clears the response; position p
							// maps to ansList entry p-1. The parameter hides the field, hence
							// ViewPagerFragment.this.position.
							if (position > 0) {
								queList.get(ViewPagerFragment.this.position).response = ansList.get(position - 1).getSurvey_answer_id();
							} else {
								queList.get(ViewPagerFragment.this.position).response = "";
							}
						}

						@Override
						public void onNothingSelected(final AdapterView<?> parent) {

						}
					});

					answerLayout.addView(spinner);
				}
			}

		}

		/**
		 * Builds an ErrorView that fills and centres in a RelativeLayout parent, with its inner
		 * layout at full width and no margins.
		 */
		private View getNoFragmentItemAvailabelView() {
			final View errorView = new ErrorView(activity);

			final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
			final LinearLayout.LayoutParams linearLayoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

			linearLayoutParam.setMargins(0, 0, 0, 0);
			errorView.findViewById(R.id.linearLayout1).setLayoutParams(linearLayoutParam);
			errorView.setLayoutParams(layoutParams);

			return errorView;
		}

		@Override
		public void onSaveInstanceState(final Bundle savedInstanceState) {
			savedInstanceState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
			super.onSaveInstanceState(savedInstanceState);
		}
	}
}
