/*
 * Hosts the photo stream tabs for a logged-in user. Without a login it opens LoginActivity and
 * finishes. A resource flag decides whether user posting is allowed: if so, the pager holds type 0
 * and type 1 AllPhotosFragments, shows the tab strip and offers an upload button; if not, one type
 * 0 fragment is shown with the strip hidden. A successful upload, or a removal inside a fragment,
 * calls reloadImages to refresh the stored fragments. The analytics events are logged on every
 * onCreate, including the login redirect.
 */
package com.ralnevel.android.eventedge.photostream;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.astuetz.PagerSlidingTabStrip;
import com.flurry.android.FlurryAgent;
import com.ralnevel.android.analytics.api.AnalyticsUtil;
import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.util.Constants;
import com.ralnevel.android.eventedge.util.EventPreferenceUtil;
import com.ralnevel.android.eventedge.world_food2017.LoginActivity;
import com.ralnevel.android.eventedge.world_food2017.R;

import java.util.HashMap;

public class PhotoStreamActivity extends BaseActivity {

	private PagerSlidingTabStrip tabs;
	private ViewPager viewPager;
	private View view;
	private SampleFragmentPagerAdapter pagerAdapter;
	private static final int REQUEST_UPLOAD = 0;
	/**
	 * Read from a boolean resource. It sets the number of pages, whether the tab strip shows and
	 * whether the upload button appears.
	 */
	private boolean allowUserPosting  = false;
	/**
	 * Pager fragments keyed by position; 0 holds type 0 and 1 holds type 1.
	 */
	private HashMap<Integer, Fragment> fragments;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The login flag is stored per event id; without it the user is sent to login and this
		// screen closes.
		if (! EventPreferenceUtil.getBoolean("logged_in", EventEdgeApplication.EVENT_ID)) {
			Intent intent = LoginActivity.getIntent(this, EventEdgeApplication.appLoginType,
					Constants.TransitionFrom.Dashboard, EventEdgeApplication.EVENT_ID);
			startActivity(intent);
			finish();
		}else{
			init();
			findAllViews();
			setListeners();
			setValues();
		}

		
		/* Report to analytics service**/
		AnalyticsUtil.logEvent("PhotoNum");
		/* Report to Flurry Analytics Service**/
		FlurryAgent.logEvent("PhotoNum");
	}

	private void init() {
		// The layout is inflated into the base activity's middle content area, and view is the
		// root used for later lookups.
		view = inflater.inflate(R.layout.photostream_main, getMiddleContent());
		allowUserPosting = getResources().getBoolean(R.bool.photo_stream_allow_user_posting);
		setHomeButton();
		if(allowUserPosting)
			setRightActionBtn2Resource(R.drawable.photostream_upload_btn, false, false);
		// Feature 32 is the same id AllPhotosFragment passes to the detail screen.
		setModuleNameByFeature(32);
	}

	private void findAllViews() {
		viewPager = (ViewPager) view.findViewById(R.id.tabviewpager);
	}

	private void setListeners() {
	}

	private void setValues() {
		setUpTabs();
	}
	
	/**
	 * The tab strip takes its indicator and underline colour from the app's graphics config. It is
	 * bound to the pager only when there are two pages; otherwise it is hidden.
	 */
	private void setUpTabs() {
		tabs = (PagerSlidingTabStrip) view.findViewById(R.id.tabs);
		tabs.setIndicatorColor(EventEdgeApplication.graphicsVO.getBottom_gradient_color());
		tabs.setUnderlineColor(EventEdgeApplication.graphicsVO.getBottom_gradient_color());
		pagerAdapter = new SampleFragmentPagerAdapter();
		viewPager.setAdapter(pagerAdapter);
		viewPager.setPageMargin(0);
		if(allowUserPosting){
			tabs.setViewPager(viewPager);
		}else
			tabs.setVisibility(View.GONE);
	}

	@Override
	public void onLeftActionButton1Click() {
	}

	@Override
	public void onLeftActionButton2Click() {
	}

	@Override
	public void onRightActionButton1Click() {
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only an OK result from the upload screen, request code REQUEST_UPLOAD, triggers a
		// reload.
		if(requestCode == REQUEST_UPLOAD && resultCode == Activity.RESULT_OK){
			reloadImages();
		}
	}

	/**
	 * Calls reloadImages on the fragments stored at positions 0 and 1. It is a no-op until the
	 * pager adapter has built the map.
	 */
	public void reloadImages(){
		if(fragments != null){
			((AllPhotosFragment)fragments.get(0)).reloadImages();
			((AllPhotosFragment)fragments.get(1)).reloadImages();
		}
		
	}

	public class SampleFragmentPagerAdapter extends FragmentStatePagerAdapter{
		private String[] titles = null;

		public SampleFragmentPagerAdapter() {
			super(getSupportFragmentManager());
			// Both fragments are created here, and the map is replaced each time an adapter is
			// built. instantiateItem stores the instances the pager shows, including restored
			// ones, so reloadImages reaches them.
			fragments = new HashMap<>(allowUserPosting ? 2:1);
				fragments.put(0, AllPhotosFragment.newInstance(0));
			if(allowUserPosting)
				fragments.put(1, AllPhotosFragment.newInstance(1));
			// getPageTitle indexes this array by position, so the resource needs at least getCount
			// entries.
			titles = getResources().getStringArray(R.array.photostream_tabs);
		}

		@Override
		public int getCount() {
			// One or two pages. instantiateItem only overwrites existing keys, so the size never
			// changes after construction.
			return fragments.size();
		}

		@Override
		public Fragment getItem(int position) {
			return fragments.get(position);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Fragment fragment = (Fragment) super.instantiateItem(container, position);
			fragments.put(position, fragment);
			return fragment;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return titles[position];
		}
	}

	@Override
	public void onRightActionButton2Click() {
		// The result comes back to onActivityResult under REQUEST_UPLOAD.
		Intent intent = new Intent(this,PhotoStreamUploadActivity.class);
		startActivityForResult(intent, REQUEST_UPLOAD);
	}
}
