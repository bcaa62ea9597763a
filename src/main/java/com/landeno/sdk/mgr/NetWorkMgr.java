/*
 * Builds signed request maps for an SDK backend's account and payment endpoints, sends them off
 * the caller's thread, and passes parsed results back through callbacks. Each request method
 * follows the same path: read the app id, channel id, device id and current user from the
 * MngoSDKImpl singleton, fill a parameter map, compute an MD5 sign over that map with
 * MngoUtil.getMd5Sign and add it under "sign", then POST or GET through MngoHttpUtil and parse the
 * reply with a MngoParserJson method. Login and register flows write the resulting user into
 * MngoSDKMgr's mUserInfo, and a successful EG point query updates the shared static egpoint. Most
 * pay and account calls read the logged-in user's uid and token, so they depend on a login having
 * completed first. handleGGPayByServer is the one method that runs synchronously and returns a
 * value directly.
 */
package com.landeno.sdk.mgr;

import android.app.Activity;
import android.content.Context;

import com.landeno.sdk.api.MngoSDK;
import com.landeno.sdk.api.MngoSDKImpl;
import com.landeno.sdk.pay.gp.GGPay;
import com.landeno.sdk.pay.gp.Purchase;
import com.landeno.sdk.third.fbv4.Fb;
import com.landeno.utils.MngoHttpUtil;
import com.landeno.utils.MngoParserJson;
import com.landeno.utils.MngoPreference;
import com.landeno.utils.MngoTurAsyncTask;
import com.landeno.utils.MngoUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Stateless apart from the singleton and the static egpoint cache; every request method except
 * handleGGPayByServer wraps its work in its own Runnable, so several requests can be in flight at
 * once.
 */
public class NetWorkMgr {
    /**
     * Created lazily by getInstance on first use and never replaced afterwards.
     */
    private static NetWorkMgr mInstance;
    private static String TAG = "NetWorkMgr";

    /**
     * Sent as third_type to the fast-login request: device logins pass "1" and Facebook logins
     * pass FBLogin's "2", which lets the server tell the two kinds of third-party account apart.
     */
    private static String DeviceLogin = "1";
    private static String FBLogin = "2";

    /**
     * Index 0 is the message networkErr uses and index 1 the one serverErr uses, so the order of
     * these two entries must stay as it is.
     */
    private static String[] reasons = new String[]{"please check your network",
            "server is error"};

    /**
     * Static cache of the last EG point balance string; it keeps this initial value until
     * doRequestEGPoint gets a reply with code 0, and a failed query leaves the previous value in
     * place.
     */
    public static String egpoint = "-100";

    /**
     * Every caller in this class passes result.code as code, except the no-user path of
     * doGetPurchaseOrderId, which passes -1 with a null result, so implementations should not
     * assume result is non-null.
     */
    public interface EGNetCallBack {
        void onResult(int code, NetworkResult result);
    }

    /**
     * code defaults to -3, the same value networkErr sets, so a result that no parser step updates
     * reads as a network failure; result carries either an error message or the payload, such as
     * an order id or a point balance.
     */
    public static class NetworkResult {
        public String result;
        public int code = -3;

        /**
         * Marks the result as a network failure: code -3 with the first reasons entry as its
         * message.
         */
        public void networkErr() {
            code = -3;
            result = reasons[0];// 无网络
        }

        /**
         * Marks the result as a server failure: code -1 with the second reasons entry as its
         * message.
         */
        public void serverErr() {
            code = -1;
            result = reasons[1];// 服务器错误
        }
    }

    /**
     * Lazy singleton: the first call creates the instance and every later call returns that same
     * object.
     */
    public static NetWorkMgr getInstance() {
        if (null == mInstance) {
            mInstance = new NetWorkMgr();
        }
        return mInstance;
    }

