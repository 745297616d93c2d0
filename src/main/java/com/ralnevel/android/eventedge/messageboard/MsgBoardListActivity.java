/*
 * Hosts MsgBoardFragment under its TAG in the content container and routes the search bar and
 * compose button to it. onCreate runs init (one-off analytics, title, layout, back/home button and
 * result from the extras), then wires the search listener, then calls doSearch(""), which adds the
 * fragment. Later searches reuse the visible fragment and reload it with KEY_SEARCH. A message
 * returned from the compose screen is saved through MsgBoardDAO.postMessage and the list is
 * refreshed; every pause marks messages as read.
 */
package com.ralnevel.android.eventedge.messageboard;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.flurry.android.FlurryAgent;
import com.ralnevel.android.analytics.api.AnalyticsUtil;
import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.events.EventDAO;
import com.ralnevel.android.eventedge.social.ProfileDAO;
import com.ralnevel.android.eventedge.social.stream.SocialStreamNewPostActivity;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.EventSettings;
import com.ralnevel.android.eventedge.world_food2017.R;
import com.ralnevel.android.ui.CustomSearchView;

public class MsgBoardListActivity extends BaseActivity implements CustomSearchView.SearchViewListener {

    private MsgBoardFragment msgboardfragment;
    private View view;
    public static MsgBoardListActivity instance;

    public CustomSearchView searchView;

    /**
     * Static, so the analytics event is logged only once per process and not on every visit.
     */
    private static boolean trackMessageBoard = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
        setListeners();
        doSearch("");
    }

    private void setListeners() {
        searchView.setHint(getString(R.string.search_hint, CommonsDAO.getModuleNameByFeature(9)));
        searchView.setSortEnable(false);
        searchView.setSearchListener(this);
    }

    private LinearLayout contentLayout;

    void init() {

        if (trackMessageBoard) {
            FlurryAgent.logEvent("MsgNum");
            AnalyticsUtil.logEvent("MsgNum");
            trackMessageBoard = false;
        }

        startFlipping();

        // The title comes from the feature-9 module name when that feature exists; otherwise the
        // event's name is used.
        if (CommonsDAO.hasFeature(9)) {
            setModuleNameByFeature(9);
        } else {
            setModuleName(EventDAO.getEventName(this, EventEdgeApplication.EVENT_ID));
        }
        instance = this;
        LayoutInflater inflater = LayoutInflater.from(this);
        // Inflating with a parent attaches the layout to the middle content container and returns
        // that container, and the view lookups below search inside it.
        view = inflater.inflate(R.layout.msgboard_list, getMiddleContent());
        searchView = (CustomSearchView) view.findViewById(R.id.customSearchView);
        contentLayout = (LinearLayout) view.findViewById(R.id.content);

        Bundle bundle = getIntent().getExtras();
        // The home button is the default; the extras can replace it with a back button. With
        // arg_result_ok_on_load set, RESULT_OK is set immediately and the button choice is
        // skipped.
        setHomeButton();
        if (bundle != null) {
            if (bundle.getBoolean("arg_result_ok_on_load", false)) {
                setResult(RESULT_OK);
            } else {
                boolean showBack = bundle.getBoolean("showBack", false);
                if (showBack) {
                    setBackButton();
                } else {
                    setHomeButton();
                }

            }

        }

    }

    public void showSearchBar(boolean visible) {
        if (visible) {
            searchView.setVisibility(View.VISIBLE);
        } else {
            searchView.setVisibility(View.GONE);
        }
    }

    private void doSearch(String search) {
        msgboardfragment = (MsgBoardFragment) getSupportFragmentManager().findFragmentByTag(MsgBoardFragment.TAG);
        // On the first call the fragment has not been added yet, so a new one is committed and
        // runs its own unfiltered load. A search made before the fragment is visible also creates
        // a new fragment, and the search text is not passed to it.
        if (msgboardfragment != null && msgboardfragment.isVisible()) {
            Bundle bundle = new Bundle();
            bundle.putString(MsgBoardFragment.KEY_SEARCH, search);
            msgboardfragment.load(bundle);
        } else {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            msgboardfragment = new MsgBoardFragment();
            ft.replace(R.id.content, msgboardfragment, MsgBoardFragment.TAG);
            ft.commit();
        }
    }

    @Override
    public void onLeftActionButton1Click() {
    }

    @Override
    public void onRightActionButton1Click() {
        // Same setting that decides whether the fragment shows the compose button.
        if (EventSettings.getBoolean("user_post_message", EventEdgeApplication.EVENT_ID)) {
            startActivityForResult(SocialStreamNewPostActivity.getComposeMessageIntent(this), 100);
        }
    }

    @Override
    public void onRightActionButton2Click() {
    }

    @Override
    public void onLeftActionButton2Click() {
    }

    @Override
    public void onSearch(CharSequence text, int position) {
        doSearch(text.toString());
    }

    @Override
    public void onSeachClear() {
    }

    @Override
    public void onSort(AdapterView<?> parent, View view, int position, long id) {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any RESULT_OK result counts, whatever the request code. A non-empty "message" extra is
        // saved under the current profile's nickname before the list reloads.
        if (resultCode == RESULT_OK) {
            if (null != data && null != data.getExtras()) {
                String message = data.getStringExtra("message");
                if (!TextUtils.isEmpty(message)) {
                    MsgBoardDAO.postMessage(MsgBoardListActivity.instance, ProfileDAO.getNickName(EventEdgeApplication.PROFILE_ID), message);
                }
            }

            // refresh reloads with the text currently in the search bar, so the new message
            // appears within the active filter.
            msgboardfragment.refresh();

        }

    }

    public void setContentLayoutBackground(boolean isBlank) {
        if (isBlank) {
            contentLayout.setBackgroundColor(Color.WHITE);
        } else {
            contentLayout.setBackgroundColor(Color.WHITE);

        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Starting the compose screen also pauses this activity, so messages shown black as unread
        // are marked read then too.
        MsgBoardDAO.markMessageAsRead();
    }

    @Override
    protected void onDestroy() {
        // Cleared only if the static still points at this activity, so a newer instance keeps its
        // reference.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

}
