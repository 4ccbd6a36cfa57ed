package com.norbevik.lib.core.util;

import com.norbevik.lib.core.number.NumberConverter;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * TextBuffer is a class similar to <code>StringBuffer</code>, with
 * following differences:
 * <ul>
 * <li>TextBuffer uses segments character arrays, to avoid having
 *   to do additional array copies when array is not big enough.
 *   This means that only resizing that is necessary is done
 * <li>An input array can be shared as-is until the content is modified
 * <li>Instances can be reused: it is possible to reset buffers
 *  </ul>
 */
public final class TextBuffer {

  final static char[] EMPTY = new char[0];

  /**
   * Recycler that supplies and takes back character buffers; may be null.
   */
  private final BufferRecycler recycler;

  /**
   * List of segments prior to currently active segment.
   */
  private ArrayList<char[]> segments;

  /**
   * Flag that indicates if we have list of segments; which is needed only
   * if textual content exceeds segment length.
   */
  private boolean hasSegments = false;

  /**
   * Total number of characters in the completed segments.
   */
  private int segmentsLength;

  /**
   * Currently active segment; not (yet) contained in {@link #segments}.
   */
  private char[] currentSegment;

  /**
   * Number of characters used in {@link #currentSegment}.
   */
  private int currentLength;

  /**
   * Shared input array, used as-is until the content is modified.
   */
  private char[] sharedChars;
  /**
   * Start offset within {@link #sharedChars}, or -1 if no shared input is used.
   */
  private int sharedStart;

  /**
   * Number of characters of the shared input.
   */
  private int sharedLength;

  /**
   * Cached String form of the contents.
   */
  private String stringValue;

  /**
   * Lazily constructed contents of the buffer.
   */
  private char[] charCache;


  public TextBuffer(BufferRecycler recycler) {
    this.recycler = recycler;
  }

  /**
   * Allocates a character buffer of at least the given size, taken from the
   * recycler when there is one.
   */
  private char[] allocate(int size) {
    // Without a recycler, a new array of at least 1000 chars is made, so allocate(0) yields 1000
    // chars. Index 2 matches the one used in release().
    return (recycler != null) ? recycler.allocCharBuffer(2, size) : new char[Math.max(size, 1000)];
  }

  /**
   * Copies shared input into an owned segment so it can be modified. The shared fields are reset
   * before the copy; their old values are read into locals first. For example, 10 shared chars
   * plus nexLen 5 needs 15 chars, and an existing segment is reused if it is large enough.
   */
  private void prepareBuffer(int nexLen) {
    int sharedLen = sharedLength;
    sharedLength = 0;

    char[] temp = this.sharedChars;
    this.sharedChars = null;
    int tempStart = this.sharedStart;
    this.sharedStart = -1;

    nexLen += sharedLen;
    if (currentSegment == null || nexLen > currentSegment.length) {
      currentSegment = allocate(nexLen);
    }

    if (sharedLen > 0) {
      System.arraycopy(temp, tempStart, currentSegment, 0, sharedLen);
    }
    segmentsLength = 0;
    currentLength = sharedLen;
  }

  /**
   * Moves the current segment to the list of segments and allocates a new, larger one.
   *
   * @param needed Number of additional characters caller needs (not used for sizing)
   */
  private void growBuffer(int needed) {
    // Moves the full current segment to the list. Its whole length counts toward segmentsLength,
    // so it must be completely filled.
    if (segments == null) {
      segments = new ArrayList<char[]>();
    }
    char[] curr = currentSegment;
    hasSegments = true;
    segments.add(curr);
    segmentsLength += curr.length;
    currentLength = 0;

    int oldLen = curr.length;

    // Grow by 50%, keeping the new segment between 1000 chars and HARD_MAX
    int newLen = oldLen + (oldLen >> 1);
    // For example, 1000 grows to 1500, and 200000 would be 300000 but is capped at 262144.
    if (newLen < 1000) {
      newLen = 1000;
    } else if (newLen > HARD_MAX) {
      newLen = HARD_MAX;
    }
    currentSegment = allocArray(newLen);
  }

  private char[] allocArray(int size) {
    return new char[size];
  }

  /**
   * Only called when hasSegments is true, so segments is non-null. currentSegment is kept for
   * reuse.
   */
  private void clearSegments() {
    hasSegments = false;
    segments.clear();
    segmentsLength = 0;
    currentLength = 0;
  }

