/*
 * HarfBuzz's common text-property helpers for the public layer: the engine version, four-character
 * tags, directions, scripts, interned languages, feature and variation setting strings, and the
 * channels of a colour. Text arrives as bytes with an explicit length, where a negative length
 * means "up to the first zero byte"; the bytes are copied into native memory for each call.
 * Colours are HarfBuzz's hb_color_t: blue, green, red and alpha from the top byte down.
 */
package com.daldevo.it.font;

import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;
import org.lwjgl.util.harfbuzz.hb_feature_t;
import org.lwjgl.util.harfbuzz.hb_variation_t;

import java.nio.ByteBuffer;

import static org.lwjgl.util.harfbuzz.HarfBuzz.HB_COLOR;
import static org.lwjgl.util.harfbuzz.HarfBuzz.hb_color_get_alpha;
import static org.lwjgl.util.harfbuzz.HarfBuzz.hb_color_get_blue;
import static org.lwjgl.util.harfbuzz.HarfBuzz.hb_color_get_green;
import static org.lwjgl.util.harfbuzz.HarfBuzz.hb_color_get_red;
import static org.lwjgl.util.harfbuzz.HarfBuzz.hb_direction_from_string;
import static org.lwjgl.util.harfbuzz.HarfBuzz.hb_direction_to_string;
import static org.lwjgl.util.harfbuzz.HarfBuzz.hb_feature_from_string;
import static org.lwjgl.util.harfbuzz.HarfBuzz.hb_feature_to_string;
import static org.lwjgl.util.harfbuzz.HarfBuzz.hb_language_from_string;
import static org.lwjgl.util.harfbuzz.HarfBuzz.hb_language_get_default;
import static org.lwjgl.util.harfbuzz.HarfBuzz.hb_language_matches;
import static org.lwjgl.util.harfbuzz.HarfBuzz.hb_language_to_string;
import static org.lwjgl.util.harfbuzz.HarfBuzz.hb_script_from_iso15924_tag;
import static org.lwjgl.util.harfbuzz.HarfBuzz.hb_script_from_string;
import static org.lwjgl.util.harfbuzz.HarfBuzz.hb_script_get_horizontal_direction;
import static org.lwjgl.util.harfbuzz.HarfBuzz.hb_tag_from_string;
import static org.lwjgl.util.harfbuzz.HarfBuzz.hb_tag_to_string;
import static org.lwjgl.util.harfbuzz.HarfBuzz.hb_variation_from_string;
import static org.lwjgl.util.harfbuzz.HarfBuzz.hb_variation_to_string;
import static org.lwjgl.util.harfbuzz.HarfBuzz.hb_version_string;

/**
 * Tags, directions, scripts, languages, settings strings and colours.
 */
public final class Unicode {

    /** Room for a formatted feature or variation; HarfBuzz writes far less. */
    private static final int FORMAT_SIZE = 128;

    private Unicode() {
    }

    /** The version of the HarfBuzz library in use, such as "14.3.0". */
    public static String version() {
        return hb_version_string();
    }

    /** A text call's bytes, with a negative length meaning up to the first zero byte. */
    @FunctionalInterface
    private interface TextCall<T> {
        T run(ByteBuffer text);
    }

    private static <T> T withText(byte[] bytes, int length, TextCall<T> call) {
        int size = length;
        if (size < 0) {
            size = 0;
            while (size < bytes.length && bytes[size] != 0) {
                size++;
            }
        }
        ByteBuffer text = MemoryUtil.memAlloc(Math.max(size, 1));
        try {
            text.put(bytes, 0, size).flip();
            return call.run(text);
        } finally {
            MemoryUtil.memFree(text);
        }
    }

    /** The tag of up to four characters, padded with spaces. */
    public static int tagFromBytes(byte[] bytes, int length) {
        return withText(bytes, length, text -> hb_tag_from_string(text));
    }

