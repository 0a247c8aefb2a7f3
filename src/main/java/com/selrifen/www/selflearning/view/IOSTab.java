/*
 * A segmented tab bar drawn on a Canvas: a rounded accent background, equal-width labels, divider
 * lines, a highlight over the selected segment with its label redrawn in the accent colour, and a
 * rounded outer border. onMeasure stores the spec size in width and height, which onDraw and
 * onTouchEvent then split into tabs.length equal segments. A touch-down picks the segment under
 * the finger, redraws, and reports the index to the listener. setTabs must run before the first
 * draw or touch, since both read tabs.
 */
package com.selrifen.www.selflearning.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.Nullable;

import com.selrifen.www.selflearning.R;
import com.selrifen.www.selflearning.util.DensityUtils;

public class IOSTab extends View {

    /**
     * Index into tabs of the highlighted segment; changed by touches and reset to 0 by setTabs
     * when it no longer fits.
     */
    private int selectedIndex = 0;

    private int accentColor;

    private String[] tabs;

    private int cornerRadius;

    /**
     * Filled from the measure spec sizes; each segment is width / tabs.length wide.
     */
    private float width = 0f;
    private float height = 0f;

    /**
     * One Paint shared by every layer of onDraw; it is reset between layers so no colour, style or
     * stroke leaks into the next.
     */
    private Paint paint = new Paint();

    private int textColor;

    private int indicatorColor = Color.parseColor("#ccffffff");

    /**
     * Reused scratch rectangle; it starts empty and onDraw sets it for each shape.
     */
    private RectF rect = new RectF(0f, 0f, width, height);

    private float textSize;

    private OnSelectedItemChangeListener listener;


    public IOSTab(Context context) {
        this(context, null);
    }

    public IOSTab(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IOSTab(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Both sizes are converted from dp so they scale with screen density.
        cornerRadius = DensityUtils.dp2px(context, 5);
        textSize = DensityUtils.dp2px(context, 15);
        accentColor = context.getResources().getColor(R.color.button_green);
        textColor = context.getResources().getColor(R.color.white);
        // The values set just above are overwritten by these defaults.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.IOSTab);

        accentColor = a.getColor(R.styleable.IOSTab_accentColor, context.getResources().getColor(R.color.button_green));
        textColor = a.getColor(R.styleable.IOSTab_textColor, context.getResources().getColor(R.color.white));
        indicatorColor = a.getColor(R.styleable.IOSTab_indicatorColor, Color.parseColor("#ccffffff"));
        textSize = a.getDimension(R.styleable.IOSTab_textSize, DensityUtils.dp2px(context, 15));

    }

    /**
     * Centres one label horizontally inside its segment, e.g. width 300 with 3 tabs gives perW
     * 100, so a 40px label at index 1 starts at 100 + 30 = 130.
     */
    private void drawTabText(int index, Canvas canvas, Paint textPaint){
        String tab = tabs[index];
        float textWidth = textPaint.measureText(tab);

        float perW = width / tabs.length;


        float startX = perW * index + (perW  - textWidth) / 2f;
        // baseline that vertically centres the text, measured with the shared paint
        float baseline = height / 2f + (Math.abs(paint.getFontMetrics().ascent) - paint.getFontMetrics().descent) / 2f;
        canvas.drawText(tab,
                startX,
                baseline,
                textPaint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Reset to the full bounds on every draw, because the later steps below leave rect holding
        // the highlight or clip shape.
        rect.set(0f, 0f, width, height);

        // draw background
        paint.setAntiAlias(true);
        paint.setColor(accentColor);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);

        // Clears the FILL style and accent colour before the text is drawn.
        paint.reset();

        // draw text
        paint.setColor(textColor);
        paint.setAntiAlias(true);
        paint.setTextSize(textSize);

        int l = tabs.length;
        // With no tabs, only the background is drawn.
        if(l == 0){
            return;
        }

        // draw text
        for(int i = 0; i < l; i++){
            drawTabText(i, canvas, paint);
        }

        float perW = width / tabs.length;

        // Dividers reuse the text paint, so they take textColor and are 1dp wide.
        paint.setStrokeWidth(DensityUtils.dp2px(getContext(), 1));

        // draw lines
        for (int i = 1; i < l; i++) {
            float x = perW * i;
            canvas.drawLine(x, 0, x, height, paint);
        }

        paint.reset();

        // draw selected button
        paint.setColor(indicatorColor);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);

        // With a single tab, no highlight, accent label or outer border is drawn.
        if(tabs.length == 1){
            return;
        }

        // The first segment gets rounded left corners only: clipping to its left half keeps the
        // rounded corners there, and a plain rect fills the right half square. With perW 100 the
        // clip is 0..51 and the plain rect 49..100; the 1px overlaps avoid a seam.
        if(selectedIndex == 0){
            // draw left selected button
            // first , save canvas state
            canvas.save();
            // clip canvas(clip this canvas to a fit region to draw)
            rect.set(0f, 0f, (perW / 2f) + 1f, height);
            canvas.clipRect(rect);
            // draw rounded corner rect
            rect.set(0f, 0f, perW, height);
            canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);
            // restore status
            canvas.restore();

            // draw the other part of rect
            rect.set(perW / 2f - 1, 0, perW, height);
            canvas.drawRect(rect, paint);
        }else if(selectedIndex == (tabs.length - 1)){
            // draw right selected button
            // first , save canvas state
            canvas.save();
            // clip canvas(clip this canvas to a fit region to draw)
            rect.set(perW * (selectedIndex + 0.5f) - 1f, 0, perW * tabs.length, height);
            // Mirror of the first case for the last segment, e.g. 3 tabs with perW 100 and
            // selectedIndex 2: clip 249..300, rounded rect 200..300, plain rect 200..251.
            canvas.clipRect(rect);
            // draw rounded corner rect
            rect.set(perW * selectedIndex, 0f, perW * tabs.length, height);
            canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);
            // restore status
            canvas.restore();

