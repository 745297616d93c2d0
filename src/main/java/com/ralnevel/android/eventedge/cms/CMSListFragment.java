/*
 * Shows the CMS sections that are children of one section and routes a chosen entry either to a
 * nested list or to a detail screen. onActivityCreated reads the arguments through init and loads
 * rows via CMSDAO.getList. When exactly one row comes back, it opens that row at once, and the
 * host activity is finished after navigating. handleClick asks CMSDAO whether the section has
 * active children. If it does, a new CMSListActivity is started; if not, goToDetail parses the
 * description JSON and uses the section type to open a web view, a map, an internal or external
 * link, or the sponsors screen.
 */
package com.ralnevel.android.eventedge.cms;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.ui.NetworkImageView;
import com.flurry.android.FlurryAgent;
import com.ralnevel.android.analytics.api.AnalyticsUtil;
import com.ralnevel.android.eventedge.BaseCustomListFragment;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.about.AboutSponsorsActivity;
import com.ralnevel.android.eventedge.util.CommonUtil;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.eventedge.webview.WebViewActivityNew;
import com.ralnevel.android.eventedge.world_food2017.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class CMSListFragment extends BaseCustomListFragment {

    private AboutAdapter adapter;
    private int featureId = 24;
    /**
     * Host activity. It supplies the module name for an auto-opened entry and is finished after
     * that navigation.
     */
    private CMSListActivity aboutListActivity;
    private String sectionId;
    /**
     * True only after a lone entry was opened automatically. It makes each navigation path finish
     * the host, reuse the host's title and omit the back flag.
     */
    private boolean finishCurrentActivity = false;
    /**
     * Together with finishCurrentActivity, this hides the back button on detail screens opened
     * from the root list.
     */
    private boolean isRoot;

    /**
     * Example: id "12" is stored and logs "SubNum_12"; id "0" is stored but logs nothing; an empty
     * or null id is not stored, so sectionId stays null. A non-numeric id makes Integer.parseInt
     * throw.
     */
    public static CMSListFragment newInstance(int featureId, String id, boolean isFromSplashScreen) {
        Bundle b = new Bundle();
        b.putInt("extra_feature_id", featureId);
        b.putBoolean("ARG_FROM_SPASH_SCREEN", isFromSplashScreen);
        if (!TextUtils.isEmpty(id)) {
            b.putString("extra_id", id);
            if (Integer.parseInt(id) > 0) {
                String logEvent = "SubNum_" + id;//To Track sub categories
                FlurryAgent.logEvent(logEvent);
                AnalyticsUtil.logEvent(logEvent);
            }
        }
        CMSListFragment f = new CMSListFragment();
        f.setArguments(b);
        return f;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        init();
        // init must run first, because it sets featureId and sectionId for this query. The list is
        // null when nothing matches.
        ArrayList<CMSVO> list = CMSDAO.getList(getActivity(), featureId, sectionId);

        // A single entry is opened directly instead of showing a one-item list
        if (list != null && list.size() == 1) {
            // Set before handleClick so that the chosen navigation path finishes the host instead
            // of leaving an empty one-entry screen behind it.
            finishCurrentActivity = true;
            handleClick(list.get(0));
        } else {
            setListShown(true);
            // A null list is accepted because getCount then returns 0 and the empty view shows.
            adapter.setList(list);
            adapter.notifyDataSetChanged();
        }
    }

    private void init() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            featureId = bundle.getInt("extra_feature_id");
            sectionId = bundle.getString("extra_id");
            isRoot = bundle.getBoolean("ARG_FROM_SPASH_SCREEN");
        }
        aboutListActivity = (CMSListActivity) getActivity();

        adapter = new AboutAdapter(getActivity());
        // Hides the list until the data is loaded. The empty text comes from the module setting,
        // with the no_entries string as the fallback.
        setListShown(false);
        setEmptyViewToListFragment(CommonsDAO.getModuleEmptyText(featureId,getString(R.string.no_entries)), R.drawable.blank_about_indicator);
        setListAdapter(adapter);

    }
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        CMSVO aboutVO = adapter.getItem(position);
        handleClick(aboutVO);
    }

    private void handleClick(CMSVO aboutVO) {
        // Example: if section 7 of feature 24 has active children, a new list for section 7 opens.
        // Its title is the host's name when the entry was auto-opened, and otherwise the row's
        // title.
        if (CMSDAO.getCMSsubCategory(String.valueOf(aboutVO.getAbout_section_id()), String.valueOf(featureId))) {
            Intent i = new Intent(getActivity(), CMSListActivity.class);
            i.putExtra("extra_feature_id", featureId);
            i.putExtra("extra_id", "" + aboutVO.getAbout_section_id());
            i.putExtra("extra_title", finishCurrentActivity ? aboutListActivity.getModuleName() : aboutVO.getAbout_title());
            i.putExtra("extra_shareVisible", CommonsDAO.isHasSharing(featureId));
            if (!finishCurrentActivity) {
                i.putExtra("showBack", true);
            }
            startActivity(i);
            if (finishCurrentActivity && (aboutListActivity != null))
                aboutListActivity.finish();
        } else {
            // The share flag comes from the host activity's launch extras, which getIntent always
            // fills.
            goToDetail(aboutVO,getActivity().getIntent().getExtras().getBoolean("extra_shareVisible"));
        }
    }

    private void goToDetail(CMSVO aboutVO, boolean showShareButton) {
        try {

            // Parsed before the type is checked, so every type, including the sponsors screen,
            // needs a description that is a JSON object. On a parse error the exception is caught
            // and nothing opens.
            JSONObject cmsDetail = new JSONObject(aboutVO.getDescription());
            // Example: isRoot true with finishCurrentActivity true gives false. Every other
            // combination keeps the back button.
            boolean showBackbutton = isRoot && finishCurrentActivity ? false : true;
            if (aboutVO.getAbout_type_id() == -1) {
                Intent i = new Intent(getActivity(), AboutSponsorsActivity.class);
                if (!finishCurrentActivity) {
                    i.putExtra("showBack", true);
                }
                startActivity(i);
                if (finishCurrentActivity && (aboutListActivity != null))
                    aboutListActivity.finish();
            } else {
                // Type 1 shows the description text, 2 a map, 3 web_link in the in-app web view
                // with appendEEParams, and 4 web_link through ACTION_VIEW. Other positive types
                // open nothing, and values of zero or below, other than -1, open an empty web
                // view.
                if (aboutVO.getAbout_type_id() > 0) {
                    switch (aboutVO.getAbout_type_id()) {
                        case 1:
                            String desc = cmsDetail.optString("description");
                            // An empty description opens nothing and leaves the host running even
                            // when finishCurrentActivity is set.
                            if (!TextUtils.isEmpty(desc))
                                callWebView(aboutVO.getAbout_type_id(), aboutVO.getAbout_title(), desc, showBackbutton, showShareButton);
                            break;
                        case 2:
                            openMap(cmsDetail.toString(), aboutVO.getAbout_title(), showBackbutton);
                            break;
                        case 3:
                            String link = cmsDetail.optString("web_link");
                            // optString returns "" for a missing key, so in practice the length
                            // check decides whether anything opens.
                            if (link != null && link.length() > 0)
                                openInternal(aboutVO.getAbout_type_id(), aboutVO.getAbout_title(), CommonUtil.appendEEParams(link), showBackbutton, showShareButton);
                            break;
                        case 4:
                            link = cmsDetail.optString("web_link");
                            openExternal(link);
                            break;
                    }
                } else {
                    callWebView(aboutVO.getAbout_section_id(), aboutVO.getAbout_title(), "", showBackbutton, showShareButton);
                }
            }
        } catch (JSONException e) {
        }

    }

    /**
     * loc is the description JSON serialised again. Uri.encode escapes the address, so "1 Main St"
     * becomes "1%20Main%20St" in the query.
     */
    private void openMap(String loc, String title, boolean showBackbutton) {
        try {
            JSONObject location = new JSONObject(loc);
            startActivity(WebViewActivityNew.getIntent(getActivity(),"https://www.google.com/maps?q=" + Uri.encode(location.optString("location_address")), title,showBackbutton));
            if (finishCurrentActivity && (aboutListActivity != null))
                aboutListActivity.finish();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void openInternal(int sectionId, String sectionTitle, String link, boolean showBackbutton, boolean showShareButton) {
        startActivity(WebViewActivityNew.getIntent(getActivity(),link, sectionTitle, showBackbutton, showShareButton));
        if (finishCurrentActivity && (aboutListActivity != null))
            aboutListActivity.finish();
    }

    private void openExternal(String link) {
        // The link passes through CommonUtil.getSecureUrl before it is parsed and handed to
        // whichever app handles ACTION_VIEW.
        final Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(CommonUtil.getSecureUrl(link)));
        startActivity(i);
        if (finishCurrentActivity && (aboutListActivity != null))
            aboutListActivity.finish();
    }

    private void callWebView(int sectionId, String sectionTitle, String desc, boolean showBackbutton, boolean showShareButton) {
        // The description content goes to WebViewActivityNew along with EE_BASE_URL as its base.
        startActivity(WebViewActivityNew.getIntent(getActivity(), UrlUtil.EE_BASE_URL, desc, sectionTitle, showBackbutton, showShareButton, null));
        if (finishCurrentActivity && (aboutListActivity != null))
            aboutListActivity.finish();
    }

    private class AboutAdapter extends BaseAdapter {

        ArrayList<CMSVO> list = new ArrayList<CMSVO>();
        LayoutInflater inflater;
        Context context;

        AboutAdapter(Context c) {
            inflater = LayoutInflater.from(c);
            context = c;
        }

        @Override
        public int getCount() {
            // setList may store null, so the count guards against it.
            return list != null ? list.size() : 0;
        }

        private void setList(ArrayList<CMSVO> list) {

            this.list = list;
        }

        @Override
        public CMSVO getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new holder is built on every call, but it is replaced by the tagged one when
            // convertView is reused.
            ViewHolder holder = new ViewHolder();

            CMSVO aboutVO = getItem(position);
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.cms_listitem, null);
                holder.icon = (NetworkImageView) convertView.findViewById(R.id.img_icon);
                holder.title = (TextView) convertView.findViewById(R.id.txt_title);
                // NetworkImageView shows this drawable until the network image loads.
                holder.icon.setDefaultImageResId(R.drawable.generalinfo);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Negative ids mark entries built in code, whose icon_image is a drawable resource id,
            // with 0 falling back to generalinfo. Database rows load a URL instead, e.g. image_url
            // "a.png" becomes EE_BASE_URL plus the iconimageurl string plus "a.png".
            if (aboutVO.getAbout_section_id() < 0) {
                if (aboutVO.getIcon_image() != 0)
                    holder.icon.setImageResource(aboutVO.getIcon_image());
                else
                    holder.icon.setImageResource(R.drawable.generalinfo);
            } else {
               String  url = UrlUtil.EE_BASE_URL+getString(R.string.iconimageurl)+aboutVO.getImage_url();
               holder.icon.setImageUrl(url, EventEdgeApplication.mImageLoader);
            }

            holder.title.setText(aboutVO.getAbout_title());
            return convertView;
        }

        class ViewHolder {
            NetworkImageView icon;
            TextView title;
        }
    }

}
