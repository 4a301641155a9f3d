/*
 * Hands the store's billing binder to StoreBilling. On connect it stores the service proxy in
 * billing.svc and releases the latch that bind() waits on. On disconnect it clears svc, so the
 * next bind() call binds again.
 */
package ir.brimetia.app;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;

import java.util.concurrent.CountDownLatch;

class BillingServiceConnection implements ServiceConnection {
    final StoreBilling billing;
    final CountDownLatch latch;

    BillingServiceConnection(final StoreBilling billing, final CountDownLatch latch) {
        this.billing = billing;
        this.latch = latch;
    }

    @Override
    public void onServiceConnected(ComponentName n, IBinder b) {
        billing.svc = IInAppBillingService.Stub.asInterface(b);
        latch.countDown();
    }

    @Override
    public void onServiceDisconnected(ComponentName n) {
        billing.svc = null;
    }
}
