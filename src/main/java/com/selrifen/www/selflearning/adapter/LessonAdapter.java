/*
 * Binds a flat list of Lesson items of two kinds, each item's type choosing one of two registered
 * layouts. Title rows show a name, a divider that is visible only at the top of the list, and an
 * arrow that reflects the expanded state. Lesson rows show a name, a progress bar filled with the
 * rounded score, and a left indent derived from the length of the textbook code.
 */
package com.selrifen.www.selflearning.adapter;

import android.view.View;

import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.selrifen.www.selflearning.R;
import com.selrifen.www.selflearning.data.bean.Lesson;
import com.selrifen.www.selflearning.util.DensityUtils;
import com.selrifen.www.selflearning.view.ProgressView;

import java.util.List;

public class LessonAdapter extends BaseMultiItemQuickAdapter<Lesson, BaseViewHolder> {

    public static final int TYPE_TITLE = 0;
    public static final int TYPE_LESSON = 1;

    public LessonAdapter(List<Lesson> data) {
        super(data);
        addItemType(TYPE_TITLE, R.layout.item_lesson_0);
        addItemType(TYPE_LESSON, R.layout.item_lesson_1);
    }

    @Override
    protected void convert(BaseViewHolder holder, Lesson item) {
        int itemViewType = holder.getItemViewType();
        if (itemViewType == TYPE_LESSON) {
            holder.setText(R.id.tv_lesson_1_name, item.getTextBookName());
            ProgressView progressView = holder.getView(R.id.progressView_lesson_1);
            progressView.setMax(100);
            // Adding 0.5 before the int cast rounds non-negative scores half up on the 0 to 100
            // scale; 72.5 becomes 73 and 72.4 becomes 72.
            progressView.setProgress((int) (item.getScore() + 0.5));
            // Every 6 characters beyond a 12-character base count as one nesting level, indented
            // 10dp per level; a 24-character code gives (24 - 12) / 6 = 2 levels and 20dp, and a
            // 20-character code gives 1 level after integer division.
            long levelCount = (item.getTextBookCode().length() - 12) / 6;
            holder.getView(R.id.ll_lesson_1).setPadding(DensityUtils.dpToPx(mContext, 10 * levelCount), 0, 0, 0);
        }
        if (itemViewType == TYPE_TITLE) {
            // Visibility is set in both branches because holders are recycled and may carry the
            // other state from an earlier bind.
            if (holder.getAdapterPosition() == 0) {
                holder.getView(R.id.view_lesson_0_divider).setVisibility(View.VISIBLE);
            } else {
                holder.getView(R.id.view_lesson_0_divider).setVisibility(View.GONE);
            }
            holder.setText(R.id.tv_lesson_0_name, item.getTextBookName());
            // The arrow is flipped 180 degrees around the X axis when collapsed and left unrotated
            // when expanded.
            if (item.isExpanded()) {
                holder.getView(R.id.iv_lesson_0_arrow).setRotationX(0);
            } else {
                holder.getView(R.id.iv_lesson_0_arrow).setRotationX(180);
            }
        }
    }
}
