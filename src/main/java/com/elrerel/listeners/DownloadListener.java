package com.elrerel.listeners;

import com.elrerel.download.Download;

/**
 * Observer of download events, from registration through progress to completion.
 */
public interface DownloadListener {

	public void fileRegisterdToBeDownloaded(Download downloadedFile);
	/**
	 * 
	 * @param downloadedFile, the downloaded file
	 * @return boolean, does the observer want to take any further actions?
	 */
	public boolean fileDownloaded(Download downloadedFile);
	/**
	 * Called instead of fileDownloaded when the downloaded file was already handled.
	 */
	public void fileDownloadedButAlreadyHandled(Download downloadedFile);
	public void downloadProgress(Download downloadedFile, int bytesRead);
	
	
}
