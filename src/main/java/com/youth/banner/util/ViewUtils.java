/*
 * Helpers for banner views: inflating a layout that fills its parent, reading the color of a
 * drawable, converting dp to pixels with the system display metrics, and mapping an index in the
 * padded loop list to its real page index. The dp conversion needs no Context, so BannerConfig can
 * call it in static field initializers.
 */
package com.youth.banner.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;

import com.youth.banner.R;

public class ViewUtils {
    public static View inflateMatchParent(@NonNull ViewGroup parent, @LayoutRes int layoutId) {
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        // Both dimensions become MATCH_PARENT whatever the layout file declares; inflating with
        // the parent and attachToRoot false gives the item layout params of the parent's type.
        if (lp.height!=ViewGroup.LayoutParams.MATCH_PARENT||lp.width!=ViewGroup.LayoutParams.MATCH_PARENT) {
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            view.setLayoutParams(lp);
        }
        return view;
    }
    public static int getDrawableColor(Context context, Drawable drawable) {
        int color;
        // Returns -1 when the drawable is null or is not a ColorDrawable; only a ColorDrawable
        // yields its real color.
        if (drawable == null) {
            color = -1;
        } else if (drawable instanceof ColorDrawable) {
            color = ((ColorDrawable) drawable).getColor();
        } else {
            context.getString(R.string.indicator_color_error);
            color = -1;
        }
        return color;
    }

    /**
     * dp to px
     */
    public static float dpToPx(float dp) {
        // Uses Resources.getSystem(), so the result follows the device's display density and needs
        // no Context.
        return (TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, dp, Resources.getSystem().getDisplayMetrics()));
    }

    /**
     * The padded list has realCount + 2 entries: index 0 maps to realCount - 1, index realCount +
     * 1 maps to 0, and any other index maps to index - 1. With realCount 3: 0 gives 2, 1 gives 0,
     * 3 gives 2 and 4 gives 0. An unpadded single item at 0 gives realCount - 1 = 0.
     */
    public static int toRealPosition(int position, int realCount) {
        int realPosition = position;
        if (position == 0) {
            realPosition = realCount - 1;
        } else if (position == realCount + 1) {
            realPosition = 0;
        } else {
            realPosition = position - 1;
        }
        return realPosition;
    }
}
