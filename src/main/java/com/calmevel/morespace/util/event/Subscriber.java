/*
 * Base for event callbacks: a subclass fixes its Event type through its generic argument and
 * implements onEvent. Its thread mode and launch mode steer delivery and tagging in EventBus. The
 * owner found by walking enclosing-instance fields becomes part of that tag.
 */
package com.calmevel.morespace.util.event;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * description:消息订阅者。
 */

public abstract class Subscriber<T extends Event> {

    ThreadMode threadMode;
    LaunchMode launchMode;
    String tag;
    protected Class<T> eventType;

    /**
     * The method that will be called when the event happens.
     * 
     * @param event The event that has occurred
     */
    public abstract void onEvent(T event);


    /**
     * Defaults to delivery on the main thread, keeping one subscriber per owner class.
     */
    public Subscriber() {
        this(ThreadMode.main, LaunchMode.singleTask);
    }

    @SuppressWarnings("unchecked")
    public Subscriber(ThreadMode threadMode, LaunchMode launchMode) {
        this.threadMode = threadMode;
        this.launchMode = launchMode;
        // Only the direct generic superclass is read. eventType is set when the concrete class
        // extends Subscriber<SomeEvent> directly, as an anonymous new Subscriber<SomeEvent>(){}
        // does; otherwise it stays null.
        Type superClass = getClass().getGenericSuperclass();
        if (superClass != null && superClass instanceof ParameterizedType) {
            Type type = ((ParameterizedType) superClass).getActualTypeArguments()[0];
            eventType = (Class<T>)type;
        }

    }

    /**
     * Follows the hidden this$ fields that inner and anonymous classes hold for their enclosing
     * instance. A field named this$0 gives the owner at once, and any other this$ name is followed
     * one level further. With no such field, it returns this subscriber.
     */
    private Object findOuterInstance(Object instance) {
        Object outerInstance = this;
        Field[] fields = instance.getClass().getDeclaredFields();
        Object outerNext;
        try {
            for (Field field : fields) {
                if (field.getName().contains("this$")) {
                    field.setAccessible(true);
                    outerNext = field.get(instance);
                    if(field.getName().equals("this$0")){
                        return outerNext;
                    } else {
                        return findOuterInstance(outerNext);
                    }

                }
            }
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return outerInstance;
    }


    public Class<T> getEventType() {
        return eventType;
    }


    public Object getSubscriberOwner() {
        return findOuterInstance(this);
    }

}
