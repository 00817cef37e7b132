// Stands in for the cloud backend SDK (com.avos.avoscloud): called with the signed-in user, or the error (see AVUser.loginWithAuthData).
package com.avos.avoscloud;

/**
 * An interface here, so a lambda fits; the cloud backend SDK declares it as an abstract class.
 */
public interface LogInCallback<T extends AVUser> {
    void done(T user, AVException e);
}
