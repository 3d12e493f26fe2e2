package com.daldevo.it.pdf;

public final class Printf {
  static final class FormatSpec {
    int start;
    int end;
    boolean leftJustify;
    boolean signPlus;
    boolean signSpace;
    boolean alternate;
    boolean zeroPad;
    int width = -1;
    int precision = -1;
    char conversion;
  }

  private static FormatSpec parseSpec(String format) {
    int start = format.indexOf('%');
    if (start < 0) {
      return null;
    }
    FormatSpec spec = new FormatSpec();
    spec.start = start;
    int index = start + 1;
    while (index < format.length()) {
      char ch = format.charAt(index);
      if (ch == '-') {
        spec.leftJustify = true;
      } else if (ch == '+') {
        spec.signPlus = true;
      } else if (ch == ' ') {
        spec.signSpace = true;
      } else if (ch == '#') {
        spec.alternate = true;
      } else if (ch == '0') {
        spec.zeroPad = true;
      } else {
        break;
      }
      index++;
    }
    int width = 0;
    boolean hasWidth = false;
    while (index < format.length() && Character.isDigit(format.charAt(index))) {
      width = width * 10 + (format.charAt(index) - '0');
      hasWidth = true;
      index++;
    }
    if (hasWidth) {
      spec.width = width;
    }
    if (index < format.length() && format.charAt(index) == '.') {
      index++;
      int precision = 0;
      while (index < format.length() && Character.isDigit(format.charAt(index))) {
        precision = precision * 10 + (format.charAt(index) - '0');
        index++;
      }
      spec.precision = precision;
    }
    // Length modifiers are accepted and ignored.
    while (index < format.length() && "hlLqjzt".indexOf(format.charAt(index)) >= 0) {
      index++;
    }
    if (index >= format.length()) {
      return null;
    }
    spec.conversion = format.charAt(index);
    spec.end = index + 1;
    return spec;
  }

  private static String padField(FormatSpec spec, String sign, String digits, boolean numeric) {
    int content = sign.length() + digits.length();
    if (spec.width <= content) {
      return sign + digits;
    }
    int padLength = spec.width - content;
    if (spec.leftJustify) {
      return sign + digits + " ".repeat(padLength);
    }
    if (spec.zeroPad && numeric) {
      return sign + "0".repeat(padLength) + digits;
    }
    return " ".repeat(padLength) + sign + digits;
  }

  private static Chars replaceSpec(String format, FormatSpec spec, String replacement) {
    return Chars.ofString(format.substring(0, spec.start) + replacement + format.substring(spec.end));
  }

  public static Chars formatInt(Chars pattern, int value) {
    String format = pattern.toString();
    FormatSpec spec = parseSpec(format);
    if (spec == null) {
      return pattern;
    }
    String sign = "";
    String digits;
    boolean numeric = true;
    switch (spec.conversion) {
      case 'd':
      case 'i':
        long number = value;
        if (number < 0) {
          sign = "-";
          number = -number;
        } else if (spec.signPlus) {
          sign = "+";
        } else if (spec.signSpace) {
          sign = " ";
        }
        digits = Long.toString(number);
        break;
      case 'u':
        digits = Long.toString(value & 0xffffffffL);
        break;
      case 'o':
        digits = Long.toOctalString(value & 0xffffffffL);
        if (spec.alternate && !digits.startsWith("0")) {
          digits = "0" + digits;
        }
        break;
      case 'x':
      case 'X':
        digits = Long.toHexString(value & 0xffffffffL);
        if (spec.conversion == 'X') {
          digits = digits.toUpperCase(java.util.Locale.ROOT);
        }
        if (spec.alternate && value != 0) {
          sign = spec.conversion == 'X' ? "0X" : "0x";
        }
        break;
      case 'c':
      case 'C':
        digits = String.valueOf((char) value);
        numeric = false;
        break;
      default:
        return pattern;
    }
    if (numeric && spec.precision >= 0) {
      if (spec.precision == 0 && value == 0) {
        digits = "";
      } else if (digits.length() < spec.precision) {
        digits = "0".repeat(spec.precision - digits.length()) + digits;
      }
      spec.zeroPad = false;
    }
    return replaceSpec(format, spec, padField(spec, sign, digits, numeric));
  }

