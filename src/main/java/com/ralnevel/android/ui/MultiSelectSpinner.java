package com.ralnevel.android.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatSpinner;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;

import java.util.Arrays;

/**
 * A spinner for a field with several choices: a tap opens a list of check boxes titled with the
 * field's name; the closed spinner shows the chosen labels, or the default text when none is
 * chosen. getSelectedIds gives the chosen values joined by commas.
 */
public class MultiSelectSpinner extends AppCompatSpinner implements DialogInterface.OnMultiChoiceClickListener {

	/** One choice: the label shown and the value stored. */
	public static class LabelValue {
		private final String label;
		private final String value;

		public LabelValue(String label, String value) {
			this.label = label;
			this.value = value;
		}

		public String getLabel() {
			return label;
		}

		public String getValue() {
			return value;
		}

		@Override
		public String toString() {
			return label;
		}
	}

	private String[] items = new String[0];
	private LabelValue[] list = new LabelValue[0];
	private boolean[] selection = new boolean[0];
	private String defaultString = "";
	private String fieldTitle;
	private final ArrayAdapter<String> simpleAdapter;

	public MultiSelectSpinner(Context context) {
		this(context, null);
	}

	public MultiSelectSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
		simpleAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item);
		super.setAdapter(simpleAdapter);
		refresh();
	}

	@Override
	public void onClick(DialogInterface dialog, int which, boolean isChecked) {
		if (selection != null && which < selection.length) {
			selection[which] = isChecked;
			refresh();
		}
	}

	@Override
	public boolean performClick() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		if (!TextUtils.isEmpty(fieldTitle)) {
			builder.setTitle(fieldTitle);
		}
		builder.setMultiChoiceItems(items, selection, this);
		builder.setPositiveButton(android.R.string.ok, null);
		builder.show();
		return true;
	}

	/** The labels offered; nothing is chosen afterwards. */
	public void setItems(String[] items) {
		this.items = items;
		selection = new boolean[items.length];
		refresh();
	}

	/** The choices behind the labels, in the same order. */
	public void setList(LabelValue[] list) {
		this.list = list;
	}

	/** Chooses the choices with these values (or, without choices, these labels). */
	public void setSelection(String[] values) {
		Arrays.fill(selection, false);
		for (String v : values) {
			String value = v.trim();
			for (int i = 0; i < selection.length; i++) {
				String key = i < list.length ? list[i].getValue() : items[i];
				if (value.equals(key)) {
					selection[i] = true;
				}
			}
		}
		refresh();
	}

	public void setDefaultString(String defaultString) {
		this.defaultString = defaultString;
		refresh();
	}

	public void setFieldTitle(String fieldTitle) {
		this.fieldTitle = fieldTitle;
	}

	/** The values of the chosen choices joined by commas; "" when none is chosen. */
	public String getSelectedIds() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < selection.length && i < list.length; i++) {
			if (selection[i]) {
				if (sb.length() > 0) {
					sb.append(',');
				}
				sb.append(list[i].getValue());
			}
		}
		return sb.toString();
	}

	private void refresh() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < selection.length; i++) {
			if (selection[i]) {
				if (sb.length() > 0) {
					sb.append(", ");
				}
				sb.append(items[i]);
			}
		}
		simpleAdapter.clear();
		simpleAdapter.add(sb.length() > 0 ? sb.toString() : defaultString);
	}
}
