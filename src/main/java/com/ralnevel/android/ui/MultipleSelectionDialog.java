/*
 * Shows a multi-choice dialog whose rows come from a cursor, pre-checks rows whose IDs appear in a
 * comma-separated list, and reports the checked IDs and labels. The constructor reads the cursor
 * once into parallel label, ID and flag arrays, then closes it. It registers a listener that keeps
 * the flags in step with the dialog. show adds the buttons and displays it, and the getters read
 * the flags afterwards.
 */
package com.ralnevel.android.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.support.v7.app.AlertDialog;

import com.ralnevel.android.eventedge.world_food2017.R;

public class MultipleSelectionDialog {

	private AlertDialog.Builder builder;

	private String[] labels = null;
	private String[] ids = null;
	private boolean[] selected = null;
	private Context context;

	/**
	 * 
	 * @param context
	 * @param c
	 * @param nameColumns
	 * @param valueColumn
	 * @param preSelection
	 *            comma separated string of IDs
	 */
	public MultipleSelectionDialog(Context context, Cursor c, String[] nameColumns, String valueColumn, String preSelection) {
		this.context = context;
		if (preSelection == null) {
			preSelection = "";
		}
		String[] preString = preSelection.split(",");
		int index = -1;
		builder = new AlertDialog.Builder(context);
		try {
			// An empty cursor leaves all three arrays null, so the dialog has no items and both
			// string getters return "".
			if (c.moveToFirst()) {
				int valIndex = c.getColumnIndex(valueColumn);
				int count = c.getCount();
				labels = new String[count];
				ids = new String[count];
				selected = new boolean[count];
				String columnValue;
				do {
					index++;
					StringBuffer label = new StringBuffer();
					// Every name column adds one line, even when its value is empty or the text
					// "null". Example: columns first and last with "Ana" and null give the label
					// "Ana\n\n".
					for (int i = 0; i < nameColumns.length; i++) {
						columnValue = c.getString(c
								.getColumnIndex(nameColumns[i]));
						if (columnValue != null && columnValue.length() > 0
								&& !columnValue.equals("null")) {
							label.append(columnValue);
						}
						label.append("\n");
					}
					labels[index] = label.toString();
					ids[index] = c.getString(valIndex);

					for (int i = 0; i < preString.length; i++) {
						if (ids[index].equals(preString[i])){
							selected[index] = true;
							break;
						}
					}
				} while (c.moveToNext());
			}
			// On the normal path the cursor is closed here, so callers must not use it afterwards.
			c.close();
			builder.setMultiChoiceItems(
					labels,
					selected,
					new DialogInterface.OnMultiChoiceClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which,
								boolean isChecked) {
							// selected is the same array handed to setMultiChoiceItems, so each
							// tap updates the state the getters read.
							if (selected != null)
								selected[which] = isChecked;
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setTitle(String title) {
		builder.setTitle(title);
	}

	public void show(String positiveButtonText, DialogInterface.OnClickListener positiveBtn) {
		show(positiveButtonText, positiveBtn, context.getString(R.string.alert_btn_cancel), null);
	}

	public void show(String positiveButtonText, DialogInterface.OnClickListener positiveBtn, String negativeButtonText, DialogInterface.OnClickListener negativeBtn) {
		builder.setPositiveButton(positiveButtonText, positiveBtn);
		builder.setNegativeButton(negativeButtonText, negativeBtn);
		builder.show();
	}

	/**
	 * Example: ids {"4","7","9"} with the first and third checked give "4,9"; the loop adds a
	 * comma after each ID and the last one is deleted.
	 */
	public String getSelectionString() {
		String result = "";
		if (selected == null)
			return result;
		StringBuilder stringBuffer = new StringBuilder();
		for (int i = 0; i < selected.length; i++) {
			if (selected[i]) {
				stringBuffer.append(ids[i]).append(",");
			}
		}
		if (stringBuffer.length() > 0) {
			stringBuffer.deleteCharAt(stringBuffer.length() - 1);
		}
		result = stringBuffer.toString();

		return result;
	}

	/**
	 * With nothing checked this splits "", which yields a one-element array holding "", not an
	 * empty array.
	 */
	public String[] getSelectionArray() {
		String result = getSelectionString();
		return result.split(",");
	}

	public String getSelectionLabels() {
		String result = "";
		if (selected == null)
			return result;
		StringBuilder stringBuffer = new StringBuilder();
		for (int i = 0; i < selected.length; i++) {
			if (selected[i]) {
				stringBuffer.append(labels[i]).append(", ");
			}
		}
		// The two deletions drop the trailing ", ". Labels still end in the newline added per
		// column, e.g. "A\n, B\n, " becomes "A\n, B\n".
		if (stringBuffer.length() > 0) {
			stringBuffer.deleteCharAt(stringBuffer.length() - 1);
			stringBuffer.deleteCharAt(stringBuffer.length() - 1);
		}
		result = stringBuffer.toString();

		return result;
	}
}
