package com.elrerel.defaultClasses;

import com.elrerel.upload.Upload;

/**
 * Base of the app's data objects.
 */
public class BaseObject {

	/**
	 * Called by Upload.setup before the file is read; subclasses override it to prepare or swap
	 * the file.
	 */
	public void processFileBeforeUpload(Upload upload) {
	}
}
