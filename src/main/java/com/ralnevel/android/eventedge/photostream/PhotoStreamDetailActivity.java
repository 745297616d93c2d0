/*
 * Shows a full-screen, swipeable viewer over a JSON array of photo entries passed in the intent,
 * with a caption, like count, share and download controls over it. onCreate reads the extras,
 * inflates the layout, looks up the views, wires the listeners and then builds the pager adapter;
 * findAllViews and setValues both read imageList, so handleIntentExtras must run before them. Two
 * pieces of state are shared across these methods. isCaptionVisible is flipped by page changes and
 * image taps and survives recreation through the saved state. LikeTask edits imageList entries in
 * place and returns every changed entry, keyed by page index, as the activity result.
 */
package com.ralnevel.android.eventedge.photostream;

import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.nineoldandroids.view.ViewPropertyAnimator;
import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.errors.ErrorsDAO;
import com.ralnevel.android.eventedge.social.stream.SocialStreamNewPostActivity;
import com.ralnevel.android.eventedge.twitter.TweetListAdapter;
import com.ralnevel.android.eventedge.util.CommonUtil;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.NetworkUtil;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.eventedge.world_food2017.R;
import com.ralnevel.android.ui.CustomImageButton;
import com.ralnevel.android.ui.CustomTextView;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotoStreamDetailActivity extends BaseActivity {
    /**
     * Duration in milliseconds for every bar fade and slide animation.
     */
    private final int ANIMATION_DURATION = 300;
    private View view;
    private TextView caption;
    private ViewPager viewPager;
    private RelativeLayout captionLayout;
    /**
     * Index of the page shown first, taken from the "currentIndex" extra and defaulting to 0.
     */
    private int current_page_number;
    /**
     * One JSON object per page; the code reads "caption", "is_like", "likes", "image" and
     * "photo_id" from each entry.
     */
    private JSONArray imageList;
    private RelativeLayout topLayout;
    View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {


            PhotoStreamDetailActivity.this.finish();
        }
    };
    private CustomImageButton leftActionBtn1;
    private CustomImageButton btnSahre, btnDownload;
    public static int width;
    private PhotoStreamPagerAdapter mediaAdapter;
    private CustomTextView txtLike;
    private LikeTask likeTask;
    /**
     * Tracks whether the top and caption bars count as shown; each animation branch flips it, and
     * it starts false unless restored from saved state.
     */
    private Boolean isCaptionVisible = false;
    private static final String CAPTIONVISIBLE = "captionvisible";
    /**
     * Comes from the TweetListAdapter.FLAG_SHOW_BTN extra; false hides the like text.
     */
    private boolean isShow = true;
    /**
     * Decides whether the share button appears; the default 32 is replaced only when the
     * "extra_feature_id" extra is present.
     */
    private int featureId = 32;
    /**
     * Maps a page index to the serialized entry after a successful like; it is created on first
     * use, and liking the same page again overwrites that page's value.
     */
    private HashMap<Integer, String> likedJSONMap;

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A fresh start always begins with the bars flagged as hidden; a recreated activity
        // restores the saved flag instead.
        if (savedInstanceState == null) {
            isCaptionVisible = false;
        } else {
            isCaptionVisible = savedInstanceState.getBoolean(CAPTIONVISIBLE);
        }

        // Order matters: the extras fill imageList and featureId, which findAllViews and setValues
        // read.
        handleIntentExtras();
        init();
        findAllViews();
        setListeners();
        setValues();
    }

    private void handleIntentExtras() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            try {
                current_page_number = bundle.getInt("currentIndex", 0);
                // If parsing throws, the exception is only printed and imageList keeps its
                // previous value.
                imageList = new JSONArray(bundle.getString("photoArray"));
                isShow = bundle.getBoolean(TweetListAdapter.FLAG_SHOW_BTN, true);
                // The containsKey check keeps the default feature id when the extra is absent.
                if (bundle.containsKey("extra_feature_id"))
                    featureId = bundle.getInt("extra_feature_id", 32);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void init() {
        // The layout goes into the base activity's middle container, and the base top bar is
        // hidden because this layout supplies its own top bar (topLayout).
        view = inflater.inflate(R.layout.fullscrenn_pager, getMiddleContent());
        topBar.setVisibility(View.GONE);
        setBackButton();
    }

    private void findAllViews() {
        viewPager = (ViewPager) view.findViewById(R.id.viewPager);
        caption = (TextView) view.findViewById(R.id.txt_caption);
        caption.setMovementMethod(new ScrollingMovementMethod());
        leftActionBtn1 = (CustomImageButton) view.findViewById(R.id.img_left_1);
        btnSahre = (CustomImageButton) view.findViewById(R.id.btnSahre);
        btnDownload = (CustomImageButton) view.findViewById(R.id.btnDownload);
        captionLayout = (RelativeLayout) view.findViewById(R.id.captionLayout);
        captionLayout.setBackgroundColor(getResources().getColor(R.color.photstream_gray));
        topLayout = (RelativeLayout) view.findViewById(R.id.include1);
        topLayout.setBackgroundColor(getResources().getColor(R.color.photstream_gray));
        // Index positions in this array matter: getResourceId(0) gives the back icon and
        // getResourceId(2) gives the share icon, with -1 when the theme leaves an attribute
        // undefined.
        final int[] attrs = new int[]{R.attr.back, R.attr.home, R.attr.share};
        TypedArray ta = getTheme().obtainStyledAttributes(attrs);
        leftActionBtn1.setImageResource(ta.getResourceId(0, -1));


        txtLike = (CustomTextView) view.findViewById(R.id.txtLike);

        if (!isShow) {
            txtLike.setVisibility(View.GONE);
        }
        if (CommonsDAO.isHasSharing(featureId)) {
            btnSahre.setImageResource(ta.getResourceId(2, -1));
            btnSahre.setVisibility(View.VISIBLE);
        } else {
            btnSahre.setVisibility(View.GONE);
        }

        // Recycled only after the last getResourceId call on the array.
        ta.recycle();
        // optJSONObject returns null for an index out of range, which the null check handles.
        JSONObject tempJSONObj = imageList.optJSONObject(current_page_number);
        if (tempJSONObj != null) {
            if (!TextUtils.isEmpty(tempJSONObj.optString("caption")))
                caption.setText(tempJSONObj.optString("caption"));
        }


    }

    private void setListeners() {

        // Every page change refreshes the caption and like state from that page's JSON entry and
        // flips the bars. Hidden bars fade in and slide back to 0, while shown ones fade out and
        // slide out by their own heights.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int pagenumber) {

                // For missing keys the opt getters fall back to an empty string, false and 0, so a
                // bare entry clears the caption and like text.
                caption.setText(imageList.optJSONObject(pagenumber).optString("caption"));
                setLikeIcon(imageList.optJSONObject(pagenumber).optBoolean("is_like"));
                setLikeCount(imageList.optJSONObject(pagenumber).optInt("likes"));
                if (!isCaptionVisible) {
                    ViewPropertyAnimator.animate(topLayout).alpha(1).translationY(0)
                            .setDuration(ANIMATION_DURATION);
                    ViewPropertyAnimator.animate(captionLayout).alpha(1).translationY(0)
                            .setDuration(ANIMATION_DURATION);
                    isCaptionVisible = (isCaptionVisible) ? false : true;
                } else if (isCaptionVisible) {
                    // A negative height slides the top bar up past the screen top, while a
                    // positive height slides the caption bar down past the bottom.
                    ViewPropertyAnimator.animate(topLayout).alpha(0).translationY(-topLayout.getHeight())
                            .setDuration(ANIMATION_DURATION);
                    ViewPropertyAnimator.animate(captionLayout)
                            .alpha(0)
                            .translationY(captionLayout.getHeight())
                            .setDuration(ANIMATION_DURATION);
                    isCaptionVisible = (isCaptionVisible) ? false : true;
                }

            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });

        leftActionBtn1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                finish();

            }
        });

        btnSahre.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                sharePhoto();

            }
        });
        txtLike.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                like(imageList.optJSONObject(viewPager.getCurrentItem()));
            }
        });
        btnDownload.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Holds null when the adapter has not yet created the fragment for this position.
                PhotoStreamImageFragment currentFragment
                        = (PhotoStreamImageFragment) mediaAdapter.getFragment(viewPager.getCurrentItem());
                ImageLoader.ImageContainer imageContainer = null;
                if (currentFragment != null && !TextUtils.isEmpty(imageList.optJSONObject(viewPager.getCurrentItem()).optString("image"))) {
                    String url = imageList.optJSONObject(viewPager.getCurrentItem()).optString("image");
                    // A value starting with "http" (including https) is used as is; any other
                    // value, such as "a.jpg", becomes EE_BASE_URL + url_photostream + "a.jpg".
                    if (url.startsWith("http")) {
                        // The returned container holds a bitmap right away only when Volley
                        // already has the image in its memory cache; otherwise getBitmap is null
                        // and the download falls into the error message.
                        imageContainer = EventEdgeApplication.mImageLoader.get(url, currentFragment.getImageView());
                    } else {
                        imageContainer = EventEdgeApplication.mImageLoader.get(UrlUtil.EE_BASE_URL + getString(R.string.url_photostream) + url, currentFragment.getImageView());
                    }


                }
                if (currentFragment != null) {

                    if (imageContainer != null && imageContainer.getBitmap() != null) {
                        // The raw "image" value is passed as the file name source, not the
                        // resolved URL.
                        String imagePath = CommonUtil.downloadImageInSdCard(imageContainer.getBitmap(), imageList.optJSONObject(viewPager.getCurrentItem()).optString("image"));
                        // An empty path means the bitmap could not be written.
                        if (!TextUtils.isEmpty(imagePath)) {

                            showMessage(PhotoStreamDetailActivity.this, getString(R.string.phot_downloaded, EventEdgeApplication.downloadFileUrl));
                            // make the saved image visible in the gallery
                            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                                    Uri.parse("file://" + Environment.getExternalStorageDirectory())));
                            // Scans the saved file so it appears in the gallery; the completion
                            // callback does nothing.
                            MediaScannerConnection.scanFile(PhotoStreamDetailActivity.this, new String[]{imagePath},
                                    null, new MediaScannerConnection.OnScanCompletedListener() {
                                        @Override
                                        public void onScanCompleted(String path, Uri uri) {
                                        }
                                    });
                        } else {
                            showMessage(PhotoStreamDetailActivity.this, R.string.error_phot_downloaded);
                        }
                    } else
                        showMessage(PhotoStreamDetailActivity.this, R.string.error_phot_downloaded);
                }
            }
        });

    }

    public void like(JSONObject obj) {
        // When offline, only a message is shown and no request is started.
        if (!NetworkUtil.isOnline(this)) {
            showMessage(this, R.string.err_msg_internet_required);
        } else {
            // Cancelling the previous task keeps its onPostExecute from running, so only the
            // latest request updates the counts and the result map.
            checkforNullforFavoriteTask();
            likeTask = new LikeTask(imageList.optJSONObject(viewPager
                    .getCurrentItem()));
            likeTask.execute();
        }
    }

    private void checkforNullforFavoriteTask() {
        if (likeTask != null) {
            likeTask.cancel(false);
            likeTask = null;
        }
    }

    /**
     * Toggles the like state on the server: it sends "0" when the entry is already liked and "1"
     * otherwise, then mirrors the change locally on success.
     */
    private class LikeTask extends AsyncTask<Void, Void, JSONObject> {

        private JSONObject object;
        /**
         * Written in doInBackground and read in onPostExecute; AsyncTask makes the background
         * write visible on the main thread.
         */
        private String liked;

        LikeTask(JSONObject objectAt) {
            this.object = objectAt;

        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog(getString(R.string.please_wait));
            // The dialog must not close on an outside touch while the request is pending.
            if (pd != null) {
                pd.setCanceledOnTouchOutside(false);
            }
        }

        @Override
        protected org.json.JSONObject doInBackground(Void... paramVarArgs) {
            boolean isliked = object.optBoolean("is_like");
            if (isliked) {
                liked = "0";
            } else
                liked = "1";
            return PhotoStreamAPI.likePhoto(object.optString("photo_id"), liked);
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);


            try {
                // The dialog is stopped first, so a null result, which makes optInt throw, still
                // ends the spinner and is only printed by the catch.
                stopProgressDialog();
                if (result.optInt("code") == 200) {
                    // Example: likes 5 with liked "1" becomes 6; with liked "0" it becomes 4.
                    int likesCount = object.optInt("likes");
                    if (liked.equals("0")) {
                        likesCount = likesCount - 1;
                    } else
                        likesCount = likesCount + 1;
                    object.put("likes", likesCount);
                    // A string is stored, and optBoolean still reads "true" and "false" strings as
                    // booleans, so later is_like reads see the new state.
                    object.put("is_like", liked.equals("0") ? "false" : "true");

                    if (liked.equals("1")) {
                        setLikeIcon(true);
                    } else {
                        setLikeIcon(false);
                    }
                    // The adapter is refreshed so the pages rebuild from the edited entries.
                    mediaAdapter.notifyDataSetChanged();
                    setLikeCount(object.optInt("likes"));
                    Intent intent = new Intent();
                    if (likedJSONMap == null){
                        likedJSONMap = new HashMap<>();
                    }
                    // Keyed by the page shown when the request finishes, which may differ from the
                    // page that started it if the user swiped meanwhile.
                    likedJSONMap.put(viewPager.getCurrentItem(), object.toString());
                    intent.putExtra("likedJsonMap", likedJSONMap);
                    // The result is replaced on every success with the whole accumulated map, so
                    // the caller receives all pages changed during this visit.
                    setResult(RESULT_OK, intent);
                } else {
                    ErrorsDAO.showResponseError(PhotoStreamDetailActivity.this, result, "");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }

    private void setValues() {
        // Keeps three pages on each side alive, so getFragment is more likely to find the fragment
        // for the current item.
        viewPager.setOffscreenPageLimit(3);
        mediaAdapter = new PhotoStreamPagerAdapter(getSupportFragmentManager(), imageList);
        mediaAdapter.setCount(imageList.length());
        viewPager.setAdapter(mediaAdapter);
        // The starting page's caption and like state are set directly below rather than left to
        // the page-change listener.
        viewPager.setCurrentItem(current_page_number);

        JSONObject obj = imageList.optJSONObject(current_page_number);
        if (obj != null) {
            caption.setText(obj.optString("caption"));
            setLikeIcon(obj.optBoolean("is_like"));
            setLikeCount(obj.optInt("likes"));
        }
    }

    private void setLikeCount(int count) {
        // Zero or a negative count clears the text; a count of 3 picks the plural form for 3 and
        // formats it with 3.
        if (count > 0) {
            txtLike.setText(getResources().getQuantityString(R.plurals.photo_like_plural, count, count));
        } else {
            txtLike.setText("");
        }
    }

    private void setLikeIcon(boolean is_like) {

        if (is_like) {
            // The drawable sits in the bottom slot, below the like text.
            txtLike.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0,
                    R.drawable.photo_like_icon_selected);
        } else {
            txtLike.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0,
                    R.drawable.photo_like_icon);

        }

    }

    /**
     * Makes both bars visible first, then animates them to the opposite of the current flag and
     * flips the flag, so repeated taps alternate between showing and hiding.
     */
    public void OnclickofImageview() {


        topLayout.setVisibility(View.VISIBLE);
        captionLayout.setVisibility(View.VISIBLE);
        if (isCaptionVisible) {
            ViewPropertyAnimator.animate(topLayout).alpha(0).translationY(-topLayout.getHeight())
                    .setDuration(ANIMATION_DURATION);
            ViewPropertyAnimator.animate(captionLayout).alpha(0)
                    .translationY(captionLayout.getHeight()).setDuration(ANIMATION_DURATION);
        } else {
            ViewPropertyAnimator.animate(topLayout).alpha(1).translationY(0)
                    .setDuration(ANIMATION_DURATION);
            ViewPropertyAnimator.animate(captionLayout).alpha(1).translationY(0)
                    .setDuration(ANIMATION_DURATION);
        }
        isCaptionVisible = (isCaptionVisible) ? false : true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only the flag is saved; onCreate reads it back under the same key.
        outState.putBoolean(CAPTIONVISIBLE, isCaptionVisible);
        super.onSaveInstanceState(outState);
    }

    /**
     * No-op; the back control is handled by leftActionBtn1's own listener.
     */
    @Override
    public void onLeftActionButton1Click() {
    }

    @Override
    public void onLeftActionButton2Click() {

    }

    @Override
    public void onRightActionButton1Click() {

    }

    /**
     * The second right action shares the current photo, as the share button does.
     */
    @Override
    public void onRightActionButton2Click() {
        sharePhoto();

    }

    public void sharePhoto() {
        // The text comes from feature 32; unless the sharing type is custom, it is wrapped
        // together with the current page's caption.
        String shareText = CommonsDAO.getSharingText(32, null);
        if (!CommonsDAO.isSharingTypeCustom()) {
            shareText = getString(R.string.social_share_photo, imageList.optJSONObject(viewPager.getCurrentItem()).optString("caption"), shareText);
        }


        Bitmap shareBitmap = null;

        PhotoStreamImageFragment currentFragment = (PhotoStreamImageFragment) mediaAdapter.getFragment(viewPager.getCurrentItem());
        ImageLoader.ImageContainer imageContainer = null;

        String url = imageList.optJSONObject(viewPager.getCurrentItem()).optString("image");
        // The image URL is resolved the same way as in the download handler.
        if (currentFragment != null && !TextUtils.isEmpty(url)) {
            if (url.startsWith("http")) {
                imageContainer = EventEdgeApplication.mImageLoader.get(url, currentFragment.getImageView());
            } else {
                imageContainer = EventEdgeApplication.mImageLoader.get(UrlUtil.EE_BASE_URL + getString(R.string.url_photostream) + imageList.optJSONObject(viewPager.getCurrentItem()).optString("image"), currentFragment.getImageView());
            }


        }
        // shareBitmap stays null when the fragment is missing or the image is not yet in the
        // loader's memory cache.
        if (currentFragment != null && imageContainer != null && imageContainer.getBitmap() != null) {
            shareBitmap = imageContainer.getBitmap();
        }

        startActivity(SocialStreamNewPostActivity.getSocialShareIntent(PhotoStreamDetailActivity.this, shareText, shareBitmap));
    }


}
