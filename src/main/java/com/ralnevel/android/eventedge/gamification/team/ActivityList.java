/*
 * Shows the team activity feed screen. On creation it checks the stored "logged_in" flag for the
 * current event. If the flag is off, it opens the login screen and closes itself; otherwise it
 * builds the header and search box and places a TeamActivityListFragment in the content area.
 * Search submit and clear are forwarded to that fragment, which setUpTabs assigns right after init
 * inside onCreate. The "me" header action opens the gamification profile screen.
 */
package com.ralnevel.android.eventedge.gamification.team;

import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.AdapterView;

import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.gamification.GamificationProfileActivity;
import com.ralnevel.android.eventedge.util.Constants;
import com.ralnevel.android.eventedge.util.EventPreferenceUtil;
import com.ralnevel.android.eventedge.world_food2017.LoginActivity;
import com.ralnevel.android.eventedge.world_food2017.R;
import com.ralnevel.android.ui.CustomSearchView;
import com.ralnevel.android.ui.PressedEffectStateListDrawable;

public class ActivityList extends BaseActivity implements CustomSearchView.SearchViewListener {

    public static final String TAG = ActivityList.class.getSimpleName();

    private CustomSearchView searchView;
    private TeamActivityListFragment teamActivityFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        final boolean islogedIn = EventPreferenceUtil.getBoolean("logged_in", EventEdgeApplication.EVENT_ID);

        // When the user is not logged in, login is launched with this event's id and this activity
        // finishes before init runs, so none of its views or the fragment field are set.
        if (!islogedIn) {
            Intent intent = LoginActivity.getIntent(this, EventEdgeApplication.appLoginType, Constants.TransitionFrom.Dashboard, EventEdgeApplication.EVENT_ID);
            startActivity(intent);
            finish();
        } else {
            init();
            setUpTabs();
        }
    }

    private void init() {
        View contentView = inflater.inflate(R.layout.gamification_without_tab, getMiddleContent());

        searchView = (CustomSearchView) contentView.findViewById(R.id.customSearchView);

        // The hint is built by formatting the activity-feed module title into the generic
        // search_hint string.
        searchView.setHint(getString(R.string.search_hint, getString(R.string.module_team_activity_feed)));
        searchView.setSortEnable(false);
        searchView.setIncrementalSearch(false);
        searchView.setSearchListener(this);

        int[] iconAttrs =  { R.attr.ic_social_person };

        setModuleNameByFeature(35);
        setHomeButton();

        // The icon is read from a theme attribute so it follows the current theme; recycle
        // releases the TypedArray once the id has been read.
        TypedArray styledAttributes = getTheme().obtainStyledAttributes(iconAttrs);

        int imageReourceId = styledAttributes.getResourceId(0, -1);

        styledAttributes.recycle();


        txtRightText.setText(getString(R.string.me));

        // The themed icon is wrapped with a gray pressed effect and drawn to the left of the "me"
        // text.
        txtRightText.setCompoundDrawablesWithIntrinsicBounds(new PressedEffectStateListDrawable(getResources().getDrawable(imageReourceId), Color.GRAY), null, null, null);

        setRightActionTextVisible(true);

        txtRightText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ActivityList.this, GamificationProfileActivity.class);
                startActivity(intent);
            }
        });

    }

    private void setUpTabs() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        teamActivityFragment = new TeamActivityListFragment();

        // replace discards whatever fragment is in R.id.content; the instance is kept in a field
        // so search callbacks can reach it.
        ft.replace(R.id.content, teamActivityFragment, null);
        ft.commit();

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

    /**
     * @see com.ralnevel.android.ui.CustomSearchView.SearchViewListener#onSearch(CharSequence, int)
     */
    @Override
    public void onSearch(CharSequence searchText, int sortingPosition) {
        // sortingPosition is ignored here because sorting was turned off on the search view.
        teamActivityFragment.search(searchText.toString());
    }

    /**
     * @see com.ralnevel.android.ui.CustomSearchView.SearchViewListener#onSeachClear()
     */
    @Override
    public void onSeachClear() {
        // Passing null rather than an empty string tells the fragment to drop the filter.
        teamActivityFragment.search(null);
    }

    /**
     * @see com.ralnevel.android.ui.CustomSearchView.SearchViewListener#onSort(AdapterView,
     * View, int, long)
     */
    @Override
    public void onSort(AdapterView<?> parent, View view, int position, long id) {

    }
}