    /** Writes the tag's four characters into out from offset on. */
    public static void tagToBytes(int tag, byte[] out, int offset) {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            ByteBuffer text = stack.malloc(4);
            hb_tag_to_string(tag, text);
            text.get(out, offset, 4);
        }
    }

    /** The direction code named by the text ("ltr", "rtl", "ttb", "btt"), or 0. */
    public static int parseDirection(byte[] bytes, int length) {
        return withText(bytes, length, text -> hb_direction_from_string(text));
    }

    public static String directionToString(int direction) {
        return hb_direction_to_string(direction);
    }

    /** The script of an ISO 15924 code such as "Latn". */
    public static int scriptFromString(byte[] bytes, int length) {
        return withText(bytes, length, text -> hb_script_from_string(text));
    }

    public static int scriptFromIso15924Tag(int tag) {
        return hb_script_from_iso15924_tag(tag);
    }

    /** The script's horizontal direction code, or 0 when it has none. */
    public static int scriptHorizontalDirection(int script) {
        return hb_script_get_horizontal_direction(script);
    }

    /** The interned language of a BCP 47 tag. */
    public static HbLanguage languageFromBytes(byte[] bytes, int length) {
        return withText(bytes, length, text -> HbLanguage.of(hb_language_from_string(text)));
    }

    /** The language of the process locale. */
    public static HbLanguage systemLanguage() {
        return HbLanguage.of(hb_language_get_default());
    }

    /** Whether {@code specific} is {@code language} or a more specific form of it. */
    public static boolean languagesMatch(HbLanguage language, HbLanguage specific) {
        return hb_language_matches(HbLanguage.pointer(language), HbLanguage.pointer(specific));
    }

    public static String languageName(HbLanguage language) {
        return hb_language_to_string(HbLanguage.pointer(language));
    }

    /** Parses a feature setting such as "-kern" or "aalt[3:5]=2" into the record. */
    public static boolean parseFeature(byte[] bytes, int length, FeatureRecord record) {
        return withText(bytes, length, text -> {
            try (MemoryStack stack = MemoryStack.stackPush()) {
                hb_feature_t feature = hb_feature_t.calloc(stack);
                if (!hb_feature_from_string(text, feature)) {
                    return false;
                }
                record.tag = feature.tag();
                record.value = feature.value();
                record.start = feature.start();
                record.end = feature.end();
                return true;
            }
        });
    }

    /** The feature as a setting string. */
    public static String format(FeatureRecord record) {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            hb_feature_t feature = hb_feature_t.malloc(stack)
                    .tag(record.tag).value(record.value).start(record.start).end(record.end);
            ByteBuffer text = stack.calloc(FORMAT_SIZE);
            hb_feature_to_string(feature, text);
            return MemoryUtil.memUTF8(MemoryUtil.memAddress(text));
        }
    }

    /** Parses a variation setting such as "wght=700" into the record. */
    public static boolean parseVariation(byte[] bytes, int length, VariationRecord record) {
        return withText(bytes, length, text -> {
            try (MemoryStack stack = MemoryStack.stackPush()) {
                hb_variation_t variation = hb_variation_t.calloc(stack);
                if (!hb_variation_from_string(text, variation)) {
                    return false;
                }
                record.tag = variation.tag();
                record.value = variation.value();
                return true;
            }
        });
    }

    /** The variation as a setting string. */
    public static String formatVariation(VariationRecord record) {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            hb_variation_t variation = hb_variation_t.malloc(stack).tag(record.tag).value(record.value);
            ByteBuffer text = stack.calloc(FORMAT_SIZE);
            hb_variation_to_string(variation, text);
            return MemoryUtil.memUTF8(MemoryUtil.memAddress(text));
        }
    }

    public static int alpha(int color) {
        return hb_color_get_alpha(color) & 0xFF;
    }

    public static int red(int color) {
        return hb_color_get_red(color) & 0xFF;
    }

    public static int green(int color) {
        return hb_color_get_green(color) & 0xFF;
    }

    public static int blue(int color) {
        return hb_color_get_blue(color) & 0xFF;
    }

    public static int getAlpha(int color) {
        return alpha(color);
    }

    public static int getRed(int color) {
        return red(color);
    }

    public static int getGreen(int color) {
        return green(color);
    }

    public static int getBlue(int color) {
        return blue(color);
    }

    /** The colour with the given channels, each 0 to 255. */
    public static int fromBgra(int blue, int green, int red, int alpha) {
        return HB_COLOR(blue, green, red, alpha);
    }
}
