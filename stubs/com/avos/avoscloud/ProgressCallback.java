// Stands in for the cloud backend SDK (com.avos.avoscloud): called with the percentage (0-100) of a transfer.
package com.avos.avoscloud;

/**
 * An interface here, so a lambda fits; the cloud backend SDK declares it as an abstract class.
 */
public interface ProgressCallback {
    void done(Integer percentDone);
}
