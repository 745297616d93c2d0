/*
 * Shows a searchable, sortable profile list in a ViewPager, and adds a contacts tab when the
 * "contact_swap" social feature is on. onCreate runs init, findAllViews, handleExtras and
 * setViewPager in that order: the layout must be inflated before views are looked up, and
 * featureId must be read before the fragments are built. Search and sort events from the
 * CustomSearchView, and a RESULT_OK from a connect screen, become one bundle that reloadFragments
 * pushes to every live fragment. The pager adapter shares the activity's fragment list and writes
 * back the instances it really shows, so reloads reach the visible fragments.
 */
package com.ralnevel.android.eventedge.profiles;

import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.astuetz.PagerSlidingTabStrip;
import com.flurry.android.FlurryAgent;
import com.ralnevel.android.analytics.api.AnalyticsUtil;
import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.dashboard.DashBoardActivity;
import com.ralnevel.android.eventedge.snowshoe.SnowShoeActivity;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.world_food2017.R;
import com.ralnevel.android.storage.SharedPreferenceUtil;
import com.ralnevel.android.ui.CustomSearchView;
import com.ralnevel.android.ui.PressedEffectStateListDrawable;

import java.util.ArrayList;

public class ProfileListActivity extends BaseActivity implements CustomSearchView.SearchViewListener {

