/*
 * Shows one photostream image full-screen, with an optional caption that fades in and out on each
 * tap of the image. The image name passed in the arguments becomes a URL and is loaded through the
 * shared Volley ImageLoader. Its listener either shows the bitmap, scaled to fit within 800x800,
 * or swaps the image for a retry button. Whether the caption is visible is kept in one flag that
 * is saved and restored across recreation. When the view is torn down, the pending request is
 * cancelled and the bitmap is cleared.
 */
package com.ralnevel.android.eventedge.photostream;

import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.error.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.ralnevel.android.eventedge.BaseFragment;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.flickrinsta.FlickersInstagramDetailsActivity;
import com.ralnevel.android.eventedge.util.NetworkUtil;
import com.ralnevel.android.eventedge.util.ScalingUtilities;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.eventedge.world_food2017.R;
import com.ralnevel.android.ui.TouchImageView;

public class PhotoStreamImageFragment extends BaseFragment{

	/**
	 * Argument keys; ARG_IMAGE_TEXT is only present when a non-empty description was given.
	 */
	private static final String ARG_IMAGE_NAME = "arg_image_name";
	private static final String ARG_IMAGE_TEXT = "arg_image_text";
	public TouchImageView imageView;
	private ProgressBar progressBar;
	private Button btnTryAgain;
	private RelativeLayout captionLayout;
	private TextView txt_caption;
	private ImageLoader.ImageContainer imageContainer;
	private Animation anim_fade_in;
	private Animation anim_fade_out;

	private final int ANIMATION_DURATION=300;
	/**
	 * Starts true, is restored from saved state in onCreateView, and flips on every tap of the
	 * image.
	 */
	private Boolean isCaptionVisible=true;
	private static final String CAPTIONVISIBLE = "captionvisible";

	/**
	 * Storing the description only when it is non-empty lets later checks treat a null and an
	 * empty caption the same way.
	 */
	public static PhotoStreamImageFragment newInstance(String imageName, String description) {
		PhotoStreamImageFragment fragment = new PhotoStreamImageFragment();
		Bundle args = new Bundle();
		args.putString(ARG_IMAGE_NAME, imageName);
		if (!TextUtils.isEmpty(description)) {
			args.putString(ARG_IMAGE_TEXT, description);
		}
		fragment.setArguments(args);
		return fragment;
	}

	public static PhotoStreamImageFragment newInstance(String imageName) {
		return newInstance(imageName,null);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// A first creation shows the caption; a recreated fragment takes the flag saved by
		// onSaveInstanceState.
		if(savedInstanceState==null){
			isCaptionVisible = true;
		}else{
			isCaptionVisible = savedInstanceState.getBoolean(CAPTIONVISIBLE);
		}
		View view = inflater.inflate(R.layout.photostream_image_fragment, container, false);
		
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		init();
	}

	/**
	 * Applies the current flag to the caption layout with a fade; showImage runs afterwards and
	 * hides the layout again when there is no caption text.
	 */
	private void setValues() {
		if(isCaptionVisible==true){
			captionLayout.setVisibility(View.VISIBLE);
			captionLayout.startAnimation(anim_fade_in);
		}else{
			captionLayout.setVisibility(View.GONE);
			captionLayout.startAnimation(anim_fade_out);
		}
		
	}

	private void init() {
		anim_fade_in = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in);
		anim_fade_in.setDuration(900);

