/*
 * Shows the sub-tasks of one task group by adding an EarnPoinListFragment built from the group id
 * in the launch intent and flagged as a sub-task list. The header's right-side "me" text carries a
 * themed person icon and opens GamificationProfileActivity.
 */
package com.ralnevel.android.eventedge.gamification;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.world_food2017.R;
import com.ralnevel.android.remotebitmap.RemoteBitmapCallback;
import com.ralnevel.android.ui.PressedEffectStateListDrawable;

public class GamificationSubTaskActivity extends BaseActivity implements RemoteBitmapCallback {
    /**
     * Builds the launch intent; its "arg_parent_id" key must match the one read in onCreate.
     */
    public static Intent getIntent(Context context, long taskGroupId) {
        Intent intent = new Intent(context, GamificationSubTaskActivity.class);
        intent.putExtra("arg_parent_id", taskGroupId);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setModuleName(R.string.gamification_sub_tasks_title);
        setBackButton();
        setHomeButton();

        txtRightText.setText(getString(R.string.me));

        // Resolves the theme attribute to a drawable resource id, or -1 if the theme does not set
        // it; the TypedArray is recycled right after reading.
        TypedArray mArray = getTheme().obtainStyledAttributes(new int[]{R.attr.ic_social_person});
        int profileResId = mArray.getResourceId(0, -1);
        mArray.recycle();

        // The icon is wrapped with Color.GRAY and placed to the left of the "me" text.
        Drawable profileDrawable = new PressedEffectStateListDrawable(getResources().getDrawable(profileResId), Color.GRAY);
        txtRightText.setCompoundDrawablesWithIntrinsicBounds(profileDrawable, null, null, null);
        setRightActionTextVisible(true);
        txtRightText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(GamificationSubTaskActivity.this, GamificationProfileActivity.class);
                startActivity(intent);
            }
        });

        // If the extra is missing, the group id is 0.
        long taskGroupId = getIntent().getLongExtra("arg_parent_id", 0);
        EarnPoinListFragment earnPoinListFragment = EarnPoinListFragment.newInstance(0, "", taskGroupId);
        // The sub-task flag is added to the fragment's arguments before it is attached.
        earnPoinListFragment.getArguments().putBoolean("arg_sub_task", true);
        // The fragment is added only on first creation; after recreation the FragmentManager
        // restores the existing fragment, so adding it again would duplicate it.
        if (savedInstanceState == null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(R.id.middlelayout, earnPoinListFragment, EarnPoinListFragment.TAG);
            ft.commit();
        }
    }

    /**
     * The four header action callbacks are empty; the right text has its own click listener
     * instead.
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

    @Override
    public void onRightActionButton2Click() {

    }
}
