package xss.it.juxviewer;

import java.nio.file.Path;
import java.time.ZonedDateTime;

/**
 * Backend/controller-neutral PDF metadata projection.
 */
public record DocumentInfo(
		String name,
		Path path,
		long fileSize,
		int pageCount,
		double pageWidth,
		double pageHeight,
		String version,
		String title,
		String author,
		String subject,
		String keywords,
		String creator,
		String producer,
		ZonedDateTime created,
		ZonedDateTime modified,
		boolean encrypted,
		boolean printAllowed,
		boolean copyAllowed) {
}
