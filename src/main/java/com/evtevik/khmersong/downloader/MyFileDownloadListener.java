/*
 * Mirrors FileDownloader's callback set so that other code can follow downloads run by
 * DownloadService. After registering through setFileDownloadListener, it receives each event the
 * service gets, with completed arriving after the song_love row is updated.
 */
package com.evtevik.khmersong.downloader;

import com.liulishuo.filedownloader.BaseDownloadTask;

public interface MyFileDownloadListener {
    void pending(BaseDownloadTask task, int soFarBytes, int totalBytes);

    void started(BaseDownloadTask task);

    void connected(BaseDownloadTask task, String etag, boolean isContinue, int soFarBytes, int totalBytes);

    void progress(BaseDownloadTask task, int soFarBytes, int totalBytes);

    void blockComplete(BaseDownloadTask task);

    void retry(BaseDownloadTask task, Throwable ex, int retryingTimes, int soFarBytes);

    void completed(BaseDownloadTask task);

    void paused(BaseDownloadTask task, int soFarBytes, int totalBytes);

    void error(BaseDownloadTask task, Throwable e);

    void warn(BaseDownloadTask task);
}