  /**
   * The sources are checked in order: cached String, then shared input, then the segments. Each
   * earlier segment is copied in full because it is known to be full.
   */
  private char[] buildArray() {
    final char[] result;
    if (stringValue != null) {
      result = stringValue.toCharArray();
    } else if (sharedStart >= 0) {
      int len = sharedLength;
      if (len < 1) {
        result = EMPTY;
      } else {
        int start = sharedStart;
        if (start == 0) {
          result = Arrays.copyOf(sharedChars, len);
        } else {
          result = Arrays.copyOfRange(sharedChars, start, len + start);
        }
      }
    } else { // not shared, have more complex buffers
      int size = length();
      if (size < 1) {
        result = EMPTY;
      } else {
        result = allocArray(size);
        int offset = 0;
        if (segments != null) {
          for (int i = 0, len = segments.size(); i < len; ++i) {
            char[] curr = segments.get(i);
            int currLen = curr.length;
            System.arraycopy(curr, 0, result, offset, currLen);
            offset += currLen;
          }
        }
        System.arraycopy(currentSegment, 0, result, offset, currentLength);
      }
    }
    return result;
  }

  /**
   * With a recycler, the current segment is handed back and nulled so this buffer no longer writes
   * into it. Without one, the arrays are kept.
   */
  public void release() {
    if (recycler == null) {
      clear();
    } else if (currentSegment != null) { // only release when previously populated
      clear();
      char[] buf = currentSegment;
      currentSegment = null;
      recycler.releaseCharBuffer(2, buf);
    }
  }

  /**
   * Used after the caller has written directly into the array from getWritableBuffer(),
   * resetToBuffer() or nextSegment().
   */
  public void setCurrentLength(int len) {
    currentLength = len;
  }

  /**
   * The String becomes the contents. currentSegment is kept for later reuse.
   */
  public void setString(String str) {
    sharedChars = null;
    sharedStart = -1;
    sharedLength = 0;
    stringValue = str;
    charCache = null;
    if (hasSegments) {
      clearSegments();
    }
    currentLength = 0;
  }

  /**
   * buf is not copied. Its characters are read in place until the first modification copies them.
   */
  public void setShared(char[] buf, int start, int len) {
    stringValue = null;
    charCache = null;
    sharedChars = buf;
    sharedStart = start;
    sharedLength = len;
    if (hasSegments) {
      clearSegments();
    }
  }

  public void clear() {
    sharedStart = -1;
    currentLength = 0;
    sharedLength = 0;
    sharedChars = null;
    stringValue = null;
    charCache = null;
    if (hasSegments) {
      clearSegments();
    }
  }

  /**
   * Replaces any previous contents. When there are no segments, the first segment is sized for
   * len.
   */
  public void copyChars(char[] ch, int offset, int len) {
    sharedChars = null;
    sharedStart = -1;
    sharedLength = 0;
    stringValue = null;
    charCache = null;
    if (hasSegments) {
      clearSegments();
    } else { // but if not, let's just ensure we have a buffer
      if (currentSegment == null) { // not allocated yet
        currentSegment = allocate(len);
      }
    }
    segmentsLength = 0;
    currentLength = 0;
    append(ch, offset, len);
  }

  /**
   * Returns the number of characters currently held by the buffer.
   */
  public int length() {
    // Checked in this order: shared input, then char cache, then String, then segments.
    if (sharedStart >= 0) {
      return sharedLength;
    }
    if (charCache != null) {
      return charCache.length;
    }
    if (stringValue != null) {
      return stringValue.length();
    }
    return segmentsLength + currentLength;
  }

  /**
   * When nothing is shared, this needs an existing current segment, as set up by copyChars(),
   * getWritableBuffer() or resetToBuffer().
   */
  public void append(char[] chars, int start, int len) {
    if (sharedStart >= 0) { // shared input must first be copied into our own buffer
      prepareBuffer(len);
    }
    stringValue = null;
    charCache = null;

    final char[] curr = currentSegment;
    int max = curr.length - currentLength;

    if (max >= len) { // easy, optimal case
      System.arraycopy(chars, start, curr, currentLength, len);
      currentLength += len;
    } else {
      if (max > 0) { // partial copy first
        System.arraycopy(chars, start, curr, currentLength, max);
        start += max;
        len -= max;
      }
      // and then allocate next segments until everything is copied
      do {
        // growBuffer ignores len when sizing, so large inputs may take several rounds, each
        // segment holding at least 1000 chars.
        growBuffer(len);
        int amount = Math.min(currentSegment.length, len);
        System.arraycopy(chars, start, currentSegment, 0, amount);
        currentLength += amount;
        start += amount;
        len -= amount;
      } while (len > 0);
    }
  }

  public int offset() {
    return (sharedStart >= 0) ? sharedStart : 0;
  }

