/*
 * Fragment that shows one image in a TouchImageView, named by its arguments, along with an
 * optional caption. After the activity is created it binds the views and starts the load through
 * the shared ImageLoader; backgroundImageListener then switches between the image and the retry
 * button, while showImage handles the offline and missing-name cases directly. Taps on the image
 * are forwarded to the hosting detail activity so it can toggle its bars, and onDestroyView clears
 * the bitmap and cancels the pending load.
 */
package com.ralnevel.android.eventedge.flickrinsta;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.error.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.ralnevel.android.eventedge.BaseFragment;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.photostream.PhotoStreamDetailActivity;
import com.ralnevel.android.eventedge.util.NetworkUtil;
import com.ralnevel.android.eventedge.util.ScalingUtilities;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.eventedge.world_food2017.R;
import com.ralnevel.android.ui.TouchImageView;

public class FlickrInstaImageFragment extends BaseFragment {

	private static final String ARG_IMAGE_NAME = "arg_image_name";
	private static final String ARG_IMAGE_TEXT = "arg_image_text";

	public TouchImageView imageView;
	private Button btnTryAgain;
	private TextView txt_caption;
	private ProgressBar progressBar;

	private ImageLoader.ImageContainer imageContainer;

	/**
	 * The caption is stored only when it is non-empty, so showImage treats a null caption and an
	 * empty one the same way.
	 */
	public static FlickrInstaImageFragment newInstance(String imageName, String imageText) {
		FlickrInstaImageFragment fragment = new FlickrInstaImageFragment();
		Bundle args = new Bundle();
		args.putString(ARG_IMAGE_NAME, imageName);
		if(!TextUtils.isEmpty(imageText))
		args.putString(ARG_IMAGE_TEXT, imageText);
		fragment.setArguments(args);
		return fragment;
	}
	public static FlickrInstaImageFragment newInstance(String imageName) {
		return newInstance(imageName, null);
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.flickrinsta_image_fragment, container, false);
	}

	/**
	 * init runs here rather than in onCreateView because it needs getView(), which is non-null
	 * only after onCreateView has returned.
	 */
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		init();
	}

	private void init() {
		imageView = (TouchImageView) getView().findViewById(R.id.iv_photo);
		progressBar = (ProgressBar) getView().findViewById(R.id.ProgressBar1);
		btnTryAgain = (Button) getView().findViewById(R.id.btnTryAgain);

		btnTryAgain.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Retry reloads only when online; taps made while offline do nothing.
				if (NetworkUtil.isOnline(getActivity())) {
					showImage();
				}
			}
		});
		
		imageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Only the two detail activities react to taps; in any other host the tap does
				// nothing.
				if (getActivity() instanceof PhotoStreamDetailActivity) {
					((PhotoStreamDetailActivity)getActivity()).OnclickofImageview();
				}else if (getActivity() instanceof FlickersInstagramDetailsActivity) {
					((FlickersInstagramDetailsActivity)getActivity()).OnclickofImageview();
				}
			}
		});

		showImage();
	}

	private void showImage() {
		ImageLoader.ImageContainer  mImageContainer;
		// Names not starting with "http" are resolved against EE_BASE_URL plus the url_photostream
		// string, the same way the detail activity resolves them.
		if (!TextUtils.isEmpty(getArguments().getString(ARG_IMAGE_NAME))) {
			if (!getArguments().getString(ARG_IMAGE_NAME).startsWith("http")) {
				mImageContainer = EventEdgeApplication.mImageLoader
						.get(UrlUtil.EE_BASE_URL
								+ getString(R.string.url_photostream)
								+ getArguments().getString(ARG_IMAGE_NAME),
								backgroundImageListener);
			} else
				mImageContainer = EventEdgeApplication.mImageLoader
						.get(getArguments().getString(ARG_IMAGE_NAME),
								backgroundImageListener);
			// Kept so that onDestroyView can cancel this request.
			imageContainer = mImageContainer;
			// With no bitmap in hand: when offline, the error view is shown and the caption step
			// is skipped; when online, the spinner is shown and the listener settles the final
			// state.
			if (mImageContainer.getBitmap() == null) {
				if (!NetworkUtil.isOnline(getActivity())) {
					showMessage(getActivity(), R.string.err_msg_no_internet);
					showErrorView(true);
					return;
				} else {
					progressBar.setVisibility(View.VISIBLE);
					btnTryAgain.setVisibility(View.GONE);
				}
			}
			
			if(!TextUtils.isEmpty(getArguments().getString(ARG_IMAGE_TEXT))){
				txt_caption = (TextView) getView().findViewById(R.id.txt_caption);
				if(txt_caption != null){
					txt_caption.setVisibility(View.VISIBLE);
					txt_caption.setText(getArguments().getString(ARG_IMAGE_TEXT));
				}
			}
		} else {
			// A missing or empty name goes straight to the error view, and retry taps repeat this
			// same path.
			showErrorView(true);
		}
	}

	/**
	 * The spinner is hidden in both cases. true shows the retry button in place of the image, and
	 * false does the opposite.
	 */
	private void showErrorView(boolean show) {
		progressBar.setVisibility(View.GONE);
		if (show) {
			imageView.setVisibility(View.GONE);
			btnTryAgain.setVisibility(View.VISIBLE);
		} else {
			imageView.setVisibility(View.VISIBLE);
			btnTryAgain.setVisibility(View.GONE);
		}
	}

	private ImageLoader.ImageListener backgroundImageListener = new ImageLoader.ImageListener() {

		@Override
		public void onErrorResponse(VolleyError arg0) {
			showErrorView(true);
		}

		@Override
		public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
			// A null bitmap shows the error view; otherwise the bitmap is scaled to fit an 800 by
			// 800 box before it is displayed.
			if(response.getBitmap() == null)
				showErrorView(true);
			else
				{
				showErrorView(false);
				imageView.setImageBitmap(ScalingUtilities
						.createScaledBitmap(response.getBitmap(),
								800, 800, ScalingUtilities.ScalingLogic.FIT));

			}

		}
	};

	/**
	 * Clears the bitmap and cancels the pending load so no listener call reaches views that have
	 * already been destroyed.
	 */
	public void onDestroyView() {
		super.onDestroyView();
		if (imageView != null) {
			imageView.setImageBitmap(null);
		}
		if (imageContainer != null) {
			imageContainer.cancelRequest();
			imageContainer = null;
		}
	}
	
	/**
	 * Used by the detail activity to pass this page's view into ImageLoader.get when sharing or
	 * downloading.
	 */
	public ImageView getImageView(){
		return imageView;
	}
}
