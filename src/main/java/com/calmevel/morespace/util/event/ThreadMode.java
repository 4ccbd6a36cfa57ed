package com.calmevel.morespace.util.event;

/**
 * description:消息回调线程。
 */
public enum  ThreadMode {
    /**
     * background 在后台线程中处理事件
     */
    background,
    /**
     * Calls the specified subscriber interface synchronously in the thread that is triggered.
     */
    synchronous,
    /**
     * main 回到主线程任务处理消息
     */
    main;
}
