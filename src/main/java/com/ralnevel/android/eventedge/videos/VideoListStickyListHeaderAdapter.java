/*
 * Binds a video cursor to a sticky-header list: each row shows a thumbnail, a title and an "added
 * on" date read from fixed column indices, and rows are grouped under headers. The owner sets
 * groupBy, the column index whose value drives grouping, and sortBy, which chooses between
 * category headers showing text and plain divider headers keyed by first character. getView,
 * getHeaderView and getHeaderId each move the shared cursor to the requested position before
 * reading from it. changeCursor swaps in new data and refreshes the list.
 */
package com.ralnevel.android.eventedge.videos;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.volley.ui.NetworkImageView;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.schedule.ScheduleDateUtil;
import com.ralnevel.android.eventedge.world_food2017.R;
import com.ralnevel.android.ui.CustomTextView;

import java.text.ParseException;
import java.util.Date;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class VideoListStickyListHeaderAdapter extends BaseAdapter implements StickyListHeadersAdapter {

    /**
     * Caches a header's text and divider views in the tag of a recycled header view.
     */
    class HeaderViewHolder {
        TextView textHeader;
        View divider;
    }

    /**
     * Caches a row's date, thumbnail and title views so recycled rows skip the findViewById
     * lookups.
     */
    class ViewHolder {
        CustomTextView created;
        NetworkImageView video_screen;
        CustomTextView video_title;
    }

    private Context context;
    /**
     * Base that is put in front of each row's image column value to form the thumbnail address.
     */
    private String imageUrl;
    private Cursor cursor;
    private LayoutInflater inflater;
    /**
     * A column index, not a column name; getHeaderView and getHeaderId pass it straight to
     * cursor.getString.
     */
    private int groupBy;
    /**
     * Compared only with VideoListFragment.BY_CATEGORY; any other value gives divider headers.
     */
    private int sortBy;

    public VideoListStickyListHeaderAdapter(Context ctx, Cursor c,
                                            String imageUrl) {
        this.imageUrl = imageUrl;
        cursor = c;
        context = ctx;
        inflater = LayoutInflater.from(ctx);
    }

    public void setGroupBy(int groupBy)
    {
        this.groupBy = groupBy;
    }

    public void setSortBy(int sortBy)
    {
        this.sortBy = sortBy;
    }

    @Override
    public int getCount() {
        // moveToFirst fails on an empty cursor, so both an empty and a null cursor report zero
        // rows.
        if (cursor != null && cursor.moveToFirst())
            return cursor.getCount();
        else
            return 0;

    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself rather than row data, so callers get an Integer.
        return position;
    }

    @Override
    public long getItemId(int position) {
        // The id comes from the "_id" column; a null cursor or an unreachable position yields 0.
        if (cursor != null && cursor.moveToPosition(position))
            return cursor.getLong(cursor.getColumnIndex("_id"));
        else
            return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A fresh holder is made on every call but is replaced by the tagged one when a view is
        // recycled.
        ViewHolder holder = new ViewHolder();

        cursor.moveToPosition(position);
        // Setting Image/Text into page

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.video_listitem, null);

            holder.video_screen = (NetworkImageView) convertView
                    .findViewById(R.id.iv_screen);
            holder.video_title = (CustomTextView) convertView
                    .findViewById(R.id.txt_title);
            holder.created = (CustomTextView) convertView
                    .findViewById(R.id.txt_date);

            holder.video_screen
                    .setDefaultImageResId(R.drawable.video_default_small);
            convertView.setTag(holder);
        } else
            holder = (ViewHolder) convertView.getTag();

        String image = cursor.getString(VideoListFragment.COLUMN_IMAGE);
        // With a base of "/thumbs/" and an image value of "a.jpg" the request goes to
        // "/thumbs/a.jpg"; an empty value passes null instead of the base alone.
        if (!TextUtils.isEmpty(image)) {
            holder.video_screen.setImageUrl(imageUrl + image,
                    EventEdgeApplication.mImageLoader);
            holder.video_screen
                    .setDefaultImageResId(R.drawable.video_default_small);

        } else {
            holder.video_screen.setImageUrl(null,
                    EventEdgeApplication.mImageLoader);
        }


        String title = cursor.getString(VideoListFragment.COLUMN_TITLE);
        if (!TextUtils.isEmpty(title)) {
            holder.video_title.setVisibility(View.VISIBLE);
            holder.video_title.setText(title);
        } else {
            // GONE rather than INVISIBLE, so rows without a title collapse that line.
            holder.video_title.setVisibility(View.GONE);
        }


        String created = cursor.getString(VideoListFragment.COLUMN_CREATED);
        if (created != null) {

            // If the stored text cannot be parsed, the stack trace is printed and the raw database
            // string is shown after the prefix.
            try {
                Date date = ScheduleDateUtil.getDBDate(created);
                created = ScheduleDateUtil.getDisplayDate(date);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            holder.created.setVisibility(View.VISIBLE);
            holder.created.setText(context.getString(R.string.addedon) + created);
        } else {
            holder.created.setVisibility(View.GONE);
        }

        return convertView;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {

        HeaderViewHolder holder = new HeaderViewHolder();

        cursor.moveToPosition(position);

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.header_materials, null);
            holder.textHeader = (TextView) convertView
                    .findViewById(R.id.textHeader);
            holder.divider = convertView.findViewById(R.id.divider);

            // Styling is applied only when a header is first inflated; recycled headers keep it.
            // An alpha of 200 out of 255 leaves the background partly see-through.
            holder.textHeader.setBackgroundColor(EventEdgeApplication.graphicsVO.getBottom_gradient_color());
            holder.textHeader.setTextColor(Color.WHITE);
            holder.textHeader.getBackground().setAlpha(200);
            convertView.setTag(holder);
        } else
            holder = (HeaderViewHolder) convertView.getTag();

        // In category mode the header shows the group text and hides the divider; otherwise only
        // the divider shows.
        if (sortBy == VideoListFragment.BY_CATEGORY) {
            holder.divider.setVisibility(View.GONE);
            holder.textHeader.setVisibility(View.VISIBLE);
            String groupby = cursor.getString(groupBy);

            if (!TextUtils.isEmpty(groupby))
            {
                // The stored value "ZZ!@" is displayed as "Other"; any other non-empty value is
                // shown as is, and an empty or null value clears the text.
                if(groupby.equals("ZZ!@"))
                {
                    holder.textHeader.setText("Other");
                }
                else
                {
                    holder.textHeader.setText(cursor.getString(groupBy));
                }
            }

            else
                holder.textHeader.setText("");
        } else {
            holder.divider.setVisibility(View.VISIBLE);
            holder.textHeader.setVisibility(View.GONE);
        }
        return convertView;
    }

    @Override
    public long getHeaderId(int position) {
        cursor.moveToPosition(position);

            // Adjacent rows with the same id share one header. In category mode the id is the
            // group string's hash, so all rows with "Dessert" share one header; otherwise it is
            // the first character, so "Apple" and "Avocado" both get 65 ('A').
            return sortBy == VideoListFragment.BY_CATEGORY ? cursor.getString(groupBy).hashCode() :
                    cursor.getString(groupBy).charAt(0);
    }

    public Cursor getCursor() {
        return cursor;
    }

    public void changeCursor(Cursor newCursor) {
        // notifyDataSetChanged makes the list ask for the count and the views again, now against
        // the new cursor.
        cursor = newCursor;
        notifyDataSetChanged();
    }


}
