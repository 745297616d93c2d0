/*
 * Handles Facebook login and posting for the host activity. doLogin starts a login with read
 * permission, and the login callback then asks for publish permission. postPhoto and
 * postStatusUpdate share at once when publish permission is present. Otherwise they store the
 * content and set pendingPublish, so the login callback finishes the post once permission arrives.
 * Outcomes reach the activity through FacebookLoginCallback when it implements that interface.
 * onActivityCreated must run before any login, because it initializes the SDK and creates the
 * callbackManager that onActivityResult forwards to.
 */
package com.ralnevel.android.eventedge.messageboard;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.ShareApi;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.ralnevel.android.eventedge.util.CommonUtil;
import com.ralnevel.android.storage.SharedPreferenceUtil;

import java.util.Arrays;
import java.util.List;

public class FacebookSocialFragment extends Fragment {

    public static final String TAG = "fb_social";
    /**
     * Checked by name in hasPublishPermission and against the recently denied permissions after
     * login.
     */
    private static final List<String> PERMISSION_PUBLISH = Arrays.asList("publish_actions");
    private static final List<String> PERMISSION_READ = Arrays.asList("public_profile");
    private CallbackManager callbackManager;

    /**
     * Set while a post waits for login; shareMessage and shareBitmap hold the content to post when
     * it resumes.
     */
    private boolean pendingPublish = false;
    private String shareMessage;
    private Bitmap shareBitmap;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returns the default view, so the fragment has no UI of its own and serves only for
        // callbacks and activity results.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    private FacebookLoginCallback listner;

    public interface FacebookLoginCallback {
        public void onFacebookLogin(boolean status);

        public void onFacebookPostComplete(boolean status);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getActivity() instanceof FacebookLoginCallback) {
            listner = (FacebookLoginCallback) getActivity();
        }
        FacebookSdk.sdkInitialize(getActivity().getApplicationContext());
        callbackManager = CallbackManager.Factory.create();

        // Success without publish permission means the read step just finished. If the user denied
        // publish, failure is reported, including a post failure when a post was waiting.
        // Otherwise publish permission is requested, and that login re-enters this callback.
        // Success with the permission resumes a pending post or reports login.
        LoginManager.getInstance().registerCallback(
                callbackManager,
                new FacebookCallback<LoginResult>() {

                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        if (loginResult != null) {
                            if (!hasPublishPermission()) {
                                if (loginResult.getRecentlyDeniedPermissions().contains("publish_actions")) {
                                    // Read before clearing so the post-failure callback still
                                    // fires for a post that was waiting.
                                    boolean wasPending = pendingPublish;
                                    pendingPublish = false;
                                    if (listner != null) {
                                        listner.onFacebookLogin(false);
                                        if (wasPending) {
                                            listner.onFacebookPostComplete(false);
                                        }
                                    }
                                } else {
                                    // Second login round; its outcome comes back through this same
                                    // onSuccess.
                                    LoginManager.getInstance().logInWithPublishPermissions(getActivity(), PERMISSION_PUBLISH);
                                }
                            } else if (pendingPublish) {
                                pendingPublish = false;
                                postPhoto(shareBitmap, shareMessage);
                            } else if (listner != null) {
                                listner.onFacebookLogin(true);
                            }
                        }
                    }

                    @Override
                    public void onCancel() {
                        if (listner != null) {
                            listner.onFacebookLogin(false);
                        }
                    }

                    @Override
                    public void onError(FacebookException error) {
                        if (listner != null) {
                            listner.onFacebookLogin(false);
                        }
                    }
                });
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarding is required for LoginManager to deliver its result to the callback registered
        // above.
        callbackManager.onActivityResult(requestCode, resultCode, data);

    }

    public void doLogin() {
        // Skips login only when publish permission is already held; a logged-in token without it
        // goes through read login again, whose success then escalates to publish.
        if (isLoggedIn() && hasPublishPermission()) {
            if (listner != null) {
                listner.onFacebookLogin(true);
            }
        } else {
            LoginManager.getInstance().logInWithReadPermissions(this, PERMISSION_READ);
        }
    }

    private boolean hasPublishPermission() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        return accessToken != null && accessToken.getPermissions().contains("publish_actions");
    }

    public boolean isLoggedIn() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        return accessToken != null;
    }

    public void postStatusUpdate(String message) {

        // A null bitmap makes postPhoto share empty link content that carries only the message.
        postPhoto(null, message);
    }

    /**
     * Example: when logged out, the content is stored, pendingPublish is set and doLogin runs. The
     * read login leads to the publish login, whose success calls this method again with the stored
     * content, and the share then proceeds.
     */
    public void postPhoto(final Bitmap photo, final String message) {
        shareMessage = message;
        shareBitmap = photo;
        if (!isLoggedIn()) {
            pendingPublish = true;
            doLogin();
        } else if (!hasPublishPermission()) {
            pendingPublish = true;
            doLogin();
        } else {
            ShareApi shareApi;
            if (shareBitmap != null) {
                SharePhoto photoshare = new SharePhoto.Builder().setBitmap(photo).build();
                SharePhotoContent sharePhotoContent = new SharePhotoContent.Builder().addPhoto(photoshare).build();
                shareApi = new ShareApi(sharePhotoContent);
            } else {
                ShareLinkContent shareLinkContent = new ShareLinkContent.Builder().build();
                shareApi = new ShareApi(shareLinkContent);
            }
            // An empty or null message is left off, so a photo can be shared with no caption.
            if (!TextUtils.isEmpty(message)) shareApi.setMessage(message);
            shareApi.share(new FacebookCallback<Sharer.Result>() {
                @Override
                public void onSuccess(Sharer.Result result) {
                    // A null result is only logged; the listener hears nothing in that case.
                    if (result != null) {
                        Log.d("Debug", "Success");
                        if (listner != null) {
                            listner.onFacebookPostComplete(true);
                        }
                    } else {
                        Log.d("Debug", "Failed! LoginResult null");
                    }
                }

                @Override
                public void onCancel() {
                    if (listner != null) {
                        listner.onFacebookPostComplete(false);
                    }
                }

                @Override
                public void onError(FacebookException e) {
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                    if (listner != null) {
                        listner.onFacebookPostComplete(false);
                    }
                }
            });
        }
    }


    /**
     * Besides ending the SDK session, clears the stored login flag and the share-via-Facebook
     * preference, then persists the preferences.
     */
    public void doLogOut() {
        LoginManager.getInstance().logOut();
        CommonUtil.saveIsFacebookLogin(false);
        SharedPreferenceUtil.putValue("share_via_facebook", false);
        SharedPreferenceUtil.save();
    }


}
