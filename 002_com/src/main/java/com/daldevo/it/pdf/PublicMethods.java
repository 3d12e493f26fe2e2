package com.daldevo.it.pdf;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import xss.it.pdf.script.spi.JsEngine;

/**
 * The global AF* helpers that form fields name in their format, keystroke and calculate actions, such as
 * {@code AFNumber_Format(2, 0, 0, 0, "$", true)}. Each works on the current event: a format
 * helper rewrites {@code event.value}; a keystroke helper checks the text being typed (or, when
 * the value is committed, the whole value) and sets {@code event.rc} to false to refuse it.
 *
 * <p>Separator styles: 0 "1,234.56", 1 "1234.56", 2 "1.234,56", 3 "1234,56", 4 "1'234.56".
 * Negative styles: 0 minus sign, 1 red text, 2 parentheses, 3 red text in parentheses.
 */
public final class PublicMethods {

    /** The layouts of AFDate_Format and AFDate_Keystroke, by index. */
    private static final String[] DATE_FORMATS = {
        "m/d", "m/d/yy", "mm/dd/yy", "mm/yy", "d-mmm", "d-mmm-yy", "dd-mmm-yy", "yy-mm-dd",
        "mmm-yy", "mmmm-yy", "mmm d, yyyy", "mmmm d, yyyy", "m/d/yy h:MM tt", "m/d/yy HH:MM"};

    /** The layouts of AFTime_Format and AFTime_Keystroke, by index. */
    private static final String[] TIME_FORMATS = {"HH:MM", "h:MM tt", "HH:MM:ss", "h:MM:ss tt"};

    /** The masks of AFSpecial_Format: zip code, zip+4, phone number, social security number. */
    private static final String[] SPECIAL_MASKS = {"99999", "99999-9999", "999-9999", "999-99-9999"};

    private static final Pattern NUMBER = Pattern.compile("\\d+\\.?\\d*|\\.\\d+");
    private static final Pattern MONTH_ENTRY = Pattern.compile("(\\p{L}+)\\[(\\d+)\\]");

    @FunctionalInterface
    private interface Helper {
        ScriptResult call(JsRuntime doc, EventDispatcher event, Object[] args);
    }

    private PublicMethods() {
    }

    public static void register(JsRuntime document) {
        define(document, "AFNumber_Format", PublicMethods::numberFormat);
        define(document, "AFNumber_Keystroke", PublicMethods::numberKeystroke);
        define(document, "AFPercent_Format", PublicMethods::percentFormat);
        define(document, "AFPercent_Keystroke", PublicMethods::numberKeystroke);
        define(document, "AFSimple_Calculate", PublicMethods::simpleCalculate);
        define(document, "AFDate_FormatEx", (doc, event, args) -> dateFormat(doc, event, args, null));
        define(document, "AFDate_Format", (doc, event, args) -> dateFormat(doc, event, args, DATE_FORMATS));
        define(document, "AFDate_KeystrokeEx", (doc, event, args) -> dateKeystroke(doc, event, args, null));
        define(document, "AFDate_Keystroke", (doc, event, args) -> dateKeystroke(doc, event, args, DATE_FORMATS));
        define(document, "AFTime_FormatEx", (doc, event, args) -> dateFormat(doc, event, args, null));
        define(document, "AFTime_Format", (doc, event, args) -> dateFormat(doc, event, args, TIME_FORMATS));
        define(document, "AFTime_KeystrokeEx", (doc, event, args) -> dateKeystroke(doc, event, args, null));
        define(document, "AFTime_Keystroke", (doc, event, args) -> dateKeystroke(doc, event, args, TIME_FORMATS));
        define(document, "AFSpecial_Format", PublicMethods::specialFormat);
        define(document, "AFSpecial_Keystroke", PublicMethods::specialKeystroke);
        define(document, "AFSpecial_KeystrokeEx", PublicMethods::maskKeystroke);
        define(document, "AFMergeChange",
                (doc, event, args) -> ScriptResult.ofValue(doc.newString(mergeChange(event))));
    }

