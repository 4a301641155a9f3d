/*
 * Prints instead of asserting, so it passes whenever nothing throws. All four widgets are placed
 * before setKey, so the refresh that setKey triggers finds every one of them. Host.view then waits
 * for each filled view before its children are printed. The user agent, the class behind each
 * bridge and each scheduled job's interval are printed first, straight after launch.
 */
package ir.brimetia.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;

import local.LocalServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric against the stand-in server and its data file, hands the
 * widgets a key and a symbol as the page does, and prints what the app set up and what each
 * widget shows. Not part of the test run: run by name (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {
  @Test
  public void start() throws Exception {
    // The path is relative to the working directory, so the run has to start from the folder that
    // holds stubs.
    LocalServer server = new LocalServer(Integer.getInteger("rava.port"),
        new File("stubs/market.json"), Host.LIVE_KEY);
    try {
      MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
      WebView wv = act.getBridge().getWebView();
      System.out.println("user agent: " + wv.getSettings().getUserAgentString());
      for (String name : new String[] {"RavaWidget", "RavaBoard", "RavaIap"}) {
        System.out.println("bridge " + name + ": "
            + shadowOf(wv).getJavascriptInterface(name).getClass().getSimpleName());
      }
      for (JobInfo job : ((JobScheduler) act.getSystemService(Context.JOB_SCHEDULER_SERVICE))
          .getAllPendingJobs()) {
        System.out.println("scheduled job " + job.getId() + ": " + job.getService().getClassName()
            + " every " + job.getIntervalMillis() / 60000 + " min");
      }
      Class<?>[] providers = {PricesWidget.class, PortfolioWidget.class, SymbolWidget.class,
          ThermoWidget.class};
      int[] ids = new int[providers.length];
      for (int i = 0; i < providers.length; i++) {
        // asSubclass gives the type that place needs, and throws if the class is not an
        // AppWidgetProvider.
        ids[i] = Host.place(providers[i].asSubclass(AppWidgetProvider.class));
      }
      ((WidgetBridge) shadowOf(wv).getJavascriptInterface("RavaWidget")).setKey("demo-key", "شپنا");
      for (int i = 0; i < providers.length; i++) {
        StringBuilder shown = new StringBuilder(providers[i].getSimpleName() + ":");
        ViewGroup w = (ViewGroup) Host.view(ids[i]);
        for (int c = 0; c < w.getChildCount(); c++) {
          View v = w.getChildAt(c);
          // Every child is taken to be either a TextView or a ProgressBar; any other kind throws
          // ClassCastException. The bar's progress is printed against a fixed 100.
          shown.append("\n  ").append(v instanceof TextView ? ((TextView) v).getText()
              : "bar " + ((ProgressBar) v).getProgress() + "/100");
        }
        System.out.println(shown);
      }
    } finally {
      server.stop();
    }
  }
}
