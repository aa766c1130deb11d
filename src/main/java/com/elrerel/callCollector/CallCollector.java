/*
 * Queues named actions with optional data from any thread and sends them in batches to the worker
 * of CallCollectorRunnable. addAction files each call into one of two maps, OAuth or not, and
 * startCallAction either runs executeCall at once or posts it with a delay through BaseModel,
 * keeping at most one post pending. executeCall hands both maps to the worker as ActionObject
 * snapshots, non-OAuth first, and clears them. parseCall turns a batch into POST fields, and
 * notifyOnActionResponse and noInternetConnection pass results to registered listeners on new
 * threads. onAppActive must run before any action is accepted.
 */
package com.elrerel.callCollector;

import android.content.ContentValues;

import com.elrerel.defaultClasses.BaseModel;
import com.elrerel.defaultClasses.Factory;
import com.elrerel.listeners.CallCollectorListener;
import com.elrerel.schooloverdeslinge.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;

@SuppressWarnings({"unused", "unchecked"})
public class CallCollector
{


    // Pending OAuth actions, action name to one data map per call in order of adding; the lock of
    // this map also guards callCollectionNoOauth in addAction and removeAction.
    private static final Map<String, ArrayList<HashMap<String, Object>>> callCollection = Collections.synchronizedMap(new HashMap<String, ArrayList<HashMap<String, Object>>>());
    // Pending actions sent without OAuth, with the same layout as callCollection.
    private static final Map<String, ArrayList<HashMap<String, Object>>> callCollectionNoOauth = Collections.synchronizedMap(new HashMap<String, ArrayList<HashMap<String, Object>>>());
    private static final List<CallCollectorListener> listeners = Collections.synchronizedList(new ArrayList<CallCollectorListener>());
    // Worker that receives the batches; created together with thread on the first accepted action
    // and set back to null by threadCleanUp when the worker ends.
    private static CallCollectorRunnable callCollectorRunnable;
    // True while a delayed executeCall is posted and has not yet run or been cancelled.
    private static boolean runnableIsRunning = false;
    private static int aantalThreads = 0;
    private static Thread thread;
    // Accepted actions counted toward executeImmediatlyAfterNumberOfActions; a threshold of zero
    // turns the count off.
    private static int actionsAdded = 0;
    private static int executeImmediatlyAfterNumberOfActions = 0;
    // Starts false, so addAction refuses every action until onAppActive sets it.
    private static boolean threadIsAllowedToRun;
    // Start time and delay of the pending post, used to work out how long it still has to wait.
    private static long runnableStartTime, runnableDuration;
    // One shared instance, so removeCallbacks cancels the same object that postDelayed scheduled.
    private static Runnable runnable = CallCollector::executeCall;


    // Overloads without a delay send at once and overloads with a delay in seconds wait; omitted
    // data is queued as null and an omitted useOAuth means false.
    public static void addAction(String action)
    {
        addAction(action, null, 0, true, false);
    }

    public static void addAction(String action, boolean useOAuth)
    {
        addAction(action, null, 0, true, useOAuth);
    }

    public static void addAction(String action, HashMap<String, Object> actionData)
    {
        addAction(action, actionData, 0, true, false);
    }

    public static void addAction(String action, HashMap<String, Object> actionData, boolean useOAuth)
    {
        addAction(action, actionData, 0, true, useOAuth);
    }

    public static void addAction(String action, float delay)
    {
        addAction(action, null, delay, false, false);
    }

    public static void addAction(String action, float delay, boolean useOAuth)
    {
        addAction(action, null, delay, false, useOAuth);
    }

    public static void addAction(String action, HashMap<String, Object> actionData, float delay)
    {
        addAction(action, actionData, delay, false, false);
    }

    public static void addAction(String action, HashMap<String, Object> actionData, float delay, boolean useOAuth)
    {
        addAction(action, actionData, delay, false, useOAuth);
    }

