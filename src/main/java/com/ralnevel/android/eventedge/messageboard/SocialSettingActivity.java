/*
 * Builds a settings screen with one row each for Twitter, LinkedIn, Facebook and Flickr; a row is
 * hidden unless the matching flag in SocialStreamNewPostActivity is set, and its label shows
 * connect or connected through setLayoutColor. Tapping a connected row opens a logout confirmation
 * whose request code is dispatched in onPositiveButtonClicked. Tapping a disconnected row starts a
 * login: LinkedIn and Facebook through hosted fragments found by tag, which answer through the
 * login callbacks, Twitter and Flickr through auth activities whose results arrive in
 * onActivityResult. A successful login also sets the matching "share_via_" preference to true.
 */
package com.ralnevel.android.eventedge.messageboard;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.avast.android.dialogs.fragment.SimpleDialogFragment;
import com.avast.android.dialogs.iface.ISimpleDialogListener;
import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.flickr.FlickrAuthActivity;
import com.ralnevel.android.eventedge.flickr.FlickrUtil;
import com.ralnevel.android.eventedge.social.stream.SocialStreamNewPostActivity;
import com.ralnevel.android.eventedge.twitter.TwitterAuthActivity;
import com.ralnevel.android.eventedge.util.CommonUtil;
import com.ralnevel.android.eventedge.util.NetworkUtil;
import com.ralnevel.android.eventedge.world_food2017.R;
import com.ralnevel.android.storage.SharedPreferenceUtil;
import com.ralnevel.android.ui.CustomTextView;

