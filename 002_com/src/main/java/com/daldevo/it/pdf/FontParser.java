/*
 * Static helpers for PDF font descriptor flag bits, glyph-name lookups through GlyphNames,
 * subset-prefix stripping, width scaling, and reading big-endian fields from TrueType-style binary
 * tables. The table readers check lengths before slicing and return an empty key, 0 or null when
 * the input is too short or the item is absent.
 */
package com.daldevo.it.pdf;

import xss.it.freetype.GlyphNames;

public final class FontParser {
	public record TableLocation(int offset, int length) {
	}

	public static boolean isForceBold(int flags) {
		return (flags & 0x40000) != 0;
	}

	public static boolean isItalic(int flags) {
		return (flags & 0x40) != 0;
	}

	public static boolean isFixedPitch(int flags) {
		return (flags & 1) != 0;
	}

	public static boolean isSerif(int flags) {
		return (flags & 2) != 0;
	}

	public static boolean isScript(int flags) {
		return (flags & 8) != 0;
	}

	public static boolean isAllCaps(int flags) {
		return (flags & 0x10000) != 0;
	}

	public static boolean isFixedWidth(int flags) {
		return (flags & 1) != 0;
	}

	public static boolean hasFlagBit16(int flags) {
		return (flags & 0x10) != 0;
	}

	public static boolean isItalicStyle(int flags) {
		return (flags & 0x40) != 0;
	}

	public static char glyphNameToChar(String name) {
		return (char) GlyphNames.unicodeOf(name);
	}

	public static PdfKey glyphNameAt(int code) {
		return PdfKey.of(GlyphNames.nameOf(code));
	}

	/**
	 * Removes a tag of exactly six uppercase ASCII letters and a '+', so "ABCDEF+Helvetica"
	 * becomes "Helvetica". A null name, a name of six bytes or fewer, or any other byte pattern is
	 * returned unchanged.
	 */
	public static PdfKey stripSubsetPrefix(PdfKey name) {
		if (name == null || name.length() <= 6 || name.unsignedByteAt(6) != '+') {
			return name;
		}
		for (int i = 0; i < 6; i++) {
			int byteValue = name.unsignedByteAt(i);
			if (byteValue < 'A' || byteValue > 'Z') {
				return name;
			}
		}
		return name.dropFirst(7);
	}

	/**
	 * Computes value * 1000 / fontSize with half of fontSize added first, using integer division
	 * for that half. For example, value 5 and fontSize 12 give (5000 + 6) / 12 ≈ 417.2, which
	 * becomes 417. A zero fontSize skips the division and only clamps the value.
	 */
	public static int scaleThousandths(long value, int fontSize) {
		if (fontSize == 0) {
			return clampToInt(value);
		}
		return clampToInt((value * 1000.0 + fontSize / 2) / fontSize);
	}

	public static PdfKey readNameString(ByteSpan input, int nameId) {
		if (input.length() < 6) {
			return PdfKey.of(new byte[0]);
		}

		// The header is three unsigned 16-bit fields followed by 12-byte records. The record field
		// at byte 6 is the one matched against nameId.
		int recordCount = ByteReader.readU16BE(input.slice(2, 2));
		int stringOffset = ByteReader.readU16BE(input.slice(4, 2));
		// A string-storage offset past the end would make dropFirst fail, so this case yields an
		// empty name instead.
		if (input.length() < stringOffset) {
			return PdfKey.of(new byte[0]);
		}

		ByteSpan stringTable = input.dropFirst(stringOffset);
		ByteSpan records = input.dropFirst(6);

		// Checks that every declared 12-byte record fits, so the slices in the loop stay inside
		// the input.
		if (records.length() < recordCount * 12) {
			return PdfKey.of(new byte[0]);
		}

		for (int i = 0; i < recordCount; i++) {
			ByteSpan record = records.slice(i * 12, 12);
			if (ByteReader.readU16BE(record.slice(6, 2)) == nameId) {
				int platformId = ByteReader.readU16BE(record.prefix(2));
				int encodingId = ByteReader.readU16BE(record.slice(2, 2));
				int length = ByteReader.readU16BE(record.slice(8, 2));
				int offset = ByteReader.readU16BE(record.slice(10, 2));

				// Platform 1 with encoding 0 is returned as raw bytes. Platform 3 with encoding 1
				// is UTF-16BE, so it is converted to UTF-8, and an empty or odd-length string is
				// rejected. A matching record on any other platform is skipped, and the first
				// supported match wins.
				if (platformId == 1 && encodingId == 0) {
					return sliceTable(stringTable, offset, length);
				}

				if (platformId == 3 && encodingId == 1) {
					PdfKey name = sliceTable(stringTable, offset, length);
					if (name.isEmpty() || name.length() % 2 != 0) {
						return PdfKey.of(new byte[0]);
					}

					return Chars.fromUtf16Be(ByteSpan.of(name.toBytes()))
							.toUtf8Bytes();
				}
			}
		}

		return PdfKey.of(new byte[0]);
	}

	/**
	 * Scans 16-byte directory entries, reading the tag at byte 0, the offset at byte 8 and the
	 * length at byte 12. A trailing partial entry is ignored, and null means the tag is absent.
	 */
	public static TableLocation findTable(ByteSpan directory, int tag) {
		int tableCount = directory.length() / 16;
		for (int i = 0; i < tableCount; i++) {
			ByteSpan entry = directory.slice(i * 16, 16);
			if (ByteReader.readU32BE(entry.prefix(4)) == tag) {
				int offset = ByteReader.readU32BE(entry.slice(8, 4));
				int length = ByteReader.readU32BE(entry.slice(12, 4));
				return new TableLocation(offset, length);
			}
		}
		return null;
	}

	public static int readCodePageRange(ByteSpan table) {
		if (table.length() < 86) {
			return 0;
		}
		return ByteReader.readU32BE(table.slice(78, 4));
	}

	public static int readGlyphCount(ByteSpan maxp) {
		if (maxp.length() < 6) {
			return 0;
		}
		return ByteReader.readU16BE(maxp.slice(4, 2));
	}

	public static int findFaceIndex(ByteSpan collection, int faceOffset) {
		// Returns 0 both when the offset is absent and when it matches at index 0.
		if (collection.length() < 12) {
			return 0;
		}
		// Caps the declared face count by the number of 4-byte offsets that actually fit after the
		// 12-byte header.
		int faceCount = Math.min(ByteReader.readU32BE(collection.slice(8, 4)), (collection.length() - 12) / 4);
		for (int i = 0; i < faceCount; i++) {
			if (ByteReader.readU32BE(collection.slice(12 + i * 4, 4)) == faceOffset) {
				return i;
			}
		}
		return 0;
	}

	private static PdfKey sliceTable(ByteSpan base, int offset, int size) {
		if (base.length() < offset + size) {
			return PdfKey.of(new byte[0]);
		}
		return PdfKey.of(PdfName.of(base.slice(offset, size)));
	}

	/**
	 * Saturates at the int limits instead of letting the cast wrap, and truncates the fraction
	 * toward zero.
	 */
	private static int clampToInt(double value) {
		if (value >= Integer.MAX_VALUE) {
			return Integer.MAX_VALUE;
		}
		if (value <= Integer.MIN_VALUE) {
			return Integer.MIN_VALUE;
		}
		return (int) value;
	}
}
