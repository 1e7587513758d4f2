/*
 * Parses decimal text into a Byte; values outside -128 to 127 throw NumberFormatException.
 */
package com.zl.bulogame.util;

class ByteParser implements ValueConverter.ValueParser {
  @Override
  public Object parse(String str) {
    return Byte.parseByte(str);
  }
}
