package com.velrotor.reader.model.network;

/**
 * The state of an issue's download as the downloads table keeps it: status (DownloadManager's
 * STATUS_ values) and the bytes of pages loaded of all.
 */
public class DownloadInfo {
    public final int status;
    public final long progress;
    public final long total;

    public DownloadInfo(int status, long progress, long total) {
        this.status = status;
        this.progress = progress;
        this.total = total;
    }
}
