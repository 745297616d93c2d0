/*
 * A loader that runs raw SQL on a background thread. A single query gives its own cursor, and
 * several queries are joined into one MergeCursor. deliverResult swaps in the new cursor and
 * closes the one it replaces. onStartLoading hands back the kept cursor and reloads when the
 * content changed, and insert writes a row and marks the content as changed so that a reload
 * follows.
 */
package com.ralnevel.android.sqlitecursorloader;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MergeCursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.v4.content.AsyncTaskLoader;

import java.util.ArrayList;

/**
 * Loads the result of raw SQL (one query, or several whose rows follow each other) in the
 * background and keeps the cursor until it is replaced or the loader is reset.
 */
public class SQLiteCursorLoader extends AsyncTaskLoader<Cursor> {

    private final SQLiteOpenHelper db;
    /**
     * queries and args are matched by index; the list constructor needs two lists of the same
     * size, or args.get(i) throws.
     */
    private final ArrayList<String> queries = new ArrayList<String>();
    private final ArrayList<String[]> args = new ArrayList<String[]>();
    private Cursor lastCursor;

    public SQLiteCursorLoader(Context context, SQLiteOpenHelper db, String rawQuery, String[] args) {
        super(context);
        this.db = db;
        this.queries.add(rawQuery);
        this.args.add(args);
    }

    public SQLiteCursorLoader(Context context, SQLiteOpenHelper db, ArrayList<String> rawQueries,
                              ArrayList<String[]> argsPerQuery) {
        super(context);
        this.db = db;
        this.queries.addAll(rawQueries);
        this.args.addAll(argsPerQuery);
    }

    @Override
    public Cursor loadInBackground() {
        Cursor cursor;
        if (queries.size() == 1) {
            cursor = db.getReadableDatabase().rawQuery(queries.get(0), args.get(0));
        } else {
            Cursor[] cursors = new Cursor[queries.size()];
            for (int i = 0; i < cursors.length; i++) {
                cursors[i] = db.getReadableDatabase().rawQuery(queries.get(i), args.get(i));
            }
            // The rows follow in query order: a 3-row query then a 2-row query gives 5 rows, with
            // positions 3 and 4 from the second query.
            cursor = new MergeCursor(cursors);
        }
        // Runs the query now, on this thread, instead of on first access.
        cursor.getCount();
        return cursor;
    }

    @Override
    public void deliverResult(Cursor cursor) {
        // Once the loader is reset nothing takes the result, so it is closed here.
        if (isReset()) {
            if (cursor != null) {
                cursor.close();
            }
            return;
        }
        Cursor old = lastCursor;
        // The cursor is kept even when the loader is stopped, so the next onStartLoading can
        // deliver it without a query.
        lastCursor = cursor;
        if (isStarted()) {
            super.deliverResult(cursor);
        }
        // The old cursor is closed only after the new one is delivered. The same cursor delivered
        // again from onStartLoading is not closed.
        if (old != null && old != cursor && !old.isClosed()) {
            old.close();
        }
    }

    @Override
    protected void onStartLoading() {
        if (lastCursor != null) {
            deliverResult(lastCursor);
        }
        // Reloads when the content changed while stopped, or when there is no cursor yet.
        if (takeContentChanged() || lastCursor == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        // A load canceled here has its cursor closed in onCanceled.
        cancelLoad();
    }

    @Override
    public void onCanceled(Cursor cursor) {
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

    @Override
    protected void onReset() {
        super.onReset();
        // Any running load is canceled before the kept cursor is closed.
        onStopLoading();
        if (lastCursor != null && !lastCursor.isClosed()) {
            lastCursor.close();
        }
        lastCursor = null;
    }

    /** Inserts the row and reloads. */
    public void insert(String table, String nullColumnHack, ContentValues values) {
        db.getWritableDatabase().insert(table, nullColumnHack, values);
        // While started this forces a reload; while stopped it only marks the change, which
        // onStartLoading picks up through takeContentChanged. The insert itself runs on the
        // calling thread.
        onContentChanged();
    }
}
