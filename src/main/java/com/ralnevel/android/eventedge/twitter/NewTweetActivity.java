/*
 * Tweet composer. A TextWatcher keeps the remaining-count label and the send button in step with
 * each edit, and send posts the trimmed text on a background thread. The sending flag blocks a
 * second post while one is in flight, and it is cleared on the UI thread when the result arrives.
 * A sign-in is started on open when there is none and the device is online, and again on send if
 * the user is still signed out.
 */
package com.ralnevel.android.eventedge.twitter;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.util.NetworkUtil;
import com.ralnevel.android.eventedge.world_food2017.R;

import twitter4j.Twitter;

/**
 * Tweet composer: starts with the "tweettext" extra (e.g. a quoted tweet), counts the characters
 * left and posts the text as the signed-in user's status. Without a sign-in it opens the Twitter
 * sign-in first.
 */
public class NewTweetActivity extends BaseActivity {

	/**
	 * Character limit shared by updateCount and send.
	 */
	static final int MAX_LENGTH = 140;
	/**
	 * Request code used when the Twitter sign-in screen is started.
	 */
	private static final int REQ_SIGN_IN = 10;

	private EditText edtTweet;
	private TextView txtCount;
	private Button btnSend;
	private boolean sending;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View view = inflater.inflate(R.layout.twitter_new_tweet, getMiddleContent());
		setModuleName(R.string.twitter_new_tweet_title);
		setBackButton();

		edtTweet = (EditText) view.findViewById(R.id.edtNewTweet);
		txtCount = (TextView) view.findViewById(R.id.txtNewTweetCount);
		btnSend = (Button) view.findViewById(R.id.btnNewTweetSend);

		edtTweet.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				updateCount();
			}
		});
		// A missing extra becomes an empty string, so setText and the count start from a known
		// text.
		String text = getIntent().getStringExtra("tweettext");
		edtTweet.setText(text != null ? text : "");
		// Puts the cursor at the end of any preset text.
		edtTweet.setSelection(edtTweet.getText().length());
		updateCount();

		btnSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				send();
			}
		});

		// When offline and signed out, no sign-in is started here; send starts it when tapped.
		if (!TwitterAuthActivity.isLoggedIn() && NetworkUtil.isOnline(this)) {
			startActivityForResult(new Intent(this, TwitterAuthActivity.class), REQ_SIGN_IN);
		}
	}

	private void updateCount() {
		// Counts the untrimmed text, so 150 typed characters give left = -10 and disable sending.
		int left = MAX_LENGTH - edtTweet.getText().length();
		txtCount.setText(String.valueOf(left));
		// Send is enabled only when the text fits and is not just whitespace; for example, three
		// spaces give 137 left but a disabled button.
		btnSend.setEnabled(left >= 0 && !TextUtils.isEmpty(edtTweet.getText().toString().trim()));
	}

	private void send() {
		// send checks the trimmed length, while updateCount checks the untrimmed one.
		final String text = edtTweet.getText().toString().trim();
		// The sending check stops a second tap from posting again while the first request runs.
		if (TextUtils.isEmpty(text) || text.length() > MAX_LENGTH || sending) {
			return;
		}
		if (!TwitterAuthActivity.isLoggedIn()) {
			startActivityForResult(new Intent(this, TwitterAuthActivity.class), REQ_SIGN_IN);
			return;
		}
		if (!NetworkUtil.isOnline(this)) {
			showMessage(this, R.string.err_msg_no_internet);
			return;
		}
		// Set on the UI thread before the thread starts; the posted runnable clears it after both
		// success and failure.
		sending = true;
		showProgressDialog(getString(R.string.twitter_sending));
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean sent = false;
				try {
					Twitter twitter = TwitterAuthActivity.getTwitter(NewTweetActivity.this);
					// A null Twitter counts as a failure, because sent stays false.
					if (twitter != null) {
						twitter.updateStatus(text);
						sent = true;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				final boolean done = sent;
				handler.post(new Runnable() {
					@Override
					public void run() {
						sending = false;
						stopProgressDialog();
						if (done) {
							showMessage(NewTweetActivity.this, R.string.twitter_tweet_sent);
							// RESULT_OK tells the caller that a tweet went out before the screen
							// closes.
							setResult(RESULT_OK);
							finish();
						} else {
							// Any failure, including an error from Twitter, shows the no-internet
							// message and leaves the text in place for another try.
							showMessage(NewTweetActivity.this, R.string.err_msg_no_internet);
						}
					}
				});
			}
		}).start();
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
}
