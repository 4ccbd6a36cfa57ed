package com.avos.avoscloud;

public final class ThreadErrorHolder {

  /**
   * Each thread sees only its own error, which is null until setError is called on that thread.
   */
  private static final ThreadLocal<AVException> errorHolder = new ThreadLocal<AVException>() {
    /**
     * Returns the current thread's "initial value" for this thread-local variable. This method will
     * be invoked the first time a thread accesses the variable with the {@link #get} method,
     * unless the thread previously invoked the {@link #set} method.
     *
     * @return the initial value for this thread-local
     */
    @Override
    protected AVException initialValue() {
      return defaultError();
    }

    /**
     * Default error, return null
     */
    protected AVException defaultError() {
      return null;
    }
  };

  public final static void setError(AVException exception) {
    errorHolder.set(exception);
  }

  public final static boolean hasError() {
    return errorHolder.get() != null;
  }

  /**
   * Returns the pending error, or null, and clears it. A second call on the same thread returns
   * null.
   */
  public static final AVException takeError() {
    AVException e = errorHolder.get();
    errorHolder.remove();
    return e;
  }

}