    /** Binds a helper to the current event; errors are reported as "name: message". */
    private static void define(JsRuntime document, String name, Helper helper) {
        JsEngine.Method method = (self, args) -> {
            EventDispatcher event = document.currentScope();
            ScriptResult result = event == null
                    ? ScriptResult.ofErrorCode(JsErrors.ErrorCode.kBadObjectError)
                    : helper.call(document, event, args);
            if (result.hasError()) {
                document.reportError(JsErrors.prefixedMessage(name, null, result.getError()));
                return null;
            }
            return result.hasValue() ? result.getValue() : null;
        };
        document.defineGlobalMethod(name, method);
    }

    // ---- The event ----

    /** The field value the event carries; empty when it carries none. */
    private static String value(EventDispatcher event) {
        return event.hasValue() ? event.getValue().toString() : "";
    }

    private static void setValue(EventDispatcher event, String value) {
        if (event.hasValue()) {
            event.setValue(Chars.ofString(value));
        }
    }

    /** The value the keystroke would leave: the committed value, or the value with the change typed in. */
    static String mergeChange(EventDispatcher event) {
        String value = value(event);
        if (event.isWillCommit()) {
            return value;
        }
        int start = Math.max(0, Math.min(event.getSelectionStart(), value.length()));
        int end = Math.max(start, Math.min(event.getSelectionEnd(), value.length()));
        return value.substring(0, start) + event.getChange() + value.substring(end);
    }

    /** A message text that the document defines (see MessageStrings). */
    private static String message(JsRuntime doc, String id) {
        return doc.toWideString(doc.getProperty(doc.getGlobalObject(), id)).toString();
    }

    /** Tells the user, and refuses the event. */
    private static void reject(JsRuntime doc, EventDispatcher event, String text) {
        doc.getEngine().showDialog(Chars.ofString(text), Chars.EMPTY, 0, 0);
        event.setAccepted(false);
    }

    private static int intArg(JsRuntime doc, Object[] args, int index) {
        return args.length > index && JsBindings.isPresent(doc, args[index]) ? doc.toInt32(args[index]) : 0;
    }

    private static String stringArg(JsRuntime doc, Object[] args, int index) {
        return args.length > index && JsBindings.isPresent(doc, args[index]) ? doc.toWideString(args[index]).toString() : "";
    }

    private static boolean boolArg(JsRuntime doc, Object[] args, int index) {
        return args.length > index && JsBindings.isPresent(doc, args[index]) && doc.toBoolean(args[index]);
    }

    // ---- Numbers ----

    /**
     * The number in a field value written in the given separator style, or {@code null} when there
     * is none. A leading minus sign or an opening parenthesis makes it negative.
     */
    static Double makeNumber(String text, int sepStyle) {
        String plain = sepStyle == 2 || sepStyle == 3
                ? text.replace(".", "").replace(',', '.')
                : text.replace(",", "").replace("'", "");
        Matcher matcher = NUMBER.matcher(plain);
        if (!matcher.find()) {
            return null;
        }
        double number = Double.parseDouble(matcher.group().endsWith(".") ? matcher.group() + "0" : matcher.group());
        String before = plain.substring(0, matcher.start());
        return before.contains("-") || before.contains("(") ? -number : number;
    }

