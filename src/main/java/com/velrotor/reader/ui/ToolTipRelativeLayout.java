package com.velrotor.reader.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * The overlay that holds {@link ToolTipView}s over a screen.
 */
public class ToolTipRelativeLayout extends RelativeLayout {

    public ToolTipRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Shows the tooltip under the view; the callback hears when it is removed.
     */
    public ToolTipView showToolTipForView(ToolTip toolTip, View view, ToolTipView.ViewGoneCallback callback) {
        ToolTipView toolTipView = new ToolTipView(getContext());
        toolTipView.setToolTip(toolTip, view, callback);
        addView(toolTipView, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return toolTipView;
    }
}
