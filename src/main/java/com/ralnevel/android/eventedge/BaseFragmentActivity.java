package com.ralnevel.android.eventedge;

import android.support.v4.app.FragmentActivity;

/**
 * Parent of the full-screen activities that have no top bar of BaseActivity (the video player).
 */
public class BaseFragmentActivity extends FragmentActivity {
}
