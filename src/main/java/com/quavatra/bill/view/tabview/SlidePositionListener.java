/*
 * Callback pair for a pager: live scroll offset and settled page index.
 */
package com.quavatra.bill.view.tabview;

public interface SlidePositionListener {

    public void slideToPosition(float position);


    public void slideToIndex(int index);
}
