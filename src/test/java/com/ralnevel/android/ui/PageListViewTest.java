/*
 * Checks when PageListView calls its paging listener. A 40-row list fills a 480 by 800 activity,
 * is measured and laid out by hand after each selection change, and asked counts the calls. The
 * listener must fire once when the last row comes into view with more items expected, not again
 * while that page is pending, and not after setHasMoreItems(false).
 */
package com.ralnevel.android.ui;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;

import com.ralnevel.android.eventedge.HttpClientRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

@RunWith(HttpClientRunner.class)
@Config(application = android.app.Application.class)
public class PageListViewTest {

    @Test
    public void asksForTheNextPageOnceAtTheEndOfTheList() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PageListView list = new PageListView(activity);
        activity.setContentView(list, new FrameLayout.LayoutParams(480, 800));
        String[] rows = new String[40];
        for (int i = 0; i < rows.length; i++) rows[i] = "row " + i;
        // A one-element array, so the lambda can change the count.
        int[] asked = new int[1];
        list.setPagingableListener(() -> asked[0]++);
        list.setHasMoreItems(true);
        list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, rows));
        relayout(list);
        assertEquals(0, asked[0]);   // the first screen does not reach the end

        list.setSelection(rows.length - 1); // the last row: the footer comes into view
        relayout(list);
        assertEquals(1, asked[0]);
        list.setSelection(rows.length - 2);
        relayout(list);
        assertEquals(1, asked[0]);   // still loading: not asked again

        list.setHasMoreItems(false); // the last page came: the footer goes, nothing more is asked
        list.setSelection(rows.length - 1);
        relayout(list);
        assertEquals(1, asked[0]);
    }

    /**
     * Measures and lays out at exactly the 480 by 800 given to setContentView, so the shown rows
     * follow a new selection without waiting for a layout pass.
     */
    private static void relayout(PageListView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
    }
}
