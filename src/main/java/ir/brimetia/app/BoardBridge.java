package ir.brimetia.app;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.webkit.JavascriptInterface;

import org.json.JSONObject;

/** پل JS ↔ جاوا برای فعال/خاموش کردن پشتیبان تابلوی زنده. */
public class BoardBridge {
  private final Activity act;

  BoardBridge(Activity a) { act = a; }

  @JavascriptInterface
  public String status() {
    try {
      PowerManager pm = (PowerManager) act.getSystemService(Context.POWER_SERVICE);
      return new JSONObject()
          .put("on", BoardBackupService.prefs(act).getBoolean("on", false))
          .put("last", BoardBackupService.prefs(act).getString("last", ""))
          .put("last_at", BoardBackupService.prefs(act).getLong("last_at", 0))
          .put("battery_ok", pm.isIgnoringBatteryOptimizations(act.getPackageName()))
          .put("market", BoardBackupService.marketTime())
          .toString();
    } catch (Exception e) {
      return "{}";
    }
  }

  @JavascriptInterface
  public void enable(String api, String key) {
    BoardBackupService.prefs(act).edit()
        .putBoolean("on", true)
        .putString("api", api == null || api.isEmpty() ? "https://app-server.example" : api)
        .putString("key", key == null ? "" : key)
        .apply();
    act.runOnUiThread(() -> {
      try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
          act.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 7302);
        }
        PowerManager pm = (PowerManager) act.getSystemService(Context.POWER_SERVICE);
        if (!pm.isIgnoringBatteryOptimizations(act.getPackageName())) {
          Intent i = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
              Uri.parse("package:" + act.getPackageName()));
          act.startActivity(i);
        }
      } catch (Exception ignored) {}
      BoardBackupService.start(act);
    });
  }

  @JavascriptInterface
  public void disable() {
    BoardBackupService.prefs(act).edit().putBoolean("on", false).putString("key", "").apply();
    act.stopService(new Intent(act, BoardBackupService.class));
  }
}
