/*
 * Runs the single long-lived worker loop: batches queued by addCall from CallCollector.executeCall
 * are taken in order, and each non-empty one is sent on a new CallCollectorActionRunnable thread,
 * so several batches can be in flight at once. When the queue is empty the loop waits on the list
 * until addCall or setAllowedToRun notifies it. After setAllowedToRun(false) the loop ends, clears
 * the queue and calls CallCollector.threadCleanUp.
 */
package com.elrerel.callCollector;

import com.elrerel.defaultClasses.BaseModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CallCollectorRunnable implements Runnable
{
    /**
     * Counts started batches, only to name their threads.
     */
    private int aantal;
    private final List<ActionObject> data = Collections.synchronizedList(new ArrayList<ActionObject>());
    private boolean isAllowedToRun = true;

    public void addCall(Map<String, ArrayList<HashMap<String, Object>>> data, boolean useOAuth)
    {
        // An empty map creates no batch; otherwise the ActionObject constructor copies and empties
        // the map passed in.
        if (this.data != null && data.size() > 0)
        {
            ActionObject actionObject = new ActionObject(data, useOAuth);

            synchronized (this.data)
            {
                this.data.add(actionObject);
                this.data.notify();
            }
        }
    }

    @Override
    public void run()
    {
        BaseModel.setDatabaseStillNeeded(true);
        while (isAllowedToRun)
        {
            if (data.size() > 0)
            {
                synchronized (data)
                {
                    // The head is removed under the list lock, so addCall cannot change the list
                    // meanwhile; the send itself runs on another thread.
                    voerActieUit(data.remove(0));
                }
            }

            try
            {
                synchronized (data)
                {
                    // Checked under the same lock addCall uses, so an item added just after the
                    // size test above still skips or ends the wait.
                    if (data.size() == 0 && isAllowedToRun)
                    {
                        data.wait();
                    }
                }
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        }
        BaseModel.setDatabaseStillNeeded(false);
        cleanUp();
    }

    public void setAllowedToRun(boolean allowedToRun)
    {
        // The notify wakes a waiting loop so it sees the new value; with false the loop starts at
        // most one more batch and cleanUp drops the rest.
        isAllowedToRun = allowedToRun;
        if (this.data != null)
        {
            synchronized (this.data)
            {
                this.data.notify();
            }
        }
    }

    private void cleanUp()
    {
        if (data != null)
        {
            data.clear();
        }
        CallCollector.threadCleanUp();
    }

    private void voerActieUit(ActionObject actionObject)
    {
        // Batches without any action name are dropped.
        if (actionObject != null && actionObject.getNumberOfActions() > 0)
        {
            aantal++;
            CallCollectorActionRunnable actionRunnable = new CallCollectorActionRunnable(actionObject);
            new Thread(actionRunnable, "CallCollectorActionRunnable_" + aantal).start();
        }
    }
}
