/*
 * Contract for one kind of row: a type id, creation of its holder, and binding an item to that
 * holder.
 */
package com.calmevel.morespace.adapter3;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

/**
 * 单个 viewType 的接口抽象
 */
public interface ItemViewType<T, V extends RecyclerView.ViewHolder> {


    /**
     * Must be unique per adapter, because the registry keys both of its arrays by this value.
     */
    int getType();

    /**
     * 创建一个 ViewHolder
     */
    V createViewHolder(LayoutInflater inflater, ViewGroup parent);

    void bindViewHolder(V holder, T item);
}
