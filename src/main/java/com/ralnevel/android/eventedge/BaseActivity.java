package com.ralnevel.android.eventedge;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NavUtils;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.ralnevel.android.eventedge.about.AboutSponsorsDAO;
import com.ralnevel.android.eventedge.beacon.BeaconBroadcastReceiver;
import com.ralnevel.android.eventedge.dashboard.DashBoardActivity;
import com.ralnevel.android.eventedge.dashboard.ModuleVO;
import com.ralnevel.android.eventedge.universalsearch.UniversalSearchActivity;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.GraphicsUtil;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.eventedge.world_food2017.R;
import com.ralnevel.android.remotebitmap.RemoteBitmapCallback;
import com.ralnevel.android.ui.CustomImageButton;
import com.ralnevel.android.ui.CustomTextView;

import java.util.ArrayList;

/**
 * The Class BaseActivity is the parent class of all the activities in the application. It
 * has a basic layout which contains a top bar with 2 view containers for left panel and Right Panel
 * and one view container for the contents of the particular module.
 * <p>
 * The content layout of every other Activity will be used as the Viewcontainer of its module.
 * <p>
 * This Class has all the basic functions which are being inherited by all the other Activities.
 */
public abstract class BaseActivity extends AppCompatActivity implements View.OnClickListener, RemoteBitmapCallback {

    /**
     * The viewcontainer of the layout in which the inherited class adds its content.
     */
    private LinearLayout middlelayout;


    /**
     * The top gradient bar in the layout's top containing left panel and right panel.
     */
    protected RelativeLayout topBar;

    /**
     * The viewcontainer of the layout that contains left action buttons.
     */
    private LinearLayout leftpanel;

    /**
     * The viewcontainer of the layout that contains right action buttons.
     */
    private ViewGroup rightpanel;

    /**
     * The viewflipper which shows sponsor logo in a slide-up manner.
     */
    private ViewFlipper viewFlipper;

    /**
     * The Layout Inflator instance for inflating layouts.
     */
    protected static LayoutInflater inflater;


    /**
     * The handler used for posting messages.
     */
    protected Handler handler = new Handler();

    /**
     * The progress dialog for house keeping operation.
     */
    protected ProgressDialog pd;

    /**
     * The first button in the left panel.
     * Mostly used for Back Button.
     */
    private CustomImageButton leftActionBtn1;

    /**
     * Second button in the left panel.
     * Mostly used for Home Button.
     */
    private CustomImageButton leftActionBtn2;

    /**
     * Custom text view.
     */
    private CustomTextView leftTextView;

    /**
     * The first button in the right panel.
     * Mostly used for #search and #all favorites button.
     * <p>
     * setEnabled() is called to make them disabled.
     */
    protected CustomImageButton rightActionBtn1;

    /**
     * The second button in the right panel.
     * <p>
     * setEnabled() is called to make them disabled.
     */
    private CustomImageButton rightActionBtn2;

    /**
     * The top progressbar to show the syncing.
     */
    protected ProgressBar topProgressBar;

    /**
     * the text view to show the module name in the top bar.
     */
    protected TextView txtModuletitle;

    /**
     * The text of the right top text button
     * can be set
     */
    protected CustomTextView txtRightText;

    /**
     * the linear layout parameter with fill height and wrap width.
     */
    private LinearLayout.LayoutParams lpfill, lpwrap;

    /**
     * The image url.
     */
    private String imageUrl;

    /**
     * An Array List for all the sponsor's logo names
     */
    public static ArrayList<String> sponsorsList;

    /**
     * Whether the sponsor logos are left out of the top bar
     */
    private boolean noSponsors;
    /**
     * BroadcastReceiver for handling beacon events
     */
    private BeaconBroadcastReceiver beaconBroadcastReceiver;

    /**
     * Whether it is finishing the current activity for jumping to dashboard or something else
     */
    protected boolean isJumpToDashboard;

