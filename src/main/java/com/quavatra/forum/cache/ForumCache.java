/*
 * Saves and loads lists of ForumModel with Java serialization, under a file named after the key.
 * Both directions swallow errors. load reports any failure as null, and save leaves no sign that
 * it failed.
 */
package com.quavatra.forum.cache;

import com.quavatra.base.BaseApplication;
import com.quavatra.forum.model.ForumModel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Forum lists kept on disk, one file per key in the app's files folder.
 */
public class ForumCache {
    /**
     * This is the key that CreateForumActivity reads the board list from.
     */
    public static final String FORUM_CACHE = "forum_cache";

    /** The list saved under the key, or null when there is none or it cannot be read. */
    @SuppressWarnings("unchecked")
    public static List<ForumModel> load(String key) {
        File file = getFile(key);
        if (!file.exists()) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            // The cast is unchecked. A file holding some other type fails later, where its
            // elements are used, not here.
            return (List<ForumModel>) in.readObject();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static void save(String key, List<ForumModel> list) {
        // FileOutputStream truncates the file on open. A write that fails partway therefore leaves
        // a broken file, and load then reports it as null.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(getFile(key)))) {
            // Copying into an ArrayList makes the stored type the same whatever list the caller
            // passes.
            out.writeObject(new ArrayList<>(list));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static File getFile(String key) {
        return new File(BaseApplication.applicationContext.getFilesDir(), key);
    }
}
