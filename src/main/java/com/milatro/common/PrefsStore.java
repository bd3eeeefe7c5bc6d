/*
 * Keeps one SharedPreferences file and its editor in static fields that are set by the first
 * getInstance call. getString and saveTokenStatus read and write through them, so getInstance must
 * run first.
 */
package com.milatro.common;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

public final class PrefsStore {

    private static PrefsStore instance;

    public static SharedPreferences prefs;
    public static SharedPreferences.Editor editor;

    public static PrefsStore getInstance(Context context) {
        // Later calls ignore their context and return the first instance.
        if (instance == null) {
            instance = new PrefsStore();
            prefs = context.getSharedPreferences("com.milatro.android.sdk", Context.MODE_PRIVATE);
            editor = prefs.edit();
        }
        return instance;
    }

    public static String getString(String key) {
        return prefs.getString(key, null);
    }

    public static void saveTokenStatus(String key, String token, String status) {
        String json = null;
        // The token and status are stored together as one JSON string; if building it fails, null
        // is written under the key.
        JSONObject object = new JSONObject();
        try {
            object.put("token", token);
            object.put("status", status);
            json = object.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        editor.putString(key, json);
        editor.commit();
    }

}