public class SocialSettingActivity extends BaseActivity
		implements ISimpleDialogListener, LinkedInFragment.LinkedInLoginCallback, FacebookSocialFragment.FacebookLoginCallback {

	/**
	 * Parsed with Color.parseColor for the label background: the first marks a service not yet
	 * connected, the second a connected one.
	 */
	public static String CONNECT_BACK_COLOR = "#e0e0e0";
	public static String CONNECTED_BACK_COLOR = "#81c784";
	private LinearLayout lytFacebook;
	private LinearLayout lytLinkedIn;
	private LinearLayout lytFlickr;
	private LinearLayout lytTwitter;

	/**
	 * Each layout and label field is assigned only when its row is enabled and stays null when the
	 * row is hidden.
	 */
	private CustomTextView lblLinkedInConnected;
	private CustomTextView lblFacebookConnected;
	private CustomTextView lblFlickrConnected;
	private CustomTextView lbltwitterConnected;

	private View view;
	private FacebookSocialFragment facebookSocialFragment;
	private LinkedInFragment linkedInFragment;

	/**
	 * Request codes given to the logout dialogs and matched in onPositiveButtonClicked; they are
	 * separate from the activity request codes below.
	 */
	private static final int REQUEST_LINKED_IN = 1;
	private static final int REQUEST_FACEBOOK = 2;
	private static final int REQUEST_TWITTER = 3;
	private static final int REQUEST_FLICKR = 4;
	/**
	 * Request codes for the Flickr and Twitter auth activities, matched in onActivityResult.
	 */
	private int REQ_FLICKR_CODE = 11;
	private int REQ_TWITTER_CODE = 10;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setBackButton();
		setHomeButton();
		setModuleName(getString(R.string.social_setting));
		init();
	}

	private void init() {
		LayoutInflater inflater = LayoutInflater.from(this);
		// The content must be inflated first, since each set method below looks up its row inside
		// view.
		view = inflater.inflate(R.layout.social_setting, getMiddleContent());
		setTwitterLayout();
		setLinkedIn();
		setFacebookLayout();
		setFlickr();
	}

	private void setLinkedIn() {
		// With the LinkedIn flag off the row is removed from the layout and no fragment or
		// listener is created.
		if (!SocialStreamNewPostActivity.LINKEDIN) {
			view.findViewById(R.id.lytLinkedIn).setVisibility(View.GONE);
		} else {
			lytLinkedIn = (LinearLayout) view.findViewById(R.id.lytLinkedIn);
			lblLinkedInConnected = (CustomTextView) lytLinkedIn.findViewById(R.id.lblLinkedInConnected);

			if (linkedInFragment == null) {
				linkedInFragment = new LinkedInFragment();
				// Registered under "LinkedInFragment" so the click handler can find it by tag
				// rather than through the field.
				getSupportFragmentManager().beginTransaction()
						.replace(R.id.linkedInFragmentcontainer, linkedInFragment, "LinkedInFragment").commit();
			}
			// isAnimate is false during setup so the initial state appears without the scale-up
			// animation used for later changes.
			setLayoutColor(lblLinkedInConnected, CommonUtil.isLinkedInLogin(), false);
			lytLinkedIn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (CommonUtil.isLinkedInLogin()) {
						// The logout itself happens in onPositiveButtonClicked once the user
						// confirms; cancelling leaves the login untouched.
						SimpleDialogFragment.createBuilder(SocialSettingActivity.this, getSupportFragmentManager())
								.setTitle(R.string.social_setting_lbl_linkedin)
								.setMessage(R.string.alert_message_logout).setPositiveButtonText(R.string.alert_btn_ok)
								.setNegativeButtonText(R.string.alert_btn_cancel).setRequestCode(REQUEST_LINKED_IN)
								.show();
					} else {
						// Login needs the network; offline the user only sees an error message.
						if (NetworkUtil.isOnline(SocialSettingActivity.this)) {
							LinkedInFragment fragment = (LinkedInFragment) getSupportFragmentManager()
									.findFragmentByTag("LinkedInFragment");
							fragment.doLogin();
						} else {
							showMessage(SocialSettingActivity.this,R.string.err_msg_no_internet);
						}
					}
				}
			});

		}
	}

	private void setFlickr() {

		if (!SocialStreamNewPostActivity.FLICKR) {
			view.findViewById(R.id.lytFlickr).setVisibility(View.GONE);
		} else {
			lytFlickr = (LinearLayout) view.findViewById(R.id.lytFlickr);
			lblFlickrConnected = (CustomTextView) lytFlickr.findViewById(R.id.lblFlickrConnected);
			setLayoutColor(lblFlickrConnected, CommonUtil.isFlickrLogin(), false);
			lytFlickr.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (CommonUtil.isFlickrLogin()) {
						SimpleDialogFragment.createBuilder(SocialSettingActivity.this, getSupportFragmentManager())
								.setTitle(R.string.social_setting_lbl_flickr).setMessage(R.string.alert_message_logout)
								.setPositiveButtonText(R.string.alert_btn_ok)
								.setNegativeButtonText(R.string.alert_btn_cancel).setRequestCode(REQUEST_FLICKR)
								.show();
					} else {
						if (NetworkUtil.isOnline(SocialSettingActivity.this)) {
							Intent i = new Intent(SocialSettingActivity.this, FlickrAuthActivity.class);
							// Flickr login is handed to FlickrAuthActivity; a RESULT_OK return is
							// recorded in onActivityResult.
							startActivityForResult(i, REQ_FLICKR_CODE);
						} else {
							Toast.makeText(SocialSettingActivity.this, R.string.err_msg_no_internet, Toast.LENGTH_SHORT)
									.show();
						}
					}

				}
			});

		}
	}

	private void setTwitterLayout() {

		if (!SocialStreamNewPostActivity.TWITTER) {
			view.findViewById(R.id.lytTwitter).setVisibility(View.GONE);
		} else {
			lytTwitter = (LinearLayout) view.findViewById(R.id.lytTwitter);
			lbltwitterConnected = (CustomTextView) lytTwitter.findViewById(R.id.lbltwitterConnected);
			// Twitter state comes from TwitterAuthActivity.isLoggedIn, while the other services
			// read their flags through CommonUtil.
			setLayoutColor(lbltwitterConnected, TwitterAuthActivity.isLoggedIn(), false);
			lytTwitter.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (TwitterAuthActivity.isLoggedIn()) {
						SimpleDialogFragment.createBuilder(SocialSettingActivity.this, getSupportFragmentManager())
								.setTitle(R.string.social_setting_lbl_twitter).setMessage(R.string.alert_message_logout)
								.setPositiveButtonText(R.string.alert_btn_ok)
								.setNegativeButtonText(R.string.alert_btn_cancel).setRequestCode(REQUEST_TWITTER)
								.show();
					} else {
						if (NetworkUtil.isOnline(SocialSettingActivity.this)) {
							Intent i = new Intent(SocialSettingActivity.this, TwitterAuthActivity.class);
							startActivityForResult(i, REQ_TWITTER_CODE);
						} else {
							Toast.makeText(SocialSettingActivity.this, R.string.err_msg_no_internet, Toast.LENGTH_SHORT)
									.show();
						}
					}

				}
			});
		}
	}

	private void setFacebookLayout() {
		if (!SocialStreamNewPostActivity.FACEBOOK) {
			view.findViewById(R.id.lytFacebook).setVisibility(View.GONE);
		} else {
			lytFacebook = (LinearLayout) view.findViewById(R.id.lytFacebook);
			lblFacebookConnected = (CustomTextView) lytFacebook.findViewById(R.id.lblFacebookConnected);
			setLayoutColor(lblFacebookConnected, CommonUtil.isFacebookLoggedIn(), false);

			if (facebookSocialFragment == null) {
				facebookSocialFragment = new FacebookSocialFragment();
				// Added under "fb_social", the tag that both the click handler and
				// getFacebookSocialFragment use to find it.
				getSupportFragmentManager().beginTransaction()
						.replace(R.id.facebookFragmentcontainer, facebookSocialFragment, "fb_social").commit();
			}

			lytFacebook.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (CommonUtil.isFacebookLoggedIn()) {
						SimpleDialogFragment.createBuilder(SocialSettingActivity.this, getSupportFragmentManager())
								.setTitle(R.string.social_setting_lbl_facebook)
								.setMessage(R.string.alert_message_logout).setPositiveButtonText(R.string.alert_btn_ok)
								.setNegativeButtonText(R.string.alert_btn_cancel).setRequestCode(REQUEST_FACEBOOK)
								.show();
					} else {
						if (NetworkUtil.isOnline(SocialSettingActivity.this)) {
							FacebookSocialFragment fragment = (FacebookSocialFragment) getSupportFragmentManager()
									.findFragmentByTag("fb_social");
							fragment.doLogin();
						} else {
							showMessage(SocialSettingActivity.this,R.string.err_msg_no_internet);
						}
					}
				}
			});
		}

	}

	/**
	 * A disconnected label gets CONNECT_BACK_COLOR and the connect text, a connected one
	 * CONNECTED_BACK_COLOR and the connected text; isAnimate adds the scale_up animation to mark a
	 * change.
	 */
	private void setLayoutColor(CustomTextView view, boolean isConnected, boolean isAnimate) {
		if (!isConnected) {
			view.setBackgroundColor(Color.parseColor(CONNECT_BACK_COLOR));
			view.setText(getString(R.string.social_setting_lbl_connect));
		} else {
			view.setBackgroundColor(Color.parseColor(CONNECTED_BACK_COLOR));
			view.setText(getString(R.string.social_setting_lbl_connected));
		}

		if (isAnimate) {
			Animation animation = AnimationUtils.loadAnimation(this, R.anim.scale_up);
			view.startAnimation(animation);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Twitter login state is read back from TwitterAuthActivity, whereas for Flickr the flag
		// is saved here before the label is refreshed; both turn on sharing for that service in
		// preferences.
		if (resultCode == RESULT_OK && requestCode == REQ_TWITTER_CODE) {
			SharedPreferenceUtil.putValue("share_via_twitter", true);
			SharedPreferenceUtil.save();
			setLayoutColor(lbltwitterConnected, TwitterAuthActivity.isLoggedIn(), true);
		} else if (resultCode == RESULT_OK && requestCode == REQ_FLICKR_CODE) {
			CommonUtil.saveIsFlickrLogin(true);
			SharedPreferenceUtil.putValue("share_via_flickr", true);
			SharedPreferenceUtil.save();
			setLayoutColor(lblFlickrConnected, CommonUtil.isFlickrLogin(), true);
		}
	}

	@Override
	public void onLeftActionButton1Click() {

	}

	@Override
	public void onLeftActionButton2Click() {

	}

	@Override
	public void onRightActionButton1Click() {

	}

	@Override
	public void onRightActionButton2Click() {

	}

	@Override
	public void onNegativeButtonClicked(int requestCode) {
	}

	@Override
	public void onPositiveButtonClicked(int requestCode) {
		// Performs the logout confirmed in a row's dialog, chosen by the request code that dialog
		// was built with, then refreshes that row with animation.
		if (requestCode == REQUEST_LINKED_IN) {
			CommonUtil.saveIsLinkedInLogin(false);
			setLayoutColor(lblLinkedInConnected, CommonUtil.isLinkedInLogin(), true);
		} else if (requestCode == REQUEST_FACEBOOK) {
			// Facebook logout goes through the fragment tagged "fb_social"; the label then reads
			// CommonUtil.isFacebookLoggedIn.
			getFacebookSocialFragment().doLogOut();
			setLayoutColor(lblFacebookConnected, CommonUtil.isFacebookLoggedIn(), true);
		} else if (requestCode == REQUEST_TWITTER) {
			// Twitter and Flickr logouts set the result to RESULT_OK, which the activity returns
			// when it finishes; LinkedIn and Facebook logouts leave the result unchanged.
			setResult(RESULT_OK);
			TwitterAuthActivity.logout();
			setLayoutColor(lbltwitterConnected, TwitterAuthActivity.isLoggedIn(), true);
		} else if (requestCode == REQUEST_FLICKR) {
			setResult(RESULT_OK);
			FlickrUtil.clearToken();
			// Clears both the Flickr token and the stored login flag, so the next tap starts
			// FlickrAuthActivity again.
			CommonUtil.saveIsFlickrLogin(false);
			setLayoutColor(lblFlickrConnected, CommonUtil.isFlickrLogin(), true);
		}
	}

	@Override
	public void onNeutralButtonClicked(int requestCode) {
	}

	private FacebookSocialFragment getFacebookSocialFragment() {
		return (FacebookSocialFragment) getSupportFragmentManager().findFragmentByTag("fb_social");
	}

	@Override
	public void onLinkedInLogin(boolean isSuccess, String userId) {
		// The label reflects the stored LinkedIn flag, not isSuccess; the share preference is
		// written only on success.
		setLayoutColor(lblLinkedInConnected, CommonUtil.isLinkedInLogin(), true);
		if (isSuccess) {
			SharedPreferenceUtil.putValue("share_via_linkedin", isSuccess);
			SharedPreferenceUtil.save();
		}
	}

	@Override
	public void onFacebookLogin(boolean success) {

		// The login flag is stored for both outcomes, so a failed login records false, while the
		// share preference is set only on success; the label is refreshed after saving so it reads
		// the new value.
		CommonUtil.saveIsFacebookLogin(success);
		if (success) {
			SharedPreferenceUtil.putValue("share_via_facebook", success);
			SharedPreferenceUtil.save();
		}
		setLayoutColor(lblFacebookConnected, CommonUtil.isFacebookLoggedIn(), true);
	}

	@Override
	public void onFacebookPostComplete(boolean success) {
	}

}
