/*
 * Extends RecyclerView.Adapter directly where the library's class extends BaseQuickAdapter, so
 * there are no header, footer, empty or load-more rows, adapter positions are data indexes, and
 * the click listener is a nested interface here rather than BaseQuickAdapter.OnItemClickListener.
 */
package com.chad.library.adapter.base;

import android.content.Context;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.entity.IExpandable;
import com.chad.library.adapter.base.entity.MultiItemEntity;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for BaseRecyclerViewAdapterHelper 2.9's BaseMultiItemQuickAdapter: one layout per item
 * type (addItemType), rows bound by convert, item clicks, and a tree of IExpandable items shown
 * flat: expanding an item inserts its children (and the children of those children that are
 * expanded) right below it, collapsing removes every descendant shown below it.
 */
public abstract class BaseMultiItemQuickAdapter<T extends MultiItemEntity, K extends BaseViewHolder>
        extends RecyclerView.Adapter<K> {

    public interface OnItemClickListener {
        void onItemClick(BaseMultiItemQuickAdapter adapter, View view, int position);
    }

    protected List<T> mData;
    protected Context mContext;
    private RecyclerView mRecyclerView;
    private final SparseIntArray layouts = new SparseIntArray();
    private OnItemClickListener onItemClickListener;

    public BaseMultiItemQuickAdapter(List<T> data) {
        mData = data == null ? new ArrayList<T>() : data;
    }

    protected abstract void convert(K helper, T item);

    protected void addItemType(int type, int layoutResId) {
        layouts.put(type, layoutResId);
    }

    @NonNull
    public List<T> getData() {
        return mData;
    }

    /** Shows the given list (kept, not copied); null shows nothing. */
    public void setNewData(List<T> data) {
        mData = data == null ? new ArrayList<T>() : data;
        notifyDataSetChanged();
    }

    public RecyclerView getRecyclerView() {
        return mRecyclerView;
    }

    /**
     * A second call just sets the adapter again; the library throws a RuntimeException when a
     * RecyclerView is already bound.
     */
    public void bindToRecyclerView(RecyclerView recyclerView) {
        recyclerView.setAdapter(this);
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        mRecyclerView = recyclerView;
        mContext = recyclerView.getContext();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    /** Reports a click on the row at position to the item click listener, if one is set. */
    public void setOnItemClick(View v, int position) {
        if (onItemClickListener != null) {
            onItemClickListener.onItemClick(this, v, position);
        }
    }

    @Override
    public int getItemCount() {
        // Counts data rows only; the library also counts header, footer, load-more and empty
        // views.
        return mData.size();
    }

    @Override
    public int getItemViewType(int position) {
        return mData.get(position).getItemType();
    }

    @NonNull
    @Override
    @SuppressWarnings("unchecked")
    public K onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        mContext = parent.getContext();
        int layout = layouts.get(viewType, 0);
        if (layout == 0) {
            throw new IllegalStateException("no layout added for item type " + viewType);
        }
        final K holder = (K) new BaseViewHolder(LayoutInflater.from(mContext).inflate(layout, parent, false));
        holder.itemView.setOnClickListener(v -> {
            int position = holder.getAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {
                setOnItemClick(v, position);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull K holder, int position) {
        convert(holder, mData.get(position));
    }

    public int expand(int position) {
        return expand(position, true, true);
    }

    public int expand(int position, boolean animate) {
        return expand(position, animate, true);
    }

    /**
     * Expands the item at position. Returns how many rows were inserted below it (0 if it was
     * already expanded, has no children or is not expandable).
     */
    public int expand(int position, boolean animate, boolean shouldNotify) {
        IExpandable<?> item = expandableAt(position);
        if (item == null) {
            return 0;
        }
        List<T> rows = new ArrayList<>();
        if (!item.isExpanded()) {
            addShownDescendants(item, rows);
            mData.addAll(position + 1, rows);
        }
        item.setExpanded(true);
        if (shouldNotify) {
            if (animate) {
                notifyItemChanged(position);
                notifyItemRangeInserted(position + 1, rows.size());
            } else {
                notifyDataSetChanged();
            }
        }
        return rows.size();
    }

    public int collapse(int position) {
        return collapse(position, true, true);
    }

    /**
     * Collapses the item at position, removing all of its descendants that are shown below it.
     * Returns how many rows were removed.
     */
    public int collapse(int position, boolean animate, boolean shouldNotify) {
        IExpandable<?> item = expandableAt(position);
        if (item == null) {
            return 0;
        }
        Map<Object, Boolean> descendants = new IdentityHashMap<>();
        addAllDescendants(item, descendants);
        int count = 0;
        while (position + 1 + count < mData.size() && descendants.containsKey(mData.get(position + 1 + count))) {
            count++;
        }
        mData.subList(position + 1, position + 1 + count).clear();
        item.setExpanded(false);
        if (shouldNotify) {
            if (animate) {
                notifyItemChanged(position);
                notifyItemRangeRemoved(position + 1, count);
            } else {
                notifyDataSetChanged();
            }
        }
        return count;
    }

    private IExpandable<?> expandableAt(int position) {
        if (position < 0 || position >= mData.size()) {
            return null;
        }
        T item = mData.get(position);
        return item instanceof IExpandable ? (IExpandable<?>) item : null;
    }

    @SuppressWarnings("unchecked")
    private void addShownDescendants(IExpandable<?> item, List<T> rows) {
        List<?> children = item.getSubItems();
        if (children == null) {
            return;
        }
        for (Object child : children) {
            rows.add((T) child);
            if (child instanceof IExpandable && ((IExpandable<?>) child).isExpanded()) {
                addShownDescendants((IExpandable<?>) child, rows);
            }
        }
    }

    private void addAllDescendants(IExpandable<?> item, Map<Object, Boolean> into) {
        List<?> children = item.getSubItems();
        if (children == null) {
            return;
        }
        for (Object child : children) {
            into.put(child, Boolean.TRUE);
            if (child instanceof IExpandable) {
                addAllDescendants((IExpandable<?>) child, into);
            }
        }
    }
}
