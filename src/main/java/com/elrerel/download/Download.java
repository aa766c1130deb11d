/*
 * Describes one file to fetch, either as an API action with parameters or as a plain URL, and
 * carries its progress and outcome while DownloadHandler queues it. The identifier decides
 * equality, which the handler uses both to skip duplicate requests and to remove finished entries.
 * The listener reference stays until the handler clears it after notifying its listeners.
 */
package com.elrerel.download;

import android.content.ContentValues;

import com.elrerel.callCollector.CallCollector;
import com.elrerel.defaultClasses.BaseModel;
import com.elrerel.defaultClasses.BaseObject;

import java.util.HashMap;
import java.util.Objects;

public class Download {

    private boolean gelukt, useingOAuth;
    private String fileName, verstuurdVanuit, action, url;
    private HashMap<String, Object> data;
    @SuppressWarnings("FieldCanBeLocal")
    private Object listener;
    /**
     * Key for duplicate detection and equality; for URL downloads it is the URL itself.
     */
    private Object identifier;
    /**
     * fileSize is set from outside, while amountDownloadedSoFar grows through
     * addAmountDownloadedSoFar; chunks of 4096 and 1000 bytes give 5096.
     */
    private long fileSize, amountDownloadedSoFar;

    /**
     * Defaults to no OAuth; url stays null, so isUrl is false for action downloads.
     */
    public Download(String fileName, String verstuurdVanuit, String action, HashMap<String, Object> data, Object identifier, BaseObject listener) {
        this(fileName, verstuurdVanuit, action, data, identifier, listener, false);
    }

    public Download(String fileName, String verstuurdVanuit, String action, HashMap<String, Object> data, Object identifier, BaseObject listener, boolean useingOAuth) {
        this.fileName = fileName;
        this.verstuurdVanuit = verstuurdVanuit;
        this.action = action;
        this.data = data;
        this.identifier = identifier;
        this.useingOAuth = useingOAuth;
        this.listener = listener;
    }

    /**
     * Action, data and listener stay null here, and the URL doubles as the identifier.
     */
    public Download(String fileName, String verstuurdVanuit, String url) {
        this.fileName = fileName;
        this.verstuurdVanuit = verstuurdVanuit;
        this.url = url;
        this.identifier = url;
    }

    /**
     * Drops references so the object holds no data or callback after use; gelukt, useingOAuth and
     * the size counters keep their values.
     */
    public void deconstruct() {
        if (data != null) {
            data.clear();
        }
        fileName = null;
        verstuurdVanuit = null;
        listener = null;
        action = null;
        data = null;
        url = null;
        identifier = null;
    }

    public String getAction() {
        return action;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFileNameAndDirectory() {
        // Files sit directly under BaseModel's absolute path, so "notes.pdf" becomes that path
        // plus "/notes.pdf".
        return BaseModel.getAbsolutePath() + "/" + getFileName();
    }

    public ContentValues getPOST() {
        return CallCollector.parseCall(action, data);
    }

    public boolean isUrl() {
        return url != null && !url.isEmpty();
    }

    public boolean isUseingOAuth() {
        return useingOAuth;
    }

    public String getVerstuurdVanuit() {
        return verstuurdVanuit;
    }

    public String getUrl() {
        return url;
    }

    public boolean isGelukt() {
        return gelukt;
    }

    public void setGelukt(boolean gelukt) {
        this.gelukt = gelukt;
    }

    public Object getInstance() {
        return listener;
    }

    public void setInstance(Object listener) {
        this.listener = listener;
    }

    public Object getIdentifier() {
        return identifier;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Download) {
            // Two downloads are equal when their identifiers are equal, so downloads.remove in
            // DownloadHandler removes by identifier, not by instance; two null identifiers are equal.
            return Objects.equals(((Download) obj).getIdentifier(), identifier);
        }
        // A non-Download never matches a different object, since Object.equals compares identity.
        return super.equals(obj);
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public void addAmountDownloadedSoFar(long amountDownloadedSoFar) {
        this.amountDownloadedSoFar += amountDownloadedSoFar;
    }

    public long getAmountDownloadedSoFar() {
        return amountDownloadedSoFar;
    }

    public void setAmountDownloadedSoFar(long amountDownloadedSoFar) {
        this.amountDownloadedSoFar = amountDownloadedSoFar;
    }

    @Override
    public String toString() {
        return super.toString() + " gelukt: " + isGelukt();
    }
}
