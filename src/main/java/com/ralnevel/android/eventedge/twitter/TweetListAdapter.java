/*
 * Binds a list of twitter4j Status objects to list rows. getView inflates a row or reuses a
 * recycled one through ViewHolder, then fills in the avatar, name, handle, text and formatted
 * time. When the first media entity has a URL, getView passes the media array to setImageViews.
 * That method rebuilds up to four NetworkImageViews across two LinearLayouts and tags each one
 * with its index and a JSON string of every media URL. The shared click listener forwards both
 * tags to PhotoStreamDetailActivity.
 */
package com.ralnevel.android.eventedge.twitter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.ui.NetworkImageView;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.photostream.PhotoStreamDetailActivity;
import com.ralnevel.android.eventedge.util.DateUtil;
import com.ralnevel.android.eventedge.world_food2017.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import twitter4j.MediaEntity;
import twitter4j.Status;
import twitter4j.User;

public class TweetListAdapter extends BaseAdapter {

	/**
	 * Intent extra key; the image click listener always sends it as false when it opens the photo
	 * detail screen.
	 */
	public static String FLAG_SHOW_BTN = "show_like_download";

	private Context					context;

	private LayoutInflater			inflater;

	private List<Status>			tweetList;

	/**
	 * Scratch fields that every setImageViews or getImageview call overwrites; they hold only the
	 * views of the row bound most recently and keep no state for any other row.
	 */
	private NetworkImageView		img, i1, i2, i3, i4;

	private JSONArray				array;

	private JSONObject				object;

	private int						count;

	private LinearLayout			lyt1, lyt2;

	/**
	 * One shared params object with MATCH_PARENT and weight 1, so images added to the same
	 * LinearLayout split its width equally, e.g. two images in lyt1 each take half.
	 */
	private LinearLayout.LayoutParams	param;

	private MediaEntity[]			mediaEntity;

	private boolean					toLinkyfy;

