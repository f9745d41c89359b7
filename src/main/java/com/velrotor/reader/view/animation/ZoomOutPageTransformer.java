/*
 * Shrinks each page as it leaves the centre, down to 0.85 scale, pulls it back inwards and fades
 * it in step with the scale; pages more than one width away are hidden.
 */
package com.velrotor.reader.view.animation;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Pages shrink and fade as they move away from the centre.
 */
public class ZoomOutPageTransformer implements ViewPager.PageTransformer {

    private static final float MIN_SCALE = 0.85f;
    private static final float MIN_ALPHA = 0.5f;

    @Override
    public void transformPage(View page, float position) {
        if (position < -1 || position > 1) {
            // Off screen
            page.setAlpha(0f);
        } else {
            // At position 0.1 the scale is 0.9, so the alpha below is 0.5 + (0.05 / 0.15) * 0.5 ≈
            // 0.67; from 0.15 outwards both stay at their floors of 0.85 and 0.5.
            float scale = Math.max(MIN_SCALE, 1 - Math.abs(position));
            float verticalMargin = page.getHeight() * (1 - scale) / 2;
            float horizontalMargin = page.getWidth() * (1 - scale) / 2;
            // Pull the shrunk page towards the centre
            page.setTranslationX(position < 0 ? horizontalMargin - verticalMargin / 2 : -horizontalMargin + verticalMargin / 2);
            page.setScaleX(scale);
            page.setScaleY(scale);
            page.setAlpha(MIN_ALPHA + (scale - MIN_SCALE) / (1 - MIN_SCALE) * (1 - MIN_ALPHA));
        }
    }
}
