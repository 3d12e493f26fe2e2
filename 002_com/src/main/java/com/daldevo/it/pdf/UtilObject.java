/*
 * Implements the script object "util": printf-style formatting, date formatting with printd, mask
 * formatting with printx, date parsing with scand, and byteToChar. register defines the static
 * class and binds each handler through makeMethod. Each handler receives the JsRuntime and the raw
 * argument array, and returns a ScriptResult holding either a new script value or an error code.
 * printf splits its format at each '%' and lets classifyFormat choose how to convert the matching
 * argument. printd rewrites a picture string into %-directives that Printf.formatDate fills.
 */
package com.daldevo.it.pdf;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.OptionalInt;

import xss.it.pdf.script.spi.JsObjectType;

/**
 * Expose util APIs for formatting, printing, and string helpers.
 */
public final class UtilObject extends ScriptObjectBase {

    /**
     * Longer runs of a letter come first, so "mmmm" becomes "%B" instead of being split by "mm"
     * into "%m%m".
     */
    private static final String[][] FORMAT_TOKENS = {
        // order matters
        {"mmmm", "%B"},
        {"mmm", "%b"},
        {"mm", "%m"},
        {"dddd", "%A"},
        {"ddd", "%a"},
        {"dd", "%d"},
        {"yyyy", "%Y"},
        {"yy", "%y"},
        {"HH", "%H"},
        {"hh", "%I"},
        {"MM", "%M"},
        {"ss", "%S"},
        {"TT", "%p"},
        {"tt", "%P"},
        {"h", "%l"}
    };

    /**
     * Set by register and passed to each method binding as the reference UtilObject::getClassId.
     */
    private static int classId;

    public static int getClassId() {
        return classId;
    }

    public UtilObject(Object target, JsRuntime document) {
        super(target, document);
    }

    private static MethodSpec makeMethod(ObjectRegistry engine, String name, JsBindings.CallHandler<UtilObject> handler) {
        return new MethodSpec(
                name,
                JsBindings.createMethod(
                        engine,
                        name,
                        "util",
                        UtilObject::getClassId,
                        UtilObject.class,
                        handler));
    }

    /**
     * Defines "util" as a static object with a JsBindings constructor and destructor, then binds
     * the five handlers to the id just stored.
     */
    public static void register(ObjectRegistry engine) {
        classId =
                engine.defineObject(
                        "util",
                        JsObjectType.STATIC,
                        JsBindings.constructor(UtilObject::new),
                        JsBindings.destructor());
        applyMethods(
                engine,
                classId,
                List.of(
                        makeMethod(engine, "printd", UtilObject::printd),
                        makeMethod(engine, "printf", UtilObject::printf),
                        makeMethod(engine, "printx", UtilObject::printx),
                        makeMethod(engine, "scand", UtilObject::scand),
                        makeMethod(engine, "byteToChar", UtilObject::byteToChar)
                )
        );
    }

    /**
     * Result of classifyFormat: which conversion printf applies to the argument paired with a
     * format piece; kInvalid leaves the piece as written.
     */
    public enum ArgType {
        kInvalid,
        kInt,
        kDouble,
        kString
    }

    /**
     * Case rule used while formatMask copies input characters; the mask characters '<', '>' and
     * '=' switch it.
     */
    enum CaseMode {
        kPreserveCase,
        kUpperCase,
        kLowerCase
    }

    /**
     * Changes case by setting or clearing bit 0x20, e.g. 'a' (0x61) becomes 'A' (0x41) in upper
     * mode; characters that the CharUtil tests reject pass through unchanged.
     */
    private static char applyCase(char c, CaseMode mode) {
        if (mode == CaseMode.kLowerCase && CharUtil.isUpper(c)) {
            return (char) (c | 0x20);
        }
        if (mode == CaseMode.kUpperCase && CharUtil.isLower(c)) {
            return (char) (c & ~0x20);
        }
        return c;
    }

