/*
 * Checks what each home-screen widget shows for the data in DATA: prices, portfolio, a single
 * symbol and the thermometer. It also checks that setKey refreshes widgets already placed. Each
 * test places a widget through Host and sends the update broadcast named to its provider, then
 * reads the view's texts and text colours. A new server is started for every test, and some tests
 * rewrite the data file or stop the server to reach error states.
 */
package ir.brimetia.app;

import static ir.brimetia.app.Host.place;
import static ir.brimetia.app.Host.shows;
import static ir.brimetia.app.Host.text;
import static ir.brimetia.app.Host.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;

import local.LocalServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
  /**
   * Portfolio k1 holds 100 of the first symbol and 10 of the second. Only the first symbol is
   * flagged live.
   */
  static final String DATA = "{'prices': {'usd_free': 1034500, 'coin_emami': 785400000,"
      + " 'gold18': 68452000, 'gold_oz': 2651.37},"
      + " 'symbols': {'فولاد': {'name': 'فولاد مبارکه', 'price': 5430, 'close': 5380, 'live': true},"
      + " 'شپنا': {'name': 'پالایش اصفهان', 'price': 7120, 'close': 7250}},"
      + " 'portfolios': {'k1': {'فولاد': 100, 'شپنا': 10}},"
      + " 'thermo': [['10:00', 41], ['11:00', 58.4]], 'board': {}}";
  /**
   * The sub line that the portfolio and thermometer widgets show when their data can't be used.
   */
  static final String ERROR_LINE = "اتصال برقرار نشد · لمس برای تلاش دوباره";
  /**
   * Two Persian digits, a colon and two more Persian digits. The prices widget's time is checked
   * with \d instead, which in Java matches only ASCII digits.
   */
  static final String TIME = "[۰-۹]{2}:[۰-۹]{2}";

  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  private final Application app = RuntimeEnvironment.getApplication();
  private File data;
  private LocalServer server;

  @Before
  public void serve() throws Exception {
    data = tmp.newFile();
    server = Host.serve(data, DATA);
  }

  @After
  public void stop() {
    server.stop();
  }

  /** Places a widget and sends the update broadcast as Android does; gives the filled view. */
  private View update(Class<? extends AppWidgetProvider> provider) throws Exception {
    int id = place(provider);
    // Naming the component sends the broadcast to this provider alone, which is why place
    // re-registered the receivers.
    app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
        .setComponent(new ComponentName(app, provider))
        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
    return view(id);
  }

  private static int tint(View w, int id) {
    return ((TextView) w.findViewById(id)).getCurrentTextColor();
  }

  @Test
  public void pricesShowTheTickerAndDashesWhenTheFetchFails() throws Exception {
    View w = update(PricesWidget.class);
    // Shown values are a tenth of the served ones: 1,034,500 becomes 103,450 and 68,452,000
    // becomes 6,845,200. 785,400,000 becomes 78,540K, a tenth counted in thousands, and 2651.37 is
    // rounded to one decimal.
    assertEquals("103,450", text(w, R.id.w_usd));
    assertEquals("78,540K", text(w, R.id.w_coin));
    assertEquals("6,845,200", text(w, R.id.w_gold));
    assertEquals("2,651.4", text(w, R.id.w_oz));
    assertTrue(text(w, R.id.w_time).matches("\\d\\d:\\d\\d"));
    // With the server stopped, the fetch for the newly placed widget fails. Its view comes from
    // this update alone.
    server.stop();
    w = update(PricesWidget.class);
    for (int id : new int[] {R.id.w_usd, R.id.w_coin, R.id.w_gold, R.id.w_oz}) {
      assertEquals("—", text(w, id));
    }
    assertEquals("", text(w, R.id.w_time));
  }

  @Test
  public void portfolioShowsValueChangeAndTopOrItsPromptOrErrorLine() throws Exception {
    View w = update(PortfolioWidget.class);
    // No key has been saved yet, so the value is a dash and the sub line prompts the user to open
    // the app once.
    assertEquals("—", text(w, R.id.w_val));
    assertEquals("یک بار اپ روا را باز کنید تا پرتفوی وصل شود", text(w, R.id.w_sub));

    // The server answers an unknown key with an error object, and the widget shows the error line.
    WidgetNet.prefs(app).edit().putString("k", "unknown").apply();
    assertEquals(ERROR_LINE, text(update(PortfolioWidget.class), R.id.w_sub));

    WidgetNet.prefs(app).edit().putString("k", "k1").apply();
    w = update(PortfolioWidget.class);
    // 100 × 5430 + 10 × 7120 = 614,200 rial, against 610,500 at the close.
    assertEquals("۶۱٬۴۲۰ تومان", text(w, R.id.w_val));
    // 614,200 ÷ 610,500 − 1 ≈ 0.0061, shown as +0.6% in Persian digits, and the value 614,200 is
    // shown as a tenth, 61,420. A rise is coloured 0xFF74C69D.
    assertEquals("امروز +۰٫۶٪", text(w, R.id.w_chg));
    assertEquals(0xFF74C69D, tint(w, R.id.w_chg));
    // Holdings are ordered by value, 543,000 before 71,200. The first changes by 5430 ÷ 5380 − 1 ≈
    // +0.9% and the second by 7120 ÷ 7250 − 1 ≈ −1.8%. The minus is the sign U+2212, not a hyphen.
    assertEquals("فولاد +۰٫۹٪  ·  شپنا −۱٫۸٪", text(w, R.id.w_list));
    assertTrue(text(w, R.id.w_sub).matches("پرتفوی من · " + TIME + " ↻"));
  }

  @Test
  public void symbolFallsBackToItsDefaultSymbol() throws Exception {
    View w = update(SymbolWidget.class);
    // No symbol has been saved, so the widget falls back to its default, which the test expects to
    // be the first symbol with its full name.
    assertEquals("فولاد · فولاد مبارکه", text(w, R.id.w_list));
    assertEquals("۵٬۴۳۰ ریال", text(w, R.id.w_val));
    assertEquals("+۰٫۹٪", text(w, R.id.w_chg));
    assertEquals(0xFF74C69D, tint(w, R.id.w_chg));
    assertTrue(text(w, R.id.w_sub).matches("لحظه\u200cای · " + TIME + " ↻"));
  }

  @Test
  public void thermometerShowsZoneAndBarOrItsErrorLineOnAnEmptyList() throws Exception {
    View w = update(ThermoWidget.class);
    // The last row, 58.4 at 11:00, gives the rounded 58, the bar's progress and the time in the
    // sub line. The row before it gives the 41 on the list line.
    assertEquals("۵۸ از ۱۰۰", text(w, R.id.w_val));
    assertEquals("طمع", text(w, R.id.w_chg));
    assertEquals(0xFF74C69D, tint(w, R.id.w_chg));
    assertEquals("دیروز ۴۱", text(w, R.id.w_list));
    assertEquals(58, ((ProgressBar) w.findViewById(R.id.w_bar)).getProgress());
    assertEquals("دماسنج بازار روا · ۱۱:۰۰ ↻", text(w, R.id.w_sub));

    // An empty thermo list brings the error line, just as a failed fetch does.
    Host.write(data, DATA.replace("[['10:00', 41], ['11:00', 58.4]]", "[]"));
    assertEquals(ERROR_LINE, text(update(ThermoWidget.class), R.id.w_sub));
  }

  @Test
  public void setKeyStoresKeyAndSymbolAndRefreshesPlacedWidgets() throws Exception {
    // setKey needs the page's bridge, so an activity is launched. The two widgets are placed but
    // never sent an update by the test, so only setKey's refresh can fill them.
    MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
    int pf = place(PortfolioWidget.class);
    int sym = place(SymbolWidget.class);
    WidgetBridge page = (WidgetBridge) shadowOf(act.getBridge().getWebView())
        .getJavascriptInterface("RavaWidget");
    page.setKey("k1", "شپنا");
    assertEquals("k1", WidgetNet.prefs(app).getString("k", null));
    assertEquals("شپنا", WidgetNet.prefs(app).getString("sym", null));
    // shows waits for the text instead of reading it once, since the refresh may fill the views
    // after setKey returns.
    shows(view(pf), R.id.w_val, "۶۱٬۴۲۰ تومان");
    View w = view(sym);
    shows(w, R.id.w_val, "۷٬۱۲۰ ریال");
    // The saved symbol trades at 7120 against a close of 7250: 7120 ÷ 7250 − 1 ≈ −1.8%, coloured
    // 0xFFE58A7A for a fall. Without a live flag, its sub line starts with a different word from
    // the symbol test's.
    assertEquals("−۱٫۸٪", text(w, R.id.w_chg));
    assertEquals(0xFFE58A7A, tint(w, R.id.w_chg));
    assertTrue(text(w, R.id.w_sub).startsWith("پایانی · "));
  }
}
