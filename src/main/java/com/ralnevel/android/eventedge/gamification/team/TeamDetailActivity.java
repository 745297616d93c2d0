/*
 * Shows one team's details from a JSON object passed in the launching intent and lets the user
 * join, leave, edit or delete that team, depending on flags in the JSON. onCreate runs init first,
 * which parses the extra, sets teamId and fills the header through updateValues; setViewPager then
 * builds two tabs that receive teamId, so the order matters. Join, leave and delete each run as an
 * AsyncTask that shows a progress dialog tagged "tag_progress" before the network call and
 * dismisses it afterwards. Cancelling that dialog reaches onCancelled with the task's request
 * code, which cancels the task held in the matching field. Edits come back through
 * onActivityResult, and each successful change sets RESULT_OK for the caller.
 */
package com.ralnevel.android.eventedge.gamification.team;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.astuetz.PagerSlidingTabStrip;
import com.avast.android.dialogs.fragment.ProgressDialogFragment;
import com.avast.android.dialogs.fragment.SimpleDialogFragment;
import com.avast.android.dialogs.iface.ISimpleDialogCancelListener;
import com.avast.android.dialogs.iface.ISimpleDialogListener;
import com.flurry.android.FlurryAgent;
import com.ralnevel.android.analytics.api.AnalyticsUtil;
import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.errors.ErrorsDAO;
import com.ralnevel.android.eventedge.util.CommonUtil;
import com.ralnevel.android.eventedge.util.DeviceUtil;
import com.ralnevel.android.eventedge.world_food2017.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Implements both dialog listener interfaces so the progress and confirmation dialogs report
 * button presses and cancellations back here, keyed by the request code each dialog was built
 * with.
 */
public class TeamDetailActivity extends BaseActivity implements ISimpleDialogCancelListener, ISimpleDialogListener {

    /**
     * The delete confirmation and the delete progress dialog share REQ_DELETE_TEAM; only the
     * confirmation has a positive button, so onPositiveButtonClicked can still tell them apart.
     */
    private static final int REQ_JOIN_TEAM = 10;
    private static final int REQ_DELETE_TEAM = 11;
    private static final int REQ_LEAVE_TEAM = 12;
    /**
     * Extra key for the team JSON as a string, used both for this activity's input and for the
     * edited team returned by the edit screen.
     */
    protected static final String ARG_DATA = "arg_data";

    /**
     * Each field holds the task currently running for that action so onCancelled can reach it;
     * onPostExecute sets it back to null.
     */
    private JoinRequestTask joinRequest;
    private DeleteTeamTask deleteTask;
    private LeaveTeamTask leaveRequest;

    /**
     * Read once in init from the "id" key; onActivityResult replaces team but not teamId.
     */
    private String teamId;
    private JSONObject team;
    private View view;

    private PopupWindow popupWindow;

