/*
 * Shows the gamification screen for a logged-in user: an earn-points list, a leaderboard, or both
 * as swipeable tabs, chosen by the TabsInfo extra, with one shared search view above them.
 * onCreate sends a user who is not logged in to login. Otherwise it inflates the layout, finds the
 * views, builds the tabs and attaches the listeners, in that order, because each step reads fields
 * set by the one before. Page changes reconfigure the search view for the visible fragment, and
 * search, clear and sort callbacks go to the fragment currently shown. Profile attributes are
 * refreshed on a background thread.
 */
package com.ralnevel.android.eventedge.gamification;

import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.astuetz.PagerSlidingTabStrip;
import com.flurry.android.FlurryAgent;
import com.ralnevel.android.analytics.api.AnalyticsUtil;
import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.util.Constants;
import com.ralnevel.android.eventedge.util.EventPreferenceUtil;
import com.ralnevel.android.eventedge.world_food2017.LoginActivity;
import com.ralnevel.android.eventedge.world_food2017.R;
import com.ralnevel.android.ui.CustomSearchView;
import com.ralnevel.android.ui.PressedEffectStateListDrawable;

import java.util.HashMap;

public class GamificationActivity extends BaseActivity implements CustomSearchView.SearchViewListener {

    public static final String TAG = GamificationActivity.class.getSimpleName();
    public static final String ARG_TABS_INFO = "arg_tabs_info";
    public static final String ARG_FEATURE_ID = "arg_feature_id";

    private PagerSlidingTabStrip tabs;
    private ViewPager viewPager;
    private SampleFragmentPagerAdapter pagerAdapter;
    private TabsInfo tabsInfo;
    private View view;
    private CustomSearchView searchView;

    /**
     * Only page selection is handled: it reapplies the search-view settings for the page that just
     * became visible.
     */
    private ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrollStateChanged(int arg0) {
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }

        @Override
        public void onPageSelected(int position) {
            updateSearchView(position);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the user is not logged in, login is started and this activity finishes, so none of
        // the view setup below runs.
        if (!EventPreferenceUtil.getBoolean("logged_in", EventEdgeApplication.EVENT_ID)) {
            // user aint logged in so take him to Login/Signup page
            Intent intent = LoginActivity.getIntent(this, EventEdgeApplication.appLoginType, Constants.TransitionFrom.Dashboard, EventEdgeApplication.EVENT_ID);
            startActivity(intent);
            finish();
        } else {
            // Order matters: findAllViews needs the view inflated by init, setUpTabs needs
            // viewPager and searchView, setListeners needs tabs, and updateSearchView(0) needs the
            // adapter.
            init();
            findAllViews();
            setUpTabs();
            setListeners();
            updateSearchView(0);
            //Update the Gamification Profile attributes in background
            EventEdgeApplication.threadPool.execute(new Runnable() {
                @Override
                public void run() {
                    // The result is discarded here; the call caches a successful response in
                    // preferences itself.
                    GamificationAPI.updateGamificationProfileAttribute();
                }
            });
            //Log Analytics Events
            AnalyticsUtil.logEvent("GamificationNum");
            FlurryAgent.logEvent("GamificationNum");
        }
    }

