/*
 * Keeps two SparseArrayCompat maps keyed by type id, one to the item class and one to its
 * ItemViewType, written together by register so the same ids exist in both. Lookups by id are
 * keyed reads, while lookups by class scan the values and throw ViewTypeNotFoundException when the
 * class is absent.
 */
package com.calmevel.morespace.typeresolver;

import android.support.v4.util.SparseArrayCompat;

import com.calmevel.morespace.adapter3.ItemViewType;
import com.calmevel.morespace.adapter3.ViewTypeManager;
import com.calmevel.morespace.adapter.exception.ViewTypeNotFoundException;
import com.calmevel.morespace.adapter.exception.ViewTypeRepeatException;

/**
 * 注册中心的实现
 */
final public class ViewTypeRegistryImpl implements ViewTypeManager {

    private SparseArrayCompat<Class<?>> classes = new SparseArrayCompat<>();
    private SparseArrayCompat<ItemViewType> types = new SparseArrayCompat<>();

    @Override
    public int getTypeId(Class<?> clazz) {
        // indexOfValue compares by reference and returns the lowest matching index; sparse keys
        // are kept sorted, so a class registered under ids 13 and 31 reports 13.
        int typeIndex = classes.indexOfValue(clazz);
        if (typeIndex < 0) {
            throw new ViewTypeNotFoundException(clazz);
        }
        return classes.keyAt(typeIndex);
    }

    @Override
    public void register(Class<?> clazz, ItemViewType viewType) {

        // The duplicate check runs before either put, so a rejected registration leaves both
        // arrays unchanged; the same class under a new id is allowed.
        if (classes.get(viewType.getType()) != null) {
            throw new ViewTypeRepeatException(clazz, viewType);
        }
        final int typeId = viewType.getType();
        classes.put(typeId, clazz);
        types.put(typeId, viewType);
    }

    @Override
    public ItemViewType getViewTypeById(int viewType) {
        // -1 is RecyclerView's invalid view type and is rejected; any other unknown id returns
        // null.
        if (viewType == -1) {
            throw new NullPointerException("no such type!");
        }
        return types.get(viewType);
    }

    public SparseArrayCompat<ItemViewType> getTypes() {
        return types;
    }

    @Override
    public ItemViewType getViewTypeByClass(Class<?> clazz) {
        int classIndex = classes.indexOfValue(clazz);
        if (classIndex < 0) {
            throw new ViewTypeNotFoundException(clazz);
        }
        final int type = classes.keyAt(classIndex);
        return types.get(type);
    }

    @Override
    public SparseArrayCompat<Class<?>> getClasses() {
        return classes;
    }
}