    // Queues one action and schedules a send. Empty action names and calls made after onAppClose
    // are dropped and give false; a null action throws. The worker thread is created lazily on the
    // first accepted action.
    public static synchronized boolean addAction(String action, HashMap<String, Object> actionData, float delay, boolean executeImmediatly, boolean useOAuth)
    {
        if (!action.equals("") && threadIsAllowedToRun)
        {
            // thread is set back to null by threadCleanUp once the worker has finished, so after
            // onAppClose and onAppActive the next accepted action starts a new worker.
            if (thread == null)
            {
                callCollectorRunnable = new CallCollectorRunnable();

                thread = new Thread(callCollectorRunnable, "callCollectorRunnable");

                thread.start();
            }
            // Each call adds one entry, so the same action added three times is sent with three
            // data maps, which getJSONForAction later merges key by key.
            synchronized (callCollection)
            {
                if (useOAuth)
                {
                    if (!callCollection.containsKey(action))
                    {
                        ArrayList<HashMap<String, Object>> content = new ArrayList<>();
                        content.add(actionData);
                        callCollection.put(action, content);
                        actionsAdded++;
                    }
                    else
                    {
                        ArrayList<HashMap<String, Object>> content = callCollection.get(action);
                        content.add(actionData);
                        actionsAdded++;
                    }
                }
                else
                {
                    if (!callCollectionNoOauth.containsKey(action))
                    {
                        ArrayList<HashMap<String, Object>> content = new ArrayList<>();
                        content.add(actionData);
                        callCollectionNoOauth.put(action, content);
                        actionsAdded++;
                    }
                    else
                    {
                        ArrayList<HashMap<String, Object>> content = callCollectionNoOauth.get(action);
                        content.add(actionData);
                        actionsAdded++;
                    }
                }

                // Seconds to milliseconds, truncated: 1.5 gives 1500, 0.0004 gives 0.
                int delayMillis = (int) (delay * 1000);

                // Called inside the lock; an immediate send runs executeCall on this thread, which
                // re-enters the same lock.
                startCallAction(executeImmediatly, delayMillis);
            }
            return true;
        }
        return false;
    }

    // A listener already in the list, by equals, is not added again.
    public static void addCallCollectorListener(CallCollectorListener listener)
    {
        if (!listeners.contains(listener))
        {
            listeners.add(listener);
        }
    }

    private static void cleanCallCollectionMap()
    {
        synchronized (callCollection)
        {
            callCollection.clear();
        }

        synchronized (callCollectionNoOauth)
        {
            callCollectionNoOauth.clear();
        }
    }

    // Does nothing until the worker exists. Non-OAuth calls are queued to the worker before OAuth
    // calls; each addCall snapshot empties its map, and reset then clears the maps and marks no
    // post as pending, so the next action schedules a new send.
    private static void executeCall()
    {
        if (callCollectorRunnable != null)
        {
            synchronized (callCollection)
            {
                synchronized (callCollectionNoOauth)
                {
                    callCollectorRunnable.addCall(callCollectionNoOauth, false);
                }

                callCollectorRunnable.addCall(callCollection, true);

                reset();
            }
        }
    }

    // Flattens every data map of one action into postData; keys are shared across all actions, so
    // a later map overwrites an earlier value with the same key. Null values become empty strings;
    // a null map, as a Download without data passes, adds nothing.
    private static synchronized void getJSONForAction(ContentValues postData, String action, ArrayList<HashMap<String, Object>> actionData, StringBuilder log)
    {
        JSONArray dataJSONArray = new JSONArray();


        int aantal = actionData.size();

        log.append("actionData.size(): ").append(actionData.size()).append("\n");

        for (int index = 0; index < aantal; index++)
        {
            HashMap<String, Object> data = actionData.get(index);
            if (data == null)
            {
                continue;
            }
            Set<String> keys = data.keySet();
            for (String key : keys)
            {
                Object bijehoorendeWaarde = data.get(key);

                String bijehoorendeWaardeParsed;

                if (bijehoorendeWaarde != null)
                {
                    bijehoorendeWaardeParsed = bijehoorendeWaarde.toString();
                }
                else
                {
                    bijehoorendeWaardeParsed = "";
                }

                postData.put(key, bijehoorendeWaardeParsed);
            }
        }
        log.append("Action: ").append(action).append("\n");
        System.gc();
    }

