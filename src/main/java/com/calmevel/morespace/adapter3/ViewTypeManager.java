/*
 * Registry contract that maps item classes to type ids and type ids to ItemViewType instances;
 * MoreAdapter delegates its lookups to it.
 */
package com.calmevel.morespace.adapter3;

import android.support.v4.util.SparseArrayCompat;

/**
 * 默认实现 {@link com.calmevel.morespace.typeresolver.ViewTypeRegistryImpl}
 */
public interface ViewTypeManager {
    int getTypeId(Class<?> clazz);

    void register(Class<?> clazz, ItemViewType itemViewType);

    ItemViewType getViewTypeById(int viewType);

    ItemViewType getViewTypeByClass(Class<?> clazz);

    SparseArrayCompat<Class<?>> getClasses();
}
