/*
 * Runs InboxJob directly against a server whose alerts are keyed by the "k" preference. It checks
 * the "inbox_since" marker in WidgetNet's preferences and the notifications posted. The first run
 * with a key only records the highest id it sees, and a later run posts notifications for newer
 * rows. A run with no key fetches nothing, and a run with the server stopped leaves the marker as
 * it was.
 */
package ir.brimetia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;

import java.io.File;
import java.util.List;

import local.LocalServer;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InboxJobTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  private final Application app = RuntimeEnvironment.getApplication();

  /** Runs the job as JobScheduler does, until it reports that it finished. */
  private void runJob() throws Exception {
    InboxJob job = Robolectric.setupService(InboxJob.class);
    // The job gets null parameters here. A true result means it goes on working after onStartJob
    // returns, so the finish is awaited through the shadow.
    assertTrue(job.onStartJob(null));
    Host.await(() -> shadowOf(job).getIsJobFinished());
  }

  private static String alerts(int from, int to) {
    StringBuilder rows = new StringBuilder();
    // Ids run from "from" to "to" inclusive, and each title and body carries its id so every
    // notification can be traced to its row. Only key k1 has alerts.
    for (int id = from; id <= to; id++) {
      rows.append(id > from ? "," : "").append("{'id':").append(id)
          .append(",'title':'هشدار ").append(id).append("','body':'متن ").append(id).append("'}");
    }
    // board is included because the server reads it on every request and answers 500 when it is
    // missing.
    return "{'alerts': {'k1': [" + rows + "]}, 'board': {}}";
  }

  private long marker() {
    // -1 means the marker was never written.
    return WidgetNet.prefs(app).getLong("inbox_since", -1);
  }

  private List<Notification> posted() {
    return shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE))
        .getAllNotifications();
  }

  @Test
  public void firstFetchOnlyRecordsThenNewRowsBecomeTheLastFiveNotifications() throws Exception {
    WidgetNet.prefs(app).edit().putString("k", "k1").apply();
    File data = tmp.newFile();
    LocalServer server = Host.serve(data, alerts(1, 2));
    try {
      runJob();
      // The first fetch sees ids 1 and 2: the marker moves to 2 and nothing is posted.
      assertEquals(2, marker());
      assertEquals(0, posted().size());

      Host.write(data, alerts(1, 9));
      runJob();
      assertEquals(9, marker());
      List<Notification> posted = posted();
      // Ids 3 to 9 are new, seven rows, but only five notifications are expected: the newest, ids
      // 5 to 9.
      assertEquals(5, posted.size());
      for (Notification n : posted) {
        assertEquals(InboxJob.CH, n.getChannelId());
        // substring(6) drops the six-character title prefix and keeps the id.
        String id = n.extras.getCharSequence(Notification.EXTRA_TITLE).toString().substring(6);
        assertTrue(id, Integer.parseInt(id) >= 5);
        assertEquals("متن " + id, n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(MainActivity.class.getName(),
            shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
      }
    } finally {
      server.stop();
    }
    // The server is stopped, so this fetch fails and the marker stays at 9.
    runJob();
    assertEquals(9, marker());
  }

  @Test
  public void withoutKeyNothingIsFetchedAndAnEmptyFirstFetchSetsTheMarker() throws Exception {
    LocalServer server = Host.serve(tmp.newFile(), alerts(1, 3));
    try {
      runJob();
      // With no key the job makes no request, so the marker stays unwritten.
      assertEquals(-1, marker());

      // Key k2 has no alerts, so the first fetch gets an empty list. The final assertions then
      // expect a marker of 1 and no notifications.
      WidgetNet.prefs(app).edit().putString("k", "k2").apply();
      runJob();
    } finally {
      server.stop();
    }
    assertEquals(1, marker());
    assertEquals(0, posted().size());
  }
}
