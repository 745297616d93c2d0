package com.ralnevel.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralnevel.android.eventedge.world_food2017.R;

/**
 * A ListView that pages: while it has more items, a loading footer shows at its end, and when the
 * user reaches the end it asks its Pagingable for the next page, once, until setHasMoreItems or
 * showRetryView answers. The retry footer (after a failed page) asks again when tapped.
 */
public class PageListView extends ListView {

	/** Asked for the next page when the end of the list is reached. */
	public interface Pagingable {
		void onLoadMoreItems();
	}

	private Pagingable pagingableListener;
	private OnClickListener retryListener;
	private OnScrollListener onScrollListener;
	private boolean hasMoreItems;
	private boolean isLoading;

	private FrameLayout footer;
	private ProgressBar loadingView;
	private TextView retryView;

	public PageListView(Context context) {
		super(context);
		init();
	}

	public PageListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public PageListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		footer = new FrameLayout(getContext());
		footer.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		int pad = (int) (8 * getResources().getDisplayMetrics().density);
		footer.setPadding(pad, pad, pad, pad);

		loadingView = new ProgressBar(getContext());
		footer.addView(loadingView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

		retryView = new TextView(getContext());
		retryView.setText(R.string.tap_to_retry);
		retryView.setGravity(Gravity.CENTER);
		retryView.setPadding(pad, pad, pad, pad);
		retryView.setVisibility(View.GONE);
		retryView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				retryView.setVisibility(View.GONE);
				loadingView.setVisibility(View.VISIBLE);
				if (retryListener != null) {
					retryListener.onClick(v);
				}
				if (hasMoreItems) {
					loadMore();
				}
			}
		});
		footer.addView(retryView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

		super.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (onScrollListener != null) {
					onScrollListener.onScrollStateChanged(view, scrollState);
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				if (onScrollListener != null) {
					onScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
				}
				// The footer counts as an item, so the end is reached once it comes into view.
				if (hasMoreItems && !isLoading && retryView.getVisibility() != View.VISIBLE && visibleItemCount > 0 && totalItemCount > getHeaderViewsCount() + 1
						&& firstVisibleItem + visibleItemCount >= totalItemCount) {
					loadMore();
				}
			}
		});
	}

	private void loadMore() {
		if (pagingableListener != null) {
			isLoading = true;
			pagingableListener.onLoadMoreItems();
		}
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// The footer is added before the adapter so that it is kept on every API level; it is
		// shown only while there are more items.
		if (getFooterViewsCount() == 0) {
			addFooterView(footer, null, false);
		}
		super.setAdapter(adapter);
		footer.setVisibility(hasMoreItems ? View.VISIBLE : View.GONE);
	}

	@Override
	public void setOnScrollListener(OnScrollListener listener) {
		onScrollListener = listener;
	}

	public void setPagingableListener(Pagingable pagingableListener) {
		this.pagingableListener = pagingableListener;
	}

	public void setRetryListener(OnClickListener retryListener) {
		this.retryListener = retryListener;
	}

	public boolean isLoading() {
		return isLoading;
	}

	/**
	 * Ends the page load: with more items the loading footer stays and the next end of list asks
	 * again; without, the footer goes.
	 */
	public void setHasMoreItems(boolean hasMoreItems) {
		this.hasMoreItems = hasMoreItems;
		isLoading = false;
		retryView.setVisibility(View.GONE);
		loadingView.setVisibility(View.VISIBLE);
		footer.setVisibility(hasMoreItems ? View.VISIBLE : View.GONE);
	}

	/** The page failed: the footer offers a retry instead of loading. */
	public void showRetryView() {
		isLoading = false;
		footer.setVisibility(View.VISIBLE);
		loadingView.setVisibility(View.GONE);
		retryView.setVisibility(View.VISIBLE);
	}
}
