/*
 * Shows one tweet conversation. onCreate reads two status ids from the intent and, when the
 * answered tweet's id is positive and the device is online, fetches both statuses on a background
 * thread. The results come back to the UI thread through handler.post, where show fills the two
 * blocks through bind. Until then both blocks stay hidden, and txtMessage carries the loading or
 * error text.
 */
package com.ralnevel.android.eventedge.twitter;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.util.DateUtil;
import com.ralnevel.android.eventedge.util.NetworkUtil;
import com.ralnevel.android.eventedge.world_food2017.R;

import twitter4j.Status;
import twitter4j.Twitter;

/**
 * The conversation of a reply: the tweet it answers ("replyStatus" extra) above the reply itself
 * ("mainStatus" extra), both loaded from Twitter.
 */
public class InReplyToActivity extends BaseActivity {

	private View replyBlock;
	private View mainBlock;
	private TextView txtMessage;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View view = inflater.inflate(R.layout.twitter_in_reply_to, getMiddleContent());
		setModuleName(R.string.twitter_in_reply_to_title);
		setBackButton();

		replyBlock = view.findViewById(R.id.lytInReplyTo);
		mainBlock = view.findViewById(R.id.lytInReplyMain);
		txtMessage = (TextView) view.findViewById(R.id.txtInReplyMessage);
		// Both blocks start hidden; bind makes each one visible only once it has a status to show.
		replyBlock.setVisibility(View.GONE);
		mainBlock.setVisibility(View.GONE);

		// -1 is the default when an extra is missing, so an absent id fails the positive checks
		// below.
		final long mainId = getIntent().getLongExtra("mainStatus", -1);
		final long replyId = getIntent().getLongExtra("replyStatus", -1);
		// Without the id of the answered tweet there is nothing to show, so the screen stops at a
		// message and makes no request.
		if (replyId <= 0) {
			txtMessage.setText(R.string.twitter_not_a_reply);
			return;
		}
		if (!NetworkUtil.isOnline(this)) {
			txtMessage.setText(R.string.err_msg_no_internet);
			return;
		}
		txtMessage.setText(R.string.loading);
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Both stay null if a call throws; because both calls share one try, a failure of
				// the first showStatus also skips the second.
				Status replied = null;
				Status main = null;
				try {
					Twitter twitter = TwitterAuthActivity.getTwitter(InReplyToActivity.this);
					replied = twitter.showStatus(replyId);
					// The reply itself is optional: without mainId only the answered tweet is
					// fetched.
					if (mainId > 0) {
						main = twitter.showStatus(mainId);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				final Status first = replied;
				final Status second = main;
				// Views may only be changed on the UI thread, so the results are handed over
				// through handler.post.
				handler.post(new Runnable() {
					@Override
					public void run() {
						show(first, second);
					}
				});
			}
		}).start();
	}

	private void show(Status replied, Status main) {
		// A null answered tweet means the fetch failed and is shown as the no-internet message; a
		// missing main status alone is not treated as an error.
		if (replied == null) {
			txtMessage.setText(R.string.err_msg_no_internet);
			return;
		}
		txtMessage.setVisibility(View.GONE);
		bind(replyBlock, replied);
		if (main != null) {
			bind(mainBlock, main);
		}
	}

	/**
	 * Fills one tweet block; the block's layout must contain txt_user, txt_handle, txt_text and
	 * txt_tweet_time.
	 */
	private void bind(View block, Status status) {
		block.setVisibility(View.VISIBLE);
		((TextView) block.findViewById(R.id.txt_user)).setText(status.getUser().getName());
		((TextView) block.findViewById(R.id.txt_handle)).setText("@" + status.getUser().getScreenName());
		((TextView) block.findViewById(R.id.txt_text)).setText(status.getText());
		((TextView) block.findViewById(R.id.txt_tweet_time)).setText(DateUtil.getTWTimeString(status.getCreatedAt()));
	}

	/**
	 * The header action buttons do nothing on this screen.
	 */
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
