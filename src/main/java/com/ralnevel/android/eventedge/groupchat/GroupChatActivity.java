/*
 * Hosts two swipeable tabs under one search box: tab 0 holds an AdminListFragment and tab 1 a
 * UserListFragment. The add-group button appears only on tab 1. On creation it sends users not
 * marked as logged in for the current event to the login screen and finishes. Otherwise it builds
 * the views, the pager and then the listeners, which need the tab strip and search view found
 * earlier. Each tab keeps its own search text, swapped into the box on page change and passed to
 * that tab's fragment on search or clear. Results with RESULT_OK reload one of the two lists.
 */
package com.ralnevel.android.eventedge.groupchat;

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

public class GroupChatActivity extends BaseActivity implements
        CustomSearchView.SearchViewListener {

    public static final  String       TAG       = GroupChatActivity.class.getSimpleName();
    private              View         view;
    private              ViewPager    viewPager;
    private              CustomSearchView searchView;
    /**
     * Per-tab search text: the box shows only the current tab's text, and the other tab's text
     * waits here.
     */
    private              String       queryUser, queryAdmin;
    private SampleFragmentPagerAdapter pagerAdapter;
    private PagerSlidingTabStrip tabs;
    /**
     * Request code for AddUserGroupActivity. onActivityResult treats every other code as a result
     * for the admin tab, including the topic request made by AdminListFragment.
     */
    private int REQ_ADD_GROUP = 100;

    public class SampleFragmentPagerAdapter extends FragmentStatePagerAdapter {
        private String[]                titles    = null;
        /**
         * Keyed by page position and filled with new fragments at first. instantiateItem
         * overwrites each entry with the fragment actually attached, so casting entries 0 and 1
         * reaches the live tabs.
         */
        private HashMap<Integer, Fragment> fragments = new HashMap<Integer, Fragment>(2);

        public SampleFragmentPagerAdapter() {
            super(getSupportFragmentManager());
            fragments.put(0, new AdminListFragment());
            fragments.put(1, new UserListFragment());

            // getPageTitle indexes this array by position, so it must hold at least two entries.
            titles = getResources().getStringArray(R.array.group_chat_tabs);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // After a state restore, FragmentStatePagerAdapter returns the restored fragment
            // instead of calling getItem, so the map is updated with whichever instance comes
            // back.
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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The login flag is read per event id. Without it, the activity opens login and finishes
        // without building any views.
        if (!EventPreferenceUtil.getBoolean("logged_in", EventEdgeApplication.EVENT_ID)) {
            Intent intent = LoginActivity.getIntent(GroupChatActivity.this,
                    EventEdgeApplication.appLoginType,
                    Constants.TransitionFrom.Dashboard, EventEdgeApplication.EVENT_ID);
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
        view = inflater.inflate(R.layout.groupchat_main, getMiddleContent());

        setModuleNameByFeature(46);

        setHomeButton();

        FlurryAgent.logEvent("ChatRoomNum");
        AnalyticsUtil.logEvent("ChatRoomNum");
    }

    private void findAllViews() {
        viewPager = (ViewPager) view.findViewById(R.id.tabviewpager);

        searchView = (CustomSearchView) view.findViewById(R.id.customSearchView);
        searchView.setHint(getString(R.string.label_search));

        int actionButtonResId;

        // Reads the add icon from a theme attribute. If the attribute is unset, -1 comes back, and
        // the TypedArray must be recycled after use.
        TypedArray attribute = getTheme().obtainStyledAttributes(new int[]{R.attr.ic_action_add_new});
        actionButtonResId = attribute.getResourceId(0, -1);
        attribute.recycle();

        txtRightText.setCompoundDrawablesWithIntrinsicBounds(
                new PressedEffectStateListDrawable(getResources()
                        .getDrawable(actionButtonResId), Color.GRAY),
                null, null, null);
        // The button starts hidden because tab 0 is shown first; onPageSelected toggles it.
        setRightActionTextVisible(false);

        txtRightText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(GroupChatActivity.this, AddUserGroupActivity.class);
                // The result comes back to onActivityResult under REQ_ADD_GROUP.
                startActivityForResult(intent, REQ_ADD_GROUP);
            }
        });
    }

    private void setUpTabs() {
        tabs = (PagerSlidingTabStrip) view.findViewById(R.id.tabs);

        tabs.setIndicatorColor(EventEdgeApplication.graphicsVO
                .getBottom_gradient_color());

        tabs.setUnderlineColor(EventEdgeApplication.graphicsVO
                .getBottom_gradient_color());

        pagerAdapter = new SampleFragmentPagerAdapter();

        viewPager.setAdapter(pagerAdapter);

        viewPager.setPageMargin(0);
        // Binding the strip to the pager must follow setAdapter, since the strip reads its tab
        // titles from the pager's adapter.
        tabs.setViewPager(viewPager);
    }

    private ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageSelected(int position) {
            // On a move to tab 0 the box still holds tab 1's text, so that text is saved as
            // queryUser and queryAdmin is shown. The other branch does the reverse. With only two
            // tabs, any position other than 0 is the user tab.
            if (position == 0) {
                queryUser = searchView.getText().toString();
                searchView.setText(queryAdmin);
                setRightActionTextVisible(false);
            } else {
                queryAdmin = searchView.getText().toString();
                searchView.setText(queryUser);
                setRightActionTextVisible(true);
            }
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    private void setListeners() {
        // The listener is set on the strip, which forwards page events from the pager bound in
        // setUpTabs.
        tabs.setOnPageChangeListener(onPageChangeListener);
        searchView.setSortEnable(false);
        searchView.setIncrementalSearch(false);
        searchView.setSearchListener(this);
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

        if(REQ_ADD_GROUP == requestCode){
            // The user list is reloaded after a new group only if its tab is current at that
            // moment.
            if(resultCode == RESULT_OK && viewPager.getCurrentItem() == 1 ){
                ((UserListFragment)pagerAdapter.fragments.get(1)).refreshFromTop(Constants.Load.New);
            }
        }else {
            // Any other request code with RESULT_OK, such as the topic screen that
            // AdminListFragment starts with code 1, reloads the admin list.
            if (resultCode == RESULT_OK) {
                ((AdminListFragment) pagerAdapter.fragments.get(0)).refreshFromTop(Constants.Load.New);
            }
        }
    }

    @Override
    public void onSort(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    public void onSearch(CharSequence query, int sortingPosition) {
        if (pagerAdapter.fragments != null) {
            // The current page decides which fragment gets the query. The text is also stored for
            // that tab, so later page swaps put it back in the box.
            if (viewPager.getCurrentItem() == 0) {
                queryAdmin = query.toString();
                ((AdminListFragment) pagerAdapter.fragments.get(0)).search(queryAdmin);
            } else {
                queryUser = query.toString();
                ((UserListFragment) pagerAdapter.fragments.get(1)).search(queryUser);
            }
        }
    }

    @Override
    public void onSeachClear() {
        if (pagerAdapter.fragments != null) {
            if (viewPager.getCurrentItem() == 0) {
                // Clearing stores null for the tab and hands null to the fragment, so its later
                // loads send a null query.
                queryAdmin = null;
                ((AdminListFragment) pagerAdapter.fragments.get(0)).search(null);
            } else {
                queryUser = null;
                ((UserListFragment) pagerAdapter.fragments.get(1)).search(null);
            }
        }
    }

}
