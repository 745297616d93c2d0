// Stand-in for the avast android-styled-dialogs library (not served by any registry here).
// A support DialogFragment whose content view is built by build(Builder): title, message, an
// optional custom view and up to three buttons. The view is returned from onCreateView, so
// subclasses can reach it through getView() in onActivityCreated.
package com.avast.android.dialogs.core;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.avast.android.dialogs.iface.INegativeButtonDialogListener;
import com.avast.android.dialogs.iface.INeutralButtonDialogListener;
import com.avast.android.dialogs.iface.IPositiveButtonDialogListener;
import com.avast.android.dialogs.iface.ISimpleDialogCancelListener;

import java.util.ArrayList;
import java.util.List;

/**
 * In onCreate the request code comes from the target fragment or, failing that, from the
 * arguments. onCreateDialog makes a title-less Dialog whose touch-outside cancelling follows the
 * builder's flag, and the subclass's build(Builder) fills its content. On cancel, every
 * ISimpleDialogCancelListener from getDialogListeners (target fragment before activity) gets
 * mRequestCode. Builder.create() stacks the title, message, custom view and an end-aligned button
 * row (neutral, negative, positive), leaving out parts that are empty or null. Each part gets the
 * app's sdl_* id when the app declares one, otherwise a generated id.
 */
public abstract class BaseDialogFragment extends DialogFragment implements DialogInterface.OnShowListener {

    public static final String ARG_REQUEST_CODE = "request_code";

    protected int mRequestCode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fragment target = getTargetFragment();
        if (target != null) {
            mRequestCode = getTargetRequestCode();
        } else if (getArguments() != null) {
            mRequestCode = getArguments().getInt(ARG_REQUEST_CODE, 0);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Bundle args = getArguments();
        dialog.setCanceledOnTouchOutside(args != null
                ? args.getBoolean(BaseDialogBuilder.ARG_CANCELABLE_ON_TOUCH_OUTSIDE, isCancelable()) : isCancelable());
        dialog.setOnShowListener(this);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return build(new Builder(getActivity(), inflater, container)).create();
    }

    @Override
    public void onShow(DialogInterface dialog) {
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        for (ISimpleDialogCancelListener listener : getCancelListeners()) {
            listener.onCancelled(mRequestCode);
        }
    }

