/*
 * Stacks pages as cards in a ViewPager, fading and shrinking each page to the right while holding
 * it in place. With an argument of 0.8 the stored factor is 0.2, so position 0.5 gives alpha 0.5,
 * scale 0.9 and translationX −w/2; pages to the left are left unchanged.
 */
package com.ralnevel.android.eventedge.venuemaps;

import android.support.v4.view.ViewPager;
import android.view.View;

public class CardTransformer implements ViewPager.PageTransformer {

    private final float scalingStart;

    public CardTransformer(final float scalingStart) {
        this.scalingStart = 1 - scalingStart;
    }

    @Override
    public void transformPage(final View page, final float position) {

        if (position >= 0) {
            final int w = page.getWidth();
            final float scaleFactor = 1 - scalingStart * position;
            page.setAlpha(1 - position);
            page.setScaleX(scaleFactor);
            page.setScaleY(scaleFactor);
            page.setTranslationX(w * (1 - position) - w);
        }


    }

}
