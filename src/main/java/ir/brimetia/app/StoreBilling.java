/*
 * Runs in-app purchases against a store's billing service for the WebView page, with bind()
 * connecting on demand before every store call. buy() works on a worker thread: it asks the
 * service for a buy intent and launches it on the UI thread, and the outcome comes back through
 * onResult(). Both paths report by building a JSON object with res() and handing it to the page's
 * window.__ravaIap handler via callback(). pending() and consume() answer the page directly with
 * purchase data and response codes.
 */
package ir.brimetia.app;

import android.app.Activity;
import android.app.ActivityOptions;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.webkit.JavascriptInterface;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * In-app billing bridge exposed to the WebView. The store is chosen at build
 * time through bazaar(). Results are delivered to JavaScript as one JSON
 * object per call through window.__ravaIap.
 */
public class StoreBilling {
    private final MainActivity act;
    /**
     * Written by BillingServiceConnection and read from worker threads, hence volatile; null means
     * not connected.
     */
    volatile IInAppBillingService svc;
    private ServiceConnection conn;
    public static final int REQ = 7701;

    public StoreBilling(MainActivity act) {
        this.act = act;
    }

    /**
     * Selects between the two store packages and bind actions used by storePkg() and action();
     * false selects the second of each.
     */
    private boolean bazaar() {
        return false;
    }

    private String storePkg() {
        return bazaar() ? "com.farsitel.bazaar" : "ir.mservices.market";
    }

    private String action() {
        return bazaar()
                ? "ir.cafebazaar.pardakht.InAppBillingService.BIND"
                : "ir.mservices.market.InAppBillingService.BIND";
    }

    private boolean installed() {
        try {
            act.getPackageManager().getPackageInfo(storePkg(), 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @JavascriptInterface
    public boolean available() {
        return false;
    }

    @JavascriptInterface
    public String store() {
        return "site";
    }

    /**
     * Binds the store's billing service when it is installed and not yet connected, waits a
     * bounded time for the connection, and reports whether the service is connected.
     */
    private synchronized boolean bind() {
        // Because the method is synchronized, concurrent callers queue here. A caller arriving
        // after a successful connect skips binding, while a failed or timed-out attempt leaves svc
        // null so the next call tries again.
        if (svc == null && installed()) {
            CountDownLatch latch = new CountDownLatch(1);
            conn = new BillingServiceConnection(this, latch);
            try {
                if (act.bindService(new Intent(action()).setPackage(storePkg()), conn, Context.BIND_AUTO_CREATE)) {
                    // onServiceConnected counts the latch down, and the five-second cap bounds the
                    // caller; a timeout simply leaves svc null.
                    latch.await(5, TimeUnit.SECONDS);
                }
            } catch (Exception ignored) {
            }
        }
        return svc != null;
    }

    private void callback(final JSONObject o) {
        // The && guard makes the call a no-op when the page has no handler, and evaluateJavascript
        // must run on the UI thread, hence runOnUiThread.
        final String js = "window.__ravaIap && window.__ravaIap(" + o.toString() + ")";
        act.runOnUiThread(() -> act.getBridge().getWebView().evaluateJavascript(js, null));
    }

    /**
     * Every result carries ok, code and store; data and error are added only when non-null.
     */
    private JSONObject res(boolean ok, int code, String data, String err) {
        JSONObject o = new JSONObject();
        try {
            o.put("ok", ok);
            o.put("code", code);
            if (data != null) {
                o.put("data", data);
            }
            if (err != null) {
                o.put("error", err);
            }
            o.put("store", store());
        } catch (Exception ignored) {
        }
        return o;
    }

    @JavascriptInterface
    public void buy(final String sku, final String tag) {
        new Thread(() -> {
            try {
                // Without a connected store service, report an error to the JavaScript side.
                if (!bind()) {
                    // Codes sent to the page: -1 means not bound, -4 means no buy intent, -2 means
                    // the launch failed on the UI thread and -3 means anything thrown on this
                    // worker. Other store codes pass through, and 7 comes with the error "owned".
                    callback(res(false, -1, null,
                            bazaar() ? "کافه\u200cبازار روی گوشی نصب نیست یا وارد حسابش نشده\u200cاید."
                                    : "مایکت روی گوشی نصب نیست یا وارد حسابش نشده\u200cاید."));
                    return;
                }
                // Asks for a buy intent with billing API version 3 for an "inapp" item; a null tag
                // is sent as an empty string.
                Bundle b = svc.getBuyIntent(3, act.getPackageName(), sku, "inapp", tag == null ? "" : tag);
                // A missing RESPONSE_CODE counts as 6 and is reported as a plain failure with that
                // code.
                int code = b.getInt("RESPONSE_CODE", 6);
                if (code == 7) { // ITEM_ALREADY_OWNED
                    callback(res(false, 7, null, "owned"));
                    return;
                }
                if (code != 0) {
                    callback(res(false, code, null, null));
                    return;
                }
                final PendingIntent pi = b.getParcelable("BUY_INTENT");
                if (pi == null) {
                    callback(res(false, -4, null,
                            "صفحه پرداخت فروشگاه باز نشد؛ دوباره امتحان کنید."));
                    return;
                }
                act.runOnUiThread(() -> {
                    try {
                        ActivityOptions opts = null;
                        // On API 34 and up the options explicitly allow the PendingIntent to start
                        // its activity from the background; older versions pass no options.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                            opts = ActivityOptions.makeBasic();
                            opts.setPendingIntentBackgroundActivityStartMode(
                                    ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED);
                        }
                        act.startIntentSenderForResult(pi.getIntentSender(), REQ, new Intent(), 0, 0, 0,
                                opts == null ? null : opts.toBundle());
                    } catch (Throwable e) {
                        callback(res(false, -2, null, e.toString()));
                    }
                });
            } catch (Throwable t) {
                callback(res(false, -3, null, t.toString()));
            }
        }).start();
    }

    /** Delivers the result of the purchase flow started with REQ. */
    public void onResult(int resultCode, Intent data) {
        String purchase = data != null ? data.getStringExtra("INAPP_PURCHASE_DATA") : null;
        // Without data the code is 1. With data but no RESPONSE_CODE it is 0 for RESULT_OK and 1
        // otherwise. ok also needs purchase data, so code 0 without INAPP_PURCHASE_DATA still
        // reports ok false.
        int code = data != null ? data.getIntExtra("RESPONSE_CODE", resultCode == Activity.RESULT_OK ? 0 : 1) : 1;
        callback(res(code == 0 && purchase != null, code, purchase, null));
    }

    @JavascriptInterface
    public String pending() {
        JSONArray arr = new JSONArray();
        try {
            // An unbound service or any failure returns "[]"; otherwise each purchase data string
            // becomes one array element.
            if (!bind()) return arr.toString();
            Bundle b = svc.getPurchases(3, act.getPackageName(), "inapp", null);
            ArrayList<String> list = b.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            if (list != null) {
                for (String s : list) {
                    arr.put(s);
                }
            }
        } catch (Exception ignored) {
        }
        return arr.toString();
    }

    @JavascriptInterface
    public int consume(String token) {
        try {
            // Returns the service's response code for the token, or -1 when unbound or when the
            // call throws.
            return bind() ? svc.consumePurchase(3, act.getPackageName(), token) : -1;
        } catch (Exception e) {
            return -1;
        }
    }
}