  /**
   * Use together with offset() and length(). For the unsegmented case, only the first
   * currentLength chars are valid.
   */
  public char[] getArray() {
    if (sharedStart >= 0) {
      return sharedChars;
    } else if (charCache != null) {
      return charCache;
    } else if (stringValue != null) {
      return (charCache = stringValue.toCharArray());
    } else if (!hasSegments) {
      return currentSegment;
    }
    return getCachedChars();
  }

  public String asString() {
    if (stringValue == null) {
      if (charCache != null) {
        stringValue = new String(charCache);
      } else if (sharedStart >= 0) {
        if (sharedLength < 1) {
          return (stringValue = "");
        }
        stringValue = new String(sharedChars, sharedStart, sharedLength);
      } else {
        int len = segmentsLength;
        int curLen = currentLength;
        // segmentsLength of 0 means all content is in currentSegment.
        if (len == 0) { // not segmented
          stringValue = (curLen == 0) ? "" : new String(currentSegment, 0, curLen);
        } else { // segmented
          StringBuilder sb = new StringBuilder(len + curLen);
          if (segments != null) {
            for (int i = 0, size0 = segments.size(); i < size0; ++i) {
              char[] curr = segments.get(i);
              sb.append(curr, 0, curr.length);
            }
          }
          sb.append(currentSegment, 0, currentLength);
          stringValue = sb.toString();
        }
      }
    }
    return stringValue;
  }

  public char[] getCachedChars() {
    char[] chars = charCache;
    if (chars == null) {
      chars = buildArray();
      charCache = chars;
    }
    return chars;
  }

  /**
   * When the contents lie in one array, they are parsed in place without building a String.
   */
  public BigDecimal toBigDecimal() {
    if (charCache != null) {
      return NumberConverter.parseBigDecimal(charCache);
    }
    if (sharedStart >= 0 && sharedChars != null) {
      return NumberConverter.parseBigDecimal(sharedChars, sharedStart, sharedLength);
    }
    if (segmentsLength == 0 && currentSegment != null) {
      return NumberConverter.parseBigDecimal(currentSegment, 0, currentLength);
    }
    return NumberConverter.parseBigDecimal(getCachedChars());
  }

  public double toDouble() {
    return NumberConverter.parseDouble(asString());
  }

  /**
   * Returns the current segment with at least one free slot at currentLength. Shared input is
   * copied in first.
   */
  public char[] getWritableBuffer() {
    if (sharedStart >= 0) {
      prepareBuffer(1);
    } else {
      char[] curr = this.currentSegment;
      if (curr == null) {
        this.currentSegment = allocate(0);
      } else if (currentLength >= curr.length) {
        growBuffer(1);
      }
    }
    return currentSegment;
  }

  /**
   * Empties the buffer and returns the current segment for direct filling. Report the filled
   * length with setCurrentLength().
   */
  public char[] resetToBuffer() {
    sharedStart = -1;
    currentLength = 0;
    sharedLength = 0;
    sharedChars = null;
    stringValue = null;
    charCache = null;
    if (hasSegments) {
      clearSegments();
    }
    char[] currentSegment = this.currentSegment;
    if (currentSegment == null) {
      this.currentSegment = currentSegment = allocate(0);
    }
    return currentSegment;
  }

  public int getCurrentLength() {
    return currentLength;
  }

  /**
   * Like growBuffer, but returns the new segment for the caller to fill. The caller must have
   * filled the current one completely.
   */
  public char[] nextSegment() {
    if (segments == null) {
      segments = new ArrayList<char[]>();
    }
    hasSegments = true;
    segments.add(currentSegment);
    int oldLen = currentSegment.length;
    segmentsLength += oldLen;
    currentLength = 0;

    // Grow by 50%, keeping the new segment between 1000 chars and HARD_MAX
    int newLen = oldLen + (oldLen >> 1);
    if (newLen < 1000) {
      newLen = 1000;
    } else if (newLen > HARD_MAX) {
      newLen = HARD_MAX;
    }
    currentSegment = allocArray(newLen);
    return currentSegment;
  }

  public char[] expandBuffer() {
    char[] currentSegment = this.currentSegment;
    final int len = currentSegment.length;
    int newLen = len + (len >> 1); // up to 50%
    // Existing contents are preserved. Past HARD_MAX, growth is 25% instead, so 200000 becomes
    // 250000 rather than 300000.
    currentSegment = Arrays.copyOf(currentSegment, (newLen > HARD_MAX) ? (len + (len >> 2)) : newLen);
    return (this.currentSegment = currentSegment);
  }

  @Override
  public String toString() {
    return asString();
  }

  private final static int HARD_MAX = 0x40000; // 256k

}
