/*
 * Inserts a dotted-circle glyph into chosen clusters of a glyph buffer in one output pass between
 * clearOutput and finishOutput. It returns false before that pass if bit 0x10 of buffer.flags is
 * set, scratch bit 0x20 is clear, a message callback refuses, or the font lacks the glyph.
 */
package com.daldevo.it.font;

public final class DottedCircles {
	private DottedCircles() {
	}

	public static boolean insertDottedCircles(HbFont context, GlyphBuffer buffer, int addPos, int lookupFlags,
			int reorderClass, int rtlb) {
		if ((buffer.flags & 0x10) != 0) {
			return false;
		}
		if ((buffer.scratchFlags & 0x20) == 0) {
			if (buffer.isMessaging()) {
				buffer.message(context, "skipped inserting dotted-circles because there is no broken syllables");
			}
			return false;
		}
		if ((buffer.isMessaging()) && (!buffer.message(context, "start inserting dotted-circles"))) {
			return false;
		}
		int[] gids = new int[1];
		// 9676 is U+25CC DOTTED CIRCLE
		if (!context.lookupGlyph(9676, gids, 0, 0)) {
			return false;
		}
		int[] dottedCircle = new int[5];
		dottedCircle[0] = 9676;
		Feature.setCategory(dottedCircle, 0, lookupFlags);
		if (rtlb != -1) {
			Feature.setPosition(dottedCircle, 0, rtlb);
		}
		dottedCircle[0] = gids[0];
		buffer.clearOutput();
		buffer.cursor = 0;
		int lastCluster = 0;
		int[] ginfo = new int[5];
		while ((buffer.cursor < buffer.length) && (buffer.successful)) {
			int index = buffer.infoOffset(0);
			int cluster = GlyphInfos.getCluster(buffer.info, index);
			// A cluster gets one circle when its low four bits equal addPos: with addPos 3,
			// cluster 0x23 matches, and the following glyphs of 0x23 fall to nextGlyph because
			// lastCluster now equals it.
			if ((lastCluster != cluster) && ((cluster & 0xF) == addPos)) {
				lastCluster = cluster;
				System.arraycopy(dottedCircle, 0, ginfo, 0, 5);
				ginfo[2] = buffer.info[(index + 2)];
				ginfo[1] = buffer.info[(index + 1)];
				GlyphInfos.setCluster(ginfo, 0, cluster);
				if (reorderClass != -1) {
					// Glyphs of reorderClass at the head of the cluster are passed first, so the
					// circle is output after them.
					while ((buffer.cursor < buffer.length) && (buffer.successful)
							&& (lastCluster == GlyphInfos.getCluster(buffer.info, buffer.infoOffset(0)))
							&& (Feature.getCategory(buffer.info, buffer.infoOffset(0)) == reorderClass)) {
						buffer.nextGlyph();
					}
				}
				buffer.outputInfo(ginfo, 0);
			} else {
				buffer.nextGlyph();
			}
		}
		buffer.finishOutput();
		if (buffer.isMessaging()) {
			buffer.message(context, "end inserting dotted-circles");
		}
		return true;
	}

	/**
	 * Passing -1 for both skips the reorder pass and leaves the circle's position unset.
	 */
	public static boolean insertDottedCircles(HbFont context, GlyphBuffer buffer, int addPos, int lookupFlags) {
		return insertDottedCircles(context, buffer, addPos, lookupFlags, -1, -1);
	}

	/**
	 * Calls clearVariables(3, 1) on the buffer and always returns false.
	 */
	public static boolean skipInsertion(LookupTable.Lookup lookup, HbFont context, GlyphBuffer buffer) {
		buffer.clearVariables(3, 1);
		return false;
	}

}
