/*
 * Adapter for the detail gallery: each item is an ImageView showing a photo's large image. The
 * image comes from FlickersActivity's static imageHandler, using this adapter's descriptor, whose
 * callback is the detail screen. setList must be called before the adapter is attached, because
 * getCount reads the list directly.
 */
package com.ralnevel.android.eventedge.flickr;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.ralnevel.android.eventedge.world_food2017.R;
import com.ralnevel.android.remotebitmap.RemoteBitmapCallback;
import com.ralnevel.android.remotebitmap.RemoteBitmapDescriptor;

import java.util.ArrayList;

public class FlickrGallaryAdapter extends BaseAdapter {
	LayoutInflater inflater;
	ArrayList<FlickrBean> list;
	RemoteBitmapDescriptor imageDescriptor;
	Context context;

	public FlickrGallaryAdapter(Context context,RemoteBitmapCallback callback) {
		inflater = LayoutInflater.from(context);
		this.context=context;
		// The descriptor carries the callback that the image handler uses when a download
		// finishes; here that callback is the detail activity, which then refreshes the gallery.
		imageDescriptor = new RemoteBitmapDescriptor(context, callback, null, null, false,"");
	}

	public RemoteBitmapDescriptor getImageDescriptor() {
		return imageDescriptor;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	public void setList(ArrayList<FlickrBean> list) {
		this.list = list;
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * inflate view
	 * 
	 * @param position
	 *            - position of item view
	 * @param view
	 *            - View to be inflated
	 * @param parent
	 *            - parent view
	 * @return view object
	 */
	public View getView(int position, View view, ViewGroup parent) {
		// A holder is kept in the tag of each inflated view, so a recycled view reuses its
		// ImageView without another findViewById.
		ViewHolder holder = new ViewHolder();
		if (view == null) {
			view = inflater.inflate(R.layout.flicker_gallary_item, null);
			view.setTag(holder);
			holder.image = (ImageView) view.findViewById(R.id.gal_image);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		// The result of getRemoteImage for the large URL is set directly. The detail screen's
		// onImageDownload triggers notifyDataSetChanged, and getView then runs again and asks for
		// the image once more.
		holder.image.setImageBitmap(FlickersActivity.imageHandler.getRemoteImage(
				list.get(position).getLargeimgUrl(), imageDescriptor, 0));
		return view;
	}

	private class ViewHolder {

		ImageView image;

	}

}
