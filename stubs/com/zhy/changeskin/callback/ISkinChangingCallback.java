// Stand-in for the changeskin library's ISkinChangingCallback (com.zhy.changeskin, not served by any registry).
package com.zhy.changeskin.callback;

/** Told how SkinManager.changeSkin goes: onStart, then onComplete or onError. */
public interface ISkinChangingCallback {

    void onStart();

    void onError(Exception e);

    void onComplete();
}
