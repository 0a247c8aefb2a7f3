package com.chad.library.adapter.base.entity;

/**
 * Stand-in for BaseRecyclerViewAdapterHelper 2.9's MultiItemEntity: a list item that names the
 * view type (and so the layout) it is shown with.
 */
public interface MultiItemEntity {
    int getItemType();
}
