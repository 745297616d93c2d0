/*
 * Shows a set of venue map images that the user can step through with previous/next buttons or a
 * numbered popup, zoom and pan with a PhotoViewAttacher, open a panel listing locations, and
 * share. showMap either starts a background download of the current map's image into app storage
 * or, when the file is already there, decodes it in ReadLocalFileTask. Download progress,
 * completion and failure come back through the DowloadFileToSD callbacks and are relayed as
 * messages to handler, which acts only while the message's map index still equals currentMapIndex.
 * The list, currentMapIndex and _bitmap are the state every path shares. prepareAttacher runs at
 * the end of onCreate, before any decode task can post the result that calls mAttacher.update().
 */
package com.ralnevel.android.eventedge.venuemaps;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.ralnevel.android.analytics.api.AnalyticsUtil;
import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.exhibitormap.MyImageMap2;
import com.ralnevel.android.eventedge.social.stream.SocialStreamNewPostActivity;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.GraphicsUtil;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.eventedge.world_food2017.R;
import com.ralnevel.android.localbitmap.DowloadFileToSD;
import com.ralnevel.android.remotebitmap.RemoteBitmapCallback;
import com.ralnevel.android.ui.CustomImageButton;
import com.ralnevel.android.ui.CustomTextView;
import com.ralnevel.android.ui.SortingPopup;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

import uk.co.senab.photoview.PhotoViewAttacher;

public class VenueDetailsActivity extends BaseActivity implements RemoteBitmapCallback, DowloadFileToSD.Callback, OnClickListener {

    /**
     * downloading file completed
     */
    private static final int MSG_MAP_DOWNLOADED = 1;

    /**
     * loading the map failed.
     */
    private static final int MSG_MAP_LOADING_FAIL = 2;

