/*
 * Builds a row holding a checkbox and a text label, and reports the box's state to one
 * OnPreferenceChecked callback. Three listeners feed setOnClick. A row tap toggles the box, which
 * fires the checked-change listener, and then calls setOnClick again, so the callback runs twice.
 * setCheck and toggle raise isManually. The next direct tap on the box clears that flag and skips
 * that tap's own click callback.
 */
package com.ralnevel.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.ralnevel.android.eventedge.world_food2017.R;

public class CheckboxPreference extends LinearLayout {
	private CustomTextView txtCheckBox;
	private OnPreferenceChecked onPreferenceChecked = null;
	private LinearLayout layout;
	private CheckBox checkBox;
	/**
	 * Cleared only by the checkbox's click listener. A setCheck with no later tap on the box
	 * leaves it raised.
	 */
	private boolean isManually = false;
	private View view;

	public CheckboxPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		view = LayoutInflater.from(context).inflate(R.layout.checkbox_layout,
				this);
		layout = (LinearLayout) view.findViewById(R.id.checkLayout);
		checkBox = (CheckBox) view.findViewById(R.id.checkBox);
		txtCheckBox = (CustomTextView) view.findViewById(R.id.txt_checkBox);

		// The row is clickable as a whole, so a tap on the text also toggles the box.
		layout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (checkBox instanceof CheckBox) {
					checkBox.toggle();
				}
				setOnClick();
			}
		});

		// This fires on every state change, including changes made by setCheck and toggle, but not
		// when setCheck passes the state the box already has.
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				setOnClick();
			}
		});

		checkBox.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Consumes the flag left by setCheck or toggle in place of reporting this click.
				if (isManually) {
					isManually = false;
				} else {
					setOnClick();
				}

			}
		});

		setOrientation(HORIZONTAL);
	}

	public void setEnableCheckBox(boolean enable) {
		if (enable) {
			layout.setEnabled(true);
			checkBox.setEnabled(true);
		} else {
			layout.setEnabled(false);
			checkBox.setEnabled(false);
		}
	}

	/**
	 * Sends the box's current state, not a new one. Nothing happens while no callback is set.
	 */
	public void setOnClick() {
		if (onPreferenceChecked != null) {
			if (checkBox instanceof CheckBox) {
				onPreferenceChecked.onCheck(this, checkBox.isChecked());
			}
		}
	}

	public void setCheck(boolean checked) {
		isManually = true;
		if (checkBox instanceof CheckBox) {
			checkBox.setChecked(checked);
		}

	}

	public boolean isChecked() {
		return checkBox.isChecked();
	}

	public void setCheckBoxText(String txt) {
		txtCheckBox.setText(txt);
	}

	public void setOnPreferenceChecked(OnPreferenceChecked onPreferenceChecked) {
		this.onPreferenceChecked = onPreferenceChecked;
	}

	public interface OnPreferenceChecked {
		public void onCheck(View v, boolean isChecked);
	}

	public void toggle() {
		isManually = true;
		if (checkBox instanceof CheckBox) {
			checkBox.toggle();
		}
	}
}
