/*
 * Shows one chat topic as a message stream with a composer for posting text and an optional image.
 * onCreate reads the topic JSON and feature id from the intent extras, then inflates the layout
 * into the base activity's middle content, and finally wires the views and adds a
 * ChoosePhotoFragment and an EventStreamFragment. The send button runs AddFeedTask, which uploads
 * the chosen image, posts the feed item, then clears the composer and refreshes the stream. The
 * shared imagePath field is set by onImageSelect and by state restore, cleared by the cancel
 * button and by a successful post, and read by the task. Search text is sent out as a local
 * broadcast instead of going straight to the list.
 */
package com.ralnevel.android.eventedge.groupchat;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.ralnevel.android.analytics.api.AnalyticsUtil;
import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.errors.ErrorsDAO;
import com.ralnevel.android.eventedge.messageboard.ChoosePhotoFragment;
import com.ralnevel.android.eventedge.social.stream.EventStreamFragment;
import com.ralnevel.android.eventedge.social.stream.SocialStreamAPI;
import com.ralnevel.android.eventedge.util.CommonUtil;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.Constants;
import com.ralnevel.android.eventedge.util.ScalingUtilities;
import com.ralnevel.android.eventedge.world_food2017.R;
import com.ralnevel.android.ui.CustomEditText;
import com.ralnevel.android.ui.CustomSearchView;
import com.ralnevel.android.ui.ErrorView;
import com.ralnevel.android.ui.PressedEffectStateListDrawable;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class TopicDetailActivity extends BaseActivity implements
        CustomSearchView.SearchViewListener, View.OnClickListener, ChoosePhotoFragment.OnPhotoChooseListener {

    private LinearLayout errorView;
    private CustomSearchView searchView;
    protected ProgressDialog pd;
    private EventStreamFragment listFragment;
    /**
     * Filled from the "arg_data" topic JSON; rawId holds its "row_id" and serves as the group id
     * for analytics, the stream fragment, posting and the add-user screen.
     */
    private String groupType, rawId, title, visibility;
    /**
     * Read from "extra_feature_id" and handed to the stream fragment; Bundle.getInt yields 0 when
     * the key is absent.
     */
    private int featureId;
    private CustomEditText edtMessage;
    private ImageView btnGo;
    private View view;
    /**
     * REQ_EDIT_GROUP tags the add-user request so onActivityResult can tell it apart; size is the
     * preview edge in pixels, read from a dimension resource in findAllViews.
     */
    private int REQ_EDIT_GROUP = 101, size;
    ChoosePhotoFragment choosePhotoFragment;
    /**
     * Limit on the trimmed message length: a 261-character message is refused with a toast, while
     * 260 is accepted.
     */
    protected static final int MAX = 260;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Extras must be read first, because init uses visibility and rawId and findAllViews uses
        // title, rawId and groupType.
        handleIntentExtras(savedInstanceState);
        init();
        findAllViews();
    }

    private void handleIntentExtras(Bundle savedInstanceState) {

        Bundle extras = getIntent().getExtras();
        try {
            if (extras != null) {
                if (extras.containsKey("arg_data")) {
                    // getString throws JSONException when a key is missing; the catch below then
                    // skips the remaining reads, featureId included, leaving them null or 0.
                    JSONObject topic = new JSONObject(extras.getString("arg_data"));
                    groupType = topic.getString("group_type");
                    rawId = topic.getString("row_id");
                    title = topic.getString("row_title");
                    visibility = topic.getString("visibility");
                }
                featureId = extras.getInt("extra_feature_id");
            }

            if (savedInstanceState != null) {
                // Restores the chosen image path across recreation and decodes a cropped preview
                // of it.
                if (savedInstanceState.containsKey("arg_bitmap_path")) {
                    imagePath = savedInstanceState.getString("arg_bitmap_path");
                    bitmap = ScalingUtilities.decodeFromFile(imagePath, size, size, ScalingUtilities.ScalingLogic.CROP);
                    setPreviewBitmap(bitmap);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    private void init() {
        LayoutInflater inflater = LayoutInflater.from(this);
        // With a non-null root, inflate attaches the layout and returns that root, so view is the
        // middle-content container itself.
        view = inflater.inflate(R.layout.topic_detail_list, getMiddleContent());
        // The add-user action button appears only when visibility is exactly "0"; null or empty
        // values skip it.
        if (!TextUtils.isEmpty(visibility) && visibility.equals("0")) {
            setRightActionBtn1Resource(R.attr.add_user_group, false, true);
        }

        setHomeButton();
        setBackButton();
        startFlipping();

        HashMap<String, String> parameters = new HashMap<String, String>();
        // String.valueOf on a null rawId logs the text "null".
        parameters.put("group_id", String.valueOf(rawId));
        AnalyticsUtil.logEvent("UserChatDetail", parameters);
        FlurryAgent.logEvent("UserChatDetail", parameters);

    }

    private void findAllViews() {

        setModuleName(title);

        btnGo = (ImageView) view.findViewById(R.id.btnGo);
        // Wraps the send icon so it is drawn grey while pressed.
        btnGo.setImageDrawable(new PressedEffectStateListDrawable(getResources().getDrawable(R.drawable.send_icon), Color.GRAY));
        btnGo.setOnClickListener(this);

        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);

        edtMessage = (CustomEditText) view.findViewById(R.id.editComment);
        edtMessage.setHint(R.string.hint_write_comment);

        imgCancel = (ImageView) findViewById(R.id.imageCancel);
        imageSocialSharePreview = (ImageView) findViewById(R.id.imageSocialSharePreview);
        errorView = (LinearLayout) view.findViewById(R.id.chatErrorView);

        searchView = (CustomSearchView) view.findViewById(R.id.customSearchView);
        searchView.setHint(getString(com.artifex.mupdflib.R.string.search));
        searchView.setSortEnable(false);
        searchView.setSearchListener(this);

        imgCancel.setOnClickListener(this);
        imageSocialSharePreview.setOnClickListener(this);

        // Used as both width and height of the preview that ChoosePhotoFragment returns.
        size = (int) getResources().getDimension(R.dimen.user_chat_image_preview_size);

        edtMessage.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // This transaction is committed only if the stream fragment has to be added; the photo
        // fragment uses its own transaction.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ChoosePhotoFragment choosePhotoFragment = ChoosePhotoFragment.getInstance(Constants.UploadImage.mDstWidth,
                Constants.UploadImage.mDstHeight, size, size);
        FragmentManager sfm = getSupportFragmentManager();
        // Replaced on every onCreate under the tag that getChoosePhotoFragment looks up.
        sfm.beginTransaction().replace(R.id.socialChoosePhotoFragment, choosePhotoFragment, "ChoosePhotoFragment").commit();

        // After recreation the manager restores the stream fragment, so a new one is added only
        // when none exists; this avoids stacking two lists.
        listFragment = (EventStreamFragment) getSupportFragmentManager().findFragmentById(R.id.topic_content);
        if (listFragment == null) {
            listFragment = EventStreamFragment.newInstance(null, null, null, rawId, groupType, featureId);
            ft.add(R.id.topic_content, listFragment).commit();
        }

    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {

            case R.id.btnGo:
                // Checks use the trimmed text, but the task receives the untrimmed text.
                String chatMessage = edtMessage.getText().toString().trim();

                hideKeyBoard(edtMessage.getWindowToken());

                // A post needs text or a chosen image, so an image with empty text is allowed.
                if (TextUtils.isEmpty(chatMessage) && TextUtils.isEmpty(imagePath)) {
                    edtMessage.setError(getString(R.string.error_enter_comment));

                    edtMessage.requestFocus();
                    break;
                }
                // For example, a 300-character message only shows the limit toast; nothing is sent
                // and the field keeps its text.
                if (chatMessage.length() > MAX) {
                    Toast.makeText(this, getString(R.string.groupchat_max_char_limit, MAX), Toast.LENGTH_SHORT).show();
                    break;
                } else {
                    if (edtMessage.getError() != null)
                        edtMessage.setError(null);
                    // Posting happens only when one of these two features is enabled; otherwise
                    // the click ends here.
                    if (CommonsDAO.hasFeature(39) || CommonsDAO.hasFeature(46)) {
                        AddFeedTask task = new AddFeedTask();
                        task.execute(edtMessage.getText().toString());
                    }
                }
                break;

            case R.id.imageSocialSharePreview:
                // The photo picker's result comes back through onImageSelect.
                ChoosePhotoFragment choosePhotoFragment = getChoosePhotoFragment();
                if (choosePhotoFragment != null) {
                    choosePhotoFragment.chooseNewPhoto(this);
                }
                break;
            case R.id.imageCancel:
                // Clearing imagePath makes the next send post text only; the placeholder image and
                // send button are restored.
                imgCancel.setVisibility(View.GONE);
                imagePath = null;

                imageSocialSharePreview.setImageResource(R.drawable.social_share_choose_photo);
                btnGo.setEnabled(true);
                break;
        }

    }

    private ChoosePhotoFragment getChoosePhotoFragment() {
        return (ChoosePhotoFragment) getSupportFragmentManager().findFragmentByTag("ChoosePhotoFragment");
    }

    private Bitmap bitmap;
    private String imagePath;
    private ImageView imgCancel, imageSocialSharePreview;
    private ProgressBar progressBar;

    private void setPreviewBitmap(Bitmap preview) {
        // A null preview is ignored, leaving the current preview and cancel button as they were.
        if (preview != null) {
            imageSocialSharePreview.setImageBitmap(preview);
            Animation loadAnimation = AnimationUtils.loadAnimation(this, R.anim.photo_load);
            imageSocialSharePreview.startAnimation(loadAnimation);
            imgCancel.setVisibility(View.VISIBLE);
            imgCancel.startAnimation(AnimationUtils.loadAnimation(this, R.anim.photo_load));
        }
    }

    private void showUploadingProgress(boolean show) {
        // Keeps exactly one of the progress bar and send button visible.
        if (show){
            progressBar.setVisibility(View.VISIBLE);

            btnGo.setVisibility(View.GONE);
        } else {
            progressBar.setVisibility(View.GONE);
            btnGo.setVisibility(View.VISIBLE);
        }
    }


    @Override
    protected void onResume() {
        super.onResume();

    }

    public void doFinish() {
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // When the add-user screen returns OK, the OK result is passed to this screen's caller and
        // this screen closes; request code 10 instead refreshes the stream.
        if (REQ_EDIT_GROUP == requestCode) {
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK);
                finish();
            }
        } else {
            if (RESULT_OK == resultCode && requestCode == 10) {
                if (listFragment != null) {
                    listFragment.onPullToREfresh();
                }
            }
        }
    }

    @Override
    public void onRightActionButton1Click() {
        Intent intent = new Intent(TopicDetailActivity.this, AddUserGroupActivity.class);
        // Hands over the topic's id and title as the group id and name.
        intent.putExtra(AddUserGroupActivity.GROUPID, String.valueOf(rawId));
        intent.putExtra(AddUserGroupActivity.GROUP_NAME, title);
        startActivityForResult(intent, REQ_EDIT_GROUP);
    }

    @Override
    public void onRightActionButton2Click() {

    }

    @Override
    public void onLeftActionButton1Click() {

    }

    @Override
    public void onLeftActionButton2Click() {

    }

    public void setErrorView() {
        // Because view is the middle-content container, this swaps the whole screen body for an
        // ErrorView.
        if (view != null) {
            ViewGroup vg = (ViewGroup) view;
            vg.removeAllViews();
            vg.addView(new ErrorView(this));
        }
    }

    /**
     * Runs the image upload and the feed post off the UI thread; parentId stays 0, so every post
     * is top-level in this call.
     */
    private class AddFeedTask extends AsyncTask<String, Void, JSONObject> {
        private int parentId = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog and the disabled send button block a second submit until onPostExecute
            // re-enables it.
            showProgressDialog(R.string.msg_loading_while_posting);
            btnGo.setEnabled(false);
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            String serverImageName = null;
            //upload the chosen image first, if any
            if (!TextUtils.isEmpty(imagePath)) {
                // An empty encoding skips the upload, and the text is still posted.
                String image = CommonUtil.getBitmapInBase64(imagePath);
                if (!TextUtils.isEmpty(image)) {
                    JSONObject response = SocialStreamAPI.uploadMedia(image, parentId);
                    // Only a code of 200 yields a server image name; after a failed upload the
                    // feed is posted without an image.
                    if (response != null && response.optInt("code") == 200) {
                        serverImageName = response.optString("name");
                    }
                }
            }
            // rawId, groupType and imagePath are activity fields read here on the background
            // thread.
            return SocialStreamAPI.manageFeed(Constants.FeedAction.ADD, params[0], parentId, serverImageName, rawId, groupType);

        }

        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);
            btnGo.setEnabled(true);
            stopProgressDialog();
            // On success, the search box, message, chosen image and preview are reset and the
            // stream reloads; otherwise the server response is shown as a snackbar error.
            if (result.optInt("code") == 200) {
                searchView.setText("");
                showMessage(R.string.msg_feed_posted);

                btnGo.setEnabled(true);
                edtMessage.setText("");
                imagePath = null;
                imgCancel.setVisibility(View.GONE);
                imageSocialSharePreview.setImageResource(R.drawable.social_share_choose_photo);
                listFragment.refreshList();
            } else {
                ErrorsDAO.showSnackbarError(TopicDetailActivity.this, getMiddleContent(), result);
            }
        }
    }

    @Override
    public void onSearch(CharSequence text, int sortingPosition) {
        // Sends the trimmed query to whatever receiver is registered for this action, rather than
        // calling the list directly.
        Intent intent = new Intent("com.ralnevel.android.eventedge.social.stream.SEARCH");
        intent.putExtra("extra_search_text", text.toString().trim());
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    @Override
    public void onSort(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
    }

    @Override
    public void onSeachClear() {
        // Clearing only drops focus; no broadcast is sent.
        searchView.getSearchBox().clearFocus();
    }

    public String getSeachViewText() {
        return searchView.getText();
    }

    @Override
    public void onBackPressed() {
        // The first back press empties a non-empty search, and the next one leaves the screen.
        if (!TextUtils.isEmpty(getSeachViewText()))
            searchView.setText("");
        else
            super.onBackPressed();
    }

    /**
     * Shows complete screen progress dialog
     */
    public void showProgressDialog(int msg) {
        showProgressDialog(getString(msg));
    }

    public void showProgressDialog(final String msg) {
        // Skipped while finishing; the work is posted to the UI thread, so callers on any thread
        // may use it.
        if (!isFinishing())
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // One dialog is created lazily and reused, and each call updates its message.
                    if (pd == null)
                        pd = new ProgressDialog(TopicDetailActivity.this);
                    pd.setCanceledOnTouchOutside(false);
                    pd.setMessage(msg);
                    if (!pd.isShowing())
                        pd.show();
                }
            });
    }

    /**
     * Hides complete screen progress dialog
     */
    public void stopProgressDialog() {
        // Does nothing if the dialog was never created.
        if (pd != null)
            pd.dismiss();
    }

    /**
     * Shows a short toast.
     */
    private void showMessage(int message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onImageSelect(Bitmap preview, String imagePath) {
        // The path is kept for AddFeedTask to upload, while the bitmap is only displayed.
        this.imagePath = imagePath;
        setPreviewBitmap(preview);
    }
}
