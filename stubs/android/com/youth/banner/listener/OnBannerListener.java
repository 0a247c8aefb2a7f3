package com.youth.banner.listener;

/**
 * Stand-in for the banner library's OnBannerListener: told of a click on a page, with the page's
 * item and its real position.
 */
public interface OnBannerListener<T> {
    void OnBannerClick(T data, int position);
}
