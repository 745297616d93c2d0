package com.ralnevel.android.eventedge;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;

import com.ralnevel.android.storage.DatabaseUtil;

import java.util.HashMap;

public class BaseDAO {
    private static String GET_GRAPHICS = "SELECT setting_name, setting_value FROM graphics_settings WHERE fk_event_id = ?";
    private static String GET_SETTINGS = "SELECT setting_name,setting_value FROM event_settings WHERE fk_event_id=?";
    private static final String GET_SOCIAL_DATA = "SELECT setting_name,setting_value,modified FROM social_settings where fk_event_id = ? AND status = 'A' ";



    /** Generic function to read the graphics settings of the current event from the DB
     *  into a GraphicsVO object.
     * */
    public static GraphicsVO getGraphics(String eventid) {
        // The query is bound to EventEdgeApplication.EVENT_ID. A non-null object is always
        // returned, even if loading fails partway.
        GraphicsVO graphicsVO = new GraphicsVO();
        Cursor cursor = null;
        HashMap<String, String> map = new HashMap<String, String>();

        try {
            SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();

            final String args[] = {EventEdgeApplication.EVENT_ID};

            try {
                cursor = db.rawQuery(BaseDAO.GET_GRAPHICS, args);

                if (cursor.moveToFirst()) {
                    do {
                        // Each row maps a setting name to its value; a duplicate name keeps the
                        // last row read.
                        map.put(cursor.getString(0), cursor.getString(1));
                    } while (cursor.moveToNext());
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                DatabaseUtil.closeResource(null, cursor);
            }

            // Colours are stored as hex without '#'. For example, "1A2B3C" becomes "#1A2B3C", and
            // the button colours prepend alpha to give "#FF1A2B3C" and "#DD1A2B3C", which works
            // only for six-digit values. A missing key parses "#null" and throws, which leaves
            // the remaining colours unset.
            try {
                graphicsVO.setTop_gradient_color(Color.parseColor("#"+map.get("bar_gradient_top")));
                graphicsVO.setBottom_gradient_color(Color.parseColor("#"+map.get("bar_gradient_bottom")));
                graphicsVO.setBtn_pressed_gradient_color(Color.parseColor("#FF" + map.get("bar_gradient_bottom")));
                graphicsVO.setBtn_default_gradient_color(Color.parseColor("#DD" + map.get("bar_gradient_bottom")));
            } catch (Exception e) {
                e.printStackTrace();
            }

            graphicsVO.setLogo(map.get("app_event_logo"));

            graphicsVO.setDashboardBg(map.get("bg_image_android"));
            // A non-numeric or missing value throws here, so the dashboard theme is left unset
            // too.
            graphicsVO.setBaseTheme(Integer.parseInt(map.get("text_button_color")));
            try {
                graphicsVO.setDashboardTheme(Integer.parseInt(map.get("text_icon_color")));
            } catch (Exception e) {
                // A missing or non-numeric dashboard theme defaults to 1.
                graphicsVO.setDashboardTheme(1);
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, cursor);
        }

        return graphicsVO;
    }

}
