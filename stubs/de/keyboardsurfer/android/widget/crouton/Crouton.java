// Stand-in for Crouton (de.keyboardsurfer.android.widget.crouton; the served releases lack
// show(long)). A notice view laid over the top of an activity's content: it slides in, stays
// a few seconds, slides out; a newer crouton replaces the one showing.
package de.keyboardsurfer.android.widget.crouton;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public final class Crouton {

    /** How long a crouton stays on screen. */
    public static final int DURATION_MS = 3000;
    private static final int ANIMATION_MS = 250;

    private static final Handler HANDLER = new Handler(Looper.getMainLooper());
    private static Crouton showing;

    private final Activity activity;
    private final View customView;
    private final Runnable showRunnable = new Runnable() {
        @Override
        public void run() {
            display();
        }
    };
    private final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            hide(Crouton.this);
        }
    };

    private Crouton(Activity activity, View customView) {
        this.activity = activity;
        this.customView = customView;
    }

    public static Crouton make(Activity activity, View customView) {
        if (activity == null || customView == null) {
            throw new IllegalArgumentException("activity and customView are required");
        }
        return new Crouton(activity, customView);
    }

    public View getView() {
        return customView;
    }

    public void show() {
        show(0L);
    }

    /** Shows this crouton after delayMillis. */
    public void show(long delayMillis) {
        HANDLER.removeCallbacks(showRunnable);
        HANDLER.postDelayed(showRunnable, Math.max(0L, delayMillis));
    }

    private void display() {
        if (activity.isFinishing()) {
            return;
        }
        if (showing != null && showing != this) {
            hide(showing);
        }
        if (customView.getParent() == null) {
            ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
            if (content == null) {
                return;
            }
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP);
            content.addView(customView, params);
            customView.setTranslationY(-customView.getResources().getDisplayMetrics().heightPixels / 10f);
            customView.animate().translationY(0).setDuration(ANIMATION_MS).start();
        }
        showing = this;
        HANDLER.removeCallbacks(hideRunnable);
        HANDLER.postDelayed(hideRunnable, DURATION_MS);
    }

    public boolean isShowing() {
        return showing == this && customView.getParent() != null;
    }

    /** Removes crouton from the screen (or keeps it from appearing). */
    public static void hide(Crouton crouton) {
        if (crouton == null) {
            return;
        }
        HANDLER.removeCallbacks(crouton.showRunnable);
        HANDLER.removeCallbacks(crouton.hideRunnable);
        if (showing == crouton) {
            showing = null;
        }
        View view = crouton.customView;
        if (view.getParent() instanceof ViewGroup) {
            view.animate().cancel();
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    /** Removes every crouton shown or waiting. */
    public static void cancelAllCroutons() {
        hide(showing);
    }
}
