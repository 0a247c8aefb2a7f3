package com.youth.banner.indicator;

import android.view.View;

import com.youth.banner.listener.PageChangeListener;

/**
 * Stand-in for the banner library's Indicator: a view that Banner.setIndicator places over the
 * pages and keeps told of page changes, with positions counted without the loop's padding copies.
 */
public interface Indicator extends PageChangeListener {
    View getIndicatorView();
}
