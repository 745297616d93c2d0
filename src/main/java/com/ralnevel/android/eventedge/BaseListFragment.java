/*
 * Adds the blank_view layout beside the list as its empty view and fills in its text and image on
 * each call.
 */
package com.ralnevel.android.eventedge;

import android.content.Context;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnevel.android.eventedge.world_food2017.R;

/**
 * A ListFragment that shows, when its list is empty, the blank_view layout with a text and an
 * image.
 */
public class BaseListFragment extends ListFragment {

	private View emptyView;

	public void setEmptyViewToListFragment(Context context, String text, int drawable) {
		ListView list = getListView();
		// A new view is made when the fragment's view was recreated, since the kept one then sits
		// in the old container; getListView needs the content view to exist, so call this after
		// the view is created.
		if (emptyView == null || emptyView.getParent() != list.getParent()) {
			ViewGroup container = (ViewGroup) list.getParent();
			emptyView = LayoutInflater.from(context).inflate(R.layout.blank_view, container, false);
			emptyView.setVisibility(View.GONE);
			container.addView(emptyView);
			list.setEmptyView(emptyView);
		}
		((TextView) emptyView.findViewById(R.id.txt_err)).setText(text);
		((ImageView) emptyView.findViewById(R.id.img_blank)).setImageResource(drawable);
	}
}
