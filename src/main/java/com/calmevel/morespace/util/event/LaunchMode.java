/*
 * Selects how EventBus tags a subscriber's owner: by class for singleTask, by instance for
 * standard.
 */
package com.calmevel.morespace.util.event;

/**
 * description:消息启动模式。
 */
public enum  LaunchMode {
    singleTask,
    standard;
}