    /**
     * Format piece i is paired with args[i] because args[0] is the format itself; pieces beyond
     * the supplied arguments are appended unchanged, and surplus arguments are ignored.
     */
    private ScriptResult printf(JsRuntime document, Object[] args) {
        int argSize = args.length;
        if (argSize < 1) {
            return ScriptResult.ofErrorCode(JsErrors.ErrorCode.kParamError);
        }

        // A marker character is prepended so that a leading '%' is found by the search
        // starting at index 1; it is removed from the result.
        Chars cFormat =
                new WideStringBuilder().append('S').appendString(document.toWideString(args[0])).toText();
        List<Chars> strArray = new ArrayList<>();
        int iOldPos = 0;

        OptionalInt iPos;
        // Each pass cuts the text from the previous '%' up to the next one, e.g. "a%d b%s" becomes
        // "Sa%d b%s" and splits into "Sa" and "%d b", leaving "%s" for the tail.
        while ((iPos = cFormat.indexOf(StringView.ofChar('%'), iOldPos + 1)).isPresent()) {
            strArray.add(cFormat.substring(iOldPos, iPos.getAsInt() - iOldPos));
            iOldPos = iPos.getAsInt();
        }
        // The last piece runs from the final '%' to the end; with no '%' at all, it is the whole
        // marked format.
        strArray.add(cFormat.tail(iOldPos));

        // Piece 0 holds only the marker and any leading literal text, so it is copied without
        // formatting.
        WideStringBuilder builder = new WideStringBuilder(strArray.get(0));
        for (int i = 1;  i < strArray.size(); ++i) {
            Chars[] sArg = {strArray.get(i)};
            if (i >= argSize) {
                builder.appendString(sArg[0]);
            } else {
                Chars swResult;
                // classifyFormat may rewrite an 's' specifier in sArg[0] to 'S', which is why the
                // piece travels in a one-element array and is read back afterwards.
                switch (classifyFormat(sArg)) {
                    case kInt:
                        swResult = Printf.formatInt(sArg[0], document.toInt32(args[i]));
                        break;
                    case kDouble:
                        swResult = Printf.formatDouble(sArg[0], document.toDouble(args[i]));
                        break;
                    case kString:
                        swResult = Printf.formatString(sArg[0], document.toWideString(args[i]));
                        break;
                    // For kInvalid the argument is still consumed, and the piece is appended as
                    // written.
                    default:
                        swResult = sArg[0];
                        break;
                }
                builder.appendString(swResult);
            }
        }
        // fromIndex(1) drops the 'S' marker added at the start.
        return ScriptResult.ofValue(document.newString(builder.toText().view().fromIndex(1)));
    }