    /**
     * Creates a recharge order on the server and passes the parsed order result to callback. The
     * amount fields are all optional together, and nothing is reported back if the parser returns
     * null.
     */
    public void doRequestRechargeOrderId(final String totalMoney,
            final String currency, final String egPointCount,
            final EGNetCallBack callback) {
        MngoUtil.log(TAG, "doRequestRechargeOrderId ......");
        // The callback is invoked from inside this Runnable, so it runs on whatever thread
        // MngoTurAsyncTask uses, not on the thread that called this method.
        MngoTurAsyncTask.runAsyncParallel(new Runnable() {
            @Override
            public void run() {
                MngoSDKImpl mgr = MngoSDKImpl.getInstance();
                Context context = mgr.getContext();
                MngoSDK.UserInfo userInfo = MngoSDKImpl.getInstance().getUserInfo();
                // Pay settings must already be stored in MngoSDKMgr.mPayInfo; its
                // "PaySDK-ProviderId" entry becomes pay_platform_id below.
                Map<String, String> payInfo = MngoSDKMgr.getInstance().mPayInfo;
                // digest
                Map<String, String> digestMap = new HashMap<String, String>();
                digestMap.put("uid", userInfo.longUid);
                digestMap.put("access_token", userInfo.token);
                digestMap.put("pay_platform_id", payInfo.get("PaySDK-ProviderId"));
                // All three amount fields are sent only when none is null: with ("9.99", "USD",
                // "100") all three are signed and posted, but if egPointCount is null none of them
                // are, and the sign covers only the remaining keys.
                if (null != totalMoney && null != currency
                        && null != egPointCount) {
                    digestMap.put("total_money", totalMoney);
                    digestMap.put("currency", currency);
                    digestMap.put("eg_point_count", egPointCount);
                }
                digestMap.put("app_id", MngoSDKImpl.getInstance().getAppId());
                digestMap.put("app_name",
                        MngoSDKImpl.getInstance().getAppName());
                digestMap.put("app_platform_id",
                        MngoSDKImpl.getInstance().CHANNEL_ID);
                digestMap.put("pay_phone_type", "android");
                digestMap.put("pay_phone_pattern", MngoUtil.getLocalInfo());
                digestMap.put("device_id", MngoUtil.getDeviceId(context));
                // The sign is computed over the map before "sign" itself is added, so it never
                // digests its own value; any key put into the map after this line would be sent
                // but not covered by the sign.
                String sign = MngoUtil.getMd5Sign(digestMap);
                digestMap.put("sign", sign);

                // do-post
                String resultJson = MngoHttpUtil.doPost("http://api.gamesdk.example:8093/gamepaysdk/pay/sdk/recharge_order/create",
                        digestMap, "UTF-8");

                MngoUtil.log(TAG, "doRequestRechargeOrderId "
                        + "http://api.gamesdk.example:8093/gamepaysdk/pay/sdk/recharge_order/create " + resultJson);

                // The order-create reply is parsed with parserGetOrderId, the same parser
                // doGetPurchaseOrderId uses for its reply.
                NetworkResult result = MngoParserJson
                        .parserGetOrderId(resultJson);
                // A null callback or a null parse result both mean no notification at all, so the
                // caller cannot tell a dropped result from a slow one.
                if (null != callback && null != result) {
                    callback.onResult(result.code, result);
                }
            }
        });
    }

    /**
     * Queries the current user's EG point balance with a signed GET, caches it in egpoint on
     * success and reports the result through callback.
     */
    public void doRequestEGPoint(final EGNetCallBack callback) {
        MngoUtil.log(TAG, "doRequestRechargeOrderId ......");
        MngoTurAsyncTask.runAsyncParallel(new Runnable() {
            @Override
            public void run() {
                MngoSDKImpl mgr = MngoSDKImpl.getInstance();
                Map<String, String> digestMap = new HashMap<String, String>();
                digestMap.put("platform_id", mgr.CHANNEL_ID);
                digestMap.put("device_id", MngoUtil.getDeviceId(mgr.getContext()));
                digestMap.put("app_id", mgr.getAppId());
                // Uses the logged-in user's uid and token, so this must be called after a login
                // has set MngoSDKImpl's user info.
                digestMap.put("uid", mgr.getUserInfo().longUid);
                digestMap.put("access_token", mgr.getUserInfo().token);
                String sign = MngoUtil.getMd5Sign(digestMap);
                digestMap.put("sign", sign);
                // getRequestData turns the signed map, sign included, into the query string, which
                // is appended directly to the endpoint path.
                String params = MngoHttpUtil.getRequestData("GET",digestMap,"UTF-8");
                String url = "http://api.gamesdk.example:8093/gamepaysdk/pay/sdk/get_egpoint" + params;
                String resultJson = MngoHttpUtil.get(url);
                MngoUtil.log(TAG, "doRequestEGPoint " + url +" " + resultJson);

                NetworkResult result = MngoParserJson
                        .parserGetResult(resultJson);

                // Only code 0 counts as success here; any other code leaves egpoint unchanged
                // while the callback still receives the result.
                if (null != result && result.code == 0) {
                    egpoint = result.result;
                }
                if (null != callback && null != result) {
                    callback.onResult(result.code, result);
                }
            }
        });
    }


