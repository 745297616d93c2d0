/*
 * Shows a list of venue map images one at a time with pinch-zoom, and turns taps on map areas into
 * an exhibitor detail panel. The maps come from ExhibitorMapDAO for the feature id. Each image is
 * decoded from the app files directory when present, or else fetched on a background thread by
 * DowloadFileToSD. Download callbacks post messages to imageHandler, so view changes happen on its
 * looper. currentMapPos is the shared state: download and decode results carry the position they
 * were started for and are dropped unless it still matches. PhotoViewAttacher feeds zoom, pan and
 * tap data into the map view.
 */
package com.ralnevel.android.eventedge.exhibitormap;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.ralnevel.android.analytics.api.AnalyticsUtil;
import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.BaseFragment;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.exhibitor.ExhibitorDetailActivity;
import com.ralnevel.android.eventedge.exhibitor.ExhibitorVO;
import com.ralnevel.android.eventedge.util.EventSettings;
import com.ralnevel.android.eventedge.util.GraphicsUtil;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.eventedge.world_food2017.R;
import com.ralnevel.android.localbitmap.DowloadFileToSD;
import com.ralnevel.android.remotebitmap.RemoteBitmapCallback;
import com.ralnevel.android.remotebitmap.RemoteBitmapDescriptor;
import com.ralnevel.android.ui.CustomTextView;
import com.ralnevel.android.ui.SortingPopup;

import java.io.File;
import java.util.ArrayList;

import uk.co.senab.photoview.PhotoViewAttacher;

public class ExhibitorMapFragment extends BaseFragment implements RemoteBitmapCallback, View.OnClickListener, DowloadFileToSD.Callback {
	public static final String ARG_MAP_ID = "arg_map_id";
	public static final String ARG_LOC_ID = "arg_loc_id";

	private PhotoViewAttacher mAttacher;

	private RemoteBitmapDescriptor bitmapDescriptor;
	private MyImageMap2 mImageMap;
	private ProgressBar progressBar;
	private ViewGroup detailLayout;
	private Animation slideIn, slideOut;
	private View errorView;
	private View btnTryAgain;
	private View view;
	/**
	 * Default feature id, replaced by the "extra_feature_id" argument; it selects both the maps
	 * list and the exhibitor lookups.
	 */
	int featureId = 8;
	private ArrayList<MapsVO> maps;
	/**
	 * -1 means no map was requested, so init opens the first map in the list.
	 */
	private int mapId = -1;
	/**
	 * A positive value makes showDefaultLocation centre on that area and open its details once a
	 * map is shown; user map changes reset it to 0 so it doesn't apply to the new map.
	 */
	private int locationId = -1;
	/**
	 * Index into maps, not a map id; every async result is compared against it.
	 */
	private int currentMapPos = 0;

	private CustomTextView customButton;
	private String imageUrl;
	private BaseActivity baseActivity;
	private SortingPopup mapNumberPopup;
	/**
	 * In these messages arg1 is the map position, and arg2 is the progress value for
	 * MSG_MAP_PROGRESS.
	 */
	private static final int MSG_MAP_DOWNLOADED = 1;
	private static final int MSG_MAP_LOADING_FAIL = 2;
	private static final int MSG_MAP_PROGRESS = 3;

	/**
	 * The no-argument Handler binds to the looper of the thread that constructs the fragment, so
	 * messages sent from the download thread are handled there.
	 */
	private Handler imageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_MAP_DOWNLOADED:
				// A result for a map the user has already left is ignored.
				if (msg.arg1 == currentMapPos) {
					final MapsVO mapVO = maps.get(msg.arg1);
					if (mapVO != null) {
						// A finished download is decoded the same way as a file that was already
						// cached.
						loadFromFile(new File(mapVO.getLocalFilePath()), msg.arg1);
					}
				}
				break;

