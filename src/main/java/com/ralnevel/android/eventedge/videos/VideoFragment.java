/*
 * Lists the videos attached to one item of another module, using the "id" and "module" values from
 * the fragment arguments. Once the activity exists, it reads the arguments, binds the views and
 * adds one tappable row per video to infoLayout. If no videos are found it hides infoLayout. Each
 * row stores its list index as a tag, and a tap uses that index to start playback through
 * VideoListActivity.onPlayVideo.
 */
package com.ralnevel.android.eventedge.videos;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ralnevel.android.eventedge.BaseFragment;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.world_food2017.R;
import com.ralnevel.android.ui.CustomTextView;

import java.util.ArrayList;

/**
 * Fragment to display the videos linked to an item of another module
 */
public class VideoFragment extends BaseFragment implements View.OnClickListener {
	private long id;
	private int featureId;
	private LayoutInflater inflater;
	private LinearLayout infoLayout;
	private ArrayList<VideosVO> list;
	private CustomTextView txtTitle;
	private ArrayList<VideoPartVO> partList;
	private View view;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.inflater = inflater;
		return inflater.inflate(R.layout.connected_media_content, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		handleExtras();
		findAllViews();
		// findAllViews has to run before setValues because setVideos writes to txtTitle and
		// infoLayout.
		setValues();
	}

	private void handleExtras() {
		if (getArguments() != null) {
			// Missing keys leave id and featureId at 0.
			if (getArguments().containsKey("id"))
				id = getArguments().getLong("id");
			if (getArguments().containsKey("module"))
				featureId = getArguments().getInt("module");

		}
	}

	/**
	 * Find Views
	 */
	private void findAllViews() {
		view = getView();
		if (view != null) {
			infoLayout = (LinearLayout) view.findViewById(R.id.infolayout);
			txtTitle = (CustomTextView) view.findViewById(R.id.txt_title);
		}
	}

	/**
	 * Set Values
	 */
	private void setValues() {
		view = getView();
		if (view != null) {
			setVideos();
		}
	}

	private void playSelectedVideo(int position) {
		// The video id is stored as a String and parsed to a long here; Long.parseLong throws
		// NumberFormatException if it is not numeric.
		VideoListActivity.onPlayVideo(getActivity(), Long.parseLong(list.get(position).getId()), 6);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.mainLayout:
			// The tag is the Integer index set on the row in setVideos, so it points into list.
			int position = (Integer) v.getTag();
			playSelectedVideo(position);
			break;

		default:
			break;
		}
	}

	/**
	 * Load all Videos
	 */
	private void setVideos() {
		// The query combines the linked item id with the owning module's feature id, and both
		// default to 0 when their argument keys are missing.
		list = VideosDAO.getVideoListForModule(id, featureId);
		if (list != null && list.size() > 0) {
			txtTitle.setVisibility(View.VISIBLE);
			txtTitle.setText(CommonsDAO.getModuleNameByFeature(6));
			int size = list.size();
			for (int i = 0; i < size; i++) {
				// Each row is inflated without a parent and then added to infoLayout, so all rows
				// share this fragment as their click listener.
				View view = inflater.inflate(R.layout.info_iconable_item, null);
				CustomTextView txt_title = (CustomTextView) view.findViewById(R.id.txt_title);
				txt_title.setText(list.get(i).getTitle());
				ImageView icon = (ImageView) view.findViewById(R.id.icon);
				LinearLayout mainLayout = (LinearLayout) view.findViewById(R.id.mainLayout);
				mainLayout.setTag(i);
				icon.setTag(i);
				icon.setImageResource(R.drawable.video_icon);
				mainLayout.setOnClickListener(this);
				infoLayout.addView(view);
			}
		} else
			infoLayout.setVisibility(View.GONE);
	}
}