    /**
     * Never returns null: a missing module or an empty listing title both give "", so the result
     * can go straight into setText.
     */
    public static String getModuleTitleByFeature(int feature) {
        ModuleVO moduleVo = CommonsDAO.getModuleVO(feature);
        String title = null;
        if (moduleVo != null) {
            title = moduleVo.getListing_menu_title();
        }

        if (TextUtils.isEmpty(title)) {
            title = "";
        }
        return title;
    }

    /**
     * Show any message.
     */
    protected static void showMessage(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Show any message.
     */
    protected static void showMessage(Context context, int message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Show any alert message.
     */
    protected static void showAlert(Context context, String message) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setCancelable(true)
                .setPositiveButton(R.string.alert_btn_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })
                .show();
    }

    /**
     * Override of the onCreate Function in the Activity Class
     * sets the layout, initialises UI members, sets default actions and listeners.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Runs before super.onCreate, so any subclass override of getEnterAnimation or
        // getExitAnimation must not rely on state the subclass sets up after calling
        // super.onCreate.
        overridePendingTransition(getEnterAnimation(), getExitAnimation());
        super.onCreate(savedInstanceState);

        // The theme must be set before setContentView, so that baselayout and later lookups of
        // theme attributes such as R.attr.back and R.attr.home resolve against it. Base theme 0
        // selects AppBaseTheme; any other value, or a missing graphicsVO, selects
        // AppBaseThemeDark.
        if (EventEdgeApplication.graphicsVO != null && EventEdgeApplication.graphicsVO.getBaseTheme() == 0) {
            setTheme(R.style.AppBaseTheme);
        } else {
            setTheme(R.style.AppBaseThemeDark);
        }

        setContentView(R.layout.baselayout);

        // The inflater is static, so it is created once, from whichever activity gets here first,
        // and every later activity shares it.
        if (inflater == null) {
            inflater = LayoutInflater.from(this); //pass context
        }

        // lpwrap is used when a button shows its drawable as background; lpfill gives full height
        // when it shows an image resource.
        lpwrap = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        lpfill = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.FILL_PARENT);

        middlelayout = (LinearLayout) findViewById(R.id.middlelayout);
        topProgressBar = (ProgressBar) findViewById(R.id.topProgressBar);
        txtRightText = (CustomTextView) findViewById(R.id.customButton);
        txtModuletitle = (TextView) findViewById(R.id.moduleName);

        viewFlipper = (ViewFlipper) findViewById(R.id.viewFlipper);

        // noSponsors is read here, so setNoSponsors only has an effect if it is called before
        // super.onCreate.
        if (!noSponsors) {
            viewFlipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_up_in));
            viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_up_out));
            // Each logo stays on screen for 3000 ms before it slides up.
            viewFlipper.setFlipInterval(3000);
            viewFlipper.startFlipping();
        }

        leftpanel = (LinearLayout) findViewById(R.id.leftpanel);

        rightpanel = (ViewGroup) findViewById(R.id.rightpanel);

        topBar = (RelativeLayout) findViewById(R.id.toplayout);

        // Doing this to have the flipper be of dynamic width
        // because whenever a new top menu button is added
        // the flipper should move a little to left so that the view
        // can fix the maximum number of images that it can hold.
        ViewTreeObserver vto = topBar.getViewTreeObserver();
        // This runs before every frame and is never removed, so the flipper keeps following later
        // width changes of either panel. Returning true lets the frame draw.
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

            @Override
            public boolean onPreDraw() {
                // The same padding on both sides keeps the flipper centred and clear of the wider
                // panel. For example, a left panel 96 px wide and a right panel 140 px wide give
                // 148 px on each side.
                final int finalPadding = Math.max(leftpanel.getWidth(),
                        rightpanel.getWidth()) + 8;
                viewFlipper.setPadding(finalPadding, 0, finalPadding, 0);
                return true;
            }
        });

        leftActionBtn1 = (CustomImageButton) findViewById(R.id.img_left_1);

        leftActionBtn2 = (CustomImageButton) findViewById(R.id.img_left_2);

        rightActionBtn1 = (CustomImageButton) findViewById(R.id.img_right_1);
        rightActionBtn2 = (CustomImageButton) findViewById(R.id.img_right_2);
        leftTextView = (CustomTextView) findViewById(R.id.leftTextView);

        // These listeners apply until setBackButton, setBackButtonVisibility or setHomeButton
        // replace the ones on the left buttons.
        leftActionBtn1.setOnClickListener(this);
        leftActionBtn2.setOnClickListener(this);
        rightActionBtn1.setOnClickListener(this);
        rightActionBtn2.setOnClickListener(this);
        txtRightText.setOnClickListener(this);

        // Sponsor logo names from sponsorsList are appended to this prefix in updateSponsors.
        imageUrl = UrlUtil.EE_BASE_URL + getString(R.string.sponsorsimageurl);

        updateGradient();
        // The status bar takes the top gradient colour so that it matches the top bar.
        GraphicsUtil.setStatusBarColor(this, EventEdgeApplication.graphicsVO.getTop_gradient_color());

        if (!noSponsors)
            updateSponsors();

        // 40 is the beacon feature
        if (CommonsDAO.hasFeature(40)) {
            // The receiver exists only for events with this feature. A null receiver makes the
            // register in onResume and the unregister in onPause both skip.
            beaconBroadcastReceiver = new BeaconBroadcastReceiver(this);
        }
    }

    /** hide the top bar. */
    public void hideTopBar() {
        topBar.setVisibility(RelativeLayout.GONE);
    }

