package com.calmevel.morespace.typeresolver;

import android.support.v4.h.l;

import com.calmevel.morespace.adapter3.ItemViewType;
import com.calmevel.morespace.adapter3.ViewTypeManager;
import com.calmevel.morespace.adapter.exception.ViewTypeNotFoundException;
import com.calmevel.morespace.adapter.exception.ViewTypeRepeatException;

/**
 * 注册中心的实现
 */
final public class ViewTypeRegistryImpl implements ViewTypeManager {

    /**
     * One registration fills both collections under the same type id, which lets
     * getViewTypeByClass go from class to id to view type.
     */
    private l<Class<?>> classes = new l<>();
    private l<ItemViewType> types = new l<>();

    @Override
    public int getTypeId(Class<?> clazz) {
        int typeIndex = classes.a(clazz);
        // A negative index means the class was never registered.
        if (typeIndex < 0) {
            throw new ViewTypeNotFoundException(clazz);
        }
        return classes.d(typeIndex);
    }

    @Override
    public void register(Class<?> clazz, ItemViewType viewType) {

        // The repeat check runs before either collection is written, so a rejected registration
        // leaves both unchanged.
        if (classes.a(viewType.getType()) != null) {
            throw new ViewTypeRepeatException(clazz, viewType);
        }
        final int typeId = viewType.getType();
        classes.b(typeId, clazz);
        types.b(typeId, viewType);
    }

    @Override
    public ItemViewType getViewTypeById(int viewType) {
        // Only -1 is rejected here; any other unknown id goes straight to the lookup.
        if (viewType == -1) {
            throw new NullPointerException("no such type!");
        }
        return types.a(viewType);
    }

    /**
     * Returns the live field rather than a copy, so callers share state with this registry.
     */
    public l<ItemViewType> getTypes() {
        return types;
    }

    @Override
    public ItemViewType getViewTypeByClass(Class<?> clazz) {
        int classIndex = classes.a(clazz);
        final int type = classes.d(classIndex);
        return types.a(type);
    }

    @Override
    public l<Class<?>> getClasses() {
        return classes;
    }
}
