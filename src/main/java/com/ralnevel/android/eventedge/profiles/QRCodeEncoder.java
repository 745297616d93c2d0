package com.ralnevel.android.eventedge.profiles;

import android.graphics.Bitmap;
import android.os.Bundle;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.EnumMap;
import java.util.Map;

/**
 * Draws a text as a square barcode bitmap (black on white) with the ZXing core writer.
 * Only the "TEXT_TYPE" content type is used by the app: the text is encoded as it is; the bundle
 * (contact or location data of other types) is not read.
 */
public class QRCodeEncoder {
	private static final int WHITE = 0xFFFFFFFF;
	private static final int BLACK = 0xFF000000;

	private final String contents;
	private final BarcodeFormat format;
	private final int dimension;

	public QRCodeEncoder(String data, Bundle bundle, String type, String format, int dimension) {
		this.contents = data;
		this.format = format == null ? BarcodeFormat.QR_CODE : BarcodeFormat.valueOf(format);
		this.dimension = dimension;
	}

	/**
	 * @return the barcode, or null when there is nothing to encode
	 */
	public Bitmap encodeAsBitmap() throws WriterException {
		if (contents == null || contents.length() == 0) {
			return null;
		}
		Map<EncodeHintType, Object> hints = null;
		if (!isIso88591(contents)) {
			hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
			hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
		}
		BitMatrix result;
		try {
			result = new MultiFormatWriter().encode(contents, format, dimension, dimension, hints);
		} catch (IllegalArgumentException e) {
			// unsupported format
			return null;
		}
		int width = result.getWidth();
		int height = result.getHeight();
		int[] pixels = new int[width * height];
		for (int y = 0; y < height; y++) {
			int offset = y * width;
			for (int x = 0; x < width; x++) {
				pixels[offset + x] = result.get(x, y) ? BLACK : WHITE;
			}
		}
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		return bitmap;
	}

	private static boolean isIso88591(CharSequence contents) {
		for (int i = 0; i < contents.length(); i++) {
			if (contents.charAt(i) > 0xFF) {
				return false;
			}
		}
		return true;
	}
}
