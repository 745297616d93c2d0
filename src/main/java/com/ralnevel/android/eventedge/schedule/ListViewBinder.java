/*
 * Binds schedule cursor rows to their views for SimpleCursorAdapter, choosing the formatting by
 * view id: start and end times, track colour, secondary label, my-schedule marker, happening-now
 * icon and featured icon. It returns false for any other view so the adapter's default binding
 * applies. The location, on-schedule and start-time column indexes must be set through the setters
 * before binding, because those branches read those columns instead of the columnIndex they are
 * handed. isItAllPage and sortMode decide what the secondary label shows, and agendaId makes the
 * marker of one row animate once.
 */
package com.ralnevel.android.eventedge.schedule;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.world_food2017.R;

import java.text.ParseException;
import java.util.Date;

public class ListViewBinder implements SimpleCursorAdapter.ViewBinder {
    public int status;
    /**
     * Id of the row (cursor column 0) whose marker should animate on its next bind; -1 means none,
     * and the value is reset to -1 after one animation.
     */
    public int agendaId = -1;
    private int columnLocation;
    private int columnOnSchedule;
    private int columnStartTime;
    private int agendaTitleTopPadding;
    private boolean isItAllPage;
    private int sortMode;
    private Context context;
    public ListViewBinder(boolean isALl, int mysortMode, Context context) {
        super();
        isItAllPage = isALl;
        sortMode = mysortMode;
        this.context = context;
        // Top padding given to the title when the happening-now icon is hidden.
        this.agendaTitleTopPadding = (int) context.getResources().getDimension(R.dimen.schedule_title_padding_wihtout_happeningow);
    }

    public void setColumnLocation(int columnLocation) {
        this.columnLocation = columnLocation;
    }

    public void setColumnOnSchedule(int columnOnSchedule) {
        this.columnOnSchedule = columnOnSchedule;
    }

    public void setColumnStartTime(int columnStartTime) {
        this.columnStartTime = columnStartTime;
    }

    @Override
    public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
        // Returning true for a closed cursor keeps the adapter from binding the view with its own
        // default either.
        if (cursor.isClosed()) {
            return true;
        }
        // Converts the database timestamp to display time text in lower case.
        if (view.getId() == R.id.start_date) {
            String dateText = cursor.getString(columnIndex);
            // On a parse failure the text is cleared, so a recycled row does not keep its
            // previous time.
            try {
                Date date = ScheduleDateUtil.getDBDate(dateText);
                String datestr = ScheduleDateUtil.getTimeDate(date);
                ((TextView) view).setText(datestr.toLowerCase());

            } catch (Exception e) {
                e.printStackTrace();
                ((TextView) view).setText("");
            }
            return true;
        } else if (view.getId() == R.id.end_date) {
            String dateText = cursor.getString(columnIndex);
            try {
                Date date = ScheduleDateUtil.getDBDate(dateText);
                String datestr = ScheduleDateUtil.getTimeDate(date);
                ((TextView) view).setText(datestr.toLowerCase());

            } catch (Exception e) {
                e.printStackTrace();
                ((TextView) view).setText("");
            }
            return true;
        } else if (view.getId() == R.id.img_track) {

            try {
                // Colour text from the cursor; unparseable or null text falls back to grey.
                view.setBackgroundColor(Color.parseColor(cursor.getString(columnIndex)));

            } catch (Exception e) {
                view.setBackgroundColor(Color.parseColor("#999999"));

            }
            return true;
        } else if (view.getId() == R.id.txt_label2) {
            // On the all-sessions page the secondary label is blanked.
            if (isItAllPage) {
                ((TextView) view).setText("");
                return true;
            }
            // Sort mode 0 shows the location, otherwise the start date
            if (isItAllPage == false && sortMode == ScheduleActivity.BY_TIME) {
                String text = cursor.getString(columnLocation);
                ((TextView) view).setText(text);
                return true;
            } else {
                // If the timestamp doesn't parse, the raw database text is shown as it is.
                String dateText = cursor.getString(columnStartTime);
                String displayString = dateText;
                Date parsedTimeStamp;
                try {
                    parsedTimeStamp = ScheduleDateUtil.getDBDate(dateText);
                    displayString = ScheduleDateUtil.getDisplayDate(parsedTimeStamp);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                ((TextView) view).setText(displayString);
                return true;
            }

        } else if (view.getId() == R.id.img_mysc) {
            // When feature 2 is off, the marker is always hidden.
            if (CommonsDAO.hasFeature(2)) {
                if (cursor.getInt(columnOnSchedule) == 1) {
                    // Check if some one has just been inserted in the schedule.
                    if (agendaId == cursor.getInt(0)) {
                        Animation animation = AnimationUtils.loadAnimation(context, R.anim.scale_up);
                        view.startAnimation(animation);
                        agendaId = -1;
                    }
                    view.setVisibility(View.VISIBLE);
                } else {
                    // Check if some one has just been removed in the schedule.
                    if (agendaId == cursor.getInt(0)) {
                        Animation animation = AnimationUtils.loadAnimation(context, R.anim.scale_down);
                        view.startAnimation(animation);
                        agendaId = -1;
                    }
                    view.setVisibility(View.GONE);
                }
            } else {
                view.setVisibility(View.GONE);
            }
            return true;

        } else if (view.getId() == R.id.img_ishappening) {

            // Both branches set txt_label1's padding, so a recycled row never keeps the padding of
            // the row it last showed.
            if (cursor.getInt(columnIndex) == 1) {
                view.setVisibility(View.VISIBLE);
                ((ViewGroup) view.getParent()).findViewById(R.id.txt_label1).setPadding(0, 0, 0, 0);
            } else {
                view.setVisibility(View.GONE);
                ((ViewGroup) view.getParent()).findViewById(R.id.txt_label1).setPadding(0, agendaTitleTopPadding, 0, 0);
            }
            return true;

        } else if (view.getId() == R.id.img_featured) {
            // Only "Y" or "y" shows the featured icon.
            if (cursor.getString(columnIndex).equalsIgnoreCase("Y"))
                view.setVisibility(View.VISIBLE);
            else
                view.setVisibility(View.GONE);

            return true;
        }

        // False lets SimpleCursorAdapter apply its default binding to this view.
        return false;
    }
}
