// Stand-in for the Facebook sign-in: no Facebook SDK runs here. It reports the
// account that a caller has set with setAccount, with code 0, or code 1 and no
// token when none is set.
package com.landeno.sdk.third.fbv4;

public class Fb {
    private static Fb mInstance;

    public interface LoginCallback {
        void onLoginResult(FbUserInfo fbUserInfo, int code);
    }

    public static class FbUserInfo {
        public static String Name;
        private static String btoken;

        public static String getBtoken() {
            return btoken;
        }
    }

    public static Fb getInstance() {
        if (null == mInstance) {
            mInstance = new Fb();
        }
        return mInstance;
    }

    public void setAccount(String token, String name) {
        FbUserInfo.btoken = token;
        FbUserInfo.Name = name;
    }

    public void login(boolean silent, LoginCallback callback) {
        if (null == FbUserInfo.btoken) {
            callback.onLoginResult(null, 1);
        } else {
            callback.onLoginResult(new FbUserInfo(), 0);
        }
    }
}
