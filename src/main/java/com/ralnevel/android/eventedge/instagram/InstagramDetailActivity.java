/*
 * Shows one Instagram media item passed in the launching intent: the user's name and avatar, the
 * large image, the caption, how old the post is, the like count and the comments, and lets a
 * logged-in user like, unlike and comment. Each network call is built as an HTTP request object
 * with a callback and run on this screen's thread pool, and most UI changes from those callbacks
 * are posted through a Handler. imageVO, iSession and justLogIn are shared by all of these paths.
 * imageVO is changed or replaced after a successful call and handed back to the caller as
 * "updatedVO". A non-null iSession means the user may like and comment. Login state is re-read on
 * create and on every resume, and the right action button logs in or out.
 */
package com.ralnevel.android.eventedge.instagram;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.util.CommonUtil;
import com.ralnevel.android.eventedge.world_food2017.R;
import com.ralnevel.android.http.HttpCallback;
import com.ralnevel.android.http.HttpDeleteRequest;
import com.ralnevel.android.http.HttpPostRequest;
import com.ralnevel.android.http.HttpRequest;
import com.ralnevel.android.remotebitmap.RemoteBitmapCallback;
import com.ralnevel.android.remotebitmap.RemoteBitmapDescriptor;
import com.ralnevel.android.remotebitmap.RemoteBitmapHandler;
import com.ralnevel.android.threadpool.ThreadPool;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the bitmap callback for its own RemoteBitmapDescriptors, so finished downloads come back
 * through onImageDownload.
 */
public class InstagramDetailActivity extends BaseActivity implements RemoteBitmapCallback {

    private LinearLayout baseLayout;
    LinearLayout linearLayout;
    ImageView iconImage;
    ImageView largeImage;
    TextView txtTitle;
    TextView txtCaption;
    TextView txtLikes;
    TextView txtTime;
    ProgressBar progressBar;
    TextView txtComments;
    TextView lblComment;
    ImageView imgViewComment;
    ImageButton imgBtnComment;
    ImageView imgBtnLike;
    /**
     * Result code set after a login made on this screen; the caller receives it instead of an
     * updated VO.
     */
    public static int RESULT_REFRESH = 12;
    /**
     * Unit sizes used by instagramDateTime to step the age from milliseconds up to weeks.
     */
    public static int MILI_SECONDS_IN_SECOND = 1000;
    public static int SECONDS_IN_MINUTE = 60;
    public static int MINUTES_IN_HOUR = 60;
    public static int HOUR_IN_DAY = 24;
    public static int DAY_IN_WEEK = 7;
    /**
     * Used to run view and dialog changes from the HTTP callbacks and to defer image binding in
     * setImage.
     */
    private Handler handler;
    /**
     * The media item shown here; it arrives in the intent under "imageVO" and is later changed in
     * place by like and unlike, or replaced after a comment.
     */
    private ImageVO imageVO;
    /**
     * The avatar descriptor uses defaultBitmap for both of its bitmap slots, so the icon shows the
     * patch image until the real one is available.
     */
    private RemoteBitmapDescriptor imageDetailDescriptor;
    /**
     * The large-image descriptor has null bitmap slots, so setImage only shows the large image
     * once a real bitmap is returned.
     */
    private RemoteBitmapDescriptor largeImgDescription;
    private RemoteBitmapHandler imageBitmapHandler;
    private ProgressBar likeProgressbar;
    private ProgressDialog commentProgressDialog;

    private ThreadPool threadPool;
    TextView addComment;
    /**
     * Non-null only while logged in; doLike, removeLike, sendRequestOfComment and the like icon
     * all check it.
     */
    private InstagramSession iSession;
    private InstagramApp mApp;
    private Bitmap defaultBitmap;
    /**
     * Set once a login succeeds here; after that, like and comment results no longer call
     * setResult, so RESULT_REFRESH is kept.
     */
    boolean justLogIn = false;
    private String TAG = "Instagram Detail Activity";

