package com.norbevik.lib.core.util;

/**
 * Keeps one released character buffer per slot so that it can be handed out again instead of
 * allocating a new one. Not thread-safe: use one recycler per thread.
 */
public final class BufferRecycler {

  /**
   * Number of slots; buffers are identified by slot index 0 to CHAR_SLOTS - 1.
   */
  private static final int CHAR_SLOTS = 4;

  /**
   * Smallest buffer handed out, matching the minimum segment of TextBuffer.
   */
  private static final int MIN_CHAR_BUFFER = 1000;

  private final char[][] charBuffers = new char[CHAR_SLOTS][];

  /**
   * Returns a buffer of at least minSize chars: the one kept in the slot if it is large enough
   * (the slot is then emptied), otherwise a new one.
   */
  public char[] allocCharBuffer(int index, int minSize) {
    if (minSize < MIN_CHAR_BUFFER) {
      minSize = MIN_CHAR_BUFFER;
    }
    char[] buffer = charBuffers[index];
    if (buffer == null || buffer.length < minSize) {
      buffer = new char[minSize];
    } else {
      charBuffers[index] = null;
    }
    return buffer;
  }

  /**
   * Keeps the buffer in the slot for a later allocCharBuffer, replacing any buffer kept there.
   */
  public void releaseCharBuffer(int index, char[] buffer) {
    charBuffers[index] = buffer;
  }
}
