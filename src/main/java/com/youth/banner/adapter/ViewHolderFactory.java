package com.youth.banner.adapter;

import android.view.ViewGroup;

/**
 * <pre>
 *   desc   : 控制ViewHolder创建、绑定
 * </pre>
 */
public interface ViewHolderFactory <T,VH> {

    //创建ViewHolder
    VH createHolder(ViewGroup parent, int viewType);

    //绑定数据
    void bindViewHolder(VH holder, T data, int position, int size);
}
