/*
 * Shows the pod list screen, but first checks the stored login flag and sends the user to the
 * login screen if it is not set. Once logged in, the pod_main layout goes into the middle content
 * area and a PodListFragment fills the `content` container. Search text switches to a second
 * container, `contentSearch`. The first search puts a PodDetailsListFragment tagged "POD_ATTENDEE"
 * there and adds it to the back stack. Later searches reload that same fragment, and an empty
 * query shows the list again.
 */
package com.ralnevel.android.eventedge.pod;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.flurry.android.FlurryAgent;
import com.ralnevel.android.analytics.api.AnalyticsUtil;
import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.Constants;
import com.ralnevel.android.eventedge.util.EventPreferenceUtil;
import com.ralnevel.android.eventedge.world_food2017.LoginActivity;
import com.ralnevel.android.eventedge.world_food2017.R;
import com.ralnevel.android.ui.CustomSearchView;

public class PodListActivity extends BaseActivity implements CustomSearchView.SearchViewListener{

    private CustomSearchView searchView;
    /**
     * Key under which the current profile id is put into the list fragment's arguments, which
     * reach the loader.
     */
    public static final String ARG_ATTENDEE_ID = "arg_attendee_id";
    /**
     * Only one of these two containers is shown at a time: `content` holds the pod list and
     * `contentSearch` holds the search results.
     */
    private LinearLayout content,contentSearch;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without the flag the activity starts login and finishes, so none of the views below are
        // built.
        if (!EventPreferenceUtil.getBoolean("logged_in", EventEdgeApplication.EVENT_ID)) {
            Intent intent = LoginActivity.getIntent(this, EventEdgeApplication.appLoginType, Constants.TransitionFrom.Dashboard, EventEdgeApplication.EVENT_ID);
            startActivity(intent);
            finish();
        }else{
            // The same feature number 44 is passed to CommonsDAO in the fragment to fetch the
            // empty-list text.
            setModuleNameByFeature(44);

            this.startFlipping();
            setHomeButton();

            LayoutInflater inflater = LayoutInflater.from(this);
            View view = inflater.inflate(R.layout.pod_main,getMiddleContent());

            searchView = (CustomSearchView)view.findViewById(R.id.customSearchView);
            searchView.setSortEnable(false);
            searchView.setHint(getString(R.string.search_hint,CommonsDAO.getModuleNameByFeature(26)));
            searchView.setSearchListener(this);
            content = (LinearLayout)view.findViewById(R.id.content);
            contentSearch = (LinearLayout)view.findViewById(R.id.contentSearch);

            PodListFragment podFragment = new PodListFragment();
            // The launching intent's extras are reused so that any values the caller passed reach
            // the loader with the attendee id. A fresh bundle is made when there are no extras.
            Bundle args = getIntent().getExtras();
            if (args == null) {
                args = new Bundle();
            }
            args.putString(ARG_ATTENDEE_ID, EventEdgeApplication.PROFILE_ID);
            podFragment.setArguments(args);
            // This uses replace rather than add, so a recreated activity ends up with a single
            // list fragment in `content`.
            getSupportFragmentManager().beginTransaction().replace(R.id.content, podFragment, PodListFragment.TAG).commit();

            FlurryAgent.logEvent("PODNum");
            AnalyticsUtil.logEvent("PODNum");
        }

    }

    @Override
    public void onLeftActionButton1Click() {

    }

    @Override
    public void onRightActionButton1Click() {

    }

    @Override
    public void onRightActionButton2Click() {

    }

    @Override
    public void onLeftActionButton2Click() {

    }

    @Override
    public void onSeachClear() {
        // The search fragment is only ever added together with a back-stack entry, so popping the
        // back stack removes it. When no search has run yet, nothing is popped.
        Fragment newFrag = getSupportFragmentManager().findFragmentByTag("POD_ATTENDEE");
        if ( newFrag != null )
            getSupportFragmentManager().popBackStack();
    }

    @Override
    public void onSearch(CharSequence s, int sortingPosition) {
        // The "POD_ATTENDEE" tag decides the case: with no search fragment yet, one is created
        // with the text (even empty text). Otherwise the existing fragment is reused.
        PodDetailsListFragment fragment = (PodDetailsListFragment) getSupportFragmentManager().findFragmentByTag("POD_ATTENDEE");
        if(fragment == null){
            if(contentSearch.getVisibility() != View.VISIBLE){
               contentSearch.setVisibility(View.VISIBLE);
                content.setVisibility(View.GONE);
            }

            fragment = new PodDetailsListFragment();
            Bundle bundle = new Bundle();
            bundle.putString("searchText", s.toString());
            fragment.setArguments(bundle);
            // The back-stack entry lets onSeachClear and the back key remove the results fragment
            // again.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.contentSearch, fragment, "POD_ATTENDEE")
                    .addToBackStack("POD_ATTENDEE").commit();
        } else{
            // Empty text only swaps the visible container back to the list; the search fragment
            // stays attached.
            if(s.toString().length() == 0){
                if(content.getVisibility() != View.VISIBLE){
                    contentSearch.setVisibility(View.GONE);
                    content.setVisibility(View.VISIBLE);
                }
            } else {
                if(contentSearch.getVisibility() != View.VISIBLE){
                    contentSearch.setVisibility(View.VISIBLE);
                    content.setVisibility(View.GONE);
                }
                Bundle bundle = new Bundle();
                bundle.putString("searchText", s.toString());
                // Passing true restarts the fragment's loader, so the new text replaces the old
                // query rather than reusing old results.
                fragment.load(true, bundle);
            }
        }
    }
    @Override
    public void onBackPressed() {
        // The list is restored and the search cleared before super runs. The default handling then
        // pops the search fragment, or closes the activity if there is none.
        if (contentSearch.getVisibility() == View.VISIBLE){
            searchView.clearSearch();
            content.setVisibility(View.VISIBLE);
            contentSearch.setVisibility(View.GONE);
        }
        super.onBackPressed();
    }

    @Override
    public void onSort(AdapterView<?> parent, View view, int position, long id) {

    }
}
