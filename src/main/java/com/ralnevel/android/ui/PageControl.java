/*
 * Draws a row of page-indicator dots, one image per page, with the current page shown as pagedown
 * and the rest as pageup. Tapping a dot reports its index to the listener. setTotalPages must run
 * before changePage or setPageTo, because both index into the array it creates.
 */
package com.ralnevel.android.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ralnevel.android.eventedge.world_food2017.R;

public class PageControl extends LinearLayout  {
	private Context context;
	private int coutButton;
	private OnPageChangeListener onPageChangeListener;
	private ImageView[] tabimg;
	public PageControl(Context context) {
		super(context);
		this.context=context;
		setOrientation(LinearLayout.HORIZONTAL);
		setGravity(Gravity.CENTER);
		setBackgroundColor(Color.BLACK);
	}
	/**
	 * The XML constructor skips the orientation, gravity and black background that the other
	 * constructor sets.
	 */
	public PageControl(Context context,AttributeSet attrs) {
		super(context,attrs);
		this.context=context;
	}
	public void setOnPageChangeListener(OnPageChangeListener onPageChangeListener) {
		this.onPageChangeListener = onPageChangeListener;
	}
	public void setTotalPages(int totalPages) {
		// A single page hides the control and creates no dots, so tabimg stays unset for the
		// index-based methods.
		if(totalPages == 1) {
			setVisibility(View.INVISIBLE);
		}else {
			coutButton = totalPages;
			LinearLayout dotsLayout = new LinearLayout(context);
			tabimg = new ImageView[coutButton];
			for(int i=0;i<coutButton;i++){
				tabimg[i] = new ImageView(context);
				tabimg[i].setImageResource(R.drawable.pageup);
				// The index is stored as an Integer tag and read back through toString and
				// parseInt. A listener must already be set when a dot is tapped.
				tabimg[i].setTag(i);
				tabimg[i].setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						int pageNo = Integer.parseInt(v.getTag().toString());
						onPageChangeListener.onPageChange(pageNo);
					}
				});
				tabimg[i].setPadding(7, 0, 7, 0);
				dotsLayout.addView(tabimg[i]);
			}
			addView(dotsLayout);
		}
	}
	public void changePage(int oldPage,int newPage) {
		tabimg[oldPage].setImageResource(R.drawable.pageup);
		tabimg[newPage].setImageResource(R.drawable.pagedown);
	}
	public void setPageTo(int newPage) {
		try {
			// An out-of-range newPage throws at the last line and the catch swallows it, leaving
			// every dot reset to pageup.
			for(int i=0;i<coutButton;i++) {
				if(i != newPage) {
					tabimg[i].setImageResource(R.drawable.pageup);
				}
			}
			tabimg[newPage].setImageResource(R.drawable.pagedown);
		}catch(Exception e){}
	}

}
