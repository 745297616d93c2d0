/*
 * Shows one survey's title, description, instructions and question count, and launches the
 * question flow. Callers build the intent with getIntent; onCreate reads its survey id, row id and
 * module id, which go both to SurveyDAO.getSurveyDetail and on to SurveyQuestionActivity. When the
 * question activity returns RESULT_OK under request code 11, this activity finishes with RESULT_OK
 * and the survey id, which is the result SurveyActivity checks before awarding points. A share
 * action is added when the survey's feature has sharing.
 */
package com.ralnevel.android.eventedge.survey;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.ralnevel.android.analytics.api.AnalyticsUtil;
import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.social.stream.SocialStreamNewPostActivity;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.GraphicsUtil;
import com.ralnevel.android.eventedge.world_food2017.R;
import com.ralnevel.android.ui.CustomButton;
import com.ralnevel.android.ui.CustomTextView;

import java.util.HashMap;
import java.util.Map;

public class SurveyStartActivity extends BaseActivity
{
	private SurveyVO surveyVO;
	private View view;
	private long surveyID = 0;
	private long rowID;

	private CustomTextView txtTitle, txtDesc, txtInst, txtNoOfQue;
	private int connectedModuleId;

    public static final String EXTRA_SURVEY_ID = "extra_survey_id";
	private static final String EXTRA_FEATURE_ID = "extra_feature_id";
	private static final String EXTRA_ROW_ID = "extra_row_id";
    /**
     * The short form passes 0 for module and row id; onCreate also uses 0 as the default when
     * those extras are absent.
     */
    public static Intent getIntent(Context context, long surveyId) {
		return getIntent(context, surveyId, 0, 0);
	}
    public static Intent getIntent(Context context, long surveyId, int featured_id, long rowId) {
		Intent i = new Intent(context, SurveyStartActivity.class);
		i.putExtra(EXTRA_SURVEY_ID, surveyId);
		// The feature id travels under the key "module"; onCreate and the question intent read and
		// write it under that same key.
		i.putExtra("module", featured_id);
		i.putExtra(EXTRA_ROW_ID, rowId);
		return i;
	}
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		Intent i = getIntent();
		Bundle b = i.getExtras();
		surveyID = b.getLong(EXTRA_SURVEY_ID, 0);
		rowID = b.getLong(EXTRA_ROW_ID, 0);
		connectedModuleId = b.getInt("module", 0);
		LayoutInflater factory = LayoutInflater.from(SurveyStartActivity.this);
		view = factory.inflate(R.layout.survey_start, getMiddleContent());

		this.setBackButton();
		this.startFlipping();
		this.initUI();

		// setUI writes into the views found by initUI, so initUI has to run first.
		this.setUI();
        this.setDetailModuleName();
	}

	public void initUI()
	{
        Map<String, String> params = new HashMap<String, String>();
        params.put("survey_id", surveyID + "");
        FlurryAgent.logEvent("SurveyDetail", params);
        AnalyticsUtil.logEvent("SurveyDetail", params);
		txtTitle = (CustomTextView)view.findViewById(R.id.txt_title);
		txtDesc = (CustomTextView)view.findViewById(R.id.txt_desc);
		txtInst = (CustomTextView)view.findViewById(R.id.txt_instruction);
		txtNoOfQue = (CustomTextView)view.findViewById(R.id.txt_noofque);
	}

	public void setUI()
	{
		// surveyVO is kept in a field because the click listener and shareSurvery read it later.
		surveyVO = SurveyDAO.getSurveyDetail(surveyID, connectedModuleId, rowID);
        if(CommonsDAO.isHasSharing(surveyVO.getFeaturedId())){
            this.setRightActionBtn2Resource(R.attr.share,false,true);
        }
		txtTitle.setText(surveyVO.getSurvey_title());
		txtDesc.setText(surveyVO.getSurvey_description());
		txtInst.setText(surveyVO.getSpecial_instructions());
		txtNoOfQue.setText(surveyVO.getNoofque());
		CustomButton startButton = (CustomButton)view.findViewById(R.id.btnStart);
        GraphicsUtil.setDefaultSelector(startButton);
		if(surveyVO.isAttended())
		{
			startButton.setVisibility(View.GONE);
			// Change the text if survey is already completed
			try {
				TextView txt_completed = (TextView) view.findViewById(R.id.txt_completed);
				txt_completed.setText(R.string.survey_completed);
				txt_completed.setBackgroundColor(EventEdgeApplication.graphicsVO.getBottom_gradient_color());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		else{
			// The count is stored as text. A non-numeric value makes parseInt throw
			// NumberFormatException, and a value of 0 or less hides the button and returns before
			// any listener is set.
			int questionCount = Integer.parseInt(surveyVO.getNoofque());
			if(questionCount<=0){
				startButton.setVisibility(View.GONE);
				return;
			}
			startButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// This result stays in place if the question flow ends without RESULT_OK,
					// because onActivityResult then finishes without setting a new one.
					setResult(RESULT_FIRST_USER);
					Intent i = new Intent(SurveyStartActivity.this, SurveyQuestionActivity.class);
					i.putExtra(EXTRA_SURVEY_ID, surveyID);
					i.putExtra("id", rowID);
					i.putExtra("module", connectedModuleId);
					i.putExtra("moduleName", surveyVO.getSurvey_title());
                    i.putExtra("feature_ID",surveyVO.getFeaturedId());
					// Request code 11 is matched in onActivityResult below.
					startActivityForResult(i, 11);
				}
			});
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any other outcome still closes this screen and returns to the caller.
		if(11 == requestCode && RESULT_OK == resultCode){
			Intent result = new Intent();
			result.putExtra(EXTRA_SURVEY_ID, this.surveyID);
			this.setResult(RESULT_OK, result);
			finish();
		}else{
			finish();
		}
	}

	@Override
	public void onLeftActionButton1Click()
	{
	}

	@Override
	public void onLeftActionButton2Click()
	{
	}

	@Override
	public void onRightActionButton1Click()
	{
	}

    @Override
    public void onRightActionButton2Click() {
        shareSurvery();
    }

    private void shareSurvery(){
        // Starts from the sharing text from CommonsDAO. For non-custom sharing it is wrapped: an
        // attended survey puts its title and the link into social_share_survey_completed,
        // otherwise the link goes into social_share_survey_start.
        String extendLink = CommonsDAO.getSharingText(surveyVO.getFeaturedId(), surveyID + "");

        if(!CommonsDAO.isSharingTypeCustom()){
            boolean hasAttended=surveyVO.isAttended();
            if(hasAttended){
                extendLink = getString(R.string.social_share_survey_completed, surveyVO.getSurvey_title(), extendLink);
            }
            else
            {
                extendLink = getString(R.string.social_share_survey_start, extendLink);
            }
        }

        startActivity(SocialStreamNewPostActivity.getSocialShareIntent(this, extendLink));
    }
}
