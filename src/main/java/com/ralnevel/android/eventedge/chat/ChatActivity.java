package com.ralnevel.android.eventedge.chat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.world_food2017.R;

/**
 * Chat home (module 28): the recent conversations (RecentListFragment) and, from the right
 * action button, a new chat with one of my contacts (ConnectedChatListActivity returns the
 * chosen profile id under "extra_id"). RESULT_OK goes back to the caller when a chat was read.
 */
public class ChatActivity extends BaseActivity {
	private static final int REQUEST_NEW_CHAT = 301;
	private RecentListFragment recentListFragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHomeButton();
		setBackButton();
		setModuleNameByFeature(28);
		setRightActionBtn1Resource(R.attr.ic_action_add_new, false, true);

		recentListFragment = (RecentListFragment) getSupportFragmentManager().findFragmentByTag(RecentListFragment.TAG);
		if (recentListFragment == null) {
			recentListFragment = new RecentListFragment();
			getSupportFragmentManager().beginTransaction()
					.add(getMiddleContent().getId(), recentListFragment, RecentListFragment.TAG).commit();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_NEW_CHAT && resultCode == Activity.RESULT_OK && data != null
				&& data.getStringExtra("extra_id") != null) {
			recentListFragment.startChat(data.getStringExtra("extra_id"), false);
		}
	}

	@Override
	public void onRightActionButton1Click() {
		startActivityForResult(new Intent(this, ConnectedChatListActivity.class), REQUEST_NEW_CHAT);
	}

	@Override
	public void onLeftActionButton1Click() {
	}

	@Override
	public void onLeftActionButton2Click() {
	}

	@Override
	public void onRightActionButton2Click() {
	}
}
