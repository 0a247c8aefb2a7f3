/*
 * A settings-style row that inflates layout_item into itself and sets up its children from XML
 * attributes: a name label with an optional red required mark, content text, an optional icon and
 * image, a short, long or no divider, a right arrow, a switch, and a small rounded notification
 * dot. The public setters change the same children afterwards, and showNotify and hideNotify
 * toggle the dot. All child lookups happen in initAttributes, so the setters rely on it having
 * run.
 */
package com.selrifen.www.selflearning.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;

import com.selrifen.www.selflearning.R;
import com.selrifen.www.selflearning.util.UiHelper;
import com.selrifen.www.selflearning.util.DensityUtils;

public class ItemView extends FrameLayout {

    private TextView nameText;
    private TextView contentText;
    private SwitchCompat switchView;
    private View arrowView;

    /**
     * Only one of the two divider views is shown, chosen by a LINE_* code.
     */
    private View longLineView;
    private View shortLineView;
    private View notifyView;

    /**
     * Hold the attribute values; setArrowHide updates arrowHidden, but the switch setters leave
     * switchVisible unchanged.
     */
    private boolean arrowHidden;
    private boolean switchVisible;

    /**
     * Codes read from the line attribute; LINE_NONE is also the default when the attribute is
     * absent.
     */
    public static final int LINE_NONE = -1;
    public static final int LINE_SHORT = 0;
    public static final int LINE_LONG = 1;

    public ItemView(Context context) {
        super(context);
    }

    public ItemView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    public ItemView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs);
    }

    private void initAttributes(Context context, AttributeSet attrs){
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ItemView);

        // A resource id of -1 means "not set" and hides that image.
        String name = typedArray.getString(R.styleable.ItemView_name);
        String content = typedArray.getString(R.styleable.ItemView_itemContent);
        // A resource id of -1 hides that image.
        int icon = typedArray.getResourceId(R.styleable.ItemView_itemIcon, -1);
        int image = typedArray.getResourceId(R.styleable.ItemView_image, -1);
        int line = typedArray.getInt(R.styleable.ItemView_line, LINE_NONE);
        arrowHidden = typedArray.getBoolean(R.styleable.ItemView_arrowHidden, false);
        switchVisible = typedArray.getBoolean(R.styleable.ItemView_switchVisible, false);
        boolean showRequired = typedArray.getBoolean(R.styleable.ItemView_showRequired, false);

        // Recycled only after every attribute value has been copied into a local.
        typedArray.recycle();

        LayoutInflater inflater = LayoutInflater.from(context);
        // With attachToRoot true, the layout's views become children of this FrameLayout, so the
        // lookups below find them.
        View view = inflater.inflate(R.layout.layout_item,this,true);

        nameText = view.findViewById(R.id.tv_item_name);
        contentText = view.findViewById(R.id.tv_item_content);
        ImageView imageViewIcon = view.findViewById(R.id.iv_item_icon);
        ImageView imageView = view.findViewById(R.id.iv_item);
        notifyView = view.findViewById(R.id.view_item_notify);

        shortLineView = view.findViewById(R.id.view_short_line);
        longLineView = view.findViewById(R.id.view_long_line);

        arrowView = view.findViewById(R.id.iv_arrow_right);
        switchView = view.findViewById(R.id.switch_item);

        // A null name leaves whatever text the layout defines.
        if(name != null){
            if(showRequired){
                // append a red asterisk to mark the item as required
                SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
                stringBuilder.append(name);
                stringBuilder.append("*");
                // The span starts at name.length(), so only the asterisk turns red, e.g. "Phone"
                // gives "Phone*" with the span over [5, 6).
                stringBuilder.setSpan(new ForegroundColorSpan(Color.parseColor("#fa5555")), name.length(), stringBuilder.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                nameText.setText(stringBuilder);
            }else{
                nameText.setText(name);
            }
        }

        contentText.setText(content);

        if(image == -1){
            imageView.setVisibility(View.GONE);
        }else{
            imageView.setVisibility(View.VISIBLE);
            imageView.setImageResource(image);
        }

        if(icon == -1){
            imageViewIcon.setVisibility(View.GONE);
        }else{
            imageViewIcon.setVisibility(View.VISIBLE);
            imageViewIcon.setImageResource(icon);
        }

        // Codes other than the three constants leave both lines as inflated.
        if(line == LINE_NONE){
            shortLineView.setVisibility(GONE);
            longLineView.setVisibility(GONE);
        }else if(line == LINE_SHORT){
            shortLineView.setVisibility(VISIBLE);
            longLineView.setVisibility(GONE);
        }else if(line == LINE_LONG){
            shortLineView.setVisibility(GONE);
            longLineView.setVisibility(VISIBLE);
        }

        // INVISIBLE keeps the arrow's space, so text stays aligned; the switch uses GONE and frees
        // its space.
        arrowView.setVisibility(arrowHidden ? INVISIBLE : VISIBLE);

        switchView.setVisibility(switchVisible ? VISIBLE : GONE);

        // Gives the dot a rounded red background with a 4.5dp radius.
        UiHelper.setRoundedColorBackground(notifyView, getResources().getColor(R.color.red_notify), DensityUtils.dp2px(context, 4.5f));
    }

    /**
     * The dot's initial visibility comes from the layout; initAttributes does not set it.
     */
    public void showNotify(){
        notifyView.setVisibility(VISIBLE);
    }

    public void hideNotify(){
        notifyView.setVisibility(GONE);
    }

    public CharSequence getContent(){
        return contentText.getText();
    }

    public boolean getSwitchCheck(){
        return switchView.isChecked();
    }

    public void setArrowHide(boolean isHide){
        arrowHidden = isHide;
        arrowView.setVisibility(arrowHidden ? INVISIBLE : VISIBLE);
    }

    public void setContent(CharSequence content){
        contentText.setText(content);
    }

    /**
     * Same mapping as in initAttributes; an unknown code changes nothing.
     */
    public void setItemLine(int line){
        if(line == LINE_NONE){
            shortLineView.setVisibility(GONE);
            longLineView.setVisibility(GONE);
        }else if(line == LINE_SHORT){
            shortLineView.setVisibility(VISIBLE);
            longLineView.setVisibility(GONE);
        }else if(line == LINE_LONG){
            shortLineView.setVisibility(GONE);
            longLineView.setVisibility(VISIBLE);
        }
    }

    /**
     * Plain text only; the required mark is not added again here.
     */
    public void setName(String name){
        nameText.setText(name);
    }

    /**
     * Shows the switch even if the switchVisible attribute was false.
     */
    public void setSwitchCheck(boolean isCheck){
        switchView.setVisibility(VISIBLE);
        switchView.setChecked(isCheck);
    }

    public void setSwitchEnable(boolean enable){
        switchView.setEnabled(enable);
    }

    /**
     * Because setSwitchCheck calls setChecked, a listener set here also fires when code changes
     * the checked state.
     */
    public void setSwitchListener(CompoundButton.OnCheckedChangeListener checkedChangeListener){
        switchView.setVisibility(VISIBLE);
        switchView.setOnCheckedChangeListener(checkedChangeListener);
    }
}
