/*
 * Download stage callbacks; DownloadManagerPao calls onStart and then either onCompleted or
 * onFailed, all on a worker thread.
 */
package com.jalnoren.listeners;

import com.jalnoren.bean.BaseDownloadInfo;

public interface DownloadListener {

    void onStart(BaseDownloadInfo info);

    void onCompleted(BaseDownloadInfo info);

    void onDownloading(BaseDownloadInfo info);

    void onFailed(BaseDownloadInfo info, int code, String msg);

    void onPause(BaseDownloadInfo info);
}