		anim_fade_out = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out);
		anim_fade_out.setDuration(900);

		imageView = (TouchImageView) getView().findViewById(R.id.iv_photo);

		progressBar = (ProgressBar) getView().findViewById(R.id.ProgressBar1);
		btnTryAgain = (Button) getView().findViewById(R.id.btnTryAgain);
		txt_caption=(TextView) getView().findViewById(R.id.txt_caption);
		txt_caption.setMovementMethod(new ScrollingMovementMethod());
		captionLayout=(RelativeLayout) getView().findViewById(R.id.captionLayout);
		captionLayout.setBackgroundColor(getResources().getColor(R.color.photstream_gray));		
		setValues();
		
		btnTryAgain.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Retrying only when online means a tap while offline does nothing visible.
				if (NetworkUtil.isOnline(getActivity())) {
					showImage();
				}
			}
		});


		imageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The host activity is told about the tap before the caption toggles, but only if
				// it is one of these two activity types.
				if(getActivity() instanceof PhotoStreamDetailActivity){
					((PhotoStreamDetailActivity)getActivity()).OnclickofImageview();	
				}
				else if(getActivity() instanceof FlickersInstagramDetailsActivity){
					
					((FlickersInstagramDetailsActivity)getActivity()).OnclickofImageview();	
				}
				if (captionLayout != null && getArguments() != null && !TextUtils.isEmpty(getArguments().getString(ARG_IMAGE_TEXT))) {

					if(isCaptionVisible==true){
						captionLayout.setVisibility(View.GONE);
						captionLayout.startAnimation(anim_fade_out);
					}else{
						captionLayout.setVisibility(View.VISIBLE);
						captionLayout.startAnimation(anim_fade_in);
					}
				}

				isCaptionVisible = !isCaptionVisible;

			}
		});

		showImage();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putBoolean(CAPTIONVISIBLE, isCaptionVisible);
		super.onSaveInstanceState(outState);
	}

	private void showImage() {

		// A missing or empty image name skips loading and goes straight to the retry view.
		if (!TextUtils.isEmpty(getArguments().getString(ARG_IMAGE_NAME))) {

			String url = null;

			// Relative image names are resolved against the photostream base URL
			if(!getArguments().getString(ARG_IMAGE_NAME).startsWith("http")){
				// For example, the name "a.jpg" becomes EE_BASE_URL, then the url_photostream
				// string, then "a.jpg".
				url = UrlUtil.EE_BASE_URL + getString(R.string.url_photostream) + getArguments().getString(ARG_IMAGE_NAME);
			}
			else{
				url = getArguments().getString(ARG_IMAGE_NAME);
			}
			// A cached bitmap comes back at once in the container; otherwise the bitmap is null
			// and the listener is called later.
			imageContainer = EventEdgeApplication.mImageLoader.get(url, backgroundImageListener);
			if (imageContainer.getBitmap() == null) {
				// When offline with nothing cached, the method returns here, before the caption
				// text is set.
				if (!NetworkUtil.isOnline(getActivity())) {
					showMessage(getActivity(), R.string.err_msg_no_internet);
					showErrorView(true);
					return;
				} else {
					progressBar.setVisibility(View.VISIBLE);
					btnTryAgain.setVisibility(View.GONE);
				}
			}

			if (!TextUtils.isEmpty(getArguments().getString(ARG_IMAGE_TEXT))) {
				txt_caption.setVisibility(View.VISIBLE);
				if(txt_caption!=null){
					txt_caption.setVisibility(View.VISIBLE);
					txt_caption.setText(getArguments().getString(ARG_IMAGE_TEXT));
				}
			}else{
				captionLayout.setVisibility(View.GONE);
			}


		}
		else{
			showErrorView(true);
		}

	}

	/**
	 * A response with a null bitmap is treated the same way as an error.
	 */
	private ImageLoader.ImageListener backgroundImageListener = new ImageLoader.ImageListener() {

		@Override
		public void onErrorResponse(VolleyError error) {
			showErrorView(true);
		}

		@Override
		public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
			if (response.getBitmap() == null) {
				showErrorView(true);
			} else {
				showErrorView(false);
				// FIT scaling keeps the aspect ratio within 800x800, so a 1600x1200 bitmap would
				// become about 800x600.
				imageView.setImageBitmap(ScalingUtilities.createScaledBitmap(response.getBitmap(), 800, 800, ScalingUtilities.ScalingLogic.FIT));
			}
		}
	};

	/**
	 * The progress bar is hidden in both cases; true shows the retry button in place of the image.
	 */
	private void showErrorView(boolean error) {
		progressBar.setVisibility(View.GONE);
		if (error) {
			imageView.setVisibility(View.GONE);
			btnTryAgain.setVisibility(View.VISIBLE);
		} else {
			imageView.setVisibility(View.VISIBLE);
			btnTryAgain.setVisibility(View.GONE);
		}

	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Cancelling keeps the listener from touching views after they are destroyed, and clearing
		// the bitmap drops the view's hold on it.
		if (imageContainer != null) {
			imageContainer.cancelRequest();
			imageContainer = null;
		}
		if (imageView != null) {
			imageView.setImageBitmap(null);
		}

	}

	/**
	 * Returns null until onActivityCreated has run init.
	 */
	public ImageView getImageView(){
		return imageView;
	}
}
