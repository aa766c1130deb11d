package com.elrerel.callCollector;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Null-safe helpers on org.json objects.
 */
public class JSON
{
    /**
     * The object under key, or null when data is null or holds no object there.
     */
    public static JSONObject getJSONObjectFromData(JSONObject data, String key)
    {
        return data != null ? data.optJSONObject(key) : null;
    }

    /**
     * The value under key as a string, or null when data is null or lacks the key.
     */
    public static String getStringFromJSONObject(JSONObject data, String key)
    {
        // A JSON null counts as absent, so callers get null and not the text "null" that optString
        // would give.
        return hasKey(data, key) && !data.isNull(key) ? data.optString(key) : null;
    }

    public static boolean hasKey(JSONObject data, String key)
    {
        return data != null && key != null && data.has(key);
    }

    public static void addObjectToJSONObject(JSONObject data, String key, Object value)
    {
        if (data != null)
        {
            try
            {
                data.put(key, value);
            }
            catch (JSONException e)
            {
                // A failing put is only logged; data keeps whatever it held under key before.
                e.printStackTrace();
            }
        }
    }
}
