/*
 * Shows universal search results in a sticky-header list backed by a cursor loader, and sends a
 * tap on a result to the screen or action for that result's module. The load method keeps its
 * bundle in a field and passes it to the loader. onCreateLoader builds the cursor through
 * UniversalSearchDAO, and onLoadFinished swaps that cursor into the adapter. The stored bundle
 * also picks the empty-state message: no search yet, a blank query, or no matches. Opening a
 * material may first need storage permission, so the chosen material id is kept until the
 * permission result arrives.
 */
package com.ralnevel.android.eventedge.universalsearch;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnevel.android.eventedge.BaseFragment;
import com.ralnevel.android.eventedge.dashboard.DashBoardActivity;
import com.ralnevel.android.eventedge.materials.DownloadFileTask;
import com.ralnevel.android.eventedge.util.ModuleUtil;
import com.ralnevel.android.eventedge.videos.VideoListActivity;
import com.ralnevel.android.eventedge.world_food2017.R;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class UniversalSearchListFragment extends BaseFragment implements
        LoaderManager.LoaderCallbacks<Cursor> {
    public static final String TAG = UniversalSearchListFragment.class
            .getSimpleName();

    /**
     * One loader id serves both initLoader and restartLoader, so a new search replaces the
     * previous query's loader instead of adding a second one.
     */
    static final int LOADER_ID = 1;
    /**
     * Positions of columns in the search cursor; the click listener reads the row id at 0 and the
     * module id at 2, so these must match the column order of the DAO query.
     */
    public static int COLUMN_INDEX_ID = 0;
    public static int COLUMN_HEADER = 1;
    public static int COLUMN_MODULE_ID = 2;
    public static int COLUMN_TITLE = 3;
    public static int COLUMN_SUBTITLE = 4;
    public static int COLUMN_DESCRIPTION = 5;
    public static int COLUMN_IMAGE_NAME = 6;
    public static int COLUMN_EXHIBITOR_LOCATION = 7;
    public static int COLUMN_EXHIBITOR_LOCATION_MAP = 8;
    public static int ISCONNECTED_COLUMN_INDEX = 7;

    private LinearLayout emptyView;
    private TextView e_textView;
    private ImageView e_imageView;
    private StickyListHeadersListView stickyList;
    private UniversalSearchAdapter adapter;
    /**
     * Arguments of the latest load call, kept so the empty-state message shown after a load or
     * reset matches that query.
     */
    private Bundle bundle;

    /**
     * Material waiting on storage permission; onRequestPermissionsResult reads it again to start
     * the download, and a value of 0 there skips the download.
     */
    private long materialId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.new_listfragment_layout,
                container, false);
        emptyView = (LinearLayout) v.findViewById(R.id.empty);
        e_imageView = (ImageView) emptyView.findViewById(R.id.img_blank);
        e_textView = (TextView) emptyView.findViewById(R.id.txt_err);
        stickyList = (StickyListHeadersListView) v
                .findViewById(R.id.listView);
        stickyList.setDrawingListUnderStickyHeader(true);
        stickyList.setAreHeadersSticky(true);
        // The list shows emptyView by itself when the adapter has no rows, so each empty state
        // only changes its image and text.
        stickyList.setEmptyView(emptyView);

        return v;
    }

    /**
     * Both arguments are resource ids; the string id is resolved through getString before it is
     * shown.
     */
    private void setEmptyViewToListFragment(int emptyString, int emptyDrawable) {
        e_imageView.setImageResource(emptyDrawable);
        e_textView.setText(getString(emptyString));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        init();
        handleArguments();
    }

    private void init() {
        stickyList.setFastScrollEnabled(false);
        // The adapter starts with no cursor; rows appear only once a load finishes and
        // changeCursor hands one over.
        adapter = new UniversalSearchAdapter(getActivity(), null);
        stickyList.setAdapter(adapter);
        stickyList.setOnItemClickListener(onItemClickListener);
        // A null bundle selects the searchAllInformation prompt, which is shown before any search
        // has run.
        setApproriateEmptyView(null);
    }

    private void handleArguments() {
        if (getArguments() != null) {
            if (getArguments().containsKey("searchText")) {
                getArguments().getString("searchText");
            }
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Bundle arguments = args;
        if (args == null) {
            arguments = new Bundle();
            arguments.putString("searchText", getArguments().getString(
                    "searchText"));
        }
        return UniversalSearchDAO.getSearchCursor(getActivity(), arguments);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> arg0, Cursor cursor) {
        // While the fragment has no activity, the finished cursor is not passed to the adapter.
        if (getActivity() != null) {
            adapter.changeCursor(cursor);
            setApproriateEmptyView(bundle);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> arg0) {
        // Drops the adapter's reference to the old cursor because the loader is releasing it.
        adapter.changeCursor(null);
        setApproriateEmptyView(bundle);
    }

    /**
     * If a started loader already exists, restartLoader replaces it and runs with the new args;
     * otherwise initLoader creates it. forceLoad runs the query at once in both cases. Any
     * exception is only printed, and the list keeps its previous contents.
     */
    public void load(boolean isAdapterNull, Bundle args) {
        try {
            // Stored before the load starts so that onLoadFinished can pick the empty message for
            // this query.
            bundle = args;
            if (getLoaderManager().getLoader(LOADER_ID) != null
                    && getLoaderManager().getLoader(LOADER_ID).isStarted()) {
                getLoaderManager().restartLoader(LOADER_ID, args, this)
                        .forceLoad();
            } else {
                getLoaderManager().initLoader(LOADER_ID, args, this)
                        .forceLoad();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Example: a bundle {"searchText":"bread"} that finds no rows shows noSearchResultfound;
     * {"searchText":""} or a bundle without the key shows emptySearch; a null bundle shows
     * searchAllInformation.
     */
    private void setApproriateEmptyView(Bundle bundle) {
        if (bundle != null) {
            String search = "";
            if (bundle.containsKey("searchText")) {
                search = bundle.getString("searchText");
            }
            if (search.length() > 0) {

                setEmptyViewToListFragment(R.string.noSearchResultfound,
                        R.drawable.blank_search_indicator);
            } else {
                setEmptyViewToListFragment(R.string.emptySearch,
                        R.drawable.blank_search_indicator);
            }
        } else {
            setEmptyViewToListFragment(R.string.searchAllInformation,
                    R.drawable.blank_search_indicator);
        }
    }

    /**
     * Resets the list to the initial prompt state; the null check avoids a failure if this runs
     * before init has created the adapter.
     */
    public void setEmptyAdapter() {
        if (adapter != null) {
            setApproriateEmptyView(null);
            adapter.changeCursor(null);
            adapter.notifyDataSetChanged();
        }
    }

    // Opens the matching detail screen for the selected result's module
    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            // The clicked position is used directly as the cursor row.
            Cursor cursor = adapter.getCursor();
            cursor.moveToPosition(position);
            int moduleId = cursor.getInt(COLUMN_MODULE_ID);
            // The module tests run in this order, mixing exact matches with checkExtraModule
            // checks, so an id that passes more than one test takes the first matching branch.
            if (moduleId == 1) {

                ModuleUtil.openDetail(getActivity(), 1,
                        cursor.getLong(COLUMN_INDEX_ID));
            } else if (DashBoardActivity.checkExtraModule(moduleId,
                    8)) {
                ModuleUtil.openDetail(getActivity(), 8,
                        cursor.getLong(COLUMN_INDEX_ID), true);
            } else if (moduleId == 5) {
                ModuleUtil.openDetail(getActivity(), 5,
                        cursor.getLong(COLUMN_INDEX_ID), true);
            } else if (DashBoardActivity.checkExtraModule(moduleId,
                    11)) {
                // Saved to the field before the permission check so the permission callback can
                // still download it if access is granted later.
                materialId = cursor.getLong(COLUMN_INDEX_ID);
                // True only when permission is already held; otherwise a request starts and the
                // download waits for onRequestPermissionsResult.
                if (assertStoragePermission()) {
                    new DownloadFileTask(getActivity(), null).exe(materialId);
                }
            } else if (DashBoardActivity.checkExtraModule(moduleId,
                    4)) {
                ModuleUtil.openDetail(getActivity(), 4,
                        cursor.getLong(COLUMN_INDEX_ID));
            } else if (moduleId == 26) {
                ModuleUtil.openDetail(getActivity(), 26,
                        cursor.getLong(COLUMN_INDEX_ID));
            } else if (DashBoardActivity.checkExtraModule(moduleId,
                    6)) {
                // Video results start playback directly instead of opening a detail screen.
                VideoListActivity.onPlayVideo(getActivity(),
                        cursor.getLong(COLUMN_INDEX_ID), 6);
            }
        }
    };

    /**
     * Returns false both when the rationale dialog is shown and when the request goes out
     * directly. In the dialog case the request is sent only after the user taps OK, and the dialog
     * cannot be dismissed any other way.
     */
    private boolean assertStoragePermission() {
        final Activity activity = getActivity();
        boolean granted = false;
        int permissionState = ContextCompat.checkSelfPermission(activity,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        if (permissionState != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                    Manifest.permission.READ_EXTERNAL_STORAGE)) {
                new AlertDialog.Builder(activity)
                        .setTitle(R.string.permission_required_title)
                        .setMessage(
                                R.string.material_storage_permission_required_rationale)
                        .setPositiveButton(R.string.alert_btn_ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(
                                            DialogInterface dialogInterface,
                                            int i) {
                                        // Request code 15001 must match the case handled in
                                        // onRequestPermissionsResult.
                                        requestPermissions(
                                                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                                15001);
                                    }
                                }).setCancelable(false).create().show();
            } else {
                requestPermissions(
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        15001);
            }
        } else {
            granted = true;
        }
        return granted;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 15001:
                // An empty grantResults array counts as a denial.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // A materialId of 0 means no material was chosen, so nothing is downloaded.
                    if (materialId > 0)
                        new DownloadFileTask(getActivity(), null)
                                .exe(materialId);
                } else {
                    // After a denial, no rationale on Android means the user chose not to be asked
                    // again. The full dialog then appends a hint formatted with the app name;
                    // otherwise only a short message is shown.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(
                            getActivity(),
                            Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        new AlertDialog.Builder(getActivity())
                                .setTitle(
                                        R.string.material_storage_permission_denied_title)
                                .setMessage(
                                        getString(R.string.material_storage_permission_denied_message)
                                                + getString(
                                                R.string.permission_grant_howto_hint,
                                                getString(R.string.app_name)))
                                .setPositiveButton(R.string.alert_btn_ok,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(
                                                    DialogInterface dialogInterface,
                                                    int i) {
                                            }
                                        }).setCancelable(false).create()
                                .show();
                    } else {
                        showMessage(getActivity(),
                                R.string.material_storage_permission_denied_simple_msg);
                    }
                }
                break;
        }
    }
}
