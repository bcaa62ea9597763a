/*
 * Walks through a game's first SDK calls under Robolectric and prints each outcome. It sets up an
 * Activity, fixes the device id and calls init. It then makes a guest login, then a name
 * registration that falls back to doLogin when registration does not return code 0, and finally a
 * query of the EG point balance. Each callback passes its text through a SynchronousQueue that the
 * test thread takes from.
 */
package com.landeno.example;

import android.app.Activity;
import android.provider.Settings;

import com.landeno.sdk.api.MngoSDK;
import com.landeno.sdk.api.MngoSDKImpl;
import com.landeno.sdk.mgr.NetWorkMgr;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.SynchronousQueue;

// A game's first calls, against the server stand-in (java stubs/java/sdkserver/SdkServer.java):
// mvn test -Dtest=Example
@RunWith(RobolectricTestRunner.class)
public class Example {
    /**
     * The queue holds no elements: each put waits for the matching take, so every callback is
     * paired with exactly one print. This means callbacks must arrive on another thread.
     */
    private final SynchronousQueue<String> replies = new SynchronousQueue<String>();

    /**
     * The account fields are printed only for code 0, because on failure the parser leaves them
     * null.
     */
    private final MngoSDK.LoginCallback onLogin = (code, user) -> reply("code " + code
            + (code == 0 ? ", uid " + user.uid + ", sdk uid " + user.longUid + ", token " + user.token : ""));

    private void reply(String text) {
        try {
            replies.put(text);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the thread's owner can still see it.
            Thread.currentThread().interrupt();
        }
    }

    @Test
    public void run() throws Exception {
        // the game's part: its Activity, its device's id, and the SDK's init
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Fixes the ANDROID_ID that MngoUtil.getDeviceId reads, so the guest login sends a known
        // id.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "example-device");
        MngoSDKImpl.getInstance().init(activity, "example-app", "Example Game");
        NetWorkMgr net = NetWorkMgr.getInstance();

        net.loginFastDeviceInternal(onLogin);
        System.out.println("guest login: " + replies.take());

        net.doRegister("example-player", "secret", onLogin);
        String registered = replies.take();
        if (!registered.startsWith("code 0")) {
            net.doLogin("example-player", "secret", null, "1", onLogin);
            registered = replies.take();
        }
        System.out.println("name login: " + registered);

        net.doRequestEGPoint((code, result) -> reply("code " + code + ", " + result.result));
        // egpoint is a static field that the balance call is expected to fill (see
        // NetWorkMgrTest).
        System.out.println("EG points: " + replies.take() + " (NetWorkMgr.egpoint = " + NetWorkMgr.egpoint + ")");
    }
}
