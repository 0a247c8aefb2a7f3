/*
 * Holds the banner indicator's settings: margins, gravity, style, corner radius, spacing, padding,
 * colors and position, with defaults taken from BannerConfig. Every setter returns this, so
 * settings can be chained, as in setGravity(Gravity.LEFT).setSpacing(10f). Each setter first
 * compares the value with the stored one; the outcome is the same as assigning it directly.
 * Margins are created only when getMargins is first called, and the same instance is returned
 * afterwards, so its public fields can be edited in place. Gravity values are plain ints, and
 * nothing here rejects values outside 0 to 2.
 */
package com.youth.banner.config;

import androidx.annotation.ColorInt;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * <pre>
 *   desc   : 指示器配置项
 * </pre>
 */
public class IndicatorConfig {

    /**
     * SOURCE retention means the annotation is dropped at compile time and only its int constants
     * remain; the default gravity is CENTER, which is 1.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Gravity {
        int LEFT = 0;
        int CENTER = 1;
        int RIGHT = 2;
    }

    /**
     * 指示器左边距，top，right，bottom
     */
    private Margins margins;
    /**
     * 位置(左、中、右)
     */
    private int gravity = IndicatorConfig.Gravity.CENTER;
    /**
     * 样式
     */
    private int style;

    /**
     * 圆角
     */
    private float radius = BannerConfig.INDICATOR_RADIUS;

    /**
     * 横向间距
     */
    private float spacing = BannerConfig.INDICATOR_SPACING;

    /**
     * In pixels, like the spacing and radius defaults, because BannerConfig converts its dp values
     * when it loads.
     */
    private float padding = BannerConfig.INDICATOR_PADDING;

    // 非选择颜色
    @ColorInt
    private int normalColor = BannerConfig.NORMAL_COLOR;

    private @ColorInt
    int selectedColor = BannerConfig.SELECTED_COLOR;

    private int position;

    public IndicatorConfig setMargins(Margins margins) {
        this.margins = margins;
        return this;
    }

    public IndicatorConfig setSpacing(float spacing) {
        if (this.spacing != spacing)
            this.spacing = spacing;
        return this;
    }

    public int getStyle() {
        return this.style;
    }

    public IndicatorConfig setNormalColor(int normalColor) {
        if (this.normalColor != normalColor)
            this.normalColor = normalColor;
        return this;
    }

    public Margins getMargins() {
        // Creates margins equal to BannerConfig.INDICATOR_MARGIN on all four sides and stores
        // them, so later calls return the same object.
        if (margins == null)
            setMargins(new Margins());
        return margins;
    }

    public int getNormalColor() {
        return this.normalColor;
    }

    public float getSpacing() {
        return this.spacing;
    }

    public int getSelectedColor() {
        return this.selectedColor;
    }

    public float getPadding() {
        return this.padding;
    }

    public IndicatorConfig setRadius(float radius) {
        if (this.radius != radius)
            this.radius = radius;
        return this;
    }

    public IndicatorConfig setStyle(int style) {
        if (this.style != style)
            this.style = style;
        return this;
    }

    public int getGravity() {
        return this.gravity;
    }

    public IndicatorConfig setPadding(float padding) {
        if (this.padding != padding)
            this.padding = padding;
        return this;
    }

    public IndicatorConfig setSelectedColor(int selectedColor) {
        if (this.selectedColor != selectedColor)
            this.selectedColor = selectedColor;
        return this;
    }

    public IndicatorConfig setPosition(int position) {
        if (this.position != position)
            this.position = position;
        return this;
    }

    public float getRadius() {
        return this.radius;
    }

    public IndicatorConfig setGravity(int gravity) {
        if (this.gravity != gravity)
            this.gravity = gravity;
        return this;
    }

    public int getPosition() {
        return position;
    }

    /**
     * 边距配置
     */
    public static class Margins {
        /**
         * Public and mutable; the default values are pixels because BannerConfig converts them
         * from dp.
         */
        public int left;
        public int top;
        public int right;
        public int bottom;

        public Margins() {
            // The constructors chain from no arguments to one value to four sides, so a single
            // value gives equal margins all around.
            this(BannerConfig.INDICATOR_MARGIN);
        }

        public Margins(int margin) {
            this(margin, margin, margin, margin);
        }

        public Margins(int left, int top, int right, int bottom) {
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
        }

    }
}
