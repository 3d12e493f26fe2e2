/*
 * Enumerates the panel kinds a viewer can show beside the pages.
 */
package xss.it.juxviewer;

/** Side panels (mutually exclusive); {@link #NONE} hides them. */
public enum SidePanel {
	NONE,
	THUMBNAILS,
	OUTLINE,
	LAYERS,
	ATTACHMENTS
}
