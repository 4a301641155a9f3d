/*
 * Launches MainActivity twice under Robolectric and checks both WebViews for the user agent suffix
 * and the three JavaScript bridges. It then checks that the one-time start-up work came only from
 * the first launch: a single pending job with InboxJob's id, and a single permission request for
 * notifications.
 */
package ir.brimetia.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.job.JobScheduler;
import android.content.Context;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
  @Test
  public void startSetsUpWebViewBridgesInboxJobAndPermissionOnce() {
    // The second launch runs in the same test so that the job count and the permission request can
    // show whether start-up repeats that work.
    MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
    MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
    for (MainActivity act : new MainActivity[] {first, second}) {
      WebView wv = act.getBridge().getWebView();
      String ua = wv.getSettings().getUserAgentString();
      assertTrue(ua, ua.endsWith(" RavaStore/site RavaApp/3.3.2"));
      // Equal first and last indexes mean the store token occurs exactly once, so a suffix
      // appended on every start would fail here.
      assertEquals(ua.indexOf("RavaStore/"), ua.lastIndexOf("RavaStore/"));
      for (String bridge : new String[] {"RavaWidget", "RavaBoard", "RavaIap"}) {
        assertNotNull(bridge, shadowOf(wv).getJavascriptInterface(bridge));
      }
    }
    JobScheduler js = (JobScheduler) first.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    // The test expects exactly one pending job even after two launches, so the second launch must
    // not add a job.
    assertEquals(1, js.getAllPendingJobs().size());
    assertEquals(InboxJob.ID, js.getAllPendingJobs().get(0).getId());
    assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS},
        shadowOf(first).getLastRequestedPermission().requestedPermissions);
    // Null means the second activity asked for no permission at all, so the request is made only
    // once.
    assertNull(shadowOf(second).getLastRequestedPermission());
  }
}
