/*
 * Delivers results to onResult on the main thread: calls from other threads are posted to
 * AVConfig.handler, while calls already on the main thread run onResult directly.
 */
package com.avos.avoscloud;

public abstract class ThreadSafeCallback {
  protected abstract void onResult(int action, Object targetObject, Object requestObject,
      Object resultObject);

  public void postResult(final int action, final Object targetObject, final Object requestObject,
      final Object resultObject) {
    if (!AVUtils.isMainThread()) {
      boolean result =
          AVConfig.handler.post(new Runnable() {

            @Override
            public void run() {
              onResult(action, targetObject, requestObject, resultObject);
            }

          });
      // A false return means the runnable was not queued, so onResult never runs for this result
      // and only a log entry remains.
      if (!result) {
        Logs.ErrorLogger.error("Post runnable to handler failed.");
      }
    } else {
      onResult(action, targetObject, requestObject, resultObject);
    }
  }
}
