/*
 * Holds one batch of queued actions as its own snapshot. The constructor copies every action list
 * and every data map, then clears each source list and the key set of the passed map, which
 * through the key-set view empties the caller's map. getNumberOfActions counts action names, not
 * data entries.
 */
package com.elrerel.callCollector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ActionObject
{
    /**
     * Action name to its data maps, one per queued call, in the order they were added.
     */
    private Map<String, ArrayList<HashMap<String, Object>>> callCollection;
    private boolean useingOAuth;

    public ActionObject(Map<String, ArrayList<HashMap<String, Object>>> callCollection, boolean useingOAuth)
    {
        this.callCollection = new HashMap<>(callCollection.size());
        this.useingOAuth = useingOAuth;
        Set<String> keys = callCollection.keySet();

        for (String key : keys)
        {
            ArrayList<HashMap<String, Object>> collectie = callCollection.get(key);

            ArrayList<HashMap<String, Object>> collectieCopy = new ArrayList<>(collectie.size());

            for (HashMap<String, Object> actionData : collectie)
            {
                if (actionData != null)
                {
                    HashMap<String, Object> actionDataCopy = new HashMap<>(actionData.size());
                    actionDataCopy.putAll(actionData);
                    collectieCopy.add(actionDataCopy);
                }
                else
                {
                    // A null entry, as addAction queues when no data is given, becomes an empty
                    // map, so each list keeps one entry per queued call.
                    collectieCopy.add(new HashMap<String, Object>(0));
                }
            }
            collectie.clear();

            this.callCollection.put(key, collectieCopy);
        }
        keys.clear();
    }

    public int getNumberOfActions()
    {
        return callCollection.size();
    }

    public Map<String, ArrayList<HashMap<String, Object>>> getCallCollection()
    {
        return callCollection;
    }

    public boolean isUseingOAuth()
    {
        return useingOAuth;
    }
}