    /**
     * Creates a purchase order for the item described in mPayInfo. An order_type of "110" is
     * priced in EG points, and any other type is priced in US dollars from the "price" entry.
     */
    public void doGetPurchaseOrderId(final String order_type,
                    final EGNetCallBack callback) {
       MngoUtil.log(TAG, "doGetPurchaseOrderId ......");
       MngoTurAsyncTask.runAsyncParallel(new Runnable() {
           @Override
           public void run() {
               MngoSDKImpl mgr = MngoSDKImpl.getInstance();
               MngoSDK.UserInfo user = MngoSDKImpl.getInstance().getUserInfo();
               Map<String, String> payInfo = MngoSDKMgr.getInstance().mPayInfo;
               // With no logged-in user the server is not contacted at all and the callback gets
               // code -1 with a null result.
               if(user ==null) {
                  if (null != callback) {
                    callback.onResult(-1, null);
                  }
               }else{

               // digest
               Map<String, String> digestMap = new HashMap<String, String>();
               digestMap.put("uid", user.longUid);
               digestMap.put("cp_uid", user.uid);
               digestMap.put("order_type",order_type);
               digestMap.put("role_id", payInfo.get("role_id"));

                // For type "110" the "thirdpay" parameter, read with default "no", picks the
                // amount: "only" sends mPayInfo's "egpoint" entry, and any other value, including
                // the default, sends "payPoint".
                if ("110".equals(order_type)) {
                    String type = MngoUtil.getParam(MngoSDKImpl.getInstance().getContext(), "thirdpay", "no");
                    if ("only".equals(type)) {
                         digestMap.put("eg_point", payInfo.get("egpoint"));
                    } else {
                         digestMap.put("eg_point", payInfo.get("payPoint"));
                    }
                   } else {
                         // The price is stored in cents and converted to a dollar string: "199"
                         // gives 199*1.0/100 = 1.99, sent as "1.99", while "100" gives "1.0". A
                         // missing or non-numeric price makes Integer.valueOf throw
                         // NumberFormatException inside the task, so the callback is never
                         // reached.
                         String total_money = ""+(Integer.valueOf(payInfo.get("price")).intValue()*1.0)/100;
                         digestMap.put("total_money", total_money);
                         MngoUtil.log(TAG, "doGetPurchaseOrderId ...... total_money"+total_money);
                         // The dollar path always labels the amount USD, whatever currency the
                         // item was set up with.
                         digestMap.put("currency", "USD");
                   }
               digestMap.put("goods_id", payInfo.get("goodsId"));
               digestMap.put("goods_name", payInfo.get("goodsName"));
               digestMap.put("goods_count", "1");
               digestMap.put("app_id", mgr.getAppId());
               digestMap.put("app_name", mgr.getAppName());
               digestMap.put("app_platform_id", mgr.CHANNEL_ID);
               digestMap.put("pay_phone_type", "android");
               digestMap.put("pay_phone_pattern", MngoUtil.getLocalInfo());
               digestMap.put("device_id", MngoUtil.getDeviceId(mgr.getContext()));
               digestMap.put("pay_description", payInfo.get("pay_description"));
               // The token comes from a fresh getUserInfo() call rather than from user, so it
               // reflects the session as it stands at this point in the task.
               digestMap.put("access_token", mgr.getUserInfo().token);
               digestMap.put("server_id", payInfo.get("server_id"));
               digestMap.put("notify_cp_url", payInfo.get("notify_cp_url"));

               String sign = MngoUtil.getMd5Sign(digestMap);
               digestMap.put("sign", sign);

               // do-post
               String resultJson = MngoHttpUtil.doPost("http://api.gamesdk.example:8093/gamepaysdk/pay/sdk/purchase_order/create",
                       digestMap, "UTF-8");

               MngoUtil.log(TAG, "doGetPurchaseOrderId "
                       + "http://api.gamesdk.example:8093/gamepaysdk/pay/sdk/purchase_order/create " + resultJson);

               // Parsed with the same order-id parser as a recharge order, so both callbacks
               // receive results of the same shape.
               NetworkResult result = MngoParserJson
                       .parserGetOrderId(resultJson);
               if (null != callback && null != result) {
                   callback.onResult(result.code, result);
               }
             }
           }
       });
    }

    /**
     * Pays an existing order with EG points, sending orderId with the user's pay password pwd to
     * the eg_pay endpoint, and reports parserPostJson's result through callback.
     */
    public void doResumeEGPoint(final String orderId, final String pwd,
            final EGNetCallBack callback) {
        MngoUtil.log(TAG, "doResumeEGPoint ...... orderId = " + orderId);
        MngoTurAsyncTask.runAsyncParallel(new Runnable() {
            @Override
            public void run() {
                MngoSDKImpl mgr = MngoSDKImpl.getInstance();
                MngoSDK.UserInfo user = MngoSDKImpl.getInstance().getUserInfo();
                // digest
                Map<String, String> digestMap = new HashMap<String, String>();
                // Needs a logged-in user for the uid and token, like the other pay calls.
                digestMap.put("uid", user.longUid);
                digestMap.put("device_id", MngoUtil.getDeviceId(mgr.getContext()));
                digestMap.put("order_id", orderId);
                digestMap.put("password", pwd);
                digestMap.put("app_id", mgr.getAppId());
                digestMap.put("platform_id", mgr.CHANNEL_ID);
                digestMap.put("access_token", mgr.getUserInfo().token);

                String sign = MngoUtil.getMd5Sign(digestMap);
                digestMap.put("sign", sign);

                // do-post
                String resultJson = MngoHttpUtil.doPost("http://api.gamesdk.example:8093/gamepaysdk/pay/sdk/purchase_order/eg_pay",
                        digestMap, "UTF-8");

                MngoUtil.log(TAG, "doResumeEGPoint " + "http://api.gamesdk.example:8093/gamepaysdk/pay/sdk/purchase_order/eg_pay"
                        + " " + resultJson);

                NetworkResult result = MngoParserJson.parserPostJson(resultJson);

                if (null != callback && null != result) {
                    callback.onResult(result.code, result);
                }
            }
        });

    }