    /**
     * Relabels the right-hand text as a join action; used for non-members and after a successful
     * leave.
     */
    public void setJoinTeamButton(){
        txtRightText.setText(R.string.team_menu_join_team);
        txtRightText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                joinTeamRequest();
            }
        });
    }
    /**
     * If parsing the extra fails, the exception is swallowed and team and teamId stay null; the
     * analytics event is still logged, with team_id "null" because String.valueOf(Object) turns
     * null into that text.
     */
    private void init() {
        // view must be inflated before updateValues runs, since every lookup there goes through
        // it.
        view = inflater.inflate(R.layout.team_detail, getMiddleContent());
        setModuleNameByFeature(31);

        setHomeButton();
        setBackButton();

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            try {
                // A missing extra makes getString return null and the JSONObject constructor
                // throw, which the catch below absorbs.
                team = new JSONObject(bundle.getString(ARG_DATA));
                teamId = team.optString("id");
                updateValues();
            } catch (Exception e) {

            }
        }

        HashMap<String, String> event_params = new HashMap<String, String>();
        event_params.put("team_id", String.valueOf(teamId));
        FlurryAgent.logEvent("TeamDetail", event_params);
        AnalyticsUtil.logEvent("TeamDetail", event_params);
    }

    /**
     * Positions follow optionArray in initPopUpWindow: 0 is edit, anything else is delete.
     */
    private AdapterView.OnItemClickListener popUpItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (popupWindow != null) {
                popupWindow.dismiss();
            }
            if (position == 0) {
                // Request code 1 is the value onActivityResult checks to pick up the edited team.
                startActivityForResult(TeamAddEditActivity.getEditIntent(TeamDetailActivity.this, team), 1);
            } else {
                // Deletion only starts from onPositiveButtonClicked once this confirmation is
                // accepted.
                SimpleDialogFragment.createBuilder(TeamDetailActivity.this, getSupportFragmentManager())
                                .setTitle(R.string.team_menu_delete_team)
                                .setMessage(R.string.team_menu_delete_team_msg)
                                .setPositiveButtonText(R.string.alert_btn_ok)
                                .setNegativeButtonText(R.string.alert_btn_cancel)
                                .setRequestCode(REQ_DELETE_TEAM)
                                .show();
            }
        }
    };

    /**
     * Built lazily on the first press of the overflow button and reused afterwards; the true flag
     * makes the window focusable.
     */
    private void initPopUpWindow() {
        View contentView = inflater.inflate(R.layout.cityguide_category_list_popup, null, false);
        popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.cg_popup_holo_light));
        ListView listView = (ListView) contentView.findViewById(R.id.categoryList);
        String[] optionArray = new String[] {
                getString(R.string.team_menu_edit_team),
                getString(R.string.team_menu_delete_team)
        };
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                R.layout.overflow_menu_item_simple, R.id.txtMenuItem,
                optionArray);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(popUpItemClickListener);

        listView.measure(0, 0);
        // Width is half the screen, e.g. 540 px on a 1080 px wide screen.
        popupWindow.setWidth(DeviceUtil.getScreenWidth(this) / 2);
        popupWindow.setContentView(contentView);
    }

    private void joinTeamRequest() {
        joinRequest = new JoinRequestTask(this);
        joinRequest.execute(teamId);
    }

    protected void leaveTeam() {
        leaveRequest = new LeaveTeamTask(this);
        leaveRequest.execute(teamId);
    }

    /**
     * onPreExecute and onPostExecute run on the UI thread around the API call in doInBackground;
     * params[0] is the team id.
     */
    private class JoinRequestTask extends AsyncTask<String, Void, JSONObject> {

        private Context context;

        JoinRequestTask(Context context) {
            this.context = context;
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            return GamificationTeamAPI.requestJoinTeam(params[0]);
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            // The progress dialog is looked up by tag rather than kept in a field, so it is
            // dismissed even if its fragment was recreated.
            super.onPostExecute(result);
            ProgressDialogFragment prog = (ProgressDialogFragment) getSupportFragmentManager().findFragmentByTag("tag_progress");
            if (prog != null) {
                prog.dismiss();
            }
            // result is dereferenced without a null check. Code 2054 is the only value treated as
            // a sent request; its message comes from ErrorsDAO keyed by "2054", falling back to a
            // fixed string when empty.
            int code = result.optInt("code");
            if (code == 2054) {
                setResult(RESULT_OK);
                String msg = ErrorsDAO.getErrorMessage(TeamDetailActivity.this, String.valueOf(code), null);
                if(TextUtils.isEmpty(msg)){
                    msg = getString(R.string.team_join_request_sent_msg);
                }
                SimpleDialogFragment.createBuilder(TeamDetailActivity.this, getSupportFragmentManager())
                        .setTitle(R.string.team_join_team_title)
                        .setMessage(msg)
                        .setPositiveButtonText(R.string.alert_btn_ok)
                        .show();
                // Greys out and disables the button so the same request cannot be sent again from
                // this screen.
                setRequestedButton();
            } else {
                ErrorsDAO.showResponseError(TeamDetailActivity.this,
                        result, R.string.team_join_team_title);
            }
            joinRequest = null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ProgressDialogFragment.createBuilder(context, getSupportFragmentManager())
                    .setMessage(R.string.team_join_team_msg).setCancelable(true)
                    .setTag("tag_progress")
                    .setTitle(R.string.team_join_team_title).setRequestCode(REQ_JOIN_TEAM)
                    .show();
        }
    }

    /**
     * Same shape as JoinRequestTask, but -1 is reported as missing internet and 200 as success.
     */
    private class LeaveTeamTask extends AsyncTask<String, Void, JSONObject> {

        private Context context;

        LeaveTeamTask(Context context) {
            this.context = context;
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            return GamificationTeamAPI.leaveTeam(params[0]);
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);
            ProgressDialogFragment prog = (ProgressDialogFragment) getSupportFragmentManager()
                    .findFragmentByTag("tag_progress");
            if (prog != null) {
                prog.dismiss();
            }
            int code = result.optInt("code");
            if (code == -1) {
                SimpleDialogFragment.createBuilder(TeamDetailActivity.this, getSupportFragmentManager())
                        .setTitle(R.string.team_leave_team_title)
                        .setMessage(R.string.err_msg_internet_required)
                        .setPositiveButtonText(R.string.alert_btn_ok)
                        .show();
            } else if (code == 200) {
                setResult(RESULT_OK);
                // Prefers the server's "message" text and falls back to a local string when it is
                // empty or absent.
                String msg = result.optString("message");
                if(TextUtils.isEmpty(msg)){
                    msg=getString(R.string.team_left_msg);
                }
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                // After leaving, the user can rejoin from the same button.
                setJoinTeamButton();
            } else {
                ErrorsDAO.showResponseError(TeamDetailActivity.this, result,
                        R.string.team_leave_team_title);
            }
            leaveRequest = null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ProgressDialogFragment.createBuilder(context, getSupportFragmentManager())
                    .setMessage(R.string.please_wait).setCancelable(true).setTag("tag_progress")
                    .setTitle(R.string.team_leave_team_title).setRequestCode(REQ_LEAVE_TEAM)
                    .show();
        }
    }

    /**
     * Only the edit screen's result (request code 1, RESULT_OK) is handled; a null data intent or
     * bad JSON throws inside the try and is ignored, leaving the old team shown.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == RESULT_OK) {
            // Passes the change on so the screen that opened this one also sees RESULT_OK.
            setResult(RESULT_OK);
            try {
                team = new JSONObject(data.getStringExtra(ARG_DATA));
                updateValues();
            } catch (Exception e) {

            }
        }
    }

    /**
     * Reached when a cancellable progress dialog is dismissed by the user; cancel(true) interrupts
     * the background call and AsyncTask then skips onPostExecute, so the task field is not
     * cleared.
     */
    @Override
    public void onCancelled(int requestCode) {
        if (requestCode == REQ_JOIN_TEAM) {
            if (joinRequest != null) {
                joinRequest.cancel(true);
            }
        } else if (requestCode == REQ_DELETE_TEAM) {
            if (deleteTask != null) {
                deleteTask.cancel(true);
            }
        } else if (requestCode == REQ_LEAVE_TEAM) {
            if (leaveRequest != null) {
                leaveRequest.cancel(true);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // init must come first: setViewPager reads view and teamId, which init sets.
        init();
        setViewPager();
    }

    @Override
    public void onLeftActionButton1Click() {

    }

    @Override
    public void onLeftActionButton2Click() {

    }

    @Override
    public void onNegativeButtonClicked(int requestCode) {
    }

    /**
     * Join and leave dialogs have no positive button, so only the delete confirmation acts here.
     */
    @Override
    public void onPositiveButtonClicked(int requestCode) {
        if (requestCode == REQ_DELETE_TEAM) {
            deleteTask = new DeleteTeamTask(this);
            deleteTask.execute(teamId);
        }
    }

    /**
     * On success (200) the team no longer exists, so the activity finishes with RESULT_OK instead
     * of refreshing.
     */
    private class DeleteTeamTask extends AsyncTask<String, Void, JSONObject> {

        private Context context;

        DeleteTeamTask(Context context) {
            this.context = context;
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            return GamificationTeamAPI.deleteTeam(params[0]);
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);
            ProgressDialogFragment prog = (ProgressDialogFragment) getSupportFragmentManager()
                    .findFragmentByTag("tag_progress");
            if (prog != null) {
                prog.dismiss();
            }
            int code = result.optInt("code");
            if (code == -1) {
                SimpleDialogFragment.createBuilder(TeamDetailActivity.this, getSupportFragmentManager())
                        .setTitle(R.string.team_menu_delete_team)
                        .setMessage(R.string.err_msg_internet_required)
                        .setPositiveButtonText(R.string.alert_btn_ok)
                        .show();
            } else if (code == 200) {
                setResult(RESULT_OK);
                finish();
            } else {
                ErrorsDAO.showResponseError(TeamDetailActivity.this, result,
                        R.string.team_menu_delete_team);
            }
            deleteTask = null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ProgressDialogFragment.createBuilder(context, getSupportFragmentManager())
                    .setMessage(R.string.please_wait).setCancelable(true).setTag("tag_progress")
                    .setTitle(R.string.team_menu_delete_team).setRequestCode(REQ_DELETE_TEAM)
                    .show();
        }
    }

    @Override
    public void onNeutralButtonClicked(int requestCode) {

    }

    /**
     * The overflow button is only configured in updateValues for admins, so the popup is created
     * on first use and shown below it.
     */
    @Override
    public void onRightActionButton1Click() {
            if (popupWindow == null) {
                initPopUpWindow();
            }
            popupWindow.showAsDropDown(getRightActionBtn1());
    }

    @Override
    public void onRightActionButton2Click() {

    }

    /*
     * Method which creates fragment list in current activity
     */
    private ArrayList<Fragment> prepareFragmentList() {
        // Both fragments share one Bundle carrying team_id. List order sets tab order, activity
        // tab first, members second, and must match the titles in R.array.team_tabs.
        ArrayList<Fragment> fragmentList = new ArrayList<Fragment>();
        Bundle bundle = new Bundle();
        TeamActivityListFragment byActivity = new TeamActivityListFragment();
        TeamMembersListFragment byMember = new TeamMembersListFragment();
        bundle.putString("team_id", teamId);
        byActivity.setArguments(bundle);
        byMember.setArguments(bundle);
        fragmentList.add(byActivity);
        fragmentList.add(byMember);
        return fragmentList;
    }

    private void setViewPager() {
        ViewPager pager = (ViewPager) view.findViewById(R.id.tabviewpager);
        PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) view.findViewById(R.id.tabs);
        tabs.setIndicatorColor(EventEdgeApplication.graphicsVO.getBottom_gradient_color());
        tabs.setUnderlineColor(EventEdgeApplication.graphicsVO.getBottom_gradient_color());
        // A limit of 2 keeps both tabs in memory so switching does not rebuild either list.
        pager.setOffscreenPageLimit(2);
        SampleFragmentPagerAdapter adapter = new SampleFragmentPagerAdapter(
                prepareFragmentList());

        pager.setAdapter(adapter);
        // Attach the view pager to the tab strip
        tabs.setViewPager(pager);
    }

    /**
     * Fills the header from keys "nm", "desc", "points", "rank" and "color"; a rank of "3" shows
     * as "#3".
     */
    private void updateValues() {
        TextView txtName = (TextView) view.findViewById(R.id.textTeamName);
        TextView txtDesc = (TextView) view.findViewById(R.id.textTeamDesc);
        TextView txtPoint = (TextView) view.findViewById(R.id.txtTeamPoint);
        TextView txtRank = (TextView) view.findViewById(R.id.txtTeamRank);

        txtName.setText(team.optString("nm"));
        txtDesc.setText(team.optString("desc"));

        txtPoint.setText(team.optString("points"));
        txtRank.setText("#" + team.optString("rank"));

        GradientDrawable shape = new GradientDrawable();
        // "color" is hex without the leading hash, e.g. "FF8800" becomes "#FF8800"; a missing or
        // invalid value makes parseColor throw, which stops the method before the buttons below
        // are set and is caught by the caller's try.
        shape.setColor(Color.parseColor("#"
                + team.optString("color")));
        shape.setShape(GradientDrawable.OVAL);
        // A 90 dp circle behind the team header, converted to pixels for the current screen
        // density.
        shape.setSize(DeviceUtil.convertDpToPixel(90, this),
                DeviceUtil.convertDpToPixel(90, this));

        ViewCompat.setBackground(view.findViewById(R.id.LinearLayout1), shape);

        // Admins get the overflow menu; everyone else gets one text action: leave if a member, a
        // disabled "requested" label if a request is pending, nothing if "members" is exactly 0,
        // otherwise join.
        if (CommonUtil.toBoolean(team.optString("is_admin"))) {
            // add action buttons
            setRightActionBtn1Resource(R.attr.ic_action_more, false, true);
        } else {
            setRightActionTextVisible(true);
            if (CommonUtil.toBoolean(team.optString("my_team"))) {
                txtRightText.setText(R.string.team_menu_leave_team);
                txtRightText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        leaveTeam();
                    }
                });
            } else if (CommonUtil.toBoolean(team
                    .optString("is_req"))) {
                setRequestedButton();
            } else if (team.optInt("members", -1) == 0) {
                setRightActionTextVisible(false);
            } else {
                setJoinTeamButton();
            }
        }
    }

    /**
     * The button stays disabled for the rest of this screen's life.
     */
    private void setRequestedButton() {
        txtRightText.setText(R.string.team_requested_tag);
        txtRightText.setEnabled(false);
        txtRightText.setTextColor(Color.LTGRAY);
    }

    /**
     * Holds fragments created up front instead of building them in getItem; titles are indexed by
     * position, so the string array needs at least as many entries as the fragment list.
     */
    public class SampleFragmentPagerAdapter extends FragmentPagerAdapter {
        ArrayList<Fragment> arrayList;
        String[] titles = null;

        public SampleFragmentPagerAdapter(ArrayList<Fragment> arrayList) {
            super(getSupportFragmentManager());
            this.arrayList = arrayList;
            titles = getResources().getStringArray(R.array.team_tabs);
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
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }

    }
}
