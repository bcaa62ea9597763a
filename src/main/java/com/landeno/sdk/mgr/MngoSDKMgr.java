package com.landeno.sdk.mgr;

import com.landeno.sdk.api.MngoSDK;

import java.util.HashMap;
import java.util.Map;

public class MngoSDKMgr {
    private static MngoSDKMgr mInstance;

    public MngoSDK.UserInfo mUserInfo;
    // the game's pay fields: price (cents), goodsId, goodsName, role_id, server_id,
    // pay_description, notify_cp_url, egpoint, payPoint, PaySDK-ProviderId
    public Map<String, String> mPayInfo = new HashMap<String, String>();

    public static MngoSDKMgr getInstance() {
        if (null == mInstance) {
            mInstance = new MngoSDKMgr();
        }
        return mInstance;
    }
}
