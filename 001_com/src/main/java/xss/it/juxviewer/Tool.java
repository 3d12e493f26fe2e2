/*
 * Enumerates the two pointer tools a viewer switches between.
 */
package xss.it.juxviewer;

/** Active tool: {@link #SELECT} selects text, {@link #HAND} is drag-to-pan. */
public enum Tool {
	SELECT,
	HAND
}
