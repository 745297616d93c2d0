/*
 * Collects a text post, an optional photo and a choice of networks, then sends them either to the
 * social stream server through AddFeedTask or, for tweets started from the Twitter module,
 * straight to Twitter through PostTitter. The intent factories fill the extras that
 * handleIntentExtras reads in onCreate. After that, init, findAllViews, setListeners, setValues
 * and setImage run in that order, because each later step uses the layout, views or preview size
 * set by an earlier one. Share choices are kept in public static flags and in SharedPreferenceUtil
 * keys. onResume, onActivityResult and the login callbacks rebuild button selection from them, and
 * most state changes end in updateDoneButton. After a server post, AddFeedTask calls postMessage
 * on its worker thread to send the post to each selected network.
 */
package com.ralnevel.android.eventedge.social.stream;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.text.style.BackgroundColorSpan;
import android.text.style.StyleSpan;
import android.text.util.Linkify;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.googlecode.flickrjandroid.oauth.OAuth;
import com.ralnevel.android.analytics.api.AnalyticsUtil;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.errors.ErrorsDAO;
import com.ralnevel.android.eventedge.flickr.FlickrAuthActivity;
import com.ralnevel.android.eventedge.flickr.FlickrUtil;
import com.ralnevel.android.eventedge.flickr.UploadPhotoTask;
import com.ralnevel.android.eventedge.messageboard.ChoosePhotoFragment;
import com.ralnevel.android.eventedge.messageboard.FacebookSocialFragment;
import com.ralnevel.android.eventedge.messageboard.LinkedInFragment;
import com.ralnevel.android.eventedge.messageboard.SocialSettingActivity;
import com.ralnevel.android.eventedge.twitter.TwitterAuthActivity;
import com.ralnevel.android.eventedge.util.CommonUtil;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.Constants;
import com.ralnevel.android.eventedge.util.CroutonUtil;
import com.ralnevel.android.eventedge.util.DeviceUtil;
import com.ralnevel.android.eventedge.util.GraphicsUtil;
import com.ralnevel.android.eventedge.util.NetworkUtil;
import com.ralnevel.android.eventedge.util.ScalingUtilities;
import com.ralnevel.android.eventedge.util.SocialSettings;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.eventedge.world_food2017.R;
import com.ralnevel.android.storage.SharedPreferenceUtil;
import com.ralnevel.android.ui.CustomImageButton;
import com.ralnevel.android.ui.CustomTextView;
import com.ralnevel.android.ui.LinkEnabledTextView;
import com.ralnevel.android.ui.RoundedImageView;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;

/**
 * Compose screen for social stream posts, replies and edits, for group chat messages and for
 * sharing to Facebook, Twitter, LinkedIn and Flickr. Done stays enabled only while
 * updateDoneButton finds something valid to post.
 */
