/*
 * Hosts a CMSListFragment that lists the CMS sections of one feature under a parent section id.
 * getIntent builds the launch extras. onCreate reads them to choose back or home navigation, logs
 * the feature to both analytics services, adds the fragment once and sets the title. setErrorView
 * swaps the inflated content for an ErrorView.
 */
package com.ralnevel.android.eventedge.cms;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.flurry.android.FlurryAgent;
import com.ralnevel.android.analytics.api.AnalyticsUtil;
import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.world_food2017.R;
import com.ralnevel.android.ui.ErrorView;

public class CMSListActivity extends BaseActivity {

    private CMSListFragment aboutListFragment;
    private View view;
    /**
     * Used when the launch extras carry no feature id.
     */
    private int featureID = 24;
    /**
     * The share flag is looked up when the intent is built; the fragment later reads it from this
     * intent when it opens a detail screen.
     */
    public static Intent getIntent(Context c,int featureId, String id) {
        Intent i = new Intent(c, CMSListActivity.class);
        i.putExtra("extra_feature_id", featureId);
        i.putExtra("extra_id", id);
        i.putExtra("extra_shareVisible", CommonsDAO.isHasSharing(featureId));
        return i;
    }

    /**
     * Root entry point. It uses parent section "0" and sets the splash flag, which the fragment
     * uses to hide the back button when a lone entry is opened directly.
     */
    public static Intent getIntent(Context c,int featureId) {
        Intent i = getIntent(c,featureId, "0");
        i.putExtra("ARG_FROM_SPASH_SCREEN", true);
        return i;
    }


    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LayoutInflater inflater = LayoutInflater.from(this);
    	view = inflater.inflate(R.layout.about_list,getMiddleContent());
        Bundle bundle = getIntent().getExtras();
        // Only the presence of "showBack" is checked, not its value. The fragment adds it when it
        // opens a nested list from a tap.
        if (bundle != null && bundle.containsKey("showBack")) {
            setBackButton();
        } else {
            setHomeButton();
        }
		if (bundle!=null)
			featureID = bundle.getInt("extra_feature_id",24);
		FlurryAgent.logEvent("CMSNum_"+featureID);
		AnalyticsUtil.logEvent("CMSNum_"+featureID);
		
		startFlipping();
        // The fragment receives the feature id, the parent section id and the splash flag as its
        // arguments.
        aboutListFragment = CMSListFragment.newInstance(bundle.getInt("extra_feature_id", 24),
                bundle.getString("extra_id"), bundle.getBoolean("ARG_FROM_SPASH_SCREEN"));
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (savedInstanceState == null) // after a recreation the manager restores the pages
            ft.add(R.id.about_content, aboutListFragment).commit();
        setModuleTitle();

    }

    /**
     * Nested lists started by the fragment carry extra_title. A root launch has no title extra, so
     * it falls back to the feature's name.
     */
    private void setModuleTitle() {
        Bundle bundle = getIntent().getExtras();
        if (bundle.containsKey("extra_title")){
            setModuleName(bundle.getString("extra_title"));
        } else {

            setModuleNameByFeature(getIntent().getIntExtra("extra_feature_id", 24));
        }
    }

    @Override
    public void onRightActionButton1Click() {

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

    /**
     * inflate with a non-null parent returns that parent, so view is the middle content container
     * and clearing it removes everything shown there.
     */
    public void setErrorView() {
        if (view != null) {
            ViewGroup vg = (ViewGroup) view;
            vg.removeAllViews();
            vg.addView(new ErrorView(this));
        }
    }
}
