package com.youth.banner.listener;

/**
 * <pre>
 *   desc   : banner
 * </pre>
 */
public interface BannerListener<T> {

    /**
     * Position is the real index, without the padding copies.
     */
    void onItemClick(T data, int position);

    /**
     * 页面选中
     *
     * @param position
     */
    void onPageSelected(int position);


}
