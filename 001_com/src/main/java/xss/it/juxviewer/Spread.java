/*
 * Enumerates how pages pair side by side, or stay single.
 */
package xss.it.juxviewer;

/** Facing-pages layout; {@link #COVER} shows page 1 alone. */
public enum Spread {
	NONE,
	TWO,
	COVER
}
