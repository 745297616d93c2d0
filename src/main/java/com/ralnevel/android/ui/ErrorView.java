/*
 * Makes an empty-state view: it inflates blank_view and fills its text and image from the
 * constructor arguments. The value -1 in message and drawableId means not given. A string resource
 * wins over a plain message. An empty message leaves the layout's own text. Each constructor sets
 * the fields before calling init, because init reads them only once.
 */
package com.ralnevel.android.ui;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnevel.android.eventedge.world_food2017.R;

public class ErrorView extends LinearLayout {
    private int message = -1;
    private int drawableId = -1;
    /**
     * Used only when no string resource was given.
     */
    private String emptyMessage = null;

    public ErrorView(Context context, int emptyStringResource, int emptyDrawable) {
        super(context);
        this.message = emptyStringResource;
        this.drawableId = emptyDrawable;
        init(context);
    }

    public ErrorView(Context context, String emptyMessage, int emptyDrawable) {
        super(context);
        this.emptyMessage = emptyMessage;
        this.drawableId = emptyDrawable;
        init(context);
    }

    /**
     * The XML and one-argument constructors set no fields, so the layout is shown as inflated.
     */
    public ErrorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ErrorView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        View v = LayoutInflater.from(context).inflate(R.layout.blank_view, this);
        // The string-message constructor leaves message at -1, which lets its text through to the
        // next branch.
        if (message != -1) {
            TextView textView = (TextView) v.findViewById(R.id.txt_err);
            textView.setText(message);
        } else if (!TextUtils.isEmpty(emptyMessage)) {
            TextView textView = (TextView) v.findViewById(R.id.txt_err);
            textView.setText(emptyMessage);
        }
        // Without a drawable id, the layout's own image stays.
        if (drawableId != -1) {
            ImageView iv = (ImageView) v.findViewById(R.id.img_blank);
            iv.setImageResource(drawableId);
        }
    }
}
