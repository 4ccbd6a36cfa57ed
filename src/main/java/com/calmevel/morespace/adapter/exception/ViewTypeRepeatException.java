/*
 * Unchecked exception thrown when an item view type is registered under a type id that is already
 * taken; the message carries the id, the view type's class name and the item class name so the
 * clash can be traced.
 */
package com.calmevel.morespace.adapter.exception;

import com.calmevel.morespace.adapter3.ItemViewType;

/**
 * 不能重复注册具有相同 type 的 ItemViewType
 */
public class ViewTypeRepeatException extends RuntimeException {


    public ViewTypeRepeatException(Class<?> clazz, ItemViewType viewType) {
        super((" moreViewType.type {moreViewType.type} repeat ! " +
                "Do you want to register the {moreViewType} for {className}.class in the adapter?")
                .replace("{moreViewType.type}", viewType.getType() + "")
                .replace("{className}", clazz.getSimpleName())
                .replace("{moreViewType}", viewType.getClass().getSimpleName()));
    }


}
