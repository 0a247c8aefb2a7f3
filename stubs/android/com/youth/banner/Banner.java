/*
 * Shows pages in a horizontal ViewPager2 padded for looping, maps pager positions to real ones for
 * the indicator and the click listener, and advances one page per BannerConfig.DELAY_TIME while
 * started. Unlike the library's Banner, it offers no vertical orientation, no page transformer and
 * no settable loop time.
 */
package com.youth.banner;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.youth.banner.adapter.BannerAdapter;
import com.youth.banner.config.BannerConfig;
import com.youth.banner.indicator.Indicator;
import com.youth.banner.listener.BannerListener;
import com.youth.banner.listener.OnBannerListener;
import com.youth.banner.util.ViewUtils;

/**
 * Stand-in for the banner library's Banner view, working with the project's own BannerAdapter:
 * pages in a ViewPager2 that loop endlessly (the adapter pads the list with a copy of the last
 * page in front and of the first at the end; reaching a copy jumps to the page it copies), turn
 * by themselves every BannerConfig.DELAY_TIME ms between start() and stop() while auto loop is on
 * (a touch pauses it), report page clicks to an OnBannerListener and keep an Indicator told of the
 * real page.
 */
public class Banner extends FrameLayout {
    private final ViewPager2 viewPager;
    private BannerAdapter adapter;
    private Indicator indicator;
    private OnBannerListener<Object> onBannerListener;
    private boolean autoLoop = BannerConfig.AUTO_PLAY;
    private boolean started;

    private final Runnable loopTask = new Runnable() {
        @Override
        public void run() {
            if (autoLoop && adapter != null && adapter.getItemCount() > 1) {
                viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
                postDelayed(this, BannerConfig.DELAY_TIME);
            }
        }
    };

    /** Relays the adapter's page clicks to the OnBannerListener and page selections to the indicator. */
    private final BannerListener<Object> relay = new BannerListener<Object>() {
        @Override
        public void onItemClick(Object data, int position) {
            if (onBannerListener != null) {
                onBannerListener.OnBannerClick(data, position);
            }
        }

        @Override
        public void onPageSelected(int position) {
            if (indicator != null) {
                indicator.onPageSelected(position);
            }
        }
    };

    public Banner(Context context) {
        this(context, null);
    }

    public Banner(Context context, AttributeSet attrs) {
        super(context, attrs);
        viewPager = new ViewPager2(context);
        addView(viewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                if (indicator != null && getRealCount() > 0) {
                    indicator.onPageScrolled(realPosition(position), positionOffset, positionOffsetPixels);
                }
            }

            @Override
            public void onPageSelected(int position) {
                if (getRealCount() > 0) {
                    relay.onPageSelected(realPosition(position));
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                int realCount = getRealCount();
                if (state == ViewPager2.SCROLL_STATE_IDLE && realCount > 1) {
                    int current = viewPager.getCurrentItem();
                    if (current == 0) {
                        viewPager.setCurrentItem(realCount, false);
                    } else if (current == realCount + 1) {
                        viewPager.setCurrentItem(1, false);
                    }
                }
                if (indicator != null) {
                    indicator.onPageScrollStateChanged(state);
                }
            }
        });
    }

    public Banner setAdapter(BannerAdapter adapter) {
        this.adapter = adapter;
        viewPager.setAdapter(adapter);
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                viewPager.setCurrentItem(firstPage(), false);
                if (indicator != null && getRealCount() > 0) {
                    indicator.onPageSelected(0);
                }
            }
        });
        if (onBannerListener != null) {
            adapter.setOnItemClickListener(relay);
        }
        viewPager.setCurrentItem(firstPage(), false);
        return this;
    }

    public BannerAdapter getAdapter() {
        return adapter;
    }

    /** Number of pages without the loop's two padding copies. */
    public int getRealCount() {
        return adapter == null ? 0 : adapter.getRealItemCount();
    }

    public Banner setOnBannerListener(OnBannerListener<Object> listener) {
        onBannerListener = listener;
        if (adapter != null) {
            adapter.setOnItemClickListener(relay);
        }
        return this;
    }

    public Banner isAutoLoop(boolean autoLoop) {
        this.autoLoop = autoLoop;
        if (!autoLoop) {
            removeCallbacks(loopTask);
        }
        return this;
    }

    /** Puts the indicator's view over the pages (with the layout params it carries). */
    public Banner setIndicator(Indicator indicator) {
        if (this.indicator != null) {
            removeView(this.indicator.getIndicatorView());
        }
        this.indicator = indicator;
        View view = indicator.getIndicatorView();
        if (view.getParent() == null) {
            addView(view);
        }
        if (getRealCount() > 0) {
            indicator.onPageSelected(realPosition(viewPager.getCurrentItem()));
        }
        return this;
    }

    public Banner start() {
        started = true;
        removeCallbacks(loopTask);
        if (autoLoop) {
            postDelayed(loopTask, BannerConfig.DELAY_TIME);
        }
        return this;
    }

    public Banner stop() {
        started = false;
        removeCallbacks(loopTask);
        return this;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            removeCallbacks(loopTask);
        } else if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && started && autoLoop) {
            removeCallbacks(loopTask);
            postDelayed(loopTask, BannerConfig.DELAY_TIME);
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(loopTask);
        super.onDetachedFromWindow();
    }

    private int firstPage() {
        return getRealCount() > 1 ? 1 : 0;
    }

    private int realPosition(int position) {
        int realCount = getRealCount();
        return realCount > 1 ? ViewUtils.toRealPosition(position, realCount) : position;
    }
}
