package com.velrotor.reader.ui.kioskcontent;

public interface KioskFragment {
    public interface OnScrolledListener {
        /**
         * position is the tab's argument position (-1 if absent). firstItem receives the vertical
         * scroll offset in pixels, and pixelsScrolled receives dy.
         */
        void onScrolled(final int position, final int firstItem, final int pixelsScrolled);
    }

    String getTitle();
}