    /**
     * Requires a format and a date; the date is converted to local time and split into fields
     * before either the numeric or the picture format is applied.
     */
    private ScriptResult printd(JsRuntime document, Object[] args) {
        int argSize =  args.length;
        if (argSize < 2) {
            return ScriptResult.ofErrorCode(JsErrors.ErrorCode.kParamError);
        }
        if (!document.isDate(args[1])) {
            return ScriptResult.ofErrorCode(JsErrors.ErrorCode.kSecondParamNotDateError);
        }

        Object arg2 = args[1];
        // A date that passed the isDate check but holds NaN is rejected here as invalid.
        if (arg2 == null || Double.isNaN(document.toDouble(arg2))) {
            return ScriptResult.ofErrorCode(JsErrors.ErrorCode.kSecondParamInvalidDateError);
        }
        double dDate = NumberUtils.toLocalTime(document.toDouble(arg2));
        int iYear = NumberUtils.yearFromTime(dDate);
        int iMonth = NumberUtils.monthFromTime(dDate) + 1; // JS month starts from 0
        int iDay = NumberUtils.dayFromTime(dDate);
        int iHour = NumberUtils.hourFromTime(dDate);
        int iMin = NumberUtils.minuteFromTime(dDate);
        int iSec = NumberUtils.secondFromTime(dDate);

        // A numeric format selects one of three fixed layouts; style 0 writes "D:" followed by the
        // four-digit year and the two-digit month, day, hour, minute and second, so hour 9 appears
        // as "09".
        if (document.isNumber(args[0])) {
            String swResult;
            switch (document.toInt32(args[0])) {
                case 0:
                    swResult =
                            String.format(Locale.ROOT, 
                                    "D:%04d%02d%02d%02d%02d%02d",
                                    iYear,
                                    iMonth,
                                    iDay,
                                    iHour,
                                    iMin,
                                    iSec);
                    break;
                case 1:
                    swResult =
                            String.format(Locale.ROOT, 
                                    "%04d.%02d.%02d %02d:%02d:%02d",
                                    iYear,
                                    iMonth,
                                    iDay,
                                    iHour,
                                    iMin,
                                    iSec);
                    break;
                case 2:
                    swResult =
                            String.format(Locale.ROOT, 
                                    "%04d/%02d/%02d %02d:%02d:%02d",
                                    iYear,
                                    iMonth,
                                    iDay,
                                    iHour,
                                    iMin,
                                    iSec);
                    break;
                // Numeric styles other than 0, 1 and 2 are refused.
                default:
                    return ScriptResult.ofErrorCode(JsErrors.ErrorCode.kValueError);
            }
            return ScriptResult.ofValue(
                    document.newString(Chars.ofString(swResult).view()));
        }

        if (!document.isString(args[0])) {
            return ScriptResult.ofErrorCode(JsErrors.ErrorCode.kTypeError);
        }

        // A truthy third argument is answered with a not-supported error.
        if (argSize > 2 && document.toBoolean(args[2])) {
            return ScriptResult.ofErrorCode(JsErrors.ErrorCode.kNotSupportedError);
        }

        // Literal '%' characters are stripped first, so every '%' left in the text comes from a
        // token replacement below.
        StringBuilder wsFormat = new StringBuilder(
                document.toWideString(args[0]).toString().replace("%", ""));

        // Replace tokens in decreasing length and avoid interference.
        for (String[] formatToken : FORMAT_TOKENS) {
            int pos = 0;
            while (true) {
                // The search resumes at the replacement, and no replacement contains its own
                // token, so the loop ends.
                pos = wsFormat.indexOf(formatToken[0], pos);
                if (pos < 0) {
                    break;
                }
                wsFormat.replace(pos, pos + formatToken[0].length(), formatToken[1]);
            }
        }

        // Years below zero are refused with a value error before any numbers are written into the
        // text.
        if (iYear < 0) {
            return ScriptResult.ofErrorCode(JsErrors.ErrorCode.kValueError);
        }
        // Replace the remaining single-letter tokens with their numeric values.
        char[] aToken = {'m', 'd', 'H', 'h', 'M', 's'};
        // The value for 'h' is on a 12-hour scale: 15 gives 3, while 12 and 0 stay as they are.
        int aValue[] = {iMonth, iDay, iHour, (iHour > 12) ? iHour - 12 :  iHour, iMin, iSec};
        for (int i = 0; i < aToken.length; i++) {
            int pos = 0;
            while (true) {
                pos = wsFormat.indexOf(String.valueOf(aToken[i]), pos);
                if (pos < 0) {
                    break;
                }
                // A letter right after '%' belongs to a directive inserted above, such as the 'm'
                // of "%m", and must stay for Printf.formatDate; with month 3 and day 5, "m/d"
                // becomes "3/5".
                if (pos == 0 ||  wsFormat.charAt(pos - 1) != '%') {
                    wsFormat.replace(pos, pos + 1, Integer.toString(aValue[i]));
                } else {
                    // Skip letters that belong to a % directive.
                    ++pos;
                }
            }
        }

        // Printf.formatDate then expands the remaining directives from the date fields and the
        // weekday.
        return ScriptResult.ofValue(
                document.newString(
                        Printf.formatDate(
                                wsFormat.toString(), iYear, iMonth, iDay, iHour, iMin, iSec, NumberUtils.weekDayFromTime(dDate)).view()));
    }

    /**
     * Both the mask and the input are converted to strings; fewer than two arguments is a
     * parameter error.
     */
    private ScriptResult printx(JsRuntime document, Object[] args) {
        if (args.length < 2) {
            return ScriptResult.ofErrorCode(JsErrors.ErrorCode.kParamError);
        }
        return ScriptResult.ofValue(document.newString(
                formatMask(document.toWideString(args[0]), document.toWideString(args[1])).view()));
    }

