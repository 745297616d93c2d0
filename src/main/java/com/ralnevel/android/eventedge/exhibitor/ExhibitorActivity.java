/*
 * Shows exhibitors for one feature in three swipeable list tabs (featured, all, favorited) under a
 * search bar with sort choices. onCreate runs init, which inflates the layout, reads the feature
 * id and builds the adapter; then findAllViews, which needs that view and adapter to wire the
 * pager and title indicator; then setListeners, which configures the search view. Page changes,
 * searches and sort picks all call reloadFragment on a fragment with the search text, sort
 * position and featureId. A non-empty query hides the tab titles and disables sorting until the
 * text is cleared.
 */
package com.ralnevel.android.eventedge.exhibitor;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.flurry.android.FlurryAgent;
import com.ralnevel.android.analytics.api.AnalyticsUtil;
import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.Constants;
import com.ralnevel.android.eventedge.util.DeviceUtil;
import com.ralnevel.android.eventedge.world_food2017.R;
import com.ralnevel.android.remotebitmap.RemoteBitmapCallback;
import com.ralnevel.android.ui.CustomSearchView;
import com.viewpagerindicator.TitlePageIndicator;

public class ExhibitorActivity extends BaseActivity implements RemoteBitmapCallback, CustomSearchView.SearchViewListener{

