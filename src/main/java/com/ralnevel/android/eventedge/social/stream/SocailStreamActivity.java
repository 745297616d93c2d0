/*
 * Hosts a three-page swipeable social feed (favorites, main feed, announcements) built from
 * EventStreamFragment instances, scoped to one group topic when the launching intent carries a
 * JSON "arg_data" extra. onCreate must run init, findAllViews, setListeners and setValues in that
 * order, because each step uses views or fields set by the one before. Refreshing is driven by two
 * public static flags, consumed by the page-change listener and by onResume when the matching page
 * is shown. Typing in the search view is debounced with a Timer, hides the pager and tabs, and
 * either adds a separate search fragment or broadcasts the new query to the one already shown.
 */
package com.ralnevel.android.eventedge.social.stream;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.flurry.android.FlurryAgent;
import com.ralnevel.android.analytics.api.AnalyticsUtil;
import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.cityguide.CustomViewPager;
import com.ralnevel.android.eventedge.social.ProfileDAO;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.Constants;
import com.ralnevel.android.eventedge.util.DeviceUtil;
import com.ralnevel.android.eventedge.util.NetworkUtil;
import com.ralnevel.android.eventedge.videos.ShowHideViewAnimation;
import com.ralnevel.android.eventedge.world_food2017.R;
import com.ralnevel.android.ui.CustomSearchView;
import com.viewpagerindicator.TitlePageIndicator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class SocailStreamActivity extends BaseActivity implements CustomSearchView.SearchViewListener {

    View view;

    private CustomViewPager pager;

    private TitlePageIndicator indicator;

    /**
     * Filled by prepareFragmentList and indexed by getPageTitle, so its length must match the
     * fragment list (three entries in both modes).
     */
    private String[] pageTitle = null;

    /**
     * These indices must match the order used in prepareFragmentList: 0 favorites, 1 main feed, 2
     * announcements (which has no constant and no refresh flag).
     */
    private static final int INDEX_FAVRITE_LIST_FRAGMENT = 0;

    private static final int INDEX_MAIN_FEED_LIST_FRAGMENT = 1;

    private EventStreamFragment favListFragment;

    /**
     * Static, so it outlives this instance; when true, the next selection of the main feed page or
     * resume on it calls refreshList and clears the flag.
     */
    public static boolean needToRefreshEventStreamFeedList;

    public static boolean needToRefreshFavoriteList;

    private static final int REFRESH_INTERVAL = 15 * 1000;

    /**
     * Loaded from ProfileDAO in setValues and held statically.
     */
    public static HashMap<Integer, String> profileHashMap;

    private CustomSearchView searchView;

    /**
     * Holds the pager's fragments; the adapter overwrites each entry with the instance it actually
     * attaches, so index lookups reach the live fragment.
     */
    private ArrayList<Fragment> list;

    /**
     * Search debounce timer; replaced on every keystroke and cancelled in onDestroy.
     */
    private Timer timer;

    private View viewpagerlayout;

    /**
     * Height captured from the hide animation and reused by the show animation.
     */
    private int height;

    private boolean isIndicatorHidden;

    private String groupType = null;

    /**
     * Both stay null in the general feed and are passed to every fragment and new-post intent.
     */
    private String rawId = null;

    private String title;

    /**
     * Intent extras; null when launched without extras.
     */
    Bundle bundle;

    // 39 is the social stream feature id
    private int featureId = 39;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
        findAllViews();
        setListeners();
        setValues();
    }

    private void init() {

        // findAllViews looks up views through this inflated root, so inflation must come first.
        view = inflater.inflate(R.layout.social_feed_main, getMiddleContent());
        bundle = getIntent().getExtras();
        // Topic mode swaps the icon action button for a "new post" text button and shows a back
        // button instead of home.
        if (bundle != null && bundle.containsKey("arg_data")) {
            setRightActionBtn1Visible(false);
            txtRightText.setVisibility(View.VISIBLE);
            txtRightText.setText(getString(R.string.group_chat_new_post));
            setBackButton();
            try {
                if (bundle.containsKey("arg_data")) {
                    // getString throws JSONException if a key is missing; the catch then skips the
                    // featureId and module-name lines, so featureId stays 39 and title stays null.
                    JSONObject jsonObject = new JSONObject(bundle.getString("arg_data"));
                    groupType = jsonObject.getString("group_type");
                    rawId = jsonObject.getString("row_id");
                    title = jsonObject.getString("row_title");
                }

                // Bundle.getInt yields 0 when the key is absent, which would make featureId 0
                // rather than 39.
                featureId = bundle.getInt("extra_feature_id");
                setModuleName(title);


            } catch (JSONException e) {
                e.printStackTrace();
            }

            HashMap<String, String> map = new HashMap<String, String>();
            // If JSON parsing failed, rawId is null and String.valueOf logs the text "null" as the
            // topic id.
            map.put("topic_id", String.valueOf(rawId));
            AnalyticsUtil.logEvent("TopicDetail", map);
            FlurryAgent.logEvent("TopicDetail", map);
        } else {

            txtRightText.setVisibility(View.GONE);
            setRightActionBtn1Visible(true);
            setRightActionBtn1Resource(R.attr.social_share, false, true);
            setHomeButton();
            setModuleNameByFeature(39);
            AnalyticsUtil.logEvent("SSNum");
            FlurryAgent.logEvent("SSNum");
        }
    }

    private void findAllViews() {
        pager = (CustomViewPager) view.findViewById(R.id.pager);
        searchView = (CustomSearchView) view.findViewById(R.id.customSearchView);
        indicator = (TitlePageIndicator) view.findViewById(R.id.indicator);
        // The typeface path comes from a string resource and is loaded from the app's assets.
        indicator.setTypeface(Typeface.createFromAsset(getAssets(), getString(R.string.font_regular)));
        pager.setPagingEnabled(true);
        // Looked up on the activity, not on the inflated view.
        viewpagerlayout = findViewById(R.id.viewpagerlayout);
    }

    /**
     * The flag is cleared only when the fragment is non-null, so a null entry keeps the request
     * pending for the next selection or resume.
     */
    private void updateFavoriteFragment() {
        if (needToRefreshFavoriteList) {
            favListFragment = (EventStreamFragment) list.get(INDEX_FAVRITE_LIST_FRAGMENT);
            if (favListFragment != null) {
                favListFragment.refreshList();
                needToRefreshFavoriteList = false;
            }
        }
    }

    private void setListeners() {
        indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // Only pages 0 and 1 have refresh flags; selecting the announcements page does
                // nothing here.
                if (position == INDEX_FAVRITE_LIST_FRAGMENT) {
                    updateFavoriteFragment();
                } else if (position == INDEX_MAIN_FEED_LIST_FRAGMENT) {
                    updateEventStreamFragment();
                }

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        txtRightText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Request code 10; onActivityResult does not check it and reacts to any returned
                // result.
                startActivityForResult(
                        SocialStreamNewPostActivity.getSocialStreamIntent(SocailStreamActivity.this, Constants.FeedAction.ADD, null,
                                rawId, groupType, featureId), 10);
            }
        });

        searchView.setSearchListener(this);

    }

    private void autoRefresFragments() {
        if (!NetworkUtil.isOnline(this)) {

        }
    }

    private void setValues() {
        // The hint first names feature 39; the check below replaces it with an empty name when
        // another feature opened this screen.
        searchView.setHint(getString(R.string.search_hint, CommonsDAO.getModuleNameByFeature(39)));
        indicator.setFooterColor(EventEdgeApplication.graphicsVO.getBottom_gradient_color());
        indicator.setTitlePadding(DeviceUtil.convertDpToPixel(50.0f, this));
        // A limit of 2 keeps all three pages attached from any position, so the fragments in list
        // are not torn down while swiping.
        pager.setOffscreenPageLimit(2);
        // prepareFragmentList also sets pageTitle, which the indicator reads through the adapter.
        pager.setAdapter(new SampleFragmentPagerAdapter(prepareFragmentList()));
        // TitlePageIndicator requires the pager to already have an adapter, hence this order.
        indicator.setViewPager(pager);
        pager.setCurrentItem(INDEX_MAIN_FEED_LIST_FRAGMENT);
        searchView.setSortEnable(false);
        if (featureId != 39) {
            searchView.setHint(getString(R.string.search_hint, ""));
        }
        profileHashMap = ProfileDAO.getProfileHashMap();

        autoRefresFragments();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Also runs right after onCreate, so pending refresh flags are honoured on first display.
        if (pager.getCurrentItem() == INDEX_MAIN_FEED_LIST_FRAGMENT) {
            updateEventStreamFragment();
        } else if (pager.getCurrentItem() == INDEX_FAVRITE_LIST_FRAGMENT) {
            updateFavoriteFragment();
        }
    }

    private void updateEventStreamFragment() {
        if (needToRefreshEventStreamFeedList) {
            EventStreamFragment eventStreamFragment = (EventStreamFragment) list
                    .get(INDEX_MAIN_FEED_LIST_FRAGMENT);
            if (eventStreamFragment != null) {
                eventStreamFragment.refreshList();
                needToRefreshEventStreamFeedList = false;
            }
        }
    }

    @Override
    public void onLeftActionButton1Click() {
    }

    @Override
    public void onLeftActionButton2Click() {
    }

    @Override
    public void onRightActionButton1Click() {
        if (bundle != null) {
            // With a bundle but no "arg_data", rawId and groupType are still null, giving the same
            // intent as the other branch.
            startActivityForResult(SocialStreamNewPostActivity.getSocialStreamIntent(SocailStreamActivity.this, Constants.FeedAction.ADD, null,
                    rawId, groupType, featureId), 10);
        } else {
            startActivityForResult(
                    SocialStreamNewPostActivity.getSocialStreamIntent(this, Constants.FeedAction.ADD, null, null, null, featureId), 10);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        FlurryAgent.logEvent("SSPostNum");
        AnalyticsUtil.logEvent("SSPostNum");
        if (list != null && list.size() > 0) {
            EventStreamFragment eventStreamFragment = (EventStreamFragment) list.get(pager.getCurrentItem());
            if (eventStreamFragment != null) {
                eventStreamFragment.onPullToREfresh();
            }
            // After 500 ms, broadcasts a search intent with no search text.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(
                            "com.ralnevel.android.eventedge.social.stream.SEARCH");
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                }
            }, 500);
        }
    }

    @Override
    public void onRightActionButton2Click() {
    }

    private ArrayList<Fragment> prepareFragmentList() {

        list = new ArrayList<Fragment>();

        // Topic mode passes rawId and groupType to each page and titles the middle page "all
        // messages" instead of "event stream".
        if (bundle != null && bundle.containsKey("arg_data")) {
            list.add(EventStreamFragment.newInstance(
                    "fav", null, null, rawId, groupType,
                    featureId));
            list.add(EventStreamFragment.newInstance(null, null, null, rawId, groupType, featureId));
            list.add(EventStreamFragment.newInstance("anc",
                    null, null, rawId, groupType, featureId));

            pageTitle = new String[]{getString(R.string.ss_favorites), getString(R.string.ss_all_messages),
                    getString(R.string.ss_annoucement)};
        } else {
            list.add(EventStreamFragment.newInstance(
                    "fav", null, null, featureId));
            list.add(EventStreamFragment.newInstance(null, null, null, featureId));
            list.add(EventStreamFragment.newInstance("anc",
                    null, null, featureId));

            pageTitle = new String[]{getString(R.string.ss_favorites), getString(R.string.ss_event_stream),
                    getString(R.string.ss_annoucement)};
        }

        return list;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only the feed flag is cleared; the static favorites flag keeps its value.
        needToRefreshEventStreamFeedList = false;
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    public void onhashTagClicked(String string) {
        if (!TextUtils.isEmpty(string)) {
            searchView.setText(string);
        }
    }

    public String getSeachViewText() {
        return searchView.getText();
    }

    @Override
    public void onSearch(CharSequence s, int arg1) {
        // Debounce: typing "abc" quickly cancels the timers for "a" and "ab", so only the task for
        // "abc" runs, 400 ms after the last keystroke.
        if (timer != null) {
            timer.cancel();
        }
        if (!isIndicatorHidden) {
            hideIndicatorLayout();
        }
        timer = new Timer();
        // TimerTask runs on the timer's background thread, which is why SearchTask posts its UI
        // work to handler.
        timer.schedule(new SearchTask(s.toString()), 400);
    }

    @Override
    public void onSort(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
    }

    @Override
    public void onSeachClear() {
        removeSearchResult();
        searchView.getSearchBox().clearFocus();
        hideKeyBoard(searchView.getApplicationWindowToken());
    }

    /**
     * Pops the back stack only when the search fragment exists, then restores the pager and tabs
     * and calls onResume directly to apply pending refreshes.
     */
    private void removeSearchResult() {
        EventStreamFragment searchListFragment = (EventStreamFragment) getSupportFragmentManager()
                .findFragmentByTag(EventStreamFragment.class.getName());
        if (searchListFragment != null) {
            getSupportFragmentManager().popBackStack();
        }
        viewpagerlayout.setVisibility(View.VISIBLE);
        showIndicatorLayout();
        onResume();
    }

    public void toggleFavorite(String rowId) {
        // The whole condition reduces to size below 2, since index 1 must exist.
        if (list == null || list.size() == 0 || list.size() < 2) {
            return;
        }
        EventStreamFragment eventStreamFragment = (EventStreamFragment) list.get(INDEX_MAIN_FEED_LIST_FRAGMENT);
        if (eventStreamFragment != null) {
            eventStreamFragment.toggleFavoriteStatusInLocalObject(rowId);
        }
    }

    /**
     * Runs one debounced query: an empty query restores the pager, otherwise the pager is hidden
     * and the query goes to the search fragment.
     */
    private class SearchTask extends TimerTask {
        private final String search;

        SearchTask(String search) {
            this.search = search;
        }

        @Override
        public void run() {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    if (search.length() == 0) {
                        removeSearchResult();
                    } else {
                        if (viewpagerlayout.getVisibility() == View.VISIBLE) {
                            viewpagerlayout.setVisibility(View.GONE);
                        }
                        EventStreamFragment searchListFragment = (EventStreamFragment) getSupportFragmentManager()
                                .findFragmentByTag(EventStreamFragment.class.getName());
                        // The first non-empty query creates the search fragment with the trimmed
                        // text in its arguments; later queries reach it through a local broadcast.
                        if (searchListFragment == null) {

                            searchListFragment = EventStreamFragment.newInstance(null, null, null, rawId, groupType,
                                    featureId);
                            Bundle bundle = new Bundle();
                            bundle.putString("extra_search_text", search.trim());
                            searchListFragment.setArguments(bundle);
                            // The runnable is posted asynchronously and may run after state is
                            // saved, and commitAllowingStateLoss does not throw in that case.
                            getSupportFragmentManager().beginTransaction().replace(R.id.content, searchListFragment, EventStreamFragment.class.getName())
                                    .addToBackStack(null).commitAllowingStateLoss();
                        } else {
                            Intent intent = new Intent(
                                    "com.ralnevel.android.eventedge.social.stream.SEARCH");
                            intent.putExtra("extra_search_text", search.trim());
                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                        }
                    }
                }
            });
        }
    }

    public class SampleFragmentPagerAdapter extends FragmentStatePagerAdapter {
        ArrayList<Fragment> arrayList;

        public SampleFragmentPagerAdapter(ArrayList<Fragment> arrayList) {
            super(getSupportFragmentManager());
            this.arrayList = arrayList;
        }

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
            // After state restoration the fragment manager may return a different instance than
            // the one in list, so the entry is replaced to keep list aligned.
            arrayList.set(position, fragment);
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return pageTitle[position];
        }
    }

    private void showIndicatorLayout() {
        if (indicator.getVisibility() != View.VISIBLE) {
            // Restores the height saved by hideIndicatorLayout; before any hide, height is 0.
            ShowHideViewAnimation animation = new ShowHideViewAnimation(indicator, 250, ShowHideViewAnimation.SHOW);
            animation.setHeight(height);
            indicator.startAnimation(animation);
            isIndicatorHidden = false;
        }
    }

    private void hideIndicatorLayout() {
        if (indicator.getVisibility() != View.GONE) {

            ShowHideViewAnimation animation = new ShowHideViewAnimation(indicator, 250, ShowHideViewAnimation.HIDE);
            // Saves the indicator's height so showIndicatorLayout can animate back to it.
            height = animation.getHeight();
            indicator.startAnimation(animation);
            isIndicatorHidden = true;
        }
    }

    @Override
    public void onBackPressed() {
        // Back first clears an active search; only an empty search box lets back leave the screen.
        if (!TextUtils.isEmpty(getSeachViewText())) {
            searchView.clearSearch();
        } else {
            super.onBackPressed();
        }
    }
}
