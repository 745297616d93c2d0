/*
 * Reads the current event's videos from the local database. getVideoList builds the list query for
 * a cursor loader from a grouping by title, date or category plus an optional title search. The
 * other methods run fixed queries directly and close their cursor before returning. The direct
 * list reads share getVideos, which maps the five VIDEO_COLUMNS by index into VideosVO objects.
 * Most queries are scoped by EventEdgeApplication.EVENT_ID, while single-video and part lookups go
 * by video id alone.
 */
package com.ralnevel.android.eventedge.videos;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.sqlitecursorloader.SQLiteCursorLoader;
import com.ralnevel.android.storage.DatabaseUtil;

import java.util.ArrayList;

/**
 * Videos of the current event (event_video_masters), their playable parts (event_video_parts) and
 * their links to records of other modules (event_video_connection).
 */
public class VideosDAO {

    /**
     * Videos without an active category are grouped under this marker, which sorts last and which
     * the list adapter shows as "Other".
     */
    public static final String EMPTY_CATEGORY = "ZZ!@";

    /**
     * getVideos reads these columns by index, so GET_FEATURED_VIDEOS, GET_VIDEO and
     * GET_VIDEOS_FOR_MODULE must all select them in this order.
     */
    private static final String VIDEO_COLUMNS = "video_id, video_title, video_description, created, video_screen";

    /**
     * DISTINCT merges rows that the category joins repeat with the same group_by. Under category
     * grouping, a video linked to two categories still appears once under each.
     */
    private static final String GET_VIDEO_LIST1 = "SELECT DISTINCT video_id AS _id, video_title, created, video_screen, ";
    /** First letter of the trimmed title, e.g. " apple" gives "A". */
    private static final String GROUP_BY_TITLE = " upper(substr(TRIM(video_title),1,1)) AS group_by ";
    /**
     * A null created date is grouped under a single space.
     */
    private static final String GROUP_BY_CREATED = " IFNULL(created, ' ') AS group_by ";
    private static final String GROUP_BY_CATEGORY = " IFNULL(category_name, '" + EMPTY_CATEGORY + "') AS group_by ";
    /**
     * The LEFT JOINs keep videos with no category link or only an inactive category; for those
     * rows category_name is null, and GROUP_BY_CATEGORY substitutes EMPTY_CATEGORY. Connection
     * rows with a null status still match, because IS NOT 'I' is true for null.
     */
    private static final String GET_VIDEO_LIST2 = " FROM event_video_masters "
            + "LEFT JOIN event_other_category_connection ON event_other_category_connection.fk_feature_id = event_video_masters.fk_feature_id "
            + "AND row_id = video_id AND event_other_category_connection.status IS NOT 'I' "
            + "LEFT JOIN event_other_categories ON fk_other_category_id = other_category_id AND event_other_categories.status = 'A' "
            + "WHERE event_video_masters.fk_event_id = ? AND event_video_masters.fk_feature_id = ? AND event_video_masters.status = 'A' ";
    private static final String FOR_SEARCH = " AND video_title LIKE ? ";
    private static final String ORDER_BY_TITLE = " ORDER BY group_by, video_title COLLATE NOCASE";
    /**
     * Date order puts the newest first, with titles breaking ties case-insensitively.
     */
    private static final String ORDER_BY_CREATED = " ORDER BY created DESC, video_title COLLATE NOCASE";
    private static final String ORDER_BY_CATEGORY = " ORDER BY group_by COLLATE NOCASE, video_title COLLATE NOCASE";

    private static final String GET_FEATURED_VIDEOS = "SELECT " + VIDEO_COLUMNS + " FROM event_video_masters "
            + "WHERE fk_event_id = ? AND fk_feature_id = ? AND status = 'A' AND featured = 'Y' ORDER BY created DESC";
    private static final String GET_VIDEO = "SELECT " + VIDEO_COLUMNS + " FROM event_video_masters WHERE video_id = ?";
    private static final String GET_PARTS = "SELECT part_name, video_url FROM event_video_parts "
            + "WHERE fk_video_id = ? AND status = 'A' ORDER BY sort_order, video_part_id";
    private static final String GET_VIDEOS_FOR_MODULE = "SELECT DISTINCT " + VIDEO_COLUMNS + " FROM event_video_connection "
            + "JOIN event_video_masters ON fk_video_id = video_id "
            + "WHERE event_video_masters.fk_event_id = ? AND row_id = ? AND event_video_connection.fk_feature_id = ? "
            + "AND event_video_masters.status = 'A' ORDER BY video_title COLLATE NOCASE";
    private static final String COUNT_VIDEOS_FOR_MODULE = "SELECT COUNT(video_id) FROM event_video_connection "
            + "JOIN event_video_masters ON fk_video_id = video_id "
            + "WHERE event_video_masters.fk_event_id = ? AND row_id = ? AND event_video_connection.fk_feature_id = ? "
            + "AND event_video_masters.status = 'A'";

