/*
 * Builds a vertical stack of custom field rows for one record (rowId) of one feature (featureId),
 * reading field definitions and values through CommonsDAO. onCreateView only creates the empty
 * outLayout; onActivityCreated then reads the arguments, builds the full-size and thumbnail image
 * base URLs, and adds the large fields before the small ones, so large rows always come first. The
 * public static addCustomField and addImageCustomField take their context, inflater and target
 * layout as arguments, so they can fill any LinearLayout without an instance. Text rows, social
 * buttons, linkified text and image thumbnails respond to taps by opening links, a web view or the
 * full-size image, and hasChild reports whether any row was added.
 */
package com.ralnevel.android.eventedge.schedule;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.android.volley.ui.NetworkImageView;
import com.ralnevel.android.eventedge.BaseFragment;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.speakers.ImageViewActivity;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.GraphicsUtil;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.eventedge.webview.WebViewActivityNew;
import com.ralnevel.android.eventedge.world_food2017.R;
import com.ralnevel.android.ui.AutoLinkClickListener;
import com.ralnevel.android.ui.CustomTextView;
import com.ralnevel.android.ui.LinkEnabledTextView;
import com.ralnevel.android.ui.TextLinkClickListener;

import java.util.ArrayList;
import java.util.HashMap;

public class CustomFieldsFragment extends BaseFragment {
    /**
     * Argument keys written by getCustomFieldsFragment and read back in handleExtras.
     */
    private static final String ARG_FEATURE_ID = "feature_id";
    private static final String ARG_ROW_ID = "row_id";

    public static final String TAG = CustomFieldsFragment.class.getSimpleName();

    private LayoutInflater inflater;
    private int featureId;
    private String rowId = null;
    private String imageUrl = null;
    private LinearLayout outLayout = null;
    private String imageUrlThumb = null;

