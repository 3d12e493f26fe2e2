/*
 * Text directions carrying native codes 4 to 7. fromValue maps a code back to its constant, and
 * parse turns a name into a direction through Unicode.parseDirection. The predicates, reverse and
 * toString all pass the code to native helpers.
 */
package xss.it.harfbuzz;

import com.daldevo.it.font.DirectionOps;
import com.daldevo.it.font.Unicode;

import java.nio.charset.StandardCharsets;
import java.util.Optional;

public enum Direction {

	LTR(4),
	RTL(5),
	TTB(6),
	BTT(7);

	private final int value;

	Direction(int value) {
		this.value = value;
	}

	public static Direction parse(String text) {
		if (text == null || text.isEmpty()) {
			throw new ShapingArgumentException("a direction is required");
		}
		// The text goes in as UTF-8 bytes. A result outside 4 to 7 makes fromValue empty, which
		// becomes a ShapingArgumentException that quotes the input.
		return fromValue(Unicode.parseDirection(text.getBytes(StandardCharsets.UTF_8), -1))
				.orElseThrow(() -> new ShapingArgumentException("not a direction: \"" + text + "\""));
	}

	/**
	 * Every code other than 4 to 7 gives an empty Optional rather than an exception.
	 */
	static Optional<Direction> fromValue(int value) {
		return switch (value) {
			case 4 -> Optional.of(LTR);
			case 5 -> Optional.of(RTL);
			case 6 -> Optional.of(TTB);
			case 7 -> Optional.of(BTT);
			default -> Optional.empty();
		};
	}

	int getValue() {
		return value;
	}

	public boolean isHorizontal() {
		return DirectionOps.isHorizontal(value);
	}

	public boolean isVertical() {
		return DirectionOps.isVertical(value);
	}

	public boolean isForward() {
		return DirectionOps.isForward(value);
	}

	public boolean isBackward() {
		return DirectionOps.isBackward(value);
	}

	public Direction reverse() {
		// If the native reverse returns a code outside 4 to 7, the call throws
		// IllegalStateException.
		return fromValue(DirectionOps.reverse(value)).orElseThrow(IllegalStateException::new);
	}

	@Override
	public String toString() {
		return Unicode.directionToString(value);
	}
}
