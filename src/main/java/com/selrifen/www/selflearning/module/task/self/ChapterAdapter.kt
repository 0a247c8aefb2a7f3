/*
 * Binds a flat list of Chapter items as three row kinds (book title, chapter and sub-chapter),
 * choosing each layout by the item's view type. Title and sub-chapter rows show either a count of
 * targets still to master or a mastery percentage, depending on newTaskType. Chapter rows expand
 * or collapse their children when tapped. The shared handler defers that change until after the
 * click returns. Each chapter and sub-chapter row gets a bordered background whose corners and
 * edges depend on whether the next row belongs to the same group, so a group reads as one card.
 */
package com.selrifen.www.selflearning.module.task.self

import android.graphics.Color
import android.os.Handler
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.selrifen.www.selflearning.R
import com.selrifen.www.selflearning.data.bean.Chapter
import com.selrifen.www.selflearning.util.DensityUtils
import com.selrifen.www.selflearning.util.UiHelper
import com.selrifen.www.selflearning.util.percentage
import com.selrifen.www.selflearning.widget.GradientBorderDrawable

class ChapterAdapter(data: MutableList<Chapter>?): BaseMultiItemQuickAdapter<Chapter, BaseViewHolder>(data) {
    /**
     * Set by the caller before binding; 1 shows remaining targets, other values show mastery
     * percentage.
     */
    var newTaskType = 0
    /**
     * Each Chapter's item type must equal one of these for its row to find a layout.
     */
    val TYPE_TITLE = 0
    val TYPE_CHAPTER = 1
    val TYPE_SUB_CHAPTER = 2

    init {
        addItemType(TYPE_TITLE, R.layout.item_self_learn_chapter_title)
        addItemType(TYPE_CHAPTER, R.layout.item_self_learn_chapter_1)
        addItemType(TYPE_SUB_CHAPTER, R.layout.item_self_learn_chapter_2)
    }