  public static Chars formatDouble(Chars pattern, double value) {
    String format = pattern.toString();
    FormatSpec spec = parseSpec(format);
    if (spec == null) {
      return pattern;
    }
    boolean upper = Character.isUpperCase(spec.conversion);
    String sign;
    if (value < 0 || (value == 0 && 1 / value < 0)) {
      sign = "-";
    } else if (spec.signPlus) {
      sign = "+";
    } else if (spec.signSpace) {
      sign = " ";
    } else {
      sign = "";
    }
    double magnitude = Math.abs(value);
    String digits;
    if (Double.isNaN(value)) {
      digits = upper ? "NAN" : "nan";
      sign = spec.signPlus ? "+" : spec.signSpace ? " " : Double.doubleToRawLongBits(value) < 0 ? "-" : "";
      return replaceSpec(format, spec, padField(spec, sign, digits, false));
    }
    if (Double.isInfinite(value)) {
      digits = upper ? "INF" : "inf";
      return replaceSpec(format, spec, padField(spec, sign, digits, false));
    }
    int precision = spec.precision >= 0 ? spec.precision : 6;
    switch (Character.toLowerCase(spec.conversion)) {
      case 'f':
        digits = formatFixed(magnitude, precision, spec.alternate);
        break;
      case 'e':
        digits = formatScientific(magnitude, precision, spec.alternate, upper);
        break;
      case 'g':
        int significant = precision == 0 ? 1 : precision;
        int exponent = decimalExponent(magnitude, significant);
        if (significant > exponent && exponent >= -4) {
          digits = formatFixed(magnitude, significant - 1 - exponent, spec.alternate);
        } else {
          digits = formatScientific(magnitude, significant - 1, spec.alternate, upper);
        }
        if (!spec.alternate) {
          digits = stripTrailingZeros(digits);
        }
        break;
      default:
        return pattern;
    }
    return replaceSpec(format, spec, padField(spec, sign, digits, true));
  }

  public static Chars formatString(Chars pattern, Chars value) {
    String format = pattern.toString();
    FormatSpec spec = parseSpec(format);
    if (spec == null) {
      return pattern;
    }
    String content = value.toString();
    if (spec.precision >= 0 && content.length() > spec.precision) {
      content = content.substring(0, spec.precision);
    }
    return replaceSpec(format, spec, padField(spec, "", content, false));
  }

  private static String formatFixed(double value, int precision, boolean alternate) {
    String result = new java.math.BigDecimal(value)
      .setScale(precision, java.math.RoundingMode.HALF_EVEN)
      .toPlainString();
    if (precision == 0 && alternate) {
      result += ".";
    }
    return result;
  }

  private static int decimalExponent(double value, int significant) {
    if (value == 0) {
      return 0;
    }
    java.math.BigDecimal scientific = new java.math.BigDecimal(value)
      .round(new java.math.MathContext(significant, java.math.RoundingMode.HALF_EVEN));
    return scientific.precision() - scientific.scale() - 1;
  }

  private static String formatScientific(double value, int precision, boolean alternate, boolean upper) {
    java.math.BigDecimal scientific;
    int exponent;
    if (value == 0) {
      scientific = java.math.BigDecimal.ZERO;
      exponent = 0;
    } else {
      scientific = new java.math.BigDecimal(value)
        .round(new java.math.MathContext(precision + 1, java.math.RoundingMode.HALF_EVEN));
      exponent = scientific.precision() - scientific.scale() - 1;
    }
    String mantissa;
    if (value == 0) {
      mantissa = precision == 0 ? "0" : "0." + "0".repeat(precision);
    } else {
      mantissa = scientific.movePointLeft(exponent)
        .setScale(precision, java.math.RoundingMode.HALF_EVEN)
        .toPlainString();
    }
    if (precision == 0 && alternate) {
      mantissa += ".";
    }
    String expText = Integer.toString(Math.abs(exponent));
    if (expText.length() < 2) {
      expText = "0" + expText;
    }
    return mantissa + (upper ? "E" : "e") + (exponent < 0 ? "-" : "+") + expText;
  }

  private static String stripTrailingZeros(String value) {
    int exponent = Math.max(value.indexOf('e'), value.indexOf('E'));
    String mantissa = exponent >= 0 ? value.substring(0, exponent) : value;
    String tail = exponent >= 0 ? value.substring(exponent) : "";
    if (mantissa.indexOf('.') >= 0) {
      int end = mantissa.length();
      while (end > 0 && mantissa.charAt(end - 1) == '0') {
        end--;
      }
      if (end > 0 && mantissa.charAt(end - 1) == '.') {
        end--;
      }
      mantissa = mantissa.substring(0, end);
    }
    return mantissa + tail;
  }

