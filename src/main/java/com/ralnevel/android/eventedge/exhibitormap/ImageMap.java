package com.ralnevel.android.eventedge.exhibitormap;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * An image with tappable areas (image-map style). Each area has an id, a name and a shape given
 * in image pixels as "x,y,r" (circle), "left,top,right,bottom" (rectangle) or
 * "x1,y1,x2,y2,x3,y3,..." (polygon). Taps on an area are reported to the
 * OnImageMapClickedHandlers.
 */
public class ImageMap extends ImageView {

	public interface OnImageMapClickedHandler {
		/**
		 * An area was tapped.
		 */
		void onImageMapClicked(int id);

		/**
		 * The bubble of an area was tapped.
		 */
		void onBubbleClicked(int id);
	}

	/**
	 * One tappable area; its outline is a polygon in image pixels (a circle keeps centre and
	 * radius).
	 */
	static class Area {
		final int id;
		final String name;
		private final float[] xs;
		private final float[] ys;
		private final float radius;

		private Area(int id, String name, float[] xs, float[] ys, float radius) {
			this.id = id;
			this.name = name;
			this.xs = xs;
			this.ys = ys;
			this.radius = radius;
		}

		/**
		 * Parses the coordinates; null when they are not 3, 4 or an even count of 6 or more
		 * numbers.
		 */
		static Area parse(int id, String name, String coordinates) {
			if (coordinates == null) {
				return null;
			}
			String[] parts = coordinates.trim().split("\\s*,\\s*");
			float[] v = new float[parts.length];
			try {
				for (int i = 0; i < parts.length; i++) {
					v[i] = Float.parseFloat(parts[i]);
				}
			} catch (NumberFormatException e) {
				return null;
			}
			if (v.length == 3) {
				return new Area(id, name, new float[]{v[0]}, new float[]{v[1]}, v[2]);
			} else if (v.length == 4) {
				return new Area(id, name, new float[]{v[0], v[2], v[2], v[0]},
						new float[]{v[1], v[1], v[3], v[3]}, 0);
			} else if (v.length >= 6 && v.length % 2 == 0) {
				float[] xs = new float[v.length / 2];
				float[] ys = new float[v.length / 2];
				for (int i = 0; i < xs.length; i++) {
					xs[i] = v[2 * i];
					ys[i] = v[2 * i + 1];
				}
				return new Area(id, name, xs, ys, 0);
			}
			return null;
		}

		boolean contains(float x, float y) {
			if (radius > 0) {
				float dx = x - xs[0], dy = y - ys[0];
				return dx * dx + dy * dy <= radius * radius;
			}
			boolean inside = false;
			for (int i = 0, j = xs.length - 1; i < xs.length; j = i++) {
				if ((ys[i] > y) != (ys[j] > y)
						&& x < (xs[j] - xs[i]) * (y - ys[i]) / (ys[j] - ys[i]) + xs[i]) {
					inside = !inside;
				}
			}
			return inside;
		}

		float centerX() {
			return radius > 0 ? xs[0] : (min(xs) + max(xs)) / 2;
		}

		float centerY() {
			return radius > 0 ? ys[0] : (min(ys) + max(ys)) / 2;
		}

		/**
		 * Top edge of the area, where its bubble points to.
		 */
		float top() {
			return radius > 0 ? ys[0] - radius : min(ys);
		}

		private static float min(float[] a) {
			float m = a[0];
			for (float f : a) m = Math.min(m, f);
			return m;
		}

		private static float max(float[] a) {
			float m = a[0];
			for (float f : a) m = Math.max(m, f);
			return m;
		}
	}

	protected final ArrayList<Area> areas = new ArrayList<Area>();
	private final ArrayList<OnImageMapClickedHandler> handlers = new ArrayList<OnImageMapClickedHandler>();

	public ImageMap(Context context) {
		super(context);
	}

	public ImageMap(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ImageMap(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void addOnImageMapClickedHandler(OnImageMapClickedHandler handler) {
		if (handler != null && !handlers.contains(handler)) {
			handlers.add(handler);
		}
	}

	protected void addArea(int id, String name, String coordinates) {
		Area area = Area.parse(id, name, coordinates);
		if (area != null) {
			areas.add(area);
		}
	}

	protected Area findArea(int id) {
		for (Area area : areas) {
			if (area.id == id) {
				return area;
			}
		}
		return null;
	}

	/**
	 * The last added area containing the point (image pixels), or null.
	 */
	protected Area areaAt(float x, float y) {
		for (int i = areas.size() - 1; i >= 0; i--) {
			if (areas.get(i).contains(x, y)) {
				return areas.get(i);
			}
		}
		return null;
	}

	protected void fireImageMapClicked(int id) {
		for (OnImageMapClickedHandler handler : new ArrayList<OnImageMapClickedHandler>(handlers)) {
			handler.onImageMapClicked(id);
		}
	}

	protected void fireBubbleClicked(int id) {
		for (OnImageMapClickedHandler handler : new ArrayList<OnImageMapClickedHandler>(handlers)) {
			handler.onBubbleClicked(id);
		}
	}
}
