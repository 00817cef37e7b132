// Stands in for the cloud backend SDK (com.avos.avoscloud): called with the rows a query found (never null on success), or the error.
package com.avos.avoscloud;

import java.util.List;

/**
 * An interface here, so a lambda fits; the cloud backend SDK declares it as an abstract class.
 */
public interface FindCallback<T extends AVObject> {
    void done(List<T> list, AVException e);
}