    /**
     * Loader of the video list with the columns _id, video_title, created, video_screen and
     * group_by. The bundle gives "sortFlag" (0 title, 1 date added, 2 category), "searchtext" (part
     * of the title) and "extra_feature_id" (6 when absent).
     */
    public static SQLiteCursorLoader getVideoList(Context context, Bundle bundle) {
        int sortFlag = bundle.getInt("sortFlag", VideoListFragment.BY_TITLE);
        String search = bundle.getString("searchtext");
        String featureId = String.valueOf(bundle.getInt("extra_feature_id", 6));

        StringBuilder sql = new StringBuilder(GET_VIDEO_LIST1);
        if (sortFlag == VideoListFragment.BY_CATEGORY) {
            sql.append(GROUP_BY_CATEGORY);
        } else if (sortFlag == VideoListFragment.BY_CREATED) {
            sql.append(GROUP_BY_CREATED);
        } else {
            // Any sortFlag other than category or date, including the default, groups by the
            // title's initial.
            sql.append(GROUP_BY_TITLE);
        }
        // The WHERE clause comes after the grouping column and before the optional search and
        // ORDER BY. The bind arguments must follow the placeholders in that order: event id,
        // feature id, then the search pattern.
        sql.append(GET_VIDEO_LIST2);

        String[] args;
        // A blank or whitespace-only search adds no filter. Otherwise the trimmed text is wrapped
        // in % so it matches anywhere in the title; for example, " cat " becomes "%cat%".
        if (search != null && search.trim().length() > 0) {
            sql.append(FOR_SEARCH);
            args = new String[]{EventEdgeApplication.EVENT_ID, featureId, "%" + search.trim() + "%"};
        } else {
            args = new String[]{EventEdgeApplication.EVENT_ID, featureId};
        }

        if (sortFlag == VideoListFragment.BY_CATEGORY) {
            sql.append(ORDER_BY_CATEGORY);
        } else if (sortFlag == VideoListFragment.BY_CREATED) {
            sql.append(ORDER_BY_CREATED);
        } else {
            sql.append(ORDER_BY_TITLE);
        }
        return new SQLiteCursorLoader(context, DatabaseUtil.getmOpenHelper(), sql.toString(), args);
    }

    /**
     * Featured videos of the feature, newest first. Never null.
     */
    public static ArrayList<VideosVO> getFeaturedVideoList(int featureId) {
        return getVideos(GET_FEATURED_VIDEOS, new String[]{EventEdgeApplication.EVENT_ID, String.valueOf(featureId)});
    }

    /**
     * Videos linked to one record (rowId) of another module (featureId). Never null.
     */
    public static ArrayList<VideosVO> getVideoListForModule(long rowId, int featureId) {
        return getVideos(GET_VIDEOS_FOR_MODULE,
                new String[]{EventEdgeApplication.EVENT_ID, String.valueOf(rowId), String.valueOf(featureId)});
    }

    public static boolean isVideoAvailableForModule(long rowId, int featureId) {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
            cursor = db.rawQuery(COUNT_VIDEOS_FOR_MODULE,
                    new String[]{EventEdgeApplication.EVENT_ID, String.valueOf(rowId), String.valueOf(featureId)});
            // An empty cursor or a count of zero gives false, and a caught query failure also
            // falls through to false.
            return cursor.moveToFirst() && cursor.getInt(0) > 0;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, cursor);
        }
        return false;
    }

    /**
     * Returns null when the video does not exist or the query fails.
     */
    public static VideosVO getVideoVO(long videoId) {
        ArrayList<VideosVO> list = getVideos(GET_VIDEO, new String[]{String.valueOf(videoId)});
        // GET_VIDEO has no event or status condition, so any stored video id is returned whatever
        // its status or event.
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * The playable parts of a video in their order. Never null; empty when there are none.
     */
    public static ArrayList<VideoPartVO> getParts(long videoId) {
        ArrayList<VideoPartVO> parts = new ArrayList<VideoPartVO>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
            cursor = db.rawQuery(GET_PARTS, new String[]{String.valueOf(videoId)});
            while (cursor.moveToNext()) {
                parts.add(new VideoPartVO(cursor.getString(0), cursor.getString(1)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, cursor);
        }
        return parts;
    }

    /**
     * On an exception, the result holds whatever rows were read before it rather than nothing.
     */
    private static ArrayList<VideosVO> getVideos(String sql, String[] args) {
        ArrayList<VideosVO> videos = new ArrayList<VideosVO>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
            cursor = db.rawQuery(sql, args);
            while (cursor.moveToNext()) {
                videos.add(new VideosVO(cursor.getString(0), cursor.getString(1), cursor.getString(2),
                        cursor.getString(3), cursor.getString(4)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, cursor);
        }
        return videos;
    }
}
