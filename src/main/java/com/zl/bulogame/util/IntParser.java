/*
 * Parses decimal text into an Integer; text outside the int range throws NumberFormatException.
 */
package com.zl.bulogame.util;

class IntParser implements ValueConverter.ValueParser {
  @Override
  public Object parse(String str) {
    return Integer.parseInt(str);
  }
}