    private void init() {
        // Inflates gamification_main into the base activity's middle container and keeps the root
        // view for the later findViewById calls.
        view = inflater.inflate(R.layout.gamification_main, getMiddleContent());
        setHomeButton();
        //set-up Right title
        txtRightText.setText(getString(R.string.me));
        // Resolves the theme's ic_social_person attribute to a drawable resource id, with -1 if it
        // is missing; the TypedArray is recycled as soon as the id has been read.
        TypedArray attributes = getTheme().obtainStyledAttributes(
                new int[]{R.attr.ic_social_person});
        int attributeResourceId = attributes.getResourceId(0, -1);
        attributes.recycle();
        txtRightText.setCompoundDrawablesWithIntrinsicBounds(new PressedEffectStateListDrawable(getResources().getDrawable(attributeResourceId), Color.GRAY), null, null, null);
        setRightActionTextVisible(true);
        // Tapping the "me" text opens the profile screen, the same action as
        // onRightActionButton1Click.
        txtRightText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(GamificationActivity.this, GamificationProfileActivity.class);
                startActivity(intent);
            }
        });
    }

    private void findAllViews() {
        viewPager = (ViewPager) view.findViewById(R.id.tabviewpager);
        searchView = (CustomSearchView) view.findViewById(R.id.customSearchView);
        // search_hint is formatted with an empty string as its argument.
        searchView.setHint(getString(R.string.search_hint, ""));
    }

    private void setUpTabs() {
        Bundle extras = getIntent().getExtras();
        // Without extras, tabsInfo keeps its current value and no module name is set; a missing
        // ARG_FEATURE_ID is read as 0 by getInt.
        if (extras != null) {
            if (extras.containsKey(ARG_TABS_INFO)) {
                tabsInfo = (TabsInfo) extras.getSerializable(ARG_TABS_INFO);
            }
            setModuleNameByFeature(extras.getInt(ARG_FEATURE_ID));
        }

        // Give the PagerSlidingTabStrip the ViewPager
        tabs = (PagerSlidingTabStrip) view.findViewById(R.id.tabs);
        // The indicator and the underline both use the app's bottom gradient color.
        tabs.setIndicatorColor(EventEdgeApplication.graphicsVO.getBottom_gradient_color());
        tabs.setUnderlineColor(EventEdgeApplication.graphicsVO.getBottom_gradient_color());
        // Attach the pager adapter to the viewpager to populate the views
        pagerAdapter = new SampleFragmentPagerAdapter();

        viewPager.setAdapter(pagerAdapter);

        viewPager.setPageMargin(0);
        // setViewPager must come after setAdapter, because the strip builds its tabs from the
        // adapter's page titles.
        tabs.setViewPager(viewPager);
    }

    private void setListeners() {
        // The listener is set on the strip rather than on the pager, because the strip installs
        // its own pager listener and forwards page events to this one.
        tabs.setOnPageChangeListener(onPageChangeListener);
        searchView.setSearchListener(this);
    }

    public class SampleFragmentPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Fragments are keyed by position, and instantiateItem stores the instance the pager shows,
         * so getItem returns it, and the search callbacks cast it and call into it.
         */
        private HashMap<Integer, Fragment> fragments;
        private String[] titles = null;

        /**
         * Builds one or two fragments from tabsInfo, with titles at the same indexes as the
         * fragment keys. With a single tab the strip is hidden, and a leaderboard-only screen also
         * turns off sorting and incremental search.
         */
        public SampleFragmentPagerAdapter() {
            super(getSupportFragmentManager());

            if (tabsInfo == TabsInfo.EarnPoint) {

                fragments = new HashMap<Integer, Fragment>(1);
                fragments.put(0, new EarnPoinListFragment());

                titles = new String[]{getString(R.string.tab_earn_point)};
                tabs.setVisibility(View.GONE);

            } else if (tabsInfo == TabsInfo.LeaderBoard) {

                fragments = new HashMap<Integer, Fragment>(1);
                fragments.put(0, new LeaderBoardFragment());

                titles = new String[]{getString(R.string.tab_leaderboard)};
                tabs.setVisibility(View.GONE);
                searchView.setSortEnable(false);
                searchView.setIncrementalSearch(false);
            } else if (tabsInfo == TabsInfo.Both) {

                fragments = new HashMap<Integer, Fragment>(2);
                fragments.put(0, new EarnPoinListFragment());
                fragments.put(1, new LeaderBoardFragment());

                titles = new String[]{getString(R.string.tab_earn_point), getString(R.string.tab_leaderboard)};
            }

        }

        @Override
        public int getCount() {
            // The count is the number of fragments the constructor built, 1 or 2.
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

    public enum TabsInfo {EarnPoint, LeaderBoard, Both}

    /**
     * Builds the arguments for EarnPoinListFragment.load: searchText is added only when the query
     * is not empty, and sortFlag always holds the current sort position.
     */
    private Bundle getBundle() {
        Bundle bFlag = new Bundle();
        String query = searchView.getText().toString();
        if (!TextUtils.isEmpty(query)) {
            bFlag.putString("searchText", query);
        }
        bFlag.putInt("sortFlag", searchView.getSortingPosition());
        return bFlag;
    }

    @Override
    public void onLeftActionButton1Click() {
        //Do nothing...
    }

    @Override
    public void onLeftActionButton2Click() {
        //Do nothing...
    }

    @Override
    public void onRightActionButton1Click() {
        Intent intent = new Intent(this, GamificationProfileActivity.class);
        startActivity(intent);
    }

    @Override
    public void onRightActionButton2Click() {
        //Do Nothing...
    }

    /**
     * The earn-points page gets the earnpoint_sortby options, incremental search, and the sort
     * position stored in EarnPoinListFragment.SORT_MODE. Any other fragment gets incremental
     * search and sorting turned off.
     */
    public void updateSearchView(int position) {

        Fragment fragment = pagerAdapter.getItem(position);
        if (fragment instanceof EarnPoinListFragment) {
            searchView.setSortArray(R.array.earnpoint_sortby);
            searchView.setIncrementalSearch(true);
            searchView.setSortingPosition(EarnPoinListFragment.SORT_MODE);
            searchView.setSortEnable(true);
        } else {
            searchView.setIncrementalSearch(false);
            searchView.setSortEnable(false);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // An OK result from any launched activity, whatever the request code, replaces the
        // adapter, so the pages are rebuilt from tabsInfo.
        if (resultCode == RESULT_OK) {
            pagerAdapter = new SampleFragmentPagerAdapter();

            viewPager.setAdapter(pagerAdapter);
        }
    }

    @Override
    public void onSearch(CharSequence text, int sortFlag) {
        // The earn-points list reloads with the search text and sort order from getBundle; any
        // other fragment is cast to LeaderBoardFragment and gets the raw search text.
        Fragment fragment = pagerAdapter.getItem(viewPager.getCurrentItem());
        if (fragment instanceof EarnPoinListFragment) {
            ((EarnPoinListFragment) fragment).load(true, getBundle());
        } else {
            ((LeaderBoardFragment) fragment).search(searchView.getText().toString());
        }
    }

    @Override
    public void onSeachClear() {
        // Clearing reloads the earn-points list through getBundle, and the leaderboard searches
        // with an empty string.
        Fragment fragment = pagerAdapter.getItem(viewPager.getCurrentItem());
        if (fragment instanceof EarnPoinListFragment) {
            ((EarnPoinListFragment) fragment).load(true, getBundle());
        } else {
            ((LeaderBoardFragment) fragment).search("");
        }
    }

    @Override
    public void onSort(AdapterView<?> parent, View view, int position, long id) {
        // Sorting affects only the earn-points list; for the leaderboard, updateSearchView turns
        // sorting off.
        Fragment fragment = pagerAdapter.getItem(viewPager.getCurrentItem());
        if (fragment instanceof EarnPoinListFragment) {
            ((EarnPoinListFragment) fragment).load(true, getBundle());
        }
    }

    public CustomSearchView getSearchView() {
        return searchView;
    }
}
