package local;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Local stand-in, on loopback, for the servers that the app talks to and that can't be reached
 * here: the quotes API (/api/v1/: ticker, widgets, alert inbox), the app server's live-backup
 * routes (/api/v1/live/backup/) and the exchange's board pages (/tsev2/data/). Every answer is
 * computed from the request and the market data file, read anew on each request so that edits
 * show at once; times are this machine's clock in Tehran time.
 */
public final class LocalServer {
  private static final DateTimeFormatter HH_MM = DateTimeFormatter.ofPattern("HH:mm");

  private final HttpServer http;
  private final File data;
  private final String liveKey;
  /** Board page -> the raw text last posted for it, and when. */
  private final Map<String, String> received = new ConcurrentHashMap<>();
  private final Map<String, Long> receivedAt = new ConcurrentHashMap<>();

  /** Serves data on 127.0.0.1:port; the live-backup routes take liveKey alone. */
  public LocalServer(int port, File data, String liveKey) throws IOException {
    this.data = data;
    this.liveKey = liveKey;
    http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    http.createContext("/", this::handle);
    http.start();
  }

  public void stop() {
    http.stop(0);
  }

  /** The raw text last posted for a board page, or null. */
  public String received(String page) {
    return received.get(page);
  }

  private void handle(HttpExchange x) throws IOException {
    int code = 200;
    String out;
    try {
      JSONObject d = new JSONObject(new String(Files.readAllBytes(data.toPath()), UTF_8));
      String path = x.getRequestURI().getRawPath();
      Map<String, String> q = query(x.getRequestURI().getRawQuery());
      String now = ZonedDateTime.now(ZoneId.of("Asia/Tehran")).format(HH_MM);
      int every = d.optInt("every", 30);
      JSONObject board = d.getJSONObject("board");
      String route = path.startsWith("/api/v1/") ? path.substring(8) : path;
      if (route.startsWith("/tsev2/data/")) {
        out = board.optString(route.substring(12), null);
        if (out == null) code = 404;
      } else if (route.equals("ticker/public")) {
        out = new JSONObject().put("items", d.getJSONObject("prices")).put("time", now).toString();
      } else if (route.equals("widget/pf")) {
        out = portfolio(d, q.get("k")).put("time", now).toString();
      } else if (route.startsWith("widget/sym/")) {
        String s = URLDecoder.decode(route.substring(11), UTF_8);
        JSONObject sym = d.getJSONObject("symbols").optJSONObject(s);
        if (sym == null) {
          code = 404;
          out = new JSONObject().put("error", "unknown symbol " + s).toString();
        } else {
          out = new JSONObject().put("s", s).put("name", sym.optString("name"))
              .put("price", sym.getDouble("price")).put("chg", change(sym))
              .put("live", sym.optBoolean("live")).put("time", now).toString();
        }
      } else if (route.equals("thermo")) {
        out = new JSONObject().put("items", d.getJSONArray("thermo")).toString();
      } else if (route.equals("widget/inbox")) {
        out = new JSONObject().put("items", inbox(d, q.get("k"), q.get("since"))).toString();
      } else if (route.startsWith("live/backup/")
          && !liveKey.equals(x.getRequestHeaders().getFirst("X-Rava-Live-Key"))) {
        code = 401;
        out = new JSONObject().put("error", "bad live key").toString();
      } else if (route.equals("live/backup/plan")) {
        out = new JSONObject().put("need", false).put("every", every).toString();
        for (Iterator<String> it = board.keys(); it.hasNext(); ) {
          String page = it.next();
          Long at = receivedAt.get(page);
          if (at == null || System.currentTimeMillis() - at > every * 1000L) {
            out = new JSONObject().put("need", true).put("path", page).put("every", every).toString();
            break;
          }
        }
      } else if (route.equals("live/backup/raw")) {
        JSONObject body = new JSONObject(new String(x.getRequestBody().readAllBytes(), UTF_8));
        received.put(body.getString("path"), body.getString("text"));
        receivedAt.put(body.getString("path"), System.currentTimeMillis());
        out = new JSONObject().put("path", "").put("every", every).toString();
      } else {
        code = 404;
        out = "{\"error\":\"no such route\"}";
      }
    } catch (Exception e) {
      code = 500;
      out = "{\"error\":" + JSONObject.quote(e.toString()) + "}";
    }
    byte[] body = out == null ? new byte[0] : out.getBytes(UTF_8);
    x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
    x.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
    try (OutputStream os = x.getResponseBody()) {
      os.write(body);
    }
  }

  /** price against the previous close, as a fraction. */
  private static double change(JSONObject sym) {
    double close = sym.optDouble("close", 0);
    return close == 0 ? 0 : sym.optDouble("price", 0) / close - 1;
  }

  private static JSONObject portfolio(JSONObject d, String key) throws Exception {
    JSONObject held = d.getJSONObject("portfolios").optJSONObject(key == null ? "" : key);
    if (held == null) return new JSONObject().put("error", "unknown key");
    JSONObject symbols = d.getJSONObject("symbols");
    double value = 0, close = 0;
    List<String> names = new ArrayList<>();
    for (Iterator<String> it = held.keys(); it.hasNext(); ) {
      String s = it.next();
      value += held.getDouble(s) * symbols.getJSONObject(s).getDouble("price");
      close += held.getDouble(s) * symbols.getJSONObject(s).getDouble("close");
      names.add(s);
    }
    names.sort(Comparator.comparingDouble(
        s -> -held.optDouble(s) * symbols.optJSONObject(s).optDouble("price")));
    JSONArray top = new JSONArray();
    for (String s : names.subList(0, Math.min(3, names.size()))) {
      top.put(new JSONObject().put("s", s).put("chg", change(symbols.getJSONObject(s))));
    }
    return new JSONObject().put("value", value).put("chg", close == 0 ? 0 : value / close - 1)
        .put("top", top);
  }

  /** The key's alerts with an id above since, oldest first. */
  private static JSONArray inbox(JSONObject d, String key, String since) throws Exception {
    JSONArray all = d.getJSONObject("alerts").optJSONArray(key == null ? "" : key);
    long from = since == null ? 0 : Long.parseLong(since);
    List<JSONObject> rows = new ArrayList<>();
    for (int i = 0; all != null && i < all.length(); i++) {
      if (all.getJSONObject(i).getLong("id") > from) rows.add(all.getJSONObject(i));
    }
    rows.sort(Comparator.comparingLong(r -> r.optLong("id")));
    return new JSONArray(rows);
  }

  private static Map<String, String> query(String raw) {
    Map<String, String> q = new HashMap<>();
    for (String kv : raw == null ? new String[0] : raw.split("&")) {
      int i = kv.indexOf('=');
      if (i > 0) q.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), UTF_8));
    }
    return q;
  }
}
