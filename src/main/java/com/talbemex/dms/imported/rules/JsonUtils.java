/*
 * Wraps org.json getters so that a missing key or wrong type yields null instead of a
 * JSONException. Callers check for null rather than catching.
 */
package com.talbemex.dms.imported.rules;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class JsonUtils {

    static JSONArray getJsonArray(String key, JSONObject object) {
        JSONArray jsonArray = null;
        try {
            // getJSONArray throws when the key is absent or the value is not an array. The
            // exception is swallowed here, leaving null.
            jsonArray = object.getJSONArray(key);
        } catch (JSONException e) {  }
        return jsonArray;
    }

    static JSONObject getJsonObject(String key, JSONObject object) {
        JSONObject jsonObject = null;
        try {
            jsonObject = object.getJSONObject(key);
        } catch (JSONException e) {  }
        return jsonObject;
    }

    static String getString(String key, JSONObject object) {
        String string = null;
        try {
            string = object.getString(key);
        } catch (JSONException e) {  }
        return string;
    }

    static List<String> toStringList(final JSONArray array) {
        // A null or empty array gives null, not an empty list.
        if ((array == null) || (array.length() <= 0)) {
            return null;
        }
        List<String> list = new ArrayList<>();
        try {
            for (int i = 0; i < array.length(); i++) {
                list.add(array.getString(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

}
