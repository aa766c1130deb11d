/*
 * Delivers one server response for an action to a fixed copy of the listener list, on the thread
 * CallCollector.notifyOnActionResponse starts. Each listener is called in turn with the action,
 * the notification or error code and the response object, with the activity and database marked as
 * still needed around every callback.
 */
package com.elrerel.callCollector;

import com.elrerel.defaultClasses.BaseModel;
import com.elrerel.listeners.CallCollectorListener;

import java.util.ArrayList;

import org.json.JSONObject;

public class CallCollectorActionResponseRunnable implements Runnable
{
    private String action, notificationOrError;
    private Object actionData;
    private ArrayList<CallCollectorListener> listeners;

    public CallCollectorActionResponseRunnable(String action, String notificationOrError, Object actionData, ArrayList<CallCollectorListener> listeners)
    {
        this.action = action;
        this.notificationOrError = notificationOrError;
        this.actionData = actionData;
        this.listeners = listeners;
    }

    @Override
    public void run()
    {
        if (listeners != null)
        {
            for (CallCollectorListener listener : listeners)
            {
                BaseModel.setActivityStillNeeded(true);
                BaseModel.setDatabaseStillNeeded(true);
                // The code -2 shows a toast with the action name, repeated for each listener, and
                // the listener is still called.
                if (notificationOrError.equals("-2"))
                {
                    BaseModel.makeToast("NOTIFICATION_NOT_SET: " + action, false);
                }
                // Anything other than a JSONObject, null included, is replaced by an empty
                // JSONObject.
                if (actionData instanceof JSONObject)
                {
                    listener.onActionResponse(action, notificationOrError, actionData);
                }
                else
                {
                    listener.onActionResponse(action, notificationOrError, new JSONObject());
                }
                BaseModel.setActivityStillNeeded(false);
                BaseModel.setDatabaseStillNeeded(false);
            }
        }
    }
}
