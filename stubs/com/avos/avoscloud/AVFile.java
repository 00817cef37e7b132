// Stands in for the cloud backend SDK (com.avos.avoscloud): a file. The bytes are read when the AVFile is made;
// save() writes them into a local folder (the app's files dir after AVOSCloud.initialize, else the temp dir)
// and the URL is a file:// URL to that copy, which getDataInBackground reads back.
package com.avos.avoscloud;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

public class AVFile {

    private final String name;
    private final byte[] bytes;
    private String objectId;
    private String url;
    private File stored;

    private AVFile(String name, byte[] data) {
        this.name = name;
        this.bytes = data == null ? new byte[0] : data;
    }

    public static AVFile withAbsoluteLocalPath(String name, String absoluteLocalPath) throws FileNotFoundException {
        File file = new File(absoluteLocalPath);
        if (!file.isFile()) {
            throw new FileNotFoundException(file.getAbsolutePath());
        }
        try {
            return new AVFile(name, Files.readAllBytes(file.toPath()));
        } catch (IOException e) {
            throw new FileNotFoundException(file.getAbsolutePath() + ": " + e.getMessage());
        }
    }

    /** Null until saved. */
    public String getUrl() {
        return url;
    }

    public int getSize() {
        return bytes.length;
    }

    public void save() throws AVException {
        AVStore.checkFail();
        synchronized (AVStore.LOCK) {
            saveLocked();
        }
    }

    /**
     * Unlike the SDK, which uploads on a background thread, this saves on the calling thread
     * before returning; only the callback is posted.
     */
    public void saveInBackground(SaveCallback callback) {
        AVException error = null;
        try {
            save();
        } catch (AVException e) {
            error = e;
        }
        AVObject.deliver(callback, error);
    }

    void saveLocked() throws AVException {
        if (objectId != null) {
            return;
        }
        String id = AVStore.newId();
        File f = new File(AVStore.fileDir(), id + "_" + String.valueOf(name).replace('/', '_').replace('\\', '_'));
        try (OutputStream out = new FileOutputStream(f)) {
            out.write(bytes);
        } catch (IOException e) {
            throw new AVException(e);
        }
        objectId = id;
        stored = f;
        url = "file://" + f.getAbsolutePath();
    }

    private byte[] getData() throws AVException {
        AVStore.checkFail();
        if (stored == null) {
            return bytes;
        }
        try {
            return Files.readAllBytes(stored.toPath());
        } catch (IOException e) {
            throw new AVException(AVException.OBJECT_NOT_FOUND, "File not found: " + url);
        }
    }

    public void getDataInBackground(final GetDataCallback callback, final ProgressCallback progress) {
        byte[] data = null;
        AVException error = null;
        try {
            data = getData();
        } catch (AVException e) {
            error = e;
        }
        final byte[] result = data;
        final AVException err = error;
        AVStore.post(() -> {
            if (progress != null && err == null) {
                progress.done(100);
            }
            callback.done(result, err);
        });
    }
}