    // Starts one thread per listener, so listeners are told in parallel and none blocks the
    // caller; the list lock is held only while the threads start.
    public static void noInternetConnection()
    {
        synchronized (listeners)
        {
            for (CallCollectorListener listener : listeners)
            {
                new Thread(listener::noInternetConnection, "noInternetConnection").start();
            }
        }
    }

    // Iterates a copy of the listener list, so listeners added or removed later do not affect this
    // delivery; one thread calls all of them in list order. aantalThreads only numbers the thread
    // names.
    public static void notifyOnActionResponse(String action, String notificationOrError, Object object)
    {
        ArrayList<CallCollectorListener> listeners;

        synchronized (CallCollector.listeners)
        {
            listeners = new ArrayList<>(CallCollector.listeners);
        }

        aantalThreads++;
        new Thread(new CallCollectorActionResponseRunnable(action, notificationOrError, object, listeners), "notifyOnActionResponse_" + aantalThreads).start();
    }

    // Runs after the maps were handed to the worker; clearing runnableIsRunning lets the next
    // startCallAction post a new delayed send.
    private static void reset()
    {
        cleanCallCollectionMap();
        runnableIsRunning = false;
    }

    // Lets addAction accept actions and lets an existing worker keep running; a worker that
    // already ended is replaced on the next addAction instead.
    public static void onAppActive()
    {
        threadIsAllowedToRun = true;
        if (callCollectorRunnable != null)
        {
            callCollectorRunnable.setAllowedToRun(true);
        }
    }

    // Drops all pending actions and listeners without sending them; the worker and any pending
    // post are left to onAppClose.
    public static void onAppClosedReleaseAll()
    {
        cleanCallCollectionMap();
        synchronized (listeners)
        {
            listeners.clear();
        }
        aantalThreads = 0;
    }

    // Stops accepting actions, tells the worker to leave its loop and cancels the pending delayed
    // send; actions already queued stay in the maps.
    public static void onAppClose()
    {
        actionsAdded = 0;
        threadIsAllowedToRun = false;
        if (callCollectorRunnable != null)
        {
            callCollectorRunnable.setAllowedToRun(false);
        }
        BaseModel.removeCallbacks(runnable);
        runnableIsRunning = false;
    }

    // Wraps one call as a one-action batch: action x with {a=1} gives huidigeversie, appOS,
    // device, appnaam, gebruiktHttps, the OAuth fields, a=1 and actions=x.
    public static synchronized ContentValues parseCall(String action, HashMap<String, Object> actionData)
    {
        HashMap<String, ArrayList<HashMap<String, Object>>> call = new HashMap<>(1);

        ArrayList<HashMap<String, Object>> actionDataList = new ArrayList<>(1);
        actionDataList.add(actionData);
        call.put(action, actionDataList);
        return parseCall(call);
    }

    // Returns null for a null map. Fixed app fields go in first, then the OAuth fields, then each
    // action's data, so a data key of the same name replaces them; actions is put last as the
    // action names joined by commas in key-set order, so keys a and b give a,b.
    public static synchronized ContentValues parseCall(Map<String, ArrayList<HashMap<String, Object>>> callCollection)
    {
        ContentValues postData = null;

        if (callCollection != null)
        {
            postData = new ContentValues(callCollection.size() + 10);
            StringBuilder log = new StringBuilder();

            postData.put("huidigeversie", BaseModel.getStringFromResources(R.string.app_version_number));
            postData.put("appOS", "OS_ANDROID");
            postData.put("device", BaseModel.getStringFromResources(R.string.deviceType));
            postData.put("appnaam", BaseModel.getStringFromResources(R.string.app_name_call_collector));
            postData.put("gebruiktHttps", "j");

            log.append("huidigeversie:").append(BaseModel.getStringFromResources(R.string.app_version)).append("\n");
            log.append("os:").append("OS_ANDROID").append("\n");
            log.append("appnaam:").append(BaseModel.getStringFromResources(R.string.app_name_call_collector)).append("\n");

            // Adds the handler's OAuth fields to every request, including batches sent without
            // OAuth.
            Factory.getoAuthHandler().addOauthFieldsToCall(postData);

            Set<String> keys = callCollection.keySet();

            StringBuilder actions = new StringBuilder();

            for (String key : keys)
            {
                log.append("getJSONForAction: ").append(key).append("\n");

                if (actions.length() > 0)
                {
                    actions.append(",");
                }

                actions.append(key);

                getJSONForAction(postData, key, callCollection.get(key), log);
            }

            postData.put("actions", actions.toString());

            BaseModel.logCallCollector(log.toString());
        }
        return postData;
    }

