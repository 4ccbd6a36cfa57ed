package com.calmevel.morespace.network.koalahttp;

/**
 * One unit of work for ExecuteHelper, named by its task id; run() calls execute().
 */
public abstract class LogicTask implements Runnable {

    protected String id;

    public LogicTask(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    @Override
    public void run() {
        execute();
    }

    protected abstract void execute();
}