			case MSG_MAP_LOADING_FAIL:
				if (msg.arg1 == currentMapPos) {
					mImageMap.setVisibility(View.GONE);
					progressBar.setVisibility(View.GONE);
					btnTryAgain.setVisibility(View.VISIBLE);
				}
				break;
			case MSG_MAP_PROGRESS:
				if (msg.arg1 == currentMapPos) {
					progressBar.setProgress(msg.arg2);
				}
				break;
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.exhibitor_map, container, false);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		init();
		setUI();
		AnalyticsUtil.logEvent("ExhbitorMapNum");
		FlurryAgent.logEvent("ExhbitorMapNum");
	}

	void init() {
		baseActivity = (BaseActivity) getActivity();
		// Used only by onImageDownload to read from the shared image cache.
		bitmapDescriptor = new RemoteBitmapDescriptor(getActivity(), this, null, null, true, "exhibitor");
		progressBar = (ProgressBar) view.findViewById(R.id.progressMapLoading);
		errorView = view.findViewById(R.id.errorLayout);
		btnTryAgain = view.findViewById(R.id.btnTryAgain);
		GraphicsUtil.setDefaultSelector(btnTryAgain);
		btnTryAgain.setOnClickListener(this);
		Bundle bundle = getArguments();
		if (bundle != null) {
			if (bundle.containsKey(ARG_MAP_ID))
				mapId = bundle.getInt(ARG_MAP_ID);
			if (bundle.containsKey(ARG_LOC_ID))
				locationId = bundle.getInt(ARG_LOC_ID);
			if (bundle.containsKey("extra_feature_id"))
				featureId = getArguments().getInt("extra_feature_id");

		}
		// The counter button sits in the host activity's layout, not in this fragment's view; it
		// shows "n/total" and opens the map chooser.
		customButton = (CustomTextView) baseActivity.findViewById(R.id.customButton);
		customButton.setOnClickListener(this);
		mImageMap = (MyImageMap2) view.findViewById(R.id.map);
		prepareAttacher();
		detailLayout = (ViewGroup) view.findViewById(R.id.content);
		slideIn = AnimationUtils.loadAnimation(getActivity(), R.anim.push_up_in);
		slideOut = AnimationUtils.loadAnimation(getActivity(), R.anim.push_down_out);
		showProgress();
		maps = ExhibitorMapDAO.getMapsList(featureId);
		if (maps != null && maps.size() > 0) {
			// Posting defers the first load to a later pass of the handler's queue, after
			// onActivityCreated has finished.
			handler.post(new Runnable() {
				public void run() {
					initMapNumberPopUpWindow();
					// The requested id is matched against MapsVO ids; if nothing matches, no map
					// loads and the progress bar stays shown.
					if (mapId >= 0)
						loadMap(mapId);
					else {
						MapsVO vo = maps.get(0);
						currentMapPos = 0;
						loadMap(vo);
					}
				}
			});
		} else {
			// With no maps, the counter button is hidden and the error layout is shown.
			handler.post(new Runnable() {
				public void run() {
					customButton.setVisibility(View.GONE);
					showEmpty();
				}
			});

		}
	}

	private void prepareAttacher() {
		mAttacher = new PhotoViewAttacher(mImageMap);
		// CENTER scale with a minimum of 0.3 lets the user zoom out below the image's natural
		// size.
		mAttacher.setScaleType(ImageView.ScaleType.CENTER);
		mAttacher.setMinScale(0.3f);
		mAttacher.setZoomable(true);
		mAttacher.setOnMatrixChangeListener(new MatrixChangeListener());
		mAttacher.setOnPhotoTapListener(new PhotoTapListener());
		mAttacher.setOnPhotoZoomListener(new PhotoViewAttacher.OnPhotoZoomListener() {

			@Override
			public void onPhotoZoom(float scaleFactor) {
				// Any open bubble is hidden as soon as a zoom happens.
				mImageMap.hideBubble();
			}
		});
		mImageMap.setAttacher(mAttacher);
	}

	private void setNextPrevButton() {
		// For example, position 0 of 3 maps reads "1/3".
		customButton.setText((currentMapPos + 1) + "/" + maps.size());
	}

	/**
	 * Linear search by map id; on a match the position is stored before loading, and later results
	 * are checked against it.
	 */
	void loadMap(int id) {
		showProgress();
		for (int i = 0; i < maps.size(); i++) {
			MapsVO vo = maps.get(i);
			if (id == vo.getId()) {
				currentMapPos = i;
				loadMap(vo);
				break;
			}
		}
	}

	private void loadMap(MapsVO vo) {
		// Clears the error states left by an earlier failed load, for example before a retry.
		if (btnTryAgain.getVisibility() == View.VISIBLE) {
			btnTryAgain.setVisibility(View.GONE);
		}
		if (errorView.getVisibility() == View.VISIBLE) {
			errorView.setVisibility(View.GONE);
		}
		setNextPrevButton();
		// Clears the previous map's image so it isn't shown while the new one loads.
		mImageMap.setImageBitmap(null);

		// The local path is derived once and stored on the VO: for an image named "hall.png" it
		// becomes the files directory + "/hall.png".
		if (vo.getLocalFilePath() == null && getActivity() != null) {
			if (!TextUtils.isEmpty(vo.getImage())) {
				String file = getActivity().getFilesDir() + "/" + vo.getImage();
				vo.setLocalFilePath(file);
			}
		}

		if (!TextUtils.isEmpty(vo.getLocalFilePath())) {
			progressBar.setVisibility(View.VISIBLE);
			progressBar.setIndeterminate(true);
			mImageMap.setVisibility(View.GONE);
			try {
				File f = new File(vo.getLocalFilePath());
				// A file is read only when no download is in flight, so a partly written file is
				// never decoded. While a download runs, later calls only switch the bar to
				// determinate progress and wait for its messages.
				if (!vo.isSubmittedForDownload() && f.exists()) {
					loadFromFile(f, currentMapPos);
				} else {
					progressBar.setIndeterminate(false);
					if (!vo.isSubmittedForDownload()) {
						// The download URL is the base URL, then the map path string resource,
						// then the image name.
						imageUrl = UrlUtil.EE_BASE_URL + getString(R.string.exhibitor_interactive_map_url) + vo.getImage();
						new Thread(new DowloadFileToSD(currentMapPos, imageUrl, vo.getLocalFilePath(), this)).start();
						// The flag stops a second download of the same map; onDowload clears it
						// when the download finishes either way.
						vo.setSubmittedForDownload(true);
						progressBar.setProgress(0);
					}
				}
			} catch (Exception ex) {

			}
		} else {
			showEmpty();
		}
	}

	private void loadFromFile(File file, int id) {
		new ReadLocalFileTask(id, file).execute();
	}

	/**
	 * Decodes a map file off the UI thread; id is the map position the decode was started for.
	 */
	private class ReadLocalFileTask extends AsyncTask<Void, Void, Bitmap> {
		private int id;
		private File file = null;

		public ReadLocalFileTask(int id, File file) {
			this.id = id;
			this.file = file;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			Bitmap bitmap = null;
			try {
				
				// decodeFile returns null when the file can't be decoded, and that null becomes
				// the failure message below.
				bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
			
			} catch (Exception ex) {

			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			// A fragment that has left its activity discards the result.
			if (getActivity() == null)
				return;
			// Failure goes through imageHandler so the same current-position check decides whether
			// the retry button appears.
			if (result == null) {
				Message message = new Message();
				message.what = MSG_MAP_LOADING_FAIL;
				message.arg1 = id;
				imageHandler.sendMessage(message);
			} else if (result != null && !isCancelled()) {
				if (id == currentMapPos) {
					showMap();
					mImageMap.setImageBitmap(result);
					// The map view gets the map's id rather than its position.
					mImageMap.loadMap(maps.get(id).getId());
					// Lets the attacher recompute its matrix for the new drawable.
					mAttacher.update();
					mImageMap.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fade));
					showDefaultLocation();
				}
			}
		}

	}

	private void showProgress() {
		errorView.setVisibility(View.GONE);
		progressBar.setVisibility(View.VISIBLE);
		mImageMap.setVisibility(View.GONE);
	}

	private void showMap() {
		progressBar.setVisibility(View.GONE);
		errorView.setVisibility(View.GONE);
		mImageMap.setVisibility(View.VISIBLE);
	}

	private void showEmpty() {
		progressBar.setVisibility(View.GONE);
		mImageMap.setVisibility(View.GONE);
		errorView.setVisibility(View.VISIBLE);
	}

	/**
	 * Callers must keep the new position within the maps list. Resetting locationId stops the
	 * default location from being applied to another map.
	 */
	public void onNext() {
		locationId = 0;
		hideDetail();
		showProgress();
		currentMapPos++;
		loadMap(maps.get(currentMapPos));
	}

	public void onPrev() {
		locationId = 0;
		hideDetail();
		showProgress();
		currentMapPos--;
		loadMap(maps.get(currentMapPos));
	}

	private void setUI() {
		mImageMap.addOnImageMapClickedHandler(new ImageMap.OnImageMapClickedHandler() {

			@Override
			public void onImageMapClicked(int id) {
				mImageMap.showBubble(id);
				if (detailLayout.getVisibility() == View.GONE)
					showDetail();
				setExhibitorData(id, detailLayout.getVisibility() == View.VISIBLE, featureId);
			}

			@Override
			public void onBubbleClicked(int id) {

			}
		});
		// Clearing the bubble also closes the detail panel.
		mImageMap.setOnBubbleClearHandler(new MyImageMap2.OnBubbleClearHandler() {
			@Override
			public void onBubbleClear() {
				hideDetail();
			}
		});
		view.findViewById(R.id.imageClose).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				hideDetail();
			}
		});
		// The border and name colours come from the app's graphics settings.
		view.findViewById(R.id.border).setBackgroundColor(EventEdgeApplication.graphicsVO.getBottom_gradient_color());
		((TextView) view.findViewById(R.id.txtName)).setTextColor(EventEdgeApplication.graphicsVO.getBottom_gradient_color());
	}

	private void showDetail() {
		detailLayout.startAnimation(slideIn);
		detailLayout.setVisibility(View.VISIBLE);
	}

	private void hideDetail() {
		// The guard avoids running the slide-out animation on a panel that is already hidden.
		if (detailLayout.getVisibility() == View.VISIBLE) {
			detailLayout.startAnimation(slideOut);
			detailLayout.setVisibility(View.GONE);
		}
	}

	private void setExhibitorData(int coordinateId, boolean toShowAnimation, int featureID) {
		// Looks up by area id and feature id; a null result leaves the panel showing its previous
		// text.
		final ExhibitorVO vo = ExhibitorMapDAO.getExhibitoprData(coordinateId, featureID);
		if (getActivity() != null && vo != null) {
			TextView name = (TextView) view.findViewById(R.id.txtName);
			TextView category = (TextView) view.findViewById(R.id.txtCategoryName);
			TextView location = (TextView) view.findViewById(R.id.txtLocationName);

			Animation anim = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in);
			if (toShowAnimation) {
				anim.setDuration(1000);
				name.startAnimation(anim);
				location.startAnimation(anim);
			}

			name.setText(vo.getTitle());

			vo.getCategory();
			category.setVisibility(View.GONE);
			// The event setting chooses booth name or location name, shown as "<map name> -
			// <name>".
			boolean interactive = EventSettings.getBoolean("exhibitor_interactive", EventEdgeApplication.EVENT_ID);
			if (interactive)
				location.setText(maps.get(currentMapPos).getName() + " - " + vo.getLocationBoothName());
			else
				location.setText(maps.get(currentMapPos).getName() + " - " + vo.getLocationName());

			View content = view.findViewById(R.id.content);
			// The exhibitor is stored as the view's tag so the click listener opens the one shown
			// now; request code 10 is matched in onActivityResult.
			content.setTag(vo);
			content.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					hideDetail();
					final ExhibitorVO vo = (ExhibitorVO) v.getTag();
					startActivityForResult(ExhibitorDetailActivity.getIntent(getActivity(), vo.getId(), true), 10);
				}
			});

		}
	}

	/**
	 * Lets a caller close an open panel first; returns true only when the panel was open and has
	 * been closed.
	 */
	public boolean hidePopup() {
		if (detailLayout != null && detailLayout.getVisibility() == View.VISIBLE) {
			hideDetail();
			return true;
		}
		return false;
	}

	@Override
	public void onImageDownload(final int index) {
		// Fetches by the last URL built in loadMap, not by index; index is passed to the map view
		// as its map argument.
		final Bitmap bitmap = EventEdgeApplication.imageHandler.getImage(imageUrl, bitmapDescriptor);
		if (bitmap != null) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					showMap();
					mImageMap.setImageBitmap(bitmap);
					mImageMap.loadMap(index);
					mAttacher.update();
					mImageMap.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fade));
					showDefaultLocation();
				}
			});
		}

	}

	private void showDefaultLocation() {
		if (locationId > 0) {
			// The 250 ms delay gives the freshly set image and matrix a moment before centring on
			// the area.
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					mImageMap.centerAndShowArea(locationId);
					if (detailLayout.getVisibility() == View.GONE)
						showDetail();
					setExhibitorData(locationId, detailLayout.getVisibility() == View.VISIBLE, featureId);
				}
			}, 250);
		}
	}

	public void setLocationID(int locationID) {
		this.locationId = locationID;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request code 10 with RESULT_OK is handled. The map and location ids come back as
		// string extras and go to the host, which must be an ExhibitorMapActivity.
		if (requestCode == 10 && resultCode == Activity.RESULT_OK) {
			((ExhibitorMapActivity) getActivity()).loadMap(data.getStringExtra(ARG_MAP_ID), data.getStringExtra(ARG_LOC_ID));
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mAttacher != null) {
			mAttacher.cleanup();
		}
	}

	/**
	 * Copies the displayed rectangle and the scale into the map view so its hit-testing and
	 * bubbles follow zoom and pan; one scale serves both axes.
	 */
	private class MatrixChangeListener implements PhotoViewAttacher.OnMatrixChangedListener {
		@Override
		public void onMatrixChanged(RectF rect) {
			mImageMap.mExpandWidth = (int) rect.width();
			mImageMap.mExpandHeight = (int) rect.height();
			mImageMap.mScrollLeft = rect.left;
			mImageMap.mScrollTop = rect.top;
			mImageMap.mResizeFactorX = mAttacher.getScale();
			mImageMap.mResizeFactorY = mAttacher.getScale();
		}
	}

	private class PhotoTapListener implements PhotoViewAttacher.OnPhotoTapListener {
		@Override
		public void onPhotoTap(View view, float x, float y) {
			// x and y arrive as fractions of the image, so on a 2000-px-wide drawable x = 0.5 maps
			// to pixel 1000.
			Rect drawableRect = mImageMap.getDrawable().getBounds();
			float xInBitmap = drawableRect.width() * x;
			float yInBitmap = drawableRect.height() * y;
			mImageMap.onScreenTapped((int) xInBitmap, (int) yInBitmap);
		}
	}

	/**
	 * Names are added in list order, so a popup row position equals a maps index.
	 */
	private void initMapNumberPopUpWindow() {
		ArrayList<String> mapNames = new ArrayList<String>();
		for (int i = 0; i < maps.size(); i++) {
			mapNames.add(maps.get(i).getName());
		}
		mapNumberPopup = new SortingPopup(baseActivity, mapNames);
		mapNumberPopup.getSortingListview().setOnItemClickListener(sortingPopupItemclick);
	}

	private AdapterView.OnItemClickListener sortingPopupItemclick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			currentMapPos = position;
			mapNumberPopup.hidePopup();
			locationId = 0;
			hideDetail();
			showProgress();
			loadMap(maps.get(currentMapPos));

		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.customButton:
			hideDetail();
			mapNumberPopup.showPopup(customButton, 0, 0, currentMapPos);
			break;

		case R.id.btnTryAgain:
			// After a failed download onDowload has cleared the in-flight flag, so a retry starts
			// a fresh download.
			loadMap(maps.get(currentMapPos));
			break;
		}
	}

	@Override
	public void onDowload(boolean success, int id, String url, String localFilePath) {

		// id is the position handed to DowloadFileToSD. This runs on the download thread, so it
		// only updates flags and posts messages.
		final MapsVO vo = maps.get(id);
		if (vo != null)
			vo.setSubmittedForDownload(false);
		if (success) {

			if (vo != null)
				vo.setLoadFail(false);

			Message message = new Message();
			message.what = MSG_MAP_DOWNLOADED;
			message.arg1 = id;
			imageHandler.sendMessage(message);
		} else {
			if (vo != null)
				vo.setLoadFail(true);

			Message message = new Message();
			message.what = MSG_MAP_LOADING_FAIL;
			message.arg1 = id;
			imageHandler.sendMessage(message);
		}
	}

	@Override
	public void onProgress(int id, int progress) {
		Message msg = new Message();
		msg.what = MSG_MAP_PROGRESS;
		msg.arg1 = id;
		msg.arg2 = progress;
		imageHandler.sendMessage(msg);
	}
}
