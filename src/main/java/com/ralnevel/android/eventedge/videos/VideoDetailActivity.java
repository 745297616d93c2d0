/*
 * Shows one video's details, picked by the long extra "videoID", and lets the user play or share
 * it. onCreate runs a fixed sequence: it inflates the layout, binds the views, reads the id and
 * then fills the views from VideosDAO, so each step depends on the one before it. Tapping the
 * thumbnail or the play button looks up the video's parts again. With one part it opens that
 * part's URL directly; with several it shows a dialog listing the part names. A share action is
 * offered when sharing is enabled for feature 6, and it sends the title as plain text.
 */
package com.ralnevel.android.eventedge.videos;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.android.volley.ui.NetworkImageView;
import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.DateUtil;
import com.ralnevel.android.eventedge.world_food2017.R;
import com.ralnevel.android.ui.CustomTextView;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

/**
 * Activity will load the details of a particular Video 
 */
public class VideoDetailActivity extends BaseActivity {
	private NetworkImageView videoThumb;
	private CustomTextView txtTitle, txtAddDate, txtDesc;
	private LayoutInflater inflater;
	private View view;
	private Long videoID;
	private Handler handler;
	private VideosVO videosVO;
	private ArrayList<VideoPartVO> partList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setUI();
		// init must run after setUI because it looks up its views inside the inflated view.
		init();
		setBackButton();
		startFlipping();
		getIntentExtras();
		loadData();
		setListeners();
	}

	private void setUI() {
		inflater = LayoutInflater.from(this);
		view = inflater.inflate(R.layout.video_detail, getMiddleContent());
	}
	
	private void init() {
		setDetailModuleName();
		if (CommonsDAO.isHasSharing(6)) {
			setRightActionBtn2Resource(R.attr.share, false, true);
		}
		handler = new Handler();
		videoThumb = (NetworkImageView) view.findViewById(R.id.ivVideoThumb);

		txtTitle = (CustomTextView) view.findViewById(R.id.txtTitle);
		txtAddDate = (CustomTextView) view.findViewById(R.id.txtAddDate);
		txtDesc = (CustomTextView) view.findViewById(R.id.txtDesc);
	}

	private void getIntentExtras() {
		// When the extra is absent, -1 is returned, and loadData treats that as an invalid id.
		videoID = getIntent().getLongExtra("videoID", -1);
	}

	private void loadData() {
		// videoID is a Long, so this comparison unboxes it; getIntentExtras always assigns it
		// before this point.
		if (videoID != -1) {
			videosVO = VideosDAO.getVideoVO(videoID);
			if (videosVO != null) {
				String title = videosVO.getTitle();
				if (title != null && title.length() > 0)
					txtTitle.setText(title);
				String addDate = videosVO.getDate();
				if (addDate != null && addDate.length() > 0) {
					try {
						// The stored date is parsed in database format and reformatted for
						// display. If parsing fails, the raw stored string is kept and is still
						// shown after the "added on" prefix.
						Date date = DateUtil.getDBDate(addDate);
						addDate = DateUtil.getDisplayDate(date);
					} catch (ParseException e) {
						e.printStackTrace();
					}
					txtAddDate.setText(getString(R.string.addedon) + addDate);
				}
				String desc = videosVO.getDescription();
				if (!TextUtils.isEmpty(desc))
					txtDesc.setText(desc);
				String url = videosVO.getScreen();
				if (!TextUtils.isEmpty(url)) {
					// When a URL is present it is loaded through the shared application image
					// loader, with video_default as the fallback resource; without a URL,
					// video_default is set directly.
					videoThumb.setImageUrl(url, EventEdgeApplication.mImageLoader);
					videoThumb.setDefaultImageResId(R.drawable.video_default);
				} else
					videoThumb.setImageDrawable(getResources().getDrawable(R.drawable.video_default));
			} else {
				showMessage(this, R.string.invalid_video_id);
				finish();
			}
		} else {
			showMessage(this, R.string.invalid_video_id);
			finish();
		}
	}
	
	private void playVideo(String videoURL) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(videoURL));
		startActivity(intent);
	}
	
	private void setListeners() {
		videoThumb.setOnClickListener(onThumbClickListener);
		view.findViewById(R.id.btnPlay).setOnClickListener(onThumbClickListener);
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
	
	private void shareVideo() {
		String text = getResources().getString(R.string.video_share, videosVO.getTitle(),
				getString(R.string.application_name));
		Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
		startActivity(Intent.createChooser(shareIntent, getString(R.string.share_via)));
	}

	@Override
	public void onRightActionButton2Click() {
		shareVideo();
	}

	View.OnClickListener onThumbClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Parts are fetched again on every tap and kept in partList, which the dialog's item
			// listener later reads by position.
			partList = VideosDAO.getParts(videoID);
			if (partList.size() == 0) {
				showMessage(VideoDetailActivity.this, R.string.unable_to_play_video);
			} else if (partList.size() == 1) {
				playVideo(partList.get(0).getVideoURL());
			} else {
				// The names are copied in list order, so row i in the dialog corresponds to
				// partList.get(i).
				String[] arrParts = new String[partList.size()];
				for (int i = 0; i < partList.size(); i++)
					arrParts[i] = partList.get(i).getPartName();
				LinearLayout l = new LinearLayout(VideoDetailActivity.this);
				final ListView lv = new ListView(VideoDetailActivity.this);
				l.addView(lv);
				final Dialog popUp = new Dialog(VideoDetailActivity.this);
				Window window = popUp.getWindow();
				// On API levels above GINGERBREAD_MR1 the dialog gets a translucent black
				// background; on older levels the window behind it is dimmed instead.
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1)
					popUp.getWindow().setBackgroundDrawable(new ColorDrawable(0x90000000));
				else
					window.setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
				window.setGravity(Gravity.CENTER);
				window.setLayout(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
				popUp.requestWindowFeature(Window.FEATURE_NO_TITLE);
				popUp.setTitle(R.string.choose);
				popUp.setContentView(l);
				lv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
				lv.setCacheColorHint(Color.TRANSPARENT);

				lv.setAdapter(new ArrayAdapter<String>(VideoDetailActivity.this,
						android.R.layout.simple_list_item_1, arrParts));
				lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View clickedView, int pos, long id) {
						// pos indexes partList directly because the adapter was built from
						// arrParts in the same order; the dialog is dismissed after playback
						// starts.
						playVideo(partList.get(pos).getVideoURL());
						popUp.dismiss();
					}
				});
				popUp.show();
			}
		}
	};
}