    /**
     * Resets an account password by phone number and verification code. md5Pwd is placed in
     * new_password exactly as given, so any hashing must already be done by the caller.
     */
    public void doPhoneChgPwd(final String md5Pwd, final String phoneNumber,
            final String yzmNumber, final EGNetCallBack callback) {
        MngoUtil.log(TAG, "doPhoneChgPwd phoneNumber = " + phoneNumber);
        MngoTurAsyncTask.runAsyncParallel(new Runnable() {
            @Override
            public void run() {
                MngoSDKImpl mgr = MngoSDKImpl.getInstance();

                // digest
                Map<String, String> digestMap = new HashMap<String, String>();
                digestMap.put("phonenum", phoneNumber);
                digestMap.put("code", yzmNumber);
                digestMap.put("new_password", md5Pwd);
                digestMap.put("device_id", MngoUtil.getDeviceId(mgr.getContext()));
                digestMap.put("app_id", mgr.getAppId());
                digestMap.put("platform_id", mgr.CHANNEL_ID);
                String sign = MngoUtil.getMd5Sign(digestMap);
                digestMap.put("sign", sign);

                // do-post
                String resultJson = MngoHttpUtil.doPost("http://api.gamesdk.example:8093/gameusersdk/user/phonenum_reset_password",
                        digestMap, "UTF-8");

                MngoUtil.log(TAG, "doPhoneChgPwd " + "http://api.gamesdk.example:8093/gameusersdk/user/phonenum_reset_password"
                        + " " + resultJson);

                NetworkResult result = MngoParserJson.parserPostJson(resultJson);

                if (null != callback && null != result) {
                    callback.onResult(result.code, result);
                }
            }
        });
    }

    /**
     * Fetches remote configuration for the app and channel. No callback is involved: parserSyncCfg
     * receives the raw reply together with mActivity and applies the result itself.
     */
    public void doGetSyncCfg(final String platform_id, final String imei,
            final String appId, final Activity mActivity) {
        MngoTurAsyncTask.runAsyncParallel(new Runnable() {
            @Override
            public void run() {
                Map<String, String> digestMap = new HashMap<String, String>();
                digestMap.put("app_id", appId);
                digestMap.put("platform_id", platform_id);
                // version is always sent as the fixed string "1" and os as "android", and both are
                // covered by the sign.
                digestMap.put("version", "1");
                digestMap.put("os", "android");
                digestMap.put("device_id", MngoUtil.getDeviceId(mActivity));
                String sign = MngoUtil.getMd5Sign(digestMap);
                digestMap.put("sign", sign);
                String syncCfgResult = MngoHttpUtil.doPost("http://api.gamesdk.example:8093/gameusersdk/param/confirm",
                        digestMap, "UTF-8");

                MngoUtil.log(TAG, "syncCfg " + "http://api.gamesdk.example:8093/gameusersdk/param/confirm" + " "
                        + syncCfgResult);

                MngoParserJson.parserSyncCfg(syncCfgResult, mActivity);
            }
        });
    }

    /**
     * Requests the Google key for this app and channel with a signed GET. Like doGetSyncCfg it has
     * no callback, and parserGoogleKeyJson handles the reply using mActivity.
     */
    public void doGetGoogleKey(final String platform_id,
            final String deviceid, final String appId,
            final Activity mActivity) {
        MngoTurAsyncTask.runAsyncParallel(new Runnable() {
            @Override
            public void run() {
                Map<String, String> digestMap = new HashMap<String, String>();
                digestMap.put("platform_id", platform_id);
                digestMap.put("device_id", deviceid);
                digestMap.put("app_id", appId);
                String sign = MngoUtil.getMd5Sign(digestMap);
                digestMap.put("sign", sign);
                String params = MngoHttpUtil.getRequestData("GET",digestMap,"UTF-8");
                String url = "http://api.gamesdk.example:8093/gamepaysdk/pay/sdk/google_key/get" + params;
                String googleKeyResult = MngoHttpUtil.get(url);
                MngoUtil.log(TAG, "syncGetKey " + url + " GoogleKey json "
                        + googleKeyResult);
                MngoParserJson.parserGoogleKeyJson(googleKeyResult, mActivity);
            }
        });
    }

