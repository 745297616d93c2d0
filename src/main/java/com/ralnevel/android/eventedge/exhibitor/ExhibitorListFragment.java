/*
 * Shows the exhibitors of one event feature in a list with sticky section headers, loading them as
 * a Cursor through the support LoaderManager. Arguments for tab, sort mode, search and feature id
 * are read in onCreateView and onActivityCreated, and load hands a Bundle to the loader.
 * onLoadFinished gives the cursor to the inner adapter and, in the same callback, caches column
 * indexes in the COLUMN_ fields, which the adapter reads for every row and header. Tapping a row
 * opens the detail screen for a result. Tapping the favorite icon writes the change locally, posts
 * it and reloads through updateFragment.
 */
package com.ralnevel.android.eventedge.exhibitor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.CharArrayBuffer;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.ui.NetworkImageView;
import com.facebook.R;
import com.ralnevel.android.eventedge.BaseFragment;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.exhibitormap.ExhibitorMapActivity;
import com.ralnevel.android.eventedge.social.AccountsAPI;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.Constants;
import com.ralnevel.android.eventedge.util.EventSettings;
import com.ralnevel.android.eventedge.util.NetworkUtil;
import com.ralnevel.android.eventedge.util.UrlUtil;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Acts as its own loader callback, so load, onCreateLoader and onLoadFinished share the fragment's
 * fields rather than passing state between objects.
 */
