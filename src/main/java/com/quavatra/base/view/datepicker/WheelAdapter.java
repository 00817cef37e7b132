/*
 * WheelView asks for the count first and then for items by index, counting from 0.
 */
package com.quavatra.base.view.datepicker;

/**
 * The items a WheelView shows.
 */
public interface WheelAdapter {

    int getItemsCount();

    /**
     * The text of the item, or null when the index is outside the items.
     */
    String getItem(int index);
}
