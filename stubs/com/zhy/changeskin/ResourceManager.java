// Stand-in for the changeskin library's ResourceManager (com.zhy.changeskin, not served by any registry).
package com.zhy.changeskin;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

/**
 * Resources by name: from the applied skin package when it has the name, else from the app.
 */
public class ResourceManager {

    private final Resources appResources;
    private final String appPackage;
    /** The skin package's resources and package name, or null when no skin package is read. */
    private final Resources skinResources;
    private final String skinPackage;

    ResourceManager(Resources appResources, String appPackage, Resources skinResources, String skinPackage) {
        this.appResources = appResources;
        this.appPackage = appPackage;
        this.skinResources = skinResources;
        this.skinPackage = skinPackage;
    }

    /** The drawable of that name, or null when neither the skin nor the app has one. */
    public Drawable getDrawableByName(String name) {
        if (skinResources != null) {
            int id = skinResources.getIdentifier(name, "drawable", skinPackage);
            if (id != 0) {
                return skinResources.getDrawable(id, null);
            }
        }
        int id = appResources.getIdentifier(name, "drawable", appPackage);
        return id == 0 ? null : appResources.getDrawable(id, null);
    }

    /** The colour of that name; Resources.NotFoundException when neither the skin nor the app has one. */
    public int getColor(String name) {
        if (skinResources != null) {
            int id = skinResources.getIdentifier(name, "color", skinPackage);
            if (id != 0) {
                return skinResources.getColor(id, null);
            }
        }
        int id = appResources.getIdentifier(name, "color", appPackage);
        if (id == 0) {
            throw new Resources.NotFoundException("color " + name);
        }
        return appResources.getColor(id, null);
    }
}