    /**
     * Walks the mask once and consumes input as placeholders demand. With mask "99-99", input
     * "1a234" gives "12-34", because the 'a' is dropped while the same '9' waits for a digit.
     * Input "1" gives "1-", since placeholders with no input left are skipped but literals still
     * print.
     */
    public static Chars formatMask(Chars mask, Chars input) {
        WideStringBuilder output = new WideStringBuilder(mask.length());
        int iCount = 0;
        int iIndex = 0;
        boolean bEscaped = false;
        CaseMode caseMode = CaseMode.kPreserveCase;
        while (iIndex < mask.length()) {
            // The character after a backslash is copied literally, even if it is a placeholder
            // letter.
            if (bEscaped) {
                bEscaped = false;
                output.append(mask.charAtChecked(iIndex++));
                continue;
            }
            switch (mask.charAtChecked(iIndex)) {
                case '\\':
                    bEscaped = true;
                    iIndex++;
                    break;
                case '<':
                    caseMode = CaseMode.kLowerCase;
                    iIndex++;
                    break;
                case '>':
                    caseMode = CaseMode.kUpperCase;
                    iIndex++;
                    break;
                case '=':
                    caseMode = CaseMode.kPreserveCase;
                    iIndex++;
                    break;
                // '?' copies the next input character of any kind; once the input is used up, it
                // is simply skipped.
                case '?':
                    if (iCount < input.length()) {
                        output.append(applyCase(input.charAtChecked(iCount++), caseMode));
                    }
                    iIndex++;
                    break;
                // '*' stays at the same mask position while input remains, so it copies all
                // remaining input before the mask moves on.
                case '*':
                    if (iCount < input.length()) {
                        output.append(applyCase(input.charAtChecked(iCount++), caseMode));
                    } else {
                        iIndex++;
                    }
                    break;
                case 'A':
                    // An input character that is not an ASCII letter is discarded and the mask
                    // index stays put, so this 'A' tries the next input character.
                    if (iCount < input.length()) {
                        char c = input.charAtChecked(iCount++);
                        if (isAscii(c) && isAlpha(c)) {
                            output.append(applyCase(c, caseMode));
                            iIndex++;
                        }
                    } else {
                        iIndex++;
                    }
                    break;
                case 'X':
                    if (iCount < input.length()) {
                        char c = input.charAtChecked(iCount++);
                        if (isAscii(c) && isAlnum(c)) {
                            output.append(applyCase(c, caseMode));
                            iIndex++;
                        }
                    } else {
                        iIndex++;
                    }
                    break;
                // Digits are copied without case handling; a non-digit is dropped in the same way
                // as for 'A' and 'X'.
                case '9':
                    if (iCount < input.length()) {
                        if (CharUtil.isDigit(input.charAtChecked(iCount))) {
                            output.append(input.charAtChecked(iCount));
                            iIndex++;
                        }
                        iCount++;
                    } else {
                        iIndex++;
                    }
                    break;
                // Any other mask character is literal output and consumes no input.
                default:
                    output.append(mask.charAtChecked(iIndex++));
            }
        }
        return output.toText();
    }

    /**
     * Checks if the character is an ASCII character.
     */
    private static boolean isAscii(char c) {
        return (c >= 0 && c < 128);
    }

    /**
     * Checks if an ASCII character is a letter (a-z, A-Z).
     */
    private static boolean isAlpha(char c) {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
    }

    /**
     * Checks if an ASCII character is alphanumeric (a-z, A-Z, 0-9).
     */
    private static boolean isAlnum(char c) {
        return isAlpha(c) || (c >= '0' && c <= '9');
    }

    /**
     * An empty value string yields the current time as a Date without parsing; otherwise
     * parseDateWithFormat reads it, and a NaN result becomes undefined rather than an error.
     */
    private ScriptResult scand(JsRuntime document, Object[] args) {
        if (args.length < 2) {
            return ScriptResult.ofErrorCode(JsErrors.ErrorCode.kParamError);
        }

        Chars expFormat = document.toWideString(args[0]);
        Chars expValue = document.toWideString(args[1]);

        double dRet = NumberUtils.currentTime();
        if (expValue.length() > 0) {
            dRet = PublicMethods.parseDateWithFormat(document, expValue, expFormat, null);
        }
        if (Double.isNaN(dRet)) {
            return ScriptResult.ofValue(document.newUndefined());
        }

        return ScriptResult.ofValue(document.newDate(dRet));
    }

