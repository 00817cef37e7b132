// Stands in for the cloud backend SDK (com.avos.avoscloud): called with null, or the error, when a delete ends.
package com.avos.avoscloud;

/**
 * An interface here, so a lambda fits; the cloud backend SDK declares it as an abstract class.
 */
public interface DeleteCallback {
    void done(AVException e);
}
