/*
 * Holds the script, direction, language, feature list, cluster level, flag bits and substitute
 * glyph and code point values for one shaping run. Values are gathered in the mutable Builder,
 * which checks each argument as it is set, and build() copies them into an immutable
 * ShapingOptions; toBuilder() goes the other way so one setting can be changed without touching
 * the original. The seven boolean settings share one int of flag bits, read by the getters and
 * passed raw through getFlags(). Unset script, direction and language stay null inside and surface
 * as empty Optionals.
 */
package xss.it.harfbuzz;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

/**
 * The text properties and behavior options a shaping run works under, as an immutable value assembled with a
 * fluent {@link #builder() builder}.
 */
public final class ShapingOptions {
	/** The defaults: no script, direction or language set, no features, monotone-grapheme clusters and no
	* flags set. */
	public static final ShapingOptions DEFAULT = builder().build();

	/**
	 * Script, direction and language are null when not set; their getters wrap them in an Optional
	 * rather than exposing null.
	 */
	private final Script script;
	private final Direction direction;
	private final Language language;
	/**
	 * Always an unmodifiable copy made by the constructor, so neither the builder it came from nor
	 * a caller can change it after build().
	 */
	private final List<Feature> features;
	private final ClusterLevel clusterLevel;
	/**
	 * Bit set read by the boolean getters: 1 beginning of text, 2 end of text, 4 preserve and 8
	 * remove default ignorables, 0x10 no dotted circle, 0x40 unsafe-to-concat, 0x80
	 * safe-to-insert-tatweel.
	 */
	private final int flags;
	private final int invisibleGlyphId;
	private final int notFoundGlyphId;
	private final int notFoundVariationSelectorGlyphId;
	private final int replacementCodepoint;

	/** Creates a builder carrying the defaults; see {@link #DEFAULT}. */
	public static Builder builder() {
		return new Builder();
	}

	/** A new builder preloaded with these values, for adjusting one setting. */
	public Builder toBuilder() {
		// Copies every field, features included, into a fresh builder; the features are added to
		// the builder's own list, so editing the builder leaves this value untouched.
		Builder b = new Builder();
		b.script = this.script;
		b.direction = this.direction;
		b.language = this.language;
		b.features.addAll(this.features);
		b.clusterLevel = this.clusterLevel;
		b.flags = this.flags;
		b.invisibleGlyphId = this.invisibleGlyphId;
		b.notFoundGlyphId = this.notFoundGlyphId;
		b.notFoundVariationSelectorGlyphId = this.notFoundVariationSelectorGlyphId;
		b.replacementCodepoint = this.replacementCodepoint;
		return b;
	}

	ShapingOptions(Builder b) {
		this.script = b.script;
		this.direction = b.direction;
		this.language = b.language;
		// Copying before wrapping matters: wrapping the builder's list directly would let later
		// addFeature or features calls on the same builder change an already built value.
		this.features = Collections.unmodifiableList(new ArrayList<>(b.features));
		this.clusterLevel = b.clusterLevel;
		this.flags = b.flags;
		this.invisibleGlyphId = b.invisibleGlyphId;
		this.notFoundGlyphId = b.notFoundGlyphId;
		this.notFoundVariationSelectorGlyphId = b.notFoundVariationSelectorGlyphId;
		this.replacementCodepoint = b.replacementCodepoint;
	}

	/** The script the text is shaped in, or {@linkplain Optional#empty() empty} when none was set. */
	public Optional<Script> script() {
		return Optional.ofNullable(script);
	}

	/** The direction the text is laid out in, or {@linkplain Optional#empty() empty} when none was set. */
	public Optional<Direction> direction() {
		return Optional.ofNullable(direction);
	}

	/** The language the text is shaped in, or {@linkplain Optional#empty() empty} when none was set. */
	public Optional<Language> language() {
		return Optional.ofNullable(language);
	}

	/** The feature settings applied across the run, unmodifiable and in the order they were added. */
	public List<Feature> features() {
		return features;
	}

	/** The cluster level of the run. */
	public ClusterLevel clusterLevel() {
		return clusterLevel;
	}