    // Changes both maps under the lock of callCollection, as addAction does.
    public static void removeAction(String action)
    {
        synchronized (callCollection)
        {
            removetAction(action, callCollection);
            removetAction(action, callCollectionNoOauth);
        }
    }

    // Takes back the oldest queued call of an action, the one at index 0, and drops the action
    // once its list is empty; an action not in the map is ignored.
    private static void removetAction(String action, Map<String, ArrayList<HashMap<String, Object>>> callCollection)
    {
        if (callCollection != null && callCollection.containsKey(action))
        {
            ArrayList<HashMap<String, Object>> collection = callCollection.get(action);

            if (collection.size() > 0)
            {
                collection.remove(0);
            }

            if (collection.size() == 0)
            {
                callCollection.remove(action);
            }
        }
    }

    public static void removeCallCollectorListener(CallCollectorListener listener)
    {
        listeners.remove(listener);
    }

    // Threshold first: with it set to 5, the fifth accepted action forces an immediate send and
    // resets both the threshold and the count, so it fires once until set again.
    private static void startCallAction(boolean executeImmediatly, int delayMillis)
    {
        if (executeImmediatlyAfterNumberOfActions != 0)
        {
            if (actionsAdded >= executeImmediatlyAfterNumberOfActions)
            {
                executeImmediatlyAfterNumberOfActions = 0;
                actionsAdded = 0;
                executeImmediatly = true;
            }
        }

        // No post pending: post executeCall after delayMillis and remember when.
        if (!executeImmediatly && !runnableIsRunning)
        {
            runnableIsRunning = true;

            BaseModel.postDelayed(runnable, delayMillis);

            runnableStartTime = System.currentTimeMillis();
            runnableDuration = delayMillis;
        }
        else if (executeImmediatly)
        {
            // Immediate send: cancel any pending post and run executeCall synchronously on the
            // calling thread.
            runnableIsRunning = false;

            BaseModel.removeCallbacks(runnable);

            runnable.run();
        }
        else if (runnableIsRunning)
        {
            // A post is pending: it moves earlier only when the new delay ends sooner than both
            // the time left and the original delay. 5000 ms posted 1000 ms ago leaves 4000; a new
            // 2000 ms delay reposts at 2000, a 4500 ms delay keeps the old post. A pending post is
            // never pushed later.
            long timeLeftMillis = runnableStartTime + runnableDuration - System.currentTimeMillis();
            if (timeLeftMillis > delayMillis && delayMillis < runnableDuration)
            {
                BaseModel.removeCallbacks(runnable);

                BaseModel.postDelayed(runnable, delayMillis);

                runnableStartTime = System.currentTimeMillis();
                runnableDuration = delayMillis;
            }
        }
    }

    // With false and nothing pending, posts executeCall with no delay; with a pending post that
    // still has time left, reposts it with no delay.
    public static void startCallAction(boolean executeImmediatly)
    {
        startCallAction(executeImmediatly, 0);
    }

    // 0 turns the threshold off; the count restarts from zero either way.
    public static void setExecuteImmediatlyAfterNumberOfActions(int executeImmediatlyAfterNumberOfActions)
    {
        CallCollector.executeImmediatlyAfterNumberOfActions = executeImmediatlyAfterNumberOfActions;
        actionsAdded = 0;
    }

    // Called by the worker when its loop ends, so the next accepted action creates a new worker
    // and thread.
    public static void threadCleanUp()
    {
        callCollectorRunnable = null;
        thread = null;
    }
}
