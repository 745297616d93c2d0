/*
 * Lets a user type a question for one agenda session, choose which of its speakers it is for, and
 * post it to the server. onCreate reads the session title and id from the intent extras and wires
 * the speaker button. The right action button runs doSave, which requires both question text and a
 * speaker selection before postMessage builds a JSON request and sends it on a worker thread.
 * Results return to the UI thread through handler, which closes the progress dialog and shows a
 * message. Leaving by the left action button or Back goes through onExit, which offers to post a
 * non-empty draft first.
 */
package com.ralnevel.android.eventedge.schedule;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.speakers.SpeakerDAO;
import com.ralnevel.android.eventedge.util.DeviceUtil;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.eventedge.world_food2017.R;
import com.ralnevel.android.http.HttpBlockingPostRequest;
import com.ralnevel.android.ui.MultipleSelectionDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * Takes two intent parameters
 * 
 * sctitle = Schedule title/name
 * scheduleid = schedule id
 */
public class LiveQuestionActivity extends BaseActivity{

    private  EditText editQue;
    /**
     * quetxt holds the text last read from the edit field, and postMessage's worker thread reads
     * it, so it must be refreshed before each post. scheduleID stays null when the intent had no
     * extras.
     */
    private String quetxt="", scheduleID;
    private Button btnSpeakerlist;
    /**
     * Selected speaker ids as one comma-separated string, and empty means none chosen. It is
     * handed to each new MultipleSelectionDialog and is replaced only in that dialog's OK
     * callback.
     */
    private String speakerlist="";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.liveque_post,
                getMiddleContent());
        // Without extras there is no session to post to, so the activity finishes. finish() does
        // not return early, so the rest of onCreate still runs with scheduleID null.
        if (getIntent().getExtras() != null) {
            String sctitle = getIntent().getStringExtra("sctitle");
            TextView titletxt = (TextView) view.findViewById(R.id.txt_sctitle);
            titletxt.setText(sctitle);
            scheduleID = getIntent().getStringExtra("scheduleid");
        } else {
            finish();
        }
        setRightActionBtn1Resource(R.drawable.submitbtn_up, true, false);

        setModuleName(R.string.module_agenda_live_que_title);
        startFlipping();

        editQue = (EditText) view.findViewById(R.id.et_msg);
        btnSpeakerlist=(Button)view.findViewById(R.id.btn_speakerlist);
        btnSpeakerlist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSpeakerList();
            }
        });
        // Sets the button label for the initial empty selection.
        updateSpeakerCount();
    }

    /**
     * Lets the user tick the session's speakers; OK keeps the ticked ids in speakerlist.
     */
    private void showSpeakerList(){
        // The schedule id narrows the speaker query to this session, and extra_feature_id is
        // passed on unchanged.
        Bundle bundle = new Bundle();
        bundle.putString("scheduleid", scheduleID);
        bundle.putInt("extra_feature_id", 4);
        // loadInBackground is called directly, so the speaker query runs synchronously on the UI
        // thread before the dialog is built. Labels come from the name column and ids from _id.
        final MultipleSelectionDialog dialog = new MultipleSelectionDialog(this,
                SpeakerDAO.getSpeakersListCursor(this, bundle).loadInBackground(),
                new String[]{"name"}, "_id", speakerlist);
        dialog.setTitle(getString(R.string.speaker_select));
        dialog.show(getString(R.string.alert_btn_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                // The OK callback replaces the whole selection and then refreshes the button
                // label.
                speakerlist = dialog.getSelectionString();
                updateSpeakerCount();
            }
        });
    }

    /**
     * Updates button text regarding number of speakers selected.
     */
    private void updateSpeakerCount(){
        // Counts comma-separated ids and treats the empty string as zero, because "".split(",")
        // yields one element. For example, "12,7,30" gives 3.
        int count=speakerlist.length()==0 ? 0 : speakerlist.split(",").length;
        if(count<1){
            btnSpeakerlist.setText(R.string.speaker_select);
        }else{
            // The plural resource chooses its form by count and also receives count as its format
            // argument, so 3 selects the form for 3 with 3 filled in.
            btnSpeakerlist.setText(
                    getResources().getQuantityString(R.plurals.speaker_plural,count,count));
        }
    }

    @Override
    public void onLeftActionButton1Click() {
        onExit();

    }

    @Override
    public void onLeftActionButton2Click() {


    }

    @Override
    public void onRightActionButton1Click() {

        doSave();
    }

    /**
     * For saving data.
     */
    private void doSave()
    {
        // The text is read fresh on every attempt because the worker in postMessage uses quetxt.
        quetxt=editQue.getText().toString();
        // The checks run in order, so only the first problem is reported: a blank question before
        // missing speakers.
        if(quetxt.length()==0){
            showMessage(LiveQuestionActivity.this, R.string.errmsg_que_blank);
        }else if(speakerlist.length()==0){
            showMessage(LiveQuestionActivity.this, R.string.errmsg_speaker_blank);
        }
        else{
            postMessage();
        }
    }

    private void postMessage(){
        InputMethodManager imm = (InputMethodManager)getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard before the progress dialog appears.
        imm.hideSoftInputFromWindow(editQue.getWindowToken(), 0);
        showProgressDialog(getString(R.string.insta_loading));
        // doPost blocks, so the request runs on a new thread, and every UI update is posted back
        // through handler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONArray sparray=new JSONArray();
                // Each id is parsed as an int so that speakers is sent as a JSON array of numbers,
                // for example "12,7" becomes [12,7].
                String splist[]=speakerlist.split(",");
                for (int i = 0; i < splist.length; i++) {
                    sparray.put(Integer.parseInt(splist[i]));
                }

                JSONObject obj = new JSONObject();
                try {
                    // scheduleID + "" forces agenda_id to be a string value, while speakers
                    // carries the numeric array built above.
                    obj.put("req_id", "1").
                            put("method", "new_live_question").
                            put("agenda_id", scheduleID + "").
                            put("question_text", quetxt).
                            put("app_device_id", EventEdgeApplication.APP_DEVICE_ID).
                            put("event_id",EventEdgeApplication.EVENT_ID ).
                            put("device_key", EventEdgeApplication.DEVICE_KEY).
                            put("speakers", sparray).
                            put("udid",DeviceUtil.getUDID(getApplicationContext())).
                            put("source","D");
                    // The request object is sent wrapped in a one-element JSON array, and the
                    // reply is read as an array too.
                    JSONArray array=new JSONArray();
                    array.put(obj);
                    HttpBlockingPostRequest request = new HttpBlockingPostRequest(
                            UrlUtil.EE_BASE_URL + getString(R.string.url_postdata));
                    String response=request.doPost(null,array.toString(),1);

                    // A null or empty reply is treated as a failed post.
                    if(response!=null && response.length()>0){
                        // Only the first element of the reply is examined, and success means its
                        // stat equals "1". optString returns "" when stat is missing, so that case
                        // takes the error branch.
                        JSONArray resarray=new JSONArray(response);
                        JSONObject json=new JSONObject(resarray.getString(0));
                        if(json.optString("stat").equals("1")){
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    stopProgressBar();
                                    showMessage(LiveQuestionActivity.this, R.string.successmsg_que_post);
                                }
                            });

                        }else{
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    stopProgressBar();
                                    showMessage(LiveQuestionActivity.this,R.string.errmsg_que_post);
                                }
                            });
                        }
                    }
                    else{
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                stopProgressBar();
                                showMessage(LiveQuestionActivity.this, R.string.errmsg_que_post);
                            }
                        });
                    }
                } catch (JSONException e) {
                    // A malformed reply also ends in the generic post error, so the progress
                    // dialog is closed on this path too.
                    e.printStackTrace();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            stopProgressBar();
                            showMessage(LiveQuestionActivity.this, R.string.errmsg_que_post);
                        }
                    });
                }
            }
        }).start();
    }

    @Override
    public void onRightActionButton2Click() {
    }

    /**
     * With unsaved text, asks whether to post first. Yes runs doSave and keeps the activity open,
     * the neutral No finishes without posting, and Cancel matches no case, so it only closes the
     * prompt.
     */
    private void onExit(){
        quetxt = editQue.getText().toString();
        if(quetxt!=null && quetxt.length()>0){
            final DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which){
                        case DialogInterface.BUTTON_POSITIVE:
                            doSave();
                            break;

                        case DialogInterface.BUTTON_NEUTRAL:
                            finish();
                            break;
                    }
                }
            };

            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.alert_post_msg)
                    .setPositiveButton(R.string.alert_btn_yes, dialogClickListener)
                    .setNegativeButton(R.string.alert_btn_cancel, dialogClickListener)
                    .setNeutralButton(R.string.alert_btn_no, dialogClickListener).show();


        }else{
            finish();
        }

    }

    /**
     * Back is consumed and routed through onExit so a draft is not dropped unasked. Every other
     * key returns false without calling super.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isConsumed=false;
        switch(keyCode){
            case KeyEvent.KEYCODE_BACK:
                onExit();

                isConsumed=true;
                break;
        }
        return isConsumed;
    }


}
