// Stands in for the QQ sign-in SDK's error value (com.tencent.tauth.UiError); see Tencent.
package com.tencent.tauth;

public class UiError {
    public String errorMessage;

    /**
     * Carries only a message; the SDK's UiError also has errorCode and errorDetail.
     */
    UiError(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