	/** Whether the beginning-of-text flag is set. */
	public boolean beginningOfText() {
		// Each getter masks one bit; for flags 3, beginningOfText and endOfText are true and the
		// rest false.
		return (flags & 1) != 0;
	}

	/** Whether the end-of-text flag is set. */
	public boolean endOfText() {
		return (flags & 2) != 0;
	}

	/** Whether default-ignorable code points are to be preserved. */
	public boolean preserveDefaultIgnorables() {
		return (flags & 4) != 0;
	}

	/** Whether default-ignorable code points are to be removed. */
	public boolean removeDefaultIgnorables() {
		return (flags & 8) != 0;
	}

	/** Whether the dotted circle is not to be inserted. */
	public boolean doNotInsertDottedCircle() {
		return (flags & 0x10) != 0;
	}

	/** Whether the produce-unsafe-to-concat flag is set. */
	public boolean produceUnsafeToConcat() {
		return (flags & 0x40) != 0;
	}

	/** Whether the produce-safe-to-insert-tatweel flag is set. */
	public boolean produceSafeToInsertTatweel() {
		return (flags & 0x80) != 0;
	}

	/** The glyph id used for invisible characters; {@code 0} by default. */
	public int invisibleGlyph() {
		return invisibleGlyphId;
	}

	/** The glyph id used for characters the font has no glyph for; {@code 0} by default. */
	public int notFoundGlyph() {
		return notFoundGlyphId;
	}

	/** The glyph id used for variation selectors the font has no glyph for, or {@code -1}, the default. */
	public int notFoundVariationSelectorGlyph() {
		return notFoundVariationSelectorGlyphId;
	}

	/** The replacement code point; the default is {@code U+FFFD}. */
	public int replacementCodepoint() {
		return replacementCodepoint;
	}

	/** The raw flag bits, as the shaping call takes them. */
	int getFlags() {
		return flags;
	}

	@Override
	public String toString() {
		// Only the text properties, features, cluster level and flags appear; the glyph ids and
		// replacement code point are left out, and the flags print in hex, e.g. flags=0x3.
		return "ShapingOptions[script=" + script + ", direction=" + direction + ", language=" + language
			+ ", features=" + features + ", clusterLevel=" + clusterLevel
			+ ", flags=0x" + Integer.toHexString(flags) + "]";
	}

	/** A fluent builder for {@link ShapingOptions}. */
	public static final class Builder {
		/**
		 * Builder state is package-visible so toBuilder and the ShapingOptions constructor read
		 * and write it directly; the initial values here are the defaults that DEFAULT captures.
		 */
		Script script;
		Direction direction;
		Language language;
		final List<Feature> features = new ArrayList<>();
		ClusterLevel clusterLevel = ClusterLevel.MONOTONE_GRAPHEMES;
		int flags = 0;
		/** Glyph ids default to 0, the variation-selector glyph to {@code -1}. */
		int invisibleGlyphId;
		int notFoundGlyphId;
		int notFoundVariationSelectorGlyphId = -1;
		int replacementCodepoint = 0xFFFD;

		Builder() {
		}

		/** Sets the script the text is shaped in, or {@code null} for none. */
		public Builder script(Script script) {
			this.script = script;
			return this;
		}

		/** Sets the direction the text is laid out in, or {@code null} for none. */
		public Builder direction(Direction direction) {
			this.direction = direction;
			return this;
		}

		/** Sets the language the text is shaped in, or {@code null} for none. */
		public Builder language(Language language) {
			this.language = language;
			return this;
		}

		/** Replaces the feature settings with the given ones, in the order listed. */
		public Builder features(Feature... features) {
			// Checked here because Arrays.asList on a null array would fail with a
			// NullPointerException instead of the library's own exception.
			if (features == null) throw new ShapingArgumentException("features must not be null");
			return features(Arrays.asList(features));
		}

		/** Replaces the feature settings with those of the given list, kept in the order listed; neither the
		* list nor any of its features may be null. */
		public Builder features(List<Feature> list) {
			if (list == null) throw new ShapingArgumentException("features must not be null");
			// Every element is checked before the list is cleared, so a null element throws and
			// leaves the earlier feature settings in place.
			for (Feature feature : list) {
				if (feature == null) throw new ShapingArgumentException("a feature must not be null");
			}
			features.clear();
			features.addAll(list);
			return this;
		}

