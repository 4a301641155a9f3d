package ir.brimetia.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * دریافت صندوق هشدار: هر ~۱۵ دقیقه یک بار که شبکه در دسترس است، ردیف‌های
 * جدید صندوق را از /widget/inbox می‌گیرد و نوتیف سیستمی نشان می‌دهد.
 */
public class InboxJob extends JobService {
  static final int ID = 3001;
  static final String CH = "rava_alerts";

  static void schedule(Context c) {
    JobScheduler js = (JobScheduler) c.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    if (js == null) return;
    for (JobInfo j : js.getAllPendingJobs()) if (j.getId() == ID) return;
    js.schedule(new JobInfo.Builder(ID, new ComponentName(c, InboxJob.class))
        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
        .setPeriodic(15 * 60 * 1000)
        .setPersisted(true)
        .build());
  }

  @Override
  public boolean onStartJob(JobParameters params) {
    new Thread(() -> {
      try { poll(getApplicationContext()); } catch (Exception ignored) {}
      jobFinished(params, false);
    }).start();
    return true;
  }

  @Override
  public boolean onStopJob(JobParameters params) { return true; }

  static void poll(Context c) throws Exception {
    SharedPreferences p = WidgetNet.prefs(c);
    String key = p.getString("k", "");
    if (key.isEmpty()) return;
    long since = p.getLong("inbox_since", 0);
    JSONObject data = WidgetNet.get("widget/inbox?k=" + URLEncoder.encode(key, "UTF-8") + "&since=" + since);
    JSONArray items = data.optJSONArray("items");
    if (items == null || items.length() == 0) {
      // بار نخست: فقط نشانگر را ثبت کن تا دریافت بعدی نوتیف بدهد.
      if (since == 0) p.edit().putLong("inbox_since", 1).apply();
      return;
    }
    long maxId = since;
    for (int i = 0; i < items.length(); i++) maxId = Math.max(maxId, items.getJSONObject(i).optLong("id"));
    p.edit().putLong("inbox_since", maxId).apply();
    if (since == 0) return; // نخستین دریافت = همگام‌سازی، نوتیف ندارد
    NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
    if (nm == null) return;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      nm.createNotificationChannel(new NotificationChannel(CH, "هشدارهای روا", NotificationManager.IMPORTANCE_DEFAULT));
    }
    PendingIntent pi = PendingIntent.getActivity(c, 0,
        new Intent(c, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    for (int i = Math.max(0, items.length() - 5); i < items.length(); i++) {
      JSONObject it = items.getJSONObject(i);
      NotificationCompat.Builder b = new NotificationCompat.Builder(c, CH)
          .setSmallIcon(R.mipmap.ic_launcher)
          .setContentTitle(it.optString("title", "روا"))
          .setContentText(it.optString("body", ""))
          .setStyle(new NotificationCompat.BigTextStyle().bigText(it.optString("body", "")))
          .setContentIntent(pi)
          .setAutoCancel(true);
      nm.notify((int) (5000 + (it.optLong("id") % 100000)), b.build());
    }
  }
}