public class SocialStreamNewPostActivity extends AppCompatActivity implements
		ChoosePhotoFragment.OnPhotoChooseListener, View.OnClickListener, FacebookSocialFragment.FacebookLoginCallback, LinkedInFragment.LinkedInLoginCallback {
	private static final String ARG_MESSAGE = "arg_message";
	/**
	 * Extra holding a file path for the preview image. setImage decodes it only once read storage
	 * permission is granted, and a blank path is never put into the intent.
	 */
	public static final String ARG_BITMAP_PATH = "arg_bitmap_path";
	/**
	 * File name the Bitmap overload of getSocialShareIntent uses when it saves the bitmap, so the
	 * rest of the flow only ever deals with a path.
	 */
	private static final String DEFAULT_SHAER_IMAGE_NAME = "default_share_image";
	private CustomImageButton btnCancel;
	private CustomImageButton btnDone;
	private EditText editPost;
	private ImageView imgCancel;
	private ImageView imageSocialSharePreview;
	/**
	 * True when the intent asked for the social share bar. It decides whether AddFeedTask calls
	 * postMessage after the server step, and whether that server step can be skipped.
	 */
	private boolean isSocialShare;

    private ImageView btnSocialSetting;
	private ImageView btnFacebookShare;
	private ImageView btnTwitterShare;
	private ImageView btnLinkedInShare;
    private ImageView btnFlickr;

    private TextView txtCharleft;
	private String imagePath;
    private Bitmap bitmap;
    /**
     * Set from Constants.Twitter.ARG_IS_NEW_TWEET. When true, Done posts only to Twitter through
     * PostTitter, and MAX switches between the two Twitter limits.
     */
    private boolean isfromTwitterModule; // tweet from Twitter
    /**
     * Set by every intent factory to the launching activity, or null when the launching context
     * is not an activity. It is used as the target for bonus point messages.
     */
    public static Activity callingActivity;
    private UploadPhotoTask taskUpload;
    /**
     * Request codes that tell onActivityResult whether it is returning from Twitter auth, the
     * social settings screen or Flickr auth.
     */
    private final int REQ_TWITTER_CODE = 10;
    private final int REQ_SETTING = 20;
    private final int REQ_FLICKR_CODE = 11;
    protected ProgressDialog pd;
    /**
     * Square pixel size, read from a dimension resource in init, used both to crop-decode the
     * preview in setImage and as the preview size given to ChoosePhotoFragment.
     */
    private int size;
    private Constants.FeedAction feedAction;
    private JSONObject feedObject;
    private CustomTextView txtTitle;
    private CustomTextView txtJobTitle;
    private CustomTextView txtCompany;
	private LinkEnabledTextView txtFeed;
    private CustomTextView txtDate;
    private LinearLayout lytReply;
    private ImageView imgReport;
    private ImageView imgLike;
    private ImageView media;
    private RoundedImageView profilePic;
	private String groupType;
	boolean isFromUserGroupChat = false;
	private String rawId;

	/**
	 * Id of the tweet being answered, or -1 when the intent carried no "replyTo" extra.
	 * postTwitterInfo uses it to choose between a reply and a plain tweet.
	 */
	private long replyTo;

    private Constants.Share shareType;
    private int featureId;

	private static final int REQUEST_STORAGE_PERMISSION = 1501;

	public static final String SHARE_VIA_TWITTER = "share_via_twitter";
	public static final String SHARE_VIA_FLICKR = "share_via_flickr";
	public static final String SHARE_VIA_LINKEDIN = "share_via_linkedin";
	public static final String SHARE_VIA_FACEBOOK = "share_via_facebook";
	/**
	 * Whether the post also goes to the server stream. handleIntentExtras forces it true for
	 * feature id 39 and otherwise reads it from the "ss_on_social_post" setting. Because it is
	 * static, every open instance sees the latest value.
	 */
	public static boolean ADD_TO_SOCIAL_STREAM = false;
	/**
	 * Per-event switches for each network, reloaded from SocialSettings in handleIntentExtras.
	 * setValues hides a network's button when its flag is false, and hides the whole bar when all
	 * four are false.
	 */
	public static boolean LINKEDIN = false, FLICKR = false, FACEBOOK = false,TWITTER = false;
	private boolean noAnimation;
	/**
	 * When true, updateDoneButton uses a separate rule set that lets an empty text through as long
	 * as some network is selected, except LinkedIn, which still needs text.
	 */
	public static boolean IMAGE_ONLY = false;
	/**
	 * Mirrors isSocialShare after handleIntentExtras. setValues hides the share buttons when it is
	 * false, and onResume restores their selection only when it (or isSocialShare) is true.
	 */
	public static boolean SHARE_FEED_WITH_SOCIAL_MEDIA = false;

	/**
	 * MAX is the live character limit used by the counter and by updateDoneButton. It starts at
	 * 260, and the Twitter module switches it to 140, or to 117 while an image is attached.
	 */
	private int MAX = 260,MAX_TWITTER=140,MAX_TWITTER_WITH_IMAGE = 117;

	/**
	 * Text-only share. The empty path makes the three-argument overload skip ARG_BITMAP_PATH, so
	 * setImage shows no preview.
	 */
	public static Intent getSocialShareIntent(Context context, String message) {
		return getSocialShareIntent(context, message, "");
	}

	public static Intent getSocialShareIntent(Context context, String message, Bitmap defaultBitmap)
	{
		// Writes the bitmap to storage first and passes the path on, so a share with a bitmap
		// follows the same path-based preview and upload flow as one with a file.
		return getSocialShareIntent(context, message, CommonUtil.saveImageInSdCard(defaultBitmap, DEFAULT_SHAER_IMAGE_NAME));
	}

	public static Intent getSocialShareIntent(Context context, String message, String bitmapPath) {
		// The cast is unconditional, so a non-Activity context throws ClassCastException here. The
		// stored activity later receives bonus points in post().
		callingActivity = (Activity) context;
		Intent intent = new Intent(context, SocialStreamNewPostActivity.class);
		intent.putExtra(ARG_MESSAGE, message);
		intent.putExtra("isSocialShare", true);

		if (!TextUtils.isEmpty(bitmapPath)) {
			intent.putExtra(ARG_BITMAP_PATH, bitmapPath);
		}
		intent.putExtra("a", Constants.FeedAction.ADD);
		return intent;
	}

    /**
     * Builds the Twitter-module compose intent. ARG_IS_NEW_TWEET makes Done post to Twitter only,
     * and replyTo, when given, stores the status id so postTwitterInfo sends a reply. Whether the
     * share bar shows depends on sharing being enabled for feature id 14.
     */
    public static Intent getNewTwittIntent(Context context, String message, twitter4j.Status replyTo) {
        callingActivity = (Activity) context;
        Intent intent = new Intent(context, SocialStreamNewPostActivity.class);
        intent.putExtra(ARG_MESSAGE, message);
        if (CommonsDAO.isHasSharing(14)){
			intent.putExtra("isSocialShare", true);
		}else{
			intent.putExtra(ARG_MESSAGE, message);
			intent.putExtra("isSocialShare", false);
		}

        intent.putExtra("a", Constants.FeedAction.ADD);
        intent.putExtra(Constants.Twitter.ARG_IS_NEW_TWEET, true);
        if (replyTo!=null) intent.putExtra("replyTo", replyTo.getId());
        return intent;
    }
	
	public static Intent getComposeMessageIntent(Context context) {
		callingActivity = context instanceof Activity ? (Activity) context : null;
		Intent intent = new Intent(context, SocialStreamNewPostActivity.class);
		intent.putExtra("sharetype", Constants.Share.ComposeMessage);
		intent.putExtra("a", Constants.FeedAction.ADD);
		return intent;
	}

	/**
	 * Intent for adding, replying to or editing a stream post, or for group chat when groupType is
	 * given. featureId decides whether the share bar is shown and whether ADD_TO_SOCIAL_STREAM
	 * comes from settings. The feed object travels as a JSON string and is parsed back in
	 * handleIntentExtras.
	 */
	public static Intent getSocialStreamIntent(Context context, Constants.FeedAction action, JSONObject feedObject, String rawId, String groupType, int featureId) {
        callingActivity = (Activity) context;
		Intent intent = new Intent(context, SocialStreamNewPostActivity.class);
		intent.putExtra("a", action);

		if (CommonsDAO.isHasSharing(featureId)){
			String hashTag = "";
			intent.putExtra("isSocialShare", true);
			if(CommonsDAO.hasFeature(14)){
				hashTag = SocialSettings.getString(Constants.TWITTER_POST_TERM, EventEdgeApplication.EVENT_ID);

			}
			// SocialSettings may return null for the post term, so it is reduced to "" to keep
			// ARG_MESSAGE a non-null string.
			if(hashTag==null){
				hashTag = "";
			}
			intent.putExtra(ARG_MESSAGE, hashTag);
		}

        intent.putExtra("feature_id", featureId);
		if (groupType != null) {
			intent.putExtra("group_type", groupType);
		}
		if (rawId!= null){
			intent.putExtra("row_id", rawId);
		}
        if(feedObject!=null)
            intent.putExtra("feedObject", feedObject.toString());
		return intent;
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
		// The open transition is set before the window is built, and onPause sets the matching
		// close transition unless noAnimation suppresses it.
		overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.activity_close_translate_up);
        super.onCreate(savedInstanceState);

        setTheme(com.edmodo.cropper.R.style.AppBaseTheme);

        GraphicsUtil.setStatusBarColor(this,Color.GRAY);

        // Extras are read before any view exists, because setValues and setImage branch on the
        // fields and static flags set here.
        handleIntentExtras();
        init();
        findAllViews();
        setListeners();
        setValues();
		setImage();
    }

    /**
     * Copies intent extras into fields and reloads the static network flags. A "group_type" extra
     * marks group chat mode, in which updateDoneButton stops checking networks. A malformed
     * feedObject string is only logged, leaving feedObject null so setValues falls back to the
     * plain compose layout.
     */
    private void handleIntentExtras(){
        try {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
				feedAction = (Constants.FeedAction) getIntent().getSerializableExtra("a");

				if (extras.containsKey("group_type")) {
					groupType = extras.getString("group_type");
					rawId = extras.getString("row_id");
					isFromUserGroupChat = true;
				}
				// The feed object arrives as JSON text. An empty or missing extra leaves the field
				// null, which later routes setValues to the default branch.
				String feedObject = getIntent().getStringExtra("feedObject");
				if (!TextUtils.isEmpty(feedObject))
                   	this.feedObject = new JSONObject(feedObject);

                isSocialShare = getIntent().getBooleanExtra("isSocialShare", false);
                isfromTwitterModule = getIntent().getBooleanExtra(Constants.Twitter.ARG_IS_NEW_TWEET, false);
				// -1 is the "not a reply" marker that postTwitterInfo tests. Twitter status ids
				// are positive, so it cannot clash with a real id.
				replyTo = getIntent().getLongExtra("replyTo", -1);
                shareType = (Constants.Share) getIntent().getSerializableExtra("sharetype");
				// With no "feature_id" extra, featureId is 39, which also forces
				// ADD_TO_SOCIAL_STREAM true just below.
				featureId = getIntent().getIntExtra("feature_id", 39);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

		FACEBOOK = SocialSettings.getBoolean("ss_facebook", EventEdgeApplication.EVENT_ID);
		LINKEDIN = SocialSettings.getBoolean("ss_linkedin", EventEdgeApplication.EVENT_ID);
		FLICKR = SocialSettings.getBoolean("ss_flickr", EventEdgeApplication.EVENT_ID);
		TWITTER = SocialSettings.getBoolean("ss_twitter", EventEdgeApplication.EVENT_ID);
		// For feature id 39 the server post always happens. For other features it depends on the
		// event's "ss_on_social_post" setting, which AddFeedTask checks before calling the API.
		if(featureId == 39){
			ADD_TO_SOCIAL_STREAM = true;
		}else{
			ADD_TO_SOCIAL_STREAM = SocialSettings.getBoolean("ss_on_social_post", EventEdgeApplication.EVENT_ID);
		}


		// Both flags end up equal here. They stay separate fields because the static one is also
		// read in onResume.
		if(isSocialShare)
			SHARE_FEED_WITH_SOCIAL_MEDIA = true;
		else
			SHARE_FEED_WITH_SOCIAL_MEDIA = false;

    }
    
    private void init() {
        setContentView(R.layout.social_feed_new_post);
		// getDimension returns a float in pixels, and the cast truncates it, for example 120.5 to
		// 120.
		size = (int) getResources().getDimension(R.dimen.social_share_preview_size);
    }

    private void findAllViews() {
        btnCancel = (CustomImageButton) findViewById(R.id.btnSocialShareCancel);
        btnDone = (CustomImageButton) findViewById(R.id.btnSocialShareDone);
        editPost = (EditText) findViewById(R.id.et_msg);
        imgCancel = (ImageView) findViewById(R.id.imageCancel);
        imageSocialSharePreview = (ImageView) findViewById(R.id.imageSocialSharePreview);
        //<editor-fold desc="----------Social Sharing Button--------">
		btnSocialSetting = (ImageView) findViewById(R.id.btnSocialSetting);
		btnFacebookShare = (ImageView) findViewById(R.id.btnFacebookShare);
		btnTwitterShare = (ImageView) findViewById(R.id.btnTwitterShare);
		btnLinkedInShare = (ImageView) findViewById(R.id.btnLinkedIn);
        btnFlickr = (ImageView) findViewById(R.id.btnFlickr);
        //</editor-fold>
        txtCharleft = (TextView) findViewById(R.id.txt_charleft);
    }

    private void setListeners() {
		//<editor-fold desc="----------Social Sharing Buttons--------">
		btnSocialSetting.setOnClickListener(this);
		btnFacebookShare.setOnClickListener(this);
        btnFlickr.setOnClickListener(this);
		btnLinkedInShare.setOnClickListener(this);
		btnTwitterShare.setOnClickListener(this);

		//</editor-fold>

		btnCancel.setOnClickListener(this);
		btnDone.setOnClickListener(this);
		imgCancel.setOnClickListener(this);
		imageSocialSharePreview.setOnClickListener(this);
		// Each keystroke refreshes the counter from the raw length, spaces included, and
		// updateCharLeft in turn re-evaluates Done.
		editPost.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				int l = s.toString().length();
				// Example: with MAX 260 and 245 characters typed, the counter shows "15/260" in
				// red.
				updateCharLeft(MAX - l);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
    }

	/**
	 * Returns the current grant state at once. When permission is missing, it starts an
	 * asynchronous request, after a rationale dialog if Android advises one, and returns false.
	 * The decision then arrives in onRequestPermissionsResult, which retries setImage.
	 */
	private boolean assertStoragePermission() {
		boolean hasPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

		if (!hasPermission) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
				new AlertDialog.Builder(this)
						.setTitle(R.string.permission_required_title)
						.setMessage(R.string.permission_required_storage_rationale)
						.setPositiveButton(R.string.alert_btn_ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {

								ActivityCompat.requestPermissions(SocialStreamNewPostActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_STORAGE_PERMISSION);
							}
						})
						.setCancelable(false)
						.create().show();
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_STORAGE_PERMISSION);
			}
		}

		return hasPermission;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Only the storage request is handled. A grant re-runs setImage, which now passes the
		// permission check and decodes the preview.
		switch (requestCode) {

			case REQUEST_STORAGE_PERMISSION:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

				setImage();
				} else {
					// If Android would still show a rationale, the user can be asked again later,
					// so a short toast is enough. Otherwise the request is permanently denied, and
					// the dialog adds a hint on granting it from the system settings.
					if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
						Toast.makeText(this, R.string.social_share_read_permission_denied_simple_msg, Toast.LENGTH_SHORT).show();
					} else {

						new AlertDialog.Builder(this)
								.setTitle(R.string.social_share_read_permission_denied_title)
								.setMessage(getString(R.string.social_share_read_permission_denied_message) + getString(R.string.permission_grant_howto_hint, getString(R.string.app_name)))
								.setPositiveButton(R.string.alert_btn_ok, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
									}
								})
								.setCancelable(false)
								.create().show();
					}
				}
				break;
		}
	}

	/**
	 * Loads the preview from ARG_BITMAP_PATH. imagePath is set even when permission is still
	 * pending, so post() and AddFeedTask still treat the image as attached.
	 */
	private void setImage() {
		Bundle extras = getIntent().getExtras();
		if (extras.containsKey(ARG_BITMAP_PATH)) {
			imagePath = extras.getString(ARG_BITMAP_PATH);
			if (assertStoragePermission()) {
				bitmap = ScalingUtilities.decodeFromFile(imagePath,
						size, size, ScalingUtilities.ScalingLogic.CROP);
				setPreviewBitmap(bitmap);
			}
		}
	}

    /**
     * Configures the screen for its mode: which share buttons show, which composer fragments are
     * attached, and whether the reply header, edit prefill or default prefill applies. It finishes
     * by syncing the counter, cursor and Done state with the prefilled text.
     */
    private void setValues() {
        if(isSocialShare) {
            findViewById(R.id.socialShare).setVisibility(View.VISIBLE);
        }

        // Twitter-module tweets get the Twitter button preselected, so postMessage and
        // updateDoneButton treat Twitter as chosen.
        if(isfromTwitterModule) {
            if(!TextUtils.isEmpty(imagePath)) {
                MAX = MAX_TWITTER_WITH_IMAGE;
            }

            MAX = MAX_TWITTER;

            Bundle extras  =  getIntent().getExtras();
            String defaultMsg = extras.getString(ARG_MESSAGE);

			if (!TextUtils.isEmpty(defaultMsg))
				setDefaultMessage(defaultMsg);

            btnTwitterShare.setSelected(true);
            btnTwitterShare.setEnabled(true);
        }
		// Fragments are added under fixed tags, "fb_social", "ChoosePhotoFragment" and
		// "LinkedInFragment", which the tag getters below use to find them. The commits are
		// asynchronous, so the getters can return null until the transactions have run.
		FacebookSocialFragment fragment = new FacebookSocialFragment();
		FragmentManager fm = getSupportFragmentManager();
		fm.beginTransaction().replace(R.id.socialShareFacebook, fragment, "fb_social").commit();

		ChoosePhotoFragment f = ChoosePhotoFragment.getInstance(Constants.UploadImage.mDstWidth, Constants.UploadImage.mDstHeight, size, size);
		fm = getSupportFragmentManager();
		fm.beginTransaction().replace(R.id.socialChoosePhotoFragment, f, "ChoosePhotoFragment").commit();

		fm.beginTransaction().replace(R.id.socialShareLinkedIn, new LinkedInFragment(), "LinkedInFragment").commit();
        //<editor-fold desc="----------Social Sharing Button Set Selected Or Unselected--------">

		if(!TWITTER && !FACEBOOK && !LINKEDIN &&  !FLICKR){
			// None of the four networks is enabled for this event, so the whole share bar,
			// including the settings button, is hidden.
			btnTwitterShare.setVisibility(View.GONE);
			btnFacebookShare.setVisibility(View.GONE);
			btnLinkedInShare.setVisibility(View.GONE);
			btnFlickr.setVisibility(View.GONE);
			btnSocialSetting.setVisibility(View.GONE);

		}else if(!SHARE_FEED_WITH_SOCIAL_MEDIA){
			// Networks exist but this post is not a social share. The bar is hidden and selections
			// are cleared so postMessage and updateDoneButton ignore them, except a Twitter-module
			// tweet keeps Twitter selected.
			btnLinkedInShare.setVisibility(View.GONE);
			btnFacebookShare.setVisibility(View.GONE);
			btnTwitterShare.setVisibility(View.GONE);
			btnFlickr.setVisibility(View.GONE);
			btnSocialSetting.setVisibility(View.GONE);
			btnLinkedInShare.setSelected(false);
			btnFacebookShare.setSelected(false);
			if (!isfromTwitterModule)
				btnTwitterShare.setSelected(false);
			btnFlickr.setSelected(false);
		}else {

			// Share mode: each network's button shows only if the event enables that network.
			// Selection state is applied later in onResume.
			if(TWITTER) {
				btnTwitterShare.setVisibility(View.VISIBLE);
			}else {
				btnTwitterShare.setVisibility(View.GONE);
			}

			if(LINKEDIN) {
				btnLinkedInShare.setVisibility(View.VISIBLE);
			}else {
				btnLinkedInShare.setVisibility(View.GONE);
			}

			if(FACEBOOK) {
				btnFacebookShare.setVisibility(View.VISIBLE);
			}else {
				btnFacebookShare.setVisibility(View.GONE);
			}

			if(FLICKR) {
				btnFlickr.setVisibility(View.VISIBLE);
			}else {
				btnFlickr.setVisibility(View.GONE);
			}


		}

        //</editor-fold>
		//Social feed reply box settings
        if (feedObject!=null && feedAction == Constants.FeedAction.REPLY){
            // Reply mode shows the parent post above the composer. Report and like actions are
            // hidden, the text can be scrolled, and the reply is prefilled with an @mention of the
            // author.
            txtTitle = (CustomTextView) findViewById(R.id.txtTitle);
            txtJobTitle = (CustomTextView) findViewById(R.id.txtSubTitle1);
            txtCompany = (CustomTextView) findViewById(R.id.txtSubTitle2);
			txtFeed = (LinkEnabledTextView) findViewById(R.id.txtDetail);
            txtDate = (CustomTextView) findViewById(R.id.txtDate);
            lytReply = (LinearLayout) findViewById(R.id.lytReply);
            imgReport = (ImageView) findViewById(R.id.iv_report);
            imgLike = (ImageView) findViewById(R.id.iv_favourite);
            media = (ImageView) findViewById(R.id.imgPhoto);
            profilePic = (RoundedImageView) findViewById(R.id.iv_userPic);

			/*Hide some fields */
			lytReply.setVisibility(View.GONE);
			imgReport.setVisibility(View.GONE);
			imgLike.setVisibility(View.GONE);


			txtTitle.setText(feedObject.optString("usr_nm"));
			txtJobTitle.setText(feedObject.optString("job_title"));
			txtCompany.setText(feedObject.optString("company"));

			StringBuffer messageBuffer = new StringBuffer();

			/*Get admin name*/
			String txtToSearchBold = null;

			// A parent profile id of 0 takes the admin name from the feed itself. Otherwise the
			// name comes from SocailStreamActivity.profileHashMap, and the "Re" prefix is added
			// only if the map has a non-empty entry.
			if (feedObject.optInt("p_profile_id") == 0){
				txtToSearchBold = getString(R.string.ss_re) + feedObject.optString("admin_nm");
				messageBuffer.append(txtToSearchBold);
				messageBuffer.append(" ");
			} else if (SocailStreamActivity.profileHashMap != null && SocailStreamActivity.profileHashMap.size() > 0 && SocailStreamActivity.profileHashMap.containsKey(feedObject.optInt("p_profile_id")) && !TextUtils.isEmpty(SocailStreamActivity.profileHashMap.get(feedObject.optInt("p_profile_id")))) {
				txtToSearchBold = getString(R.string.ss_re) + SocailStreamActivity.profileHashMap.get(feedObject.optInt("p_profile_id"));
				messageBuffer.append(txtToSearchBold);
				messageBuffer.append(" ");
			}

			if (!TextUtils.isEmpty(feedObject.optString("feed"))){
				messageBuffer.append(feedObject.optString("feed"));
			}

			/*Highlight admin name text*/
			if (!TextUtils.isEmpty(txtToSearchBold)) {
				Spannable wordtoSpan = new SpannableString(messageBuffer.toString());

				// Spans cover only the prefix, from 0 to its length. For a prefix of 9 characters,
				// characters 0 to 8 are bold and the feed text after the space is left plain.
				wordtoSpan.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, txtToSearchBold.length(), 0);
				wordtoSpan.setSpan(new BackgroundColorSpan(0x00fcfcfc), 0, txtToSearchBold.length(), 0);
				txtFeed.setText(wordtoSpan);
			}else{
				// Feed text without the admin name
				txtFeed.setText(feedObject.optString("feed"));
			}


			txtDate.setText(feedObject.optString("time"));

			if(!TextUtils.isEmpty(feedObject.optString("pic"))){
				EventEdgeApplication.mImageLoader.get(UrlUtil.EE_BASE_URL + getString(R.string.profile_image_path) + feedObject.optString("pic"), profilePic);
			}else{
				// Without a picture, users fall back to the default avatar, and a "usr_id" of "0"
				// shows the app icon instead.
				profilePic.setImageResource(R.drawable.default_people);
			if (feedObject.optString("usr_id").equalsIgnoreCase("0")){
				profilePic.setImageResource(R.drawable.app_launcher_flat);
			} else {
				profilePic.setImageResource(R.drawable.default_people);
			}
			}

			/*Set image*/
			if (!TextUtils.isEmpty(feedObject.optString("media"))) {
				media.setVisibility(View.VISIBLE);
				EventEdgeApplication.mImageLoader.get(UrlUtil.EE_BASE_URL + getString(R.string.social_stream_media_path) + feedObject.optString("media"), media, getResources().getDrawable(R.drawable.speakerstandard));
			} else {
				media.setVisibility(View.GONE);
			}
			/*Set image*/

			/*For scrolling story*/
			txtFeed.setMovementMethod(new ScrollingMovementMethod());
			/*For scrolling story*/

			txtFeed.gatherLinksForText(feedObject.optString("feed"));

			/*Hide This Social Feature*/
			findViewById(R.id.bottomBar).setVisibility(View.GONE);

			// Spaces in the author's name become underscores so the mention matches the pattern in
			// setDefaultMessage. For example, "First Last" gives "@First_Last". post() strips this
			// same prefix again before sending.
			String message = feedObject.optString("usr_nm");
			if (!TextUtils.isEmpty(message)) {
				String[] arr = message.split(" ");
				if (arr != null && arr.length > 0) {
					StringBuilder messageNew = new StringBuilder();
					messageNew.append(arr[0]);
					if (arr.length > 1) {
						for (int i = 1; i < arr.length; i++) {
							messageNew.append("_").append(arr[i]);
						}
					}
					message = messageNew.toString();
					setDefaultMessage("@"+message);
				}

			}

			ScrollView scrollView = (ScrollView) findViewById(R.id.detailScrollView);
			ViewGroup.LayoutParams layoutParams = scrollView.getLayoutParams();
			// The parent post area is limited to half the screen height, for example 960 pixels on
			// a 1920-pixel screen, leaving room for the composer.
			layoutParams.height = DeviceUtil.getScreenHeight(this) / 2;

        } else if (feedObject!=null && feedAction == Constants.FeedAction.EDIT) {

			// Edit mode prefills the current text and shows the existing media in the preview with
			// its remove button. Sharing is hidden, because an edit only goes to the server.
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			setDefaultMessage(feedObject.optString("feed"));
			if (!TextUtils.isEmpty(feedObject.optString("media"))) {
				EventEdgeApplication.mImageLoader.get(UrlUtil.EE_BASE_URL + getString(R.string.social_stream_media_path) + feedObject.optString("media"), imageSocialSharePreview, getResources().getDrawable(R.drawable.speakerstandard));
				imgCancel.setVisibility(View.VISIBLE);
			}

			findViewById(R.id.detailScrollView).setVisibility(View.GONE);
			findViewById(R.id.postLayout).setVisibility(View.GONE);

			btnTwitterShare.setVisibility(View.GONE);
			btnFacebookShare.setVisibility(View.GONE);
			btnLinkedInShare.setVisibility(View.GONE);
			btnFlickr.setVisibility(View.GONE);
			btnSocialSetting.setVisibility(View.GONE);

        } else {
            // New post or share. The intent message, or else the event's Twitter post term,
            // becomes the prefill, while group chat always starts empty.
            Bundle extras  = getIntent().getExtras();
            String defaultMsg = extras.getString(ARG_MESSAGE);
			if (!TextUtils.isEmpty(defaultMsg)) {
				// Group chat ignores the hashtag that getSocialStreamIntent may have put in
				// ARG_MESSAGE.
				if (isFromUserGroupChat) {
					setDefaultMessage(null);
				} else {
					setDefaultMessage(defaultMsg);
				}
			} else {

				String hashTag="";
				if(CommonsDAO.hasFeature(14)){
					hashTag = SocialSettings.getString(Constants.TWITTER_POST_TERM, EventEdgeApplication.EVENT_ID);

				}
				if (!TextUtils.isEmpty(hashTag)) {
					setDefaultMessage(hashTag);

				}
				if (isFromUserGroupChat) {
					setDefaultMessage(null);
				}
			}
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			findViewById(R.id.detailScrollView).setVisibility(View.GONE);
			findViewById(R.id.postLayout).setVisibility(View.GONE);
        }
        // Syncs the counter and Done with whatever prefill was applied, since setText may not have
        // gone through the watcher with the final MAX. The cursor is then placed at the end.
        updateCharLeft(this.MAX-editPost.getText().toString().length());
        editPost.setSelection(editPost.getText().toString().length());
        updateDoneButton();
    }

	private void setDefaultMessage(String defaultMsg) {
    	if(TextUtils.isEmpty(defaultMsg)) {
    		editPost.setText("");
        } else {
			// Returning the whole match keeps the leading @ or # in the link, so the URL is the
			// resource prefix followed by "@First_Last" or "#tag".
			Linkify.TransformFilter mentionFilter = new Linkify.TransformFilter() {
				public final String transformUrl(final Matcher match, String url) {
					return match.group();
				}
			};
			editPost.setText(defaultMsg + " ");
			editPost.setSelection(editPost.getText().toString().length());

			//Linking mentions
			Pattern mentionPattern = Pattern.compile("@([A-Za-z0-9_-]+)");
			// Linkify builds each link from the scheme string plus the transformed match. No match
			// filter is given, so every match is linked.
			Linkify.addLinks(editPost, mentionPattern, getString(R.string.linkify_twitter_main), null, mentionFilter);

			//Linking hashtags
			Pattern hashtagPattern = Pattern.compile("#([A-Za-z0-9_-]+)");
			Linkify.addLinks(editPost, hashtagPattern, getString(R.string.linkify_twitter_search), null, mentionFilter);

        }
    }

    /**
     * n is the number of characters left and may be negative when over the limit. The text turns
     * red at 20 or fewer, so 21 left is grey and 20 left is red.
     */
    private void updateCharLeft(int n) {
        txtCharleft.setText(n + "/" + MAX);
        updateDoneButton();
        if(n <= 20){
            txtCharleft.setTextColor(Color.RED);
        }else {
            txtCharleft.setTextColor(Color.GRAY);
        }
    }

    /**
     * Looks up the fragments added in setValues by tag. Each getter can return null, and callers
     * check for that before use.
     */
    private FacebookSocialFragment getFacebookSocialFragment() {
        FacebookSocialFragment p = (FacebookSocialFragment)getSupportFragmentManager().findFragmentByTag("fb_social");
        return p;
    }

	private LinkedInFragment getLinkedInFragement() {
		LinkedInFragment p = (LinkedInFragment)getSupportFragmentManager().findFragmentByTag("LinkedInFragment");
		return p;
	}

    private ChoosePhotoFragment getChoosePhotoFragment() {
        ChoosePhotoFragment p = (ChoosePhotoFragment)getSupportFragmentManager().findFragmentByTag("ChoosePhotoFragment");
        return p;
    }

    /**
     * A null bitmap, such as from a failed decode, leaves the preview and its remove button
     * unchanged.
     */
    private void setPreviewBitmap(Bitmap bmp) {
        if (bmp != null) {
            imageSocialSharePreview.setImageBitmap(bmp);
            Animation anim = AnimationUtils.loadAnimation(this, R.anim.photo_load);
            imageSocialSharePreview.startAnimation(anim);

            imgCancel.setVisibility(View.VISIBLE);
            anim = AnimationUtils.loadAnimation(this, R.anim.photo_load);
            imgCancel.startAnimation(anim);
        }
    }

    /**
     * ChoosePhotoFragment callback. The path replaces any earlier image, and in the Twitter module
     * the limit drops to 117 so the counter reflects the room an attached image takes.
     */
    @Override
    public void onImageSelect(Bitmap bitmap, String path) {
        imagePath = path;
        setPreviewBitmap(bitmap);
        if (isfromTwitterModule && !TextUtils.isEmpty(imagePath)) {
            MAX = MAX_TWITTER_WITH_IMAGE;
            updateCharLeft(this.MAX-editPost.getText().toString().length());
        }
        updateDoneButton();
    }

    /**
     * noAnimation is set just before opening the photo chooser or a Facebook or LinkedIn login.
     * This skips the slide-out when pausing for them, and then resets so the next real close
     * animates.
     */
    @Override
    protected void onPause() {
        super.onPause();
        hideKeyBoard();
        if(!noAnimation){
            overridePendingTransition(R.anim.activity_open_translate_bottom, R.anim.slide_out_to_bottom);
        }
        noAnimation = false;
    }

	private void hideKeyBoard() {
		try
		{
			InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(editPost.getWindowToken(), 0);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

    /**
     * Refreshes the share buttons after returning from other screens. A logged-out network is
     * forced grey and unselected. A logged-in one is selected only when its SHARE_VIA preference
     * is true, and otherwise keeps its current state.
     */
    @Override
    protected void onResume() {
        super.onResume();

		if (isSocialShare || (!isSocialShare && SHARE_FEED_WITH_SOCIAL_MEDIA)) {

			if (CommonUtil.isFlickrLogin()) {
				if (SharedPreferenceUtil.getBoolean(SHARE_VIA_FLICKR, false)) {
					btnFlickr.setImageResource(R.drawable.flickr_colored);
					btnFlickr.setSelected(true);
				}
			} else {
				btnFlickr.setImageResource(R.drawable.flickr_grey);
				btnFlickr.setSelected(false);
			}

			if (CommonUtil.isLinkedInLogin()) {
				if (SharedPreferenceUtil.getBoolean(SHARE_VIA_LINKEDIN, false)) {
					btnLinkedInShare.setImageResource(R.drawable.social_share_linked_in_on);
					btnLinkedInShare.setSelected(true);
				}
			} else {
				btnLinkedInShare.setImageResource(R.drawable.social_share_linked_in);
				btnLinkedInShare.setSelected(false);
			}

			if (TwitterAuthActivity.isLoggedIn()) {
				if (SharedPreferenceUtil.getBoolean(SHARE_VIA_TWITTER, false)) {
					btnTwitterShare.setImageResource(R.drawable.social_share_twitter_on);
					btnTwitterShare.setSelected(true);
				}
			} else {
				btnTwitterShare.setImageResource(R.drawable.social_share_twitter);
				btnTwitterShare.setSelected(false);
			}

			if (CommonUtil.isFacebookLoggedIn()) {
				if (SharedPreferenceUtil.getBoolean(SHARE_VIA_FACEBOOK, false)) {
					btnFacebookShare.setImageResource(R.drawable.social_share_facebook_on);
					btnFacebookShare.setSelected(true);
				}
			} else {
				btnFacebookShare.setImageResource(R.drawable.social_share_facebook);
				btnFacebookShare.setSelected(false);
			}
		}

        updateDoneButton();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnSocialShareCancel:
                finish();
                break;

            // Done needs a connection. Twitter-module tweets go straight to Twitter, and
            // everything else goes through post() and AddFeedTask.
            case R.id.btnSocialShareDone:
                if (!NetworkUtil.isOnline(this)) {
                    Toast.makeText(this, R.string.err_msg_no_internet, Toast.LENGTH_SHORT).show();
                    return;
                }
                // A logged-out user is sent to Twitter auth first. On success, onActivityResult
                // starts PostTitter itself, so the user does not need to tap Done again.
                if(isfromTwitterModule) {
                    if (!TwitterAuthActivity.isLoggedIn()) {
                        if(NetworkUtil.isOnline(this)) {
                            Intent i = new Intent(this,TwitterAuthActivity.class);
                            startActivityForResult(i, REQ_TWITTER_CODE);
                        }
                        return;
                    }
                    PostTitter task = new PostTitter();
                    task.execute();
                } else {
                    post();
                }
                break;

            // Tapping the preview reopens the photo chooser, and the chosen image comes back
            // through onImageSelect.
            case R.id.imageSocialSharePreview: {
                ChoosePhotoFragment f = getChoosePhotoFragment();
                if (f != null) {
                    noAnimation = true;
                    f.chooseNewPhoto(this);
                }
            }
            break;

            case R.id.imageCancel:
            	// Blanking "media" in edit mode makes AddFeedTask send an empty media name instead
            	// of the old one, so removing the photo carries into the edit.
            	if(feedAction == Constants.FeedAction.EDIT){
            		if(this.feedObject!=null && this.feedObject.has("media")){
            			try {
            				this.feedObject.put("media", "");
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
                imgCancel.setVisibility(View.GONE);
                imagePath = null;
                imageSocialSharePreview.setImageResource(R.drawable.social_share_choose_photo);
                if(isfromTwitterModule) {
                    MAX = MAX_TWITTER;
                    updateCharLeft(this.MAX-editPost.getText().toString().length());
                }
                updateDoneButton();
                break;
			case R.id.btnSocialSetting:
			{
				Intent intentSocialSetting = new Intent(SocialStreamNewPostActivity.this, SocialSettingActivity.class);
				startActivityForResult(intentSocialSetting, REQ_SETTING);
			}

                break;
			//<editor-fold desc="------------Manage Social Bar Buttons----------">
			case R.id.btnTwitterShare:

				// The preference is written as the opposite of the current selection before the
				// login check. If auth is needed, onActivityResult reads it back, so an unselected
				// button becomes selected once login succeeds.
				SharedPreferenceUtil.putValue(SHARE_VIA_TWITTER , !btnTwitterShare.isSelected());
				SharedPreferenceUtil.save();

				if(!TwitterAuthActivity.isLoggedIn()) {
					if(NetworkUtil.isOnline(this)) {
						Intent i = new Intent(this,TwitterAuthActivity.class);
						startActivityForResult(i, REQ_TWITTER_CODE);
					}else{
						Toast.makeText(this, R.string.err_msg_no_internet, Toast.LENGTH_SHORT).show();
					}
				} else {
					if (btnTwitterShare.isSelected()) {
						btnTwitterShare.setSelected(false);
						btnTwitterShare.setImageDrawable(getResources().getDrawable(R.drawable.social_share_twitter));
					} else {
						btnTwitterShare.setSelected(true);
						btnTwitterShare.setImageDrawable(getResources().getDrawable(R.drawable.social_share_twitter_on));
					}
				}
				updateDoneButton();
				break;
			case R.id.btnFacebookShare:
			{
				FacebookSocialFragment fragment = getFacebookSocialFragment();
				// The preference toggles and a selected button is cleared at once. Login is then
				// always attempted when online, and onFacebookLogin reselects the button only if
				// the preference was set to true.
				SharedPreferenceUtil.putValue(SHARE_VIA_FACEBOOK , !btnFacebookShare.isSelected());
				SharedPreferenceUtil.save();
				if(btnFacebookShare.isSelected()) {
					btnFacebookShare.setSelected(false);
					btnFacebookShare.setImageResource(R.drawable.social_share_facebook);
				}

				if (fragment != null) {
					noAnimation = true;
					if(NetworkUtil.isOnline(this))
						fragment.doLogin();
					else
						Toast.makeText(this , R.string.err_msg_no_internet , Toast.LENGTH_SHORT).show();
				}
				updateDoneButton();

			}
			break;
			case R.id.btnLinkedIn:
				try {
					// Same toggle rule as Twitter. When logged out, the LinkedIn fragment logs in
					// and onLinkedInLogin sets the final state. When logged in, the button simply
					// flips.
					SharedPreferenceUtil.putValue(SHARE_VIA_LINKEDIN, btnLinkedInShare.isSelected() ? false : true);
					SharedPreferenceUtil.save();
					LinkedInFragment l_fragment = getLinkedInFragement();
					if (!CommonUtil.isLinkedInLogin()) {
						if (l_fragment != null) {
							noAnimation = true;
							if(NetworkUtil.isOnline(this))
								l_fragment.doLogin();
							else
								Toast.makeText(this , R.string.err_msg_no_internet , Toast.LENGTH_SHORT).show();
						}
					} else {
						if (btnLinkedInShare.isSelected()) {
							btnLinkedInShare.setSelected(false);
							btnLinkedInShare.setImageResource(R.drawable.social_share_linked_in);
						} else {
							btnLinkedInShare.setSelected(true);
							btnLinkedInShare.setImageResource(R.drawable.social_share_linked_in_on);
						}
					}
					updateDoneButton();
				} catch (Resources.NotFoundException e) {
					e.printStackTrace();
				}
				break;
			case R.id.btnFlickr:

				// Same toggle rule, with FlickrAuthActivity handling login and REQ_FLICKR_CODE
				// bringing the result back to onActivityResult.
				SharedPreferenceUtil.putValue(SHARE_VIA_FLICKR , !btnFlickr.isSelected());
				SharedPreferenceUtil.save();
				if(!CommonUtil.isFlickrLogin()) {
					if(NetworkUtil.isOnline(this)) {
						Intent i = new Intent(this,FlickrAuthActivity.class);
						startActivityForResult(i, REQ_FLICKR_CODE);
					}else{
						Toast.makeText(this, R.string.err_msg_no_internet, Toast.LENGTH_SHORT).show();
					}
				}else {
					if (btnFlickr.isSelected()) {
						btnFlickr.setSelected(false);
						btnFlickr.setImageDrawable(getResources().getDrawable(R.drawable.flickr_grey));
					} else {
						btnFlickr.setSelected(true);
						btnFlickr.setImageDrawable(getResources().getDrawable(R.drawable.flickr_colored));
					}
				}
				updateDoneButton();
				break;
			//</editor-fold>
			default:
				break;
        }
    }

    /**
     * Validates the draft, then starts AddFeedTask.
     */
    private void post() {

		// Flickr only uploads photos, so a Flickr share without an image stops here with a toast,
		// even though updateDoneButton enables Done in that case.
		if (btnFlickr.isSelected() && TextUtils.isEmpty(imagePath)) {
			showMessage(R.string.photo_empty);
		}else{
			String msg = "";
			// Replies drop the prefilled @mention so the server stores only the user's own words.
			// For example, "@First_Last thanks" is sent as "thanks", while text that no longer
			// starts with the mention is sent unchanged.
			if (feedObject != null && feedAction == Constants.FeedAction.REPLY && !TextUtils.isEmpty(editPost.getText().toString().trim())) {
				String message = feedObject.optString("usr_nm");
				if (!TextUtils.isEmpty(message)) {
					String[] arr = message.split(" ");
					if (arr != null && arr.length > 0) {
						StringBuilder messageNew = new StringBuilder();
						messageNew.append(arr[0]);
						if (arr.length > 1) {
							for (int i = 1; i < arr.length; i++) {
								messageNew.append("_").append(arr[i]);
							}
						}
						message = messageNew.toString();

						String defaultMessage = "@" + message;
						String msg2Post = editPost.getText().toString().trim();
						if (!TextUtils.isEmpty(defaultMessage) && !TextUtils.isEmpty(msg2Post) && msg2Post.startsWith(defaultMessage)) {
							msg = msg2Post.substring(defaultMessage.length()).trim();
						} else {
							msg = msg2Post;
						}
					} else {
						msg = editPost.getText().toString().trim();
					}

				} else {
					msg = editPost.getText().toString().trim();
				}


			} else {
				msg = editPost.getText().toString().trim();
			}

			// At least a photo or some non-blank text is required. Otherwise nothing is sent and a
			// toast explains why.
			if (TextUtils.isEmpty(imagePath) && TextUtils.isEmpty(msg)) {
				showMessage(R.string.empty_msg);
			} else {
				hideKeyBoard();
				AddFeedTask task = new AddFeedTask(feedAction, msg, feedObject != null ? feedObject.optInt("id") : 0);
				task.execute();

				// Bonus points go to the launching activity only when one was captured, feature id
				// 39 is present and this is not a group chat row. The count is 3 with an image and
				// 1 without.
				if (getActivityForCrouton() != null && CommonsDAO.hasFeature(39) && rawId == null) {
					CroutonUtil.consumeBonusPoints(getActivityForCrouton(), TextUtils.isEmpty(imagePath) ? 1 : 3, editPost.getText().toString().trim(), CroutonUtil.RuleMatch.Contains);
				}
			}
		}
    }

	private Activity getActivityForCrouton() {
		return  callingActivity;
	}

	/**
	 * Called from AddFeedTask.doInBackground, so it runs off the UI thread. Each selected network
	 * is sent the trimmed text independently, and a failure on one does not stop the others.
	 */
	private void postMessage() {
		hideKeyBoard();
		if (btnFacebookShare.isSelected()) {
			// The full image file is decoded here, unscaled, unlike the cropped preview. Without
			// an image, a status update is posted instead of a photo.
			final FacebookSocialFragment fragment = getFacebookSocialFragment();
			if (fragment != null) {
				Bitmap bitmap = null;
				if (!TextUtils.isEmpty(imagePath)) {
					bitmap = BitmapFactory.decodeFile(imagePath);
				}
				// The bitmap is copied to a final local so the UI-thread runnable can capture it.
				// The Facebook calls themselves are posted to the main thread.
				final Bitmap capturedPhoto = bitmap;
				// Facebook calls run on the main thread
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						FlurryAgent.logEvent("FBSent");
						AnalyticsUtil.logEvent("FBSent");
						if (capturedPhoto != null) {
							fragment.postPhoto(capturedPhoto, editPost.getText().toString().trim());
						} else {
							fragment.postStatusUpdate(editPost.getText().toString().trim());
						}
					}
				});
			}
		}
		if (btnTwitterShare.isSelected()) {
			// Twitter calls block on the network, so they run on their own thread and postMessage
			// can move on to the other networks.
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					postTwitterInfo();
				}
			});
			t.start();
		}
		if (btnLinkedInShare.isSelected()) {
			LinkedInFragment liFragment = getLinkedInFragement();
			if (liFragment != null) {
				FlurryAgent.logEvent("LISent");
				AnalyticsUtil.logEvent("LISent");
				// LinkedIn receives only the text, with no image, which is why updateDoneButton
				// requires text when LinkedIn is selected.
				liFragment.share(editPost.getText().toString().trim());
			}
		}


		if (btnFlickr.isSelected()){

			// The post text becomes the Flickr photo title and the description is left empty.
			// uploadFile does nothing without a token or an image.
			uploadFile(FlickrUtil.getOAuthToken(this), editPost.getText().toString().trim(), "");

		}

	}

	/**
	 * Blocking Twitter send, always run off the UI thread by PostTitter or postMessage. A null
	 * client skips posting silently, and failures are printed but never reported to the user.
	 */
	private void postTwitterInfo() {
		Twitter twitter = TwitterAuthActivity.getTwitter(this);
		if (twitter != null) {
			FlurryAgent.logEvent("TwSent");
			AnalyticsUtil.logEvent("TwSent");
			try {
				if (TextUtils.isEmpty(imagePath)) {
					try {
						// Replies send the untrimmed text through StatusUpdate. Plain tweets are
						// skipped when the trimmed text is empty, so a blank tweet without an
						// image is never sent.
						if (replyTo != -1)
							twitter.updateStatus(new StatusUpdate(editPost.getText().toString()).inReplyToStatusId(replyTo));
						else
							if(!TextUtils.isEmpty(editPost.getText().toString().trim())) {
								twitter.updateStatus(editPost.getText().toString().trim());
							}
					} catch (TwitterException e) {
						e.printStackTrace();
					}
				} else {
					// With an image, the file and trimmed caption go through
					// TwitterAuthActivity.uploadPic, using the overload that takes replyTo for a
					// reply.
					File file = new File(imagePath);
					try {
						if (replyTo != -1)
							TwitterAuthActivity.uploadPic(file, editPost.getText().toString().trim(), replyTo, twitter);
						else
							TwitterAuthActivity.uploadPic(file, editPost.getText().toString().trim(), twitter);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

    private void showMessage(int id) {
        Toast.makeText(this, id, Toast.LENGTH_SHORT).show();
    }

    /**
     * Both overloads can be called from any thread, because the dialog work is posted to the UI
     * thread. A single pd is reused, and nothing happens once the activity is finishing.
     */
    public void showProgressDialog(final int msg) {
        showProgressDialog(getString(msg));
    }

    public void showProgressDialog(final String msg) {
        if(!isFinishing()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(pd == null) {
                        pd = new ProgressDialog(SocialStreamNewPostActivity.this);
                    }
                    pd.setMessage(msg);
                    if (!pd.isShowing())
                        pd.show();
                }
            });
        }
    }

    /**
     * Dismisses the shared dialog if one was ever created. It is called from onPostExecute and
     * from the Flickr upload callback.
     */
    public void stopProgressDialog() {
        if(pd != null)
            pd.dismiss();
    }

    /**
     * Handles returns from Twitter auth, Flickr auth and social settings. Only RESULT_OK changes
     * anything, so a cancelled login leaves the buttons as they were.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode == RESULT_OK && requestCode == REQ_TWITTER_CODE) {
            // In the Twitter module, a successful login continues the tweet started by Done.
            if (isfromTwitterModule) {
                btnTwitterShare.setSelected(true);
                PostTitter task = new PostTitter();
                task.execute();
            } else if(TwitterAuthActivity.isLoggedIn()) {

				if (SharedPreferenceUtil.getBoolean(SHARE_VIA_TWITTER, false)) {
					btnTwitterShare.setImageResource(R.drawable.social_share_twitter_on);
					btnTwitterShare.setSelected(true);
				}

			} else {
				btnTwitterShare.setImageResource(R.drawable.social_share_twitter);
				btnTwitterShare.setSelected(false);
			}
        }

        if(resultCode == RESULT_OK && requestCode == REQ_FLICKR_CODE)
		{
			// Returning OK from Flickr auth records the login first, so the isFlickrLogin check
			// below reads the saved flag.
			CommonUtil.saveIsFlickrLogin(true);
			if(CommonUtil.isFlickrLogin())
			{

				if (SharedPreferenceUtil.getBoolean(SHARE_VIA_FLICKR, false))
				{
					btnFlickr.setImageResource(R.drawable.flickr_colored);
					btnFlickr.setSelected(true);
				}

			}
			else
			{
				btnFlickr.setImageResource(R.drawable.flickr_grey);
				btnFlickr.setSelected(false);
			}
		}

        if(resultCode == RESULT_OK && requestCode == REQ_SETTING) {

			// After the settings screen, Twitter selection follows the login state alone, without
			// the SHARE_VIA_TWITTER preference.
			if(TwitterAuthActivity.isLoggedIn()) {
				btnTwitterShare.setImageResource(R.drawable.social_share_twitter_on);
				btnTwitterShare.setSelected(true);
			} else {
				btnTwitterShare.setImageResource(R.drawable.social_share_twitter);
				btnTwitterShare.setSelected(false);
			}
        }
    }

	/**
	 * Starts an UploadPhotoTask for the current imagePath with a progress dialog, which the
	 * upload's completion callback closes.
	 */
	private void uploadFile(OAuth oAuth, String title, String desc) {
		if (oAuth != null && !TextUtils.isEmpty(imagePath)) {
			FlurryAgent.logEvent("FKRSent");
			AnalyticsUtil.logEvent("FKRSent");
			showProgressDialog(getString(R.string.uploading_photo));

			File file = new File(imagePath);
			taskUpload = new UploadPhotoTask(file, title, desc);
			taskUpload.setOnUploadDone(new UploadPhotoTask.onUploadDone() {
				@Override
				public void onComplete() {
					stopProgressDialog();
				}

			});
			taskUpload.execute(oAuth);

		}
	}

	/**
	 * The LinkedIn login result becomes the saved share preference, so a failed login also turns
	 * sharing off for later visits.
	 */
	@Override
	public void onLinkedInLogin(boolean success, String login) {
		SharedPreferenceUtil.putValue(SHARE_VIA_LINKEDIN, success);
		SharedPreferenceUtil.save();

		if (!success) {
			btnLinkedInShare.setSelected(false);
			btnLinkedInShare.setImageResource(R.drawable.social_share_linked_in);
			Toast.makeText(this, R.string.error_linked_login_falied, Toast.LENGTH_SHORT).show();
		} else {
			btnLinkedInShare.setSelected(true);
			btnLinkedInShare.setImageResource(R.drawable.social_share_linked_in_on);
		}
		updateDoneButton();
	}

	/**
	 * Facebook login state is saved for onResume. On success the button is selected only if the
	 * preference set by the tap was true.
	 */
	@Override
	public void onFacebookLogin(boolean success) {
		CommonUtil.saveIsFacebookLogin(success);
		if(success) {

			if (SharedPreferenceUtil.getBoolean(SHARE_VIA_FACEBOOK, false)) {
				btnFacebookShare.setImageResource(R.drawable.social_share_facebook_on);
				btnFacebookShare.setSelected(true);
			}

		} else {
			btnFacebookShare.setSelected(false);
			btnFacebookShare.setImageResource(R.drawable.social_share_facebook);
		}
		updateDoneButton();
	}

	@Override
	public void onFacebookPostComplete(boolean success) {
	}

	/**
	 * Decides whether Done is enabled, from the trimmed length n, the selected networks, the
	 * attached image and the mode. Over-limit text always disables it. Group chat and row posts
	 * need nothing else.
	 */
	private void updateDoneButton() {

		int n = editPost.getText().toString().trim().length();
		if(n > MAX) {
			setSocialShareDoneButton(false);
		} else {
			// Group chat or a row post skips every network and content rule. Even an empty message
			// enables Done here, and post() then rejects it with a toast.
			if(rawId == null && !isFromUserGroupChat) {

				// Example: feature id 39 with ADD_TO_SOCIAL_STREAM true passes with no network
				// selected. A different feature needs at least one selected network to get past
				// this check.
				if ((ADD_TO_SOCIAL_STREAM && featureId == 39) || btnFlickr.isSelected() || btnFacebookShare.isSelected() || btnLinkedInShare.isSelected() || btnTwitterShare.isSelected()) {
					if ((CommonsDAO.hasFeature(39)) || btnFlickr.isSelected() || btnFacebookShare.isSelected() || btnLinkedInShare.isSelected() || btnTwitterShare.isSelected()) {
						// IMAGE_ONLY rules: LinkedIn always needs text, empty text is rejected
						// when no network is selected, and any other case that reaches this point
						// enables Done.
						if (IMAGE_ONLY) {
							if (btnLinkedInShare.isSelected() && n <= 0) {
								setSocialShareDoneButton(false);
							} else {
								if (!btnFacebookShare.isSelected() && !btnLinkedInShare.isSelected() && !btnTwitterShare.isSelected() && !btnFlickr.isSelected() && n <= 0) {
									setSocialShareDoneButton(false);
								} else {
									if (!btnFacebookShare.isSelected() && !btnLinkedInShare.isSelected() && !btnTwitterShare.isSelected() && !btnFlickr.isSelected() && n > 0 && n <= MAX) {
										setSocialShareDoneButton(true);
									} else if (n > MAX) {
										setSocialShareDoneButton(false);
									} else {
										setSocialShareDoneButton(true);
									}
								}
							}
						} else {

							// Flickr without a photo enables Done so that post() can show the
							// photo_empty message instead of leaving the button greyed out.
							if (btnFlickr.isSelected() && TextUtils.isEmpty(imagePath)) {
								setSocialShareDoneButton(true);
							} else {

								// Example: with no image, "" disables Done and "hi" enables it.
								// With an image and LinkedIn selected, clearing the text disables
								// it again, because LinkedIn shares text only.
								if (n > MAX) {
									setSocialShareDoneButton(false);
								} else if (n <= 0 && TextUtils.isEmpty(imagePath)) {
									setSocialShareDoneButton(false);
								} else {
									if (btnLinkedInShare.isSelected() && n <= 0) {
										setSocialShareDoneButton(false);
									} else {
										setSocialShareDoneButton(true);
									}
								}


							}
						}
					} else {
						setSocialShareDoneButton(false);
					}
				} else {
					setSocialShareDoneButton(false);
				}
			}else {
				// Reached for group chat or a row post once the text is within MAX.
				setSocialShareDoneButton(true);
			}
		}
	}

	/**
	 * The icon always changes together with the enabled flag, so a greyed icon means taps are
	 * ignored.
	 */
	private void setSocialShareDoneButton(boolean enable) {
		if(enable) {
			btnDone.setEnabled(true);
			btnDone.setImageResource(R.drawable.save_black);
		} else {
			btnDone.setEnabled(false);
			btnDone.setImageResource(R.drawable.save_black_disabled);

		}
	}

    /**
     * Sends the post to the server and then, for social shares, to the selected networks. It then
     * closes the screen whatever the outcome. parentId is the feed object's "id", or 0 when there
     * is no feed object.
     */
    private class AddFeedTask extends AsyncTask<Void, Void, Integer> {
        private Constants.FeedAction action;
        private String text;
        private int parentId;
        private JSONObject response;

        public AddFeedTask(Constants.FeedAction action, String text, int parentId) {
            this.action = action;
            this.text = text;
            this.parentId = parentId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog(R.string.msg_loading_while_posting);
            // Disables Done for the whole run so a second tap cannot start a duplicate post.
            btnDone.setClickable(false);
            btnDone.setEnabled(false);
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // Starts at 404, so any path that never gets a server code, including an exception,
            // counts as failure in onPostExecute, which accepts only 200.
            int status = 404;
			// Manage Social Settings
			if(CommonsDAO.hasFeature(39) || CommonsDAO.hasFeature(46)) {
				try {

					// The server step runs for every non-share post, and for shares only when
					// ADD_TO_SOCIAL_STREAM is set. Shares without it skip the server and report
					// 200.
					if(!isSocialShare||(isSocialShare && ADD_TO_SOCIAL_STREAM)) {
						if (!TextUtils.isEmpty(imagePath)) {
							// With an image, the media is uploaded first, and its returned "name"
							// is attached to the feed. If the upload does not return code 200, the
							// feed is not posted and that code is reported.
							String encodedString = CommonUtil.getBitmapInBase64(imagePath);
							if (!TextUtils.isEmpty(encodedString)) {
								response = SocialStreamAPI.uploadMedia(encodedString, this.parentId);
								if (response != null) {
									status = response.optInt("code");
									if (status == 200) {
										String mediaName = response.optString("name");
										response = SocialStreamAPI.manageFeed(action, text, this.parentId, mediaName, rawId, groupType);
										if (response != null) {
											status = response.optInt("code");
										}
									}
								}
							} else {
								response = SocialStreamAPI.manageFeed(action, text, this.parentId, null, rawId, groupType);
								if (response != null) {
									status = response.optInt("code");
								}
							}
						} else {
							// When editing without a new image, the existing media name is resent,
							// or "" if the preview was removed.
							if (feedAction == Constants.FeedAction.EDIT && feedObject.has("media")) {
								response = SocialStreamAPI.manageFeed(action, text, this.parentId, feedObject.optString("media"), rawId, groupType);
							} else {
								response = SocialStreamAPI.manageFeed(action, text, this.parentId, null, rawId, groupType);
							}
							if (response != null) {
								status = response.optInt("code");
							}
						}
					} else if(!ADD_TO_SOCIAL_STREAM){
						// A share that does not add to the stream is treated as successful, since
						// only the networks are used.
						status = 200;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}else {
				// Without feature 39 or 46 there is no server call at all, and the result counts
				// as success.
				status = 200;
			}
			// Network sharing happens after the server step regardless of its status, so a failed
			// stream post can still reach Facebook, Twitter, LinkedIn or Flickr.
			if(isSocialShare){
				postMessage();
			}
            return status;
        }

        @Override
        protected void onPostExecute(final Integer result) {
            super.onPostExecute(result);
            stopProgressDialog();
            btnDone.setClickable(false);
            btnDone.setEnabled(false);
            // Only code 200 sets RESULT_OK. Any other code shows the server's error from response
            // in a snackbar before the screen closes.
            if (result == 200) {
                showMessage(R.string.msg_feed_posted);
                setResult(RESULT_OK);
            } else {
                ErrorsDAO.showSnackbarError(SocialStreamNewPostActivity.this, findViewById(R.id.mainContent), response);
            }
			// Compose-message callers get the trimmed text back in "message" with RESULT_OK, which
			// replaces any result set above, even after a failed post.
			if(shareType == Constants.Share.ComposeMessage){
				Intent data = new Intent();
				data.putExtra("message", editPost.getText().toString().trim());
				setResult(RESULT_OK, data);
			}
            finish();
        }
    }

    /**
     * Twitter-module path: shows progress, posts on a worker thread through postTwitterInfo, and
     * finishes the screen. Failures are only printed, so the screen closes even if the tweet was
     * not sent.
     */
    private class PostTitter extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog(R.string.msg_loading_while_posting);
        }

        @Override
        protected Void doInBackground(Void... params) {
            postTwitterInfo();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            stopProgressDialog();
            finish();
        }
    }
}
