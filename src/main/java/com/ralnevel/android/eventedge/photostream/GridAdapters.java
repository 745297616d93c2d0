/*
 * Binds a JSON array of photo objects to grid cells, each showing a thumbnail loaded from the base
 * URL plus the photo's "image" field. Cells are sized to a third of the screen width. In type 1
 * each cell shows a cancel icon that hands the photo's "photo_id" to
 * AllPhotosFragment.removePhoto. The fragment replaces and edits the list in place through getList
 * and setList.
 */
package com.ralnevel.android.eventedge.photostream;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.eventedge.world_food2017.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class GridAdapters extends BaseAdapter{

	private LayoutInflater inflater;
	/**
	 * getList returns this same object, and AllPhotosFragment edits it in place after the detail
	 * screen returns.
	 */
	private JSONArray list;
	private String image;
	private String imageUrl;
	private Drawable placeHolder;
	/**
	 * Screen width in pixels, read once at construction. Each thumbnail's height is width / 3, so
	 * a 1080-pixel-wide screen gives 360.
	 */
	private int width;
	private int type;
	private AllPhotosFragment callback;
	public GridAdapters(Context context,JSONArray list,int type,AllPhotosFragment callback) {
		this.callback = callback;
		this.list = list;
		this.type = type;
		inflater = LayoutInflater.from(context);
		// Prefix for thumbnails; each photo's "image" value is appended to it.
		imageUrl = UrlUtil.EE_BASE_URL + context.getString(R.string.url_photostream_thumbs);
		placeHolder = context.getResources().getDrawable(R.drawable.shape_flat_gray_light);
		DisplayMetrics displaymetrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) 
				context.getSystemService(Context.WINDOW_SERVICE); 
		wm.getDefaultDisplay().getMetrics(displaymetrics);
		width = displaymetrics.widthPixels;
	}

	public JSONArray getList() {
		return list;
	}

	/**
	 * Notifies the grid itself, so callers need not call notifyDataSetChanged again.
	 */
	public void setList(JSONArray list) {
		this.list = list;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return list.length();
	}

	@Override
	public Object getItem(int position) {
		return list.opt(position);
	}

	@Override
	public long getItemId(int position) {
		// Reads the numeric "photo_id", which is 0 when the field is missing or not a number.
		return ((JSONObject)list.opt(position)).optLong("photo_id");
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled cells reuse their ViewHolder from the tag instead of searching the layout
		// again.
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.photostream_grid_item, null);
			holder.imageView = (ImageView) convertView.findViewById(R.id.imageView);
			holder.imgCancel = (ImageView) convertView.findViewById(R.id.imageCancel);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		holder.imageView.getLayoutParams().height = width/3;
		if(type == 1){
			holder.imgCancel.setVisibility(View.VISIBLE);
			// The position is written on every bind, so a recycled cell's cancel icon always
			// refers to the item it shows now.
			holder.imgCancel.setTag(position);
			holder.imgCancel.setOnClickListener(clickListener);
		}
		else{
			holder.imgCancel.setVisibility(View.GONE);
		}
		image = ((JSONObject)list.opt(position)).optString("image");
		// An empty "image" shows the placeholder directly. Otherwise the image loader fetches the
		// full URL and shows the placeholder until the image arrives.
		if(!TextUtils.isEmpty(image)){
			EventEdgeApplication.mImageLoader.get(new StringBuilder(imageUrl)
			.append(image).toString(), holder.imageView,placeHolder);
		}else{
			holder.imageView.setImageDrawable(placeHolder);
		}
		return convertView;
	}
	class ViewHolder{
		private ImageView imageView;
		private ImageView imgCancel;
	}
	
	private View.OnClickListener clickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// This is the position tag that getView sets on the cancel icon.
			int position = (Integer)v.getTag();
			callback.removePhoto(list.optJSONObject(position).optString("photo_id"));
		}
	};
}
