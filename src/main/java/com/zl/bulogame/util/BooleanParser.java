/*
 * Parses text into a Boolean; any text other than case-insensitive "true" gives false.
 */
package com.zl.bulogame.util;

class BooleanParser implements ValueConverter.ValueParser {
  @Override
  public Object parse(String str) {
    return Boolean.parseBoolean(str);
  }
}
