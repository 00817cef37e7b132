/*
 * Plain holder for one skin, filled by BillSkinServer from a SkinPackage record and updated by the
 * adapter with progress and download count.
 */
package com.quavatra.bill.module.skin;

import com.avos.avoscloud.AVFile;

import java.util.Date;

public class BillSkinModel {
    public String objectId;
    public int skinVersion;
    public String name;
    public String previewUrl;
    public AVFile skinPackage;
    public long length;
    public String packageName;
    public Date createdAt;
    public int downloadCount;
    public int progress;
    public int money;
}
