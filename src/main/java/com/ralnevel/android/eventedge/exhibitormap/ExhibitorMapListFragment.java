/*
 * Shows three exhibitor lists (featured, all and favorited) in a swipeable pager under a search
 * box, and sends search and sort input to whichever list is showing. onActivityCreated needs its
 * three steps in order: init builds the adapter from the feature id argument, findAllViews
 * attaches that adapter to the pager and title indicator, and setListeners uses the search view
 * that findAllViews found. Each reload calls the tab's reloadFragment with a keyword, the search
 * view's sort position and featureID. While search text is present, the tab titles are hidden and
 * sorting is disabled; empty text brings them back.
 */
package com.ralnevel.android.eventedge.exhibitormap;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.flurry.android.FlurryAgent;
import com.ralnevel.android.analytics.api.AnalyticsUtil;
import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.BaseFragment;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.exhibitor.ExhibitorActivity;
import com.ralnevel.android.eventedge.exhibitor.ExhibitorDetailActivity;
import com.ralnevel.android.eventedge.exhibitor.ExhibitorListFragment;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.Constants;
import com.ralnevel.android.eventedge.util.DeviceUtil;
import com.ralnevel.android.eventedge.world_food2017.R;
import com.ralnevel.android.remotebitmap.RemoteBitmapCallback;
import com.ralnevel.android.ui.CustomSearchView;
import com.viewpagerindicator.TitlePageIndicator;

