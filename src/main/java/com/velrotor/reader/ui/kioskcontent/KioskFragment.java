package com.velrotor.reader.ui.kioskcontent;

public interface KioskFragment {
    public interface OnScrolledListener {
        /**
         * position is the tab's argument position (-1 if absent). scrollY is the vertical
         * scroll offset in pixels.
         */
        void onScrolled(final int position, final int scrollY, final int dy);
    }

    String getTitle();
}
