/*
 * Speaker list screen for one feature: a three-page pager of Featured, All and Favorited lists
 * under a title indicator, plus a search and sort bar. onCreate runs init, findAllViews and
 * setListenres in that order, because each step uses the views or featureId set by the one before.
 * A non-empty search adds or reloads a separate tagged SpeakerListFragment in R.id.content on the
 * back stack and hides the pager; clearing pops it and shows the pager again. Sort and page
 * changes reload whichever list is showing, using the current text and sort position.
 */
package com.ralnevel.android.eventedge.speakers;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.flurry.android.FlurryAgent;
import com.ralnevel.android.analytics.api.AnalyticsUtil;
import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.Constants;
import com.ralnevel.android.eventedge.world_food2017.R;
import com.ralnevel.android.ui.CustomSearchView;
import com.viewpagerindicator.TitlePageIndicator;

public class SpeakerActivity extends BaseActivity implements CustomSearchView.SearchViewListener
{
	@SuppressWarnings("unused")
	public static final String TAG = SpeakerActivity.class.getSimpleName();

	// sort mode
	public static final int SORT_BY_FNAME = 0;
	public static final int SORT_BY_LNAME = 1;
	public static final int SORT_BY_SPEACKING = 2;

	/**
	 * Static, so it is shared by every instance; here it is only read, to preselect the sort
	 * option in setListenres.
	 */
	public static int SORT_MODE = SORT_BY_FNAME;

	private View view;

	private CustomSearchView searchView;

	private ViewPager viewPager;
	private TitlePageIndicator titlePageIndicator;

	private boolean toSearch = false;

	private MyFragmentPagerAdapter viewPagerAdapter;

	private View viewpagerlayout;

