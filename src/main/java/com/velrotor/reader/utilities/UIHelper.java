package com.velrotor.reader.utilities;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.Window;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.utilities.android.ResourcesUtilities;

public class UIHelper {

    /**
     * Dark when the perceived brightness is below half.
     */
    public static boolean isDarkColor(int color) {
        return (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255 < 0.5;
    }

    /**
     * The colour a fifth darker (HSV value times 0.8).
     */
    public static int adjustColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] *= 0.8f;
        return Color.HSVToColor(Color.alpha(color), hsv);
    }

    /**
     * Reduces an image to the given saturation, then mixes the colour in at the given share.
     */
    public static ColorFilter createColorFilter(int color, float saturation, float alpha) {
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(saturation);
        float keep = 1 - alpha;
        matrix.postConcat(new ColorMatrix(new float[]{
                keep, 0, 0, 0, alpha * Color.red(color),
                0, keep, 0, 0, alpha * Color.green(color),
                0, 0, keep, 0, alpha * Color.blue(color),
                0, 0, 0, 1, 0}));
        return new ColorMatrixColorFilter(matrix);
    }

    /**
     * The colour at half its opacity.
     */
    public static int getTranslucentColor(int color) {
        return (color & 0x00ffffff) | ((Color.alpha(color) / 2) << 24);
    }

    /**
     * A filter that lays the colour over an image.
     */
    public static ColorFilter getTintColor(int color) {
        return new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * Colours an icon with the accent colour of the theme of the context that shows it.
     */
    public static void tintDrawable(Drawable drawable, Context context) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(R.attr.colorAccent, value, true);
        drawable.mutate().setColorFilter(value.data, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Fades the status bar from one colour resource to another.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void animateStatusBarColor(final Window window, int fromColorId, int toColorId) {
        Resources resources = Application.getAppResources();
        ValueAnimator animator = ValueAnimator.ofObject(new ArgbEvaluator(), resources.getColor(fromColorId), resources.getColor(toColorId));
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                window.setStatusBarColor((Integer) animation.getAnimatedValue());
            }
        });
        animator.start();
    }

    /**
     * Height of the status bar and the activity's action bar, which lie over the content.
     */
    public static int getTopClearance(Activity activity) {
        return ResourcesUtilities.getStatusBarHeight() + ResourcesUtilities.getActionBarHeight(activity);
    }
}
