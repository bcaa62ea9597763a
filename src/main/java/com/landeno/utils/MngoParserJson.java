/*
 * Turns the server's JSON replies into NetworkResult or UserInfo values. Every parser starts with
 * parse, which copies code and msg into the result; a null body goes to networkErr and unreadable
 * JSON to serverErr. parserField then puts one named field into result.result, but only when code
 * is 0. The settings parser and the Google key parser save that field to MngoPreference, again
 * only on code 0.
 */
package com.landeno.utils;

import android.content.Context;

import com.landeno.sdk.api.MngoSDK;
import com.landeno.sdk.mgr.NetWorkMgr.NetworkResult;

import org.json.JSONException;
import org.json.JSONObject;

// Replies are {"code": 0 for success, "msg": ..., and the call's own fields}.
public class MngoParserJson {

    // reads code and msg into result; null when there is no reply or it can't be read
    private static JSONObject parse(String json, NetworkResult result) {
        if (null == json) {
            result.networkErr();
            return null;
        }
        try {
            JSONObject obj = new JSONObject(json);
            // getInt throws when code is missing or not a number, so such a reply counts as a
            // server error; msg is optional.
            result.code = obj.getInt("code");
            result.result = obj.optString("msg");
            return obj;
        } catch (JSONException e) {
            result.serverErr();
            return null;
        }
    }

    private static NetworkResult parserField(String json, String name) {
        NetworkResult result = new NetworkResult();
        JSONObject obj = parse(json, result);
        if (null != obj && result.code == 0) {
            // On success the field replaces msg in result.result, and it becomes "" when the field
            // is absent; on failure result.result keeps msg.
            result.result = obj.optString(name);
        }
        return result;
    }

    public static NetworkResult parserPostJson(String json) {
        NetworkResult result = new NetworkResult();
        parse(json, result);
        return result;
    }

    public static NetworkResult parserGetOrderId(String json) {
        return parserField(json, "order_id");
    }

    public static NetworkResult parserGetResult(String json) {
        return parserField(json, "result");
    }

    public static MngoSDK.UserInfo parserRegJson(String json) {
        NetworkResult result = new NetworkResult();
        JSONObject obj = parse(json, result);
        // A UserInfo is returned even on failure and carries the code, so callers can tell the
        // cases apart; its account fields stay null then.
        MngoSDK.UserInfo userInfo = new MngoSDK.UserInfo();
        userInfo.code = result.code;
        if (null != obj && result.code == 0) {
            // The reply's uid goes to longUid and its cp_uid goes to uid.
            userInfo.longUid = obj.optString("uid");
            userInfo.uid = obj.optString("cp_uid");
            userInfo.token = obj.optString("access_token");
        }
        return userInfo;
    }

    public static MngoSDK.UserInfo parserLoginJson(String json) {
        return parserRegJson(json);
    }

    public static MngoSDK.UserInfo parserFastRegister(String json) {
        return parserRegJson(json);
    }

    public static void parserSyncCfg(String json, Context context) {
        // optString gives a nested JSON object back as its text, so the saved value is a JSON
        // string that MngoUtil.getParam parses again later.
        NetworkResult result = parserField(json, "params");
        if (result.code == 0) {
            MngoPreference.saveString(context, MngoPreference.EG_SDK_PARAMS, result.result);
        }
    }

    public static void parserGoogleKeyJson(String json, Context context) {
        NetworkResult result = parserField(json, "google_key");
        if (result.code == 0) {
            MngoPreference.saveString(context, MngoPreference.EG_SDK_GOOGLEKEY, result.result);
        }
    }

    public static boolean parserGGJson(String json) {
        // Only the reply's code decides the answer; any other fields in the reply are ignored.
        return parserPostJson(json).code == 0;
    }
}
