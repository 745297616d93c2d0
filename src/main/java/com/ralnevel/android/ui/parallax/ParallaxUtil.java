package com.ralnevel.android.ui.parallax;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.AbsListView;

/**
 * Helpers of the parallax headers: how far a tab's content has scrolled, and a blurred copy of
 * the header picture.
 */
public class ParallaxUtil {

	/**
	 * The scroll offset of a tab: scrollY itself for a scroll view (view null); for a list the
	 * offset of its first row, plus the header height once the header placeholder row is gone.
	 */
	public static int getScrollY(AbsListView view, int headerHeight, int scrollY, int firstVisibleItem) {
		if (view == null) {
			return scrollY;
		}
		View c = view.getChildAt(0);
		if (c == null) {
			return 0;
		}
		int offset = firstVisibleItem >= 1 ? headerHeight : 0;
		return -c.getTop() + offset;
	}

	/** A blurred copy of the bitmap: a box blur of that radius, across then down. */
	public static Bitmap fastblur(Bitmap sentBitmap, int radius) {
		if (sentBitmap == null) {
			return null;
		}
		Bitmap bitmap = sentBitmap.copy(Bitmap.Config.ARGB_8888, true);
		if (radius < 1) {
			return bitmap;
		}
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int[] pix = new int[w * h];
		bitmap.getPixels(pix, 0, w, 0, 0, w, h);
		int[] tmp = new int[w * h];
		blur(pix, tmp, w, h, radius, 1, w);
		blur(tmp, pix, h, w, radius, w, 1);
		bitmap.setPixels(pix, 0, w, 0, 0, w, h);
		return bitmap;
	}

	/**
	 * Averages each line of `len` pixels (step `step`) over the window of 2*radius+1; `lines`
	 * lines start `lineStep` apart.
	 */
	private static void blur(int[] in, int[] out, int len, int lines, int radius, int step, int lineStep) {
		for (int line = 0; line < lines; line++) {
			int base = line * lineStep;
			for (int i = 0; i < len; i++) {
				int a = 0, r = 0, g = 0, b = 0, n = 0;
				for (int k = Math.max(0, i - radius); k <= Math.min(len - 1, i + radius); k++) {
					int p = in[base + k * step];
					a += p >>> 24;
					r += (p >> 16) & 0xff;
					g += (p >> 8) & 0xff;
					b += p & 0xff;
					n++;
				}
				out[base + i * step] = ((a / n) << 24) | ((r / n) << 16) | ((g / n) << 8) | (b / n);
			}
		}
	}
}
