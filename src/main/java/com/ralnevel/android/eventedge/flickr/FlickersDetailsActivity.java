/*
 * Shows the photo list passed from the grid as a swipeable gallery, with the selected photo's
 * title as a caption. Tapping a photo toggles the top bar and the caption with 900 ms fades, and
 * the visibility is saved across recreation. The order in onCreate matters: handleExtras must set
 * list and bean before setGallery uses them, and init must inflate the layout before findAllViews
 * looks up its children.
 */
package com.ralnevel.android.eventedge.flickr;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.world_food2017.R;

import java.util.ArrayList;

public class FlickersDetailsActivity extends BaseActivity {

	private Gallery gallery;
	private FlickrGallaryAdapter adapter;
	private FlickrBean bean;
	private TextView caption;
	private LinearLayout captionLayout;
	private Animation anim_fade_out;
	private Animation anim_fade_in;
	private View view;
	private static final String CAPTIONVISIBLE = "captionvisible";
	/**
	 * Restored from the bundle in onCreate; getBoolean returns false when the key is missing.
	 */
	private Boolean isCaptionVisible;
	private LinearLayout topLayout;
	public static int width;
	private ImageView btn_switch;
	/**
	 * Static and public. handleExtras replaces it with the list from the intent, and the gallery
	 * adapter and the selection listener both read it.
	 */
	public static ArrayList<FlickrBean> list = new ArrayList<FlickrBean>();

	/**
	 * on activity creation create an object of view and call
	 * handleExtras(),init(),findAllViews(),setGallery() and setValues()of this
	 * class
	 * 
	 * @param savedInstanceState
	 *            - Bundle of supplied data
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null)
			isCaptionVisible = false;
		else
			this.isCaptionVisible = savedInstanceState
					.getBoolean(CAPTIONVISIBLE);
		handleExtras();
		init();
		findAllViews();
		setGallery();

		setValues();

	}

	/**
	 * handle extras which are passed through intent
	 */
	private void handleExtras() {
		if (getIntent().getExtras() != null
				&& getIntent().getExtras().containsKey("bean")) {
			// An unchecked cast of the serialized list. The "index" extra picks the photo whose
			// title is shown first.
			list = (ArrayList<FlickrBean>) getIntent().getExtras()
					.getSerializable("bean");
			bean = list.get(getIntent().getExtras().getInt("index"));
		}
	}

	/**
	 * Back button click listener, closes the screen
	 */

	View.OnClickListener clickListener = new View.OnClickListener() {
		public void onClick(View v) {
			finish();
		}
	};

	/**
	 * initialize the variables
	 */
	private void init() {
		view = inflater
				.inflate(R.layout.flicker_detail, getMiddleContent());
		anim_fade_in = AnimationUtils.loadAnimation(this,
				android.R.anim.fade_in);
		anim_fade_in.setDuration(900);
		anim_fade_out = AnimationUtils.loadAnimation(this,
				android.R.anim.fade_out);
		anim_fade_out.setDuration(900);
		setHomeButton();
		setDetailModuleName();
		// The base screen's top bar is hidden; the overlay topLayout in this layout takes its
		// place and is toggled with the caption.
		topBar.setVisibility(View.GONE);
		view.setBackgroundColor(Color.TRANSPARENT);
	}

	/**
	 * initialize the objects
	 */
	private void findAllViews() {
		caption = (TextView) view.findViewById(R.id.txt_caption);
		gallery = (Gallery) view.findViewById(R.id.customGallary1);
		captionLayout = (LinearLayout) view.findViewById(R.id.linearLayout);
		captionLayout.setBackgroundColor(0x66000000);
		topLayout = (LinearLayout) view.findViewById(R.id.include1);
		topLayout.setBackgroundColor(0x66000000);

		btn_switch = (ImageView) view.findViewById(R.id.img_home);
		btn_switch.setBackgroundResource(R.drawable.photosbackbuttonselector);
		btn_switch.setOnClickListener(clickListener);


	}

	/**
	 * set values
	 */
	private void setValues() {
		// Applies the restored overlay state with the same animations the tap toggle uses, so a
		// rotation keeps the overlay as it was.
		if (isCaptionVisible) {
			topLayout.setVisibility(View.VISIBLE);
			captionLayout.setVisibility(View.VISIBLE);
			topLayout.startAnimation(anim_fade_in);
			captionLayout.startAnimation(anim_fade_in);
		} else {
			topLayout.setVisibility(View.GONE);
			captionLayout.setVisibility(View.GONE);
			topLayout.startAnimation(anim_fade_out);
			captionLayout.startAnimation(anim_fade_out);
		}

	}

	/**
	 * set gallery with Flicker images
	 */
	private void setGallery() {
		caption.setText(bean.getPhotoTitle());
		adapter = new FlickrGallaryAdapter(this, this);
		adapter.setList(list);
		gallery.setAdapter(adapter);
		// Opens on the photo that was tapped in the grid. onItemSelected then keeps the caption in
		// step as the user swipes.
		gallery.setSelection(getIntent().getExtras().getInt("index"));
		gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				caption.setText(list.get(position).getPhotoTitle());
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
		gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (isCaptionVisible) {
					topLayout.setVisibility(View.GONE);
					captionLayout.setVisibility(View.GONE);
					topLayout.startAnimation(anim_fade_out);
					captionLayout.startAnimation(anim_fade_out);
				} else {
					topLayout.setVisibility(View.VISIBLE);
					captionLayout.setVisibility(View.VISIBLE);
					topLayout.startAnimation(anim_fade_in);
					captionLayout.startAnimation(anim_fade_in);
				}
				// Flipped after the animations, so the flag records the new state that
				// onSaveInstanceState will store.
				isCaptionVisible = !isCaptionVisible;
			}
		});

	}

	protected void onSaveInstanceState(Bundle outState) {
		outState.putBoolean(CAPTIONVISIBLE, isCaptionVisible);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Created on the main thread, so posted runnables run there.
	 */
	private Handler handler = new Handler();

	@Override
	public void onImageDownload(int fieldIndex) {
		// Posting makes notifyDataSetChanged run on the handler's main thread, whichever thread
		// delivers the download callback.
		handler.post(new Runnable() {

			@Override
			public void run() {
				adapter.notifyDataSetChanged();
			}
		});

	}

	/**
	 * No action; the header bar that holds these buttons is hidden on this screen.
	 */
	@Override
	public void onLeftActionButton1Click() {

	}

	@Override
	public void onLeftActionButton2Click() {

	}

	@Override
	public void onRightActionButton1Click() {

	}

	@Override
	public void onRightActionButton2Click() {

	}

}
