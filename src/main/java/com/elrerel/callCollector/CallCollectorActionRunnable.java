/*
 * Sends one ActionObject batch to the call-collector server on its own thread and dispatches the
 * reply. run registers an OAuth listener, then startCall posts the batch at once unless it uses
 * OAuth and the access token is invalid; in that case waitForOauth blocks until the listener's
 * canProceed or shouldStop wakes it, and canProceed leads to a fresh startCall. doCall builds the
 * form body through CallCollector.parseCall and reads the whole reply, and parseReceivedData
 * passes each notification to CallCollector.notifyOnActionResponse or, when an OAuth batch's reply
 * fails the OAuth check, waits and resends. releaseData then removes the listener and drops all
 * references.
 */
package com.elrerel.callCollector;

import android.content.ContentValues;

import com.elrerel.defaultClasses.BaseModel;
import com.elrerel.defaultClasses.DefaultValues;
import com.elrerel.defaultClasses.Factory;
import com.elrerel.listeners.OAuthListener;
import com.elrerel.oAuth.OAuthHandler;
import com.elrerel.schooloverdeslinge.R;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Iterator;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("IfCanBeSwitch")
public class CallCollectorActionRunnable implements Runnable
{
    /**
     * The batch to send; set to null by releaseData when run ends.
     */
    private ActionObject actionObject;
    /**
     * Monitor for the OAuth wait; canProceed and wakeUpCalled are read and reset under it.
     */
    private final Object waitObject = new Object();
    /**
     * canProceed decides whether a wait ends in a resend; wakeUpCalled records a wake-up that came
     * before waitForOauth began waiting, so that wait is skipped instead of blocking with no
     * notify left to come.
     */
    private boolean canProceed, wakeUpCalled;
    private OAuthHandler oAuthHandler;
    private OAuthListener oAuthListener = new OAuthListener()
    {
        @Override
        public void shouldStop()
        {
            // Clearing the flag before waking makes waitForOauth return without resending the
            // batch, so run goes on to releaseData.
            canProceed = false;
            wakeUp();
        }

        @Override
        public void shouldForceLogout()
        {

        }

        @Override
        public void canProceed()
        {
            // Set under the wait lock, so a waiter that has not yet reset the flag cannot undo it.
            synchronized (waitObject)
            {
                canProceed = true;
                wakeUp();
            }
        }
    };

    public CallCollectorActionRunnable(ActionObject actionObject)
    {
        this.actionObject = actionObject;
        // The handler is taken from Factory once, and the whole call uses its listeners and token
        // checks.
        oAuthHandler = Factory.getoAuthHandler();

    }

    @Override
    public void run()
    {
        // Held for the whole call, including any OAuth wait and resend.
        BaseModel.setActivityStillNeeded(true);

        oAuthHandler.addOAuthListener(oAuthListener);

        // Returns only after the reply is handled or an OAuth wait ended without permission to
        // proceed.
        startCall();

        releaseData();

        BaseModel.setActivityStillNeeded(false);
    }

    public String encryptData(String plainDataString)
    {
        return Encryptor.encryptDataStringInStringOut(plainDataString);
    }

