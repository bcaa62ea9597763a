/*
 * Keeps the game's Activity, app id and app name in a lazily created singleton so other code can
 * read them after init. The current user is not stored here: getUserInfo reads the mUserInfo field
 * shared through MngoSDKMgr.
 */
package com.landeno.sdk.api;

import android.app.Activity;
import android.content.Context;

import com.landeno.sdk.mgr.MngoSDKMgr;

public class MngoSDKImpl implements MngoSDK {
    private static MngoSDKImpl mInstance;

    public static final String CHANNEL_ID = "1";

    private Activity mActivity;
    private String mAppId;
    private String mAppName;

    public static MngoSDKImpl getInstance() {
        if (null == mInstance) {
            mInstance = new MngoSDKImpl();
        }
        return mInstance;
    }

    @Override
    public void init(Activity activity, String appId, String appName) {
        // Before init runs, getContext, getAppId and getAppName all return null.
        mActivity = activity;
        mAppId = appId;
        mAppName = appName;
    }

    public Context getContext() {
        return mActivity;
    }

    public String getAppId() {
        return mAppId;
    }

    public String getAppName() {
        return mAppName;
    }

    @Override
    public UserInfo getUserInfo() {
        return MngoSDKMgr.getInstance().mUserInfo;
    }
}
