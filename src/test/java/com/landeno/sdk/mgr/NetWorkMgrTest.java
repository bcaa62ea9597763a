/*
 * Checks NetWorkMgr's account, phone, email and pay calls end to end against an SdkServer running
 * in the same JVM, under Robolectric. Before each test, setUp builds a fresh Activity, sets
 * ANDROID_ID to device-1, runs init again and clears MngoSDKMgr's user and pay info, because those
 * singletons outlive a single test. The server starts once and keeps its accounts across tests, so
 * each test registers its own counter-made name. Callbacks come back on other threads, and Reply
 * turns each one into a latch that the test waits on.
 */
package com.landeno.sdk.mgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.provider.Settings;

import com.landeno.sdk.api.MngoSDK;
import com.landeno.sdk.api.MngoSDKImpl;
import com.landeno.sdk.pay.gp.Purchase;
import com.landeno.sdk.third.fbv4.Fb;
import com.landeno.utils.MngoPreference;
import com.landeno.utils.MngoUtil;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import sdkserver.SdkServer;

@RunWith(RobolectricTestRunner.class)
public class NetWorkMgrTest {
    /**
     * Static so that one server serves every test in the class; only noServerGivesTheNetworkError
     * stops it and starts it again.
     */
    private static HttpServer server;
    /**
     * A static counter keeps names unique across tests, because the server remembers every account
     * ever registered.
     */
    private static int accountCount;

    private final NetWorkMgr net = NetWorkMgr.getInstance();
    private final MngoSDKMgr sdk = MngoSDKMgr.getInstance();
    private Activity activity;

    // a callback that the test waits on
    static class Reply implements NetWorkMgr.EGNetCallBack, MngoSDK.LoginCallback {
        /**
         * One-shot: a Reply records a single callback, so the tests create a new Reply for each
         * call.
         */
        final CountDownLatch done = new CountDownLatch(1);
        int code;
        NetWorkMgr.NetworkResult result;
        MngoSDK.UserInfo user;

        public void onResult(int code, NetWorkMgr.NetworkResult result) {
            this.code = code;
            this.result = result;
            done.countDown();
        }

        public void onLoginResult(int code, MngoSDK.UserInfo user) {
            this.code = code;
            this.user = user;
            done.countDown();
        }

        Reply await() throws InterruptedException {
            // Fails after 20 seconds instead of hanging. The latch also makes the fields written
            // before countDown visible to the test thread once await returns.
            assertTrue("no callback", done.await(20, TimeUnit.SECONDS));
            return this;
        }
    }

    @Before
    public void setUp() throws Exception {
        if (null == server) {
            // These settings go into SdkServer's static map, which only ever gains entries, so
            // they survive the restart that passes no arguments.
            server = SdkServer.start("thirdpay=only", "google_key=test-key");
        }
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        MngoSDKImpl.getInstance().init(activity, "app-1", "Game");
        // Cleared so each test sees only the user its own calls set; several tests assert that
        // mUserInfo stays null after a failure.
        sdk.mUserInfo = null;
        sdk.mPayInfo.clear();
    }

    private String newName() {
        // Pre-increment, so the first name is player1.
        return "player" + ++accountCount;
    }

    private Reply register(String name, String password) throws InterruptedException {
        Reply reply = new Reply();
        net.doRegister(name, password, reply);
        return reply.await();
    }

    private Reply login(String name, String password) throws InterruptedException {
        Reply reply = new Reply();
        net.doLogin(name, password, null, "1", reply);
        return reply.await();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // For calls that take no callback: polls up to 200 times at 50 ms intervals, about 10
        // seconds, then asserts once more so a timeout fails the test.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void guestLoginKeepsDeviceIdAndAccount() throws Exception {
        Reply first = new Reply();
        net.loginFastDeviceInternal(first);
        assertEquals(0, first.await().code);
        // A successful guest login stores the very UserInfo it reports as the current user, and
        // keeps the device id both as thirdUid and in preferences.
        assertSame(first.user, sdk.mUserInfo);
        assertEquals("device-1", first.user.thirdUid);
        assertEquals("device-1", MngoPreference.readString(activity, MngoPreference.EG_SDK_DEVICEID));

        Reply again = new Reply();
        net.loginFastDeviceInternal(again);
        // A second guest login from the same device must reach the same account; SdkServer matches
        // accounts by third_type:third_uid.
        assertEquals(first.user.longUid, again.await().user.longUid);
    }

    @Test
    public void guestLoginWithoutDeviceIdFails() throws Exception {
        // With no device id, the guest login is expected to fail with code 2 and to store no user.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, null);
        Reply reply = new Reply();
        net.loginFastDeviceInternal(reply);
        assertEquals(2, reply.await().code);
        assertNull(sdk.mUserInfo);
    }

