/*
 * Single-method callback interface that delivers a typed result together with an AVException.
 */
package com.quavatra.bill.listener;

import com.avos.avoscloud.AVException;

public interface ICommerceObjectListener<T> {
	void onData(final T t, AVException e);
}
