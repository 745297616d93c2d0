/*
 * Shows a sponsor's phone, email and website as a tappable list in a dialog, and opens the dialer,
 * an email send intent or the in-app web view for the chosen row. show() puts the sponsor and
 * activity into static fields before the fragment exists. build() later sets the title, layout and
 * OK button, and onActivityCreated() fills maplist, logs an analytics event and binds the list.
 * When the dialog is dismissed with at least one contact row, bonus points are consumed for the
 * sponsor if its feature id is 3 or passes checkExtraModule with 3.
 */
package com.ralnevel.android.eventedge.about;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.avast.android.dialogs.core.BaseDialogFragment;
import com.avast.android.dialogs.fragment.SimpleDialogFragment;
import com.flurry.android.FlurryAgent;
import com.ralnevel.android.analytics.api.AnalyticsUtil;
import com.ralnevel.android.eventedge.dashboard.DashBoardActivity;
import com.ralnevel.android.eventedge.util.CroutonUtil;
import com.ralnevel.android.eventedge.webview.WebViewActivityNew;
import com.ralnevel.android.eventedge.world_food2017.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SponsorFragmentDialog extends SimpleDialogFragment {
    /**
     * Tag under which show() adds the dialog to the fragment manager.
     */
    public static String TAG = "SponsorFragmentDialog";
    private static Activity context;
    /**
     * Type codes stored under "type" in each row. The view binder uses them to pick the icon and
     * title, and the click listener uses them to pick the intent.
     */
    public static final String LINK_EMAIL = "1";
    public static final String LINK_WEB = "2";
    public static final String LINK_PHONE = "0";
    /**
     * Holds the sponsor from the last show() call. build, onActivityCreated and onDismiss all read
     * this shared value instead of fragment arguments.
     */
    private static SponsorVO sponsorVO;

    /**
     * The dialog is built with no arguments, so the sponsor goes into a static field that build
     * and onActivityCreated read later, and the activity is kept until the dialog is destroyed.
     * A null sVO shows nothing, but it still overwrites the static fields.
     */
    public static void show(FragmentActivity activity, SponsorVO sVO) {
        context = activity;
        sponsorVO = sVO;
        if (sponsorVO != null) {
            SponsorFragmentDialog dialog = new SponsorFragmentDialog();
            dialog.show(activity.getSupportFragmentManager(), TAG);
        }

    }

    /**
     * Rows for the adapter, one per non-empty contact, in the order phone, email, web. It stays
     * empty until onActivityCreated runs, and onDismiss uses its size to decide on bonus points.
     */
    final List<HashMap<String, String>> maplist = new ArrayList<>();


    /**
     * The fragment manager needs a public no-argument constructor to re-create the dialog.
     */
    public SponsorFragmentDialog() {
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The size check comes first, and rows are only added when onActivityCreated saw a
        // non-null sponsor.
        if (maplist.size() > 0 && (sponsorVO.getFeatureId() == 3 || DashBoardActivity.checkExtraModule(sponsorVO.getFeatureId(), 3))) {
            CroutonUtil.consumeBonusPoints(getActivity(), 7, String.valueOf(sponsorVO.getSponsorID()), CroutonUtil.RuleMatch.Exact);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The reference is cleared only when it still points at this dialog's activity, so a newer
        // show() from another activity keeps its value.
        if (context == getActivity()) {
            context = null;
        }
    }

    @Override
    public BaseDialogFragment.Builder build(BaseDialogFragment.Builder builder) {
        // A dialog that the system restores after the process ended was not opened by show(), so
        // it has no sponsor to show.
        if (sponsorVO == null) {
            dismiss();
            return builder;
        }
        builder.setTitle(sponsorVO.getLabel());
        // The view is inflated without a parent. Its layout must contain R.id.listview, which
        // onActivityCreated finds through getView().
        builder.setView(LayoutInflater.from(getActivity()).inflate(R.layout.sponsor_list_fragment, null));
        builder.setPositiveButton(R.string.alert_btn_ok, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                SponsorFragmentDialog.this.dismiss();
            }
        });
        return builder;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This is the same restored-without-sponsor case that build() already dismissed, so
        // nothing is bound.
        if (sponsorVO == null) {
            return;
        }

        HashMap<String, String> map = new HashMap<>();
        // The same map, holding the sponsor id, goes to Flurry and to AnalyticsUtil under one
        // event name.
        map.put("sponsor_id", "" + sponsorVO.getSponsorID());
        FlurryAgent.logEvent("SponsorDetailNum", map);
        AnalyticsUtil.logEvent("SponsorDetailNum", map);


        String web = sponsorVO.getSponsorWebsite();
        String ph = sponsorVO.getSponsorPhone();
        String mail = sponsorVO.getSponsorEmail();

        // TextUtils.isEmpty counts null and "" as empty. For example, a sponsor with an email and
        // a website but no phone gets two rows, email first and then web.
        if (!(TextUtils.isEmpty(mail) && TextUtils.isEmpty(web) && TextUtils.isEmpty(ph))) {
            if (ph != null && ph.length() > 0) {
                HashMap<String, String> hp = new HashMap<>();
                hp.put("type", LINK_PHONE);
                hp.put("value", ph);
                maplist.add(hp);
            }
            if (mail != null && mail.length() > 0) {
                HashMap<String, String> hp = new HashMap<>();
                hp.put("type", LINK_EMAIL);
                hp.put("value", mail);
                maplist.add(hp);
            }
            if (web != null && web.length() > 0) {
                HashMap<String, String> hp = new HashMap<>();
                hp.put("type", LINK_WEB);
                hp.put("value", web);
                maplist.add(hp);
            }


        }

        ListView listView = (ListView) getView().findViewById(R.id.listview);
        // "value" is bound to txtvalue and "type" to imageViewType. The type code reaches the
        // binder as textRepresentation.
        final SimpleAdapter adapter = new SimpleAdapter(getActivity(), maplist, R.layout.sponsorlistitem, new String[]{"value", "type"}, new int[]{R.id.txtvalue, R.id.imageViewType});
        adapter.setViewBinder(new SimpleAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Object data, String textRepresentation) {
                // Returning true tells SimpleAdapter this view was handled here. Returning false
                // leaves the default binding, which sets the txtvalue text.
                boolean isBinded = false;
                if (view.getId() == R.id.imageViewType) {
                    isBinded = true;
                    ImageView img = (ImageView) view;
                    img.setTag(textRepresentation);
                    // The title view is looked up through the icon's parent, so in sponsorlistitem
                    // it must be a sibling of the icon.
                    TextView txtTitle = (TextView) ((ViewGroup) view.getParent()).findViewById(R.id.txtContactTitle);

                    //0 ph
                    //1 mail
                    //2 web
                    if (textRepresentation.equals(SponsorFragmentDialog.LINK_PHONE)) {
                        img.setImageResource(R.drawable.ic_action_phonelink_black);
                        txtTitle.setText(view.getContext().getString(R.string.sponsors_contact_callphone));
                    } else if (textRepresentation.equals(LINK_WEB)) {
                        img.setImageResource(R.drawable.ic_action_weblink_black);
                        txtTitle.setText(view.getContext().getString(R.string.sponsors_contact_webpage));
                    } else if (textRepresentation.equals(SponsorFragmentDialog.LINK_EMAIL)) {
                        img.setImageResource(R.drawable.ic_action_emaillink_black);
                        txtTitle.setText(view.getContext().getString(R.string.sponsors_contact_email));
                    }
                }
                return isBinded;
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // If no app handles the intent, startActivity throws ActivityNotFoundException,
                // which the catch below receives.
                try {
                    // getItem returns the maplist entry at this position.
                    HashMap<String, String> hp = (HashMap<String, String>) adapter.getItem(position);
                    String type = hp.get("type");
                    String value = hp.get("value");

                    if (type.equals(LINK_EMAIL)) {
                        // The address goes in EXTRA_EMAIL as a one-element array, which is the
                        // form that extra takes.
                        Intent mIntent = new Intent(Intent.ACTION_SEND);
                        mIntent.setType("text/plain");
                        mIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{value});
                        getActivity().startActivity(mIntent);
                    } else if (type.equals(LINK_PHONE)) {
                        // ACTION_DIAL only fills in the number in the dialer and does not place
                        // the call.
                        Intent mIntent = new Intent(Intent.ACTION_DIAL);
                        mIntent.setData(Uri.parse("tel:" + value));
                        getActivity().startActivity(mIntent);
                    } else if (type.equals(LINK_WEB)) {
                        getActivity().startActivity(WebViewActivityNew.getIntent(getActivity(), value, null, true));
                    }
                    // This dismiss is reached only if the activity started without throwing. On
                    // any exception the dialog stays open and a short message is shown.
                    SponsorFragmentDialog.this.dismiss();
                } catch (Exception e) {
                    Toast.makeText(view.getContext(), "Unable to open this contact.", Toast.LENGTH_SHORT).show();
                }
            }
        });
        // The adapter is attached only after the binder and the click listener are in place.
        listView.setAdapter(adapter);
    }


}
