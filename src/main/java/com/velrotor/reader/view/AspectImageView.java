/*
 * Lets the default ImageView measurement pick the width, then sets the height to width times
 * ratioHeight over ratioWidth; until setAspectRatio gets two positive values, the view measures
 * like a plain ImageView.
 */
package com.velrotor.reader.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView whose height follows its measured width at a set aspect ratio.
 */
public class AspectImageView extends ImageView {

    private int ratioWidth;
    private int ratioHeight;

    public AspectImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAspectRatio(int width, int height) {
        ratioWidth = width;
        ratioHeight = height;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (ratioWidth > 0 && ratioHeight > 0) {
            int width = getMeasuredWidth();
            // Integer division rounds down: width 300 at 4:3 gives 300 * 3 / 4 = 225.
            setMeasuredDimension(width, width * ratioHeight / ratioWidth);
        }
    }
}
