// Stands in for the cloud backend SDK (com.avos.avoscloud): the error of a failed call, with its code.
package com.avos.avoscloud;

public class AVException extends Exception {

    static final int OTHER_CAUSE = -1;
    static final int OBJECT_NOT_FOUND = 101;
    static final int MISSING_OBJECT_ID = 104;

    private final int code;

    public AVException(int code, String message) {
        super(message);
        this.code = code;
    }

    public AVException(Throwable cause) {
        super(cause == null ? null : cause.getMessage(), cause);
        this.code = OTHER_CAUSE;
    }

    public int getCode() {
        return code;
    }
}
