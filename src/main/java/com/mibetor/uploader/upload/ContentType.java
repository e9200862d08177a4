package com.mibetor.uploader.upload;

import java.net.URLConnection;

/**
 * MIME types of the files that are uploaded.
 */
final class ContentType {
	private ContentType() {}

	/**
	 * @return the MIME type for the file name's extension, or null when it is unknown.
	 */
	static String getMimeTypeForFileName(final String fileName) {
		// Only the name's extension is looked at; the file contents are never read.
		return URLConnection.guessContentTypeFromName(fileName);
	}
}
