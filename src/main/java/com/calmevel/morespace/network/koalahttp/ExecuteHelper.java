package com.calmevel.morespace.network.koalahttp;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Process-wide worker threads: execute runs request tasks on a pool, executeOnBackground runs
 * other work (compression, uploads) one after another on a single background thread.
 */
public class ExecuteHelper {

    private static volatile ExecuteHelper instance = null;
    private final ExecutorService logicExecutor = Executors.newCachedThreadPool();
    private final ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor();

    private ExecuteHelper() {

    }

    public static ExecuteHelper getLogicHelper() {
        if (instance == null) {
            synchronized (ExecuteHelper.class) {
                if (instance == null) {
                    instance = new ExecuteHelper();
                }
            }
        }
        return instance;
    }

    public void execute(LogicTask task) {
        logicExecutor.execute(task);
    }

    public void executeOnBackground(Runnable runnable) {
        backgroundExecutor.execute(runnable);
    }
}
