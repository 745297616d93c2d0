/*
 * Hosts a CompletedListFragment for one parent group, taking the group id from the launching
 * intent under the list fragment's own argument key. onCreate sets up the header with back and
 * home buttons and a "me" text action that opens the gamification profile. It then adds the list
 * fragment to the middle layout.
 */
package com.ralnevel.android.eventedge.gamification;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.world_food2017.R;
import com.ralnevel.android.remotebitmap.RemoteBitmapCallback;

public class CompletedSubTaskActivity extends BaseActivity implements RemoteBitmapCallback {

    /**
     * BaseActivity requires all four action-button callbacks, and this screen handles none of
     * them.
     */
    @Override
    public void onLeftActionButton1Click() {
        // Not Needed
    }

    @Override
    public void onLeftActionButton2Click() {
        // Not Needed
    }

    @Override
    public void onRightActionButton1Click() {
        // Not Needed
    }

    @Override
    public void onRightActionButton2Click() {
        // Not Needed
    }

    /**
     * Filled by getIntentExtras before the fragment is created. It is 0 when the extra is absent.
     */
    private long parent_id;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
        setBackButton();
        setHomeButton();
        txtRightText.setText(getString(R.string.me));
        txtRightText.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.me_icon), null, null, null);
        setRightActionTextVisible(true);
        txtRightText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final Intent intent = new Intent(CompletedSubTaskActivity.this,
                        GamificationProfileActivity.class);
                startActivity(intent);
            }
        });
        // This must run before newInstance, because the fragment is built from parent_id.
        getIntentExtras();
        final CompletedListFragment listFragment = CompletedListFragment.newInstance(parent_id);
        final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(R.id.middlelayout, listFragment, CompletedListFragment.TAG);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        // After a recreation the manager has already restored the list fragment.
        if (savedInstanceState == null)
            ft.commit();
    }

    private void getIntentExtras() {
        Intent intent = this.getIntent();
        parent_id = intent.getLongExtra(CompletedListFragment.ARG_GROUP_ID, 0L);
    }

    private void init() {
        setModuleNameByFeature(25);

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

}
