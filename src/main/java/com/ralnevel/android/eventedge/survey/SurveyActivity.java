/*
 * Shows surveys in a tabbed ViewPager. The first page is always an EventSurveyFragment, and a
 * MySurveyFragment page is added only when hasConnection() allows it. onCreate runs in a fixed
 * order: init inflates the layout and reads the feature id, the connection flag is cached, the
 * pager gets its adapter, and then the tab strip is bound to the pager. Surveys opened through
 * openSurveyActivity report back to onActivityResult, which may award bonus points and then asks
 * each page fragment to reload. The featureId field is shared by all these steps and is passed to
 * every fragment as extra_feature_id.
 */
package com.ralnevel.android.eventedge.survey;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.astuetz.PagerSlidingTabStrip;
import com.flurry.android.FlurryAgent;
import com.ralnevel.android.analytics.api.AnalyticsUtil;
import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.CroutonUtil;
import com.ralnevel.android.eventedge.world_food2017.R;

import java.util.ArrayList;

public class SurveyActivity extends BaseActivity {
	private ViewPager viewPager;
	private View view;
	private PagerSlidingTabStrip tabs;
	private boolean hasConnection;
	/**
	 * Default feature id, used when the intent has no extra_feature_id; hasConnection and the
	 * bonus-point branch only act while it is 12.
	 */
	private int featureId = 12;
	private ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageSelected(int arg0) {
		}
		
		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}
		
		@Override
		public void onPageScrollStateChanged(int arg0) {
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.init();
		// Must run after init, which sets featureId, and before setValues and setUpTabs, which
		// both read the cached flag to decide whether the second page exists and whether the strip
		// is shown.
		this.hasConnection = this.hasConnection();
		this.findAllViews();
		this.setValues();
		this.setUpTabs();
	}
	private void init(){
		// Inflates into the base activity's middle container; the returned view is used for every
		// later findViewById.
		view = inflater.inflate(R.layout.survey_main, getMiddleContent());
		
		FlurryAgent.logEvent("SurveyNum");
		AnalyticsUtil.logEvent("SurveyNum");
		this.setHomeButton();
		Bundle b = this.getIntent().getExtras();
		if(b != null){
			// 12 is only the fallback; when the key is present, its int value wins.
			if(b.containsKey("extra_feature_id"))
			this.featureId = b.getInt("extra_feature_id", 12);
		}
		this.setModuleNameByFeature(this.featureId);
	}
	
	private void findAllViews(){
		viewPager = (ViewPager) view.findViewById(R.id.tabviewpager);
	
	}
	
	private void setValues(){
		// The fragment list is built once here, so the page count (1 or 2) stays fixed for the
		// activity's life.
		viewPager.setAdapter(new SampleFragmentPagerAdapter(this.prepareFragmentList()));
	}
	
	@SuppressWarnings("deprecation")
	private void setUpTabs(){
		tabs = (PagerSlidingTabStrip) view.findViewById(R.id.tabs);
		tabs.setIndicatorColor(EventEdgeApplication.graphicsVO.getBottom_gradient_color());
		tabs.setUnderlineColor(EventEdgeApplication.graphicsVO.getBottom_gradient_color());
		// Comes after setValues has set the adapter, because the strip reads its page titles from
		// the pager's adapter.
		tabs.setViewPager(viewPager);
		tabs.setOnPageChangeListener(onPageChangeListener);
		// With only the event page there is nothing to switch between, so the strip is hidden.
		if(!this.hasConnection){
			tabs.setVisibility(View.GONE);
		}
	}
	
	public class SampleFragmentPagerAdapter extends FragmentPagerAdapter {

		public SampleFragmentPagerAdapter(ArrayList<Fragment> fragments) {
			super(getSupportFragmentManager());
			this.arrayList = fragments;
			// Titles always have two entries, index 0 for event surveys and 1 for my surveys;
			// getCount follows the fragment list, so with one fragment only titles[0] is read.
			titles = new String[] { getString(R.string.tab_event_surveys), getString(R.string.tab_my_surveys)};
		}
	   
		
		private String[] titles = null;
		ArrayList<Fragment> arrayList;
	   
	    @Override
	    public int getCount() {
	      return arrayList.size();
	    }
	   
	    @Override
	    public Fragment getItem(int position) {
	      return arrayList.get(position);
	    }

	    @Override
	    public Object instantiateItem(ViewGroup container, int position) {
	      Fragment fragment = (Fragment) super.instantiateItem(container, position);
	      // FragmentPagerAdapter may hand back a fragment the FragmentManager already holds, for
	      // example after recreation, instead of calling getItem. Storing it keeps getItem
	      // returning the attached instance that onActivityResult reloads.
	      arrayList.set(position, fragment);
	      return fragment;
	    }

	   
	    @Override
	    public CharSequence getPageTitle(int position) {
	      return titles[position];
	    }
	  }
	
	@Override
	public void onLeftActionButton1Click() {}
	
	@Override
	public void onLeftActionButton2Click() {}
	
	@Override
	public void onRightActionButton1Click() {}
	
	@Override
	public void onRightActionButton2Click() {}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only request code 11, the one openSurveyActivity uses, together with RESULT_OK and a
		// non-null result intent, leads to points and a reload.
		if ((RESULT_OK == resultCode) && (requestCode == 11) && data != null) {
			Bundle b = data.getExtras();
			if(b != null && b.containsKey("extra_survey_id")){
				long surveyId = b.getLong("extra_survey_id");
				// Points are consumed only for a positive survey id under feature 12; for example,
				// id 57 is passed as the string "57" with exact rule matching.
				if(surveyId > 0 && this.featureId == 12 ){
					CroutonUtil.consumeBonusPoints(this, 8, String.valueOf(surveyId), CroutonUtil.RuleMatch.Exact);
				}
			}
			// The loop bound is the pager's current child view count, and each index is used to
			// fetch a fragment from the adapter's list.
			for (int i = 0; i < viewPager.getChildCount(); i++) {
				SampleFragmentPagerAdapter adapter = (SampleFragmentPagerAdapter) viewPager.getAdapter();
				if (adapter != null) {
					Fragment fragment = adapter.getItem(i);
						if (fragment instanceof EventSurveyFragment) {
							Bundle surveyBundle = new Bundle();
							surveyBundle.putInt("extra_feature_id", this.featureId);
							EventSurveyFragment eventSurveyFragment = ((EventSurveyFragment) fragment);
							if (eventSurveyFragment != null) {
								// The event list reloads with a feature-id bundle, while the
								// my-surveys page calls reloadFragment without arguments.
								eventSurveyFragment.load(true, surveyBundle);
							}
						} else if (fragment instanceof MySurveyFragment) {
							Bundle surveyBundle = new Bundle();
							surveyBundle.putInt("extra_feature_id", this.featureId);
							MySurveyFragment mySurveyFragment = ((MySurveyFragment) fragment);
							if (mySurveyFragment != null) {
								mySurveyFragment.reloadFragment();	
							}
						}
				}
			}
		}
	}
	
	/**
	 * Whether the survey connection tab is enabled.
	 */
	private boolean hasConnection(){
		// Any feature other than 12 never gets the second page.
		if(this.featureId != 12){
			return false;
		}
		// Needs at least one stored survey and at least one of four feature flags; for example, a
		// count of 3 with only feature 4 enabled returns true.
		if(SurveyDAO.getMySurveyCount() > 0){
			return (CommonsDAO.hasFeature(2))
					|| CommonsDAO.hasFeature(1)
					|| CommonsDAO.hasFeature(4)
					|| CommonsDAO.hasFeature(8);
		}
		return false;
	}
	
	private ArrayList<Fragment> prepareFragmentList(){
		ArrayList<Fragment> fragmentList = new ArrayList<Fragment>();
		Bundle b = new Bundle();
		// The same Bundle instance is given to both fragments as their arguments.
		b.putInt("extra_feature_id", this.featureId);
		EventSurveyFragment eventSurveyFragment = new EventSurveyFragment();
		eventSurveyFragment.setArguments(b);
		fragmentList.add(eventSurveyFragment);
		if(this.hasConnection){
			MySurveyFragment mySurveyFragment = new MySurveyFragment();
			mySurveyFragment.setArguments(b);
			fragmentList.add(mySurveyFragment);
		}
		
		
		return fragmentList;
	}
	
	public void openSurveyActivity(Intent surveyIntent){
		// Request code 11 must match the check in onActivityResult.
		startActivityForResult(surveyIntent, 11);
	}
}
