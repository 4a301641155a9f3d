package ir.brimetia.app;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.RemoteViews;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

/** ویجت پرتفوی در صفحهٔ اصلی: ارزش، تغییر امروز و فهرست نمادهای برتر. */
public class PortfolioWidget extends AppWidgetProvider {
  @Override
  public void onUpdate(Context c, AppWidgetManager mgr, int[] ids) {
    final BroadcastReceiver.PendingResult pr = goAsync();
    new Thread(() -> {
      RemoteViews v = new RemoteViews(c.getPackageName(), R.layout.widget_pf);
      try {
        SharedPreferences p = WidgetNet.prefs(c);
        String key = p.getString("k", "");
        if (key.isEmpty()) {
          v.setTextViewText(R.id.w_val, "—");
          v.setTextViewText(R.id.w_sub, "یک بار اپ روا را باز کنید تا پرتفوی وصل شود");
        } else {
          JSONObject d = WidgetNet.get("widget/pf?k=" + URLEncoder.encode(key, "UTF-8"));
          if (d.has("error")) throw new Exception(d.getString("error"));
          double chg = d.optDouble("chg", 0);
          v.setTextViewText(R.id.w_val, WidgetNet.num(d.getDouble("value") / 10.0) + " تومان");
          v.setTextViewText(R.id.w_chg, "امروز " + WidgetNet.pct(chg));
          v.setTextColor(R.id.w_chg, WidgetNet.color(chg));
          StringBuilder sb = new StringBuilder();
          JSONArray arr = d.optJSONArray("top");
          for (int i = 0; arr != null && i < arr.length(); i++) {
            JSONObject it = arr.getJSONObject(i);
            if (i > 0) sb.append("  ·  ");
            sb.append(it.getString("s")).append(" ").append(WidgetNet.pct(it.optDouble("chg", 0)));
          }
          v.setTextViewText(R.id.w_list, sb.toString());
          v.setTextViewText(R.id.w_sub, "پرتفوی من · " + WidgetNet.fa(d.optString("time", "")) + " ↻");
        }
      } catch (Exception e) {
        v.setTextViewText(R.id.w_sub, "اتصال برقرار نشد · لمس برای تلاش دوباره");
      }
      for (int id : ids) {
        v.setOnClickPendingIntent(R.id.w_root, PendingIntent.getActivity(c, 0,
            new Intent(c, MainActivity.class),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        v.setOnClickPendingIntent(R.id.w_sub, PendingIntent.getBroadcast(c, 13,
            new Intent(c, PortfolioWidget.class).setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        mgr.updateAppWidget(id, v);
      }
      pr.finish();
    }).start();
  }
}
