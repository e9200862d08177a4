/*
 * Callbacks for upload start, percent progress, completion with redirect, or error.
 */
package com.mibetor.uploader.upload;

public interface UploadListener {
	void onStartUpload();
	void onProgress(int percent);
	void onComplete(String redirect);
	void onError(String message);
}
