package com.youth.banner.listener;

import androidx.annotation.Px;

/**
 * 滚动监听
 */
public interface PageChangeListener {
    /**
     * 滚动临时
     *
     * @param position             下标
     * @param positionOffset       百分比
     * @param positionOffsetPixels 像素
     */
    void onPageScrolled(int position, float positionOffset, @Px int positionOffsetPixels);

    /**
     * 页面选中的时候调用
     *
     * @param position 当前页面
     */
    void onPageSelected(int position);

    /**
     * 页面滚动状态变化的时候调用
     *
     * @param state 页面滚动状态
     */
    void onPageScrollStateChanged(int state);
}