public class ExhibitorListFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    public static final String CONSTANT_HYPHEN = "-";
    public static final String KEY_CATEGORY_ID = "category_id";
    public static final String KEY_CATEGORY_NAME = "category_name";
    public static final String KEY_SEARCH = "search";
    public static final String KEY_SORT_MODE = "sort_mode";
    /**
     * The fragment's one loader id; load and updateFragment both look the loader up by this id.
     */
    private static final int LOADER_ID = 200;
    public static final int REQUEST_DETAIL = 10;
    public static String TAG = ExhibitorListFragment.class.getSimpleName();
    private ExhibitorListAdapter adapter;
    private ImageView e_imageView;
    private TextView e_textView;
    private LinearLayout emptyView;
    private String imageUrl;
    private StickyListHeadersListView listView;
    private int sortMode;
    private Constants.ListTab tab;
    /**
     * Starts at 8 and is replaced by the "extra_feature_id" argument when one is present. It is
     * sent with favorite updates and is written into every loader bundle.
     */
    int featureID = 8;
    /**
     * Cursor column names that onLoadFinished resolves into the COLUMN_ indexes below.
     */
    private String EXHIBITOR_FAVORITED = "favorited";
    private String EXHIBITOR_ID = "_id";
    private String EXHIBITOR_NAME = "exhibitor_name";
    private String VENUE_NAME = "venue_name";
    private String CATEGORY_NAME = "category_name";
    private String EXHIBITOR_LOGO = "exhibitor_logo";
    private String EXHIBITOR_LOCATION = "exhibitor_location";
    private String EXHIBITOR_FEATURED = "featured";
    private String COLOR_CODE = "category_color_code";
    private String LOCATION = "location";
    private String GROUPBY = "groupby";
    private String LOCATION_MAP = "location_map";
    /**
     * Column indexes taken from the latest non-empty cursor. They keep their old values when an
     * empty cursor arrives, and any column the cursor lacks gives -1.
     */
    private int COLUMN_LOGO;
    private int COLUMN_NAME;
    private int COLUMN_ID;
    private int COLUMN_FAVORITED;
    private int COLUMN_FEATURED;
    private int COLUMN_LABLE2;
    private int COLUMN_LABLE1;
    private int COLUMN_GROUPBY;
    private int COLUMN_LOCATION;
    private int COLUMN_CATEGORY_COLOR;
    private int COLUMN_LOCATION_MAP;
    private String search = "";
    private boolean showHeader = false;
    /**
     * Row taps read the exhibitor id that getView stored as a String tag. An id below zero opens
     * nothing, and a non-numeric tag makes Long.parseLong throw.
     */
    private View.OnClickListener onLayoutClickLisener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String id = (String) v.getTag(R.id.homeAsUp);
            if (Long.parseLong(id) >= 0) {
                boolean isInteractiveMap = ExhibitorListFragment.this.getActivity() instanceof ExhibitorMapActivity;
                // REQUEST_DETAIL is what onActivityResult checks before
                // reloading. The detail screen is told whether the host is the map activity.
                ExhibitorListFragment.this.startActivityForResult(ExhibitorDetailActivity.getIntent(ExhibitorListFragment.this.getActivity(), Long.parseLong(id), isInteractiveMap), REQUEST_DETAIL);
            }
        }
    };
    private View.OnClickListener onFavoriteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                // Nothing changes while the device is offline, so the local favorite and the
                // posted one are never split.
                if (NetworkUtil.isOnline(ExhibitorListFragment.this.getActivity())) {
                    String id = (String) v.getTag(R.id.homeAsUp);
                    String favourited = (String) v.getTag(com.ralnevel.android.eventedge.world_food2017.R.id.key_tag_actionId);
                    // A negative id returns before the local write and the network post.
                    if (Long.parseLong(id) < 0) {
                        return;
                    }
                    // The tag holds the state shown before the tap. For example, "0" becomes
                    // updateFavorites(..., true) and postFavorite(..., 1), while "1" becomes false
                    // and 0.
                    CommonsDAO.updateFavorites(id, ExhibitorListFragment.this.featureID + "", "0".equals(favourited));
                    AccountsAPI.postFavorite(ExhibitorListFragment.this.featureID + "", id, Integer.parseInt(favourited) == 0 ? 1 : 0, "favorite");
                    // Reloads the cursor so the icon is redrawn from the stored favorite state.
                    ExhibitorListFragment.this.updateFragment();
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * The argument keys must match those read by onCreateView, handleArgument and init. The search
     * key is not set here, so a fresh instance starts with an empty search.
     */
    public static ExhibitorListFragment newInstance(Constants.ListTab tab, int sortMode, int featureID) {
        ExhibitorListFragment f = new ExhibitorListFragment();
        Bundle b = new Bundle();
        b.putSerializable("extra_list_tab", tab);
        b.putInt("sort_mode", sortMode);
        b.putInt("extra_feature_id", featureID);
        f.setArguments(b);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle icicle) {
        View v = inflater.inflate(com.ralnevel.android.eventedge.world_food2017.R.layout.new_listfragment_layout, null);
        this.emptyView = (LinearLayout) v.findViewById(com.ralnevel.android.eventedge.world_food2017.R.id.empty);
        this.listView = (StickyListHeadersListView) v.findViewById(com.ralnevel.android.eventedge.world_food2017.R.id.listView);
        this.e_imageView = (ImageView) this.emptyView.findViewById(com.ralnevel.android.eventedge.world_food2017.R.id.img_blank);
        this.e_textView = (TextView) this.emptyView.findViewById(com.ralnevel.android.eventedge.world_food2017.R.id.txt_err);
        this.listView.setDrawingListUnderStickyHeader(true);
        this.listView.setAreHeadersSticky(true);
        // The feature id is read this early because the empty-list text just below is looked up by
        // it, before onActivityCreated runs.
        if (getArguments() != null && getArguments().containsKey("extra_feature_id")) {
            this.featureID = getArguments().getInt("extra_feature_id");
        }
        setEmptyViewToListFragment(CommonsDAO.getModuleEmptyText(this.featureID, getString(com.ralnevel.android.eventedge.world_food2017.R.string.no_entries)), com.ralnevel.android.eventedge.world_food2017.R.drawable.blank_exhibitor_indicator);
        this.listView.setEmptyView(this.emptyView);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Order matters: arguments are read first, then init sets the sort mode and image URL, and
        // only then does the first load run with the original arguments.
        handleArgument();
        init();
        load(getArguments());
    }

    private void handleArgument() {
        if (getArguments() != null) {
            this.tab = (Constants.ListTab) getArguments().getSerializable("extra_list_tab");
            if (getArguments().containsKey("extra_feature_id")) {
                this.featureID = getArguments().getInt("extra_feature_id");
            }
        }
    }

    private void init() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            if (bundle.containsKey("sort_mode")) {
                this.sortMode = bundle.getInt("sort_mode");
            }
            if (bundle.containsKey("search")) {
                this.search = bundle.getString("search");
            }
            if (bundle.containsKey("extra_feature_id")) {
                this.featureID = bundle.getInt("extra_feature_id");
            }
            // A non-empty search forces sort mode 0, which also makes getView show the first
            // label.
            if (this.search.length() > 0) {
                this.sortMode = 0;
            }
        }
        this.showHeader = true;
        // Logo file names from the cursor are appended to this prefix in getView.
        this.imageUrl = UrlUtil.EE_BASE_URL + getString(com.ralnevel.android.eventedge.world_food2017.R.string.exhibitor_image_url);
    }

    /**
     * The sort mode is also kept by this fragment; the other arguments go only to the loader. The
     * tab is carried over from the current instance.
     */
    public void reloadFragment(String searchString, int sortmode, int featureID) {
        this.sortMode = sortmode;
        Bundle b = new Bundle();
        b.putSerializable("extra_list_tab", this.tab);
        b.putInt("sort_mode", sortmode);
        b.putString("search", searchString);
        // onCreateLoader overwrites this key with the fragment's own featureID, so the loader gets
        // that value. The search string is passed only in the bundle and is not stored in
        // this.search.
        b.putInt("extra_feature_id", featureID);
        load(b);
    }

    private void initAdapter(Cursor cursor) {
        // Runs once, for the first cursor. Later cursors arrive through changeCursor so the list
        // keeps its adapter.
        this.adapter = new ExhibitorListAdapter(getActivity(), cursor, this.showHeader);
        this.listView.setAdapter(this.adapter);
    }

    private void setEmptyViewToListFragment(String string, int resId) {
        this.e_imageView.setImageResource(resId);
        this.e_textView.setText(string);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // When the host is ExhibitorActivity, it is told to clear its search as this list goes
        // away.
        if (getActivity() instanceof ExhibitorActivity) {
            ExhibitorActivity activity = (ExhibitorActivity) getActivity();
            activity.onSeachClear();
        }
    }

    public void load(Bundle arguments) {
        try {
            // The first call creates the loader. Later calls restart it so the new bundle reaches
            // onCreateLoader. forceLoad starts the query at once, and any exception is printed and
            // swallowed.
            if (getLoaderManager().getLoader(LOADER_ID) == null) {
                getLoaderManager().initLoader(LOADER_ID, arguments, this).forceLoad();
            } else {
                getLoaderManager().restartLoader(LOADER_ID, arguments, this).forceLoad();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        // The bundle can be null when the fragment was made without arguments, so an empty one is
        // made to carry the feature id.
        if (bundle == null) {
            bundle = new Bundle();
        }
        bundle.putInt("extra_feature_id", this.featureID);
        return ExhibitorDAO.getExhibitorListNew(getActivity(), bundle);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor c) {
        if (this.adapter == null) {
            initAdapter(c);
        } else {
            this.adapter.changeCursor(c);
        }
        // moveToFirst is false for an empty cursor. The indexes and groupBy then keep their
        // previous values, and getCount returns 0, so no row reads them.
        if (c != null && c.moveToFirst()) {
            this.COLUMN_ID = c.getColumnIndex(this.EXHIBITOR_ID);
            this.COLUMN_FAVORITED = c.getColumnIndex(this.EXHIBITOR_FAVORITED);
            this.COLUMN_NAME = c.getColumnIndex(this.EXHIBITOR_NAME);
            this.COLUMN_LOGO = c.getColumnIndex(this.EXHIBITOR_LOGO);
            this.COLUMN_GROUPBY = c.getColumnIndex(this.GROUPBY);
            this.COLUMN_LABLE2 = c.getColumnIndex(this.LOCATION);
            this.COLUMN_LOCATION = c.getColumnIndex(this.EXHIBITOR_LOCATION);
            this.COLUMN_FEATURED = c.getColumnIndex(this.EXHIBITOR_FEATURED);
            this.COLUMN_CATEGORY_COLOR = c.getColumnIndex(this.COLOR_CODE);
            this.COLUMN_LOCATION_MAP = c.getColumnIndex(this.LOCATION_MAP);
            // Sort mode 1 points the first label at the venue name, and any other mode points it
            // at the category. getView shows that label only in mode 0.
            if (this.sortMode == 1) {
                this.COLUMN_LABLE1 = c.getColumnIndex(this.VENUE_NAME);
            } else {
                this.COLUMN_LABLE1 = c.getColumnIndex(this.CATEGORY_NAME);
            }
            // The adapter uses this index both for header text and for header ids.
            this.adapter.setGroupBy(this.COLUMN_GROUPBY);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
    }

    public void updateFragment() {
        try {
            // onContentChanged makes a started loader run its query again. Before load has created
            // the loader, getLoader returns null, and the resulting exception is caught and
            // printed.
            getLoaderManager().getLoader(LOADER_ID).onContentChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The list reloads only after a detail screen opened from this
        // list reports a change.
        if (requestCode == REQUEST_DETAIL && resultCode == Activity.RESULT_OK) {
            updateFragment();
        }
    }

    /**
     * Holds the cursor itself rather than extending a cursor adapter. Each method moves the one
     * shared cursor to its position before reading, so reads must follow the move with no other
     * position change in between.
     */
    public class ExhibitorListAdapter extends BaseAdapter implements StickyListHeadersAdapter {
        private Cursor cursor;
        private int groupBy;
        private LayoutInflater inflater;
        boolean showHeader = false;
        /**
         * Read once when the adapter is created. When true, the second label comes from the
         * location_map column; otherwise it comes from location, with exhibitor_location as a
         * fallback.
         */
        boolean interactive = EventSettings.getBoolean("exhibitor_interactive", EventEdgeApplication.EVENT_ID);

        public ExhibitorListAdapter(Context context, Cursor c, boolean headerVisibility) {
            this.cursor = c;
            this.inflater = LayoutInflater.from(context);
            this.showHeader = headerVisibility;
        }

        /**
         * Swaps in the new cursor and redraws. Column indexes are set by the fragment right after
         * this call, in the same callback.
         */
        public void changeCursor(Cursor c) {
            this.cursor = c;
            notifyDataSetChanged();
        }

        public void setGroupBy(int groupBy) {
            this.groupBy = groupBy;
        }

        @Override
        public int getCount() {
            // Returns 0 for a missing or empty cursor, so the list's empty view shows.
            if (this.cursor == null || !this.cursor.moveToFirst()) {
                return 0;
            }
            return this.cursor.getCount();
        }

        @Override
        public Object getItem(int position) {
            // Returns the shared cursor placed on this row. It must be read before anything else
            // moves the cursor.
            this.cursor.moveToPosition(position);
            return this.cursor;
        }

        @Override
        public long getItemId(int position) {
            // With no cursor yet, the position stands in as the id.
            if (this.cursor == null) {
                return position;
            }
            this.cursor.moveToPosition(position);
            long id = this.cursor.getLong(ExhibitorListFragment.this.COLUMN_ID);
            return id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A recycled row reuses its holder, so each row is inflated and looked up only once.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = this.inflater.inflate(com.ralnevel.android.eventedge.world_food2017.R.layout.exibitornew_listitem, null);
                holder.txt_title = (TextView) convertView.findViewById(com.ralnevel.android.eventedge.world_food2017.R.id.txt_title);
                holder.txt_label1 = (TextView) convertView.findViewById(com.ralnevel.android.eventedge.world_food2017.R.id.txt_label1);
                holder.txt_label2 = (TextView) convertView.findViewById(com.ralnevel.android.eventedge.world_food2017.R.id.txt_label2);
                holder.txt_featured = (TextView) convertView.findViewById(com.ralnevel.android.eventedge.world_food2017.R.id.img_featured);
                holder.ivFavorited = (ImageView) convertView.findViewById(com.ralnevel.android.eventedge.world_food2017.R.id.ivFavorite);
                holder.rootLayout = (RelativeLayout) convertView.findViewById(com.ralnevel.android.eventedge.world_food2017.R.id.RelativeLayout1);
                holder.iv_pic = (NetworkImageView) convertView.findViewById(com.ralnevel.android.eventedge.world_food2017.R.id.iv_pic);
                // The gray shape shows while a logo loads and when the URL is null.
                holder.iv_pic.setDefaultImageResId(com.ralnevel.android.eventedge.world_food2017.R.drawable.shape_flat_gray_light);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            this.cursor.moveToPosition(position);
            String title = this.cursor.getString(ExhibitorListFragment.this.COLUMN_NAME);
            holder.txt_title.setText(title);

            // The first label is only shown in the default sort mode
            this.cursor.copyStringToBuffer(ExhibitorListFragment.this.COLUMN_LABLE1, holder.label1Buffer);
            if (holder.label1Buffer.sizeCopied > 0 && ExhibitorListFragment.this.sortMode == 0) {
                holder.txt_label1.setVisibility(View.VISIBLE);
                holder.txt_label1.setText(holder.label1Buffer.data, 0, holder.label1Buffer.sizeCopied);
            } else {
                holder.txt_label1.setVisibility(View.GONE);
            }

            // In interactive mode only location_map is tried, and the label is hidden when it is
            // empty.
            if (this.interactive) {
                String label2 = this.cursor.getString(ExhibitorListFragment.this.COLUMN_LOCATION_MAP);
                if (label2 != null && label2.length() > 0) {
                    // A trailing hyphen makes every hyphen go, not only the last. For example,
                    // "A-12-" becomes "A12" and "Hall 3 -" becomes "Hall 3 ".
                    if (label2.trim().endsWith("-")) {
                        label2 = label2.replace("-", "");
                    }
                    holder.txt_label2.setText(label2);
                    holder.txt_label2.setVisibility(View.VISIBLE);
                } else {
                    holder.txt_label2.setVisibility(View.GONE);
                }
            } else {
                // The location column is tried first. A null or empty value falls back to
                // exhibitor_location below.
                String label2 = this.cursor.getString(ExhibitorListFragment.this.COLUMN_LABLE2);
                if (label2 != null && label2.length() > 0) {
                    if (label2.trim().endsWith("-")) {
                        label2 = label2.replace("-", "");
                    }
                    holder.txt_label2.setText(label2);
                    holder.txt_label2.setVisibility(View.VISIBLE);
                } else {
                    // Fall back to the exhibitor location
                    String location = this.cursor.getString(ExhibitorListFragment.this.COLUMN_LOCATION);
                    if (location != null && location.length() > 0) {
                        holder.txt_label2.setText(location);
                        holder.txt_label2.setVisibility(View.VISIBLE);
                    } else {
                        holder.txt_label2.setVisibility(View.GONE);
                    }
                }
            }

            // For example, a logo value "x.png" gives imageUrl + "x.png". An empty logo sets a
            // null URL, which clears any image left from a recycled row and leaves the default
            // shape.
            if (!TextUtils.isEmpty(this.cursor.getString(ExhibitorListFragment.this.COLUMN_LOGO))) {
                String url = ExhibitorListFragment.this.imageUrl + this.cursor.getString(ExhibitorListFragment.this.COLUMN_LOGO);
                holder.iv_pic.setImageUrl(url, EventEdgeApplication.mImageLoader);
            } else {
                holder.iv_pic.setImageUrl(null, EventEdgeApplication.mImageLoader);
            }

            // The flag matches "Y" in either case, so "y" also shows the featured badge.
            if (this.cursor.getString(ExhibitorListFragment.this.COLUMN_FEATURED).equalsIgnoreCase("Y")) {
                holder.txt_featured.setVisibility(View.VISIBLE);
            } else {
                holder.txt_featured.setVisibility(View.GONE);
            }

            // Only a stored value of exactly 1 shows the favorite as on.
            if (this.cursor.getInt(ExhibitorListFragment.this.COLUMN_FAVORITED) == 1) {
                holder.ivFavorited.setBackgroundResource(com.ralnevel.android.eventedge.world_food2017.R.drawable.selector_favorite_on);
            } else {
                holder.ivFavorited.setBackgroundResource(com.ralnevel.android.eventedge.world_food2017.R.drawable.selector_favorite_normal);
            }
            // The id and favorite state are kept as String tags on the icon for
            // onFavoriteClickListener, which parses them again on tap.
            holder.ivFavorited.setTag(R.id.homeAsUp, this.cursor.getString(ExhibitorListFragment.this.COLUMN_ID));
            holder.ivFavorited.setTag(com.ralnevel.android.eventedge.world_food2017.R.id.key_tag_actionId, this.cursor.getString(ExhibitorListFragment.this.COLUMN_FAVORITED));
            holder.ivFavorited.setOnClickListener(ExhibitorListFragment.this.onFavoriteClickListener);
            // The whole row carries the same id tag for onLayoutClickLisener, which opens the
            // detail screen.
            holder.rootLayout.setTag(R.id.homeAsUp, this.cursor.getString(ExhibitorListFragment.this.COLUMN_ID));
            holder.rootLayout.setOnClickListener(ExhibitorListFragment.this.onLayoutClickLisener);
            return convertView;
        }

        @Override
        public View getHeaderView(int position, View view, ViewGroup arg2) {
            View headerView;
            // With headers off, an invisible placeholder is returned.
            if (!this.showHeader) {
                View dummyView = new View(ExhibitorListFragment.this.getActivity());
                dummyView.setVisibility(View.GONE);
                return dummyView;
            }
            // The header reads the row at this position, and rows sharing a header id show the
            // same text.
            this.cursor.moveToPosition(position);
            HeaderViewHolder holder = null;
            if (view == null) {
                holder = new HeaderViewHolder();
                headerView = this.inflater.inflate(com.ralnevel.android.eventedge.world_food2017.R.layout.header_speaker, null);
                holder.text = (TextView) headerView.findViewById(com.ralnevel.android.eventedge.world_food2017.R.id.txtLabel);
                headerView.setTag(holder);
            } else {
                headerView = view;
                holder = (HeaderViewHolder) headerView.getTag();
            }
            // The header text is the group-by column of the row, the same value that getHeaderId
            // keys on.
            holder.text.setText(this.cursor.getString(this.groupBy));
            // A missing color column gives -1, and the header then gets a fixed light gray at
            // alpha DD. A present but empty code leaves the background as it was, so a recycled
            // header keeps its earlier color.
            if (ExhibitorListFragment.this.COLUMN_CATEGORY_COLOR != -1) {
                String colorCode = this.cursor.getString(ExhibitorListFragment.this.COLUMN_CATEGORY_COLOR);
                if (!TextUtils.isEmpty(colorCode)) {
                    headerView.setBackgroundColor(Color.parseColor(colorCode));
                }
            } else {
                headerView.setBackgroundColor(Color.parseColor("#DDF5F5F5"));
            }
            return headerView;
        }

        @Override
        public long getHeaderId(int position) {
            // With no cursor, every row gets id 0 and so shares one header.
            if (this.cursor == null) {
                return 0L;
            }
            this.cursor.moveToPosition(position);
            String headerText = this.cursor.getString(this.groupBy);
            // Consecutive rows with equal ids share one header. Empty text gives 0. When the group
            // column index is 0, the id is the first character, so "Apple" and "Avocado" share 'A'
            // (65). Otherwise the whole text's hashCode is the id.
            return TextUtils.isEmpty(headerText) ? 0L : this.groupBy == 0 ? headerText.charAt(0) : headerText.hashCode();
        }

        /**
         * Caches the one label of a header view so a recycled header skips findViewById.
         */
        class HeaderViewHolder {
            TextView text;

            HeaderViewHolder() {
            }
        }

        /**
         * Caches a row's views. The 128-char buffer is reused for the first label on every bind of
         * this row.
         */
        class ViewHolder {
            ImageView ivFavorited;
            NetworkImageView iv_pic;
            RelativeLayout rootLayout;
            TextView txt_featured;
            TextView txt_label1;
            TextView txt_label2;
            TextView txt_title;
            CharArrayBuffer label1Buffer = new CharArrayBuffer(128);

            ViewHolder() {
            }
        }
    }
}
