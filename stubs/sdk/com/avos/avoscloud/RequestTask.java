// Stand-in for the LeanCloud Android SDK (com.avos.avoscloud, not served): a cancellable save task.
package com.avos.avoscloud;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Saves one file, either on the calling thread (executeSync) or on a background thread with the
 * callbacks posted to the main thread (executeAsync). Saved files are kept in memory, in the
 * "_File" table of this process, by objectId.
 */
public abstract class RequestTask {

    static final Map<String, Map<String, Object>> FILE_TABLE = new ConcurrentHashMap<String, Map<String, Object>>();

    private static final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "AVFile save");
            thread.setDaemon(true);
            return thread;
        }
    });

    protected final AVFile file;
    private final SaveCallback callback;
    private final ProgressCallback progressCallback;
    private volatile boolean cancelled;

    RequestTask(AVFile file, SaveCallback callback, ProgressCallback progressCallback) {
        this.file = file;
        this.callback = callback;
        this.progressCallback = progressCallback;
    }

    /**
     * Does the save; the file gets its objectId (and url) when it succeeds.
     */
    abstract void perform() throws AVException;

    /**
     * A cancelled task does nothing more and reports nothing.
     */
    public void cancel(boolean mayInterruptIfRunning) {
        cancelled = true;
    }

    /**
     * Saves on the calling thread. Returns null on success and the failure otherwise; the
     * callbacks are not called.
     */
    public AVException executeSync() {
        if (cancelled) {
            return new AVException(999, "Task cancelled");
        }
        try {
            perform();
            return null;
        } catch (AVException e) {
            return e;
        }
    }

    /**
     * Saves on a background thread; then, unless cancelled, tells the progress callback 100 on
     * success and the save callback the result, on the main thread.
     */
    public void executeAsync() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final AVException e = executeSync();
                AVConfig.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (cancelled) {
                            return;
                        }
                        if (e == null && progressCallback != null) {
                            progressCallback.done(100, null);
                        }
                        if (callback != null) {
                            callback.done(e);
                        }
                    }
                });
            }
        });
    }

    /**
     * Enters the file in the "_File" table under a new objectId and gives it that id.
     */
    void saveFileObject(String url) {
        String objectId = UUID.randomUUID().toString().replace("-", "").substring(0, 24);
        file.initialize(objectId, file.getName(), url);
        Map<String, Object> row = new ConcurrentHashMap<String, Object>(file.getMetaDataMap());
        if (file.getName() != null) {
            row.put("name", file.getName());
        }
        row.put("url", url);
        row.put("mime_type", file.getMimeType());
        FILE_TABLE.put(objectId, row);
    }
}
