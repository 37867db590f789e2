/*
 * Splits text at the last occurrence of a character, keeping either the part before it or the part
 * after it.
 */
package org.kp.tpmg.ttg.cm.printPdfFilter;

public class FileUtil {

	/** Gives the text before the last occurrence of the token; null for null. */
	public static String extractToLastToken(final char token, final String text) {
		return text == null ? null : text.substring(0, text.lastIndexOf(token));
	}

	/** Gives the text after the last occurrence of the token; null for null. */
	public static String extractLastToken(final char token, final String text) {
		// With no token, lastIndexOf gives -1, so the whole text is returned.
		return text == null ? null : text.substring(text.lastIndexOf(token) + 1);
	}
}
