package com.contrarywind.adapter;

/**
 * Stand-in for Android-PickerView's WheelAdapter: the items a WheelView scrolls through.
 */
public interface WheelAdapter<T> {
    int getItemsCount();

    T getItem(int index);
}
