/*
 * Lists the surveys linked to one item of a module, taking the item id and feature id from the
 * fragment arguments. onCreateView keeps the inflater, then onActivityCreated reads the arguments,
 * finds the views and builds one row per survey into a child layout. Tapping a row starts
 * SurveyStartActivity for a result with request code 11. reloadFragment, given an id other than
 * -1, rebuilds the rows, animates the row of that survey as completed and consumes bonus points
 * for it.
 */
package com.ralnevel.android.eventedge.survey;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnevel.android.eventedge.BaseFragment;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.CroutonUtil;
import com.ralnevel.android.eventedge.world_food2017.R;
import com.ralnevel.android.ui.CustomTextView;

import java.util.List;

/**
 * Displays Surveys linked to Connected Session
 */
public class ConnectedSurveyFragment extends BaseFragment {
	public static final String TAG = ConnectedSurveyFragment.class
			.getSimpleName();
	private CustomTextView txtTitle;
	private long id;
	private int featureId;
	private View view;
	private LayoutInflater inflater;
	private LinearLayout infoLayout;
	private LinearLayout innerLayout;
	private List<SurveyVO> surveyList;

	/**
	 * The argument keys written here are the same ones handleExtras reads back.
	 */
	public static ConnectedSurveyFragment newIntance(int featureId, long id) {
		Bundle extras = new Bundle();
		extras.putLong("id", id);
		extras.putInt("module", featureId);

		ConnectedSurveyFragment fragment = new ConnectedSurveyFragment();
		fragment.setArguments(extras);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Kept for setSurverys, which inflates one row per survey.
		this.inflater = inflater;
		return inflater.inflate(R.layout.connected_media_content, container,
				false);

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The order matters: the ids must be read before the query, and findAllViews must create
		// innerLayout before setValues fills it.
		handleExtras();
		findAllViews();
		setValues();

	}

	private void handleExtras() {
		Bundle mBundle = getArguments();
		if (mBundle != null) {
			id = mBundle.getLong("id");
			featureId = mBundle.getInt("module");
		}
	}

	private void findAllViews() {
		view = getView();
		if (view != null) {
			infoLayout = (LinearLayout) view.findViewById(R.id.infolayout);
			txtTitle = (CustomTextView) view.findViewById(R.id.txt_title);
			// Rows go into this child layout, so a rebuild can clear them all without touching the
			// other children of infoLayout.
			innerLayout = new LinearLayout(getActivity());
			innerLayout.setOrientation(LinearLayout.VERTICAL);
			infoLayout.addView(innerLayout);

		}
	}

	private void setValues() {

		view = getView();
		if (view != null) {
			// An empty id leaves every row with a non-empty survey id unanimated on the first
			// display.
			setSurverys("");
		}

	}

	private void setSurverys(String surveyId) {
		// Old rows are removed so a reload does not add a second set.
		innerLayout.removeAllViews();

		// Surveys are queried again on each call, so rows reflect the latest attended state.
		surveyList = SurveyDAO.getSurveyListForModule(getActivity(), id,
				featureId);

		if (surveyList != null && surveyList.size() > 0) {
			txtTitle.setVisibility(View.VISIBLE);
			// The heading is the module name for feature 12, whatever featureId holds.
			txtTitle.setText(CommonsDAO.getModuleNameByFeature(12));
			int size = surveyList.size();

			for (int i = 0; i < size; i++) {
				final SurveyVO vo = surveyList.get(i);
				View view = inflater.inflate(R.layout.info_survey_item_new,
						null);
				TextView title = (TextView) view.findViewById(R.id.txt_title);
				ImageView image = (ImageView) view.findViewById(R.id.iv_survey);
				TextView completedTxt = (TextView) view
						.findViewById(R.id.iv_survey_txt);

				title.setText(vo.getSurvey_title());
				if (vo.isAttended()) {
					completedTxt.setVisibility(View.VISIBLE);
					if (image != null)
						image.setVisibility(View.GONE);

				} else {
					if (completedTxt != null)
						completedTxt.setVisibility(View.GONE);
					image.setImageResource(R.drawable.edit);
					image.setVisibility(View.VISIBLE);
				}
				view.setTag(vo);
				vo.setPosition(i);
				view.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The survey id is parsed as a long and sent along with the feature id and
						// item id; the result returns under request code 11.
						startActivityForResult(SurveyStartActivity.getIntent(
								getActivity(),
								Long.parseLong(vo.getSurvey_id()), featureId,
								id), 11);

					}
				});

				// The reloaded survey is shown as completed with a scale-up, even if the queried
				// data does not yet mark it attended.
				if (surveyId.equals(vo.getSurvey_id())) {
					image.setVisibility(View.GONE);
					completedTxt.setVisibility(View.VISIBLE);
					Animation scale = AnimationUtils.loadAnimation(
							getActivity(), R.anim.scale_up);
					// The animation starts 150 ms after being set.
					scale.setStartOffset(150);
					completedTxt.setAnimation(scale);
					completedTxt.startAnimation(scale);
				}

				innerLayout.addView(view);
			}

		}
	}

	public void reloadFragment(long surveyId) {

		// -1 means there is nothing to reload. Otherwise the rows are rebuilt and bonus points are
		// consumed under rule 8 with an exact match on this survey id.
		if (surveyId != -1) {
			setSurverys(String.valueOf(surveyId));
			CroutonUtil.consumeBonusPoints(getActivity(),
					8, String.valueOf(surveyId),
					CroutonUtil.RuleMatch.Exact);
		}

	}
}
