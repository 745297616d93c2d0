package com.ralnevel.android.eventedge.exhibitormap;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.ralnevel.android.storage.DatabaseUtil;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * A zoomable floor map (zoom and pan by the PhotoViewAttacher) whose areas are the booths of an
 * exhibitor map or the locations of a venue. A tap on an area shows a bubble with its name above
 * it; the host keeps the displayed rectangle (mScrollLeft/Top, mExpandWidth/Height) and zoom
 * (mResizeFactorX/Y) up to date so areas and bubble follow the image.
 */
public class MyImageMap2 extends ImageMap {

	public interface OnBubbleClearHandler {
		/**
		 * The bubble was removed because the user tapped outside every area or a new map loads.
		 */
		void onBubbleClear();
	}

	private static final String GET_VENUE_LOCATION_AREAS = "SELECT location_id, location_name, coordinates "
			+ "FROM event_venue_locations, event_locations WHERE fk_location_id = location_id AND fk_venue_id = ? "
			+ "AND status = 'A'";

	public float mResizeFactorX = 1, mResizeFactorY = 1;
	public float mScrollLeft, mScrollTop;
	public int mExpandWidth, mExpandHeight;

	/**
	 * Zooms and pans this view; the host feeds its matrix changes into the public fields.
	 */
	private PhotoViewAttacher attacher;
	private OnBubbleClearHandler bubbleClearHandler;
	private Area bubbleArea;
	/**
	 * Where the bubble was last drawn, in view pixels.
	 */
	private final RectF bubbleRect = new RectF();
	private final Paint areaPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint bubblePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public MyImageMap2(Context context) {
		super(context);
		init();
	}

	public MyImageMap2(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public MyImageMap2(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		areaPaint.setColor(Color.argb(90, 255, 140, 0));
		bubblePaint.setColor(Color.argb(230, 40, 40, 40));
		textPaint.setColor(Color.WHITE);
		textPaint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
	}

	public void setAttacher(PhotoViewAttacher attacher) {
		this.attacher = attacher;
	}

	public void setOnBubbleClearHandler(OnBubbleClearHandler handler) {
		this.bubbleClearHandler = handler;
	}

	/**
	 * Loads the booths of an exhibitor map as areas (id = coordinate id, name = booth name).
	 */
	public void loadMap(int mapId) {
		areas.clear();
		hideBubble();
		Cursor cursor = ExhibitorMapDAO.getMapCoordinate(mapId);
		try {
			if (cursor != null) {
				while (cursor.moveToNext()) {
					addArea(cursor.getInt(3), cursor.getString(2), cursor.getString(1));
				}
			}
		} finally {
			DatabaseUtil.closeResource(null, cursor);
		}
		invalidate();
	}

	/**
	 * Loads the locations of a venue (feature 5) as areas (id = location id, name = location
	 * name), from the coordinates of event_locations.
	 */
	public void loadMap(int featureId, int venueId) {
		areas.clear();
		hideBubble();
		Cursor cursor = null;
		try {
			SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
			cursor = db.rawQuery(GET_VENUE_LOCATION_AREAS, new String[]{String.valueOf(venueId)});
			while (cursor.moveToNext()) {
				addArea(cursor.getInt(0), cursor.getString(1), cursor.getString(2));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(null, cursor);
		}
		invalidate();
	}

	/**
	 * A tap at a point of the image (image pixels): on the bubble it reports a bubble click, on
	 * an area it shows that area's bubble and reports the area, elsewhere it clears the bubble.
	 */
	public void onScreenTapped(int x, int y) {
		if (bubbleArea != null && bubbleRect.contains(toViewX(x), toViewY(y))) {
			fireBubbleClicked(bubbleArea.id);
			return;
		}
		Area area = areaAt(x, y);
		if (area != null) {
			showBubble(area.id);
			fireImageMapClicked(area.id);
		} else if (bubbleArea != null) {
			clearBubble();
		}
	}

	/**
	 * Shows the bubble of an area (the map opened at a given booth or location).
	 */
	public void centerAndShowArea(int id) {
		showBubble(id);
	}

	public void showBubble(int id) {
		bubbleArea = findArea(id);
		invalidate();
	}

	public void hideBubble() {
		bubbleArea = null;
		bubbleRect.setEmpty();
		invalidate();
	}

	public void clearBubble() {
		hideBubble();
		if (bubbleClearHandler != null) {
			bubbleClearHandler.onBubbleClear();
		}
	}

	private float scaleX() {
		Drawable d = getDrawable();
		if (mExpandWidth > 0 && d != null && d.getIntrinsicWidth() > 0) {
			return (float) mExpandWidth / d.getIntrinsicWidth();
		}
		return mResizeFactorX;
	}

	private float scaleY() {
		Drawable d = getDrawable();
		if (mExpandHeight > 0 && d != null && d.getIntrinsicHeight() > 0) {
			return (float) mExpandHeight / d.getIntrinsicHeight();
		}
		return mResizeFactorY;
	}

	private float toViewX(float x) {
		return mScrollLeft + x * scaleX();
	}

	private float toViewY(float y) {
		return mScrollTop + y * scaleY();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Area area = bubbleArea;
		if (area == null || getDrawable() == null) {
			return;
		}
		float cx = toViewX(area.centerX());
		float cy = toViewY(area.centerY());
		canvas.drawCircle(cx, cy, 8 * getResources().getDisplayMetrics().density, areaPaint);
		String name = area.name == null ? "" : area.name;
		float pad = textPaint.getTextSize() / 2;
		float width = textPaint.measureText(name) + 2 * pad;
		float height = textPaint.getTextSize() + 2 * pad;
		float bottom = toViewY(area.top()) - pad;
		bubbleRect.set(cx - width / 2, bottom - height, cx + width / 2, bottom);
		canvas.drawRoundRect(bubbleRect, pad, pad, bubblePaint);
		canvas.drawText(name, bubbleRect.left + pad, bubbleRect.bottom - pad - textPaint.descent(), textPaint);
	}
}