    /** Set the visibility of the left Action Button 1 at top. */
    public void setLeftActionBtn1Visibility(boolean visibility) {
        if (visibility)
            leftActionBtn1.setVisibility(View.VISIBLE);
        else
            leftActionBtn1.setVisibility(View.GONE);
    }

    /** Set the visibility of the left Action Button 2 at top. */
    public void setLeftActionBtn2Visibility(boolean visibility) {
        if (visibility)
            leftActionBtn2.setVisibility(View.VISIBLE);
        else
            leftActionBtn2.setVisibility(View.GONE);
    }


    public void setRightActionBtn1Visibility(boolean visibility) {
        if (visibility)
            rightActionBtn1.setVisibility(View.VISIBLE);
        else
            rightActionBtn1.setVisibility(View.GONE);
    }

    /** Set the image resource of the right Action Button 2 at top. */
    public void setRightActionBtn2Resource(int resid, boolean isdrawableback) {
        // Unlike the three-argument overload, this neither resolves theme attributes, checks
        // resid, nor clears the other drawable.
        rightActionBtn2.setVisibility(View.VISIBLE);

        if (isdrawableback) {
            rightActionBtn2.setLayoutParams(lpwrap);
            rightActionBtn2.setBackgroundResource(resid);
        } else {
            rightActionBtn2.setLayoutParams(lpfill);
            rightActionBtn2.setImageResource(resid);
        }
        rightActionBtn2.setDrawableAsBackground(isdrawableback);
    }

    /** update the visibility of the right text button at top. */
    public void setRightActionTextVisible(boolean visible) {
        if (visible)
            txtRightText.setVisibility(View.VISIBLE);
        else
            txtRightText.setVisibility(View.GONE);
    }

    /** Set the RightActionBtn1 enabled state at top. */
    public void setRightActionBtn1Enabled(boolean enable) {
        rightActionBtn1.setEnabled(enable);
    }

    /** Set the RightActionBtn2 enabled state at top. */
    public void setRightActionBtn2Enabled(boolean enable) {
        rightActionBtn2.setEnabled(enable);
    }

    /** Set the RightActionBtn1 visible state at top. */
    public void setRightActionBtn1Visible(boolean visible) {
        if (visible)
            rightActionBtn1.setVisibility(View.VISIBLE);
        else
            rightActionBtn1.setVisibility(View.GONE);
    }

    /** Set the RightActionBtn2 visible state at top. */
    public void setRightActionBtn2Visible(boolean visible) {
        if (visible)
            rightActionBtn2.setVisibility(View.VISIBLE);
        else
            rightActionBtn2.setVisibility(View.GONE);
    }

