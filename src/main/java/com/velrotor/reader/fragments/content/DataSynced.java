package com.velrotor.reader.fragments.content;

/**
 * Told when a sync with the server has ended.
 */
public interface DataSynced {

    /**
     * @param status true when the server's data was read
     */
    void onDataSynced(boolean status);
}
