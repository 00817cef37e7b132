// Stand-in for the Baidu location SDK's LocationClientOption (com.baidu.location, not served by any registry).
package com.baidu.location;

/**
 * The request settings the callers make. They change nothing in the stand-in, which reports the
 * same way whatever they are (see LocationClient).
 */
public class LocationClientOption {

    public enum LocationMode { Hight_Accuracy }

    public void setLocationMode(LocationMode mode) {
    }

    public void setCoorType(String type) {
    }

    /**
     * The span is ignored, so start() always reports once, whereas the Baidu SDK repeats reports
     * for spans of 1000 ms or more.
     */
    public void setScanSpan(int span) {
    }

    public void setIsNeedAddress(boolean isNeed) {
    }

    public void setOpenGps(boolean open) {
    }

    public void setLocationNotify(boolean notify) {
    }

    public void setIsNeedLocationDescribe(boolean isNeed) {
    }

    public void setIsNeedLocationPoiList(boolean isNeed) {
    }

    public void setIgnoreKillProcess(boolean ignore) {
    }

    public void SetIgnoreCacheException(boolean ignore) {
    }

    public void setEnableSimulateGps(boolean enable) {
    }
}
