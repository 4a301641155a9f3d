/*
 * Holds helpers the widget providers share. get() fetches an endpoint under API as JSON, num(),
 * pct() and fa() render values in Persian digits, color() maps a change to one of three colors,
 * and prefs() opens the store WidgetBridge writes. refreshAll() sends an update broadcast to each
 * provider with placed widgets, which re-runs its onUpdate.
 */
package ir.brimetia.app;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;

import org.json.JSONObject;

/** Shared widget plumbing: the API root, one GET helper, number/percent
 *  formatting, colors and the widget pref store. */
final class WidgetNet {

    /**
     * The rava.api system property can override the root, and paths are appended with no
     * separator, so the root must end in "/".
     */
    static final String API = System.getProperty("rava.api", "https://quotes.example/api/v1/");

    /** GET one endpoint and parse the JSON body (throws on HTTP 400 and above). */
    static JSONObject get(String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(API + path).openConnection();
        c.setConnectTimeout(8000);
        c.setReadTimeout(8000);
        try {
            if (c.getResponseCode() >= 400) throw new Exception("HTTP " + c.getResponseCode());
            BufferedReader br = new BufferedReader(
                    new InputStreamReader(c.getInputStream(), "UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (String line; (line = br.readLine()) != null; ) sb.append(line);
            return new JSONObject(sb.toString());
        } finally {
            c.disconnect();
        }
    }

    static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences("rava_widget", Context.MODE_PRIVATE);
    }

    /** Western digits -> Persian digits, with Arabic separators and a minus sign. */
    static String fa(String s) {
        StringBuilder sb = new StringBuilder();
        for (char ch : s.toCharArray()) {
            // For example, "-1,234.5" becomes Persian digits with U+066C grouping, U+066B decimal
            // point and U+2212 minus.
            if (ch >= '0' && ch <= '9') sb.append((char) (0x06F0 + (ch - '0')));
            else if (ch == ',') sb.append('\u066C');
            else if (ch == '.') sb.append('\u066B');
            else if (ch == '-') sb.append('\u2212');
            else sb.append(ch);
        }
        return sb.toString();
    }

    static String num(double v) {
        // Rounds to a whole number with grouping before converting, so 1234567.6 gives the Persian
        // form of "1,234,568".
        return fa(new DecimalFormat("#,###").format(v));
    }

    static String pct(double c) {
        // c is a fraction: -0.0123 becomes "-1.2" and 0.05 becomes "+5.0", each followed by the
        // Arabic percent sign.
        return fa((c >= 0 ? "+" : "") + new DecimalFormat("0.0").format(c * 100)) + "\u066A";
    }

    /** Ask every provider with placed widgets to update now. */
    static void refreshAll(Context ctx) {
        AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
        for (Class<?> cls : new Class<?>[] {PricesWidget.class, PortfolioWidget.class,
                ThermoWidget.class, SymbolWidget.class}) {
            int[] ids = mgr.getAppWidgetIds(new ComponentName(ctx, cls));
            // Providers with no placed widgets are skipped, so no broadcast with an empty id list
            // is sent.
            if (ids.length == 0) continue;
            Intent i = new Intent(ctx, cls).setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
            ctx.sendBroadcast(i);
        }
    }

    static int color(double chg) {
        // Changes within ±0.0005 (±0.05 percent) count as flat.
        return chg > 0.0005 ? 0xFF74C69D : chg < -0.0005 ? 0xFFE58A7A : 0xFFECEEF4;
    }
}
