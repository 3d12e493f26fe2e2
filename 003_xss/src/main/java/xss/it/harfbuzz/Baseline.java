/*
 * Lists baseline kinds, each holding a fixed int that tag() turns into a Tag through Tag.of and
 * that getTagValue exposes only within the package.
 */
package xss.it.harfbuzz;

public enum Baseline {
	ROMAN(0x726F6D6E),
	HANGING(0x68616E67),
	IDEO_FACE_BOTTOM_OR_LEFT(0x69636662),
	IDEO_FACE_TOP_OR_RIGHT(0x69636674),
	IDEO_FACE_CENTRAL(0x49636663),
	IDEO_EMBOX_BOTTOM_OR_LEFT(0x6964656F),
	IDEO_EMBOX_TOP_OR_RIGHT(0x69647470),
	IDEO_EMBOX_CENTRAL(0x49646365),
	MATH(0x6D617468);

	private final int tagValue;

	Baseline(int tagValue) {
		this.tagValue = tagValue;
	}

	public Tag tag() {
		return Tag.of(tagValue);
	}

	int getTagValue() {
		return tagValue;
	}
}
