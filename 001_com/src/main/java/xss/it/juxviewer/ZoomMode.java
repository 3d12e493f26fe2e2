/*
 * Enumerates the three zoom policies a viewer can apply to pages.
 */
package xss.it.juxviewer;

/** Zoom policy: {@link #FIT_WIDTH}/{@link #FIT_PAGE} track the viewport, {@link #CUSTOM} is a user level. */
public enum ZoomMode {
	FIT_WIDTH,
	FIT_PAGE,
	CUSTOM
}
