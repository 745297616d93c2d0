// Stand-in for the MuPDF library module (com.artifex.mupdflib; native code, not served by any
// registry here). The library's viewer screen: started with ACTION_VIEW and a
// file Uri of a PDF, it lists the document's pages as drawn by MuPDFCore, one under the other,
// and shows a message and closes when the file cannot be opened.
package com.artifex.mupdflib;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

/**
 * Derives a path from the intent's Uri (its plain path for file or scheme-less Uris, the decoded
 * encoded path otherwise) and opens it through openFile; on any exception it shows a toast and
 * finishes. Each list row draws one page into a new screen-wide bitmap whose height keeps the
 * page's aspect ratio.
 */
public class MuPDFActivity extends Activity {

    private MuPDFCore core;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri uri = getIntent() != null ? getIntent().getData() : null;
        String path = uri == null ? null : ("file".equals(uri.getScheme()) || uri.getScheme() == null
                ? uri.getPath() : Uri.decode(uri.getEncodedPath()));
        try {
            core = openFile(path);
        } catch (Exception e) {
            Toast.makeText(this, "Cannot open document", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        setTitle(uri.getLastPathSegment());
        ListView pages = new ListView(this);
        pages.setAdapter(new PageAdapter());
        setContentView(pages);
    }

    protected MuPDFCore openFile(String path) throws Exception {
        if (path == null) {
            throw new Exception("no document");
        }
        return new MuPDFCore(this, path);
    }

    public MuPDFCore getCore() {
        return core;
    }

    @Override
    protected void onDestroy() {
        if (core != null) {
            core.onDestroy();
            core = null;
        }
        super.onDestroy();
    }

    private class PageAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return core == null ? 0 : core.countPages();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView page = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(MuPDFActivity.this);
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            int width = Math.max(1, metrics.widthPixels);
            PointF size = core.getPageSize(position);
            int height = Math.max(1, (int) (width * size.y / Math.max(1f, size.x)));
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            core.drawPage(bitmap, position);
            page.setLayoutParams(new AbsListView.LayoutParams(width, height));
            page.setImageBitmap(bitmap);
            page.setContentDescription("page " + (position + 1));
            return page;
        }
    }
}
