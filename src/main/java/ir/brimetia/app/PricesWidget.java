/*
 * Fills every placed prices widget from one fetch of the public ticker endpoint, done on a
 * background thread while goAsync() keeps the update broadcast alive. Values come from the "items"
 * object and are scaled and formatted. The same strings then go into one RemoteViews per widget
 * id. The root opens MainActivity, and the time line sends a fresh update broadcast for the same
 * ids back to this provider, which runs onUpdate again.
 */
package ir.brimetia.app;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;

import org.json.JSONObject;

/** Market-prices widget. Every update does one network fetch of the public
 *  ticker and fills the USD, Emami coin, 18k gold and gold-ounce rows plus
 *  the time. Tapping the widget opens the app; tapping the time re-syncs. */
public class PricesWidget extends AppWidgetProvider {

    static final String URL_PUBLIC = WidgetNet.API + "ticker/public";

    @Override
    public void onUpdate(Context ctx, AppWidgetManager mgr, int[] ids) {
        // goAsync lets the work outlive onUpdate's return, but pr.finish() at the end must still
        // be reached, which is why fetch and parse failures are caught above it.
        final BroadcastReceiver.PendingResult pr = goAsync();
        new Thread(() -> {
            // Each field starts as a dash (time starts empty) and is replaced only once its key is
            // parsed, so a failure midway keeps the values already set and dashes for the rest.
            String usd = "—", coin = "—", gold = "—", oz = "—", time = "";
            HttpURLConnection c = null;
            try {
                // There is no response-code check here because HttpURLConnection.getInputStream
                // throws on an HTTP error status, which lands in the catch below.
                c = (HttpURLConnection) new URL(URL_PUBLIC).openConnection();
                c.setConnectTimeout(8000);
                c.setReadTimeout(8000);
                BufferedReader br = new BufferedReader(
                        new InputStreamReader(c.getInputStream(), "UTF-8"));
                StringBuilder sb = new StringBuilder();
                for (String line; (line = br.readLine()) != null; ) sb.append(line);
                JSONObject raw = new JSONObject(sb.toString());
                JSONObject j = raw.getJSONObject("items");

                DecimalFormat int0 = new DecimalFormat("#,###");
                DecimalFormat one = new DecimalFormat("#,##0.0");

                // Rial becomes toman by dividing by ten, then is rounded to a whole number with
                // grouping: 1,234,560 becomes "123,456", and a coin price of 450,000,000 becomes
                // "45,000K".
                if (j.has("usd_free")) usd = int0.format(j.getDouble("usd_free") / 10.0);
                // Emami coin: rial -> toman(/10) -> thousands with the English K.
                if (j.has("coin_emami"))
                    coin = int0.format(j.getDouble("coin_emami") / 10.0 / 1000.0) + "K";
                if (j.has("gold18")) gold = int0.format(j.getDouble("gold18") / 10.0);
                // The ounce price is used unscaled with one decimal, so 2345.67 gives "2,345.7".
                if (j.has("gold_oz")) oz = one.format(j.getDouble("gold_oz"));
                time = raw.optString("time", "");
            } catch (Exception e) {
                // leave dashes
            } finally {
                if (c != null) c.disconnect();
            }

            for (int id : ids) {
                RemoteViews v = new RemoteViews(ctx.getPackageName(), R.layout.widget_prices);
                v.setTextViewText(R.id.w_usd, usd);
                v.setTextViewText(R.id.w_coin, coin);
                v.setTextViewText(R.id.w_gold, gold);
                v.setTextViewText(R.id.w_oz, oz);
                v.setTextViewText(R.id.w_time, time);

                v.setOnClickPendingIntent(R.id.w_root,
                        PendingIntent.getActivity(ctx, 0, new Intent(ctx, MainActivity.class),
                                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
                Intent ref = new Intent(ctx, PricesWidget.class)
                        .setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
                v.setOnClickPendingIntent(R.id.w_time,
                        PendingIntent.getBroadcast(ctx, 1, ref,
                                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
                mgr.updateAppWidget(id, v);
            }
            pr.finish();
        }).start();
    }
}
