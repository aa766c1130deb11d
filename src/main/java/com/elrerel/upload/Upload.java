/*
 * Holds one file upload: its parameters (file, action, extra data map, identifier, owning
 * instance, OAuth flag) and the progress and result state that the upload worker writes and
 * listeners read. setup() must run first. It lets the owner adjust the upload, then checks that
 * the file exists and the action is non-empty, and resets the progress counters. getPOST() then
 * reads the whole file and puts it, Base64-encoded, into the data map along with a checksum. It
 * turns the action and that map into the request values. deconstruct() empties the map and drops
 * every reference once the upload is done.
 */
package com.elrerel.upload;

import android.content.ContentValues;
import android.util.Base64;

import com.elrerel.callCollector.CallCollector;
import com.elrerel.defaultClasses.BaseModel;
import com.elrerel.defaultClasses.BaseObject;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;

public class Upload {

	/**
	 * Call name passed to CallCollector.parseCall; setup only succeeds when it is non-empty.
	 */
	private String action;
	private boolean useingOAuth;
	/**
	 * Extra data and POST
	 */
	private HashMap<String, Object> data;
	/**
	 * This variable has the file that will be uploaded
	 */
	private File fileToBeUploaded;
	/**
	 * Key that UploadHandler uses to reject a duplicate queued upload and to remove this one from
	 * its queue when it finishes.
	 */
	private Object identifier;
	private String keyName;
	/**
	 * Owner of the upload; setup calls its pre-upload hook when it is a BaseObject.
	 */
	private Object instance;
	/**
	 * True only when setup found a regular file and a non-empty action.
	 */
	private boolean setupSuccesful;
	private boolean successful;
	/**
	 * Size of the file
	 */
	private long fileSize;
	/**
	 * Running total of body bytes sent; setup resets it to 0 and addAlreadyUploaded adds each
	 * chunk's count.
	 */
	private long alreadyUploaded;
	/**
	 * Remaining bytes of upload
	 */
	private float remainingUploadSize;

	public Upload(String filePath, String keyName, String action, HashMap<String, Object> data, Object identifier, Object instance) {
		this(new File(filePath), keyName, action, data, identifier, instance);
	}

	/**
	 * Convenience overloads delegate here or to the path variant, with useingOAuth defaulting to
	 * false.
	 */
	public Upload(File fileToBeUploaded, String keyName, String action, HashMap<String, Object> data, Object identifier, Object instance) {
		this(fileToBeUploaded, keyName, action, data, identifier, instance, false);
	}

	public Upload(String filePath, String keyName, String action, HashMap<String, Object> data, Object identifier,
			Object instance, boolean useingOAuth) {
		this(new File(filePath), keyName, action, data, identifier, instance, useingOAuth);
	}

	/**
	 * The data map is stored by reference, so getPOST's additions and deconstruct's clear are
	 * visible to the caller's map.
	 */
	public Upload(File fileToBeUploaded, String keyName, String action, HashMap<String, Object> data, Object identifier,
			Object instance, boolean useingOAuth) {
		this.fileToBeUploaded = fileToBeUploaded;
		this.action = action;
		this.data = data;
		this.identifier = identifier;
		this.keyName = keyName;
		this.instance = instance;
		this.useingOAuth = useingOAuth;
	}

	/**
	 * Clearing the map before dropping it also empties the caller's copy, which may hold the large
	 * Base64 file content.
	 */
	public void deconstruct() {
		if( data != null ) {
			data.clear();
		}
		this.action = null;
		this.data = null;
		this.fileToBeUploaded = null;
		this.identifier = null;
		this.keyName = null;
		this.instance = null;
	}

	public String getAction() {
		return action;
	}

	public long getAlreadyUploaded() {
		return alreadyUploaded;
	}

	public HashMap<String, Object> getData() {
		return data;
	}

	public long getFileSize() {
		return fileSize;
	}

	public File getFileToBeUploaded() {
		return fileToBeUploaded;
	}

	public Object getIdentifier() {
		return identifier;
	}

	public Object getInstance() {
		return instance;
	}

	public ContentValues getPOST() {
		// Buffer holds the whole file at once; its length is cast to int.
		byte[] fileBytes = new byte[(int) fileToBeUploaded.length()];
		try (FileInputStream in = new FileInputStream(fileToBeUploaded)) {
			// Reads at most 1024 bytes per call, bounded by available(). For a 2500-byte file the
			// reads return 1024, 1024, 452 and then 0, which ends the loop.
			int currentBytesRead = in.read(fileBytes, 0, Math.min(in.available(), 1024));
			int byteOffset = 0;
			while (currentBytesRead > 0) {
				byteOffset += currentBytesRead;
				currentBytesRead = in.read(fileBytes, byteOffset, Math.min(in.available(), 1024));
			}
		} catch (Exception e) {
			e.printStackTrace();
			// The upload then fails, rather than sending a buffer that was not read.
			throw new RuntimeException(e);
		}
		// For keyName "photo" the map gains "photo" holding the Base64 content and "photoChecksum"
		// holding the SHA-1 helper's result; a later call overwrites both.
		data.put(keyName, Base64.encodeToString(fileBytes, Base64.DEFAULT));
		data.put(keyName + "Checksum", BaseModel.getSha1FromFile(fileToBeUploaded));
		System.gc();
		return CallCollector.parseCall(action, data);
	}

	public String getKeyName() {
		return keyName;
	}

	public float getRemainingUploadSize() {
		return remainingUploadSize;
	}

	public boolean isUseingOAuth() {
		return useingOAuth;
	}

	public boolean isSetupSuccesful() {
		return setupSuccesful;
	}

	public boolean isSuccessful() {
		return successful;
	}

	/**
	 * Adds a delta rather than setting a total; the worker passes the bytes of each chunk.
	 */
	public void addAlreadyUploaded(long alreadyUploaded) {
		this.alreadyUploaded += alreadyUploaded;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public void setFileToBeUploaded(String filePath) {
		this.fileToBeUploaded = new File(filePath);
	}

	public void setFileToBeUploaded(File fileToBeUploaded) {
		this.fileToBeUploaded = fileToBeUploaded;
	}

	public void setInstance(Object instance) {
		this.instance = instance;
	}

	public void setRemainingUploadSize(float remainingUploadSize) {
		this.remainingUploadSize = remainingUploadSize;
	}

	public void setSuccessful(boolean successful) {
		this.successful = successful;
	}

	public void setup() {
		// Only an instance whose class is BaseObject or a direct subclass of it gets the hook. It
		// runs before the file check, so a file it sets through setFileToBeUploaded is the one
		// validated.
		if (instance != null
				&& (instance.getClass().equals(BaseObject.class) || instance.getClass().getSuperclass()
						.equals(BaseObject.class))) {
			((BaseObject) instance).processFileBeforeUpload(this);
		}
		boolean setupSuccesful = fileToBeUploaded != null && fileToBeUploaded.isFile();
		if (setupSuccesful) {
			alreadyUploaded = 0;
			// This is the on-disk size; UploadRunnable later replaces it with the encoded request
			// length.
			fileSize = fileToBeUploaded.length();
		}
		setupSuccesful = setupSuccesful && action.isEmpty() == false;
		this.setupSuccesful = setupSuccesful;
		// A failed setup is marked unsuccessful, so the broadcast reports it as a failure.
		if (setupSuccesful == false) {
			successful = false;
		}
	}
}
