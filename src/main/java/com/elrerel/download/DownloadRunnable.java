/*
 * Runs one download on a worker thread and reports the outcome through DownloadHandler. A plain
 * URL is fetched with GET, buffered in memory and written to app-private storage. Otherwise form
 * values are POSTed to the call collector, and the JSON reply is spooled to a temp file and
 * stream-parsed. The base64 "data" field is decoded into a temp file, checked against the SHA-1
 * "checksum" and renamed to its target. When OAuth is needed and not in order, the thread blocks
 * on waitObject until the OAuth listener says proceed or stop, then retries or reports failure.
 */
package com.elrerel.download;

import android.content.ContentValues;
import android.content.Context;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.elrerel.callCollector.JSON;
import com.elrerel.defaultClasses.BaseModel;
import com.elrerel.defaultClasses.DefaultValues;
import com.elrerel.defaultClasses.Factory;
import com.elrerel.listeners.OAuthListener;
import com.elrerel.oAuth.OAuthHandler;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class DownloadRunnable implements Runnable {

    /**
     * The download being processed; run clears it afterwards, and downloadData returns without
     * doing anything when it is null.
     */
    private Download download;
    /**
     * Temp file holding the decoded "data" payload; on success it is renamed to the target, and on
     * a reported failure it is deleted.
     */
    private File downloadedFile;
    /**
     * actionJSON holds the action's entry from "notificationsOrErrors", downloadJSON holds
     * checksum, extension and epoch, and oAuthJSON holds OAuthId and OAuthStatus, created on first
     * use.
     */
    private JSONObject actionJSON, downloadJSON, oAuthJSON;

    private OAuthHandler oAuthHandler;

    //Variabelen rondom de oAuthListener
    private final Object waitObject = new Object(); //Zorgt dat de download wacht op onze oAuth call
    /**
     * Remembers a wake-up that arrives before waitForOauth takes the lock, so the waiter skips
     * wait() instead of blocking with nobody left to notify it.
     */
    private boolean wakeUpCalled; //Houdt bij of wakeUpOAuth al is aangeroepen
    private boolean canProceed; //Of we door mogen na de toegang tot de benodigde API's

    /**
     * The listener is registered at once, so callbacks can arrive before run starts; wakeUpCalled
     * keeps them. Field initializers run before this body, so oAuthListener is already set here.
     */
    public DownloadRunnable(Download download) {
        this.download = download;

        oAuthHandler = Factory.getoAuthHandler();
        oAuthHandler.addOAuthListener(oAuthListener);
    }

    @Override
    public void run() {
        // Marks the activity as needed for the whole run; exceptions from startDownload are
        // caught, so the reset to false below is still reached.
        BaseModel.setActivityStillNeeded(true);

        try {
            startDownload();
        } catch(Exception e) {
            e.printStackTrace();
        }

        //Refrences
        download = null;

        // Unregisters so the handler stops calling back into this finished runnable.
        if(oAuthHandler != null) {
            oAuthHandler.removeOAuthListener(oAuthListener);
        }

        oAuthHandler = null;
        oAuthListener = null;

        actionJSON = null;
        downloadJSON = null;
        oAuthJSON = null;

        downloadedFile = null;

        BaseModel.setActivityStillNeeded(false);
    }

    private void downloadData() {
        if(download == null) {
            return;
        }

        if(download.isUrl()) {
            downloadUrl();
        } else {
            downloadWithJSON();
        }
    }

    /**
     * Buffers the whole body in memory before opening the output file, so a broken transfer never
     * writes a partial file. Any caught failure leaves completedSuccesfully false, and the result
     * is still reported.
     */
    private void downloadUrl() {
        URL url;
        URLConnection connection = null;
        InputStream inputStream;
        FileOutputStream outputStream;
        boolean completedSuccesfully = false;

        try {
            url = new URL(download.getUrl());
            connection = url.openConnection();

            connection.setDoInput(true);
            connection.setDoOutput(false);
            connection.setUseCaches(false);

            // HttpsURLConnection extends HttpURLConnection, so both branches set the same GET
            // method.
            if(connection instanceof HttpsURLConnection) {
                ((HttpsURLConnection)connection).setRequestMethod("GET");
            } else if(connection instanceof HttpURLConnection) {
                ((HttpURLConnection)connection).setRequestMethod("GET");
            }

            connection.setRequestProperty("Connection", "Keep-Alive");

            inputStream = connection.getInputStream();

            // getContentLength gives -1 when the length is unknown; the custom header is tried
            // next, defaulting to 0. With neither present, size is 0 and the download still
            // proceeds with setFileSize(0).
            int size = connection.getContentLength();
            if(size <= 0) {
                size = connection.getHeaderFieldInt("FrisBEE-Content-Lengte-Fallback", 0);
            }

            if(size >= 0) {
                download.setFileSize(size);

                ByteArrayOutputStream drain = new ByteArrayOutputStream();
                byte buffer[] = new byte[8192];
                int nbRead;

                while((nbRead = inputStream.read(buffer)) != -1) {
                    drain.write(buffer, 0, nbRead);
                    // Progress is reported per chunk of at most 8192 bytes; a 20000-byte body
                    // gives chunks adding up to 20000.
                    download.addAmountDownloadedSoFar(nbRead);
                    DownloadHandler.broadcastDownloadListenerProgress(download, nbRead);
                }
                inputStream.close();

                // MODE_PRIVATE replaces any existing file of that name in the app's files
                // directory.
                outputStream = BaseModel.getContext().openFileOutput(download.getFileName(), Context.MODE_PRIVATE);
                drain.writeTo(outputStream);
                outputStream.close();

                completedSuccesfully = true;
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (ProtocolException e) {
            e.printStackTrace();
        } catch(IOException e) {
            e.printStackTrace();
        } catch(OutOfMemoryError e) {
            e.printStackTrace();
        }

        // Reached on success and failure alike, so listeners and the handler always hear the
        // result of a URL download.
        download.setGelukt(completedSuccesfully);
        DownloadHandler.broadcastDownloadedListenerEvent(download);
        DownloadHandler.downloadCompleted(download);
    }

    private void downloadWithJSON() {
        // sendBack decides whether listeners hear about this attempt at all; it is cleared when
        // OAuth failed, because waitForOauth then reports: its retry does, or it reports the stop.
        boolean sendBack = true, gelukt = false, stapGelukt = false;
        JsonParser jp = null;
        URL url;
        URLConnection connection = null;
        DataOutputStream dos;
        InputStream inputStream;

        try {
            // The request body is the download's POST values, form-encoded by getQuery.
            url = new URL(DefaultValues.BASE_URL_CALL_COLLECTOR);
            connection = url.openConnection();

            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);

            if(connection instanceof HttpsURLConnection) {
                ((HttpURLConnection)connection).setRequestMethod("POST");
            } else if(connection instanceof HttpURLConnection) {
                ((HttpURLConnection)connection).setRequestMethod("POST");
            }

            connection.setRequestProperty("Connection", "Keep-Alive");

            // The body is written and closed before getInputStream, which sends the request and
            // waits for the reply.
            dos = new DataOutputStream(connection.getOutputStream());
            dos.writeBytes(getQuery(download.getPOST()));

            dos.flush();
            dos.close();

            inputStream = connection.getInputStream();

            int size = connection.getContentLength();
            if(size <= 0) {
                size = connection.getHeaderFieldInt("FrisBEE-Content-Lengte-Fallback", 0);
            }

            if(size >= 0) {
                download.setFileSize(size);

                // Returns null when spooling ran out of memory; that case is reported as a failure
                // below.
                jp = readServerData(inputStream);

                //Als de inputstream meteen null is geven dan gaan we niet verder
                if(jp != null) {
                    parseJSONs(jp);

                    //We controleren onstmiddelijk als onze oAuth niet in orde is. En hou dit bij
                    stapGelukt = true;
                    // When the reply shows OAuth is not in order, waitForOauth blocks and then
                    // either retries through startDownload, which reports that attempt itself, or
                    // reports the stop. This attempt is then marked unsuccessful and not reported,
                    // so the result is not reported twice.
                    if (download.isUseingOAuth()) {
                        if(oAuthHandler != null) {
                            if (!oAuthHandler.checkOAuthStatusInResponse(oAuthJSON)) {
                                waitForOauth();
                                stapGelukt = false;
                            }
                        } else {
                            stapGelukt = false;
                        }
                    }

                    if(stapGelukt) {
                        //Controle of de File goed is, als dit zo is gaan we het bestand hernoemen naar de file in welke
                        //we het bestand willen downlaoden
                        stapGelukt = BaseModel.isFileSha1Match(downloadedFile, JSON.getStringFromJSONObject(downloadJSON, "checksum"));
                        sendBack = true;

                        if(stapGelukt) {
                            // renameTo returns false when the move fails, and that counts as a
                            // failed download.
                            stapGelukt = downloadedFile.renameTo(new File(download.getFileNameAndDirectory()));
                        }

                        //Alleen gelukt als de checksum klopt en het hernoemen is gelukt
                        gelukt = stapGelukt;
                    } else {
                        //De oAuth is niet in orde, dus hier niets terugmelden
                        sendBack = false;
                    }
                } else {
                    //Het is niet gelukt het bestand te downloaden
                    sendBack = true;
                    gelukt = false;
                }
            }

        } catch (MalformedURLException e) {
            e.printStackTrace();

            // Every caught failure keeps gelukt false and sets sendBack, so the failure is
            // reported and the temp file removed.
            sendBack = true;
        } catch (ProtocolException e) {
            e.printStackTrace();

            sendBack = true;
        } catch(Exception e) {
            e.printStackTrace();

            sendBack = true;
        } finally {
            // Disconnects in finally so the connection is released on success and after
            // exceptions.
            if(connection != null) {
                if (connection instanceof HttpsURLConnection) {
                    ((HttpsURLConnection) connection).disconnect();
                } else {
                    if (connection instanceof HttpURLConnection) {
                        ((HttpURLConnection) connection).disconnect();
                    }
                }
            }
        }

        if(sendBack) {
            //Als we niet meer terug mogen kijken moeten we het bestand ook verwijderen, omdat het niet correct is gedownloadt
            if(!gelukt && downloadedFile != null) {
                downloadedFile.delete();
            }

            //Kijken of actionJSON is opgehaald, en of deze true gaat zijn
            if(gelukt && actionJSON != null) {
                if(JSON.hasKey(actionJSON, download.getAction())) {
                    gelukt = JSON.getStringFromJSONObject(actionJSON, download.getAction()).equals("ok");
                }
            }

            download.setGelukt(gelukt);
            DownloadHandler.broadcastDownloadedListenerEvent(download);
            DownloadHandler.downloadCompleted(download);
        }
    }

    /**
     * Builds a form-encoded body, joining pairs with "&" in keySet order; for example a="1 2" and
     * b="x&y" give "a=1+2&b=x%26y". Null values give an empty string.
     */
    private String getQuery(ContentValues values) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;

        if(values != null) {
            for (String key : values.keySet()) {
                if (first) {
                    first = false;
                } else {
                    result.append("&");
                }

                result.append(URLEncoder.encode(key, "UTF-8"));
                result.append("=");
                result.append(URLEncoder.encode(values.getAsString(key), "UTF-8"));
            }
        }

        //Logging
        BaseModel.logCallCollector("aanvraag: " + result.toString());

        return result.toString();
    }

    /**
     * Walks the top-level fields of the reply and stops at an END_OBJECT or the end of input. The
     * nested parsers consume their object up to its closing brace, so this loop resumes at the
     * next top-level field.
     */
    private void parseJSONs(JsonParser jp) {
        if(jp == null) {
            return;
        }

        try {
            // An empty reply ends at once: nextToken gives null at the end of the input.
            while (jp.nextToken() != JsonToken.END_OBJECT && jp.getCurrentToken() != null) {
                String token = jp.getCurrentName();

                if(token != null) {
                    switch (token) {
                        case "notificationsOrErrors":
                            parseJSONCall(jp);
                            break;
                        case "OAuthId":
                        case "OAuthStatus":
                            if (oAuthJSON == null) {
                                oAuthJSON = new JSONObject();
                            }

                            // Steps from the field name to its value before reading the text.
                            jp.nextToken();
                            JSON.addObjectToJSONObject(oAuthJSON, token, jp.getText());
                            break;
                        default:
                            // The object whose field name equals the download's action carries the
                            // file data.
                            if(token.equals(download.getAction())) {
                                parseJSONDownload(jp);
                            }
                            break;
                    }
                }
            }

            // Closing the parser also releases the spooled file it reads from.
            jp.close();
        } catch (JsonParseException e) {
            e.printStackTrace();
        } catch(IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts a fresh actionJSON and reads the object to its end, keeping only the entry named
     * after the action. With action "x", {"x":"ok","y":"no"} gives actionJSON {"x":"ok"}.
     */
    private void parseJSONCall(JsonParser jp) {
        if(jp == null) {
            return;
        }

        try {
            actionJSON = new JSONObject();
            while (jp.nextToken() != JsonToken.END_OBJECT) {
                String token = jp.getCurrentName();

                if (token != null) {
                    //Parsen en opvangen van events
                    if(token.equals(download.getAction())) {
                        jp.nextToken();
                        JSON.addObjectToJSONObject(actionJSON, token, jp.getText());
                    }
                }
            }
        } catch(JsonParseException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps each known field name to a slot number, then handles the slot; unknown names keep -1
     * and are skipped.
     */
    private void parseJSONDownload(JsonParser jp) {
        if(jp == null) {
            return;
        }

        try {
            downloadJSON = new JSONObject();
            while(jp.nextToken() != JsonToken.END_OBJECT) {
                String token = jp.getCurrentName();
                int i = -1;

                if (token != null) {
                    switch (token) {
                        case "data":
                            i = 0;
                            break;
                        case "checksum":
                            i = 1;
                            break;
                        case "extension":
                            i = 2;
                            break;
                        case "epoch":
                            i = 3;
                            break;
                    }

                    switch (i) {
                        case 0:
                            jp.nextToken();

                            // jp.readBinaryValue decodes the base64 text of "data" straight into
                            // this temp file, so the payload is never held in memory whole.
                            downloadedFile = File.createTempFile("downloadRunnable", "");
                            FileOutputStream fos = new FileOutputStream(downloadedFile);

                            jp.readBinaryValue(fos);
                            fos.close();
                            break;
                        case 1:
                        case 2:
                            jp.nextToken();
                            JSON.addObjectToJSONObject(downloadJSON, token, jp.getText());
                            break;
                        case 3:
                            jp.nextToken();

                            // epoch may come as a number or a string: 42 and "42" both store 42,
                            // and "abc" stores 0.
                            if(jp.getCurrentToken().equals(JsonToken.VALUE_NUMBER_INT)) {
                                JSON.addObjectToJSONObject(downloadJSON, token, jp.getIntValue());
                            } else {
                                try {
                                    JSON.addObjectToJSONObject(downloadJSON, token, Integer.parseInt(jp.getValueAsString()));
                                } catch (NumberFormatException e) {
                                    JSON.addObjectToJSONObject(downloadJSON, token, 0);
                                }
                            }
                            break;
                    }
                }
            }
        } catch(JsonParseException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Spools the reply to a temp file while counting progress, then builds a streaming parser over
     * that file. createParser opens the file before the name is deleted, so the parser can still
     * read it.
     */
    private JsonParser readServerData(InputStream inputStream) throws IOException {
        try {
            File file = File.createTempFile("downloadRunnable", "");
            FileOutputStream fos = new FileOutputStream(file);

            byte buffer[] = new byte[8192];
            int nbRead;

            while((nbRead = inputStream.read(buffer)) != -1) {
                fos.write(buffer, 0, nbRead);
                download.addAmountDownloadedSoFar(nbRead);
                DownloadHandler.broadcastDownloadListenerProgress(download, nbRead);
            }

            fos.close();

            final JsonFactory jsonFactory = new JsonFactory();
            JsonParser jp = jsonFactory.createParser(file);

            file.delete();

            return jp;
        } catch(OutOfMemoryError e) {
            e.printStackTrace();
        } finally {
            if(inputStream != null) {
                inputStream.close();
            }
        }

        return null;
    }

    /**
     * Gates the download on OAuth. With a handler, a download that needs OAuth runs only with a
     * valid token, otherwise it waits. Without a handler, only downloads that do not need OAuth
     * run; the rest return without any report.
     */
    private void startDownload() {
        if(oAuthHandler != null) {
            if(download.isUseingOAuth()) {
                if (oAuthHandler.isAccessTokenValid()) {
                    downloadData();
                } else {
                    waitForOauth();
                }
            } else {
                downloadData();
            }
        } else if(!download.isUseingOAuth()) {
            downloadData();
        }
    }

    /**
     * If a wake-up already came, wait() is skipped. Resetting wakeUpCalled makes the next call
     * block again. canProceed is set to false before waiting, so only a later canProceed() call
     * can allow a retry.
     */
    private void waitForOauth() {
        synchronized (waitObject) {
            try {
                if (!wakeUpCalled) {
                    canProceed = false;
                    waitObject.wait();
                }

                wakeUpCalled = false;
            } catch (InterruptedException e) {
                // After an interrupt, the current value of canProceed still decides between
                // retrying and failing.
                e.printStackTrace();
            }
        }

        // Retries the whole download after OAuth is ready, so a repeated OAuth failure loops
        // through wait and retry again; a stop ends the download as failed.
        if(canProceed) {
            startDownload();
        } else {
            download.setGelukt(false);
            DownloadHandler.broadcastDownloadedListenerEvent(download);
            DownloadHandler.downloadCompleted(download);
        }
    }

    /**
     * The flag is set before notify, so a wake-up that comes before anyone waits is still seen by
     * the next waitForOauth.
     */
    private void wakeUpOAuth() {
        synchronized (waitObject) {
            wakeUpCalled = true;
            waitObject.notify();
        }
    }

    /**
     * Bridges OAuth handler callbacks to the waiting download thread.
     */
    private OAuthListener oAuthListener = new OAuthListener() {
        @Override
        public void canProceed() {
            // Set under the wait lock, so a waiter that has not yet reset the flag cannot undo it.
            synchronized (waitObject) {
                canProceed = true;
                wakeUpOAuth();
            }
        }

        @Override
        public void shouldStop() {
            // With canProceed false, the woken waiter reports the download as failed.
            canProceed = false;
            wakeUpOAuth();
        }

        // A forced logout does not wake a waiting download.
        @Override
        public void shouldForceLogout() {

        }
    };
}
