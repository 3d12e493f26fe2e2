/*
 * Enumerates the two ways a viewer can lay pages out vertically.
 */
package xss.it.juxviewer;

/** Page flow: {@link #CONTINUOUS} stacks all pages; {@link #SINGLE} shows one at a time. */
public enum PageMode {
	CONTINUOUS,
	SINGLE
}