    override fun convert(holder: BaseViewHolder?, item: Chapter?) {
        holder?.apply {
            when (itemViewType){
                TYPE_TITLE -> {
                    getView<TextView>(R.id.tv_book_name).text = item?.textBookName
                    when (newTaskType){
                        1 -> {
                            // Missing counts count as 0, so objTotal 10 and zw 3 give "7个目标待掌握".
                            getView<TextView>(R.id.tv_book_rate).text = "${(item?.objTotal?:0) - (item?.zw?:0)}个目标待掌握"
                        }
                        else -> {
                            // run yields the formatted score or "0%", and the outer fallback
                            // covers a null item, so a null item prints 掌握情况0%.
                            getView<TextView>(R.id.tv_book_rate).text = "掌握情况${item?.run { item.score.percentage(1)?:"0%" }?:"0%"}"
                        }
                    }
                }

                TYPE_CHAPTER -> {
                    getView<TextView>(R.id.tv_item_self_learn_chapter_name).text = item?.textBookName

                    val arrowIV = getView<ImageView>(R.id.iv_item_self_learn_chapter_arrow)
                    val imageView = getView<ImageView>(R.id.iv_item_self_learn_image)
                    //设置展开&收起
                    getView<View>(R.id.layout_item_self_learn_chapter).setOnClickListener {
                        // The index is looked up when the tap happens, so it reflects rows
                        // inserted or removed since binding; posting keeps the expand or collapse
                        // out of the click callback.
                        if (item?.isExpanded == true) {
                            handler.post { collapse(data.indexOf(item)) }
                        } else {
                            handler.post { expand(data.indexOf(item)) }
                        }
                    }
                    if (item?.isExpanded == true){
                        arrowIV.rotation = 180f
                    }else{
                        arrowIV.rotation = 0f
                    }

                    //添加背景(边框)
                    val v: View = getView(R.id.layout_item_self_learn_chapter)
                    val gradientBorderDrawable = GradientBorderDrawable().apply {
                        solidColor = Color.WHITE
                        strokeWidth = DensityUtils.dpToPxFloat(v.context, 5f)
                        startColor = Color.parseColor("#35DDDDDD")
                        endColor = Color.parseColor("#00DDDDDD")
                        // The next row is a child when its parentCode equals this chapter's
                        // textBookCode; then the last two corners are square and the fourth edge
                        // is not drawn, letting the card continue into the child row.
                        if (adapterPosition + 1 < itemCount&& item?.textBookCode == (data[adapterPosition + 1] as Chapter).parentCode) {
                            cornerRadii[0] = DensityUtils.dpToPxRadius(v.context, 6f)
                            cornerRadii[1] = DensityUtils.dpToPxRadius(v.context, 6f)
                            cornerRadii[2] = DensityUtils.dpToPxRadius(v.context, 0f)
                            cornerRadii[3] = DensityUtils.dpToPxRadius(v.context, 0f)
                            edgeEnabled[0] = true
                            edgeEnabled[1] = true
                            edgeEnabled[2] = true
                            edgeEnabled[3] = false
                        } else {
                            cornerRadii[0] = DensityUtils.dpToPxRadius(v.context, 6f)
                            cornerRadii[1] = DensityUtils.dpToPxRadius(v.context, 6f)
                            cornerRadii[2] = DensityUtils.dpToPxRadius(v.context, 6f)
                            cornerRadii[3] = DensityUtils.dpToPxRadius(v.context, 6f)
                            edgeEnabled[0] = true
                            edgeEnabled[1] = true
                            edgeEnabled[2] = true
                            edgeEnabled[3] = true
                        }
                    }
                    v.background = gradientBorderDrawable
                    // Restores the item's saved expansion state at its current position, with both
                    // animation and change notification off.
                    if (item?.isExpanded == true) {
                        expand(adapterPosition,false,false)
                    } else {
                        collapse(adapterPosition,false,false)
                    }
                }

                TYPE_SUB_CHAPTER -> {
                    getView<TextView>(R.id.tv_sub_chapter_name).text = item?.textBookName
                    when (newTaskType){
                        1 -> {
                            // Same count as the title row, e.g. objTotal 4 and a null zw give
                            // "4个目标待掌握".
                            getView<TextView>(R.id.tv_sub_chapter_rate).text = "${(item?.objTotal?:0) - (item?.zw?:0)}个目标待掌握"
                        }
                        // Unlike the title row, values other than 0, 1 and 2 set no text here.
                        0, 2 -> {
                            getView<TextView>(R.id.tv_sub_chapter_rate).text = "掌握情况${item?.run { item.score.percentage(1)?:"0%" }?:"0%"}"
                        }
                    }


                    val textView = getView<TextView>(R.id.tv_sub_chapter_button)
                    // Gives the button a ripple background with a 12.5dp corner radius.
                    UiHelper.setRippleBackground(
                        textView,
                        Color.parseColor("#FFE0F4EC"),
                        DensityUtils.dpToPxFloat(textView.context, 12.5f),
                        true)
                    // The listener keeps this row's chapter, and setOnItemClick receives the
                    // chapter's position at the time of the click.
                    textView.setOnClickListener(ItemClickListener(textView, adapterPosition, this@ChapterAdapter, item))
                    //添加背景(边框)
                    val v: View = getView(R.id.layout_item_self_learn_sub_chapter)
                    val gradientBorderDrawable = GradientBorderDrawable().apply {
                        solidColor = Color.WHITE
                        strokeWidth = DensityUtils.dpToPxFloat(v.context, 5f)
                        startColor = Color.parseColor("#35DDDDDD")
                        endColor = Color.parseColor("#00DDDDDD")
                        // A following sibling (same parentCode) keeps every corner square and the
                        // fourth edge open; only the group's last sub-chapter rounds its last two
                        // corners and closes that edge.
                        if (adapterPosition + 1 < itemCount && item?.parentCode == (data[adapterPosition + 1] as Chapter).parentCode) {
                            cornerRadii[0] = DensityUtils.dpToPxRadius(v.context, 0f)
                            cornerRadii[1] = DensityUtils.dpToPxRadius(v.context, 0f)
                            cornerRadii[2] = DensityUtils.dpToPxRadius(v.context, 0f)
                            cornerRadii[3] = DensityUtils.dpToPxRadius(v.context, 0f)
                            edgeEnabled[0] = true
                            edgeEnabled[1] = false
                            edgeEnabled[2] = true
                            edgeEnabled[3] = false
                        } else {
                            cornerRadii[0] = DensityUtils.dpToPxRadius(v.context, 0f)
                            cornerRadii[1] = DensityUtils.dpToPxRadius(v.context, 0f)
                            cornerRadii[2] = DensityUtils.dpToPxRadius(v.context, 6f)
                            cornerRadii[3] = DensityUtils.dpToPxRadius(v.context, 6f)
                            edgeEnabled[0] = true
                            edgeEnabled[1] = false
                            edgeEnabled[2] = true
                            edgeEnabled[3] = true
                        }
                    }
                    v.background = gradientBorderDrawable
                }
            }
        }
    }

    // Forwards the button click with the chapter's current position; the position captured at
    // bind time goes stale once a group above expands or collapses.
    private class ItemClickListener constructor(val view: TextView, val position: Int, val adapter:ChapterAdapter, val chapter: Chapter?) : View.OnClickListener {

        /**
         * The index comes from the adapter's current data, not from the stored position, and is -1
         * if the chapter is no longer in the list.
         */
        override fun onClick(v: View) {
            adapter.setOnItemClick(view,adapter.data.indexOf(chapter))
        }

    }

    /**
     * Created with the looper of the thread that builds the adapter, so posted expand and collapse
     * calls run there after the current click finishes.
     */
    val handler=Handler()

}
