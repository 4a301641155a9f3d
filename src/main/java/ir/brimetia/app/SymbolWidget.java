/*
 * Shows one symbol's price, change and session state in every placed symbol widget, fetched
 * through WidgetNet.get on a background thread while goAsync() holds the broadcast open. The
 * symbol comes from the prefs WidgetBridge writes, with a fixed fallback when empty. A single
 * RemoteViews is filled once and pushed to each id, and tapping the bottom line sends an update
 * broadcast back to this provider.
 */
package ir.brimetia.app;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import java.net.URLEncoder;

import org.json.JSONObject;

/** Symbol-price widget for the symbol stored in the widget prefs
 *  (a default symbol when none is set). */
public class SymbolWidget extends AppWidgetProvider {

    @Override
    public void onUpdate(Context ctx, AppWidgetManager mgr, int[] ids) {
        final BroadcastReceiver.PendingResult pr = goAsync();
        new Thread(() -> {
            RemoteViews v = new RemoteViews(ctx.getPackageName(), R.layout.widget_sym);
            try {
                String sym = WidgetNet.prefs(ctx).getString("sym", "");
                if (sym.isEmpty()) sym = "فولاد";
                // URLEncoder uses form encoding, which turns spaces into "+". Swapping to "%20"
                // keeps the value valid as a path segment, so "a b" is sent as "a%20b".
                String enc = URLEncoder.encode(sym, "UTF-8").replace("+", "%20");
                JSONObject j = WidgetNet.get("widget/sym/" + enc);
                // chg is a fraction that defaults to 0: 0.0123 shows as +1.2 percent in Persian
                // digits and takes the rising color.
                double chg = j.optDouble("chg", 0);
                v.setTextViewText(R.id.w_list, j.getString("s") + " · " + j.optString("name", ""));
                v.setTextViewText(R.id.w_val, WidgetNet.num(j.getDouble("price")) + " ریال");
                v.setTextViewText(R.id.w_chg, WidgetNet.pct(chg));
                v.setTextColor(R.id.w_chg, WidgetNet.color(chg));
                v.setTextViewText(R.id.w_sub, (j.optBoolean("live") ? "لحظه\u200cای · " : "پایانی · ")
                        + WidgetNet.fa(j.optString("time", "")) + " ↻");
            } catch (Exception e) {
                // "s" and "price" are required, so a response missing either lands here after any
                // fields already set; only the bottom line changes, to a retry prompt.
                v.setTextViewText(R.id.w_sub, "اتصال برقرار نشد · لمس برای تلاش دوباره");
            }
            for (int id : ids) {
                v.setOnClickPendingIntent(R.id.w_root,
                        PendingIntent.getActivity(ctx, 0, new Intent(ctx, MainActivity.class),
                                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
                // Tapping the bottom line re-syncs.
                Intent ref = new Intent(ctx, SymbolWidget.class)
                        .setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
                v.setOnClickPendingIntent(R.id.w_sub,
                        PendingIntent.getBroadcast(ctx, 108, ref,
                                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
                mgr.updateAppWidget(id, v);
            }
            pr.finish();
        }).start();
    }
}
