/*
 * Base adapter for a looping banner. When there is more than one real item, it stores a copy of
 * the last item at the front and a copy of the first at the end, so the pages at both ends
 * duplicate real pages. Binding maps each stored index to its real index with
 * ViewUtils.toRealPosition and passes the data, real position and real count to the subclass's
 * bindViewHolder; holder creation goes to createHolder.
 */
package com.youth.banner.adapter;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.youth.banner.listener.BannerListener;
import com.youth.banner.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * <pre>
 *   desc   : banner adapter
 * </pre>
 */
public abstract class BannerAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> implements ViewHolderFactory<T, VH> {
    /**
     * Padded list: for real items A, B, C it holds [C, A, B, C, A]; for zero or one item it
     * matches the input.
     */
    protected List<T> items = new ArrayList<>();
    private BannerListener itemClickListener;

    public BannerAdapter(List<T> list) {
        setData(list);
    }

    public void setData(List<T> data) {
        this.items.clear();
        // A null list is treated as empty and gives zero items.
        this.items.addAll(data == null ? new ArrayList<T>() : data);
        int realCount = data == null ? 0 : data.size();
        //如果是多张图的循环模式
        if (realCount > 1) {
            //添加无限轮播必须的两个头/尾条目
            //头条目：复制的最后一条数据
            this.items.add(0, data.get(realCount - 1));
            //尾条目：复制的第一条数据
            this.items.add(data.get(0));
        }
        notifyDataSetChanged();
    }

    //当前真实banner个数,多页面情况下：真实count = 条目总数 - 2
    public int getRealItemCount() {
        int count = items.size();
        // More than one stored entry only happens when padding was added, since n > 1 real items
        // give n + 2 entries; one real item gives a count of 1 and is returned unchanged.
        return count > 1 ? count - 2 : count;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public final void onBindViewHolder(@NonNull VH holder, int position) {
        int realCount = getRealItemCount();//真实banner个数
        // For example, with 3 real items, stored index 0 maps to real index 2 and index 4 maps to
        // 0.
        int realPosition = ViewUtils.toRealPosition(position, realCount);
        T data = items.get(position);
        bindViewHolder(holder, data, realPosition, realCount);
        if (itemClickListener != null) {
            //点击事件
            // The listener may be cleared after binding: it is read again at the click.
            holder.itemView.setOnClickListener(v -> {
                // items.get(position) uses the padded index, so clicking the head copy passes the
                // same object as the real last page, along with its real position.
                if (itemClickListener != null) itemClickListener.onItemClick(items.get(position), realPosition);
            });
        }
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }


    public T getItem(int position) {
        return items.get(position);
    }

    public void setOnItemClickListener(BannerListener listener) {
        this.itemClickListener = listener;
    }
}
