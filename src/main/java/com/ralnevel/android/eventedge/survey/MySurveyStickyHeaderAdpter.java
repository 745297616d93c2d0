/*
 * Binds the rows of a survey Cursor to a sticky-header list through a plain BaseAdapter,
 * positioning the one shared cursor by hand in each call. Rows show a title, a subtitle and a
 * completed badge, reading the static column indexes that MySurveyListFragment sets when a load
 * finishes. Headers group consecutive rows by the text in the groupBy column. sortBy decides
 * whether the header shows that text or a schedule label. showHeader can hide every header at
 * once. The list fragment sets all three before calling changeCursor, which triggers a redraw.
 */
package com.ralnevel.android.eventedge.survey;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralnevel.android.eventedge.world_food2017.R;
import com.ralnevel.android.ui.CustomTextView;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class MySurveyStickyHeaderAdpter extends BaseAdapter implements StickyListHeadersAdapter {
    /**
     * Cursor object which contains the list of items
     */
    private Cursor cursor;
    private Context context;
    private LayoutInflater inflater;
    /**
     * A column index into the cursor, not a flag.
     */
    private int groupBy;
    private boolean showHeader;
    /**
     * Compared with SurveyDAO.SORT_BY_CATEGORY to choose how header text is worded.
     */
    private int sortBy;

    public MySurveyStickyHeaderAdpter(Context context, Cursor c, int sortBy) {
        this.cursor = c;
        this.sortBy = sortBy;
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    public void setShowHeader(boolean showHeader) {
        this.showHeader = showHeader;
    }

    public void setGroupBy(int groupBy) {
        this.groupBy = groupBy;
    }

    public void setSortBy(int sortBy) {
        this.sortBy = sortBy;
    }

    @Override
    public int getCount() {
        // Returns 0 for a null or empty cursor, because moveToFirst fails on an empty one. Every
        // other method repositions the cursor itself, so the move here does no harm.
        return cursor != null && cursor.moveToFirst() ? cursor.getCount() : 0;
    }

    public void changeCursor(Cursor c) {
        this.cursor = c;
        notifyDataSetChanged();
    }

    @Override
    public Object getItem(int position) {
        // The position itself stands in for the item; the row data is read from the cursor
        // instead.
        return position;
    }

    public Cursor getCursor() {
        return cursor;
    }

    @Override
    public long getItemId(int position) {
        if (cursor != null && cursor.moveToPosition(position)) {
            cursor.getLong(0);
        }
        return position;
    }

    /**
     * This is called only when getCount is above 0, so the cursor is non-null here. It relies on
     * the static column indexes matching the current cursor.
     */
    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder;
        // Moving cursor to current position
        cursor.moveToPosition(position);
        // Recycled rows reuse the ViewHolder stored in their tag, which skips repeated
        // findViewById calls.
        if (view == null) {

            holder = new ViewHolder();

            view = inflater.inflate(R.layout.survey_listitem, null);
            holder.title = (CustomTextView) view.findViewById(R.id.txt_title);
            holder.label2 = (CustomTextView) view.findViewById(R.id.txt_label2);
            holder.statOrCompleted = (CustomTextView) view.findViewById(R.id.iv_survey);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        // Setting the title
        String title = cursor.getString(MySurveyListFragment.INDEX_LABEL1);
        // Each label is hidden when its column is null or empty and shown again otherwise, because
        // a recycled row may have been hidden before.
        if (!TextUtils.isEmpty(title)) {
            holder.title.setVisibility(View.VISIBLE);
            holder.title.setText(title);
        } else
            holder.title.setVisibility(View.GONE);

        // Setting the label2
        String label2 = cursor.getString(MySurveyListFragment.INDEX_LABEL2);
        if (!TextUtils.isEmpty(label2)) {
            holder.label2.setVisibility(View.VISIBLE);
            holder.label2.setText(label2);
        } else
            holder.label2.setVisibility(View.GONE);

        // The completed badge shows only when the is_attended column equals 1. Any other value,
        // including a missing one, hides it.
        if (cursor.getInt(MySurveyListFragment.INDEX_START_COMPLETED) == 1) {
            holder.statOrCompleted.setText(R.string.indicator_completed);
            holder.statOrCompleted.setBackgroundColor(context.getResources().getColor(R.color.color_my_schedule));
            holder.statOrCompleted.setVisibility(View.VISIBLE);
        } else
            holder.statOrCompleted.setVisibility(View.GONE);
        return view;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        HeaderViewHolder holder;
        // Moving cursor to current position
        cursor.moveToPosition(position);
        if (convertView == null) {

            holder = new HeaderViewHolder();
            convertView = inflater.inflate(R.layout.header_speaker, null);
            holder.text = (TextView) convertView.findViewById(R.id.txtLabel);
            holder.relativeLayout1 = (RelativeLayout) convertView.findViewById(R.id.RelativeLayout1);
            holder.headerShadowTop = convertView.findViewById(R.id.headerShadowTop);
            holder.headerShadowDown = convertView.findViewById(R.id.headerShadowDown);

            convertView.setTag(holder);
        } else {
            holder = (HeaderViewHolder) convertView.getTag();
        }

        // In category sort, the header shows the group text, or "Other" when it is empty. In any
        // other sort, a group value of 1 gives the on-my-schedule header and anything else, for
        // example 0, gives the other-surveys header.
        if (sortBy == SurveyDAO.SORT_BY_CATEGORY) {
            String groupby = cursor.getString(groupBy);
            if (TextUtils.isEmpty(groupby)) {
                holder.text.setText("Other");
            } else
                holder.text.setText(groupby);
        } else {
            if (cursor.getInt(groupBy) == 1) { //On my schedule
                holder.text.setText(R.string.surveys_header_on_myschedule);
            } else {
                holder.text.setText(R.string.surveys_header_other_surveys);
            }
        }


        // If all group by value are 0 then hide the header
        if (!showHeader) {
            holder.relativeLayout1.setVisibility(View.GONE);
            holder.text.setVisibility(View.GONE);
            holder.headerShadowTop.setVisibility(View.GONE);
            holder.headerShadowDown.setVisibility(View.GONE);
        } else {
            holder.relativeLayout1.setVisibility(View.VISIBLE);
            holder.text.setVisibility(View.VISIBLE);
            holder.headerShadowTop.setVisibility(View.VISIBLE);
            holder.headerShadowDown.setVisibility(View.VISIBLE);
        }
        return convertView;
    }

    @Override
    public long getHeaderId(int position) {
        // Rows with equal group text get equal ids. For example, two consecutive "Dessert" rows
        // share one header, and every row with an empty group shares Integer.MAX_VALUE.
        cursor.moveToPosition(position);
        String group = cursor.getString(groupBy);
        return !TextUtils.isEmpty(group) ? group.hashCode() : Integer.MAX_VALUE;
    }

    class HeaderViewHolder {
        TextView text;
        RelativeLayout relativeLayout1;
        View headerShadowTop;
        View headerShadowDown;
    }

    class ViewHolder {
        CustomTextView title;
        CustomTextView statOrCompleted;
        CustomTextView label2;
    }
}