    /**
     * Shared sort position, applied to the search view in prepareFragmentList and read as the
     * default sortBy of each new ProfileListFragment.
     */
    public static int SORT_MODE = 0;
    /**
     * Request code for the QR and SnowShoe connect screens; ProfileListFragment.onActivityResult
     * checks it too.
     */
    protected static final int REQ_CONNECT = 10;
    protected ViewPager viewPager;
    public CustomSearchView searchView;
    /**
     * Set only when contact_swap is available; it decides whether a second tab is built and
     * whether the tab strip is shown.
     */
    private boolean showMyContact;
    private View view;
    private ArrayList<Fragment> arrayList;
    /**
     * Stays 0 unless the launching intent carries extra_feature_id; passed on to both fragments.
     */
    private int featureId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
        findAllViews();
        handleExtras();
        setViewPager();
    }

    private void handleExtras() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            long attendeeId = bundle.getLong("attendeeId", 0);

            if (bundle.containsKey("extra_feature_id")) {
                featureId = bundle.getInt("extra_feature_id");
            }

        }
    }

    /**
     * Inflates the layout into the middle content and keeps the root in view, which findAllViews
     * and setViewPager search, so this must run first.
     */
    void init() {

        FlurryAgent.logEvent("AttendeeNum ");
        AnalyticsUtil.logEvent("AttendeeNum ");

        view = getLayoutInflater().inflate(R.layout.profile_list_main,
                getMiddleContent());
        setHomeButton();
        startFlipping();
        setModuleNameByFeature(26);

        //Setup the connection RightSide Button
        if (CommonsDAO.isSocialFeatureAvailale("contact_swap")) {
            showMyContact = true;
            setRightActionTextVisible(true);
            txtRightText.setText(getString(R.string.label_connect));
            // Resolves the theme's qr_code_icon attribute to a resource id, falling back to -1
            // when the theme does not define it.
            TypedArray resourceTypedArray = getTheme().obtainStyledAttributes(
                    new int[]{R.attr.qr_code_icon});
            int qr_resourceId = resourceTypedArray.getResourceId(0, -1);
            // A TypedArray must be recycled once its value has been read.
            resourceTypedArray.recycle();
            txtRightText.setCompoundDrawablesWithIntrinsicBounds(null,
                    null, new PressedEffectStateListDrawable(ContextCompat.getDrawable(this,qr_resourceId),
                            Color.LTGRAY) , null);

            txtRightText.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The default "Q" means a missing preference opens the QR screen; only an
                    // exact "S" opens the SnowShoe screen.
                    if (SharedPreferenceUtil.getString("my_contactswap_methods", "Q").equals("S")) {
                        Intent intent = new Intent(ProfileListActivity.this, SnowShoeActivity.class);
                        intent.putExtra(SnowShoeActivity.IS_NEW_REGISTER, false);
                        // Both connect screens report back through onActivityResult, where
                        // RESULT_OK reloads the lists.
                        startActivityForResult(intent, REQ_CONNECT);
                    } else {
                        Intent intent = new Intent(ProfileListActivity.this, ProfileQRCodeActivity.class);
                        startActivityForResult(intent, REQ_CONNECT);
                    }

                }
            });
        } else
            setRightActionTextVisible(false);
    }

    private void setViewPager() {

        // Needs viewPager and searchView from findAllViews, because prepareFragmentList sets the
        // search view's sort position.
        viewPager.setAdapter(new SampleFragmentPagerAdapter(
                prepareFragmentList()));
        PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) view.findViewById(R.id.tabs);
        tabs.setIndicatorColor(EventEdgeApplication.graphicsVO.getBottom_gradient_color());
        tabs.setUnderlineColor(EventEdgeApplication.graphicsVO.getBottom_gradient_color());
        tabs.setViewPager(viewPager);
        if (!showMyContact) {
            // With only the attendee tab there is nothing to switch between, so the strip is
            // hidden.
            tabs.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the attendee fragment at index 0 and, when contacts are on, the contacts fragment at
     * index 1, matching the adapter's titles. The same list is kept in arrayList for
     * reloadFragments.
     */
    private ArrayList<Fragment> prepareFragmentList() {
        searchView.setSortingPosition(SORT_MODE);
        arrayList = new ArrayList<Fragment>();

        Bundle bundle=new Bundle();
        // ProfileListFragment reads this key in its handleExtras; without it the fragment keeps
        // its own default of 26.
        bundle.putInt("extra_feature_id",this.featureId);
        //Add AttendeeFragment
        ProfileListFragment attendeeListFragment = ProfileListFragment.newInstance();
        attendeeListFragment.setArguments(bundle);
        arrayList.add(attendeeListFragment);

        //Add Contact fragment if contact swap features is available
        if (showMyContact) {
            ContactsListFragment contactsListFragment = ContactsListFragment.newInstance(false,this.featureId);
            arrayList.add(contactsListFragment);
        }
        return arrayList;
    }

    /**
     * This Method is used to find and initialize all the views in this activity
     */
    private void findAllViews() {
        searchView = (CustomSearchView) view
                .findViewById(R.id.search_with_spinner);
        searchView.setHint(getString(R.string.search_hint,CommonsDAO.getModuleNameByFeature(26)));
        searchView.setSortArray(R.array.attendee_sortby);
        searchView.setSearchListener(this);
        viewPager = (ViewPager) view
                .findViewById(R.id.tabviewpager);
        viewPager.setPageMargin(0);
    }

    @Override
    public void onLeftActionButton1Click() {
        getSupportFragmentManager().popBackStack();
    }

    @Override
    public void onLeftActionButton2Click() {
        // CLEAR_TOP brings back an existing dashboard and drops the activities above it; this
        // screen then finishes itself.
        Intent i = new Intent(getApplicationContext(), DashBoardActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra("sync", false);
        startActivity(i);
        finish();
    }

    @Override
    public void onRightActionButton1Click() {

    }

    @Override
    public void onRightActionButton2Click() {

    }

    @Override
    public void onImageDownload(int i) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A null bundle makes each fragment keep its current sortBy, and the attendee loader falls
        // back to empty search text.
        if (resultCode == RESULT_OK) {
            //Refresh the Fragments
            reloadFragments(null);
        }
    }

    /* Search interface */

    @Override
    public void onSearch(CharSequence text, int sortingPosition) {
        Bundle bundle = new Bundle();

        // The sort comes from the search view's current position, not from the sortingPosition
        // argument.
        bundle.putInt("sortFlag", searchView.getSortingPosition());
        bundle.putString("searchtext", text.toString());
        reloadFragments(bundle);
    }

    @Override
    public void onSeachClear() {

    }

    @Override
    public void onSort(AdapterView<?> parent, View view, int position, long id) {
        Bundle bundle = new Bundle();
        // A sort change keeps the text already typed, so filtering and ordering are applied
        // together.
        bundle.putInt("sortFlag", position);
        bundle.putString("searchtext", searchView.getText());
        reloadFragments(bundle);
    }

    /**
     * Restarts the loader of each fragment in the shared list with the same bundle. Null entries
     * and unknown fragment types are skipped, and nothing happens before prepareFragmentList has
     * created the list.
     */
    private void reloadFragments(Bundle bundle) {

        if (arrayList != null) {
            for (int i = 0; i < arrayList.size(); i++) {
                Fragment fragment = arrayList.get(i);
                if (fragment != null) {
                    if (fragment instanceof ProfileListFragment) {
                        ((ProfileListFragment) fragment).load(true, bundle);
                    } else if (fragment instanceof ContactsListFragment) {
                        ((ContactsListFragment) fragment).load(true, bundle);
                    }
                }
            }
        }
    }

    /**
     * Serves the prebuilt fragments from prepareFragmentList instead of creating new ones in
     * getItem.
     */
    public class SampleFragmentPagerAdapter extends
            FragmentStatePagerAdapter {
        private String[] titles = null;
        ArrayList<Fragment> arrayList;

        public SampleFragmentPagerAdapter(ArrayList<Fragment> arrayList) {
            super(getSupportFragmentManager());
            this.arrayList = arrayList;
            // Holds exactly two titles; getCount follows the list size, which is one or two, so
            // the index stays in range.
            titles = new String[]{CommonsDAO.getModuleNameByFeature(26),getString(R.string.tab_my_contact)};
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
            // FragmentStatePagerAdapter may return a restored fragment rather than the one from
            // getItem; storing it keeps reloadFragments aimed at the instance on screen.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            arrayList.set(position, fragment);
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }

    }
}