    /**
     * Shared fast-login/registration path for device and Facebook logins. The server identifies
     * the account by third_uid and third_type, the reply is stamped with those ids and the silent
     * flag, and the user is then handed to callback.
     */
    public void doFastRegister(final String third_uid,
            final String third_type, final String third_name,
            final String third_password,final boolean silent,
            final MngoSDK.LoginCallback callback) {
        MngoUtil.log(TAG, "doFastRegister third_uid=" + third_uid
                + " third_type=" + third_type + " third_name=" + third_name);
        MngoTurAsyncTask.runAsyncParallel(new Runnable() {
            @Override
            public void run() {
                MngoSDKImpl mgr = MngoSDKImpl.getInstance();
                Map<String, String> digestMap = new HashMap<String, String>();
                digestMap.put("third_uid", third_uid);
                digestMap.put("third_type", third_type);
                digestMap.put("third_name", third_name);
                digestMap.put("third_password", third_password);
                digestMap.put("device_id", MngoUtil.getDeviceId(mgr.getContext()));
                digestMap.put("app_id", mgr.getAppId());
                digestMap.put("platform_id", mgr.CHANNEL_ID);
                digestMap.put("os", "android");
                digestMap.put("phone_pattern", "android");
                digestMap.put("phone_model", MngoUtil.getLocalInfo());

                String sign = MngoUtil.getMd5Sign(digestMap);
                digestMap.put("sign", sign);

                // do-post
                String resultJson = MngoHttpUtil.doPost("http://api.gamesdk.example:8093/gameusersdk/user/fast_login",
                        digestMap, "UTF-8");
                MngoUtil.log(TAG, "doFastRegister " + "http://api.gamesdk.example:8093/gameusersdk/user/fast_login"
                        + " " + resultJson);

                // The parser's UserInfo is written to directly, so this code relies on
                // parserFastRegister returning an object even when the request failed.
                MngoSDK.UserInfo userInfo = MngoParserJson
                        .parserFastRegister(resultJson);
                userInfo.thirdUid = third_uid;
                userInfo.thirdAccountType = third_type;
                userInfo.silent = silent;
                // Only non-silent logins replace the session user, and they do so whatever
                // userInfo.code is; silent logins only pass the user to the callback. doRegister
                // and doLogin, by contrast, store the user only on code 0.
                if(!silent)MngoSDKMgr.getInstance().mUserInfo = userInfo;
                if (null != callback) {
                    callback.onLoginResult(userInfo.code, userInfo);
                }
            }
        });
    }

    /**
     * Checks a verification code for a phone number; type is passed through unchanged and is
     * covered by the sign.
     */
    public void doCheckYZM(final String phoneS, final String yzmNumber,final String type,
            final EGNetCallBack callback) {
        MngoUtil.log(TAG, "doCheckYZM phoneS = " + phoneS + " yzmNumber="
                + yzmNumber);
        MngoTurAsyncTask.runAsyncParallel(new Runnable() {
            @Override
            public void run() {
                MngoSDKImpl mgr = MngoSDKImpl.getInstance();
                Map<String, String> digestMap = new HashMap<String, String>();
                // This endpoint expects the key "phone_num", while doSendYZM sends "phone_number";
                // each key matches its own endpoint, so they must not be unified.
                digestMap.put("phone_num", phoneS);
                digestMap.put("code", yzmNumber);
                digestMap.put("type", type);
                digestMap.put("device_id", MngoUtil.getDeviceId(mgr.getContext()));
                digestMap.put("app_id", mgr.getAppId());
                digestMap.put("platform_id", mgr.CHANNEL_ID);

                String sign = MngoUtil.getMd5Sign(digestMap);
                digestMap.put("sign", sign);

                // do-post
                String resultJson = MngoHttpUtil.doPost("http://api.gamesdk.example:8093/gameusersdk/user/check_code",
                        digestMap, "UTF-8");
                MngoUtil.log(TAG, "doCheckYZM " + "http://api.gamesdk.example:8093/gameusersdk/user/check_code" + " "
                        + resultJson);

                NetworkResult result = MngoParserJson.parserPostJson(resultJson);

                if (null != callback && null != result) {
                    callback.onResult(result.code, result);
                }
            }
        });
    }

    /**
     * Asks the server to send a verification code for account and phone, with type passed through,
     * and reports the parsed reply through callback.
     */
    public void doSendYZM(final String account, final String phone,final String type,
            final EGNetCallBack callback) {
        MngoUtil.log(TAG, "doSendYZM account = " + account + " phone=" + phone);
        MngoTurAsyncTask.runAsyncParallel(new Runnable() {
            @Override
            public void run() {
                MngoSDKImpl mgr = MngoSDKImpl.getInstance();
                Map<String, String> digestMap = new HashMap<String, String>();
                digestMap.put("phone_number", phone);
                digestMap.put("type", type);
                digestMap.put("username", account);
                digestMap.put("device_id", MngoUtil.getDeviceId(mgr.getContext()));
                digestMap.put("app_id", mgr.getAppId());
                digestMap.put("platform_id", mgr.CHANNEL_ID);

                String sign = MngoUtil.getMd5Sign(digestMap);
                digestMap.put("sign", sign);

                // do-post
                String resultJson = MngoHttpUtil.doPost("http://api.gamesdk.example:8093/gameusersdk/code/get_code",
                        digestMap, "UTF-8");
                MngoUtil.log(TAG, "doSendYZM " + "http://api.gamesdk.example:8093/gameusersdk/code/get_code" + " "
                        + resultJson);

                NetworkResult result = MngoParserJson.parserPostJson(resultJson);

                if (null != callback && null != result) {
                    callback.onResult(result.code, result);
                }
            }
        });
    }

