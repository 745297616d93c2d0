/*
 * Shows feed content in a detail view by hosting an EventStreamFragment that gets the launching
 * intent's extras plus "FeedDetail" set to true.
 */
package com.ralnevel.android.eventedge.social.stream;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.world_food2017.R;

public class SocialStreamDetailActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
        setValues();
    }

    private void init() {
        inflater.inflate(R.layout.social_feed_detail, getMiddleContent());
        setBackButton();
        setDetailModuleName();
    }

    private void setValues() {
        EventStreamFragment fragment = new EventStreamFragment();
        // getExtras returns null when the intent has none, so callers must supply extras for the
        // next line to work.
        Bundle bundle = getIntent().getExtras();
        bundle.putBoolean("FeedDetail", true);
        fragment.setArguments(bundle);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Replaces whatever is in R.id.content with the detail fragment.
        ft.replace(R.id.content, fragment);
        ft.commit();
    }

    @Override
    public void onLeftActionButton1Click() {
    }

    @Override
    public void onLeftActionButton2Click() {
    }

    @Override
    public void onRightActionButton1Click() {
    }

    @Override
    public void onRightActionButton2Click() {
    }
}