		/** Adds a single feature to those already added, in order. */
		public Builder addFeature(Feature feature) {
			// Appends rather than replaces, so after features(a, b) a call to addFeature(c) leaves
			// a, b, c.
			if (feature == null) throw new ShapingArgumentException("a feature must not be null");
			features.add(feature);
			return this;
		}

		/** Sets the cluster level; it must not be null. */
		public Builder clusterLevel(ClusterLevel level) {
			if (level == null) throw new ShapingArgumentException("a cluster level is required");
			this.clusterLevel = level;
			return this;
		}

		/** Sets the beginning-of-text flag. */
		public Builder beginningOfText(boolean on) {
			// Each flag setter passes its bit to setFlag; preserveDefaultIgnorables and
			// removeDefaultIgnorables use separate bits, so both can be on at once.
			return setFlag(1, on);
		}

		/** Sets the end-of-text flag. */
		public Builder endOfText(boolean on) {
			return setFlag(2, on);
		}

		/** Sets whether default-ignorable code points are preserved. */
		public Builder preserveDefaultIgnorables(boolean on) {
			return setFlag(4, on);
		}

		/** Sets whether default-ignorable code points are removed. */
		public Builder removeDefaultIgnorables(boolean on) {
			return setFlag(8, on);
		}

		/** Sets whether the dotted circle is not inserted. */
		public Builder doNotInsertDottedCircle(boolean on) {
			return setFlag(16, on);
		}

		/** Sets the produce-unsafe-to-concat flag. */
		public Builder produceUnsafeToConcat(boolean on) {
			return setFlag(64, on);
		}

		/** Sets the produce-safe-to-insert-tatweel flag. */
		public Builder produceSafeToInsertTatweel(boolean on) {
			return setFlag(128, on);
		}

		/** Sets the glyph id used for invisible characters; it must not be negative. */
		public Builder invisibleGlyph(int glyphId) {
			this.invisibleGlyphId = validateGlyph(glyphId);
			return this;
		}

		/** Sets the glyph id used for characters the font has no glyph for; it must not be negative. */
		public Builder notFoundGlyph(int glyphId) {
			this.notFoundGlyphId = validateGlyph(glyphId);
			return this;
		}

		/** Sets the glyph id used for variation selectors the font has no glyph for, or {@code -1}. */
		public Builder notFoundVariationSelectorGlyph(int glyphId) {
			// Unlike the other glyph setters, -1 is accepted here, so the allowed range is -1 and
			// up; -2 throws.
			if (glyphId < -1) throw new ShapingArgumentException("glyph must be -1 or a glyph id: " + glyphId);
			this.notFoundVariationSelectorGlyphId = glyphId;
			return this;
		}

		/** Sets the replacement code point, which must be a Unicode code point; the default is
		* {@code U+FFFD}. */
		public Builder replacementCodepoint(int codepoint) {
			// Only the numeric range is checked, so any value from 0 to 0x10FFFF passes.
			if (codepoint < 0 || codepoint > 0x10FFFF) {
				throw new ShapingArgumentException("not a Unicode code point: " + codepoint);
			}
			this.replacementCodepoint = codepoint;
			return this;
		}

		/** Assembles the immutable options value. */
		public ShapingOptions build() {
			// The builder stays usable afterwards; building again, or after more changes, gives an
			// independent value because the constructor copies the feature list.
			return new ShapingOptions(this);
		}

		private Builder setFlag(int flag, boolean on) {
			// Sets the bit with OR or clears it with AND NOT; with flags 3, setFlag(1, false)
			// gives 3 & ~1 = 2, and setFlag(4, true) then gives 6.
			flags = on ? flags | flag : flags & ~flag;
			return this;
		}

		/**
		 * Shared by invisibleGlyph and notFoundGlyph; returns the id unchanged so the setter can
		 * assign the result in one step.
		 */
		private static int validateGlyph(int glyphId) {
			if (glyphId < 0) throw new ShapingArgumentException("glyph id must not be negative: " + glyphId);
			return glyphId;
		}
	}
}
