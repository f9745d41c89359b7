package com.velrotor.reader.ui;

import android.view.View;

/**
 * What a {@link ToolTipView} shows and how: its content, colour, shadow and entry animation.
 */
public class ToolTip {
    public enum AnimationType {
        NONE, FROM_TOP
    }

    private View contentView;
    private int color;
    private boolean shadow;
    private AnimationType animationType = AnimationType.NONE;

    public ToolTip withContentView(View contentView) {
        this.contentView = contentView;
        return this;
    }

    public ToolTip withColor(int color) {
        this.color = color;
        return this;
    }

    /**
     * The popup's usual look: raised above the screen with a shadow.
     */
    public ToolTip withDefaultStyle() {
        shadow = true;
        return this;
    }

    public ToolTip withAnimationType(AnimationType animationType) {
        this.animationType = animationType;
        return this;
    }

    public View getContentView() {
        return contentView;
    }

    public int getColor() {
        return color;
    }

    public boolean hasShadow() {
        return shadow;
    }

    public AnimationType getAnimationType() {
        return animationType;
    }
}