    @Test
    public void facebookLoginNeedsAToken() throws Exception {
        // setAccount sets static fields in Fb, so loginFastFbInternal sees this token; Facebook
        // accounts are expected to carry type "2" and to use the token as thirdUid.
        Fb.getInstance().setAccount("fb-token-1", "Ann");
        Reply reply = new Reply();
        net.loginFastFbInternal(reply);
        assertEquals(0, reply.await().code);
        assertEquals("2", sdk.mUserInfo.thirdAccountType);
        assertEquals("fb-token-1", sdk.mUserInfo.thirdUid);

        // Without a token Fb reports code 1; this must come back as code 2 and clear the user that
        // the previous login set.
        Fb.getInstance().setAccount(null, null);
        Reply noToken = new Reply();
        net.loginFastFbInternal(noToken);
        assertEquals(2, noToken.await().code);
        assertNull(sdk.mUserInfo);
    }

    @Test
    public void silentFastLoginKeepsNoUser() throws Exception {
        Reply reply = new Reply();
        // A silent fast register reports success and marks the user as silent, but must not become
        // the current user.
        net.doFastRegister("device-2", "1", null, MngoUtil.md5("device-2"), true, reply);
        assertEquals(0, reply.await().code);
        assertTrue(reply.user.silent);
        assertNull(sdk.mUserInfo);
    }

    @Test
    public void registerRefusesATakenName() throws Exception {
        String name = newName();
        Reply reply = register(name, "pw");
        assertEquals(0, reply.code);
        assertSame(reply.user, sdk.mUserInfo);
        assertTrue(reply.user.token.length() > 0);

        // Registering a name that is already taken fails, and it also clears the current user set
        // by the first registration.
        assertNotEquals(0, register(name, "other").code);
        assertNull(sdk.mUserInfo);
    }

    @Test
    public void loginRefusesAWrongPassword() throws Exception {
        String name = newName();
        String uid = register(name, "pw").user.longUid;
        Reply reply = login(name, "pw");
        assertEquals(0, reply.code);
        assertEquals(uid, sdk.mUserInfo.longUid);

        // A failed login leaves mUserInfo null, even though the earlier successful login had set
        // it.
        assertNotEquals(0, login(name, "wrong").code);
        assertNull(sdk.mUserInfo);
    }

    @Test
    public void noServerGivesTheNetworkError() throws Exception {
        // With the server stopped, every request fails to connect; NetWorkMgr is expected to
        // report -3 and its network message in that case.
        server.stop(0);
        try {
            Reply reply = login(newName(), "pw");
            assertEquals(-3, reply.code);
            assertNull(sdk.mUserInfo);
            Reply check = new Reply();
            net.doCheckYZM("5550100", "123456", "1", check);
            assertEquals("please check your network", check.await().result.result);
        } finally {
            // Restarted in finally so later tests still have a server; the settings from the first
            // start remain.
            server = SdkServer.start();
        }
    }

    @Test
    public void bindingGivesTheGuestANameAndPassword() throws Exception {
        Reply guest = new Reply();
        net.loginFastDeviceInternal(guest);
        guest.await();
        String name = newName();
        Reply bind = new Reply();
        // Binding applies to the guest account just logged in, so logging in later with the new
        // name must reach the same longUid.
        net.doBindingRegister(name, "pw", bind);
        assertEquals(0, bind.await().code);
        assertEquals(guest.user.longUid, login(name, "pw").user.longUid);
    }

    @Test
    public void phoneCodeChecksAndResetsThePassword() throws Exception {
        String name = newName();
        register(name, "old");
        Reply send = new Reply();
        net.doSendYZM(name, "5550100", "1", send);
        assertEquals(0, send.await().code);
        // The code is read straight from SdkServer's static map, because the server prints it
        // rather than sending it.
        String code = SdkServer.codes.get("5550100");

        Reply wrong = new Reply();
        // Prefixing "x" guarantees the code cannot match.
        net.doCheckYZM("5550100", "x" + code, "1", wrong);
        assertNotEquals(0, wrong.await().code);
        Reply check = new Reply();
        net.doCheckYZM("5550100", code, "1", check);
        assertEquals(0, check.await().code);

        Reply reset = new Reply();
        // The reset call passes only the phone and code, with no name; SdkServer finds the account
        // from the owner recorded by doSendYZM.
        net.doPhoneChgPwd("new", "5550100", code, reset);
        assertEquals(0, reset.await().code);
        assertEquals(0, login(name, "new").code);
    }

    @Test
    public void emailIsBoundReadAndResetsThePassword() throws Exception {
        String name = newName();
        register(name, "pw");
        Reply bind = new Reply();
        net.doBindingEmail(name + "@mail.test", bind);
        assertEquals(0, bind.await().code);
        Reply get = new Reply();
        // doGetBindEmail takes no name, so it reads the email bound to the user registered above.
        net.doGetBindEmail(get);
        assertEquals(name + "@mail.test", get.await().result.result);

        Reply reset = new Reply();
        net.doChgPwdByEmail(name, name + "@mail.test", reset);
        assertEquals(0, reset.await().code);
        Reply wrong = new Reply();
        net.doChgPwdByEmail(name, "other@mail.test", wrong);
        assertNotEquals(0, wrong.await().code);
    }

