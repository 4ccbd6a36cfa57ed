package com.norbevik.lib.core.number;

import java.math.BigDecimal;

/**
 * Helpers for parsing textual numbers held in character arrays or Strings. Bad input is reported
 * with a NumberFormatException that names the offending text.
 */
public final class NumberConverter {

  private NumberConverter() {
  }

  /**
   * Parses the whole array as a decimal number.
   */
  public static BigDecimal parseBigDecimal(char[] buf) throws NumberFormatException {
    return parseBigDecimal(buf, 0, buf.length);
  }

  /**
   * Parses len characters of buf, starting at offset, as a decimal number.
   */
  public static BigDecimal parseBigDecimal(char[] buf, int offset, int len)
      throws NumberFormatException {
    try {
      return new BigDecimal(buf, offset, len);
    } catch (NumberFormatException e) {
      throw new NumberFormatException("Value \"" + new String(buf, offset, len)
          + "\" can not be represented as BigDecimal");
    }
  }

  public static double parseDouble(String text) throws NumberFormatException {
    return Double.parseDouble(text);
  }
}
