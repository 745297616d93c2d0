/*
 * Provides an error panel with a message, an image and a retry button. The show methods fill it
 * and make it visible, and hideError removes it. Both constructors inflate the same layout into
 * this view, so the child references exist before any show call.
 */
package com.ralnevel.android.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnevel.android.eventedge.util.GraphicsUtil;
import com.ralnevel.android.eventedge.world_food2017.R;

public class RetryErrorView extends LinearLayout {
	private View btnRetry;
	private TextView txtError;
	private ImageView imgView;

	public RetryErrorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public RetryErrorView(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {
		// Passing this as root attaches the layout's children directly under this LinearLayout.
		View v = LayoutInflater.from(context).inflate(R.layout.retry_error_view, this);
		btnRetry = v.findViewById(R.id.btnRetry);
		txtError = (TextView) v.findViewById(R.id.txtError);
		imgView = (ImageView) v.findViewById(R.id.img_blank);
		// Gives the retry button a pressed-state selector in this translucent colour.
		GraphicsUtil.setSelector(btnRetry, Color.parseColor("#AAEFEFEF"));
	}

	public void showOfflineError() {
		txtError.setText(R.string.err_msg_no_internet);
		imgView.setImageResource(R.drawable.ic_offline);
		setVisibility(View.VISIBLE);
	}

	public void hideError() {
		// GONE rather than INVISIBLE, so the hidden panel takes no layout space.
		setVisibility(View.GONE);
	}

	/**
	 * msg here is the text itself. The int overload below takes a string resource id.
	 */
	public void showError(int drawableId, String msg) {
		txtError.setText(msg);
		imgView.setImageResource(drawableId);
		setVisibility(View.VISIBLE);
	}

	public void showError(int drawableId, int msgRes) {
		txtError.setText(msgRes);
		imgView.setImageResource(drawableId);
		setVisibility(View.VISIBLE);
	}

	/**
	 * The listener goes on the inner retry button, so taps elsewhere on the panel do nothing.
	 */
	public void setOnRetryListener(OnClickListener clickListener) {
		btnRetry.setOnClickListener(clickListener);
	}
}
