package com.velrotor.reader.ui.kioskcontent;

/**
 * A kiosk pager page that the pager adapter tells when it becomes the current page and when a
 * neighbouring page should go back to its start.
 */
public interface NotifyKioskContent {

    void showContent();

    void resetScroll();
}
