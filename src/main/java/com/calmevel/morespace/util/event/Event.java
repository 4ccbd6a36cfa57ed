package com.calmevel.morespace.util.event;

/**
 * description:消息基类。
 */
public interface Event {

}
