// Stand-in for the avast android-styled-dialogs library (not served by any registry here).
// Fluent builder behind createBuilder(): collects the arguments, then creates and shows the
// dialog fragment.
package com.avast.android.dialogs.core;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

/**
 * Subclasses supply self() for chaining and prepareArguments() for their own values. create() adds
 * the touch-outside flag, which is true only when both cancelable flags are, and builds mClass
 * through its no-argument constructor. It passes the request code to the target fragment, or
 * without one through the arguments, where BaseDialogFragment.onCreate reads it back.
 */
public abstract class BaseDialogBuilder<T extends BaseDialogBuilder<T>> {

    public static final String ARG_CANCELABLE_ON_TOUCH_OUTSIDE = "cancelable_oto";
    public static final String DEFAULT_TAG = "simple_dialog";

    protected final Context mContext;
    protected final FragmentManager mFragmentManager;
    protected final Class<? extends BaseDialogFragment> mClass;

    private Fragment mTargetFragment;
    private boolean mCancelable = true;
    private boolean mCancelableOnTouchOutside = true;
    private String mTag = DEFAULT_TAG;
    private int mRequestCode = 0;

    public BaseDialogBuilder(Context context, FragmentManager fragmentManager,
                             Class<? extends BaseDialogFragment> clazz) {
        mFragmentManager = fragmentManager;
        mContext = context;
        mClass = clazz;
    }

    protected abstract T self();

    /** Puts this builder's own values into the fragment's arguments. */
    protected abstract Bundle prepareArguments();

    public T setCancelable(boolean cancelable) {
        mCancelable = cancelable;
        return self();
    }

    public T setCancelableOnTouchOutside(boolean cancelable) {
        mCancelableOnTouchOutside = cancelable;
        if (cancelable) {
            mCancelable = true;
        }
        return self();
    }

    public T setTargetFragment(Fragment fragment, int requestCode) {
        mTargetFragment = fragment;
        mRequestCode = requestCode;
        return self();
    }

    public T setRequestCode(int requestCode) {
        mRequestCode = requestCode;
        return self();
    }

    public T setTag(String tag) {
        mTag = tag;
        return self();
    }

    private BaseDialogFragment create() {
        Bundle args = prepareArguments();
        args.putBoolean(ARG_CANCELABLE_ON_TOUCH_OUTSIDE, mCancelableOnTouchOutside && mCancelable);
        BaseDialogFragment fragment;
        try {
            fragment = mClass.newInstance();
        } catch (Exception e) {
            throw new IllegalStateException("cannot instantiate " + mClass, e);
        }
        if (mTargetFragment != null) {
            fragment.setTargetFragment(mTargetFragment, mRequestCode);
        } else {
            args.putInt(BaseDialogFragment.ARG_REQUEST_CODE, mRequestCode);
        }
        fragment.setArguments(args);
        fragment.setCancelable(mCancelable);
        return fragment;
    }

    public DialogFragment show() {
        BaseDialogFragment fragment = create();
        fragment.show(mFragmentManager, mTag);
        return fragment;
    }

    /** Like show(), but allowed after the host has saved its state. */
    public DialogFragment showAllowingStateLoss() {
        BaseDialogFragment fragment = create();
        mFragmentManager.beginTransaction().add(fragment, mTag).commitAllowingStateLoss();
        return fragment;
    }
}
