/*
 * ThirdPartLogin calls it only on success, with code 0.
 */
package com.quavatra.base.listener;

/**
 * Told when a login ends: code 0 is success, with the logged-in user's id.
 */
public interface ILoginListener {
    void onLogin(String userId, int code);
}
