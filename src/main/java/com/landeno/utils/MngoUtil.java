/*
 * Small helpers for debug logging, the device model and id, MD5 hex digests and request signing,
 * and reading saved settings. getMd5Sign builds the same sorted name=value string that
 * SdkServer.md5Sign checks. getParam reads the JSON text that MngoParserJson.parserSyncCfg stored.
 */
package com.landeno.utils;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.TreeMap;

public class MngoUtil {

    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static String getLocalInfo() {
        return Build.MODEL;
    }

    public static String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // A null or empty ANDROID_ID is replaced by a fixed string, so this method never returns
        // null.
        return (null == id || id.length() == 0) ? "CannotGetDeviceId" : id;
    }

    public static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            // BigInteger drops leading zeros and %032x puts them back: a digest whose first byte
            // is 0x0a still prints as 32 hex digits starting with "0a".
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this line is not expected to run.
            throw new IllegalStateException(e);
        }
    }

    // MD5 of the params that are not null, sorted by name, as name=value joined by &
    public static String getMd5Sign(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        // TreeMap sorts the pairs by key, so the map's own order does not matter: {b=2, a=1,
        // c=null} is hashed as "a=1&b=2". Values are not URL-encoded here.
        for (Map.Entry<String, String> e : new TreeMap<String, String>(params).entrySet()) {
            if (null != e.getValue()) {
                sb.append(sb.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(e.getValue());
            }
        }
        return md5(sb.toString());
    }

    // a setting that doGetSyncCfg saved
    public static String getParam(Context context, String name, String defValue) {
        try {
            // When nothing has been saved yet, or the saved text is not a JSON object, JSONObject
            // throws and defValue is returned.
            return new JSONObject(MngoPreference.readString(context, MngoPreference.EG_SDK_PARAMS)).optString(name, defValue);
        } catch (JSONException e) {
            return defValue;
        }
    }
}
