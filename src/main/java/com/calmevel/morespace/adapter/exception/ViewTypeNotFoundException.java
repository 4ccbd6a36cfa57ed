/*
 * Unchecked exception thrown when no item view type has been registered for an item's class; the
 * message names that class.
 */
package com.calmevel.morespace.adapter.exception;

/**
 * 没有找到类对应的 ItemViewType
 */
public class ViewTypeNotFoundException extends RuntimeException {


    public ViewTypeNotFoundException(Class<?> clazz) {
        super("Do you have registered the moreViewType for {className}.class in the adapter?"
                .replace("{className}", clazz.getSimpleName()));
    }


}
