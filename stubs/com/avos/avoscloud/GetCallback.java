// Stands in for the cloud backend SDK (com.avos.avoscloud): called with one object (null when a first-row query finds none), or the error.
package com.avos.avoscloud;

public interface GetCallback<T extends AVObject> {
    void done(T object, AVException e);
}
