/*
 * Parses text into a Double with Double.parseDouble; malformed text throws NumberFormatException.
 */
package com.zl.bulogame.util;

class DoubleParser implements ValueConverter.ValueParser {
  @Override
  public Object parse(String str) {
    return Double.parseDouble(str);
  }
}
