package xss.it.juxviewer;

/**
 * A viewer theme.
 */
public enum ViewerTheme {
	/** The light surface. */
	LIGHT,

	/** The dark surface. */
	DARK,

	/** Follow the environment's preference. */
	SYSTEM
}
