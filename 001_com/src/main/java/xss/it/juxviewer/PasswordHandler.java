/*
 * Declares the single-method callback used to obtain passwords for encrypted documents.
 */
package xss.it.juxviewer;

import java.util.concurrent.CompletableFuture;

/**
 * Callback consulted when a PDF is encrypted; it supplies the password asynchronously.
 */
@FunctionalInterface
public interface PasswordHandler {
	/**
	 * wrongAttempt is true when asking again after a rejected password.
	 */
	CompletableFuture<String> ask(String fileName, boolean wrongAttempt);
}
