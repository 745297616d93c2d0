/*
 * Reads and writes event materials in the local SQLite database: it builds the sectioned list
 * query for a loader, reads one material or the materials linked to another module's row, records
 * downloads, and maps URL hashes to local file names. getMaterialsList joins SQL fragments in a
 * fixed order (select columns, a group_by expression chosen by sort mode, the FROM/WHERE body, an
 * optional title filter, the ordering tail), and its argument array must follow the placeholder
 * order this produces. The read methods print and swallow exceptions, close their cursor in
 * finally, and return null or false when nothing is found or the query fails.
 */
package com.ralnevel.android.eventedge.materials;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.sqlitecursorloader.SQLiteCursorLoader;
import com.ralnevel.android.storage.DatabaseUtil;

import java.util.ArrayList;
import java.util.List;

public class MaterialsDAO {

    public static final String EMPTY_CATEGORY_LABLE = "Other";
    /**
     * Must match the literal in GET_CATEGORY_GROUP_BY; materials without an active category get it
     * as group_by, so in ascending NOCASE order they land after most category names.
     */
    public static final String EMPTY_CATEGORY = "ZZ!@";
    private static final String GET_MATERIALS_LIST1 = "SELECT distinct material_id AS _id, title, description, file, type, download_status IS NOT NULL AS download_status, event_materials.modified AS created_date,";
    /**
     * Its single placeholder takes the feature id; if no category connection for this feature and
     * material has status other than 'I', the joined category_name is replaced by the marker.
     */
    private static final String GET_CATEGORY_GROUP_BY = " CASE WHEN (SELECT COUNT(*) FROM   event_other_categories a, event_other_category_connection AS b WHERE a.fk_feature_id =  ?  AND material_id = b.row_id AND a.other_category_id = b.fk_other_category_id AND a.status IS NOT 'I') > 0  THEN category_name ELSE 'ZZ!@' END AS group_by ";
    private static final String GET_DOWNLOAD_GROUP_BY = " download_status IS NOT NULL  AS group_by  ";
    private static final String GET_TITLE_GROUP_BY = " upper(substr(TRIM(title),1,1)) AS group_by  ";
    /**
     * Holds three placeholders in order: the join's feature id, the material's feature id, then
     * the event id.
     */
    private static final String GET_MATERIALS_LIST2 = " FROM event_materials LEFT JOIN material_downloads ON material_downloads.fk_material_id = material_id LEFT JOIN event_other_category_connection ON event_other_category_connection.fk_feature_id = ?  AND row_id = material_id LEFT JOIN event_other_categories ON (fk_other_category_id = other_category_id AND event_other_categories.status = 'A') WHERE  event_materials.status<>'I' AND show_in_section = 'Y' AND event_materials.fk_feature_id = ? AND event_materials.fk_event_id = ?  ";
    /**
     * Grouping by _id collapses the duplicate rows the category joins can produce; FOR_CATEGORY
     * has no such grouping, so a material with several categories can appear once per category.
     */
    private static final String FOR_NAME = "   GROUP BY _id ORDER BY group_by COLLATE NOCASE,title COLLATE nocase";
    private static final String FOR_CATEGORY = "  AND group_by IS NOT NULL ORDER BY group_by COLLATE NOCASE,title COLLATE NOCASE ";
    /**
     * DESC puts downloaded materials (group_by 1) ahead of those not downloaded (0).
     */
    private static final String FOR_DOWNLOADED = "  GROUP BY _id ORDER BY group_by COLLATE NOCASE DESC, title COLLATE nocase ";
    /**
     * Appended after the WHERE body and before the ordering tail, so its placeholder is always the
     * last argument.
     */
    private static final String FOR_SEARCH = " AND title LIKE ? ";
    /**
     * Unlike the list queries, download_status is returned raw here rather than as an IS NOT NULL
     * flag.
     */
    private static final String GET_MATERIAL_DETAIL = "SELECT material_id,title,description,file,type,event_materials.modified, download_status,fk_feature_id FROM event_materials LEFT JOIN material_downloads ON material_downloads.fk_material_id = material_id  WHERE material_id = ?";
    private static final String GET_MATERIALS_CONNECTED = "SELECT material_id,title,description,file,type,event_materials.modified, download_status IS NOT NULL AS download_status,event_material_connection.fk_feature_id FROM event_material_connection  LEFT JOIN event_materials on event_material_connection.fk_material_id = material_id LEFT JOIN material_downloads ON material_downloads.fk_material_id = material_id WHERE event_materials.fk_event_id = ? AND row_id = ? AND event_material_connection.fk_feature_id = ?  AND event_materials.status<> 'I' Group by material_id ORDER BY title COLLATE NOCASE";
    private static final String GET_MATERIALS_COUNT_FOR_CONNECTION = "SELECT COUNT(material_id) FROM event_material_connection  LEFT JOIN event_materials on fk_material_id = material_id where  row_id = ? AND event_material_connection.fk_feature_id = ? AND event_materials.status<> 'I'";

