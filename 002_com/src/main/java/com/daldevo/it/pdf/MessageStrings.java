/*
 * Defines named message properties on a document runtime. Each read returns a newly built string
 * holding fixed text, so scripts can look the messages up by key. registerMessages must run once
 * for each runtime that needs them.
 */
package com.daldevo.it.pdf;

public final class MessageStrings extends ScriptObjectBase {
  private static void defineMessage(JsRuntime document, String key, String value) {
    // The getter ignores its target and builds a new string from the captured text on every read.
    document.defineProperty(key, target -> document.newString(value));
  }

  public static void registerMessages(JsRuntime document) {
    defineMessage(
        document,
        "IDS_GREATER_THAN",
        "Invalid value: must be greater than or equal to % s.");
    defineMessage(
        document,
        "IDS_GT_AND_LT",
        "Invalid value: must be greater than or equal to % s and less than or equal to % s.");
    defineMessage(document, "IDS_LESS_THAN", "Invalid value: must be less than or equal to % s.");
    defineMessage(document, "IDS_INVALID_MONTH", "**Invalid**");
    defineMessage(
        document, "IDS_INVALID_DATE", "Invalid date / time: please ensure that the date / time exists.Field");
    defineMessage(
        document, "IDS_INVALID_VALUE", "The value entered does not match the format of the field");
    defineMessage(document, "IDS_AM", "am");
    defineMessage(document, "IDS_PM", "pm");
    // The text lists names, each followed by a month number in brackets, with abbreviations after
    // the full names.
    defineMessage(
        document,
        "IDS_MONTH_INFO",
        "January[1] February[2] March[3] April[4] May[5] June[6] July[7] August[8] September[9] October[10] November[11] December[12] Sept[9] Jan[1] Feb[2] Mar[3] Apr[4] Jun[6] Jul[7] Aug[8] Sep[9] Oct[10] Nov[11] Dec[12]");
    defineMessage(document, "IDS_STARTUP_CONSOLE_MSG", "** ^ _ ^ **");
  }
}
