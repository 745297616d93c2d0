/*
 * Form screen that creates a team, or edits one passed in as JSON through getEditIntent, by
 * collecting a name, a description and a colour. onCreate switches to edit mode when the ARG_DATA
 * extra is present and pre-fills the fields; otherwise it starts with a random colour. ColorPicker
 * reports its choice back through colorChanged. Saving validates both text fields, then runs
 * NewTeamTask behind a cancelable progress dialog whose cancel callback cancels the task. On a 200
 * response the activity returns RESULT_OK, with the updated team JSON for edits, and finishes.
 */
package com.ralnevel.android.eventedge.gamification.team;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.avast.android.dialogs.fragment.ProgressDialogFragment;
import com.avast.android.dialogs.iface.ISimpleDialogCancelListener;
import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.errors.ErrorsDAO;
import com.ralnevel.android.eventedge.world_food2017.R;

import java.util.Random;

import org.json.JSONObject;

public class TeamAddEditActivity extends BaseActivity implements ColorPicker.OnColorChangedListener, ISimpleDialogCancelListener {

    private static final String ARG_DATA = "arg_data";
    EditText editTextTeamName;
    EditText editTextDesc;
    private Button btn_choose_color;
    private NewTeamTask addEditTask;
    /**
     * ARGB colour int. onCreate replaces this initial value with a random or stored colour before
     * the button or the picker uses it.
     */
    private int defultcolor = -1;
    /**
     * Team id taken from the edit data. It stays null in create mode, which onPostExecute uses to
     * tell a create from an edit.
     */
    private String id;
    private JSONObject team;
    private View view;

    /**
     * Serialises the team under ARG_DATA; the presence of that extra is what puts onCreate into
     * edit mode.
     */
    public static Intent getEditIntent(Context context, JSONObject data) {
        final Intent intent = new Intent(context, TeamAddEditActivity.class);
        intent.putExtra(ARG_DATA, data.toString());
        return intent;
    }

    @Override
    public void colorChanged(int color) {
        btn_choose_color.setBackgroundColor(color);
        defultcolor = color;
    }

    /**
     * Both trimmed fields must be non-empty. The first empty one gets an inline error, and nothing
     * is sent.
     */
    private void doSave() {
        final String name = editTextTeamName.getText().toString().trim();
        final String desc = editTextDesc.getText().toString().trim();
        if (name.length() == 0) {
            editTextTeamName.setError(getString(R.string.err_msg_admin_empty));
        } else if (desc.length() == 0) {
            editTextDesc.setError(getString(R.string.err_msg_admin_empty));
        } else {
            addEditTask = new NewTeamTask();
            // The colour is sent as hex of the full ARGB int, alpha included: Color.rgb(16, 32,
            // 48) is 0xFF102030, which is sent as "ff102030".
            addEditTask.exe(id, name, desc, Integer.toHexString(defultcolor));
            // onPostExecute finds and dismisses the dialog by this tag; cancelling the dialog
            // reaches onCancelled.
            ProgressDialogFragment.createBuilder(this, getSupportFragmentManager())
                    .setMessage(R.string.please_wait)
                    .setTitle(getModuleName())
                    .setCancelable(true)
                    .setTag("tag_progress")
                    .show();
        }

    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        view = inflater.inflate(R.layout.team_create_new_main, getMiddleContent());
        setLeftActionBtn1Resource(R.attr.cancel, false, true);
        setRightActionBtn1Resource(R.attr.save, false, true);

        editTextTeamName = (EditText) view.findViewById(R.id.editTeamName);
        editTextDesc = (EditText) view.findViewById(R.id.editDesc);
        btn_choose_color = (Button) view.findViewById(R.id.btnChooseColor);
        btn_choose_color.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                new ColorPicker(TeamAddEditActivity.this, TeamAddEditActivity.this, defultcolor).show();
            }
        });

        final Random rnd = new Random();
        // nextInt(255) gives each channel a value from 0 to 254. This random colour remains only
        // in create mode, or when the stored colour is missing or fails to parse.
        defultcolor = Color.rgb(rnd.nextInt(255), rnd.nextInt(255), rnd.nextInt(255));
        final Bundle bundle = getIntent().getExtras();
        if (bundle != null && bundle.containsKey(ARG_DATA)) {
            setModuleName(getString(R.string.team_edit_team));
            try {
                team = new JSONObject(bundle.getString(ARG_DATA));
                id = team.optString("id");
                editTextTeamName.setText(team.optString("nm"));
                editTextDesc.setText(team.optString("desc"));

                String color = team.optString("color");
                try {
                    if (!TextUtils.isEmpty(color)) {
                        // The stored colour is hex without "#". Color.parseColor accepts the
                        // eight-digit form that doSave sends.
                        defultcolor = Color.parseColor("#" + color);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception ignored) {
            }
        } else {
            setModuleName(getString(R.string.team_create_team));
        }
        btn_choose_color.setBackgroundColor(defultcolor);
    }

    @Override
    public void onLeftActionButton1Click() {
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
        // A task cancelled before it finishes does not reach onPostExecute, so the form stays open
        // with its input.
        if (addEditTask != null) {
            addEditTask.cancel(true);
        }
    }

    /**
     * Must be started through exe, which stores the values that onPostExecute writes back into the
     * team JSON. doInBackground reads the id from the field, and the name, description and colour
     * from the params.
     */
    public class NewTeamTask extends AsyncTask<String, Void, JSONObject> {
        private String id;
        private String name;
        private String desc;
        private String color;

        @Override
        protected JSONObject doInBackground(final String... params) {
            return GamificationTeamAPI.addEditTeam(id, params[0], params[1], params[2]);
        }

        public void exe(final String id, final String name, final String desc, final String color) {
            this.id = id;
            this.name = name;
            this.desc = desc;
            this.color = color;
            execute(name, desc, color);
        }

        @Override
        protected void onPostExecute(final JSONObject result) {
            super.onPostExecute(result);
            final ProgressDialogFragment fragment = (ProgressDialogFragment) getSupportFragmentManager().findFragmentByTag("tag_progress");
            if (fragment != null) fragment.dismiss();
            if (result.optInt("code") == 200) {
                // Create mode returns only the OK result. For an edit, the local team JSON is
                // updated with the sent values and returned under ARG_DATA.
                if (team == null || id == null) {
                    setResult(RESULT_OK);
                } else {
                    try {
                        team.put("nm", name);
                        team.put("desc", desc);
                        team.put("color", color);
                    } catch (Exception ignored) {
                    }
                    final Intent intent = new Intent();
                    intent.putExtra(ARG_DATA, team.toString());
                    setResult(RESULT_OK, intent);
                }
                finish();
            } else {
                // On a non-200 code the form stays open with its input, and the response's error
                // is shown in a snackbar.
                ErrorsDAO.showSnackbarError(TeamAddEditActivity.this, view, result);
            }
            addEditTask = null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }
}
