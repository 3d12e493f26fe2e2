package com.daldevo.it.pdf;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Process-wide font configuration: the directories scanned for fonts and the font-name
 * substitutions applied to a {@link FontLookup}. Each falls back to a built-in default when unset.
 *
 * <p>The default directory list covers the conventional font directories of several platforms:
 * Windows ({@code %WINDIR%\Fonts} and {@code %LOCALAPPDATA%\Microsoft\Windows\Fonts}), macOS
 * (system, user, and network {@code Library/Fonts}), Linux/UNIX ({@code /usr/share/fonts}, X11
 * directories, {@code ~/.fonts}, {@code ~/.local/share/fonts}, {@code XDG_DATA_DIRS}), Android
 * ({@code /system/fonts} and the vendor directories), and a {@code lib/fonts} directory under the
 * Java runtime. Entries that are not existing directories on the host are skipped when scanning.
 */
public final class FontDirectories {
	/**
	 * The separators are read once at class load. They fall back to "/" and ":" when the property
	 * is missing.
	 */
	private static final String fileSeparator = System.getProperty("file.separator", "/");
	private static final String pathSeparator = System.getProperty("path.separator", ":");

	/**
	 * Each setter replaces the whole field with an immutable copy. Readers copy the field to a
	 * local once, so one call sees a single consistent value without locking.
	 */
	private static volatile List<String> fontDirectories;
	private static volatile Map<String, String> fontSubstitutions;

	/**
	 * Sets the font directories scanned by {@link #loadFontRegistry()}. A {@code null} or empty list
	 * restores the platform default. The list is defensively copied.
	 */
	public static void setFontDirectories(List<String> directories) {
		// List.copyOf rejects null elements with a NullPointerException, so a list containing null
		// fails here rather than during scanning.
		fontDirectories = (directories == null || directories.isEmpty()) ? null : List.copyOf(directories);
	}

	/**
	 * Sets the process-wide font-name substitution map applied by
	 * {@link #wrapWithSubstitutions(FontLookup)}. A {@code null} or empty map disables substitution.
	 * The map is defensively copied.
	 */
	public static void setFontSubstitutions(Map<String, String> substitutions) {
		// Map.copyOf likewise rejects null keys and values.
		fontSubstitutions = (substitutions == null || substitutions.isEmpty()) ? null : Map.copyOf(substitutions);
	}

	/**
	 * Returns {@code fontSource} wrapped in a {@link FontNameMapper} that applies the configured
	 * substitution map, or the source unchanged when no substitutions are configured.
	 */
	public static FontLookup wrapWithSubstitutions(FontLookup fontSource) {
		Map<String, String> substitutions = FontDirectories.fontSubstitutions;
		return substitutions == null ? fontSource : new FontNameMapper(fontSource, substitutions);
	}

	/**
	 * Builds a {@link FontRegistry} by scanning the configured font directories (or the platform
	 * defaults).
	 */
	public static FontRegistry loadFontRegistry() {
		return loadFontRegistry(false);
	}

	/**
	 * As {@link #loadFontRegistry()}; withDefaults scans the platform defaults after configured
	 * directories too.
	 */
	public static FontRegistry loadFontRegistry(boolean withDefaults) {
		FontRegistry registry = new FontRegistry();

		List<String> configuredDirs = FontDirectories.fontDirectories;
		// Unless withDefaults, a configured list replaces the defaults entirely. No platform
		// directory is added alongside it.
		if (configuredDirs != null) {
			for (String dir : configuredDirs) {
				addFontDirectory(registry, dir);
			}
			if (!withDefaults) {
				return registry;
			}
		}

		// Platform defaults
		// Windows: %WINDIR%\Fonts, %LOCALAPPDATA%\Microsoft\Windows\Fonts
		// macOS: /System/Library/Fonts, /Library/Fonts, ~/Library/Fonts,
		// /Network/Library/Fonts
		// Linux/UNIX: /usr/share/fonts, X11 dirs, ~/.fonts, ~/.local/share/fonts,
		// XDG_DATA_DIRS
		// Android: /system/fonts, /system/font, product/data font dirs
		// Java: <java.home>/lib/fonts
		for (String dir : defaultFontDirectories()) {
			addFontDirectory(registry, dir);
		}
		return registry;
	}

