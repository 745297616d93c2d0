/*
 * Presents a screen for writing a message board post of up to 300 characters and sharing it
 * through Facebook, with a Twitter sign-in icon beside the text. onCreate inflates the layout,
 * binds the views, attaches listeners and sets the initial counter, in that order, because each
 * step uses what the previous one created. Facebook work goes to a FacebookSocialFragment added
 * under the tag "fb", which the share button and posting both find again by that tag; it reports
 * back through the FacebookLoginCallback methods.
 */
package com.ralnevel.android.eventedge.messageboard;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.twitter.TwitterAuthActivity;
import com.ralnevel.android.eventedge.util.NetworkUtil;
import com.ralnevel.android.eventedge.world_food2017.R;

import java.io.File;

import twitter4j.Twitter;

public class MsgBoardPostActivity extends BaseActivity implements FacebookSocialFragment.FacebookLoginCallback {

	public static final String TAG = MsgBoardPostActivity.class.getSimpleName();

	private ImageView btnFacebookShare;

	public EditText editMsg;

	private TextView txtCharleft;

	private View view;

	private int MAX = 300;

	private ImageView img_twitter = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// init must run first because findAllViews looks up every widget inside the view it
		// inflates.
		init();
		findAllViews(savedInstanceState);
		setListener();
		setAllView();
	}

	private void init() {

		LayoutInflater inflater = LayoutInflater.from(this);
		view = inflater.inflate(R.layout.common_window_posting, getMiddleContent());
	}

	@Override
	public void onResume() {

		super.onResume();
		setRightActionBtn1Resource(R.attr.post_icon, false, true);
		setBackButton();
		setModuleName(R.string.module_message_post_title);
	}

	void findAllViews(Bundle savedInstanceState) {
		editMsg = (EditText) view.findViewById(R.id.et_msg);
		txtCharleft = (TextView) view.findViewById(R.id.txt_charleft);
		img_twitter = (ImageView) view.findViewById(R.id.img_twitter);
		btnFacebookShare = (ImageView) view.findViewById(R.id.btnFacebookShare);
		btnFacebookShare.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				FacebookSocialFragment fragment = getFacebookSocialFragment();
				// The fragment is looked up by tag on each tap and may not be attached yet, since
				// a committed transaction is applied asynchronously; a null result simply ignores
				// the tap.
				if (fragment != null)
					fragment.doLogin();
			}
		});
		FacebookSocialFragment fragment = new FacebookSocialFragment();
		FragmentManager fm = getSupportFragmentManager();
		fm.beginTransaction().replace(R.id.socialShareFacebook, fragment, "fb").commit();
	}

	void setListener() {
		editMsg.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				int length = s.toString().length();

				// Posting is allowed only while the text is shorter than MAX: 299 characters
				// enable the button, 300 disable it.
				if (length >= 0 && length < MAX) {

					setRightActionBtn1Enabled(true);
				} else {
					setRightActionBtn1Enabled(false);
				}

				// MAX - length turns negative once the text exceeds MAX; updateCharLeft displays
				// that as zero.
				updateCharLeft(MAX - length);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		if (TwitterAuthActivity.isLoggedIn())
			img_twitter.setImageDrawable(getResources().getDrawable(R.drawable.add_grey_icon));

		img_twitter.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (TwitterAuthActivity.isLoggedIn()) {
					showMessage(MsgBoardPostActivity.this,getString(R.string.twitter_already_login));
					img_twitter.setImageDrawable(getResources().getDrawable(R.drawable.add_grey_icon));
				} else if (NetworkUtil.isOnline(MsgBoardPostActivity.this)) {
					Intent i = new Intent(MsgBoardPostActivity.this, TwitterAuthActivity.class);
					// onActivityResult turns the icon green on any RESULT_OK return that leaves a
					// Twitter session active, without looking at this request code.
					startActivityForResult(i, 10);
				} else {
					showMessage(MsgBoardPostActivity.this,R.string.err_msg_no_internet);
				}

			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			if (TwitterAuthActivity.isLoggedIn()) {
				img_twitter.setImageDrawable(getResources().getDrawable(R.drawable.add_green_icon));
			}
		}
	}

	private void updateCharLeft(int cnt) {
		// For example 285 typed characters give cnt 15, shown as "15/300" in red because it is at
		// or below 20; a negative cnt is displayed as 0.
		txtCharleft.setText((cnt < 0 ? 0 : cnt) + "/300");
		if (cnt <= 20) {
			txtCharleft.setTextColor(Color.RED);
		} else {
			txtCharleft.setTextColor(Color.GRAY);

		}
	}

	void setAllView() {
		setRightActionBtn1Resource(R.attr.post_icon, false, true);
		updateCharLeft(MAX);
	}

	private void postMessage() {
		// The keyboard is hidden before the trimmed text goes to the fragment, so leading and
		// trailing spaces are never posted; nothing happens if the fragment is not attached.
		hideKeyBoard(editMsg.getWindowToken());
		FacebookSocialFragment fragment = getFacebookSocialFragment();
		if (fragment != null)
			fragment.postStatusUpdate(editMsg.getText().toString().trim());
	}

	private FacebookSocialFragment getFacebookSocialFragment() {
		return (FacebookSocialFragment) getSupportFragmentManager().findFragmentByTag("fb");
	}

	@Override
	protected void onPause() {
		super.onPause();
		hideKeyBoard(editMsg.getWindowToken());
	}

	public void onExit() {
		String postname = "Event Edge";
		String message = editMsg.getText().toString();

		if ((postname != null && postname.length() > 0) || (message != null && message.length() > 0)) {

			// The neutral button leaves without posting, the positive button posts and keeps the
			// screen open, and the negative button only dismisses the dialog.
			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_NEUTRAL:
						// leave the screen without posting
						finish();
						break;

					case DialogInterface.BUTTON_POSITIVE:
						postMessage();
						break;

					default:
						break;
					}
				}
			};

			new AlertDialog.Builder(this).setMessage(R.string.alert_msg_post)
					.setPositiveButton(R.string.alert_btn_yes, dialogClickListener)
					.setNegativeButton(R.string.alert_btn_cancel, dialogClickListener)
					.setNeutralButton(R.string.alert_btn_no, dialogClickListener).show();
		} else
			finish();
	}

	@Override
	public void onLeftActionButton1Click() {

	}

	@Override
	public void onLeftActionButton2Click() {

	}

	@Override
	public void onRightActionButton1Click() {
		postMessage();

	}

	@Override
	public void onRightActionButton2Click() {

	}

	/**
	 * Background task that takes two string parameters, posts them to the message board through
	 * MsgBoardDAO and, when a Twitter client is available, also uploads params[1] to Twitter.
	 */
	class Postmessages extends AsyncTask<String, String, Integer> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgressDialog(getResources().getString(R.string.loading));
		}

		@Override
		protected Integer doInBackground(String... params) {

			// The result is 1 if either the board post or the Twitter upload succeeds, and -1 only
			// if the board post fails and Twitter is unavailable or throws; a Twitter exception is
			// printed and leaves the board outcome unchanged.
			int result = -1;
			if (MsgBoardDAO.postMessage(MsgBoardListActivity.instance, params[0], params[1])) {
				result = 1;
			}
			Twitter twitter = TwitterAuthActivity.getTwitter(MsgBoardPostActivity.this);
			if (twitter != null) {

				File file = new File("");
				try {
					TwitterAuthActivity.uploadPic(file, params[1], twitter);
					result = 1;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			stopProgressDialog();
			// Runs on the UI thread: on success it returns RESULT_OK to the caller and closes the
			// screen, otherwise the screen stays open with an error message.
			if (result == 1) {
				showMessage(MsgBoardPostActivity.this,R.string.msg_post_success);
				setResult(RESULT_OK);
				finish();
			} else {
				showMessage(MsgBoardPostActivity.this,R.string.errmsg_cant_post);
			}
		}

	}

	@Override
	public void onFacebookLogin(boolean success) {
		// Shows the login state on the share button: the "on" image after a successful login, the
		// plain one otherwise.
		if (success) {
			btnFacebookShare.setImageResource(R.drawable.social_share_facebook_on);
		} else {
			btnFacebookShare.setImageResource(R.drawable.social_share_facebook);
		}
	}

	@Override
	public void onFacebookPostComplete(boolean success) {

	}
}
