// Stands in for the cloud backend SDK (com.avos.avoscloud): called with null, or the error, when a save ends.
package com.avos.avoscloud;

/**
 * An interface here, so a lambda fits; the cloud backend SDK declares it as an abstract class.
 */
public interface SaveCallback {
    void done(AVException e);
}
