/*
 * Shows a session's saved note read-only in the Notes tab; tapping the field or its surrounding
 * layout opens ScheduleNotesActivity to edit it. onResume reloads the text from ScheduleDAO, so an
 * edit shows up when the user comes back.
 */
package com.ralnevel.android.eventedge.schedule;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.ralnevel.android.eventedge.BaseFragment;
import com.ralnevel.android.eventedge.world_food2017.R;

public class ScheduleDetailNoteFragment extends BaseFragment {
	
	public static final String TAG = ScheduleDetailNoteFragment.class.getSimpleName();
	
	/**
	 * Sent to ScheduleNotesActivity as the "loader_id" extra, alongside this class's TAG.
	 */
	private static final int NOTECODE = 10;
	private String scheduleID;
	private EditText editNote;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.schedule_detail_note, null);
		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		scheduleID = getArguments().getString("scheduleid");
		editNote = (EditText) getView().findViewById(R.id.et_notes);
		editNote.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				openNotesActivity();
			}
		});
		
		getView().findViewById(R.id.linearLayout1).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				openNotesActivity();
				
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloading on every resume picks up notes saved in ScheduleNotesActivity.
		setValues();
	}

	private void setValues() {
		((ScheduleDetailsActivity) getActivity()).setDetailModuleName();
		editNote.setText(ScheduleDAO.getNotes(scheduleID));
		editNote.setCursorVisible(false);
		// With no key listener and a hidden cursor the field cannot be typed into, so a tap only
		// triggers the click listener that opens the editor.
		editNote.setKeyListener(null);
	}

	private void openNotesActivity() {
		Intent intent = new Intent(getActivity(), ScheduleNotesActivity.class);
		intent.putExtra("tag_loader_fragment", TAG);
		intent.putExtra("loader_id", NOTECODE);
		intent.putExtra("scheduleid", scheduleID);
		startActivity(intent);
	}

}