    /**
     * Asks the server to start an email password reset for account at email, and reports the
     * parsed reply through callback.
     */
    public void doChgPwdByEmail(final String account, final String email,
            final EGNetCallBack callback) {
        MngoUtil.log(TAG, "doChgPwdByEmail account = " + account + " email="
                + email);
        MngoTurAsyncTask.runAsyncParallel(new Runnable() {
            @Override
            public void run() {
                MngoSDKImpl mgr = MngoSDKImpl.getInstance();
                Map<String, String> digestMap = new HashMap<String, String>();
                digestMap.put("username", account);
                digestMap.put("email", email);
                digestMap.put("device_id", MngoUtil.getDeviceId(mgr.getContext()));
                digestMap.put("app_id", mgr.getAppId());
                digestMap.put("platform_id", mgr.CHANNEL_ID);

                String sign = MngoUtil.getMd5Sign(digestMap);
                digestMap.put("sign", sign);

                // do-post
                String resultJson = MngoHttpUtil.doPost(
                        "http://api.gamesdk.example:8093/gameusersdk/user/email_reset_password", digestMap, "UTF-8");
                MngoUtil.log(TAG, "doChgPwdByEmail "
                        + "http://api.gamesdk.example:8093/gameusersdk/user/email_reset_password" + " " + resultJson);

                NetworkResult result = MngoParserJson.parserPostJson(resultJson);

                if (null != callback && null != result) {
                    callback.onResult(result.code, result);
                }
            }
        });
    }

    /**
     * Registers a new username/password account. On code 0 the new user becomes the session user;
     * on any other code the session user is cleared to null, and in both cases the callback
     * receives the parsed UserInfo.
     */
    public void doRegister(final String username, final String password,
            final MngoSDK.LoginCallback callback) {
        MngoUtil.log(TAG, "doRegister .....");
        MngoTurAsyncTask.runAsyncParallel(new Runnable() {
            @Override
            public void run() {
                MngoSDKImpl mgr = MngoSDKImpl.getInstance();
                Map<String, String> digestMap = new HashMap<String, String>();
                digestMap.put("username", username);
                digestMap.put("password", password);
                digestMap.put("os", "android");
                digestMap.put("phone_pattern", "android");
                digestMap.put("platform_id", mgr.CHANNEL_ID);
                digestMap.put("device_id", MngoUtil.getDeviceId(mgr.getContext()));
                digestMap.put("app_id", mgr.getAppId());
                digestMap.put("os", "android");
                digestMap.put("phone_model", MngoUtil.getLocalInfo());

                String sign = MngoUtil.getMd5Sign(digestMap);
                digestMap.put("sign", sign);

                // do-post
                String resultJson = MngoHttpUtil.doPost("http://api.gamesdk.example:8093/gameusersdk/user/regist",
                        digestMap, "UTF-8");
                MngoUtil.log(TAG, "doRegister " + "http://api.gamesdk.example:8093/gameusersdk/user/regist" + " "
                        + resultJson);

                // As in doFastRegister, userInfo.code is read directly, so the parser must return
                // a UserInfo even on failure.
                MngoSDK.UserInfo userInfo = MngoParserJson
                        .parserRegJson(resultJson);
                MngoSDKMgr.getInstance().mUserInfo = (userInfo.code == 0) ? userInfo
                        : null;
                if (null != callback) {
                    callback.onLoginResult(userInfo.code, userInfo);
                }
            }
        });
    }

    /**
     * Logs in with a login name. new_pwd, old_pwd and type are all sent as given, so which of them
     * the server checks depends on type.
     */
    public void doLogin(final String username, final String new_pwd, final String old_pwd, final String type,
            final MngoSDK.LoginCallback callback) {
        MngoUtil.log(TAG, "doLogin .....");
        MngoTurAsyncTask.runAsyncParallel(new Runnable() {
            @Override
            public void run() {
                MngoSDKImpl mgr = MngoSDKImpl.getInstance();
                Map<String, String> digestMap = new HashMap<String, String>();
                digestMap.put("login_name", username);
                digestMap.put("password", new_pwd);
                digestMap.put("old_password", old_pwd);
                digestMap.put("phone_pattern", "android");
                digestMap.put("platform_id", mgr.CHANNEL_ID);
                digestMap.put("type", type);
                digestMap.put("device_id", MngoUtil.getDeviceId(mgr.getContext()));
                digestMap.put("app_id", mgr.getAppId());
                digestMap.put("os", "android");
                digestMap.put("phone_model", MngoUtil.getLocalInfo());
                String sign = MngoUtil.getMd5Sign(digestMap);
                digestMap.put("sign", sign);

                // do-post
                String resultJson = MngoHttpUtil.doPost("http://api.gamesdk.example:8093/gameusersdk/user/login",
                        digestMap, "UTF-8");
                MngoUtil.log(TAG, "doLogin " + "http://api.gamesdk.example:8093/gameusersdk/user/login" + " "
                        + resultJson);

                MngoSDK.UserInfo userInfo = MngoParserJson.parserLoginJson(resultJson);
                // Account logins are never silent, which guarantees the session-user assignment
                // below always applies whenever the code is 0.
                userInfo.silent = false;
                MngoSDKMgr.getInstance().mUserInfo = (userInfo.code == 0) ? userInfo
                        : null;
                if (null != callback) {
                    callback.onLoginResult(userInfo.code, userInfo);
                }
            }
        });
    }