    /**
     * Return Instagram date time
     *
     * @param timestamp time in milliseconds
     * @return elapsed time in the short form (s, m, h, d, w)
     */
    public static String instagramDateTime(long timestamp) {

        String result = "";
        // A timestamp in the future gives a negative diff, which is below 60 and comes out as
        // negative seconds, such as "-5s".
        long diff = System.currentTimeMillis() - timestamp;

        // Every step uses integer division, so each unit is truncated. For example, 5,400,000 ms
        // becomes 5400 s, then 90 m, then 1 h, so the result is "1h".
        diff = diff / MILI_SECONDS_IN_SECOND;

        if (diff < SECONDS_IN_MINUTE) {
            result = diff + "s";
        } else {
            diff = diff / SECONDS_IN_MINUTE;

            if (diff < MINUTES_IN_HOUR) {
                result = diff + "m";
            } else {
                diff = diff / MINUTES_IN_HOUR;

                if (diff < HOUR_IN_DAY) {
                    result = diff + "h";
                } else {

                    diff = diff / HOUR_IN_DAY;

                    if (diff < DAY_IN_WEEK) {
                        result = diff + "d";
                    } else {
                        // Weeks are the largest unit and have no upper limit: 20 days becomes 20 /
                        // 7 = 2, which gives "2w".
                        diff = diff / DAY_IN_WEEK;
                        result = diff + "w";
                    }
                }
            }
        }

        return result;
    }

    /**
     * (non-Javadoc)
     *
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LayoutInflater inflater = LayoutInflater.from(this);
        // The detail layout is inflated into the middle content area supplied by BaseActivity, and
        // the views below are looked up in it.
        View view = inflater.inflate(R.layout.instagram_image_detail, getMiddleContent());
        // A serializable ImageVO must be present under "imageVO"; every method below reads it
        // without a null check.
        imageVO = (ImageVO) getIntent().getSerializableExtra("imageVO");


        imageBitmapHandler = new RemoteBitmapHandler();
        handler = new Handler();
        // All of this screen's HTTP requests (like, unlike, comment and media reload) run on this
        // pool, created with 5.
        threadPool = ThreadPool.getNewIntance(5);
        defaultBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bigimage_patch);
        imageDetailDescriptor = new RemoteBitmapDescriptor(this, this, defaultBitmap, defaultBitmap, false, "intagram");
        largeImgDescription = new RemoteBitmapDescriptor(this, this, null, null, false, "intagram");
        setDetailModuleName();
        setBackButton();

        baseLayout = (LinearLayout) view.findViewById(R.id.mainLayout); // for changing the background
        linearLayout = (LinearLayout) view.findViewById(R.id.linearLayoutLargeImage); // for changing the background
        iconImage = (ImageView) view.findViewById(R.id.iconImage); // to load Small Icon of user
        largeImage = (ImageView) view.findViewById(R.id.largeImage); //to load large Image
        txtCaption = (TextView) view.findViewById(R.id.txtCaption); // To load caption on Large image
        txtLikes = (TextView) view.findViewById(R.id.txtLike); // Like txtView
        txtTime = (TextView) view.findViewById(R.id.txtTime); // Time of image
        txtTitle = (TextView) view.findViewById(R.id.txttitle);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar1);
        txtComments = (TextView) view.findViewById(R.id.txtComment); // to
        // get
        // user
        // comments
        imgViewComment = (ImageView) view.findViewById(R.id.imageViewComment); // parallel
        // comment
        // image
        // for
        // txtCaption
        lblComment = (TextView) view.findViewById(R.id.lblComment); // text
        // for
        // View
        // get
        // ultiple
        // comment
        txtTitle.setText(imageVO.getUserFullName());
        imgBtnComment = (ImageButton) view.findViewById(R.id.imageBtnComment); // to
        // to
        // comment
        // on
        // the
        // image
        imgBtnLike = (ImageView) view.findViewById(R.id.imageViewFav); // To
        // doLike
        // the
        // image
        likeProgressbar = (ProgressBar) view.findViewById(R.id.likeProgressbar); // Progressbar
        // on
        // doLike
        // btn
        commentProgressDialog = new ProgressDialog(this);
        // The dialog cannot be cancelled, so it stays up until one of the comment request paths
        // dismisses it.
        commentProgressDialog.setCancelable(false);

        // Check wether User is login then update the text on like comment and
        // login button
        // on Action bar
        checkLoginStatus();
        imgBtnComment.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clicks are ignored while there is no access token; the comment button is also
                // hidden in that state.
                if (mApp.hasAccessToken()) {
                    displayDialog();
                }
            }
        });
        imgBtnLike.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mApp.hasAccessToken()) {
                    // The like icon acts as a toggle: the current isYouLiked flag decides whether
                    // to send a DELETE or a POST.
                    if (imageVO.isYouLiked()) {
                        removeLike(v);
                    } else {
                        doLike(v);
                    }
                }
            }
        });

        //-- Update the Value of Time
        if (imageVO.getCreated() > 0) {
            txtTime.setText(instagramDateTime(imageVO.getCreated()));

        }

        // To display CAPTION
        if (imageVO.getCaption() != null && imageVO.getCaption().length() > 0) {
            // The user name is shown in bold blue, followed by the caption text in grey, as one
            // HTML string.
            txtCaption.setText(Html.fromHtml("<font color='#457299'> <b>" + imageVO.getUserName()
                    + "</b></font><font color='#616161'>  " + imageVO.getCaption() + "</font>"));
        } else {
            // An empty caption hides both the caption text and the comment icon beside it.
            txtCaption.setVisibility(View.GONE);
            imgViewComment.setVisibility(View.GONE);
        }

        // The "view comments" label appears only when the item reports at least one comment.
        if (imageVO.getComments() > 0) {
            lblComment.setVisibility(View.VISIBLE);
        } else {
            lblComment.setVisibility(View.GONE);
        }
        // Binds the images last, after every view field has been assigned, because setImage's
        // posted runnable uses them.
        setImage();
    }

    /**
     * Update Like Status.
     */

