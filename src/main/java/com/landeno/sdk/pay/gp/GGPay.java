package com.landeno.sdk.pay.gp;

public class GGPay {
    // the server's check of a Google Play purchase
    public static final String EG_GGPAY_NOTIFY_URL = "http://api.gamesdk.example:8093/gamepaysdk/pay/sdk/google_pay/notify";
}
