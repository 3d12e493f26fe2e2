/*
 * Immutable set of load options: each setter returns a new GlyphLoad with one bit of the flag word
 * changed, or with the hint target or transform replaced. loadGlyphCode reads flags() and
 * transform() on each load. Scaling, hinting and bitmaps are stored as inverted NO_ bits, so
 * DEFAULT with no bits set means scaled, hinted and bitmaps allowed.
 */
package xss.it.freetype;

import static org.lwjgl.util.freetype.FreeType.FT_LOAD_IGNORE_GLOBAL_ADVANCE_WIDTH;
import static org.lwjgl.util.freetype.FreeType.FT_LOAD_NO_BITMAP;
import static org.lwjgl.util.freetype.FreeType.FT_LOAD_NO_HINTING;
import static org.lwjgl.util.freetype.FreeType.FT_LOAD_NO_SCALE;
import static org.lwjgl.util.freetype.FreeType.FT_LOAD_PEDANTIC;

/**
 * Options controlling how a glyph is loaded, the analog of the {@code FT_LOAD_*}
 * flags; {@link #DEFAULT} sets none of them.
 */
public final class GlyphLoad
{
    /**
     * The analog of {@code FT_LOAD_DEFAULT}.
     */
    public static final GlyphLoad DEFAULT = new GlyphLoad(0, null);

    /**
     * Covers bits 16 to 19, where the hint target lives; only target() and target(HintTarget)
     * touch these bits.
     */
    private static final int TARGET_MASK = 0xF0000;

    private final int flags;
    private final GlyphTransform transform;

    private GlyphLoad(int flags, GlyphTransform transform)
    {
        this.flags = flags;
        this.transform = transform;
    }

    private GlyphLoad withFlag(int flag, boolean set)
    {
        // Example: withFlag(2, true) on flags 0 gives 2, and withFlag(2, false) on 3 gives 1; the
        // transform is carried over unchanged.
        return new GlyphLoad(set ? flags | flag : flags & ~flag, transform);
    }

    /**
     * @param scaled whether to load glyphs scaled ({@code FT_LOAD_NO_SCALE} if {@code false})
     * @return these options with scaling toggled
     */
    public GlyphLoad scaled(boolean scaled)
    {
        // The stored bit is a NO_ flag, so the argument is inverted: scaled(false) sets bit value
        // 1.
        return withFlag(FT_LOAD_NO_SCALE, !scaled);
    }

    /**
     * @param hinted whether to hint glyphs ({@code FT_LOAD_NO_HINTING} if {@code false})
     * @return these options with hinting toggled
     */
    public GlyphLoad hinted(boolean hinted)
    {
        return withFlag(FT_LOAD_NO_HINTING, !hinted);
    }

    /**
     * @param allowed whether embedded bitmaps may be loaded ({@code FT_LOAD_NO_BITMAP} if {@code false})
     * @return these options with bitmap loading toggled
     */
    public GlyphLoad bitmaps(boolean allowed)
    {
        return withFlag(FT_LOAD_NO_BITMAP, !allowed);
    }

    /**
     * @param pedantic whether to raise errors for invalid glyph programs
     * @return these options with pedantic mode toggled
     */
    public GlyphLoad pedantic(boolean pedantic)
    {
        // Pedantic mode and ignoring the global advance are positive flags, so the argument is
        // used as given.
        return withFlag(FT_LOAD_PEDANTIC, pedantic);
    }

    /**
     * @param ignore whether to ignore the global advance width
     * @return these options with that toggled
     */
    public GlyphLoad ignoreGlobalAdvanceWidth(boolean ignore)
    {
        return withFlag(FT_LOAD_IGNORE_GLOBAL_ADVANCE_WIDTH, ignore);
    }

    /**
     * @param target the target mode to hint for
     * @return these options hinting for the given target
     */
    public GlyphLoad target(HintTarget target)
    {
        if (target == null)
        {
            throw new FontArgumentException("target is null");
        }
        // & binds tighter than |, so this is (flags & ~TARGET_MASK) | target.flags: the old target
        // bits are cleared before the new ones go in.
        return new GlyphLoad(flags & ~TARGET_MASK | target.flags, transform);
    }

    /**
     * @param transform the transformation to apply while loading, or {@code null} for none
     * @return these options with the transformation set
     */
    public GlyphLoad transform(GlyphTransform transform)
    {
        // A null transform is accepted and means loading without one; the flags are kept.
        return new GlyphLoad(flags, transform);
    }

    /** @return whether glyphs load scaled (the {@code FT_LOAD_NO_SCALE} clear) */
    public boolean isScaled()
    {
        return (flags & FT_LOAD_NO_SCALE) == 0;
    }

    /** @return whether glyphs are hinted (the {@code FT_LOAD_NO_HINTING} clear) */
    public boolean isHinted()
    {
        return (flags & FT_LOAD_NO_HINTING) == 0;
    }

    /** @return whether embedded bitmaps may be loaded (the {@code FT_LOAD_NO_BITMAP} clear) */
    public boolean allowsBitmaps()
    {
        return (flags & FT_LOAD_NO_BITMAP) == 0;
    }

    /** @return whether invalid glyph programs raise errors ({@code FT_LOAD_PEDANTIC}) */
    public boolean isPedantic()
    {
        return (flags & FT_LOAD_PEDANTIC) != 0;
    }

    /** @return whether the global advance width is ignored ({@code FT_LOAD_IGNORE_GLOBAL_ADVANCE_WIDTH}) */
    public boolean ignoresGlobalAdvanceWidth()
    {
        return (flags & FT_LOAD_IGNORE_GLOBAL_ADVANCE_WIDTH) != 0;
    }

    /** @return the target mode selected for hinting ({@link HintTarget#NORMAL} when none matches) */
    public HintTarget target()
    {
        // The target is recovered by matching the masked bits exactly against each HintTarget's
        // flags, in declaration order.
        int masked = flags & TARGET_MASK;
        for (HintTarget target : HintTarget.values())
        {
            if (target.flags == masked)
            {
                return target;
            }
        }
        // Masked bits that match no constant report NORMAL rather than failing.
        return HintTarget.NORMAL;
    }

    /** @return the transformation applied while loading, or {@code null} for none */
    public GlyphTransform transform()
    {
        return transform;
    }

    int flags()
    {
        return flags;
    }

    @Override
    public boolean equals(Object o)
    {
        // Transforms are compared with equals, so options holding equal but distinct transform
        // objects are equal.
        return o instanceof GlyphLoad other && flags == other.flags
                && (transform == null ? other.transform == null : transform.equals(other.transform));
    }

    @Override
    public int hashCode()
    {
        // Combines the same two fields that equals uses, with 0 standing for a null transform.
        return 31 * flags + (transform == null ? 0 : transform.hashCode());
    }

    @Override
    public String toString()
    {
        // Built from the decoded accessors, so the text shows option values rather than the raw
        // flag word.
        return "GlyphLoad["
                + "scaled=" + isScaled()
                + ", hinted=" + isHinted()
                + ", bitmaps=" + allowsBitmaps()
                + ", pedantic=" + isPedantic()
                + ", ignoreGlobalAdvanceWidth=" + ignoresGlobalAdvanceWidth()
                + ", target=" + target()
                + ", transform=" + transform
                + "]";
    }
}
