/*
 * Fetches a URL on ThreadPool and streams it to a file named after the URL's hash. The name
 * depends only on the URL, so downloading the same URL again overwrites the same file. On any
 * failure the partial file is deleted and the error goes to the listener instead of the path.
 */
package com.quavatra.base.util;

import com.quavatra.Tool.WriteDiaryPicHelper;
import com.quavatra.base.listener.OnDownloadListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a picture URL in the background to WriteDiaryPicHelper.PIC_PATH + url.hashCode(),
 * the file the diary text parser looks for. The listener is read when the download ends, so it may
 * be set after download(); it hears the file path, on the download thread.
 */
public class DownLoadUtils {

    private OnDownloadListener listener;

    public void setListener(OnDownloadListener listener) {
        this.listener = listener;
    }

    public void download(final String url) {
        ThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                // hashCode can be negative; a URL hashing to -123 lands at PIC_PATH + "-123".
                File file = new File(WriteDiaryPicHelper.PIC_PATH + url.hashCode());
                try {
                    file.getParentFile().mkdirs();
                    // An HTTP error status makes getInputStream throw, and the catch below handles
                    // it like any other failure.
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    InputStream in = connection.getInputStream();
                    OutputStream out = new FileOutputStream(file);
                    byte[] buffer = new byte[8192];
                    int count;
                    // read returns -1 at the end of the stream, and the loop also stops on 0.
                    while ((count = in.read(buffer)) > 0) {
                        out.write(buffer, 0, count);
                    }
                    out.close();
                    in.close();
                    connection.disconnect();
                } catch (Exception e) {
                    // Deleted so that no half-written file is left at the path.
                    file.delete();
                    if (listener != null) {
                        listener.onDownloadError(DownLoadUtils.this, e);
                    }
                    return;
                }
                // Runs only after the streams are closed, so the file is complete when the
                // listener reads the path.
                if (listener != null) {
                    listener.onDownloadComplete(DownLoadUtils.this, file.getPath());
                }
            }
        });
    }
}
