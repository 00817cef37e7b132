// Stand-in for the changeskin library's SkinManager (com.zhy.changeskin, not served by any registry).
package com.zhy.changeskin;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;

import com.zhy.changeskin.callback.ISkinChangingCallback;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * The app's skin: a skin is a package file (an APK) at a path. changeSkin(path, pkg, callback)
 * applies it when the file exists (else onError); its resources are then looked up first in that
 * package when PackageManager can read it, and in the app's own resources otherwise.
 * The applied path and package are kept in SharedPreferences "changeskin" (keys "plugin_path",
 * "plugin_pkg"), so init(Context) brings the skin back after a restart while its file exists.
 * removeAnySkin goes back to the app's resources.
 */
public class SkinManager {

    private static final String PREFS = "changeskin";
    private static final String KEY_PATH = "plugin_path";
    private static final String KEY_PKG = "plugin_pkg";

    private static final SkinManager instance = new SkinManager();

    private Context context;
    private String curPluginPath;
    private ResourceManager resourceManager;

    public static SkinManager getInstance() {
        return instance;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        SharedPreferences sp = prefs();
        String path = sp.getString(KEY_PATH, null);
        String pkg = sp.getString(KEY_PKG, null);
        if (path != null && new File(path).isFile()) {
            apply(path, pkg);
        } else {
            removeAnySkin();
        }
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    /** True while a skin is applied. */
    public boolean needChangeSkin() {
        return curPluginPath != null;
    }

    /** The applied skin's path, or null when none is. */
    public String getCurPluginPath() {
        return curPluginPath;
    }

    /**
     * Runs on the caller's thread and calls back before it returns, and it re-skins no views. The
     * changeskin library loads the skin in the background and then applies it to the activities
     * registered with it.
     */
    public void changeSkin(String path, String pkg, ISkinChangingCallback callback) {
        callback.onStart();
        if (path == null || !new File(path).isFile()) {
            callback.onError(new FileNotFoundException(path));
            return;
        }
        apply(path, pkg);
        prefs().edit().putString(KEY_PATH, path).putString(KEY_PKG, pkg).commit();
        callback.onComplete();
    }

    /**
     * Only resets the lookups and the stored keys; the library also repaints the registered
     * activities with the app's own resources.
     */
    public void removeAnySkin() {
        curPluginPath = null;
        resourceManager = new ResourceManager(context.getResources(), context.getPackageName(), null, null);
        prefs().edit().remove(KEY_PATH).remove(KEY_PKG).commit();
    }

    private void apply(String path, String pkg) {
        curPluginPath = path;
        resourceManager = new ResourceManager(context.getResources(), context.getPackageName(), readSkin(path), pkg);
    }

    /** The resources of the package file at path, or null when PackageManager cannot read it. */
    private Resources readSkin(String path) {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo info = pm.getPackageArchiveInfo(path, 0);
            if (info == null || info.applicationInfo == null) {
                return null;
            }
            ApplicationInfo app = info.applicationInfo;
            app.sourceDir = path;
            app.publicSourceDir = path;
            return pm.getResourcesForApplication(app);
        } catch (Exception e) {
            return null;
        }
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