	/**
	 * Passed to every list fragment and to each search bundle; it also picks the module name, the
	 * hint and the sort options.
	 */
	private int featureId = 0;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		init();
		findAllViews();
		setListenres();
	}

	/**
	 * Initiate identifiers or data.
	 */
	private void init()
	{
		// With a root given, inflate attaches the layout and returns the root, so view is the
		// middle container and the later findViewById calls search inside it.
		view = LayoutInflater.from(this)
			.inflate(R.layout.speakerlist, getMiddleContent());

		FlurryAgent.logEvent("SpeakerNum");
		AnalyticsUtil.logEvent("SpeakerNum");

		if (getIntent().getExtras() != null)
		{
			// With no extras at all featureId stays 0; with extras but no such key it becomes 4.
			featureId = getIntent().getExtras().getInt(
				"extra_feature_id", 4);
		}

		setModuleNameByFeature(featureId);
	}

	/**
	 * Set identifier to views.
	 */
	private void findAllViews()
	{
		searchView = (CustomSearchView) view.findViewById(R.id.customSearchView);
		viewPager = (ViewPager) view.findViewById(R.id.pager);
		titlePageIndicator = (TitlePageIndicator) view.findViewById(R.id.indicator);

		titlePageIndicator.setFooterColor(EventEdgeApplication.graphicsVO
			.getBottom_gradient_color());

		titlePageIndicator.setOnCenterItemClickListener(onCenterItemClickListener);
		titlePageIndicator.setTypeface(Typeface.createFromAsset(getAssets(),
			getString(R.string.font_regular)));

		viewPagerAdapter = new MyFragmentPagerAdapter();

		viewPager.setAdapter(viewPagerAdapter);
		titlePageIndicator.setViewPager(viewPager);

		// A limit of 3 keeps all three pages alive, so each fragments slot holds an instantiated
		// page; the pager opens on page 1, the All list.
		viewPager.setOffscreenPageLimit(3);
		viewPager.setCurrentItem(1);

		// Posting defers attaching the listener until after this setup, so the initial
		// setCurrentItem(1) is not reported to it and triggers no reload.
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				titlePageIndicator.setOnPageChangeListener(onPageChangeListener);
			}
		});

		viewpagerlayout = view.findViewById(R.id.viewpagerlayout);

		setHomeButton();
	}

	/**
	 * Set listeners.
	 */
	private void setListenres()
	{
		// Feature 4 gets the speakers sort options; every other feature gets the extra set.
		if (featureId == 4)
			searchView.setSortArray(getResources().getStringArray(R.array.speakers_sortby));
		else
			searchView.setSortArray(getResources().getStringArray(R.array.extra_speakers_sortby));

		searchView.setHint(getString(R.string.search_hint,
			CommonsDAO.getModuleNameByFeature(featureId)));
		setSortingPosition(SORT_MODE);

		searchView.setSearchListener(this);
	}

	/**
	 * Search speaker's data with provided key word and sort mode.
	 * 
	 * @param key
	 *            The key word of search.
	 * @param sortMode
	 *            The sortMode of search.
	 */
	public void searchSpeakerListFragment(String key, int sortMode)
	{
		Bundle bundle = new Bundle();

		bundle.putString("searchtext", key);
		bundle.putInt("sortFlag", sortMode);
		bundle.putInt("extra_feature_id", featureId);

		// The first search adds a new fragment with its arguments set before commit and puts it on
		// the back stack, so Back or onSeachClear can pop it; later searches reuse it through
		// load.
		SpeakerListFragment fragment = (SpeakerListFragment) getSupportFragmentManager()
			.findFragmentByTag(SpeakerListFragment.TAG);
		if (fragment == null)
		{
			fragment = SpeakerListFragment.getInstance(Constants.ListTab.All, featureId);

			fragment.setArguments(bundle);

			getSupportFragmentManager().beginTransaction()
				.add(R.id.content, fragment, SpeakerListFragment.TAG)
				.addToBackStack(null)
				.commit();
		}
		else
		{
			fragment.load(true, bundle);
		}

		// An empty key leaves the pager visible; key must not be null.
		if (key.length() > 0)
		{
			viewpagerlayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Re search speaker's data with provided key word and sort mode.
	 * 
	 * @param key
	 *            The key word of search.
	 * @param sortMode
	 *            The sortMode of search.
	 */
	public void reLoadSpeakerListFragment(String key, int sortMode)
	{
		Bundle bundle = new Bundle();

		bundle.putString("searchtext", key);
		bundle.putInt("sortFlag", sortMode);
		bundle.putInt("extra_feature_id", featureId);

		// getItem returns the array entry, which instantiateItem replaces with the fragment the
		// manager really holds, so the reload reaches the live page. The cast relies on all three
		// pages being SpeakerListFragment.
		SpeakerListFragment fragment = (SpeakerListFragment) viewPagerAdapter
			.getItem(viewPager.getCurrentItem());

		if (fragment != null)
		{
			fragment.load(true, bundle);
		}

		if (key.length() > 0)
		{
			viewpagerlayout.setVisibility(View.GONE);
		}
	}

	private ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener()
	{

		@Override
		public void onPageSelected(int pageNo)
		{
			if (viewPagerAdapter != null)
			{
				// Switching pages reruns the current text and sort position on the newly selected
				// list.
				reLoadSpeakerListFragment(searchView.getText(), searchView.getSortingPosition());
			}

		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2)
		{
		}

		@Override
		public void onPageScrollStateChanged(int arg0)
		{
		}

	};

	private TitlePageIndicator.OnCenterItemClickListener onCenterItemClickListener = new TitlePageIndicator.OnCenterItemClickListener()
	{

		@Override
		public void onCenterItemClick(int position)
		{
		}
	};

	@Override
	public void onRightActionButton1Click()
	{
	}

	@Override
	public void onRightActionButton2Click()
	{
	}

	@Override
	public void onLeftActionButton2Click()
	{
	}

	@Override
	public void onLeftActionButton1Click()
	{
	}

	@Override
	public void onSearch(CharSequence key, int position)
	{
		if (!toSearch)
		{
			toSearch = true;
		}

		// An empty key is handled as a clear: the search fragment is popped and the pager shown.
		if (key.length() > 0)
		{
			searchSpeakerListFragment(key.toString(), position);
		}
		else
		{
			onSeachClear();
		}
	}

	@Override
	public void onSeachClear()
	{
		SpeakerListFragment fragment = (SpeakerListFragment) getSupportFragmentManager()
			.findFragmentByTag(SpeakerListFragment.TAG);

		if (fragment != null)
		{
			// Pops the top back-stack entry, which is the transaction that added the search
			// fragment.
			getSupportFragmentManager().popBackStack();
		}

		viewpagerlayout.setVisibility(View.VISIBLE);
	}

	@Override
	public void onSort(AdapterView<?> adapter, View view, int position,
		long id)
	{
		// With no search fragment the sort reloads the current pager page; otherwise it reruns the
		// search, which also hides the pager again when the text is non-empty.
		SpeakerListFragment fragment = (SpeakerListFragment) getSupportFragmentManager()
			.findFragmentByTag(SpeakerListFragment.TAG);

		if (fragment == null)
		{
			reLoadSpeakerListFragment(searchView.getText().toString(),
				position);
		}
		else
		{
			searchSpeakerListFragment(searchView.getText().toString(),
				position);
		}
	}

	public void setSortingPosition(int position)
	{
		searchView.setSortingPosition(position);
	}

	public CustomSearchView getSearchView()
	{
		return searchView;
	}

	public void clearSearch()
	{
		toSearch = false;
		searchView.setText("");
	}

	/**
	 * Fixed adapter of three list pages; getCount is the array length, so positions 0 to 2 line up
	 * with titles.
	 */
	private class MyFragmentPagerAdapter extends FragmentStatePagerAdapter
	{

		private String titles[] = null;
		private Fragment fragments[] = new Fragment[3];

		public MyFragmentPagerAdapter()
		{
			super(getSupportFragmentManager());

			fragments[0] = SpeakerListFragment.getInstance(Constants.ListTab.Featured, featureId);
			fragments[1] = SpeakerListFragment.getInstance(Constants.ListTab.All, featureId);
			fragments[2] = SpeakerListFragment.getInstance(Constants.ListTab.Favorited, featureId);

			// The middle title includes the module name for the feature; all titles are shown in
			// upper case.
			titles = new String[] {
				getString(R.string.list_tab_featured).toUpperCase(),
				getString(R.string.list_tab_all,
					CommonsDAO.getModuleNameByFeature(featureId)).toUpperCase(),
				getString(R.string.list_tab_favorites).toUpperCase()
			};

		}

		@Override
		public int getCount()
		{
			return fragments.length;
		}

		@Override
		public Fragment getItem(int position)
		{
			return fragments[position];
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position)
		{
			// super may return a fragment restored from saved state rather than calling getItem,
			// so the slot is overwritten to keep getItem pointing at the live page.
			Fragment fragment = (Fragment) super.instantiateItem(container, position);
			fragments[position] = fragment;
			return fragment;
		}

		@Override
		public CharSequence getPageTitle(int position)
		{
			return titles[position];
		}

	}

}
