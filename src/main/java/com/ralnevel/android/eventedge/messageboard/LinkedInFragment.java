/*
 * Logs a user into LinkedIn through an OAuth dialog and posts text shares to their profile.
 * doLogin opens LinkedinDialog, and when that dialog hands back an OAuth verifier, GetVerify swaps
 * it for an access token on a background thread, stores the token and secret through CommonUtil,
 * fetches the current user's profile and reports the outcome to the hosting activity. share keeps
 * the text and either posts it with PostOnLinkedIn, which signs an XML request with the stored
 * token, or starts login. init, run from onActivityCreated, must come first, since it sets factory
 * and callback.
 */
package com.ralnevel.android.eventedge.messageboard;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;

import com.google.code.linkedinapi.client.LinkedInApiClient;
import com.google.code.linkedinapi.client.LinkedInApiClientFactory;
import com.google.code.linkedinapi.client.oauth.LinkedInAccessToken;
import com.google.code.linkedinapi.schema.Person;
import com.ralnevel.android.eventedge.LinkedinDialog;
import com.ralnevel.android.eventedge.util.CommonUtil;
import com.ralnevel.android.eventedge.util.Constants;
import com.ralnevel.android.eventedge.world_food2017.R;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class LinkedInFragment extends Fragment {

    /**
     * Implemented by the hosting activity; a failed or cancelled login arrives as success false
     * with an empty id.
     */
    public interface LinkedInLoginCallback {
        public void onLinkedInLogin(boolean success, String id);
    }

    public static final String TAG = "LinkedInFragment";

    private LinkedInApiClientFactory factory;
    private LinkedInAccessToken accessToken = null;
    private LinkedInApiClient client;

    public static final String OAUTH_CALLBACK_HOST = "litestcalback";
    private LinkedInLoginCallback callback;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        init();
    }

    private void init() {

        factory = LinkedInApiClientFactory.newInstance(Constants.LinkedIn.LINKEDIN_CONSUMER_KEY,
                Constants.LinkedIn.LINKEDIN_CONSUMER_SECRET);
        // The hosting activity must implement LinkedInLoginCallback, or this cast throws
        // ClassCastException when the fragment is attached.
        callback = (LinkedInLoginCallback) getActivity();
    }

    /**
     * Method to initiate the login process, it will open the linked in login
     * dialog, and perform required linked in operations to get the connected
     * user information.
     */
    public void doLogin() {

        // When the login flag is already set, nothing is shown and no callback fires.
        if (!CommonUtil.isLinkedInLogin()) {
            ProgressDialog dialog = createProgressDialog();

            LinkedinDialog d = new LinkedinDialog(getActivity(), dialog);
            // Back dismisses the dialog and reports failure; because onKey returns true for every
            // key, the dialog's default key handling is skipped for all keys.
            d.setOnKeyListener(new DialogInterface.OnKeyListener() { // for
                        // back
                        // button
                        public boolean onKey(DialogInterface dialog,
                                             int keyCode, KeyEvent event) {

                            if (keyCode == KeyEvent.KEYCODE_BACK) {
                                dialog.dismiss();
                                callback.onLinkedInLogin(false, "");

                            }
                            return true;
                        }
                    });
            d.show();

            // set call back listener to get oauth_verifier value
            d.setVerifierListener(verifyListener);
            dialog.show();
        }
    }

    private ProgressDialog createProgressDialog() {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setMessage(getString(R.string.insta_loading));
        dialog.setCancelable(true);
        return dialog;
    }

    private LinkedinDialog.OnVerifyListener verifyListener = new LinkedinDialog.OnVerifyListener() {

        public void onVerify(String verifier) {
            try {
                Log.i("LinkedinSample", "verifier received");
                new GetVerify().execute(verifier);

            } catch (Exception e) {
                Log.i("LinkedinSample", "error to get verifier");
                e.printStackTrace();
            }
        }
    };

    private class GetVerify extends AsyncTask<String, Void, Person> {

        @Override
        protected Person doInBackground(String... params) {

            try {
            // A null or empty verifier returns null without contacting LinkedIn, which
            // onPostExecute reports as a failed login.
            if (params[0] != null && params[0].length() > 0) {
                accessToken = LinkedinDialog.oAuthService.getOAuthAccessToken(
                        LinkedinDialog.liToken, params[0]);

                // set access token
                LinkedinDialog.factory.createLinkedInApiClient(accessToken);

                // get linked in api client
                client = factory.createLinkedInApiClient(LinkedinDialog.ApiClient.class, accessToken);

                // The token is stored before the profile request, so it is kept even if that
                // request then fails; PostOnLinkedIn reads it back from CommonUtil.
                CommonUtil.saveLinkedInTokenAndSecret(accessToken.getToken(), accessToken.getTokenSecret());

                return client.getProfileForCurrentUser();

            } else {
                return null;

            }
            } catch (Exception e) {
                // Any failure in the token exchange or profile fetch ends as null, which is the
                // failed-login callback.
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(Person result) {
            super.onPostExecute(result);

            if (result != null) {
                // The login flag is set only after a profile was fetched, so later share calls
                // post directly instead of logging in.
                CommonUtil.saveIsLinkedInLogin(true);
                callback.onLinkedInLogin(true, result.getId());

            } else {
                callback.onLinkedInLogin(false, "");
            }

        }
    }

    private class PostOnLinkedIn extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                accessToken = CommonUtil.getLinkedInAccessToken();

                OAuthConsumer consumer = new CommonsHttpOAuthConsumer(Constants.LinkedIn.LINKEDIN_CONSUMER_KEY, Constants.LinkedIn.LINKEDIN_CONSUMER_SECRET);
                // The consumer signs with the stored token rather than the field, so posting works
                // after a restart as long as CommonUtil still holds the token.
                consumer.setTokenWithSecret(accessToken.getToken(), accessToken.getTokenSecret());
                DefaultHttpClient httpclient = new DefaultHttpClient();
                HttpPost post = new HttpPost(LinkedinDialog.serviceUrl() + "v1/people/~/shares");

                try {
                    // A signing failure returns false before anything is sent.
                    consumer.sign(post);
                } catch (OAuthMessageSignerException e) {
                    e.printStackTrace();
                    return false;
                } catch (OAuthExpectationFailedException e) {
                    e.printStackTrace();
                    return false;
                } catch (OAuthCommunicationException e) {
                    e.printStackTrace();
                    return false;
                }

                post.setHeader("content-type", "text/XML");
                StringEntity entity;
                // the shared text is escaped so it cannot break the XML body
                String myEntity = "<share>" + "<comment>" + TextUtils.htmlEncode(textToShare) + "</comment>" + "<visibility><code>anyone</code></visibility>" + "</share>";
                try {
                    entity = new StringEntity(myEntity);
                    post.setEntity(entity);
                    // execute completing counts as success whatever HTTP status LinkedIn returns,
                    // since the response is not inspected.
                    httpclient.execute(post);
                    return true;

                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    // The finally block shuts the client down on every path, including after
                    // return true.
                    httpclient.getConnectionManager().shutdown();
                }

            } catch (Exception e) {

                e.printStackTrace();
            }

            // Reached whenever a network, encoding or other exception was caught and logged.
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // The outcome is only logged; the hosting activity gets no callback for a share.
            if (result) {
                Log.d(TAG, " Linkedin Shared sucessfully");
            } else {
                Log.d(TAG, " Linkedin Sharing Failed");
            }
        }
    }

    /**
     * Set by share before PostOnLinkedIn starts and read on its background thread when the XML
     * body is built.
     */
    private String textToShare;

    /**
     * Shares the given text on linked in if the current user is logged in,
     * otherwise starts the login process.
     *
     * @param text text to share
     */
    public void share(String text) {

        this.textToShare = text;
        if (CommonUtil.isLinkedInLogin()) {

            // Null or empty text is skipped without notice; the check ignores case, but only the
            // empty string matches.
            if (this.textToShare != null && !this.textToShare.equalsIgnoreCase("")) {
                new PostOnLinkedIn().execute();
            }

        } else {
            // The text stays in textToShare, but GetVerify does not post it after login, so it
            // goes out only on a later share call.
            doLogin();
        }
    }
}
