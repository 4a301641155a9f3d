/*
 * Tests the RavaIap bridge, a StoreBilling, taken from a launched MainActivity. The bridge reports
 * results to the page by evaluating a call to window.__ravaIap with a JSON object. Each check
 * therefore polls the WebView's last evaluated script for a fragment of that object. The tests
 * cover a device with no store, purchase results that the activity hands to the bridge, and a
 * store bound through Robolectric to an in-process billing Stub with fixed answers.
 */
package ir.brimetia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.webkit.WebView;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StoreBillingTest {
  private MainActivity act;
  private WebView wv;
  private StoreBilling iap;

  @Before
  public void launch() {
    act = Robolectric.buildActivity(MainActivity.class).setup().get();
    wv = act.getBridge().getWebView();
    iap = (StoreBilling) shadowOf(wv).getJavascriptInterface("RavaIap");
  }

  /** Waits for the page's window.__ravaIap to be called with a result that holds part. */
  private String page(String part) throws Exception {
    // Only the last evaluated script can be seen, so each result must be matched before the next
    // call replaces it.
    return Host.await(() -> {
      String js = shadowOf(wv).getLastEvaluatedJavascript();
      return js != null && js.startsWith("window.__ravaIap && window.__ravaIap({")
          && js.contains(part) ? js : null;
    });
  }

  @Test
  public void withoutTheStoreBuyFailsAndNothingIsPendingOrConsumed() throws Exception {
    iap.buy("gold", "tag");
    // With no store, buy reports code -1, and the object ends with the store field.
    assertTrue(page("\"ok\":false,\"code\":-1,").endsWith(",\"store\":\"site\"})"));
    // Without a store, pending gives an empty JSON array and consume gives -1.
    assertEquals("[]", iap.pending());
    assertEquals(-1, iap.consume("token"));
  }

  @Test
  public void theActivityHandsPurchaseResultsToThePage() throws Exception {
    // REQ routes the result to the bridge. RESULT_OK with response code 0 and purchase data is the
    // only success case here.
    act.onActivityResult(StoreBilling.REQ, Activity.RESULT_OK,
        new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", "purchase-1"));
    page("\"ok\":true,\"code\":0,\"data\":\"purchase-1\"");
    // A null intent gives code 1. Response code 0 without purchase data still fails, with code 0.
    // A cancelled result gives code 1 again.
    act.onActivityResult(StoreBilling.REQ, Activity.RESULT_OK, null);
    page("{\"ok\":false,\"code\":1,\"store\"");
    act.onActivityResult(StoreBilling.REQ, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0));
    page("{\"ok\":false,\"code\":0,\"store\"");
    act.onActivityResult(StoreBilling.REQ, Activity.RESULT_CANCELED, new Intent());
    page("{\"ok\":false,\"code\":1,\"store\"");
  }

  @Test
  public void aBoundStoreAnswersOwnedOtherCodesAndPendingPurchases() throws Exception {
    PackageInfo store = new PackageInfo();
    // Installing a package with this name, and mapping its bind intent below, lets the bridge find
    // the store and bind to it.
    store.packageName = "ir.mservices.market";
    shadowOf(act.getPackageManager()).installPackage(store);
    // Binding with exactly this intent connects to the Stub below in the same process, so
    // Stub.asInterface hands the bridge this object.
    shadowOf(act.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
        new Intent("ir.mservices.market.InAppBillingService.BIND").setPackage(store.packageName),
        new ComponentName(store.packageName, "Billing"),
        new IInAppBillingService.Stub() {
          @Override
          public Bundle getBuyIntent(int v, String pkg, String sku, String type, String payload) {
            Bundle b = new Bundle();
            // gold gets 7, which the bridge reports with the error "owned". Any other SKU gets 3,
            // which the bridge passes on with no error name.
            b.putInt("RESPONSE_CODE", sku.equals("gold") ? 7 : 3);
            return b;
          }

          @Override
          public Bundle getPurchases(int v, String pkg, String type, String token) {
            Bundle b = new Bundle();
            b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(Arrays.asList("p1", "p2")));
            return b;
          }

          @Override
          public int consumePurchase(int v, String pkg, String token) {
            return 0;
          }
        });
    // A null payload is accepted.
    iap.buy("gold", null);
    page("{\"ok\":false,\"code\":7,\"error\":\"owned\",");
    iap.buy("silver", null);
    page("{\"ok\":false,\"code\":3,\"store\"");
    // The purchase data list comes back as a JSON array of strings, in order.
    assertEquals("[\"p1\",\"p2\"]", iap.pending());
    // consume passes on the store's return value, 0 here.
    assertEquals(0, iap.consume("p1"));
  }
}
