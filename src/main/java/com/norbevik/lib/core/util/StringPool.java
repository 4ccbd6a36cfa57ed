package com.norbevik.lib.core.util;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Bounded pool of canonical (interned) Strings. Once the pool reaches its
 * size limit it is cleared completely before new entries are added.
 */
public final class StringPool extends ConcurrentHashMap<String, String> {

  /**
   * Pool size limit; once reached, the next miss clears the whole map before adding.
   */
  private static final int MAX_ENTRIES = 180;

  public final static StringPool instance = new StringPool();

  private final Object lock = new Object();

  private StringPool() {
    // Initial capacity matches the size limit, with load factor 0.8 and concurrency level 4.
    super(MAX_ENTRIES, 0.8f, 4);
  }

  /** Method for canonicalizing given String.
   *
   * @param input String to canonicalize
   *
   * @return Canonicalized String.
   */
  public String canonicalize(String input) {
    String result = get(input);
    if (result == null) {
      /* When the pool is full, all old contents are dropped at once with
       * clear(); concurrent put() calls are not synchronized.
       */
      if (size() >= MAX_ENTRIES) {
        synchronized (lock) {
          // Re-check under the lock so that only one thread clears the pool
          if (size() >= MAX_ENTRIES) {
            clear();
          }
        }
      }
      // Both key and value are the interned instance, so later equal inputs return this same
      // object.
      result = input.intern();
      put(result, result);
    }
    return result;
  }
}
