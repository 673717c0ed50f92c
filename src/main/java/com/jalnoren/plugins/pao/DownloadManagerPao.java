/*
 * Downloads a URL to a file on the shared thread pool using one shared HTTP client, reporting
 * through a DownloadListener, and builds target file paths. The whole response body is read into
 * memory before it is written. onDownloading and onPause are not called here.
 */
package com.jalnoren.plugins.pao;

import android.text.TextUtils;

import com.jalnoren.bean.BaseDownloadInfo;
import com.jalnoren.listeners.DownloadListener;
import com.jalnoren.managers.ThreadManager;
import com.jalnoren.utils.StringUtil;

import java.io.File;
import java.io.FileOutputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Simple file downloads.
 */
public class DownloadManagerPao {

    private static final OkHttpClient client = new OkHttpClient();

    /**
     * The file in the folder: the given name, or the URL's file name when none is given.
     */
    public static String getFilePath(String url, Object info, String fileName, String folderPath) {
        // For example, folder /a with file name x.png gives /a/x.png; an empty or null name takes
        // the file name from the URL instead.
        return folderPath + File.separator + (TextUtils.isEmpty(fileName) ? StringUtil.getFileName(url) : fileName);
    }

    /**
     * Fetches the URL off the main thread into savePath, then tells the listener.
     */
    public static void startSimpleDownload(String url, String savePath, boolean resume, DownloadListener listener) {
        BaseDownloadInfo info = new BaseDownloadInfo(url, savePath);
        ThreadManager.getInstance().run(() -> {
            // onStart runs on the worker thread, not the caller's thread.
            listener.onStart(info);
            // An HTTP error status is reported with its code and message. Any exception, including
            // a write failure, is reported with code -1 and the exception's message.
            try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
                if (!response.isSuccessful()) {
                    listener.onFailed(info, response.code(), response.message());
                    return;
                }
                File file = new File(savePath);
                // Parent folders are created first, and any existing file content is replaced.
                file.getParentFile().mkdirs();
                try (FileOutputStream out = new FileOutputStream(file)) {
                    out.write(response.body().bytes());
                }
                listener.onCompleted(info);
            } catch (Exception e) {
                listener.onFailed(info, -1, e.getMessage());
            }
        });
    }
}
