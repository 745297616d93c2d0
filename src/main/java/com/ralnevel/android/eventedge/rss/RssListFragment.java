/*
 * Shows the RSS feeds returned by RssDAO in a ListView and opens a RssDetailFragment for the
 * chosen feed, which replaces this list inside the R.id.rsslistcontent container of the host
 * RssListActivity. onActivityCreated runs initUI, setUI and then data in that order, because
 * data() fills the adapter that initUI creates and setUI binds. When exactly one feed exists, the
 * list is skipped and that feed's detail opens at once. The host activity's setButtons is passed
 * false while the list loads and true once a feed is chosen by tap.
 */
package com.ralnevel.android.eventedge.rss;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnevel.android.eventedge.BaseCustomListFragment;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.eventedge.world_food2017.R;

import java.util.ArrayList;

public class RssListFragment extends BaseCustomListFragment {
    /**
     * Created in initUI; setUI binds it and data() fills it, so it must exist before either runs.
     */
    private MainItemAdapter mainAdapter;
    /**
     * Feeds last loaded by data(); onListItemClick looks up the tapped feed by position, which
     * matches the adapter rows because the same list object is handed to the adapter.
     */
    private ArrayList<RssMainVO> list;
    /**
     * Set in initUI from the activity and used by the adapter's getView to inflate each row.
     */
    private LayoutInflater inflater;

    /**
     * Link and id of the last feed chosen, by tap or by the single-feed shortcut; they are only
     * passed on in the detail fragment's arguments.
     */
    private String rssLink = "";
    private String rssID = "";
    private RssListActivity rssListMainActivity;
    private Bitmap defaultBitmap;
    /**
     * Static, so its value is shared by every instance and lasts for the life of the process.
     */
    private static boolean trackRss = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if this fragment is attached to any other activity.
        this.rssListMainActivity = (RssListActivity) activity;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (trackRss) {
            trackRss = false;
        }
        initUI();
        setUI();
        data(0);
    }

    private void initUI() {
        this.inflater = LayoutInflater.from(getActivity());
        defaultBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.speakerstandard);
        mainAdapter = new MainItemAdapter();
        // Sets the empty view shown when the adapter has no rows, with text from CommonsDAO and
        // the blank RSS drawable.
        setEmptyViewToListFragment(CommonsDAO.getModuleEmptyText(17, getString(R.string.no_entries)),
                R.drawable.blank_rss_indicator);
    }

    private void setUI() {
        ListView listView = getListView();
        listView.setDivider(getResources().getDrawable(R.drawable.greyline));
        setListAdapter(mainAdapter);
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        // Hides the list before the detail fragment replaces it; this method does not show the
        // list again.
        setListShown(false);

        rssListMainActivity.setButtons(true);
        rssID = list.get(position).getRss_id();
        rssLink = list.get(position).getRss_link();
        Bundle bundle = new Bundle();
        bundle.putString("rssID", rssID);
        bundle.putString("rssLink", rssLink);
        invokeRssDetailFragment(bundle);
    }

    /**
     * Shows progress, loads the feeds and then either opens the single feed's detail or binds the
     * list; setListShown(true) runs in every branch, including after the detail fragment has been
     * opened.
     */
    private void data(int nSelectedIndex) {
        setListShown(false);

        rssListMainActivity.setButtons(false);
        list = RssDAO.getRssMainList();
        if (list != null && list.size() > 0) {

            // A single feed opens its details directly
            if (list.size() == 1) {
                rssID = list.get(0).getRss_id();
                rssLink = list.get(0).getRss_link();
                Bundle bundle = new Bundle();
                bundle.putString("rssID", rssID);
                bundle.putString("rssLink", rssLink);
                invokeRssDetailFragment(bundle);
            } else {
                mainAdapter.setList(list);
                mainAdapter.notifyDataSetChanged();
            }

        } else {
            // no records over here
            mainAdapter.setList(list);
            mainAdapter.notifyDataSetChanged();
        }
        setListShown(true);
    }

    private class MainItemAdapter extends BaseAdapter {

        private ArrayList<RssMainVO> list = new ArrayList<RssMainVO>();

        /**
         * A non-null list is kept by reference and shared with the fragment; null empties the
         * current list in place instead of replacing it.
         */
        public void setList(ArrayList<RssMainVO> newList) {
            if (newList != null) {
                list = newList;
            } else {
                list.clear();
            }
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row position doubles as the id, so ids change whenever the list changes.
            return position;
        }

        @Override
        public View getView(int pos, View row, ViewGroup parent) {
            ViewHolder holder;
            RssMainVO vo = (RssMainVO) this.getItem(pos);
            // A fresh row is inflated and its child views are cached in a ViewHolder tag; a
            // recycled row reuses its tag and skips the findViewById lookups.
            if (row == null) {
                holder = new ViewHolder();
                row = inflater.inflate(R.layout.rssmain_listitem, null);
                holder.iv_image = (ImageView) row.findViewById(R.id.img_rss);
                holder.txtName = (TextView) row.findViewById(R.id.txt_title);
                row.setTag(holder);
            } else {
                holder = (ViewHolder) row.getTag();
            }

            // A null image name becomes an empty string, so the request URL ends at the thumbnail
            // path.
            String str_image = vo.getRss_image() != null ? vo.getRss_image() : "";

            // The shared application image loader fetches the thumbnail into the row's ImageView.
            EventEdgeApplication.mImageLoader.get(UrlUtil.EE_BASE_URL + UrlUtil.RSS_THUMB_URL + str_image,
                    holder.iv_image);
            holder.txtName.setText(vo.getFeed_name());
            return row;
        }

        private class ViewHolder {

            ImageView iv_image;
            TextView txtName;
        }

    }

    /**
     * Adding the transaction to the back stack lets Back return from the detail to this list.
     */
    private void invokeRssDetailFragment(Bundle extras) {
        RssDetailFragment detailFragment = new RssDetailFragment();
        detailFragment.setArguments(extras);
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        ft.addToBackStack(null);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.replace(R.id.rsslistcontent, detailFragment, RssDetailFragment.TAG);
        ft.commit();
    }

}
