/*
 * Parses decimal text into a Short; values outside -32768 to 32767 throw NumberFormatException.
 */
package com.zl.bulogame.util;

class ShortParser implements ValueConverter.ValueParser {
  @Override
  public Object parse(String str) {
    return Short.parseShort(str);
  }
}