    /**
     * Logs in with the device as the account. The session user is cleared first, so until the
     * reply arrives no user is logged in; the id lookup runs on the caller's thread and only the
     * request itself runs in the background.
     */
    public void loginFastDeviceInternal(final MngoSDK.LoginCallback callback) {
        MngoSDKMgr.getInstance().mUserInfo=null;
        MngoSDKImpl mgr = MngoSDKImpl.getInstance();
        Context context = mgr.getContext();
        String uid="";

         // The device id is saved to preferences on first use and read back afterwards, so later
         // logins reuse the same uid even if MngoUtil.getDeviceId would return something different
         // later.
         String str = MngoPreference.readString(mgr.getContext(),MngoPreference.EG_SDK_DEVICEID);
         if(str.equals(""))
         {
             uid = MngoUtil.getDeviceId(context);
             MngoPreference.saveString(mgr.getContext(),MngoPreference.EG_SDK_DEVICEID,uid);
         }else
         {
             uid = str;
         }

        // A device id containing "CannotGetDeviceId" is treated as unusable: the callback gets
        // code 2 and a null user straight away on the caller's thread, and no request is made.
        // Otherwise the password is the MD5 of the uid, so the same device always produces the
        // same credentials.
        if (null != uid && !uid.contains("CannotGetDeviceId")) {
            String pwd = MngoUtil.md5(uid);
            doFastRegister(uid, DeviceLogin, null, pwd,false, callback);
        } else {
            callback.onLoginResult(2, null);
        }

    }

    /**
     * Logs in through Facebook and then through the fast-login endpoint with FBLogin as the type.
     * The session user is cleared before the Facebook login starts.
     */
    public void loginFastFbInternal(final MngoSDK.LoginCallback tmpLoginCallback) {
        MngoSDKMgr.getInstance().mUserInfo=null;
        Fb.getInstance().login(false,new Fb.LoginCallback() {
            @Override
            public void onLoginResult(Fb.FbUserInfo fbUserInfo,int code) {
                MngoUtil.log(TAG, "loginFb result:" + code);
                // Success requires code 0, a non-null fbUserInfo and a non-empty Btoken. The token
                // and the name are read from FbUserInfo's static members, so the fbUserInfo
                // argument is only null-checked.
                if (code == 0 && fbUserInfo != null
                        && Fb.FbUserInfo.getBtoken() != null
                        && Fb.FbUserInfo.getBtoken().length() > 0) {
                    // The Facebook token string serves as the third-party uid and its MD5 as the
                    // password, mirroring the device login; any failure reports code 2 with a null
                    // user.
                    String uid = Fb.FbUserInfo.getBtoken();
                    String pwd = MngoUtil.md5(uid);
                    doFastRegister(uid, FBLogin, Fb.FbUserInfo.Name, pwd,false,
                            tmpLoginCallback);
                } else {
                    tmpLoginCallback.onLoginResult(2, null);
                }
            }
        });
    }

    /**
     * Binds a username/password to the currently logged-in account, identified by its uid and
     * token, and passes parserPostJson's result to callback.
     */
    public void doBindingRegister(final String username,
            final String password, final EGNetCallBack callback) {
        MngoUtil.log(TAG, "doBindingRegister .....");
        MngoTurAsyncTask.runAsyncParallel(new Runnable() {
            @Override
            public void run() {
                MngoSDKImpl mgr = MngoSDKImpl.getInstance();
                Map<String, String> digestMap = new HashMap<String, String>();
                digestMap.put("username", username);
                digestMap.put("password", password);
                digestMap.put("uid", mgr.getUserInfo().longUid);
                digestMap.put("access_token", mgr.getUserInfo().token);
                digestMap.put("platform_id", mgr.CHANNEL_ID);
                digestMap.put("os", "android");
                digestMap.put("phone_pattern", "android");
                digestMap.put("device_id", MngoUtil.getDeviceId(mgr.getContext()));
                digestMap.put("app_id", mgr.getAppId());
                digestMap.put("os", "android");
                digestMap.put("phone_model", MngoUtil.getLocalInfo());

                String sign = MngoUtil.getMd5Sign(digestMap);
                digestMap.put("sign", sign);

                // do-post
                String resultJson = MngoHttpUtil.doPost("http://api.gamesdk.example:8093/gameusersdk/user/regist_bind",
                        digestMap, "UTF-8");
                MngoUtil.log(TAG, "doBindingRegister " + "http://api.gamesdk.example:8093/gameusersdk/user/regist_bind"
                        + " " + resultJson);
                NetworkResult result = MngoParserJson.parserPostJson(resultJson);

                if (null != callback) {
                    callback.onResult(result.code, result);
                }
            }
        });
    }



