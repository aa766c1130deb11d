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
	 * On failure, reports how many bytes of the request were left unsent, or 0.
	 */
	public void uploadFailure(Upload uploadedFile, float remainingUploadSize);
	public void uploadProgress(Upload uploadedFile, int alreadyUploadedChange);
	
	
}