    private String decryptData(byte[] encodedData)
    {
        // Empty input, or any failure while decrypting or decoding as UTF-8, gives an empty
        // string; failures are only printed.
        String result = "";
        if (encodedData.length > 0)
        {
            String encodedDataString = new String(encodedData);

            try
            {
                byte[] decryptedData = Encryptor.decryptDataStringInByteOut(encodedDataString);
                result = new String(decryptedData, "UTF-8");
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        return result;
    }

    private void doCall()
    {
        URLConnection httpURLConnection = null;
        boolean result = false;
        byte[] resultInBytes = null;

        try
        {
            // A new connection for each call, to the fixed address in DefaultValues.
            httpURLConnection = new URL(DefaultValues.BASE_URL_CALL_COLLECTOR).openConnection();

            httpURLConnection.setDoInput(true);
            httpURLConnection.setDoOutput(true);
            httpURLConnection.setUseCaches(false);

            if (httpURLConnection instanceof HttpsURLConnection)
            {
                ((HttpsURLConnection) httpURLConnection).setRequestMethod("POST");
            }
            else if (httpURLConnection instanceof HttpURLConnection)
            {
                ((HttpURLConnection) httpURLConnection).setRequestMethod("POST");
            }

            httpURLConnection.setRequestProperty("Connection", "Keep-Alive");

            // writeBytes keeps only the low byte of each char, which matches the body because
            // URLEncoder output is plain ASCII.
            DataOutputStream request = new DataOutputStream(
                    httpURLConnection.getOutputStream());
            request.writeBytes(getQuery(getPOST()));
            request.flush();
            request.close();

            InputStream is = httpURLConnection.getInputStream();
            // getContentLength gives -1 when the length is unknown, as with a chunked reply; the
            // fallback header is then read, and a missing header gives 0, so the body is still
            // read.
            int totalLengte = httpURLConnection
                    .getContentLength();

            if (totalLengte <= 0)
            {
                totalLengte = httpURLConnection
                        .getHeaderFieldInt(
                                "FrisBEE-Content-Lengte-Fallback",
                                0);
            }

            // Only a negative fallback value skips reading, a length ByteArrayOutputStream would
            // also refuse; such a reply counts as a failed call.
            if (totalLengte >= 0)
            {
                result = true;

                ByteArrayOutputStream output = new ByteArrayOutputStream(totalLengte);

                byte buffer[] = new byte[8192];
                int count;

                // Reads until end of stream whatever length was announced; that length only sizes
                // the buffer.
                while ((count = is.read(buffer)) != -1)
                {
                    output.write(buffer, 0, count);
                }

                is.close();

                resultInBytes = output.toByteArray();
            }
        }
        catch (MalformedURLException ex)
        {
            result = false;
            ex.printStackTrace();
        }
        catch (ProtocolException ex)
        {
            result = false;
            ex.printStackTrace();
        }
        catch (IOException ex)
        {
            result = false;
            ex.printStackTrace();
        }
        // A URL, protocol or I/O error ends up here: a toast is shown and each listener gets
        // noInternetConnection; the batch is not sent again.
        if (!result)
        {
            BaseModel.makeToast(R.string.no_connection, false);
            CallCollector.noInternetConnection();
        }
        else if (resultInBytes != null)
        {
            // Decoded with the platform default charset.
            parseReceivedData(new String(resultInBytes));
        }
    }

    private ContentValues getPOST()
    {
        return CallCollector.parseCall(actionObject.getCallCollection());
    }

    /**
     * Builds a form-encoded body with keys and values UTF-8 encoded, so {a=1, b=x y} gives
     * a=1&b=x+y, in the key-set order of ContentValues. A null map gives an empty body, which is
     * still logged.
     */
    private String getQuery(ContentValues hashMap) throws UnsupportedEncodingException
    {
        StringBuilder result = new StringBuilder();
        if (hashMap != null)
        {
            boolean first = true;

            for (String key : hashMap.keySet())
            {
                if (first)
                {
                    first = false;
                }
                else
                {
                    result.append("&");
                }
                result.append(URLEncoder.encode(key, "UTF-8"));
                result.append("=");
                result.append(URLEncoder.encode(hashMap.getAsString(key), "UTF-8"));
            }
        }

        BaseModel.logCallCollector("aanvraag: " + result.toString());

        return result.toString();
    }

    /**
     * A null or unparseable reply is logged and otherwise ignored.
     */
    public void parseReceivedData(String received)
    {
        BaseModel.logCallCollector("result: " + this + " " + received);

        JSONObject receivedJSONObject = null;

        if (received != null)
        {
            try
            {
                receivedJSONObject = new JSONObject(received);
            }
            catch (IllegalArgumentException e1)
            {
                e1.printStackTrace();
            }
            catch (JSONException e1)
            {
                e1.printStackTrace();
            }

            if (receivedJSONObject != null)
            {
                // Batches without OAuth, and a null actionObject, are always handled; an OAuth
                // batch is handled only when the handler accepts the OAuth status in the reply.
                boolean execute = true;
                if (actionObject != null)
                {
                    execute = !actionObject.isUseingOAuth();
                    if (actionObject.isUseingOAuth())
                    {
                        execute = oAuthHandler.checkOAuthStatusInResponse(receivedJSONObject);
                    }
                }

                if (execute)
                {
                    // Check first if the received data contains a notification
                    JSONObject notifications = JSON.getJSONObjectFromData(receivedJSONObject, "notificationsOrErrors");

                    if (notifications != null)
                    {
                        // notificationsOrErrors maps each action name to its notification or error
                        // code; the data for that action sits under the same name at the top level
                        // of the reply.
                        Iterator<String> actionKeys = notifications.keys();

                        String key;

                        while (actionKeys.hasNext())
                        {
                            key = actionKeys.next();
                            if (!key.equals(""))
                            {
                                String notification = JSON.getStringFromJSONObject(notifications, key);
                                // This local hides the actionObject field; it is the reply's
                                // object for this action, not the batch.
                                JSONObject actionObject = JSON.getJSONObjectFromData(receivedJSONObject, key);

                                // Both the code and a data object are required; only the
                                // refresh-token action is also reported without them, with an
                                // empty object.
                                if (notification != null && actionObject != null)
                                {
                                    CallCollector.notifyOnActionResponse(key, notification, actionObject);
                                }
                                else if (key.equals("OAUTH_GET_ACCESS_TOKEN_VIA_REFRESH_TOKEN"))
                                {
                                    CallCollector.notifyOnActionResponse(key, notification, new JSONObject());
                                }
                            }
                        }
                    }
                }
                else
                {
                    // An OAuth batch whose reply failed the check waits for the handler and, when
                    // allowed to proceed, sends the whole batch again.
                    waitForOauth();
                }
            }
        }
    }

    private void releaseData()
    {
        // After this, OAuth callbacks no longer reach this runnable.
        oAuthHandler.removeOAuthListener(oAuthListener);
        oAuthHandler = null;
        oAuthListener = null;
        actionObject = null;
    }

    /**
     * Each resend after an OAuth wait comes back through here, one level deeper on the stack.
     */
    private void startCall()
    {
        if (actionObject.isUseingOAuth())
        {
            boolean tokenIsValid = oAuthHandler.isAccessTokenValid();

            if (tokenIsValid)
            {
                doCall();
            }
            else
            {
                waitForOauth();
            }
        }
        else
        {
            doCall();
        }
    }

    private void waitForOauth()
    {
        synchronized (waitObject)
        {
            try
            {
                // A wake-up that already happened is consumed without waiting and leaves
                // canProceed as the listener set it; otherwise canProceed is reset, so only a
                // canProceed callback during the wait allows a resend.
                if (!wakeUpCalled)
                {
                    canProceed = false;
                    waitObject.wait();
                }
                wakeUpCalled = false;
            }
            catch (InterruptedException e)
            {
                // An interrupt ends the wait with canProceed as it stands.
                e.printStackTrace();
            }
        }

        if (canProceed)
        {
            startCall();
        }
    }

    /**
     * Sets the flag and notifies under the same lock, so a notify sent before the wait is not
     * lost.
     */
    private void wakeUp()
    {
        synchronized (waitObject)
        {
            wakeUpCalled = true;
            waitObject.notify();
        }
    }
}
