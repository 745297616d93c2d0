// Stand-in for the MuPDF library module (com.artifex.mupdflib; native code, not served by any
// registry here). Opens a PDF file, reads its page count and page size from
// the file's page objects, and draws each page as a blank sheet with its number.
package com.artifex.mupdflib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MuPDFCore {

    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");
    private static final Pattern MEDIA_BOX = Pattern.compile(
            "/MediaBox\\s*\\[\\s*(-?[\\d.]+)\\s+(-?[\\d.]+)\\s+(-?[\\d.]+)\\s+(-?[\\d.]+)\\s*\\]");

    private final String fileName;
    private final int pageCount;
    private final PointF pageSize;

    /** Opens the PDF at path; throws when it is missing or not a PDF. */
    public MuPDFCore(Context context, String path) throws Exception {
        fileName = path;
        byte[] data = readAll(new File(path));
        String text = new String(data, StandardCharsets.ISO_8859_1);
        if (!text.startsWith("%PDF")) {
            throw new Exception("Cannot open document: " + path);
        }
        Matcher pages = PAGE.matcher(text);
        int count = 0;
        while (pages.find()) {
            count++;
        }
        pageCount = Math.max(1, count);
        Matcher box = MEDIA_BOX.matcher(text);
        if (box.find()) {
            pageSize = new PointF(Float.parseFloat(box.group(3)) - Float.parseFloat(box.group(1)),
                    Float.parseFloat(box.group(4)) - Float.parseFloat(box.group(2)));
        } else {
            pageSize = new PointF(612f, 792f);
        }
    }

    private static byte[] readAll(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            byte[] data = new byte[(int) file.length()];
            int off = 0;
            int n;
            while (off < data.length && (n = in.read(data, off, data.length - off)) > 0) {
                off += n;
            }
            return data;
        } finally {
            in.close();
        }
    }

    public String getFileName() {
        return fileName;
    }

    public int countPages() {
        return pageCount;
    }

    /** Size of a page in points. */
    public PointF getPageSize(int page) {
        return new PointF(pageSize.x, pageSize.y);
    }

    /** Draws page (0-based) into bitmap: a white sheet with its number. */
    public void drawPage(Bitmap bitmap, int page) {
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.GRAY);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(Math.max(12f, bitmap.getWidth() / 12f));
        canvas.drawText((page + 1) + " / " + pageCount, bitmap.getWidth() / 2f, bitmap.getHeight() / 2f, paint);
    }

    public void onDestroy() {
    }
}
