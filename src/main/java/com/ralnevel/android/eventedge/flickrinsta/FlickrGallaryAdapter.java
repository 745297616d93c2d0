/*
 * List adapter with one ImageView row per FlickrBean, filled with the bean's large image through
 * FlickersInstagramActivity's static imageHandler and this adapter's descriptor. list starts null,
 * so setList must be called before the adapter is attached.
 */
package com.ralnevel.android.eventedge.flickrinsta;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.ralnevel.android.eventedge.flickr.FlickrBean;
import com.ralnevel.android.eventedge.world_food2017.R;
import com.ralnevel.android.remotebitmap.RemoteBitmapCallback;
import com.ralnevel.android.remotebitmap.RemoteBitmapDescriptor;

import java.util.ArrayList;

public class FlickrGallaryAdapter extends BaseAdapter {
	
	ArrayList<FlickrBean> list;
	LayoutInflater inflater;
	Context context;
	RemoteBitmapDescriptor imageDescriptor;
	
	public FlickrGallaryAdapter(Context context , RemoteBitmapCallback imageCallback) {
		inflater = LayoutInflater.from(context);
		this.context = context;
		// One descriptor is built from the caller's callback and passed with every getRemoteImage
		// request made by this adapter.
		imageDescriptor = new RemoteBitmapDescriptor(context,imageCallback, null,null,false, "");
	}
	
	public RemoteBitmapDescriptor getImageDescriptor() {
		return imageDescriptor;
	}
	
	public int getCount() {
		return list.size();
	}
	
	public void setList(ArrayList<FlickrBean> beans){
		list = beans;
	}

	public Object getItem(int position) {
		return list.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		// A fresh holder is made on each call; for a recycled view it is replaced by the holder
		// stored in the view's tag.
		ViewHolder holder = new ViewHolder();
		if(convertView == null){
			convertView = inflater.inflate(R.layout.flicker_gallary_item, null);
			convertView.setTag(holder);
			holder.image = (ImageView) convertView.findViewById(R.id.gal_image);
		}else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Each row is filled from the bean at its position, so a recycled row always gets the
		// image for its new position.
		holder.image.setImageBitmap(FlickersInstagramActivity.imageHandler.getRemoteImage(list.get(position).getLargeimgUrl(), imageDescriptor, 0));
		return convertView;
	}
	
	private class ViewHolder {
		ImageView image;
	}
}
