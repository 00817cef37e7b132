// Stands in for the cloud backend SDK (com.avos.avoscloud): called with the number of matching rows, or the error.
package com.avos.avoscloud;

/**
 * An interface here, so a lambda fits; the cloud backend SDK declares it as an abstract class.
 */
public interface CountCallback {
    void done(int count, AVException e);
}