  public static double parseDouble(String input) {
    int pos = 0;
    int length = input.length();
    String whitespace = " \t\n\u000B\f\r";
    while (pos < length && whitespace.indexOf(input.charAt(pos)) >= 0) {
      pos++;
    }
    int start = pos;
    boolean negative = false;
    if (pos < length && (input.charAt(pos) == '+' || input.charAt(pos) == '-')) {
      negative = input.charAt(pos) == '-';
      pos++;
    }
    String remaining = input.substring(pos);
    String lower = remaining.toLowerCase(java.util.Locale.ROOT);
    if (lower.startsWith("infinity") || lower.startsWith("inf")) {
      return negative ? Double.NEGATIVE_INFINITY : Double.POSITIVE_INFINITY;
    }
    if (lower.startsWith("nan")) {
      return negative ? Double.NaN : Double.NaN;
    }
    if (lower.startsWith("0x")) {
      int digits = pos + 2;
      boolean sawDigit = false;
      int base = digits;
      while (digits < length && Character.digit(input.charAt(digits), 16) >= 0) {
        digits++;
        sawDigit = true;
      }
      if (digits < length && input.charAt(digits) == '.') {
        digits++;
        while (digits < length && Character.digit(input.charAt(digits), 16) >= 0) {
          digits++;
          sawDigit = true;
        }
      }
      if (!sawDigit) {
        return negative ? -0.0d : 0.0d;
      }
      String mantissa = input.substring(base, digits);
      String exponent = "0";
      if (digits < length && (input.charAt(digits) == 'p' || input.charAt(digits) == 'P')) {
        int expPos = digits + 1;
        if (expPos < length && (input.charAt(expPos) == '+' || input.charAt(expPos) == '-')) {
          expPos++;
        }
        int expStart = expPos;
        while (expPos < length && Character.isDigit(input.charAt(expPos))) {
          expPos++;
        }
        if (expPos > expStart) {
          exponent = input.substring(digits + 1, expPos);
        }
      }
      if (mantissa.startsWith(".")) {
        mantissa = "0" + mantissa;
      }
      if (mantissa.endsWith(".")) {
        mantissa += "0";
      }
      double value = Double.parseDouble("0x" + mantissa + "p" + exponent);
      return negative ? -value : value;
    }

    // Only ASCII digits are accepted in the decimal form.
    int digits = pos;
    boolean sawDigit = false;
    while (digits < length
      && Character.isDigit(input.charAt(digits))
      && (int) input.charAt(digits) < 128) {
      digits++;
      sawDigit = true;
    }
    if (digits < length && input.charAt(digits) == '.') {
      digits++;
      while (digits < length
        && Character.isDigit(input.charAt(digits))
        && (int) input.charAt(digits) < 128) {
        digits++;
        sawDigit = true;
      }
    }
    if (!sawDigit) {
      return 0;
    }
    int exponentPos = digits;
    if (exponentPos < length && (input.charAt(exponentPos) == 'e' || input.charAt(exponentPos) == 'E')) {
      exponentPos++;
      if (exponentPos < length && (input.charAt(exponentPos) == '+' || input.charAt(exponentPos) == '-')) {
        exponentPos++;
      }
      int expStart = exponentPos;
      while (exponentPos < length
        && Character.isDigit(input.charAt(exponentPos))
        && (int) input.charAt(exponentPos) < 128) {
        exponentPos++;
      }
      if (exponentPos > expStart) {
        digits = exponentPos;
      }
    }
    String value = input.substring(start, digits);
    if (value.endsWith(".")) {
      value += "0";
    }
    if (value.startsWith(".") || value.startsWith("+.") || value.startsWith("-.")) {
      value = value.replace(".", "0.");
    }
    return Double.parseDouble(value);
  }

  public static String toFixedString(double value, int fractionDigits) {
    if (Double.isNaN(value)) {
      return Double.doubleToRawLongBits(value) < 0 ? "-nan" : "nan";
    }
    if (Double.isInfinite(value)) {
      return value < 0 ? "-inf" : "inf";
    }
    return formatFixed(value, fractionDigits, false);
  }

  private static final String[] MONTH_NAMES = {
    "January", "February", "March", "April", "May", "June",
    "July", "August", "September", "October", "November", "December"
  };

  private static final String[] DAY_NAMES = {
    "Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"
  };

  public static Chars formatDate(
    String format,
    int year,
    int month,
    int day,
    int hour,
    int minute,
    int second,
    int weekday) {
    WideStringBuilder result = new WideStringBuilder();
    int index = 0;
    while (index < format.length()) {
      char ch = format.charAt(index);
      if (ch == '%' && index + 1 < format.length()) {
        index++;
        char directive = format.charAt(index);
        int hour12 = hour % 12 == 0 ? 12 : hour % 12;
        switch (directive) {
          case 'd':
            result.appendText(twoDigits(day));
            break;
          case 'm':
            result.appendText(twoDigits(month));
            break;
          case 'y':
            result.appendText(twoDigits(Math.floorMod(year, 100)));
            break;
          case 'Y':
            result.appendText(Integer.toString(year));
            break;
          case 'H':
            result.appendText(twoDigits(hour));
            break;
          case 'I':
            result.appendText(twoDigits(hour12));
            break;
          case 'M':
            result.appendText(twoDigits(minute));
            break;
          case 'S':
            result.appendText(twoDigits(second));
            break;
          case 'p':
            result.appendText(hour < 12 ? "AM" : "PM");
            break;
          case 'P':
            result.appendText(hour < 12 ? "am" : "pm");
            break;
          case 'b':
            result.appendText(MONTH_NAMES[month - 1].substring(0, 3));
            break;
          case 'B':
            result.appendText(MONTH_NAMES[month - 1]);
            break;
          case 'a':
            result.appendText(DAY_NAMES[weekday].substring(0, 3));
            break;
          case 'A':
            result.appendText(DAY_NAMES[weekday]);
            break;
          case 'l':
            result.appendText(hour12 < 10 ? " " + hour12 : Integer.toString(hour12));
            break;
          case '%':
            result.append('%');
            break;
          default:
            result.append('%');
            result.append(directive);
        }
      } else {
        result.append(ch);
      }
      index++;
    }
    if (result.length() >= 64) {
      return Chars.EMPTY;
    }
    return result.toText();
  }

  private static String twoDigits(int value) {
    return value < 10 ? "0" + value : Integer.toString(value);
  }
}
