package com.ralnevel.android.eventedge.flickrinsta;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.ralnevel.android.eventedge.flickr.FlickrBean;

import java.util.ArrayList;

/**
 * Pages of the photo wall's full-screen viewer: one FlickrInstaImageFragment per photo, showing
 * its large image. Keeps the live fragments so the activity can reach the current one.
 */
public class FlickrInstaPagerAdapter extends FragmentStatePagerAdapter {

	private final ArrayList<FlickrBean> list;
	private final SparseArray<FlickrInstaImageFragment> fragments = new SparseArray<FlickrInstaImageFragment>();
	private int count;

	public FlickrInstaPagerAdapter(FragmentManager fm, ArrayList<FlickrBean> list) {
		super(fm);
		this.list = list;
		this.count = list != null ? list.size() : 0;
	}

	/** Number of pages shown (at most the list's size). */
	public void setCount(int count) {
		this.count = list != null ? Math.min(count, list.size()) : 0;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return count;
	}

	@Override
	public Fragment getItem(int position) {
		return FlickrInstaImageFragment.newInstance(list.get(position).getLargeimgUrl());
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		Object item = super.instantiateItem(container, position);
		fragments.put(position, (FlickrInstaImageFragment) item);
		return item;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		fragments.remove(position);
		super.destroyItem(container, position, object);
	}

	/** The fragment of the page at position while it is alive, else null. */
	public FlickrInstaImageFragment getFragment(int position) {
		return fragments.get(position);
	}
}
