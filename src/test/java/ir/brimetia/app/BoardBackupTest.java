/*
 * Drives the board backup through the RavaBoard bridge of a launched MainActivity, against a
 * server whose data file holds a single board page. When the bridge starts BoardBackupService, the
 * test runs it through Robolectric's service controller. The checks cover the bridge's status
 * JSON, the preferences the bridge and service write, and the service stopping itself when it is
 * off or has no key. They also cover what the service uploads or records in "last". That outcome
 * depends on BoardBackupService.marketTime(), so those tests assert one of two results, chosen by
 * the clock. Each test gets a fresh activity and server, and the server is stopped afterwards.
 */
package ir.brimetia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.provider.Settings;

import local.LocalServer;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class BoardBackupTest {
  /**
   * Semicolon-separated rows of three comma-separated fields; the market-hours test expects the
   * server to receive this text unchanged.
   */
  static final String PAGE = "IRO1FOLD0001,فولاد,5430;IRO1PNES0001,شپنا,7120";

  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * All assertions on "on", "key", "api" and "last" read the preferences that
   * BoardBackupService.prefs opens.
   */
  private final SharedPreferences prefs = BoardBackupService.prefs(app);
  private MainActivity act;
  private BoardBridge board;
  private LocalServer server;

  @Before
  public void launch() throws Exception {
    act = Robolectric.buildActivity(MainActivity.class).setup().get();
    board = (BoardBridge) shadowOf(act.getBridge().getWebView()).getJavascriptInterface("RavaBoard");
    // The board map holds only this page, so the server's plan can ask for no other. every is 30
    // seconds between uploads of the same page.
    server = Host.serve(tmp.newFile(), "{'every': 30, 'board': {'MarketWatchInit.aspx': '" + PAGE + "'}}");
  }

  @After
  public void stop() {
    server.stop();
  }

  /** Enables the backup with the key as the page does, and runs the service that it starts. */
  private ServiceController<BoardBackupService> enable(String key) throws Exception {
    // The api points at the loopback server on the rava.port property, so the service's requests
    // reach the server started in launch.
    board.enable("http://127.0.0.1:" + Integer.getInteger("rava.port"), key);
    ServiceController<BoardBackupService> service = Robolectric.buildService(
        BoardBackupService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
    // A non-empty "last" line is the sign that the service finished its first round, whichever
    // branch the clock chose.
    Host.await(() -> !prefs.getString("last", "").isEmpty());
    return service;
  }

  @Test
  public void bridgeReportsStateEnablesAndDisables() throws Exception {
    // Before enable, the status reports off, no last line, a zero time and no battery exemption.
    // market must agree with the clock check the service itself uses.
    JSONObject s = new JSONObject(board.status());
    assertFalse(s.getBoolean("on"));
    assertEquals("", s.getString("last"));
    assertEquals(0, s.getLong("last_at"));
    assertFalse(s.getBoolean("battery_ok"));
    assertEquals(BoardBackupService.marketTime(), s.getBoolean("market"));

    // An empty api makes enable fall back to the default server address, as the next assertion
    // shows.
    board.enable("", "k");
    assertTrue(new JSONObject(board.status()).getBoolean("on"));
    assertEquals("https://app-server.example", prefs.getString("api", null));
    assertEquals("k", prefs.getString("key", null));
    // enable requests a permission, opens the battery optimisation exemption screen and starts the
    // service; each of these is read back from the shadows.
    assertEquals(7302, shadowOf(act).getLastRequestedPermission().requestCode);
    assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
        shadowOf(act).getNextStartedActivity().getAction());
    assertEquals(BoardBackupService.class.getName(),
        shadowOf(app).getNextStartedService().getComponent().getClassName());

    // disable keeps the key entry but sets it to an empty string, because the assertion's default
    // of null would show a removed key. It also stops the service.
    board.disable();
    assertFalse(prefs.getBoolean("on", true));
    assertEquals("", prefs.getString("key", null));
    assertEquals(BoardBackupService.class.getName(),
        shadowOf(app).getNextStoppedService().getComponent().getClassName());
  }

  @Test
  public void serviceStopsItselfWhenOffOrWithoutKey() {
    // A service started without any enable finds "on" unset and stops itself at once.
    assertTrue(shadowOf(Robolectric.buildService(BoardBackupService.class).create()
        .startCommand(0, 1).get()).isStoppedBySelf());
    // When enabled with an empty key, the service still stops itself, as the next lines check.
    board.enable("", "");
    BoardBackupService service = Robolectric.buildService(BoardBackupService.class,
        shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();
    // Started with startForegroundService, it has to go to the foreground before it stops.
    assertEquals(BoardBackupService.NID, shadowOf(service).getLastForegroundNotificationId());
    assertTrue(shadowOf(service).isStoppedBySelf());
  }

  @Test
  public void inMarketHoursTheBoardGoesToTheServerElseTheServiceWaits() throws Exception {
    // LIVE_KEY is the only key the server's backup routes accept.
    ServiceController<BoardBackupService> service = enable(Host.LIVE_KEY);
    assertEquals(BoardBackupService.NID, shadowOf(service.get()).getLastForegroundNotificationId());
    // Only the branch for the current time runs, so a full check needs runs both inside and
    // outside market hours.
    if (BoardBackupService.marketTime()) {
      assertEquals(PAGE, server.received("MarketWatchInit.aspx"));
      assertEquals("تابلو از همین گوشی برای سرور فرستاده شد", prefs.getString("last", ""));
    } else {
      assertEquals("بیرون از ساعت بازار؛ منتظر", prefs.getString("last", ""));
    }
    // Destroying the service ends it before stop() shuts the server down.
    service.destroy();
  }

  @Test
  public void aRefusedKeySwitchesTheBackupOffInMarketHours() throws Exception {
    // Any key other than LIVE_KEY gets a 401 from the server's backup routes.
    ServiceController<BoardBackupService> service = enable("revoked");
    if (BoardBackupService.marketTime()) {
      assertEquals("کلید پشتیبان باطل شد؛ از اپ دوباره روشن کنید", prefs.getString("last", ""));
      assertFalse(prefs.getBoolean("on", true));
      // Stopping itself may come after the "last" line is written, so it is awaited rather than
      // asserted at once.
      Host.await(() -> shadowOf(service.get()).isStoppedBySelf());
    } else {
      assertEquals("بیرون از ساعت بازار؛ منتظر", prefs.getString("last", ""));
    }
    service.destroy();
  }

  @Test
  public void onlyTheThreeBoardPagesAreAllowed() {
    // A page name passes with or without a query string. Another page, and a path reaching into
    // the parent folder, are refused.
    assertTrue(BoardBackupService.allowed("MarketWatchInit.aspx?h=0&r=0"));
    assertTrue(BoardBackupService.allowed("MarketWatchPlus.aspx"));
    assertTrue(BoardBackupService.allowed("ClientTypeAll.aspx"));
    assertFalse(BoardBackupService.allowed("Loader.aspx?ParTree=15131F"));
    assertFalse(BoardBackupService.allowed("../MarketWatchInit.aspx"));
  }
}
