/*
 * Converts text into a value of a requested type. Each primitive class and its wrapper, plus
 * String, maps by identity in an IdentityMap to one of the small parser classes. convert uses that
 * parser when the class is registered; otherwise it guesses the type from the shape of the text
 * using the is* tests. The tables are filled once in the static initializer and only read
 * afterwards.
 */
package com.zl.bulogame.util;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public abstract class ValueConverter {
  /**
   * Keyed by Class object, which identity comparison suits because each loaded class has a single
   * Class instance per class loader.
   */
  private final static IdentityMap registry = new IdentityMap();
  private final static Map parsersByName = new HashMap();

  static {
    IntParser intParser = new IntParser();
    registry.put(int.class, intParser);
    registry.put(Integer.class, intParser);
    parsersByName.put("byte", intParser);
    parsersByName.put("java.lang.Byte", intParser);

    LongParser longParser = new LongParser();
    registry.put(long.class, longParser);
    registry.put(Long.class, longParser);
    parsersByName.put("long", longParser);
    parsersByName.put("java.lang.Long", longParser);

    DoubleParser doubleParser = new DoubleParser();
    registry.put(double.class, doubleParser);
    registry.put(Double.class, doubleParser);
    parsersByName.put("double", doubleParser);
    parsersByName.put("java.lang.Double", doubleParser);

    FloatParser floatParser = new FloatParser();
    registry.put(float.class, floatParser);
    registry.put(Float.class, floatParser);
    parsersByName.put("float", floatParser);
    parsersByName.put("java.lang.Float", floatParser);

    BooleanParser booleanParser = new BooleanParser();
    registry.put(boolean.class, booleanParser);
    registry.put(Boolean.class, booleanParser);
    parsersByName.put("boolean", booleanParser);
    parsersByName.put("java.lang.Boolean", booleanParser);

    ShortParser shortParser = new ShortParser();
    registry.put(short.class, shortParser);
    registry.put(Short.class, shortParser);
    parsersByName.put("short", shortParser);
    parsersByName.put("java.lang.Short", shortParser);

    ByteParser byteParser = new ByteParser();
    registry.put(byte.class, byteParser);
    registry.put(Byte.class, byteParser);
    parsersByName.put("byte", byteParser);
    parsersByName.put("java.lang.Byte", byteParser);

    StringParser stringParser = new StringParser();
    registry.put(String.class, stringParser);
    parsersByName.put("java.lang.String", stringParser);
  }

  /**
   * A registered class always goes to its parser, which throws NumberFormatException on bad
   * numeric text. A null or unregistered class falls through to guessing, and text that matches no
   * test is returned as the same String. For example, "5000000000" with no class fails isInteger,
   * passes isLong and becomes a Long.
   */
  public static Object convert(String str, Class clazz) {
    Object obj = str;

    ValueParser parser = clazz == null ? null : (ValueParser)registry.get(clazz);
    if (parser != null) {
      obj = parser.parse(str);
    } else {
      // Order matters here. Int is tested before long so that small numbers stay Integer. Double
      // is tested before float, so "1.5" becomes a Double, while "1.5f" fails isDouble on the f
      // and becomes a Float.
      if (isInteger(str)) {
        obj = Integer.parseInt(str);
      } else if (isLong(str)) {
        // The suffix is removed first because Long.parseLong rejects it, so "12L" parses as 12.
        obj = Long.parseLong(str.replaceFirst("[lL]$", ""));
      } else if (isDouble(str)) {
        obj = Double.parseDouble(str);
      } else if (isFloat(str)) {
        obj = Float.parseFloat(str);
      }
    }

    return obj;
  }

  public static boolean isInteger(String str) {
    boolean result = false;
    if (!TextUtils.isEmpty(str)) {
      int start = 0;
      // An optional leading minus is skipped; a lone "-" passes the digit loop but fails
      // Long.parseLong, giving false.
      if (str.charAt(0) == '-') {
        start = 1;
      }

      for (int i = start; i < str.length(); i++) {
        if (!isDigit(str.charAt(i))) {
          return false;
        }
      }

      // The value is parsed as a long so that numbers just outside the int range can be compared
      // instead of failing; digits too many even for a long are no int either.
      try {
        Long number = Long.parseLong(str);
        if (number <= Integer.MAX_VALUE && number >= Integer.MIN_VALUE) {
          result = true;
        }
      } catch (NumberFormatException e) {
        return false;
      }
    }

    return result;
  }

  /**
   * True for digits ending in l or L, or for plain digits outside the int range that fit in a long.
   * "123" is false because it fits in an int.
   */
  public static boolean isLong(String str) {
    if (!TextUtils.isEmpty(str)) {
      char first = str.charAt(0);
      char last = str.charAt(str.length() - 1);

      boolean hasLong = last == 'l' || last == 'L';

      int start = 0;
      if (first == '-') {
        start = 1;
      }

      // With a suffix, the last character is left out of the digit check, so "-7L" checks only the
      // 7.
      int end = hasLong ? str.length() - 1 : str.length();

      for (int i = start; i < end; i++) {
        if (!isDigit(str.charAt(i))) {
          return false;
        }
      }

      // Plain digits count as a long only outside the int range: "2147483648" is true, while
      // "2147483647" is false.
      if (!hasLong) {
        try {
          Long number = Long.parseLong(str);
          if (number > Integer.MAX_VALUE || number < Integer.MIN_VALUE) {
            return true;
          }
        } catch (NumberFormatException e) {
          return false; // too many digits for a long
        }
      } else {
        return true;
      }
    }

    return false;
  }

  /**
   * True for digits with at most one dot, optionally negative, followed by an f or F suffix:
   * "-1.5F" and "12f" pass, while "1.2.3f" fails with two dots.
   */
  public static boolean isFloat(String str) {
    boolean result = false;
    if (!TextUtils.isEmpty(str)) {
      char last = str.charAt(str.length() - 1);
      if (last == 'f' || last == 'F') {
        int count = 0;

        int start = 0;
        if (str.charAt(0) == '-') {
          start = 1;
        }

        for (int i = start; i < str.length() - 1; i++) {
          char ch = str.charAt(i);
          if (ch == '.') {
            count++;
          } else if (!isDigit(ch)) {
            return false;
          }
        }

        if (count == 1 || count == 0) {
          result = true;
        }
      }
    }

    return result;
  }

  /**
   * True only for digits with exactly one dot and no suffix, so "3.", ".5" and "-0.25" pass, while
   * "3" and "1e5" fail.
   */
  public static boolean isDouble(String str) {
    boolean result = false;
    if (!TextUtils.isEmpty(str)) {
      int start = 0;
      if (str.charAt(0) == '-') {
        start = 1;
      }

      int count = 0;
      for (int i = start; i < str.length(); i++) {
        char ch = str.charAt(i);
        if (ch == '.') {
          count++;
        } else if (!isDigit(ch)) {
          return false;
        }
      }

      if (count == 1) {
        result = true;
      }
    }

    return result;
  }

  /**
   * Compares against the ASCII codes of '0' to '9', so digits from other Unicode scripts are
   * rejected.
   */
  public static boolean isDigit(char ch) {
    return ch >= 48 && ch <= 57;
  }

  /**
   * Implemented by one parser class per target type; parse may throw NumberFormatException.
   */
  interface ValueParser {
    Object parse(String str);
  }
}
