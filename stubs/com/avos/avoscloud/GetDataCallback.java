// Stands in for the cloud backend SDK (com.avos.avoscloud): called with the bytes of a file, or the error.
package com.avos.avoscloud;

/**
 * An interface here, so a lambda fits; the cloud backend SDK declares it as an abstract class.
 */
public interface GetDataCallback {
    void done(byte[] data, AVException e);
}
