/*
 * Grid adapter that shows each FlickrBean's thumbnail in a square cell of the width given at
 * construction, loading images through FlickersInstagramActivity's static imageHandler. On devices
 * above API 10 each thumbnail URL plays the photo_load animation once, the first time its bitmap
 * is shown, until clearAnimation resets that record.
 */
package com.ralnevel.android.eventedge.flickrinsta;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.ralnevel.android.eventedge.flickr.FlickrBean;
import com.ralnevel.android.eventedge.world_food2017.R;
import com.ralnevel.android.remotebitmap.RemoteBitmapCallback;
import com.ralnevel.android.remotebitmap.RemoteBitmapDescriptor;

import java.util.ArrayList;

public class FlickrListAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private ArrayList<FlickrBean> list;
	private Context context;
	private RemoteBitmapDescriptor imageDescriptor;
	/**
	 * Cell side in pixels, used for both the width and the height of every cell.
	 */
	private int widhtImage = 0;
	// ANIM
	private ArrayList<Integer> animationDoneList = null;

	public FlickrListAdapter(Context context,RemoteBitmapCallback imageCallback,
			int width) {
		// ANIM
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
			animationDoneList = new ArrayList<Integer>();
		}

		inflater = LayoutInflater.from(context);
		imageDescriptor = new RemoteBitmapDescriptor(context, imageCallback,
				null, null, false, "");
		// Starts as an empty list so getCount returns 0 before setList is called.
		list = new ArrayList<FlickrBean>(1);
		widhtImage = width;
		this.context = context;
	}

	public void setList(ArrayList<FlickrBean> beans) {
		list = beans;
	}

	public RemoteBitmapDescriptor getImageDescriptor() {
		return imageDescriptor;
	}

	public int getCount() {
		return list.size();
	}

	public Object getItem(int position) {
		return list.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.flicker_list_item, null);
			convertView.setTag(holder);
			holder.image = (ImageView) convertView.findViewById(R.id.gal_image);
			// Square layout params are applied only when a cell is inflated; recycled cells keep
			// them.
			convertView.setLayoutParams(new AbsListView.LayoutParams(
					widhtImage, widhtImage));
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		String url = null;
		Bitmap image = null;
		// Any failure reading the URL leaves url null, so the cell is cleared and not loaded.
		try {
			url = list.get(position).getThumbimgUrl();
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (!TextUtils.isEmpty(url)) {
			image = FlickersInstagramActivity.imageHandler.getRemoteImage(url,
					imageDescriptor, 0);
			// ANIM
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1 && image != null) {
				// The key is the URL's hash, so two URLs with the same hash share one entry and
				// only the first of them animates.
				int key = url.hashCode();
				// The check runs only when a bitmap is returned, so a cell first drawn empty
				// animates later, when getView runs again with the loaded image.
				if (!animationDoneList.contains(key)) {
					animationDoneList.add(key);
					Animation anim = AnimationUtils.loadAnimation(context,
							R.anim.photo_load);
					holder.image.startAnimation(anim);
				}
			}
		}
		// A null image clears whatever bitmap a recycled cell was still showing.
		holder.image.setImageBitmap(image);

		return convertView;
	}

	// ANIM
	public void clearAnimation() {
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1 && animationDoneList != null) {
			animationDoneList.clear();
		}
	}

	private class ViewHolder {
		ImageView image;
	}
}
