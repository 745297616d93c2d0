/*
 * Lists the videos of one feature in a sticky-header list filled by a cursor loader. The activity
 * adds it with the feature id as an argument. onActivityCreated reads that id, sets the empty
 * view, wires the click handlers and starts a first load sorted by title. The activity later calls
 * load(true, bundle) to restart it with search and sort values. Each finished load builds a new
 * adapter, publishes the column indices in static fields and enables sorting only when there are
 * rows. A tap plays the video through VideoListActivity.onPlayVideo. A long press, wired only when
 * sharing is enabled, opens a share post with the row's thumbnail.
 */
package com.ralnevel.android.eventedge.videos;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.ui.NetworkImageView;
import com.ralnevel.android.eventedge.BaseFragment;
import com.ralnevel.android.eventedge.social.stream.SocialStreamNewPostActivity;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.world_food2017.R;

import java.util.ArrayList;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class VideoListFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {

	static final int LOADER_ID = 1;
	/**
	 * Column indices are refreshed from the cursor on every finished load.
	 */
	public static int COLUMN_TITLE;
	public static int COLUMN_CREATED;
	public static int COLUMN_IMAGE;
	private TextView e_textView;
	private ImageView e_imageView;
	private LinearLayout emptyView;
	public VideoListStickyListHeaderAdapter listAdapter;
	public static final int SORT_MODE = 0;

	/**
	 * Values passed as "sortFlag" and handed to the adapter through sortBy.
	 */
	public static final int BY_TITLE = 0;
	public static final int BY_CREATED = 1;
	public static final int BY_CATEGORY = 2;
    public static String TAG = VideoListFragment.class.getSimpleName();
	public int sortBy;
	private VideoListActivity videolistactivity;
	private VideosVO videosVO;
	private StickyListHeadersListView stickyList;
    private static final String VIDEO_TITLE = "video_title";
    private static final String CREATED_DATE = "created";
    private static final String IMAGE = "video_screen";
    private static final String GROUP_BY = "group_by";
   private int featureId = 6;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.new_listfragment_layout, container, false);
		emptyView = (LinearLayout) v.findViewById(R.id.empty);
		e_imageView = (ImageView) emptyView.findViewById(R.id.img_blank);
		e_textView = (TextView) emptyView.findViewById(R.id.txt_err);
		stickyList = (StickyListHeadersListView) v.findViewById(R.id.listView);

        stickyList.setDrawingListUnderStickyHeader(true);
        stickyList.setAreHeadersSticky(true);
		// The list shows this view whenever the adapter has no rows.
		stickyList.setEmptyView(emptyView);
		return v;
	}

	private void setEmptyViewToListFragment(String emptyText, int emptyDrawable) {
		e_imageView.setImageResource(emptyDrawable);
		e_textView.setText(emptyText);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (getArguments() != null && getArguments().containsKey("extra_feature_id")) {
			featureId = getArguments().getInt("extra_feature_id");
		}
		init();
		setListeners();
		setAllViews();
	}

	void init() {
		videolistactivity = (VideoListActivity) getActivity();
		// Uses the module's own empty text, falling back to the no_entries string.
		setEmptyViewToListFragment(CommonsDAO.getModuleEmptyText(featureId, getString(R.string.no_entries)), R.drawable.blank_video_indicator);
	}

	public void setListeners() {
		if (CommonsDAO.isHasSharing(featureId)) {
			stickyList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
					try {
						Cursor data = listAdapter.getCursor();
						// moveToFirst then move(position) leaves the cursor on the pressed row,
						// whose _id selects the VO used for the share text.
						data.moveToFirst();
						data.move(position);
						videosVO = VideosDAO.getVideoVO(Long.parseLong(data.getString(data.getColumnIndex("_id"))));
						shareVideo(id, (NetworkImageView) v.findViewById(R.id.iv_screen));
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Returning true consumes the long press, so no item click follows it, even
					// when sharing failed.
					return true;
				}
			});
		}
		stickyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				// The adapter row id is used as the video id.
				VideoListActivity.onPlayVideo(getActivity(), id, featureId);
			}
		});
	}

	void setAllViews() {
		Bundle bundle = new Bundle();
		bundle.putInt("sortFlag", BY_TITLE);
		bundle.putInt("extra_feature_id", featureId);
		// First load: initLoader reuses an existing loader, and forceLoad makes it query anyway.
		load(false, bundle);
	}

	public void load(boolean resetLoader, Bundle bundle) {
		try {
			if (resetLoader) {
				// restartLoader discards the previous loader so the new search and sort arguments
				// take effect.
				getLoaderManager().restartLoader(LOADER_ID, bundle, this).forceLoad();
			} else
				getLoaderManager().initLoader(LOADER_ID, bundle, this).forceLoad();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
		// Kept so the adapter built in onLoadFinished can group and sort by the same mode.
		sortBy = bundle.getInt("sortFlag");
		return VideosDAO.getVideoList(getActivity(), bundle);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// A fresh adapter with no cursor is set on every load, then receives the new cursor below.
		initAdapter();

        if (data.getCount() == 0) {
            ((VideoListActivity) getActivity()).getSearchView().setSortEnable(false);
        } else {
            ((VideoListActivity) getActivity()).getSearchView().setSortEnable(true);
        }

		COLUMN_TITLE = data.getColumnIndex(VIDEO_TITLE);
		COLUMN_CREATED = data.getColumnIndex(CREATED_DATE);
		COLUMN_IMAGE = data.getColumnIndex(IMAGE);
		// getColumnIndex gives -1 when the cursor has no group_by column.
		int groupBy = data.getColumnIndex(GROUP_BY);
        listAdapter.setSortBy(sortBy);
        listAdapter.setGroupBy(groupBy);
		listAdapter.changeCursor(data);

	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}

	private void initAdapter() {
		// Uses the activity's image URL prefix, so the activity must be a VideoListActivity.
		listAdapter = new VideoListStickyListHeaderAdapter(getActivity(), null, videolistactivity.imageUrl);
		stickyList.setAdapter(listAdapter);
    }

	private void shareVideo(long videoID, final NetworkImageView ivScreen) {
        ArrayList<VideoPartVO> partList = VideosDAO.getParts(videoID);
        // With custom sharing this text is used as is; otherwise it becomes the last argument of
        // the standard video share string, after the title and the first part's URL.
        String text = CommonsDAO.getSharingText(featureId, videoID + "");
        if (!CommonsDAO.isSharingTypeCustom()) {
            text = getString(R.string.social_share_video, videosVO.getTitle(), partList.get(0).getVideoURL(), text);
        }
		Bitmap bitmap = null;
		// The thumbnail is attached only when it is shown as a BitmapDrawable; otherwise the post
		// is shared without an image.
		if (ivScreen.getDrawable() != null && ivScreen.getDrawable() instanceof BitmapDrawable) {
			BitmapDrawable drawable = (BitmapDrawable) ivScreen.getDrawable();
			if (drawable != null) {
				bitmap = drawable.getBitmap();
			}
		}
		startActivity(SocialStreamNewPostActivity.getSocialShareIntent(getActivity(), text, bitmap));
	}
}