            // draw the other part of rect
            rect.set(perW * selectedIndex, 0, perW * (selectedIndex + 0.5f) + 1, height);
            canvas.drawRect(rect, paint);
        }else{
            // Middle segments are a plain rectangle with no rounding.
            rect.set(perW * selectedIndex, 0f, perW * (selectedIndex + 1), height);
            canvas.drawRect(rect, paint);
        }

        paint.reset();

        // draw selected text(repeat)
        paint.setColor(accentColor);
        paint.setAntiAlias(true);
        paint.setTextSize(textSize);
        // The selected label is drawn again on top of the highlight so it shows in the accent
        // colour.
        drawTabText(selectedIndex, canvas, paint);
        // draw the outer border
        paint.reset();

        paint.setColor(textColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(DensityUtils.dp2px(getContext(), 1));
        paint.setAntiAlias(true);
        // The border is inset by half the stroke width so the whole stroke lies inside the view.
        rect.left = paint.getStrokeWidth() / 2;
        rect.top = paint.getStrokeWidth() / 2;
        rect.right = getMeasuredWidth() - paint.getStrokeWidth() / 2;
        rect.bottom = getMeasuredHeight() - paint.getStrokeWidth() / 2;
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // The spec size is stored whatever the spec mode.
        width = MeasureSpec.getSize(widthMeasureSpec);
        height = MeasureSpec.getSize(heightMeasureSpec);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(event.getAction() == MotionEvent.ACTION_DOWN && tabs.length > 0){
            float perW = width / tabs.length;

            float x = event.getX();
            // The segment is floor(x / perW); with width 300, 3 tabs and x = 250 this gives 2. The
            // listener is called on every touch-down, even when the index does not change.
            selectedIndex = (int) (x / perW);

            invalidate();

            if(listener != null) listener.onItemSelected(selectedIndex);
        }
        return super.onTouchEvent(event);
    }

    public void setOnSelectedItemChange(OnSelectedItemChangeListener onSelectedItemChange){
        listener = onSelectedItemChange;
    }

    public void setTabs(String ... tabs){
        // selectedIndex is kept while it still names a tab; else the first tab is selected.
        this.tabs = tabs;
        if(selectedIndex >= tabs.length) selectedIndex = 0;
        invalidate();
    }

    /**
     * Receives the index chosen by a touch-down.
     */
    public interface OnSelectedItemChangeListener{
        void onItemSelected(int selectedIndex);
    }
}
