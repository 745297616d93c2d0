/*
 * Lists event materials from a cursor loader in a sticky-header list that the user can search and
 * sort. Tapping a row downloads its file through DownloadFileTask. A long press, where the feature
 * allows sharing, either opens a share context menu at once or downloads first and opens it from
 * onDownload. onCreate must run init, findAllViews, setListenres and setValues in that order,
 * because each step uses views or fields set by the one before. The selected row is kept in
 * materialId, materialsVO and isShare, so the permission result, download callback and context
 * menu can finish the pending action later.
 */
package com.ralnevel.android.eventedge.materials;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.ralnevel.android.analytics.api.AnalyticsUtil;
import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.social.stream.SocialStreamNewPostActivity;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.ModuleUtil;
import com.ralnevel.android.eventedge.world_food2017.R;
import com.ralnevel.android.ui.CustomSearchView;
import com.ralnevel.android.ui.CustomTextView;

import java.io.File;
import java.util.HashMap;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Acts as the download callback, the loader callback for the material cursor and the search/sort
 * listener of the custom search view.
 */
public class MaterialListActivity extends BaseActivity implements DownloadFileTask.DownloadCallBack,
        LoaderManager.LoaderCallbacks<Cursor>, CustomSearchView.SearchViewListener {

    /**
     * Initial sort position handed to the search view in setListenres; it has the same value as
     * BY_NAME.
     */
    public static final int SORT_MODE = 0;

    // sort by mode
    public static final int BY_NAME = 0; // default
    /**
     * These values are compared with the search view's sorting position in getHeaderView, so they
     * must match the order of the material_sortby array.
     */
    public static final int BY_CATEGORY = 1;
    public static final int BY_DOWNLOADED = 2;

    private static final String ID = "_id";
    private static final String GROUP_BY = "group_by";
    private static final String TITLE = "title";
    private static final String FILE = "file";
    private static final String DOWNLOAD_STATUS = "download_status";
    public static final String KEY_SEARCH = "search";
    /**
     * Column indices shared by the click handlers, getVoFromCursor and the adapter; onLoadFinished
     * sets them only when a result has at least one row, and until then they stay 0.
     */
    public static int COLUMN_ID;
    public static int COLUMN_TITLE;
    public static int COLUMN_DOWNLOAD_STATUS;
    public static int COLUMN_FILE;
    public static int COLUMN_GROUP_BY;
    public static final String KEY_SORT_MODE = "sort_mode";
    public static String TAG = MaterialListActivity.class.getSimpleName();
    private StickyListHeadersListView listView;
    private CustomSearchView searchView;
    private LinearLayout errorView;
    private MaterialListHeaderAdapter adapter;
    /**
     * Set by the click handlers and read after asynchronous steps; onRequestPermissionsResult,
     * onDownload and the context menu rely on these still naming the row last touched.
     */
    private long materialId;
    /**
     * True while a long press is waiting for its file before the share menu can open.
     */
    private boolean isShare = false;
    private static final int LOADER_ID = 400;
    /**
     * Defaults to 11 unless the launching intent carries extra_feature_id; it drives the module
     * name, search hint, empty text, sharing rules and loader arguments.
     */
    private int featureId = 11;
    private MaterialsVO materialsVO;
    private View view;
    /**
     * Static, so onDestroy clears it only when it still belongs to this activity instance.
     */
    protected static LayoutInflater inflater;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
        findAllViews();
        setListenres();
        setValues();
    }

    /**
     * The layout is inflated into the base activity's middle content before any view lookup. The
     * adapter starts with a null cursor, so the list shows no rows until the first load finishes.
     * featureId is read here because findAllViews and initEmptyView already use it.
     */
    private void init() {
        setHomeButton();
        startFlipping();
        FlurryAgent.logEvent("MaterialNum");
        AnalyticsUtil.logEvent("MaterialNum");
        inflater = LayoutInflater.from(this);
        view = inflater.inflate(R.layout.materials_list,getMiddleContent());
        adapter = new MaterialListHeaderAdapter(this, null);
        if(getIntent().getExtras() != null){
            featureId = getIntent().getExtras().getInt("extra_feature_id", 11);
        }
        setModuleNameByFeature(featureId);
    }

    /**
     * Runs after findAllViews because searchView is assigned there; the sort array must be set
     * before the initial position is applied.
     */
    private void setListenres() {
        searchView.setSortArray(getResources().getStringArray(R.array.material_sortby));
        searchView.setSearchListener(this);
        searchView.setSortingPosition(SORT_MODE);
    }

    private void findAllViews() {
        listView = (StickyListHeadersListView) view.findViewById(R.id.listview);
        listView.setDrawingListUnderStickyHeader(true);
        listView.setAreHeadersSticky(true);
        listView.setAdapter(adapter);
        listView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        searchView = (CustomSearchView) view.findViewById(R.id.CustomSearchView);

        searchView.setHint(getString(R.string.search_hint, CommonsDAO.getModuleNameByFeature(featureId)));
        // Long press is the share path, and it acts only when the feature allows sharing. It
        // stores the row and, once storage permission is confirmed, hands off to getAndShareFile.
        // It returns true even when sharing is off, so the press is consumed; it returns false
        // only when no cursor has loaded yet.
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
                                           long id) {
                if(CommonsDAO.isHasSharing(featureId)) {
                    isShare = true;
                    Cursor cursor = adapter.getCursor();
                    if (cursor != null) {
                        cursor.moveToPosition(position);
                        materialsVO = getVoFromCursor(cursor);
                        materialId = cursor.getLong(COLUMN_ID);
                        if (assertStoragePermission()) {
                            getAndShareFile(materialsVO.getFile(), materialsVO.getMaterial_id());
                        }
                    } else {
                        return false;
                    }
                }
                return true;
            }
        });
        // Plain tap is the download path; isShare is cleared so onDownload does not open the share
        // menu.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Cursor cursor = adapter.getCursor();
                if (cursor != null) {
                    cursor.moveToPosition(position);
                    isShare = false;
                    materialsVO = getVoFromCursor(cursor);
                    materialId = cursor.getLong(COLUMN_ID);
                    if (assertStoragePermission()) {
                        new DownloadFileTask(MaterialListActivity.this, MaterialListActivity.this).exe(materialId);
                    }
                }
            }
        });

        errorView = (LinearLayout) view.findViewById(R.id.errorView);
        initEmptyView();
        registerForContextMenu(listView);

    }

    /**
     * Reads the row the cursor currently points at, so callers must call moveToPosition first; it
     * depends on the static column indices from onLoadFinished.
     */
    private MaterialsVO getVoFromCursor(Cursor cursor) {
        MaterialsVO materialsVO = new MaterialsVO();
        materialsVO.setMaterial_id(cursor.getLong(COLUMN_ID));
        materialsVO.setTitle(cursor.getString(COLUMN_TITLE));
        materialsVO.setFile(cursor.getString(COLUMN_FILE));
        materialsVO.setDownloadStatus(cursor.getInt(COLUMN_DOWNLOAD_STATUS));
        return materialsVO;
    }


    /**
     * The error layout doubles as the list's empty view, with text supplied per feature and
     * falling back to no_entries.
     */
    private void initEmptyView() {
        ImageView imageView = (ImageView) errorView.findViewById(R.id.img_blank);
        imageView.setImageResource(R.drawable.blank_material_indicator);
        TextView textView = (TextView) errorView.findViewById(R.id.txt_err);
        textView.setText(CommonsDAO.getModuleEmptyText(featureId, getString(R.string.no_entries)));
        listView.setEmptyView(errorView);
    }

    /**
     * A null args bundle is replaced by an empty one; MaterialsDAO builds the query from the
     * search, sort mode and feature id keys that load() puts in.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        if (args == null) args = new Bundle();
        return MaterialsDAO.getMaterialsList(this, args);
    }

    /**
     * Drops the adapter's reference to the cursor the loader is releasing.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        adapter.changeCursor(null);
    }

    /**
     * A fresh adapter is built for every result rather than swapping the cursor, and the sort mode
     * is copied from the search view so headers follow the order of the query. With an empty
     * result the column indices keep their earlier values.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        adapter = new MaterialListHeaderAdapter(this, cursor);
        if (cursor != null && cursor.moveToFirst()) {
            COLUMN_GROUP_BY = cursor.getColumnIndex(GROUP_BY);
            COLUMN_TITLE = cursor.getColumnIndex(TITLE);
            COLUMN_FILE = cursor.getColumnIndex(FILE);
            COLUMN_DOWNLOAD_STATUS = cursor.getColumnIndex(DOWNLOAD_STATUS);
            COLUMN_ID = cursor.getColumnIndex(ID);
        }
        adapter.setSortMode(searchView.getSortingPosition());
        adapter.setGroupBy(COLUMN_GROUP_BY);
        listView.setAdapter(adapter);
    }

    @Override
    public void onLeftActionButton1Click() {

    }

    @Override
    public void onLeftActionButton2Click() {

    }

    @Override
    public void onRightActionButton1Click() {

    }

    @Override
    public void onRightActionButton2Click() {

    }

    /**
     * The sort position is read from the search view at call time, and the feature id is passed as
     * a String.
     */
    private void load(String search) {
        Bundle bundle = new Bundle();
        bundle.putString(KEY_SEARCH, search);
        bundle.putInt(KEY_SORT_MODE, searchView.getSortingPosition());
        bundle.putString("extra_feature_id", String.valueOf(featureId));

        // reuse existing CursorLoader if exist
        Loader<Cursor> loader = getSupportLoaderManager().getLoader(LOADER_ID);
        if (loader != null)
            getSupportLoaderManager().restartLoader(LOADER_ID, bundle, this);
        else
            getSupportLoaderManager().initLoader(LOADER_ID, bundle, this);

    }

    /**
     * If the file is already stored locally, the share menu opens at once. Otherwise the download
     * is started with the share flag, and onDownload opens the menu after it succeeds.
     */
    private void getAndShareFile(String filename, long id) {
        String filePath = MaterialsDAO.getFilePath(filename);
        File f = new File(filePath);
        if (f.exists()) {
            openContextMenu(listView);
            isShare = false;
        } else {
            isShare = true;
            new DownloadFileTask(this, this).exe(id, isShare);
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
    }

    @Override
    protected void onDestroy() {
        // Clears the shared static inflater only if it was created from this activity, leaving one
        // set by another instance in place.
        if (inflater != null && inflater.getContext() == this)
            inflater = null;
        super.onDestroy();
    }

    /**
     * Both branches start the first load with an empty search string.
     */
    private void setValues() {
        listView.setEmptyView(errorView);
        if (getIntent().getExtras() == null || !getIntent().getExtras().containsKey("materialid"))
            load("");
        else
            load("");
    }

    /**
     * On success the pending share menu opens if the file exists, and the download is logged to
     * both analytics services. onContentChanged makes the loader query again so the row's
     * downloaded indicator updates. isShare is reset whether or not the download succeeded.
     */
    @Override
    public void onDownload(boolean result, File file) {
        if (result) {
            if(isShare && file != null && file.exists())
                openContextMenu(listView);
            HashMap<String, String> materialDownload = new HashMap<>();
            materialDownload.put("material_id", String.valueOf(materialId));
            FlurryAgent.logEvent("materialDownload", materialDownload);
            AnalyticsUtil.logEvent("materialDownload", materialDownload);
            Loader<Cursor> loader = getSupportLoaderManager().getLoader(LOADER_ID);
            if (loader != null)
                loader.onContentChanged();
        }
        isShare = false;
    }


    /**
     * The sort_mode argument is not used, because load() reads the sort position from the search
     * view itself.
     */
    @Override
    public void onSearch(CharSequence seq, int sort_mode) {
        load(seq.toString());
    }

    @Override
    public void onSeachClear() {

    }

    /**
     * Scrolls to the top before reloading with the current search text under the new sort order.
     */
    @Override
    public void onSort(AdapterView<?> parent, View view, int position, long id) {
        listView.setSelection(0);
        load(searchView.getText());
    }


    /**
     * Wraps the raw cursor directly, so list position equals cursor position; getItem and
     * getItemId just return the position, and the click handlers move the cursor themselves.
     */
    private class MaterialListHeaderAdapter extends BaseAdapter implements StickyListHeadersAdapter {

        private LayoutInflater inflater;
        private Cursor cursor;
        private int groupBy;
        private int sortMode;

        MaterialListHeaderAdapter(Context context, Cursor c) {
            cursor = c;
            inflater = LayoutInflater.from(context);
        }

        public Cursor getCursor() {
            return cursor;
        }

        public void setSortMode(int sortMode) {
            this.sortMode = sortMode;
        }

        public void setGroupBy(int groupBy) {
            this.groupBy = groupBy;
        }

        @Override
        public int getCount() {
            // moveToFirst makes both a null cursor and one with no rows count as 0, which lets the
            // list show its empty view.
            return (cursor == null || !cursor.moveToFirst()) ? 0 : cursor.getCount();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public void changeCursor(Cursor newCursor) {
            cursor = newCursor;
            this.notifyDataSetChanged();
        }

        /**
         * Moves the shared cursor to the row being drawn and reuses the row view's holder when the
         * list recycles it.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            cursor.moveToPosition(position);
            ViewHolder viewHolder;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = inflater.inflate(R.layout.materials_list_item, null);
                viewHolder.indicator_downloaded = (ImageView) convertView.findViewById(R.id.indicator_downloaded);
                viewHolder.txtTitle = (CustomTextView) convertView.findViewById(R.id.txtTitle);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            viewHolder.txtTitle.setText(cursor.getString(COLUMN_TITLE));
            try {
                // A download_status of 1 shows the downloaded marker; any other value hides it.
                boolean isDownloaded = (cursor.getInt(COLUMN_DOWNLOAD_STATUS) == 1);
                if (isDownloaded)
                    viewHolder.indicator_downloaded.setVisibility(View.VISIBLE);
                else
                    viewHolder.indicator_downloaded.setVisibility(View.GONE);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return convertView;
        }

        /**
         * The header label depends on sortMode. Category mode shows the group value, or an empty
         * label when it is blank, and maps one marker value to "Other". Name mode shows the group
         * value as it is. Downloaded mode shows the downloaded label for 1 and the not-downloaded
         * label otherwise.
         */
        @Override
        public View getHeaderView(int position, View convertView, ViewGroup parent) {
            HeaderViewHolder holder;
            cursor.moveToPosition(position);
            if (convertView == null) {
                holder = new HeaderViewHolder();
                convertView = inflater.inflate(R.layout.header_speaker, null);
                holder.textHeader = (TextView) convertView.findViewById(R.id.txtLabel);
                convertView.setTag(holder);
            } else {
                holder = (HeaderViewHolder) convertView.getTag();
            }
            if (sortMode == BY_CATEGORY) {
                view.setVisibility(View.VISIBLE);
                String groupby = cursor.getString(groupBy);
                if (groupby != null && groupby.length() > 0)
                    if (sortMode == BY_CATEGORY && groupby.equals("ZZ!@")) {
                        holder.textHeader.setText("Other");
                    } else {
                        holder.textHeader.setText(cursor.getString(groupBy));
                    }
                else
                    holder.textHeader.setText("");
            } else if (sortMode == BY_NAME) {
                view.setVisibility(View.VISIBLE);
                holder.textHeader.setText(cursor.getString(groupBy));
            } else if (sortMode == BY_DOWNLOADED) {
                view.setVisibility(View.VISIBLE);
                holder.textHeader.setText((cursor.getInt(groupBy) == 1) ? R.string.material_sortby_downloaded : R.string.material_sortby_not_downloaded);
            }else {
                view.setVisibility(View.GONE);
            }
            return convertView;
        }

        /**
         * Rows that return the same id share one header, and an empty or null group value returns
         * 0. Category mode uses the string's hashCode, so identical category names group together.
         * Other modes use the first character: "Apple" and "Avocado" both give 65 and fall under
         * one header, and a downloaded value read as "1" gives 49.
         */
        @Override
        public long getHeaderId(int position) {
            cursor.moveToPosition(position);
            String header = cursor.getString(groupBy);
            return (!TextUtils.isEmpty(header)) ? (sortMode == BY_CATEGORY) ? cursor.getString(groupBy).hashCode() : (long) (cursor.getString(groupBy).charAt(0)) : 0;
        }

        class ViewHolder {
            ImageView indicator_downloaded;
            CustomTextView txtTitle;
        }

        class HeaderViewHolder {
            TextView textHeader;
        }

    }

    /**
     * Request code that links the permission request to its case in onRequestPermissionsResult.
     */
    final private int REQUEST_PERMISSION_DOWNLOAD_MATERIAL = 15001;

    /**
     * Returns true only if read-storage access is already granted. Otherwise it starts an
     * asynchronous request, first showing a rationale dialog when the platform asks for one, and
     * returns false. The pending action then resumes in onRequestPermissionsResult.
     */
    private boolean assertStoragePermission() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.READ_EXTERNAL_STORAGE)) {

                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                new AlertDialog.Builder(this)
                        .setTitle(R.string.permission_required_title)
                        .setMessage(R.string.material_storage_permission_required_rationale)
                        .setPositiveButton(R.string.alert_btn_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                //Prompt the user once explanation has been shown
                                ActivityCompat.requestPermissions(MaterialListActivity.this,
                                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                        REQUEST_PERMISSION_DOWNLOAD_MATERIAL);
                            }
                        })
                        .setCancelable(false)
                        .create()
                        .show();

            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        REQUEST_PERMISSION_DOWNLOAD_MATERIAL);
            }
            return false;
        }
        return true;
    }


    /**
     * On grant, the action the user started is replayed from the stored materialId and isShare;
     * materialId > 0 means a row was selected. On denial, when no rationale is offered, a dialog
     * explains how to grant access in settings; otherwise a short message is shown.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION_DOWNLOAD_MATERIAL: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted
                    if (materialId > 0) {
                        if (isShare)
                            getAndShareFile(materialsVO.getFile(), materialsVO.getMaterial_id());
                        else
                            new DownloadFileTask(this, this).exe(materialId);
                    }

                } else {
                    // permission denied
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        new AlertDialog.Builder(this)
                                .setTitle(R.string.material_storage_permission_denied_title)
                                .setMessage(getString(R.string.material_storage_permission_denied_message) +
                                        getString(R.string.permission_grant_howto_hint, getString(R.string.app_name)))
                                .setPositiveButton(R.string.alert_btn_ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                    }
                                })
                                .setCancelable(false)
                                .create()
                                .show();
                    } else {
                        showMessage(this, R.string.material_storage_permission_denied_simple_msg);
                    }
                }
                return;
            }
        }
    }

    /**
     * Item id 1 sends the downloaded file and id 2 posts to the social stream;
     * onContextItemSelected checks these ids.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        menu.setHeaderTitle(R.string.material_share_action_title);
        menu.add(0, 1, 0, R.string.material_share_action_send);
        menu.add(0, 2, 0, R.string.material_share_action_share);
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    /**
     * The share is logged for every item chosen. Item 1 shares the local path of the stored file,
     * and item 2 builds a text post.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        HashMap<String, String> materialShare = new HashMap<>();
        materialShare.put("material_id", String.valueOf(materialId));
        FlurryAgent.logEvent("materialShare", materialShare);
        AnalyticsUtil.logEvent("materialShare", materialShare);
        if (item.getItemId() == 1) {
            if (materialsVO != null) {
                ModuleUtil.shareViaIntent(this, MaterialsDAO.getFilePath(materialsVO.getFile()));
            }
        } else if (item.getItemId() == 2) {
            shareMaterial();
        }
        return super.onContextItemSelected(item);
    }

    /**
     * The sharing text comes from CommonsDAO; unless the sharing type is custom, it is placed with
     * the material title into the social_share_material template before the new-post screen opens.
     */
    public void shareMaterial() {
        if (materialsVO != null) {
            String text = CommonsDAO.getSharingText(featureId, materialId + "");
            if (!CommonsDAO.isSharingTypeCustom())
                text = this.getString(R.string.social_share_material, materialsVO.getTitle(), text);

            startActivity(SocialStreamNewPostActivity.getSocialShareIntent(this, text));
        }

    }


}