	/**
	 * toLinkyfy is read only when a row is first inflated, so it decides whether that row's tweet
	 * text gets Linkify.ALL auto-links for as long as the row is recycled.
	 */
	public TweetListAdapter(Context context, boolean toLinkyfy) {
		this.toLinkyfy = toLinkyfy;
		this.context = context;
		tweetList = new ArrayList<Status>();
		inflater = LayoutInflater.from(context);
		param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1);
	}

	/**
	 * Only swaps the list reference and does not call notifyDataSetChanged, so the caller must
	 * trigger the redraw.
	 */
	public void setList(List<Status> list) {
		this.tweetList = list;
	}

	@Override
	public int getCount() {
		return tweetList != null ? tweetList.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return tweetList != null ? tweetList.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Status tweet = tweetList.get(position);
		ViewHolder holder;
		// A row is inflated only when no recycled view is passed in; its child views are looked up
		// once, cached in a ViewHolder and kept as the row's tag so later binds skip findViewById.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.twitter_tweetitem, null);
			holder = new ViewHolder();
			holder.userImage = (NetworkImageView) convertView.findViewById(R.id.iv_userimg);
			holder.username = (TextView) convertView.findViewById(R.id.txt_user);
			holder.userHandle = (TextView) convertView.findViewById(R.id.txt_handle);
			holder.tweet_text = (TextView) convertView.findViewById(R.id.txt_text);
			holder.tweet_time = (TextView) convertView.findViewById(R.id.txt_tweet_time);
			holder.lytMedia = (LinearLayout) convertView.findViewById(R.id.lytMedia);
			holder.userImage.setDefaultImageResId(R.drawable.default_people);
			if (toLinkyfy)
				holder.tweet_text.setAutoLinkMask(Linkify.ALL);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Text size is applied on every bind rather than at inflation, so recycled rows also pick
		// up the current default size.
		holder.tweet_text.setTextSize(TwitterUtil.getDefaultTextSize());
		holder.username.setTextSize(TwitterUtil.getDefaultTextSize());

		User user = tweet.getUser();
		holder.userImage.setImageUrl(user.getBiggerProfileImageURL(), EventEdgeApplication.mImageLoader);
		String username = user.getScreenName();
		holder.username.setText(user.getName());
		holder.userHandle.setText("@" + username);
		holder.tweet_text.setText(tweet.getText());
		holder.tweet_time.setText(DateUtil.getTWTimeString(tweet.getCreatedAt()));
		// The media area is shown only when the first entity has a non-empty URL; otherwise it is
		// hidden so a recycled row does not keep the previous tweet's images.
		mediaEntity = tweet.getMediaEntities();
		if (mediaEntity != null && mediaEntity.length > 0 && !TextUtils.isEmpty(mediaEntity[0].getMediaURL())) {
			holder.lytMedia.setVisibility(View.VISIBLE);
			setImageViews(mediaEntity, holder.lytMedia);
		} else
			holder.lytMedia.setVisibility(View.GONE);

		return convertView;
	}

	// Opens the tapped media image in the photo detail screen
	private View.OnClickListener	imageClickListener	= new View.OnClickListener() {

													@Override
													public void onClick(View v) {
														// Both tags come from setListeners: pos is the
														// tapped image's index and array is the JSON string
														// of all the tweet's media URLs, passed on unchanged
														// as the photoArray extra.
														int pos = (Integer) v.getTag(R.id.key_tag_position);
														String array = (String) v.getTag(R.id.key_tag_array);
														Intent intent = new Intent(context, PhotoStreamDetailActivity.class);
														intent.putExtra("photoArray", array.toString());
														intent.putExtra(FLAG_SHOW_BTN, false);
														intent.putExtra("currentIndex", pos);
														intent.putExtra("extra_feature_id",14);
														context.startActivity(intent);
													}
												};

	private void setImageViews(MediaEntity[] mediaEntity, LinearLayout rootLayout) {
		lyt1 = (LinearLayout) rootLayout.findViewById(R.id.lyt1);
		lyt2 = (LinearLayout) rootLayout.findViewById(R.id.lyt2);

		// Clears images left from an earlier binding of this recycled row before new ones are
		// added.
		lyt1.removeAllViews();
		lyt2.removeAllViews();

		count = mediaEntity.length;

		// Every entity becomes {"image": url} in the array, including any beyond the four that can
		// be displayed.
		array = new JSONArray();
		for (int i = 0; i < mediaEntity.length; i++) {
			object = new JSONObject();
			try {
				object.put("image", mediaEntity[i].getMediaURL());
				array.put(object);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// Layout by count: one image fills lyt1 and hides lyt2; two put one image in each layout;
		// three put two in lyt1 and one in lyt2; four or more fall to the last branch.
		if (count == 1) {
			i1 = getImageview(mediaEntity[0].getMediaURL());
			setListeners(i1, 0, array);
			lyt1.addView(i1);
			lyt2.setVisibility(View.GONE);
		} else if (count == 2) {
			// lyt2 must be made visible again because a recycled row last bound to a one-image
			// tweet left it GONE.
			lyt2.setVisibility(View.VISIBLE);

			i1 = getImageview(mediaEntity[0].getMediaURL());
			i2 = getImageview(mediaEntity[1].getMediaURL());

			i1.setPadding(0, 0, 5, 0);

			setListeners(i1, 0, array);
			setListeners(i2, 1, array);

			lyt1.addView(i1);
			lyt2.addView(i2);

			lyt2.setVisibility(View.VISIBLE);
		} else if (count == 3) {
			i1 = getImageview(mediaEntity[0].getMediaURL());
			i2 = getImageview(mediaEntity[1].getMediaURL());
			i3 = getImageview(mediaEntity[2].getMediaURL());

			// Right and bottom padding of 5 pixels leaves gaps between neighbouring images; the
			// right-most and bottom-most image gets none.
			i1.setPadding(0, 0, 5, 5);
			i2.setPadding(0, 0, 5, 0);

			setListeners(i1, 0, array);
			setListeners(i2, 1, array);
			setListeners(i3, 2, array);

			lyt1.addView(i1);
			lyt1.addView(i2);
			lyt2.addView(i3);

			lyt2.setVisibility(View.VISIBLE);
		} else {
			// Any count of four or more lands here and shows only indexes 0 to 3; with five
			// entities the tagged array still lists all five.
			i1 = getImageview(mediaEntity[0].getMediaURL());
			i2 = getImageview(mediaEntity[1].getMediaURL());
			i3 = getImageview(mediaEntity[2].getMediaURL());
			i4 = getImageview(mediaEntity[3].getMediaURL());

			i1.setPadding(0, 0, 5, 5);
			i2.setPadding(0, 0, 5, 0);
			i3.setPadding(0, 0, 0, 5);

			setListeners(i1, 0, array);
			setListeners(i2, 1, array);
			setListeners(i3, 2, array);
			setListeners(i4, 3, array);

			lyt1.addView(i1);
			lyt1.addView(i2);
			lyt2.addView(i3);
			lyt2.addView(i4);

			lyt2.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Builds one centre-cropped image that fills its weighted share of the layout and shows the
	 * placeholder drawable while loading or on error. The image is loaded through the
	 * application-wide image loader.
	 */
	private NetworkImageView getImageview(String imageUrl) {
		img = new NetworkImageView(context);
		img.setScaleType(ImageView.ScaleType.CENTER_CROP);
		img.setLayoutParams(param);
		img.setDefaultImageResId(R.drawable.social_feed_default_back);
		img.setErrorImageResId(R.drawable.social_feed_default_back);
		img.setImageUrl(imageUrl, EventEdgeApplication.mImageLoader);
		return img;
	}

	/**
	 * Both values are stored as keyed tags so they can sit on the same view; the array is stored
	 * as its string form.
	 */
	private void setListeners(NetworkImageView imageView, int pos, JSONArray array) {

		imageView.setTag(R.id.key_tag_position, pos);
		imageView.setTag(R.id.key_tag_array, array.toString());
		imageView.setOnClickListener(imageClickListener);
	}

	static class ViewHolder {
		NetworkImageView	userImage;
		TextView			username, userHandle, tweet_time, tweet_text;
		LinearLayout		lytMedia;
	}

}
