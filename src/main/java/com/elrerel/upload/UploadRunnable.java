/*
 * Performs one queued upload on a pool thread. When the upload uses OAuth and the token is
 * invalid, it first blocks until an OAuth signal allows a retry or stops it. It then builds a
 * URL-encoded POST body from Upload.getPOST and streams it to the call collector URL in chunks of
 * at most 1024 bytes, reporting progress. After that it reads the response, lets the OAuth handler
 * check it, hands it to CallCollectorActionRunnable and reports the final status through
 * UploadHandler. Its OAuth listener is registered in the constructor and removed when run ends.
 */
package com.elrerel.upload;

import android.content.ContentValues;

import com.elrerel.callCollector.CallCollector;
import com.elrerel.callCollector.CallCollectorActionRunnable;
import com.elrerel.defaultClasses.BaseModel;
import com.elrerel.defaultClasses.DefaultValues;
import com.elrerel.defaultClasses.Factory;
import com.elrerel.listeners.OAuthListener;
import com.elrerel.oAuth.OAuthHandler;
import com.elrerel.schooloverdeslinge.mainClasses.SchoolPraatModel;

import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadRunnable implements Runnable {

	private OAuthHandler oAuthHandler;
	private Upload upload;
	/**
	 * canProceed tells a waiting upload whether to retry; wakeUpCalled records a signal so
	 * waitForOauth need not block for it.
	 */
	private boolean canProceed, wakeUpCalled;
	private final Object waitObject = new Object();

	private OAuthListener oAuthListener = new OAuthListener() {

		// Clearing canProceed before waking makes the waiter end the upload as failed.
		@Override
		public void shouldStop() {
			canProceed = false;
			wakeUpOAuth();
		}

		@Override
		public void shouldForceLogout() {
		}

		@Override
		public void canProceed() {
			// Set under the wait lock, so a waiter that has not yet reset the flag cannot undo it.
			synchronized (waitObject) {
				canProceed = true;
				wakeUpOAuth();
			}
		}
	};

	/**
	 * The listener is registered when the task is created, not when it runs. So a canProceed
	 * signal that arrives while it is still queued sets wakeUpCalled, and a later waitForOauth
	 * returns at once and retries.
	 */
	public UploadRunnable(Upload upload) {
		this.upload = upload;
		oAuthHandler = Factory.getoAuthHandler();
		oAuthHandler.addOAuthListener(oAuthListener);
	}

	@Override
	public void run() {
		// The flag is set for the whole duration of the upload and cleared after it, whatever the
		// outcome.
		BaseModel.setActivityStillNeeded(true);
		startUpload();
		upload = null;
		if (oAuthHandler != null) {
			oAuthHandler.removeOAuthListener(oAuthListener);
		}
		oAuthHandler = null;
		oAuthListener = null;
		BaseModel.setActivityStillNeeded(false);
	}

	/**
	 * Joins each key and value as key=value separated by "&", both URL-encoded as UTF-8; {a:"1 2",
	 * b:"x"} gives "a=1+2&b=x" in keySet order. Null values produce an empty string.
	 */
	private String getQuery(ContentValues values) throws UnsupportedEncodingException {
		// It needs to satisfy the following URLEncoding needs like post http parameters
		// e.g. padding_key=padding_value&padding_key=padding_value
		StringBuilder result = new StringBuilder();
		boolean first = true;
		if (values != null) {
			Set<String> keyCollection = values.keySet();
			for (String key : keyCollection) {
				if (first)
					first = false;
				else
					result.append("&");
				result.append(URLEncoder.encode(key, "UTF-8"));
				result.append("=");
				result.append(URLEncoder.encode(values.getAsString(key), "UTF-8"));
			}
		}
		BaseModel.logCallCollector("aanvraag: " + result.toString());
		return result.toString();
	}

	/**
	 * An OAuth upload with a valid token, or any non-OAuth upload, goes straight to uploadData. An
	 * OAuth upload with an invalid token waits. An OAuth upload with no handler does nothing, and
	 * no status is broadcast for it.
	 */
	private void startUpload() {
		if (oAuthHandler != null) {
			if (upload.isUseingOAuth()) {
				if (oAuthHandler.isAccessTokenValid()) {
					uploadData();
				} else {
					waitForOauth();
				}
			} else {
				uploadData();
			}
		} else if (!upload.isUseingOAuth()) {
			uploadData();
		}
	}

	private void uploadData() {
		if (upload != null) {
			// If setup fails, the request block is skipped and the failure is broadcast directly.
			upload.setup();
			boolean shouldHandleResponse = true;
			boolean success = false;
			if (upload.isSetupSuccesful()) {
				// once the request body has been sent, nothing remains to be uploaded
				boolean requestSent = false;
				try {
					String postData = getQuery(upload.getPOST());
					upload.setFileSize(postData.length());
					byte[] postByteData = postData.getBytes("UTF-8");
					// URL-encoded output is ASCII, so this byte count equals the character count
					// stored as the file size just above.
					int bufferSize = postByteData.length;
					UploadHandler.broadcastUploadListenerTotalUploadSize(upload, bufferSize);
					InputStream reader = new ByteArrayInputStream(postByteData);
					System.gc();
					URLConnection con = new URL(DefaultValues.BASE_URL_CALL_COLLECTOR).openConnection();
					con.setDoInput(true);
					con.setDoOutput(false);
					con.setUseCaches(false);
					// Fixed-length mode sends bufferSize as the Content-Length and streams the
					// body without buffering it. It has to be set before getOutputStream opens the
					// connection.
					if (con instanceof HttpsURLConnection) {
						((HttpsURLConnection) con).setRequestMethod("POST");
						((HttpsURLConnection) con).setFixedLengthStreamingMode(bufferSize);
					} else if (con instanceof HttpURLConnection) {
						((HttpURLConnection) con).setRequestMethod("POST");
						((HttpURLConnection) con).setFixedLengthStreamingMode(bufferSize);
					}
					con.setDoInput(true);
					con.setDoOutput(true);
					con.setUseCaches(false);
					con.setRequestProperty("Connection", "Keep-Alive");
					// Opening the connection happens here; a failure is caught by the outer
					// handlers with nothing yet sent.
					DataOutputStream outgoing = new DataOutputStream(con.getOutputStream());
					// For a 2500-byte body the chunks are 1024, 1024 and 452, each broadcast as
					// progress, and alreadyUploaded ends at 2500. An empty body reads 0 and skips
					// the loop.
					int bufferCount = Math.min(reader.available(), 1024);
					byte[] postDataChunk = new byte[bufferCount];
					int bytesRead = reader.read(postDataChunk, 0, bufferCount);
					boolean uploadSuccess = true;
					boolean handleResult = false;
					try {
						while (bytesRead > 0) {
							try {
								outgoing.write(postDataChunk, 0, bufferCount);
								upload.addAlreadyUploaded(bytesRead);
								UploadHandler.broadcastUploadListenerProgress(upload, bytesRead);
							} catch (OutOfMemoryError e) {
								e.printStackTrace();
								uploadSuccess = false;
								handleResult = true;
							}
							bufferCount = Math.min(reader.available(), 1024);
							bytesRead = reader.read(postDataChunk, 0, bufferCount);
						}
					} catch (ConnectException e) {
						e.printStackTrace();
						upload.setRemainingUploadSize(reader.available());
						uploadSuccess = false;
						handleResult = true;
						CallCollector.noInternetConnection();
					} catch (SocketException e) {
						upload.setRemainingUploadSize(reader.available());
						e.printStackTrace();
						uploadSuccess = false;
						handleResult = true;
					} catch (Exception e) {
						upload.setRemainingUploadSize(reader.available());
						e.printStackTrace();
						uploadSuccess = false;
						handleResult = true;
					}
					// Only a fully written body counts as sent; after that, a later
					// SocketException reports 0 bytes remaining.
					if (uploadSuccess) {
						requestSent = true;
						reader.close();
						outgoing.flush();
						boolean shouldSkipAwaitingResponse = false;
						try {
							// The first getInputStream waits for the response. End-of-stream or an
							// HTTP error status such as 404 (FileNotFoundException) fails the
							// upload with nothing left to send and skips reading the response.
							con.getInputStream();
						} catch (EOFException e) {
							e.printStackTrace();
							upload.setRemainingUploadSize(0.0f);
							shouldSkipAwaitingResponse = true;
							uploadSuccess = false;
							handleResult = true;
						} catch (FileNotFoundException e) {
							e.printStackTrace();
							upload.setRemainingUploadSize(0.0f);
							shouldSkipAwaitingResponse = true;
							uploadSuccess = false;
							handleResult = true;
						}
						if (shouldSkipAwaitingResponse == false) {
							InputStream is = con.getInputStream();
							StringBuilder message = new StringBuilder();
							int ch;
							// Each byte becomes one char, so multi-byte UTF-8 text is not decoded.
							while ((ch = is.read()) != -1) {
								message.append((char) ch);
							}
							is.close();
							String response = message.toString();
							SchoolPraatModel.logCallCollector(response);
							outgoing.close();
							JSONObject json = null;
							// Bad JSON marks the upload failed, but the response is still checked
							// and parsed; json stays null for the OAuth check.
							try {
								json = new JSONObject(response);
							} catch (JSONException e) {
								e.printStackTrace();
								uploadSuccess = false;
							}
							// If the handler rejects the OAuth status on an OAuth upload,
							// handleResult stays false and waitForOauth either retries or reports
							// the failure itself.
							if (oAuthHandler != null) {
								if (oAuthHandler.checkOAuthStatusInResponse(json) || upload.isUseingOAuth() == false) {
									handleResult = true;
								} else {
									waitForOauth();
								}
							} else if (upload.isUseingOAuth() == false) {
								handleResult = true;
							}
							if (handleResult) {
								new CallCollectorActionRunnable(null).parseReceivedData(response);
							}
						}
					}
					// Inner outcomes become the final ones only when no exception reached the
					// outer handlers.
					success = uploadSuccess;
					shouldHandleResponse = handleResult;
				} catch (ConnectException e) {
					e.printStackTrace();
					success = false;
					CallCollector.noInternetConnection();
				} catch (SocketException e) {
					e.printStackTrace();
					success = false;
					if (requestSent) {
						upload.setRemainingUploadSize(0.0f);
					}
				} catch (Exception e) {
					e.printStackTrace();
					success = false;
				}
				// When false, waitForOauth has reported the upload: its retry did, or it reported
				// the stop itself.
				if (shouldHandleResponse) {
					upload.setSuccessful(success);
				}
			}
			if (shouldHandleResponse) {
				UploadHandler.broadcastUploadListenerStatus(upload);
			}
		}
	}

	/**
	 * Blocks only when no signal arrived since the last wait, then consumes the signal. An
	 * interrupt falls through with whatever canProceed holds.
	 */
	private void waitForOauth() {
		synchronized (waitObject) {
			try {
				if (wakeUpCalled == false) {
					canProceed = false;
					waitObject.wait();
				}
				wakeUpCalled = false;
			} catch (java.lang.InterruptedException e) {
				e.printStackTrace();
			}
		}
		// Retries recurse through startUpload, so every rejected attempt adds a stack level; a
		// stop ends the upload as failed.
		if (canProceed) {
			startUpload();
		} else {
			upload.setSuccessful(false);
			UploadHandler.broadcastUploadListenerStatus(upload);
		}
	}

	/**
	 * Wakes the single waiter; if none is waiting, the flag keeps the signal for the next
	 * waitForOauth.
	 */
	private void wakeUpOAuth() {
		synchronized (waitObject) {
			wakeUpCalled = true;
			waitObject.notify();
		}
	}
}
