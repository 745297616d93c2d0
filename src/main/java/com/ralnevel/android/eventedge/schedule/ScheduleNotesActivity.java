/*
 * Edits the note for one agenda session. The note is loaded on a background task, and the text
 * watcher is attached only after the note is shown, so filling in the stored text does not count
 * as an edit. A Timer thread wakes after one second and then every five seconds; if the watcher
 * flagged a change, it saves the note and signals the main-thread handler to show an auto-saved
 * label for two seconds. Every exit path saves before finishing, and the timer is cancelled in
 * onDestroy.
 */
package com.ralnevel.android.eventedge.schedule;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.ralnevel.android.analytics.api.AnalyticsUtil;
import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.world_food2017.R;

import java.util.Timer;
import java.util.TimerTask;

/**
 * An activity to add/view notes of a schedule item
 */
public class ScheduleNotesActivity extends BaseActivity {
    private LayoutInflater inflater;
    private View view;
    private TextView txtTitle;
    private EditText etNote;
    private String scheduleID;
    private Timer timer;
    /**
     * Set by the watcher on the main thread, then read and cleared by the timer thread. Clearing
     * it before saving means edits made during a save are picked up on the next tick.
     */
    private boolean textChanged;

    private View textNoteAutoSaved;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        inflater = LayoutInflater.from(this);
        view = inflater.inflate(R.layout.schedule_detail_note, getMiddleContent());

        setModuleName(R.string.module_agenda_notes_title);

        startFlipping();

        setLeftActionBtn1Resource(R.attr.back, false, true);

        setRightActionBtn2Resource(R.attr.share, true, true);

        txtTitle = (TextView) view.findViewById(R.id.txt_title);
        etNote = (EditText) view.findViewById(R.id.et_notes);
        etNote.setHint(R.string.hint_notes_for_activity);

        textNoteAutoSaved = view.findViewById(R.id.textNoteAutoSaved);
        textNoteAutoSaved.setVisibility(View.INVISIBLE);

        view.findViewById(R.id.viewShadow).setVisibility(View.VISIBLE);

        // The session id comes from the scheduleid extra; GetNote and every save use it.
        scheduleID = getIntent().getStringExtra("scheduleid");
        setValues();
        showKeyboard();

        // Auto-save the note periodically when it has been edited
        timer = new Timer();
        // Runs on the Timer's own thread, so UI changes go through handler. Message 10 shows the
        // label, and the delayed runnable, queued on the handler's main-thread looper, fades it
        // out 2000 ms later.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if (textChanged) {
                    textChanged = false;
                    saveNote();

                    handler.sendEmptyMessage(10);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            textNoteAutoSaved.startAnimation(AnimationUtils.loadAnimation(ScheduleNotesActivity.this, R.anim.fade_out));
                            textNoteAutoSaved.setVisibility(View.INVISIBLE);
                        }
                    }, 2000);
                }
            }
        }, 1000, 5000);
    }

    private void setValues() {
        txtTitle.setVisibility(View.VISIBLE);
        new GetNote().execute(scheduleID);
    }

    /**
     * Only afterTextChanged does anything: it marks the note dirty for the next timer tick instead
     * of saving on every keystroke.
     */
    protected TextWatcher watcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            textChanged = true;

        }
    };

    private void showKeyboard() {
        // The keyboard is requested only when some view already has focus and a window token.
        if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.showSoftInput(etNote, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Created while the activity is constructed on the main thread, so its messages and posted
     * runnables run there.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 10) {
                textNoteAutoSaved.setVisibility(View.VISIBLE);
                textNoteAutoSaved.startAnimation(AnimationUtils.loadAnimation(ScheduleNotesActivity.this, R.anim.fade));
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        hideKeyboard();

        try {
            // Stops further auto-save ticks once the activity is destroyed.
            timer.cancel();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(etNote.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY, null);
    }

    @Override
    public void onLeftActionButton1Click() {
        // Saves before finishing; the right button and the hardware back key do the same.
        saveNote();
        finish();
    }

    @Override
    public void onLeftActionButton2Click() {
        //Do nothing
    }

    @Override
    public void onRightActionButton1Click() {
        saveNote();
        finish();
    }

    @Override
    public void onRightActionButton2Click() {
        // Saved first so the shared text includes the latest edits.
        saveNote();
        showList();
    }

    private void showList() {
        CharSequence items[] = {getString(R.string.share_all_notes), getString(R.string.share_this_note)};

        new AlertDialog.Builder(this)
                .setTitle(R.string.alert_title_share_note)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        String content = null;
                        String subject = null;
                        // Choice 0 shares every note under the all-notes subject; choice 1 shares
                        // only this session's note.
                        if (which == 0) {
                            content = ScheduleDAO.getAllFormatedNote();
                            subject = getString(R.string.application_name) + " " + getString(R.string.schedule_allnotes_mail_sub);
                        } else {
                            content = ScheduleDAO.getFormatedNote(scheduleID);
                            subject = getString(R.string.application_name) + " " + getString(R.string.schedule_note_mail_sub);
                        }
                        // A plain-text ACTION_SEND is shown through a chooser, so the user picks
                        // the receiving app.
                        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);

                        emailIntent.setType("text/plain");
                        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, content);
                        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);

                        startActivity(Intent.createChooser(emailIntent, getString(R.string.send_email)));
                    }
                }).show();

    }

    private void saveNote() {
        // The Add Note events are logged only when ScheduleDAO reports no existing note for this
        // session and event.
        if (!ScheduleDAO.isAlreadyNoteAdded(scheduleID, EventEdgeApplication.EVENT_ID)){
            AnalyticsUtil.logEvent("Add Note");
            FlurryAgent.logEvent("Add Note");
        }
        // The text is trimmed before it is stored, and setResult(1) is set on every call.
        ScheduleDAO.saveNotes(etNote.getText().toString().trim(), scheduleID);
		setResult(1);
	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        // The back key is consumed: the note is saved, the activity finishes, and returning true
        // stops default handling.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            saveNote();
            finish();
            result = true;
        }else {
            result = super.onKeyDown(keyCode, event);
        }

        return result;
    }

    /**
     * AsyncTask to fetch the note of a schedule item
     */
    public class GetNote extends AsyncTask<String, Void, ContentValues> {

        @Override
        protected ContentValues doInBackground(String... params) {
            // Reads the stored note and the session title off the main thread.
            return ScheduleDAO.getNoteForSession(params[0]);
        }

        @Override
        protected void onPostExecute(ContentValues result) {
            super.onPostExecute(result);
            // A null result leaves the fields empty and never attaches the watcher, so auto-save
            // never triggers.
            if (result != null) {
                txtTitle.setText(result.getAsString("agenda_title"));
                etNote.setText(result.getAsString("note"));
                // Puts the cursor at the end of the loaded text.
                etNote.setSelection(etNote.getText().length());

                etNote.addTextChangedListener(watcher);
            }
        }
    }
}