    private void updateLikeStatus() {

        // The text is the raw count plus " like(s)", for example "3 like(s)".
        txtLikes.setText(imageVO.getLikes() + " like(s)");

        // With no session, the plain icon is shown whatever isYouLiked says; otherwise a red icon
        // means the user already likes the item.
        if (iSession == null) {
            imgBtnLike.setImageResource(R.drawable.favorite_icon);
        } else if (imageVO.isYouLiked()) {
            imgBtnLike.setImageResource(R.drawable.red_favorite_icon_up);
        } else {
            imgBtnLike.setImageResource(R.drawable.favorite_icon_up);
        }

    }

    public void updateComment() {
        // Comment data is held as a JSON array string. If it is null or empty, txtComments and the
        // comment button are left unchanged.
        if (imageVO.getCommnetData() != null && !imageVO.getCommnetData().equals("")) {
            try {
                JSONArray jsonArray = new JSONArray(imageVO.getCommnetData());
                StringBuffer buffer = new StringBuffer();
                for (int i = 0; i < jsonArray.length(); ++i) {
                    JSONObject commentInfo = jsonArray.optJSONObject(i);
                    // The author is taken from each entry's "from" object; an entry without one
                    // shows only its text.
                    JSONObject obj = commentInfo.optJSONObject("from");
                    if (obj != null) {
                        buffer.append("<font color='#457299'><b>"+obj.optString("username")+"</b></font> ");
                    }
                    // Each comment is written as grey text followed by two line breaks, so entries
                    // are separated by a blank line in the rendered HTML.
                    buffer.append("<font color='#616161'> "+commentInfo.optString("text")+"</font> <br><br>");
                }

                txtComments.setText(Html.fromHtml(buffer.toString().trim()));

                // The comment button's visibility is only updated here when there is comment data
                // that parses.
                if (iSession == null) {
                    imgBtnComment.setVisibility(View.GONE);
                } else {
                    imgBtnComment.setVisibility(View.VISIBLE);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Posts the comment from addComment, then reloads the media item so the new comment list can
     * be shown. This needs displayDialog to have set addComment first.
     */
    public void sendRequestOfComment() {

        if (iSession != null) {

            // POST
            // /media/{media-id}/comments/?text={your-comment}&access_token=ACCESS-TOKEN
            String mediaId = imageVO.getId();

            HashMap<String, String> params = new HashMap<String, String>(2);
            params.put("access_token", iSession.getAccessToken());
            // Empty text is left out of the parameters, so in that case the request carries only
            // the access token.
            if (!TextUtils.isEmpty(addComment.getText()))
                params.put("text", addComment.getText().toString());
            String url = InstagramApp.getApiUrl() + "media/" + mediaId + "/comments";
            // The comment button stays hidden while the request runs and is shown again only after
            // the reload succeeds.
            imgBtnComment.setVisibility(View.GONE);
            commentProgressDialog.setMessage(getString(R.string.insta_posting_comment));
            commentProgressDialog.show();
            // Action code 1 marks the comment POST; the reload below uses 2.
            HttpPostRequest postRequest = new HttpPostRequest(url, params, 1, new HttpCallback() {

                @Override
                public void onResponse(String response, int action) {

                    // A null response is treated as no connection: the dialog is dismissed and a
                    // toast is shown.
                    if (response == null) {
                        dismissProgess();
                        CommonUtil.showToast(InstagramDetailActivity.this, getString(R.string.err_msg_no_internet));
                    } else {
                        // We have received the response, parse it
                        int code = 0;
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            JSONObject meta = jsonObject.getJSONObject("meta");
                            code = meta.optInt("code");
                        } catch (JSONException e) {
                            // If parsing fails, code stays 0, so the else branch below also runs
                            // and dismisses the dialog.
                            dismissProgess();
                            e.printStackTrace();
                        }
                        // We update the VO with new data.
                        if (code == 200) {

                            HashMap<String, String> params = new HashMap<String, String>(1);
                            params.put("access_token", iSession.getAccessToken());

                            String url = InstagramApp.getApiUrl() + "media/" + imageVO.getId();
                            HttpRequest mediaRequest = new HttpRequest(url, params, 2, new HttpCallback() {
                                @Override
                                public void onResponse(String response, int action) {

                                    if (response == null) {
                                        dismissProgess();
                                        CommonUtil.showToast(InstagramDetailActivity.this, getString(R.string.err_msg_no_internet));
                                    } else {

                                        try {

                                            JSONObject jsonObject = new JSONObject(response);
                                            JSONObject meta = jsonObject.getJSONObject("meta");
                                            int code = meta.optInt("code");
                                            // For any code other than 200 the dialog is closed and
                                            // the comment button stays hidden.
                                            if (code != 200) {
                                                dismissProgess();
                                            }

                                            if (code == 200) {
                                                JSONObject data = jsonObject.getJSONObject("data");
                                                // The reloaded JSON replaces imageVO, and it is
                                                // returned to the caller unless a login happened on
                                                // this screen.
                                                if (data != null && data.length() > 0) {
                                                    imageVO = new ImageVO(data);
                                                    if (!InstagramDetailActivity.this.justLogIn) {
                                                        Intent intent = new Intent();
                                                        intent.putExtra("updatedVO", imageVO);
                                                        InstagramDetailActivity.this.setResult(Activity.RESULT_OK, intent);
                                                    }
                                                }
                                                // Comments are rebuilt from the new imageVO on the
                                                // handler, where the button is shown again and the
                                                // dialog is closed.
                                                handler.post(new Runnable() {

                                                    @Override
                                                    public void run() {

                                                        updateComment();
                                                        imgBtnComment.setVisibility(View.VISIBLE);
                                                        commentProgressDialog.setMessage(getString(R.string.insta_comment_send));
                                                        commentProgressDialog.dismiss();

                                                    }
                                                });

                                            }

                                        } catch (JSONException e) {
                                            dismissProgess();
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            });

                            threadPool.execute(mediaRequest);
                        } else {
                            dismissProgess();
                        }
                    }
                }
            });

            threadPool.execute(postRequest);
        } else {
            CommonUtil.showToast(InstagramDetailActivity.this, getString(R.string.insta_login_requied));
        }
    }

    /**
     * Posts the dismissal through the handler, so it can be called from any of the HTTP callbacks.
     */
    public void dismissProgess() {
        handler.post(new Runnable() {

            @Override
            public void run() {
                commentProgressDialog.dismiss();
            }
        });
    }

    /**
     * Sends DELETE media/{id}/likes and, on a meta code of 200, clears isYouLiked and lowers the
     * count by one, for example from 10 to 9.
     */
    public void removeLike(View view) {

        if (iSession != null) {

            // DELETE /media/{media-id}/likes
            String mediaId = imageVO.getId();

            HashMap<String, String> params = new HashMap<String, String>(1);
            params.put("access_token", iSession.getAccessToken());

            String url = InstagramApp.getApiUrl() + "media/" + mediaId + "/likes";
            // The like icon is swapped for a spinner during the request; the first posted runnable
            // swaps them back for every response, including null.
            imgBtnLike.setVisibility(View.GONE);
            likeProgressbar.setVisibility(View.VISIBLE);

            // We will DELETE the like of the photo.
            HttpDeleteRequest deleteRequest = new HttpDeleteRequest(url, params, 0, new HttpCallback() {
                @Override
                public void onResponse(String response, int action) {

                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            imgBtnLike.setVisibility(View.VISIBLE);
                            likeProgressbar.setVisibility(View.GONE);

                        }
                    });

                    if (response == null) {
                        CommonUtil.showToast(InstagramDetailActivity.this, getString(R.string.err_msg_no_internet));
                    } else {
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                // If the JSON cannot be parsed, code stays 0, so imageVO and the
                                // icon stay unchanged.
                                int code = 0;
                                try {
                                    JSONObject jsonObject = new JSONObject(response);
                                    JSONObject meta = jsonObject.getJSONObject("meta");
                                    code = meta.optInt("code");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                if (code == 200) {
                                    imageVO.setYouLiked(false);
                                    imageVO.setLikes(imageVO.getLikes() - 1);
                                    // The changed imageVO is sent back to the caller as
                                    // "updatedVO" unless justLogIn has already set RESULT_REFRESH.
                                    if (!justLogIn) {
                                        Intent intent = new Intent();
                                        intent.putExtra("updatedVO", imageVO);
                                        setResult(Activity.RESULT_OK, intent);
                                    }
                                    // Runs after the VO change so that both the count and the icon
                                    // show the new state.
                                    updateLikeStatus();

                                }
                            }
                        });

                    }
                }
            });

            threadPool.execute(deleteRequest);
        } else {
            Toast.makeText(this, getString(R.string.insta_login_requied), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Mirrors removeLike with a POST. On a meta code of 200 it sets isYouLiked, raises the count
     * by one (10 becomes 11) and shows a confirmation toast.
     */
    public void doLike(View view) {
        if (iSession != null) {
            // POST /media/{media-id}/likes
            String mediaId = imageVO.getId();


            HashMap<String, String> params = new HashMap<String, String>(1);
            params.put("access_token", iSession.getAccessToken());

            String url = InstagramApp.getApiUrl() + "media/" + mediaId + "/likes";
            // As in removeLike, the spinner replaces the icon until any response arrives.
            imgBtnLike.setVisibility(View.GONE);
            likeProgressbar.setVisibility(View.VISIBLE);
            // We will POST the request to like the photo.
            HttpPostRequest postRequest = new HttpPostRequest(url, params, 0, new HttpCallback() {

                @Override
                public void onResponse(String response, int action) {

                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            imgBtnLike.setVisibility(View.VISIBLE);
                            likeProgressbar.setVisibility(View.GONE);
                        }
                    });

                    if (response == null) {
                        CommonUtil.showToast(InstagramDetailActivity.this, getString(R.string.err_msg_no_internet));
                    } else {
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                int code = 0;
                                try {
                                    JSONObject jsonObject = new JSONObject(response);
                                    JSONObject meta = jsonObject.getJSONObject("meta");
                                    code = meta.optInt("code");

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                // Any other code, or a response that cannot be parsed, leaves the
                                // like state unchanged and shows no message.
                                if (code == 200) {
                                    CommonUtil.showToast(InstagramDetailActivity.this,
                                            getString(R.string.insta_you_like_it));
                                    imageVO.setYouLiked(true);
                                    imageVO.setLikes(imageVO.getLikes() + 1);
                                    if (!justLogIn) {
                                        Intent intent = new Intent();
                                        intent.putExtra("updatedVO", imageVO);
                                        setResult(Activity.RESULT_OK, intent);
                                    }
                                    updateLikeStatus();
                                }
                            }
                        });

                    }
                }
            });

            threadPool.execute(postRequest);
        } else {
            CommonUtil.showToast(InstagramDetailActivity.this, getString(R.string.insta_login_requied));
        }
    }

    /**
     * Shows the dialog for writing a comment.
     */
    private void displayDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setPositiveButton(R.string.alert_btn_send, new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int id) {

                   if (!TextUtils.isEmpty(addComment.getText())) {
                       // At most 159 characters are accepted; exactly 160 is rejected. Empty text
                       // is rejected with the empty-comment message.
                       if (addComment.getText().length() < 160) {

                           sendRequestOfComment();
                       } else {

                           Toast.makeText(InstagramDetailActivity.this, R.string.err_msg_max_limit, Toast.LENGTH_SHORT).show();
                       }
                   } else {

                       Toast.makeText(InstagramDetailActivity.this, R.string.err_msg_empty_comment, Toast.LENGTH_SHORT).show();
                   }
               }
           }

        );

        AlertDialog alertDialog = builder.create();

        alertDialog.setTitle(R.string.alert_title_ig);

        // The content view is set on the built dialog, so its fields only exist after show().
        alertDialog.setView(LayoutInflater.from(this).inflate(R.layout.instagram_comment_dialog,null));
        alertDialog.show();
        // Must come after show(), because an AlertDialog has not installed its content view before
        // it is shown, and findViewById would return null. sendRequestOfComment reads this field.
        addComment = (TextView) alertDialog.findViewById(R.id.edtPreRegEmail);
    }

    /**
     * Update the status when user in/out.
     */

    private void checkLoginStatus() {

        mApp = new InstagramApp(this, "YOUR_CLIENT_ID",
                "YOUR_CLIENT_SECRET", "instagram://connect");

        // The listener below receives the outcome of mApp.authorize(), which is started from
        // setLogin.
        mApp.setListener(listener);

        if (mApp.hasAccessToken()) {
            iSession = new InstagramSession(InstagramDetailActivity.this);

            imgBtnComment.setVisibility(View.VISIBLE);
            imgBtnLike.setImageResource(R.drawable.favorite_icon_up);
            setRightActionBtn1Resource(R.drawable.logout_btn, true, false);

        } else {
            imgBtnComment.setVisibility(View.INVISIBLE);
            imgBtnLike.setImageResource(R.drawable.favorite_icon);
            setRightActionBtn1Resource(R.drawable.login_btn_withtext, true, false);
        }
        // Ends by refreshing the like icon and comments, so the session state set above is
        // reflected in them.
        updateLikeStatus();
        updateComment();
    }

    // Code will execute to check wether user is login or not.

    InstagramApp.OAuthAuthenticationListener listener = new InstagramApp.OAuthAuthenticationListener() {

        @Override
        public void onSuccess() {

            // A token is checked again, because success is only acted on when one is actually
            // stored.
            if (mApp.hasAccessToken()) {
                // Marks the login so that later results do not overwrite RESULT_REFRESH, which
                // tells the caller to reload.
                justLogIn = true;
                setResult(RESULT_REFRESH);
                setRightActionBtn1Resource(R.drawable.logout_btn, true, false);
                iSession = new InstagramSession(InstagramDetailActivity.this);
                imgBtnComment.setVisibility(View.VISIBLE);
                imgBtnLike.setImageResource(R.drawable.favorite_icon_up);

            } else {
                setRightActionBtn1Resource(R.drawable.login_btn_withtext, true, false);
                imgBtnComment.setVisibility(View.INVISIBLE);
                imgBtnLike.setImageResource(R.drawable.favorite_icon);
            }

        }

        @Override
        public void onFail(String error) {
            // Re-reads the login state first, and shows the error only if there is still no token
            // afterwards.
            checkLoginStatus();
            if (!mApp.hasAccessToken()) {

                Toast.makeText(InstagramDetailActivity.this, error, Toast.LENGTH_SHORT).show();
            }
        }

    };

    @Override
    protected void onResume() {
        super.onResume();
        // Re-checks login on every resume, so a token gained or lost elsewhere is picked up.
        checkLoginStatus();

    }

    /**
     * Binds the avatar and the large image on the handler. It is run again from onImageDownload,
     * so each finished download retries both images, using index 0 for the icon and 1 for the
     * large image.
     */
    public void setImage() {

        handler.post(new Runnable() {

            @Override
            public void run() {

                Bitmap bitmap = null;
                if (imageVO.getUserProfilePicture() != null) {
                    bitmap = imageBitmapHandler.getRemoteImage(imageVO.getUserProfilePicture(), imageDetailDescriptor, 0);
                    // The avatar is set even when the returned bitmap is null.
                    iconImage.setImageBitmap(bitmap);
                }

                bitmap = null;
                if (imageVO.getImage() != null) {
                    bitmap = imageBitmapHandler.getRemoteImage(imageVO.getImage(), largeImgDescription, 1);
                    // The spinner is hidden, and the large image and white backgrounds are shown,
                    // only once a real bitmap is returned; until then the loading state stays.
                    if (bitmap != null) {
                        largeImage.setImageBitmap(bitmap);
                        progressBar.setVisibility(ProgressBar.GONE);
                        largeImage.setVisibility(View.VISIBLE);

                        linearLayout.setBackgroundColor(Color.WHITE);
                        baseLayout.setBackgroundColor(Color.WHITE);

                    }
                }

            }
        });

    }

    @Override
    public void onLeftActionButton1Click() {


    }

    @Override
    public void onLeftActionButton2Click() {


    }

    /**
     * The right action button is the login/logout toggle; its image is kept in step with the token
     * state elsewhere.
     */
    @Override
    public void onRightActionButton1Click() {

        setLogin();
    }

    @Override
    public void onRightActionButton2Click() {



    }

    /**
     * With a token present it asks whether to disconnect; otherwise it starts authorization, and
     * the result reaches the listener.
     */
    public void setLogin() {
        if (mApp.hasAccessToken()) {

            setRightActionBtn1Resource(R.drawable.logout_btn, true, false);
            imgBtnComment.setVisibility(View.VISIBLE);
            imgBtnLike.setImageResource(R.drawable.favorite_icon_up);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.alert_que_disconnect_ig).setCancelable(false)
                    .setPositiveButton(R.string.alert_btn_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            imgBtnComment.setVisibility(View.INVISIBLE);
                            imgBtnLike.setImageResource(R.drawable.favorite_icon);
                            // Yes clears the stored token and the session, so the like and comment
                            // actions stop working until the user logs in again.
                            mApp.resetAccessToken();
                            iSession = null;
                            setRightActionBtn1Resource(R.drawable.login_btn_withtext, true, false);
                        }
                    }).setNegativeButton(R.string.alert_btn_no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // No keeps the logout image and closes the dialog without changing the
                            // session.
                            setRightActionBtn1Resource(R.drawable.logout_btn, true, false);
                            dialog.cancel();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();

        } else {
            mApp.authorize();
        }
    }

    @Override
    public void onImageDownload(int fieldIndex) {
        // Rebinds both images on every download before passing the event on to BaseActivity.
        setImage();
        super.onImageDownload(fieldIndex);
    }

}
