/*
 * Reads and writes strings in the app-private "mngo_sdk" SharedPreferences file, using the three
 * key constants shared with the parsers; readString returns "" for a missing key.
 */
package com.landeno.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class MngoPreference {
    public static final String EG_SDK_DEVICEID = "eg_sdk_deviceid";
    public static final String EG_SDK_PARAMS = "eg_sdk_params";
    public static final String EG_SDK_GOOGLEKEY = "eg_sdk_googlekey";

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("mngo_sdk", Context.MODE_PRIVATE);
    }

    public static String readString(Context context, String key) {
        return getPreferences(context).getString(key, "");
    }

    public static void saveString(Context context, String key, String value) {
        // commit writes to disk synchronously, so a read right after this call sees the new value,
        // but the calling thread blocks until the write ends.
        getPreferences(context).edit().putString(key, value).commit();
    }
}
