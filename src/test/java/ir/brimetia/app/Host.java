/*
 * Helpers shared by the Robolectric tests. They start the server on the rava.port system property
 * from a file that can be rewritten, poll while running the main looper between polls, and place
 * app widgets and read their views. Widget ids come from a static counter that starts at 1 and
 * only grows, so no two placements share an id.
 */
package ir.brimetia.app;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.function.Supplier;

import local.LocalServer;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/** What the tests share: the stand-in server on the port that rava.api names, placed widgets,
 *  and waiting for the app's worker threads while the main looper runs. */
final class Host {
  /**
   * Passed to every server built here; the backup tests send it, or another key, as the live key.
   */
  static final String LIVE_KEY = "live-key";
  private static int nextWidget = 1;

  /** Serves data from file, which the tests may rewrite between requests. */
  static LocalServer serve(File file, String json) throws Exception {
    write(file, json);
    // The server reads the file on every request, so Host.write can change its answers partway
    // through a test.
    return new LocalServer(Integer.getInteger("rava.port"), file, LIVE_KEY);
  }

  /** Writes JSON given with single quotes. */
  static void write(File file, String json) throws Exception {
    // Every single quote becomes a double quote, so the data can't contain an apostrophe.
    Files.write(file.toPath(), json.replace('\'', '"').getBytes(UTF_8));
  }

  /** Waits until what gives something other than null or false, running the main looper. */
  static <T> T await(Supplier<T> what) throws InterruptedException {
    // Up to 500 polls with a 20 ms sleep after each, about 10 seconds, before it throws.
    for (int i = 0; i < 500; i++, Thread.sleep(20)) {
      // Idling the main looper first lets work posted to the main thread by worker threads finish
      // before the check.
      shadowOf(Looper.getMainLooper()).idle();
      T t = what.get();
      // Any value that is neither null nor FALSE ends the wait, so a Boolean condition and a
      // looked-up object both work; the value is returned.
      if (t != null && !Boolean.FALSE.equals(t)) return t;
    }
    throw new AssertionError("timed out");
  }

  /** Places a widget of the provider on the home screen, as yet not updated; gives its id. */
  static int place(Class<? extends AppWidgetProvider> provider) {
    Application app = RuntimeEnvironment.getApplication();
    // Robolectric hands an explicit broadcast to every receiver of its action, Android to its
    // component alone. A receiver that asks a permission no one holds gets only the broadcasts
    // named to it, so each provider's update reaches that provider alone, as on a device.
    for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
      // Receivers that are already registered with the permission are skipped, so later calls
      // don't register them again.
      if (w.broadcastReceiver instanceof AppWidgetProvider && w.broadcastPermission == null) {
        app.unregisterReceiver(w.broadcastReceiver);
        app.registerReceiver(w.broadcastReceiver, w.intentFilter, "ir.brimetia.app.test.NAMED_ONLY",
            null, Context.RECEIVER_NOT_EXPORTED);
      }
    }
    shadowOf(AppWidgetManager.getInstance(app))
        .bindAppWidgetId(nextWidget, new ComponentName(app, provider));
    // Post-increment returns the id just bound and moves the counter on for the next placement.
    return nextWidget++;
  }

  /** The widget's view once an update has filled it. */
  static View view(int widget) throws InterruptedException {
    // await polls until getViewFor returns a view, which happens once an update has set the
    // widget's views.
    return await(() -> shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()))
        .getViewFor(widget));
  }

  static String text(View widget, int id) {
    // Assumes the id names a TextView in the widget's view.
    return ((TextView) widget.findViewById(id)).getText().toString();
  }

  /** Waits for the view's text to become expected, and asserts it. */
  static void shows(View widget, int id, String expected) throws InterruptedException {
    try {
      await(() -> text(widget, id).equals(expected));
    } catch (AssertionError e) {
      // On a timeout the comparison runs once more, so the failure shows the expected and actual
      // text instead of just "timed out".
      assertEquals(expected, text(widget, id));
    }
  }

  private Host() {}
}