	/** Builds the default font-directory list covering all supported platforms. */
	static List<String> defaultFontDirectories() {
		// The order of entries is the scan order. Paths that match several platforms can appear
		// twice; nothing removes duplicates.
		List<String> directories = new ArrayList<>();
		String userHome = System.getProperty("user.home", "");

		// Windows
		String winDir = System.getenv("WINDIR");
		// SystemRoot is used when WINDIR is unset or empty.
		if (winDir == null || winDir.isEmpty()) {
			winDir = System.getenv("SystemRoot");
		}
		if (winDir != null && !winDir.isEmpty()) {
			directories.add(winDir + fileSeparator + "Fonts");
		}
		String localAppData = System.getenv("LOCALAPPDATA");
		if (localAppData != null && !localAppData.isEmpty()) {
			directories.add(
					localAppData + fileSeparator + "Microsoft" + fileSeparator + "Windows" + fileSeparator + "Fonts");
		}

		// macOS
		directories.add("/System/Library/Fonts");
		directories.add("/System/Library/Fonts/Supplemental");
		directories.add("/Library/Fonts");
		// Without this check, an empty home would yield "/Library/Fonts" a second time, and
		// "/.fonts" and "/.local/share/fonts" below.
		if (!userHome.isEmpty()) {
			directories.add(userHome + "/Library/Fonts");
		}
		directories.add("/Network/Library/Fonts");

		// Linux/UNIX
		directories.add("/usr/share/fonts");
		directories.add("/usr/local/share/fonts");
		directories.add("/usr/share/X11/fonts");
		directories.add("/usr/X11R6/lib/X11/fonts");
		directories.add("/usr/openwin/lib/X11/fonts");
		if (!userHome.isEmpty()) {
			directories.add(userHome + "/.local/share/fonts");
			directories.add(userHome + "/.fonts");
		}
		String xdgDataHome = System.getenv("XDG_DATA_HOME");
		if (xdgDataHome != null && !xdgDataHome.isEmpty()) {
			directories.add(xdgDataHome + "/fonts");
		}
		String xdgDataDirs = System.getenv("XDG_DATA_DIRS");
		if (xdgDataDirs != null && !xdgDataDirs.isEmpty()) {
			// The limit of -1 keeps empty entries. For example, "a::b" gives three entries, and
			// the empty one becomes "/fonts".
			for (String xdgDir : xdgDataDirs.split(pathSeparator, -1)) {
				directories.add(xdgDir + "/fonts");
			}
		}

		// Android
		directories.add("/system/fonts");
		directories.add("/system/font");
		directories.add("/product/fonts");
		directories.add("/system/product/fonts");
		directories.add("/data/fonts");

		// Java runtime
		String javaHome = System.getProperty("java.home", "");
		if (!javaHome.isEmpty()) {
			directories.add(javaHome + fileSeparator + "lib" + fileSeparator + "fonts");
		}
		return directories;
	}

	private static void addFontDirectory(FontRegistry registry, String dir) {
		// Entries that are null, empty, nonexistent or not directories are skipped silently.
		// Path.of throws InvalidPathException for strings the host filesystem cannot represent.
		if (dir == null || dir.isEmpty()) {
			return;
		}
		try {
			if (Files.isDirectory(Path.of(dir))) {
				// The registry receives the path as UTF-8 bytes.
				registry.addDirectory(PdfKey.of(dir.getBytes(StandardCharsets.UTF_8)));
			}
		} catch (InvalidPathException | SecurityException ignore) {
			// Skip platform-irrelevant or unreadable entries.
		}
	}
}
