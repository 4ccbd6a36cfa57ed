/*
 * Process-wide static registry backed by a single ViewTypeRegistryImpl, filled through register
 * and read by MoreAdapter.registerAll. The getters return the live arrays, so entries added later
 * appear to anyone already holding them.
 */
package com.calmevel.morespace.typeresolver;

import android.support.v4.util.SparseArrayCompat;

import com.calmevel.morespace.adapter3.ItemViewType;

/**
 * 全局注册中心,不依赖于 RecyclerView.Adapter
 */
public class ViewTypeRegistry {

    private static ViewTypeRegistryImpl registry = new ViewTypeRegistryImpl();

    public static SparseArrayCompat<Class<?>> getClasses() {
        return registry.getClasses();
    }

    public static void register(Class<?> clazz, ItemViewType viewType) {
        registry.register(clazz, viewType);
    }

    public static SparseArrayCompat<ItemViewType> getTypes() {
        return registry.getTypes();
    }

}
