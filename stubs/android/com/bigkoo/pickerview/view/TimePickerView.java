/*
 * Always shows the picker in a Dialog, at the bottom unless isDialog(true); the library instead
 * adds its view to the activity's decor view and uses a Dialog only when isDialog is set.
 */
package com.bigkoo.pickerview.view;

import android.app.Dialog;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bigkoo.pickerview.adapter.ArrayWheelAdapter;
import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.contrarywind.view.WheelView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Stand-in for Android-PickerView's TimePickerView: a dialog with a cancel/title/submit bar and
 * one wheel per shown field (year, month, day, hour, minute, second), kept within the builder's
 * date range: a field's choices shrink at the range ends (e.g. in the start year only the months
 * from the start month on). Submit hands the picked date to the OnTimeSelectListener.
 */
public class TimePickerView {
    private static final int[] FIELDS = {Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH,
            Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND};

    private final TimePickerBuilder builder;
    private final Dialog dialog;
    private final WheelView[] wheels = new WheelView[6];
    private final int[] values;
    private final int[] start;
    private final int[] end;
    private final int[] low = new int[6];

    public TimePickerView(TimePickerBuilder builder) {
        this.builder = builder;
        Calendar startCal = builder.startDate;
        if (startCal == null) {
            startCal = Calendar.getInstance();
            startCal.set(1900, Calendar.JANUARY, 1, 0, 0, 0);
        }
        Calendar endCal = builder.endDate;
        if (endCal == null) {
            endCal = Calendar.getInstance();
            endCal.set(2100, Calendar.DECEMBER, 31, 23, 59, 59);
        }
        start = fieldsOf(startCal);
        end = fieldsOf(endCal);
        values = fieldsOf(builder.date == null ? Calendar.getInstance() : builder.date);

        dialog = new Dialog(builder.context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(builder.cancelable);
        LinearLayout root = new LinearLayout(builder.context);
        root.setOrientation(LinearLayout.VERTICAL);

        LinearLayout bar = new LinearLayout(builder.context);
        bar.setBackgroundColor(builder.titleBgColor);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        TextView cancel = barText(builder.cancelText, builder.cancelColor, builder.contentTextSize);
        cancel.setOnClickListener(v -> dialog.dismiss());
        TextView title = barText(builder.titleText, Color.BLACK, builder.titleSize);
        title.setGravity(Gravity.CENTER);
        TextView submit = barText(builder.submitText, builder.submitColor, builder.contentTextSize);
        submit.setOnClickListener(this::submit);
        bar.addView(cancel);
        bar.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        bar.addView(submit);
        root.addView(bar);

        LinearLayout row = new LinearLayout(builder.context);
        row.setBackgroundColor(builder.bgColor);
        row.setGravity(Gravity.CENTER_VERTICAL);
        for (int i = 0; i < 6; i++) {
            if (!builder.type[i]) {
                continue;
            }
            WheelView wheel = new WheelView(builder.context);
            wheel.setTextSize(builder.contentTextSize);
            wheel.setLineSpacingMultiplier(builder.lineSpacingMultiplier);
            wheel.setDividerColor(builder.dividerColor);
            wheel.setTextColorCenter(builder.textColorCenter);
            wheel.setTextColorOut(builder.textColorOut);
            wheel.setCyclic(builder.cyclic);
            final int field = i;
            wheel.setOnItemSelectedListener(index -> {
                values[field] = low[field] + index;
                refresh();
            });
            wheels[i] = wheel;
            row.addView(wheel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            if (builder.centerLabel) {
                row.addView(barText(builder.labels[i], builder.textColorCenter, builder.contentTextSize));
            }
        }
        root.addView(row);
        dialog.setContentView(root);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setGravity(builder.dialog ? Gravity.CENTER : Gravity.BOTTOM);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        refresh();
    }

    public void show() {
        dialog.show();
    }

    private TextView barText(String text, int color, int sizeSp) {
        TextView view = new TextView(builder.context);
        view.setText(text);
        view.setTextColor(color);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        int pad = (int) (12 * builder.context.getResources().getDisplayMetrics().density);
        view.setPadding(pad, pad, pad, pad);
        return view;
    }

    /** Month is kept 1-based here, as shown. */
    private static int[] fieldsOf(Calendar calendar) {
        int[] out = new int[6];
        for (int i = 0; i < 6; i++) {
            out[i] = calendar.get(FIELDS[i]) + (i == 1 ? 1 : 0);
        }
        return out;
    }

    /** Recomputes each field's allowed range from the fields before it and refills the wheels. */
    private void refresh() {
        boolean atStart = true;
        boolean atEnd = true;
        for (int i = 0; i < 6; i++) {
            int lo = atStart ? start[i] : (i == 1 || i == 2 ? 1 : 0);
            int hi = atEnd ? end[i] : maxOf(i);
            if (i == 2) {
                hi = Math.min(hi, maxOf(2));
            }
            values[i] = Math.max(lo, Math.min(values[i], hi));
            low[i] = lo;
            atStart = atStart && values[i] == start[i];
            atEnd = atEnd && values[i] == end[i];
            if (wheels[i] != null) {
                List<String> items = new ArrayList<>();
                for (int v = lo; v <= hi; v++) {
                    items.add(builder.centerLabel ? String.valueOf(v) : v + builder.labels[i]);
                }
                wheels[i].setAdapter(new ArrayWheelAdapter<>(items));
                wheels[i].setCurrentItem(values[i] - lo);
            }
        }
    }

    private int maxOf(int field) {
        switch (field) {
            case 0:
                return end[0];
            case 1:
                return 12;
            case 2:
                Calendar month = Calendar.getInstance();
                month.clear();
                month.set(values[0], values[1] - 1, 1);
                return month.getActualMaximum(Calendar.DAY_OF_MONTH);
            case 3:
                return 23;
            default:
                return 59;
        }
    }

    private void submit(View v) {
        Calendar picked = Calendar.getInstance();
        picked.clear();
        picked.set(values[0], values[1] - 1, values[2], values[3], values[4], values[5]);
        if (builder.listener != null) {
            builder.listener.onTimeSelect(picked.getTime(), v);
        }
        dialog.dismiss();
    }
}
