/*
 * Shows schedule search results in a sticky-header list, loading a Cursor through the support
 * LoaderManager using the search text and my-schedule flag from the fragment arguments.
 * onActivityCreated wires the listeners, reads the arguments and starts the loader. onLoadFinished
 * resolves column indexes into fragment fields and hands the cursor to the inner adapter, which
 * reads those fields when binding rows and headers. A tap opens the session details, and a long
 * press opens MyScheduleDialog. The dialog's local broadcast, received only between onResume and
 * onPause, tells the adapter which row changed so its badge can animate, then reloads the list.
 */
package com.ralnevel.android.eventedge.schedule;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnevel.android.eventedge.BaseFragment;
import com.ralnevel.android.eventedge.social.stream.SocialStreamNewPostActivity;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.world_food2017.R;

import java.text.ParseException;
import java.util.Date;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class ScheduleSearchListFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {

  public static final String TAG = ScheduleSearchListFragment.class.getSimpleName();
  private StickyListHeadersListView stickyList;
  private ScheduleSearchAdapter adapter;

  private ImageView e_imageView;
  private TextView e_textView;

  /**
   * Column indexes are resolved in onLoadFinished and read by the adapter in getView; they keep
   * their previous values when a later cursor has no rows.
   */
  private int COLUMN_GROUPBY;
  private int COLUMN_TITLE;
  private int COLUMN_LOCATION;
  private int COLUMN_START_TIME;
  private int COLUMN_END_TIME;
  private int COLUMN_IS_HAPPENING;
  private int COLUMN_ON_SCHEDULE;
  private int COLUMN_IS_FEATURED;
  private int COLUMN_CATEGORY_COLOR_CODE;
  /**
   * Top padding given to the title when the happening-now badge is hidden, so row heights stay
   * consistent.
   */
  private int agendaTitleTopPadding;
  /**
   * Read from the "isInMtSc" argument; forwarded to the loader only when onCreateLoader has to
   * build its own bundle.
   */
  private boolean isInMySchedule;
  /**
   * Title of the last long-pressed session, used to build the share text when the dialog
   * broadcasts an added-with-share status.
   */
  private String scheduleTitle;

  /**
   * Compared with ScheduleActivity.BY_TIME and BY_HAPPENING_NOW to choose the second row label and
   * the header text; defaults to 0 when the argument is absent.
   */
  int sortMode = 0;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.new_listfragment_layout, container, false);

    LinearLayout emptyView = (LinearLayout) v.findViewById(R.id.empty);

    this.e_imageView = (ImageView) emptyView.findViewById(R.id.img_blank);
    this.e_textView = (TextView) emptyView.findViewById(R.id.txt_err);
    stickyList = (StickyListHeadersListView) v.findViewById(R.id.listView);

    stickyList.setDrawingListUnderStickyHeader(true);
    stickyList.setAreHeadersSticky(true);
    // Empty-state image and message are set before the view is attached as the list's empty view,
    // so the placeholder is complete before any results arrive.
    setEmptyViewToListFragment(CommonsDAO.getModuleEmptyText(1, getString(R.string.no_entries)), R.drawable.blank_agenda_indicator);
    stickyList.setEmptyView(emptyView);

    return v;
  }

  private void setEmptyViewToListFragment(String emptyText, int emptyDrawable) {
    e_imageView.setImageResource(emptyDrawable);
    e_textView.setText(emptyText);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // Arguments are read before load, so sortMode and isInMySchedule are set by the time the
    // loader and adapter use them.
    init();
    handleArguements();
    load(false, getArguments());
  }

  private void handleArguements() {
    // Assumes arguments were supplied; the "isInMtSc" key is the same one onCreateLoader writes
    // into its fallback bundle.
    isInMySchedule = getArguments().getBoolean("isInMtSc");
    sortMode = getArguments().getInt("sortmode", 0);
  }

  private void init() {
    stickyList.setOnItemClickListener(onListViewItemClickListener);
    stickyList.setOnItemLongClickListener(longclicklistener);
    agendaTitleTopPadding = (int) getResources().getDimension(R.dimen.schedule_title_padding_wihtout_happeningow);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // The cast in getScheduleActivity means this fragment only works inside a ScheduleActivity; a
    // different host throws ClassCastException here and in the click handler.
    getScheduleActivity().isReadyToSearch(false, false);
  }

  private ScheduleActivity getScheduleActivity() {
    return (ScheduleActivity) getActivity();
  }

  /**
   * Load or reload the list.
   * @param isReload true to reload the existing list and force the loader load..
   */
  public void load(boolean isReload, Bundle bundle) {
    // restartLoader replaces any existing loader and its bundle, while initLoader reuses an
    // existing loader with its original bundle. forceLoad then starts a new query in both cases.
    // Exceptions are printed and swallowed, so a failed load leaves the list unchanged.
    try {
      if (isReload) {
        getLoaderManager().restartLoader(LOADER_ID, bundle, ScheduleSearchListFragment.this).forceLoad();
      } else {
        getLoaderManager().initLoader(LOADER_ID, bundle, ScheduleSearchListFragment.this).forceLoad();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * The Loader id.
   */
  static final int LOADER_ID = 1;

  @Override
  public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
    // Fallback when the loader is created without arguments: the bundle is rebuilt from the
    // fragment's search text and the stored flag.
    if (bundle == null) {
      bundle = new Bundle();
      bundle.putString("searchText", getArguments().getString("searchText"));
      bundle.putBoolean("isInMtSc", isInMySchedule);
    }
    return ScheduleDAO.getSearchingList(getActivity(), bundle);
  }

  @Override
  public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
    // The adapter is created lazily on the first result, so the list has no adapter until a load
    // finishes.
    if (adapter == null) {
      initAdapter();
    }
    // getColumnIndex returns -1 for a missing column. moveToFirst guards against an empty cursor,
    // which would otherwise leave no row to resolve from.
    if (cursor != null && cursor.moveToFirst()) {
      COLUMN_TITLE = cursor.getColumnIndex("agenda_title");
      COLUMN_LOCATION = cursor.getColumnIndex("location_name");
      COLUMN_START_TIME = cursor.getColumnIndex("start_time");
      COLUMN_END_TIME = cursor.getColumnIndex("end_time");
      COLUMN_IS_HAPPENING = cursor.getColumnIndex("is_happening");
      COLUMN_ON_SCHEDULE = cursor.getColumnIndex("on_schedule");
      COLUMN_IS_FEATURED = cursor.getColumnIndex("featured");
      COLUMN_GROUPBY = cursor.getColumnIndex("groupby");
      COLUMN_CATEGORY_COLOR_CODE = cursor.getColumnIndex("category_color_code");
    }
    // groupBy is set before changeCursor so the header rebuild triggered by notifyDataSetChanged
    // reads the right column.
    adapter.setGroupBy(COLUMN_GROUPBY);
    adapter.changeCursor(cursor);
  }

  @Override
  public void onLoaderReset(Loader<Cursor> loader) {
    adapter.changeCursor(null);
  }


  private void initAdapter() {
    adapter = new ScheduleSearchAdapter(getActivity(), null);
    stickyList.setAdapter(adapter);
  }

  /**
   * The id passed in is the row's _id from getItemId; request code 100 is not checked, only the
   * result code.
   */
  private AdapterView.OnItemClickListener onListViewItemClickListener = new AdapterView.OnItemClickListener() {
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      startActivityForResult(ScheduleDetailsActivity.getIntent(getActivity(), String.valueOf(id), getScheduleActivity().isInMySchedule()), 100);
    }
  };

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (resultCode == Activity.RESULT_OK) {
      // onContentChanged makes a started loader reload, so a change made on the details screen
      // appears in the results.
      getLoaderManager().getLoader(LOADER_ID).onContentChanged();
    }
  }

  AdapterView.OnItemLongClickListener longclicklistener = new AdapterView.OnItemLongClickListener() {
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
      // Feature 2 gates the add/remove dialog, and id -1 is ignored. The dialog opens in add mode
      // (true) when the session is not yet on my schedule, otherwise in remove mode. Returning
      // true consumes the long press, so no click follows.
      if (CommonsDAO.hasFeature(2)) {
        if (id != -1) {
          String sessionId = "" + id;
          // Stored so the broadcast receiver can include the title when the user chooses to share.
          scheduleTitle = ScheduleDAO.getScheduleName(sessionId);
          if (!ScheduleDAO.isInMySchedule("" + id)) {
            MyScheduleDialog.newInstance(sessionId, true).show(getFragmentManager(), "");
          } else {
            MyScheduleDialog.newInstance(sessionId, false).show(getFragmentManager(), "");
          }
        }

      }

      return true;
    }

  };

  @Override
  public void onPause() {
    super.onPause();
    // Pairs with the registration in onResume, so the receiver only runs while the fragment is
    // resumed.
    LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(myscheduleBroadcastReceiver);
  }

  private BroadcastReceiver myscheduleBroadcastReceiver = new BroadcastReceiver() {

    @Override
    public void onReceive(Context context, Intent intent) {
      // Expects extras with an int "status" and a numeric string "id"; a missing or non-numeric id
      // makes parseInt throw.
      Bundle bundle = intent.getExtras();
      int status = bundle.getInt("status");
      String agendaId = bundle.getString("id");
      // The adapter compares agendaId with each bound row's first column to play the badge
      // animation once, then resets it to -1.
      adapter.agendaId = Integer.parseInt(agendaId);
      adapter.status = status;

      switch (status) {
        // Only the added-with-share status does extra work. The sharing text is wrapped in the
        // social_share_schedule format with scheduleTitle unless the sharing type is custom.
        case MyScheduleDialog.STATUS_ADDED_WITH_SHARE:
          String text = CommonsDAO.getSharingText(1, agendaId);
          if (!CommonsDAO.isSharingTypeCustom()) {
            text = getString(R.string.social_share_schedule, scheduleTitle, text);
          }
          startActivity(SocialStreamNewPostActivity.getSocialShareIntent(getActivity(), text));
          break;
      }

      // Every status triggers a reload so the on_schedule badges reflect the change.
      getLoaderManager().getLoader(LOADER_ID).onContentChanged();

    }
  };

  @Override
  public void onResume() {
    super.onResume();
    LocalBroadcastManager.getInstance(getActivity()).registerReceiver(myscheduleBroadcastReceiver, new IntentFilter("com.ralnevel.android.eventedge.MyScheduleDialog"));
  }

  /**
   * Caches child views on the row so recycled rows skip findViewById.
   */
  class ViewHolder {
    TextView start_date, end_date, txt_label1, txt_label2, img_ishappening, img_mysc, img_featured;
    ImageView img_track;
  }

  /**
   * Cursor-backed adapter that the fragment swaps through changeCursor. Each method moves the
   * shared cursor to the requested position before reading, and column positions come from the
   * fragment's COLUMN_ fields.
   */
  public class ScheduleSearchAdapter extends BaseAdapter implements StickyListHeadersAdapter {

    private Context context;
    private Cursor cursor;
    private LayoutInflater inflater;
    public int status;
    private int groupBy;
    int agendaId = -1;

    ScheduleSearchAdapter(Context context, Cursor c) {
      this.cursor = c;
      this.context = context;
      inflater = LayoutInflater.from(context);
    }

    public void changeCursor(Cursor newCursor) {
      cursor = newCursor;
      notifyDataSetChanged();
    }

    public void setGroupBy(int groupBy) {
      this.groupBy = groupBy;
    }

    @Override
    public int getCount() {
      // Returns 0 for a null or empty cursor; moveToFirst also resets the cursor position.
      return cursor != null && cursor.moveToFirst() ? cursor.getCount() : 0;
    }

    @Override
    public Object getItem(int position) {
      // Returns the position itself rather than row data.
      return position;
    }

    @Override
    public long getItemId(int position) {
      // Returns the _id column, or 0 when the cursor is null or the position is out of range.
      return (cursor != null && cursor.moveToPosition(position)) ? cursor.getLong(cursor.getColumnIndex("_id")) : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

      ViewHolder holder;
      cursor.moveToPosition(position);
      if (convertView == null) {
        holder = new ViewHolder();
        convertView = inflater.inflate(R.layout.schedulelistitem, null);
        holder.start_date = (TextView) convertView.findViewById(R.id.start_date);
        holder.end_date = (TextView) convertView.findViewById(R.id.end_date);
        holder.txt_label1 = (TextView) convertView.findViewById(R.id.txt_label1);
        holder.txt_label2 = (TextView) convertView.findViewById(R.id.txt_label2);
        holder.img_track = (ImageView) convertView.findViewById(R.id.img_track);
        holder.img_mysc = (TextView) convertView.findViewById(R.id.img_mysc);
        holder.img_featured = (TextView) convertView.findViewById(R.id.img_featured);
        holder.img_ishappening = (TextView) convertView.findViewById(R.id.img_ishappening);
        convertView.setTag(holder);
      } else {
        holder = (ViewHolder) convertView.getTag();
      }

      String title = cursor.getString(COLUMN_TITLE);
      holder.txt_label1.setText(title);

      // In BY_TIME mode the headers already show the date, so the second label shows the location.
      // Other modes show the formatted start time, and on a parse failure the raw database text is
      // shown instead.
      if (sortMode == ScheduleActivity.BY_TIME) {
        String text = cursor.getString(COLUMN_LOCATION);
        holder.txt_label2.setText(text);
      } else {
        String text = cursor.getString(COLUMN_START_TIME);
        try {
          Date date = ScheduleDateUtil.getDBDate(text);
          text = ScheduleDateUtil.getDisplayDate(date);
        } catch (ParseException e) {
          e.printStackTrace();
        }
        holder.txt_label2.setText(text);

      }

      // A failed parse clears the field, so a recycled row does not keep another session's time.
      String startdate = cursor.getString(COLUMN_START_TIME);
      try {
        Date date = ScheduleDateUtil.getDBDate(startdate);
        String datestr = ScheduleDateUtil.getTimeDateLowercase(date);
        holder.start_date.setText(datestr);
      } catch (Exception e) {
        e.printStackTrace();
        holder.start_date.setText("");
      }

      String enddate = cursor.getString(COLUMN_END_TIME);
      try {
        Date date = ScheduleDateUtil.getDBDate(enddate);
        String datestr = ScheduleDateUtil.getTimeDateLowercase(date);
        holder.end_date.setText(datestr);
      } catch (Exception e) {
        e.printStackTrace();
        holder.end_date.setText("");
      }

      // The badge takes the space above the title, so padding is added only when the badge is
      // hidden.
      if (cursor.getInt(COLUMN_IS_HAPPENING) == 1) {
        holder.img_ishappening.setVisibility(View.VISIBLE);
        holder.txt_label1.setPadding(0, 0, 0, 0);
      } else {
        holder.img_ishappening.setVisibility(View.GONE);
        holder.txt_label1.setPadding(0, agendaTitleTopPadding, 0, 0);
      }

      int isInMySc = cursor.getInt(COLUMN_ON_SCHEDULE);

      // When the row's first column equals agendaId from the last broadcast, the badge scales up
      // if the session is now on my schedule, otherwise it scales down. agendaId is then reset to
      // -1 so the animation plays once. Example: a broadcast with id 42 and a row with id 42 and
      // on_schedule 1 plays scale_up, and later binds show no animation.
      if (CommonsDAO.hasFeature(2)) {
        if (isInMySc == 1) {
          if (agendaId == cursor.getInt(0)) {
            Animation animation = AnimationUtils.loadAnimation(context, R.anim.scale_up);
            holder.img_mysc.startAnimation(animation);
            agendaId = -1;
          }
          holder.img_mysc.setVisibility(View.VISIBLE);
        } else {
          if (agendaId == cursor.getInt(0)) {
            Animation animation = AnimationUtils.loadAnimation(context, R.anim.scale_down);
            holder.img_mysc.startAnimation(animation);
            agendaId = -1;
          }
          holder.img_mysc.setVisibility(View.GONE);
        }
      } else {
        holder.img_mysc.setVisibility(View.GONE);
      }

      // A null or unparseable color code falls back to grey #999999.
      String trackColor = cursor.getString(COLUMN_CATEGORY_COLOR_CODE);
      try {
        holder.img_track.setBackgroundColor(Color.parseColor(trackColor));
      } catch (Exception e) {
        holder.img_track.setBackgroundColor(Color.parseColor("#999999"));
      }

      // The featured badge shows only for "Y", compared case-insensitively.
      String str_featured = cursor.getString(COLUMN_IS_FEATURED);
      if (str_featured.equalsIgnoreCase("Y")) {
        holder.img_featured.setVisibility(View.VISIBLE);
      } else {
        holder.img_featured.setVisibility(View.GONE);
      }

      return convertView;
    }

    class HeaderViewHolder {
      TextView text;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
      HeaderViewHolder holder;
      cursor.moveToPosition(position);
      if (convertView == null) {
        holder = new HeaderViewHolder();
        convertView = inflater.inflate(R.layout.header_speaker, null);
        holder.text = (TextView) convertView.findViewById(R.id.txtLabel);
        convertView.setTag(holder);
      } else {
        holder = (HeaderViewHolder) convertView.getTag();
      }

      // Header text depends on the groupby value. The "ZZ!@" marker shows "Other". BY_TIME parses
      // the value as a date for display. BY_HAPPENING_NOW maps "0" to previous, "1" to now, and
      // anything else to upcoming. Other modes show the raw value, and an empty value shows a
      // blank header.
      String str = cursor.getString(groupBy);
      if (!TextUtils.isEmpty(str)) {

        if (str.equals("ZZ!@")) {
          holder.text.setText("Other");
        } else {
          if (sortMode == ScheduleActivity.BY_TIME) {
            try {
              Date date = ScheduleDateUtil.getSimpleDate(str);
              String datestr = ScheduleDateUtil.getDisplayDate(date);
              holder.text.setText(datestr);
            } catch (ParseException e) {
              e.printStackTrace();
            }
          } else {
            if (sortMode == ScheduleActivity.BY_HAPPENING_NOW) {
              if (str.equalsIgnoreCase("0")) {
                holder.text.setText(context.getString(R.string.sort_happening_previous));
              } else if (str.equalsIgnoreCase("1")) {
                holder.text.setText(context.getString(R.string.sort_happening_now));
              } else {
                holder.text.setText(context.getString(R.string.sort_happening_upcoming));
              }
            } else {
              holder.text.setText(cursor.getString(groupBy));
            }
          }
        }

      } else {
        holder.text.setText("");
      }

      return convertView;
    }

    @Override
    public long getHeaderId(int position) {
      // Rows with equal groupby strings get the same id, so adjacent rows in one group share a
      // single sticky header.
      cursor.moveToPosition(position);
      return cursor.getString(groupBy).hashCode();
    }

  }

}
