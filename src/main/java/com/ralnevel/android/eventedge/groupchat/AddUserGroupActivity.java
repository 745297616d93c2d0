/*
 * Screen for creating a user group or adding members to an existing one, chosen by whether the
 * launching intent carries a group id. Two member lists drive it: addedMembers holds existing
 * members, or the current profile for a new group, and selectedMembers holds picks returned from
 * MemberListActivity. Both lists are handed to SelectedMemberListFragment, which is loaded into
 * member_content. In edit mode GroupDetailTask fetches the existing members first. The save button
 * runs doSave, whose NewUserGroupTask posts the name, privacy flag and selected members and
 * finishes with RESULT_OK on a 200 code; both tasks share the progress dialog tagged tag_progress.
 */
package com.ralnevel.android.eventedge.groupchat;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.avast.android.dialogs.fragment.ProgressDialogFragment;
import com.avast.android.dialogs.iface.ISimpleDialogCancelListener;
import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.errors.ErrorsDAO;
import com.ralnevel.android.eventedge.world_food2017.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddUserGroupActivity extends BaseActivity implements ISimpleDialogCancelListener {
    /**
     * Request code that routes the member picker's result to onActivityResult.
     */
    protected static final int REQ_ADD_MEMBER = 11;
    /**
     * Key used both for the picker's result extra and for the fragment bundle.
     */
    public static String SELECTED_MEMBERS = "selected_members";
    /**
     * Members picked in MemberListActivity; this is the list sent on save, and onActivityResult
     * replaces it with the list the picker returns.
     */
    public ArrayList<Integer> selectedMembers = new ArrayList<>();
    public static String ADDED_MEMBERS = "added_members";
    /**
     * Members already in the group: the current profile for a new group, or those merged in by
     * GroupDetailTask in edit mode.
     */
    protected ArrayList<Integer> addedMembers = new ArrayList<>();

    private SwitchCompat checkPrivate;
    private EditText editTextName;
    private Button lytAddMember;
    private TextView txtNoOfMembers, txtNoOfSelMembers;
    /**
     * Count shown in txtNoOfSelMembers; it is set only through setAddedTotalCount and is 0 until
     * then.
     */
    public int addedTotalCount;
    private NewUserGroupTask addGroupTask;
    private GroupDetailTask groupDetailTask;
    private boolean isSaved;
    private View view;
    private TextInputLayout inputGroupName;
    /**
     * Non-null only in edit mode; NewUserGroupTask sends it with the save, and doSave uses its
     * emptiness to tell a new group from an existing one.
     */
    private String groupId = null;
    public static String GROUPID = "groupId";
    public static String GROUP_NAME = "groupName";
    public static String isFromUserGroup = "isFromUserGroup";

    /**
     * isSaved blocks repeat taps while a save is in flight. It is reset when the name is empty or
     * the server rejects the save. After success it stays set because the activity finishes.
     */
    private void doSave() {
        if (!isSaved) {
            isSaved = true;
            String groupName = editTextName.getText().toString().trim();
            if (groupName.length() == 0) {
                inputGroupName.setError(getString(R.string.err_msg_admin_empty));
                isSaved = false;
            } else {
                inputGroupName.setError(null);

                // For a new group the creator's profile id is added once, so the request includes
                // them; editing an existing group leaves the selection as picked.
                if (TextUtils.isEmpty(groupId) && !selectedMembers.contains(Integer.valueOf(EventEdgeApplication.PROFILE_ID))) {
                    selectedMembers.add(Integer.valueOf(EventEdgeApplication.PROFILE_ID));
                }
                addGroupTask = new NewUserGroupTask();
                addGroupTask.exe(groupName, checkPrivate.isChecked());
                // The dialog is tagged so onPostExecute can find and dismiss it; onCancelled does
                // nothing, so dismissing it leaves the task running.
                ProgressDialogFragment.createBuilder(this, getSupportFragmentManager()).setMessage(R.string.please_wait).setTitle(getModuleName()).setCancelable(true).setTag("tag_progress").show();

            }
        }
    }

    private View.OnClickListener memberClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Both lists go to the picker so it can show current and already-picked members; the
            // result comes back under REQ_ADD_MEMBER.
            Intent intent = MemberListActivity.getIntent(AddUserGroupActivity.this, selectedMembers, addedMembers);
            startActivityForResult(intent, REQ_ADD_MEMBER);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        view = inflater.inflate(R.layout.user_group_create_new_main, getMiddleContent());
        setModuleName(R.string.group_chat_add_group);
        setLeftActionBtn1Resource(R.attr.cancel, false, true);
        setRightActionBtn1Resource(R.attr.save, false, true);

        editTextName = (EditText) view.findViewById(R.id.editGroupName);
        inputGroupName = (TextInputLayout) view.findViewById(R.id.inputGroupName);
        lytAddMember = (Button) view.findViewById(R.id.lytAddMember);
        txtNoOfMembers = (TextView) view.findViewById(R.id.txtNoOfMembers);
        txtNoOfSelMembers = (TextView) view.findViewById(R.id.txtNoOfSelMembers);
        lytAddMember.setOnClickListener(memberClickListener);
        checkPrivate = (SwitchCompat) view.findViewById(R.id.checkboxPreferencePrivate);
        checkPrivate.setText(R.string.group_chat_add_group_private);

        checkPrivate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // A private group shows the add button, the selected count and the member list,
                // while the new-member count appears only once at least one member is picked;
                // turning the switch off hides all of them.
                if (isChecked) {
                    if (lytAddMember.getVisibility() == View.GONE) {
                        lytAddMember.setVisibility(View.VISIBLE);
                    }
                    if (txtNoOfMembers.getVisibility() == View.GONE && selectedMembers.size() > 0) {
                        txtNoOfMembers.setVisibility(View.VISIBLE);
                    }
                    if (txtNoOfSelMembers.getVisibility() == View.GONE) {
                        txtNoOfSelMembers.setVisibility(View.VISIBLE);
                    }

                    if (view != null) {
                        view.findViewById(R.id.member_content).setVisibility(View.VISIBLE);
                    }
                } else {
                    lytAddMember.setVisibility(View.GONE);
                    txtNoOfMembers.setVisibility(View.GONE);
                    txtNoOfSelMembers.setVisibility(View.GONE);

                    if (view != null) {
                        view.findViewById(R.id.member_content).setVisibility(View.GONE);
                    }
                }
            }
        });
        // Starts in private mode; when this changes the checked state, the listener above makes
        // the member controls visible.
        checkPrivate.setChecked(true);

        // Replaces the field's initial list before any task or fragment reads it.
        selectedMembers = new ArrayList<>();
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // A group id means edit mode: a non-empty name is shown read-only, the privacy switch
            // is hidden and the title changes, and GroupDetailTask loads the existing members.
            if (bundle.containsKey(GROUPID)) {
                groupId = bundle.getString(GROUPID);
                String groupName = bundle.getString(GROUP_NAME);
                if (!TextUtils.isEmpty(groupName)) {
                    editTextName.setText(groupName);
                    editTextName.setEnabled(false);
                    checkPrivate.setVisibility(View.GONE);
                    setModuleName(R.string.group_chat_add_more);
                }
                groupDetailTask = new GroupDetailTask();
                groupDetailTask.exe(groupId);
            } else {
                // Without a group id the current profile starts as the only existing member.
                addedMembers.add(Integer.valueOf(EventEdgeApplication.PROFILE_ID));
            }
        } else {
            addedMembers.add(Integer.valueOf(EventEdgeApplication.PROFILE_ID));
        }

        // Created after the lists are set up so the fragment receives the current ones; in edit
        // mode the detail task reloads it when members arrive.
        callFragment();
    }

    @Override
    protected void onDestroy() {
        // Cancelling the detail fetch means its onPostExecute is not run after the activity is
        // destroyed.
        if (groupDetailTask != null) {
            groupDetailTask.cancel(true);
        }
        selectedMembers = null;
        addedMembers = null;
        super.onDestroy();
    }

    SelectedMemberListFragment selectMemberslistfragment;

    public void callFragment() {

        // Adds the fragment only when none exists yet, so repeated calls do not stack copies in
        // member_content.
        if (selectMemberslistfragment == null || addedMembers == null) {
            selectMemberslistfragment = SelectedMemberListFragment.newInstance(selectedMembers, addedMembers);

            FragmentTransaction ft = getSupportFragmentManager()
                    .beginTransaction();
            ft.add(R.id.member_content, selectMemberslistfragment)
                    .commit();
        }
    }

    public class NewUserGroupTask extends AsyncTask<String, Void, JSONObject> {
        /**
         * Shadows the activity's switch field; it holds the flag captured in exe for
         * doInBackground to send.
         */
        boolean checkPrivate = false;

        @Override
        protected JSONObject doInBackground(String... params) {
            // Runs off the main thread; params[0] is the trimmed group name from doSave.
            return GroupChatAPI.addUserGroup(params[0], selectedMembers, checkPrivate, groupId);
        }

        public void exe(String name, boolean checkPrivate) {
            // Set before execute so the background thread reads the flag that was passed in.
            this.checkPrivate = checkPrivate;
            execute(name);
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);
            ProgressDialogFragment f = (ProgressDialogFragment) getSupportFragmentManager().findFragmentByTag("tag_progress");
            if (f != null) {
                f.dismiss();
            }
            // A 200 code ends the screen with RESULT_OK; any other code clears isSaved so the user
            // can retry, and shows the server error.
            if (result.optInt("code") == 200) {
                setResult(RESULT_OK);
                finish();
            } else {
                isSaved = false;
                ErrorsDAO.showResponseError(AddUserGroupActivity.this, result, getModuleName());
            }
            addGroupTask = null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    public class GroupDetailTask extends AsyncTask<String, Void, JSONObject> {
        @Override
        protected JSONObject doInBackground(String... params) {
            return GroupChatAPI.getGroupDetail(params[0]);
        }

        /**
         * Adds each entry of the response's members array as an int unless it is already present,
         * so members ["5","7"] with addedMembers [7] give [7, 5]. Any exception, such as a missing
         * array or a non-numeric entry, stops the merge and keeps the members added so far.
         */
        private void mergeMembers(JSONObject resultGroupDetailJSON) {
            try {
                JSONArray array = resultGroupDetailJSON.optJSONArray("members");
                int len = array.length();
                for (int i = 0; i < len; i++) {
                    int member = Integer.valueOf(array.optString(i));
                    if (!addedMembers.contains(member)) {
                        addedMembers.add(member);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows the shared tag_progress dialog, which onPostExecute dismisses.
            ProgressDialogFragment.createBuilder(AddUserGroupActivity.this,
                    getSupportFragmentManager()).setMessage(R.string.please_wait)
                    .setCancelable(true).setTag("tag_progress").show();
        }

        public void exe(String id) {
            execute(id);
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);
            // Members are merged before the response code is checked.
            mergeMembers(result);
            ProgressDialogFragment f = (ProgressDialogFragment) getSupportFragmentManager()
                    .findFragmentByTag("tag_progress");
            if (f != null) {
                f.dismiss();
            }

            // On a 200 code with members, the fragment reloads with both lists and isFromUserGroup
            // set to true; a 200 with no members shows the response error, and other codes show
            // nothing.
            if (result.optInt("code") == 200) {
                if (addedMembers.size() > 0) {


                    if (selectMemberslistfragment != null) {
                        Bundle bundle = new Bundle();
                        bundle.putBoolean(isFromUserGroup, true);
                        bundle.putIntegerArrayList(SELECTED_MEMBERS, selectedMembers);
                        bundle.putIntegerArrayList(ADDED_MEMBERS, addedMembers);
                        selectMemberslistfragment.load(true, bundle);

                    }

                    txtNoOfSelMembers.setText(getResources().getQuantityString(R.plurals.members_plural, addedTotalCount, addedTotalCount));
                    txtNoOfSelMembers.setVisibility(View.VISIBLE);
                } else {
                    ErrorsDAO.showResponseError(AddUserGroupActivity.this, result, getModuleName());
                }

            }
            groupDetailTask = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQ_ADD_MEMBER) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    // The picker's list replaces the current selection; the new-member label shows
                    // its size, or hides when the list is empty.
                    selectedMembers = data.getIntegerArrayListExtra(SELECTED_MEMBERS);
                    if (selectedMembers.size() > 0) {
                        txtNoOfMembers.setText(getResources().getQuantityString(R.plurals.members_new_plural, selectedMembers.size(), selectedMembers.size()));
                        txtNoOfMembers.setVisibility(View.VISIBLE);
                    } else {
                        txtNoOfMembers.setVisibility(View.GONE);
                    }

                    // The fragment is reloaded with the returned picks and the unchanged
                    // addedMembers, and the total label is refreshed from addedTotalCount.
                    if (selectMemberslistfragment != null) {
                        Bundle bundle = new Bundle();
                        if (data.hasExtra(SELECTED_MEMBERS)) {
                            bundle.putIntegerArrayList(SELECTED_MEMBERS, data.getIntegerArrayListExtra(SELECTED_MEMBERS));
                        }

                        bundle.putIntegerArrayList(ADDED_MEMBERS, addedMembers);
                        bundle.putBoolean(isFromUserGroup, true);

                        selectMemberslistfragment.load(true, bundle);
                        txtNoOfSelMembers.setText(getResources().getQuantityString(R.plurals.members_plural, addedTotalCount, addedTotalCount));
                        txtNoOfSelMembers.setVisibility(View.VISIBLE);
                    }

                }
            }
        }
    }

    @Override
    public void onLeftActionButton1Click() {
        // The cancel button behaves like back.
        onBackPressed();
    }

    @Override
    public void onLeftActionButton2Click() {

    }

    @Override
    public void onRightActionButton1Click() {
        doSave();
    }

    @Override
    public void onRightActionButton2Click() {

    }

    @Override
    public void onCancelled(int requestCode) {
    }

    /**
     * Stores the total and refreshes the label; a count of 3 picks the members_plural form for 3
     * and formats 3 into it.
     */
    public void setAddedTotalCount(int addedTotalCount) {
        this.addedTotalCount = addedTotalCount;
        txtNoOfSelMembers.setText(getResources().getQuantityString(R.plurals.members_plural, this.addedTotalCount, this.addedTotalCount));
        txtNoOfSelMembers.setVisibility(View.VISIBLE);
    }
}
