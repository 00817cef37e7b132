/*
 * Receives the outcome of one DownLoadUtils download; the result passed on completion is the saved
 * file's path.
 */
package com.quavatra.base.listener;

import com.quavatra.base.util.DownLoadUtils;

/**
 * Told when a DownLoadUtils download ends; called on the download thread, not the UI thread.
 */
public interface OnDownloadListener {
    void onDownloadComplete(DownLoadUtils utils, Object result);

    void onDownloadError(DownLoadUtils utils, Exception e);
}
