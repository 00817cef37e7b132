/*
 * Single-method callback for the outcome of an asynchronous request.
 */
package com.quavatra.base.listener;

/**
 * Receives the result of a request, or null when it failed.
 */
public interface IHttpCallback {
    void onResponse(Object obj);
}
