/*
 * Static Android UI helpers used across the app. They show date pickers, start single-image
 * selection through PictureSelector, and open dialog fragments that take their texts from Bundle
 * arguments and their callbacks from setters. They also place popups around a tapped point, render
 * HTML into TextViews, build rounded and ripple backgrounds, estimate scroll distances, throttle
 * toasts and format durations. The only shared state is the per-text toast timestamp map read and
 * written by showToast. Every image-picking path reports back through the host activity's
 * onActivityResult with PictureConfig.CHOOSE_REQUEST, so callers must handle that code there.
 */
package com.selrifen.www.selflearning.util;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.bigkoo.pickerview.listener.OnTimeSelectListener;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.config.PictureMimeType;
import com.selrifen.www.selflearning.R;
import com.selrifen.www.selflearning.adapter.PopupWindowAdapter;
import com.selrifen.www.selflearning.base.BaseActivity;
import com.selrifen.www.selflearning.base.BaseFragment;
import com.selrifen.www.selflearning.data.bean.Text;
import com.selrifen.www.selflearning.module.fragment.AlertFragment;
import com.selrifen.www.selflearning.module.fragment.BottomButtonListDialogFragment;
import com.selrifen.www.selflearning.module.fragment.BottomListDialogFragment;
import com.selrifen.www.selflearning.module.fragment.EditDialogFragment;
import com.selrifen.www.selflearning.module.fragment.ListDialogFragment;
import com.selrifen.www.selflearning.module.fragment.MyDialogFragment;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class UiHelper {

    /**
     * Keyed by the exact toast text, with the value being the System.currentTimeMillis() of the
     * last toast actually shown for it. Entries are added or overwritten but never removed, so the
     * map holds one entry per distinct message ever shown.
     */
    private static HashMap<String, Long>lastToastTimes = new HashMap<>();
    /**
     * 显示年月日时分选择器
     * @param startDate 起始日期
     * @param endDate 初始选中的日期，早于起始日期时取起始日期
     */
    public static void showDateRangePicker(Context context, Date startDate, Date endDate, OnTimeSelectListener listener){
        if (endDate.compareTo(startDate) < 0){
            endDate = startDate;
        }
        final Calendar min = Calendar.getInstance();
        min.setTime(startDate);
        final Calendar init = Calendar.getInstance();
        init.setTime(endDate);
        int greenColor = context.getResources().getColor(R.color.font_green);
        int lightBlackColor = context.getResources().getColor(R.color.font_gray);
        int darkBlackColor = context.getResources().getColor(R.color.font_dark_black);
        Calendar max = Calendar.getInstance();
        // Calendar months are zero-based, so (2100, 1, 1) is 1 February 2100. Only the listed
        // fields are reset; the milliseconds keep their current value.
        max.set(2100, 1, 1, 0, 0, 0);
        TimePickerBuilder pvTime = new TimePickerBuilder(context, listener);
        // The six type flags line up with the six labels passed to setLabel, from year through
        // second, so every column except seconds is shown. The picker is bounded by min and max
        // and opens on init.
        pvTime.setRangDate(min,max).setType(new boolean[]{true, true, true, true,true, false}).setCancelText("取消").setSubmitText("确定").setContentTextSize(18).setTitleSize(20).setTitleText("")
                .setSubmitColor(darkBlackColor).setCancelColor(darkBlackColor).setDividerColor(Color.parseColor("#666666")).setLineSpacingMultiplier(2f).setOutSideCancelable(true).isCyclic(false)
                .setTextColorCenter(greenColor).setTextColorOut(lightBlackColor).setBgColor(Color.WHITE)
                .setTitleBgColor(Color.parseColor("#eeeeee")).setDate(init).setLabel("年", "月", "日", "时", "分", "秒").isCenterLabel(false).isDialog(false).build().show();
    }

    /**
     * Goes through showToast, so repeated network errors within three seconds produce a single
     * toast.
     */
    public static void showNetworkError(Context context){
        showToast(context, "网络错误");
    }

    /**
     * Opens a two-entry bottom list through showBottomList. Picking the first entry starts the
     * camera; picking the second hands off to openCropImagePicker. A null activity means
     * showBottomList shows nothing, and no picker opens.
     */
    public static int showPhotoSourceChoice(BaseActivity activity){
        ArrayList<String>list = new ArrayList<>();
        list.add("拍照");
        list.add("从手机相册选择");
        // The selection is matched against the same literals that were added to the list, so
        // changing the text of an entry means changing it in both places.
        showBottomList(activity, list, (t)->{
            if ("拍照".equals(t)){
                // The camera path compresses the photo unless it is under 512 KB and stores it
                // under the given output path. Unlike the gallery paths, it sets no image engine
                // and offers no crop step.
                PictureSelector.create(activity)
                        .openCamera(PictureMimeType.ofImage())
                        .setOutputCameraPath("/AWayXueXi/CameraImage/")
                        .compress(true)// 是否压缩  true or false
                        .minimumCompressSize(512)// 小于512kb的图片不压缩
                        .forResult(PictureConfig.CHOOSE_REQUEST);
            }else if ("从手机相册选择".equals(t)){
                openCropImagePicker(activity);
            }
            // The callback is typed Function1<String, Unit>, and returning null from Java stands
            // in for Unit here.
            return null;
        });
        // This returns right away, before the user picks anything. CHOOSE_REQUEST is the request
        // code both picker paths pass to forResult, so callers match it in onActivityResult.
        return  PictureConfig.CHOOSE_REQUEST;
    }

    /**
     * Allows exactly one image, since the minimum and maximum are both 1, and shows no camera
     * tile. It differs from openCropImagePicker mainly in having preview and cropping turned off.
     */
    public static void openImageGallery(BaseActivity activity) {
        // This shares request code CHOOSE_REQUEST with the camera and crop paths, so onActivityResult cannot
        // tell them apart by code alone.
        PictureSelector.create(activity)
                .openGallery(PictureMimeType.ofImage())
                .loadImageEngine(GlideImageEngine.INSTANCE)
                .maxSelectNum(1)// 最大图片选择数量
                .minSelectNum(1)
                .imageSpanCount(4)// 每行显示个数
                .selectionMode(1)// 单选
                .previewImage(false)// 是否可预览图片
                .isCamera(false)// 是否显示拍照按钮
                .isZoomAnim(true)// 图片列表点击 缩放效果
                .setOutputCameraPath("/AWayXueXi/CameraImage/")// 自定义拍照保存路径
                .enableCrop(false)// 是否裁剪
                .compress(true)// 是否压缩
                .withAspectRatio(1, 1)// 设置裁剪比例
                .hideBottomControls(true)// 隐藏uCrop工具栏
                .isGif(false)// 是否显示gif图片
                .openClickSound(false)// 是否开启点击声音
                .previewEggs(false)// 预览图片时是否增强左右滑动体验
                .minimumCompressSize(512)// 小于512kb的图片不压缩
                .synOrAsy(true)// 同步压缩
                .forResult(PictureConfig.CHOOSE_REQUEST);//结果回调onActivityResult code
    }

    /**
     * Parses on an io thread and sets the text on the main thread, so the method returns before
     * the text changes. If two calls overlap on one view, the one whose parse finishes last
     * decides the final text. The subscription is not kept, so it is never cancelled.
     */
    public static void setHtmlText(final TextView textView, @NonNull final String text){

        if (textView == null){
            return;
        }
        // Empty or null text is cleared right away on the calling thread, so an earlier HTML value
        // does not stay visible.
        if (TextUtils.isEmpty(text)){
            textView.setText("");
            return ;
        }

        io.reactivex.Observable<String> observable = io.reactivex.Observable.just(text);
        // Html.fromHtml, and any work HtmlImageGetter does while parsing, runs on the io scheduler
        // rather than the main thread. No tag handler is passed, so tags that Html does not know
        // are dropped.
        observable.subscribeOn(io.reactivex.schedulers.Schedulers.io()).map((t)->{
            return Html.fromHtml(t, new HtmlImageGetter(textView), null);
        }).observeOn(AndroidSchedulers.mainThread()).subscribe((tt)->{
            textView.setText(tt);
        });

    }

    /**
     * Needs a measured parent and a textArray of at least four entries: the name label, the name
     * as HTML, the percent label and the percent value. The x and y values become showAtLocation
     * offsets from the top-left of the parent's window.
     */
    public static void showGoalPopup(ViewGroup parent, int x, int y, String[] textArray) {
        View contentView = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_popup_window, parent, false);

        int cardWidth = DensityUtils.dpToPx(parent.getContext(), 200f);
        int cardHeight = DensityUtils.dpToPx(parent.getContext(), 150f);

        TextView textViewGoalNameLabel = contentView.findViewById(R.id.tv_1);
        TextView textViewGoalPercentLabel = contentView.findViewById(R.id.tv_2);
        TextView textViewGoalName = contentView.findViewById(R.id.tv_popup_window_goal_name);
        TextView textViewGoalPercent = contentView.findViewById(R.id.tv_popup_window_goal_percent);
        FrameLayout layoutRoot = contentView.findViewById(R.id.fl_popup_window_root);
        final View cardView = contentView.findViewById(R.id.card_popup_window);

        textViewGoalNameLabel.setText(textArray[0] + "：");
        setHtmlText(textViewGoalName, textArray[1]);
        textViewGoalPercentLabel.setText(textArray[2] + "：");
        textViewGoalPercent.setText(textArray[3]);

        // The popup is created focusable, so the back key and outside touches go to it. The empty
        // BitmapDrawable background is what older platform versions require before a PopupWindow
        // will dismiss on an outside touch.
        final PopupWindow popupWindow = new PopupWindow(contentView, cardWidth, cardHeight, true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setContentView(contentView);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        // A tap on the root FrameLayout also dismisses the popup, besides outside touches.
        layoutRoot.setOnClickListener((v)->{
            popupWindow.dismiss();
        });
        // Centres the card horizontally on x and puts its bottom at y. For example, at density 2
        // the card is 400×300 px, so a tap at (300, 500) gives offsets (100, 200) before the
        // vertical margin adjustment below.
        int offsetX = x - cardWidth / 2;
        int offsetY = y - cardHeight;
        int margin10 = DensityUtils.dpToPx(parent.getContext(),10);
        // This is the measured width, which stays 0 until the parent has been measured, so call
        // this after layout.
        int parentWidth = parent.getMeasuredWidth();
        // The horizontal offset changes only when the card overflows both edges at once. For
        // example, with a 360 px parent, a 400 px card and a 20 px margin, x = 150 gives -50 on
        // the left and 350 > 340 on the right, so offsetX becomes 20. A card that overflows only
        // one side keeps its centred offset.
        if (offsetX < margin10 && x + cardWidth / 2 > (parentWidth - margin10)) {
            if (x < parentWidth / 2) {
                offsetX = margin10;
            } else {
                offsetX = parentWidth - margin10;
            }
        }
        // If there is no room above the tap, the popup goes two margins below y with the card
        // pinned to the top. Otherwise it is raised two margins further with the card pinned to
        // the bottom, so in both cases the card sits next to the point.
        if (offsetY < margin10) {
            offsetY = y + margin10 * 2;
            // The gravity change is posted to the card's message queue so that it runs after the
            // popup content is attached. The card is set visible only inside that runnable.
            cardView.post(new Runnable() {

                @Override
                public void run() {
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) cardView.getLayoutParams();
                    params.gravity = Gravity.TOP;
                    cardView.setLayoutParams(params);
                    cardView.setVisibility(View.VISIBLE);
                }
            });
        } else {
            offsetY = offsetY - margin10 * 2;
            cardView.post(new Runnable() {

                @Override
                public void run() {
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) cardView.getLayoutParams();
                    params.gravity = Gravity.BOTTOM;
                    cardView.setLayoutParams(params);
                    cardView.setVisibility(View.VISIBLE);
                }
            });
        }

        popupWindow.showAtLocation(parent, Gravity.LEFT | Gravity.TOP, offsetX, offsetY);
    }

    /**
     * Shows a year-and-month picker. A null minDate falls back to the epoch, a null maxDate falls
     * back to February 2100, and selectDate must not be null because it is compared directly.
     */
    public static void showDateRangePickerWithMin(Context context, Date minDate, Date maxDate, Date selectDate, OnTimeSelectListener listener){
        if (minDate == null){
            minDate = new Date(0);
        }
        final Calendar max = Calendar.getInstance();
        if (maxDate != null){
            // The upper bound is the later of selectDate and maxDate, so the initial selection
            // never lies past the range. With maxDate in March and selectDate in May, the range
            // ends in May.
            if (selectDate.compareTo(maxDate) > 0){
                max.setTime(selectDate);
            }else {
                max.setTime(maxDate);
            }
        }else {
            max.set(2100, 1, 1, 0, 0, 0);
        }
        // This runs after the upper bound is fixed, so a selectDate before minDate is raised to
        // minDate and opens on the lower edge of the range.
        if (selectDate.compareTo(minDate) < 0){
            selectDate = minDate;
        }
        final Calendar min = Calendar.getInstance();
        min.setTime(minDate);
        final Calendar init = Calendar.getInstance();
        init.setTime(selectDate);
        int greenColor = context.getResources().getColor(R.color.font_green);
        int lightBlackColor = context.getResources().getColor(R.color.font_gray);
        int darkBlackColor = context.getResources().getColor(R.color.font_dark_black);
        TimePickerBuilder pvTime = new TimePickerBuilder(context, listener);
        // Only the year and month flags are on, so day, hour, minute and second columns are hidden
        // even though their labels are still passed.
        pvTime.setRangDate(min,max).setType(new boolean[]{true, true, false,false,false, false}).setCancelText("取消").setSubmitText("确定").setContentTextSize(18).setTitleSize(20).setTitleText("")
                .setSubmitColor(darkBlackColor).setCancelColor(darkBlackColor).setDividerColor(Color.parseColor("#eeeeee")).setLineSpacingMultiplier(1.5f).setOutSideCancelable(true).isCyclic(false)
                .setTextColorCenter(greenColor).setTextColorOut(lightBlackColor).setBgColor(Color.WHITE)
                .setTitleBgColor(Color.WHITE).setDate(init).setLabel("年", "月", "日", "时", "分", "秒").isCenterLabel(false).isDialog(false).build().show();
    }

    /**
     * 给view设置圆角矩形纯色背景
     * @param bgColor 背景色
     * @param r_dp 圆角半径
     */
    public static void setRoundedColorBackground(@NonNull View view, @ColorInt int bgColor, float r_dp){

        GradientDrawable drawable = new GradientDrawable();
        // The value reaches setCornerRadius without conversion, so the radius is taken in pixels,
        // whatever the parameter name says.
        drawable.setCornerRadius(r_dp);
        drawable.setColor(bgColor);
        view.setBackground(drawable);
    }

    /**
     * 设置带圆角和水波纹的背景按钮
     * @param bgColor 颜色值
     * @param r_dp 圆角半径
     * @param ripple 是否带水波纹
     */
    public static void setRippleBackground(@NonNull View view, @ColorInt final int bgColor, final float r_dp, boolean ripple){
        if (ripple){
            // There are eight entries because RoundRectShape takes an x and y radius for each of
            // the four corners, starting at top-left and going clockwise. These are also raw
            // pixels.
            final float[] outerRadii = {r_dp,r_dp,r_dp,r_dp,r_dp,r_dp,r_dp,r_dp};
            RoundRectShape roundRectShape = new RoundRectShape(outerRadii, null,null);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // ColorStateList returns the colour of the first entry whose states match. The
                // empty state array matches anything, so it has to stay last, or it would shadow
                // pressed, focused and activated.
                int[][] states = new int[][]{
                        new int[]{android.R.attr.state_pressed},
                        new int[]{android.R.attr.state_focused},
                        new int[]{android.R.attr.state_activated},
                        new int[]{}
                };

                // This list sets the ripple colour. The three listed states use bgColor, and every
                // other state uses the value DensityUtils.adjustAlpha returns for bgColor and
                // 0.15f.
                int[] colors = new int[]{
                        bgColor,
                        bgColor,
                        bgColor,
                        DensityUtils.adjustAlpha(bgColor, 0.15f)
                };

                ColorStateList colorList = new ColorStateList(states, colors);

                // The mask limits the ripple to the rounded shape, so the ripple does not spill
                // past the corners. Only its shape matters, so its paint colour is left at the
                // default.
                ShapeDrawable maskDrawable = new ShapeDrawable();
                maskDrawable.setShape(roundRectShape);
                maskDrawable.getPaint().setStyle(Paint.Style.FILL);

                ShapeDrawable colorDrawable = new ShapeDrawable();
                colorDrawable.setShape(roundRectShape);
                colorDrawable.getPaint().setColor(bgColor);
                colorDrawable.getPaint().setStyle(Paint.Style.FILL);


                // colorDrawable is the visible content, filling the shape with bgColor, and the
                // ripple is drawn over it when the view is touched.
                RippleDrawable drawable = new RippleDrawable(colorList, colorDrawable, maskDrawable);
                view.setBackground(drawable);
            }else {
                //lower version
                ShapeDrawable normalDrawable = new ShapeDrawable();
                // Before Lollipop, pressing is shown by switching between two drawables instead of
                // by a ripple.
                normalDrawable.setShape(roundRectShape);
                normalDrawable.getPaint().setColor(bgColor);
                normalDrawable.getPaint().setStyle(Paint.Style.FILL);

                ShapeDrawable pressedDrawable = new ShapeDrawable();
                pressedDrawable.setShape(roundRectShape);
                pressedDrawable.getPaint().setColor(DensityUtils.adjustAlpha(bgColor, 0.15f));
                pressedDrawable.getPaint().setStyle(Paint.Style.FILL);

                StateListDrawable stateDrawable = new StateListDrawable();
                // A StateListDrawable also picks the first matching entry. Pressed is listed
                // first, and the three entries after it all lead to normalDrawable, so any state
                // other than pressed looks normal.
                stateDrawable.addState(new int[]{android.R.attr.state_pressed}, pressedDrawable);
                stateDrawable.addState(new int[]{-android.R.attr.state_pressed}, normalDrawable);
                stateDrawable.addState(new int[]{-android.R.attr.state_focused}, normalDrawable);
                stateDrawable.addState(new int[]{}, normalDrawable);

                view.setBackground(stateDrawable);
            }
        }else {
            // Without a ripple, this builds the same single GradientDrawable that
            // setRoundedColorBackground builds.
            GradientDrawable drawable = new GradientDrawable();
            drawable.setCornerRadius(r_dp);
            drawable.setColor(bgColor);
            view.setBackground(drawable);
        }
    }

    public static int getStatusBarHeight(Context context){
        Resources resources = context.getResources();
        // Looks up the platform's own status_bar_height dimension by name. If that name is
        // missing, the id is 0 and getDimensionPixelSize throws Resources.NotFoundException.
        int resourceId = resources.getIdentifier("status_bar_height","dimen",
                "android");
        return resources.getDimensionPixelSize(resourceId);
    }

    /**
     * The title and content travel in the arguments bundle. The listener is set after show(),
     * which is fine because DialogFragment.show commits its transaction asynchronously, so it runs
     * before the dialog's views exist. Every dialog opened here uses the tag "dialog".
     */
    public static void showEditDialog(androidx.fragment.app.FragmentManager fragmentManager, String title, String content, Function1<String, Boolean> onSelectedListener) {
        EditDialogFragment editDialogFragment =  new EditDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString("title",title);
        bundle.putString("content",content);
        editDialogFragment.setArguments(bundle);
        editDialogFragment.show(fragmentManager, "dialog");
        editDialogFragment.setClickListener(onSelectedListener);
    }

    public static void showAlertDialog(androidx.fragment.app.FragmentManager fragmentManager, String title, String content, boolean canceledOnTouchOutside) {
        AlertFragment alertDialogFragment =  new AlertFragment();
        // The flag goes to setCancelable, which controls both back-key dismissal and dismissal by
        // outside touch.
        alertDialogFragment.setCancelable(canceledOnTouchOutside);
        Bundle bundle = new Bundle();
        bundle.putString("title",title);
        bundle.putString("message",content);
        alertDialogFragment.setArguments(bundle);
        alertDialogFragment.show(fragmentManager, "dialog");
    }

    /**此方法会占用onButtonClickListener的位置*/
    public static void showAlertDialogWithCallback(androidx.fragment.app.FragmentManager fragmentManager, String title, String content, boolean canceledOnTouchOutside, kotlin.jvm.functions.Function0<Unit> onButtonClickListener) {
        AlertFragment alertDialogFragment =  new AlertFragment();
        alertDialogFragment.setCancelable(canceledOnTouchOutside);
        Bundle bundle = new Bundle();
        bundle.putString("title",title);
        bundle.putString("message",content);
        alertDialogFragment.setArguments(bundle);
        alertDialogFragment.setOnButtonClickListener(onButtonClickListener);
        alertDialogFragment.show(fragmentManager, "dialog");
    }

    /**此方法会占用onButtonClickListener的位置*/
    public static void showAlertDialogWithButton(androidx.fragment.app.FragmentManager fragmentManager, String title, String content, String button,@ColorInt int buttonColor, boolean canceledOnTouchOutside, kotlin.jvm.functions.Function0<Unit> onButtonClickListener) {
        AlertFragment alertDialogFragment =  new AlertFragment();
        alertDialogFragment.setCancelable(canceledOnTouchOutside);
        Bundle bundle = new Bundle();
        bundle.putString("title",title);
        bundle.putString("message",content);
        // Compared with showAlertDialogWithCallback, this also passes the button text and its
        // colour under the keys "button" and "buttonColor".
        bundle.putString("button",button);
        bundle.putInt("buttonColor", buttonColor);
        alertDialogFragment.setOnButtonClickListener(onButtonClickListener);
        alertDialogFragment.setArguments(bundle);
        alertDialogFragment.show(fragmentManager, "dialog");
    }

    /**
     * Both callbacks are required. The colours go in as ints under "confirmColor" and
     * "cancelColor", next to the five strings, and MyDialogFragment reads them from its arguments.
     */
    public static void showConfirmDialog(androidx.fragment.app.FragmentManager fragmentManager, String title, String message, String subMessage, String confirm, @ColorInt int confirmColor, String cancel, @ColorInt int cancelColor, @NonNull kotlin.jvm.functions.Function0<Unit> onConfirmClickListener, @NonNull kotlin.jvm.functions.Function0<Unit> onCancelClickListener) {
        MyDialogFragment myDialogFragment =  new MyDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString("title",title);
        bundle.putString("message",message);
        bundle.putString("subMessage",subMessage);
        bundle.putString("confirm", confirm);
        bundle.putString("cancel", cancel);
        bundle.putInt("confirmColor", confirmColor);
        bundle.putInt("cancelColor", cancelColor);
        myDialogFragment.setOnConfirmClickListener(onConfirmClickListener);
        myDialogFragment.setOnCancelClickListener(onCancelClickListener);
        myDialogFragment.setArguments(bundle);
        myDialogFragment.show(fragmentManager, "dialog");
    }

    /**
     * Same as showConfirmDialog except that the two colour keys are left out of the bundle, so
     * MyDialogFragment picks the colours itself.
     */
    public static void showConfirmDialogDefaultColors(androidx.fragment.app.FragmentManager fragmentManager, String title, String message, String subMessage, String confirm, String cancel, @NonNull kotlin.jvm.functions.Function0<Unit> onConfirmClickListener, @NonNull kotlin.jvm.functions.Function0<Unit> onCancelClickListener) {
        MyDialogFragment myDialogFragment =  new MyDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString("title",title);
        bundle.putString("message",message);
        bundle.putString("subMessage",subMessage);
        bundle.putString("confirm", confirm);
        bundle.putString("cancel", cancel);
        myDialogFragment.setOnConfirmClickListener(onConfirmClickListener);
        myDialogFragment.setOnCancelClickListener(onCancelClickListener);
        myDialogFragment.setArguments(bundle);
        myDialogFragment.show(fragmentManager, "dialog");
    }

    public static void showSingleChoiceDialog(androidx.fragment.app.FragmentManager fragmentManager, String title, int defaultSelectItem, @NonNull ArrayList<String> list, Function1<Integer, Unit> onSelectedListener) {
        ListDialogFragment listDialogFragment =  new ListDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString("title",title);
        // The default choice is passed as its text, not its index. defaultSelectItem must be
        // within the list, or list.get throws IndexOutOfBoundsException, and duplicate entries
        // cannot be told apart by text.
        bundle.putString("select",list.get(defaultSelectItem));
        bundle.putStringArrayList("list",list);
        listDialogFragment.setArguments(bundle);
        listDialogFragment.setOnSelectedListener(onSelectedListener);
        listDialogFragment.show(fragmentManager, "dialog");
    }

    /**
     * The dialog is added through BaseActivity.showFragment into the fl_root container, not
     * through a FragmentManager. A null activity builds the fragment but never shows it.
     */
    public static void showBottomButtonList(BaseActivity activity, ArrayList<String> list, String button, Function1<String, Unit> onSelectedListener) {
        Bundle bundle = new Bundle();
        bundle.putStringArrayList("list",list);
        bundle.putString("button",button);
        BottomButtonListDialogFragment dialog = new BottomButtonListDialogFragment();
        dialog.setArguments(bundle);
        dialog.setOnSelectedListener(onSelectedListener);
        if (activity != null){
            activity.showFragment(dialog,R.id.fl_root);
        }
    }

    /**
     * Shows into the host's fl_fragment_content container. If the fragment is detached, so
     * getActivity() returns null, or its host is not a BaseActivity, the instanceof test fails and
     * nothing is shown.
     */
    public static void showBottomButtonListFromFragment(BaseFragment fragment, ArrayList<String> list, String button, Function1<String, Unit> onSelectedListener) {
        Bundle bundle = new Bundle();
        bundle.putStringArrayList("list",list);
        bundle.putString("button",button);
        BottomButtonListDialogFragment dialog = new BottomButtonListDialogFragment();
        dialog.setArguments(bundle);
        dialog.setOnSelectedListener(onSelectedListener);
        FragmentActivity activity = fragment.getActivity();
        if (activity instanceof BaseActivity){
            ((BaseActivity)activity).showFragment(dialog,R.id.fl_fragment_content);
        }
    }

    /**
     * A plain bottom list with no button and no arrow flag in its arguments. showPhotoSourceChoice
     * uses it for the camera or album choice.
     */
    public static void showBottomList(BaseActivity activity, ArrayList<String> list, Function1<String, Unit> onSelectedListener) {
        Bundle bundle = new Bundle();
        bundle.putStringArrayList("list",list);
        BottomListDialogFragment dialog = new BottomListDialogFragment();
        dialog.setArguments(bundle);
        dialog.setOnSelectedListener(onSelectedListener);
        if (activity != null){
            activity.showFragment(dialog,R.id.fl_root);
        }
    }

    /**
     * Adds the "button" and "showArrow" keys to the same BottomListDialogFragment that
     * showBottomList uses.
     */
    public static void showBottomListWithArrow(BaseActivity activity, ArrayList<String> list, String button, boolean showArrow, Function1<String, Unit> onSelectedListener) {
        Bundle bundle = new Bundle();
        bundle.putStringArrayList("list",list);
        bundle.putString("button",button);
        bundle.putBoolean("showArrow", showArrow);
        BottomListDialogFragment dialog = new BottomListDialogFragment();
        dialog.setArguments(bundle);
        dialog.setOnSelectedListener(onSelectedListener);
        if (activity != null){
            activity.showFragment(dialog,R.id.fl_root);
        }
    }

    /**
     * The fragment variant of showBottomListWithArrow, with the same container and host rules as
     * showBottomButtonListFromFragment.
     */
    public static void showBottomListWithArrowFromFragment(BaseFragment fragment, ArrayList<String> list, String button, boolean showArrow, Function1<String, Unit> onSelectedListener) {
        Bundle bundle = new Bundle();
        bundle.putStringArrayList("list",list);
        bundle.putString("button",button);
        bundle.putBoolean("showArrow", showArrow);
        BottomListDialogFragment dialog = new BottomListDialogFragment();
        dialog.setArguments(bundle);
        dialog.setOnSelectedListener(onSelectedListener);
        FragmentActivity activity = fragment.getActivity();
        if (activity instanceof BaseActivity){
            ((BaseActivity)activity).showFragment(dialog,R.id.fl_fragment_content);
        }
    }

    /**从相册选择单张图片并裁剪*/
    public static void openCropImagePicker(BaseActivity activity) {

        // Like openImageGallery, but with preview and cropping turned on. The crop frame can be
        // dragged, rotated and scaled, and starts at a 1:1 ratio. The result arrives under
        // CHOOSE_REQUEST, like the other picker paths.
        PictureSelector.create(activity)
                .openGallery(PictureMimeType.ofImage())
                .loadImageEngine(GlideImageEngine.INSTANCE)
                .maxSelectNum(1)// 最大图片选择数量
                .minSelectNum(1)
                .imageSpanCount(4)// 每行显示个数
                .selectionMode(1)// 单选
                .previewImage(true)// 是否可预览图片
                .isCamera(false)// 是否显示拍照按钮
                .isZoomAnim(true)// 图片列表点击 缩放效果
                .setOutputCameraPath("/AWayXueXi/CameraImage/")// 自定义拍照保存路径
                .enableCrop(true)// 是否裁剪
                .compress(true)// 是否压缩
                .withAspectRatio(1, 1)// 设置裁剪比例
                .hideBottomControls(true)// 隐藏uCrop工具栏
                .isGif(false)// 是否显示gif图片
                .freeStyleCropEnabled(true)// 裁剪框是否可拖拽
                .circleDimmedLayer(false)// 是否圆形裁剪
                .showCropFrame(true)// 是否显示裁剪矩形边框
                .showCropGrid(true)// 是否显示裁剪矩形网格
                .openClickSound(false)// 是否开启点击声音
                .previewEggs(false)// 预览图片时是否增强左右滑动体验
                .minimumCompressSize(512)// 小于512kb的图片不压缩
                .synOrAsy(true)// 同步压缩
                .rotateEnabled(true) // 裁剪是否可旋转图片
                .scaleEnabled(true)// 裁剪是否可放大缩小图片
                .isDragFrame(true)// 是否可拖动裁剪框(固定)
                .forResult(PictureConfig.CHOOSE_REQUEST);//结果回调onActivityResult code
    }

    /**
     * Scrolls by an estimated pixel distance instead of by item, assuming every row has the same
     * height as the first two visible children.
     */
    public static void scrollListToPosition(ListView view, int position) {
        // 第一个可见的位置
        int firstItem = view.getFirstVisiblePosition();
        // 最后一个可见的位置
        int lastItem = view.getLastVisiblePosition();

        // Returns when first and last are equal, meaning a single visible row, because the
        // estimate below reads children 0 and 1.
        if(lastItem == firstItem){
            return;
        }

        // Because of short-circuit evaluation, the child-position test on the right runs only when
        // every item already fits on screen.
        if ( (lastItem-firstItem+1) < view.getCount() || view.getChildAt(lastItem).getTop() < (view.getHeight() * (lastItem-firstItem+1)) / view.getCount()) {
            // 按相邻子项的间距估算滚到目标位置的距离
            int y = (view.getChildAt(1).getTop() - view.getChildAt(0).getTop()) * (position-firstItem-1)  + view.getChildAt(1).getTop();
            view.smoothScrollBy(y, 300);
        }
    }

    public static void scrollRecyclerToPosition(RecyclerView view, int position) {
        RecyclerView.LayoutManager layoutManager = view.getLayoutManager();
        // A GridLayoutManager extends LinearLayoutManager and so also passes this check. Any other
        // layout manager, or none at all, is left unscrolled.
        if (layoutManager == null || !(layoutManager instanceof LinearLayoutManager)){
            return;
        }
        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
        if (linearLayoutManager.getOrientation() != LinearLayoutManager.VERTICAL){
            return;
        }
        // 第一个可见的位置
        int firstItem = linearLayoutManager.findFirstVisibleItemPosition();
        // 最后一个可见的位置
        int lastItem = linearLayoutManager.findLastVisibleItemPosition();

        if(lastItem == firstItem){
            return;
        }

        // Assumes the adapter is set, because getAdapter() is used without a null check.
        if ( (lastItem-firstItem+1) < view.getAdapter().getItemCount() || view.getChildAt(lastItem).getTop() < (view.getHeight() * (lastItem-firstItem+1)) / view.getAdapter().getItemCount()) {
            // 按相邻子项的间距估算滚到目标位置的距离
            int y = (view.getChildAt(1).getTop() - view.getChildAt(0).getTop()) * (position-firstItem-1)  + view.getChildAt(1).getTop();
            view.smoothScrollBy(0,y);
        }
    }

    /**
     * A synchronous counterpart of setHtmlText. It parses on the calling thread and returns the
     * Spanned result. For a null view or empty text it returns null, so callers need to handle a
     * null result.
     */
    public static Spanned toSpannedHtml(final TextView textView, @NonNull final String text){

        if (textView == null){
            return null;
        }
        if (TextUtils.isEmpty(text)){
            return null;
        }
        return Html.fromHtml(text, new HtmlImageGetter(textView), null);
    }

    public static void showToast(Context context, String content){

        Long lastToastTime = lastToastTimes.get(content);
        Long currentTime = System.currentTimeMillis();
        // The same text is dropped if it was last shown less than 3000 ms ago. For example, shown
        // at 0 ms, it is ignored at 2500 ms but shown again at 3000 ms, because 3000 < 3000 is
        // false. Different texts never block each other.
        if (lastToastTime != null && currentTime - lastToastTime < 3 * 1000){
            return;
        }
        // The time is recorded before the toast is built and only when the toast will be shown, so
        // suppressed calls do not push the window forward.
        lastToastTimes.put(content,currentTime);

        Drawable drawable = context.getResources().getDrawable(R.drawable.shape_bg_alert);
        TextView textView = new TextView(context);
        textView.setBackground(drawable);
        textView.setTextColor(Color.WHITE);
        textView.setMinWidth(DensityUtils.dpToPx(context, 105f));
        int horizontalPadding = DensityUtils.dpToPx(context, 20f);
        // The 20 dp value is both the side padding and the minimum height of the toast label.
        textView.setMinHeight(horizontalPadding);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,12f);
        textView.setPadding(horizontalPadding,0, horizontalPadding, 0);
        textView.setGravity(Gravity.CENTER);
        textView.setText(content);
        Toast toast = new Toast(context);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setView(textView);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Clicking a row first dismisses the popup and then passes the row position to
     * onItemClickListener, so the callback runs with the popup already closed.
     */
    public static void showPopupList(Context context, View v, @NonNull ArrayList<Pair<Integer, String>> list, Function1<Integer, Unit> onItemClickListener) {
        PopupWindow popupWindow = new PopupWindow(context);
        View popupView = LayoutInflater.from(context).inflate(R.layout.layout_popup_window_list, null);
        RecyclerView rvList = popupView.findViewById(R.id.rv_popup_list);
        rvList.setBackgroundColor(Color.WHITE);
        rvList.setLayoutManager(new LinearLayoutManager(context));
        PopupWindowAdapter adapter = new PopupWindowAdapter();
        adapter.setData(list);
        adapter.setOnItemClickListener((position)->{
            popupWindow.dismiss();
            onItemClickListener.invoke(position);
            return null;
        });
        rvList.setAdapter(adapter);
        popupWindow.setWidth(DensityUtils.dpToPx(context, 188f));
        // The height grows with the number of entries, at 40 dp per row plus 10 dp. Three entries
        // give 130 dp, and an empty list gives 10 dp.
        popupWindow.setHeight(DensityUtils.dpToPx(context,list.size() * 40f + 10f));
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setElevation(DensityUtils.dpToPxFloat(context, 3f));
        // A transparent background is set so that the focusable popup dismisses on outside touches
        // without drawing a frame around the list.
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setContentView(popupView);

        popupWindow.showAsDropDown(v,0,0,5);
    }

    /**
     * Works like showGoalPopup but with a 140 dp wide card. It needs two entries: the chapter name
     * as HTML and the percent text. The vertical gap from the tap is three margins instead of two.
     */
    public static void showChapterPopup(ViewGroup parent, int x, int y, String[] textArray) {
        View contentView = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_popup_window_chapter, parent, false);

        int cardWidth = DensityUtils.dpToPx(parent.getContext(), 140f);
        int cardHeight = DensityUtils.dpToPx(parent.getContext(), 150f);

        TextView tvNameArgument = contentView.findViewById(R.id.tv_popup_window_chapter_name);
        TextView tvPercent = contentView.findViewById(R.id.tv_popup_window_chapter_percent);
        FrameLayout layoutRoot = contentView.findViewById(R.id.fl_popup_window_chapter_root);
        final View cardView = contentView.findViewById(R.id.card_popup_window);

        setHtmlText(tvNameArgument, textArray[0]);
        tvPercent.setText(textArray[1]);

        final PopupWindow popupWindow = new PopupWindow(contentView, cardWidth, cardHeight, true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setContentView(contentView);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        layoutRoot.setOnClickListener((v)->{
            popupWindow.dismiss();
        });
        int offsetX = x - cardWidth / 2;
        int offsetY = y - cardHeight;
        int margin10 = DensityUtils.dpToPx(parent.getContext(),10);
        int parentWidth = parent.getMeasuredWidth();
        if (offsetX < margin10 && x + cardWidth / 2 > (parentWidth - margin10)) {
            if (x < parentWidth / 2) {
                offsetX = margin10;
            } else {
                offsetX = parentWidth - margin10;
            }
        }
        if (offsetY < margin10) {
            // Placed three margins (30 dp) below the tap, with the card pinned to the top, when
            // there is no room above.
            offsetY = y + margin10 * 3;
            cardView.post(()->{
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) cardView.getLayoutParams();
                params.gravity = Gravity.TOP;
                cardView.setLayoutParams(params);
                cardView.setVisibility(View.VISIBLE);
            });
        } else {
            offsetY = offsetY - margin10 * 3;
            cardView.post(()->{
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) cardView.getLayoutParams();
                params.gravity = Gravity.BOTTOM;
                cardView.setLayoutParams(params);
                cardView.setVisibility(View.VISIBLE);
            });
        }
        popupWindow.showAtLocation(parent, Gravity.LEFT | Gravity.TOP, offsetX, offsetY);
    }

    /**
     * Concatenates the entries into one styled string. An entry whose text is null or empty is
     * skipped, and no arguments give an empty builder.
     */
    public static CharSequence buildStyledText(Text... collectionArray) {

        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
        for (Text text : collectionArray) {
            if (TextUtils.isEmpty(text.getText())) {
                continue;
            }
            SpannableString ssClassName = new SpannableString(text.getText());
            // The true flag makes the size count in dip. INCLUSIVE_EXCLUSIVE means text inserted
            // at a segment's start takes its style, while text inserted at its end does not.
            ssClassName.setSpan(new AbsoluteSizeSpan(text.getTextSizeInDp(),true), 0,ssClassName.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            ssClassName.setSpan(new ForegroundColorSpan(text.getTextColor()), 0,ssClassName.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            spannableStringBuilder.append(ssClassName);
        }
        return spannableStringBuilder;
    }


    /**
     * 将秒数转化成时分秒格式的字符串
     * @param ms 秒数
     */
    public static String formatDuration(long ms) {
        // The argument is seconds, and times 1000 becomes milliseconds since the epoch. Under one
        // hour the result is mm:ss, so 125 gives "02:05". A negative value also takes this branch:
        // -5 gives "59:55".
        if (ms < 3600) {
            SimpleDateFormat format = new SimpleDateFormat("mm:ss");
            // Formatting in GMT makes an epoch-based Date read as elapsed time. In a +05:30 zone
            // the minutes would otherwise be shifted by 30.
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            return format.format(new Date(ms * 1000));
        }
        SimpleDateFormat format = new SimpleDateFormat(":mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        // The hours come from integer division, not from the pattern, so they are not padded and
        // are not capped at 24. For example, 3725 gives "1:02:05" and 90000 gives "25:00:00".
        return ms / 3600 + format.format(new Date(ms * 1000));
    }
}