    /**
     * Sends a Google Play purchase's original JSON and signature, plus the user's identity, to the
     * pay notify URL for checking on the server. It blocks the calling thread for the whole POST
     * and returns parserGGJson's verdict on the reply.
     */
    public boolean handleGGPayByServer(Purchase p) {
        Map<String, String> digestMap = new HashMap<String, String>();

        // The purchase's original JSON and signature are sent unchanged, since they are what the
        // server checks; the sign over the whole map is added on top of them.
        digestMap.put("signed_data", p.getOriginalJson());
        digestMap.put("google_signature", p.getSignature());

        // digest
        digestMap.put("app_id", MngoSDKImpl.getInstance().getAppId());
        digestMap.put("uid", MngoSDKImpl.getInstance().getUserInfo().longUid);
        digestMap.put("access_token", MngoSDKImpl.getInstance().getUserInfo().token);
        digestMap.put("device_id", MngoUtil.getDeviceId(MngoSDKImpl.getInstance().getContext()));
        digestMap.put("platform_id",MngoSDKImpl.getInstance().CHANNEL_ID);

        String sign = MngoUtil.getMd5Sign(digestMap);
        digestMap.put("sign", sign);

        // Unlike the other requests, the endpoint here comes from GGPay.EG_GGPAY_NOTIFY_URL rather
        // than an inline address.
        String result = MngoHttpUtil.doPost(GGPay.EG_GGPAY_NOTIFY_URL, digestMap, "UTF-8");

        MngoUtil.log(TAG, "handleGGPayByServer ......>>> " + GGPay.EG_GGPAY_NOTIFY_URL
                        + " ---->" + result);
        return MngoParserJson.parserGGJson(result);
    }


    /**
     * Binds an email to the current user. Only uid and email are signed and sent, with no token,
     * app id or device id, unlike the other account calls.
     */
    public void doBindingEmail(final String email, final EGNetCallBack callback) {
        MngoUtil.log(TAG, "doBindingEmail .....");
        MngoTurAsyncTask.runAsyncParallel(new Runnable() {
            @Override
            public void run() {
                MngoSDKImpl mgr = MngoSDKImpl.getInstance();

                Map<String, String> digestMap = new HashMap<String, String>();
                digestMap.put("uid", mgr.getUserInfo().longUid);
                digestMap.put("email", email);
                String sign = MngoUtil.getMd5Sign(digestMap);
                digestMap.put("sign", sign);
                String resultJson = MngoHttpUtil.doPost("http://api.gamesdk.example:8093/gameusersdk/email/bind",
                        digestMap, "UTF-8");

                MngoUtil.log(TAG, "doBindingEmail " + "http://api.gamesdk.example:8093/gameusersdk/email/bind" + " "
                        + resultJson);

                NetworkResult result = MngoParserJson.parserPostJson(resultJson);
                if (null != callback && null != result) {
                    callback.onResult(result.code, result);
                }
            }

        });
    }

    /**
     * Reads the email bound to the current user with a GET whose query string carries just uid and
     * sign, and passes parserGetResult's reply to callback.
     */
    public void doGetBindEmail(final EGNetCallBack callback) {
        MngoUtil.log(TAG, "doGetBindEmail .....");
        MngoTurAsyncTask.runAsyncParallel(new Runnable() {
            @Override
            public void run() {
                MngoSDKImpl mgr = MngoSDKImpl.getInstance();

                Map<String, String> digestMap = new HashMap<String, String>();
                digestMap.put("uid", mgr.getUserInfo().longUid);
                String sign = MngoUtil.getMd5Sign(digestMap);
                digestMap.put("sign", sign);
                // The query string is built from the signed map, so the sign travels as a query
                // parameter alongside uid.
                String params = MngoHttpUtil.getRequestData("GET", digestMap,
                        "UTF-8");
                String getEmailUrl = "http://api.gamesdk.example:8093/gameusersdk/email/get" + params;
                String resultJson = MngoHttpUtil.get(getEmailUrl);

                MngoUtil.log(TAG, "doGetBindEmail " + "http://api.gamesdk.example:8093/gameusersdk/email/get" + " "
                        + resultJson);

                NetworkResult result = MngoParserJson.parserGetResult(resultJson);
                if (callback != null) {
                    callback.onResult(result.code, result);
                }

            }
        });
    }



}