    /** Show the key board. */
    public void showKeyBoard(EditText v) {
        android.view.inputmethod.InputMethodManager imm = (android.view.inputmethod.InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(v, 0);
    }

    /** Hides the key board. */
    public void hideKeyBoard(IBinder windowtoken) {

        // A null token does nothing. Any failure is printed and swallowed, so callers are never
        // interrupted.
        if (windowtoken != null) {
            try {
                InputMethodManager inputManager =
                        (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(windowtoken, 0);
            } catch (Exception e) {

                e.printStackTrace();
            }
        }
    }

    /**
     * This is generic function which adds images to the slide-up view flipper.
     */
    private void updateSponsors() {

        // The first flipper child is always the event's small logo. The launcher icon shows until
        // the download completes, and stays if it fails or the event has no logo.
        ImageView imageViewSmallLogo = new ImageView(this);
        imageViewSmallLogo.setPadding(0, 5, 0, 5);
        imageViewSmallLogo.setImageResource(R.drawable.ic_launcher);

        if (!TextUtils.isEmpty(EventEdgeApplication.graphicsVO.getLogo())) {
            EventEdgeApplication.mImageLoader.get(UrlUtil.EE_BASE_URL
                            + getString(R.string.smalllogourl)
                            + EventEdgeApplication.graphicsVO.getLogo(),
                    imageViewSmallLogo,
                    getResources().getDrawable(R.drawable.ic_launcher));
        }

        viewFlipper.addView(imageViewSmallLogo);

        // sponsorsList is static, so it is loaded at most once while it stays non-null. If it is
        // still null after loading, or empty, only the event logo is shown and the flipper has a
        // single child.
        if (sponsorsList == null) {
            AboutSponsorsDAO.loadSponsorsListForTopBar();
        }
        if (sponsorsList != null) {
            for (int i = 0; i < sponsorsList.size(); i++) {
                String logoName = sponsorsList.get(i);
                ImageView image = new ImageView(this);
                image.setPadding(0, 5, 0, 5);
                EventEdgeApplication.mImageLoader.get(imageUrl + logoName, image);
                viewFlipper.addView(image);
            }
        }
    }

    /**
     * Update the Gradient of the top bar from the graphics in the VO class.
     */
    protected void updateGradient() {
        // Any failure is swallowed and the bar keeps the background from the layout.
        try {
            topBar.setBackgroundDrawable(EventEdgeApplication.gradientDrawable);
        } catch (Exception e) {

        }

    }

    /** Set the color of the top bar. */
    protected void setTopBarColor(int color) {
        try {
            topBar.setBackgroundColor(color);
        } catch (Exception e) {

        }
    }

    /**
     * This is overridden to check which button has been clicked and to call its handler.
     */
    @Override
    public void onClick(View v) {

        // The ids are distinct, so at most one handler runs. Clicks on txtRightText match none of
        // these ids.
        if (v.getId() == R.id.img_left_1) {
            onLeftActionButton1Click();
        }

        if (v.getId() == R.id.img_left_2) {
            onLeftActionButton2Click();
        }

        if (v.getId() == R.id.img_right_1) {
            onRightActionButton1Click();
        } else if (v.getId() == R.id.img_right_2) {
            onRightActionButton2Click();
        }
    }

    /** This is predefined setting of back button at left panel. */
    public void setBackButton() {

        leftActionBtn1.setVisibility(View.VISIBLE);

        // Index 0 is back and index 1 is home, in array order. An attribute the theme does not
        // define yields -1.
        TypedArray a = getTheme().obtainStyledAttributes(new int[]{
                R.attr.back, R.attr.home
        });
        leftActionBtn1.setImageResource(a.getResourceId(0, -1));
        leftActionBtn2.setImageResource(a.getResourceId(1, -1));
        a.recycle();

        leftActionBtn2.setVisibility(View.VISIBLE);

        // This replaces the activity as listener, so onLeftActionButton2Click no longer fires for
        // this button.
        leftActionBtn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                jumpToDashboard();
            }
        });


