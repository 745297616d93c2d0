/*
 * Hosts two tabs in a ViewPager with a tab strip, team list at position 0 and leaderboard at
 * position 1, sharing one search box. After the login check, onCreate calls init, findAllViews,
 * setUpTabs and setListeners in that order, each using views or fields set by the one before. Each
 * tab keeps its own query, and switching pages swaps the box text between them. Search submit and
 * clear go to the fragment of the current page. The "new team" action opens TeamAddEditActivity,
 * and a RESULT_OK reply rebuilds the adapter.
 */
package com.ralnevel.android.eventedge.gamification.team;

import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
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

public class GamificationTeamActivity extends BaseActivity implements CustomSearchView.SearchViewListener {

    public static final String TAG = GamificationTeamActivity.class.getSimpleName();

    private SampleFragmentPagerAdapter pagerAdapter;
    private ViewPager viewPager;
    private View view;
    private PagerSlidingTabStrip tabs;

    /**
     * Saved search text per tab; null means no filter, either never set or cleared.
     */
    private String queryTeam;
    private String queryLeaders;

    /**
     * Model for the search and sort
     */
    private CustomSearchView searchView;

    /**
     * OnPageChangeListener to listen the page change in the view pager.
     */
    private ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {
        // With only two pages, landing on 0 means the user left the leaders tab, so the box text
        // is saved as queryLeaders. Example: type "red" on the team tab and swipe: queryTeam
        // becomes "red" and the box shows queryLeaders (null at first); swipe back and the box
        // shows "red" again.
        @Override
        public void onPageSelected(int position) {
            if (position == 0) {
                queryLeaders = searchView.getText().toString();
                searchView.setText(queryTeam);
            } else {
                queryTeam = searchView.getText().toString();
                searchView.setText(queryLeaders);
            }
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

        final boolean islogedIn = EventPreferenceUtil.getBoolean("logged_in",
                EventEdgeApplication.EVENT_ID);

        if (!islogedIn) {
            Intent intent = LoginActivity.getIntent(this, EventEdgeApplication.appLoginType,
                    Constants.TransitionFrom.Dashboard,
                    EventEdgeApplication.EVENT_ID);
            startActivity(intent);
            finish();
        } else {
            init();
            findAllViews();
            setUpTabs();
            setListeners();
        }
    }

    private void init() {
        view = inflater.inflate(R.layout.gamification_main, getMiddleContent());

        setModuleNameByFeature(31);
        setHomeButton();

        txtRightText.setText(getString(R.string.team_menu_new_team));

        int[] iconAttrs = {R.attr.ic_action_add_new};

        TypedArray styledAttributes = getTheme().obtainStyledAttributes(iconAttrs);

        int imageReourceId = styledAttributes.getResourceId(0, -1);

        styledAttributes.recycle();

        txtRightText.setCompoundDrawablesWithIntrinsicBounds(new PressedEffectStateListDrawable(getResources().getDrawable(imageReourceId), Color.GRAY), null, null, null);
        setRightActionTextVisible(true);

        txtRightText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(GamificationTeamActivity.this, TeamAddEditActivity.class);
                // Request code 0 is not checked later: onActivityResult reacts to any RESULT_OK.
                startActivityForResult(intent, 0);
            }
        });

        // The same "TeamNum" event goes to both Flurry and the app's analytics each time the
        // screen is built.
        FlurryAgent.logEvent("TeamNum");
        AnalyticsUtil.logEvent("TeamNum");
    }

    private void findAllViews() {

        viewPager = (ViewPager) view.findViewById(R.id.tabviewpager);
        searchView = (CustomSearchView) view.findViewById(R.id.customSearchView);
        searchView.setHint(getString(R.string.search_hint, getString(R.string.module_team_title)));
    }

    private void setUpTabs() {

        tabs = (PagerSlidingTabStrip) view.findViewById(R.id.tabs);

        // Indicator and underline both take the bottom gradient color from the app's graphics
        // settings.
        tabs.setIndicatorColor(EventEdgeApplication.graphicsVO.getBottom_gradient_color());
        tabs.setUnderlineColor(EventEdgeApplication.graphicsVO.getBottom_gradient_color());
        pagerAdapter = new SampleFragmentPagerAdapter();

        viewPager.setAdapter(pagerAdapter);
        viewPager.setPageMargin(0);

        tabs.setViewPager(viewPager);
    }

    private void setListeners() {

        // The listener is given to the tab strip, which forwards the page changes it receives from
        // the pager it was bound to in setUpTabs.
        tabs.setOnPageChangeListener(onPageChangeListener);

        searchView.setSortEnable(false);
        searchView.setIncrementalSearch(false);
        searchView.setSearchListener(this);
    }

    /**
     * Packs the current search text and sort position into a Bundle under "searchText" and
     * "sortFlag".
     */
    private Bundle getBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("searchText", this.searchView.getText().toString());
        bundle.putInt("sortFlag", this.searchView.getSortingPosition());
        return bundle;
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
    public void onRightActionButton2Click() {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A fresh adapter recreates both list fragments so they reload, e.g. after a team was
        // added; the saved queries and box text are left unchanged.
        if (resultCode == Activity.RESULT_OK) {
            pagerAdapter = new SampleFragmentPagerAdapter();
            viewPager.setAdapter(pagerAdapter);
        }
    }

    /**
     * @see CustomSearchView.SearchViewListener#onSearch(CharSequence, int)
     */
    @Override
    public void onSearch(CharSequence searchText, int sortingPosition) {
        if (pagerAdapter.fragments != null) {
            // The current page chooses both the saved query to update and the fragment to call;
            // the casts rely on key 0 holding a TeamListFragment and key 1 a LeadersListFragment.
            if (viewPager.getCurrentItem() == 0) {
                queryTeam = searchText.toString();
                ((TeamListFragment) pagerAdapter.fragments.get(0)).search(queryTeam);
            } else {
                queryLeaders = searchText.toString();
                ((LeadersListFragment) pagerAdapter.fragments.get(1)).search(queryLeaders);
            }
        }
    }

    /**
     * @see CustomSearchView.SearchViewListener#onSeachClear()
     */
    @Override
    public void onSeachClear() {
        if (pagerAdapter.fragments != null) {
            if (viewPager.getCurrentItem() == 0) {
                // null is stored and passed, rather than "", to mean the filter is cleared.
                queryTeam = null;
                ((TeamListFragment) pagerAdapter.fragments.get(0)).search(null);
            } else {
                queryLeaders = null;
                ((LeadersListFragment) pagerAdapter.fragments.get(1)).search(null);
            }
        }
    }

    /**
     * @see CustomSearchView.SearchViewListener#onSort(AdapterView, View, int, long)
     */
    @Override
    public void onSort(AdapterView<?> parent, View view, int position, long id) {

    }

    /**
     * Keeps its own position-to-fragment map so the activity can reach the fragments that are
     * actually attached when routing searches.
     */
    public class SampleFragmentPagerAdapter extends FragmentStatePagerAdapter {
        private String[] titles = null;
        private HashMap<Integer, Fragment> fragments = new HashMap<Integer, Fragment>(2);

        public SampleFragmentPagerAdapter() {
            super(getSupportFragmentManager());

            fragments.put(0, new TeamListFragment());
            fragments.put(1, new LeadersListFragment());

            // Titles are indexed by page position, so the array needs at least two entries.
            titles = getResources().getStringArray(R.array.gamification_team_tabs);
        }

        @Override
        public int getCount() {
            // The count equals the map size, two, because instantiateItem only overwrites keys 0
            // and 1.
            return fragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The state adapter may return a fragment the fragment manager restored instead of the
            // one built in the constructor, so the map entry is replaced and later searches reach
            // the live instance.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            fragments.put(position, fragment);
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }
    }
}
