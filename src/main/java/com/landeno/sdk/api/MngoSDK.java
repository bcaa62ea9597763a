/*
 * Declares the SDK's public surface: init takes the game's Activity and app identity, getUserInfo
 * returns the current account, and LoginCallback reports a login's code and UserInfo.
 */
package com.landeno.sdk.api;

import android.app.Activity;

public interface MngoSDK {

    class UserInfo {
        public int code;
        public String uid;
        public String longUid;
        public String token;
        public String thirdUid;
        public String thirdAccountType;
        public boolean silent;
    }

    interface LoginCallback {
        void onLoginResult(int code, UserInfo info);
    }

    void init(Activity activity, String appId, String appName);

    UserInfo getUserInfo();
}