    /**
     * Passing the ids through fragment arguments lets them be restored when the framework
     * recreates the fragment.
     */
    public static CustomFieldsFragment getCustomFieldsFragment(int featureId, String rowId) {
        CustomFieldsFragment customFieldsFragment = new CustomFieldsFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_FEATURE_ID, featureId);
        args.putString(ARG_ROW_ID, rowId);
        customFieldsFragment.setArguments(args);
        return customFieldsFragment;
    }

    /**
     * Adds one image row: the thumbnail loads from baseThumbUrl + imgUrl and a tap opens
     * baseLargeUrl + imgUrl, so with imgUrl "a.jpg" both base URLs receive the same "a.jpg"
     * suffix. A null or empty fieldName hides the title.
     */
    public static void addImageCustomField(Context context, LayoutInflater inflater, LinearLayout outLayout,
                                           String fieldName, String imgUrl, String baseThumbUrl, String baseLargeUrl) {
        View smallAuxView = inflater.inflate(R.layout.info_image_item, null);
        NetworkImageView valueView = (NetworkImageView) smallAuxView.findViewById(R.id.customImage);
        // Caps the thumbnail at the custom_field_image_size dimension so large images don't
        // stretch the row.
        valueView.setMaxHeight(context.getResources().getDimensionPixelSize(R.dimen.custom_field_image_size));
        CustomTextView title = (CustomTextView) smallAuxView.findViewById(R.id.txt_title);

        if (TextUtils.isEmpty(fieldName)) {
            title.setVisibility(View.GONE);
        } else {
            title.setText(fieldName);
        }
        valueView.setImageUrl(baseThumbUrl + imgUrl, EventEdgeApplication.mImageLoader);
        valueView.setOnClickListener(new ImageClickListener(context, baseLargeUrl + imgUrl));
        outLayout.addView(smallAuxView);
    }

    /**
     * Adds one field row to outLayout. Types "21", "22", "23" and "24" become a social button;
     * every other type becomes a label/value text row. For the social types, fieldValue must be
     * non-null, since startsWith is called on it.
     */
    public static void addCustomField(Context context, LayoutInflater inflater, LinearLayout outLayout,
                                      String fieldType, String fieldName, String fieldValue, boolean showLabel, boolean showValue) {
        // Social profile types get a button, the rest a text row
        if (fieldType.equals("21") || fieldType.equals("22") || fieldType.equals("24") || fieldType.equals("23")) {

            LinearLayout smallAuxView = (LinearLayout) inflater.inflate(R.layout.social_button_layout, null, false);

            ImageView social_iv = (ImageView) smallAuxView.findViewById(R.id.socialIcon);
            if (fieldType.equals("21")) {
                if (fieldValue.startsWith("http://") || fieldValue.startsWith("https://"))
                    ;
                else
                    fieldValue = context.getString(R.string.facebook_profile_url, fieldValue);
                social_iv.setImageResource(R.drawable.social_button_facebook);
                GraphicsUtil.setSelector(smallAuxView, ContextCompat.getColor(context,
                        R.color.social_button_background_facebook));
            } else if (fieldType.equals("22")) {
                social_iv.setImageResource(R.drawable.social_button_linked_in);
                GraphicsUtil.setSelector(smallAuxView, ContextCompat.getColor(context,
                        R.color.social_button_background_linkedin));
            } else if (fieldType.equals("24")) {
                if (fieldValue.startsWith("http://") || fieldValue.startsWith("https://"))
                    ;
                else
                    fieldValue = context.getString(R.string.google_profile_url, fieldValue);
                social_iv.setImageResource(R.drawable.social_button_google);
                GraphicsUtil.setSelector(smallAuxView, ContextCompat.getColor(context,
                        R.color.social_button_background_google));
            } else if (fieldType.equals("23")) {
                if (fieldValue.startsWith("@")) {
                    fieldValue = fieldValue.replaceFirst("@", "");
                    fieldValue = context.getString(R.string.twitter_handle_url, fieldValue);
                } else if (!fieldValue.startsWith("http://") && !fieldValue.startsWith("https://"))
                    fieldValue = context.getString(R.string.twitter_handle_url, fieldValue);
                social_iv.setImageResource(R.drawable.social_button_twitter);
                GraphicsUtil.setSelector(smallAuxView, ContextCompat.getColor(context,
                        R.color.social_button_background_twitter));
            }

            // The field type and the final URL are stored as tags on the same view under
            // R.string.tag_type and R.string.tag_url.
            smallAuxView.setOnClickListener(new AutoLinkClickListener(context, null, fieldName));
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // A bottom margin spaces out buttons that are stacked one after another.
            layoutParams.setMargins(0, 0, 0, context.getResources().getDimensionPixelSize(R.dimen.default_view_padding));

            smallAuxView.setTag(R.string.tag_type, fieldType);
            smallAuxView.setTag(R.string.tag_url, fieldValue);
            outLayout.addView(smallAuxView, layoutParams);
        } else {
            View smallAuxView = inflater.inflate(R.layout.info_text_item, null);
            CustomTextView title = (CustomTextView) smallAuxView.findViewById(R.id.txt_title);
            CustomTextView detail = (CustomTextView) smallAuxView.findViewById(R.id.txt_detail);
            LinearLayout mainLayout = (LinearLayout) smallAuxView.findViewById(R.id.mainLayout);
            // A hidden label or value is set to GONE rather than left empty, so it takes no space.
            if (showLabel)
                title.setText(fieldName);
            else
                title.setVisibility(View.GONE);
            if (showValue)
                detail.setText(fieldValue);
            else
                detail.setVisibility(View.GONE);
            // A row of any type other than "1" that shows only its label is drawn blue; such rows
            // are also made clickable below.
            if (!showValue && showLabel && !fieldType.equals("1")) {
                title.setTextColor(Color.BLUE);
            }
            // Type "1" rows get no tags and no listener, so tapping them does nothing.
            if (!fieldType.equals("1")) {
                mainLayout.setTag(R.string.tag_type, fieldType);
                mainLayout.setTag(R.string.tag_url, fieldValue);
                mainLayout.setOnClickListener(new AutoLinkClickListener(context, null, fieldName));
            }
            outLayout.addView(smallAuxView);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The fragment has no XML layout; outLayout is its whole view, and the saved inflater is
        // reused for every row added later.
        this.inflater = inflater;
        outLayout = new LinearLayout(getActivity());
        outLayout.setOrientation(LinearLayout.VERTICAL);
        outLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        return outLayout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // handleExtras must run first, because both setLargeValues and setSmallValues read
        // featureId and rowId.
        handleExtras();
        imageUrl = UrlUtil.EE_BASE_URL + getString(R.string.custom_image_url);
        imageUrlThumb = UrlUtil.EE_BASE_URL + getString(R.string.custom_image_url_thumb);
        setLargeValues();
        setSmallValues();

    }

    /**
     * Without arguments, featureId stays 0 and rowId stays null.
     */
    private void handleExtras() {
        Bundle extras = getArguments();
        if (extras != null) {
            featureId = extras.getInt(ARG_FEATURE_ID);
            rowId = extras.getString(ARG_ROW_ID);
        }

    }

    /**
     * Loads the small field definitions for featureId, fetches their values for rowId keyed by
     * small field id, and adds one row for each definition that has a value. Type "10" becomes an
     * image row whose title appears only if showLabel is true. Any exception stops the loop but
     * keeps the rows already added.
     */
    private void setSmallValues() {
        CommonsDAO.CustomFields customFields = CommonsDAO.getSmallLable(featureId);
        ArrayList<CustomFieldVO> list = customFields.list;
        if (list == null || list.size() <= 0)
            return;
        try {
            String ids = customFields.ids;
            // With no field ids there is nothing to query, so no small rows are added.
            if (TextUtils.isEmpty(ids))
                return;
            HashMap<String, String> infoArray = CommonsDAO.getSmallValueInfo(rowId, ids);
            Context context = getActivity();
            for (int i = 0; i < list.size(); i++) {
                CustomFieldVO customFieldVO = list.get(i);
                String fieldType = customFieldVO.getFk_field_type_id();
                String fieldName = customFieldVO.getField_name();
                // "y" or "Y" turns the label on, and any other non-null value turns it off.
                boolean showLabel = customFieldVO.getShow_label().equalsIgnoreCase("Y") ? true : false;
                boolean showValue = customFieldVO.getShow_value().equalsIgnoreCase("Y") ? true : false;

                if (infoArray.get(customFieldVO.getSmall_field_id()) != null) {
                    String fieldValue = infoArray.get(customFieldVO.getSmall_field_id());
                    if (fieldType.equals("10"))
                        addImageCustomField(context, inflater, outLayout, showLabel ? fieldName : null, fieldValue,
                                imageUrlThumb, imageUrl);
                    else
                        addCustomField(context, inflater, outLayout, fieldType, fieldName, fieldValue, showLabel,
                                showValue);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * False before onCreateView has run or when no field produced a row.
     */
    public boolean hasChild() {
        return outLayout != null && outLayout.getChildCount() > 0;
    }

    /**
     * Adds one linkified text row per large field that has a value for rowId. A row is added only
     * if its label, its value or both are shown. A tapped link opens in WebViewActivityNew, and an
     * exception stops further rows as in setSmallValues.
     */
    public void setLargeValues() {
        CommonsDAO.CustomFields largeCustomFields = CommonsDAO.getLargeLabelInfo(featureId);
        ArrayList<CustomFieldVO> largeList = largeCustomFields.list;

        if (largeList == null || largeList.size() <= 0)
            return;
        try {
            String largeIds = largeCustomFields.ids;
            if (largeIds == null)
                return;
            HashMap<String, String> infoArray = CommonsDAO.getLargeValueInfo(rowId, largeIds);

            for (int i = 0; i < largeList.size(); i++) {

                View largeAuxView = inflater.inflate(R.layout.info_text_item, null);
                CustomTextView title = (CustomTextView) largeAuxView.findViewById(R.id.txt_title);
                LinkEnabledTextView detail = (LinkEnabledTextView) largeAuxView.findViewById(R.id.txt_detail);

                // Linkify.ALL marks web URLs, email addresses, phone numbers and map addresses in
                // the detail text.
                detail.setAutoLinkMask(Linkify.ALL);
                detail.setOnTextLinkClickListener(new TextLinkClickListener() {
                    @Override
                    public void onTextLinkClick(View view, String clickedString) {
                        getActivity().startActivity(
                                WebViewActivityNew.getIntent(getActivity(), clickedString, null, true));
                    }
                });

                CustomFieldVO customFieldVO = largeList.get(i);
                String fieldName = customFieldVO.getField_name();

                String showLargeLabel = customFieldVO.getShow_label();
                String showLargeValue = customFieldVO.getShow_value();
                // Counts the visible parts of this row; for example, label "N" and value "Y" gives
                // 1 and the row is added, while "N" and "N" gives 0 and it is dropped.
                int visibleViewCount = 0;
                if (infoArray.get(customFieldVO.getLarge_field_id()) != null) {
                    if (showLargeLabel.equalsIgnoreCase("Y")) {
                        visibleViewCount++;
                        title.setText(fieldName);

                    } else {
                        title.setVisibility(View.GONE);
                    }
                    if (showLargeValue.equalsIgnoreCase("Y")) {
                        visibleViewCount++;
                        detail.setText(infoArray.get(customFieldVO.getLarge_field_id()));
                        // Runs after setText so the links are collected from the new value.
                        detail.gatherLinksForText();
                    } else {
                        detail.setVisibility(View.GONE);
                    }
                    if (visibleViewCount > 0) {
                        outLayout.addView(largeAuxView);
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens ImageViewActivity with the full-size URL given at construction.
     */
    public static class ImageClickListener implements View.OnClickListener {
        private Context context;
        private String url;

        public ImageClickListener(Context context, String url) {
            this.context = context;
            this.url = url;
        }

        @Override
        public void onClick(View v) {
            context.startActivity(ImageViewActivity.getIntent(context, url));
        }
    }
}
