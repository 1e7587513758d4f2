/*
 * Returns the text unchanged; ValueConverter uses it for String targets.
 */
package com.zl.bulogame.util;

class StringParser implements ValueConverter.ValueParser {
  @Override
  public Object parse(String str) {
    return str;
  }
}