    @Test
    public void egPointsAreReadAndPaidWithinTheBalance() throws Exception {
        MngoSDK.UserInfo user = register(newName(), "pw").user;
        // 50 points are credited directly, and each purchase costs payPoint 30. The first payment
        // therefore leaves 20, and the second, which needs 30, must be refused.
        SdkServer.credit(user.longUid, 50);
        sdk.mPayInfo.put("payPoint", "30");
        String[] orderIds = new String[2];
        for (int i = 0; i < 2; i++) {
            Reply order = new Reply();
            // Both orders are created before any payment; type "110" is the type whose orders
            // carry eg_point.
            net.doGetPurchaseOrderId("110", order);
            orderIds[i] = order.await().result.result;
        }

        Reply pay = new Reply();
        net.doResumeEGPoint(orderIds[0], "pw", pay);
        assertEquals(0, pay.await().code);
        Reply balance = new Reply();
        net.doRequestEGPoint(balance);
        assertEquals(0, balance.await().code);
        // egpoint is a static String that doRequestEGPoint fills with the balance.
        assertEquals("20", NetWorkMgr.egpoint);

        Reply notCovered = new Reply();
        net.doResumeEGPoint(orderIds[1], "pw", notCovered);
        assertNotEquals(0, notCovered.await().code);
    }

    @Test
    public void rechargeOrderIsCreated() throws Exception {
        register(newName(), "pw");
        // PaySDK-ProviderId from the pay info must reach the order as pay_platform_id.
        sdk.mPayInfo.put("PaySDK-ProviderId", "7");
        Reply reply = new Reply();
        net.doRequestRechargeOrderId("4.99", "USD", "500", reply);
        assertEquals(0, reply.await().code);
        Map<String, String> order = SdkServer.orders.get(reply.result.result);
        assertEquals("4.99", order.get("total_money"));
        assertEquals("7", order.get("pay_platform_id"));
    }

    @Test
    public void purchaseOrderTakesItsAmountFromThePayInfo() throws Exception {
        Reply nobody = new Reply();
        net.doGetPurchaseOrderId("110", nobody);
        // Before any login there is no user, and the order call is expected to fail with -1.
        assertEquals(-1, nobody.await().code);

        register(newName(), "pw");
        sdk.mPayInfo.put("price", "199");
        sdk.mPayInfo.put("egpoint", "10");
        sdk.mPayInfo.put("payPoint", "20");
        Reply usd = new Reply();
        net.doGetPurchaseOrderId("100", usd);
        assertEquals(0, usd.await().code);
        // price is in cents: 199 becomes total_money 1.99 for a type "100" order.
        assertEquals("1.99", SdkServer.orders.get(usd.result.result).get("total_money"));

        Reply points = new Reply();
        net.doGetPurchaseOrderId("110", points);
        // With the default settings, a type "110" order takes payPoint (20) as its eg_point.
        assertEquals("20", SdkServer.orders.get(points.await().result.result).get("eg_point"));
        net.doGetSyncCfg(MngoSDKImpl.CHANNEL_ID, null, "app-1", activity);
        // doGetSyncCfg takes no callback, so the test polls until the thirdpay=only setting is
        // saved; after that the same order takes egpoint (10) instead.
        waitFor(() -> "only".equals(MngoUtil.getParam(activity, "thirdpay", "no")));
        Reply only = new Reply();
        net.doGetPurchaseOrderId("110", only);
        assertEquals("10", SdkServer.orders.get(only.await().result.result).get("eg_point"));
    }

    @Test
    public void googlePurchaseIsPaidOnlyWhenTheServerSaysSo() throws Exception {
        register(newName(), "pw");
        Purchase purchase = new Purchase("{\"orderId\":\"GPA.1\"}", "sig");
        // By default the server answers unpaid, so the purchase must not count as paid.
        assertFalse(net.handleGGPayByServer(purchase));
        SdkServer.acceptGooglePurchases = true;
        try {
            assertTrue(net.handleGGPayByServer(purchase));
        } finally {
            // Reset in finally because the flag is static and would otherwise carry into later
            // tests.
            SdkServer.acceptGooglePurchases = false;
        }
    }

    @Test
    public void googleKeyIsSaved() throws Exception {
        net.doGetGoogleKey(MngoSDKImpl.CHANNEL_ID, "device-1", "app-1", activity);
        // doGetGoogleKey takes no callback; the test waits for test-key, the value the server was
        // started with, to be saved in preferences.
        waitFor(() -> "test-key".equals(MngoPreference.readString(activity, MngoPreference.EG_SDK_GOOGLEKEY)));
    }
}