    /**
     * Accepts codes 0 to 255 inclusive: 65 gives a one-character string with code 65, while 256 or
     * -1 is a value error.
     */
    private ScriptResult byteToChar(JsRuntime document, Object[] args) {
        if (args.length < 1) {
            return ScriptResult.ofErrorCode(JsErrors.ErrorCode.kParamError);
        }

        int code = document.toInt32(args[0]);
        if (code < 0 || code > 255) {
            return ScriptResult.ofErrorCode(JsErrors.ErrorCode.kValueError);
        }
        return ScriptResult.ofValue(document.newString(StringView.ofChar((char) code)));
    }

    /**
     * Scans one printf piece with a state machine. It waits for '%', skips the flags + - # and
     * space, reads width digits, then an optional '.' and precision digits, then the specifier
     * letter. A state that does not take a character hands it on via continue, which skips the
     * index increment. For example, "%-5.2f" yields kDouble, and "%s" yields kString after being
     * rewritten to "%S".
     */
    public static ArgType classifyFormat(Chars[] psFormat) {
        ArgType iArgFlag = ArgType.kInvalid;
        int iToken = 0;
        final int kInit = 0;
        final int kFlag = 1;
        final int kWidth = 2;
        final int kPrecision = 3;
        final int kSpecifier = 4;
        final int kFormat = 5;
        int iState = kInit;
        int iPrecisionCount = 0;
        while (iToken < psFormat[0].length()) {
            char c = psFormat[0].charAtChecked(iToken);
            switch (iState) {
                case kInit:
                    if (c == '%') {
                        iState = kFlag;
                    }
                    break;
                case kFlag:
                    if (c == '+' || c == '-' || c == '#' || c == ' ') {
                        break;
                    }
                    iState = kWidth;
                    continue;
                case kWidth:
                    // Non-conformant border case: "*12.5f" should be invalid.
                    if (c == '*') {
                        return ArgType.kInvalid;
                    }
                    if (CharUtil.isDigit(c)) {
                        break;
                    }
                    if (c == '.') {
                        iState = kPrecision;
                        break;
                    }
                    iState = kSpecifier;
                    continue;
                case kPrecision:
                    // Non-conformant border case: "%12.*f" should be invalid.
                    if (c == '*') {
                        return ArgType.kInvalid;
                    }
                    if (CharUtil.isDigit(c)) {
                        ++iPrecisionCount;
                        break;
                    }
                    iState = kSpecifier;
                    continue;
                case kSpecifier:
                    if (c == 'c' || c == 'C' || c == 'd' || c == 'i' || c == 'o' || c == 'u' || c == 'x' || c == 'X') {
                        iArgFlag = ArgType.kInt;
                    } else if (c == 'e' || c == 'E' || c == 'f' || c == 'g' || c == 'G') {
                        iArgFlag = ArgType.kDouble;
                    } else if (c == 's' || c == 'S') {
                        WideStringBuilder builder = new WideStringBuilder(psFormat[0]);
                        builder.setCharAt(iToken, 'S'); // Use wide string for result string.
                        psFormat[0] = builder.toText();
                        iArgFlag = ArgType.kString;
                    } else {
                        // Invalid format
                        return ArgType.kInvalid;
                    }
                    iState = kFormat;
                    break;
                case kFormat:
                    // More than one format specifier
                    if (c == '%') {
                        return ArgType.kInvalid;
                    }
                    break;
                default:
                    break;
            }
            iToken++;
        }
        // Precision is counted in digits, not by value: "%.123d" has three and is rejected, while
        // "%.12d" passes.
        if (iArgFlag == ArgType.kInt && iPrecisionCount > 2) {
            return ArgType.kInvalid;
        }
        // A piece that ends before any specifier, such as "%5", returns kInvalid.
        return iArgFlag;
    }
}
