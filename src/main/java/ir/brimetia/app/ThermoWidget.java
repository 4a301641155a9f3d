/*
 * Reads the thermo series through WidgetNet.get on a background thread and draws its newest point
 * in every placed thermometer widget, with goAsync() holding the broadcast until pr.finish(). Each
 * item is a [time, value] pair, the last being the newest. Any failure, including an empty series,
 * keeps the layout's defaults and puts a retry prompt on the bottom line, which sends a new update
 * broadcast when tapped.
 */
package ir.brimetia.app;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import org.json.JSONArray;
import org.json.JSONObject;

/** Market sentiment thermometer: the latest value (0-100), the previous
 *  value, the zone label (tinted), and a progress bar filled to the value. */
public class ThermoWidget extends AppWidgetProvider {

    @Override
    public void onUpdate(Context ctx, AppWidgetManager mgr, int[] ids) {
        final BroadcastReceiver.PendingResult pr = goAsync();
        new Thread(() -> {
            RemoteViews v = new RemoteViews(ctx.getPackageName(), R.layout.widget_thermo);
            try {
                JSONObject th = WidgetNet.get("thermo");
                JSONArray items = th.getJSONArray("items");
                if (items.length() == 0) throw new Exception("empty");
                double last = items.getJSONArray(items.length() - 1).getDouble(1);
                // With a single item, the previous value equals the latest.
                double prev = items.length() > 1
                        ? items.getJSONArray(items.length() - 2).getDouble(1) : last;
                // There are five bands: below 25, below 45, 45 to 55 inclusive, above 55 up to 75,
                // and above 75. For example, 55 falls in the middle band and 75.5 in the top one.
                String zone = last < 25 ? "ترس شدید" : last < 45 ? "ترس"
                        : last <= 55 ? "خنثی" : last <= 75 ? "طمع" : "طمع شدید";

                v.setTextViewText(R.id.w_val, WidgetNet.num(last) + " از ۱۰۰");
                v.setTextViewText(R.id.w_chg, zone);
                // Uses the same three colors as WidgetNet.color, with the 45 to 55 band in the
                // neutral one.
                v.setTextColor(R.id.w_chg, last < 45 ? 0xFFE58A7A : last > 55 ? 0xFF74C69D : 0xFFECEEF4);
                v.setTextViewText(R.id.w_list, "دیروز " + WidgetNet.num(prev));
                // The bar's maximum is 100 and the value is rounded half up, so 72.5 fills to 73.
                v.setProgressBar(R.id.w_bar, 100, (int) Math.round(last), false);
                v.setTextViewText(R.id.w_sub, "دماسنج بازار روا · "
                        + WidgetNet.fa(items.getJSONArray(items.length() - 1).getString(0)) + " ↻");
            } catch (Exception e) {
                v.setTextViewText(R.id.w_sub, "اتصال برقرار نشد · لمس برای تلاش دوباره");
            }
            for (int id : ids) {
                v.setOnClickPendingIntent(R.id.w_root,
                        PendingIntent.getActivity(ctx, 0, new Intent(ctx, MainActivity.class),
                                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
                Intent ref = new Intent(ctx, ThermoWidget.class)
                        .setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
                v.setOnClickPendingIntent(R.id.w_sub,
                        PendingIntent.getBroadcast(ctx, 266, ref,
                                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
                mgr.updateAppWidget(id, v);
            }
            pr.finish();
        }).start();
    }
}
