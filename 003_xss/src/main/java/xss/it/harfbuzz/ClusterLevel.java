/*
 * Cluster levels, each carrying a fixed int that getValue exposes within the package.
 */
package xss.it.harfbuzz;

public enum ClusterLevel {
	MONOTONE_GRAPHEMES(0),
	MONOTONE_CHARACTERS(1),
	CHARACTERS(2),
	GRAPHEMES(3);

	private final int value;

	ClusterLevel(int value) {
		this.value = value;
	}

	int getValue() {
		return value;
	}
}