    /**
     * With a null bundle this uses name mode with no search and a null feature id; a missing
     * sort_mode key also reads as 0.
     */
    public static SQLiteCursorLoader getMaterialsList(Context context, Bundle bundle) {
        int sort_mode = 0;
        String search = "";
        String featureId = null;
        if (bundle != null) {
            search = bundle.getString("search");
            sort_mode = bundle.getInt("sort_mode");
            if (bundle.containsKey("extra_feature_id")) {
                featureId = bundle.getString("extra_feature_id");
            }
        }

        // sort mode 0: by name, 1: by category, otherwise: by download status
        StringBuffer sb = new StringBuffer(GET_MATERIALS_LIST1);
        // For example, sort_mode 2 (or any value besides 0 and 1) selects the download-status
        // grouping.
        if (sort_mode == 1) {
            sb.append(GET_CATEGORY_GROUP_BY);
        } else if (sort_mode == 0) {
            sb.append(GET_TITLE_GROUP_BY);
        } else {
            sb.append(GET_DOWNLOAD_GROUP_BY);
        }
        sb.append(GET_MATERIALS_LIST2);

        String[] selectionArgs;
        // Category mode needs one more feature id first, for the subquery placeholder that
        // precedes those in GET_MATERIALS_LIST2.
        if (sort_mode == 1) {
            selectionArgs = new String[]{featureId, featureId, featureId, EventEdgeApplication.EVENT_ID};
        } else {
            selectionArgs = new String[]{featureId, featureId, EventEdgeApplication.EVENT_ID};
        }

        // The term is wrapped in % for a substring match; for "abc" in category mode the arguments
        // become {f, f, f, event, "%abc%"}, lining up with the subquery, join, feature, event and
        // LIKE placeholders.
        if (search != null && search.length() > 0) {
            search = "%" + search + "%";

            if (sort_mode == 1) {
                selectionArgs = new String[]{featureId, featureId,featureId, EventEdgeApplication.EVENT_ID, search};
            } else {
                selectionArgs = new String[]{featureId, featureId, EventEdgeApplication.EVENT_ID, search};
            }

            sb.append(FOR_SEARCH);
        }
        if (sort_mode == 0) {
            sb.append(FOR_NAME);
        } else if (sort_mode == 1) {
            sb.append(FOR_CATEGORY);
        } else {
            sb.append(FOR_DOWNLOADED);
        }
        // The query is not run here; it is handed to the loader together with the open helper from
        // DatabaseUtil.
        SQLiteCursorLoader loader = new SQLiteCursorLoader(context, DatabaseUtil.getmOpenHelper(), sb.toString(), selectionArgs);
        return loader;
    }