    @Override
    public void onDestroyView() {
        // keeps the dialog from being dismissed on rotation when retained
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    /** Fills the builder with this dialog's title, message, view and buttons. */
    protected abstract Builder build(Builder initialBuilder);

    /** The target fragment first, then the activity: whichever implements the listener type. */
    protected <T> List<T> getDialogListeners(Class<T> listenerInterface) {
        List<T> listeners = new ArrayList<T>(2);
        Fragment target = getTargetFragment();
        if (target != null && listenerInterface.isAssignableFrom(target.getClass())) {
            listeners.add(listenerInterface.cast(target));
        }
        if (getActivity() != null && listenerInterface.isAssignableFrom(getActivity().getClass())) {
            listeners.add(listenerInterface.cast(getActivity()));
        }
        return listeners;
    }

    protected List<IPositiveButtonDialogListener> getPositiveButtonDialogListeners() {
        return getDialogListeners(IPositiveButtonDialogListener.class);
    }

    protected List<INegativeButtonDialogListener> getNegativeButtonDialogListeners() {
        return getDialogListeners(INegativeButtonDialogListener.class);
    }

    protected List<INeutralButtonDialogListener> getNeutralButtonDialogListeners() {
        return getDialogListeners(INeutralButtonDialogListener.class);
    }

    protected List<ISimpleDialogCancelListener> getCancelListeners() {
        return getDialogListeners(ISimpleDialogCancelListener.class);
    }

    /** Collects the parts of the dialog and lays them out in create(). */
    public static class Builder {
        private final Context mContext;
        private final ViewGroup mContainer;
        private final LayoutInflater mInflater;
        private CharSequence mTitle;
        private CharSequence mMessage;
        private View mCustomView;
        private CharSequence mPositiveButtonText;
        private View.OnClickListener mPositiveButtonListener;
        private CharSequence mNegativeButtonText;
        private View.OnClickListener mNegativeButtonListener;
        private CharSequence mNeutralButtonText;
        private View.OnClickListener mNeutralButtonListener;

        public Builder(Context context, LayoutInflater inflater, ViewGroup container) {
            mContext = context;
            mContainer = container;
            mInflater = inflater;
        }

        public LayoutInflater getLayoutInflater() {
            return mInflater;
        }

        public Builder setTitle(int titleId) {
            mTitle = mContext.getText(titleId);
            return this;
        }

        public Builder setTitle(CharSequence title) {
            mTitle = title;
            return this;
        }

        public Builder setMessage(int messageId) {
            mMessage = mContext.getText(messageId);
            return this;
        }

        public Builder setMessage(CharSequence message) {
            mMessage = message;
            return this;
        }

        public Builder setView(View view) {
            mCustomView = view;
            return this;
        }

        public Builder setPositiveButton(int textId, View.OnClickListener listener) {
            return setPositiveButton(mContext.getText(textId), listener);
        }

        public Builder setPositiveButton(CharSequence text, View.OnClickListener listener) {
            mPositiveButtonText = text;
            mPositiveButtonListener = listener;
            return this;
        }

        public Builder setNegativeButton(int textId, View.OnClickListener listener) {
            return setNegativeButton(mContext.getText(textId), listener);
        }

        public Builder setNegativeButton(CharSequence text, View.OnClickListener listener) {
            mNegativeButtonText = text;
            mNegativeButtonListener = listener;
            return this;
        }

        public Builder setNeutralButton(int textId, View.OnClickListener listener) {
            return setNeutralButton(mContext.getText(textId), listener);
        }

        public Builder setNeutralButton(CharSequence text, View.OnClickListener listener) {
            mNeutralButtonText = text;
            mNeutralButtonListener = listener;
            return this;
        }

        /** The app may declare the library's ids (sdl_*); use them when it does. */
        private int idFor(String name) {
            int id = mContext.getResources().getIdentifier(name, "id", mContext.getPackageName());
            return id != 0 ? id : View.generateViewId();
        }

        private int dp(int value) {
            return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                    mContext.getResources().getDisplayMetrics());
        }

        public View create() {
            LinearLayout root = new LinearLayout(mContext);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setPadding(dp(16), dp(16), dp(16), dp(8));
            root.setMinimumWidth(dp(280));

            if (!TextUtils.isEmpty(mTitle)) {
                TextView title = new TextView(mContext);
                title.setId(idFor("sdl_title"));
                title.setText(mTitle);
                title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                title.setTypeface(Typeface.DEFAULT_BOLD);
                title.setPadding(0, 0, 0, dp(12));
                root.addView(title);
            }
            if (!TextUtils.isEmpty(mMessage)) {
                TextView message = new TextView(mContext);
                message.setId(idFor("sdl_message"));
                message.setText(mMessage);
                message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                message.setPadding(0, 0, 0, dp(12));
                root.addView(message);
            }
            if (mCustomView != null) {
                FrameLayout custom = new FrameLayout(mContext);
                custom.setId(idFor("sdl_custom"));
                custom.addView(mCustomView);
                root.addView(custom, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            if (mPositiveButtonText != null || mNegativeButtonText != null || mNeutralButtonText != null) {
                LinearLayout buttons = new LinearLayout(mContext);
                buttons.setOrientation(LinearLayout.HORIZONTAL);
                buttons.setGravity(Gravity.END);
                addButton(buttons, "sdl_button_neutral", mNeutralButtonText, mNeutralButtonListener);
                addButton(buttons, "sdl_button_negative", mNegativeButtonText, mNegativeButtonListener);
                addButton(buttons, "sdl_button_positive", mPositiveButtonText, mPositiveButtonListener);
                root.addView(buttons, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            return root;
        }

        private void addButton(LinearLayout parent, String idName, CharSequence text, View.OnClickListener listener) {
            if (text == null) {
                return;
            }
            Button button = new Button(mContext);
            button.setId(idFor(idName));
            button.setText(text);
            button.setOnClickListener(listener);
            parent.addView(button);
        }
    }
}
