/*
 * Draws a rounded bar under a TabLayout and moves it to the selected tab. setupWithTabLayout links
 * the two: its selection listener calls moveTo, and its layout listener snaps the bar back under
 * the selected tab. Both use tabCenter, which finds a tab's centre in this view's coordinates.
 * indicatorCenter is the one piece of state that the listeners, the animator and onDraw share.
 * Until setupWithTabLayout is called and a tab has a width, the centre stays negative and nothing
 * is drawn.
 */
package com.selrifen.www.selflearning.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.google.android.material.tabs.TabLayout;

/**
 * A short bar, indicatorWidth wide and as tall as this view, that sits under the selected tab of a
 * TabLayout placed above it and slides to the tab the user selects.
 */
public class IndicatorView extends View {

    /**
     * Width in pixels, split evenly around indicatorCenter: 60 spans 30 px each side of the
     * centre.
     */
    private int indicatorWidth = 60;
    private int indicatorColor = Color.GREEN;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private TabLayout tabLayout;
    /** Centre of the bar in this view's coordinates; negative until the first tab is laid out. */
    private float indicatorCenter = -1f;
    /**
     * The slide in progress. It is kept so that a new selection can cancel it and the layout
     * listener can tell that a slide is running.
     */
    private ValueAnimator animator;

    public IndicatorView(Context context) {
        this(context, null);
    }

    public IndicatorView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IndicatorView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public int getIndicatorWidth() {
        return indicatorWidth;
    }

    public void setIndicatorWidth(int indicatorWidth) {
        this.indicatorWidth = indicatorWidth;
        invalidate();
    }

    public int getIndicatorColor() {
        return indicatorColor;
    }

    public void setIndicatorColor(int indicatorColor) {
        this.indicatorColor = indicatorColor;
        invalidate();
    }

    /**
     * Each call adds another pair of listeners to the given TabLayout. The bar moves only on
     * selection or on a layout change of that TabLayout.
     */
    public void setupWithTabLayout(TabLayout tabLayout) {
        this.tabLayout = tabLayout;
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                moveTo(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        // After the first layout, or when tabs change size or place, this puts the bar straight
        // under the selected tab. It is skipped while a slide runs so the slide is not cut short,
        // since the slide already ends at the centre it computed when it began.
        tabLayout.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if (animator == null || !animator.isRunning()) {
                indicatorCenter = tabCenter(tabLayout.getSelectedTabPosition());
                invalidate();
            }
        });
    }

    /** Centre of the tab at position, in this view's coordinates, or -1 when it is not laid out. */
    private float tabCenter(int position) {
        if (tabLayout == null || position < 0 || tabLayout.getChildCount() == 0) return -1f;
        // Child 0 of the TabLayout is taken as the strip that holds one view per tab, in tab
        // order.
        ViewGroup strip = (ViewGroup) tabLayout.getChildAt(0);
        if (position >= strip.getChildCount()) return -1f;
        View tabView = strip.getChildAt(position);
        // A width of 0 means the tab is not laid out yet, so its centre would be wrong.
        if (tabView.getWidth() == 0) return -1f;
        int[] tabLocation = new int[2];
        int[] ownLocation = new int[2];
        tabView.getLocationInWindow(tabLocation);
        getLocationInWindow(ownLocation);
        // Both locations are in window coordinates, so their difference is in this view's
        // coordinates. A tab at window x 200 with width 120, over this view at window x 20, gives
        // 200 - 20 + 60 = 240.
        return tabLocation[0] - ownLocation[0] + tabView.getWidth() / 2f;
    }

    private void moveTo(int position) {
        float target = tabCenter(position);
        if (target < 0) return;
        // Cancelling leaves indicatorCenter where the old slide stopped, so the new slide starts
        // from there and does not jump.
        if (animator != null) animator.cancel();
        // The first placement jumps straight to the tab instead of sliding in from -1.
        if (indicatorCenter < 0) {
            indicatorCenter = target;
            invalidate();
            return;
        }
        animator = ValueAnimator.ofFloat(indicatorCenter, target);
        animator.setDuration(200);
        animator.addUpdateListener(animation -> {
            indicatorCenter = (float) animation.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (indicatorCenter < 0) return;
        paint.setColor(indicatorColor);
        rect.set(indicatorCenter - indicatorWidth / 2f, 0, indicatorCenter + indicatorWidth / 2f, getHeight());
        // A radius of half the height gives the bar fully round ends.
        float radius = getHeight() / 2f;
        canvas.drawRoundRect(rect, radius, radius, paint);
    }
}
