package com.velrotor.reader.ui;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.velrotor.reader.R;

/**
 * A popup under an anchor view, its pointer at the anchor's centre. A click on it removes it.
 */
public class ToolTipView extends LinearLayout implements View.OnClickListener, ViewTreeObserver.OnPreDrawListener {

    /**
     * Told when the popup is gone, so its host can hide the overlay it lives in.
     */
    public interface ViewGoneCallback {
        void hideTooltip();
    }

    public interface OnToolTipViewClickedListener {
        void onToolTipViewClicked(ToolTipView toolTipView);
    }

    private final ImageView pointerView;
    private final ViewGroup contentHolder;
    private ToolTip toolTip;
    private View anchorView;
    private ViewGoneCallback viewGoneCallback;
    private OnToolTipViewClickedListener clickedListener;

    public ToolTipView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.tooltip, this, true);
        pointerView = (ImageView) findViewById(R.id.tooltip_pointer);
        contentHolder = (ViewGroup) findViewById(R.id.tooltip_content);
        setOnClickListener(this);
    }

    void setToolTip(ToolTip toolTip, View anchorView, ViewGoneCallback viewGoneCallback) {
        this.toolTip = toolTip;
        this.anchorView = anchorView;
        this.viewGoneCallback = viewGoneCallback;
        contentHolder.addView(toolTip.getContentView());
        contentHolder.setBackgroundColor(toolTip.getColor());
        pointerView.setColorFilter(toolTip.getColor());
        if (toolTip.hasShadow()) {
            ViewCompat.setElevation(contentHolder, getResources().getDimension(R.dimen.tooltip_elevation));
        }
        getViewTreeObserver().addOnPreDrawListener(this);
    }

    /**
     * Places the popup under the anchor, inside its parent, once both are laid out.
     */
    @Override
    public boolean onPreDraw() {
        getViewTreeObserver().removeOnPreDrawListener(this);
        float y = place();
        if (toolTip.getAnimationType() == ToolTip.AnimationType.FROM_TOP) {
            setY(y - getResources().getDimension(R.dimen.tooltip_animation_distance));
            setAlpha(0f);
            animate().y(y).alpha(1f);
        } else {
            setY(y);
        }
        return true;
    }

    /**
     * Puts the popup and its pointer across from the anchor, inside the parent; the top it
     * belongs at.
     */
    private float place() {
        View parent = (View) getParent();
        int[] parentLocation = new int[2];
        int[] anchorLocation = new int[2];
        parent.getLocationInWindow(parentLocation);
        anchorView.getLocationInWindow(anchorLocation);
        int anchorCenter = anchorLocation[0] - parentLocation[0] + anchorView.getWidth() / 2;
        float x = Math.max(0, Math.min(parent.getWidth() - getWidth(), anchorCenter - getWidth() / 2));
        setX(x);
        pointerView.setX(anchorCenter - x - pointerView.getWidth() / 2f);
        return anchorLocation[1] - parentLocation[1] + anchorView.getHeight();
    }

    /**
     * Content that arrives later (the date grid after the spinner) changes the size: placed again.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        place();
    }

    public void setOnToolTipViewClickedListener(OnToolTipViewClickedListener listener) {
        clickedListener = listener;
    }

    /**
     * Takes the popup off the screen and tells the host.
     */
    public void remove() {
        getViewTreeObserver().removeOnPreDrawListener(this);
        ((ViewGroup) getParent()).removeView(this);
        viewGoneCallback.hideTooltip();
    }

    @Override
    public void onClick(View view) {
        remove();
        clickedListener.onToolTipViewClicked(this);
    }
}