    /**
     * Returns null when no row matches the id or the query throws.
     */
    public static MaterialsVO getMaterialDetail(String materialId) {
        Cursor mCursor = null;
        MaterialsVO vo = null;
        try {
            SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
            mCursor = db.rawQuery(GET_MATERIAL_DETAIL, new String[]{materialId});
            if (mCursor.moveToFirst()) {
                vo = new MaterialsVO();
                vo.setMaterial_id(mCursor.getLong(0));
                vo.setTitle(mCursor.getString(1));
                vo.setDescription(mCursor.getString(2));
                vo.setFile(mCursor.getString(3));
                vo.setType(mCursor.getString(4));
                vo.setModified(mCursor.getString(5));
                vo.setDownloadStatus(mCursor.getInt(6));
                // Read as a long here, while getMaterialListForModule reads the same column with
                // getInt.
                vo.fk_feature_id = mCursor.getLong(7);
            }

        } catch (Exception e) {

            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, mCursor);
        }
        return vo;
    }

    /**
     * Returns null, not an empty list, when no materials are linked or the query fails; callers
     * must check for null.
     */
    public static List<MaterialsVO> getMaterialListForModule(long row_id, int feature_id) {
        Cursor mCursor = null;
        List<MaterialsVO> mList = null;
        try {
            SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
            // Arguments follow the query's placeholder order: event id, linked row id, then
            // feature id, with the numbers passed as strings.
            mCursor = db.rawQuery(GET_MATERIALS_CONNECTED, new String[]{EventEdgeApplication.EVENT_ID, row_id + "", feature_id + ""});
            if (mCursor.moveToFirst()) {
                mList = new ArrayList<MaterialsVO>(mCursor.getCount());
                mCursor.moveToFirst();
                do {
                    MaterialsVO vo = new MaterialsVO();
                    vo.setMaterial_id(mCursor.getLong(0));
                    vo.setTitle(mCursor.getString(1));
                    vo.setDescription(mCursor.getString(2));
                    vo.setFile(mCursor.getString(3));
                    vo.setType(mCursor.getString(4));
                    vo.setModified(mCursor.getString(5));
                    vo.setDownloadStatus(mCursor.getInt(6));
                    vo.fk_feature_id = mCursor.getInt(7);
                    mList.add(vo);
                } while (mCursor.moveToNext());
            }

        } catch (Exception e) {

            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, mCursor);
        }
        return mList;
    }

    /**
     * Counts materials linked to the row under this feature, skipping those with status 'I'; an
     * error is logged and reported as false.
     */
    public static boolean isMaterialAvailableForModule(long row_id, int feature_id) {
        Cursor mCursor = null;
        try {
            SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
            mCursor = db.rawQuery(GET_MATERIALS_COUNT_FOR_CONNECTION, new String[]{row_id + "", feature_id + ""});
            if (mCursor.moveToFirst()) {
                if (mCursor.getInt(0) > 0) {
                    return true;
                }
            }

        } catch (Exception e) {

            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, mCursor);
        }
        return false;
    }

    /**
     * The row stores local_id as fk_material_id with download_status 1, which the list queries
     * then treat as downloaded because the column is no longer NULL.
     */
    public static void changeDownloadStatus(String local_id) {
        try {
            SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
            ContentValues cv = new ContentValues();
            cv.put("download_status", 1);
            cv.put("fk_material_id", local_id);
            // With CONFLICT_IGNORE, a row that breaks a table constraint is skipped and the
            // existing row is left as it was.
            db.insertWithOnConflict("material_downloads", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * Plain concatenation with no separator, so rootDir must end with one; "/data/x/" plus "a.pdf"
     * gives "/data/x/a.pdf".
     */
    public static String getFilePath(String fileName) {
        return EventEdgeApplication.rootDir + fileName;
    }

    /**
     * Returns null when the hash is unknown or the lookup fails.
     */
    public static String getLocalFileNameByUrlHash(String urlHash) {
        Cursor mCursor = null;
        String name = null;
        try {
            SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
            mCursor = db.rawQuery("SELECT local_file_name FROM localfiles WHERE url_hash=?", new String[]{urlHash});
            if (mCursor.moveToFirst()) {
                name = mCursor.getString(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, mCursor);
        }
        return name;
    }

    public static void setLocalFileNameByUrlHash(String hash, String localName) {
        try {
            SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
            ContentValues cv = new ContentValues();
            cv.put("url_hash", hash);
            cv.put("local_file_name", localName);
            // CONFLICT_REPLACE deletes any row that conflicts on a constraint before inserting, so
            // if url_hash is unique a later name for the same hash overwrites the earlier one.
            db.insertWithOnConflict("localfiles", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (Exception e) {

            e.printStackTrace();
        }
    }
}