    /**
     * updating progress message
     */
    private static final int MSG_MAP_PROGRESS = 3;
    /**
     * Container of the location detail fragment; its visibility is the panel's open or closed
     * state, read by the back key, showMap and hideDetail.
     */
    LinearLayout lytLocationDetail;
    /**
     * Created on the first showLocations call, then reused by reloading it with new arguments.
     */
    LocationDetailFragment detailFragment = null;
    /**
     * Location from the launching intent; centred once after a map decodes, then cleared.
     */
    private String defaultLocationId;
    private CustomTextView customButton;
    /**
     * Maps from VenueMapsDAO; a position in this list is also the download id and the arg1 of
     * every handler message.
     */
    private ArrayList<VenueMapsVO> list;
    private MyImageMap2 mapView;
    private TextView title, tvVenueName;
    /**
     * Stays 0 when no venueID matches, so the first map is shown.
     */
    private int currentMapIndex;
    private CustomImageButton btnPrev, btnNext;
    private View btnTryAgain, btnShowLocations, errorView;
    private ProgressBar progressMapLoading;
    /**
     * Bitmap currently shown; recycled by the next showMap and by onDestroy.
     */
    private Bitmap _bitmap;
    private PhotoViewAttacher mAttacher;
    private SortingPopup mapNumberPopup;
    /**
     * Venue names in list order, used as the popup rows, so a popup position equals a list index.
     */
    private String[] mapList;
    /**
     * Built while the activity is constructed on the main thread, so messages run on the UI
     * thread. A message whose arg1 differs from currentMapIndex is dropped, e.g. map 2 finishing
     * its download after the user moved on to map 3.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_MAP_DOWNLOADED:
                    if (msg.arg1 == currentMapIndex) {
                        VenueMapsVO mapVO = list.get(msg.arg1);
                        if (mapVO != null) {
                            // The local path was set by showMap before the download started, and
                            // the file now exists, so it is decoded off the UI thread.
                            loadFromFile(new File(mapVO.getLocalFilePath()), msg.arg1);
                        }
                    }
                    break;
                case MSG_MAP_LOADING_FAIL:
                    if (msg.arg1 == currentMapIndex) {
                        // Hides map and spinner and offers the retry button, whose click calls
                        // showMap again for the same index.
                        mapView.setVisibility(View.GONE);
                        progressMapLoading.setVisibility(View.GONE);
                        btnTryAgain.setVisibility(View.VISIBLE);
                    }
                    break;
                case MSG_MAP_PROGRESS:
                    if (msg.arg1 == currentMapIndex)
                        progressMapLoading.setProgress(msg.arg2);
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * The extra keys must match those onCreate reads.
     */
    public static Intent getIntent(Context context, String venueId, String locationID, boolean backLinkVisibility) {
        Intent intent = new Intent(context, VenueDetailsActivity.class);
        intent.putExtra("venueID", venueId);
        intent.putExtra("locationID", locationID);
        intent.putExtra("extra_backLinkVisible", backLinkVisibility);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String venueID = null;
        // With extras, the left slot shows a back button; the home button is set in both branches.
        if(getIntent().getExtras() != null) {
            venueID = getIntent().getStringExtra("venueID");
            defaultLocationId = getIntent().getStringExtra("locationID");
            setLeftActionBtn1Visibility(true);
            setLeftActionBtn1Resource(R.attr.back,false,true);
            setHomeButton();
        }else{
            setHomeButton();
        }

        View view = inflater.inflate(R.layout.venuemap_detail, getMiddleContent());
        errorView = view.findViewById(R.id.errorLayout);
        setModuleNameByFeature(5);
        startFlipping();

        customButton = (CustomTextView) findViewById(R.id.customButton);
        customButton.setBackgroundResource(R.drawable.custom_button_popup_back);
        customButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        customButton.setPadding(customButton.getPaddingLeft(), customButton.getPaddingTop(), customButton.getPaddingRight(), customButton.getPaddingBottom());
        btnTryAgain = findViewById(R.id.btnTryAgain);
        GraphicsUtil.setBackground(btnTryAgain, GraphicsUtil.getDefaultStateListDrawable());
        btnTryAgain.setOnClickListener(this);

        btnShowLocations = view.findViewById(R.id.btnShowLocations);
        btnShowLocations.setVisibility(View.GONE);
        btnShowLocations.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showLocations();
            }
        });

        lytLocationDetail = (LinearLayout) findViewById(R.id.lytLocationDetail);

        list = VenueMapsDAO.getVenueMapsData();
        mapView = (MyImageMap2) findViewById(R.id.mapView);
        mapView.setOnClickListener(this);
        progressMapLoading = (ProgressBar) findViewById(R.id.progressMapLoading);
        progressMapLoading.setIndeterminate(false);
        if (list.size() > 0) {

            // Linear search by venue ID: the first match wins, and no match leaves currentMapIndex
            // at 0.
            if (venueID != null) {
                for (int i = 0; i < list.size(); i++) {
                    if (list.get(i).getVenueId().equals(venueID)) {
                        currentMapIndex = i;
                        break;
                    }
                }

            }


            // Only the button's resource is set here; it becomes visible after a map decodes.
            if (CommonsDAO.isHasSharing(5))
                setRightActionBtn2Resource(R.attr.share,false,true);

            if (list.size() > 1) {// only show list option if there is more than
                // one map
                customButton.setVisibility(View.VISIBLE);
                customButton.setOnClickListener(this);
            }

            btnNext = (CustomImageButton) findViewById(R.id.btn_next);
            btnPrev = (CustomImageButton) findViewById(R.id.btn_prev);
            btnNext.setOnClickListener(this);
            btnPrev.setOnClickListener(this);
            // Built before initMapNumberPopUpWindow, which hands the names to the popup.
            mapList = new String[list.size()];
            for (int i = 0; i < list.size(); i++)
                mapList[i] = list.get(i).getVenueName();


            // currentMapIndex is a valid index here, because list is not empty and it is either 0
            // or a matched position.
            VenueMapsVO mapsVO = list.get(currentMapIndex);

            title = (TextView) view.findViewById(R.id.txtName);
            tvVenueName = (TextView) view.findViewById(R.id.tvVenueName);

            if (mapsVO == null) {
                finish();
            } else {
                errorView.setVisibility(View.GONE);

                view.findViewById(R.id.imageClose).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hideDetail();
                    }
                });
                view.findViewById(R.id.border).setBackgroundColor(EventEdgeApplication.graphicsVO.getBottom_gradient_color());
                ((TextView) view.findViewById(R.id.txtName)).setTextColor(EventEdgeApplication.graphicsVO.getBottom_gradient_color());

                // Shows the selected map, but the image loads asynchronously.
                showMap(currentMapIndex); // show selected map
            }

            initMapNumberPopUpWindow();
        } else {
            // No maps at all: shows the no-maps error and hides the title bar. The navigation
            // buttons and the popup are never set up on this path.
            showEmpty(false);
        }

        // Runs in both branches, so the map view always has an attacher.
        prepareAttacher();

        AnalyticsUtil.logEvent("VenueNum");
        FlurryAgent.logEvent("VenueNum");

    }

    /**
     * This will help set zoom functionality
     */
    private void prepareAttacher() {

        // CENTER starts the image at native size, and a minimum scale of 0.3 lets the user zoom
        // out below it.
        mAttacher = new PhotoViewAttacher(mapView);
        mAttacher.setScaleType(ImageView.ScaleType.CENTER);
        mAttacher.setMinScale(0.3f);

        mAttacher.setZoomable(true);
        mAttacher.setOnMatrixChangeListener(new MatrixChangeListener());
        mAttacher.setOnPhotoTapListener(new PhotoTapListener());
        mAttacher.setOnPhotoZoomListener(new PhotoViewAttacher.OnPhotoZoomListener() {

            @Override
            public void onPhotoZoom(float currentZoomLevel) {
                // Hides the map view's bubble on every zoom change.
                mapView.hideBubble();
            }
        });
        mapView.setAttacher(mAttacher);
    }

    public void showLocation(final long locationId) {

        // Deferred by 250 ms through handler. The id goes through a string to an int, so a value
        // outside the int range throws NumberFormatException on the UI thread.
        handler.postDelayed(new Runnable() {
            public void run() {
                mapView.centerAndShowArea(Integer.parseInt(locationId + ""));
            }
        }, 250);

    }

    private void showDefaultLocation(){
        if(defaultLocationId != null){
            handler.postDelayed(new Runnable() {
                public void run() {
                    mapView.centerAndShowArea(Integer.parseInt(defaultLocationId));
                    // Cleared inside the runnable, so later map loads don't recentre on it.
                    VenueDetailsActivity.this.defaultLocationId = null;
                }
            }, 250);
        }
    }

    /**
     * load corresponding map
     *
     * @param currentIndex index of map in list of maps
     */
    private void showMap(final int currentIndex) {

        // Share stays hidden until the new map has decoded.
        setRightActionBtn2Visible(false);
        currentMapIndex = currentIndex;
        VenueMapsVO mapVO = list.get(currentIndex);

        // A missing local path is derived from the upload name, e.g. "hall.png" gives
        // "<filesDir>/hall.png". A map with no upload name keeps a null path and reaches
        // showEmpty(true).
        if (mapVO.getLocalFilePath() == null && !TextUtils.isEmpty(mapVO.getVenueMapUpLoad())) {
            String path = getFilesDir() + "/" + mapVO.getVenueMapUpLoad();
            mapVO.setLocalFilePath(path);
        }
        if (btnTryAgain.getVisibility() == View.VISIBLE)
            btnTryAgain.setVisibility(View.GONE);
        if (errorView.getVisibility() == View.VISIBLE)
            errorView.setVisibility(View.GONE);

        // Numeric addition happens before string concatenation, so index 2 of 5 maps reads "3/5".
        customButton.setText(currentIndex + 1 + "/" + list.size());
        title.setText(mapVO.getVenueName());
        tvVenueName.setText(mapVO.getVenueName());
        tvVenueName.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade));
        // The view is cleared before the old bitmap is recycled, so it never draws a recycled
        // bitmap.
        mapView.setImageBitmap(null);
        if (_bitmap != null)
            _bitmap.recycle();

        if (!TextUtils.isEmpty(mapVO.getLocalFilePath())) {

            progressMapLoading.setVisibility(View.VISIBLE);
            progressMapLoading.setIndeterminate(true);
            mapView.setVisibility(View.GONE);
            try {
                File f = new File(mapVO.getLocalFilePath());
                // Three cases. If a download is in flight, only a determinate progress bar is
                // shown and the run waits for its callback. If the file is missing, a download
                // starts once, and the flag stops repeated showMap calls from starting a second
                // one. If the file exists, it is decoded.
                if (mapVO.isSubmittedForDownload() || !f.exists()) {
                    progressMapLoading.setIndeterminate(false);
                    if (!mapVO.isSubmittedForDownload()) {
                        // The map index is passed as the download id and comes back in onProgress
                        // and onDowload.
                        new Thread(new DowloadFileToSD(currentIndex, UrlUtil.EE_BASE_URL + getString(R.string.venuemap_imageurl) + mapVO.getVenueMapUpLoad(), mapVO.getLocalFilePath(), this)).start();
                        mapVO.setSubmittedForDownload(true);
                        progressMapLoading.setProgress(0);
                    }
                } else {
                    loadFromFile(f, currentIndex);
                }
            } catch (Exception e) {
            }
        } else {
            showEmpty(true);
        }
        // enable/disable map navigation buttons
        if (currentIndex == 0) {
            btnPrev.setEnabled(false);
            btnPrev.setImageResource(R.drawable.ic_prev);
        } else {
            btnPrev.setEnabled(true);
            btnPrev.setImageResource(R.drawable.navigation_previous);
        }
        if (currentIndex == list.size() - 1) {
            btnNext.setEnabled(false);
            btnNext.setImageResource(R.drawable.ic_next);
        } else {
            btnNext.setEnabled(true);
            btnNext.setImageResource(R.drawable.navigation_next);
        }

        // Location button reflects the map's loaded flag; onPostExecute shows it anyway once this
        // map decodes.
        if (mapVO.isMapLoaded())
            btnShowLocations.setVisibility(View.VISIBLE);
        else
            btnShowLocations.setVisibility(View.GONE);

        // The panel belongs to the previous map, so it closes on every switch.
        if (lytLocationDetail != null && lytLocationDetail.getVisibility() == View.VISIBLE) {
            hideDetail();
        }
    }

    private void loadFromFile(final File file, final int id) {
        // Each call starts a new task; its id lets onPostExecute ignore a result for a map the
        // user has left.
        new ReadLocalFileTask(id, file, this).execute();
    }

    @Override
    protected void onDestroy() {
        if (_bitmap != null) {
            _bitmap.recycle();
        }

        if (mAttacher != null) {
            mAttacher.cleanup();
        }

        super.onDestroy();
    }

    public void showLocations() {

        // Opens the panel first, then loads the current venue's locations into the fragment.
        if (list != null && currentMapIndex < list.size()) {
            showDetail();
            VenueMapsVO mapVO = list.get(currentMapIndex);
            if (mapVO != null) {
                Bundle arguments = new Bundle();
                arguments.putString("venueID", mapVO.getVenueId());
                // A fragment that already exists gets the new venue ID through load instead of a
                // second transaction.
                if (detailFragment != null) {
                    detailFragment.load(true, arguments);
                } else {
                    detailFragment = new LocationDetailFragment();
                    detailFragment.setArguments(arguments);
                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                    ft.add(R.id.lytLocationDetail, detailFragment);
                    ft.commit();
                }

            } else {
                this.showMessage(this, R.string.venuemap_noloc);
            }
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back first closes an open location panel and skips the superclass handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && lytLocationDetail.getVisibility() == View.VISIBLE) {
            hideDetail();

            return false;
        }

        return super.onKeyDown(keyCode, event);
    }

    private void showDetail() {

        if (lytLocationDetail != null) {
            lytLocationDetail.startAnimation(AnimationUtils.loadAnimation(this, R.anim.pull_up));
            lytLocationDetail.setVisibility(View.VISIBLE);
        }

    }

    private void hideDetail() {
        if (lytLocationDetail != null && lytLocationDetail.getVisibility() == View.VISIBLE) {
            lytLocationDetail.startAnimation(AnimationUtils.loadAnimation(this, R.anim.pull_down));
            lytLocationDetail.setVisibility(View.GONE);
        }
    }

    /**
     * true means the current map has no image, so only the error text changes. false means there
     * are no maps, so the title bar is hidden too.
     */
    private void showEmpty(boolean forSingleEntry) {
        btnShowLocations.setVisibility(View.GONE);
        errorView.setVisibility(View.VISIBLE);
        progressMapLoading.setVisibility(View.GONE);

        if (!forSingleEntry) {
            findViewById(R.id.venueMapTitleLayout).setVisibility(View.GONE);
            ((TextView) errorView.findViewById(R.id.txtError)).setText(R.string.venuemap_noMaps_available);
        } else
            ((TextView) errorView.findViewById(R.id.txtError)).setText(R.string.venuemap_noMap);
    }

    private void initMapNumberPopUpWindow() {

        mapNumberPopup = new SortingPopup(this, mapList);
        // Row clicks go to sortingPopupItemclick, which switches maps by position.
        mapNumberPopup.getSortingListview().setOnItemClickListener(sortingPopupItemclick);
    }

    @Override
    public void onLeftActionButton1Click() {
        // Reports result code 1 to the caller before closing.
        setResult(1);
        finish();
    }

    @Override
    public void onRightActionButton2Click() {
        shareVenue();
    }

    /**
     * Handles selection in the map number popup
     */
    private AdapterView.OnItemClickListener sortingPopupItemclick = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            mapNumberPopup.hidePopup();// hide popup list
            // showMap also closes the location panel and updates the counter and the buttons.
            showMap(position);
        }
    };

    @Override
    public void onLeftActionButton2Click() {
        finish();
    }

    @Override
    public void onRightActionButton1Click() {
    }

    @Override
    public void onProgress(final int id, final int progress) {

        // May be called off the UI thread, so the progress goes through handler instead of
        // touching the bar directly.
        Message msg = new Message();
        msg.what = MSG_MAP_PROGRESS;
        msg.arg1 = id;
        msg.arg2 = progress;
        handler.sendMessage(msg);
    }

    @Override
    public void onDowload(boolean success, int id, String url, String filePath) {
        // Clearing the submitted flag lets a later showMap (e.g. a retry) submit the download
        // again; the fail flag records the outcome.
        VenueMapsVO vo = list.get(id);
        if (vo != null) {
            vo.setSubmittedForDownload(false);
        }
        if (success) {
            if (vo != null)
                vo.setLoadFail(false);
            Message message = new Message();
            message.what = MSG_MAP_DOWNLOADED;
            message.arg1 = id;
            handler.sendMessage(message);
        } else {
            if (vo != null)
                vo.setLoadFail(true);
            Message message = new Message();
            message.what = MSG_MAP_LOADING_FAIL;
            message.arg1 = id;
            handler.sendMessage(message);
        }
    }

    @Override
    public void onClick(View v) {
        // The base class handles its own views first; only this screen's ids are matched below.
        super.onClick(v);
        switch (v.getId()) {

            case R.id.customButton:
                hideDetail();
                // Closes the panel and anchors the popup to the counter, passing the current
                // index.
                mapNumberPopup.showPopup(customButton, 0, 0, currentMapIndex);
                break;

            case R.id.btnTryAgain:
                // Retry repeats the whole showMap path, which starts a new download because the
                // flag was cleared in onDowload.
                showMap(currentMapIndex);
                break;

            case R.id.btn_prev:
                showMap(currentMapIndex - 1);
                break;

            case R.id.btn_next:
                showMap(currentMapIndex + 1);
                break;

            default:
                break;
        }
    }

    public void shareVenue() {

        if (list != null && currentMapIndex < list.size()) {
            // Sharing text for feature 5, keyed by the current venue ID.
            String text = CommonsDAO.getSharingText(5, list.get(currentMapIndex).getVenueId() + "");

            // Non-custom sharing wraps the text in a template together with the venue name.
            if(!CommonsDAO.isSharingTypeCustom()){
                text = getString(R.string.social_share_venue_maps, list.get(currentMapIndex).getVenueName(), text);
            }

            Bitmap bitmap = null;

            // Attaches the displayed bitmap when the drawable is a BitmapDrawable; otherwise a
            // null bitmap is passed.
            if (mapView.getDrawable() != null && mapView.getDrawable() instanceof BitmapDrawable) {
                BitmapDrawable drawable = (BitmapDrawable) mapView.getDrawable();
                if (drawable != null)
                    bitmap = drawable.getBitmap();
            }
            startActivity(SocialStreamNewPostActivity.getSocialShareIntent(VenueDetailsActivity.this, text, bitmap));
        }
    }

    /**
     * The MatrixChangedListener implementation.
     */
    private class MatrixChangeListener implements PhotoViewAttacher.OnMatrixChangedListener {

        @Override
        public void onMatrixChanged(RectF rect) {

            // Copies the displayed rectangle's size and offset and the attacher's scale into the
            // map view. The same scale is used for both axes, since the attacher zooms uniformly.
            mapView.mExpandWidth = (int) rect.width();
            mapView.mExpandHeight = (int) rect.height();
            mapView.mScrollLeft = rect.left;
            mapView.mScrollTop = rect.top;
            mapView.mResizeFactorX = mAttacher.getScale();
            mapView.mResizeFactorY = mAttacher.getScale();
        }

    }

    private class PhotoTapListener implements PhotoViewAttacher.OnPhotoTapListener {

        @Override
        public void onPhotoTap(View view, float x, float y) {
            float xInBitmap, yInBitmap;

            // The tap arrives as fractions of the image, so they are scaled by the drawable
            // bounds. On a 2000x1000 image, x=0.25 and y=0.5 give pixel (500, 500).
            Rect drawableRect = mapView.getDrawable().getBounds();

            xInBitmap = drawableRect.width() * x;
            yInBitmap = drawableRect.height() * y;

            mapView.onScreenTapped((int) xInBitmap, (int) yInBitmap);
        }

    }

    /*
     * Decodes a map image from a local file on a background thread and
     * shows it in the map view.
     */

    private class ReadLocalFileTask extends AsyncTask<Void, Void, Bitmap> {

        /**
         * The context is used for the memory query and the fade animation.
         */
        private Context context;
        private File file = null;
        private int id;

        ReadLocalFileTask(int id, File file, Context context) {
            this.context = context;
            this.id = id;
            this.file = file;

        }

        /**
         * Any exception while decoding yields null, which onPostExecute reports as a load failure.
         */
        protected Bitmap doInBackground(Void... params) {
            Bitmap bitmap = null;
            try {
                bitmap = decodeFile();
            } catch (Exception ioe) {

            }

            return bitmap;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before decoding, so no bubble stays over the outgoing map.
            mapView.clearBubble();
        }

        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);
            // The failure goes through handler, which ignores it if the user has moved to another
            // map.
            if (result == null) {
                Message message = new Message();
                message.what = MSG_MAP_LOADING_FAIL;
                message.arg1 = id;
                handler.sendMessage(message);
            } else {

                if (!isCancelled()) {
                    // A result for a map the user has left is not shown and is not stored in
                    // _bitmap.
                    if (id == currentMapIndex) {

                        if (CommonsDAO.isHasSharing(5))
                            setRightActionBtn2Visible(true);

                        mapView.setVisibility(View.VISIBLE);
                        progressMapLoading.setVisibility(View.GONE);
                        mapView.setImageBitmap(result);
                        // The map's areas are loaded after the image is set, using feature 5 and
                        // the venue ID parsed as an int.
                        mapView.loadMap(5, Integer.parseInt(list.get(id).getVenueId()));

                        // Makes the attacher recompute its matrix for the new drawable.
                        mAttacher.update();

                        mapView.startAnimation(AnimationUtils.loadAnimation(context, R.anim.fade));

                        // Stored so the next showMap or onDestroy recycles it.
                        _bitmap = result;

                        btnShowLocations.setVisibility(View.VISIBLE);
                        // Centres the intent's location only after an image is in place.
                        showDefaultLocation();
                    }
                }
            }

        }

        /**
         * Picks a sample size from the free memory so the decoded bitmap stays near a pixel
         * budget.
         */
        private synchronized Bitmap decodeFile() {
            Bitmap bitmap;
            try {

                ActivityManager am = ((ActivityManager) context.getSystemService(ACTIVITY_SERVICE));
                ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
                am.getMemoryInfo(mi);

                // Pixel budget is free memory divided by 200: 200,000,000 bytes free gives
                // 1,000,000 pixels.
                int IMAGE_MAX_SIZE = (int) (mi.availMem / 200);

                // Decode image size only to check dimension of an image
                BitmapFactory.Options options = new BitmapFactory.Options();
                // This pass reads only the dimensions into options; no pixels are allocated.
                options.inJustDecodeBounds = true;
                FileInputStream boundsStream = new FileInputStream(file);
                BitmapFactory.decodeStream(boundsStream, null, options);
                boundsStream.close();

                int scale = 1;
                // Finds the smallest scale whose down-sampled pixel count fits the budget. A
                // 4000x3000 image (12,000,000 px) against 1,000,000 gives 12M, 3M, 1.33M and then
                // 750k, stopping at scale 4.
                while ((options.outWidth * options.outHeight * (1f / Math.pow(scale, 2))) > IMAGE_MAX_SIZE)
                    scale++;

                // A fresh stream is opened, since the bounds pass already consumed and closed the
                // first one.
                FileInputStream bitmapStream = new FileInputStream(file);
                if (scale > 1) {
                    // Steps back one, to the largest scale still over budget: 4 becomes 3 in the
                    // example. The decoder may round inSampleSize down to a power of two.
                    scale--;
                    // scale to max possible inSampleSize that still yields an image
                    // larger than target
                    options = new BitmapFactory.Options();
                    options.inSampleSize = scale;
                    bitmap = BitmapFactory.decodeStream(bitmapStream, null, options);
                } else {
                    bitmap = BitmapFactory.decodeStream(bitmapStream, null, null);
                }
                bitmapStream.close();

                if (bitmap == null) {
                    // A file that won't decode is deleted, so the next showMap sees it missing and
                    // downloads it again.
                    if (file.exists())
                        file.delete();
                } else
                    Log.d("TAG", "Scale:" + scale + bitmap.getWidth() + ", height: " + bitmap.getHeight());
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            } finally {
                // Requests a collection after the large allocation, whether decoding succeeded or
                // not.
                System.gc();
            }

            return bitmap;
        }
    }

}