	protected static final String TAG = ExhibitorActivity.class.getSimpleName();
	private View view;
	private ViewPager viewPager;
	private TitlePageIndicator titlePageIndicator;
	private PagerAdapter pagerAdapter;
	public final static String KEY_CATEGORY = "category";
	public final static int BY_NAME = 0;
	public final static int BY_CATEGORY = 1;
	private CustomSearchView searchView;
	public final static int SORT_MODE = 0;
	public ExhibitorActivity exhibitoractivity;
	// default feature id, overridden by the "extra_feature_id" extra
	int featureId = 8;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
		findAllViews();
		setListeners();
	}

	void init(){
		setHomeButton();
		startFlipping();
		FlurryAgent.logEvent("ExhibitorNum");
		AnalyticsUtil.logEvent("ExhibitorNum");
		// Because a root is passed, the layout is attached to the middle content area and the
		// returned view is that container, so later findViewById calls search inside it.
		view = getLayoutInflater().inflate(R.layout.exhibitor_main, getMiddleContent());
		Bundle b = getIntent().getExtras();
		if(b!=null){
			// Falls back to 8 when the extra is absent; this must run before the adapter is built,
			// since every fragment receives featureId at creation.
			featureId = b.getInt("extra_feature_id", 8);
		}
		pagerAdapter = new PagerAdapter(getSupportFragmentManager(), featureId);
		setModuleNameByFeature(featureId);
	}

	private void findAllViews() {
		searchView = (CustomSearchView) view.findViewById(R.id.customSearchView);
		viewPager = (ViewPager) view.findViewById(R.id.pager);
		titlePageIndicator = (TitlePageIndicator) view.findViewById(R.id.indicator);
		titlePageIndicator.setOnPageChangeListener(onPageChangeListener);
		titlePageIndicator.setFooterColor(EventEdgeApplication.graphicsVO.getBottom_gradient_color());
		titlePageIndicator.setTitlePadding(DeviceUtil.convertDpToPixel(50, this));
		titlePageIndicator.setTypeface(Typeface.createFromAsset(getAssets(), getString(R.string.font_regular)));
		// With only three pages, a limit of 3 keeps every fragment alive, so switching tabs
		// reloads existing fragments instead of recreating them.
		viewPager.setOffscreenPageLimit(3);
		viewPager.setAdapter(pagerAdapter);
		titlePageIndicator.setViewPager(viewPager);
		// Opens on index 1, the "All" tab, rather than the featured one.
		viewPager.setCurrentItem(1);
	}

	private ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageSelected(int position) {
			// The newly selected fragment may hold results for an older query or sort, so it is
			// reloaded with the search view's current state.
			if(pagerAdapter!=null){
				((ExhibitorListFragment)pagerAdapter.getItem(position)).reloadFragment(searchView.getText().toString(), searchView.getSortingPosition(), featureId);
			}

		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		@Override
		public void onPageScrollStateChanged(int arg0) {

		}
	};
	/**
	 * Reloads only the visible page, taking the text and sort position straight from searchView.
	 */
	private void loadListView(String filterString){
		if(pagerAdapter!=null){
			((ExhibitorListFragment)pagerAdapter.getItem(viewPager.getCurrentItem())).reloadFragment(searchView.getText().toString(), searchView.getSortingPosition(), featureId);
		}
	}

	private void setListeners() {
		searchView.setHint(getString(R.string.search_hint, CommonsDAO.getModuleNameByFeature(featureId)));
		searchView.setSortArray(R.array.exhibitor_sortby);
		searchView.setSearchListener(this);
		searchView.setSortingPosition(SORT_MODE);
	}

	class PagerAdapter extends FragmentStatePagerAdapter {

		/**
		 * Indexes match fragments: 0 featured, 1 all, 2 favorites.
		 */
		private String[] titles = null;
		/**
		 * Fragments are created once and instantiateItem stores the instances the pager actually shows
		 * (including restored ones), so casting and reloading them reaches the fragments the pager shows.
		 */
		private Fragment[] fragments = new Fragment[3];

		public PagerAdapter(FragmentManager fm, int featureID) {
			super(fm);
			fragments[0] = ExhibitorListFragment.newInstance(Constants.ListTab.Featured, SORT_MODE, featureID);
			fragments[1] = ExhibitorListFragment.newInstance(Constants.ListTab.All, SORT_MODE, featureID);
			fragments[2] = ExhibitorListFragment.newInstance(Constants.ListTab.Favorited, SORT_MODE, featureID);

			titles = new String[] {
					getString(R.string.list_tab_featured).toUpperCase(),
					getString(R.string.list_tab_all, getModuleTitleByFeature(featureId)).toUpperCase(),
					getString(R.string.list_tab_favorites).toUpperCase() };
		}

		@Override
		public int getCount() {
			// Always 3, fixed by the array size.
			return fragments.length;
		}

		@Override
		public Fragment getItem(int position) {
			return fragments[position];
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Fragment fragment = (Fragment) super.instantiateItem(container, position);
			fragments[position] = fragment;
			return fragment;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return titles[position];
		}
	}

	public int getSortingPosition() {
		return searchView.getSortingPosition();
	}
	AdapterView.OnItemClickListener searchitemclick =new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// An id of -1 opens nothing; any other id starts the detail screen for that exhibitor.
			if(id!=-1){
				startActivity(ExhibitorDetailActivity.getIntent(ExhibitorActivity.this, id, false));
			}


		}
	};
	/**
	 * Hides the tab titles with GONE and turns sorting off while a query is active; true restores
	 * both.
	 */
	private void showViewPager(boolean isVisible){
		if(isVisible){
			searchView.setSortEnable(true);
			titlePageIndicator.setVisibility(View.VISIBLE);
		}
		else{
			searchView.setSortEnable(false);
			titlePageIndicator.setVisibility(View.GONE);
		}
	}

	@Override
	public void onImageDownload(int fieldId) {

	}

	@Override
	public void onLeftActionButton1Click() {
		// Pops the fragment back stack rather than leaving the activity.
		getSupportFragmentManager().popBackStack();
	}

	@Override
	public void onLeftActionButton2Click() {
		finish();
	}

	@Override
	public void onRightActionButton1Click() {

	}

	@Override
	public void onRightActionButton2Click() {
	}

	@Override
	public void onSearch(CharSequence text, int sortingPosition) {
		// Typing "abc" (length 3) hides the tabs and disables sorting; clearing to "" restores
		// them. Either way the current page reloads from the search view.
		if(text.length()>0){
			showViewPager(false);
			loadListView(text.toString());
		}
		else{
			showViewPager(true);
			loadListView("");
		}
	}

	@Override
	public void onSeachClear() {
	}

	@Override
	public void onSort(AdapterView<?> parent, View view, int position,
			long id) {
		// Picking a sort clears the query, and the reload passes "" so the new order applies to
		// the unfiltered list of the current tab.
		searchView.setText("");
		if(pagerAdapter!=null){
			((ExhibitorListFragment)pagerAdapter.getItem(viewPager.getCurrentItem())).reloadFragment("", searchView.getSortingPosition(), featureId);
		}

	}
}
