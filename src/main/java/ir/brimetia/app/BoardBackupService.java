package ir.brimetia.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * پشتیبان تابلوی زنده: در ساعت بازار، جدول‌های تابلو
 * (MarketWatchInit/Plus/ClientTypeAll) را از tsetmc.com می‌خواند و متن خام
 * را برای سرور می‌فرستد.
 */
public class BoardBackupService extends Service {
  static final String PREFS = "rava_board";
  static final String CH = "board_backup";
  static final int NID = 7301;
  static final String TSE = System.getProperty("rava.tse", "https://old.tsetmc.com/tsev2/data/");
  static final String[] ALLOWED = new String[] { "MarketWatchInit.aspx", "MarketWatchPlus.aspx", "ClientTypeAll.aspx" };

  private volatile boolean running;
  private Thread worker;
  private PowerManager.WakeLock lock;

  static SharedPreferences prefs(Context c) {
    return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  static void start(Context c) {
    Intent i = new Intent(c, BoardBackupService.class);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) c.startForegroundService(i);
    else c.startService(i);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    Notification n = note("پشتیبان تابلوی روا آماده است");
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      startForeground(NID, n,
          ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
    } else {
      startForeground(NID, n);
    }
    SharedPreferences p = prefs(this);
    if (!p.getBoolean("on", false) || p.getString("key", "").isEmpty()) {
      stopSelf();
      return START_NOT_STICKY;
    }
    if (worker == null || !worker.isAlive()) {
      running = true;
      worker = new Thread(this::loop, "rava-board-backup");
      worker.start();
    }
    return START_STICKY;
  }

  @Override
  public void onDestroy() {
    running = false;
    if (worker != null) worker.interrupt();
    release();
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  private Notification note(String text) {
    NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm.getNotificationChannel(CH) == null) {
      NotificationChannel ch = new NotificationChannel(CH, "پشتیبان تابلوی روا",
          NotificationManager.IMPORTANCE_MIN);
      ch.setShowBadge(false);
      nm.createNotificationChannel(ch);
    }
    Intent open = new Intent(this, MainActivity.class);
    PendingIntent pi = PendingIntent.getActivity(this, 0, open,
        PendingIntent.FLAG_IMMUTABLE);
    Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        ? new Notification.Builder(this, CH)
        : new Notification.Builder(this);
    return b.setSmallIcon(R.mipmap.ic_launcher)
        .setContentTitle("روا · پشتیبان تابلو")
        .setContentText(text)
        .setOngoing(true)
        .setContentIntent(pi)
        .build();
  }

  private void say(String text) {
    prefs(this).edit().putString("last", text)
        .putLong("last_at", System.currentTimeMillis()).apply();
    ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
        .notify(NID, note(text));
  }

  // بازهٔ پشتیبانی: شنبه تا چهارشنبه، ۸:۲۰ تا ۱۳:۳۰ وقت تهران.
  static boolean marketTime() {
    Calendar c = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tehran"));
    int dow = c.get(Calendar.DAY_OF_WEEK); // SATURDAY = 7 ... THURSDAY = 5
    int min = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
    return (dow == Calendar.SATURDAY || dow == Calendar.SUNDAY || dow == Calendar.MONDAY
        || dow == Calendar.TUESDAY || dow == Calendar.WEDNESDAY)
        && min >= 8 * 60 + 20 && min <= 13 * 60 + 30;
  }

  private void hold() {
    if (lock == null) {
      PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
      lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "rava:board");
      lock.setReferenceCounted(false);
    }
    if (!lock.isHeld()) lock.acquire(6 * 60 * 60 * 1000L);
  }

  private void release() {
    if (lock != null && lock.isHeld()) lock.release();
  }

  private void loop() {
    int fails = 0;
    while (running) {
      long sleep = 300_000L;
      try {
        if (!marketTime()) {
          release();
          say("بیرون از ساعت بازار؛ منتظر");
        } else {
          hold();
          JSONObject plan = server("GET", "live/backup/plan", null);
          int every = Math.max(5, plan.optInt("every", 30));
          sleep = every * 1000L;
          String path = plan.optString("path", "");
          if (plan.optBoolean("need") && !path.isEmpty()) {
            // سرور می‌تواند مسیر بعدی را برگرداند؛ حداکثر سه درخواست پشت سر هم.
            String cur = path;
            for (int i = 0; i < 3 && !cur.isEmpty() && allowed(cur); i++) {
              String text = tsetmc(cur);
              JSONObject r = server("POST", "live/backup/raw",
                  new JSONObject().put("path", cur).put("text", text));
              cur = r.optString("path", "");
              if (r.optInt("every", 30) > 2) break;
            }
            say("تابلو از همین گوشی برای سرور فرستاده شد");
          } else {
            say("منبع اصلی سرور سالم است");
          }
        }
        fails = 0;
      } catch (Exception e) {
        fails++;
        if (e.getMessage() != null && e.getMessage().startsWith("HTTP 401")) {
          prefs(this).edit().putBoolean("on", false).apply();
          say("کلید پشتیبان باطل شد؛ از اپ دوباره روشن کنید");
          running = false;
          stopSelf();
          return;
        }
        say("خطا: " + e.getMessage());
        sleep = Math.min(300_000L, fails * 30_000L);
      }
      try { Thread.sleep(sleep); } catch (InterruptedException e) { return; }
    }
  }

  static boolean allowed(String p) {
    for (String a : ALLOWED) if (p.startsWith(a)) return true;
    return false;
  }

  private static String read(HttpURLConnection c) throws Exception {
    int code = c.getResponseCode();
    InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    try {
      if (in != null) {
        byte[] chunk = new byte[16384]; int n;
        while ((n = in.read(chunk)) > 0) b.write(chunk, 0, n);
      }
    } finally {
      if (in != null) in.close();
      c.disconnect();
    }
    String body = b.toString("UTF-8");
    if (code >= 400) throw new Exception("HTTP " + code + " " + body.substring(0, Math.min(120, body.length())));
    return body;
  }

  // فقط به نشانی ثابت تابلو در tsetmc وصل می‌شود.
  private String tsetmc(String path) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL(TSE + path).openConnection();
    c.setConnectTimeout(15000);
    c.setReadTimeout(20000);
    c.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124 Mobile Safari/537.36");
    c.setRequestProperty("Referer", "https://old.tsetmc.com/Loader.aspx?ParTree=15131F");
    c.setRequestProperty("Accept", "*/*");
    return read(c);
  }

  private JSONObject server(String method, String route, JSONObject body) throws Exception {
    SharedPreferences p = prefs(this);
    String api = p.getString("api", "https://app-server.example");
    HttpURLConnection c = (HttpURLConnection) new URL(api + "/api/v1/" + route).openConnection();
    c.setConnectTimeout(15000);
    c.setReadTimeout(60000);
    c.setRequestMethod(method);
    c.setRequestProperty("X-Rava-Live-Key", p.getString("key", ""));
    c.setRequestProperty("Accept", "application/json");
    if (body != null) {
      c.setDoOutput(true);
      c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
      OutputStream os = c.getOutputStream();
      os.write(body.toString().getBytes("UTF-8"));
      os.close();
    }
    return new JSONObject(read(c));
  }
}
