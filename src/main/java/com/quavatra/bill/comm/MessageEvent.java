/*
 * Event posted over EventBus by the bill upload code, carrying OK, UPLOADING or FAILED, plus a
 * message that uploadBill fills in for FAILED.
 */
package com.quavatra.bill.comm;

public class MessageEvent {

    public static final int OK = 0;
    public static final int UPLOADING = 1;
    public static final int FAILED = -1;

    public String message;
    public int eventType = OK;

    public MessageEvent(int eventType) {
        this.eventType = eventType;
    }

    public String getMessage() {
        return message;
    }
}
