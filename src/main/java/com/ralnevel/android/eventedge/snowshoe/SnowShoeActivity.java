/*
 * Waits for a five-finger touch, records the five contact coordinates and sends them in a signed
 * GET request to the event server, which answers with the stamp pressed onto the screen.
 * VerifyStamp runs goOnline off the main thread, then onStampResult parses the JSON reply and
 * picks one path from the launch extras: scan-only mode returns the stamp serial to the caller,
 * ShowShoeRegister registers the stamp, and ConnectViaSnowshoe otherwise connects the user to
 * another profile. The static xPoints and yPoints lists carry the coordinates from the touch
 * handler to the background request. stampBeingChecked stops a second check from starting until
 * the current one ends. notifyColor flashes the main layout green or red to show each outcome.
 */
package com.ralnevel.android.eventedge.snowshoe;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.dispatcher.QueueDAO;
import com.ralnevel.android.eventedge.errors.ErrorsDAO;
import com.ralnevel.android.eventedge.profiles.ProfileDetailActivity;
import com.ralnevel.android.eventedge.social.AccountsAPI;
import com.ralnevel.android.eventedge.social.NotificationDAO;
import com.ralnevel.android.eventedge.social.ProfileDAO;
import com.ralnevel.android.eventedge.util.CommonUtil;
import com.ralnevel.android.eventedge.util.Constants;
import com.ralnevel.android.eventedge.util.EventSettings;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.eventedge.world_food2017.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.LinkedList;
import java.util.List;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class SnowShoeActivity extends BaseActivity {

    /**
     * Key under which the stamp serial is handed back to the caller in scan-only mode.
     */
    public static final String EXTRA_DATA = "extra_data";

    /**
     * Launch extra. When true, the activity only reads a stamp and returns its serial, and neither
     * registers nor connects.
     */
    public static final String ARG_SCAN_ONLY = "arg_scan_only";

    /**
     * Launch extra choosing the register path over the connect path. It has no effect when
     * ARG_SCAN_ONLY is set, because onStampResult tests scanOnly first.
     */
    public static String IS_NEW_REGISTER = "IsNewRegister";
    /**
     * Default OAuth consumer key and secret. onCreate replaces each of them with the event setting
     * whenever that setting is non-empty.
     */
    public String YOUR_APP_KEY = "YOUR_SNOWSHOE_APP_KEY";
    public String YOUR_APP_SECRET = "YOUR_SNOWSHOE_APP_SECRET";

    /**
     * Static, so every instance shares them. onTouchEvent fills them and goOnline reads them on
     * the background thread; index i of xPoints pairs with index i of yPoints.
     */
    private static List<Float> xPoints = new LinkedList<>();
    private static List<Float> yPoints = new LinkedList<>();

    private View view;
	/**
	 * Body of the last verification response. goOnline sets it and onStampResult parses it as
	 * JSON.
	 */
	private String stampResult = "none";
    private boolean isNewRegiser = false;
	/**
	 * Set when a five-finger move is accepted and cleared only in VerifyStamp.onPostExecute, so
	 * overlapping verification requests are not started.
	 */
	private boolean stampBeingChecked;
    private boolean scanOnly;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        view = inflater.inflate(R.layout.snowshoe, getMiddleContent());
        View mainLayout = view.findViewById(R.id.mainLayout);
        mainLayout.setBackgroundColor(EventEdgeApplication.graphicsVO.getTop_gradient_color());
        setModuleName(R.string.snowshoe_title);
        setHomeButton();
        setBackButton();

        // Without extras both flags stay false, which leads onStampResult to the connect path.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            isNewRegiser = getIntent().getBooleanExtra(IS_NEW_REGISTER, false);
            scanOnly = extras.getBoolean(ARG_SCAN_ONLY, false);
        }

        // Per-event credentials from the settings override the field defaults; an empty or missing
        // setting keeps the default.
        String appKey = EventSettings.getString(Constants.SNOWSHOW_APP_KEY, EventEdgeApplication.EVENT_ID);
        if (!TextUtils.isEmpty(appKey)) {
            YOUR_APP_KEY = appKey;
        }
        String appSecret = EventSettings.getString(Constants.SNOWSHOW_APP_SCRET_KEY, EventEdgeApplication.EVENT_ID);
        if (!TextUtils.isEmpty(appSecret)) {
            YOUR_APP_SECRET = appSecret;
        }

        TextView txtSnowShoeMessage = (TextView) findViewById(R.id.snowshoeMsg);
        // A theme flag of 1 gives white text; any other value gives black.
        if (EventEdgeApplication.graphicsVO.getTextColorTheme() == 1) {
            txtSnowShoeMessage.setTextColor(Color.WHITE);
        } else {
            txtSnowShoeMessage.setTextColor(Color.BLACK);
        }
        // Scan-only mode also renames the screen and shows the redeem prompt. The other modes keep
        // the title set above and only choose between the register and connect messages.
        if (scanOnly) {
            setModuleName(getString(R.string.scan_via_snow_shoe));
            txtSnowShoeMessage.setText(R.string.snowshoe_msg_redeem_point);
        } else {
            txtSnowShoeMessage.setText(isNewRegiser ? R.string.snowshoe_msg_register_new : R.string.snowshoe_msg_connect);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        // Only a move with exactly five pointers, made while no check is running, starts a
        // verification. A four-finger move, or any move during a pending check, is ignored, but
        // every event is still consumed because the method returns true.
        if (action == MotionEvent.ACTION_MOVE && event.getPointerCount() == 5 && !stampBeingChecked) {
            // The flag is raised before the task starts, so further move events from the same
            // touch cannot launch a second request.
            stampBeingChecked  = true;
            stampResult = "waiting";
            // Cleared first so that each list holds exactly the five points of this event, in
            // pointer index order 0 to 4.
            xPoints.clear();
            yPoints.clear();
            xPoints.add(event.getX(0));
            xPoints.add(event.getX(1));
            xPoints.add(event.getX(2));
            xPoints.add(event.getX(3));
            xPoints.add(event.getX(4));
            yPoints.add(event.getY(0));
            yPoints.add(event.getY(1));
            yPoints.add(event.getY(2));
            yPoints.add(event.getY(3));
            yPoints.add(event.getY(4));
            new VerifyStamp().execute();
        }

        return true;
    }

    @Override
    public void onLeftActionButton1Click() { }

    @Override
    public void onLeftActionButton2Click() { }

    @Override
    public void onRightActionButton1Click() { }

    @Override
    public void onRightActionButton2Click() { }

    /**
     * Runs on VerifyStamp's background thread. It builds the query from the stored points, signs
     * it, sends it and stores the whole body in stampResult. It returns true only after the body
     * has been read; an IOException returns false, which makes VerifyStamp show the no-network
     * toast.
     */
    private boolean goOnline() {

        StringBuilder sb = new StringBuilder();

        HttpClient client = new DefaultHttpClient();
        HttpGet request;

        try {
            StringBuilder query = new StringBuilder();
            // Each coordinate is turned into text and URL-encoded as x1 to x5, then y1 to y5. For
            // example, a first x of 120.5 is sent as x1=120.5.
            query.append(UrlUtil.EE_BASE_URL + getString(R.string.snowshoe_stamp_path));
            query.append("&x1=");
            query.append(URLEncoder.encode(""+xPoints.get(0), "UTF-8"));
            query.append("&x2=");
            query.append(URLEncoder.encode(""+xPoints.get(1), "UTF-8"));
            query.append("&x3=");
            query.append(URLEncoder.encode(""+xPoints.get(2), "UTF-8"));
            query.append("&x4=");
            query.append(URLEncoder.encode(""+xPoints.get(3), "UTF-8"));
            query.append("&x5=");
            query.append(URLEncoder.encode(""+xPoints.get(4), "UTF-8"));
            query.append("&y1=");
            query.append(URLEncoder.encode(""+yPoints.get(0), "UTF-8"));
            query.append("&y2=");
            query.append(URLEncoder.encode(""+yPoints.get(1), "UTF-8"));
            query.append("&y3=");
            query.append(URLEncoder.encode(""+yPoints.get(2), "UTF-8"));
            query.append("&y4=");
            query.append(URLEncoder.encode(""+yPoints.get(3), "UTF-8"));
            query.append("&y5=");
            query.append(URLEncoder.encode(""+yPoints.get(4), "UTF-8"));

            Log.i("query", query.toString());
            request = new HttpGet(query.toString());

            // Signs with the app key and secret and an empty token pair. A signing exception is
            // only printed, and the request is then sent without a signature.
            OAuthConsumer consumer = new CommonsHttpOAuthConsumer(YOUR_APP_KEY, YOUR_APP_SECRET);
            consumer.setTokenWithSecret("", "");

            try {
                consumer.sign(request);
            } catch (OAuthMessageSignerException e) {
                e.printStackTrace();
            } catch (OAuthExpectationFailedException e) {
                e.printStackTrace();
            } catch (OAuthCommunicationException e) {
                e.printStackTrace();
            }

            HttpResponse response = client.execute(request);

            HttpEntity entity = response.getEntity();

            InputStream is = entity.getContent();
            // Lines are joined with their line breaks dropped. The body is parsed later as JSON,
            // where line breaks carry no meaning.
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));

            String line;

            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            reader.close();

            stampResult = sb.toString();

            return true;

        } catch(IOException e){
            e.printStackTrace();
        } finally {
            // Runs on success and on failure, so the client's connections are released either way.
            client.getConnectionManager().shutdown();
        }

        return false;
    }

    /**
     * Called on the main thread once goOnline succeeds. A reply with an "error" key shows a
     * message and a red flash that fades back. Otherwise the serial under "stamp" is sent to one
     * of three paths, checked in order: scanOnly, isNewRegiser, then connect.
     */
    public void onStampResult() {
        if (EventEdgeApplication.isInDebug) {
            Log.d("result", "result is " + stampResult);
        }
        try {
            JSONObject responseObj = new JSONObject(stampResult);
            if (responseObj.has("error")) {
                // Looks up the local message for code 2018, passing the server's "message" along.
                // No snackbar is shown when the lookup returns an empty string.
                String errorMessage = ErrorsDAO.getErrorMessage(this, 2018, responseObj.optString("message"));
                if (!TextUtils.isEmpty(errorMessage)) {
                    CommonUtil.showSnackbar(this, view, errorMessage);
                }
                notifyColor(R.color.snowshoe_background_red, true);
            } else {
                JSONObject stamp = responseObj.optJSONObject("stamp");
                // optString gives an empty string when "serial" is absent, and that empty value is
                // passed on to the chosen path.
                String stampName = stamp.optString("serial");
                if (EventEdgeApplication.isInDebug) {
                    Log.d("result", "~~~~~~~~~~~~~~~~>>> stampName is " + stampName);
                }
                // Green flash with no fade back, the serial set as the result, and a finish 500 ms
                // later so the flash can be seen first.
                if (scanOnly) {
                    notifyColor(R.color.snowshoe_background_green, false);
                    Intent resultData = new Intent();
                    resultData.putExtra(EXTRA_DATA, stampName);
                    setResult(Activity.RESULT_OK, resultData);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    }, 500);
                } else if (isNewRegiser) {
                    ShowShoeRegister registerTask = new SnowShoeActivity.ShowShoeRegister();
                    registerTask.execute(stampName);
                } else {
                    // Passes the serial together with the code type "S"; ConnectViaSnowshoe hands
                    // both to AccountsAPI.connectViaCode.
                    new SnowShoeActivity.ConnectViaSnowshoe().execute(stampName, "S");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Background step calls connectViaCode with the serial, the code type and the user's own
     * profile id. Code 2053 yields the other profile's id; code -1 puts the same request in the
     * dispatch queue. The main-thread step then reports the outcome from the same code.
     */
    private class ConnectViaSnowshoe extends AsyncTask<String, Void, JSONObject> {

        private String friendId = null;
        /**
         * Non-cancelable, so the user cannot leave while the connection request is running.
         */
        private ProgressDialog dialog = null;

        ConnectViaSnowshoe() {
            dialog = new ProgressDialog(SnowShoeActivity.this);
        }

        @Override
        protected void onPreExecute() {
            dialog.setMessage(getString(R.string.snowshoe_creating_profile_connection));
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            JSONObject response = AccountsAPI.connectViaCode(params[0], params[1], EventEdgeApplication.PROFILE_ID);
            // optInt gives 0 when "code" is missing, so such a reply takes the error branch in
            // onPostExecute.
            int code = response.optInt("code");
            if (code == 2053) {
                friendId = ProfileDAO.parseQrConnectResponse(response);
            } else if (code == -1) {
                // The request is rebuilt from the same arguments so the queue can send it again
                // under the "acnt_my_connections" and "connectionRequest" keys.
                JSONObject request = com.ralnevel.android.eventedge.social.AccountsAPI.getConnectViaCodeRequest(
                        params[0], params[1], EventEdgeApplication.PROFILE_ID);
                QueueDAO.addToQueue(request, "acnt_my_connections", "connectionRequest");
            }
            return response;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);
            try {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                int code = result.optInt("code");
                // Code -1 was queued in the background, so the user is told it will happen later
                // and the screen closes with no colour flash.
                if (code == -1) {
                    CommonUtil.showToast(SnowShoeActivity.this, getString(R.string.profile_connection_swap_later));
                    finish();
                } else if (code == 2053) {
                    notifyColor(R.color.snowshoe_background_green, true);
                    // A non-empty stored message for 2053 has its ##attendee_name## token replaced
                    // by the friend's name. An empty message falls back to the success string
                    // resource.
                    String message = ErrorsDAO.getErrorMessage(SnowShoeActivity.this, String.valueOf(code), null);
                    if (!TextUtils.isEmpty(message)) {
                        message = message.replace("##attendee_name##", String.valueOf(ProfileDAO.getName(friendId)));
                    } else {
                        message = getString(R.string.profile_connection_swap_success, ProfileDAO.getName(friendId));
                    }
                    CommonUtil.showToast(SnowShoeActivity.this, message);
                    SnowShoeActivity.this.setResult(Activity.RESULT_OK);

                    // The profile opens only when a friend id was parsed. The activity finishes
                    // either way, with RESULT_OK already set.
                    if (!TextUtils.isEmpty(friendId)) {
                        NotificationDAO.changeNotificationVisibility(friendId, "1");
                        startActivity(ProfileDetailActivity.getIntent(SnowShoeActivity.this, friendId));
                    }

                    finish();
                } else {
                    // Any other code gives a red flash that fades back and an error snackbar built
                    // from the reply, leaving the screen open for another stamp.
                    notifyColor(R.color.snowshoe_background_red, true);
                    ErrorsDAO.showSnackbarError(SnowShoeActivity.this, view, result);
                }
            } catch (Exception e) {
                // Any exception while updating the UI is only printed, and the activity stays
                // open.
                e.printStackTrace();
            }
        }
    }

    /**
     * Registers the stamp serial under the current account. Code 2021 gives a green flash, a toast
     * from the reply and a finish after 500 ms. Any other code gives a red flash that fades back
     * and an error snackbar, and the screen stays open.
     */
    private class ShowShoeRegister extends AsyncTask<String, Void, JSONObject> {

        private ProgressDialog dialog = null;

        ShowShoeRegister() {
            dialog = new ProgressDialog(SnowShoeActivity.this);
        }

        @Override
        protected void onPreExecute() {
            dialog.setMessage(getString(R.string.snowshoe_registering_stamp));
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            return AccountsAPI.registerSnowShoe(params[0]);
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            // optInt gives 0 when "code" is missing, which takes the failure branch.
            int code = result.optInt("code");
            if (code == 2021) {
                notifyColor(R.color.snowshoe_background_green, false);
                ErrorsDAO.showToastError(SnowShoeActivity.this, result);
                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                }, 500);
            } else {
                notifyColor(R.color.snowshoe_background_red, true);
                ErrorsDAO.showSnackbarError(SnowShoeActivity.this, view, result);
            }
        }
    }

    /**
     * Shows a blocking progress dialog, runs goOnline off the main thread, then either parses the
     * reply through onStampResult or shows a no-network toast.
     */
    private class VerifyStamp extends AsyncTask<Void, Void, Boolean> {

        private ProgressDialog dialog;

        VerifyStamp() {
            dialog = new ProgressDialog(SnowShoeActivity.this);
        }

        @Override
        protected void onPreExecute() {
            dialog.setMessage(getString(R.string.snowshoe_verifying_stamp));
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return goOnline();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            try {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                // A true result means a body was read. Whether the stamp was recognized is decided
                // only in onStampResult.
                if (result) {
                    onStampResult();
                } else {
                    Toast internetError = Toast.makeText(SnowShoeActivity.this,
                            getString(com.android.volley.R.string.no_network_connection_toast),
                            Toast.LENGTH_SHORT);
                    internetError.show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Runs after success, failure or an exception, so a later five-finger touch can
                // always start a new check.
                stampBeingChecked = false;
            }
        }
    }

    /**
     * Cross-fades the main layout from its current background to the given colour over 400 ms.
     * With revert, a second fade starts 500 ms later toward the theme's top gradient colour. For
     * example, an error reaches red at 400 ms, holds for about 100 ms, and is back to the theme
     * colour by 900 ms.
     */
    private void notifyColor(int colorRes, final boolean revert) {
        final View view = findViewById(R.id.mainLayout);
        Drawable[] layers = new Drawable[2];
        // The current background is the first layer, so the fade starts from what is showing,
        // including an earlier flash.
        layers[0] = view.getBackground();
        layers[1] = new ColorDrawable(ContextCompat.getColor(this, colorRes));
        TransitionDrawable transitionDrawable = new TransitionDrawable(layers);
        // The transition drawable is attached to the view only on API 17 and above;
        // startTransition is called on it in every case.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            ViewCompat.setBackground(view, transitionDrawable);
        }
        transitionDrawable.startTransition(400);
        if (revert) {
            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Drawable[] layers = new Drawable[2];
                    // The background is read again when the task runs. At that point it is the
                    // transition drawable set above, so the fade back starts from the flashed
                    // colour.
                    layers[0] = view.getBackground();
                    layers[1] = new ColorDrawable(EventEdgeApplication.graphicsVO.getTop_gradient_color());
                    TransitionDrawable transitionDrawable = new TransitionDrawable(layers);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        ViewCompat.setBackground(view, transitionDrawable);
                    }
                    transitionDrawable.startTransition(400);
                }
            }, 500);
        }
    }
}
