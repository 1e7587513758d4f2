/*
 * Parses decimal text into a Long; text outside the long range throws NumberFormatException.
 */
package com.zl.bulogame.util;

class LongParser implements ValueConverter.ValueParser {
  @Override
  public Object parse(String str) {
    return Long.parseLong(str);
  }
}
