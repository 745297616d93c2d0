/*
 * Saves the chosen text size through TwitterUtil and signs in or out through TwitterAuthActivity.
 * Each change calls setResult(RESULT_OK) at once without finishing, so the result reaches the
 * caller when the screen ends. showAccount refreshes the account label and button text on open,
 * after a sign-out, and after every return from the sign-in screen.
 */
package com.ralnevel.android.eventedge.twitter;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.util.NetworkUtil;
import com.ralnevel.android.eventedge.world_food2017.R;

/**
 * Twitter settings: the text size of the tweet lists and details, and signing in to or out of
 * Twitter. Any change ends the screen with RESULT_OK so the caller rebuilds its lists.
 */
public class SettingActivity extends BaseActivity {

	private static final int REQ_SIGN_IN = 10;
	/**
	 * Sizes the three radio buttons stand for; a stored size between them maps to medium when the
	 * screen opens.
	 */
	static final int TEXT_SMALL = 14;
	static final int TEXT_MEDIUM = 16;
	static final int TEXT_LARGE = 20;

	private TextView txtAccount;
	private Button btnSignInOut;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View view = inflater.inflate(R.layout.twitter_settings, getMiddleContent());
		setModuleName(R.string.menu_settings);
		setBackButton();

		RadioGroup textSize = (RadioGroup) view.findViewById(R.id.rgTwitterTextSize);
		int size = TwitterUtil.getDefaultTextSize();
		// A stored size is matched by range, not equality: 12 selects small, 18 medium and 22
		// large.
		textSize.check(size <= TEXT_SMALL ? R.id.rbTwitterTextSmall
				: size >= TEXT_LARGE ? R.id.rbTwitterTextLarge : R.id.rbTwitterTextMedium);
		textSize.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Any id other than the small or large button, including the medium one, gives
				// TEXT_MEDIUM.
				int size = checkedId == R.id.rbTwitterTextSmall ? TEXT_SMALL
						: checkedId == R.id.rbTwitterTextLarge ? TEXT_LARGE : TEXT_MEDIUM;
				// Saved at once on each change; there is no step to cancel it.
				TwitterUtil.setDefaultTextSize(size);
				setResult(RESULT_OK);
			}
		});

		txtAccount = (TextView) view.findViewById(R.id.txtTwitterAccount);
		btnSignInOut = (Button) view.findViewById(R.id.btnTwitterSignInOut);
		btnSignInOut.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sign-out needs no network; sign-in does, so it is started only when online.
				if (TwitterAuthActivity.isLoggedIn()) {
					TwitterAuthActivity.logout();
					setResult(RESULT_OK);
					// Refreshes the label and button right away, because no other screen is
					// opened.
					showAccount();
				} else if (NetworkUtil.isOnline(SettingActivity.this)) {
					startActivityForResult(new Intent(SettingActivity.this, TwitterAuthActivity.class), REQ_SIGN_IN);
				} else {
					showMessage(SettingActivity.this, R.string.err_msg_no_internet);
				}
			}
		});
		showAccount();
	}

	private void showAccount() {
		boolean signedIn = TwitterAuthActivity.isLoggedIn();
		txtAccount.setText(signedIn ? R.string.twitter_signed_in : R.string.twitter_signed_out);
		btnSignInOut.setText(signedIn ? R.string.option_logout : R.string.settings_title_signin);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful sign-in marks the result, but showAccount runs for every returned
		// request, so the label matches isLoggedIn even after a cancel.
		if (requestCode == REQ_SIGN_IN && resultCode == RESULT_OK) {
			setResult(RESULT_OK);
		}
		showAccount();
	}

	/**
	 * The header action buttons have no role on this screen.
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