    /** The magnitude with nDec decimals, grouped and separated as the style says. */
    static String formatNumber(double magnitude, int nDec, int sepStyle) {
        String fixed = BigDecimal.valueOf(magnitude).setScale(Math.max(0, nDec), RoundingMode.HALF_UP).toPlainString();
        int point = fixed.indexOf('.');
        String whole = point < 0 ? fixed : fixed.substring(0, point);
        String fraction = point < 0 ? "" : fixed.substring(point + 1);
        String group = switch (sepStyle) {
            case 0 -> ",";
            case 2 -> ".";
            case 4 -> "'";
            default -> "";
        };
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < whole.length(); i++) {
            if (i > 0 && (whole.length() - i) % 3 == 0) {
                out.append(group);
            }
            out.append(whole.charAt(i));
        }
        if (!fraction.isEmpty()) {
            out.append(sepStyle == 2 || sepStyle == 3 ? ',' : '.').append(fraction);
        }
        return out.toString();
    }

    /** Colours the event's field red for a negative value, black otherwise. */
    private static void setTextColor(JsRuntime doc, EventDispatcher event, boolean red) {
        if (!event.getEventCategory().equals(PdfName.ofAscii("Field"))) {
            return;
        }
        FormFieldObject field = event.getTargetFieldObject();
        if (field != null) {
            Object color = doc.getProperty(doc.getProperty(doc.getGlobalObject(), "color"), red ? "red" : "black");
            doc.setProperty(field.getTarget(), "textColor", color);
        }
    }

    /** AFNumber_Format(nDec, sepStyle, negStyle, currStyle, strCurrency, bCurrencyPrepend). */
    private static ScriptResult numberFormat(JsRuntime doc, EventDispatcher event, Object[] args) {
        if (args.length < 6) {
            return ScriptResult.ofErrorCode(JsErrors.ErrorCode.kParamError);
        }
        String value = value(event);
        if (value.isEmpty()) {
            return ScriptResult.empty();
        }
        int sepStyle = intArg(doc, args, 1);
        int negStyle = intArg(doc, args, 2);
        Double number = makeNumber(value, sepStyle);
        if (number == null) {
            setValue(event, "");
            return ScriptResult.empty();
        }
        String text = formatNumber(Math.abs(number), intArg(doc, args, 0), sepStyle);
        boolean negative = number < 0 && !text.matches("[0.,']*");
        String currency = stringArg(doc, args, 4);
        text = boolArg(doc, args, 5) ? currency + text : text + currency;
        if (negative && (negStyle == 2 || negStyle == 3)) {
            text = "(" + text + ")";
        } else if (negative && negStyle == 0) {
            text = "-" + text;
        }
        if (negStyle == 1 || negStyle == 3) {
            setTextColor(doc, event, negative);
        }
        setValue(event, text);
        return ScriptResult.empty();
    }

    /** AFPercent_Format(nDec, sepStyle[, bPercentPrepend]): the value times 100, with a percent sign. */
    private static ScriptResult percentFormat(JsRuntime doc, EventDispatcher event, Object[] args) {
        if (args.length < 2) {
            return ScriptResult.ofErrorCode(JsErrors.ErrorCode.kParamError);
        }
        String value = value(event);
        if (value.isEmpty()) {
            return ScriptResult.empty();
        }
        int sepStyle = intArg(doc, args, 1);
        Double number = makeNumber(value, sepStyle);
        if (number == null) {
            setValue(event, "");
            return ScriptResult.empty();
        }
        String text = formatNumber(Math.abs(number * 100), intArg(doc, args, 0), sepStyle);
        text = boolArg(doc, args, 2) ? "%" + text : text + "%";
        setValue(event, number < 0 && !text.matches("%?[0.,']*%?") ? "-" + text : text);
        return ScriptResult.empty();
    }

    /**
     * AFSimple_Calculate(cFunction, cFields): the value becomes the sum ("SUM"), product ("PRD"),
     * average ("AVG"), least ("MIN") or greatest ("MAX") of the named fields' values (an array of
     * names, or one string of names separated by commas); a value that is no number counts as 0.
     */
    private static ScriptResult simpleCalculate(JsRuntime doc, EventDispatcher event, Object[] args) {
        if (args.length < 2) {
            return ScriptResult.ofErrorCode(JsErrors.ErrorCode.kParamError);
        }
        String function = stringArg(doc, args, 0).toUpperCase(Locale.ROOT);
        Object array = doc.asArray(args[1]);
        List<String> names = new ArrayList<>(array == null ? List.of(stringArg(doc, args, 1).split(",")) : List.of());
        for (int i = 0; i < doc.arrayLength(array); i++) {
            names.add(doc.toWideString(doc.getElement(array, i)).toString());
        }
        AcroForm form = event.getFormManager().getFormState().getForm();
        double result = function.equals("PRD") ? 1 : 0;
        int count = 0;
        for (String name : names) {
            Chars fieldName = Chars.ofString(name.trim());
            for (int i = 0; i < form.getFieldCount(fieldName); i++, count++) {
                Double number = makeNumber(form.getFieldAt(i, fieldName).getValue().toString(), 0);
                double value = number != null ? number : 0;
                result = switch (function) {
                    case "PRD" -> result * value;
                    case "MIN" -> count == 0 ? value : Math.min(result, value);
                    case "MAX" -> count == 0 ? value : Math.max(result, value);
                    default -> result + value;
                };
            }
        }
        setValue(event, doc.toWideString(doc.newNumber(function.equals("AVG") && count > 0 ? result / count : result)).toString());
        return ScriptResult.empty();
    }

    /**
     * AFNumber_Keystroke(nDec, sepStyle, ...) and AFPercent_Keystroke(nDec, sepStyle): typing
     * must keep the value a number in the making; a committed value must be a number.
     */
    private static ScriptResult numberKeystroke(JsRuntime doc, EventDispatcher event, Object[] args) {
        if (args.length < 2) {
            return ScriptResult.ofErrorCode(JsErrors.ErrorCode.kParamError);
        }
        boolean comma = intArg(doc, args, 1) == 2 || intArg(doc, args, 1) == 3;
        String value = mergeChange(event).trim();
        if (event.isWillCommit()) {
            if (!value.isEmpty() && !GlobalArrays.matchesAny(
                    comma ? GlobalArrays.RE_NUMBER_COMMIT_COMMA_SEP : GlobalArrays.RE_NUMBER_COMMIT_DOT_SEP, value)) {
                reject(doc, event, message(doc, "IDS_INVALID_VALUE") + " [ " + event.getTargetName() + " ]");
            }
        } else if (!GlobalArrays.matchesAny(
                comma ? GlobalArrays.RE_NUMBER_ENTRY_COMMA_SEP : GlobalArrays.RE_NUMBER_ENTRY_DOT_SEP, value)) {
            event.setAccepted(false);
        }
        return ScriptResult.empty();
    }

    // ---- Dates ----

    /** The format argument, or the layout its index picks from {@code table}. */
    private static String dateFormatArg(JsRuntime doc, Object[] args, String[] table) {
        if (table == null) {
            return stringArg(doc, args, 0);
        }
        int index = intArg(doc, args, 0);
        return table[index >= 0 && index < table.length ? index : 0];
    }

    /** AFDate_FormatEx(cFormat) and the others: the value rewritten in the format, through util.printd. */
    private static ScriptResult dateFormat(JsRuntime doc, EventDispatcher event, Object[] args, String[] table) {
        if (args.length < 1) {
            return ScriptResult.ofErrorCode(JsErrors.ErrorCode.kParamError);
        }
        String value = value(event);
        if (value.isEmpty()) {
            return ScriptResult.empty();
        }
        String format = dateFormatArg(doc, args, table);
        double date = parseDateWithFormat(doc, Chars.ofString(value), Chars.ofString(format), null);
        if (Double.isNaN(date)) {
            setValue(event, "");
            return ScriptResult.empty();
        }
        Object util = doc.getProperty(doc.getGlobalObject(), "util");
        Object text = doc.functions().callFunction(doc.getProperty(util, "printd"), util,
                new Object[] {doc.newString(format), doc.newDate(date)});
        setValue(event, doc.toWideString(text).toString());
        return ScriptResult.empty();
    }

    /** AFDate_KeystrokeEx(cFormat) and the others: a committed value must be a date in the format. */
    private static ScriptResult dateKeystroke(JsRuntime doc, EventDispatcher event, Object[] args, String[] table) {
        if (args.length < 1) {
            return ScriptResult.ofErrorCode(JsErrors.ErrorCode.kParamError);
        }
        String value = value(event);
        if (!event.isWillCommit() || value.isEmpty()) {
            return ScriptResult.empty();
        }
        String format = dateFormatArg(doc, args, table);
        if (Double.isNaN(parseDateWithFormat(doc, Chars.ofString(value), Chars.ofString(format), null))) {
            reject(doc, event, message(doc, "IDS_INVALID_DATE") + " [ " + event.getTargetName()
                    + " ] should match format " + format);
        }
        return ScriptResult.empty();
    }

    /** Reads up to {@code max} digits at {@code pos[0]}, after any spaces; -1 when there are none. */
    private static int readNumber(String text, int[] pos, int max) {
        while (pos[0] < text.length() && text.charAt(pos[0]) == ' ') {
            pos[0]++;
        }
        int start = pos[0];
        while (pos[0] < text.length() && pos[0] - start < max && Character.isDigit(text.charAt(pos[0]))) {
            pos[0]++;
        }
        return pos[0] > start ? Integer.parseInt(text.substring(start, pos[0])) : -1;
    }

    private static String readWord(String text, int[] pos) {
        while (pos[0] < text.length() && text.charAt(pos[0]) == ' ') {
            pos[0]++;
        }
        int start = pos[0];
        while (pos[0] < text.length() && Character.isLetter(text.charAt(pos[0]))) {
            pos[0]++;
        }
        return text.substring(start, pos[0]);
    }

    /**
     * Reads a date written in a format of the kind util.printd takes (yyyy, yy, mmmm, mmm, mm, m,
     * dddd, dd, d, HH, H, hh, h, MM, M, ss, s, tt, t; other characters are separators). Month
     * names come from the document's IDS_MONTH_INFO text. A missing year is this year, a missing
     * day the 1st. Answers the time value, or NaN when the value does not read as a date; then
     * {@code wrongFormat[0]}, when given, is set.
     */
    public static double parseDateWithFormat(JsRuntime doc, Chars value, Chars format, boolean[] wrongFormat) {
        String text = value.toString();
        String layout = format.toString();
        int[] pos = {0};
        int year = -1;
        int month = -1;
        int day = -1;
        int hour = 0;
        int minute = 0;
        int second = 0;
        boolean pm = false;
        boolean failed = false;
        for (int i = 0; i < layout.length() && !failed; ) {
            char c = layout.charAt(i);
            int run = 1;
            while (i + run < layout.length() && layout.charAt(i + run) == c) {
                run++;
            }
            i += run;
            switch (c) {
                case 'y' -> {
                    year = readNumber(text, pos, run >= 4 ? 4 : 2);
                    if (run < 4 && year >= 0) {
                        year += year < 50 ? 2000 : 1900;
                    }
                    failed = year < 0;
                }
                case 'm' -> {
                    month = run >= 3 ? monthNumber(doc, readWord(text, pos)) : readNumber(text, pos, 2);
                    failed = month < 1;
                }
                case 'd' -> {
                    if (run >= 3) {
                        readWord(text, pos);
                    } else {
                        day = readNumber(text, pos, 2);
                        failed = day < 0;
                    }
                }
                case 'H', 'h' -> {
                    hour = readNumber(text, pos, 2);
                    failed = hour < 0;
                }
                case 'M' -> {
                    minute = readNumber(text, pos, 2);
                    failed = minute < 0;
                }
                case 's' -> {
                    second = readNumber(text, pos, 2);
                    failed = second < 0;
                }
                case 't' -> pm = readWord(text, pos).toLowerCase(Locale.ROOT)
                        .startsWith(message(doc, "IDS_PM").substring(0, 1));
                default -> {
                    while (pos[0] < text.length() && text.charAt(pos[0]) == ' ') {
                        pos[0]++;
                    }
                    if (pos[0] < text.length() && text.charAt(pos[0]) == c) {
                        pos[0]++;
                    }
                }
            }
        }
        double time = Double.NaN;
        if (!failed && pos[0] >= text.trim().length()) {
            if (pm && hour < 12) {
                hour += 12;
            }
            time = NumberUtils.makeLocalTime(year >= 0 ? year : NumberUtils.yearFromTime(
                    NumberUtils.toLocalTime(NumberUtils.currentTime())), month >= 1 ? month - 1 : 0,
                    day >= 0 ? day : 1, hour, minute, second);
        }
        if (wrongFormat != null) {
            wrongFormat[0] = Double.isNaN(time);
        }
        return time;
    }

    /** The month number (1 to 12) of a name or abbreviation in IDS_MONTH_INFO; -1 for others. */
    private static int monthNumber(JsRuntime doc, String name) {
        Map<String, Integer> months = new HashMap<>();
        Matcher matcher = MONTH_ENTRY.matcher(message(doc, "IDS_MONTH_INFO"));
        while (matcher.find()) {
            months.put(matcher.group(1).toLowerCase(Locale.ROOT), Integer.parseInt(matcher.group(2)));
        }
        return months.getOrDefault(name.toLowerCase(Locale.ROOT), -1);
    }

    // ---- Special formats ----

    /** AFSpecial_Format(psf): 0 zip code, 1 zip+4, 2 phone number, 3 social security number. */
    private static ScriptResult specialFormat(JsRuntime doc, EventDispatcher event, Object[] args) {
        if (args.length < 1) {
            return ScriptResult.ofErrorCode(JsErrors.ErrorCode.kParamError);
        }
        int psf = intArg(doc, args, 0);
        String value = value(event);
        if (value.isEmpty() || psf < 0 || psf >= SPECIAL_MASKS.length) {
            return ScriptResult.empty();
        }
        String mask = SPECIAL_MASKS[psf];
        if (psf == 2 && value.replaceAll("\\D", "").length() >= 10) {
            mask = "(999) 999-9999";
        }
        setValue(event, UtilObject.formatMask(Chars.ofString(mask), Chars.ofString(value)).toString());
        return ScriptResult.empty();
    }

    /** AFSpecial_Keystroke(psf): the text is checked against the RE_* arrays of the kind. */
    private static ScriptResult specialKeystroke(JsRuntime doc, EventDispatcher event, Object[] args) {
        if (args.length < 1) {
            return ScriptResult.ofErrorCode(JsErrors.ErrorCode.kParamError);
        }
        int psf = intArg(doc, args, 0);
        String[][] entry = {GlobalArrays.RE_ZIP_ENTRY, GlobalArrays.RE_ZIP4_ENTRY, GlobalArrays.RE_PHONE_ENTRY,
            GlobalArrays.RE_SSN_ENTRY};
        String[][] commit = {GlobalArrays.RE_ZIP_COMMIT, GlobalArrays.RE_ZIP4_COMMIT, GlobalArrays.RE_PHONE_COMMIT,
            GlobalArrays.RE_SSN_COMMIT};
        if (psf < 0 || psf >= entry.length) {
            return ScriptResult.ofErrorCode(JsErrors.ErrorCode.kValueError);
        }
        String value = mergeChange(event);
        if (event.isWillCommit()) {
            if (!value.isEmpty() && !GlobalArrays.matchesAny(commit[psf], value)) {
                reject(doc, event, message(doc, "IDS_INVALID_VALUE") + " [ " + event.getTargetName() + " ]");
            }
        } else if (!GlobalArrays.matchesAny(entry[psf], value)) {
            event.setAccepted(false);
        }
        return ScriptResult.empty();
    }

    /**
     * AFSpecial_KeystrokeEx(cMask): each character must fit its place in the mask ('9' a digit,
     * 'A' a letter, 'O' a letter or digit, 'X' anything, other mask characters themselves), and a
     * committed value must fill the whole mask.
     */
    private static ScriptResult maskKeystroke(JsRuntime doc, EventDispatcher event, Object[] args) {
        if (args.length < 1) {
            return ScriptResult.ofErrorCode(JsErrors.ErrorCode.kParamError);
        }
        String mask = stringArg(doc, args, 0);
        String value = mergeChange(event);
        boolean fits = value.length() <= mask.length();
        for (int i = 0; fits && i < value.length(); i++) {
            char c = value.charAt(i);
            fits = switch (mask.charAt(i)) {
                case '9' -> Character.isDigit(c);
                case 'A' -> Character.isLetter(c);
                case 'O' -> Character.isLetterOrDigit(c);
                case 'X' -> true;
                default -> c == mask.charAt(i);
            };
        }
        if (event.isWillCommit()) {
            if (!value.isEmpty() && (!fits || value.length() != mask.length())) {
                reject(doc, event, message(doc, "IDS_INVALID_VALUE") + " [ " + event.getTargetName() + " ]");
            }
        } else if (!fits) {
            event.setAccepted(false);
        }
        return ScriptResult.empty();
    }
}