        // Back only finishes. isJumpToDashboard stays false, so onPause uses the ordinary closing
        // transition.
        leftActionBtn1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    // Jump to Dashboard, for some special finish operation
    public void jumpToDashboard() {
        // Must be set before finish, because onPause reads it to choose the dashboard transition.
        isJumpToDashboard = true;
        Intent i = new Intent(this, DashBoardActivity.class);
        // CLEAR_TOP brings back an existing dashboard instance and closes the activities above it.
        // "sync" false is passed as an extra to DashBoardActivity.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra("sync", false);
        startActivity(i);
        finish();
    }

    /** show or hide the back button at left panel. */
    public void setBackButtonVisibility(boolean isVisible) {
        if (isVisible) {
            TypedArray a = getTheme().obtainStyledAttributes(new int[]{
                    R.attr.back, R.attr.home
            });
            leftActionBtn1.setVisibility(View.VISIBLE);
            leftActionBtn1.setImageResource(a.getResourceId(0, -1));
            leftActionBtn2.setImageResource(a.getResourceId(1, -1));
            a.recycle();
            leftActionBtn2.setVisibility(View.VISIBLE);
        } else {
            // Hiding the back button leaves button 2 unchanged, but its listener below is still
            // replaced with the dashboard jump.
            leftActionBtn1.setVisibility(View.GONE);
        }

        leftActionBtn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                jumpToDashboard();
            }
        });

    }

    /** This is predefined setting of home button at left panel. */
    public void setHomeButton() {

        leftActionBtn2.setVisibility(View.VISIBLE);

        TypedArray a = getTheme().obtainStyledAttributes(new int[]{R.attr.home});
        leftActionBtn2.setImageResource(a.getResourceId(0, -1));
        a.recycle();

        leftActionBtn2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Sets the flag so that onPause picks the dashboard transition when navigateUpTo
                // finishes this activity.
                isJumpToDashboard = true;
                Intent intent = new Intent(BaseActivity.this, DashBoardActivity.class);
                intent.putExtra("ARG_HOME_MENU", true);
                NavUtils.navigateUpTo(BaseActivity.this, intent);
            }
        });

    }

    /** Set the image resource of the left Action Button 1 at top. */
    public void setLeftActionBtn1Resource(int resid, boolean isdrawableback, boolean isAttr) {
        leftActionBtn1.setVisibility(View.VISIBLE);

        // With isAttr set, resid is a theme attribute and is resolved to the resource it points
        // to. An undefined attribute becomes -1 and is skipped by the check below.
        if (isAttr) {

            TypedArray a = getTheme().obtainStyledAttributes(new int[]{resid});
            resid = a.getResourceId(0, -1);
            a.recycle();
        }
        // For a non-positive id the button is still made visible but keeps its previous look.
        if (resid > 0) {
            if (isdrawableback) {
                leftActionBtn1.setLayoutParams(lpwrap);
                leftActionBtn1.setBackgroundResource(resid);
                // The old image is cleared so that only the background drawable shows.
                leftActionBtn1.setImageDrawable(null);
            } else {
                leftActionBtn1.setLayoutParams(lpfill);
                leftActionBtn1.setImageResource(resid);
                // The old background is cleared so that only the image shows.
                leftActionBtn1.setBackgroundColor(Color.TRANSPARENT);
            }
            leftActionBtn1.setDrawableAsBackground(isdrawableback);
        }

    }

    /** Set the image resource of the left Action Button 2 at top. */
    public void setLeftActionBtn2Resource(int resid, boolean isdrawableback, boolean isAttr) {
        leftActionBtn2.setVisibility(View.VISIBLE);

        if (isAttr) {

            TypedArray a = getTheme().obtainStyledAttributes(new int[]{resid});
            resid = a.getResourceId(0, -1);
            a.recycle();
        }
        if (resid > 0) {
            if (isdrawableback) {
                leftActionBtn2.setLayoutParams(lpwrap);
                leftActionBtn2.setBackgroundResource(resid);
                leftActionBtn2.setImageDrawable(null);
            } else {
                leftActionBtn2.setLayoutParams(lpfill);
                leftActionBtn2.setImageResource(resid);
                leftActionBtn2.setBackgroundColor(Color.TRANSPARENT);
            }
            leftActionBtn2.setDrawableAsBackground(isdrawableback);
        }
    }

    /** Set the image resource of the right Action Button 1 at top. */
    public void setRightActionBtn1Resource(int resid, boolean isdrawableback, boolean isAttr) {
        rightActionBtn1.setVisibility(View.VISIBLE);

        if (isAttr) {

            TypedArray a = getTheme().obtainStyledAttributes(new int[]{resid});
            resid = a.getResourceId(0, -1);
            a.recycle();
        }
        if (resid > 0) {
            if (isdrawableback) {
                rightActionBtn1.setLayoutParams(lpwrap);
                rightActionBtn1.setBackgroundResource(resid);
                rightActionBtn1.setImageDrawable(null);
            } else {
                rightActionBtn1.setLayoutParams(lpfill);
                rightActionBtn1.setImageResource(resid);
                rightActionBtn1.setBackgroundColor(Color.TRANSPARENT);
            }
            rightActionBtn1.setDrawableAsBackground(isdrawableback);
        }
    }

    /** Set the image resource of the right Action Button 2 at top. */
    public void setRightActionBtn2Resource(int resid, boolean isdrawableback, boolean isAttr) {
        rightActionBtn2.setVisibility(View.VISIBLE);

        if (isAttr) {

            TypedArray a = getTheme().obtainStyledAttributes(new int[]{resid});
            resid = a.getResourceId(0, -1);
            a.recycle();
        }
        if (resid > 0) {
            if (isdrawableback) {
                rightActionBtn2.setLayoutParams(lpwrap);
                rightActionBtn2.setBackgroundResource(resid);
                rightActionBtn2.setImageDrawable(null);
            } else {
                rightActionBtn2.setLayoutParams(lpfill);
                rightActionBtn2.setImageResource(resid);
                rightActionBtn2.setBackgroundColor(Color.TRANSPARENT);
            }
            rightActionBtn2.setDrawableAsBackground(isdrawableback);
        }
    }

    /** Retrieves the right action button 2. */
    public CustomImageButton getRightActionBtn2() {
        return rightActionBtn2;
    }

    /** Retrieves the right action button 1. */
    public CustomImageButton getRightActionBtn1() {
        return rightActionBtn1;
    }

    /** Retrieves the layout container of the left panel. */
    protected LinearLayout getLeftPanel() {
        return leftpanel;
    }

    /** Retrieves the layout container of the right panel. */
    protected ViewGroup getRightPanel() {
        return rightpanel;
    }

    /** Retrieves the layout container in which inherited Activities add their own content. */
    public LinearLayout getMiddleContent() {
        return middlelayout;
    }

    /** set the module name in the title bar. */
    public void setModuleName(int moduleName) {
        txtModuletitle.setText(moduleName);
    }

    /** set the module name in the title bar. */
    public void setModuleNameByFeature(int feature) {
        txtModuletitle.setText(getModuleTitleByFeature(feature));
    }

    /** Retrieves the empty text of the module, or the default one if it has none. */
    public String getModuleEmptyText(int feature, String defaultName) {
        // Falls back to defaultName when the module is missing or its empty text is empty. The
        // result is null only if defaultName is null.
        ModuleVO moduleVo = CommonsDAO.getModuleVO(feature);
        String title = defaultName;
        if (moduleVo != null) {
            title = moduleVo.getEmptyText();
            if (TextUtils.isEmpty(title)) {
                title = defaultName;
            }
        }

        return title;
    }

    public void setDetailModuleName() {
        if (txtModuletitle != null) {
            txtModuletitle.setText(getString(R.string.module_detail));
        }
    }

    /** Retrieves the module name from the title bar. */
    public String getModuleName() {
        return txtModuletitle.getText().toString();
    }

    /** set the module name. */
    public void setModuleName(String moduleName) {
        // Null or empty names keep the current title instead of blanking it.
        if ((txtModuletitle != null)) {
            if (!TextUtils.isEmpty(moduleName)) {
                txtModuletitle.setText(moduleName);
            }
        }
    }

    /** Start the flipping of the sponsors images on the top bar. */
    public void startFlipping() {
        viewFlipper.startFlipping();
    }

    /** Stops the flipping of the view flipper. */
    public void stopFlipping() {
        viewFlipper.stopFlipping();
    }

    /** show the progress dialog to show the syncing of the data/download. */
    public void showProgressDialog(String msg) {

        // One dialog is reused for the activity's lifetime, and each call only updates its
        // message.
        if (pd == null)
            pd = new ProgressDialog(this);

        pd.setMessage(msg);
        pd.show();
    }

    /** stop the progress dialog to show the syncing of the data/download. */
    public void stopProgressDialog() {
        // Only dismisses the dialog; pd is kept so the next showProgressDialog reuses it.
        if (pd != null)
            pd.dismiss();
    }

    /** show the progress bar.. to show the syncing of the data/download. */
    public void showProgressBar() {
        if (topProgressBar != null)
            topProgressBar.setVisibility(View.VISIBLE);
    }

    /** hide the progress bar that shows the syncing of the data/download. */
    public void stopProgressBar() {
        if (topProgressBar != null)
            topProgressBar.setVisibility(View.GONE);
    }

    @Override
    public void onImageDownload(int fieldIndex) {
    }

    /** retrieves the width of the screen.. */
    protected int getDisplayWidth() {
        // calculate the display width
        DisplayMetrics displaymetrics = new DisplayMetrics();
        // Values are in pixels.
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        int width = displaymetrics.widthPixels;
        return width;
    }

    /** retrieves the height of the screen.. */
    protected int getDisplayHeight() {
        // calculate the display height
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        int height = displaymetrics.heightPixels;
        return height;
    }

    /** We want to put it in Text View on the left side **/
    public void setLeftText(String text) {
        leftTextView.setText(text);
        leftTextView.setVisibility(View.VISIBLE);
    }

    public void hideLeftText() {
        leftTextView.setVisibility(View.GONE);
    }

    /**
     * This function is used to get the animation of entering in the activity
     **/
    protected int getEnterAnimation() {
        return R.anim.activity_open_translate;
    }

    /**
     * This function is used to get the animation of exiting out of the activity
     **/
    protected int getExitAnimation() {
        return R.anim.activity_close_translate_left;
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Sets whether the sponsor logos are left out of the top bar; takes effect in onCreate
     **/
    public void setNoSponsors(boolean noSponsors) {
        // Changing this after onCreate neither stops the flipper nor removes logos already added.
        this.noSponsors = noSponsors;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Exit transitions are chosen only when the activity is really finishing, not when another
        // activity covers it. The universal search screen always slides out the other way.
        if (this.isFinishing()) {
            if (this instanceof UniversalSearchActivity) {
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            } else {
                if (isJumpToDashboard) {
                    overridePendingTransition(R.anim.slide_in_left, R.anim.activity_close_translate);
                } else {
                    overridePendingTransition(R.anim.activity_open_translate_right, R.anim.activity_close_translate);
                }
            }
        }

        // Paired with the register in onResume, so beacon broadcasts reach this activity only
        // while it is in the foreground.
        if (beaconBroadcastReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(beaconBroadcastReceiver);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (beaconBroadcastReceiver != null) {
            LocalBroadcastManager.getInstance(this).registerReceiver(beaconBroadcastReceiver,
                    BeaconBroadcastReceiver.intentFilter);
        }
    }

    /**
     * Called from onClick for the four top buttons, unless a preset such as setBackButton has
     * replaced that button's listener.
     */
    public abstract void onLeftActionButton1Click();

    public abstract void onLeftActionButton2Click();

    public abstract void onRightActionButton1Click();

    public abstract void onRightActionButton2Click();
}
