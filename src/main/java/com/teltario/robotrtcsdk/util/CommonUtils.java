/*
 * Static helpers for converting dp to pixels and for building and checking JSON strings.
 */
package com.teltario.robotrtcsdk.util;

import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommonUtils {

    private static final String TAG = CommonUtils.class.getSimpleName();

    /**
     * Rounds by adding 0.5 and truncating. At density 1.5, 3 dp gives 4.5 + 0.5 = 5.0, which
     * becomes 5.
     */
    public static float dp2px(int dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }

    /**
     * If put throws, the exception is swallowed and "{}" is returned.
     */
    public static String createJSONString(String key, String value) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(key, value);
        } catch (JSONException e) {
        }
        return jsonObject.toString();
    }

    /**
     * Returns true when the text parses as either a JSON object or a JSON array, and false only
     * when both parses fail.
     */
    public static boolean isJSONValid(String jsonStr) {
        try {
            new JSONObject(jsonStr);
        } catch(JSONException ex) {
            try {
                new JSONArray(jsonStr);
            } catch(JSONException ex1) {
                return false;
            }
        }
        return true;
    }

}
