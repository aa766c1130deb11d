package com.elrerel.listeners;

import com.elrerel.upload.Upload;

/**
 * Observer of uploads from registration until success or failure.
 */
public interface UploadListener {

	public void fileRegisterdToBeUploaded(Upload uploadedFile);
	void uploadAboutToBegin( Upload uploadedFile, int aantalBytes );
	public void uploadSuccesful(Upload uploadedFile);
	/**
	 * On failure, reports the share of bytes sent before the upload stopped.
	 */
	public void uploadFailure(Upload uploadedFile, float procentageBytesVerstuurd);
	public void uploadProgress(Upload uploadedFile, int procentagesCompleted);
	
	
}
