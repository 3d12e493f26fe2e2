/*
 * Reads a file's bytes and parses them into a PdfDocument, turning every failure into a
 * ViewerException with a Reason the viewer can act on. read maps filesystem errors, including
 * running out of heap on a huge file. load maps library exceptions through map and treats a parser
 * stack overflow as a damaged file. map checks in a fixed order: certificate, then password, then
 * parse errors, then a walk of the cause chain for filesystem errors, with READ_FAILED as the
 * fallback.
 */
package com.daldevo.it.juxviewer.pdf;

import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;

import xss.it.juxviewer.ViewerException;
import xss.it.pdf.PdfDocument;
import xss.it.pdf.exceptions.PdfCertificateRequiredException;
import xss.it.pdf.exceptions.PdfException;
import xss.it.pdf.exceptions.PdfParseException;
import xss.it.pdf.exceptions.PdfPasswordException;

/**
 * The single place where bytes become a {@link PdfDocument} and every library
 * exception becomes a {@link ViewerException}.
 */
public final class PdfFiles {

    private PdfFiles() {
    }

    /**
     * Read a whole file, mapping I/O failures to {@link ViewerException}.
     */
    public static byte[] read(Path path) {
        // A directory is rejected up front with a READ_FAILED that has no cause, before
        // readAllBytes is tried.
        if (Files.isDirectory(path)) {
            throw new ViewerException(ViewerException.Reason.READ_FAILED,
                    path, "Not a file: " + path, null);
        }
        try {
            return Files.readAllBytes(path);
        } catch (NoSuchFileException e) {
            throw new ViewerException(ViewerException.Reason.READ_FAILED,
                    path, "No such file: " + path, e);
        } catch (AccessDeniedException e) {
            throw new ViewerException(ViewerException.Reason.ACCESS_DENIED,
                    path, "Access denied: " + path, e);
        } catch (IOException e) {
            throw new ViewerException(ViewerException.Reason.READ_FAILED,
                    path, e.getMessage(), e);
        } catch (OutOfMemoryError e) {
            throw new ViewerException(ViewerException.Reason.TOO_LARGE,
                    path, "The file is too large to open", e);
        }
    }

    /**
     * Parse {@code bytes} into a ready-to-render document.
     *
     * @param password {@code null} or empty for unencrypted files
     * @throws ViewerException on wrong/missing password, non-PDF input, or
     *                         a damaged file
     */
    public static PdfDocument load(byte[] bytes, String password, Path source) {
        try {
            // Null and empty passwords are treated alike and use the one-argument overload.
            return password == null || password.isEmpty()
                    ? PdfDocument.load(bytes)
                    : PdfDocument.load(bytes, password);
        } catch (PdfException e) {
            // Whether a non-empty password was supplied decides between WRONG_PASSWORD and
            // PASSWORD_REQUIRED in map.
            throw map(e, password != null && !password.isEmpty(), source);
        } catch (StackOverflowError e) {
            // Pathologically nested objects overflow the parser stack; treat
            // the file as un-parseable.
            throw new ViewerException(ViewerException.Reason.NOT_A_PDF,
                    source, "The file is damaged", e);
        }
    }

    private static ViewerException map(PdfException e, boolean hadPassword, Path source) {
        // Checked first, so a certificate requirement is reported before any password case is
        // considered.
        if (e instanceof PdfCertificateRequiredException) {
            return new ViewerException(ViewerException.Reason.CERTIFICATE_REQUIRED,
                    source, e.getMessage(), e);
        }
        if (e instanceof PdfPasswordException) {
            // No password given and refused gives PASSWORD_REQUIRED; a typed password still
            // refused gives WRONG_PASSWORD.
            return new ViewerException(hadPassword
                    ? ViewerException.Reason.WRONG_PASSWORD
                    : ViewerException.Reason.PASSWORD_REQUIRED,
                    source, e.getMessage(), e);
        }
        if (e instanceof PdfParseException) {
            return new ViewerException(ViewerException.Reason.NOT_A_PDF,
                    source, e.getMessage(), e);
        }
        // Keep a filesystem reason when the cause chain carries one.
        for (Throwable t = e; t != null; t = t.getCause()) {
            // Walks from e itself down through getCause until null; the first filesystem exception
            // found decides the reason.
            if (t instanceof java.nio.file.AccessDeniedException) {
                return new ViewerException(ViewerException.Reason.ACCESS_DENIED,
                        source, e.getMessage(), e);
            }
            if (t instanceof java.nio.file.NoSuchFileException) {
                return new ViewerException(ViewerException.Reason.READ_FAILED,
                        source, e.getMessage(), e);
            }
        }
        // Any other library failure falls back to READ_FAILED with the library's message.
        return new ViewerException(ViewerException.Reason.READ_FAILED,
                source, e.getMessage(), e);
    }
}
