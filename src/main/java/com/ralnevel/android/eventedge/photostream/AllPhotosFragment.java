/*
 * Shows a grid of photos fetched page by page from the photo stream API, with the "phototype"
 * argument choosing which list is asked for and whether cells offer removal. After the view is
 * built, onActivityCreated wires the adapter, the swipe refresh and item clicks, then shows the
 * spinner and starts the first load. loadImages runs GetAllPhotoTask with a cursor: the "modified"
 * value of the last loaded photo, or a default timestamp when starting over. Its onPostExecute
 * merges the page into the shared array through parseResponse, hands it to the adapter and posts
 * handler messages that drive the header and retry strip. Scrolling to the end loads the next
 * page, and a confirmed removal makes the host activity reload every tab.
 */
package com.ralnevel.android.eventedge.photostream;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralnevel.android.eventedge.BaseFragment;
import com.ralnevel.android.eventedge.errors.ErrorsDAO;
import com.ralnevel.android.eventedge.util.GraphicsUtil;
import com.ralnevel.android.eventedge.util.NetworkUtil;
import com.ralnevel.android.eventedge.world_food2017.R;
import com.ralnevel.android.ui.ErrorView;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AllPhotosFragment extends BaseFragment {

	/**
	 * Values of Message.what that the handler switches on; INVALID_PHOTOSET_ID below is handled by
	 * the same switch.
	 */
	private static final int LOAD_IMAGE = 1;
	private static final int ERROR = 2;
	private static final int NO_INTERNET = 3;
	private static final int ERROR_REMOVE_PHOTO = 4;
	private SwipeRefreshLayout refreshLayout;
	private GridAdapters adapters;
	private ProgressBar progressBar;
	private GridView gridView;
	/**
	 * Read from the "phototype" argument and sent to the API. A value of 1 selects the "my photos"
	 * blank text here and shows the remove icon on each cell in the adapter.
	 */
	private int type;
	protected static final int INVALID_PHOTOSET_ID = 9;
	private ErrorView errorView;
	private TextView headerStatus;
	private LinearLayout loadinglayout;
	private Button mButtonTryagain;
	/**
	 * Photos loaded so far, in display order. After a successful load the adapter holds this same
	 * object through setList. Refresh, reloadImages and a successful removal all reset it to an
	 * empty array, so the next request starts from the default timestamp.
	 */
	private JSONArray array;
	/**
	 * Set when the server returns an empty or missing page. It stops scroll-driven loading until a
	 * swipe refresh clears it.
	 */
	private boolean isLastImageFetched;
	/**
	 * The fetch in flight. A new load cancels it, and so does onDestroy. It is set back to null
	 * only after a non-cancelled result has been handled.
	 */
	private GetAllPhotoTask allPhotosTask;
	/**
	 * Kept in a field so that the dialog's positive button removes the id that was confirmed.
	 */
	private String removePhotoId;

	/**
	 * True from the start of a request until its response is handled. The scroll listener checks
	 * it so that it never starts a second page request.
	 */
	private boolean isLoading;
	private static final int REQ_UPDATE = 100;

	/**
	 * The type is stored under "phototype", the key handleArguments reads back.
	 */
	public static AllPhotosFragment newInstance(int type) {
		AllPhotosFragment fragment = new AllPhotosFragment();
		Bundle args = new Bundle();
		args.putInt("phototype", type);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflating with a null parent drops the root's XML layout params, so they are set to
		// MATCH_PARENT explicitly below.
		View view = inflater.inflate(R.layout.photostream_grid, null);
		RelativeLayout layout = (RelativeLayout) view.findViewById(R.id.root);
		layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		loadinglayout = (LinearLayout) view.findViewById(R.id.headerlayout);
		headerStatus = (TextView) view.findViewById(R.id.txt_headerstatus);
		progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
		mButtonTryagain = (Button) view.findViewById(R.id.btn_tryagain);
		gridView = (GridView) view.findViewById(R.id.gridView);
		refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
		errorView = (ErrorView) view.findViewById(R.id.errorView);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		handleArguments();
		init();
		setListners();
		setValues();
	}

	private void handleArguments() {
		if (getArguments() != null)
			type = getArguments().getInt("phototype", 0);
	}

	private void init() {
		// The adapter starts with an empty array until the first successful load replaces its
		// list.
		adapters = new GridAdapters(getActivity(), new JSONArray(), type, this);

	}

	private void setListners() {
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Clearing the end flag lets paging resume. loadImages sees the refresh in
				// progress and restarts from the default timestamp.
				isLastImageFetched = false;
				loadImages();
			}

		});
		refreshLayout.setColorSchemeResources(
				android.R.color.holo_blue_dark, android.R.color.holo_green_dark, android.R.color.holo_red_dark);

		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The detail screen gets the whole list as a JSON string plus the tapped index.
				// Feature id 32 matches the one the activity passes to setModuleNameByFeature.
				if (array != null && array.length() > 0) {
					Intent intent = new Intent(getActivity(), PhotoStreamDetailActivity.class);
					intent.putExtra("photoArray", array.toString());
					intent.putExtra("currentIndex", position);
					intent.putExtra("extra_feature_id", 32);
					startActivityForResult(intent, REQ_UPDATE);
				}
			}
		});
	};

	@SuppressWarnings("unchecked")
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK)
			if (data != null && data.getSerializableExtra("likedJsonMap") != null) {
				HashMap<Integer, String> likedJSON = (HashMap<Integer, String>) data
						.getSerializableExtra("likedJsonMap");
				if (likedJSON != null) {
					JSONArray array = adapters.getList();
					try {
						Iterator iter = likedJSON.entrySet().iterator();
						while (iter.hasNext()) {
							Map.Entry<Integer, String> pairs = (Map.Entry<Integer, String>) iter.next();
							// JSONArray.put(index, value) replaces the element at that index and
							// pads with nulls if the index is past the end.
							array.put(pairs.getKey(), new JSONObject(pairs.getValue()));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					if (adapters != null) {
						adapters.setList(array);
						adapters.notifyDataSetChanged();
					}

				}
			}
	}

	private void setValues() {
		// Type 1 gets the "my photos" empty-state text; every other type gets the general one.
		if (type == 1)
			setErrorView(getString(R.string.blank_my_photos));
		else
			setErrorView(getString(R.string.blank_photos));

		// View.setBackground only exists from Jelly Bean on, so older releases go through
		// ViewCompat.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			ViewCompat.setBackground(mButtonTryagain, GraphicsUtil.getDefaultStateListDrawable());
		} else {
			mButtonTryagain.setBackground(GraphicsUtil.getDefaultStateListDrawable());
		}
		gridView.setAdapter(adapters);
		// The spinner hides the grid and the blank view until onPostExecute calls hideProgress.
		showProgress();
		loadImages();
		gridView.setOnScrollListener(scrollListener);
	}

	/**
	 * Returns true only for a non-null response whose "code" is 200. On the first page, when the
	 * list is empty, the array is replaced and may become null if "photos" is missing. During a
	 * swipe refresh it is also replaced. Otherwise the page is appended: 20 held plus a page of 10
	 * gives 30. Failures leave isLoading to the caller.
	 */
	private boolean parseResponse(JSONObject response) {

		try {
			if (response != null)
				if (response.optInt("code") == 200) {
					JSONArray jsonArray = response.optJSONArray("photos");
					if (jsonArray == null || jsonArray.length() == 0) {
						isLastImageFetched = true;
					}
					if (array == null || array.length() == 0) {
						array = jsonArray;
					} else {
						if (refreshLayout.isRefreshing()) {
							array = jsonArray;
						} else {
							if (jsonArray != null && jsonArray.length() > 0) {
								for (int i = 0; i < jsonArray.length(); i++) {
									array.put(jsonArray.opt(i));
								}
							}
						}
					}
					// isLoading is reset here on success; a failed fetch resets it in onPostExecute.
					isLoading = false;
					return true;
				} else
					return false;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Emptying the array makes loadImages use the default timestamp, so the list is fetched from
	 * the start. The host activity calls this after an upload or a removal.
	 */
	public void reloadImages() {
		array = new JSONArray();
		loadImages();
	}

	/**
	 * When offline it shows a toast and posts NO_INTERNET so the retry strip appears. Otherwise it
	 * cancels any running fetch, whose onPostExecute then skips everything because isCancelled is
	 * true, and starts a new one.
	 */
	private void loadImages() {
		if (!NetworkUtil.isOnline(getActivity())) {
			showMessage(getActivity(), R.string.err_msg_no_internet);
			handler.sendEmptyMessage(NO_INTERNET);
		} else {
			if (allPhotosTask != null)
				allPhotosTask.cancel(true);
			allPhotosTask = new GetAllPhotoTask();
			isLoading = true;
			// This cursor is sent whenever the list is fetched from the beginning.
			String defaultTimeStamp = "0000-00-00 00:00:00";

			// The array is emptied before a refresh request so that parseResponse replaces it
			// rather than appending to it.
			if (refreshLayout.isRefreshing()) {
				array = new JSONArray();
				allPhotosTask.execute(defaultTimeStamp, String.valueOf(type));
			} else {
				// The "modified" field of the last photo held becomes the cursor sent for the next
				// page.
				if (array != null && array.length() > 0)
					allPhotosTask.execute(array.optJSONObject(array.length() - 1).optString("modified"),
							String.valueOf(type));
				else
					allPhotosTask.execute(defaultTimeStamp, String.valueOf(type));
			}
		}
	}

	private void showBlankView(boolean show) {
		if (show) {
			errorView.setVisibility(View.VISIBLE);
		} else {
			errorView.setVisibility(View.GONE);
		}
	};

	/**
	 * Called from the adapter's cancel icon. An empty id only shows an error toast. When online, a
	 * confirmation dialog runs RemovePhotoTask if the user agrees. When offline, the NO_INTERNET
	 * strip appears, and its retry button reloads images rather than repeating the removal.
	 */
	public void removePhoto(String photoId) {
		if (TextUtils.isEmpty(photoId))
			handler.sendEmptyMessage(ERROR_REMOVE_PHOTO);
		else {
			removePhotoId = photoId;
			if (NetworkUtil.isOnline(getActivity())) {
				new AlertDialog.Builder(getActivity()).setTitle(R.string.photo_delete_title)
						.setMessage(R.string.dilaog_cinfrm_delete).setCancelable(true)
						.setPositiveButton(R.string.alert_btn_yes, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								new RemovePhotoTask().execute(removePhotoId);
							}
						}).setNegativeButton(R.string.alert_btn_cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {

							}
						}).show();
			} else
				handler.sendEmptyMessage(NO_INTERNET);
		}
	}

	private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// Fires once the last item is visible. For example, with first 12, visible 9 and total
			// 21, the test 21 >= 21 is true. An empty grid (0 >= 0) also passes. Three guards
			// block the load: a request already running, a refresh in progress, or the end of the
			// list reached.
			if (firstVisibleItem + visibleItemCount >= totalItemCount) {
				if (!isLoading)
					if (!refreshLayout.isRefreshing()) {
						if (!isLastImageFetched) {
							loadImages();
						}
					}
			}
		}
	};

	class GetAllPhotoTask extends AsyncTask<String, Void, JSONObject> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected JSONObject doInBackground(String... params) {
			// params[0] is the timestamp cursor, and params[1] is the type passed as text and
			// parsed back to an int.
			return PhotoStreamAPI.getAllPhotos(params[0], Integer.parseInt(params[1]));
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			super.onPostExecute(result);
			hideProgress();
			if (getActivity() != null) {
				if (!isCancelled()) {
					boolean isSuccess = parseResponse(result);
					if (isSuccess) {
						// parseResponse can leave the array null when a first page has no "photos"
						// key.
						if (array == null)
							array = new JSONArray();
						adapters.setList(array);
						adapters.notifyDataSetChanged();
						handler.sendEmptyMessage(LOAD_IMAGE);
					} else {
						isLoading = false;
						if (array != null && array.length() != 0)
							handler.sendEmptyMessage(LOAD_IMAGE);
						else
							handler.sendEmptyMessage(ERROR);
					}
					allPhotosTask = null;
					if (array != null && array.length() != 0)
						showBlankView(false);
					else
						showBlankView(true);
				}
			}
		}
	}

	/**
	 * Shows a progress dialog, calls the delete API, then either clears this list and asks the
	 * host PhotoStreamActivity to reload every tab, or shows the server error through ErrorsDAO.
	 * The cast requires the fragment to be hosted by PhotoStreamActivity.
	 */
	private class RemovePhotoTask extends AsyncTask<String, Void, JSONObject> {

		@Override
		protected void onPreExecute() {

			super.onPreExecute();
			showProgressDialog(getString(R.string.msg_removing_photo));
		}

		@Override
		protected JSONObject doInBackground(String... params) {
			return PhotoStreamAPI.deleteMyPhoto(params[0]);

		}

		@Override
		protected void onPostExecute(JSONObject result) {
			super.onPostExecute(result);
			if (getActivity() != null) {
				stopProgressDialog();
				if (result.optInt("code") == 200) {
					array = new JSONArray();
					((PhotoStreamActivity) getActivity()).reloadImages();
					showMessage(getActivity(), R.string.photo_removed);
				} else {
					ErrorsDAO.showResponseError(getContext(), result, R.string.photo_delete_title);
				}
			}
		}

	}

	/**
	 * Hides the grid and blank view while the spinner runs. hideProgress reverses this by showing
	 * errorView, which onPostExecute then hides again when there are photos.
	 */
	private void showProgress() {
		refreshLayout.setVisibility(View.GONE);
		errorView.setVisibility(View.GONE);
		progressBar.setVisibility(View.VISIBLE);
	}

	private void hideProgress() {
		refreshLayout.setVisibility(View.VISIBLE);
		errorView.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.GONE);
	}

	private void setErrorView(String text) {
		ImageView imgNoRecords = (ImageView) errorView.findViewById(R.id.img_blank);
		imgNoRecords.setImageResource(R.drawable.blank_photo_indicator);
		TextView textView = (TextView) errorView.findViewById(R.id.txt_err);
		textView.setText(text);
	}

	/**
	 * Cancelling makes the pending onPostExecute skip all UI work after the fragment is gone.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (allPhotosTask != null)
			allPhotosTask.cancel(true);
	}

	/**
	 * The no-argument Handler is tied to the looper of the thread that constructs the fragment.
	 * Each case adjusts the refresh spinner and the header strip.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case LOAD_IMAGE:
				refreshLayout.setRefreshing(false);
				loadinglayout.setVisibility(View.GONE);
				break;

			// The retry button hides itself, shows the loading text and requests the same page
			// again.
			case ERROR:
				refreshLayout.setRefreshing(false);
				loadinglayout.setVisibility(View.VISIBLE);
				headerStatus.setText(getString(R.string.err_photo_loading));
				mButtonTryagain.setVisibility(View.VISIBLE);
				mButtonTryagain.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mButtonTryagain.setVisibility(View.GONE);
						headerStatus.setText(getString(R.string.loading));
						loadImages();
					}
				});
				break;

			// This retry checks connectivity again first and re-posts NO_INTERNET if the device is
			// still offline.
			case NO_INTERNET:
				try {
					refreshLayout.setRefreshing(false);
					loadinglayout.setVisibility(View.VISIBLE);
					headerStatus.setText(getString(R.string.err_msg_no_internet));
					mButtonTryagain.setVisibility(View.VISIBLE);
					mButtonTryagain.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							mButtonTryagain.setVisibility(View.GONE);
							headerStatus.setText(getString(R.string.loading));
							if (NetworkUtil.isOnline(getActivity())) {
								loadImages();
							} else {
								handler.sendEmptyMessage(NO_INTERNET);
							}
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;

			case INVALID_PHOTOSET_ID:
				refreshLayout.setRefreshing(false);
				headerStatus.setText(getString(R.string.invalid_photoset));
				break;

			// Sent only by removePhoto when the photo id is empty.
			case ERROR_REMOVE_PHOTO:
				showMessage(getActivity(), R.string.photo_remove_error);
				break;
			}
		};
	};
}