public class ExhibitorMapListFragment extends BaseFragment implements RemoteBitmapCallback,
        CustomSearchView.SearchViewListener {
    protected static final String TAG = ExhibitorActivity.class.getSimpleName();


    /**
     * MODES
     */
    public static final int BY_NAME = 0;
    public static final int BY_CATEGORY = 1;

    public static final String KEY_CATEGORY = "category";

    private View view;

    /**
     * Used when the arguments carry no "extra_feature_id". It is passed to every tab and is also
     * used to build the search hint and the middle tab's title.
     */
    int featureID = 8;    //default view

    private ViewPager viewPager;
    private TitlePageIndicator titlePageIndicator;

    private PagerAdapter pagerAdapter;
    private CustomSearchView searchView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated without a parent, so the root's layout attributes are not resolved
        // against the container. The child views are looked up later through getView().
        return inflater.inflate(R.layout.exhibitor_main, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // init must run first because findAllViews hands pagerAdapter to the pager, and that field
        // would still be null otherwise.
        init();
        findAllViews();
        setListeners();
    }

    void init() {

        FlurryAgent.logEvent("ExhibitorNum");
        AnalyticsUtil.logEvent("ExhibitorNum");
        if (getArguments() != null && getArguments().containsKey("extra_feature_id")) {
            featureID = getArguments().getInt("extra_feature_id");
        }
        pagerAdapter = new PagerAdapter(getChildFragmentManager(), featureID);

    }

    private void findAllViews() {
        view = getView();
        searchView = (CustomSearchView) view.findViewById(R.id.customSearchView);
        viewPager = (ViewPager) view.findViewById(R.id.pager);
        titlePageIndicator = (TitlePageIndicator) view
                .findViewById(R.id.indicator);
        titlePageIndicator.setFooterColor(EventEdgeApplication.graphicsVO.getBottom_gradient_color());
        titlePageIndicator.setTitlePadding(DeviceUtil.convertDpToPixel(50.0f, getActivity()));
        titlePageIndicator.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), getString(R.string.font_regular)));
        // A limit of 3 exceeds the two neighbours any page can have, so all three tabs stay alive
        // while swiping and are not rebuilt.
        viewPager.setOffscreenPageLimit(3);
        viewPager.setAdapter(pagerAdapter);
        // The pager opens on index 1, the "All" tab.
        viewPager.setCurrentItem(1);
        titlePageIndicator.setViewPager(viewPager);
        // The page listener is attached through a posted task, so it is registered only after the
        // setup above has finished.
        handler.post(new Runnable() {
            @Override
            public void run() {
                titlePageIndicator
                        .setOnPageChangeListener(onPageChangeListener);
            }
        });
    }

    private ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageSelected(int pageNo) {
            if (pagerAdapter != null) {
                ((ExhibitorListFragment) pagerAdapter.getItem(pageNo))
                        .reloadFragment(searchView.getText().toString(), searchView.getSortingPosition(), featureID);
            }
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageScrollStateChanged(int arg0) {
        }
    };

    private void loadListView(String keyword) {
        if (pagerAdapter != null) {

            ((ExhibitorListFragment) pagerAdapter.getItem(viewPager.getCurrentItem()))
                    .reloadFragment(searchView.getText().toString(), searchView.getSortingPosition(), featureID);

        }
    }

    private void setListeners() {
        searchView.setHint(getString(R.string.search_hint, CommonsDAO.getModuleNameByFeature(featureID)));
        searchView.setSortArray(R.array.exhibitor_sortby);
        searchView.setSearchListener(this);
    }

    @Override
    public void onImageDownload(int position) {
    }

    @Override
    public void onSearch(CharSequence text, int sortBy) {
        // For example, typing "a" hides the titles, disables sorting and reloads the current tab
        // with "a". Clearing the box restores them and reloads with "".
        if (text.length() > 0) {
            showViewPager(false);
            loadListView(text.toString());
        } else {
            showViewPager(true);
            loadListView("");
        }
    }

    @Override
    public void onSort(AdapterView<?> parent, View view, int position, long id) {
        // The search text is cleared before reloading, so a new sort always lists the whole tab
        // under the newly chosen sort position.
        searchView.setText("");
        if (pagerAdapter != null) {
            ((ExhibitorListFragment) pagerAdapter.getItem(viewPager.getCurrentItem()))
                    .reloadFragment("", searchView.getSortingPosition(), featureID);
        }
    }

    @Override
    public void onSeachClear() {
    }


    public int getSortingPosition() {
        // This reads the search view directly and so is only valid once findAllViews has run.
        return searchView.getSortingPosition();
    }

    private void showViewPager(boolean flag) {
        if (flag) {
            searchView.setSortEnable(true);
            titlePageIndicator.setVisibility(View.VISIBLE);
        } else {
            searchView.setSortEnable(false);
            titlePageIndicator.setVisibility(View.GONE);
        }
    }

    AdapterView.OnItemClickListener searchitemclick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // An id of -1 opens nothing. Any other id opens the detail screen for that exhibitor.
            if (id != -1) {
                startActivity(ExhibitorDetailActivity.getIntent(getActivity(), id, true));
            }
        }
    };

    class PagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Tabs are held here, and instantiateItem stores whichever instance the pager uses, so
         * getItem hands back the same instances that the reload calls cast and use.
         */
        private Fragment[] fragments = new Fragment[3];
        /**
         * Titles are built once in the constructor and uppercased. The middle title embeds the
         * module title for featureID.
         */
        private String[] titles = null;

        public PagerAdapter(FragmentManager fm, int featureID) {
            super(fm);
            // Each tab is created up front with the same featureID, so getItem can return a ready
            // instance for positions 0 to 2. Any other position throws
            // ArrayIndexOutOfBoundsException.
            fragments[0] = ExhibitorListFragment.newInstance(
                    Constants.ListTab.Featured, 0, featureID);

            fragments[1] = ExhibitorListFragment.newInstance(
                    Constants.ListTab.All, 0, featureID);
            fragments[2] = ExhibitorListFragment.newInstance(
                    Constants.ListTab.Favorited, 0, featureID);

            titles = new String[]{
                    getString(R.string.list_tab_featured).toUpperCase(),
                    getString(R.string.list_tab_all, BaseActivity.getModuleTitleByFeature(featureID)).toUpperCase(),
                    getString(R.string.list_tab_favorites).toUpperCase()
            };

        }

        @Override
        public int getCount() {
            return fragments.length;
        }

        @Override
        public Fragment getItem(int pos) {
            return fragments[pos];
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // After the fragment manager restores state, super can return a restored fragment
            // instead of the one built in the constructor. Overwriting the slot keeps later
            // getItem casts pointed at the fragment that is actually displayed.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            fragments[position] = fragment;
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int pos) {
            return titles[pos];
        }
    }
}
