/*
 * Default banner timing and indicator settings, which IndicatorConfig and its Margins take as
 * initial values. The colors are ARGB ints with alpha 0x88. The sizes are converted from dp to
 * pixels once, when the class loads, using the system display metrics.
 */
package com.youth.banner.config;

import com.youth.banner.util.ViewUtils;

public class BannerConfig {
    // 间隔时间
    public static final int DELAY_TIME = 3000;
    // 滚动时间
    public static final int SCROLL_DURATION = 800;
    // 自动循环
    public static final boolean AUTO_PLAY = true;

    public static final int NORMAL_COLOR = 0x88ffffff;
    public static final int SELECTED_COLOR = 0x88000000;
    public static final float INDICATOR_SPACING = ViewUtils.dpToPx(6);
    public static final float INDICATOR_PADDING = ViewUtils.dpToPx(8);
    public static final float INDICATOR_RADIUS = ViewUtils.dpToPx(6f);

    public static final int INDICATOR_MARGIN = (int) ViewUtils.dpToPx(5);
}
