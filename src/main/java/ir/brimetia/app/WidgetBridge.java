package ir.brimetia.app;

import android.content.Context;
import android.webkit.JavascriptInterface;

/** JS -> native bridge: the page pushes the session key and the default
 *  symbol, and the widgets are refreshed immediately. */
public class WidgetBridge {
    private final Context ctx;
    /**
     * Holds the application context, so the bridge never keeps an activity alive.
     */
    WidgetBridge(Context c) { ctx = c.getApplicationContext(); }

    @JavascriptInterface
    public void setKey(String key, String sym) {
        // Nulls are stored as empty strings. apply() updates the in-memory prefs at once, so the
        // refresh below already reads the new values.
        WidgetNet.prefs(ctx).edit()
                .putString("k", key == null ? "" : key)
                .putString("sym", sym == null ? "" : sym)
                .apply();
        WidgetNet.refreshAll(ctx);
    }
}
